/*
 * Holds the state of a full-screen game screen and sets it up. The constructor maps a 176x220
 * display onto a world 20000 units wide and builds its tables. It loads shared images, fonts,
 * sounds and city texts from a packed archive, scatters background stars, and restores five named
 * save slots plus a sound byte from the record store. Almost all state lives in fixed-size
 * parallel arrays indexed by object number, so the entries at one index describe one object. Saved
 * names pass through the encode and decode helpers as two-byte, high-byte-first characters, and
 * item and decoration positions have their vertical coordinate rescaled by hitCount.
 */
package unnamed;

import Main.Space_Truckers;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas subclass; the constructor switches it to full-screen mode before any screen metric is
 * computed.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

    private Space_Truckers game = null;
    private Thread gameThread = null;
    private boolean running = false;
    private boolean paused = false;
    private byte[] tempBytes = null;
    /**
     * Shared by every instance; loadCommonRes opens it, reads its records in sequence and closes
     * it again.
     */
    public static final ResourceLoader resourceLoader = new ResourceLoader();
    /**
     * Static, so the store handle is shared across canvases; the constructor opens it and then
     * reads or creates records 1 to 6.
     */
    public static final SaveStore recordStore = new SaveStore("Space_Ranger");
    private int frameCounter = 0;
    private long startTime2;
    public long currentTime = 0L;
    public long lastTickTime = 0L;
    public long startTime = 0L;
    public long elapsedMillis = 0L;
    private int screenWidth;
    private int screenHeight;
    /**
     * Starts at 30000, but the constructor overwrites it with 20000 * screenHeight / screenWidth,
     * which is 25000 for the 176x220 screen.
     */
    private static int worldHeight = 30000;
    private int scaleX;
    private int scaleY;
    private int hitCount;
    private int stage = 1;
    private int menuSelection = 1;
    private Image[] explosionImages2 = new Image[10];
    private String[] hudLabels = new String[9];
    private Image[] cornerImages = new Image[3];
    private int menuItemCount;
    private int menuTop;
    private Image[] menuImages;
    private String[] menuLabels;
    private int helpPage;
    private int helpPageCount;
    private Image[] iconImages = new Image[6];
    private String[] iconLabels = new String[5];
    private int iconIndex;
    private String[] confirmLabels = new String[3];
    private boolean confirmShown;
    private boolean confirmAccepted;
    private int objectLimit = 10;
    private int objectCount;
    private int[] enemyTypes = new int[28];
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    private int[][] enemyBounds;
    private int[][] enemyFlags;
    private int playerX;
    private int playerY;
    private int lives = 4;
    private int score;
    private boolean gameOver;
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    private int pathLength;
    private int pathIndex;
    private int[] segmentX = new int[2];
    private int[] segmentY = new int[2];
    private int fuel;
    private int maxFuel;
    private int shield;
    private int maxShield;
    private int cargoCount;
    private int[] cargoTypes = new int[3];
    private int planetIndex;
    private int targetPlanet;
    private int travelDistance;
    private int travelProgress;
    private int travelSpeed;
    private int[] cargoPrices = new int[3];
    private int[] cargoCosts = new int[3];
    private int[] planetIds;
    private int[][] mapTiles;
    private int[][] levelCosts2;
    private int[] planetPrices;
    private Image[] planetImages;
    private int bulletCount = 0;
    /**
     * The eight bullet arrays below take their length from this field as the object is built, so
     * all of them hold 70 entries and change size together.
     */
    private int maxBullets = 70;
    private int[] bulletX = new int[maxBullets];
    private int[] bulletY = new int[maxBullets];
    private int[] dxs = new int[maxBullets];
    private int[] dys = new int[maxBullets];
    private int[] bulletType = new int[maxBullets];
    private int[] heights = new int[maxBullets];
    private int[] projDamage = new int[maxBullets];
    private int[] flags = new int[maxBullets];
    private int[][] damageTable;
    private int[][] routeTable;
    private int[][] armorPrices;
    private int ammo2;
    private Image[][] armorImageSets;
    private int[] frameDelays;
    private int[] barValues;
    private Image[] weaponImages;
    private int coins;
    private byte barLevel;
    private int[] speedTable;
    private int[] accelTable;
    private int[] bombPrices;
    private int[] bombDamage;
    private Image[] engineImages;
    private byte engineLevel;
    private int speed;
    private int acceleration;
    private int[] bonusTable;
    private int[] boostPrices;
    private int boostLevel;
    private Image[] boostIcons;
    private byte armorLevel;
    private int scrollX;
    private int[] barBounds = new int[4];
    private int barHeight;
    private boolean initialized;
    private int scrollOffset;
    private int animFrame2;
    private int barStart;
    private int barEnd;
    /**
     * Static count that sizes volumeControls and players; loadCommonRes fills only slots 2 and 3
     * of those arrays.
     */
    public static int playerCount = 4;
    public int musicVolume = 80;
    public VolumeControl[] volumeControls = new VolumeControl[playerCount];
    public Player[] players = new Player[playerCount];
    private Image titleImage;
    private Image backgroundImage;
    private Image bgImage;
    private String message = new String("");
    private boolean showOverlay = false;
    public Image[] helpImages = new Image[2];
    public Image[] buttonIcons = new Image[3];
    private Image[] overlayImage = new Image[1];
    private Image[] frameImages = new Image[2];
    private String[] messages = new String[7];
    private String mainResPath = "/Res/SE_176_220/mainres.pak";
    private String profilePath = "/Res/SE_176_220/profile.pak";
    private String playerName = new String("");
    private String inputText = new String("");
    private byte soundOn = 1;
    private byte profileIndex = 0;
    private Image[] profileImages = new Image[3];
    private Image[] arrowImages2 = new Image[2];
    private Image[] bottomBar = new Image[1];
    private byte bufferIndex = 0;
    private Image[] bufferImages = new Image[2];
    private Image[] portImages = new Image[7];
    private Image[] digitImages = new Image[10];
    private Image[] coinImages = new Image[1];
    private Image[] cargoImages = new Image[5];
    private Image[] armorSchemesImages = new Image[3];
    private Image[] shipGunImages = new Image[8];
    private int portCursor;
    private int portScroll;
    private int portSection;
    private int portTimer;
    public VolumeControl[] portVolumes = new VolumeControl[1];
    public Player[] portPlayers = new Player[1];
    private String spacePortPakPath = "/Res/SE_176_220/spaceport.pak";
    private String barPath = "/Res/SE_176_220/spacebar.pak";
    private String repPath = "/Res/SE_176_220/spacerep.pak";
    private String milPath = "/Res/SE_176_220/spacemil.pak";
    private String shipPath = "/Res/SE_176_220/spaceshp.pak";
    private String infPath = "/Res/SE_176_220/spaceinf.pak";
    private Image[][] bigImages = new Image[3][];
    private byte animTimer2;
    private byte animFrame4;
    private Image[] bulletImages2 = new Image[2];
    private int difficultyLevel = 0;
    private String[] barTexts = new String[5];
    public VolumeControl[] mapVolumes = new VolumeControl[2];
    public Player[] mapPlayers = new Player[2];
    private boolean mapLoaded = false;
    private boolean mapScrolling = false;
    private String spaceMapPath = "/Res/SE_176_220/spacemap.pak";
    private String mapCaption = new String("");
    private String battlePath = "/Res/SE_176_220/beforbattle.pak";
    private Image[] beforeBattleImages = new Image[10];
    private Image[] battleIcons = new Image[3];
    private String levelEndPakPath = "/Res/SE_176_220/levelend.pak";
    private Image backgroundTop = null;
    private Image backgroundBottom = null;
    private Image[] gaugeImages = new Image[3];
    private Image[] flameImages = new Image[2];
    private Image[] enemyImages = new Image[6];
    private byte enemyKind = 0;
    private byte[] enemyStates = new byte[10];
    private int spawnDelay = 200;
    private int spawnTimer;
    private int[] enemyX = new int[10];
    private int[] enemyY = new int[10];
    private int[] enemyDx = new int[10];
    private int[] enemyDy = new int[10];
    private int flameDelay = 50;
    private int backgroundCount = 5;
    private int maxFlames = 2;
    /**
     * Sized by maxFlames (2), while backgroundImages below is sized by backgroundCount (5); both
     * counts are declared above the arrays that read them.
     */
    private int[] backgroundIndex = new int[maxFlames];
    private Image[] backgroundImages = new Image[backgroundCount];
    private boolean isRaining;
    private boolean weatherActive;
    public VolumeControl[] fxVolumes = new VolumeControl[2];
    public Player[] fxPlayers = new Player[2];
    private byte resultType;
    private String[] resultLabels = new String[3];
    private int[] resultValues = new int[3];
    private byte[] resultFlags = new byte[3];
    private byte[] resultRanks = new byte[3];
    private boolean inMenu;
    private int lastPath;
    private int attackCount = 0;
    private byte levelIndex;
    private String[] levelNames = new String[12];
    private String[] levelTexts = new String[126];
    private String[] levelTitles = new String[15];
    private String[] briefingTexts = new String[2];
    private String[] debriefTexts = new String[2];
    private String levelPakPath = "/Res/SE_176_220/spacelevel.pak";
    private int[] levelGoals = new int[3];
    private int[][] levelIds;
    private int[] levelRewards = new int[3];
    private int[] levelPenalties = new int[3];
    private int[][] levelXs;
    private int[][] levelYs;
    private int levelTargetX;
    private int levelTargetY;
    private int[] levelTimers = new int[3];
    private int levelTimer;
    private int[] levelStates = new int[3];
    private int[] levelCounters = new int[3];
    private int routeIndex;
    private int routeStep;
    private int routeCount;
    private int[] levelRouteLengths = new int[15];
    private int[][] levelRoutes;
    private String[] routeNames = new String[15];
    private int[] routeRewards = new int[15];
    private byte routeState;
    private boolean routeActive = false;
    private boolean routeDone;
    private int routeTimer;
    private Image routeImage;
    private int blinkCounter = 0;
    private int blinkStep = 1;
    private int blinkLimit;
    private boolean blinkVisible;
    private int leaderIndex = 0;
    private int[] leaderX = new int[2];
    private int[] leaderY = new int[2];
    private int[] leaderDx = new int[2];
    private int[] leaderDy = new int[2];
    private Lander[] groupLeaders = new Lander[2];
    public static int scrollStepX;
    public static int scrollStepY;
    private int[] cityX = new int[16];
    private int[] cityY = new int[16];
    private Image[] cityImages = new Image[16];
    private String[][] cityInfo;
    private byte selectedCity;
    private int[] activeRoutes = new int[16];
    private int blinkCounter2;
    private Image[] decorImages;
    private int[] decorTypes;
    private int[] decorX;
    private int[] decorY;
    private int maxDistSquared = 30000;
    private int[] starX = new int[200];
    private int[] starY = new int[200];
    /**
     * Static, but refilled by every constructor call with ten glyph groups.
     */
    public static String[] charSets = new String[10];
    private String bannerText = new String("");
    private String bannerSubText = new String("");
    private int highlightIndex = -1;
    private long lastKeyTime;
    private int bombCount;
    private int maxNameLength = 10;
    private boolean nameEditing = false;
    private boolean nameConfirmed = false;
    private int saveCount;
    private int previousRow = 0;
    private int currentSlot;
    private String[] saveNames = new String[5];
    private byte[][] levelData;
    private boolean animating;
    private String nameBuffer = new String("");
    private int nameCursor;
    private int nameLength;
    private int charRow;
    private int charColumn;
    private boolean dialogShown;
    private String dialogTitle = new String("");
    private String dialogText = new String("");
    private String dialogHint = new String("");
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private boolean textShown;
    private String[] textLines;
    private int textLineCount;
    private int textTop;
    private int textScroll;
    private int textPage;
    private int textPageCount;
    private String[] options = new String[4];
    public int pixelCount;
    public int[] pixelBuffer = new int[12928];
    public int alpha = 255;
    private boolean fadingIn;
    private boolean fadingOut;
    private boolean fadeDone;
    public int[] rectX = new int[2];
    public int[] rectY = new int[2];
    public int[] rectWidth = new int[2];
    public int[] rectHeight = new int[2];
    private int fadeStep;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int maxPathX;
    public static int maxPathY;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean firePressed = false;
    private boolean leftSoftPressed = false;
    private boolean rightSoftPressed = false;
    private boolean key0Pressed = false;
    private boolean key1Pressed = false;
    private boolean key2Pressed = false;
    private boolean key3Pressed = false;
    private boolean key4Pressed = false;
    private boolean key5Pressed = false;
    private boolean key6Pressed = false;
    private boolean key7Pressed = false;
    private boolean key8Pressed = false;
    private boolean key9Pressed = false;
    private boolean starPressed = false;
    private boolean poundPressed = false;
    private int shipX;
    private int shipY;
    private int shipMaxX = 600;
    private int shipMaxY = 600;
    private int shipDx;
    private int shipDy;
    private int shipTargetX;
    private int shipTargetY;
    private byte firstArmorIdx = -1;
    private byte armorCount;
    private byte damageRow = 0;
    private byte bombTier = 0;
    private byte[] armorSlots;
    private byte armorBought;
    private byte[] bombSlots;
    private int hull;
    private int coins2 = 200;
    private byte bombCapacity = 5;
    private int shotDelay = 150;
    private Image[] hudImages = new Image[3];
    private byte[] hudStates = new byte[3];
    private Image[] radarImages = new Image[2];
    private int radarFrame = 0;
    private byte weaponType;
    private int[] weaponX = new int[3];
    private int[] weaponY = new int[3];
    private int[] weaponTimers = new int[3];
    private Image[] powerUpImages = new Image[4];
    private int[] powerUpTimers = new int[4];
    private int powerUpX;
    private int powerUpY;
    private int powerUpType;
    private int powerUpTimer;
    private boolean bossActive;
    private boolean bossDefeated;
    private int bossX;
    private int bossY;
    private int bossHealth;
    private Lander[] landers;
    private int landerCount = 0;
    private int landerTimer;
    private Image[][] enemyFrames = new Image[12][];
    private int[] enemyFrameCounts = new int[12];
    private int[] enemyWidths = new int[12];
    private int[] enemyHeights = new int[12];
    private int[] enemyHealth = new int[12];
    private Image[][] explosionFrames = new Image[12][];
    private int[] explosionFrameCounts = new int[12];
    private int[] explosionDelays = new int[12];
    private Image[][] effectFrames = new Image[3][];
    private int[] effectFrameCounts = new int[3];
    private int shotCount;
    private int maxShots;
    private int[] shotX;
    private int[] shotY;
    private int[] shotDx;
    private int[] shotDy;
    private int[] shotTypes;
    private int enemyShotCount;
    private int maxEnemyShots;
    private int[] enemyShotX;
    private int[] enemyShotY;
    private int[] enemyShotDx;
    private int[] enemyShotDy;
    private int[] enemyShotTypes;
    private Image[] debrisImages = new Image[7];
    private int debrisCount = 0;
    /**
     * Each of the ten debris arrays that follow takes its length from this value, giving 20
     * entries.
     */
    private int maxDebris = 20;
    private int[] debrisX = new int[maxDebris];
    private int[] debrisY = new int[maxDebris];
    private int[] debrisDx = new int[maxDebris];
    private int[] debrisDy = new int[maxDebris];
    private Image[] debrisSprites = new Image[maxDebris];
    private int[] debrisFrames = new int[maxDebris];
    private int[] debrisTimers = new int[maxDebris];
    private int[] debrisTypes = new int[maxDebris];
    private int[] debrisWidths = new int[maxDebris];
    private int[] debrisHeights = new int[maxDebris];
    private int scrollPosition;
    private int screenLeftEdge;
    private int viewTop;
    private int viewBottom;
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Order of work: screen metrics, font groups, default counters, tables, city text
     * placeholders, route and level arrays, resource loading, stars, then save data. loadCommonRes
     * writes into cityInfo and bigImages, so both must be allocated before it runs.
     */
    public GameCanvas(Space_Truckers game) {
        setFullScreenMode(true);
        this.screenWidth = 176;
        this.screenHeight = 220;
        // With 176x220 this gives 20000*220/176 = 25000, so the world keeps the screen's aspect
        // ratio, and maxPathY becomes 50000.
        worldHeight = 20000 * this.screenHeight / this.screenWidth;
        maxPathX = 40000;
        maxPathY = worldHeight * 2;
        // Integer division: 20000/176 = 113 and 25000/220 = 113, so one screen pixel covers about
        // 113 world units in each direction.
        this.scaleX = 20000 / this.screenWidth;
        this.scaleY = worldHeight / this.screenHeight;
        // Ratio of this world height to 30000 in thousandths: 25000*1000/30000 = 833. setItemData
        // and setSlotData multiply y by it and divide by 1000.
        this.hitCount = worldHeight * 1000 / 30000;
        // glyph groups of the bitmap font, each ending with its key digit
        int n = 0;
        charSets[n++] = ".,!-:[]1";
        charSets[n++] = "АБВГ2";
        charSets[n++] = "ДЕЖЗ3";
        charSets[n++] = "ИЙКЛ4";
        charSets[n++] = "МНОП5";
        charSets[n++] = "РСТУ6";
        charSets[n++] = "ФХЦЧ7";
        charSets[n++] = "ШЩЪЫ8";
        charSets[n++] = "ЬЭЮЯ9";
        charSets[n++] = " 0";

        this.bannerText = "";
        this.bannerSubText = "";
        this.highlightIndex = -1;
        this.bombCount = 0;
        this.scrollPosition = 0;
        this.screenLeftEdge = worldHeight;
        this.game = game;
        random.setSeed(System.currentTimeMillis());
        scrollStepX = '\u0190';
        scrollStepY = '\u0258';
        this.animating = false;
        this.armorLevel = 0;
        this.armorBought = 0;
        this.firstArmorIdx = -1;
        this.damageRow = 0;
        this.bombTier = 0;
        this.ammo2 = 37;
        this.coins = 10000;
        this.barLevel = 0;
        this.inMenu = false;
        this.lastPath = -1;
        this.initTables();
        this.coins2 = 200;
        this.blinkCounter2 = 0;
        this.routeIndex = 0;
        // Every city line starts as an empty string, so lines the loader never reaches, for
        // example after a failed read, are not null.
        this.cityInfo = new String[16][];

        for (n = 0; n < 16; ++n) {
            this.cityInfo[n] = new String[5];

            for (int index = 0; index < 5; ++index) {
                this.cityInfo[n][index] = "";
            }
        }

        // Every route gets a length of two before levelRoutes is allocated from these lengths.
        for (int index = 0; index < 15; ++index) {
            this.levelRouteLengths[index] = 2;
        }

        this.levelRoutes = new int[15][];
        for (int route = 0; route < 15; ++route) {
            this.levelRoutes[route] = new int[this.levelRouteLengths[route]];
        }

        // Three level slots, each with room for three ids and three coordinate pairs.
        this.levelIds = new int[3][];
        this.levelXs = new int[3][];
        this.levelYs = new int[3][];

        for (n = 0; n < 3; ++n) {
            this.levelIds[n] = new int[3];
            this.levelXs[n] = new int[3];
            this.levelYs[n] = new int[3];
        }

        // The two group leaders are created once here, so later code can use them without a null
        // check.
        for (n = 0; n < 2; ++n) {
            this.groupLeaders[n] = new Lander();
        }

        this.initMenuLabels();

        // Each bigImages entry gets two image slots before loading starts.
        for (n = 0; n < 3; ++n) {
            this.bigImages[n] = new Image[2];
        }

        // Each of these helpers runs once, after the tables and arrays above are in place.
        this.loadCommonRes();
        this.loadLevelData();
        this.initSpriteTables();
        this.initParticles();
        // The menu strings are set after the loaders run, replacing the array allocated at the
        // field's declaration.
        this.options = new String[4];
        this.options[0] =
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c";
        this.options[1] =
                "\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f";
        this.options[2] = "\u0417\u0432\u0443\u043a";
        this.options[3] = "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c";

        // (abs % 20000) * 2 gives even x values from 0 to 39998, inside maxPathX of 40000; y
        // likewise spans 0 to 49998 against maxPathY of 50000.
        for (n = 0; n < 200; ++n) {
            this.starX[n] =
                    Math.abs(random.nextInt()) % 20000 * 2;
            this.starY[n] =
                    Math.abs(random.nextInt()) % worldHeight * 2;
        }

        // Holds one raw record per save slot; a slot found empty still keeps its bytes here.
        this.levelData = new byte[5][];
        this.saveCount = 0;
        int recordCount;
        // openStore returns the number of records; zero means a new store, which is handled after
        // this block.
        if ((recordCount = recordStore.openStore()) > 0) {
            // records 1..5 hold the save slots, named by a zero-terminated UTF-16 string
            for (int slot = 1; slot <= 5; ++slot) {
                byte[] record = recordStore.readRecord(slot);
                this.levelData[slot - 1] = record;
                // A name that starts with a zero character marks an unused slot: it gets an empty
                // name and adds nothing to saveCount.
                if (record[0] == 0 && record[1] == 0) {
                    this.saveNames[slot - 1] = "";
                } else {
                    byte[] copied = new byte[this.maxNameLength * 2];

                    int length;
                    // Copies up to maxNameLength (10) two-byte characters and stops at the first
                    // zero pair. For the bytes 00 41 00 42 00 00, the loop ends with length 2.
                    for (length = 0;
                         length < this.maxNameLength && (record[length * 2] != 0 || record[length * 2 + 1] != 0);
                         ++length) {
                        copied[length * 2] = record[length * 2];
                        copied[length * 2 + 1] = record[length * 2 + 1];
                    }

                    // Trims the 20-byte buffer to the characters actually found, so decodeUtf16
                    // gets no trailing zeros; in the example it receives four bytes and returns
                    // "AB".
                    byte[] nameBytes = new byte[length * 2];

                    for (int pos = 0; pos < length; ++pos) {
                        nameBytes[pos * 2] = copied[pos * 2];
                        nameBytes[pos * 2 + 1] = copied[pos * 2 + 1];
                    }

                    this.saveNames[slot - 1] = decodeUtf16(nameBytes);
                    ++this.saveCount;
                }
            }

            // Slots numbered above recordCount are reset: with three records, slots 4 and 5 are
            // reset.
            if (5 > recordCount) {
                for (n = recordCount + 1; n <= 5; ++n) {
                    this.resetSlot(n, false);
                }
            }

            // record 6 holds the sound setting
            if (6 > recordCount) {
                // Fewer than six records means the sound byte is absent, so it is appended with
                // the current soundOn, which starts at 1.
                byte[] soundRecord;
                (soundRecord = new byte[1])[0] = this.soundOn;
                recordStore.addRecord(soundRecord);
            } else {
                // Otherwise the stored byte replaces the default.
                this.soundOn = recordStore.readRecord(6)[0];
            }

            this.previousRow = 0;
            // Returning here skips the code below, which runs only for a store that had no
            // records.
            return;
        }

        // New store: all five slots are reset first, and the sound record is added after them.
        for (n = 1; n <= 5; ++n) {
            this.resetSlot(n, false);
        }

        byte[] soundRecord;
        (soundRecord = new byte[1])[0] = this.soundOn;
        recordStore.addRecord(soundRecord);
    }

    /**
     * Stores the flag, then repaints at once; serviceRepaints blocks until the pending paint
     * finishes, so the caller continues only after the frame is drawn.
     */
    private void setRedrawRequested(boolean redraw) {
        this.showOverlay = redraw;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills entry index of the object tables. index must be below 28, and enemyBounds[index] and
     * enemyFlags[index] must already hold arrays of at least five entries.
     */
    private void setItemData(int index, int type, int x, int y, int bound0, int bound1, int bound2, int bound3,
                             int bound4, int flag0, int flag1, int flag2, int flag3, int flag4) {
        enemyTypes[index] = type;
        objectX[index] = x;
        // Only y is rescaled: with the 176x220 screen, y = 1200 becomes 1200*833/1000 = 999, while
        // x is stored unchanged.
        objectY[index] = y * hitCount / 1000;
        enemyBounds[index][0] = bound0;
        enemyBounds[index][1] = bound1;
        enemyBounds[index][2] = bound2;
        enemyBounds[index][3] = bound3;
        enemyBounds[index][4] = bound4;
        enemyFlags[index][0] = flag0;
        enemyFlags[index][1] = flag1;
        enemyFlags[index][2] = flag2;
        enemyFlags[index][3] = flag3;
        enemyFlags[index][4] = flag4;
    }

    /**
     * Same placement rule for decorations. decorTypes, decorX and decorY start null at declaration
     * and must be allocated before the first call.
     */
    private void setSlotData(int index, int type, int x, int y) {
        decorTypes[index] = type;
        decorX[index] = x;
        // Uses the same hitCount scale as setItemData, so items and decorations share vertical
        // coordinates.
        decorY[index] = y * hitCount / 1000;
    }

    // two bytes per char, high byte first
    private static byte[] encodeUtf16(String text) {
        char[] chars;
        byte[] bytes = new byte[(chars = text.toCharArray()).length * 2];
        // An even i shifts the char right by 8 to take its high byte, and an odd i takes the low
        // byte. 'A' (0x0041) becomes 0x00, 0x41, and 0x0410 becomes 0x04, 0x10; the result is
        // always twice text.length() long.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (chars[i / 2] >> (i + 1) % 2 * 8 & 0xff);
        }
        return bytes;
    }

    /**
     * Inverse of encodeUtf16. The input must have an even length: with an odd count, the last byte
     * indexes one past the char array and throws.
     */
    private static String decodeUtf16(byte[] bytes) {
        char[] chars = new char[bytes.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Even bytes are shifted into the high half of a char and odd bytes are added into the
            // low half, so 0x04, 0x10 rebuilds 0x0410.
            chars[i / 2] += (char) ((char) bytes[i] << (1 - i % 2) * 8);
        }
        String result;
        return result = new String(chars);
    }

    /**
     * Reads mainres.pak strictly in sequence, with each readRecord returning the next entry. The
     * order of the calls below therefore is the archive layout, and inserting, removing or
     * reordering a read shifts every later asset.
     */
    private void loadCommonRes() {
        try {
            resourceLoader.open(mainResPath, (byte) 20, getClass());
            resourceLoader.seekTo(0);
            tempBytes = resourceLoader.readRecord();
            titleImage = Image.createImage(tempBytes, 0, tempBytes.length);
            // pixelCount is the area of the title image, which comes from the first record.
            pixelCount = titleImage.getWidth() * titleImage.getHeight();
            tempBytes = resourceLoader.readRecord();
            backgroundImage = Image.createImage(tempBytes, 0, tempBytes.length);
            tempBytes = resourceLoader.readRecord();
            bgImage = Image.createImage(tempBytes, 0, tempBytes.length);
            for (int index = 0; index < 2; index++) {
                tempBytes = resourceLoader.readRecord();
                frameImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }
            tempBytes = resourceLoader.readRecord();
            message = BitmapFont.decodeString(tempBytes);
            tempBytes = resourceLoader.readRecord();
            // Each font arrives as an atlas image followed by its glyph record; loadFont binds
            // this pair as font 0 and the next pair as font 1.
            helpImages[0] = Image.createImage(tempBytes, 0, tempBytes.length);
            tempBytes = resourceLoader.readRecord();
            byte[] fontData = tempBytes;
            Image fontImage = helpImages[0];
            BitmapFont.loadFont(fontData, fontImage, 0);
            tempBytes = resourceLoader.readRecord();
            helpImages[1] = Image.createImage(tempBytes, 0, tempBytes.length);
            tempBytes = resourceLoader.readRecord();
            byte[] fontData2 = tempBytes;
            Image fontImage2 = helpImages[1];
            BitmapFont.loadFont(fontData2, fontImage2, 1);
            for (int index = 0; index < 3; index++) {
                tempBytes = resourceLoader.readRecord();
                cornerImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }
            for (int index = 0; index < 3; index++) {
                tempBytes = resourceLoader.readRecord();
                buttonIcons[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }
            for (int index = 0; index < 7; index++) {
                tempBytes = resourceLoader.readRecord();
                messages[index] = BitmapFont.decodeString(tempBytes);
            }
            for (int index = 0; index < 1; index++) {
                tempBytes = resourceLoader.readRecord();
                overlayImage[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }
            // Starts at 2, so with playerCount 4 only players 2 and 3 are loaded here; slots 0 and
            // 1 are left as they were.
            for (int index = 2; index < playerCount; index++) {
                tempBytes = resourceLoader.readRecord();
                loadMidi(tempBytes, index, players, volumeControls);
            }
            // each city record holds five lines of text
            for (int index = 0; index < 16; index++) {
                tempBytes = resourceLoader.readRecord();
                String text = BitmapFont.decodeString(tempBytes);
                for (int col = 0; col < 5; col++) {
                    // Each of the five lines must end with a newline. If one is missing, indexOf
                    // gives -1, substring throws, and the catch below ends loading, so later
                    // cities keep their empty placeholders.
                    int indexOf = text.indexOf("\n");
                    cityInfo[index][col] = text.substring(0, indexOf);
                    text = text.substring(indexOf + 1, text.length());
                }
            }
            // Dropping the buffer before close and gc lets the last record's bytes be reclaimed.
            tempBytes = null;
            resourceLoader.close();
            System.gc();
            return;
        } catch (Exception e) {
            System.out.println("Error loading common res");
            return;
        }
    }
}
