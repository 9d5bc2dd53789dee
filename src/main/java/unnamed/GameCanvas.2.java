/*
 * Loads and frees per-screen resources for a game canvas, reading images, text and MIDI data out
 * of packed archive files. Each load method opens one archive through the shared resourceLoader,
 * seeks to a start record, reads records in a fixed order into image arrays, decoded strings or
 * MIDI players, then closes the archive and calls System.gc(). Its matching clear method nulls the
 * same slots so the memory can be reclaimed before the next screen loads. The spaceport
 * sub-screens share a two-slot background buffer selected by bufferIndex, and loadLevelData fills
 * the text tables plus the fixed route and cost tables used for levels.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean running = false;
    /**
     * Scratch holder for the most recent record bytes; every loader sets it back to null before
     * closing so the raw bytes do not stay reachable next to the decoded image.
     */
    private byte[] tempBytes = null;
    /**
     * One archive reader shared by every loader, so only one archive can be open at a time: each
     * method must close it before another load method opens a different path.
     */
    public static final PakArchive resourceLoader = new PakArchive();
    private int frameCounter = 0;
    private long startTime2;
    public long startTime = 0L;
    private int screenWidth;
    private int screenHeight;
    private static int worldHeight = 30000;
    private int halfScreenWidth;
    private int halfScreenHeight;
    private int worldTop;
    private int scaleX = 1;
    private int scaleY = 1;
    private Image[] explosionImages2 = new Image[10];
    private String[] hudLabels = new String[9];
    private int page;
    private int countdown;
    private Image[] levelIcons2;
    private String[] levelNames;
    private int cursorStep;
    private int cursorY;
    private Image[] hudImages = new Image[6];
    private String[] attackActionLabels = new String[3];
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private Image[][] armorImageSets;
    private Image[] barImages;
    private Image[] engineImages2;
    private Image[] boostIcons;
    public VolumeControl[] volumeControls = new VolumeControl[playerCount];
    public Player[] players = new Player[playerCount];
    private String profilePath = "/Res/SE_176_220/profile.pak";
    private String firstText = new String("");
    private String inputBuffer = new String("");
    private Image[] barImages2 = new Image[3];
    private Image[] bottomBar = new Image[1];
    /**
     * Index (0 or 1) of the bufferImages slot holding the current sub-screen background; the load
     * methods flip it each time a new background is read.
     */
    private byte bufferIndex = 0;
    /**
     * Two background slots: a new background is created in the free slot before the old one is
     * dropped, so a failed createImage leaves the old background and bufferIndex untouched.
     */
    private Image[] bufferImages = new Image[2];
    private Image[] crewIcons = new Image[7];
    private Image[] digitImages = new Image[10];
    private Image[] shipMaps = new Image[1];
    private Image[] cargoImages = new Image[5];
    private Image[] armorSchemesImages = new Image[3];
    private Image[] shipGunImages = new Image[8];
    public VolumeControl[] bgmControls = new VolumeControl[1];
    public Player[] musicPlayers = new Player[1];
    private String spacePortPakPath = "/Res/SE_176_220/spaceport.pak";
    private String barPath = "/Res/SE_176_220/spacebar.pak";
    private String repPath = "/Res/SE_176_220/spacerep.pak";
    private String milPath = "/Res/SE_176_220/spacemil.pak";
    private String shipPath = "/Res/SE_176_220/spaceshp.pak";
    private String infPath = "/Res/SE_176_220/spaceinf.pak";
    private String[] messages2 = new String[5];
    public VolumeControl[] soundVolumes = new VolumeControl[2];
    public Player[] musicPlayers2 = new Player[2];
    private String infoText = new String("");
    private String battlePath = "/Res/SE_176_220/beforbattle.pak";
    private Image[] beforeBattleImages = new Image[10];
    private Image[] attackMenuImages = new Image[3];
    private String levelEndPakPath = "/Res/SE_176_220/levelend.pak";
    private Image backgroundTop = null;
    private Image backgroundBottom = null;
    public VolumeControl[] fxVolumes = new VolumeControl[2];
    public Player[] fxPlayers = new Player[2];
    private String[] moveLabels = new String[3];
    private int[] moveKinds = new int[3];
    private String[] moveTemplates = new String[12];
    private String[] objectNames = new String[126];
    private String[] cargoNames = new String[15];
    private String[] endingTexts = new String[2];
    private String[] headerTexts = new String[2];
    private String spaceLevelPakPath = "/Res/SE_176_220/spacelevel.pak";
    /**
     * Each row holds a pair of values that loadLevelData fills as (k, k + 1); the array itself is
     * not allocated in this method, so it must exist before loadLevelData runs.
     */
    private int[][] levelRoutes;
    private String[] levelNames2 = new String[15];
    /**
     * Cost per level entry, indexed the same way as the rows of levelRoutes.
     */
    private int[] levelCosts = new int[15];
    private String[][] cityInfo;
    private int currentLevel;
    /**
     * Seeded from the clock, so the draws in pickRandomNames differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Builds the profile screen: three bar images, ten explosion images, nine fixed menu labels,
     * two UTF-16 text records and one MIDI track, read in this exact record order. Any exception
     * only prints a message, leaving whatever was loaded before the failure in place and the
     * archive possibly still open.
     */
    private void loadProfileRes() {
        try {
            resourceLoader.open(profilePath, (byte)20, this.getClass());
            // Reading begins at record 2, so records 0 and 1 of the profile archive are never read
            // here.
            resourceLoader.seekTo(2);
            int i;
            for(i = 0; i < 3; ++i) {
                tempBytes = resourceLoader.readRecord();
                barImages2[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(i = 0; i < 10; ++i) {
                tempBytes = resourceLoader.readRecord();
                explosionImages2[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            hudLabels[0] = "добавить";
            hudLabels[1] = "переименовать";
            hudLabels[2] = "удалить";
            hudLabels[3] = "информация";
            hudLabels[4] = "звук";
            hudLabels[5] = "выйти";
            hudLabels[6] = "об игре";
            hudLabels[7] = "об авторах";
            hudLabels[8] = "назад";
            // After the 13 image records, the next two records are decoded text and the one after
            // that is music; inserting a record in the archive would shift all three.
            tempBytes = resourceLoader.readRecord();
            firstText = StringDecoder.decodeUtf16(tempBytes);
            tempBytes = resourceLoader.readRecord();
            inputBuffer = StringDecoder.decodeUtf16(tempBytes);
            tempBytes = resourceLoader.readRecord();
            // Music goes into slot 0 of players with its volume control stored in volumeControls;
            // clearProfileRes later closes that same slot 0.
            loadMidi(tempBytes, 0, players, volumeControls);
            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error loading profile res");
        }

    }

    /**
     * Undoes loadProfileRes: nulls the same 3 bar images, 10 explosion images, 9 labels and both
     * strings, then closes player slot 0. firstText and inputBuffer are left null, not empty, so
     * any use before the next load must allow for null.
     */
    private void clearProfileRes() {
        try {
            int i;
            for(i = 0; i < 3; ++i) {
                barImages2[i] = null;
            }

            for(i = 0; i < 10; ++i) {
                explosionImages2[i] = null;
            }

            for(i = 0; i < 9; ++i) {
                hudLabels[i] = null;
            }

            firstText = null;
            inputBuffer = null;

            for(i = 0; i < 1; ++i) {
                closeMidi(i, this.players);
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println("Error clear profile res");
        }

    }

    /**
     * Builds the pre-battle screen from ten images, three action labels, three menu images and one
     * MIDI record read from record 0 onward. It has no try block, so an I/O or image failure
     * propagates to the caller and the archive stays open.
     */
    private void loadBeforeBattleRes() {
        resourceLoader.open(battlePath, (byte)10, this.getClass());
        resourceLoader.seekTo(0);

        int i;
        for(i = 0; i < 10; ++i) {
            tempBytes = resourceLoader.readRecord();
            beforeBattleImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
        }

        attackActionLabels[0] = "атаковать";
        attackActionLabels[1] = "откупиться";
        attackActionLabels[2] = "облететь";

        for(i = 0; i < 3; ++i) {
            tempBytes = resourceLoader.readRecord();
            attackMenuImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
        }

        tempBytes = resourceLoader.readRecord();
        // The track is stored in slot 1 of musicPlayers2, which is the slot clearBeforeBattleRes
        // closes.
        loadMidi(tempBytes, 1, musicPlayers2, soundVolumes);
        tempBytes = null;
        resourceLoader.close();
        System.gc();
    }

    /**
     * Releases exactly what loadBeforeBattleRes created: the ten images, the three labels with
     * their three menu images, and the music in slot 1 of musicPlayers2.
     */
    private void clearBeforeBattleRes() {
        int i;
        for(i = 0; i < 10; ++i) {
            beforeBattleImages[i] = null;
        }

        for(i = 0; i < 3; ++i) {
            this.attackActionLabels[i] = null;
            this.attackMenuImages[i] = null;
        }

        closeMidi(1, musicPlayers2);
        System.gc();
    }

    /**
     * Frees everything held while in the spaceport, including images that the sub-screen loaders
     * filled. Each group is nulled inside its own try block, so a null array in one group, such as
     * levelIcons2 after an earlier clear, only prints a message and the remaining groups are still
     * released.
     */
    private void clearSpacePortRes() {
        try {
            try {
                for(int i = 0; i < 6; ++i) {
                    levelIcons2[i] = null;
                }

                // Dropping the array reference as well as its elements means loadSpacePortRes must
                // allocate levelIcons2 again before use, which it does.
                levelIcons2 = null;
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: spaceMenuImages");
            }

            try {
                for(int i = 0; i < 6; ++i) {
                    levelNames[i] = null;
                }

                levelNames = null;
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: spaceMenuItems");
            }

            try {
                for(int i = 0; i < 1; ++i) {
                    bottomBar[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: commonInterfaceImage");
            }

            try {
                for(int i = 0; i < 10; ++i) {
                    digitImages[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: numbersImages");
            }

            try {
                // Index i runs 11 to 13 and maps to slots 1 to 3 (11 - 11 + 1 = 1, 13 - 11 + 1 =
                // 3), the same slots loadSpaceShipRes fills; slot 0 is not touched here.
                for(int i = 11; i < 14; ++i) {
                    armorImageSets[0][i - 11 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: armorImages");
            }

            try {
                for(int i = 14; i < 17; ++i) {
                    barImages[i - 14 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: fuelTankImages");
            }

            try {
                for(int i = 17; i < 20; ++i) {
                    engineImages2[i - 17 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: engineImages");
            }

            try {
                // Unlike the groups above, this offset has no + 1, so i from 20 to 22 maps to
                // slots 0 to 2, matching loadSpaceRepRes.
                for(int i = 20; i < 23; ++i) {
                    boostIcons[i - 20] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: goodsForRepairImages");
            }

            try {
                for(int i = 0; i < 1; ++i) {
                    shipMaps[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: shipMaps");
            }

            try {
                for(int i = 0; i < 5; ++i) {
                    cargoImages[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: weaponSchemesImages");
            }

            try {
                for(int i = 0; i < 3; ++i) {
                    armorSchemesImages[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: armorSchemesImages");
            }

            try {
                for(int i = 0; i < 8; ++i) {
                    shipGunImages[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: shipGunImages");
            }

            try {
                for(int i = 0; i < 1; ++i) {
                    closeMidi(i, this.musicPlayers);
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: spacePortMIDIPlayers");
            }

            // Both background slots are cleared whichever one bufferIndex points at; bufferIndex
            // itself keeps its value.
            this.bufferImages[0] = null;
            this.bufferImages[1] = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error clearResForSpacePort");
            System.gc();
        }

    }

    /**
     * Builds the spaceport hub: six menu icons and labels, one bottom bar, ten digit images, one
     * ship map and one music track, read in that order from record 0. The icon and label arrays
     * are freshly allocated each time because clearSpacePortRes sets them to null.
     */
    private void loadSpacePortRes() {
        try {
            resourceLoader.open(spacePortPakPath, (byte)-22, this.getClass());
            this.levelIcons2 = new Image[6];
            this.levelNames = new String[6];
            resourceLoader.seekTo(0);

            int i;
            for(i = 0; i < 6; ++i) {
                tempBytes = resourceLoader.readRecord();
                levelIcons2[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.levelNames[0] = "бар";
            this.levelNames[1] = "ремонтный док";
            this.levelNames[2] = "военная база";
            this.levelNames[3] = "магазин";
            this.levelNames[4] = "информаторий";
            this.levelNames[5] = "выход в меню";

            // Records follow straight after the six icon records: 1 bottom bar, then 10 digits,
            // then 1 ship map, then 1 MIDI record, so the archive needs at least 19 records.
            for(i = 0; i < 1; ++i) {
                tempBytes = resourceLoader.readRecord();
                bottomBar[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(i = 0; i < 10; ++i) {
                tempBytes = resourceLoader.readRecord();
                digitImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(i = 0; i < 1; ++i) {
                tempBytes = resourceLoader.readRecord();
                shipMaps[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(i = 0; i < 1; ++i) {
                tempBytes = resourceLoader.readRecord();
                // Music goes to musicPlayers slot 0 with control in bgmControls, the slot
                // clearSpacePortRes closes.
                loadMidi(tempBytes, i, musicPlayers, bgmControls);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading spaceport res");
        }

    }

    /**
     * Loads the bar sub-screen: record 0 is the background and the next seven records are crew
     * icons. Failures are only logged.
     */
    private void loadSpaceBarRes() {
      try {
            resourceLoader.open(barPath, (byte)-22, this.getClass());
            tempBytes = resourceLoader.readRecord();
            // Load the new background into the spare slot, then free the old one
            int newIndex = bufferIndex == 0 ? 1 : 0;
            // Example: with bufferIndex 0, the image lands in slot 1, bufferIndex becomes 1 and
            // slot 0 is freed; the next sub-screen load writes slot 0 and frees slot 1.
            byte previousIndex = bufferIndex;
            this.bufferImages[newIndex] = Image.createImage(tempBytes, 0, tempBytes.length);
            bufferIndex = (byte)newIndex;
            this.bufferImages[previousIndex] = null;

            for(int index = 0; index < 7; ++index) {
                tempBytes = resourceLoader.readRecord();
                crewIcons[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space bar res");
        }

    }

    /**
     * Frees only the crew icons; the background stays in bufferImages until another sub-screen
     * replaces it or clearSpacePortRes runs.
     */
    private void clearSpaceBarRes() {
        for(int i = 0; i < 7; ++i) {
            crewIcons[i] = null;
        }

        System.gc();
    }

    /**
     * Loads the repair sub-screen: swaps in a new background from the first record, then reads
     * three icons into boostIcons.
     */
    private void loadSpaceRepRes() {
        try {
            resourceLoader.open(repPath, (byte)-22, this.getClass());
            tempBytes = resourceLoader.readRecord();
            int newIndex = bufferIndex == 0 ? 1 : 0;
            byte previousIndex = bufferIndex;
            this.bufferImages[newIndex] = Image.createImage(tempBytes, 0, tempBytes.length);
            bufferIndex = (byte)newIndex;
            this.bufferImages[previousIndex] = null;

            // Index 20 to 22 minus 20 gives slots 0 to 2 of boostIcons; the same offset is used in
            // clearSpaceRepRes and clearSpacePortRes.
            for(int index = 20; index < 23; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.boostIcons[index - 20] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space rep res");
        }

    }

    /**
     * Frees the three boostIcons slots loaded by loadSpaceRepRes.
     */
    private void clearSpaceRepRes() {
        for(int i = 20; i < 23; ++i) {
            this.boostIcons[i - 20] = null;
        }

        System.gc();
    }

    /**
     * Loads the military sub-screen: one background record, then five cargo images and eight gun
     * images in that order. On failure it prints the same message as loadSpaceRepRes.
     */
    private void loadSpaceMilRes() {
        try {
            resourceLoader.open(milPath, (byte)-22, this.getClass());
            tempBytes = resourceLoader.readRecord();
            int newIndex = bufferIndex == 0 ? 1 : 0;
            byte previousIndex = bufferIndex;
            this.bufferImages[newIndex] = Image.createImage(tempBytes, 0, tempBytes.length);
            bufferIndex = (byte)newIndex;
            this.bufferImages[previousIndex] = null;

            int index;
            for(index = 0; index < 5; ++index) {
                tempBytes = resourceLoader.readRecord();
                cargoImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(index = 0; index < 8; ++index) {
                tempBytes = resourceLoader.readRecord();
                shipGunImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space rep res");
        }

    }

    /**
     * Frees the 5 cargo images and 8 gun images; the background slot is left for the next loader
     * or clearSpacePortRes.
     */
    private void clearSpaceMilRes() {
        int i;
        for(i = 0; i < 5; ++i) {
            this.cargoImages[i] = null;
        }

        for(i = 0; i < 8; ++i) {
            this.shipGunImages[i] = null;
        }

        System.gc();
    }

    /**
     * Loads the ship sub-screen: a background, then three images each for armorImageSets[0],
     * barImages and engineImages2, then three scheme images. Slot 0 of each of the three arrays is
     * set to null and only slots 1 to 3 are loaded, so those arrays need at least four elements
     * and must already be allocated.
     */
    private void loadSpaceShipRes() {
        try {
            resourceLoader.open(shipPath, (byte)-22, this.getClass());
            tempBytes = resourceLoader.readRecord();
            int newIndex = bufferIndex == 0 ? 1 : 0;
            byte previousIndex = bufferIndex;
            this.bufferImages[newIndex] = Image.createImage(tempBytes, 0, tempBytes.length);
            bufferIndex = (byte)newIndex;
            this.bufferImages[previousIndex] = null;
            this.armorImageSets[0][0] = null;

            int index;
            for(index = 11; index < 14; ++index) {
                tempBytes = resourceLoader.readRecord();
                // Index 11 to 13 becomes slots 1 to 3; the two lower loops shift by + 1 the same
                // way from 14 and 17.
                this.armorImageSets[0][index - 11 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.barImages[0] = null;

            for(index = 14; index < 17; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.barImages[index - 14 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.engineImages2[0] = null;

            for(index = 17; index < 20; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.engineImages2[index - 17 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            // The three scheme images are the last three records read, so the archive holds 1 + 3
            // + 3 + 3 + 3 = 13 records in all.
            for(index = 0; index < 3; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.armorSchemesImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space rep res");
        }

    }

    /**
     * Nulls slots 1 to 3 of the armor, bar and engine arrays and all three scheme images; slot 0
     * of each array was already nulled by loadSpaceShipRes.
     */
    private void clearSpaceShipRes() {
        int i;
        for(i = 11; i < 14; ++i) {
            this.armorImageSets[0][i - 11 + 1] = null;
        }

        for(i = 14; i < 17; ++i) {
            this.barImages[i - 14 + 1] = null;
        }

        for(i = 17; i < 20; ++i) {
            this.engineImages2[i - 17 + 1] = null;
        }

        for(i = 0; i < 3; ++i) {
            this.armorSchemesImages[i] = null;
        }

        System.gc();
    }

    /**
     * Loads the info sub-screen: a new background from the first record, then one text record
     * chosen by currentLevel, with the placeholder "%N%" replaced by the first field of that
     * level's cityInfo row.
     */
    private void loadSpaceInfoRes() {
        try {
            resourceLoader.open(infPath, (byte)-22, this.getClass());
            tempBytes = resourceLoader.readRecord();
            int newIndex = bufferIndex == 0 ? 1 : 0;
            byte previousIndex = bufferIndex;
            this.bufferImages[newIndex] = Image.createImage(tempBytes, 0, tempBytes.length);
            bufferIndex = (byte)newIndex;
            this.bufferImages[previousIndex] = null;
            // Text records start at 1 because record 0 is the background; for example,
            // currentLevel 3 reads record 4. currentLevel must also be a valid row of cityInfo.
            resourceLoader.seekTo(this.currentLevel + 1);
            tempBytes = resourceLoader.readRecord();
            infoText = StringDecoder.decodeUtf16(tempBytes);
            infoText = replaceAll(infoText, "%N%", this.cityInfo[this.currentLevel][0]);
            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space rep res");
        }

    }

    /**
     * Only the info text is released; the background stays in bufferImages.
     */
    private void clearSpaceInfoRes() {
        this.infoText = null;
        System.gc();
    }

    /**
     * Fills moveKinds with three different indices in 0 to 11 and moveLabels with the matching
     * moveTemplates entries, so moveTemplates must already be loaded.
     */
    private void pickRandomNames() {
        int[] picks = new int[3];

        // Pick three distinct indices out of 12
        int retry;
        for(int i = 0; i < 3; ++i) {
            if (i == 0) {
                picks[i] = Math.abs(random.nextInt()) % 12;
            } else {
                // Draws again until the value differs from every earlier pick; for example, picks
                // 5 then 5 again retries, and a third draw of 9 then ends the loop. With 12
                // choices and only 3 picks this always ends.
                retry = 1;
                while (retry != 0) {
                    picks[i] = Math.abs(random.nextInt()) % 12;
                    retry = 0;

                    for(int prev = 0; prev < i; ++prev) {
                        if (picks[prev] == picks[i]) {
                            retry = 1;
                            break;
                        }
                    }
                }
            }
        }

        // The retry variable is reused here only as the copy index 0 to 2.
        for(retry = 0; retry < 3; ++retry) {
            this.moveKinds[retry] = picks[retry];
            this.moveLabels[retry] = this.moveTemplates[this.moveKinds[retry]];
        }

    }

    /**
     * Reads the level text archive from record 0 in a fixed order: 12 move templates, 15 level
     * names, a newline-separated block of 126 object names, a block of 15 cargo names, 2 headers,
     * a block of 2 endings and a block of 5 messages. After that it fills the route and cost
     * tables. There is no try block, so any failure propagates.
     */
    private void loadLevelData() {
        resourceLoader.open(spaceLevelPakPath, (byte)36, this.getClass());
        resourceLoader.seekTo(0);

        int i;
        for(i = 0; i < 12; ++i) {
            tempBytes = resourceLoader.readRecord();
            moveTemplates[i] = StringDecoder.decodeUtf16(tempBytes);
        }

        for(i = 0; i < 15; ++i) {
            tempBytes = resourceLoader.readRecord();
            levelNames2[i] = StringDecoder.decodeUtf16(tempBytes);
        }

        tempBytes = resourceLoader.readRecord();
        String dataText = StringDecoder.decodeUtf16(tempBytes);

        // Each pass takes the text up to the next newline and keeps the rest; for example,
        // "A\nB\n" gives "A", leaving "B\n". The block needs at least 126 newline-terminated
        // lines, otherwise indexOf returns -1 and substring throws.
        for(i = 0; i < 126; ++i) {
            int indexOf = dataText.indexOf("\n");
            this.objectNames[i] = dataText.substring(0, indexOf);
            dataText = dataText.substring(indexOf + 1, dataText.length());
        }

        tempBytes = resourceLoader.readRecord();
        String levelText = StringDecoder.decodeUtf16(tempBytes);

        for(i = 0; i < 15; ++i) {
            int indexOf = levelText.indexOf("\n");
            this.cargoNames[i] = levelText.substring(0, indexOf);
            levelText = levelText.substring(indexOf + 1, levelText.length());
        }

        // These two headers are whole records, unlike the endings and messages below, which are
        // split out of a single record by newline.
        for(i = 0; i < 2; ++i) {
            tempBytes = resourceLoader.readRecord();
            headerTexts[i] = StringDecoder.decodeUtf16(tempBytes);
        }

        tempBytes = resourceLoader.readRecord();
        String endingText = StringDecoder.decodeUtf16(tempBytes);

        for(i = 0; i < 2; ++i) {
            int indexOf = endingText.indexOf("\n");
            endingTexts[i] = endingText.substring(0, indexOf);
            endingText = endingText.substring(indexOf + 1, endingText.length());
        }

        tempBytes = resourceLoader.readRecord();
        String headerText = StringDecoder.decodeUtf16(tempBytes);

        for(i = 0; i < 5; ++i) {
            int indexOf = headerText.indexOf("\n");
            messages2[i] = headerText.substring(0, indexOf);
            headerText = headerText.substring(indexOf + 1, headerText.length());
        }

        resourceLoader.close();
        tempBytes = null;
        System.gc();
        // Must run after the move templates are read above, because pickRandomNames copies labels
        // out of moveTemplates.
        this.pickRandomNames();
        // Row k stores the pair (k, k + 1) for k = 0 to 14, so the last row is (14, 15). Costs
        // rise from 50000 for entry 0 through 60000, 70000, 80000 and 90000 in pairs, reaching
        // 100000 at entry 9 and staying there up to entry 14.
        levelRoutes[0][0] = 0;
        levelRoutes[0][1] = 1;
        levelCosts[0] = 50000;
        levelRoutes[1][0] = 1;
        levelRoutes[1][1] = 2;
        levelCosts[1] = 60000;
        levelRoutes[2][0] = 2;
        levelRoutes[2][1] = 3;
        levelCosts[2] = 60000;
        levelRoutes[3][0] = 3;
        levelRoutes[3][1] = 4;
        levelCosts[3] = 70000;
        levelRoutes[4][0] = 4;
        levelRoutes[4][1] = 5;
        levelCosts[4] = 70000;
        levelRoutes[5][0] = 5;
        levelRoutes[5][1] = 6;
        levelCosts[5] = 80000;
        levelRoutes[6][0] = 6;
        levelRoutes[6][1] = 7;
        levelCosts[6] = 80000;
        levelRoutes[7][0] = 7;
        levelRoutes[7][1] = 8;
        levelCosts[7] = 90000;
        levelRoutes[8][0] = 8;
        levelRoutes[8][1] = 9;
        levelCosts[8] = 90000;
        levelRoutes[9][0] = 9;
        levelRoutes[9][1] = 10;
        levelCosts[9] = 100000;
        levelRoutes[10][0] = 10;
        levelRoutes[10][1] = 11;
        levelCosts[10] = 100000;
        levelRoutes[11][0] = 11;
        levelRoutes[11][1] = 12;
        levelCosts[11] = 100000;
        levelRoutes[12][0] = 12;
        levelRoutes[12][1] = 13;
        levelCosts[12] = 100000;
        levelRoutes[13][0] = 13;
        levelRoutes[13][1] = 14;
        levelCosts[13] = 100000;
        levelRoutes[14][0] = 14;
        levelRoutes[14][1] = 15;
        levelCosts[14] = 100000;
        System.gc();
    }

    /**
     * Loads the level-end screen: the top image comes from record i and the bottom image from
     * record i + 4, so i is expected in 0 to 3 to stay within the image records. For example, i =
     * 2 reads records 2 and 6.
     */
    private void loadLevelEndRes(int i) {
        resourceLoader.open(this.levelEndPakPath, (byte)10, this.getClass());
        resourceLoader.seekTo(i);
        this.tempBytes = resourceLoader.readRecord();
        this.backgroundTop = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
        resourceLoader.seekTo(i + 4);
        this.tempBytes = resourceLoader.readRecord();
        this.backgroundBottom = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
        // Any i above 0 plays record 8 through fxPlayers slot 1, while i = 0 plays record 9
        // through players slot 1 instead.
        if (i > 0) {
            resourceLoader.seekTo(8);
            this.tempBytes = resourceLoader.readRecord();
            this.loadMidi(this.tempBytes, 1, this.fxPlayers, this.fxVolumes);
        } else {
            resourceLoader.seekTo(9);
            this.tempBytes = resourceLoader.readRecord();
            this.loadMidi(this.tempBytes, 1, this.players, this.volumeControls);
        }

        this.tempBytes = null;
        resourceLoader.close();
        System.gc();
    }

    /**
     * Frees only the two background images; the MIDI slot filled by loadLevelEndRes is not closed
     * here.
     */
    private void clearLevelEndRes() {
        this.backgroundTop = null;
        this.backgroundBottom = null;
        System.gc();
    }
}
