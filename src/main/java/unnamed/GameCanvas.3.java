/*
 * Loads and frees the image and sound sets for a space-map screen and for battles. Each set is
 * read from a resource pack in a fixed record order through the shared resourceLoader.
 * battleLabelsInit stores city positions with Y scaled by mapScale, and initSpaceMap reverses that
 * scale when it registers city-based items, so it must run afterwards. initEnemyFrameTables sizes
 * the per-actor frame and explosion arrays that the three faction loaders fill, and the frame
 * count of actor i is always enemyState[i] + shipHP[i]. Each loader has a release method that
 * nulls the same entries and calls System.gc().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Set to null at the end of each loader so the last record's bytes can be collected.
   */
  private byte[] tempBytes = null;  // Used temporarily for loading and reading game resources
  /**
   * Static, so every loader shares one reader; each method opens a pack, reads it and closes it
   * before the next method opens another.
   */
  public static final ResourceReader resourceLoader = new ResourceReader();
  public long startTime = 0L;
  /**
   * Compared against 180 in loadEmpireBattleImages to decide whether effectImages[0] is loaded.
   */
  private int screenHeight;
  /**
   * battleLabelsInit multiplies by it and initSpaceMap divides by it, so it must be nonzero before
   * either runs; with 500, a map Y of 6000 becomes 3000.
   */
  private int mapScale;  // Per-mille scale applied to map Y coordinates
  private Image[] hudImages = new Image[6];
  private String[] iconNames = new String[5];
  private int battlePhase;
  private int cursorX = 10;
  private int cursorY;
  private int[][] enemyData;
  private int[][] enemyFlags;
  private int resourceState;
  private int cycleCount;
  private int scrollStep = 4;
  private int blinkCounter;
  private int[] upgradeLevels = new int[10];
  private int ammo;
  private int ammoMax;
  private int trapX;
  private int trapHP;
  private Image[] gaugeImages;
  private Image[][] bigImages = new Image[3][];
  private Image[] bulletImages2 = new Image[2];
  public VolumeControl[] vcs2 = new VolumeControl[2];
  public Player[] players2 = new Player[2];
  private String spacePakPath = "/Res/SE_176_220/spacemap.pak";
  private Image[] bulletImages = new Image[3];
  private Image[] arrowImages = new Image[2];
  private Image[] asteroidImages = new Image[6];
  /**
   * Sizes backgroundImages and bounds both its load and release loops, so changing it changes how
   * many records battlefon.pak must supply.
   */
  private int backgroundCount = 5;
  private Image[] backgroundImages = new Image[backgroundCount];
  public VolumeControl[] fxVolumes = new VolumeControl[2];
  public Player[] fxPlayers = new Player[2];
  private Image backgroundImage;
  /**
   * Indexed 0 to 15; X is stored as given, while cityY holds Y already multiplied by
   * mapScale/1000.
   */
  private int[] cityX = new int[16];
  private int[] cityY = new int[16];
  private Image[] shipImages = new Image[16];
  private Image[] decorImages;
  private int[] decorTypes;
  private int[] decorXStart;
  private int[] decorYStart;
  private Image[] levelIcons = new Image[3];
  private Image[] engineImages = new Image[2];
  /**
   * Tallest of the two engine images, recomputed from zero on every player load.
   */
  private int maxImageHeight = 0;
  private Image[] explosionImages = new Image[4];
  private Image[][] actorFrames = new Image[12][];
  /**
   * Added to shipHP[i] to give actor i's frame count, which sizes actorFrames[i] and bounds every
   * loop that fills or clears it.
   */
  private int[] enemyState = new int[12];
  private int[] actorFrameIndex = new int[12];
  private int[] shipHP = new int[12];
  private int[] actorY = new int[12];
  private Image[][] enemyExplosionImages = new Image[12][];
  /**
   * Number of explosion frames per actor; a value of 0 leaves that actor's explosion array null,
   * so the loaders and the release method skip it.
   */
  private int[] explosionFrameCounts = new int[12];
  private int[] explosionFrameDelays = new int[12];
  private Image[][] asteroidImages2 = new Image[3][];
  private Image[] effectImages = new Image[7];
  /**
   * Sizes activeEffectImages; releaseBattleImages clears exactly this many entries.
   */
  private int activeEffectCount = 20;
  private Image[] activeEffectImages = new Image[activeEffectCount];

  // Set up the space map objects and load its resources
  private void initSpaceMap() {
    // All three decor arrays are sized 78 to match slot indices 0 to 77 below.
    decorTypes = new int[78];
    decorXStart = new int[78];
    decorYStart = new int[78];

    // Each slot index from 0 to 77 is set exactly once; adding a slot means growing the three
    // arrays above.
    setSlotData(0, 2, 6500, 3000);

    setSlotData(1, 1, 5500, 2000);

    setSlotData(2, 1, 7500, 4000);

    setSlotData(3, 1, 6000, 6000);

    setSlotData(4, 1, 3000, 7000);

    setSlotData(5, 1, 2000, 9000);

    setSlotData(6, 1, 1500, 11000);

    setSlotData(7, 2, 5000, 9500);

    setSlotData(8, 1, 8000, 8000);

    setSlotData(9, 1, 9000, 10000);

    setSlotData(10, 1, 7000, 10000);

    setSlotData(11, 1, 8000, 12000);

    setSlotData(12, 1, 6000, 13000);

    setSlotData(13, 1, 4000, 13000);

    setSlotData(14, 1, 4000, 16000);

    setSlotData(15, 1, 6000, 18000);

    setSlotData(16, 2, 7000, 15500);

    setSlotData(17, 1, 10000, 14500);

    setSlotData(18, 1, 11000, 16500);

    setSlotData(19, 1, 8500, 18000);

    setSlotData(20, 1, 13000, 14000);

    setSlotData(21, 1, 14000, 17000);

    setSlotData(22, 1, 11000, 19000);

    setSlotData(23, 1, 15500, 12500);

    setSlotData(24, 1, 18000, 12500);

    setSlotData(25, 1, 21000, 14500);

    setSlotData(26, 1, 18000, 15000);

    setSlotData(27, 1, 15000, 15000);

    setSlotData(28, 1, 12800, 21500);

    setSlotData(29, 1, 15000, 20000);

    setSlotData(30, 0, 17000, 18000);

    setSlotData(31, 0, 21000, 17000);

    setSlotData(32, 1, 21500, 19000);

    setSlotData(33, 1, 18000, 20000);

    setSlotData(34, 1, 16000, 22000);

    setSlotData(35, 1, 19000, 23000);

    setSlotData(36, 1, 20500, 21000);

    setSlotData(37, 0, 13000, 27000);

    setSlotData(38, 0, 16500, 28000);

    setSlotData(39, 0, 13500, 30000);

    setSlotData(40, 0, 10800, 28300);

    setSlotData(41, 0, 7300, 31700);

    setSlotData(42, 0, 4200, 31200);

    setSlotData(43, 0, 5000, 33800);

    setSlotData(44, 0, 7300, 34800);

    setSlotData(45, 0, 12000, 24000);

    setSlotData(46, 0, 15000, 25000);

    setSlotData(47, 1, 10500, 24500);

    setSlotData(48, 1, 10000, 27500);

    setSlotData(49, 0, 5800, 41000);

    setSlotData(50, 0, 8000, 40900);

    setSlotData(51, 0, 7200, 43000);

    setSlotData(52, 0, 6000, 47000);

    setSlotData(53, 0, 3500, 47500);

    setSlotData(54, 0, 8000, 49500);

    setSlotData(55, 0, 5000, 50500);

    setSlotData(56, 0, 2200, 51000);

    setSlotData(57, 0, 6000, 53300);

    setSlotData(58, 0, 12400, 55000);

    setSlotData(59, 0, 13500, 57000);

    setSlotData(60, 0, 30000, 4000);

    setSlotData(61, 0, 33000, 4000);

    setSlotData(62, 0, 31500, 6000);

    setSlotData(63, 0, 34500, 6500);

    setSlotData(64, 0, 29200, 7000);

    setSlotData(65, 0, 31000, 8000);

    setSlotData(66, 0, 32000, 9000);

    setSlotData(67, 0, 34000, 10000);

    setSlotData(68, 0, 37000, 8600);

    setSlotData(69, 0, 38300, 10000);

    setSlotData(70, 0, 21200, 27400);

    setSlotData(71, 0, 23000, 29200);

    setSlotData(72, 0, 21000, 31000);

    setSlotData(73, 0, 20500, 33000);

    setSlotData(74, 0, 20400, 36600);

    setSlotData(75, 0, 21400, 39400);

    setSlotData(76, 0, 23200, 41000);

    setSlotData(77, 0, 22400, 42500);

    // 28 rows of five ints each, matching item indices 0 to 27; releaseSpaceMap clears the same 28
    // rows.
    enemyData = new int[27 + 1][];
    enemyFlags = new int[27 + 1][];

    for (int i = 0; i < 27 + 1; i++) {
      enemyData[i] = new int[5];
      enemyFlags[i] = new int[5];
    }

    // Items 0 to 14 and 21 to 27 take literal map coordinates, while items 15 to 20 take city
    // positions.
    setItemData(0, 1, 7000, 15000, 1500, 2000, 3000, 4000, 5000, 80, 70, 60, 50, 40);

    setItemData(1, 1, 5000, 10000, 1500, 2000, 3000, 4000, 5000, 80, 70, 60, 50, 40);

    setItemData(2, 1, 6500, 3000, 1000, 1500, 2000, 2500, 3000, 80, 70, 60, 50, 40);
    setItemData(3, 1, 16500, 18000, 2000, 3000, 4000, 5000, 7000, 90, 80, 70, 60, 50);
    setItemData(4, 1, 13000, 27000, 1000, 2000, 3000, 4000, 5000, 90, 80, 70, 60, 50);
    setItemData(5, 1, 6000, 33000, 1000, 1600, 2500, 3000, 4000, 90, 80, 70, 60, 50);

    setItemData(6, 1, 32000, 7000, 1000, 2000, 3000, 4000, 5000, 90, 80, 70, 60, 50);
    setItemData(7, 1, 22000, 29000, 1000, 1500, 2000, 2500, 3000, 80, 70, 60, 50, 40);
    setItemData(8, 1, 20000, 37000, 600, 800, 1200, 1600, 2000, 90, 80, 70, 60, 50);

    setItemData(9, 1, 20000, 33000, 600, 800, 1200, 1600, 2000, 90, 80, 70, 60, 50);
    setItemData(10, 1, 22500, 41500, 1000, 1500, 2000, 2500, 3000, 90, 80, 70, 60, 50);

    setItemData(11, 1, 37500, 10000, 1000, 1500, 2000, 2500, 3000, 90, 80, 70, 60, 50);

    setItemData(12, 1, 5000, 50000, 1000, 2000, 3000, 4000, 5000, 90, 80, 70, 60, 50);

    setItemData(13, 1, 7000, 42000, 500, 1000, 1400, 2200, 3000, 90, 80, 70, 60, 50);

    setItemData(14, 1, 13000, 56000, 500, 1000, 1400, 2200, 3000, 90, 80, 70, 60, 50);

    // City positions are stored scaled; undo the scale here
    setItemData(15, 2, cityX[4], cityY[4] * 1000 / mapScale, 3000, 4000, 5000, 5500, 6000, 55, 45, 35, 25, 20);

    // Multiplying by 1000 and dividing by mapScale recovers the map Y: with mapScale 500, cityY[6]
    // = 12000 gives back 24000. Integer division means the result is never above the original, and
    // battleLabelsInit must already have filled cityX and cityY.
    setItemData(16, 2, cityX[6], cityY[6] * 1000 / mapScale, 2000, 2500, 3000, 3500, 4000, 59, 55, 50, 40, 30);

    setItemData(17, 2, cityX[7], cityY[7] * 1000 / mapScale, 2000, 2500, 3000, 3500, 4000, 70, 60, 50, 40, 30);
    setItemData(18, 2, cityX[14], cityY[14] * 1000 / mapScale, 4000, 5000, 6000, 7000, 8000, 90, 70, 50, 40, 30);

    setItemData(19, 2, cityX[13], cityY[13] * 1000 / mapScale, 2000, 3000, 4000, 4500, 5000, 70, 60, 50, 40, 30);
    setItemData(20, 2, cityX[15], cityY[15] * 1000 / mapScale, 5000, 7000, 9000, 10000, 12000, 90, 70, 50, 40, 30);

    setItemData(21, 4, 13000, 12000, 1800, 2000, 2400, 2800, 3000, 50, 40, 50, 20, 20);

    setItemData(22, 4, 18000, 8000, 1800, 2000, 2400, 2800, 3000, 50, 40, 50, 20, 20);

    setItemData(23, 4, 8500, 17500, 2000, 2500, 2800, 3000, 3500, 59, 50, 40, 30, 20);

    setItemData(24, 4, 27000, 22000, 3000, 3500, 3800, 4200, 4500, 59, 55, 50, 40, 30);

    setItemData(25, 4, 17000, 38000, 2500, 3000, 3500, 3800, 4000, 90, 70, 50, 40, 30);

    setItemData(26, 4, 14000, 51000, 2000, 2200, 2500, 2800, 3000, 90, 80, 70, 60, 50);

    setItemData(27, 4, 37000, 32000, 2500, 3000, 3500, 3800, 4000, 90, 80, 70, 60, 50);

    // seekTo(0) starts at the first record, and each read below takes the next one. Loop order and
    // counts must match the pack layout exactly: 6 HUD, 16 ship, 6 paired, 3 decor and 2 bullet
    // images, then one sound record.
    resourceLoader.open(spacePakPath, (byte) 0x0a, this.getClass());
    resourceLoader.seekTo(0);

    for (int i = 0; i < 6; i++) {
      tempBytes = resourceLoader.readRecord();
      hudImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 16; i++) {
      tempBytes = resourceLoader.readRecord();
      shipImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      bigImages[i][0] = Image.createImage(tempBytes, 0, tempBytes.length);
      tempBytes = resourceLoader.readRecord();
      bigImages[i][1] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    decorImages = new Image[3];

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      decorImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 2; i++) {
      tempBytes = resourceLoader.readRecord();
      bulletImages2[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    // The last record is audio, passed to loadMidi for slot 0 of players2 and vcs2 instead of
    // being decoded as an image.
    tempBytes = resourceLoader.readRecord();
    loadMidi(tempBytes, 0, players2, vcs2);
    // Dropping the buffer before close and System.gc() lets the last record's bytes be reclaimed.
    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  // Release the space map data and resources
  private void releaseSpaceMap() {
    decorTypes = null;
    decorXStart = null;
    decorYStart = null;

    // 28 matches the row count allocated in initSpaceMap; calling this twice without initSpaceMap
    // in between would throw on the nulled arrays.
    for (int i = 0; i < 28; i++) {
      enemyData[i] = null;
      enemyFlags[i] = null;
    }

    enemyData = (int[][]) null;
    enemyFlags = (int[][]) null;

    for (int i = 0; i < 6; i++) {
      hudImages[i] = null;
    }

    for (int i = 0; i < 16; i++) {
      shipImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      bigImages[i][0] = null;
      bigImages[i][1] = null;
    }

    for (int i = 0; i < 3; i++) {
      decorImages[i] = null;
    }

    decorImages = null;

    for (int i = 0; i < 2; i++) {
      bulletImages2[i] = null;
    }

    // The audio that initSpaceMap loaded into players2 slot 0 is handed to closeMidi; vcs2 is left
    // as is.
    closeMidi(0, players2);
    System.gc();
  }

  // Battle related graphic freeing
  private void releaseBattleImages() {
    for (int i = 0; i < 12; i++) {
      // The frame count is recomputed as enemyState[i] + shipHP[i], so those values must be
      // unchanged since initEnemyFrameTables sized the array. The arrays themselves are kept, so
      // the faction loaders can refill them in the next battle.
      if (actorFrames[i] != null && enemyState[i] + shipHP[i] > 0) {
        for (int j = 0; j < enemyState[i] + shipHP[i]; j++) {
          actorFrames[i][j] = null;
        }
      }
    }

    for (int i = 0; i < 12; i++) {
      // Explosion arrays are likewise kept allocated and only emptied.
      if (enemyExplosionImages[i] != null) {
        for (int j = 0; j < explosionFrameCounts[i]; j++) {
          enemyExplosionImages[i][j] = null;
        }
      }
    }

    for (int i = 0; i < 3; i++) {
      // Unlike the actor tables, each asteroid row is dropped entirely after its four entries are
      // cleared, and each non-null row must hold at least four.
      if (asteroidImages2[i] != null) {
        for (int j = 0; j < 4; j++) {
          asteroidImages2[i][j] = null;
        }

        asteroidImages2[i] = null;
      }
    }

    for (int i = 0; i < 3; i++) {
      levelIcons[i] = null;
    }

    for (int i = 0; i < 2; i++) {
      engineImages[i] = null;
    }

    for (int i = 0; i < 4; i++) {
      explosionImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      gaugeImages[i] = null;
    }

    for (int i = 0; i < 7; i++) {
      effectImages[i] = null;
    }

    // Cleared up to activeEffectCount, the same value that sized the array.
    for (int i = 0; i < activeEffectCount; i++) {
      activeEffectImages[i] = null;
    }

    for (int i = 0; i < 6; i++) {
      asteroidImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      bulletImages[i] = null;
    }

    for (int i = 0; i < 2; i++) {
      arrowImages[i] = null;
    }

    // backgroundImages is not touched here; releaseBattleFont frees those.
    backgroundImage = null;
    System.gc();
  }

  // Load player graphics
  private void loadPlayerBattleImages() {
    // Reads 13 records in order: 3 level icons, 2 engine images, 4 explosions, 3 gauge images,
    // then one sound record.
    resourceLoader.open("/Res/SE_176_220/btl_pl.pak", (byte) 0x28, this.getClass());
    resourceLoader.seekTo(0);

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      levelIcons[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    // Reset before the loop so a taller engine image from an earlier load cannot survive; heights
    // of 20 and 26 leave 26.
    maxImageHeight = 0;

    for (int i = 0; i < 2; i++) {
      tempBytes = resourceLoader.readRecord();
      engineImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);

      if (maxImageHeight < engineImages[i].getHeight()) {
        maxImageHeight = engineImages[i].getHeight();
      }
    }

    for (int i = 0; i < 4; i++) {
      tempBytes = resourceLoader.readRecord();
      explosionImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    tempBytes = resourceLoader.readRecord();
    gaugeImages[0] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    gaugeImages[1] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    gaugeImages[2] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    // The sound record goes to slot 0 of fxPlayers and fxVolumes.
    loadMidi(tempBytes, 0, fxPlayers, fxVolumes);
    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  private void loadAsteroidBattleImages() {
    resourceLoader.open("/Res/SE_176_220/btl_ast.pak", (byte) 0x28, this.getClass());
    resourceLoader.seekTo(0);

    // initEnemyFrameTables must run first, since it allocates actorFrames[i]. With its values,
    // actors 0 and 1 take 6 frames each, so 12 frame records come before any explosion record.
    for (int i = 0; i <= 1; i++) {
      if (enemyState[i] + shipHP[i] > 0) {
        for (int j = 0; j < enemyState[i] + shipHP[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          actorFrames[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    // Explosion records follow all frame records: 3 for actor 0, then 4 for actor 1, making 19
    // records in all.
    for (int i = 0; i <= 1; i++) {
      if (enemyExplosionImages[i] != null) {
        for (int j = 0; j < explosionFrameCounts[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          enemyExplosionImages[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  // Load empire battle graphics
  private void loadEmpireBattleImages() {
    resourceLoader.open("/Res/SE_176_220/btl_emp.pak", (byte) 0x28, this.getClass());
    resourceLoader.seekTo(0);

    // Actors 2 to 6 read 3, 3, 4, 4 and 5 frames (enemyState plus shipHP), 19 records in all,
    // before their 3, 3, 3, 3 and 4 explosion frames.
    for (int i = 2; i <= 6; i++) {
      if (enemyState[i] + shipHP[i] > 0) {
        for (int j = 0; j < enemyState[i] + shipHP[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          actorFrames[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    for (int i = 2; i <= 6; i++) {
      if (enemyExplosionImages[i] != null) {
        for (int j = 0; j < explosionFrameCounts[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          enemyExplosionImages[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    // The first effect image is only loaded on tall screens
    if (screenHeight > 0xB4) {
      // 0xB4 is 180, so a screen 181 pixels or taller reads this record; at exactly 180 the record
      // is skipped.
      tempBytes = resourceLoader.readRecord();
      effectImages[0] = Image.createImage(tempBytes, 0, tempBytes.length);
    } else {
      // Nulled instead of left alone so no image from an earlier battle is kept in this slot.
      effectImages[0] = null;
    }

    // These two reads happen at every screen height, directly after the explosion records or the
    // optional effect record.
    tempBytes = resourceLoader.readRecord();
    effectImages[1] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    effectImages[2] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  // Load pirate battle graphics
  private void loadPirateBattleImages() {
    resourceLoader.open("/Res/SE_176_220/btl_pir.pak", (byte) 0x28, this.getClass());
    resourceLoader.seekTo(0);

    // Actors 7 to 11 read 3, 3, 4, 3 and 5 frames, 18 records in all, then 3, 3, 3, 3 and 4
    // explosion frames.
    for (int i = 7; i <= 11; i++) {
      if (enemyState[i] + shipHP[i] > 0) {
        for (int j = 0; j < enemyState[i] + shipHP[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          actorFrames[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    for (int i = 7; i <= 11; i++) {
      if (enemyExplosionImages[i] != null) {
        for (int j = 0; j < explosionFrameCounts[i]; j++) {
          tempBytes = resourceLoader.readRecord();
          enemyExplosionImages[i][j] = Image.createImage(tempBytes, 0, tempBytes.length);
        }
      }
    }

    // Pirate effects fill slots 3 to 6 while the empire pack fills slots 0 to 2, so the two
    // loaders share effectImages without overlap.
    tempBytes = resourceLoader.readRecord();
    effectImages[3] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    effectImages[4] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    effectImages[5] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    effectImages[6] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  /**
   * Sets five menu labels (start, change, add, delete and back, in Russian) and the sixteen city
   * positions; it must run before initSpaceMap, which reads cityX and cityY.
   */
  private void battleLabelsInit() {
    iconNames[0] = "старт";
    iconNames[2] = "изменить";
    iconNames[1] = "добавить";
    iconNames[3] = "удалить";
    iconNames[4] = "назад";
    cityX[0] = 2000;
    // Y is scaled per mille by mapScale: with 800, 2000 becomes 1600. The largest product is 57000
    // times mapScale, so int overflow needs a mapScale above 37675.
    cityY[0] = 2000 * mapScale / 1000;
    cityX[1] = 12000;
    cityY[1] = 6000 * mapScale / 1000;

    cityX[2] = 6000;
    cityY[2] = 23000 * mapScale / 1000;
    cityX[3] = 15000;
    cityY[3] = 18000 * mapScale / 1000;
    cityX[4] = 26000;
    cityY[4] = 12000 * mapScale / 1000;
    cityX[5] = 38000;
    cityY[5] = 3000 * mapScale / 1000;
    cityX[6] = 33000;
    cityY[6] = 24000 * mapScale / 1000;
    cityX[7] = 23000;
    cityY[7] = 35000 * mapScale / 1000;
    cityX[8] = 17000;
    cityY[8] = 38000 * mapScale / 1000;
    cityX[9] = 3000;
    cityY[9] = 40000 * mapScale / 1000;
    cityX[10] = 11000;
    cityY[10] = 46000 * mapScale / 1000;
    cityX[11] = 5000;
    cityY[11] = 57000 * mapScale / 1000;
    cityX[12] = 19000;
    cityY[12] = 56000 * mapScale / 1000;
    cityX[13] = 28000;
    cityY[13] = 52000 * mapScale / 1000;
    cityX[14] = 37000;
    cityY[14] = 39000 * mapScale / 1000;
    cityX[15] = 35000;
    cityY[15] = 57000 * mapScale / 1000;
  }

  // Set up frame counts for the battle actors and allocate their image tables
  private void initEnemyFrameTables() {
    enemyState[0] = 6;

    actorFrameIndex[0] = 1;
    shipHP[0] = 0;
    actorY[0] = 1;

    enemyState[1] = 6;

    actorFrameIndex[1] = 1;
    shipHP[1] = 0;
    actorY[1] = 1;

    enemyState[2] = 3;

    actorFrameIndex[2] = 0;
    shipHP[2] = 0;
    actorY[2] = 1;

    enemyState[3] = 3;

    actorFrameIndex[3] = 0;
    shipHP[3] = 0;
    actorY[3] = 1;

    enemyState[4] = 1;

    actorFrameIndex[4] = 0;
    shipHP[4] = 3;
    actorY[4] = 3;

    enemyState[5] = 4;

    actorFrameIndex[5] = 2;
    shipHP[5] = 0;
    actorY[5] = 1;

    enemyState[6] = 1;

    actorFrameIndex[6] = 0;
    shipHP[6] = 4;
    actorY[6] = 3;

    enemyState[7] = 3;

    actorFrameIndex[7] = 0;
    shipHP[7] = 0;
    actorY[7] = 1;

    enemyState[8] = 3;

    actorFrameIndex[8] = 0;
    shipHP[8] = 0;
    actorY[8] = 1;

    enemyState[9] = 1;

    actorFrameIndex[9] = 0;
    shipHP[9] = 3;
    actorY[9] = 3;

    enemyState[10] = 3;

    actorFrameIndex[10] = 1;
    shipHP[10] = 0;
    actorY[10] = 1;

    enemyState[11] = 1;

    actorFrameIndex[11] = 0;
    shipHP[11] = 4;
    actorY[11] = 3;

    // Zeroing every count first means any actor not set below gets no explosion array.
    for (int i = 0; i < 12; i++) {
      explosionFrameCounts[i] = 0;
    }

    // Every actor gets three or four explosion frames with delay 1; the loaders read exactly this
    // many records per actor.
    explosionFrameCounts[0] = 3;
    explosionFrameDelays[0] = 1;
    explosionFrameCounts[1] = 4;
    explosionFrameDelays[1] = 1;

    explosionFrameCounts[2] = 3;
    explosionFrameDelays[2] = 1;
    explosionFrameCounts[3] = 3;
    explosionFrameDelays[3] = 1;
    explosionFrameCounts[4] = 3;
    explosionFrameDelays[4] = 1;

    explosionFrameCounts[5] = 3;
    explosionFrameDelays[5] = 1;
    explosionFrameCounts[6] = 4;
    explosionFrameDelays[6] = 1;
    explosionFrameCounts[7] = 3;
    explosionFrameDelays[7] = 1;
    explosionFrameCounts[8] = 3;

    explosionFrameDelays[8] = 1;
    explosionFrameCounts[9] = 3;
    explosionFrameDelays[9] = 1;
    explosionFrameCounts[10] = 3;
    explosionFrameDelays[10] = 1;

    explosionFrameCounts[11] = 4;
    explosionFrameDelays[11] = 1;

    for (int i = 0; i < 12; i++) {

      // Sizes each table from the same sum that the loaders and releaseBattleImages iterate over,
      // so all three must agree.
      if (enemyState[i] + shipHP[i] > 0) {
        actorFrames[i] = new Image[enemyState[i] + shipHP[i]];

      } else {
        actorFrames[i] = null;
      }
    }

      for (int i = 0; i < 12; i++) {
        if (explosionFrameCounts[i] > 0) {
          enemyExplosionImages[i] = new Image[explosionFrameCounts[i]];
        } else {
          enemyExplosionImages[i] = null;
        }
      }
      System.gc();
  }

  // Load battle background images
  private void loadBattleFont() {
    try {
      resourceLoader.open("/Res/SE_176_220/battlefon.pak", (byte) 0x28, this.getClass());
      resourceLoader.seekTo(0);

      for (int i = 0; i < backgroundCount; i++) {
        tempBytes = resourceLoader.readRecord();
        backgroundImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
      }

      tempBytes = null;
      resourceLoader.close();
      System.gc();
    } catch (Exception e) {
      System.out.println("error loadResForBattleFon");
    }
  }

  // Release battle background images
  private void releaseBattleFont() {
    // The array itself stays allocated so loadBattleFont can refill it.
    for (int i = 0; i < backgroundCount; i++) {
      backgroundImages[i] = null;
    }

    System.gc();
  }
}
