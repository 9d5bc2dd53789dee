/*
 * Holds the state of a full-screen game screen and sets it up. The constructor maps a 176x220
 * display onto a world 20000 units wide and builds its tables. It loads shared images, fonts,
 * sounds and city texts from a packed archive, scatters background stars, and restores five named
 * save slots plus a sound byte from the record store. Almost all state lives in fixed-size
 * parallel arrays indexed by object number, so the entries at one index describe one object. Saved
 * names pass through the encode and decode helpers as two-byte, high-byte-first characters, and
 * item and decoration positions have their vertical coordinate rescaled by mapYScale.
 */
package unnamed;

import Main.Space_Truckers;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;

/**
 * Canvas subclass; the constructor switches it to full-screen mode before any screen metric is
 * computed.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

    private Space_Truckers game = null;


    /**
     * The loop keeps going only while its own Thread object is still stored here, so clearing or
     * replacing this field ends the running loop.
     */
    private Thread gameThread = null;
    /**
     * Checked together with gameThread on every pass, and also before each repaint so no paint is
     * requested after stopThread.
     */
    private boolean running = false;
    private boolean paused = false;
    /**
     * Scratch holder for the most recent record bytes; every loader sets it back to null before
     * closing so the raw bytes do not stay reachable next to the decoded image.
     */

  /**
   * Set to null at the end of each loader so the last record's bytes can be collected.
   */
	/**
	 * Scratch buffer for the record currently being turned into an image; loadGameImages sets it
	 * to null when done so the bytes can be collected.
	 */
    private byte[] tempBytes = null;
    /**
     * Shared by every instance; loadCommonRes opens it, reads its records in sequence and closes
     * it again.
     */
    /**
     * One archive reader shared by every loader, so only one archive can be open at a time: each
     * method must close it before another load method opens a different path.
     */
  /**
   * Static, so every loader shares one reader; each method opens a pack, reads it and closes it
   * before the next method opens another.
   */
    /**
     * A single reader is shared by the whole class; each use opens a pack, seeks, reads records in order
     * and closes it again, as the level-end branch does when loading the two epilogue frame images.
     */
    public static final ResourceReader resourceLoader = new ResourceReader();
    /**
     * Static, so the store handle is shared across canvases; the constructor opens it and then
     * reads or creates records 1 to 6.
     */
    /**
     * Record 6 holds the one-byte sound flag, and record saveSlot + 1 holds that slot's level
     * data.
     */
    /**
     * Shared by all instances as a static. The pause menu writes the one-byte sound setting to
     * record 6 of this store each time it toggles sound.
     */
	/**
	 * Record ids are one-based: profile index i is stored as record i + 1, and record 6 holds the
	 * one-byte sound flag.
	 */
    /**
     * Static and final, so it is built once when the class loads and every GameCanvas instance
     * shares it.
     */
    public static final RecordStoreHelper recordStore = new RecordStoreHelper("Space_Ranger");
    /**
     * Counts ticks 0 to 10 and then wraps to 0, so cycleStartTime is refreshed every 11 ticks.
     */
    private int frameCounter = 0;
    private long cycleStartTime;
    public long currentTime = 0L;
    public long lastTickTime = 0L;
    public long startTime = 0L;

	/**
	 * Counted in update calls rather than real milliseconds: each timed screen adds 1 per call and
	 * moves on after 80 calls or as soon as a key is held.
	 */
    public long screenTicks = 0L;

	// Screen dimensions
    private int screenWidth;
  /**
   * Compared against 180 in loadEmpireBattleImages to decide whether effectImages[0] is loaded.
   */

    /**
     * Compared against 180 in fireEnemyVolley. Taller screens offset shots by the real effect image
     * heights, while shorter ones use fixed small pixel counts instead.
     */

	// Screen dimensions
    private int screenHeight;
    /**
     * Starts at 30000, but the constructor overwrites it with 20000 * screenHeight / screenWidth,
     * which is 25000 for the 176x220 screen.
     */
    /**
     * Static vertical view span used both as the camera's offset range and as its clamp.
     */
    /**
     * Height of the visible window in world units. Its width is the literal 20000 used throughout.
     * The vertical edge margin is worldHeight * 2 / 10, which is 6000 at the default value.
     */
    /**
     * World height in world units, shared by every instance because it is static. Screen y is
     * world y divided by scaleY, so 30000 at a scale of 100 spans 300 pixels.
     */
    private static int worldHeight = 30000;
    /**
     * World units per pixel on each axis. Sprite pixel sizes are multiplied by these to get world
     * sizes, and world positions are divided by them to draw.
     */

    /**
     * Multiplies image widths. For example, a 5-pixel-wide bullet image with scaleX 2 is stored by
     * addSprite as width 10.
     */
    /**
     * scaleX and scaleY turn image pixel sizes into world units. For example, a ship image 20
     * pixels wide with scaleX 100 gives playerShipWidth 2000, against a playfield 20000 units wide.
     */
    /**
     * Divisors from world coordinates to pixels, shared by every positioned drawImage in the
     * battle scene. Integer division truncates: with scaleX 2, a bulletX of 101 lands on pixel 50.
     * Both must be nonzero.
     */
    private int scaleX = 1;

    /**
     * Multiplies image heights, and is halved into vertical offsets, so an image of height 8 at
     * scaleY 2 shifts a shot by 8*2/2 = 8.
     */
    private int scaleY = 1;
  /**
   * initMapLabelsAndCities multiplies by it and initSpaceMap divides by it, so it must be nonzero before
   * either runs; with 500, a map Y of 6000 becomes 3000.
   */
    private int mapYScale;
    /**
     * Selects both the per-tick update routine in run and the draw routine in paint, and only
     * values 1 to 14 do anything. It starts at 1, so the first tick runs updateSplash and the
     * first paint runs drawSplash.
     */
    private int stage = 1;
    private int menuSelection = 1;

	/**
	 * Selector images: the player list draws slot menuSelection, and the text page draws slots 6
	 * to 9, so every slot read here must be loaded before the first paint.
	 */
    private Image[] profileIcons = new Image[10];

	// Labels shown under the bottom selector
    private String[] profileLabels = new String[9];

    /**
     * Index 0 is drawn bottom-left and index 1 bottom-right while the ship is not flying; index 2
     * replaces both bottom-right while it moves.
     */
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
    /**
     * Object slots 0..27. enemyTypes[i] / 2 picks one of the three enemy groups, and the raw
     * value is ORed into hitTypeMask.
     */
    /**
     * Shares its 28 slots with objectX, objectY and enemyBounds; the type picks the circle colour
     * drawn in the map view.
     */
    private int[] enemyTypes = new int[28];
    /**
     * Besides the circles, slots 15 to 20 also get zoneMarkerImages[0] and slots 21 to 27 get
     * zoneMarkerImages[1].
     */
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    /**
     * enemyBounds[i][0..4] are ring radii around object i, and enemyHitChances[i][0..4] are the hit
     * chances in percent for those rings. The ring search assumes the radii grow with the index.
     */
    /**
     * Column 4 of each row is the circle radius in world units.
     */
    private int[][] enemyBounds;
    private int[][] enemyHitChances;
    private int playerX;
    private int playerY;
    private int lives = 4;
    private int score;
    /**
     * True while the ship explosion plays. All hit tests against the ship are skipped then.
     */
    /**
     * When true, the explosion frame replaces the ship and its engine flame.
     */
    private boolean shipExploding;
    /**
     * Route points; computeRouteCost reads only the first pathPointCount of the ten.
     */
    /**
     * Route points in world units. Index 0 is the start and index pathPointCount - 1 is the
     * destination, and the insert, move and delete tools never touch either end.
     */
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    private int pathLength;
    private int pathIndex;
    /**
     * Endpoints of the leg being flown. segmentStart and segmentEnd are the pathX/pathY indices of
     * its start and end, and segmentEnd always equals segmentStart + 1.
     */
    private int[] segmentX = new int[2];
    private int[] segmentY = new int[2];
    private int fuel;
    private int maxFuel;
    private int shield;
    private int maxShield;
    private int cargoCount;
    /**
     * Highest hit chance per enemy group seen during the current frame. It is reset at the
     * start of every moving frame.
     */
    private int[] groupHitChances = new int[3];
    private int planetIndex;
    private int targetPlanet;
    private int travelDistance;
    private int travelProgress;
    private int travelSpeed;
    /**
     * Per-faction counts, indexed 0 for asteroids, 1 for empire and 2 for pirates, matching the
     * loaders initBattle calls for each non-zero entry. groupTopTypes is indexed the same way, and
     * both are zeroed together when a battle is skipped.
     */
    private int[] groupEnemyCaps = new int[3];

    /**
     * Read by pickEnemyType: index 0 for group 1, index 1 for group 2 and index 2 for group 4. Only
     * the specific values tested there widen the random roll.
     */
    private int[] groupTopTypes = new int[3];
    private int[] weaponFireDelays;
    private int[][] weaponDamage;
    /**
     * Rows are weapons and columns are levels; drawWeaponScreen reads column level + 1 to show the
     * price of the next level.
     */
    private int[][] weaponPrices;
    private int[] weaponShotCounts;
    private Image[] planetImages;

    /**
     * Number of live projectiles. Only indices below it in the eight arrays that follow are valid,
     * and one index refers to the same projectile in every array.
     */

    /**
     * Number of slots in use across the bullet arrays. addSprite writes at this index and then
     * increments it, so entries 0..bulletCount-1 are the live ones.
     */
    /**
     * Number of live player projectiles. Entries 0 to bulletCount-1 of the parallel arrays below
     * hold them. Every removal loop steps its index back after removeProjectile, so the same
     * position is examined again.
     */
    /**
     * Live bullets occupy indices 0..bulletCount-1 of the three parallel arrays below, and
     * bulletType indexes bulletImages.
     */
    private int bulletCount = 0;
    /**
     * The eight bullet arrays below take their length from this field as the object is built, so
     * all of them hold 70 entries and change size together.
     */
    /**
     * Capacity of every projectile array. A volley fires only if bulletCount plus its shot count
     * stays within this limit. With 70 and a five-shot weapon, firing pauses once 66 or more shots
     * are live.
     */
    private int maxBullets = 70;

    /**
     * One of several parallel arrays sized maxBullets; index i in each of them describes the same
     * sprite.
     */
    private int[] bulletX = new int[maxBullets];
    private int[] bulletY = new int[maxBullets];
    /**
     * Per-frame velocity of each projectile. A pair of zeros marks a stationary projectile: it
     * damages every actor it overlaps, it is not removed on a hit, and the movement pass drops it
     * after its one collision check. Weapon switching also clears it.
     */
    private int[] dxs = new int[maxBullets];
    private int[] dys = new int[maxBullets];
    private int[] bulletType = new int[maxBullets];
    /**
     * Height of each projectile's hit box. Together with bulletWidths, which the collision code uses
     * as the width, it forms a box centred on bulletX, bulletY.
     */
    private int[] heights = new int[maxBullets];
    private int[] bulletWidths = new int[maxBullets];
    /**
     * Amount subtracted from an actor's hp each time this projectile overlaps it.
     */
    private int[] bulletDamage = new int[maxBullets];
    /**
     * Indexed by damageRow and then shieldTier. The entry is the percentage of each incoming hit that
     * shieldEnergy absorbs; shipEnergy takes the rest. A value of 40 splits a 50-point hit into 20 and
     * 30.
     */
    private int[][] damageTable;
    /**
     * Row 0, indexed by shieldLevels[0], gives the value shieldEnergy is refilled to after each ship
     * explosion and when play restarts from the game-over screen.
     */
    /**
     * Only row 0 is read here, at column shieldLevels[0], as the full scale of the shield bar.
     */
    /**
     * The entry at [0][shieldLevels[0]] is the full-scale value of the red HUD bar and is used as
     * its divisor.
     */
    private int[][] shieldCapacities;
    private int[][] shieldPrices;
    /**
     * Absorbs the share of each hit given by damageTable. If a hit drives it below zero, it is
     * clamped to zero and the negative amount is also charged to shipEnergy.
     */
    /**
     * Current value of the red HUD bar, measured against the shieldCapacities entry.
     */
    private int shieldEnergy;
    private Image[][] shieldImageSets;
    /**
     * Indexed by tankTier; the selected entry is the full scale of the shipFuel bar.
     */
    private int[] tankCapacities;
    private int[] tankPrices;
    private Image[] weaponImages;
    private int shipFuel;
    /**
     * Tier 0..3 bought on the upgrade screen; indexes tankCapacities.
     */
    /**
     * Index into tankCapacities. The entry is the value shipFuel is reset to when play restarts from the
     * game-over screen.
     */
    /**
     * Owned level, 0 to 3, of the shop's second item; 3 means nothing left to buy.
     */
    private byte tankTier;
    /**
     * Per-tier speed and cost factor, both indexed by engineTier.
     */
    /**
     * speedTable, fuelRates and flyAroundLimits are all indexed by engineTier. Speed is the distance
     * per step, fuelRates is the cost per distance in percent, and flyAroundLimits is the
     * hit-chance limit above which flying around is withdrawn.
     */
    private int[] speedTable;
    private int[] fuelRates;
    private int[] enginePrices;
    private int[] flyAroundLimits;
    private Image[] engineImages = new Image[2];
    private byte engineLevel;
    private int speed;
    private int acceleration;
    /**
     * unitPrices[2] acts as the exchange rate when budget is counted toward shipFuel in the
     * affordability checks.
     */
    /**
     * Entry 2 multiplies the margin costLimit - shipFuel. The product is the budget ceiling tested
     * when exit is chosen from the pause menu.
     */
    /**
     * Per-resource price: the cost shown is purchaseAmount times the entry at stockIndex.
     */
    private int[] unitPrices;
    private int[] purchaseSteps;
    /**
     * Pending purchase amount on the stock screen, in units of the selected stock.
     */
    private int purchaseAmount;
    private Image[] stockImages;
    private byte weaponIndex;

	// Vertical offset of the scrolling text
    private int textScrollY;
    /**
     * Entries 0, 1 and 2 give the left, top and right of the scrolling text area.
     */

	// Bounds of the scrolling text area
    private int[] textBounds = new int[4];
	/**
	 * Height handed to BitmapFont.setTextArea.
	 */
    private int textAreaHeight;
    /**
     * Shared by drawStoryText and drawEpilogue, so whichever paints first does the one-time
     * list setup, and the other skips it while the flag stays true.
     */
    /**
     * Cleared to make drawBarScreen set its margins and lay out its text again on its next
     * frame.
     */

	// Setup
    private boolean initialized;
    /**
     * Scroll position, kept at or below totalRows - visibleRows by both scrolling screens.
     */
    /**
     * Scroll position of the text panel; it also drives the gauge thumb and the text shift.
     */
    private int scrollOffset;
    private int scrollLineHeight;
    private int visibleRows;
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
    private Image introImage;
    private Image bgImage;
    private String message = new String("");

	// Overlay properties
    private boolean showOverlay = false;
    public Image[] fontImages = new Image[2];
    public Image[] boxTiles = new Image[3];
    private Image[] overlayImage = new Image[1];
    private Image[] frameImages = new Image[2];
    /**
     * Entries 1, 2 and 3 report a broken shipFuel reserve, a short budget, and an already-maximum
     * tier.
     */
    private String[] messages = new String[7];
    private String mainResPath = "/Res/SE_176_220/mainres.pak";
    private String profilePath = "/Res/SE_176_220/profile.pak";
    private String playerName = new String("");
    private String inputText = new String("");
	/**
	 * 0 means muted; any other value lets the transitions start music.
	 */

    //sound
    /**
     * Non-zero while music is on. The pause menu toggles it and stores it, and every playMidi call
     * here checks it first; when it is zero, the matching volume controls are muted instead.
     */
	/**
	 * 1 means sound on, 0 means off; the value is written to record 6 whenever it changes or a
	 * profile is loaded.
	 */
    private byte soundOn = 1;
    private byte profileIndex = 0;
    private Image[] profileImages = new Image[3];
    private Image[] epilogueFrameImages = new Image[2];
    private Image[] bottomBar = new Image[1];
    /**
     * Index (0 or 1) of the bufferImages slot holding the current sub-screen background; the load
     * methods flip it each time a new background is read.
     */
    /**
     * Selects which of the two header images drawBorder paints and measures.
     */
    private byte bufferIndex = 0;
    /**
     * Two background slots: a new background is created in the free slot before the old one is
     * dropped, so a failed createImage leaves the old background and bufferIndex untouched.
     */
    private Image[] bufferImages = new Image[2];
    private Image[] portImages = new Image[7];
    private Image[] digitImages = new Image[10];
    private Image[] coinImages = new Image[1];
    private Image[] weaponSchemesImages = new Image[5];
    private Image[] armorSchemesImages = new Image[3];
    /**
     * Two sets of four layered gun images: 0 to 3 for weapons 0 and 1, and 4 to 7 for the others.
     */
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
    private Image[][] routeMarkerImages = new Image[3][];
    private byte markerTimer;
    private byte markerFrame;
    private Image[] zoneMarkerImages = new Image[2];
    /**
     * Indexes stopMessages on the end screen.
     */
    private int stopMessageIndex = 0;
    private String[] barTexts = new String[5];
    public VolumeControl[] mapVolumes = new VolumeControl[2];
    public Player[] mapPlayers = new Player[2];
    private boolean mapLoaded = false;
    private boolean mapScrolling = false;
    private String spaceMapPath = "/Res/SE_176_220/spacemap.pak";
    private String mapCaption = new String("");
    private String beforeBattlePath = "/Res/SE_176_220/beforbattle.pak";
    /**
     * Indices used by the encounter screen: 0..2 are the selectable items, 3 and 4 are the top and
     * bottom panels, 8 is the header band, and 5, 6, 7 and 9 are icons beside the values.
     */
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
  /**
   * Sizes backgroundImages and bounds both its load and release loops, so changing it changes how
   * many records battlefon.pak must supply.
   */
    private int backgroundCount = 5;
    private int placedBackgroundCount = 2;
    /**
     * Sized by placedBackgroundCount (2), while backgroundImages below is sized by backgroundCount (5);
     * both counts are declared above the arrays that read them.
     */
    /**
     * Only indices 0 and 1 are used here, one for each background image drawn into the upper and
     * lower half of the world.
     */
    private int[] backgroundIndex = new int[placedBackgroundCount];
    private Image[] backgroundImages = new Image[backgroundCount];
    /**
     * Reset to false on every normal battle frame and set on the first game-over frame. This way
     * the game-over music starts only once, however many frames the screen waits for a key.
     */
    private boolean gameOverMusicStarted;
    private boolean weatherActive;

    //sound
    public VolumeControl[] fxVolumes = new VolumeControl[2];
    public Player[] fxPlayers = new Player[2];
    private byte resultType;
    private String[] resultLabels = new String[3];
    private int[] resultValues = new int[3];
    private byte[] resultFlags = new byte[3];
    private byte[] resultRanks = new byte[3];
    private boolean onStoryTrip;
    private int storyOfferIndex;
    /**
     * Selected offer while legsLeft is 0, kept within 0..offerCount - 1.
     */
    /**
     * Row of moveCities, moveXs, moveYs and movePointCounts holding the route shown when legsLeft
     * is 0.
     */
    private int selectedOffer = 0;
    private byte levelIndex;
    private String[] spaceMenuItems;
    private String[] levelTexts = new String[126];
    private String[] levelTitles = new String[15];
    private String[] briefingTexts = new String[2];
    private String[] debriefTexts = new String[2];
    private String levelPakPath = "/Res/SE_176_220/spacelevel.pak";
    private int[] levelGoals = new int[3];
	/**
	 * Indexed by offer slot and then route point, holding city indexes; it must have a row for
	 * every slot up to offerCount and room for the longest level route before planOffers runs.
	 */
    /**
     * Indexed by offer and then by point. movePointCounts[offer] gives the number of points in the
     * offer, and moveRewards[offer] gives the amount credited when that trip ends.
     */
    private int[][] moveCities;
    private int[] levelRewards = new int[3];
    private int[] levelPenalties = new int[3];
    private int[][] moveXs;
    private int[][] moveYs;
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
    /**
     * Each row holds a pair of values that loadLevelData fills as (k, k + 1); the array itself is
     * not allocated in this method, so it must exist before loadLevelData runs.
     */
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
  /**
   * Indexed 0 to 15; X is stored as given, while cityY holds Y already multiplied by
   * mapYScale/1000.
   */
    private int[] cityX = new int[16];
    private int[] cityY = new int[16];
    private Image[] cityImages = new Image[16];
    /**
     * Column 4 of each row is the label drawn under the city image.
     */
    private String[][] cityInfo;
    private byte selectedCity;
	/**
	 * Holds 1-based city indexes, so every read subtracts 1; only the first visitedCityCount entries
	 * are drawn from.
	 */
    /**
     * Ids (city + 1) of destinations reached, visitedCityCount of them. The + 1 keeps any id from
     * matching an unused 0 entry.
     */
    private int[] visitedCities = new int[16];
    /**
     * While respawning, only odd values of this counter draw the ship, which makes it blink.
     */
    private int respawnTicks;
    private Image[] decorImages;
    private int[] decorTypes;
    private int[] decorX;
    private int[] decorY;
	/**
	 * Upper bound compared against the square-rooted distance between two cities when a
	 * destination or leg is picked at random.
	 */
    private int maxOfferDistance = 30000;
    private int[] starX = new int[200];
    private int[] starY = new int[200];
    /**
     * Static, but refilled by every constructor call with ten glyph groups.
     */
	/**
	 * Indexed by the digit key number 0 to 9; repeated presses of one key cycle through that
	 * entry's characters.
	 */
    public static String[] charSets = new String[10];
    private String typedName = new String("");
    private String pendingChar = new String("");
    private int highlightIndex = -1;
    private long lastKeyTime;
    private int bribeCost;
	/**
	 * A name takes two record bytes per character, so with 10 the name occupies bytes 0 to 19 of a
	 * record.
	 */
    private int maxNameLength = 10;
    private boolean nameEditing = false;
    private boolean nameConfirmed = false;
	/**
	 * Count of profiles in use; it is compared against 5 when creating and decremented on delete.
	 */
    private int profileCount;
    private int previousRow = 0;
    private int currentSlot;
	/**
	 * Profile names by slot; an empty string marks a free slot for the new-profile search.
	 */
    private String[] profileNames = new String[5];
    private byte[][] profileRecords;
    /**
     * pauseMenuOpen is set while the pause menu is open, dialogOpen while the exit confirmation is, and
     * messageShown while a message box is up; fire closes the message box.
     */
    private boolean messageShown;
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
    private String[] pauseMenuItems = new String[4];
	/**
	 * Set on leaving the splash screen to the background width times the title height.
	 */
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
    /**
     * Static camera origin, changed when a run starts so the start point is in view.
     */
    /**
     * Top-left corner of the view in world units, shared as statics so drawing code can read them.
     */
    /**
     * World position of the view's top-left corner, shared by every map element.
     */
    public static int cameraY = 0;
    /**
     * World extent the city labels are clamped to.
     */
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

    /**
     * -1 until the first weapon purchase, then the index of the weapon in use.
     */

    /**
     * Starting slot for the weapon search in initBattle. -1 skips the search and leaves nextWeapon
     * at -1.
     */
    /**
     * Index of the active weapon, 0 to 4, or -1 for the default gun, which fires one shot every 10
     * frames and needs no weaponLevels entry.
     */
    private byte currentWeapon = -1;
    private byte armorCount;
    private byte damageRow = 0;
    private byte shieldTier = 0;
    private byte[] armorSlots;
    private byte weaponsBought;
    private byte[] bombSlots;
    private int hull;
    /**
     * Starts at the 200 cap that the stock screen enforces for it.
     */
    /**
     * Ship hit points. Each new life starts at 200, and the ship explodes when this reaches zero
     * or less.
     */
    /**
     * Its bar on the purchase screen uses a fixed full scale of 200.
     */
    /**
     * Value of the blue HUD bar; 200 fills it exactly.
     */
    private int shipEnergy = 200;
    private byte bombCapacity = 5;
    private int shotDelay = 150;
    /**
     * Index 0 is the strip background and indices 1 to 5 are the highlighted icon for pendingTool 1
     * to 5; the width of index 1 sets every slot's width.
     */
    private Image[] hudImages = new Image[6];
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
  /**
   * Added to overlayFrameCounts[i] to give actor i's frame count, which sizes actorFrames[i] and bounds
   * every loop that fills or clears it.
   */
    /**
     * Per-type tables for 12 actor types: animation frame counts and delays while the actor is
     * alive, and the explosion frame count and per-frame delay. A type with no explosion frames
     * leaves no explosion entry when it dies.
     */
    private int[] enemyFrameCounts = new int[12];
    private int[] enemyWidths = new int[12];
    private int[] enemyHeights = new int[12];
    private int[] enemyHealth = new int[12];
    private Image[][] explosionFrames = new Image[12][];
  /**
   * Number of explosion frames per actor; a value of 0 leaves that actor's explosion array null,
   * so the loaders and the release method skip it.
   */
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
    /**
     * Cull line: an actor is drawn only when posY plus half its spriteHeight exceeds this value.
     */
    private int screenTop;
    private int screenBottom;
    private int viewTop;
    private int viewBottom;
    /**
     * Seeded from the clock, so the draws in pickOfferKinds differ between runs.
     */
    /**
     * Seeded from the clock. It feeds the enemy hit rolls.
     */

    /**
     * Shared generator seeded from the clock. The pattern Math.abs(random.nextInt()) % n is used
     * throughout to pick a value in 0..n-1.
     */

    /**
     * Seeded from the clock once when the class loads, and shared by every random roll in the
     * class.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Order of work: screen metrics, font groups, default counters, tables, city text
     * placeholders, route and level arrays, resource loading, stars, then save data. loadCommonRes
     * writes into cityInfo, so it must be allocated before it runs.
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
        this.mapYScale = worldHeight * 1000 / 30000;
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

        this.typedName = "";
        this.pendingChar = "";
        this.highlightIndex = -1;
        this.bribeCost = 0;
        this.screenTop = 0;
        this.screenBottom = worldHeight;
        this.game = game;
        random.setSeed(System.currentTimeMillis());
        scrollStepX = 400;
        scrollStepY = 600;
        this.messageShown = false;
        this.weaponIndex = 0;
        this.weaponsBought = 0;
        this.currentWeapon = -1;
        this.damageRow = 0;
        this.shieldTier = 0;
        this.shieldEnergy = 37;
        this.shipFuel = 10000;
        this.tankTier = 0;
        this.onStoryTrip = false;
        this.storyOfferIndex = -1;
        this.initTables();
        this.shipEnergy = 200;
        this.respawnTicks = 0;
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

        // Three offer slots, each with room for three ids and three coordinate pairs.
        this.moveCities = new int[3][];
        this.moveXs = new int[3][];
        this.moveYs = new int[3][];

        for (n = 0; n < 3; ++n) {
            this.moveCities[n] = new int[3];
            this.moveXs[n] = new int[3];
            this.moveYs[n] = new int[3];
        }

        // The two group leaders are created once here, so later code can use them without a null
        // check.
        for (n = 0; n < 2; ++n) {
            this.groupLeaders[n] = new Lander();
        }

        this.initMapLabelsAndCities();

        // Each routeMarkerImages entry gets two image slots before loading starts.
        for (n = 0; n < 3; ++n) {
            this.routeMarkerImages[n] = new Image[2];
        }

        // Each of these helpers runs once, after the tables and arrays above are in place.
        this.loadCommonRes();
        this.loadLevelData();
        this.initEnemyFrameTables();
        this.initBattleArrays();
        // The menu strings are set after the loaders run, replacing the array allocated at the
        // field's declaration.
        this.pauseMenuItems = new String[4];
        this.pauseMenuItems[0] =
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c";
        this.pauseMenuItems[1] =
                "\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f";
        this.pauseMenuItems[2] = "\u0417\u0432\u0443\u043a";
        this.pauseMenuItems[3] = "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c";

        // (abs % 20000) * 2 gives even x values from 0 to 39998, inside maxPathX of 40000; y
        // likewise spans 0 to 49998 against maxPathY of 50000.
        for (n = 0; n < 200; ++n) {
            this.starX[n] =
                    Math.abs(random.nextInt()) % 20000 * 2;
            this.starY[n] =
                    Math.abs(random.nextInt()) % worldHeight * 2;
        }

        // Holds one raw record per save slot; a slot found empty still keeps its bytes here.
        this.profileRecords = new byte[5][];
        this.profileCount = 0;
        int recordCount;
        // openStore returns the number of records; zero means a new store, which is handled after
        // this block.
        if ((recordCount = recordStore.openStore()) > 0) {
            // records 1..5 hold the save slots, named by a zero-terminated UTF-16 string
            for (int slot = 1; slot <= 5; ++slot) {
                byte[] record = recordStore.readRecord(slot);
                this.profileRecords[slot - 1] = record;
                // A name that starts with a zero character marks an unused slot: it gets an empty
                // name and adds nothing to profileCount.
                if (record[0] == 0 && record[1] == 0) {
                    this.profileNames[slot - 1] = "";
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

                    this.profileNames[slot - 1] = decodeUtf16(nameBytes);
                    ++this.profileCount;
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
                recordStore.addRecord(new byte[] { this.soundOn });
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

        recordStore.addRecord(new byte[] { this.soundOn });
    }

    /**
     * Stores the flag, then repaints at once; serviceRepaints blocks until the pending paint
     * finishes, so the caller continues only after the frame is drawn.
     */
    private void setOverlayShown(boolean shown) {
        this.showOverlay = shown;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills entry index of the object tables. index must be below 28, and enemyBounds[index] and
     * enemyHitChances[index] must already hold arrays of at least five entries.
     */
    private void setItemData(int index, int type, int x, int y, int bound0, int bound1, int bound2, int bound3,
                             int bound4, int chance0, int chance1, int chance2, int chance3, int chance4) {
        enemyTypes[index] = type;
        objectX[index] = x;
        // Only y is rescaled: with the 176x220 screen, y = 1200 becomes 1200*833/1000 = 999, while
        // x is stored unchanged.
        objectY[index] = y * mapYScale / 1000;
        enemyBounds[index][0] = bound0;
        enemyBounds[index][1] = bound1;
        enemyBounds[index][2] = bound2;
        enemyBounds[index][3] = bound3;
        enemyBounds[index][4] = bound4;
        enemyHitChances[index][0] = chance0;
        enemyHitChances[index][1] = chance1;
        enemyHitChances[index][2] = chance2;
        enemyHitChances[index][3] = chance3;
        enemyHitChances[index][4] = chance4;
    }

    /**
     * Same placement rule for decorations. decorTypes, decorX and decorY start null at declaration
     * and must be allocated before the first call.
     */
    private void setSlotData(int index, int type, int x, int y) {
        decorTypes[index] = type;
        decorX[index] = x;
        // Uses the same mapYScale scale as setItemData, so items and decorations share vertical
        // coordinates.
        decorY[index] = y * mapYScale / 1000;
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
        return new String(chars);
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
            introImage = Image.createImage(tempBytes, 0, tempBytes.length);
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
            fontImages[0] = Image.createImage(tempBytes, 0, tempBytes.length);
            tempBytes = resourceLoader.readRecord();
            BitmapFont.loadFont(tempBytes, fontImages[0], 0);
            tempBytes = resourceLoader.readRecord();
            fontImages[1] = Image.createImage(tempBytes, 0, tempBytes.length);
            tempBytes = resourceLoader.readRecord();
            BitmapFont.loadFont(tempBytes, fontImages[1], 1);
            for (int index = 0; index < 3; index++) {
                tempBytes = resourceLoader.readRecord();
                cornerImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
            }
            for (int index = 0; index < 3; index++) {
                tempBytes = resourceLoader.readRecord();
                boxTiles[index] = Image.createImage(tempBytes, 0, tempBytes.length);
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

    /*
     * Loads and frees per-screen resources for a game canvas, reading images, text and MIDI data out
     * of packed archive files. Each load method opens one archive through the shared resourceLoader,
     * seeks to a start record, reads records in a fixed order into image arrays, decoded strings or
     * MIDI players, then closes the archive and calls System.gc(). Its matching clear method nulls the
     * same slots so the memory can be reclaimed before the next screen loads. The spaceport
     * sub-screens share a two-slot background buffer selected by bufferIndex, and loadLevelData fills
     * the text tables plus the fixed route and reward tables of the story levels.
     */
    private int halfScreenWidth;
    private int halfScreenHeight;
    private int worldTop;
    private int page;
    private int sectionScreen;
    private Image[] spaceMenuImages;
    /**
     * Tool waiting to be applied. The clear key cycles it through 1..5, and cancel copies it into
     * mapTool.
     */
    private int pendingTool;
    private int cursorY;
    private String[] attackActionLabels = new String[3];
    private Image[] fuelTankImages;
    private Image[] engineTierImages;
    private String aboutGameText = new String("");
    private String aboutAuthorsText = new String("");

	// Graphics images
    private Image[] profileBarImages = new Image[3];
    private Image[] crewIcons = new Image[7];
    public VolumeControl[] bgmControls = new VolumeControl[1];
    public Player[] musicPlayers = new Player[1];
    private String[] stopMessages = new String[5];
    /**
     * Space-map and pre-battle music. initBattle stops player 1 here and starts the fx pair, and
     * updateEncounter restarts player 0 when it returns to screen 7.
     */
    public VolumeControl[] tripVolumes = new VolumeControl[2];
    public Player[] tripPlayers = new Player[2];
    private String infoText = new String("");
    private Image[] attackMenuImages = new Image[3];
    /**
     * moveLabels, moveKinds and moveClientIcons are parallel arrays read at selectedOffer, as are
     * moveRewards.
     */
    private String[] moveLabels = new String[3];
    private int[] moveKinds = new int[3];
    private String[] moveTemplates = new String[12];
    private String[] objectNames = new String[126];
    private String[] cargoNames = new String[15];
    private String[] endingTexts = new String[2];
    private String[] headerTexts = new String[2];
    private String spaceLevelPakPath = "/Res/SE_176_220/spacelevel.pak";
    private String[] storyTexts = new String[15];
    /**
     * Reward of each story level, indexed the same way as the rows of levelRoutes.
     */
    private int[] storyRewards = new int[15];
    private int currentCity;

    /**
     * Builds the profile screen: three bar images, ten profile icons, nine fixed menu labels,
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
                profileBarImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            for(i = 0; i < 10; ++i) {
                tempBytes = resourceLoader.readRecord();
                profileIcons[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            profileLabels[0] = "добавить";
            profileLabels[1] = "переименовать";
            profileLabels[2] = "удалить";
            profileLabels[3] = "информация";
            profileLabels[4] = "звук";
            profileLabels[5] = "выйти";
            profileLabels[6] = "об игре";
            profileLabels[7] = "об авторах";
            profileLabels[8] = "назад";
            // After the 13 image records, the next two records are decoded text and the one after
            // that is music; inserting a record in the archive would shift all three.
            tempBytes = resourceLoader.readRecord();
            aboutGameText = decodeUtf16(tempBytes);
            tempBytes = resourceLoader.readRecord();
            aboutAuthorsText = decodeUtf16(tempBytes);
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
     * Undoes loadProfileRes: nulls the same 3 bar images, 10 profile icons, 9 labels and both strings,
     * then closes player slot 0. aboutGameText and aboutAuthorsText are left null, not empty, so any use
     * before the next load must allow for null.
     */
    private void clearProfileRes() {
        try {
            int i;
            for(i = 0; i < 3; ++i) {
                profileBarImages[i] = null;
            }

            for(i = 0; i < 10; ++i) {
                profileIcons[i] = null;
            }

            for(i = 0; i < 9; ++i) {
                profileLabels[i] = null;
            }

            aboutGameText = null;
            aboutAuthorsText = null;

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
        resourceLoader.open(beforeBattlePath, (byte)10, this.getClass());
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
        // The track is stored in slot 1 of tripPlayers, which is the slot clearBeforeBattleRes
        // closes.
        loadMidi(tempBytes, 1, tripPlayers, tripVolumes);
        tempBytes = null;
        resourceLoader.close();
        System.gc();
    }

    /**
     * Releases exactly what loadBeforeBattleRes created: the ten images, the three labels with
     * their three menu images, and the music in slot 1 of tripPlayers.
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

        closeMidi(1, tripPlayers);
        System.gc();
    }

    /**
     * Frees everything held while in the spaceport, including images that the sub-screen loaders
     * filled. Each group is nulled inside its own try block, so a null array in one group, such as
     * spaceMenuImages after an earlier clear, only prints a message and the remaining groups are still
     * released.
     */
    private void clearSpacePortRes() {
        try {
            try {
                for(int i = 0; i < 6; ++i) {
                    spaceMenuImages[i] = null;
                }

                // Dropping the array reference as well as its elements means loadSpacePortRes must
                // allocate spaceMenuImages again before use, which it does.
                spaceMenuImages = null;
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: spaceMenuImages");
            }

            try {
                for(int i = 0; i < 6; ++i) {
                    spaceMenuItems[i] = null;
                }

                spaceMenuItems = null;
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
                    shieldImageSets[0][i - 11 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: armorImages");
            }

            try {
                for(int i = 14; i < 17; ++i) {
                    fuelTankImages[i - 14 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: fuelTankImages");
            }

            try {
                for(int i = 17; i < 20; ++i) {
                    engineTierImages[i - 17 + 1] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: engineImages");
            }

            try {
                // Unlike the groups above, this offset has no + 1, so i from 20 to 22 maps to
                // slots 0 to 2, matching loadSpaceRepRes.
                for(int i = 20; i < 23; ++i) {
                    stockImages[i - 20] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: goodsForRepairImages");
            }

            try {
                for(int i = 0; i < 1; ++i) {
                    coinImages[i] = null;
                }
            } catch (Exception ex) {
                System.out.println("Error clearResForSpacePort: coinImages");
            }

            try {
                for(int i = 0; i < 5; ++i) {
                    weaponSchemesImages[i] = null;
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
            this.spaceMenuImages = new Image[6];
            this.spaceMenuItems = new String[6];
            resourceLoader.seekTo(0);

            int i;
            for(i = 0; i < 6; ++i) {
                tempBytes = resourceLoader.readRecord();
                spaceMenuImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.spaceMenuItems[0] = "бар";
            this.spaceMenuItems[1] = "ремонтный док";
            this.spaceMenuItems[2] = "военная база";
            this.spaceMenuItems[3] = "магазин";
            this.spaceMenuItems[4] = "информаторий";
            this.spaceMenuItems[5] = "выход в меню";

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
                coinImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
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
     * three icons into stockImages.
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

            // Index 20 to 22 minus 20 gives slots 0 to 2 of stockImages; the same offset is used in
            // clearSpaceRepRes and clearSpacePortRes.
            for(int index = 20; index < 23; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.stockImages[index - 20] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            tempBytes = null;
            resourceLoader.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error loading space rep res");
        }

    }

    /**
     * Frees the three stockImages slots loaded by loadSpaceRepRes.
     */
    private void clearSpaceRepRes() {
        for(int i = 20; i < 23; ++i) {
            this.stockImages[i - 20] = null;
        }

        System.gc();
    }

    /**
     * Loads the military sub-screen: one background record, then five weapon scheme images and eight gun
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
                weaponSchemesImages[index] = Image.createImage(tempBytes, 0, tempBytes.length);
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
     * Frees the 5 weapon scheme images and 8 gun images; the background slot is left for the next loader
     * or clearSpacePortRes.
     */
    private void clearSpaceMilRes() {
        int i;
        for(i = 0; i < 5; ++i) {
            this.weaponSchemesImages[i] = null;
        }

        for(i = 0; i < 8; ++i) {
            this.shipGunImages[i] = null;
        }

        System.gc();
    }

    /**
     * Loads the ship sub-screen: a background, then three images each for shieldImageSets[0],
     * fuelTankImages and engineTierImages, then three scheme images. Slot 0 of each of the three arrays
     * is set to null and only slots 1 to 3 are loaded, so those arrays need at least four elements and
     * must already be allocated.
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
            this.shieldImageSets[0][0] = null;

            int index;
            for(index = 11; index < 14; ++index) {
                tempBytes = resourceLoader.readRecord();
                // Index 11 to 13 becomes slots 1 to 3; the two lower loops shift by + 1 the same
                // way from 14 and 17.
                this.shieldImageSets[0][index - 11 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.fuelTankImages[0] = null;

            for(index = 14; index < 17; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.fuelTankImages[index - 14 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
            }

            this.engineTierImages[0] = null;

            for(index = 17; index < 20; ++index) {
                tempBytes = resourceLoader.readRecord();
                this.engineTierImages[index - 17 + 1] = Image.createImage(tempBytes, 0, tempBytes.length);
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
     * Nulls slots 1 to 3 of the shield, fuel tank and engine arrays and all three scheme images; slot 0
     * of each array was already nulled by loadSpaceShipRes.
     */
    private void clearSpaceShipRes() {
        int i;
        for(i = 11; i < 14; ++i) {
            this.shieldImageSets[0][i - 11 + 1] = null;
        }

        for(i = 14; i < 17; ++i) {
            this.fuelTankImages[i - 14 + 1] = null;
        }

        for(i = 17; i < 20; ++i) {
            this.engineTierImages[i - 17 + 1] = null;
        }

        for(i = 0; i < 3; ++i) {
            this.armorSchemesImages[i] = null;
        }

        System.gc();
    }

    /**
     * Loads the info sub-screen: a new background from the first record, then one text record
     * chosen by currentCity, with the placeholder "%N%" replaced by the first field of that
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
            // currentCity 3 reads record 4. currentCity must also be a valid row of cityInfo.
            resourceLoader.seekTo(this.currentCity + 1);
            tempBytes = resourceLoader.readRecord();
            infoText = decodeUtf16(tempBytes);
            infoText = replaceAll(infoText, "%N%", this.cityInfo[this.currentCity][0]);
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
    private void pickOfferKinds() {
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
     * Reads the level text archive from record 0 in a fixed order: 12 move templates, 15 story
     * texts, a newline-separated block of 126 object names, a block of 15 cargo names, 2 headers,
     * a block of 2 endings and a block of 5 messages. After that it fills the route and reward
     * tables. There is no try block, so any failure propagates.
     */
    private void loadLevelData() {
        resourceLoader.open(spaceLevelPakPath, (byte)36, this.getClass());
        resourceLoader.seekTo(0);

        int i;
        for(i = 0; i < 12; ++i) {
            tempBytes = resourceLoader.readRecord();
            moveTemplates[i] = decodeUtf16(tempBytes);
        }

        for(i = 0; i < 15; ++i) {
            tempBytes = resourceLoader.readRecord();
            storyTexts[i] = decodeUtf16(tempBytes);
        }

        tempBytes = resourceLoader.readRecord();
        String objectBlock = decodeUtf16(tempBytes);

        // Each pass takes the text up to the next newline and keeps the rest; for example,
        // "A\nB\n" gives "A", leaving "B\n". The block needs at least 126 newline-terminated
        // lines, otherwise indexOf returns -1 and substring throws.
        for(i = 0; i < 126; ++i) {
            int indexOf = objectBlock.indexOf("\n");
            this.objectNames[i] = objectBlock.substring(0, indexOf);
            objectBlock = objectBlock.substring(indexOf + 1, objectBlock.length());
        }

        tempBytes = resourceLoader.readRecord();
        String cargoBlock = decodeUtf16(tempBytes);

        for(i = 0; i < 15; ++i) {
            int indexOf = cargoBlock.indexOf("\n");
            this.cargoNames[i] = cargoBlock.substring(0, indexOf);
            cargoBlock = cargoBlock.substring(indexOf + 1, cargoBlock.length());
        }

        // These two headers are whole records, unlike the endings and messages below, which are
        // split out of a single record by newline.
        for(i = 0; i < 2; ++i) {
            tempBytes = resourceLoader.readRecord();
            headerTexts[i] = decodeUtf16(tempBytes);
        }

        tempBytes = resourceLoader.readRecord();
        String endingText = decodeUtf16(tempBytes);

        for(i = 0; i < 2; ++i) {
            int indexOf = endingText.indexOf("\n");
            endingTexts[i] = endingText.substring(0, indexOf);
            endingText = endingText.substring(indexOf + 1, endingText.length());
        }

        tempBytes = resourceLoader.readRecord();
        String messageBlock = decodeUtf16(tempBytes);

        for(i = 0; i < 5; ++i) {
            int indexOf = messageBlock.indexOf("\n");
            stopMessages[i] = messageBlock.substring(0, indexOf);
            messageBlock = messageBlock.substring(indexOf + 1, messageBlock.length());
        }

        resourceLoader.close();
        tempBytes = null;
        System.gc();
        // Must run after the move templates are read above, because pickOfferKinds copies labels
        // out of moveTemplates.
        this.pickOfferKinds();
        // Row k stores the pair (k, k + 1) for k = 0 to 14, so the last row is (14, 15). Rewards
        // rise from 50000 for entry 0 through 60000, 70000, 80000 and 90000 in pairs, reaching
        // 100000 at entry 9 and staying there up to entry 14.
        levelRoutes[0][0] = 0;
        levelRoutes[0][1] = 1;
        storyRewards[0] = 50000;
        levelRoutes[1][0] = 1;
        levelRoutes[1][1] = 2;
        storyRewards[1] = 60000;
        levelRoutes[2][0] = 2;
        levelRoutes[2][1] = 3;
        storyRewards[2] = 60000;
        levelRoutes[3][0] = 3;
        levelRoutes[3][1] = 4;
        storyRewards[3] = 70000;
        levelRoutes[4][0] = 4;
        levelRoutes[4][1] = 5;
        storyRewards[4] = 70000;
        levelRoutes[5][0] = 5;
        levelRoutes[5][1] = 6;
        storyRewards[5] = 80000;
        levelRoutes[6][0] = 6;
        levelRoutes[6][1] = 7;
        storyRewards[6] = 80000;
        levelRoutes[7][0] = 7;
        levelRoutes[7][1] = 8;
        storyRewards[7] = 90000;
        levelRoutes[8][0] = 8;
        levelRoutes[8][1] = 9;
        storyRewards[8] = 90000;
        levelRoutes[9][0] = 9;
        levelRoutes[9][1] = 10;
        storyRewards[9] = 100000;
        levelRoutes[10][0] = 10;
        levelRoutes[10][1] = 11;
        storyRewards[10] = 100000;
        levelRoutes[11][0] = 11;
        levelRoutes[11][1] = 12;
        storyRewards[11] = 100000;
        levelRoutes[12][0] = 12;
        levelRoutes[12][1] = 13;
        storyRewards[12] = 100000;
        levelRoutes[13][0] = 13;
        levelRoutes[13][1] = 14;
        storyRewards[13] = 100000;
        levelRoutes[14][0] = 14;
        levelRoutes[14][1] = 15;
        storyRewards[14] = 100000;
        System.gc();
    }

    /**
     * Loads the level-end screen: the top image comes from record i and the bottom image from
     * record i + 4, so i is expected in 0 to 3 to stay within the image records. For example, i =
     * 2 reads records 2 and 6.
     */
    private void loadLevelEndRes(int pictureIndex) {
        resourceLoader.open(this.levelEndPakPath, (byte)10, this.getClass());
        resourceLoader.seekTo(pictureIndex);
        this.tempBytes = resourceLoader.readRecord();
        this.backgroundTop = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
        resourceLoader.seekTo(pictureIndex + 4);
        this.tempBytes = resourceLoader.readRecord();
        this.backgroundBottom = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
        // Any i above 0 plays record 8 through fxPlayers slot 1, while i = 0 plays record 9
        // through players slot 1 instead.
        if (pictureIndex > 0) {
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

    /*
     * Loads and frees the image and sound sets for a space-map screen and for battles. Each set is
     * read from a resource pack in a fixed record order through the shared resourceLoader.
     * initMapLabelsAndCities stores city positions with Y scaled by mapYScale, and initSpaceMap reverses
     * that scale when it registers city-based items, so it must run afterwards.
     * initEnemyFrameTables sizes the per-actor frame and explosion arrays that the three faction
     * loaders fill, and the frame count of actor i is always enemyFrameCounts[i] +
     * overlayFrameCounts[i]. Each loader has a release method that nulls the same entries and calls
     * System.gc().
     */
  private String[] iconNames = new String[5];
  private int battlePhase;
    /**
     * Number of points in the route, from 2 up to the 10 that pathX/pathY hold. The last point has
     * index pathPointCount - 1.
     */
    /**
     * Number of leading entries of pathX/pathY that make up the drawn path; it can be at most 10.
     */
    private int pathPointCount;
  private int resourceState;
  private int cycleCount;
  private int scrollStep = 4;
  private int[] upgradeLevels = new int[10];
    /**
     * Index of the selected route point. It is -1 in tool 1 and while flying.
     */
    /**
     * Index of the path point given the highlight dot while the ship is not flying.
     */
  private int selectedPathPoint;
  private int ammoMax;
  private int trapX;
  private int trapHP;
  private Image[] bulletImages;
  private String spacePakPath = "/Res/SE_176_220/spacemap.pak";
  private Image[] weaponIndicatorImages = new Image[2];
  private Image[] asteroidImages = new Image[6];
  private Image battleBackground;
    /**
     * A null entry means there is no city picture at that slot; both the image and its label are
     * then skipped.
     */
  private Image[] mapCityImages = new Image[16];
    /**
     * Ship images: 0 banks left, 1 is level, 2 banks right. The sign of shipVelX chooses between
     * them.
     */
  private Image[] shipBankImages = new Image[3];
  /**
   * Tallest of the two engine images, recomputed from zero on every player load.
   */
    /**
     * Added to the ship's pixel position in the exit test. The ship counts as gone only once its
     * bottom edge is this many pixels, plus 5, above the top.
     */
  private int maxImageHeight = 0;
  private Image[] explosionImages = new Image[4];

    /**
     * Per-type sprite data for the 12 actor types spawnActor handles. The frame count and delay
     * choose the frame used for sizing, and the overlay frame count and tick tables are copied into each
     * spawned actor.
     */
    /**
     * Indexed by an actor's actorType, which gives 12 kinds. Each row holds enemyFrameCounts[kind]
     * body frames, followed by overlay frames selected by overlayFrame.
     */
  private Image[][] actorFrames = new Image[12][];
    /**
     * Zero means the body frame follows movement direction; any other value means the frame is
     * taken from the actor's frameIndex field.
     */
  private int[] actorFrameDelays = new int[12];
  private int[] overlayFrameCounts = new int[12];
  private int[] overlayFrameTicks = new int[12];
  private Image[][] enemyExplosionImages = new Image[12][];
  private int[] explosionFrameDelays = new int[12];
    /**
     * Frame images of the three extra explosion kinds. The length of each inner array is that
     * kind's frame count.
     */
    /**
     * Drawn for the first enemyExplosionTypeCount entries of the enemyExplosionType arrays, indexed
     * [kind][frame].
     */
  private Image[][] shipExplosionImages = new Image[3][];
  private Image[] effectImages = new Image[7];
  /**
   * Sizes activeEffectImages; releaseBattleImages clears exactly this many entries.
   */

    /**
     * Capacity of the ten effect arrays below, so effectCount must stay under 20.
     */
  private int effectCapacity = 20;
  private Image[] activeEffectImages = new Image[effectCapacity];

  // Set up the space map objects and load its resources
  private void initSpaceMap() {
    // All three decor arrays are sized 78 to match slot indices 0 to 77 below.
    decorTypes = new int[78];
    decorX = new int[78];
    decorY = new int[78];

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
    enemyBounds = new int[27 + 1][];
    enemyHitChances = new int[27 + 1][];

    for (int i = 0; i < 27 + 1; i++) {
      enemyBounds[i] = new int[5];
      enemyHitChances[i] = new int[5];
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
    setItemData(15, 2, cityX[4], cityY[4] * 1000 / mapYScale, 3000, 4000, 5000, 5500, 6000, 55, 45, 35, 25, 20);

    // Multiplying by 1000 and dividing by mapYScale recovers the map Y: with mapYScale 500,
    // cityY[6] = 12000 gives back 24000. Integer division means the result is never above the
    // original, and initMapLabelsAndCities must already have filled cityX and cityY.
    setItemData(16, 2, cityX[6], cityY[6] * 1000 / mapYScale, 2000, 2500, 3000, 3500, 4000, 59, 55, 50, 40, 30);

    setItemData(17, 2, cityX[7], cityY[7] * 1000 / mapYScale, 2000, 2500, 3000, 3500, 4000, 70, 60, 50, 40, 30);
    setItemData(18, 2, cityX[14], cityY[14] * 1000 / mapYScale, 4000, 5000, 6000, 7000, 8000, 90, 70, 50, 40, 30);

    setItemData(19, 2, cityX[13], cityY[13] * 1000 / mapYScale, 2000, 3000, 4000, 4500, 5000, 70, 60, 50, 40, 30);
    setItemData(20, 2, cityX[15], cityY[15] * 1000 / mapYScale, 5000, 7000, 9000, 10000, 12000, 90, 70, 50, 40, 30);

    setItemData(21, 4, 13000, 12000, 1800, 2000, 2400, 2800, 3000, 50, 40, 50, 20, 20);

    setItemData(22, 4, 18000, 8000, 1800, 2000, 2400, 2800, 3000, 50, 40, 50, 20, 20);

    setItemData(23, 4, 8500, 17500, 2000, 2500, 2800, 3000, 3500, 59, 50, 40, 30, 20);

    setItemData(24, 4, 27000, 22000, 3000, 3500, 3800, 4200, 4500, 59, 55, 50, 40, 30);

    setItemData(25, 4, 17000, 38000, 2500, 3000, 3500, 3800, 4000, 90, 70, 50, 40, 30);

    setItemData(26, 4, 14000, 51000, 2000, 2200, 2500, 2800, 3000, 90, 80, 70, 60, 50);

    setItemData(27, 4, 37000, 32000, 2500, 3000, 3500, 3800, 4000, 90, 80, 70, 60, 50);

    // seekTo(0) starts at the first record, and each read below takes the next one. Loop order and
    // counts must match the pack layout exactly: 6 HUD, 16 city, 6 paired, 3 decor and 2 zone
    // marker images, then one sound record.
    resourceLoader.open(spacePakPath, (byte) 0x0a, this.getClass());
    resourceLoader.seekTo(0);

    for (int i = 0; i < 6; i++) {
      tempBytes = resourceLoader.readRecord();
      hudImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 16; i++) {
      tempBytes = resourceLoader.readRecord();
      mapCityImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      routeMarkerImages[i][0] = Image.createImage(tempBytes, 0, tempBytes.length);
      tempBytes = resourceLoader.readRecord();
      routeMarkerImages[i][1] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    decorImages = new Image[3];

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      decorImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    for (int i = 0; i < 2; i++) {
      tempBytes = resourceLoader.readRecord();
      zoneMarkerImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
    }

    // The last record is audio, passed to loadMidi for slot 0 of tripPlayers and tripVolumes
    // instead of being decoded as an image.
    tempBytes = resourceLoader.readRecord();
    loadMidi(tempBytes, 0, tripPlayers, tripVolumes);
    // Dropping the buffer before close and System.gc() lets the last record's bytes be reclaimed.
    tempBytes = null;
    resourceLoader.close();
    System.gc();
  }

  // Release the space map data and resources
  private void releaseSpaceMap() {
    decorTypes = null;
    decorX = null;
    decorY = null;

    // 28 matches the row count allocated in initSpaceMap; calling this twice without initSpaceMap
    // in between would throw on the nulled arrays.
    for (int i = 0; i < 28; i++) {
      enemyBounds[i] = null;
      enemyHitChances[i] = null;
    }

    enemyBounds = null;
    enemyHitChances = null;

    for (int i = 0; i < 6; i++) {
      hudImages[i] = null;
    }

    for (int i = 0; i < 16; i++) {
      mapCityImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      routeMarkerImages[i][0] = null;
      routeMarkerImages[i][1] = null;
    }

    for (int i = 0; i < 3; i++) {
      decorImages[i] = null;
    }

    decorImages = null;

    for (int i = 0; i < 2; i++) {
      zoneMarkerImages[i] = null;
    }

    // The audio that initSpaceMap loaded into tripPlayers slot 0 is handed to closeMidi;
    // tripVolumes is left as is.
    closeMidi(0, tripPlayers);
    System.gc();
  }

  // Battle related graphic freeing
  private void releaseBattleImages() {
    for (int i = 0; i < 12; i++) {
      // The frame count is recomputed as enemyFrameCounts[i] + overlayFrameCounts[i], so those values
      // must be unchanged since initEnemyFrameTables sized the array. The arrays themselves are kept, so
      // the faction loaders can refill them in the next battle.
      if (actorFrames[i] != null && enemyFrameCounts[i] + overlayFrameCounts[i] > 0) {
        for (int j = 0; j < enemyFrameCounts[i] + overlayFrameCounts[i]; j++) {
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
      if (shipExplosionImages[i] != null) {
        for (int j = 0; j < 4; j++) {
          shipExplosionImages[i][j] = null;
        }

        shipExplosionImages[i] = null;
      }
    }

    for (int i = 0; i < 3; i++) {
      shipBankImages[i] = null;
    }

    for (int i = 0; i < 2; i++) {
      engineImages[i] = null;
    }

    for (int i = 0; i < 4; i++) {
      explosionImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      bulletImages[i] = null;
    }

    for (int i = 0; i < 7; i++) {
      effectImages[i] = null;
    }

    // Cleared up to effectCapacity, the same value that sized the array.
    for (int i = 0; i < effectCapacity; i++) {
      activeEffectImages[i] = null;
    }

    for (int i = 0; i < 6; i++) {
      asteroidImages[i] = null;
    }

    for (int i = 0; i < 3; i++) {
      gaugeImages[i] = null;
    }

    for (int i = 0; i < 2; i++) {
      weaponIndicatorImages[i] = null;
    }

    // backgroundImages is not touched here; releaseBattleBackgrounds frees those.
    battleBackground = null;
    System.gc();
  }

  // Load player graphics
  private void loadPlayerBattleImages() {
    // Reads 13 records in order: 3 ship bank images, 2 engine images, 4 explosions, 3 bullet images,
    // then one sound record.
    resourceLoader.open("/Res/SE_176_220/btl_pl.pak", (byte) 0x28, this.getClass());
    resourceLoader.seekTo(0);

    for (int i = 0; i < 3; i++) {
      tempBytes = resourceLoader.readRecord();
      shipBankImages[i] = Image.createImage(tempBytes, 0, tempBytes.length);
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
    bulletImages[0] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    bulletImages[1] = Image.createImage(tempBytes, 0, tempBytes.length);
    tempBytes = resourceLoader.readRecord();
    bulletImages[2] = Image.createImage(tempBytes, 0, tempBytes.length);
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
      if (enemyFrameCounts[i] + overlayFrameCounts[i] > 0) {
        for (int j = 0; j < enemyFrameCounts[i] + overlayFrameCounts[i]; j++) {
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

    // Actors 2 to 6 read 3, 3, 4, 4 and 5 frames (enemyFrameCounts plus overlayFrameCounts), 19 records
    // in all, before their 3, 3, 3, 3 and 4 explosion frames.
    for (int i = 2; i <= 6; i++) {
      if (enemyFrameCounts[i] + overlayFrameCounts[i] > 0) {
        for (int j = 0; j < enemyFrameCounts[i] + overlayFrameCounts[i]; j++) {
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
      if (enemyFrameCounts[i] + overlayFrameCounts[i] > 0) {
        for (int j = 0; j < enemyFrameCounts[i] + overlayFrameCounts[i]; j++) {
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
  private void initMapLabelsAndCities() {
    iconNames[0] = "старт";
    iconNames[2] = "изменить";
    iconNames[1] = "добавить";
    iconNames[3] = "удалить";
    iconNames[4] = "назад";
    cityX[0] = 2000;
    // Y is scaled per mille by mapYScale: with 800, 2000 becomes 1600. The largest product is 57000
    // times mapYScale, so int overflow needs a mapYScale above 37675.
    cityY[0] = 2000 * mapYScale / 1000;
    cityX[1] = 12000;
    cityY[1] = 6000 * mapYScale / 1000;

    cityX[2] = 6000;
    cityY[2] = 23000 * mapYScale / 1000;
    cityX[3] = 15000;
    cityY[3] = 18000 * mapYScale / 1000;
    cityX[4] = 26000;
    cityY[4] = 12000 * mapYScale / 1000;
    cityX[5] = 38000;
    cityY[5] = 3000 * mapYScale / 1000;
    cityX[6] = 33000;
    cityY[6] = 24000 * mapYScale / 1000;
    cityX[7] = 23000;
    cityY[7] = 35000 * mapYScale / 1000;
    cityX[8] = 17000;
    cityY[8] = 38000 * mapYScale / 1000;
    cityX[9] = 3000;
    cityY[9] = 40000 * mapYScale / 1000;
    cityX[10] = 11000;
    cityY[10] = 46000 * mapYScale / 1000;
    cityX[11] = 5000;
    cityY[11] = 57000 * mapYScale / 1000;
    cityX[12] = 19000;
    cityY[12] = 56000 * mapYScale / 1000;
    cityX[13] = 28000;
    cityY[13] = 52000 * mapYScale / 1000;
    cityX[14] = 37000;
    cityY[14] = 39000 * mapYScale / 1000;
    cityX[15] = 35000;
    cityY[15] = 57000 * mapYScale / 1000;
  }

  // Set up frame counts for the battle actors and allocate their image tables
  private void initEnemyFrameTables() {
    enemyFrameCounts[0] = 6;

    actorFrameDelays[0] = 1;
    overlayFrameCounts[0] = 0;
    overlayFrameTicks[0] = 1;

    enemyFrameCounts[1] = 6;

    actorFrameDelays[1] = 1;
    overlayFrameCounts[1] = 0;
    overlayFrameTicks[1] = 1;

    enemyFrameCounts[2] = 3;

    actorFrameDelays[2] = 0;
    overlayFrameCounts[2] = 0;
    overlayFrameTicks[2] = 1;

    enemyFrameCounts[3] = 3;

    actorFrameDelays[3] = 0;
    overlayFrameCounts[3] = 0;
    overlayFrameTicks[3] = 1;

    enemyFrameCounts[4] = 1;

    actorFrameDelays[4] = 0;
    overlayFrameCounts[4] = 3;
    overlayFrameTicks[4] = 3;

    enemyFrameCounts[5] = 4;

    actorFrameDelays[5] = 2;
    overlayFrameCounts[5] = 0;
    overlayFrameTicks[5] = 1;

    enemyFrameCounts[6] = 1;

    actorFrameDelays[6] = 0;
    overlayFrameCounts[6] = 4;
    overlayFrameTicks[6] = 3;

    enemyFrameCounts[7] = 3;

    actorFrameDelays[7] = 0;
    overlayFrameCounts[7] = 0;
    overlayFrameTicks[7] = 1;

    enemyFrameCounts[8] = 3;

    actorFrameDelays[8] = 0;
    overlayFrameCounts[8] = 0;
    overlayFrameTicks[8] = 1;

    enemyFrameCounts[9] = 1;

    actorFrameDelays[9] = 0;
    overlayFrameCounts[9] = 3;
    overlayFrameTicks[9] = 3;

    enemyFrameCounts[10] = 3;

    actorFrameDelays[10] = 1;
    overlayFrameCounts[10] = 0;
    overlayFrameTicks[10] = 1;

    enemyFrameCounts[11] = 1;

    actorFrameDelays[11] = 0;
    overlayFrameCounts[11] = 4;
    overlayFrameTicks[11] = 3;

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
      if (enemyFrameCounts[i] + overlayFrameCounts[i] > 0) {
        actorFrames[i] = new Image[enemyFrameCounts[i] + overlayFrameCounts[i]];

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
  private void loadBattleBackgrounds() {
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
  private void releaseBattleBackgrounds() {
    // The array itself stays allocated so loadBattleBackgrounds can refill it.
    for (int i = 0; i < backgroundCount; i++) {
      backgroundImages[i] = null;
    }

    System.gc();
  }

    /*
     * Runs the game's canvas screens: it loads image sets from a packed resource, sizes and tiles
     * message, dialog and menu boxes drawn with the bitmap font, advances the timed intro screens and
     * the input-driven transitions through setScreen, and generates the route offers shown to the
     * player. Each show method computes box geometry into fields that its matching draw method reads
     * later, so the show call must come first. The timed screens share screenTicks as a frame
     * counter that is reset on every transition. planOffers fills parallel per-slot offer arrays and
     * leaves the number of filled slots in offerCount.
     */
    /**
     * All game state lives in instance fields shared by the methods below, while the resource reader
     * and the random generator are static and so shared by every instance.
     */
	private boolean running2 = false;
	private int tick = 0;
    /**
     * The panels read spaceMenuImages and spaceMenuItems at menuIndex - 10, so this value must be at
     * least 10 and within the arrays.
     */
	private int menuIndex;
    /**
     * legFuelCost holds the first leg's cost; tripFuelLeft holds the cost of the whole route when
     * later legs are added.
     */
    /**
     * legFuelCost is the computeRouteCost value of the route, and tripFuelLeft starts as that plus
     * laterLegsFuelCost. Each moving frame subtracts the cost of the distance covered from
     * tripFuelLeft.
     */
	private int legFuelCost;
	private int tripFuelLeft;
    /**
     * Sum of the legs after the first; while a trip is in progress it also serves as the shipFuel
     * reserve when buying.
     */
	private int laterLegsFuelCost;
    /**
     * Distance flown in repeated steps while hits kept happening this frame. A value above zero
     * sends the game to the hit screen.
     */
	private int hitDistance;
	private int cashReward;
	private int flyAroundCost;
    /**
     * totalRows - visibleRows is the gauge's maximum; at zero or below the gauge is not drawn.
     */
	private int totalRows;
    /**
     * Overwritten by drawBorder on every frame with the height of the current header image.
     */

	private int headerHeight;
	private int textLeftMargin;
	private int textRightMargin;
	private int bottomBarHeight;

	/**
	 * On entry to planOffers this is the number of offers wanted; on exit it is the number of
	 * slots actually filled.
	 */
	private byte offerCount;
	private byte[] moveObjects = new byte[3]; // object Id
	private byte[] moveClientIcons = new byte[3];
	/**
	 * Only bit 0 is read here, and it decides whether the offer for level 13 gets the header
	 * prefix.
	 */
	private byte unlockFlags;

	// Mission Properties
    /**
     * Number of route points of each offer; the bar screen reads moveXs/moveYs up to index
     * movePointCounts - 1.
     */
	private int[] movePointCounts = new int[3]; // Number of points on each route
	private int[] moveRewards = new int[3];
	private int[] moveTurns = new int[3];
    /**
     * At 0 the offer routes and the costLimit reserve are used; above 0 the checkpoints and
     * laterLegsFuelCost are.
     */
    /**
     * Legs still to fly on the current trip. 0 means no trip is in progress, so the next launch
     * loads a new stage.
     */
	private int legsLeft;
	private int storyLevel;

	/**
	 * planOffers lowers this by one per call until it reaches 0; at 0 the level route may be
	 * offered even when the player is not at its first city.
	 */
	private byte cooldown;
	private byte visitedCityCount;
	private boolean enteringName = false;
	private boolean isNewSlot = false;
	/**
	 * Zero-based index of the selected profile in profileRecords and profileNames; -1 only briefly while a
	 * free slot is searched for.
	 */
	private int saveSlot = 0;
	private String messageText = new String("");
	private int messageY;
	private int messageX; // Message Box properties
	private int messageWidth;
	private int messageHeight;
	private boolean dialogOpen;
	private String dialogLeftText = new String("");
	private String dialogRightText = new String("");
    /**
     * When set, the pause menu is drawn over the map or the battle.
     */
	private boolean pauseMenuOpen;
	private String[] menuItems;
	private int menuY;
	private int menuX;
	private int menuWidth;
	private int menuHeight;
    /**
     * Indexes menuItems and stays within 0 to menuItems.length-1. The confirmation accepts only
     * when it is 1.
     */
	private int menuCursor;
	/**
	 * Dropped to null when the title fade ends, together with the title and background images.
	 */
    /**
     * Its length is 128 × 101, the same size as the region drawRGB blits in the fade routines.
     * Only the first pixelCount entries are rewritten on each paint.
     */
	public int[] frameBuffer = new int[12928];
    // alpha transparency fade-in/out state
	public int alphaLevel = 255;
	private boolean keyUp = false;
	private boolean keyDown = false;
	private boolean fireKey = false;
	private boolean altUp = false;
	private boolean fireAlt = false;
	private boolean altDown = false;
    /**
     * Any key pressed on the game-over screen sets this and starts a new run from the space port.
     */
    /**
     * Set by any press and cleared by any release, so letting go of one key clears it even while
     * another key is still held.
     */
	private boolean anyKeyHeld = false;
	/**
	 * loadGameImages starts each of the three sets at 1.
	 */
    /**
     * Per-frame delay of each extra explosion kind. maxShipExplosions caps how many of these play
     * at once.
     */
	private int[] shipExplosionDelays = new int[3];

	private void loadGameImages() {
		// Records are read strictly in order, 12 frames then 6, 3 and 2 images, 23 in all, so this
		// order must match the order inside battle.pak.
		resourceLoader.open("/Res/SE_176_220/battle.pak", (byte) 40, this.getClass());
		// Rewinds to the first record, since the loader is static and may have been left elsewhere
		// by an earlier read.
		resourceLoader.seekTo(0);
		int index;
		for (int set = 0; set < 3; set++) {
			// Each of the three sets gets four frames, read back to back.
			this.shipExplosionImages[set] = new Image[4];
			this.shipExplosionDelays[set] = 1;

			for (index = 0; index < 4; index++) {
				this.tempBytes = resourceLoader.readRecord();
				this.shipExplosionImages[set][index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
			}
		}

		for (index = 0; index < 6; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.asteroidImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		for (index = 0; index < 3; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.gaugeImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		for (index = 0; index < 2; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.weaponIndicatorImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		// The buffer and the reader are released before loadPlayerBattleImages runs, so the next load
		// starts with the shared reader closed.
		this.tempBytes = null;
		resourceLoader.close();
		System.gc();
		this.loadPlayerBattleImages();
	}

	/**
	 * The box takes the middle 60% of the width starting at 20%; on a 176-pixel screen that gives
	 * x = 35 and width = 105. The text area is set to that width before counting lines so the wrap
	 * count matches the later drawing, and the height is wrapped lines times line height, centred
	 * vertically.
	 */
	private void showMessage(String text) {
		this.messageText = text;
		this.messageX = this.screenWidth * 2 / 10;
		this.messageWidth = this.screenWidth * 6 / 10;
		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(0, 0, this.messageWidth, this.screenHeight);
		this.messageHeight = BitmapFont.countWrappedLines(this.messageText) * BitmapFont.getLineHeight();
		this.messageY = this.screenHeight / 2 - this.messageHeight / 2;
		this.messageShown = true;
	}

	/**
	 * Fills a box 5 pixels larger on every side than the text area by repeating one background
	 * tile, then draws the text and a white outline; an index outside 0..2 falls back to tile 0.
	 */
	private void drawMessageBox(Graphics graphics, int tileIndex) {
		if (tileIndex < 0 || tileIndex > 2) {
			tileIndex = 0;
		}

		int tileWidth = this.boxTiles[tileIndex].getWidth();
		int tileHeight = this.boxTiles[tileIndex].getHeight();
		// One extra column and row guarantee full cover: with width 105 and a 16-pixel tile, (115
		// / 16) + 1 = 8 columns, or 128 pixels for a 115-pixel box.
		int columns = (this.messageWidth + 10) / tileWidth + 1;
		int rows = (this.messageHeight + 10) / tileHeight + 1;
		// The clip is one pixel wider than the outline width because drawRect covers width + 1
		// pixels, so the outline is not cut off while overhanging tiles are.
		graphics.setClip(this.messageX - 5, this.messageY - 5, this.messageWidth + 11, this.messageHeight + 11);

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				// Anchor 20 is TOP | LEFT, so each tile's top-left corner sits at the computed
				// point.
				graphics.drawImage(this.boxTiles[tileIndex], this.messageX + tileWidth * column - 5, this.messageY + tileHeight * row - 5, 20);
			}
		}

		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
		BitmapFont.drawScrollingText(this.messageText, 0, 3, true);
		graphics.setColor(16777215);
		graphics.drawRect(this.messageX - 5, this.messageY - 5, this.messageWidth + 10, this.messageHeight + 10);
		// Restores the full-screen clip so that later drawing in the same frame is not confined to
		// the box.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Uses 70% of the width from 15%, so a 176-pixel screen gives x = 26 and width = 123. Two
	 * lines are added to the wrapped title so the bottom line can hold the left and right labels.
	 * It also sets dialogOpen.
	 */
	private void showDialog(String title, String leftText, String rightText) {
		this.dialogOpen = true;
		this.dialogTitle = title;
		this.dialogLeftText = leftText;
		this.dialogRightText = rightText;
		this.dialogX = this.screenWidth * 3 / 20;
		this.dialogWidth = this.screenWidth * 14 / 20;
		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(0, 0, this.dialogWidth, this.screenHeight);
		this.dialogHeight = (BitmapFont.countWrappedLines(this.dialogTitle) + 2) * BitmapFont.getLineHeight();
		this.dialogY = this.screenHeight / 2 - this.dialogHeight / 2;
	}

	private void drawDialog(Graphics graphics, int tileIndex) {
		if (tileIndex < 0 || tileIndex > 2) {
			tileIndex = 0;
		}

		int tileWidth = this.boxTiles[tileIndex].getWidth();
		int tileHeight = this.boxTiles[tileIndex].getHeight();
		int columns = (this.dialogWidth + 10) / tileWidth + 1;
		int rows = (this.dialogHeight + 10) / tileHeight + 1;
		graphics.setClip(this.dialogX - 5, this.dialogY - 5, this.dialogWidth + 11, this.dialogHeight + 11);

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				graphics.drawImage(this.boxTiles[tileIndex], this.dialogX + tileWidth * column - 5, this.dialogY + tileHeight * row - 5, 20);
			}
		}

		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
		BitmapFont.drawScrollingText(this.dialogTitle, 0, 3, true);
		int lineHeight = BitmapFont.getLineHeight();
		// Both labels sit on the last line of the box: the left one anchored TOP | LEFT (20) at
		// the left edge, the right one TOP | RIGHT (24) at the right edge.
		BitmapFont.drawString(this.dialogLeftText, this.dialogX, this.dialogY + this.dialogHeight - lineHeight, 20);
		BitmapFont.drawString(this.dialogRightText, this.dialogX + this.dialogWidth, this.dialogY + this.dialogHeight - lineHeight,
				24);
		graphics.setColor(16777215);
		graphics.drawRect(this.dialogX - 5, this.dialogY - 5, this.dialogWidth + 10, this.dialogHeight + 10);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Resets the cursor to the first item and sets pauseMenuOpen. Each item takes its line height plus
	 * 2 pixels, and the block is centred vertically inside the same 20%–80% band that the message
	 * box uses.
	 */
	private void showMenu(String[] items) {
		int maxWidth = 0;
		this.menuCursor = 0;
		this.pauseMenuOpen = true;
		this.menuItems = items;
		this.menuX = this.screenWidth * 2 / 10;
		this.menuWidth = this.screenWidth * 6 / 10;
		BitmapFont.setFontIndex(0);

		for (int item = 0; item < this.menuItems.length; item++) {
			if (maxWidth < BitmapFont.getStringWidth(this.menuItems[item])) {
				maxWidth = BitmapFont.getStringWidth(this.menuItems[item]);
			}
		}

		this.menuHeight = this.menuItems.length * (BitmapFont.getLineHeight() + 2);
		this.menuY = this.screenHeight / 2 - this.menuHeight / 2;
	}

	private void drawMenu(Graphics graphics) {
		// A null or empty item list draws nothing, which leaves the clip untouched.
		if (this.menuItems != null && this.menuItems.length > 0) {
			int tileWidth = this.boxTiles[0].getWidth();
			int tileHeight = this.boxTiles[0].getHeight();
			int columns = (this.menuWidth + 10) / tileWidth + 1;
			int rows = (this.menuHeight + 10) / tileHeight + 1;
			graphics.setClip(this.menuX - 5, this.menuY - 5, this.menuWidth + 11, this.menuHeight + 11);

			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					graphics.drawImage(this.boxTiles[0], this.menuX + tileWidth * column - 5, this.menuY + tileHeight * row - 5, 20);
				}
			}

			BitmapFont.setFontIndex(0);
			int lineHeight = BitmapFont.getLineHeight();
			graphics.setColor(255);
			// The highlight is a blue (0x0000FF) bar of one line height, placed at the cursor row
			// by the same line-height-plus-2 step used for the items.
			graphics.fillRect(this.menuX, this.menuY + (lineHeight + 2) * this.menuCursor, this.menuWidth, lineHeight);

			for (int item = 0; item < this.menuItems.length; item++) {
				// Anchor 17 is TOP | HCENTER, so each item is centred on the middle of the box.
				BitmapFont.drawString(this.menuItems[item], this.menuX + this.menuWidth / 2, this.menuY + item * (lineHeight + 2),
						17);
			}

			graphics.setColor(16777215);
			graphics.drawRect(this.menuX - 5, this.menuY - 5, this.menuWidth + 10, this.menuHeight + 10);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Splices value in place of the first occurrence of key and then searches the rebuilt string
	 * again from its start, until none is left; for example "to %IN%" with key %IN% and value X
	 * becomes "to X". The result is the input unchanged when key does not occur.
	 */
	private static String replaceAll(String text, String key, String value) {
		int index = text.indexOf(key);
		String current = text;

		while (index >= 0) {
			text = new StringBuffer().append(current.substring(0, index)).append(value).toString();
			text = new StringBuffer().append(text).append(current.substring(index + key.length(), current.length())).toString();
			current = text;
			index = text.indexOf(key);
		}

		return current;
	}

	private void updateSplash() {
		// Leaves after 80 calls, or at once while a key is held.
		if (this.screenTicks < 80L && !this.anyKeyHeld) {
			this.screenTicks += 1L;
		} else {
			this.screenTicks = 0L;
			this.alphaLevel = 255;
			this.setScreen(2);
			// Captured here because the title screen reads pixelCount while both images are still
			// loaded.
			this.pixelCount = this.introImage.getWidth() * this.titleImage.getHeight();
			System.gc();
		}
	}

	private void updateTitleFade() {
		if (this.screenTicks < 80L && !this.anyKeyHeld) {
			this.screenTicks += 1L;
		} else {
			this.screenTicks = 0L;
			this.setScreen(3);
			// The title images and the frame buffer are dropped only once the fade screen is left,
			// since that screen still draws them.
			this.titleImage = null;
			this.introImage = null;
			this.frameBuffer = null;
			System.gc();
		}
	}

	private void updateTitlePicture() {
		if (this.screenTicks < 80L && !this.anyKeyHeld) {
			this.screenTicks += 1L;
		} else {
			// Redraw is requested for the span of the sound setup and released before the screen
			// change.
			this.setOverlayShown(true);
			this.screenTicks = 0L;
			this.initialized = false;
			// With sound off every player is muted; otherwise it unmutes and starts track 2 on the
			// menu players.
			if (this.soundOn == 0) {
				this.setMidiMute(true, this.volumeControls);
			} else {
				this.setMidiMute(false, this.volumeControls);
				this.playMidi(2, 0, this.players);
			}
			this.setOverlayShown(false);
			this.setScreen(4);
			this.bgImage = null;
			System.gc();
		}
	}

	private void updateStoryText() {
		// Scrolling down stops when the last page ends at the last row: with 12 rows and 5
		// visible, scrollOffset reaches at most 7.
		if ((this.keyDown || this.altDown) && this.scrollOffset + this.visibleRows < this.totalRows) {
			++this.scrollOffset;
		}

		if ((this.keyUp || this.altUp) && this.scrollOffset > 0) {
			--this.scrollOffset;
		}

		// Either fire key loads the profile resources, stops track 2 and starts track 0 when sound
		// is on, and then moves to screen 6.
		if (this.fireKey || this.fireAlt) {
			this.setOverlayShown(true);
			this.loadProfileRes();
			this.stopMidi(2, this.players);
			if (this.soundOn == 0) {
				this.setMidiMute(true, this.volumeControls);
			} else {
				this.setMidiMute(false, this.volumeControls);
				this.playMidi(0, 0, this.players);
			}

			System.gc();
			int slot;
			// With no profile yet a new one is started: previousRow is left at 0, saveSlot becomes
			// the first of the five profile slots that is empty, or -1 when all are used, and name
			// entry begins on a new slot.
			if (this.profileCount == 0) {
				this.saveSlot = 0;
				this.previousRow = this.saveSlot;
				this.saveSlot = -1;
				this.typedName = "";
				this.pendingChar = "";

				for (slot = 0; slot < 5; slot++) {
					if (this.profileNames[slot] == "") {
						this.saveSlot = slot;
						break;
					}
				}

				this.isNewSlot = true;
				this.enteringName = true;
			}

			this.setOverlayShown(false);
			this.setScreen(6);
			// The message text and both frame images are released only after the screen has
			// switched, and track 2 is closed for good.
			this.message = null;
			this.closeMidi(2, this.players);
			this.frameImages[0] = null;
			this.frameImages[1] = null;
			System.gc();
		}

	}

	private void updateEpilogue() {
		if ((this.keyDown || this.altDown) && this.scrollOffset + this.visibleRows < this.totalRows) {
			++this.scrollOffset;
		}

		if ((this.keyUp || this.altUp) && this.scrollOffset > 0) {
			--this.scrollOffset;
		}

		// Fire starts play: menuIndex and sectionScreen go to 10, selectedOffer and legsLeft go to
		// 0, the port and bar resources are loaded, and the music player rather than the menu
		// players is started.
		if (this.fireKey || this.fireAlt) {
			this.setOverlayShown(true);
			this.menuIndex = 10;
			this.sectionScreen = 10;
			this.selectedOffer = 0;
			this.legsLeft = 0;
			this.loadSpacePortRes();
			this.loadSpaceBarRes();
			this.stopMidi(3, this.players);
			if (this.soundOn != 0) {
				this.setMidiMute(false, this.bgmControls);
				this.playMidi(0, 0, this.musicPlayers);
			} else {
				this.setMidiMute(true, this.bgmControls);
			}

			// initialized is cleared both before and after setScreen(10), so the new screen starts
			// uninitialised whatever setScreen does.
			this.initialized = false;
			System.gc();
			this.setOverlayShown(false);
			this.setScreen(10);
			this.initialized = false;

			for (int arrow = 0; arrow < 2; arrow++) {
				this.epilogueFrameImages[arrow] = null;
			}

			System.gc();
		}
	}

	/**
	 * Sizes a scrolling text list inside the area left by the header, the bottom bar and the side
	 * HUD margins. visibleRows becomes the number of whole lines that fit: a height of 150 with
	 * 12-pixel lines gives 12. The requested line spacing applies only while counting and is reset
	 * to 0 afterwards.
	 */
	private void setupScrollList(String text, int lineSpacing) {
		this.scrollOffset = 0;
		this.scrollLineHeight = 1;
		this.totalRows = 0;
		this.textScrollY = 0;
		this.textBounds[0] = this.textLeftMargin;
		this.textBounds[1] = this.headerHeight;
		this.textBounds[2] = this.screenWidth - this.textRightMargin;
		this.textBounds[3] = this.screenHeight - this.bottomBarHeight;
		this.textAreaHeight = this.textBounds[3] - this.textBounds[1];
		BitmapFont.setFontIndex(0);
		BitmapFont.setLineSpacing(lineSpacing);
		BitmapFont.setTextArea(this.textBounds[0], this.textBounds[1], this.textBounds[2] - this.textBounds[0], this.textAreaHeight);
		this.totalRows = BitmapFont.countWrappedLines(text);
		this.scrollLineHeight = BitmapFont.getLineHeight();
		this.visibleRows = this.textAreaHeight / this.scrollLineHeight;
		BitmapFont.setLineSpacing(0);
	}

	/**
	 * Distances under 10000 earn a flat 20000. Others are rounded to the nearest multiple of 5000
	 * and scaled by 2, so 12000 gives (17000 / 5000) × 10000 = 30000. A multi-stop route adds half
	 * again, making that 45000.
	 */
	private static int rewardForDistance(int distance, boolean multiStop) {
		int reward = 0;
		if (distance < 10000) {
			reward = 20000;
		} else {
			reward = (distance + 5000) / 5000 * 10000;
		}

		if (multiStop) {
			reward += reward / 2;
		}

		return reward;
	}

	// Fills the offer slots with routes that start at the current city
	private void planOffers(int requestedCount) {
		// Runs once per call, so cooldown counts planning rounds down to zero.
		if (this.cooldown > 0)
			this.cooldown--;
		// Offers are made only while no trip is in progress; during a trip count stays 0, and offerCount ends
		// as 0.
		if (this.legsLeft == 0)
			this.offerCount = (byte) requestedCount;
		else
			this.offerCount = 0;
		byte count = 0;
		if (this.offerCount > 0) {
			boolean found = false;
			int city = 0;
			long distance = 0L;
			// Slot 0 takes the story level's route when the story level is below 15 and either
			// the route starts at the current city, or cooldown is 0 and the route does not
			// already end here.
			if (this.storyLevel < 15 && (this.levelRoutes[this.storyLevel][0] == this.currentCity || this.cooldown == 0 && this.levelRoutes[this.storyLevel][this.levelRouteLengths[this.storyLevel] - 1] != this.currentCity)) {
				this.movePointCounts[0] = this.levelRouteLengths[this.storyLevel];

				for (int point = 0; point < this.levelRouteLengths[this.storyLevel]; point++) {
					if (point == 0) {
						// The first point is always replaced by the current city, so the route is
						// drawn from where the player stands.
						this.moveCities[0][point] = this.currentCity;
					} else {
						this.moveCities[0][point] = this.levelRoutes[this.storyLevel][point];
					}

					this.moveXs[0][point] = this.cityX[this.moveCities[0][point]];
					this.moveYs[0][point] = this.cityY[this.moveCities[0][point]];
				}

				this.moveRewards[0] = this.storyRewards[this.storyLevel];
				if (this.storyLevel == 13 && (255 & this.unlockFlags & 1) == 0) {
					this.moveLabels[0] = new StringBuffer().append(this.headerTexts[0]).append(this.storyTexts[this.storyLevel]).toString();
				} else {
					this.moveLabels[0] = this.storyTexts[this.storyLevel];
				}

				// %IN% takes column 2 of the last city and %OUT% column 1 of the next-to-last, so
				// a level route needs at least two points.
				this.moveLabels[0] = replaceAll(this.moveLabels[0], "%IN%", this.cityInfo[this.moveCities[0][this.levelRouteLengths[this.storyLevel] - 1]][2]);
				this.moveLabels[0] = replaceAll(this.moveLabels[0], "%OUT%", this.cityInfo[this.moveCities[0][this.levelRouteLengths[this.storyLevel] - 2]][1]);
				this.moveClientIcons[0] = 0;
				count = 1;
				this.storyOfferIndex = 0;
			}

			// Draws visited cities at random until one differs from the current city and lies
			// within maxOfferDistance; at least one such city must exist or this loop never ends.
			while(!found) {
				city = this.visitedCities[Math.abs(random.nextInt()) % this.visitedCityCount] - 1;
				if (city != this.currentCity && (distance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentCity]) * (this.cityX[city] - this.cityX[this.currentCity])) + (this.cityY[city] - this.cityY[this.currentCity]) * (this.cityY[city] - this.cityY[this.currentCity]))) <= this.maxOfferDistance) {
					found = true;
				}
			}

			// The direct offer has two points, 1 to 5 turns, kind 0 to 5 selecting one of the
			// first six templates, an object 0 to 125 and a client picture of 3 to 6.
			this.movePointCounts[count] = 2;
			this.moveCities[count][0] = this.currentCity;
			this.moveCities[count][1] = city;
			this.moveTurns[count] = Math.abs(random.nextInt()) % 5 + 1;
			this.moveRewards[count] = rewardForDistance((int)distance, false);
			this.moveXs[count][0] = this.cityX[this.currentCity];
			this.moveYs[count][0] = this.cityY[this.currentCity];
			this.moveXs[count][1] = this.cityX[city];
			this.moveYs[count][1] = this.cityY[city];
			this.moveKinds[count] = Math.abs(random.nextInt()) % 6;
			this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
			this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 126);
			this.moveClientIcons[count] = (byte)(Math.abs(random.nextInt()) % 4 + 3);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[city][2]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.currentCity][1]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%ON%", this.cityInfo[city][3]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.objectNames[this.moveObjects[count]]);
			++count;
			// Further offers are added only beyond the first two level indexes, filling slots up
			// to offerCount.
			if (this.storyLevel > 1) {
				int roll = 0;

				for(int slot = count; slot < this.offerCount; ++slot) {
					// With three or fewer visited cities roll stays 0, so every further offer is
					// multi-stop; otherwise a roll of 3 to 9 (seven in ten) gives a direct offer.
					if (this.visitedCityCount > 3) {
						roll = Math.abs(random.nextInt()) % 10;
					}

					// Filling stops early when storyOfferIndex is -1 and fewer than count + 2 cities are
					// active.
					if (this.storyOfferIndex == -1 && (this.visitedCityCount < count + 1 || this.visitedCityCount < count + 2)) {
						break;
					}

					boolean done = false;
					if (roll > 2) {
						while(!done) {
							// With fewer than four cities the destination is the first active city
							// in list order that is neither the current city nor the second point
							// of an earlier slot.
							if (this.visitedCityCount < 4) {
								for(int routeIndex = 0; routeIndex < this.visitedCityCount; ++routeIndex) {
									done = false;
									city = this.visitedCities[routeIndex] - 1;
									if (city != this.currentCity) {
										for(int previous = 0; previous < slot; ++previous) {
											if (city == this.moveCities[previous][1]) {
												done = true;
												break;
											}
										}

										if (!done) {
											this.movePointCounts[count] = 2;
											this.moveCities[count][0] = this.currentCity;
											this.moveCities[count][1] = city;
											this.moveTurns[count] = Math.abs(random.nextInt()) % 5 + 1;
											this.moveRewards[count] = rewardForDistance((int)integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentCity]) * (this.cityX[city] - this.cityX[this.currentCity])) + (this.cityY[city] - this.cityY[this.currentCity]) * (this.cityY[city] - this.cityY[this.currentCity])), false);
											this.moveXs[count][0] = this.cityX[this.currentCity];
											this.moveYs[count][0] = this.cityY[this.currentCity];
											this.moveXs[count][1] = this.cityX[city];
											this.moveYs[count][1] = this.cityY[city];
											done = true;
											break;
										}
									}
								}
							} else {
								// With four or more cities destinations are drawn at random, a
								// repeat clears done to retry, and unlike the first direct offer
								// no distance limit applies.
								city = this.visitedCities[Math.abs(random.nextInt()) % this.visitedCityCount] - 1;
								if (city != this.currentCity) {
									for(int previous = 0; previous < slot; ++previous) {
										if (city == this.moveCities[previous][1]) {
											done = true;
											break;
										}
									}

									if (done) {
										done = false;
									} else {
										this.movePointCounts[count] = 2;
										this.moveCities[count][0] = this.currentCity;
										this.moveCities[count][1] = city;
										this.moveTurns[count] = Math.abs(random.nextInt()) % 5 + 1;
										this.moveRewards[count] = rewardForDistance((int)integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentCity]) * (this.cityX[city] - this.cityX[this.currentCity])) + (this.cityY[city] - this.cityY[this.currentCity]) * (this.cityY[city] - this.cityY[this.currentCity])), false);
										this.moveXs[count][0] = this.cityX[this.currentCity];
										this.moveYs[count][0] = this.cityY[this.currentCity];
										this.moveXs[count][1] = this.cityX[city];
										this.moveYs[count][1] = this.cityY[city];
										done = true;
									}
								}
							}
						}

						this.moveKinds[count] = Math.abs(random.nextInt()) % 6;
						this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
						this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 126);
						this.moveClientIcons[count] = (byte)(Math.abs(random.nextInt()) % 4 + 3);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[city][2]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.currentCity][1]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%ON%", this.cityInfo[city][3]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.objectNames[this.moveObjects[count]]);
					} else {
						// A three-point offer starts at the current city and picks two legs, each
						// differing from the point before it and within maxOfferDistance of it; the
						// second leg may lead back to the start.
						this.movePointCounts[count] = 3;
						this.moveCities[count][0] = this.currentCity;
						this.moveXs[count][0] = this.cityX[this.currentCity];
						this.moveYs[count][0] = this.cityY[this.currentCity];
						long totalDistance = 0L;

						for(int leg = 1; leg < 3; ++leg) {
							done = false;

							while(!done) {
								city = this.visitedCities[Math.abs(random.nextInt()) % this.visitedCityCount] - 1;
								if ((leg != 1 || city != this.moveCities[count][0]) && city != this.moveCities[count][leg - 1]) {
									distance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.moveCities[count][leg - 1]]) * (this.cityX[city] - this.cityX[this.moveCities[count][leg - 1]])) + (this.cityY[city] - this.cityY[this.moveCities[count][leg - 1]]) * (this.cityY[city] - this.cityY[this.moveCities[count][leg - 1]]));
									if (distance <= this.maxOfferDistance) {
										this.moveCities[count][leg] = city;
										this.moveXs[count][leg] = this.cityX[city];
										this.moveYs[count][leg] = this.cityY[city];
										totalDistance += distance;
										done = true;
									}
								}
							}
						}

						// The summed leg distance is priced with the multi-stop surcharge.
						this.moveRewards[count] = rewardForDistance((int)totalDistance, true);
						// Kinds 6 to 11 use the last six templates; 9 to 11 carry one of 15 cargo
						// names with client picture 2, while 6 to 8 have no object (-1) and client picture 1.
						this.moveKinds[count] = Math.abs(random.nextInt()) % 6 + 6;
						this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
						if (this.moveKinds[count] >= 9) {
							this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 15);
							this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.cargoNames[this.moveObjects[count]]);
							this.moveClientIcons[count] = 2;
						} else {
							this.moveObjects[count] = -1;
							this.moveClientIcons[count] = 1;
						}

						// %IN% names the final city by column 2, while %OUT% and %FROM% name the
						// middle city by columns 1 and 2.
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[this.moveCities[count][2]][2]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.moveCities[count][1]][1]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%FROM%", this.cityInfo[this.moveCities[count][1]][2]);
					}

					++count;
				}
			}
		}

		// Overwrites the request with the count actually filled, which may be lower when filling
		// stopped early.
		this.offerCount = count;
	}

    /*
     * Per-frame input handlers for five menu screens, plus the route-cost routine they use to set
     * travel budgets. Every handler reads shared boolean key flags, clears the one-shot flags it
     * acts on, and keeps its selection inside a fixed range. The menu index cycles from 10 to 15
     * and is committed with the cancel flag: 15 loads the profile resources and switches to screen
     * 6, while 10–14 load that screen's resources, switch to it and free the current screen's
     * resources. In the four shop screens, purchases are paid from budget and, except for shipFuel
     * itself, must leave enough budget to buy the shipFuel the next trip still needs. Firing on the
     * bar screen builds a start/end path, prices it with computeRouteCost, resets per-run state,
     * moves the camera and switches to screen 7.
     */

    
    /**
     * Handles the screen whose own menu index is 10: choosing an offer, scrolling, starting a run
     * and leaving for another menu screen. When nothing is pressed, the only effect of a call is
     * the held-scroll adjustments.
     */
    private void updateSpaceBar()
    {
        // While a message is shown, every input except fire is ignored, and fire only closes it;
        // the early return keeps that press from also starting a run in the same frame.
        if (messageShown)
        {
            if (fireKey || fireAlt)
            {
                clearKeyStates();
                messageShown = false;
            }
            return;
        }

        // Left and right step selectedOffer only while legsLeft is 0, within 0 to offerCount - 1.
        // These flags are cleared, so one press moves one step. The scroll flags below are never
        // cleared here, so scrolling repeats every frame while they stay set.
        if ((keyLeft || altLeft) && legsLeft == 0)
        {
            if (selectedOffer > 0)
            {
                selectedOffer--;
                initialized = false;
            }
            keyLeft = false;
            altLeft = false;
        }
        if ((keyRight || altRight) && legsLeft == 0)
        {
            if (selectedOffer < offerCount - 1)
            {
                selectedOffer++;
                initialized = false;
            }
            keyRight = false;
            altRight = false;
        }

        // scrollOffset stops where scrollOffset + visibleRows reaches totalRows; for example, with
        // visibleRows 5 and totalRows 12 the largest offset is 7.
        if ((keyDown || altDown) && scrollOffset + visibleRows < totalRows)
        {
            scrollOffset++;
        }

        if ((keyUp || altUp) && scrollOffset > 0)
        {
            scrollOffset--;
        }

        // pathPointCount = 2 limits computeRouteCost to the single leg from point 0 to point 1.
        if (fireKey || fireAlt)
        {
            setOverlayShown(true);
            markerTimer = 5;
            markerFrame = 0;
            pathPointCount = 2;

            // With no trip in progress this takes the first two route points of the selected offer.
            // Otherwise it takes the checkpoint pair at completedCount and completedCount + 1, so
            // completedCount must stay at most 1 for the three-entry checkpoint arrays.
            if (legsLeft == 0)
            {
                pathX[0] = moveXs[selectedOffer][0];
                pathY[0] = moveYs[selectedOffer][0];
                pathX[1] = moveXs[selectedOffer][1];
                pathY[1] = moveYs[selectedOffer][1];
                completedCount = 0;
            } else
            {
                pathX[0] = checkpointX[completedCount];
                pathY[0] = checkpointY[completedCount];
                pathX[1] = checkpointX[completedCount + 1];
                pathY[1] = checkpointY[completedCount + 1];
            }

            // Budget rules: one leg left, or no trip with fewer than 3 route points, prices just
            // the first leg. No trip with 3 or more points also adds every later leg into
            // laterLegsFuelCost, and tripFuelLeft gets the total while legFuelCost keeps only the
            // first leg. Any other legsLeft value leaves both budgets at 0.
            laterLegsFuelCost = 0;
            tripFuelLeft = 0;
            if ((legsLeft == 0 && movePointCounts[selectedOffer] < 3) || legsLeft == 1)
            {
                tripFuelLeft = legFuelCost = computeRouteCost();
            } else
            {
                laterLegsFuelCost = 0;
                if (legsLeft == 0)
                {
                    tripFuelLeft = legFuelCost = computeRouteCost();
                    // With movePointCounts 4, i runs 1 and 2, pricing legs 1→2 and 2→3, so together
                    // with leg 0→1 the whole four-point route is covered. The loop overwrites
                    // pathX/pathY[0..1], which is why they are set again afterwards.
                    for (int i = 1; i < movePointCounts[selectedOffer] - 1; i++)
                    {
                        pathX[0] = moveXs[selectedOffer][i];
                        pathY[0] = moveYs[selectedOffer][i];
                        pathX[1] = moveXs[selectedOffer][i + 1];
                        pathY[1] = moveYs[selectedOffer][i + 1];
                        laterLegsFuelCost += computeRouteCost();
                    }
                    tripFuelLeft += laterLegsFuelCost;
                }
            }

            // Restores the first-leg endpoints that the multi-leg pricing loop replaced.
            if (legsLeft == 0)
            {
                pathX[0] = moveXs[selectedOffer][0];
                pathY[0] = moveYs[selectedOffer][0];
                pathX[1] = moveXs[selectedOffer][1];
                pathY[1] = moveYs[selectedOffer][1];
                completedCount = 0;
            } else
            {
                pathX[0] = checkpointX[completedCount];
                pathY[0] = checkpointY[completedCount];
                pathX[1] = checkpointX[completedCount + 1];
                pathY[1] = checkpointY[completedCount + 1];
            }

            // Resets per-run counters and flags before the new screen starts, so nothing carries
            // over from a previous run.
            pendingTool = 1;
            mapTool = 1;
            pathPointCount = 2;
            selectedPathPoint = -1;
            pointGrabbed = false;
            shipFlying = false;
            landed = true;
            stopScreenShown = false;
            hitTypeMask = 0;
            for (int i = 0; i < 3; i++)
            {
                groupEnemyCaps[i] = 0;
                groupTopTypes[i] = 0;
                groupAlive[i] = 0;
            }

            // Move the camera so that the start point is in view
            if (pathX[0] > cameraX + 20000)
            {
                // A start point more than 20000 right of the camera is placed 16000 into the view;
                // for example, pathX[0] 30000 with cameraX 0 gives cameraX 14000. cameraX is
                // clamped to 20000 on the right and to 0 on the left, after a 4000 margin when the
                // point lies left of the view.
                cameraX = pathX[0] - 16000;
                if (cameraX > 20000)
                    cameraX = 20000;
            } else if (pathX[0] < cameraX)
            {
                cameraX = pathX[0] - 4000;
                if (cameraX < 0)
                    cameraX = 0;
            }
            if (pathY[0] > cameraY + worldHeight)
            {
                // Vertically the view spans worldHeight; a point below it ends up 80% down the
                // view, and a point above it 20% down. With worldHeight 30000, pathY[0] 40000 and
                // cameraY 0, cameraY becomes 40000 - 24000 = 16000. The result is clamped to
                // 0..worldHeight.
                cameraY = pathY[0] - worldHeight * 8 / 10;
                if (cameraY > worldHeight)
                    cameraY = worldHeight;
            } else if (pathY[0] < cameraY)
            {
                cameraY = pathY[0] - worldHeight * 2 / 10;
                if (cameraY < 0)
                    cameraY = 0;
            }

            // The run's audio uses tripPlayers and tripVolumes. The profile screen uses players
            // and volumeControls, and track 0 of musicPlayers is stopped before either starts.
            // soundOn 0 mutes instead of playing.
            initSpaceMap();
            stopMidi(0, musicPlayers);
            if (soundOn != 0)
            {
                setMidiMute(false, tripVolumes);
                playMidi(0, 0, tripPlayers);
            } else
            {
                setMidiMute(true, tripVolumes);
            }
            System.gc();
            setOverlayShown(false);
            setScreen(7);
            clearSpaceBarRes();
            clearSpacePortRes();
        }

        // Each clear press advances menuIndex by one and wraps 15 back to 10, so the index only
        // ever cycles 10..15.
        if (leftSoftKey)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            leftSoftKey = false;
            anyKeyHeld = false;
        }

        // Cancel is ignored while menuIndex still names this screen (10). The cancel flag is not
        // cleared here.
        if (rightSoftKey && menuIndex != 10)
        {
            if (menuIndex == 15)
            {
                setOverlayShown(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMidiMute(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMidiMute(true, volumeControls);
                }
                System.gc();
                setOverlayShown(false);
                setScreen(6);
                clearSpaceBarRes();
                clearSpacePortRes();
                return;
            }
            setOverlayShown(true);
            initialized = false;
            // sectionScreen keeps the committed index; the switch loads resources for the target
            // screen before the screen changes, and this screen's resources are freed afterwards.
            sectionScreen = menuIndex;
            switch (sectionScreen)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setOverlayShown(false);
            // The section screen is the menu index, so committing menuIndex 12 switches to
            // screen 12.
            setScreen(sectionScreen);
            clearSpaceBarRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 11. stockIndex chooses one of three stocks (shipEnergy,
     * shieldEnergy, shipFuel), and purchaseAmount is the pending amount to buy at unitPrices[stockIndex]
     * per unit.
     */
    private void updateRepairDock()
    {
        int fuelReserve;
        if (messageShown)
        {
            if (fireKey || fireAlt)
            {
                messageShown = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (stockIndex > 0)
            {
                stockIndex--;
                purchaseAmount = 0;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (keyRight || altRight)
        {
            if (stockIndex < 2)
            {
                stockIndex++;
                purchaseAmount = 0;
            }
            keyRight = false;
            altRight = false;
        }

        // Up raises the pending amount by one purchaseSteps step, capped so the stock does not pass its
        // limit: 200 for shipEnergy, shieldCapacities[0][shieldLevels[0]] for shieldEnergy,
        // tankCapacities[tankTier] for shipFuel. Example: step 10, shipEnergy 195, purchaseAmount 0
        // gives 205 > 200, so purchaseAmount becomes 5.
        if (keyUp || altUp)
        {
            switch (stockIndex)
            {
                case 0:
                    if (shipEnergy + purchaseSteps[stockIndex] + purchaseAmount > 200)
                    {
                        purchaseAmount = 200 - shipEnergy;
                        break;
                    }
                    purchaseAmount = purchaseAmount + purchaseSteps[stockIndex];
                    break;
                case 1:
                    if (shieldEnergy + purchaseSteps[stockIndex] + purchaseAmount > shieldCapacities[0][shieldLevels[0]])
                    {
                        purchaseAmount = shieldCapacities[0][shieldLevels[0]] - shieldEnergy;
                        break;
                    }
                    purchaseAmount = purchaseAmount + purchaseSteps[stockIndex];
                    break;
                case 2:
                    if (shipFuel + purchaseSteps[stockIndex] + purchaseAmount > tankCapacities[tankTier])
                    {
                        purchaseAmount = tankCapacities[tankTier] - shipFuel;
                        break;
                    }
                    purchaseAmount = purchaseAmount + purchaseSteps[stockIndex];
                    break;
                default:
                    break;
            }
            // The amount is then cut to what the budget can pay. Continuing the example with
            // unitPrices[0] 3 and budget 12: 5 * 3 = 15 > 12, so purchaseAmount becomes 12 / 3 = 4. If
            // not even one unit is affordable, it becomes 0.
            if (purchaseAmount * unitPrices[stockIndex] > budget)
                if (budget / unitPrices[stockIndex] > 0)
                {
                    purchaseAmount = budget / unitPrices[stockIndex];
                } else
                {
                    purchaseAmount = 0;
                }
        }

        // Down first removes any remainder, snapping back to a multiple of the step, and otherwise
        // takes a whole step, never going below 0. With step 10, 25 becomes 20, then 10, then 0.
        if (keyDown || altDown)
        {
            int k;
            if (purchaseAmount % purchaseSteps[stockIndex] != 0)
            {
                k = purchaseAmount % purchaseSteps[stockIndex];
            } else
            {
                k = purchaseSteps[stockIndex];
            }
            if (purchaseAmount - k < 0)
            {
                purchaseAmount = 0;
            } else
            {
                purchaseAmount -= k;
            }
        }

        if (fireKey || fireAlt)
        {
            if (purchaseAmount > 0)
            {
                boolean reserveOk = false;
                // The shipFuel reserve is costLimit with no trip in progress and laterLegsFuelCost
                // otherwise.
                if (legsLeft == 0)
                    fuelReserve = costLimit;
                else
                    fuelReserve = laterLegsFuelCost;
                // A purchase passes the reserve check if shipFuel already exceeds the reserve, if the
                // item is shipFuel itself, or if the budget left afterwards still exceeds the price of
                // the missing shipFuel. Example: reserve 100, shipFuel 60, unitPrices[2] 2 needs more
                // than 80 left, so budget 150 and a cost of 60 (90 left) passes.
                if (fuelReserve < shipFuel)
                    reserveOk = true;
                else if (stockIndex == 2)
                    reserveOk = true;
                else if (budget - purchaseAmount * unitPrices[stockIndex] > unitPrices[2] * (fuelReserve - shipFuel))
                    reserveOk = true;

                // A failed reserve check shows messages[1]; passing the reserve but lacking the
                // budget shows messages[2]. A refused amount stays pending.
                if (reserveOk && budget >= purchaseAmount * unitPrices[stockIndex])
                {
                    budget -= purchaseAmount * unitPrices[stockIndex];
                    switch (stockIndex)
                    {
                        case 0:
                            shipEnergy = shipEnergy + purchaseAmount;
                            break;
                        case 1:
                            shieldEnergy += purchaseAmount;
                            break;
                        case 2:
                            shipFuel += purchaseAmount;
                            break;
                        default:
                            break;
                    }
                    // The pending amount is cleared only after a successful purchase.
                    purchaseAmount = 0;

                } else if (!reserveOk)
                    showMessage(messages[1]);
                else
                    showMessage(messages[2]);
            }
            fireKey = false;
            fireAlt = false;
        }

        if (leftSoftKey)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            leftSoftKey = false;
            anyKeyHeld = false;
        }

        // Same menu commit as the other screens, for menu index 11. Committing index 10 with no
        // trip in progress also resets the offer choice to 0, unlike on the bar screen itself.
        if (rightSoftKey && menuIndex != 11)
        {
            if (menuIndex == 15)
            {
                setOverlayShown(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMidiMute(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMidiMute(true, volumeControls);
                }
                System.gc();
                setOverlayShown(false);
                setScreen(6);
                clearSpaceRepRes();
                clearSpacePortRes();
            } else
            {
                setOverlayShown(true);
                initialized = false;
                sectionScreen = menuIndex;
                if (menuIndex == 10 && legsLeft == 0)
                    selectedOffer = 0;
                switch (sectionScreen)
                {
                    case 10:
                        loadSpaceBarRes();
                        break;
                    case 11:
                        loadSpaceRepRes();
                        break;
                    case 12:
                        loadSpaceMilRes();
                        break;
                    case 13:
                        loadSpaceShipRes();
                        break;
                    case 14:
                        loadSpaceInfoRes();
                        break;
                    default:
                        break;
                }
                System.gc();
                setOverlayShown(false);
                setScreen(sectionScreen);
                clearSpaceRepRes();
            }
            return;
        }
    }

    /**
     * Handles the screen with menu index 12. weaponIndex picks one of five entries (0..4), each
     * upgraded through tiers held in weaponLevels up to 3. The next tier's price is
     * weaponPrices[weaponIndex][tier + 1].
     */
    private void updateMilitaryBase()
    {
        int fuelReserve;
        if (messageShown)
        {
            if (fireKey || fireAlt)
            {
                messageShown = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (weaponIndex > 0)
            {
                weaponIndex--;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (keyRight || altRight)
        {
            if (weaponIndex < 4)
            {
                weaponIndex++;
            }
            keyRight = false;
            altRight = false;
        }

        if (fireKey || fireAlt)
        {
            boolean reserveOk = false;
            if (legsLeft == 0)
                fuelReserve = costLimit;
            else
                fuelReserve = laterLegsFuelCost;
            // The tier test comes before the price lookup, so weaponPrices is never read past index
            // 3. Unlike the stock screen, no item is exempt from the shipFuel reserve rule.
            if (fuelReserve < shipFuel)
                reserveOk = true;
            else if (weaponLevels[weaponIndex] < 3
                && budget - weaponPrices[weaponIndex][weaponLevels[weaponIndex] + 1] > unitPrices[2] * (fuelReserve - shipFuel))
            {
                reserveOk = true;
            }

            if (reserveOk && weaponLevels[weaponIndex] < 3
                && budget >= weaponPrices[weaponIndex][weaponLevels[weaponIndex] + 1])
            {
                // A negative tier counts as not owned, so the first purchase of that entry
                // increments weaponsBought.
                if (weaponLevels[weaponIndex] < 0)
                    weaponsBought++;
                // The tier is raised before the price is read, so weaponPrices at the new tier is
                // the same tier + 1 price that was checked above.
                weaponLevels[weaponIndex]++;
                budget -= weaponPrices[weaponIndex][weaponLevels[weaponIndex]];
                // The first weapon bought becomes currentWeapon; later purchases leave it, and in
                // battle the weapon switch changes it.
                if (currentWeapon == -1)
                    currentWeapon = weaponIndex;
            } else if (weaponLevels[weaponIndex] >= 3)
                showMessage(messages[3]);
            else if (!reserveOk)
                showMessage(messages[1]);
            else
                showMessage(messages[2]);
            fireKey = false;
            fireAlt = false;
        }

        if (leftSoftKey)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            leftSoftKey = false;
            anyKeyHeld = false;
        }

        if (rightSoftKey && menuIndex != 12)
        {
            if (menuIndex == 15)
            {
                setOverlayShown(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMidiMute(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMidiMute(true, volumeControls);
                }
                System.gc();
                setOverlayShown(false);
                setScreen(6);
                clearSpaceMilRes();
                clearSpacePortRes();
                return;
            }
            setOverlayShown(true);
            initialized = false;
            sectionScreen = menuIndex;
            if (menuIndex == 10 && legsLeft == 0)
                selectedOffer = 0;
            switch (sectionScreen)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setOverlayShown(false);
            setScreen(sectionScreen);
            clearSpaceMilRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 13. shopItem 0..2 selects engineTier, tankTier or
     * shieldTier, each a tier from 0 to 3. Tier prices come from enginePrices, tankPrices and
     * shieldPrices[0].
     */
    private void updateShipShop()
    {
        int fuelReserve;
        if (messageShown)
        {
            if (fireKey || fireAlt)
            {
                messageShown = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (shopItem > 0)
            {
                shopItem--;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (keyRight || altRight)
        {
            if (shopItem < 2)
            {
                shopItem++;
            }
            keyRight = false;
            altRight = false;
        }

        if (fireKey || fireAlt)
        {
            boolean reserveOk = false;
            if (legsLeft == 0)
                fuelReserve = costLimit;
            else
                fuelReserve = laterLegsFuelCost;
            // reserveOk may already be true because shipFuel exceeds the reserve; each case may also
            // set it when the budget left after paying still covers the missing shipFuel.
            if (fuelReserve < shipFuel)
                reserveOk = true;
            switch (shopItem)
            {
                case 0:
                    if (engineTier < 3)
                    {
                        // engineTier indexes speedTable and fuelRates in computeRouteCost, so
                        // raising it changes every route cost computed later.
                        byte tier = (byte) (engineTier + 1);
                        if (tier < 4 && budget - enginePrices[tier] > unitPrices[2] * (fuelReserve - shipFuel))
                            reserveOk = true;
                        if (reserveOk && budget >= enginePrices[tier])
                        {
                            budget -= enginePrices[tier];
                            engineTier = tier;
                        } else if (!reserveOk)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                case 1:
                    if (tankTier < 3)
                    {
                        // tankTier indexes tankCapacities, the shipFuel cap used on the stock screen.
                        byte tier = (byte) (tankTier + 1);
                        if (tier < 4 && budget - tankPrices[tier] > unitPrices[2] * (fuelReserve - shipFuel))
                            reserveOk = true;
                        if (reserveOk && budget >= tankPrices[tier])
                        {
                            budget -= tankPrices[tier];
                            tankTier = tier;
                        } else if (!reserveOk)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                case 2:
                    if (shieldTier < 3)
                    {
                        byte tier = (byte) (shieldTier + 1);
                        if (tier <= 3 && budget - shieldPrices[0][tier] > unitPrices[2] * (fuelReserve - shipFuel))
                            reserveOk = true;
                        if (reserveOk && budget >= shieldPrices[0][tier])
                        {
                            budget -= shieldPrices[0][tier];
                            shieldTier = tier;
                            // shieldTier is copied into shieldLevels[0], which picks the
                            // shieldCapacities column that caps shieldEnergy on the stock screen.
                            shieldLevels[0] = shieldTier;
                        } else if (!reserveOk)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                default:
                    break;
            }
            fireKey = false;
            fireAlt = false;
        }

        if (leftSoftKey)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            leftSoftKey = false;
            anyKeyHeld = false;
        }

        if (rightSoftKey && menuIndex != 13)
        {
            if (menuIndex == 15)
            {
                setOverlayShown(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMidiMute(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMidiMute(true, volumeControls);
                }
                System.gc();
                setOverlayShown(false);
                setScreen(6);
                clearSpaceShipRes();
                clearSpacePortRes();
                return;
            }
            setOverlayShown(true);
            initialized = false;
            sectionScreen = menuIndex;
            if (menuIndex == 10 && legsLeft == 0)
                selectedOffer = 0;
            switch (sectionScreen)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setOverlayShown(false);
            setScreen(sectionScreen);
            clearSpaceShipRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 14: scrolling plus the shared menu commit. It has no message
     * gate, and there is nothing to buy.
     */
    private void updateInfoCentre()
    {
        // Same limit as the bar screen: scrollOffset + visibleRows may not pass totalRows.
        if (keyDown || altDown)
        {
            if (scrollOffset + visibleRows < totalRows)
            {
                scrollOffset++;
            }
        }
        if ((keyUp || altUp) && scrollOffset > 0)
        {
            scrollOffset--;
        }

        if (leftSoftKey)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            leftSoftKey = false;
            anyKeyHeld = false;
        }

        if (rightSoftKey && menuIndex != 14)
        {
            if (menuIndex == 15)
            {
                setOverlayShown(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMidiMute(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMidiMute(true, volumeControls);
                }
                System.gc();
                setOverlayShown(false);
                setScreen(6);
                clearSpaceInfoRes();
                clearSpacePortRes();
                return;
            }
            setOverlayShown(true);
            initialized = false;
            sectionScreen = menuIndex;
            if (menuIndex == 10 && legsLeft == 0)
                selectedOffer = 0;
            switch (sectionScreen)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setOverlayShown(false);
            setScreen(sectionScreen);
            clearSpaceInfoRes();
        }
    }

    // Cost of travelling along the path points: whole steps of the current
    // tier's length, plus the remaining distance of each segment.
    private int computeRouteCost()
    {
        // Step components are long so that squared distances times the squared speed are
        // multiplied in 64-bit arithmetic.
        long stepX;
        long stepY;
        int curX;
        int curY;
        long dxTotal;
        long dyTotal;
        long dxSq;
        long dySq;
        int segCost;
        int totalCost;
        totalCost = 0;

        curX = pathX[0];
        curY = pathY[0];
        segCost = 0;
        // Segments are taken from consecutive points, from 0 up to pathPointCount - 1. Each segment
        // is priced separately, and the running position is reset to its endpoint afterwards so
        // rounding does not carry over.
        for (int i = 1; i < pathPointCount; i++)
        {
            dxTotal = pathX[i] - pathX[i - 1];
            dyTotal = pathY[i] - pathY[i - 1];
            dxSq = dxTotal * dxTotal;
            dySq = dyTotal * dyTotal;
            // A segment with no length costs nothing.
            if (dxSq + dySq == 0L)
                continue;
            // The step is split along the segment's direction so its length is about
            // speedTable[engineTier]. Example: dx 300, dy 400, speed 50 gives stepX
            // √(90000·2500/250000) = 30 and stepY 40, a step of length 50.
            stepX = integerSqrt(dxSq * speedTable[engineTier] * speedTable[engineTier] / (dxSq + dySq));
            stepY = integerSqrt(dySq * speedTable[engineTier] * speedTable[engineTier] / (dxSq + dySq));
            int prevX = curX;
            int prevY = curY;
            // Stepping continues until the position passes the endpoint on some moving axis; an
            // axis with zero delta never stops the loop. prevX/prevY keep the last position that
            // had not passed.
            while ((dxTotal <= 0L || curX <= pathX[i]) && (dxTotal >= 0L || curX >= pathX[i])
                    && (dyTotal <= 0L || curY <= pathY[i]) && (dyTotal >= 0L || curY >= pathY[i]))
            {
                prevX = curX;
                prevY = curY;
                curX = (int) (curX + (dxTotal > 0
                        ? stepX
                        : -stepX));
                curY = (int) (curY + (dyTotal > 0
                        ? stepY
                        : -stepY));
                // Each full step costs speed × accel / 100.
                segCost += speedTable[engineTier] * fuelRates[engineTier] / 100;
            }
            // The loop always takes one step too many, so one step's cost is removed and the
            // remaining straight distance from the last position is added at accel / 100 per unit.
            // Example: length 520, speed 50, accel 100 takes 11 steps (550), leaves prev at 500,
            // and costs 550 - 50 + 20 = 520.
            segCost = segCost - speedTable[engineTier] * fuelRates[engineTier] / 100
                    + (int) integerSqrt(
                            (pathX[i] - prevX) * (pathX[i] - prevX) + (pathY[i] - prevY) * (pathY[i] - prevY))
                            * fuelRates[engineTier] / 100;
            totalCost += segCost;
            segCost = 0;
            curX = pathX[i];
            curY = pathY[i];
        }

        return totalCost;
    }
    /**
     * Active route tool. 1 scrolls the map and launches the ship, 2 inserts a point, 3 moves a
     * point and 4 deletes one. pendingTool 5 leaves the screen instead of becoming a tool, and only
     * does so when landed is set.
     */
    private int mapTool;
    /**
     * Selected menu option: 0 starts the battle, 1 bribes and 2 flies around, as the cases in
     * updateEncounter label them. Only updateEncounter cycles it.
     */
    /**
     * Selects which of the three menu items and labels the encounter screen shows. Both
     * beforeBattleImages[encounterChoice] and attackActionLabels[encounterChoice] are read, so it
     * must stay within 0..2.
     */
    private int encounterChoice;
    private boolean pointGrabbed;
    private boolean shipFlying;
    private boolean landed;
    /**
     * Bit flags read by the encounter screen: bit 1, bit 2 and bit 4 each enable one listed row. For
     * example, a value of 5 shows the first and third rows only.
     */
    private int hitTypeMask;
    private int armyCount = 0;
    private int startCost = 70;
    /**
     * Owned level, 0 to 3, of the shop's first item.
     */
    private byte engineTier;
    /**
     * Which shop item is shown, 0 to 2; it also indexes armorSchemesImages.
     */
    private int shopItem;
    /**
     * Selected stock (0 shipEnergy, 1 shieldEnergy, 2 shipFuel) on the stock screen.
     */
    private int stockIndex;
    /**
     * Index of the start of the leg in progress; the segment ending at completedCount + 1 is not
     * drawn.
     */
    private int completedCount;
    /**
     * Checkpoint route used while a trip is in progress; pairs completedCount and completedCount +
     * 1 form a leg.
     */
    private int checkpointX[] = new int[3];
    private int checkpointY[] = new int[3];
    private int costLimit;
    private boolean stopScreenShown;
    /**
     * Money spent by all three purchase screens; it is only reduced after the affordability checks
     * pass.
     */
    private int budget;

    /**
     * Input flags read by the handlers. Direction, fire, clear and other one-shot flags are
     * cleared after use; the up/down scroll flags and cancel are not cleared here.
     */
    /**
     * Key flags. updateSpaceMap clears the edge-triggered ones after acting, so a held key acts once.
     * The direction flags in tool 1 are left set, so scrolling repeats every frame the key stays
     * down.
     */
    /**
     * Key flags read by updateBattle. keyLeft, keyRight, keyUp and keyDown move the ship
     * left, right, up and down, and the alt and diagonal flags act as alternates. The fire, clear
     * and cancel flags drive weapon switching and the menus.
     */
    private boolean keyLeft = false;
    private boolean keyRight = false;

    /**
     * One-shot key flags. updateEncounter acts on them and then clears them, so each press is handled
     * once.
     */
    private boolean leftSoftKey = false;
    private boolean rightSoftKey = false;
    private boolean altLeft = false;
    private boolean altRight = false;
    /**
     * Tier per weapon, at most 3; a negative value counts as not owned.
     */
    /**
     * Five slots are searched, and an entry greater than -1 counts as available.
     */
    /**
     * Level of each of the five weapons; -1 or below means the weapon is not owned. The level
     * indexes weaponDamage for the value passed with each shot of that weapon.
     */
	/**
	 * -1 means the weapon is absent; otherwise the level must fit in two bits (0 to 3) to survive
	 * the record packing.
	 */
    /**
     * Level per weapon; drawWeaponScreen treats 3 as the top level.
     */
    private byte weaponLevels[];
    /**
     * Entry 0 mirrors shieldTier and selects the shieldEnergy cap.
     */
    /**
     * Entry 0 is the owned level, 0 to 3, of the shop's third item.
     */
    private byte shieldLevels[];
    private int groupAlive[] = new int[3];

    /*
     * Runs one frame of a space-trading game's logic, driven by key flags that updateSpaceMap consumes
     * and clears. updateSpaceMap is a priority chain with early returns. The overlay blocks everything.
     * Next comes the pause menu (pauseMenuOpen), then the end-of-trip screen (stopScreenShown), then
     * the ship moving along the planned route (shipFlying) with random enemy hits. Last comes route
     * editing, whose tool is picked by mapTool. The route lives in pathX/pathY with pathPointCount
     * points, and the camera statics follow whatever point or ship is in focus. Screen changes
     * always go through setOverlayShown(true), resource and music swaps,
     * setOverlayShown(false) and then setScreen.
     */
    /**
     * All game state lives in instance fields and statics; updateSpaceMap is the space map's per-frame
     * logic, and it hands off to other screens by number through setScreen after swapping the loaded
     * resources and music players.
     */
    /**
     * When true, the encounter screen is left black apart from the optional overlay image.
     */
    private boolean hideStats;
    private int hitImmunityFrames = 10;
    /**
     * Number of moving frames left during which no hit rolls happen. A hit sets it to
     * hitImmunityFrames, and each moving frame decrements it.
     */
    private int hitImmunity;
    private int blinkInterval = 4;
    private boolean blinkOn;
    /**
     * mapShipX and mapShipY are the ship's current x and y while shipFlying is set.
     */
    /**
     * The ship's world X on the map, with mapShipY as its Y.
     */
    private int mapShipX;
    private int mapShipY;
    private int segmentStart;
    private int segmentEnd;
    private int fuelUsed;
    /**
     * Gates menu option 1; flyAroundAvailable gates option 2. Cycling skips an option whose flag is
     * false, and selecting it does nothing.
     */
    /**
     * Chooses between showing bribeCost and a fixed caption in the first framed box of the encounter
     * screen.
     */
    private boolean bribeAvailable = false;
    /**
     * Chooses between showing flyAroundCost and a fixed caption in the second framed box of the
     * encounter screen.
     */
    private boolean flyAroundAvailable = false;
    /**
     * Number of valid entries in checkpointX/checkpointY, used when legsLeft is not 0.
     */
    private int pointCount;
    private int[] tripCities = new int[3];
    private int earned;
    private boolean gameComplete = false;
    private boolean tripEndPending;
    private boolean stopSetupPending;
    private boolean diagUpLeft = false;
    private boolean diagUpRight = false;
    private boolean diagDownLeft = false;
    private boolean diagDownRight = false;
    private int enemyExplosionTypeCount;

    /**
     * Each branch that opens a screen or dialog returns at once, so one call handles only one of:
     * overlay, pause menu, trip end, and flight or editing.
     */
    private void updateSpaceMap() {
        if (showOverlay) {
            return;
        }
        if (pauseMenuOpen) {
            // While a message is shown, the only input read is fire, which clears it. While dialogOpen
            // is set, only the soft keys act.
            if (dialogOpen || messageShown) {
                if (!messageShown) {
                    // confirmation dialog shown from the pause menu
                    if (leftSoftKey) {
                        // menuCursor 1 is the confirming choice. It abandons the trip by resetting
                        // selectedOffer and legsLeft, switches to the port resources and music,
                        // and goes to screen 10. Any other cursor value just closes the dialog.
                        if (menuCursor == 1) {
                            setOverlayShown(true);
                            sectionScreen = 10;
                            menuIndex = 10;
                            selectedOffer = 0;
                            legsLeft = 0;
                            loadSpacePortRes();
                            initialized = false;
                            stopMidi(0, tripPlayers);
                            // The sound flag decides between starting the port music and muting
                            // its volume controls; the players are still switched either way.
                            if (soundOn != 0) {
                                setMidiMute(false, bgmControls);
                                playMidi(0, 0, musicPlayers);
                            } else {
                                setMidiMute(true, bgmControls);
                            }
                            loadSpaceBarRes();
                            System.gc();
                            onStoryTrip = false;
                            setOverlayShown(false);
                            pauseMenuOpen = false;
                            dialogOpen = false;
                            setScreen(10);
                            releaseSpaceMap();
                        }
                        pauseMenuOpen = false;
                        dialogOpen = false;
                    }
                    if (rightSoftKey) {
                        pauseMenuOpen = false;
                        dialogOpen = false;
                        clearKeyStates();
                    }
                } else if (fireKey || fireAlt) {
                    messageShown = false;
                    fireKey = false;
                    fireAlt = false;
                }
                return;
            }
            // Up and down move the pause cursor within menuItems and clear the flags, so one press
            // moves exactly one line.
            if ((keyUp || altUp) && menuCursor > 0) {
                menuCursor--;
                keyUp = false;
                altUp = false;
            }
            if ((keyDown || altDown) && menuCursor < menuItems.length - 1) {
                menuCursor++;
                keyDown = false;
                altDown = false;
            }
            if (fireKey || fireAlt) {
                switch (menuCursor) {
                    case 0: {
                        pauseMenuOpen = false;
                        break;
                    }
                    case 1: {
                        // The option is refused when shipFuel does not exceed costLimit and budget, at
                        // the unitPrices[2] rate, cannot cover the shortfall. For example, with
                        // shipFuel 500, costLimit 800 and rate 10, a budget of 3000 or less shows
                        // messages[6].
                        if (shipFuel <= costLimit && budget <= unitPrices[2] * (costLimit - shipFuel)) {
                            showMessage(messages[6]);
                            break;
                        }
                        showDialog(messages[5], "Да", "Нет");
                        break;
                    }
                    case 2: {
                        // Toggles between 0 and 1 and saves the value at once to record 6, so the
                        // setting survives a restart.
                        soundOn = (byte)(soundOn == 0 ? 1 : 0);
                        recordStore.writeRecord(6, new byte[]{soundOn});
                        if (soundOn == 0) {
                            setMidiMute(true, tripVolumes);
                            pauseMidi(0, tripPlayers);
                        } else {
                            setMidiMute(false, tripVolumes);
                            playMidi(0, 0, tripPlayers);
                        }
                        pauseMenuOpen = false;
                        break;
                    }
                    case 3: {
                        setOverlayShown(true);
                        sectionScreen = 10;
                        menuIndex = 10;
                        selectedOffer = 0;
                        legsLeft = 0;
                        initialized = false;
                        loadProfileRes();
                        stopMidi(0, tripPlayers);
                        if (soundOn != 0) {
                            setMidiMute(false, volumeControls);
                            playMidi(0, 0, players);
                        } else {
                            setMidiMute(true, volumeControls);
                        }
                        System.gc();
                        setOverlayShown(false);
                        setScreen(6);
                        releaseSpaceMap();
                        pauseMenuOpen = false;
                        break;
                    }
                    default:
                        break;
                }
                fireKey = false;
                fireAlt = false;
            }
            return;
        }
        // End-of-trip screen. stopSetupPending and tripEndPending are one-shot flags set on
        // arrival. They are cleared here so the music switch and the save happen only once,
        // whatever number of frames the screen stays up.
        if (stopScreenShown) {
            if (stopSetupPending) {
                releaseSpaceMap();
                stopMidi(0, tripPlayers);
                if (soundOn != 0) {
                    setMidiMute(false, volumeControls);
                    playMidi(1, 1, players);
                } else {
                    setMidiMute(true, volumeControls);
                }
                stopSetupPending = false;
            }
            if (tripEndPending) {
                // The bookkeeping below runs only when the whole trip is finished (no legs left);
                // reaching an intermediate stop skips it.
                if (legsLeft == 0) {
                    // Sets bit 0 of unlockFlags the first time level 13 is completed.
                    if (storyLevel == 13 && ((0xFF & unlockFlags) & 1) == 0) {
                        unlockFlags = (byte)(unlockFlags | 1);
                    }
                    if (onStoryTrip) {
                        // storyLevel advances only when the trip flown was the one marked by
                        // onStoryTrip at launch. Reaching 15 ends the game.
                        ++storyLevel;
                        if (storyLevel >= 15) {
                            gameComplete = true;
                        }
                    }
                    onStoryTrip = false;
                    storyOfferIndex = -1;
                    offerCount = 3;
                    planOffers(offerCount);
                    // Resets the route to two points before the offer legs are fed through
                    // pathX/pathY[0..1] to computeRouteCost.
                    pathPointCount = 2;
                    costLimit = 0;
                    // the cheapest route over all offers becomes the cost limit
                    int firstOfferCost = 0;
                    int seg = 0;
                    while (seg < movePointCounts[0] - 1) {
                        pathX[0] = moveXs[0][seg];
                        pathY[0] = moveYs[0][seg];
                        pathX[1] = moveXs[0][seg + 1];
                        pathY[1] = moveYs[0][seg + 1];
                        firstOfferCost += computeRouteCost();
                        ++seg;
                    }
                    costLimit = firstOfferCost;
                    int offer = 1;
                    while (offer < offerCount) {
                        int offerCost = 0;
                        seg = 0;
                        while (seg < movePointCounts[offer] - 1) {
                            pathX[0] = moveXs[offer][seg];
                            pathY[0] = moveYs[offer][seg];
                            pathX[1] = moveXs[offer][seg + 1];
                            pathY[1] = moveYs[offer][seg + 1];
                            offerCost += computeRouteCost();
                            ++seg;
                        }
                        if (offerCost < costLimit) {
                            costLimit = offerCost;
                        }
                        ++offer;
                    }
                }
                tripEndPending = false;
                // Writes the slot into profileRecords first and then stores that slot's bytes as record
                // saveSlot + 1; the opposite order would save stale data.
                writeSlot(saveSlot);
                recordStore.writeRecord(saveSlot + 1, profileRecords[saveSlot]);
                selectedOffer = 0;
            }
            if (gameComplete) {
                if (anyKeyHeld) {
                    setOverlayShown(true);
                    initialized = false;
                    gameComplete = false;
                    // On game completion, the two epilogue frame images are read as the first two
                    // records of the profile pack before switching to screen 5.
                    resourceLoader.open(profilePath, (byte)20, this.getClass());
                    resourceLoader.seekTo(0);
                    int k = 0;
                    while (k < 2) {
                        tempBytes = resourceLoader.readRecord();
                        epilogueFrameImages[k] = Image.createImage(tempBytes, 0, tempBytes.length);
                        ++k;
                    }
                    tempBytes = null;
                    resourceLoader.close();
                    System.gc();
                    stopMidi(1, players);
                    if (soundOn != 0) {
                        setMidiMute(false, volumeControls);
                        playMidi(3, 0, players);
                    } else {
                        setMidiMute(true, volumeControls);
                    }
                    System.gc();
                    setOverlayShown(false);
                    setScreen(5);
                    closeMidi(1, players);
                    clearLevelEndRes();
                }
            } else if (anyKeyHeld) {
                setOverlayShown(true);
                initialized = false;
                loadSpacePortRes();
                stopMidi(1, players);
                if (soundOn != 0) {
                    setMidiMute(false, bgmControls);
                    playMidi(0, 0, musicPlayers);
                } else {
                    setMidiMute(true, bgmControls);
                }
                loadSpaceBarRes();
                System.gc();
                setOverlayShown(false);
                setScreen(10);
                clearLevelEndRes();
                closeMidi(1, players);
            }
            return;
        }
        // Ship flight. The step loop moves the ship by one speed unit along the current leg and
        // charges for it. If an enemy hit happens, it steps again in the same frame. Hits are
        // checked only once the immunity countdown is at 0.
        if (shipFlying) {
            int changed = 1;
            hitDistance = 0;
            fuelUsed = 0;
            hitTypeMask = 0;
            int ct = 0;
            while (ct < 3) {
                groupHitChances[ct] = 0;
                ++ct;
            }
            long stepLength = 0L;
            if (hitImmunity > 0) {
                --hitImmunity;
            }
            // repeat the move step while it keeps hitting enemies
            while (changed != 0) {
                changed = 0;
                long seg_dx = segmentX[1] - segmentX[0];
                long seg_dy = segmentY[1] - segmentY[0];
                long seg_dx_sq = seg_dx * seg_dx;
                long seg_dy_sq = seg_dy * seg_dy;
                // Splits the speed into x and y parts in proportion to the leg's squared extents.
                // For example, a leg of 3000 by 4000 with a speed of 500 gives
                // sqrt(9e6*250000/25e6) = 300 and 400. The sign is restored below from the leg
                // direction.
                long move_x = seg_dx == 0L ? 0L : integerSqrt(seg_dx_sq * speedTable[engineTier] * speedTable[engineTier] / (seg_dx_sq + seg_dy_sq));
                long move_y = seg_dy == 0L ? 0L : integerSqrt(seg_dy_sq * speedTable[engineTier] * speedTable[engineTier] / (seg_dx_sq + seg_dy_sq));
                int p_prev_x = mapShipX;
                int p_prev_y = mapShipY;
                mapShipX = (int)(mapShipX + (seg_dx > 0L ? move_x : -move_x));
                mapShipY = (int)(mapShipY + (seg_dy > 0L ? move_y : -move_y));
                // Default charge for a full step: speed times the accel percentage. For example,
                // 500 * 20 / 100 = 100.
                int baseCost = speedTable[engineTier] * fuelRates[engineTier] / 100;
                stepLength = speedTable[engineTier];
                // The ship has overshot the leg end on some axis. If that was the last leg, the
                // trip stop is processed. Otherwise the next leg is loaded and the ship snaps to
                // its start. A leg of no length is passed at once.
                if (seg_dx > 0L && mapShipX > segmentX[1] || seg_dx < 0L && mapShipX < segmentX[1] || seg_dy > 0L && mapShipY > segmentY[1] || seg_dy < 0L && mapShipY < segmentY[1] || seg_dx == 0L && seg_dy == 0L) {
                    // Final point reached. One leg is consumed, and currentCity is read from
                    // tripCities. For example, with pointCount 3 the first arrival leaves
                    // legsLeft 1 and reads index 1.
                    if (segmentEnd >= pathPointCount - 1) {
                        completedCount++;
                        legsLeft--;
                        currentCity = tripCities[pointCount - legsLeft - 1];
                        mapShipX = segmentX[1];
                        mapShipY = segmentY[1];
                        shipFlying = false;
                        stopScreenShown = true;
                        loadLevelEndRes(0);
                        // Message for the stop screen: 0 for the story trip (onStoryTrip),
                        // otherwise 1 or 2 depending on whether that offer's moveKinds value is
                        // below 9.
                        if (onStoryTrip) {
                            stopMessageIndex = 0;
                        } else if (moveKinds[selectedOffer] < 9) {
                            stopMessageIndex = 1;
                        } else {
                            stopMessageIndex = 2;
                        }
                        boolean exists = false;
                        int e = 0;
                        while (e < visitedCityCount) {
                            if (visitedCities[e] == currentCity + 1) {
                                exists = true;
                                break;
                            }
                            ++e;
                        }
                        // Records the destination only once, appending at index visitedCityCount.
                        if (!exists) {
                            visitedCities[visitedCityCount] = currentCity + 1;
                            ++visitedCityCount;
                        }
                        // The trip reward is credited only after its last leg, and that also
                        // triggers the save on the end screen.
                        if (legsLeft == 0) {
                            budget += earned;
                            tripEndPending = true;
                        }
                        stopSetupPending = true;
                    } else {
                        segmentStart++;
                        segmentEnd++;
                        segmentX[0] = pathX[segmentStart];
                        segmentX[1] = pathX[segmentEnd];
                        segmentY[0] = pathY[segmentStart];
                        segmentY[1] = pathY[segmentEnd];
                        mapShipX = segmentX[0];
                        mapShipY = segmentY[0];
                    }
                    // After snapping, the step is re-priced by the distance actually moved to the
                    // waypoint instead of the full speed.
                    stepLength = integerSqrt((mapShipX - p_prev_x) * (mapShipX - p_prev_x) + (mapShipY - p_prev_y) * (mapShipY - p_prev_y));
                    baseCost = (int)stepLength * fuelRates[engineTier] / 100;
                }
                fuelUsed += baseCost;
                tripFuelLeft -= baseCost;
                // No hit rolls after arrival or during immunity. Since changed stays 0, the loop
                // then ends.
                if (stopScreenShown || hitImmunity > 0) continue;
                int i = 0;
                while (i < 28) {
                    long dx = mapShipX - objectX[i];
                    long dy = mapShipY - objectY[i];
                    long dist = integerSqrt(dx * dx + dy * dy);
                    // Object i is in range only inside its outermost radius. The search then walks
                    // inward while the distance is still inside smaller rings, so the innermost
                    // ring containing the ship sets the chance. For example, radii 100..500 and
                    // distance 250 stop at ring 2.
                    if (dist < enemyBounds[i][4]) {
                        int hitChance = enemyHitChances[i][4];
                        int j = 3;
                        while (j >= 0 && dist < enemyBounds[i][j]) {
                            hitChance = enemyHitChances[i][j];
                            --j;
                        }
                        // The roll is 0..99 and hits when it exceeds 100 - chance. For example, a
                        // chance of 30 hits on rolls 71..99. A chance of exactly 100 always hits.
                        int roll = Math.abs(random.nextInt()) % 100;
                        if (hitChance == 100 ? true : roll > 100 - hitChance) {
                            changed = 1;
                            groupHitChances[enemyTypes[i] / 2] = groupHitChances[enemyTypes[i] / 2] < hitChance ? hitChance : groupHitChances[enemyTypes[i] / 2];
                            hitTypeMask |= enemyTypes[i];
                            int hitGroup = enemyTypes[i] / 2;
                            // The category price only ever rises, to 30% of the chance. For
                            // example, a chance of 80 gives 24. Each raise also re-tiers the
                            // category cost by thresholds at 40, 60 and 80.
                            if (groupEnemyCaps[hitGroup] < groupHitChances[enemyTypes[i] / 2] * 3 / 10) {
                                groupEnemyCaps[hitGroup] = groupHitChances[enemyTypes[i] / 2] * 3 / 10;
                                switch (hitGroup) {
                                    case 0: {
                                        if (groupHitChances[enemyTypes[i] / 2] >= 40) {
                                            groupTopTypes[hitGroup] = 1;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (groupHitChances[enemyTypes[i] / 2] >= 80) {
                                            groupTopTypes[hitGroup] = 6;
                                        } else if (groupHitChances[enemyTypes[i] / 2] >= 60) {
                                            groupTopTypes[hitGroup] = 5;
                                        } else if (groupHitChances[enemyTypes[i] / 2] >= 40) {
                                            groupTopTypes[hitGroup] = 3;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (groupHitChances[enemyTypes[i] / 2] >= 80) {
                                            groupTopTypes[hitGroup] = 11;
                                        } else if (groupHitChances[enemyTypes[i] / 2] >= 60) {
                                            groupTopTypes[hitGroup] = 10;
                                        } else if (groupHitChances[enemyTypes[i] / 2] >= 40) {
                                            groupTopTypes[hitGroup] = 8;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    ++i;
                }
                if (changed == 0) continue;
                // Each hit step adds its length, so hitDistance measures how far the ship was
                // pushed along while being hit.
                hitDistance = (int)(hitDistance + stepLength);
            }
            // Coins are charged once per frame with the sum of all steps taken, including repeated
            // hit steps.
            shipFuel -= fuelUsed;
            if (hitDistance > 0) {
                // Once a hit happened this frame, the hit screen is prepared. Half the frame's
                // travel cost becomes flyAroundCost, and the bribeCost is 10 per unit of distance.
                // Immunity is then started so the same enemies are not rolled again at once.
                hitDistance = (int)(hitDistance + stepLength);
                flyAroundCost = fuelUsed / 2;
                bribeCost = hitDistance * 10;
                hitImmunity = hitImmunityFrames;
                encounterChoice = 0;
                setOverlayShown(true);
                loadBeforeBattleRes();
                stopMidi(0, tripPlayers);
                if (soundOn != 0) {
                    setMidiMute(false, tripVolumes);
                    playMidi(1, 1, tripPlayers);
                } else {
                    setMidiMute(true, tripVolumes);
                }
                System.gc();
                bribeAvailable = false;
                flyAroundAvailable = false;
                // The bribe option needs a hit from an object whose type has bit 4. With fewer than
                // 2 legs left, budget must cover bribeCost. Otherwise the budget left after
                // bribeCost, converted at unitPrices[2], plus shipFuel must also cover tripFuelLeft.
                if ((hitTypeMask & 4) != 0) {
                    if (legsLeft < 2) {
                        if (budget >= bribeCost) {
                            bribeAvailable = true;
                        }
                    } else if (budget >= bribeCost) {
                        if (shipFuel + (budget - bribeCost) * unitPrices[2] >= tripFuelLeft) {
                            bribeAvailable = true;
                        }
                    }
                }
                int maxHitChance = 0;
                int ci = 0;
                while (ci < 3) {
                    if (maxHitChance < groupHitChances[ci]) {
                        maxHitChance = groupHitChances[ci];
                    }
                    ++ci;
                }
                // The fly-around option needs shipFuel to remain positive after tripFuelLeft and
                // flyAroundCost, and with 2 or more legs left shipFuel plus converted budget must
                // cover both. It is withdrawn when any group's hit chance exceeds the engine tier's
                // flyAroundLimits limit.
                if (legsLeft < 2) {
                    if (shipFuel - tripFuelLeft - flyAroundCost > 0) {
                        flyAroundAvailable = true;
                    }
                } else {
                    if (shipFuel + budget * unitPrices[2] >= tripFuelLeft + flyAroundCost && shipFuel - tripFuelLeft - flyAroundCost > 0) {
                        flyAroundAvailable = true;
                    }
                }
                if (maxHitChance > flyAroundLimits[engineTier]) {
                    flyAroundAvailable = false;
                }
                hideStats = false;
                setOverlayShown(false);
                setScreen(8);
                releaseSpaceMap();
            }
        }
        // Tool 1: scroll the map or launch. While a message is shown, the only input read is fire, which
        // dismisses it.
        if (mapTool == 1) {
            if (messageShown) {
                if (fireKey || fireAlt) {
                    messageShown = false;
                    fireKey = false;
                    fireAlt = false;
                }
            } else {
                if (keyUp || altUp || diagUpLeft || diagUpRight) {
                    if (cameraY > 0) {
                        cameraY -= scrollStepY;
                    } else {
                        cameraY = 0;
                    }
                }
                if (keyDown || altDown || diagDownLeft || diagDownRight) {
                    // Scrolling adds scrollStepX or scrollStepY per frame while a direction key is held.
                    // When the limit test fails, the camera is set to the fixed bound instead of
                    // stepping.
                    if (cameraY < maxPathY - worldHeight) {
                        cameraY += scrollStepY;
                    } else {
                        cameraY = worldHeight;
                    }
                }
                if (keyLeft || altLeft || diagUpLeft || diagDownLeft) {
                    if (cameraX > 0) {
                        cameraX -= scrollStepX;
                    } else {
                        cameraX = 0;
                    }
                }
                if (keyRight || altRight || diagUpRight || diagDownRight) {
                    if (cameraX < maxPathX - 20000) {
                        cameraX += scrollStepX;
                    } else {
                        cameraX = 20000;
                    }
                }
                if (shipFlying) {
                    // keep the ship inside the visible area
                    if (mapShipX > cameraX + 20000 - 4000) {
                        cameraX = mapShipX - 16000;
                        if (cameraX > 20000) {
                            cameraX = 20000;
                        }
                    } else if (mapShipX < cameraX + 4000) {
                        cameraX = mapShipX - 4000;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                    }
                    if (mapShipY > cameraY + worldHeight - worldHeight * 2 / 10) {
                        cameraY = mapShipY - worldHeight * 8 / 10;
                        if (cameraY > worldHeight) {
                            cameraY = worldHeight;
                        }
                    } else if (mapShipY < cameraY + worldHeight * 2 / 10) {
                        cameraY = mapShipY - worldHeight * 2 / 10;
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                }
                if (fireKey || fireAlt) {
                    if (!shipFlying) {
                        // Launching requires shipFuel to cover the route cost. On top of that, either
                        // the leftover must exceed laterLegsFuelCost or budget at the unitPrices[2]
                        // rate must exceed the shortfall. For example, shipFuel 1000, cost 800, bonus
                        // 300 and rate 10 need a budget above 1000.
                        if (shipFuel >= legFuelCost && (shipFuel - legFuelCost > laterLegsFuelCost || budget > unitPrices[2] * (laterLegsFuelCost - shipFuel + legFuelCost))) {
                            // No trip is in progress, so the points, ids and reward of offer
                            // selectedOffer are loaded, and legsLeft is set to its number of
                            // legs.
                            if (legsLeft == 0) {
                                pointCount = movePointCounts[selectedOffer];
                                int pt = 0;
                                while (pt < pointCount) {
                                    tripCities[pt] = moveCities[selectedOffer][pt];
                                    checkpointX[pt] = moveXs[selectedOffer][pt];
                                    checkpointY[pt] = moveYs[selectedOffer][pt];
                                    ++pt;
                                }
                                earned = moveRewards[selectedOffer];
                                legsLeft = pointCount - 1;
                                if (selectedOffer == storyOfferIndex) {
                                    onStoryTrip = true;
                                }
                                if (storyOfferIndex != -1) {
                                    cooldown = 5;
                                }
                            }
                            // Starts the flight on leg 0 to 1 with no point selected, no immunity
                            // and the tool cursor back at 1. The camera is then pulled so the
                            // start point sits inside the margins.
                            selectedPathPoint = -1;
                            landed = false;
                            shipFlying = true;
                            mapShipX = pathX[0];
                            mapShipY = pathY[0];
                            segmentEnd = 1;
                            segmentStart = 0;
                            segmentX[0] = pathX[segmentStart];
                            segmentX[1] = pathX[segmentEnd];
                            segmentY[0] = pathY[segmentStart];
                            segmentY[1] = pathY[segmentEnd];
                            hitImmunity = 0;
                            pendingTool = 1;
                            if (segmentY[0] < cameraY + worldHeight * 2 / 10) {
                                cameraY = segmentY[0] - worldHeight * 2 / 10;
                                if (cameraY < 0) {
                                    cameraY = 0;
                                }
                            }
                            if (segmentY[0] > cameraY + worldHeight - worldHeight * 2 / 10) {
                                cameraY = segmentY[0] - worldHeight * 8 / 10;
                                if (cameraY > worldHeight) {
                                    cameraY = worldHeight;
                                }
                            }
                            if (segmentX[0] < cameraX + 4000) {
                                cameraX = segmentX[0] - 4000;
                                if (cameraX < 0) {
                                    cameraX = 0;
                                }
                            }
                            if (segmentX[0] > cameraX + 20000 - 4000) {
                                cameraX = segmentX[0] - 16000;
                                if (cameraX > 20000) {
                                    cameraX = 20000;
                                }
                            }
                        } else {
                            showMessage(messages[0]);
                        }
                    }
                    fireKey = false;
                    fireAlt = false;
                }
                // Cancel during flight opens the pause menu instead of changing the tool.
                if (rightSoftKey && shipFlying) {
                    showMenu(pauseMenuItems);
                    clearKeyStates();
                }
            }
        } else if (mapTool == 2 || mapTool == 3 || mapTool == 4) {
            if (!shipFlying) {
                if (!pointGrabbed) {
                    // select a route point
                    if (keyUp || keyLeft || altUp || altLeft) {
                        // Selection moves one point per press and stays within 0..pathPointCount -
                        // 1. The camera then follows the selected point with the same margins used
                        // for the ship.
                        if (selectedPathPoint > 0) {
                            --selectedPathPoint;
                        }
                        clearKeyStates();
                    }
                    if (keyDown || keyRight || altDown || altRight) {
                        if (selectedPathPoint < pathPointCount - 1) {
                            ++selectedPathPoint;
                        }
                        clearKeyStates();
                    }
                    if (pathY[selectedPathPoint] < cameraY + worldHeight * 2 / 10) {
                        cameraY = pathY[selectedPathPoint] - worldHeight * 2 / 10;
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                    if (pathY[selectedPathPoint] > cameraY + worldHeight - worldHeight * 2 / 10) {
                        cameraY = pathY[selectedPathPoint] - worldHeight * 8 / 10;
                        if (cameraY > worldHeight) {
                            cameraY = worldHeight;
                        }
                    }
                    if (pathX[selectedPathPoint] < cameraX + 4000) {
                        cameraX = pathX[selectedPathPoint] - 4000;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                    }
                    if (pathX[selectedPathPoint] > cameraX + 20000 - 4000) {
                        cameraX = pathX[selectedPathPoint] - 16000;
                        if (cameraX > 20000) {
                            cameraX = 20000;
                        }
                    }
                } else {
                    // move the selected route point
                    --blinkCounter;
                    if (blinkCounter < 0) {
                        blinkCounter = blinkInterval;
                        blinkOn = !blinkOn;
                    }
                    if (keyUp || altUp || diagUpLeft || diagUpRight) {
                        // The point moves 100 world units per frame while the key is held and is
                        // clamped to 0..maxPathY (or 0..maxPathX for x).
                        pathY[selectedPathPoint] -= 100;
                        if (pathY[selectedPathPoint] < 0) {
                            pathY[selectedPathPoint] = 0;
                        }
                        if (pathY[selectedPathPoint] < cameraY + worldHeight * 2 / 10) {
                            cameraY = pathY[selectedPathPoint] - worldHeight * 2 / 10;
                            if (cameraY < 0) {
                                cameraY = 0;
                            }
                        }
                    }
                    if (keyDown || altDown || diagDownLeft || diagDownRight) {
                        pathY[selectedPathPoint] += 100;
                        if (pathY[selectedPathPoint] > maxPathY) {
                            pathY[selectedPathPoint] = maxPathY;
                        }
                        if (pathY[selectedPathPoint] > cameraY + worldHeight - worldHeight * 2 / 10) {
                            cameraY = pathY[selectedPathPoint] - worldHeight * 8 / 10;
                            if (cameraY > worldHeight) {
                                cameraY = worldHeight;
                            }
                        }
                    }
                    if (keyLeft || altLeft || diagUpLeft || diagDownLeft) {
                        pathX[selectedPathPoint] -= 100;
                        if (pathX[selectedPathPoint] < 0) {
                            pathX[selectedPathPoint] = 0;
                        }
                        if (pathX[selectedPathPoint] < cameraX + 4000) {
                            cameraX = pathX[selectedPathPoint] - 4000;
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                    }
                    if (keyRight || altRight || diagUpRight || diagDownRight) {
                        pathX[selectedPathPoint] += 100;
                        if (pathX[selectedPathPoint] > maxPathX) {
                            pathX[selectedPathPoint] = maxPathX;
                        }
                        if (pathX[selectedPathPoint] > cameraX + 20000 - 4000) {
                            cameraX = pathX[selectedPathPoint] - 16000;
                            if (cameraX > 20000) {
                                cameraX = 20000;
                            }
                        }
                    }
                }
                if (fireKey || fireAlt) {
                    switch (mapTool) {
                        case 2: {
                            // insert a point halfway to the next one
                            if (pathPointCount < 10 && selectedPathPoint != pathPointCount - 1) {
                                int k = pathPointCount - 1;
                                while (k > selectedPathPoint) {
                                    pathX[k + 1] = pathX[k];
                                    pathY[k + 1] = pathY[k];
                                    --k;
                                }
                                pathX[selectedPathPoint + 1] = (pathX[selectedPathPoint] + pathX[selectedPathPoint + 2]) / 2;
                                pathY[selectedPathPoint + 1] = (pathY[selectedPathPoint] + pathY[selectedPathPoint + 2]) / 2;
                                ++selectedPathPoint;
                                ++pathPointCount;
                            }
                            break;
                        }
                        case 3: {
                            // Only interior points can be picked up; the start and destination
                            // stay fixed. The route cost is recomputed on every press, whether the
                            // point is being picked up or dropped.
                            if (selectedPathPoint > 0 && selectedPathPoint != pathPointCount - 1) {
                                pointGrabbed = !pointGrabbed;
                                if (pointGrabbed) {
                                    blinkCounter = blinkInterval;
                                    blinkOn = true;
                                }
                            }
                            tripFuelLeft = legFuelCost = computeRouteCost();
                            tripFuelLeft += laterLegsFuelCost;
                            break;
                        }
                        case 4: {
                            // remove the selected point
                            if (selectedPathPoint != 0 && selectedPathPoint != pathPointCount - 1) {
                                int point = selectedPathPoint;
                                while (point < pathPointCount - 1) {
                                    pathX[point] = pathX[point + 1];
                                    pathY[point] = pathY[point + 1];
                                    ++point;
                                }
                                --selectedPathPoint;
                                --pathPointCount;
                                tripFuelLeft = legFuelCost = computeRouteCost();
                                tripFuelLeft += laterLegsFuelCost;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    clearKeyStates();
                }
            }
        }
        if (messageShown) {
            return;
        }
        // The clear key cycles the pending tool only while the ship is parked, wrapping from 5
        // back to 1.
        if (leftSoftKey && !shipFlying) {
            ++pendingTool;
            if (pendingTool > 5) {
                pendingTool = 1;
            }
            leftSoftKey = false;
        }
        // Cancel commits the pending tool, but only while parked. During flight it is handled
        // above as the pause key.
        if (!rightSoftKey || shipFlying) {
            return;
        }
        // Leaving the move tool re-prices the route, since points may have moved since the last
        // fire press.
        if (mapTool == 3) {
            tripFuelLeft = legFuelCost = computeRouteCost();
            tripFuelLeft += laterLegsFuelCost;
        }
        mapTool = pendingTool;
        pointGrabbed = false;
        switch (pendingTool) {
            case 1: {
                // Tool 1 has no selection. The editing tools start on point 0.
                selectedPathPoint = -1;
                break;
            }
            case 2: {
                selectedPathPoint = 0;
                break;
            }
            case 3: {
                selectedPathPoint = 0;
                break;
            }
            case 4: {
                selectedPathPoint = 0;
                break;
            }
            case 5: {
                // Leaving to screen 10 is allowed only when landed is set; otherwise pendingTool 5
                // just sets mapTool to 5 with no effect.
                if (landed) {
                    setOverlayShown(true);
                    mapTool = 1;
                    sectionScreen = 10;
                    initialized = false;
                    loadSpacePortRes();
                    stopMidi(0, tripPlayers);
                    if (soundOn != 0) {
                        setMidiMute(false, bgmControls);
                        playMidi(0, 0, musicPlayers);
                    } else {
                        setMidiMute(true, bgmControls);
                    }
                    loadSpaceBarRes();
                    System.gc();
                    setOverlayShown(false);
                    setScreen(10);
                    releaseSpaceMap();
                }
                break;
            }
            default:
                break;
        }
        rightSoftKey = false;
    }

    /*
     * A Canvas screen that prepares and runs the set-up of a space battle. It also handles a
     * three-option menu shown before a battle, and keeps projectiles, visual effects, asteroids and
     * pooled enemy actors in fixed-size parallel arrays. Positions are in world units: the world is
     * 20000 wide and worldHeight tall, and a pixel position is found by dividing by scaleX or
     * scaleY. updateEncounter reads the two menu key flags and either calls initBattle or clears the
     * encounter and returns to screen 7. initBattle renders a static background image, loads
     * sprites, resets every pool and switches from menu music to battle sound before it selects
     * screen 9. The remove helpers shift later entries left so that live entries always fill
     * indices 0 to count-1, and addEffect and spawnActor fill the slot the caller picks.
     */
    public long frameTime = 0L;
    public long lastFrameTime = 0L;
    private boolean battleSceneHidden;
    private int ticksPerFrame = 4;
    private int decisionTimer;
    private int busyTicks;
    /**
     * Used as the number of live asteroids. It is set to 0..4 in initBattle and lowered by
     * removeItem, while the slots below hold up to 10.
     */
    /**
     * Count of falling items alive, at most 10. Entries 0 to asteroidCount-1 of asteroidTypes,
     * asteroidX, asteroidY, asteroidW and asteroidH describe them, and removeItem keeps them packed.
     */
    /**
     * Number of debris entries drawn from asteroidTypes, asteroidX and asteroidY. Those arrays hold 10
     * entries, so values above 10 only log errors.
     */
    private byte asteroidCount = 0;
    private byte[] asteroidTypes = new byte[10];
    private int[] asteroidX = new int[10];
    private int[] asteroidY = new int[10];
    private int[] asteroidW = new int[10];
    private int[] asteroidH = new int[10];
    /**
     * When true, the battle scene paints only the black fill plus any dialog and overlay.
     */
    private boolean battleAbandoned;
    /**
     * Set when the level is won or the lives run out. From then on updateBattle runs either the
     * exit flight or the game-over wait instead of the battle.
     */
    /**
     * Read only when livesLeft is negative; it then enables the grey-bordered failure screen.
     */

    private boolean levelEnded;
    /**
     * Random event selector in the range 1..4, because initBattle rejects 0.
     */
    private int randomPick;
    /**
     * scrollCounter advances each time animTimer, counted down from animDelay, reaches zero. It wraps
     * to 0 after exceeding 2 * screenHeight, which makes it a repeating scroll counter.
     */

    private int scrollCounter = 0;     // Repeating scroll counter
    private int animDelay = 1;
    private int animTimer;
    /**
     * Number of pending squads, at most 2. Each squad keeps its remaining count, spawn interval
     * and countdown in the arrays below. A template actor in groupLeaders is copied into a free
     * slot each time the squad's countdown expires.
     */

    private int enemyGroupCount = 0;
    private int[] groupTypes = new int[2]; // Enemy combination types
    private int[] groupIntervals = new int[2];
    private int[] groupTimers = new int[2];

    /**
     * Start position set by initBattle: playerShipX is half the world width, and playerShipY sits one
     * and a half ship heights above screenBottom.
     */
    /**
     * Ship centre in world units. x stays between half the ship width and 20000 minus that, and y
     * between screenTop and screenBottom, each offset by half the ship height. 10000 is the
     * horizontal centre used for respawns and the exit flight.
     */
    /**
     * playerShipX and playerShipY are the player ship's world position. playerShipHeight is the ship
     * height that places the engine flame below its centre.
     */
    private int playerShipX;
    private int playerShipY;
    /**
     * Ship size in world units. It is recomputed every battle frame from the current image times
     * the scale, so banking changes the hit box used on the next frame.
     */

    private int playerShipWidth;
    private int playerShipHeight;
    /**
     * The owned weapon that follows currentWeapon in the cycle, wrapping past index 4 back to 0.
     */
    /**
     * Weapon indicator: values below 0 draw nothing, 0 or 1 use the first arrow, and larger values
     * use the second. In every case nextWeapon+1 pips are drawn.
     */

    private byte nextWeapon;
    /**
     * Engine animation state. Entry 0 is the delay, entry 1 counts it down, and entry 2 toggles
     * between frames 0 and 1 each time the count reaches zero.
     */
    /**
     * Only element 2 is read here, as the index into engineImages, so it must be 0 or 1.
     */
    private byte[] playerFrames = new byte[3];
    /**
     * Index into shipBankImages for the ship sprite; it must stay within 0..2.
     */

    private byte shipBankFrame;

    /**
     * Per-faction enemy group data, indexed like groupEnemyCaps. initBattle resets each delay to
     * 16, and the bribe and fly-around options clear groupAlive.
     */
    /**
     * Per group 0 to 2: the delay between spawns, the countdown until the next spawn is allowed,
     * and how many of the group's actors are alive. groupAlive is compared against groupEnemyCaps,
     * which serves as each group's cap.
     */
    private int[] groupSpawnDelays = new int[3];
    private int[] groupCooldowns = new int[3];
    /**
     * Set after a respawn. While it is true, respawnTicks counts up to respawnDuration and the
     * ship cannot be hit.
     */
    private boolean respawning;
    private int respawnDuration;
    /**
     * Cap on actorCount plus the squad members still queued. It is checked before each new enemy
     * spawn.
     */

    private int maxEnemies;
    /**
     * Reused pool of actors. initBattle deactivates entries 0..29, so it must hold at least 30,
     * and spawnActor configures a slot in place.
     */
    /**
     * Fixed pool of 30 actors scanned by index. actorCount counts the active ones, and
     * enemiesChecked lets a scan stop once it has seen that many.
     */
    /**
     * Slots 0..29 are read every frame, so the array needs at least 30 Lander entries.
     */
    private Lander[] actors;
    private int actorCount = 0;
    /**
     * Number of live entries in the enemyExplosion arrays.
     */
    private int enemyExplosionCount;

    /**
     * Next free slot in the effect velocity arrays, which are sized effectCapacity rather than
     * maxBullets.
     */
    /**
     * Live effects occupy 0..effectCount-1. An effect with no image may instead be drawn as a box
     * from effectWidth, effectHeight and effectKind.
     */

    private int effectCount = 0;
    private int[] effectX = new int[effectCapacity];
    private int[] effectY = new int[effectCapacity];
    private int[] effectVx = new int[effectCapacity];
    private int[] effectVy = new int[effectCapacity];
    private int[] effectHeight = new int[effectCapacity];
    private int[] effectWidth = new int[effectCapacity];
    private int[] effectDamage = new int[effectCapacity];
    private int[] effectKind = new int[effectCapacity];
    private int[] effectOwner = new int[effectCapacity];

    private int spawnFrameLimit;
    private int spawnFrameCount;


    /**
     * Builds a fresh battle. It frees pre-battle resources, pre-renders the background, loads only
     * the sprites the factions need, resets every pool and counter, places random asteroids and
     * picks the next weapon. Then it switches sound and selects screen 9. setOverlayShown(true)
     * and hideStats stay set until the very end, so the whole set-up runs with them in place.
     */
    private void initBattle() {
        hideStats = true;
        setOverlayShown(true);

        clearBeforeBattleRes(); //release

        battleAbandoned = false;
        int i;

        // The whole starfield and both background pictures are drawn once into this screen-sized
        // image, so each frame can copy one image instead of redrawing them.
        battleBackground = Image.createImage(screenWidth, screenHeight);

        loadBattleBackgrounds();

        try {
            Graphics gBackground = battleBackground.getGraphics();

            // Fill the background with black
            gBackground.setColor(0x000000);
            gBackground.fillRect(0, 0, screenWidth, screenHeight);

            int baseX, baseY;

            // First background image in the upper half of the world
            backgroundIndex[0] = Math.abs(random.nextInt()) % backgroundCount;
            // Centre x is half the image width plus a random offset smaller than 20000 minus the
            // width, which keeps the image inside the world. For example, a 40-pixel image at
            // scaleX 100 is 4000 wide, so baseX is 2000..17999 and the image is drawn centred at
            // pixel 20..179.
            baseX = backgroundImages[backgroundIndex[0]].getWidth() * scaleX / 2 + Math.abs(random.nextInt()) % (20000 - backgroundImages[backgroundIndex[0]].getWidth() * scaleX);
            // Same rule vertically, confined to the upper half (0..worldHeight/2).
            baseY = backgroundImages[backgroundIndex[0]].getHeight() * scaleY / 2 + Math.abs(random.nextInt()) % (worldHeight / 2 - backgroundImages[backgroundIndex[0]].getHeight() * scaleY);
            gBackground.drawImage(backgroundImages[backgroundIndex[0]], baseX / scaleX, baseY / scaleY, Graphics.HCENTER | Graphics.VCENTER);

            // i is reused as a retry flag. Redrawing continues until the second index differs from
            // the first, so at least two background images are needed for the loop to end.
            i = 1;
            //prevent drawing the same image
            while (i != 0) {
                i = 0;

                backgroundIndex[1] = Math.abs(random.nextInt()) % backgroundCount;
                //no duplicates
                if (backgroundIndex[1] == backgroundIndex[0]) {
                    i = 1;
                }
            }

            // Second background image in the lower half of the world
            baseX = backgroundImages[backgroundIndex[1]].getWidth() * scaleX / 2 + Math.abs(random.nextInt()) % (20000 - backgroundImages[backgroundIndex[1]].getWidth() * scaleX);
            // Offset by worldHeight/2 so the second image lies wholly in the lower half.
            baseY = worldHeight / 2 + backgroundImages[backgroundIndex[1]].getHeight() * scaleY / 2 + Math.abs(random.nextInt()) % (worldHeight / 2 - backgroundImages[backgroundIndex[1]].getHeight() * scaleY);
            gBackground.drawImage(backgroundImages[backgroundIndex[1]], baseX / scaleX, baseY / scaleY, Graphics.HCENTER | Graphics.VCENTER);

            releaseBattleBackgrounds();

            // Draw stars randomly across the background
            for (i = 0; i < 200; i++) {
                // 200 white dots at random world positions, converted to pixels. Each has a
                // diameter of 1 or 2.
                int x = Math.abs(random.nextInt()) % 20000;
                int y = Math.abs(random.nextInt()) % worldHeight;
                int starSize = 1 + Math.abs(random.nextInt()) % 2; // 1 or 2
                gBackground.setColor(0x00FFFFFF);
                gBackground.fillArc(x / scaleX, y / scaleY, starSize, starSize, 0, 360);
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("error start battle: create background");
        }

        //load enemy resources
        loadGameImages();

        // Sprites are loaded only for factions with a non-zero count.
        if (groupEnemyCaps[0] > 0) loadAsteroidBattleImages();
        if (groupEnemyCaps[2] > 0) loadPirateBattleImages();
        if (groupEnemyCaps[1] > 0) loadEmpireBattleImages();

        levelEnded = false;

        randomPick = 0;
        // Select one of the random events (never zero)
        while (randomPick == 0) {
            // % 5 gives 0..4, and 0 is rejected, so the result is 1..4.
            randomPick = Math.abs(random.nextInt()) % 5;
        }

        // ####### ENEMY GROUP #######
        enemyGroupCount = 0;

        for (i = 0; i < 2; i++) {
            groupTypes[i] = 0;
            groupIntervals[i] = 20;
            groupTimers[i] = 0;
        }

        shipBankFrame = 1;

        // Ship size from the middle bank image
        if (shipBankImages != null) {
            // The ship size in world units comes from bank image 1. Without icons it falls back to
            // 2000 by 1500, which is a 20 by 15 sprite at a scale of 100.
            playerShipWidth = shipBankImages[shipBankFrame].getWidth() * scaleX;
            playerShipHeight = shipBankImages[shipBankFrame].getHeight() * scaleY;
        } else {
            playerShipWidth = 20 * 100; // Fallback
            playerShipHeight = 15 * 100; // Fallback
        }
        playerShipX = 100 * 100;
        // For example, playerShipHeight 1500 gives playerShipY = screenBottom - 2250.
        playerShipY = screenBottom - playerShipHeight * 3 / 2;

        // Initial animation state for the player ship
        playerFrames[0] = 2;
        playerFrames[1] = playerFrames[0];
        playerFrames[2] = 0;

        shipExploding = false;

        enemyExplosionCount = 0;

        // spawnFrameLimit takes hitDistance as its limit, and spawnFrameCount restarts at zero.
        spawnFrameLimit = hitDistance;
        spawnFrameCount = 0;

        maxEnemies = 12;

        // Reset number of active enemies, the enemy objects are re-used
        actorCount = 0;

        // Pool slots are only marked inactive, not recreated, so spawnActor can reuse them.
        for (i = 0; i < 30; i++) {
            actors[i].active = false;
        }

        // Reset all enemy group information
        for (i = 0; i < 3; i++) {
            groupSpawnDelays[i] = 16;
            groupCooldowns[i] = 0;
            groupAlive[i] = 0;
        }

        // Reset all visual effects
        for (i = 0; i < effectCapacity; i++) {
            // Clearing the image references lets the old effect images be collected. The numeric
            // effect arrays are left as they are, because effectCount is reset.
            activeEffectImages[i] = null;
        }

        respawning = false;

        respawnDuration = 30;

        respawnTicks = 0;

        bulletCount = 0;
        effectCount = 0;
        enemyExplosionCount = 0;
        shipExploding = false;

        scrollCounter = 0;

        animTimer = animDelay;

        // ####### LEVEL CONTENT #######
        // Asteroids - random amount

        asteroidCount = (byte) (Math.abs(random.nextInt()) % 5);

        if (asteroidCount > 0) {
            for (i = 0; i < asteroidCount; i++) {

                asteroidTypes[i] = (byte) (Math.abs(random.nextInt()) % 6);
                // Calculate scaled size

                asteroidW[i] = asteroidImages[asteroidTypes[i]].getWidth() * scaleX;
                asteroidH[i] = asteroidImages[asteroidTypes[i]].getHeight() * scaleY;
                asteroidY[i] = Math.abs(random.nextInt()) % worldHeight;
                asteroidX[i] = Math.abs(random.nextInt()) % 20000;
            }

        }

        // Select the next available weapon after the last one, wrapping around
        nextWeapon = -1;

        //if last weapon type is still available
        if (currentWeapon > -1) //a weapon is in use
        {
            nextWeapon = currentWeapon;

            //try get next
            byte k;
            for (k = (byte) (nextWeapon + 1); k < 5; k++) {
                if (weaponLevels[k] > -1) {
                    nextWeapon = k;
                    break;
                }
            }
            //last weapon slot, check for others
            if (k >= 5) {
                for (k = 0; k <= nextWeapon; k++) {
                    if (weaponLevels[k] > -1) {
                        nextWeapon = k;
                        break;
                    }
                }
            }//end last weapon slot
        }//end last weapon check

        // Map music is stopped before battle sound starts. When sound is off, the fx players are
        // only muted and none is started.
        stopMidi(1, tripPlayers);

        if (soundOn != 0) {
            setMidiMute(false, fxVolumes);
            playMidi(0, 0, fxPlayers);
        } else {
            setMidiMute(true, fxVolumes);
        }

        System.gc();
        setOverlayShown(false);

        battleSceneHidden = false; //init
        setScreen(9);
        hideStats = false;
    }


    /**
     * Handles the two menu key flags. Cycling moves encounterChoice to the next enabled option, and
     * confirming runs the selected option. Options 1 and 2 do nothing when their flag is false,
     * but the confirm flag is still cleared.
     */
    private void updateEncounter() {

        // Move to the next available option
        if (leftSoftKey) {
            // The checks run in order, so a skip from 1 lands on 2, which is checked next. With
            // bribing unavailable and flying around available, 0 goes to 1 and then 2. With both
            // unavailable, 0 goes through 1, 2 and 3 and wraps back to 0, so the selection never
            // moves.
            encounterChoice++;

            //skip options that are not available
            if (encounterChoice == 1 && !bribeAvailable) encounterChoice++;

            if (encounterChoice == 2 && !flyAroundAvailable) encounterChoice++;

            //limit
            if (encounterChoice > 2) encounterChoice = 0;

            leftSoftKey = false;
        }
        if (rightSoftKey) {

            switch (encounterChoice) {
            case 0: //start battle
                initBattle();
                break;
            case 1: //bribe
                if (bribeAvailable) {
                    // Paying bribeCost removes only the pirate faction. If asteroids or empire
                    // remain, a battle starts against them. Otherwise everything is cleared and
                    // play returns to screen 7 with menu music.
                    budget -= bribeCost;
                    groupEnemyCaps[2] = 0; //pirates paid off
                    groupTopTypes[2] = 0;

                    groupAlive[2] = 0;
                    //other enemies still left
                    if (groupEnemyCaps[0] > 0 || groupEnemyCaps[1] > 0) {
                        initBattle();
                    } else {
                        setOverlayShown(true);

                        //reset the encounter
                        hitTypeMask = 0;

                        for (int i = 0; i < 3; i++) {
                            groupEnemyCaps[i] = 0;
                            groupTopTypes[i] = 0;
                            groupAlive[i] = 0;
                        }

                        initSpaceMap();

                        hideStats = true;
                        //release memory inside
                        clearBeforeBattleRes();
                        if (soundOn != 0) {
                            setMidiMute(false, tripVolumes);
                            playMidi(0, 0, tripPlayers);
                        } else {
                            setMidiMute(true, tripVolumes);
                        }

                        System.gc();

                        setOverlayShown(false);

                        setScreen(7);
                        hideStats = false;
                    }

                }//end bribe available
                break;
            case 2: //fly around
                // Pays flyAroundCost out of shipFuel and returns to screen 7 with the encounter
                // cleared. No battle is started.
                if (flyAroundAvailable) {   //requirement
                    setOverlayShown(true);
                    shipFuel -= flyAroundCost;

                    //reset the encounter
                    hitTypeMask = 0;

                    for (int i = 0; i < 3; i++) {
                        groupEnemyCaps[i] = 0;
                        groupTopTypes[i] = 0;

                        groupAlive[i] = 0;
                    }


                    hideStats = true;
                    //release memory inside
                    clearBeforeBattleRes();
                    initSpaceMap();
                    if (soundOn != 0) {
                        setMidiMute(false, tripVolumes);
                        playMidi(0, 0, tripPlayers);
                    } else {
                        setMidiMute(true, tripVolumes);
                    }

                    System.gc();

                    setOverlayShown(false);
                    setScreen(7);
                    hideStats = false;

                }
                break;
            } //end option (start battle, bribe, fly around)

            rightSoftKey = false;
        }

    } // End of updateEncounter

    /**
     * Removes asteroid index by shifting later entries one slot left, which keeps their order. An
     * out-of-range index is ignored. For example, with asteroidCount 3, removing 0 moves slots 1 and
     * 2 to 0 and 1 and leaves asteroidCount 2. The old last slot keeps a stale copy, which is ignored
     * because it is beyond the count.
     */
    private void removeItem(int index) {
        if (index >= 0 && index < asteroidCount) { // Ensure the index is valid
            for (int i = index; i < asteroidCount; i++) {
                if (i + 1 < asteroidCount) { // Prevent out-of-bounds access
                    asteroidY[i] = asteroidY[i + 1]; // Shift elements to the left
                    asteroidX[i] = asteroidX[i + 1];
                    asteroidTypes[i] = asteroidTypes[i + 1];
                    asteroidW[i] = asteroidW[i + 1]; // Copy width
                    asteroidH[i] = asteroidH[i + 1]; // Copy height
                }
            }
            asteroidCount--; // Decrease the number of elements
        }
    }


    /**
     * Same left shift as removeItem, over all eight projectile arrays, so live projectiles stay at
     * indices below bulletCount.
     */
    private void removeProjectile(int index) {
        int i;

        if (index >= 0 && index < bulletCount) {
            for (i = index; i < bulletCount; i++) {
                if (i + 1 < bulletCount) {
                    bulletX[i] = bulletX[i + 1];
                    bulletY[i] = bulletY[i + 1];
                    dxs[i] = dxs[i + 1];
                    dys[i] = dys[i + 1];
                    bulletType[i] = bulletType[i + 1];
                    heights[i] = heights[i + 1];
                    bulletWidths[i] = bulletWidths[i + 1];
                    bulletDamage[i] = bulletDamage[i + 1];
                }
            }
            bulletCount--;
        }
    }


    /**
     * Same left shift for effects. It also nulls the image in the vacated last slot so that no
     * removed effect keeps an image reference.
     */
    private void removeEffect(int index) {
        int i;

        if (index >= 0 && index < effectCount) {
            for (i = index; i < effectCount; i++) {
                if (i + 1 < effectCount) {
                    effectX[i] = effectX[i + 1];
                    effectY[i] = effectY[i + 1];
                    effectVx[i] = effectVx[i + 1];
                    effectVy[i] = effectVy[i + 1];
                    effectKind[i] = effectKind[i + 1];
                    effectOwner[i] = effectOwner[i + 1];
                    activeEffectImages[i] = activeEffectImages[i + 1];
                    effectHeight[i] = effectHeight[i + 1];
                    effectWidth[i] = effectWidth[i + 1];
                    effectDamage[i] = effectDamage[i + 1];
                } else {
                    // Clear the last effect's image to free memory
                    activeEffectImages[i] = null;
                }
            }
            effectCount--;
        }
    }

    // Helper to spawn enemy
    private void spawnActor(int type, int slot, boolean noSquad) {

        actors[slot].actorType = type;

        // Width goes into spriteWidth and height into spriteHeight, both in world units. A
        // single-frame type or one with a frame delay uses frame 0, and otherwise the middle frame
        // is used. For example, 5 frames with no delay uses frame 2. Types without frames get 2000
        // by 1500.
        if (enemyFrameCounts[type] > 0 && actorFrames[type] != null && actorFrames[type][0] != null) {
            if (enemyFrameCounts[type] == 1 || actorFrameDelays[type] > 0) {
                // First frame
                actors[slot].spriteWidth = actorFrames[type][0].getWidth() * scaleX;
                actors[slot].spriteHeight = actorFrames[type][0].getHeight() * scaleY;
            } else {
                // Middle frame
                actors[slot].spriteWidth = actorFrames[type][enemyFrameCounts[type] / 2].getWidth() * scaleX;
                actors[slot].spriteHeight = actorFrames[type][enemyFrameCounts[type] / 2].getHeight() * scaleY;
            }
        } else {
            // Fallback, assuming a 20x15 sprite size
            actors[slot].spriteWidth = 20 * 100;
            actors[slot].spriteHeight = 15 * 100;
        }

        actors[slot].removeShotsOnDeath = false;
        actors[slot].canFire = true;
        actors[slot].baseX = actors[slot].posX;

        actors[slot].squadSize = 0;
        actors[slot].squadInterval = 20;
        actors[slot].frameTimer = actorFrameDelays[type];

        actors[slot].frameIndex = 0;
        actors[slot].overlayFrameCount = overlayFrameCounts[type];
        actors[slot].overlayFrame = -1;
        actors[slot].overlayFrameTicks = overlayFrameTicks[type];

        switch (type) {
        case 0: //linear
            actors[slot].shotDamage = 0;
            actors[slot].collisionDamage = 150;
            actors[slot].hitPoints = 40;
            actors[slot].velocityX = Math.abs(random.nextInt()) % 100;
            // An actor starting in the right half of the 20000-wide world gets its horizontal
            // speed negated. The same test appears in the other horizontal cases.
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            // nextInt() % 50 is not made absolute, so it is -49..49 and velocityY is 201..299.
            actors[slot].velocityY = 250 + random.nextInt() % 50;
            actors[slot].canFire = false;
            actors[slot].mode = 1;

            actors[slot].frameDirection = (Math.abs(random.nextInt() % 2) == 0) ? -1 : 1;

            // Random start frame below enemyFrameCounts[0], which must be positive for this
            // modulo.
            actors[slot].frameIndex = Math.abs(random.nextInt()) % enemyFrameCounts[0];

            break;

        case 1: //linear
            actors[slot].shotDamage = 0;
            actors[slot].collisionDamage = 200;
            actors[slot].hitPoints = 80;
            actors[slot].velocityX = Math.abs(random.nextInt()) % 60;
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            // velocityY is 181..259 by the same signed modulo.
            actors[slot].velocityY = 220 + random.nextInt() % 40;
            actors[slot].canFire = false;
            actors[slot].mode = 1;

            actors[slot].frameDirection = (Math.abs(random.nextInt() % 2) == 0) ? -1 : 1;

            actors[slot].frameIndex = Math.abs(random.nextInt()) % enemyFrameCounts[1];

            break;

        case 2: //rota
            actors[slot].shotDamage = 30;
            actors[slot].collisionDamage = 180;
            actors[slot].hitPoints = 400;
            actors[slot].velocityX = 0;
            actors[slot].velocityY = 300;
            actors[slot].angle = 0;
            actors[slot].angularSpeed = (Math.abs(random.nextInt()) % 2 > 0) ? -5 : 5;
            actors[slot].radius = 10000;
            actors[slot].removeShotsOnDeath = false;
            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].mode = 2;

            // Keep the rotation circle inside the world
            if (actors[slot].posX < actors[slot].radius / 2) {
                actors[slot].posX = actors[slot].radius / 2;
            } else if (actors[slot].posX > 20000 - actors[slot].radius / 2) {
                actors[slot].posX = 20000 - actors[slot].radius / 2;
            }
            actors[slot].baseX = actors[slot].posX;    //reset mid enemy pos

            break;
        case 3://dome
            actors[slot].shotDamage = 40;
            actors[slot].collisionDamage = 200;
            actors[slot].hitPoints = 500;
            actors[slot].velocityX = 200 + Math.abs(random.nextInt()) % 30;
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            actors[slot].velocityY = 300;
            // Target height is a third of the world plus -399..399, which is 9601..10399 when
            // worldHeight is 30000.
            actors[slot].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[slot].removeShotsOnDeath = false;
            actors[slot].delay = 25;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].mode = 3;
            break;
        case 4:
            actors[slot].shotDamage = 60;
            actors[slot].collisionDamage = 350;
            actors[slot].hitPoints = 1000;
            actors[slot].velocityX = 0;

            // Screens 128 pixels tall or less get the slower descent speed.
            if (this.screenHeight <= 128) {
                actors[slot].velocityY = 160;
            } else {
                actors[slot].velocityY = 200;
            }

            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].groundY = 2000;
            actors[slot].mode = 1;

            actors[slot].volleysLeft = 3;
            actors[slot].stage = 0;
            actors[slot].stageCount = 2;

            break;
        case 5: //linear
            actors[slot].shotDamage = 0;
            actors[slot].collisionDamage = 300;
            actors[slot].hitPoints = 400;
            actors[slot].velocityX = 15 + Math.abs(random.nextInt()) % 15;
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            actors[slot].velocityY = 300;
            actors[slot].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[slot].canFire = false;
            actors[slot].mode = 3;

            // Gets squadSize 5 only when noSquad is false.
            if (!noSquad) actors[slot].squadSize = 5;

            break;
        case 6://rota
            actors[slot].shotDamage = 80;
            actors[slot].collisionDamage = 350;
            actors[slot].hitPoints = 6000;
            actors[slot].velocityX = 0;
            actors[slot].velocityY = 300;
            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].groundY = 4000;
            // posX is forced to the world centre, replacing the position the caller set.
            actors[slot].posX = 10000;
            actors[slot].mode = 7;

            actors[slot].volleysLeft = 5;
            actors[slot].stage = 0;
            actors[slot].stageCount = 3;

            actors[slot].counter = 0;

            break;
        case 7: //rota
            // Same circular set-up as type 2, with less shot damage, ram damage and hit points, and posX
            // is clamped the same way.
            actors[slot].shotDamage = 20;
            actors[slot].collisionDamage = 150;
            actors[slot].hitPoints = 300;
            actors[slot].velocityX = 0;
            actors[slot].velocityY = 300;
            actors[slot].angle = 0;
            actors[slot].angularSpeed = (Math.abs(random.nextInt()) % 2 > 0) ? -5 : 5;
            actors[slot].radius = 10000;
            actors[slot].removeShotsOnDeath = false;
            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].mode = 2;

            // Keep the rotation circle inside the world
            if (actors[slot].posX < actors[slot].radius / 2) {
                actors[slot].posX = actors[slot].radius / 2;
            } else if (actors[slot].posX > 20000 - actors[slot].radius / 2) {
                actors[slot].posX = 20000 - actors[slot].radius / 2;
            }
            actors[slot].baseX = actors[slot].posX; //reset mid enemy pos

            break;
        case 8://dome
            // Same as type 3, with a smaller speed spread of 200..209 and less shot damage, ram damage
            // and hit points.
            actors[slot].shotDamage = 30;
            actors[slot].collisionDamage = 150;
            actors[slot].hitPoints = 400;

            actors[slot].velocityX = 200 + Math.abs(random.nextInt()) % 10;
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            actors[slot].velocityY = 300;
            actors[slot].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[slot].removeShotsOnDeath = false;
            actors[slot].delay = 25;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].mode = 3;

            break;
        case 9:
            // Same as type 4, with less shot damage, ram damage and hit points.
            actors[slot].shotDamage = 50;
            actors[slot].collisionDamage = 300;
            actors[slot].hitPoints = 800;
            actors[slot].velocityX = 0;
            if (this.screenHeight <= 128) {
                actors[slot].velocityY = 160;
            } else {
                actors[slot].velocityY = 200;
            }
            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].groundY = 2000;
            actors[slot].mode = 1;

            actors[slot].volleysLeft = 3;
            actors[slot].stage = 0;
            actors[slot].stageCount = 2;

            break;
        case 10: //linear
            // Same as type 5, with less ram damage and fewer hit points.
            actors[slot].shotDamage = 0;
            actors[slot].collisionDamage = 250;
            actors[slot].hitPoints = 300;
            actors[slot].velocityX = 15 + Math.abs(random.nextInt()) % 15;
            if (actors[slot].posX > 10000) {
                actors[slot].velocityX = -actors[slot].velocityX;
            }
            actors[slot].velocityY = 300;
            actors[slot].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[slot].canFire = false;
            actors[slot].mode = 3;

            if (!noSquad) actors[slot].squadSize = 5;

            break;
        case 11: //rota
            // Same as type 6, with less shot damage, ram damage and hit points.
            actors[slot].shotDamage = 70;
            actors[slot].collisionDamage = 300;
            actors[slot].hitPoints = 5000;
            actors[slot].velocityX = 0;
            actors[slot].velocityY = 300;
            actors[slot].delay = 20;
            actors[slot].landState = -1;
            actors[slot].hitCount = 0;
            actors[slot].shotSlots = 1;
            actors[slot].groundY = 4000;
            actors[slot].posX = 10000;
            actors[slot].mode = 7;

            actors[slot].volleysLeft = 5;
            actors[slot].stage = 0;
            actors[slot].stageCount = 3;

            actors[slot].counter = 0;

            break;
        }
    }

    /**
     * Appends an effect at index effectCount, so the caller must keep effectCount below 20. The
     * image comes from effectImages[kind]. Kind 2 is sized 5 by 5 pixels on screens taller than
     * 180 and 4 by 4 otherwise, and never reads its image. Kind 0 on small screens uses a 2 by 6
     * pixel frame, and every other case uses the image's own size, so that image must be loaded.
     */
    private void addEffect(int x, int y, int vx, int vy, int damage, int kind, int owner) {
        effectOwner[effectCount] = owner;
        effectKind[effectCount] = kind;
        activeEffectImages[effectCount] = effectImages[kind];

        if (kind == 2) {
            // Fixed size depending on the screen height
            if (this.screenHeight > 180) {
                effectWidth[effectCount] = 5 * scaleX;
                effectHeight[effectCount] = 5 * scaleY;
            } else {
                effectWidth[effectCount] = 4 * scaleX;
                effectHeight[effectCount] = 4 * scaleY;
            }

        } else {

            if (kind == 0) {
                if (this.screenHeight > 180) {
                    effectWidth[effectCount] = activeEffectImages[effectCount].getWidth() * scaleX;
                    effectHeight[effectCount] = activeEffectImages[effectCount].getHeight() * scaleY;
                } else {
                    // Hardcoded frame width and height on small screens
                    effectWidth[effectCount] = 2 * scaleX;
                    effectHeight[effectCount] = 6 * scaleY;
                }
            } else {
                effectWidth[effectCount] = activeEffectImages[effectCount].getWidth() * scaleX;
                effectHeight[effectCount] = activeEffectImages[effectCount].getHeight() * scaleY;
            }
        }

        effectX[effectCount] = x;
        effectY[effectCount] = y;
        effectVx[effectCount] = vx;
        effectVy[effectCount] = vy;
        effectDamage[effectCount] = damage;
        effectCount++;
    }

    /*
     * Drives enemy fire for a canvas-based game, holds the sprite pools that shots go into, and
     * picks enemy actor types at random. The bullets and effects are kept as parallel arrays with
     * a running count, and new entries are always appended at that count. pickEnemyType returns a type
     * number in one of three bands (0–1, 2–6, 7–11), depending on the group and on the matching
     * groupTopTypes entry. fireEnemyVolley switches on an actor's actorType value over that same range.
     * Each call fires one volley through addEffect and then sets the actor's timer, phase,
     * cooldown, volleysLeft, stage and counter for the next call. The static random generator is shared
     * by every roll.
     */

    private void fireEnemyVolley(int index)
    {
        // Gives the current effect slot a default velocity of 0 across and 1000 down before any
        // shot of this volley is added.
        effectVx[effectCount] = 0;
        effectVy[effectCount] = 1000;
        Lander enemy = actors[index];
        // actorType selects the firing pattern. Values with no case here, such as 5 or 10, add
        // nothing and leave the actor's timers untouched.
        switch(enemy.actorType)
        {
        case 2:
            // Single straight-down shot using image 0, offset by half of spriteHeight below posY.
            // After it, the timer restarts at delay and phase and cooldown are both set to 1.
            addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2, 0, 1000,
                    enemy.shotDamage, 0, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 3:
            addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2, 0, 1000, enemy.shotDamage, 1, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 4:
            // Two-stage pattern. Stage 0 fires twin shots, and after every third call it switches
            // to stage 1, which fires one three-way spread and then returns to stage 0.
            if (enemy.stage == 0)
            {
                if (screenHeight > 180)
                {
                    // Twin shots sit either side of centre by 4/10 of spriteWidth; with spriteWidth
                    // 50 they start at posX-20 and posX+20.
                    addEffect(enemy.posX - enemy.spriteWidth * 4 / 10, enemy.posY + effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.shotDamage, 0, index);
                    addEffect(enemy.posX + enemy.spriteWidth * 4 / 10, enemy.posY + effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.shotDamage, 0, index);
                }
                else
                {
                    addEffect(enemy.posX - enemy.spriteWidth * 4 / 10, enemy.posY + 6 * scaleY / 2, 0, 1000,
                            enemy.shotDamage, 0, index);
                    addEffect(enemy.posX + enemy.spriteWidth * 4 / 10, enemy.posY + 6 * scaleY / 2, 0, 1000,
                            enemy.shotDamage, 0, index);
                }
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.volleysLeft--;
                // volleysLeft counts down the twin volleys. When it reaches 0 it is reloaded with 3
                // and the next call fires the spread, after a longer wait; delay 70 gives 70*8/7 =
                // 80.
                if (enemy.volleysLeft == 0)
                {
                    enemy.volleysLeft = 3;
                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 8 / 7;

                    return;
                }
            }
            else
            {
                // Three-way spread at twice shotDamage, with horizontal velocities -200, 0 and 200,
                // all using image 2.
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2, -200, 1000,
                        enemy.shotDamage * 2, 2, index);
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2, 0, 1000,
                        enemy.shotDamage * 2, 2, index);
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2, 200, 1000, enemy.shotDamage * 2, 2,
                        index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        case 6:
            // Kind 6 fires five quick single shots in stage 0. It then alternates between a
            // three-shot volley (stage 1) and a five-shot fan (stage 2), and counter records which
            // of the two comes next.
            switch (enemy.stage)
            {
            case 0:
                if (screenHeight > 180)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.shotDamage, 0, index);
                }
                else
                {
                    addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - 6 * scaleY / 2, 0, 1000,
                            enemy.shotDamage, 0, index);
                }
                // A fixed timer of 10, instead of delay, keeps the stage 0 shots in a rapid burst.
                enemy.timer = 10;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.volleysLeft--;
                if (enemy.volleysLeft == 0)
                {
                    enemy.volleysLeft = 5;
                    // counter flips on each refill of volleysLeft. counter 1 leads to stage 2 and
                    // resets to 0; counter 0 leads to stage 1 and becomes 1.
                    if (enemy.counter != 0)
                    {
                        enemy.stage = 2;
                        enemy.timer = enemy.delay * 8 / 7;
                        enemy.counter = 0;

                        return;
                    }

                    enemy.stage = 1;
                    // A slightly longer pause before the three-shot volley; delay 90 gives 90*10/9
                    // = 100.
                    enemy.timer = enemy.delay * 10 / 9;
                    enemy.counter = 1;

                    return;
                }
                break;
            case 1:
                // Three shots using image 1 at 1.5 times shotDamage. The side shots start at posY,
                // and the centre one is raised by half the image height.
                addEffect(enemy.posX - enemy.spriteWidth * 3 / 10, enemy.posY, 0, 1000, enemy.shotDamage * 3 / 2,
                        1, index);
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[1].getHeight()
                        * scaleY / 2, 0, 1000, enemy.shotDamage * 3 / 2, 1, index);
                addEffect(enemy.posX + enemy.spriteWidth * 3 / 10, enemy.posY, 0, 1000, enemy.shotDamage * 3 / 2,
                        1, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                return;
            case 2:
            {
                // Five-shot fan at twice shotDamage with vertical velocity 1200. The horizontal
                // velocities are -250, -50, 0, 50 and 250, and the centre shot's offset depends on
                // screen height.
                addEffect(enemy.posX - enemy.spriteWidth * 3 / 10, enemy.posY, -250, 1200,
                        enemy.shotDamage * 2, 2, index);
                addEffect(enemy.posX - enemy.spriteWidth * 3 / 10, enemy.posY, -50, 1200, enemy.shotDamage * 2,
                        2, index);
                if (screenHeight > 180)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - 5 * scaleY / 2, 0, 1200,
                            enemy.shotDamage * 2, 2, index);
                }
                else
                {
                    addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - 4 * scaleY / 2, 0, 1200,
                            enemy.shotDamage * 2, 2, index);
                }
                addEffect(enemy.posX + enemy.spriteWidth * 3 / 10, enemy.posY, 50, 1200,
                        enemy.shotDamage * 2, 2, index);
                addEffect(enemy.posX + enemy.spriteWidth * 3 / 10, enemy.posY, 250, 1200,
                        enemy.shotDamage * 2, 2, index);
                enemy.stage = 0;
                enemy.cooldown = enemy.phase;
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                return;
            }
            }
            break;
        case 7:
            // Single shot using image 3, centred on the actor and raised by half that image's
            // height.
            addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[3].getHeight()
                    * scaleY / 2, 0, 1000, enemy.shotDamage, 3, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 8:
            // Twin shots using image 4, spaced 3/10 of spriteWidth either side of posX.
            addEffect(enemy.posX - enemy.spriteWidth * 3 / 10, enemy.posY + enemy.spriteHeight / 2, 0, 1000,
                    enemy.shotDamage, 4, index);
            addEffect(enemy.posX + enemy.spriteWidth * 3 / 10, enemy.posY + enemy.spriteHeight / 2, 0, 1000,
                    enemy.shotDamage, 4, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 9:
            // Same shape as kind 4, but stage 0 fires one image-4 shot and stage 1 fires a single
            // faster image-5 shot at twice shotDamage, instead of a spread.
            if (enemy.stage == 0)
            {
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[4].getHeight()
                        * scaleY / 2, 0, 1000, enemy.shotDamage, 4, index);
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.volleysLeft--;
                if (enemy.volleysLeft == 0)
                {
                    enemy.volleysLeft = 3;
                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 8 / 7;

                    return;
                }
            }
            else
            {
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[5].getHeight()
                        * scaleY / 2, 0, 1200, enemy.shotDamage * 2, 5, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        case 11:
            // Combines the other patterns. Stage 0 fires five rapid volleys that alternate with
            // counter between one image-3 shot and twin image-4 shots. Then stage 1 (image 5) or
            // stage 2 (image 6, vertical velocity 1500) fires once and play returns to stage 0.
            switch (enemy.stage)
            {
            case 0:
                if (enemy.counter == 0)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[3].getHeight()
                            * scaleY / 2, 0, 1000, enemy.shotDamage, 3, index);
                }
                else
                {
                    addEffect(enemy.posX - enemy.spriteWidth * 3 / 10, enemy.posY + enemy.spriteHeight / 2
                            - effectImages[4].getHeight() * scaleY / 2, 0, 1000, enemy.shotDamage, 4,
                            index);
                    addEffect(enemy.posX + enemy.spriteWidth * 3 / 10, enemy.posY + enemy.spriteHeight / 2
                            - effectImages[4].getHeight() * scaleY / 2, 0, 1000, enemy.shotDamage, 4,
                            index);
                }
                enemy.timer = 10;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.volleysLeft--;
                if (enemy.volleysLeft == 0)
                {
                    enemy.volleysLeft = 5;
                    if (enemy.counter != 0)
                    {
                        enemy.stage = 2;
                        enemy.timer = enemy.delay * 8 / 7;
                        enemy.counter = 0;

                        return;
                    }

                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 10 / 9;
                    enemy.counter = 1;

                    return;
                }

                return;
            case 1:
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[5].getHeight()
                        * scaleY / 2, 0, 1200, enemy.shotDamage * 3 / 2, 5, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            case 2:
                addEffect(enemy.posX, enemy.posY + enemy.spriteHeight / 2 - effectImages[6].getHeight()
                        * scaleY / 2, 0, 1500, enemy.shotDamage * 2, 6, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        }
    }

    // Copies every field of src into dst except landState.
    private static void copyActor(Lander src, Lander dst)
    {
        // Plain field-by-field assignment, so passing the same actor as src and dst leaves it
        // unchanged.
        dst.hitPoints = src.hitPoints;
        dst.collisionDamage = src.collisionDamage;
        dst.removeShotsOnDeath = src.removeShotsOnDeath;
        dst.shotDamage = src.shotDamage;
        dst.active = src.active;
        dst.faction = src.faction;
        dst.hitCount = src.hitCount;
        dst.shotSlots = src.shotSlots;
        dst.angularSpeed = src.angularSpeed;
        dst.angle = src.angle;
        dst.landingBonus = src.landingBonus;
        dst.baseX = src.baseX;
        dst.maxSpeed = src.maxSpeed;
        dst.initialY = src.initialY;
        dst.radius = src.radius;
        dst.initialAngle = src.initialAngle;
        dst.groundY = src.groundY;
        dst.mode = src.mode;
        dst.canFire = src.canFire;
        dst.eventCount = src.eventCount;
        dst.velocityX = src.velocityX;
        dst.velocityY = src.velocityY;
        dst.squadSize = src.squadSize;
        dst.squadInterval = src.squadInterval;
        dst.spriteHeight = src.spriteHeight;
        dst.delay = src.delay;
        dst.phase = src.phase;
        dst.cooldown = src.cooldown;
        dst.timer = src.timer;
        dst.volleysLeft = src.volleysLeft;
        dst.stage = src.stage;
        dst.stageCount = src.stageCount;
        dst.overlayFrameCount = src.overlayFrameCount;
        dst.overlayFrame = src.overlayFrame;
        dst.overlayFrameTicks = src.overlayFrameTicks;
        dst.counter = src.counter;
        dst.actorType = src.actorType;
        dst.spriteWidth = src.spriteWidth;
        dst.posX = src.posX;
        dst.posY = src.posY;
        dst.frameTimer = src.frameTimer;
        dst.frameDirection = src.frameDirection;
        dst.frameIndex = src.frameIndex;
    }

    private void addSprite(int startX, int startY, int dx, int dy, int imageIndex, int damage, int bulletKind)
    {
        // param, not imageIndex, is recorded as the sprite's type; the image is read here only to
        // size the collision box.
        bulletType[bulletCount] = bulletKind;
        bulletWidths[bulletCount] = bulletImages[imageIndex].getWidth() * scaleX;
        heights[bulletCount] = bulletImages[imageIndex].getHeight() * scaleY;
        bulletX[bulletCount] = startX;
        bulletY[bulletCount] = startY;
        dxs[bulletCount] = dx;
        dys[bulletCount] = dy;
        this.bulletDamage[bulletCount] = damage;
        // There is no bound check, so calling this when bulletCount already equals the array
        // length throws ArrayIndexOutOfBoundsException before the count changes.
        bulletCount++;
    }

    // Randomly picks an enemy actor type, weighted by the groupTopTypes entry for the given group.
    private int pickEnemyType(int groupCode)
    {
        // Groups other than 1, 2 and 4 return 0.
        int result = 0;
        switch(groupCode)
        {
        case 1:
            result = 0;
            if(groupTopTypes[0] == 1)
            {
                // Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be negative.
                // For group 1 that is never above 100 and yields 0; for groups 2 and 4 it falls
                // into the lowest kind.
                if(Math.abs(random.nextInt()) % 160 > 100)
                {
                    result = 1;
                    break;
                }
                result = 0;
            }
            break;

        case 2:
            // The roll's range sets which kinds can appear: 160 allows only 2 and 3, 240 adds 4
            // and 5, and 260 adds 6. Any other groupTopTypes[1] value leaves result at 0, which
            // always maps to kind 2.
            if(groupTopTypes[1] == 6)
            {
                result = Math.abs(random.nextInt()) % 260;
            } else if(groupTopTypes[1] == 5)
            {
                result = Math.abs(random.nextInt()) % 240;
            } else if(groupTopTypes[1] == 3)
            {
                result = Math.abs(random.nextInt()) % 160;
            }
            // With range 240, kind 2 takes 100 values, kind 3 takes 60, kinds 4 and 5 take 40
            // each, and kind 6 cannot occur.
            if(result < 100)
            {
                result = 2;
            } else
            if(result < 160)
            {
                result = 3;
            } else
            if(result < 200)
            {
                result = 4;
            } else
            if(result < 240)
            {
                result = 5;
            } else
            {
                result = 6;
            }
            break;

        case 4:
        {
            int roll = 0;
            // Same banding as group 2, shifted to kinds 7–11 and keyed on groupTopTypes[2] values
            // 11, 10 and 8. Any other value leaves roll at 0 and gives kind 7.
            if(groupTopTypes[2] == 11)
            {
                roll = Math.abs(random.nextInt()) % 260;
            } else if(groupTopTypes[2] == 10)
            {
                roll = Math.abs(random.nextInt()) % 240;
            } else if(groupTopTypes[2] == 8)
            {
                roll = Math.abs(random.nextInt()) % 160;
            }
            if(roll < 100)
            {
                result = 7;
            } else
            if(roll < 160)
            {
                result = 8;
            } else
            if(roll < 200)
            {
                result = 9;
            } else
            if(roll < 240)
            {
                result = 10;
            } else
            {
                result = 11;
            }
            break;
        }
        }
        return result;
    }

    /*
     * Holds the game's state on a canvas that also runs as a thread, and advances the battle mode one
     * frame per call of updateBattle. A battle frame first resolves hits in a fixed order: player
     * projectiles against the 30-slot actor pool, then enemy effects against the ship, then the ship
     * against actors. It then moves falling items, explosions, actors, effects, the ship and its
     * projectiles, fires the current weapon, and spawns items, enemies and queued squad members before
     * testing for the end of the level. Key flags set elsewhere are read here, and several are cleared
     * once used so that one press acts once. Each phase sits in its own try block that prints a
     * message and lets the rest of the frame run. After the level ends, the same method flies the ship
     * out, waits on the game-over screen, or serves the pause menu and its exit confirmation,
     * switching screens and music through setScreen and the midi helpers.
     */
    private static int timeoutMillis = 30000;
    private int eventIndex;
    private int eventCount;
    /**
     * Frames that must pass after an item appears before another may appear. spawnCooldown is
     * loaded from this value and counted down once per battle frame.
     */
    private int asteroidSpawnDelay = 200;
    private int spawnCooldown;
    /**
     * Distance each falling item moves down per frame. An item is removed once its top edge passes
     * screenBottom.
     */
    private int asteroidSpeed = 50;
    /**
     * Set on the frame the departing ship is fully above the top. The following frame then loads
     * the next level and switches to screen 7.
     */
    private boolean shipDeparted;
    private int[] groupCounts = new int[2];
    /**
     * Each pair holds the minimum and maximum of a hit box. The ship pairs are rebuilt from
     * playerShipX, playerShipY and the ship size at the start of every battle frame, and both ship tests
     * reuse them.
     */
    public int[] shipXRange = new int[2];
    public int[] shipYRange = new int[2];
    /**
     * Scratch box of the actor under test, rebuilt from its position and size before every
     * comparison.
     */
    public int[] enemyXRange = new int[2];
    public int[] enemyYRange = new int[2];
    /**
     * Distance the ship moves per frame on each axis while a direction key is held.
     */
    private int shipSpeedX = 600;
    private int shipSpeedY = 600;
    /**
     * In battle only the sign of shipVelX is used, to pick the banked or level ship image. After
     * the level ends, it and shipVelY carry the exit flight velocity added to the position each
     * frame.
     */
    private int shipVelX;
    private int shipVelY;
    /**
     * Frames until the next volley. Firing happens only at zero, and then reloads this from
     * weaponFireDelays for the weapon or 10 for the default gun.
     */
    private int fireCooldown;
    /**
     * Lives left. It drops by one after each ship explosion, the level ends in game over once it
     * is below zero, and restarting from game over sets it back to 5.
     */
    /**
     * Printed in the HUD. A negative value switches the battle scene from normal play to the
     * failure branch.
     */
    private byte livesLeft = 5;
    /**
     * hp taken from an actor each time it rams the ship, whether or not the ram destroys it.
     */
    private int ramDamageToActor = 150;
    /**
     * Frame durations of the ship explosion. The explosion starts at frame -1 with entry 0 and
     * ends when frame 3 runs out.
     */
    private int[] explosionDurations = new int[4];
    /**
     * Position, current frame and remaining ticks of the ship explosion, taken from the ship
     * centre at the moment it dies.
     */
    /**
     * World position and current frame of the player explosion. A frame of -1 draws nothing.
     */
    private int explosionX;
    /**
     * World position and current frame of the player explosion. A frame of -1 draws nothing.
     */
    private int explosionY;
    /**
     * World position and current frame of the player explosion. A frame of -1 draws nothing.
     */
    private int explosionFrame;
    private int explosionTimer;
    private int enemiesChecked;
    private int maxShipExplosions;

    // Advances one frame of the battle screen, its pause menu and the exit confirmation.
    private void updateBattle() {
        // An exception inside a battle phase only prints its message and the next phase still
        // runs. The outer catch also covers the menu branches, where a failure drops the rest of
        // that frame.
        try {
            // When pauseMenuOpen is false, the battle or its aftermath runs. When it is true, the
            // pause menu, its confirmation or the dismiss wait runs instead.
            if (!this.pauseMenuOpen) {
                if (!this.levelEnded) {
                    // Cleared every battle frame, so that the game-over branch recognises its
                    // first frame.
                    this.gameOverMusicStarted = false;
                    
                    // Ship box centred on playerShipX, playerShipY. For example, playerShipX 10000 with
                    // playerShipWidth 2000 gives the range 9000 to 11000. It uses the size from the
                    // previous frame, because playerShipWidth is recomputed later in the movement
                    // phase.
                    this.shipXRange[0] = this.playerShipX - this.playerShipWidth / 2;
                    this.shipXRange[1] = this.playerShipX + this.playerShipWidth / 2;
                    this.shipYRange[0] = this.playerShipY - this.playerShipHeight / 2;
                    this.shipYRange[1] = this.playerShipY + this.playerShipHeight / 2;
                    // Hit phase, in a fixed order: projectiles against actors, then effects
                    // against the ship, then the ship against actors.
                    try {
                        if (this.bulletCount > 0) {
                            for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                                int hit = 0;
                                
                                int left = this.bulletX[bullet] - this.bulletWidths[bullet] / 2;
                                int top = this.bulletY[bullet] - this.heights[bullet] / 2;
                                int right = this.bulletX[bullet] + this.bulletWidths[bullet] / 2;
                                int bottom = this.bulletY[bullet] + this.heights[bullet] / 2;
                                // Only active slots are counted. The scan stops once
                                // enemiesChecked reaches actorCount, so slots after the last
                                // active actor are never visited.
                                if (this.actorCount > 0) {
                                    this.enemiesChecked = 0;
                                    for (int actor = 0; actor < 30; actor++) {
                                        if (this.actors[actor].active) {
                                            this.enemiesChecked++;

                                            this.enemyXRange[0] = this.actors[actor].posX - this.actors[actor].spriteWidth / 2;
                                            this.enemyXRange[1] = this.actors[actor].posX + this.actors[actor].spriteWidth / 2;
                                            this.enemyYRange[0] = this.actors[actor].posY - this.actors[actor].spriteHeight / 2;
                                            this.enemyYRange[1] = this.actors[actor].posY + this.actors[actor].spriteHeight / 2;
                                            // The X test passes when either side edge of the
                                            // projectile lies inside the actor's span. The Y test
                                            // passes when either span has an edge inside the
                                            // other. All comparisons are inclusive, so touching
                                            // edges count as a hit.
                                            if ((left >= this.enemyXRange[0] && left <= this.enemyXRange[1] || right >= this.enemyXRange[0] && right <= this.enemyXRange[1])
                                                    && (top >= this.enemyYRange[0] && top <= this.enemyYRange[1] || bottom >= this.enemyYRange[0] && bottom <= this.enemyYRange[1]
                                                    || this.enemyYRange[0] >= top && this.enemyYRange[0] <= bottom || this.enemyYRange[1] >= top && this.enemyYRange[1] <= bottom)) {
                                                this.actors[actor].hitPoints -= this.bulletDamage[bullet];
                                                // A moving projectile is used up by its first hit. A
                                                // stationary one stays and keeps damaging every
                                                // actor it overlaps in this pass.
                                                if (this.dxs[bullet] != 0 || this.dys[bullet] != 0) {
                                                    removeProjectile(bullet);
                                                    hit = 1;
                                                }
                                                
                                                // On death the actor frees its slot, and both its
                                                // group's alive count and the total drop by one.
                                                if (this.actors[actor].hitPoints <= 0) {
                                                    this.actors[actor].active = false;

                                                    this.groupAlive[this.actors[actor].faction]--;
                                                    this.actorCount--;
                                                    
                                                    // Effects owned by the dying actor are removed as
                                                    // well. The index steps back after each removal so
                                                    // the position is examined again.
                                                    if (this.actors[actor].removeShotsOnDeath) {
                                                        for (int eff = 0; eff < this.effectCount; eff++) {
                                                            if (this.effectOwner[eff] == actor) {
                                                                int savedEff = eff;
                                                                eff--;
                                                                removeEffect(savedEff);
                                                            }
                                                        }
                                                    }
                                                    // An explosion entry is reserved by raising the
                                                    // count first. The reservation is undone when the
                                                    // list already exceeds maxEnemyExplosions or the
                                                    // type has no explosion frames. The entry starts at
                                                    // frame -1 with the type's delay, so the first frame
                                                    // appears after one delay.
                                                    this.enemyExplosionCount++;
                                                    if (this.enemyExplosionCount > this.maxEnemyExplosions) {
                                                        this.enemyExplosionCount--;
                                                    } else if (this.explosionFrameCounts[this.actors[actor].actorType] > 0) {
                                                        this.enemyExplosionX[this.enemyExplosionCount - 1] = this.actors[actor].posX;
                                                        this.enemyExplosionY[this.enemyExplosionCount - 1] = this.actors[actor].posY;
                                                        this.enemyExplosionKind[this.enemyExplosionCount - 1] = this.actors[actor].actorType;
                                                        this.enemyExplosionTimer[this.enemyExplosionCount - 1] = this.explosionFrameDelays[this.actors[actor].actorType];
                                                        this.enemyExplosionFrame[this.enemyExplosionCount - 1] = -1;
                                                    } else {
                                                        this.enemyExplosionCount--;
                                                    }
                                                    
                                                    // Maps the actor type to an extra explosion kind:
                                                    // types 2, 3, 4, 7, 8 and 9 give kind 0, types 5 and
                                                    // 10 give kind 1, and types 6 and 11 give kind 2.
                                                    // Any other type gets no extra explosion.
                                                    int kind = -1;
                                                    switch (this.actors[actor].actorType) {
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                            kind = 0;
                                                            break;
                                                        case 5:
                                                        case 10:
                                                            kind = 1;
                                                            break;
                                                        case 6:
                                                        case 11:
                                                            kind = 2;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Same reserve-then-undo step on the typed explosion
                                                    // list, capped by maxShipExplosions, with the timer
                                                    // taken from shipExplosionDelays for the kind.
                                                    if (kind > -1) {
                                                        this.enemyExplosionTypeCount++;
                                                        if (this.enemyExplosionTypeCount > this.maxShipExplosions) {
                                                            this.enemyExplosionTypeCount--;
                                                        } else {
                                                            this.enemyExplosionTypeX[this.enemyExplosionTypeCount - 1] = this.actors[actor].posX;
                                                            this.enemyExplosionTypeY[this.enemyExplosionTypeCount - 1] = this.actors[actor].posY;
                                                            this.enemyExplosionTypeKind[this.enemyExplosionTypeCount - 1] = kind;
                                                            this.enemyExplosionTypeTimer[this.enemyExplosionTypeCount - 1] = this.shipExplosionDelays[kind];
                                                            this.enemyExplosionTypeFrame[this.enemyExplosionTypeCount - 1] = -1;
                                                        }
                                                    }
                                                }
                                                // Stop testing actors once this projectile has been
                                                // used up.
                                                if (hit != 0) {
                                                    break;
                                                }
                                            }
                                            if (this.enemiesChecked >= this.actorCount) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // A projectile is kept if it hit, if it is stationary, or if its
                                // bottom edge is still at or below screenTop, which serves as
                                // the top of the play area. Otherwise it is removed and the index
                                // steps back.
                                if (hit != 0 || (this.dxs[bullet] == 0 && this.dys[bullet] == 0) || bottom >= this.screenTop) continue;
                                int savedBullet = bullet;
                                bullet--;
                                removeProjectile(savedBullet);
                            }
                        }
                        // Effect hits are skipped while the ship is respawning.
                        if (!this.respawning) {
                            for (int eb = 0; eb < this.effectCount; eb++) {
                                int left = this.effectX[eb] - this.effectWidth[eb] / 2;
                                int top = this.effectY[eb] - this.effectHeight[eb] / 2;
                                int right = this.effectX[eb] + this.effectWidth[eb] / 2;
                                int bottom = this.effectY[eb] + this.effectHeight[eb] / 2;
                                // Skip the effect when the boxes miss. That is, no side edge of
                                // the effect lies inside the ship's X span, or in Y neither box
                                // has an edge inside the other.
                                if ((left < this.shipXRange[0] || left > this.shipXRange[1]) && (right < this.shipXRange[0] || right > this.shipXRange[1])
                                        || (top < this.shipYRange[0] || top > this.shipYRange[1]) && (bottom < this.shipYRange[0] || bottom > this.shipYRange[1])
                                        && (this.shipYRange[0] < top || this.shipYRange[0] > bottom) && (this.shipYRange[1] < top || this.shipYRange[1] > bottom)) continue;
                                // effectDamage is the hit's damage. With damage 50 and a table value of
                                // 40, shieldEnergy drops by 20 and shipEnergy by the other 30. If
                                // shieldEnergy goes negative, that amount is added to shipEnergy, dmg
                                // becomes the shortfall, and shieldEnergy is set to zero before the
                                // final subtraction.
                                int dmg = this.effectDamage[eb] * this.damageTable[this.damageRow][this.shieldTier] / 100;
                                this.shieldEnergy -= dmg;
                                if (this.shieldEnergy < 0) {
                                    this.shipEnergy += this.shieldEnergy;
                                    dmg = -this.shieldEnergy;
                                    this.shieldEnergy = 0;
                                }
                                this.shipEnergy -= this.effectDamage[eb] - dmg;
                                // The effect is spent on contact and removed, and the index steps
                                // back so the next effect is not skipped.
                                int saved = eb;
                                eb--;
                                removeEffect(saved);
                                // Ship destroyed: shipEnergy is floored at zero, the explosion starts
                                // at the ship centre at frame -1, and the loop stops because
                                // further hits no longer matter.
                                if (this.shipEnergy > 0) continue;
                                this.shipEnergy = 0;
                                this.explosionFrame = -1;
                                this.explosionX = this.playerShipX;
                                this.explosionY = this.playerShipY;
                                this.explosionTimer = this.explosionDurations[0];
                                this.shipExploding = true;
                                break;
                            }
                        }
                        // Ship-against-actor pass, skipped while the ship is exploding or
                        // respawning.
                        if (!this.shipExploding && !this.respawning && this.actorCount > 0) {
                            this.enemiesChecked = 0;
                            for (int actor = 0; actor < 30; actor++) {
                                if (!this.actors[actor].active) continue;
                                this.enemiesChecked++;
                                
                                this.enemyXRange[0] = this.actors[actor].posX - this.actors[actor].spriteWidth / 2;
                                this.enemyXRange[1] = this.actors[actor].posX + this.actors[actor].spriteWidth / 2;
                                this.enemyYRange[0] = this.actors[actor].posY - this.actors[actor].spriteHeight / 2;
                                this.enemyYRange[1] = this.actors[actor].posY + this.actors[actor].spriteHeight / 2;
                                
                                // An actor whose top edge has passed screenBottom leaves without
                                // an explosion. The same scan then still tests it for a ram, but
                                // only if it is still active.
                                if (this.actors[actor].active && this.enemyYRange[0] > this.screenBottom) {
                                    this.actors[actor].active = false;
                                    this.actorCount--;

                                    this.groupAlive[this.actors[actor].faction]--;
                                }
                                
                                // Eight corner tests: a corner of the ship box inside the actor,
                                // or a corner of the actor inside the ship box. Two boxes that
                                // cross without any corner inside the other, such as a tall thin
                                // box through a wide flat one, give no hit.
                                if (this.actors[actor].active && (this.shipXRange[0] >= this.enemyXRange[0] && this.shipXRange[0] <= this.enemyXRange[1] && this.shipYRange[0] >= this.enemyYRange[0] && this.shipYRange[0] <= this.enemyYRange[1]
                                        || this.shipXRange[0] >= this.enemyXRange[0] && this.shipXRange[0] <= this.enemyXRange[1] && this.shipYRange[1] >= this.enemyYRange[0] && this.shipYRange[1] <= this.enemyYRange[1]
                                        || this.shipXRange[1] >= this.enemyXRange[0] && this.shipXRange[1] <= this.enemyXRange[1] && this.shipYRange[0] >= this.enemyYRange[0] && this.shipYRange[0] <= this.enemyYRange[1]
                                        || this.shipXRange[1] >= this.enemyXRange[0] && this.shipXRange[1] <= this.enemyXRange[1] && this.shipYRange[1] >= this.enemyYRange[0] && this.shipYRange[1] <= this.enemyYRange[1]
                                        || this.enemyXRange[0] >= this.shipXRange[0] && this.enemyXRange[0] <= this.shipXRange[1] && this.enemyYRange[0] >= this.shipYRange[0] && this.enemyYRange[0] <= this.shipYRange[1]
                                        || this.enemyXRange[0] >= this.shipXRange[0] && this.enemyXRange[0] <= this.shipXRange[1] && this.enemyYRange[1] >= this.shipYRange[0] && this.enemyYRange[1] <= this.shipYRange[1]
                                        || this.enemyXRange[1] >= this.shipXRange[0] && this.enemyXRange[1] <= this.shipXRange[1] && this.enemyYRange[0] >= this.shipYRange[0] && this.enemyYRange[0] <= this.shipYRange[1]
                                        || this.enemyXRange[1] >= this.shipXRange[0] && this.enemyXRange[1] <= this.shipXRange[1] && this.enemyYRange[1] >= this.shipYRange[0] && this.enemyYRange[1] <= this.shipYRange[1])) {
                                    // Ramming damage is split between shieldEnergy and shipEnergy
                                    // exactly as for effects. The actor also loses ramDamageToActor hp,
                                    // 150 by default, and dies and explodes through the same bookkeeping
                                    // as a projectile kill.
                                    int dmg = this.actors[actor].collisionDamage * this.damageTable[this.damageRow][this.shieldTier] / 100;
                                    this.shieldEnergy -= dmg;
                                    if (this.shieldEnergy < 0) {
                                        this.shipEnergy += this.shieldEnergy;
                                        dmg = -this.shieldEnergy;
                                        this.shieldEnergy = 0;
                                    }
                                    this.shipEnergy -= this.actors[actor].collisionDamage - dmg;
                                    this.actors[actor].hitPoints -= this.ramDamageToActor;
                                    if (this.actors[actor].hitPoints <= 0) {
                                        this.actors[actor].active = false;

                                        this.groupAlive[this.actors[actor].faction]--;
                                        this.actorCount--;
                                        this.enemyExplosionCount++;
                                        if (this.enemyExplosionCount > this.maxEnemyExplosions) {
                                            this.enemyExplosionCount--;
                                        } else if (this.explosionFrameCounts[this.actors[actor].actorType] > 0) {
                                            this.enemyExplosionX[this.enemyExplosionCount - 1] = this.actors[actor].posX;
                                            this.enemyExplosionY[this.enemyExplosionCount - 1] = this.actors[actor].posY;
                                            this.enemyExplosionKind[this.enemyExplosionCount - 1] = this.actors[actor].actorType;
                                            this.enemyExplosionTimer[this.enemyExplosionCount - 1] = this.explosionFrameDelays[this.actors[actor].actorType];
                                            this.enemyExplosionFrame[this.enemyExplosionCount - 1] = -1;
                                        } else {
                                            this.enemyExplosionCount--;
                                        }
                                        
                                        int kind = -1;
                                        switch (this.actors[actor].actorType) {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 7:
                                            case 8:
                                            case 9:
                                                kind = 0;
                                                break;
                                            case 5:
                                            case 10:
                                                kind = 1;
                                                break;
                                            case 6:
                                            case 11:
                                                kind = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (kind > -1) {
                                            this.enemyExplosionTypeCount++;
                                            if (this.enemyExplosionTypeCount > this.maxShipExplosions) {
                                                this.enemyExplosionTypeCount--;
                                            } else {
                                                this.enemyExplosionTypeX[this.enemyExplosionTypeCount - 1] = this.actors[actor].posX;
                                                this.enemyExplosionTypeY[this.enemyExplosionTypeCount - 1] = this.actors[actor].posY;
                                                this.enemyExplosionTypeKind[this.enemyExplosionTypeCount - 1] = kind;
                                                this.enemyExplosionTypeTimer[this.enemyExplosionTypeCount - 1] = this.shipExplosionDelays[kind];
                                                this.enemyExplosionTypeFrame[this.enemyExplosionTypeCount - 1] = -1;
                                            }
                                        }
                                    }
                                    // The ship's death ends the scan early, and the explosion
                                    // setup matches the effect case.
                                    if (this.shipEnergy <= 0) {
                                        this.shipEnergy = 0;
                                        this.explosionFrame = -1;
                                        this.explosionX = this.playerShipX;
                                        this.explosionY = this.playerShipY;
                                        this.explosionTimer = this.explosionDurations[0];
                                        this.shipExploding = true;
                                        break;
                                    }
                                }
                                // All active actors have been seen, so the remaining slots are
                                // skipped.
                                if (this.enemiesChecked >= this.actorCount) break;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("Error battle step: hitTypeMask check");
                    }
                    // Movement phase. Each step has its own catch, so a failure in one does not
                    // stop the steps after it.
                    try {
                        try {
                            // Falling items drift down by asteroidSpeed and are removed once fully
                            // below screenBottom, with the index stepping back after each removal.
                            if (this.asteroidCount > 0) {
                                for (int item = 0; item < this.asteroidCount; item++) {
                                    this.asteroidY[item] += this.asteroidSpeed;
                                    if (this.asteroidY[item] - this.asteroidH[item] / 2 <= this.screenBottom) continue;
                                    int savedItem = item;
                                    item--;
                                    removeItem(savedItem);
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : garb");
                        }
                        try {
                            // Advances each enemy explosion and packs the survivors to the front
                            // of the arrays in one pass. With 3 frames and a delay of 2, an entry
                            // starting at frame -1 steps to frames 0, 1 and 2 every 2 ticks. It is
                            // dropped on the 8th tick, when its timer reaches zero on the last
                            // frame.
                            int kept = 0;
                            if (this.enemyExplosionCount > 0) {
                                for (int j = 0; j < this.enemyExplosionCount; j++) {
                                    this.enemyExplosionTimer[j]--;
                                    if (this.enemyExplosionTimer[j] == 0 && this.enemyExplosionFrame[j] < this.explosionFrameCounts[this.enemyExplosionKind[j]] - 1) {
                                        this.enemyExplosionFrame[j]++;
                                        this.enemyExplosionTimer[j] = this.explosionFrameDelays[this.enemyExplosionKind[j]];
                                    }
                                    // An entry whose timer has run out on its last frame is not
                                    // copied, so it disappears once the count is set to kept.
                                    if (this.enemyExplosionTimer[j] == 0 && this.enemyExplosionFrame[j] == this.explosionFrameCounts[this.enemyExplosionKind[j]] - 1) continue;

                                    this.enemyExplosionX[kept] = this.enemyExplosionX[j];
                                    this.enemyExplosionY[kept] = this.enemyExplosionY[j];
                                    this.enemyExplosionKind[kept] = this.enemyExplosionKind[j];
                                    this.enemyExplosionFrame[kept] = this.enemyExplosionFrame[j];
                                    this.enemyExplosionTimer[kept] = this.enemyExplosionTimer[j];
                                    kept++;
                                }
                            }
                            this.enemyExplosionCount = kept;
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : enemy explose");
                        }
                        // Same advance and packing for the typed explosions. Here the frame count
                        // comes from the length of the kind's image array.
                        try {
                            int kept = 0;
                            if (this.enemyExplosionTypeCount > 0) {
                                for (int j = 0; j < this.enemyExplosionTypeCount; j++) {
                                    this.enemyExplosionTypeTimer[j]--;
                                    if (this.enemyExplosionTypeTimer[j] == 0 && this.enemyExplosionTypeFrame[j] < this.shipExplosionImages[this.enemyExplosionTypeKind[j]].length - 1) {
                                        this.enemyExplosionTypeFrame[j]++;
                                        this.enemyExplosionTypeTimer[j] = this.shipExplosionDelays[this.enemyExplosionTypeKind[j]];
                                    }
                                    if (this.enemyExplosionTypeTimer[j] == 0 && this.enemyExplosionTypeFrame[j] == this.shipExplosionImages[this.enemyExplosionTypeKind[j]].length - 1) continue;

                                    this.enemyExplosionTypeX[kept] = this.enemyExplosionTypeX[j];
                                    this.enemyExplosionTypeY[kept] = this.enemyExplosionTypeY[j];
                                    this.enemyExplosionTypeKind[kept] = this.enemyExplosionTypeKind[j];
                                    this.enemyExplosionTypeFrame[kept] = this.enemyExplosionTypeFrame[j];
                                    this.enemyExplosionTypeTimer[kept] = this.enemyExplosionTypeTimer[j];
                                    kept++;
                                }
                            }
                            this.enemyExplosionTypeCount = kept;
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : explose type");
                        }
                        // Ship explosion: each time the timer runs out, the frame advances and
                        // reloads its duration. When frame 3 runs out, a life is taken and shipEnergy
                        // and shieldEnergy are refilled.
                        try {
                            if (this.shipExploding) {
                                this.explosionTimer--;
                                if (this.explosionTimer <= 0 && this.explosionFrame != 3) {
                                    this.explosionFrame++;
                                    this.explosionTimer = this.explosionDurations[this.explosionFrame];
                                }
                                if (this.explosionTimer <= 0 && this.explosionFrame == 3) {
                                    this.shipExploding = false;
                                    this.livesLeft--;
                                    this.shipEnergy = 200;
                                    this.shieldEnergy = this.shieldCapacities[0][this.shieldLevels[0]];
                                    // With lives left, the ship reappears at x 10000, one and a
                                    // half ship heights above screenBottom, and starts the respawn
                                    // period. With none left, the level-end test later in this
                                    // frame fires at once.
                                    if (this.livesLeft >= 0) {
                                        this.playerShipX = 10000;
                                        this.playerShipY = this.screenBottom - this.playerShipHeight * 3 / 2;
                                        this.respawning = true;
                                        this.respawnTicks = 0;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship explose");
                        }
                        // Each active actor moves. It fires through fireEnemyVolley only when
                        // readyToFire agrees and its shots still fit under effectCapacity.
                        try {
                            if (this.actorCount > 0) {
                                this.enemiesChecked = 0;
                                for (int actor = 0; actor < 30; actor++) {
                                    if (!this.actors[actor].active) continue;
                                    this.enemiesChecked++;

                                    this.actors[actor].update();
                                    if (this.actors[actor].readyToFire() && this.effectCount + this.actors[actor].shotSlots < this.effectCapacity) {
                                        fireEnemyVolley(actor);
                                    }
                                    if (this.enemiesChecked >= this.actorCount) break;
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : enemy pos");
                        }
                        // Effects move by their velocity and are removed once their top edge
                        // reaches screenBottom.
                        try {
                            if (this.effectCount > 0) {
                                for (int eb = 0; eb < this.effectCount; eb++) {
                                    this.effectX[eb] += this.effectVx[eb];
                                    this.effectY[eb] += this.effectVy[eb];
                                    int spare = 0;
                                    if (this.effectY[eb] - this.effectHeight[eb] / 2 >= this.screenBottom) {
                                        int saved = eb;
                                        eb--;
                                        removeEffect(saved);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : enemy bullets pos");
                        }
                        try {
                            // shipVelX is zeroed and then set from the keys; only its sign is used
                            // below. Each axis moves by the full speed or clamps to the boundary.
                            // For example, with playerShipX 1500, speed 600 and width 2000, 1500 - 600
                            // - 1000 is not above 0, so playerShipX becomes 1000.
                            this.shipVelX = 0;
                            if (this.keyLeft || this.altLeft || this.diagUpLeft || this.diagDownLeft) {
                                if (this.playerShipX - this.shipSpeedX - this.playerShipWidth / 2 > 0) {
                                    this.playerShipX -= this.shipSpeedX;
                                } else {
                                    this.playerShipX = this.playerShipWidth / 2;
                                }
                                this.shipVelX = -this.shipSpeedX;
                            }
                            // When left and right are held together, both moves apply and shipVelX
                            // ends up positive, so the ship shows the right-banked image.
                            if (this.keyRight || this.altRight || this.diagUpRight || this.diagDownRight) {
                                if (this.playerShipX + this.shipSpeedX + this.playerShipWidth / 2 < 20000) {
                                    this.playerShipX += this.shipSpeedX;
                                } else {
                                    this.playerShipX = 20000 - this.playerShipWidth / 2;
                                }
                                this.shipVelX = this.shipSpeedX;
                            }
                            // Up and down clamp against screenTop and screenBottom. They
                            // leave shipVelX alone, so vertical movement never changes the image.
                            if (this.keyUp || this.altUp || this.diagUpLeft || this.diagUpRight) {
                                if (this.playerShipY - this.shipSpeedY - this.playerShipHeight / 2 > this.screenTop) {
                                    this.playerShipY -= this.shipSpeedY;
                                } else {
                                    this.playerShipY = this.screenTop + this.playerShipHeight / 2;
                                }
                            }
                            if (this.keyDown || this.altDown || this.diagDownLeft || this.diagDownRight) {
                                if (this.playerShipY + this.shipSpeedY + this.playerShipHeight / 2 < this.screenBottom) {
                                    this.playerShipY += this.shipSpeedY;
                                } else {
                                    this.playerShipY = this.screenBottom - this.playerShipHeight / 2;
                                }
                            }
                            // Weapon switch: search forward from the current weapon for the next
                            // owned one, wrapping to 0. When only the current weapon is owned, the
                            // search returns to it and nothing changes. The default gun, -1, is
                            // never switched away from here.
                            if (this.leftSoftKey) {
                                if (this.currentWeapon > -1) {
                                    byte next;
                                    for (next = (byte)(this.currentWeapon + 1); next < 5 && this.weaponLevels[next] <= -1; next++) {
                                    }
                                    if (next == 5) {
                                        for (next = 0; next <= this.currentWeapon && this.weaponLevels[next] <= -1; next++) {
                                        }
                                    }
                                    // On an actual switch, stationary projectiles are cleared
                                    // before the new weapon takes over.
                                    if (this.currentWeapon != next) {
                                        for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                                            if (this.dxs[bullet] != 0 || this.dys[bullet] != 0) continue;
                                            int savedBullet = bullet;
                                            bullet--;
                                            removeProjectile(savedBullet);
                                        }
                                        this.currentWeapon = next;
                                    }
                                }
                                // nextWeapon becomes the owned weapon after the current one. For
                                // example, with weapons 0 and 2 owned and weapon 2 active, the
                                // search from 3 finds nothing and wraps to 0. With the default gun
                                // active, the search covers all five.
                                this.nextWeapon = this.currentWeapon;
                                byte candidate;
                                for (candidate = (byte)(this.nextWeapon + 1); candidate < 5; candidate++) {
                                    if (this.weaponLevels[candidate] <= -1) continue;
                                    this.nextWeapon = candidate;
                                    break;
                                }
                                if (candidate >= 5) {
                                    for (byte first = 0; first <= this.nextWeapon; first++) {
                                        if (this.weaponLevels[first] <= -1) continue;
                                        this.nextWeapon = first;
                                        break;
                                    }
                                }
                                // The flag is consumed, so one press switches only once.
                                this.leftSoftKey = false;
                            }
                            // Moving right shows image 2, moving left image 0, and standing still
                            // image 1.
                            if (this.shipVelX > 0) {
                                this.shipBankFrame = 2;
                            } else if (this.shipVelX < 0) {
                                this.shipBankFrame = 0;
                            } else {
                                this.shipBankFrame = 1;
                            }
                            // The ship size follows the chosen image and feeds the hit box on the
                            // next frame.
                            this.playerShipWidth = this.shipBankImages[this.shipBankFrame].getWidth() * this.scaleX;
                            this.playerShipHeight = this.shipBankImages[this.shipBankFrame].getHeight() * this.scaleY;

                            // The engine frame toggles between 0 and 1 each time the countdown in
                            // entry 1 reaches zero; the countdown is then reloaded from entry 0.
                            this.playerFrames[1] = (byte)(this.playerFrames[1] - 1);
                            if (this.playerFrames[1] == 0) {
                                this.playerFrames[1] = this.playerFrames[0];
                                this.playerFrames[2] = (byte)(this.playerFrames[2] + 1);
                                if (this.playerFrames[2] > 1) {
                                    this.playerFrames[2] = 0;
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship pos");
                        }
                        // Projectile movement: stationary projectiles are dropped after their one
                        // collision pass. Moving ones advance and are removed once their bottom
                        // edge is at or above screenTop.
                        try {
                            if (this.bulletCount > 0) {
                                for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                                    if (this.dxs[bullet] == 0 && this.dys[bullet] == 0) {
                                        int savedBullet = bullet;
                                        bullet--;
                                        removeProjectile(savedBullet);
                                        continue;
                                    }
                                    this.bulletX[bullet] += this.dxs[bullet];
                                    this.bulletY[bullet] += this.dys[bullet];
                                    if (this.bulletY[bullet] + this.heights[bullet] / 2 > this.screenTop) continue;
                                    int savedBullet = bullet;
                                    bullet--;
                                    removeProjectile(savedBullet);
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship bullets pos");
                        }
                        try {
                            // Volleys fire whenever the cooldown is zero and the volley fits, with
                            // no key involved. slots is the number of shots one volley adds:
                            // weaponShotCounts for a weapon, 1 for the default gun.
                            if (this.fireCooldown == 0) {
                                int idx = 0;
                                int slots;
                                if (this.currentWeapon == -1) {
                                    slots = 1;
                                } else {
                                    slots = this.weaponShotCounts[this.currentWeapon];
                                }
                                if (this.bulletCount + slots <= this.maxBullets) {
                                    if (this.currentWeapon == -1) {
                                        this.fireCooldown = 10;
                                    } else {
                                        this.fireCooldown = this.weaponFireDelays[this.currentWeapon];
                                    }
                                    // Volley patterns, all moving up 1000 per frame. -1 and 0: one
                                    // shot from the nose. 1: two shots from points 20% in from
                                    // each side. 2: three shots spread by -200, 0 and 200. 3: four
                                    // shots from the ship's edges, two of them angled. 4: the
                                    // three-shot spread plus two angled edge shots.
                                    switch (this.currentWeapon) {
                                        case -1: {
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[0].getHeight() * this.scaleY / 2, 0, -1000, 0, 20, 0);
                                            break;
                                        }
                                        // Weapons 0 to 4 pass
                                        // weaponDamage[weapon][weaponLevels[weapon]], so a weapon's
                                        // level changes that value for every shot of its volley.
                                        // The default gun passes a fixed 20.
                                        case 0: {
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.weaponDamage[0][this.weaponLevels[0]], 1);
                                            break;
                                        }
                                        case 1: {
                                            addSprite(this.playerShipX - this.playerShipWidth / 2 + this.playerShipWidth * 2 / 10, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.weaponDamage[1][this.weaponLevels[1]], 1);
                                            addSprite(this.playerShipX + this.playerShipWidth / 2 - this.playerShipWidth * 2 / 10, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.weaponDamage[1][this.weaponLevels[1]], 1);
                                            break;
                                        }
                                        case 2: {
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.weaponDamage[2][this.weaponLevels[2]], 2);
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.weaponDamage[2][this.weaponLevels[2]], 2);
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.weaponDamage[2][this.weaponLevels[2]], 2);
                                            break;
                                        }
                                        case 3: {
                                            addSprite(this.playerShipX - this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.weaponDamage[3][this.weaponLevels[3]], 2);
                                            addSprite(this.playerShipX + this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.weaponDamage[3][this.weaponLevels[3]], 2);
                                            addSprite(this.playerShipX - this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.weaponDamage[3][this.weaponLevels[3]], 2);
                                            addSprite(this.playerShipX + this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.weaponDamage[3][this.weaponLevels[3]], 2);
                                            break;
                                        }
                                        case 4: {
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.weaponDamage[4][this.weaponLevels[4]], 2);
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.weaponDamage[4][this.weaponLevels[4]], 2);
                                            addSprite(this.playerShipX, this.playerShipY - this.playerShipHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.weaponDamage[4][this.weaponLevels[4]], 2);
                                            addSprite(this.playerShipX - this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, -250, -1000, 2, this.weaponDamage[4][this.weaponLevels[4]], 2);
                                            addSprite(this.playerShipX + this.playerShipWidth / 2, this.playerShipY - this.playerShipHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 250, -1000, 2, this.weaponDamage[4][this.weaponLevels[4]], 2);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship shooting");
                        }
                    } catch (Exception ex) {
                        System.out.println("Error battle step: solve position");
                    }
                    // Counters phase: item spawning, actor animation, cooldowns, squads, respawn
                    // time, enemy spawning and the background scroll.
                    try {
                        if (this.spawnCooldown > 0) {
                            this.spawnCooldown--;
                        } else if (this.asteroidCount < 10 && Math.abs(this.random.nextInt()) % 100 < 8) {
                            this.asteroidCount++;

                            this.asteroidTypes[this.asteroidCount - 1] = (byte)(Math.abs(this.random.nextInt()) % 6);
                            this.asteroidW[this.asteroidCount - 1] = this.asteroidImages[this.asteroidTypes[this.asteroidCount - 1]].getWidth() * this.scaleX;
                            this.asteroidH[this.asteroidCount - 1] = this.asteroidImages[this.asteroidTypes[this.asteroidCount - 1]].getHeight() * this.scaleY;

                            this.asteroidY[this.asteroidCount - 1] = this.screenTop - this.asteroidH[this.asteroidCount - 1] / 2;
                            this.asteroidX[this.asteroidCount - 1] = Math.abs(this.random.nextInt()) % 20000;
                            
                            this.spawnCooldown = this.asteroidSpawnDelay;
                        }
                        // Animates actors whose type has a positive frame delay, stepping forward
                        // or backward by frameDirection and wrapping at either end. enemiesChecked
                        // counts only these actors, so the scan stops early only when every active
                        // actor animates.
                        if (this.actorCount > 0) {
                            this.enemiesChecked = 0;
                            for (int actor = 0; actor < 30; actor++) {
                                if (this.actors[actor].active && this.actorFrameDelays[this.actors[actor].actorType] > 0) {
                                    this.enemiesChecked++;
                                    if (this.actors[actor].frameTimer > 0) {
                                        this.actors[actor].frameTimer--;
                                    } else {
                                        this.actors[actor].frameTimer = this.actorFrameDelays[this.actors[actor].actorType];
                                        if (this.actors[actor].frameDirection > 0) {
                                            this.actors[actor].frameIndex++;
                                            if (this.actors[actor].frameIndex >= this.enemyFrameCounts[this.actors[actor].actorType]) {
                                                this.actors[actor].frameIndex = 0;
                                            }
                                        } else {
                                            this.actors[actor].frameIndex--;
                                            if (this.actors[actor].frameIndex < 0) {
                                                this.actors[actor].frameIndex = this.enemyFrameCounts[this.actors[actor].actorType] - 1;
                                            }
                                        }
                                    }
                                    if (this.enemiesChecked >= this.actorCount) break;
                                }
                            }
                        }
                        if (this.fireCooldown > 0) {
                            this.fireCooldown--;
                        }
                        
                        // Group cooldowns count down once per frame and stop at zero.
                        for (int g = 0; g < 3; g++) {
                            if (this.groupCooldowns[g] > 0) {
                                this.groupCooldowns[g]--;
                            }
                        }
                        // queued totals the squad members still to come, so the enemy spawning
                        // below leaves room for them under maxEnemies.
                        int queued = 0;
                        for (int g = 0; g < this.enemyGroupCount; g++) {
                            // When a squad's countdown expires, one member is copied from the
                            // template into the first free slot and the countdown reloads. A squad
                            // with no members left is removed.
                            if (this.groupTimers[g] <= 0) {

                                this.groupCounts[g]--;
                                this.groupTimers[g] = this.groupIntervals[g];
                                
                                this.actorCount++;
                                queued += this.groupCounts[g];
                                for (int slot = 0; slot < 30; slot++) {
                                    if (this.actors[slot].active) continue;
                                    copyActor(this.groupLeaders[g], this.actors[slot]);
                                    this.actors[slot].active = true;
                                    break;
                                }
                                if (this.groupCounts[g] > 0) continue;
                                if (g < 1) {
                                    for (int shift = g; shift < 1; shift++) {
                                        this.groupTypes[shift] = this.groupTypes[shift + 1];
                                        this.groupIntervals[shift] = this.groupIntervals[shift + 1];
                                        this.groupTimers[shift] = this.groupTimers[shift + 1];
                                        this.groupCounts[shift] = this.groupCounts[shift + 1];
                                        copyActor(this.groupLeaders[shift + 1], this.groupLeaders[shift]);
                                    }
                                }
                                this.enemyGroupCount--;
                                continue;
                            }

                            // Otherwise the countdown ticks down and the squad's remaining members
                            // are counted as queued.
                            this.groupTimers[g]--;
                            queued += this.groupCounts[g];
                        }
                        // The respawn period ends after respawnDuration frames, and the ship can
                        // be hit again.
                        if (this.respawning) {
                            if (this.respawnTicks < this.respawnDuration) {
                                this.respawnTicks++;
                            } else {
                                this.respawning = false;
                            }
                        }
                        // spawnFrameCount counts battle frames up to spawnFrameLimit. Enemies spawn
                        // only until then, and the level cannot end before it is reached.
                        if (this.spawnFrameCount < this.spawnFrameLimit) {
                            this.spawnFrameCount++;
                            // Each group gets a 10% chance to spawn when it is below its cap in
                            // groupEnemyCaps, its cooldown is over, and actorCount plus queued is
                            // below maxEnemies.
                            for (int groupType = 0; groupType < 3; groupType++) {
                                if (!(this.groupAlive[groupType] < this.groupEnemyCaps[groupType] && this.groupCooldowns[groupType] == 0
                                        && this.actorCount + queued < this.maxEnemies && Math.abs(this.random.nextInt()) % 100 < 10)) continue;
                                // Groups 0, 1 and 2 ask pickEnemyType for group codes 1, 2 and 4, and
                                // groupCode / 2 maps these back to groups 0, 1 and 2.
                                int groupCode = groupType > 0 ? groupType * 2 : 1;
                                
                                int enemyType;
                                int spawned = 0;
                                // The new enemy takes the first free slot, a random x, and a y of
                                // screenTop, and the group's spawn cooldown restarts.
                                for (int slot = 0; slot < 30; slot++) {
                                    if (this.actors[slot].active) continue;
                                    enemyType = pickEnemyType(groupCode);

                                    this.actors[slot].faction = groupCode / 2;
                                    this.actors[slot].posX = Math.abs(this.random.nextInt()) % 20000;
                                    this.actors[slot].posY = this.screenTop;
                                    
                                    this.actors[slot].active = true;
                                    this.actorCount++;

                                    this.groupCooldowns[groupType] = this.groupSpawnDelays[groupType];
                                    this.groupAlive[groupType]++;
                                    
                                    // spawnActor is retried with a fresh pickEnemyType result until
                                    // the actor is accepted. A squad leader is rejected when its
                                    // squad would push the count past 30 or two squads are already
                                    // pending. Types 6 and 11 are rejected while another actor of
                                    // either type is active.
                                    while (spawned == 0) {
                                        spawned = 1;
                                        spawnActor(enemyType, slot, false);
                                        if (this.actors[slot].squadSize > 0) {
                                            if (this.actorCount + this.actors[slot].squadSize > 30 || this.enemyGroupCount >= 2) {
                                                spawned = 0;
                                                enemyType = pickEnemyType(groupCode);

                                                this.actors[slot].faction = groupCode / 2;
                                                continue;
                                            }
                                            // An accepted squad leader is copied as the template
                                            // of a new squad, whose members then arrive every
                                            // squadInterval frames.
                                            this.enemyGroupCount++;
                                            copyActor(this.actors[slot], this.groupLeaders[this.enemyGroupCount - 1]);

                                            this.groupTypes[this.enemyGroupCount - 1] = this.actors[slot].actorType;
                                            this.groupIntervals[this.enemyGroupCount - 1] = this.groupLeaders[this.enemyGroupCount - 1].squadInterval;
                                            this.groupTimers[this.enemyGroupCount - 1] = this.groupLeaders[this.enemyGroupCount - 1].squadInterval;
                                            this.groupCounts[this.enemyGroupCount - 1] = this.actors[slot].squadSize;
                                            continue;
                                        }
                                        // Actors that lead no squad and are neither type 6 nor
                                        // type 11 are accepted at once.
                                        if (this.actors[slot].actorType != 11 && this.actors[slot].actorType != 6) continue;
                                        int hasDup = 0;
                                        for (int other = 0; other < 30; other++) {
                                            if (!(this.actors[other].active && (this.actors[other].actorType == 11 || this.actors[other].actorType == 6)) || other == slot) continue;
                                            hasDup = 1;
                                            break;
                                        }
                                        if (hasDup == 0) continue;

                                        spawned = 0;
                                        enemyType = pickEnemyType(groupCode);

                                        this.actors[slot].faction = groupCode / 2;
                                    }
                                    // At most one enemy per group is spawned per frame.
                                    break;
                                }
                            }
                        }
                        // Background scroll step, independent of the ship's movement.
                        this.animTimer--;
                        if (this.animTimer <= 0) {
                            this.scrollCounter++;
                            if (this.scrollCounter > 2 * this.screenHeight) {
                                this.scrollCounter = 0;
                            }
                            this.animTimer = this.animDelay;
                        }
                    } catch (Exception ex) {
                        System.out.println("Error battle step: counters change");
                    }
                    // The level ends when nothing is left alive, the spawning time is over, no
                    // explosion or effect is still running, and the ship is neither exploding nor
                    // respawning. It also ends at once when the lives run out.
                    if (this.actorCount == 0 && this.spawnFrameCount == this.spawnFrameLimit && !this.shipExploding && this.enemyExplosionCount == 0 && this.enemyExplosionTypeCount == 0 && !this.respawning && this.effectCount == 0 || this.livesLeft < 0) {
                        // On game over, the level passed to loadLevelEndRes is 2 if group 1 has a
                        // non-zero cap, else 3 if group 2 has one, else 1. Battle images and the
                        // fx player are released first, with redraw requests around the load.
                        if (this.livesLeft < 0) {
                            int level;
                            if (this.groupEnemyCaps[1] != 0) {
                                level = 2;
                            } else if (this.groupEnemyCaps[2] != 0) {
                                level = 3;
                            } else {
                                level = 1;
                            }
                            setOverlayShown(true);
                            this.battleSceneHidden = true;
                            releaseBattleImages();
                            closeMidi(0, this.fxPlayers);
                            System.gc();
                            loadLevelEndRes(level);
                            setOverlayShown(false);
                        }
                        // Caps, alive counts and effect and explosion lists are cleared, so
                        // nothing spawns or plays during the exit.
                        this.hitTypeMask = 0;
                        for (int g = 0; g < 3; g++) {
                            this.groupEnemyCaps[g] = 0;
                            this.groupTopTypes[g] = 0;
                            this.groupAlive[g] = 0;
                        }
                        this.effectCount = 0;
                        this.enemyExplosionCount = 0;
                        this.enemyExplosionTypeCount = 0;
                        this.levelEnded = true;
                        // The exit flight first slides the ship toward x 10000 at 500 per frame,
                        // from whichever side it is on.
                        if (this.playerShipX > 10000) {
                            this.shipVelX = -500;
                        } else if (this.playerShipX < 10000) {
                            this.shipVelX = 500;
                        } else {
                            this.shipVelX = 0;
                        }
                        this.shipVelY = 0;
                        this.shipDeparted = false;
                    }
                    // Cancel opens the pause menu with pauseMenuItems, and the keys are cleared so
                    // the same press does not act in the menu.
                    if (this.rightSoftKey) {
                        showMenu(this.pauseMenuItems);
                        clearKeyStates();
                    }
                } else if (this.livesLeft > -1) {
                    if (this.asteroidCount > 0) {
                        for (int item = 0; item < this.asteroidCount; item++) {
                            this.asteroidY[item] += this.asteroidSpeed;
                            if (this.asteroidY[item] - this.asteroidH[item] / 2 <= this.screenBottom) continue;
                            int savedItem = item;
                            item--;
                            removeItem(savedItem);
                        }
                    }
                    this.playerShipY += this.shipVelY;
                    this.playerShipX += this.shipVelX;
                    // Once the ship reaches or passes the centre, it is pinned to 10000 and turns
                    // straight up at 900 per frame.
                    if (this.shipVelX > 0 && this.playerShipX > 10000 || this.shipVelX < 0 && this.playerShipX < 10000) {
                        this.playerShipX = 10000;
                        this.shipVelX = 0;
                        this.shipVelY = -900;
                    } else if (this.shipVelX == 0) {
                        this.shipVelY = -900;
                    }
                    if (this.shipVelX > 0) {
                        this.shipBankFrame = 2;
                    } else if (this.shipVelX < 0) {
                        this.shipBankFrame = 0;
                    } else {
                        this.shipBankFrame = 1;
                    }

                    this.playerFrames[1] = (byte)(this.playerFrames[1] - 1);
                    if (this.playerFrames[1] == 0) {
                        this.playerFrames[1] = this.playerFrames[0];
                        this.playerFrames[2] = (byte)(this.playerFrames[2] + 1);
                        if (this.playerFrames[2] > 1) {
                            this.playerFrames[2] = 0;
                        }
                    }
                    // Projectiles already fired keep moving, and are removed as in battle.
                    if (this.bulletCount > 0) {
                        for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                            if (this.dxs[bullet] == 0 && this.dys[bullet] == 0) {
                                int savedBullet = bullet;
                                bullet--;
                                removeProjectile(savedBullet);
                                continue;
                            }
                            this.bulletX[bullet] += this.dxs[bullet];
                            this.bulletY[bullet] += this.dys[bullet];
                            if (this.bulletY[bullet] + this.heights[bullet] / 2 > this.screenTop) continue;
                            int savedBullet = bullet;
                            bullet--;
                            removeProjectile(savedBullet);
                        }
                    }
                    // shipDeparted was set on the previous frame. Battle resources and fx music
                    // are released, the next level is loaded, flight music starts, and screen 7 is
                    // shown.
                    if (this.shipDeparted) {
                        this.battleSceneHidden = true;
                        setOverlayShown(true);
                        releaseBattleImages();
                        closeMidi(0, this.fxPlayers);
                        System.gc();

                        this.bulletCount = 0;
                        
                        initSpaceMap();
                        
                        stopMidi(0, this.fxPlayers);
                        if (this.soundOn != 0) {
                            setMidiMute(false, this.tripVolumes);
                            playMidi(0, 0, this.tripPlayers);
                        } else {
                            setMidiMute(true, this.tripVolumes);
                        }
                        System.gc();
                        setOverlayShown(false);
                        setScreen(7);
                    }
                    // The ship is gone once its bottom edge in pixels, less 5, plus maxImageHeight
                    // is below zero. With scaleY 100, playerShipHeight 2000 and maxImageHeight 30,
                    // that means playerShipY is at most -3600.
                    if ((this.playerShipY + this.playerShipHeight / 2) / this.scaleY - 5 + this.maxImageHeight < 0) {
                        this.shipDeparted = true;
                    }
                } else {
                    // Game-over wait: projectiles are discarded, and the game-over music starts on
                    // the first frame only.
                    this.bulletCount = 0;
                    if (!this.gameOverMusicStarted) {
                        this.battleSceneHidden = false;
                        stopMidi(0, this.fxPlayers);
                        if (this.soundOn != 0) {
                            setMidiMute(false, this.fxVolumes);
                            playMidi(1, 1, this.fxPlayers);
                        } else {
                            setMidiMute(true, this.fxVolumes);
                        }
                        this.gameOverMusicStarted = true;
                    }
                    // Any key starts over. Hit points, shieldEnergy, shipFuel, budget and the menu
                    // counters are reset, port and bar resources are loaded with port music, and screen
                    // 10 is shown. Lives return to 5 last.
                    if (this.anyKeyHeld) {
                        System.gc();
                        setOverlayShown(true);
                        
                        this.shipEnergy = 200;
                        this.shieldEnergy = this.shieldCapacities[0][this.shieldLevels[0]];
                        this.shipFuel = this.tankCapacities[this.tankTier];
                        this.budget = 0;
                        this.menuIndex = 10;
                        this.sectionScreen = 10;
                        this.selectedOffer = 0;
                        this.legsLeft = 0;
                        
                        loadSpacePortRes();
                        
                        this.initialized = false;
                        stopMidi(1, this.fxPlayers);
                        if (this.soundOn != 0) {
                            setMidiMute(false, this.bgmControls);
                            playMidi(0, 0, this.musicPlayers);
                        } else {
                            setMidiMute(true, this.bgmControls);
                        }
                        loadSpaceBarRes();
                        System.gc();
                        setOverlayShown(false);
                        setScreen(10);
                        for (int i = 0; i < 2; i++) {
                            closeMidi(i, this.fxPlayers);
                        }
                        clearLevelEndRes();
                        this.livesLeft = 5;
                    }
                }
            } else if (!this.dialogOpen && !this.messageShown) {
                // Up and down move the cursor one item per press, clamped to the list, and clear
                // their flags.
                if ((this.keyUp || this.altUp) && this.menuCursor > 0) {
                    this.menuCursor--;
                    this.keyUp = false;
                    this.altUp = false;
                }
                if ((this.keyDown || this.altDown) && this.menuCursor < this.menuItems.length - 1) {
                    this.menuCursor++;
                    this.keyDown = false;
                    this.altDown = false;
                }
                // Fire acts on the highlighted item, and both fire flags are cleared afterwards.
                if (this.fireKey || this.fireAlt) {
                    switch (this.menuCursor) {
                        case 0: {

                            // Resume the battle.
                            this.pauseMenuOpen = false;
                            break;
                        }
                        case 1: {
                            // Exit: when shipFuel is within costLimit and budget is within
                            // unitPrices[2] times the margin, message 6 is shown. For example,
                            // shipFuel 80, costLimit 100 and unitPrices[2] 5 allow a budget up to
                            // 100. Otherwise message 5 is shown as a dialog with two button
                            // labels.
                            if (this.shipFuel <= this.costLimit && this.budget <= this.unitPrices[2] * (this.costLimit - this.shipFuel)) {
                                showMessage(this.messages[6]);
                            } else {
                                showDialog(this.messages[5], "\u0414\u0430", "\u041d\u0435\u0442");
                            }
                            break;
                        }
                        case 2: {

                            // Toggles sound, stores it in record 6, and mutes and pauses or
                            // unmutes and resumes the fx player, then returns to the battle.
                            this.soundOn = (byte)(this.soundOn == 0 ? 1 : 0);
                            byte[] setting = new byte[1];
                            setting[0] = this.soundOn;
                            recordStore.writeRecord(6, setting);

                            if (this.soundOn == 0) {
                                setMidiMute(true, this.fxVolumes);
                                pauseMidi(0, this.fxPlayers);
                            } else {
                                setMidiMute(false, this.fxVolumes);
                                playMidi(0, -1, this.fxPlayers);
                            }
                            this.pauseMenuOpen = false;
                            break;
                        }
                        case 3: {

                            // Leaves for screen 6 with profile resources and menu music. Battle
                            // images and the fx player are released after the switch.
                            setOverlayShown(true);
                            this.menuIndex = 10;
                            this.sectionScreen = 10;
                            this.selectedOffer = 0;
                            this.legsLeft = 0;
                            this.initialized = false;
                            loadProfileRes();
                            stopMidi(0, this.fxPlayers);
                            setMidiMute(true, this.fxVolumes);
                            if (this.soundOn != 0) {
                                setMidiMute(false, this.volumeControls);
                                playMidi(0, 0, this.players);
                            } else {
                                setMidiMute(true, this.volumeControls);
                                stopMidi(0, this.players);
                            }

                            System.gc();
                            setOverlayShown(false);
                            setScreen(6);
                            releaseBattleImages();
                            closeMidi(0, this.fxPlayers);
                            this.pauseMenuOpen = false;
                            break;
                        }
                    }
                    this.fireKey = false;
                    this.fireAlt = false;
                }
            } else if (!this.messageShown) {
                // Exit confirmation: the left soft key accepts only when menuCursor is 1, leaving the
                // battle for the space port on screen 10. Any soft key press also closes
                // the confirmation and returns to the battle.
                if (this.leftSoftKey) {
                    if (this.menuCursor == 1) {
                        setOverlayShown(true);
                        this.battleAbandoned = true;
                        this.battleSceneHidden = true;
                        stopMidi(0, this.fxPlayers);
                        releaseBattleImages();
                        closeMidi(0, this.fxPlayers);
                        this.menuIndex = 10;
                        this.sectionScreen = 10;
                        this.selectedOffer = 0;
                        this.legsLeft = 0;
                        loadSpacePortRes();

                        if (this.soundOn != 0) {
                            setMidiMute(false, this.bgmControls);
                            playMidi(0, 0, this.musicPlayers);
                        } else {
                            setMidiMute(true, this.bgmControls);
                            stopMidi(0, this.musicPlayers);
                        }
                        this.initialized = false;
                        this.pauseMenuOpen = false;
                        this.dialogOpen = false;
                        loadSpaceBarRes();
                        System.gc();
                        this.onStoryTrip = false;
                        setOverlayShown(false);
                        setScreen(10);
                    }
                    this.pauseMenuOpen = false;
                    this.dialogOpen = false;
                }
                if (this.rightSoftKey) {
                    this.pauseMenuOpen = false;
                    this.dialogOpen = false;
                    clearKeyStates();
                }
            } else if (this.fireKey || this.fireAlt) {
                this.messageShown = false;
                this.fireKey = false;
                this.fireAlt = false;
            }
                  
        } catch (Exception ex) {
            System.out.println("Error battle step");
        }
    }

    /*
     * Profile slot handling for a MIDP game canvas. Each profile's progress is packed into a 239-byte
     * record in profileRecords and kept in recordStore as records 1 to 5, with record 6 holding the
     * sound flag. writeSlot and readSlot must keep the same byte layout, and resetSlot builds a fresh
     * default profile through writeSlot. handleInput turns key flags into multi-tap name entry, list
     * movement, profile commands and delete confirmation. Loading a profile calls readSlot, then builds
     * the three job labels and the cheapest route cost before switching to screen 10.
     */
	private Image[] sprGems = new Image[6];
	/**
	 * 0 is the profile list; 1 and 2 are scrollable pages where up and down move scrollOffset
	 * instead of saveSlot.
	 */
	/**
	 * 0 paints the player list; 1 paints aboutGameText as scrolling text; any other value paints
	 * aboutAuthorsText.
	 */
	private byte profilePage = 0;
	/**
	 * -1 means no pending multi-tap character, so the next key press always starts a new
	 * character.
	 */
	private int multiTapKey = -1;
	private int charCursor;

    /**
     * One-shot key flags. handleInput acts on them and then clears them, so each press is handled
     * once.
     */
    private boolean backspacePressed = false;
    private boolean key0Held = false;
	
	
	/**
	 * slot is one-based. Resets the live profile fields to the starting values, packs them into a
	 * new record for that slot, and adds it to the store unless skipAdd is set, which the delete
	 * path uses because record 5 already exists there.
	 */
	private void resetSlot(int slot, boolean skipAdd) {
		byte[] record = new byte[239];
		for (int idx = 0; idx < maxNameLength; ++idx)
			record[idx] = 0;
		profileNames[slot - 1] = "";
		
		
		// The new array becomes the slot's record, so the writeSlot call below fills this same
		// array before addRecord stores it.
		profileRecords[slot - 1] = record;
		budget = 10000;
		livesLeft = 5;
		shipEnergy = 200;
		storyLevel = 0;
		// Starting shipFuel and shieldEnergy come from the first entries of tankCapacities and
		// shieldCapacities.
		shipFuel = tankCapacities[0];
		shieldEnergy = shieldCapacities[0][0];
		currentWeapon = -1;
		tankTier = 0;
		engineTier = 0;
		shieldLevels[0] = -1;
		shieldTier = 0;
		currentCity = 0;
		offerCount = 1;
		movePointCounts[0] = 2;
		moveCities[0][0] = 0;
		moveCities[0][1] = 1;
		legsLeft = 0;
		moveRewards[0] = 50000;
		for (int idx = 0; idx < 3; ++idx) {
			moveKinds[idx] = 0;
			moveObjects[idx] = -1;
			moveClientIcons[idx] = 0;
			movePointCounts[idx] = 2;
		}
		for (int idx = 0; idx < 5; ++idx)
			weaponLevels[idx] = -1;
		
		visitedCityCount = 1;
		// Only city id 1 (city 0) is visited at first, matching visitedCityCount of 1.
		visitedCities[0] = 1;
		for (int idx = 1; idx < 16; ++idx)
			visitedCities[idx] = 0;
		writeSlot(slot - 1);
		if (!skipAdd)
			recordStore.addRecord(record);
	}
	
	// Packs the current profile state into the slot's record bytes.
	private void writeSlot(int slot) {
		// Multi-byte ints are stored little-endian, four bytes each. For example, budget 10000
		// (0x2710) becomes bytes 29 to 32 = 0x10, 0x27, 0, 0.
		for (int byteNo = 0; byteNo < 4; ++byteNo) {
			profileRecords[slot][20 + byteNo] = (byte) (storyLevel >> byteNo * 8);
			profileRecords[slot][25 + byteNo] = (byte) (shipEnergy >> byteNo * 8);
			profileRecords[slot][29 + byteNo] = (byte) (budget >> byteNo * 8);
			profileRecords[slot][33 + byteNo] = (byte) (shipFuel >> byteNo * 8);
			profileRecords[slot][37 + byteNo] = (byte) (shieldEnergy >> byteNo * 8);
			profileRecords[slot][45 + byteNo] = (byte) (currentCity >> byteNo * 8);
			profileRecords[slot][51 + byteNo] = (byte) (moveCities[0][0] >> byteNo * 8);
			profileRecords[slot][55 + byteNo] = (byte) (moveCities[0][1] >> byteNo * 8);
			profileRecords[slot][59 + byteNo] = (byte) (moveCities[0][2] >> byteNo * 8);
			profileRecords[slot][63 + byteNo] = (byte) (moveCities[1][0] >> byteNo * 8);
			profileRecords[slot][67 + byteNo] = (byte) (moveCities[1][1] >> byteNo * 8);
			profileRecords[slot][71 + byteNo] = (byte) (moveCities[1][2] >> byteNo * 8);
			profileRecords[slot][75 + byteNo] = (byte) (moveCities[2][0] >> byteNo * 8);
			profileRecords[slot][79 + byteNo] = (byte) (moveCities[2][1] >> byteNo * 8);
			profileRecords[slot][83 + byteNo] = (byte) (moveCities[2][2] >> byteNo * 8);
			profileRecords[slot][87 + byteNo] = (byte) (moveKinds[0] >> byteNo * 8);
			profileRecords[slot][91 + byteNo] = (byte) (moveKinds[1] >> byteNo * 8);
			profileRecords[slot][95 + byteNo] = (byte) (moveKinds[2] >> byteNo * 8);
			profileRecords[slot][106 + byteNo] = (byte) (moveRewards[0] >> byteNo * 8);
			profileRecords[slot][110 + byteNo] = (byte) (moveRewards[1] >> byteNo * 8);
			profileRecords[slot][114 + byteNo] = (byte) (moveRewards[2] >> byteNo * 8);
		}
		profileRecords[slot][99] = moveObjects[0];
		profileRecords[slot][100] = moveObjects[1];
		profileRecords[slot][101] = moveObjects[2];
		profileRecords[slot][102] = moveClientIcons[0];
		profileRecords[slot][103] = moveClientIcons[1];
		profileRecords[slot][104] = moveClientIcons[2];
		profileRecords[slot][105] = unlockFlags;
		// Byte 24 sits between storyLevel (20 to 23) and shipEnergy (25 to 28) and holds the
		// single-byte difficulty.
		profileRecords[slot][24] = livesLeft;
		// Bytes 41 to 43 are built up with OR below, so they must be cleared first or bits from an
		// earlier save would remain.
		profileRecords[slot][41] = 0;
		profileRecords[slot][42] = 0;
		profileRecords[slot][43] = 0;
		for (int byteNo = 0; byteNo < 4; ++byteNo) {
			// Byte 41 has one presence bit per weapon, and byte 42 holds two level bits per
			// weapon. For example, weaponLevels[2] = 3 sets bit 2 of byte 41 and ORs 0x30 into
			// byte 42.
			if (weaponLevels[byteNo] > -1) {
				profileRecords[slot][41] |= 1 << byteNo;
				profileRecords[slot][42] |= (byte) (0xFF & weaponLevels[byteNo] << byteNo * 2);
			}
		}
		// The fifth weapon's level goes into the low two bits of byte 43, sharing that byte with
		// shieldTier, tankTier and engineTier at bits 2, 4 and 6.
		if (weaponLevels[4] > -1) {
			profileRecords[slot][41] |= 1 << 4;
			profileRecords[slot][43] |= (byte) (0xFF & weaponLevels[4]);
		}
		profileRecords[slot][43] |= (byte) (0xFF & shieldTier << 2);
		profileRecords[slot][43] |= (byte) (0xFF & tankTier << 4);
		profileRecords[slot][43] |= (byte) (0xFF & engineTier << 6);
		profileRecords[slot][44] = currentWeapon;
		profileRecords[slot][49] = (byte) (0xFF & legsLeft);
		// offerCount takes bits 0 to 1 of byte 50, and the three movePointCounts take bits 2 to 7, so
		// each must stay in 0 to 3.
		profileRecords[slot][50] = (byte) (0xFF & offerCount);
		profileRecords[slot][50] |= (byte) (0xFF & movePointCounts[0] << 2);
		profileRecords[slot][50] |= (byte) (0xFF & movePointCounts[1] << 4);
		profileRecords[slot][50] |= (byte) (0xFF & movePointCounts[2] << 6);
		profileRecords[slot][119] = visitedCityCount;
		// Bytes 120 to 122 are a 24-bit bitmap of visited cities, cleared before the OR loop below.
		for (int idx = 0; idx < 3; ++idx)
			profileRecords[slot][120 + idx] = 0;
		
		// one bit per visited city id, 8 ids per byte
		for (int idx = 0; idx < visitedCityCount; ++idx) {
			// City ids are one-based. For example, id 11 gives byte offset 10 / 8 = 1 and
			// bit 10 % 8 = 2, so bit 2 of byte 121 is set.
			int byteOff = (visitedCities[idx] - 1) / 8;
			int bitOff = (visitedCities[idx] - 1) % 8;
			profileRecords[slot][120 + byteOff] |= (byte) (0xFF & 1 << bitOff);
		}
		// Byte 118 holds cooldown; bytes 123 to 238 are not touched here.
		profileRecords[slot][118] = cooldown;
	}
	
	// Restores the profile state from the record bytes of the selected slot.
	private void readSlot() {
		livesLeft = profileRecords[saveSlot][24];
		// The multi-byte fields are rebuilt by ORing shifted bytes, so they must start at zero.
		storyLevel = 0;
		budget = 0;
		shipEnergy = 0;
		shipFuel = 0;
		shieldEnergy = 0;
		currentCity = 0;
		legsLeft = 0;
		for (int row = 0; row < 3; ++row) {
			moveKinds[row] = 0;
			moveRewards[row] = 0;
			for (int col = 0; col < 3; ++col) {
				moveCities[row][col] = 0;
			}
		}
		for (int index = 0; index < 4; ++index) {
			// Each byte is masked with 0xFF before shifting so that sign extension of a negative
			// byte cannot set the higher bits. For example, bytes 0x10, 0x27, 0, 0 give 0x2710 =
			// 10000.
			storyLevel |= (0xFF & profileRecords[saveSlot][20 + index]) << index * 8;
			shipEnergy |= (0xFF & profileRecords[saveSlot][25 + index]) << index * 8;
			budget |= (0xFF & profileRecords[saveSlot][29 + index]) << index * 8;
			shipFuel |= (0xFF & profileRecords[saveSlot][33 + index]) << index * 8;
			shieldEnergy |= (0xFF & profileRecords[saveSlot][37 + index]) << index * 8;
			currentCity |= (0xFF & profileRecords[saveSlot][45 + index]) << index * 8;
			moveCities[0][0] |= (0xFF & profileRecords[saveSlot][51 + index]) << index * 8;
			moveCities[0][1] |= (0xFF & profileRecords[saveSlot][55 + index]) << index * 8;
			moveCities[0][2] |= (0xFF & profileRecords[saveSlot][59 + index]) << index * 8;
			moveCities[1][0] |= (0xFF & profileRecords[saveSlot][63 + index]) << index * 8;
			moveCities[1][1] |= (0xFF & profileRecords[saveSlot][67 + index]) << index * 8;
			moveCities[1][2] |= (0xFF & profileRecords[saveSlot][71 + index]) << index * 8;
			moveCities[2][0] |= (0xFF & profileRecords[saveSlot][75 + index]) << index * 8;
			moveCities[2][1] |= (0xFF & profileRecords[saveSlot][79 + index]) << index * 8;
			moveCities[2][2] |= (0xFF & profileRecords[saveSlot][83 + index]) << index * 8;
			moveKinds[0] |= (0xFF & profileRecords[saveSlot][87 + index]) << index * 8;
			moveKinds[1] |= (0xFF & profileRecords[saveSlot][91 + index]) << index * 8;
			moveKinds[2] |= (0xFF & profileRecords[saveSlot][95 + index]) << index * 8;
			moveRewards[0] |= (0xFF & profileRecords[saveSlot][106 + index]) << index * 8;
			moveRewards[1] |= (0xFF & profileRecords[saveSlot][110 + index]) << index * 8;
			moveRewards[2] |= (0xFF & profileRecords[saveSlot][114 + index]) << index * 8;
		}
		moveObjects[0] = (byte) (0xFF & profileRecords[saveSlot][99]);
		moveObjects[1] = (byte) (0xFF & profileRecords[saveSlot][100]);
		moveObjects[2] = (byte) (0xFF & profileRecords[saveSlot][101]);
		moveClientIcons[0] = (byte) (0xFF & profileRecords[saveSlot][102]);
		moveClientIcons[1] = (byte) (0xFF & profileRecords[saveSlot][103]);
		moveClientIcons[2] = (byte) (0xFF & profileRecords[saveSlot][104]);
		unlockFlags = (byte) (0xFF & profileRecords[saveSlot][105]);
		// A weapon's level is read only when its presence bit in byte 41 is set; otherwise it
		// stays -1.
		for (int index = 0; index < 4; ++index) {
			weaponLevels[index] = -1;
			if ((profileRecords[saveSlot][41] >> index & 1) == 1)
				weaponLevels[index] = (byte) (3 & profileRecords[saveSlot][42] >> index * 2);
		}
		weaponLevels[4] = -1;
		if ((profileRecords[saveSlot][41] >> 4 & 1) == 1)
			weaponLevels[4] = (byte) (3 & profileRecords[saveSlot][43]);
		shieldTier = (byte) (3 & profileRecords[saveSlot][43] >> 2);
		tankTier = (byte) (3 & profileRecords[saveSlot][43] >> 4);
		engineTier = (byte) (3 & profileRecords[saveSlot][43] >> 6);
		// shieldLevels[0] is set from the restored shieldTier.
		shieldLevels[0] = shieldTier;
		currentWeapon = profileRecords[saveSlot][44];
		legsLeft = (byte) (0xFF & profileRecords[saveSlot][49]);
		offerCount = (byte) (3 & profileRecords[saveSlot][50]);
		movePointCounts[0] = (byte) (3 & profileRecords[saveSlot][50] >> 2);
		movePointCounts[1] = (byte) (3 & profileRecords[saveSlot][50] >> 4);
		movePointCounts[2] = (byte) (3 & profileRecords[saveSlot][50] >> 6);
		cooldown = (byte) (0xFF & profileRecords[saveSlot][118]);
		// Every plan's first point is the current city (currentCity), and later points come from
		// the city indexes in moveCities.
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 3; ++col) {
				if (col == 0) {
					moveXs[row][0] = cityX[currentCity];
					moveYs[row][0] = cityY[currentCity];
				} else {
					moveXs[row][col] = cityX[moveCities[row][col]];
					moveYs[row][col] = cityY[moveCities[row][col]];
				}
			}
		}
		int count = 0;
		visitedCityCount = profileRecords[saveSlot][119];
		for (int idx = 0; idx < 16; ++idx) {
			visitedCities[idx] = 0;
		}
		// Decoding scans the bitmap from bit 0 of byte 120 upward and turns bit b of byte byteOff back
		// into city id byteOff * 8 + b + 1. It stops once visitedCityCount ids are collected, so
		// visitedCities stays sorted ascending.
		for (int byteOff = 0; byteOff < 3; ++byteOff) {
			for (int bit = 0; bit < 8; ++bit) {
				if ((0xFF & (0xFF & 1 << bit & profileRecords[saveSlot][120 + byteOff])) != 0) {
					visitedCities[count] = byteOff * 8 + bit + 1;
					++count;
					if (count >= visitedCityCount) {
						break;
					}
				}
				
			}
			if (count >= visitedCityCount)
				return;
		}
	}
	
	// Handles keys on the profile menu: name entry, slot list, options and delete confirmation.
	private void handleInput() {
		// Without a pending delete confirmation, keys drive either name entry or the list and
		// pages.
		if (!dialogOpen) {
			if (enteringName) {
				// Multi-tap timeout: after more than 1000 ms without a key, the pending character
				// is committed and multiTapKey resets, so the same key then starts a new character.
				if (lastKeyTime + 1000l < currentTime) {
					multiTapKey = -1;
					// maxNameLength 0 means no limit. Otherwise a pending character is committed
					// only while fewer than maxNameLength - 1 characters are committed.
					if (maxNameLength == 0 || maxNameLength - 1 > typedName.length()) {
						typedName = new StringBuffer().append(typedName).append(pendingChar).toString();
						pendingChar = "";
					}
				}
				// Only one digit flag is consumed per call because of the else-if chain, and any
				// other pressed flags wait for later calls.
				int key = -2;
				if (diagUpLeft) {
					key = 0;
					diagUpLeft = false;
				} else if (altUp) {
					key = 1;
					altUp = false;
				} else if (diagUpRight) {
					key = 2;
					diagUpRight = false;
				} else if (altLeft) {
					key = 3;
					altLeft = false;
				} else if (fireAlt) {
					key = 4;
					fireAlt = false;
				} else if (altRight) {
					key = 5;
					altRight = false;
				} else if (diagDownLeft) {
					key = 6;
					diagDownLeft = false;
				} else if (altDown) {
					key = 7;
					altDown = false;
				} else if (diagDownRight) {
					key = 8;
					diagDownRight = false;
				} else if (key0Held) {
					key = 9;
					key0Held = false;
				}
				if (key >= 0) {
					// A different key commits the pending character and starts at the first
					// character of the new key's set. For example, pressing key 2 twice quickly
					// gives charSets[2][0] and then charSets[2][1]. Once the length limit is
					// reached, every key goes to the cycling branch instead.
					if (multiTapKey != key && (maxNameLength == 0 || maxNameLength - 1 > typedName.length())) {
						charCursor = 0;
						typedName = new StringBuffer().append(typedName).append(pendingChar).toString();
						pendingChar = charSets[key].substring(charCursor,
								charCursor + 1);
					} else {
						++charCursor;
						if (charCursor >= charSets[key].length())
							charCursor = 0;
						pendingChar = charSets[key].substring(charCursor,
								charCursor + 1);
					}
					lastKeyTime = currentTime;
					multiTapKey = key;
				}
				// The left soft key or the clear key first drops the pending character, and only when nothing is
				// pending deletes the last committed character.
				if (leftSoftKey || backspacePressed) {
					if (pendingChar.length() > 0) {
						pendingChar = "";
						charCursor = 0;
						multiTapKey = -1;
					} else if (typedName.length() > 0) {
						typedName = typedName.substring(0, typedName.length() - 1);
						charCursor = 0;
						multiTapKey = -1;
					}
					backspacePressed = false;
					leftSoftKey = false;
				}
				// rightSoftKey finishes name entry. An empty name restores the previously selected
				// row; otherwise the name is stored in the record and the record is written.
				if (rightSoftKey) {
					typedName = new StringBuffer().append(typedName).append(pendingChar).toString();
					if (typedName == "" || typedName.length() <= 0)
						saveSlot = previousRow;
					else {
						// All 20 name bytes are cleared before copying, so a shorter new name
						// leaves no bytes from the old one.
						for (int idx = 0; idx < maxNameLength * 2; ++idx)
							profileRecords[saveSlot][idx] = 0;
						byte[] encoded = encodeUtf16(typedName);
						for (int idx = 0; idx < encoded.length; ++idx)
							profileRecords[saveSlot][idx] = encoded[idx];
						// The name and the new-profile count are updated only if the store write
						// reports success.
						if (recordStore.writeRecord(saveSlot + 1, profileRecords[saveSlot])) {
							profileNames[saveSlot] = typedName;
							if (isNewSlot) {
								++profileCount;
							}
						} else if (isNewSlot)
							saveSlot--;
					}
					enteringName = false;
					isNewSlot = false;
					rightSoftKey = false;
				}
			} else {
				// On pages the flags are not cleared, so scrolling repeats on every call while the
				// key stays held. In the list they are cleared, giving one step per press.
				if (keyUp || altUp) {
					if (profilePage > 0) {
						if (scrollOffset > 0)
							scrollOffset--;
					} else {
						if (saveSlot > 0)
							--saveSlot;
						keyUp = false;
						altUp = false;
					}
				}
				if (keyDown || altDown) {
					if (profilePage > 0) {
						if (scrollOffset + visibleRows < totalRows)
							++scrollOffset;
					} else {
						if (saveSlot < profileCount - 1)
							++saveSlot;
						keyDown = false;
						altDown = false;
					}
				}
				// Fire on the list loads the selected profile and starts play; on pages it is
				// ignored apart from clearing the flags.
				if (fireKey || fireAlt) {
					if (profilePage == 0 && profileCount > 0) {
						setOverlayShown(true);
						int moveIdx = 0;
						initialized = false;
						sectionScreen = 10;
						menuIndex = 10;
						weaponIndex = 0;
						stockIndex = 0;
						selectedOffer = 0;
						// readSlot must run first because the labels and route costs below read
						// the restored moveCities, movePointCounts and positions.
						readSlot();
						storyOfferIndex = -1;
						// When the first plan's second city matches the route of the current story
						// level, plan 0 uses that level's name and fixed reward, and the template
						// loop starts at plan 1.
						if (storyLevel < 15 && levelRoutes[storyLevel][1] == moveCities[0][1]) {
							moveLabels[0] = storyTexts[storyLevel];
							// movePointCounts is the number of stops in a plan, so movePointCounts - 1 indexes
							// its last city and movePointCounts - 2 the one before it.
							int inCity = moveCities[0][movePointCounts[0] - 1];
							moveLabels[0] = replaceAll(moveLabels[0], "%IN%", cityInfo[inCity][2]);
							int outCity = moveCities[0][movePointCounts[0] - 2];
							moveLabels[0] = replaceAll(moveLabels[0], "%OUT%", cityInfo[outCity][1]);
							moveRewards[0] = storyRewards[storyLevel];
							storyOfferIndex = 0;
							++moveIdx;
						}
						for (; moveIdx < 3; ++moveIdx) {
							moveLabels[moveIdx] = moveTemplates[moveKinds[moveIdx]];
							int inCity = moveCities[moveIdx][movePointCounts[moveIdx] - 1];
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%IN%", cityInfo[inCity][2]);
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%ON%", cityInfo[inCity][3]);
							int outCity = moveCities[moveIdx][movePointCounts[moveIdx] - 2];
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OUT%", cityInfo[outCity][1]);
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%FROM%", cityInfo[outCity][2]);
							// A negative moveObjects entry leaves %OBJ% unreplaced. Kinds below 6
							// take names from objectNames and the others from cargoNames.
							if (moveObjects[moveIdx] > -1) {
								if (moveKinds[moveIdx] < 6)
									moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OBJ%", objectNames[moveObjects[moveIdx]]);
								else
									moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OBJ%", cargoNames[moveObjects[moveIdx]]);
							}
						}
						pathPointCount = 2;
						costLimit = 0;
						int total = 0;
						// Each segment's endpoints are placed in the first two entries of pathX
						// and pathY before computeRouteCost, and the results are summed over plan
						// 0's stops. For example, with 3 stops, segments 0 to 1 and 1 to 2 are
						// added.
						for (int seg = 0; seg < movePointCounts[0] - 1; ++seg) {
							pathX[0] = moveXs[0][seg];
							pathY[0] = moveYs[0][seg];
							pathX[1] = moveXs[0][seg + 1];
							pathY[1] = moveYs[0][seg + 1];
							total += computeRouteCost();
						}
						costLimit = total;
						// costLimit ends up as the lowest total among plans 0 to offerCount - 1.
						for (int plan = 1; plan < offerCount; ++plan) {
							int planCost = 0;
							for (int seg = 0; seg < movePointCounts[plan] - 1; ++seg) {
								pathX[0] = moveXs[plan][seg];
								pathY[0] = moveYs[plan][seg];
								pathX[1] = moveXs[plan][seg + 1];
								pathY[1] = moveYs[plan][seg + 1];
								planCost += computeRouteCost();
							}
							if (planCost < costLimit)
								costLimit = planCost;
						}
						// The current sound setting is saved to record 6 before play starts.
						recordStore.writeRecord(6, new byte[] { soundOn });
						loadSpacePortRes();
						stopMidi(0, players);
						// The menu music is stopped; background music starts only when sound is
						// on, and otherwise its controls are muted.
						if (soundOn != 0) {
							setMidiMute(false, bgmControls);
							playMidi(0, 0, musicPlayers);
						} else
							setMidiMute(true, bgmControls);
						loadSpaceBarRes();
						System.gc();
						setOverlayShown(false);
						initialized = false;
						setScreen(10);
						clearProfileRes();
					}
					fireAlt = fireKey = false;
				}
				// The left soft key cycles the highlighted command: 1 to 6 on the list, 0 to 2 on the pages.
				if (leftSoftKey) {
					if (profilePage == 0) {
						++menuSelection;
						if (menuSelection > 6)
							menuSelection = 1;
					} else {
						++menuSelection;
						if (menuSelection > 2)
							menuSelection = 0;
					}
					leftSoftKey = false;
				}
				// rightSoftKey runs the highlighted command and then clears every key flag, so no
				// other key is handled on the same call.
				if (rightSoftKey) {
					if (profilePage == 0) {
						initialized = false;
						switch (menuSelection) {
							case 1 :
								// A new profile takes the first slot whose name is empty. The old
								// row is kept in previousRow so an empty name can restore it.
								if (profileCount < 5) {
									previousRow = saveSlot;
									saveSlot = -1;
									typedName = "";
									pendingChar = "";
									for (int slot = 0; slot < 5; ++slot)
										if (profileNames[slot] == "") {
											saveSlot = slot;
											break;
										}
									isNewSlot = true;
									enteringName = true;
								}
								break;
							case 2 :
								if (profileCount > 0) {
									previousRow = saveSlot;
									typedName = profileNames[saveSlot];
									pendingChar = "";
									isNewSlot = false;
									enteringName = true;
								}
								break;
							// Deletion only opens a yes/no dialog here; the actual removal happens
							// in the confirmation branch below.
							case 3 :
								if (profileCount > 0)
									showDialog(messages[4], "Да", "Нет");
								break;
							case 4 :
								initialized = false;
								profilePage = 1;
								menuSelection = 0;
								break;
							case 5 :
								// Toggling sound saves the flag at once and mutes and pauses, or
								// unmutes and resumes, the menu players.
								soundOn = (byte) (soundOn == 0 ? 1 : 0);
								recordStore.writeRecord(6, new byte[] { soundOn });
								if (soundOn == 0) {
									setMidiMute(true, volumeControls);
									pauseMidi(0, players);
								} else {
									setMidiMute(false, volumeControls);
									playMidi(0, -1, players);
								}
								break;
							case 6 :
								game.quit();
								break;
						}
					} else {
						// Page commands: 0 stays on page 1, 1 opens page 2, and 2 returns to the
						// list with "new profile" highlighted.
						switch (menuSelection) {
							case 0 :
								profilePage = 1;
								initialized = false;
								menuSelection = 0;
								break;
							case 1 :
								profilePage = 2;
								initialized = false;
								menuSelection = 1;
								break;
							case 2 :
								initialized = false;
								profilePage = 0;
								menuSelection = 1;
								break;
						}
					}
					clearKeyStates();
					return;
				}
			}
		} else {
			// In the confirmation state, leftSoftKey confirms and rightSoftKey dismisses; the profile is
			// deleted only if "delete" (3) is the highlighted command.
			if (leftSoftKey) {
				if (menuSelection == 3) {
					// shift the following profiles up over the deleted one
					for (int slot = saveSlot; slot < 5; ++slot) {
						if (slot < 4) {
							profileRecords[slot] = profileRecords[slot + 1];
							profileNames[slot] = profileNames[slot + 1];
							profileRecords[slot + 1] = null;
							profileNames[slot + 1] = null;
						} else
							resetSlot(slot + 1, true);
						recordStore.writeRecord(slot + 1, profileRecords[slot]);
					}
					// The selection moves to the profile before the deleted one, or to 0 when the
					// first was deleted and others remain.
					--profileCount;
					--saveSlot;
					if (saveSlot < 0 && profileCount > 0)
						saveSlot = 0;
				}
				dialogOpen = false;
				clearKeyStates();
			}
			if (rightSoftKey) {
				dialogOpen = false;
				clearKeyStates();
			}
		}
	}

    /*
     * Runs a phone game's screen as a MIDP Canvas with its own loop thread that advances one tick
     * roughly every 62 ms while not paused. Each tick calls one update routine chosen by the integer
     * stage and then repaints, and paint uses the same stage to choose a draw routine. Key events only
     * set or clear boolean flags, which the update routines read on their next tick. initTables and
     * initBattleArrays allocate the price, level and explosion arrays the rest of the class indexes. The
     * draw routines shown here cover a fade-in and fade-out over a centred picture, and a framed box
     * of scrolling bitmap-font text.
     */
    /**
     * Holds all game state in instance fields shared by the loop thread (run and the update routines)
     * and the UI thread (keyPressed, keyReleased, paint), with no synchronization between them.
     */
    /**
     * While true, run sleeps a full 62 ms per pass and skips both update and repaint.
     */
    public boolean isPaused = false;
    public long sleepTime = 0L;
    /**
     * Static, so every instance shares this value.
     */
    private static int scalingFactor = 30000;
    private int[] arcX = new int[28];
    private int[] arcY = new int[10];
    private int[] frames = new int[10];
    private int mapCols;
    private int mapRows;
    private int maxArmor;
    private int missileCount;
    private int shipCount;
    private int[] enemyExplosionTypeX;
    private int[] enemyExplosionTypeY;
    private int[] enemyExplosionTypeKind;
    private int[] enemyExplosionTypeFrame;
    private int[] enemyExplosionTypeTimer;
    private int maxEnemyExplosions;
    private int[] enemyExplosionX;
    private int[] enemyExplosionY;
    private int[] enemyExplosionKind;
    private int[] enemyExplosionFrame;
    private int[] enemyExplosionTimer;

    /**
     * Fills the fixed lookup tables with constants. Each two-dimensional table is indexed first by
     * a row (0 to 4 for the five-row tables, only 0 for the one-row tables) and then by a column 0
     * to 3. It must run before any code that indexes these arrays, because they are null until it
     * does.
     */
    private void initTables() {
        weaponFireDelays = new int[5];
        bulletImages = new Image[3];
        weaponDamage = new int[5][];
        weaponLevels = new byte[5];
        weaponPrices = new int[5][];
        weaponShotCounts = new int[5];
        // weaponLevels starts at -1 for all five rows, and this loop also gives every row of
        // weaponDamage and weaponPrices its own four-element array.
        for (int i = 0; i < 5; i++) {
            weaponLevels[i] = -1;
            weaponDamage[i] = new int[4];
            weaponPrices[i] = new int[4];
        }
        // weaponShotCounts and weaponFireDelays are parallel arrays of five entries, so entry i of one
        // lines up with entry i of the other.
        weaponShotCounts[0] = 1;
        weaponShotCounts[1] = 2;
        weaponShotCounts[2] = 3;
        weaponShotCounts[3] = 4;
        weaponShotCounts[4] = 5;
        weaponFireDelays[0] = 4;
        weaponFireDelays[1] = 5;
        weaponFireDelays[2] = 7;
        weaponFireDelays[3] = 8;
        weaponFireDelays[4] = 9;
        // In each row of weaponPrices, column 0 holds the same value as column 3, for example 50000
        // in row 0 and 300000 in row 4.
        weaponDamage[0][0] = 100;
        weaponDamage[0][1] = 135;
        weaponDamage[0][2] = 165;
        weaponDamage[0][3] = 200;
        weaponPrices[0][0] = 50000;
        weaponPrices[0][1] = 25000;
        weaponPrices[0][2] = 35000;
        weaponPrices[0][3] = 50000;
        weaponDamage[1][0] = 100;
        weaponDamage[1][1] = 135;
        weaponDamage[1][2] = 165;
        weaponDamage[1][3] = 200;
        weaponPrices[1][0] = 100000;
        weaponPrices[1][1] = 50000;
        weaponPrices[1][2] = 70000;
        weaponPrices[1][3] = 100000;
        weaponDamage[2][0] = 120;
        weaponDamage[2][1] = 170;
        weaponDamage[2][2] = 200;
        weaponDamage[2][3] = 250;
        weaponPrices[2][0] = 170000;
        weaponPrices[2][1] = 90000;
        weaponPrices[2][2] = 130000;
        weaponPrices[2][3] = 170000;
        weaponDamage[3][0] = 120;
        weaponDamage[3][1] = 170;
        weaponDamage[3][2] = 200;
        weaponDamage[3][3] = 250;
        weaponPrices[3][0] = 230000;
        weaponPrices[3][1] = 140000;
        weaponPrices[3][2] = 180000;
        weaponPrices[3][3] = 230000;
        weaponDamage[4][0] = 120;
        weaponDamage[4][1] = 170;
        weaponDamage[4][2] = 200;
        weaponDamage[4][3] = 250;
        weaponPrices[4][0] = 300000;
        weaponPrices[4][1] = 180000;
        weaponPrices[4][2] = 240000;
        weaponPrices[4][3] = 300000;
        // These tables have a single row, so only row index 0 is valid for them.
        damageTable = new int[1][];
        shieldCapacities = new int[1][];
        shieldPrices = new int[1][];
        shieldLevels = new byte[1];
        shieldImageSets = new Image[1][];
        // The loop sets shieldLevels[0] to -1, and the next statement then overwrites it with 0, so
        // row 0 ends up at 0.
        for (int i = 0; i < 1; i++) {
            damageTable[i] = new int[4];
            shieldCapacities[i] = new int[4];
            shieldPrices[i] = new int[4];
            shieldImageSets[i] = new Image[4];
            shieldLevels[i] = -1;
        }
        // shieldPrices, tankPrices and enginePrices all hold the same four-column pattern 0, 100000,
        // 50000, 100000.
        shieldLevels[0] = 0;
        damageTable[0][0] = 30;
        damageTable[0][1] = 50;
        damageTable[0][2] = 70;
        damageTable[0][3] = 90;
        shieldCapacities[0][0] = 100;
        shieldCapacities[0][1] = 150;
        shieldCapacities[0][2] = 200;
        shieldCapacities[0][3] = 300;
        shieldPrices[0][0] = 0;
        shieldPrices[0][1] = 100000;
        shieldPrices[0][2] = 50000;
        shieldPrices[0][3] = 100000;
        // tankCapacities, tankPrices, speedTable, fuelRates, flyAroundLimits and enginePrices are
        // one-dimensional with four entries each, matching the four columns of the tables above.
        tankCapacities = new int[4];
        tankPrices = new int[4];
        fuelTankImages = new Image[4];
        tankCapacities[0] = 10000;
        tankCapacities[1] = 12500;
        tankCapacities[2] = 15000;
        tankCapacities[3] = 20000;
        tankPrices[0] = 0;
        tankPrices[1] = 100000;
        tankPrices[2] = 50000;
        tankPrices[3] = 100000;
        speedTable = new int[4];
        fuelRates = new int[4];
        flyAroundLimits = new int[4];
        enginePrices = new int[4];
        engineTierImages = new Image[4];
        engineTier = 0;
        speedTable[0] = 100;
        speedTable[1] = 150;
        speedTable[2] = 150;
        speedTable[3] = 200;
        fuelRates[0] = 20;
        fuelRates[1] = 20;
        fuelRates[2] = 15;
        fuelRates[3] = 10;
        flyAroundLimits[0] = 29;
        flyAroundLimits[1] = 39;
        flyAroundLimits[2] = 49;
        flyAroundLimits[3] = 59;
        enginePrices[0] = 0;
        enginePrices[1] = 100000;
        enginePrices[2] = 50000;
        enginePrices[3] = 100000;
        unitPrices = new int[3];
        purchaseSteps = new int[3];
        stockImages = new Image[3];
        unitPrices[0] = 500;
        unitPrices[1] = 200;
        unitPrices[2] = 5;
        purchaseSteps[0] = 5;
        purchaseSteps[1] = 5;
        purchaseSteps[2] = 50;
    }

    /**
     * Drops every held-key flag at once. togglePause calls it so that a key still recorded as down
     * when pausing does not act as held after the game resumes.
     */
    private void clearKeyStates() {
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
        fireKey = false;
        leftSoftKey = false;
        rightSoftKey = false;
        backspacePressed = false;
        diagUpLeft = false;
        altUp = false;
        diagUpRight = false;
        altLeft = false;
        fireAlt = false;
        altRight = false;
        diagDownLeft = false;
        altDown = false;
        diagDownRight = false;
        key0Held = false;
        anyKeyHeld = false;
    }

    /**
     * Allocates 30 Lander actors and the two explosion lists of parallel arrays, each 60 long, and
     * resets their counters and the game-over flags to the start of a run.
     */
    private void initBattleArrays() {
        actors = new Lander[30];
        for (int i = 0; i < 30; i++) {
            actors[i] = new Lander();
        }
        shipExploding = false;
        // The five arrays from enemyExplosionX through enemyExplosionTimer are parallel, all sized by
        // maxEnemyExplosions, so index i across them describes one entry. enemyExplosionCount starts at
        // 0.
        maxEnemyExplosions = 60;
        enemyExplosionCount = 0;
        enemyExplosionX = new int[maxEnemyExplosions];
        enemyExplosionY = new int[maxEnemyExplosions];
        enemyExplosionKind = new int[maxEnemyExplosions];
        enemyExplosionFrame = new int[maxEnemyExplosions];
        enemyExplosionTimer = new int[maxEnemyExplosions];
        maxShipExplosions = 60;
        enemyExplosionTypeCount = 0;
        enemyExplosionTypeX = new int[maxShipExplosions];
        enemyExplosionTypeY = new int[maxShipExplosions];
        enemyExplosionTypeKind = new int[maxShipExplosions];
        enemyExplosionTypeFrame = new int[maxShipExplosions];
        enemyExplosionTypeTimer = new int[maxShipExplosions];
        stopScreenShown = false;
        spawnFrameLimit = 500;
        spawnFrameCount = 0;
    }

    /**
     * gameThread is assigned before the thread starts, so the new thread's identity check in run
     * passes from its first pass. running is also set true before start for the same reason.
     */
    public final void start() {
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * Does not wait for the loop to end. The loop thread exits at its next condition check, and a
     * tick already under way still finishes its update but skips the repaint.
     */
    public final void stopThread() {
        running = false;
        gameThread = null;
        stopAllMidi(players);
        stopAllMidi(fxPlayers);
    }

    /**
     * Stops both groups of players only when going from running to paused, and resuming does not
     * restart them. Key flags are cleared in both directions.
     */
    public final void togglePause() {
        showMenu(pauseMenuItems);
        clearKeyStates();
        if (!isPaused) {
            stopAllMidi(players);
            stopAllMidi(fxPlayers);
        }
        isPaused = !isPaused;
    }

    // Newton iteration for the integer square root
    private static long integerSqrt(long n) {
        // x keeps the previous estimate and y the next one. Iteration stops once the estimate no
        // longer falls, and the parity term may add 1 to the result. For n = 10 the estimates run
        // 10, 5, 3, 3 and the method returns 3 + (3 + 3) % 2 = 3. For n = 15 they run 15, 8, 4, 3,
        // 4 and it returns 3 + (3 + 4) % 2 = 4.
        long x = n;
        long y = n;
        // Zero and negative inputs return 0 before any division, so a zero divisor is never
        // reached here.
        if (n <= 0L) {
            return 0L;
        }
        while (true) {
            y = (n / y + y) / 2L;
            if (x <= y) {
                return x + (n / y + y) % 2L;
            }
            x = y;
        }
    }

    /**
     * Paces the game with a deadline in lastTickTime. When the clock passes the deadline, the
     * deadline moves 62 ms ahead, one update runs, and the frame is painted. The thread then
     * sleeps until the new deadline, for at least 1 ms and at most 62 ms per pass.
     */
    public final void run() {
        try {
            // Capturing the current thread lets a later start or stopThread, which replaces
            // gameThread, end this loop on its next check.
            Thread runThread = Thread.currentThread();
            while ((runThread == gameThread) && running) {
                if (!isPaused) {
                    currentTime = System.currentTimeMillis();
                    // Passes that wake before the deadline do no work and only sleep again. If the
                    // clock jumps backwards, the existing deadline holds and updates stall until
                    // it is reached.
                    if (currentTime >= lastTickTime) {
                        // fixed 62 ms frame step
                        lastTickTime = currentTime + 62L;
                        // frameCounter goes 0, 1, … 10, is set to -1 at 10, and is then
                        // incremented back to 0, so the next tick stores a new cycleStartTime.
                        if (frameCounter == 0) {
                            cycleStartTime = currentTime;
                        } else if (frameCounter == 10) {
                            frameCounter = -1;
                        }
                        frameCounter++;
                        // Each case advances one stage for this tick, and a stage number outside 1
                        // to 14 makes the tick a no-op.
                        switch (stage) {
                            case 1:
                                updateSplash();
                                break;
                            case 2:
                                updateTitleFade();
                                break;
                            case 3:
                                updateTitlePicture();
                                break;
                            case 4:
                                updateStoryText();
                                break;
                            case 5:
                                updateEpilogue();
                                break;
                            case 6:
                                handleInput();
                                break;
                            case 7:
                                updateSpaceMap();
                                break;
                            case 8:
                                updateEncounter();
                                break;
                            case 9:
                                updateBattle();
                                break;
                            case 10:
                                updateSpaceBar();
                                break;
                            case 11:
                                updateRepairDock();
                                break;
                            case 12:
                                updateMilitaryBase();
                                break;
                            case 13:
                                updateShipShop();
                                break;
                            case 14:
                                updateInfoCentre();
                                break;
                            default:
                                break;
                        }
                        // serviceRepaints blocks until paint has run, so the time spent drawing is
                        // already used up before the sleep length is worked out.
                        if (running) {
                            repaint();
                            serviceRepaints();
                        }
                    }
                    // Clamping to at least 1 ms means the thread always yields, even when a tick
                    // overran its 62 ms budget.
                    sleepTime = lastTickTime - System.currentTimeMillis();
                    if (sleepTime < 1L) {
                        sleepTime = 1L;
                    } else if (sleepTime > 62L) {
                        sleepTime = 62L;
                    }
                } else {
                    // While paused nothing is updated or drawn, and the loop only polls the
                    // running and thread checks every 62 ms.
                    sleepTime = 62L;
                }
                // A failed or interrupted sleep is only logged, and the loop carries on. Any other
                // exception escapes to the outer catch and ends run for good.
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Run timing ").append(e).toString());
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Run error ").append(e).toString());
        }
    }

    /**
     * Digit keys are matched by their character code, and -6, -7 and -8 are matched as raw key
     * codes. Star and pound set the same flags as -6 and -7. Every other code goes through
     * getGameAction, so navigation keys work whatever key codes the device uses.
     */
    public final void keyPressed(int keyCode) {
        int action;
        if (keyCode == '1') {
            diagUpLeft = true;
        } else if (keyCode == '2') {
            altUp = true;
        } else if (keyCode == '3') {
            diagUpRight = true;
        } else if (keyCode == '4') {
            altLeft = true;
        } else if (keyCode == '5') {
            fireAlt = true;
        } else if (keyCode == '6') {
            altRight = true;
        } else if (keyCode == '7') {
            diagDownLeft = true;
        } else if (keyCode == '8') {
            altDown = true;
        } else if (keyCode == '9') {
            diagDownRight = true;
        } else if (keyCode == '0') {
            key0Held = true;
        } else if ((keyCode == -6) || (keyCode == Canvas.KEY_STAR)) {
            // left soft key
            leftSoftKey = true;
        } else if ((keyCode == -7) || (keyCode == Canvas.KEY_POUND)) {
            // right soft key
            rightSoftKey = true;
        } else if (keyCode == -8) {
            // clear key
            backspacePressed = true;
        } else {
            // Only codes that reach this branch can set the directional or fire flags. A digit
            // such as '2' never does, even where the device maps it to UP.
            action = getGameAction(keyCode);
            if (action == Canvas.UP) {
                keyUp = true;
            } else if (action == Canvas.DOWN) {
                keyDown = true;
            } else if (action == Canvas.LEFT) {
                keyLeft = true;
            } else if (action == Canvas.RIGHT) {
                keyRight = true;
            } else if (action == Canvas.FIRE) {
                fireKey = true;
            }
        }
        anyKeyHeld = true;
    }

    /**
     * Clears exactly the flag its matching keyPressed branch set, so each press and release pair
     * is checked against the same code tests.
     */
    public final void keyReleased(int keyCode) {
        int action;
        if (keyCode == '1') {
            diagUpLeft = false;
        } else if (keyCode == '2') {
            altUp = false;
        } else if (keyCode == '3') {
            diagUpRight = false;
        } else if (keyCode == '4') {
            altLeft = false;
        } else if (keyCode == '5') {
            fireAlt = false;
        } else if (keyCode == '6') {
            altRight = false;
        } else if (keyCode == '7') {
            diagDownLeft = false;
        } else if (keyCode == '8') {
            altDown = false;
        } else if (keyCode == '9') {
            diagDownRight = false;
        } else if (keyCode == '0') {
            key0Held = false;
        } else if ((keyCode == -6) || (keyCode == Canvas.KEY_STAR)) {
            leftSoftKey = false;
        } else if ((keyCode == -7) || (keyCode == Canvas.KEY_POUND)) {
            rightSoftKey = false;
        } else if (keyCode == -8) {
            backspacePressed = false;
        } else {
            action = getGameAction(keyCode);
            if (action == Canvas.UP) {
                keyUp = false;
            } else if (action == Canvas.DOWN) {
                keyDown = false;
            } else if (action == Canvas.LEFT) {
                keyLeft = false;
            } else if (action == Canvas.RIGHT) {
                keyRight = false;
            } else if (action == Canvas.FIRE) {
                fireKey = false;
            }
        }
        anyKeyHeld = false;
    }

    /**
     * The font's graphics context is set first so that any BitmapFont calls in the chosen draw
     * routine render into this frame's Graphics. Any exception while drawing is logged and the
     * frame is left as drawn so far.
     */
    public final void paint(Graphics g) {
        try {
            BitmapFont.setGraphics(g);
            switch (stage) {
                case 1:
                    drawSplash(g);
                    break;
                case 2:
                    drawIntro(g);
                    break;
                case 3:
                    drawTitlePicture(g);
                    break;
                case 4:
                    drawStoryText(g);
                    break;
                case 5:
                    drawEpilogue(g);
                    break;
                case 6:
                    drawProfileScreen(g);
                    break;
                case 7:
                    drawSpaceMap(g);
                    break;
                case 8:
                    drawEncounterScreen(g);
                    break;
                case 9:
                    drawBattleScene(g);
                    break;
                case 10:
                    drawBarScreen(g);
                    break;
                case 11:
                    drawSupplyScreen(g);
                    break;
                case 12:
                    drawWeaponScreen(g);
                    break;
                case 13:
                    drawShipShopScreen(g);
                    break;
                case 14:
                    drawInfoCentreScreen(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Paint error ").append(e).toString());
        }
    }

    /**
     * Draws the picture centred on black, then blends a black layer of the current alpha over it.
     * After drawing it works out the alpha for the next paint from screenTicks, so each frame
     * uses the value set by the frame before.
     */
    private void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image centre sits at the screen
        // centre.
        g.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
        int i = 0;
        // Each entry alphaLevel << 24 is black carrying only that alpha, so with processAlpha on,
        // 255 hides the image completely and 0 leaves it untouched.
        while (i < pixelCount) {
            frameBuffer[i] = alphaLevel << 24;
            i++;
        }
        // The x and y here work out to the top-left corner of the centred image, moved down one
        // pixel.
        g.drawRGB(frameBuffer, 0, 0,
                (screenWidth - titleImage.getWidth()) / 2,
                ((screenHeight - titleImage.getHeight()) / 2) + 1,
                128, 101, true);
        // Below 16 the alpha falls from 255, for example screenTicks 4 gives (12 × 255) / 16 =
        // 191. From 16 to 64 it stays at 0, so the image is fully visible. Above 64 it rises
        // again, for example 72 gives (8 × 255) / 16 = 127 and 80 gives 255.
        if (screenTicks < 16L) {
            alphaLevel = ((16 - (int) screenTicks) * 255) / 16;
        } else if (screenTicks > 64L) {
            alphaLevel = (((int) screenTicks - 64) * 255) / 16;
        } else {
            alphaLevel = 0;
        }
    }

    /**
     * Works the same way as drawSplash with introImage, but sets no clip of its own and works
     * out the image's corner once, up front.
     */
    private void drawIntro(Graphics g) {
        int px = (screenWidth - introImage.getWidth()) / 2;
        int py = (screenHeight - introImage.getHeight()) / 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(introImage, screenWidth / 2, screenHeight / 2, 3);
        int i = 0;
        while (i < pixelCount) {
            frameBuffer[i] = alphaLevel << 24;
            i++;
        }
        // px and py are the top-left corner of the centred introImage, and the black layer
        // starts one pixel lower.
        g.drawRGB(frameBuffer, 0, 0, px, py + 1, 128, 101, true);
        if (screenTicks < 16L) {
            alphaLevel = ((16 - (int) screenTicks) * 255) / 16;
        } else if (screenTicks > 64L) {
            alphaLevel = (((int) screenTicks - 64) * 255) / 16;
        } else {
            alphaLevel = 0;
        }
    }

    /**
     * Paints bgImage from the top-left corner over black. When showOverlay is set, it centres the
     * first overlay image on top.
     */
    private void drawTitlePicture(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Draws a framed list: grey edge strips, header and footer images, a bevelled box between
     * them, wedge marks at the middle of its top and bottom edges, and scrolling text from message
     * inside. It ends with an optional side gauge and overlay. The list setup happens only on the
     * first paint while initialized is false.
     */
    private void drawStoryText(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Four one-pixel columns on each side, in fixed grey shades, make the screen's left and
        // right borders.
        g.setColor(0x4a4a4a);
        g.drawLine(0, 0, 0, screenHeight);
        g.setColor(0x4e4e4e);
        g.drawLine(1, 0, 1, screenHeight);
        g.setColor(0x757575);
        g.drawLine(2, 0, 2, screenHeight);
        g.setColor(0x585858);
        g.drawLine(3, 0, 3, screenHeight);
        g.setColor(0x292929);
        g.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
        g.setColor(0x1d1d1d);
        g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
        g.setColor(0x3b3b3b);
        g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
        g.setColor(0x787878);
        g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
        // headerHeight and bottomBarHeight are reset to the image heights on every paint, so the
        // enlarged values set in the one-time block below only last through that first paint.
        g.drawImage(frameImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        headerHeight = frameImages[0].getHeight();
        bottomBarHeight = frameImages[1].getHeight();
        g.drawImage(frameImages[1], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        // The box sits 9 pixels in from the left and is 18 pixels narrower than the screen. For a
        // 176-pixel-wide screen, listWidth is 176 - 4 - 4 - 10 = 158, so it spans x from 9 to 167.
        // The remaining width on the right holds the gauge and the border.
        int listInsetX = 4;
        int listInsetY = headerHeight + 5;
        int listWidth = screenWidth - listInsetX - 4 - 10;
        int listHeight = screenHeight - bottomBarHeight - headerHeight - 10;
        drawBevelBox(g, listInsetX + 5, listInsetY, listWidth, listHeight, 3,
                     0xdddddd, 0x202020, 0xb8b8b8, 0x494949);
        // The marks below sit at the box's horizontal centre. Lines in three shades build a small
        // wedge whose point touches the box's top edge, and a mirrored wedge whose point touches
        // the bottom edge.
        g.setColor(0);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 - 1);
        g.setColor(0x333333);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + 1,
                   listInsetX + 5 + listWidth / 2 - 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + 1,
                   listInsetX + 5 + listWidth / 2 + 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 + 1,
                   listInsetX + 5 + listWidth / 2 - 1, listInsetY + listHeight - 3 - 1);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 + 1,
                   listInsetX + 5 + listWidth / 2 + 1, listInsetY + listHeight - 3 - 1);
        g.setColor(0x666666);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2 - 3 + 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2 + 3 - 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2 - 3 + 1, listInsetY + listHeight - 3 - 1);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2 + 3 - 1, listInsetY + listHeight - 3 - 1);
        // setupScrollList is called while headerHeight and bottomBarHeight are temporarily 10 and
        // 11 larger. Setting initialized afterwards stops the setup from running again on later
        // paints.
        if (!initialized) {
            textLeftMargin = 14;
            textRightMargin = 14;
            headerHeight += 10;
            bottomBarHeight += 11;
            setupScrollList(message, -3);
            initialized = true;
        }
        // The text's vertical offset is the product of scrollOffset and scrollLineHeight, with the
        // sign flipped.
        textScrollY = -(scrollOffset * scrollLineHeight);
        BitmapFont.setFontIndex(0);
        // The text area is built from textBounds, read as left, top and right edges, with textAreaHeight
        // as its height. Line spacing is reset to 0 straight after, so this tighter spacing does
        // not carry over to later text.
        BitmapFont.setLineSpacing(-3);
        BitmapFont.setTextArea(
                textBounds[0],
                textBounds[1],
                textBounds[2] - textBounds[0],
                textAreaHeight);
        BitmapFont.drawScrollingText(message, textScrollY, 4, true);
        BitmapFont.setLineSpacing(0);
        // The gauge is drawn only when totalRows is greater than visibleRows. It sits flush against
        // the right edge of the box, is 5 pixels wide, and receives the row difference and
        // scrollOffset.
        if (totalRows - visibleRows > 0) {
            drawBarGauge(g, listInsetX + 5 + listWidth, listInsetY, 5,
                         listHeight - 1, 10, 0xdddddd, 0,
                         totalRows - visibleRows, scrollOffset);
        }
        // The overlay is drawn last so it covers the list.
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Has the same layout and first-paint setup as drawStoryText. It uses epilogueFrameImages for the
     * header and footer and scrolls headerTexts[1] instead of message.
     */
    private void drawEpilogue(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x4a4a4a);
        g.drawLine(0, 0, 0, screenHeight);
        g.setColor(0x4e4e4e);
        g.drawLine(1, 0, 1, screenHeight);
        g.setColor(0x757575);
        g.drawLine(2, 0, 2, screenHeight);
        g.setColor(0x585858);
        g.drawLine(3, 0, 3, screenHeight);
        g.setColor(0x292929);
        g.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
        g.setColor(0x1d1d1d);
        g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
        g.setColor(0x3b3b3b);
        g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
        g.setColor(0x787878);
        g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
        g.drawImage(epilogueFrameImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        headerHeight = epilogueFrameImages[0].getHeight();
        g.drawImage(epilogueFrameImages[1], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        bottomBarHeight = epilogueFrameImages[1].getHeight();
        int listInsetX = 4;
        int listInsetY = headerHeight + 5;
        int listWidth = screenWidth - listInsetX - 4 - 10;
        int listHeight = screenHeight - bottomBarHeight - headerHeight - 10;
        drawBevelBox(g, listInsetX + 5, listInsetY, listWidth, listHeight, 3,
                     0xdddddd, 0x202020, 0xb8b8b8, 0x494949);
        g.setColor(0);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 - 1);
        g.setColor(0x333333);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + 1,
                   listInsetX + 5 + listWidth / 2 - 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + 1,
                   listInsetX + 5 + listWidth / 2 + 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 + 1,
                   listInsetX + 5 + listWidth / 2 - 1, listInsetY + listHeight - 3 - 1);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 3 + 1,
                   listInsetX + 5 + listWidth / 2 + 1, listInsetY + listHeight - 3 - 1);
        g.setColor(0x666666);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2 - 3 + 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY,
                   listInsetX + 5 + listWidth / 2 + 3 - 1, listInsetY + 3);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2 - 3 + 1, listInsetY + listHeight - 3 - 1);
        g.drawLine(listInsetX + 5 + listWidth / 2, listInsetY + listHeight - 1,
                   listInsetX + 5 + listWidth / 2 + 3 - 1, listInsetY + listHeight - 3 - 1);
        // The initialized flag is shared with drawStoryText. If that screen has already set it,
        // this block is skipped, and headerTexts[1] is drawn with the list setup left over from
        // the earlier screen.
        if (!initialized) {
            textLeftMargin = 14;
            textRightMargin = 14;
            headerHeight += 10;
            bottomBarHeight += 11;
            setupScrollList(headerTexts[1], -3);
            initialized = true;
        }
        textScrollY = -(scrollOffset * scrollLineHeight);
        BitmapFont.setFontIndex(0);
        BitmapFont.setLineSpacing(-3);
        BitmapFont.setTextArea(
                textBounds[0],
                textBounds[1],
                textBounds[2] - textBounds[0],
                textAreaHeight);
        BitmapFont.drawScrollingText(headerTexts[1], textScrollY, 4, true);
        BitmapFont.setLineSpacing(0);
        if (totalRows - visibleRows > 0) {
            drawBarGauge(g, listInsetX + 5 + listWidth, listInsetY, 5,
                         listHeight - 1, 10, 0xdddddd, 0,
                         totalRows - visibleRows, scrollOffset);
        }
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /*
     * Draws three full-screen panels on an MIDP Canvas. The first is a scrolling text panel with a
     * scroll gauge and an optional amount box. The second is a purchase preview with before and after
     * bars and four numbers: current, after purchase, cost and budget. The third is an upgrade view
     * showing the next level's price and layered gun images. Every panel starts with drawBorder, which
     * also recomputes headerHeight and bottomBarHeight, so layout read from those fields must come
     * after that call. The panels share drawBevelBox for their frames and drawNumber for their
     * image-based digits, and each finishes with the same level icon, level name and optional centred
     * overlay.
     */

    /**
     * Paints three one-pixel colour columns down each screen edge, then the header at the top and
     * the bottom bar flush with the bottom. Along the way it sets headerHeight and
     * bottomBarHeight, which the panels use for layout.
     */
    private void drawBorder(Graphics graphics) {
        graphics.setColor(6778004);
        graphics.drawLine(0, 0, 0, this.screenHeight);
        graphics.setColor(6067320);
        graphics.drawLine(1, 0, 1, this.screenHeight);
        graphics.setColor(11783617);
        graphics.drawLine(2, 0, 2, this.screenHeight);
        graphics.setColor(2309652);
        graphics.drawLine(this.screenWidth - 3, 0, this.screenWidth - 3, this.screenHeight);
        graphics.setColor(11516075);
        graphics.drawLine(this.screenWidth - 2, 0, this.screenWidth - 2, this.screenHeight);
        graphics.setColor(10725551);
        graphics.drawLine(this.screenWidth - 1, 0, this.screenWidth - 1, this.screenHeight);
        // Anchor 20 is TOP|LEFT, so the header image's top-left corner sits at the origin.
        graphics.drawImage(bufferImages[bufferIndex], 0, 0, 20);
        headerHeight = bufferImages[bufferIndex].getHeight();
        // The bottom bar's top edge; for example, a 208-pixel screen with a 20-pixel bar gives
        // 188.
        bottomBarHeight = this.screenHeight - bottomBar[0].getHeight();
        graphics.drawImage(bottomBar[0], 0, bottomBarHeight, 20);
    }

    /**
     * Draws a raised outer edge and a sunken inner edge. Outer top and left use topColor and outer
     * bottom and right use bottomColor; the inner edge, borderWidth + 1 pixels in, swaps the two
     * colours.
     */
    private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int borderWidth, int topColor, int bottomColor, int frameColor, int fillColor) {
        graphics.setColor(topColor);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + borderWidth + 1, y + height - borderWidth - 1, x + width - borderWidth - 1, y + height - borderWidth - 1);
        graphics.drawLine(x + width - borderWidth - 1, y + borderWidth + 1, x + width - borderWidth - 1, y + height - borderWidth - 1);
        graphics.setColor(bottomColor);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x + borderWidth + 1, y + borderWidth + 1, x + width - borderWidth - 1, y + borderWidth + 1);
        graphics.drawLine(x + borderWidth + 1, y + borderWidth + 1, x + borderWidth + 1, y + height - borderWidth - 1);
        graphics.setColor(frameColor);
        // Fills the band between the two edges with borderWidth nested frame rectangles; for a
        // 72x27 box with width 3 these start at x+1, x+2 and x+3 with widths 70, 68 and 66.
        for(int k = 0; k < borderWidth; ++k)
            graphics.drawRect(x + k + 1, y + k + 1, width - k * 2 - 2, height - k * 2 - 2);
        graphics.setColor(fillColor);
        // Fills the interior inside the inner edge; for the same box it starts at x+5 and is 63 by
        // 18.
        graphics.fillRect(x + borderWidth + 2, y + borderWidth + 2, width - 2 * borderWidth - 3, height - 2 * borderWidth - 3);
    }

    /**
     * Draws a framed track and a thumbHeight-tall thumb whose top moves linearly from y+2 at
     * minValue to y+height-2-thumbHeight at maxValue. maxValue must differ from minValue or the
     * division fails.
     */
    private static void drawBarGauge(Graphics graphics, int x, int y, int width, int height, int thumbHeight, int color, int minValue, int maxValue, int value) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
        // For example, height 97, thumb 10, range 0 to 5 and value 2 gives (97-4-10)*2/5 = 33, so
        // the thumb top is at y+35.
        graphics.fillRect(x + 2, y + 2 + (height - 4 - thumbHeight) * (value - minValue) / (maxValue - minValue), width - 3, thumbHeight);
    }

    // Draws the number right-aligned at x, digit by digit from the right; leading zeros are skipped.
    private void drawNumber(Graphics graphics, int number, int digitCount, int x, int y, int spacing, boolean blank) {
        int remaining = number;
        // Each pass takes the lowest remaining digit; digits beyond digitCount are never drawn.
        // When blank is true nothing is drawn at all.
        for(int digit = 0; digit < digitCount; ++digit) {
            if(!blank)
                if(number > 0) {
                    int value;
                    // A zero digit is skipped only once nothing higher remains. For 305 this draws
                    // 5, 0 and 3 and leaves the upper three slots empty.
                    if((value = remaining % 10) != 0 || remaining / 10 > 0)
                        graphics.drawImage(digitImages[value], x - (digitImages[value].getWidth() + spacing) * digit, y, 40);
                    remaining /= 10;
                } else
                    graphics.drawImage(digitImages[number], x, y, 40);
        }
    }

    /**
     * Draws the scrolling text panel. With no trip in progress (legsLeft 0) it shows the offer text from
     * moveLabels plus an amount box; during a trip one of two endingTexts is shown, chosen by moveKinds.
     * Any exception is caught and logged, so a failed frame leaves a partly drawn screen rather than
     * stopping painting.
     */
    private void drawBarScreen(Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawBorder(graphics);
            drawBevelBox(graphics, 3, 0, 43, 40, 1, 14540253, 2105376, 12105912, 4802889);
            // The 150-pixel-wide main panel is centred horizontally, just below the header that
            // drawBorder measured.
            int originX = this.screenWidth / 2 - 75;
            int originY = this.headerHeight + 2;
            drawBevelBox(graphics, originX, originY, 150, 98, 3, 14540253, 2105376, 12105912, 4802889);
            graphics.setColor(0);
            // Marks at the middle of each edge (x+75 and y+49) are built from three colour layers,
            // darkest first.
            graphics.drawLine(originX + 75, originY, originX + 75, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75, originY + 98 - 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49);
            graphics.setColor(3355443);
            graphics.drawLine(originX + 75, originY + 1, originX + 75 - 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 1, originX + 75 + 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 3 + 1, originX + 75 - 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 75, originY + 98 - 3 + 1, originX + 75 + 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 1, originY + 49, originX + 3, originY + 49 + 1);
            graphics.drawLine(originX + 1, originY + 49, originX + 3, originY + 49 - 1);
            graphics.drawLine(originX + 150 - 2, originY + 49, originX + 150 - 3 - 1, originY + 49 + 1);
            graphics.drawLine(originX + 150 - 2, originY + 49, originX + 150 - 3 - 1, originY + 49 - 1);
            graphics.setColor(6710886);
            graphics.drawLine(originX + 75, originY, originX + 75 - 3 + 1, originY + 3);
            graphics.drawLine(originX + 75, originY, originX + 75 + 3 - 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75 - 3 + 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75 + 3 - 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49 + 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49 - 3 + 1);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49 + 3 - 1);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49 - 3 + 1);
            // First frame only: set the text margins and lay out the text to scroll
            if(!initialized) {
                // On the first frame the field values become the text margins. The left margin is
                // originX + 8, and the right margin is the distance from the panel's inner right
                // edge to the screen edge; on a 176-pixel screen both are 21.
                this.textLeftMargin = originX + 3 + 3 + 2;
                this.textRightMargin = this.screenWidth - (originX + 150 - 3 - 2 - 3);
                this.headerHeight = originY + 3 + 2 + 3;
                // The bottom margin is measured up from the screen bottom to 8 pixels above the
                // panel's lower edge, plus one.
                bottomBarHeight = this.screenHeight - (originY + 98 - 3 - 2 - 3) + 1;
                if(legsLeft == 0)
                    setupScrollList(moveLabels[selectedOffer].toString(), -3);
                else {
                    int labelIndex;
                    // This choice must match the one made when drawing below, or the drawn text
                    // differs from the laid-out text.
                    if(moveKinds[selectedOffer] >= 9)
                        labelIndex = 1;
                    else
                        labelIndex = 0;
                    setupScrollList(endingTexts[labelIndex], -3);
                }
                initialized = true;
            }
            // The shift becomes more negative as scrollOffset grows, in steps of scrollLineHeight.
            this.textScrollY = -scrollLineHeight * scrollOffset;
            BitmapFont.setFontIndex(0);
            BitmapFont.setLineSpacing(-3);
            BitmapFont.setFontIndex(0);
            // The text area width is textBounds[2] - textBounds[0] and its height is textAreaHeight.
            BitmapFont.setTextArea(textBounds[0], textBounds[1], textBounds[2] - textBounds[0], textAreaHeight);
            if(legsLeft == 0) {
                // The amount box sits under the right half of the panel, starting at the screen
                // centre and 2 pixels below the panel.
                drawBevelBox(graphics, this.screenWidth / 2, originY + 98 + 2, 75, 27, 3, 14540253, 2105376, 12105912, 4802889);
                // Right-aligned 7 pixels inside the box's right edge and bottom, matching the
                // box's border and inner gap.
                drawNumber(graphics, moveRewards[selectedOffer], 6, this.screenWidth / 2 + 75 - 3 - 2 - 2, originY + 98 + 2 + 27 - 3 - 2 - 2, 2, false);
                // The label starts at the panel's left edge and is vertically centred on the
                // amount box's middle (13 pixels down).
                BitmapFont.drawString("\u041d\u0430\u0433\u0440\u0430\u0434\u0430:", originX, originY + 98 + 2 + 13 - BitmapFont.getLineHeight() / 2, 20);
                // Drawn inside the small framed box at the top-left corner, indexed by the offer's
                // client picture (moveClientIcons).
                graphics.drawImage(crewIcons[moveClientIcons[selectedOffer]], 6, 3, 20);
                BitmapFont.drawScrollingText(moveLabels[selectedOffer].toString(), textScrollY, 4, true);
            } else {
                graphics.drawImage(crewIcons[moveClientIcons[selectedOffer]], 6, 3, 20);
                int labelIndex;
                if(moveKinds[selectedOffer] >= 9)
                    labelIndex = 1;
                else
                    labelIndex = 0;
                BitmapFont.drawScrollingText(endingTexts[labelIndex], textScrollY, 4, true);
            }
            BitmapFont.setLineSpacing(0);
            // The guard keeps drawBarGauge from dividing by zero and hides the gauge when there is
            // nothing to scroll.
            if(totalRows - visibleRows > 0)
                drawBarGauge(graphics, originX + 150, originY, 5, 97, 10, 14540253, 0, totalRows - visibleRows, scrollOffset);
            if(messageShown)
                drawMessageBox(graphics, 0);
            int bottomY = screenHeight - 26;
            // Icons are laid out in a row starting at x = 45; for example, menuIndex 12 with
            // 30-pixel icons puts this icon at x = 105.
            graphics.drawImage(spaceMenuImages[menuIndex - 10], 45 + spaceMenuImages[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
            BitmapFont.setFontIndex(1);
            // Anchor 3 is HCENTER|VCENTER, so the name is centred horizontally near the bottom
            // edge.
            BitmapFont.drawString(spaceMenuItems[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
            BitmapFont.setFontIndex(0);
            // Drawn last so the overlay covers everything else on the panel.
            if(showOverlay)
                graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
        } catch(Exception e) {
            System.out.println("Error paint space port: bar");
        }
    }

    /**
     * Draws a purchase preview for the resource at stockIndex. It shows a picture frame with
     * the resource image, a before and after bar, and four value boxes: current value, value after
     * purchase, cost and budget.
     */
    private void drawSupplyScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBorder(graphics);
        // Layout starts 2 pixels below the header height that drawBorder just set.
        int originY = this.headerHeight + 2;
        // Picture frame with arrow marks on its left and right edges
        drawBevelBox(graphics, 13, originY, 72, 64, 3, 14540253, 2105376, 12105912, 0);
        graphics.setColor(0);
        graphics.drawLine(13, originY + 32, 16, originY + 32);
        graphics.drawLine(84, originY + 32, 81, originY + 32);
        graphics.setColor(3355443);
        graphics.drawLine(14, originY + 32, 16, originY + 32 + 1);
        graphics.drawLine(14, originY + 32, 16, originY + 32 - 1);
        graphics.drawLine(83, originY + 32, 81, originY + 32 + 1);
        graphics.drawLine(83, originY + 32, 81, originY + 32 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(13, originY + 32, 16, originY + 32 + 3 - 1);
        graphics.drawLine(13, originY + 32, 16, originY + 32 - 3 + 1);
        graphics.drawLine(84, originY + 32, 81, originY + 32 + 3 - 1);
        graphics.drawLine(84, originY + 32, 81, originY + 32 - 3 + 1);
        // Gauge frame with arrow marks on its top and bottom edges
        drawBevelBox(graphics, 13, originY + 64 + 2, 72, 19, 3, 14540253, 2105376, 12105912, 4802889);
        graphics.setColor(0);
        // x = 49 is the centre of the 72-pixel frame starting at 13, which is also where the
        // resource image is centred.
        graphics.drawLine(49, originY + 64 + 2, 49, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 49, originY + 64 + 2 + 19 - 3 - 1);
        graphics.setColor(3355443);
        graphics.drawLine(49, originY + 64 + 2 + 1, 48, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 1, 50, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 3 + 1, 48, originY + 64 + 2 + 19 - 3 - 1);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 3 + 1, 50, originY + 64 + 2 + 19 - 3 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(49, originY + 64 + 2, 47, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2, 51, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 47, originY + 64 + 2 + 19 - 3 - 1);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 51, originY + 64 + 2 + 19 - 3 - 1);
        // Four stacked 27-pixel value boxes at x = 89, spaced 29 pixels apart.
        drawBevelBox(graphics, 89, originY, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 58, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 87, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // Stays 0 for any stockIndex outside 0 to 2, in which case no bars or label are drawn.
        int currentValue = 0;
        // Blue bar: value after the purchase, red bar: current value, both scaled to 60 pixels
        switch(stockIndex) {
            case 0: {
                // Blue is drawn first and red on top, so the visible blue part is the amount being
                // added. For example, 100 plus 50 out of 200 gives a 45-pixel blue bar and a
                // 30-pixel red bar.
                int afterWidth = (shipEnergy + purchaseAmount) * 60 / 200;
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = shipEnergy * 60 / 200;
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = shipEnergy;
                BitmapFont.setFontIndex(1);
                // Anchor 17 is TOP|HCENTER, placing the label centred just above the bottom bar.
                BitmapFont.drawString("\u044d\u043d\u0435\u0440\u0433\u0438\u044f \u043a\u043e\u0440\u0430\u0431\u043b\u044f", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            case 1: {
                // The full scale depends on the level stored in shieldLevels[0].
                int afterWidth = (shieldEnergy + purchaseAmount) * 60 / shieldCapacities[0][shieldLevels[0]];
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = shieldEnergy * 60 / shieldCapacities[0][shieldLevels[0]];
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = shieldEnergy;
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString("\u044d\u043d\u0435\u0440\u0433\u0438\u044f \u0449\u0438\u0442\u0430", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            case 2: {
                // The full scale depends on tankTier.
                int afterWidth = (shipFuel + purchaseAmount) * 60 / tankCapacities[tankTier];
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = shipFuel * 60 / tankCapacities[tankTier];
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = shipFuel;
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString("\u0442\u043e\u043f\u043b\u0438\u0432\u043e", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            default:
                break;
        }
        // Anchor 3 centres the image in the picture frame.
        graphics.drawImage(stockImages[stockIndex], 49, originY + 32, 3);
        // Each value is right-aligned 7 pixels inside its box's right and bottom edges.
        drawNumber(graphics, currentValue, 6, 154, originY + 27 - 3 - 2 - 2, 2, false);
        drawNumber(graphics, currentValue + purchaseAmount, 6, 154, originY + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // Cost is purchaseAmount times the unit price; for example, 50 units at 3 gives 150.
        drawNumber(graphics, purchaseAmount * unitPrices[stockIndex], 6, 154, originY + 58 + 27 - 3 - 2 - 2, 2, false);
        drawNumber(graphics, budget, 6, 154, originY + 87 + 27 - 3 - 2 - 2, 2, false);
        if(messageShown)
            drawMessageBox(graphics, 0);
        int bottomY = screenHeight - 26;
        graphics.drawImage(spaceMenuImages[menuIndex - 10], 45 + spaceMenuImages[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(spaceMenuItems[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if(showOverlay)
            graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    }

    /**
     * Draws the upgrade view for the weapon at weaponIndex. It shows the next level's price (left blank
     * at the top level), the budget, a coin with a weapon scheme image, and the gun images layered up to
     * the level shown.
     */
    private void drawWeaponScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBorder(graphics);
        int originY = this.headerHeight + 2;
        // Picture frame with arrow marks on its left and right edges
        drawBevelBox(graphics, 13, originY, 72, 56, 3, 14540253, 2105376, 12105912, 0);
        graphics.setColor(0);
        graphics.drawLine(13, originY + 28, 16, originY + 28);
        graphics.drawLine(84, originY + 28, 81, originY + 28);
        graphics.setColor(3355443);
        graphics.drawLine(14, originY + 28, 16, originY + 28 + 1);
        graphics.drawLine(14, originY + 28, 16, originY + 28 - 1);
        graphics.drawLine(83, originY + 28, 81, originY + 28 + 1);
        graphics.drawLine(83, originY + 28, 81, originY + 28 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(13, originY + 28, 16, originY + 28 + 3 - 1);
        graphics.drawLine(13, originY + 28, 16, originY + 28 - 3 + 1);
        graphics.drawLine(84, originY + 28, 81, originY + 28 + 3 - 1);
        graphics.drawLine(84, originY + 28, 81, originY + 28 - 3 + 1);
        // The upper box holds the price and the lower one holds the budget.
        drawBevelBox(graphics, 89, originY, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        int imageOffset = 0;
        int shownLevel;
        // Below the top level the price of the next level is shown, at the top level the price box stays empty
        if(weaponLevels[weaponIndex] < 3) {
            // Below level 3 the view previews the next level, so its price and image are shown.
            shownLevel = weaponLevels[weaponIndex] + 1;
            drawNumber(graphics, weaponPrices[weaponIndex][weaponLevels[weaponIndex] + 1], 6, 154, originY + 27 - 3 - 2 - 2, 2, false);
        } else {
            shownLevel = weaponLevels[weaponIndex];
            // With blank set to true, drawNumber draws nothing, which leaves the price box empty.
            drawNumber(graphics, -1, 6, 154, originY + 27 - 3 - 2 - 2, 2, true);
        }
        drawNumber(graphics, budget, 6, 154, originY + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // The box is the coin's size plus 5 pixels on each side (3 for the border and 2 for the
        // gap), centred on the screen.
        drawBevelBox(graphics, this.screenWidth / 2 - coinImages[0].getWidth() / 2 - 3 - 2, originY + 56 + 2, coinImages[0].getWidth() + 10, coinImages[0].getHeight() + 10,
                3, 14540253, 2105376, 12105912, 4802889);
        graphics.drawImage(coinImages[0], this.screenWidth / 2, originY + 56 + 2 + 3 + 2, 17);
        // The weapon scheme image uses the same TOP|HCENTER anchor, so it is drawn over the coin.
        graphics.drawImage(weaponSchemesImages[weaponIndex], this.screenWidth / 2, originY + 56 + 2 + 3 + 2, 17);
        // For example, weapon 2 at level 1 has shownLevel 2, so images 4, 5 and 6 are drawn in
        // order, each one over the last.
        if(weaponIndex > 1)
            imageOffset = 4;
        // Layers the gun images up to the shown level
        for(int k = 0; k < shownLevel + 1; ++k)
            graphics.drawImage(shipGunImages[imageOffset + k], 49, originY + 28, 3);
        BitmapFont.setFontIndex(1);
        // Anchor 33 is BOTTOM|HCENTER, so this label's bottom edge sits at the given y.
        if(weaponIndex != 0 && weaponIndex != 1)
            BitmapFont.drawString("\u043f\u043b\u0430\u0437\u043c\u0430", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 33);
        else
            BitmapFont.drawString("\u043b\u0430\u0437\u0435\u0440", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 33);
        // Drawn after the panel contents so the message box covers them.
        if(messageShown)
            drawMessageBox(graphics, 0);
        int bottomY = screenHeight - 26;
        graphics.drawImage(spaceMenuImages[menuIndex - 10], 45 + spaceMenuImages[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(spaceMenuItems[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if(showOverlay)
            graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    }

    /*
     * Draws three screens of a MIDP canvas: a shop screen showing how far one of three items is upgraded
     * and what its next level costs, a scrolling text panel, and the main map view with its end-of-round
     * screen. All three clear to black, lay out from screenWidth, screenHeight and headerHeight, and
     * finish with the same optional overlay image. The map converts world coordinates to pixels by
     * subtracting the static cameraX/cameraY and dividing by scaleX/scaleY, and culls any item whose
     * centre lies more than half the screen plus half the item from the screen centre. The draw methods
     * mostly only read fields; the marker animation counters, textScrollY and the one-time text panel
     * layout are the state they write.
     */

    /**
     * Shop screen: an item box on the left, price and budget boxes on the right, an item picture
     * below, then the bottom icon strip.
     */
    private void drawShipShopScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBorder(graphics);
        // Every box and arrow below is placed relative to this, 2 px below the header.
        int top = headerHeight + 2;
        int nextLevel = 0;
        int price = 0;
        // The item box is 72 by 56 at x 13, so its middle row top + 28 is where the arrows and
        // level images sit.
        drawBevelBox(graphics, 13, top, 72, 56, 3, 14540253, 2105376, 12105912, 0);
        // arrows on the left and right edges of the item box
        graphics.setColor(0);
        graphics.drawLine(13, top + 28, 16, top + 28);
        graphics.drawLine(84, top + 28, 81, top + 28);
        // Each arrow is a black stub, then two grey lines fanning 1 px and two lighter lines
        // fanning 2 px, forming a head pointing outward.
        graphics.setColor(0x333333);
        graphics.drawLine(14, top + 28, 16, top + 28 + 1);
        graphics.drawLine(14, top + 28, 16, top + 28 - 1);
        graphics.drawLine(83, top + 28, 81, top + 28 + 1);
        graphics.drawLine(83, top + 28, 81, top + 28 - 1);
        graphics.setColor(0x666666);
        graphics.drawLine(13, top + 28, 16, top + 28 + 3 - 1);
        graphics.drawLine(13, top + 28, 16, top + 28 - 3 + 1);
        graphics.drawLine(84, top + 28, 81, top + 28 + 3 - 1);
        graphics.drawLine(84, top + 28, 81, top + 28 - 3 + 1);
        // The frame is the coin width plus 10 and starts 5 px left of the coin, so the coin sits 5
        // px inside every side, from top + 58.
        drawBevelBox(graphics, screenWidth / 2 - coinImages[0].getWidth() / 2 - 3 - 2, top + 56 + 2, coinImages[0].getWidth() + 10, coinImages[0].getHeight() + 10, 3, 14540253, 2105376, 12105912, 4802889);
        graphics.drawImage(coinImages[0], screenWidth / 2, top + 56 + 2 + 3 + 2, 17);
        // Bottom-centre anchor (33) at the coin's bottom edge lines this picture's bottom up with
        // the coin's.
        graphics.drawImage(armorSchemesImages[shopItem], screenWidth / 2, top + 56 + 2 + 3 + 2 + coinImages[0].getHeight(), 33);
        BitmapFont.setFontIndex(1);
        // Each case sets levelCount and nextLevel from the item's owned level; for example
        // engineTier 1 gives 2 and 2 with price enginePrices[2], while engineTier 3 draws levels 1 to
        // 3, sets nextLevel to -1 and leaves price at 0.
        switch (shopItem) {
        case 0: {
            // levels already bought are drawn; -1 means no further level to buy
            int levelCount;
            if (engineTier < 3) {
                nextLevel = levelCount = engineTier + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            // All level images share one centre point (anchor 3), so higher levels paint over
            // lower ones; index 0 is never drawn.
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(engineTierImages[k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = enginePrices[nextLevel];
            }
            BitmapFont.drawString("\u0434\u0432\u0438\u0433\u0430\u0442\u0435\u043b\u044c", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        case 1: {
            int levelCount;
            if (tankTier < 3) {
                nextLevel = levelCount = tankTier + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(fuelTankImages[k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = tankPrices[nextLevel];
            }
            BitmapFont.drawString("\u0431\u0430\u043a", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        case 2: {
            int levelCount;
            // Same pattern as the other items, reading the byte at shieldLevels[0] and row 0 of the
            // price and image tables.
            if (shieldLevels[0] < 3) {
                nextLevel = levelCount = shieldLevels[0] + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(shieldImageSets[0][k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = shieldPrices[0][nextLevel];
            }
            BitmapFont.drawString("\u0449\u0438\u0442", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        default:
            break;
        }

        drawBevelBox(graphics, 89, top, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // The last argument is true only when nextLevel is -1, i.e. the item is at level 3 and
        // price is still 0.
        drawNumber(graphics, price, 6, 154, top + 27 - 3 - 2 - 2, 2, nextLevel <= -1);
        drawBevelBox(graphics, 89, top + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // The budget always goes in the lower box with the flag false.
        drawNumber(graphics, budget, 6, 154, top + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // Message box 0 is drawn over the boxes while messageShown is set.
        if (messageShown) {
            drawMessageBox(graphics, 0);
        }
        int hudTop = screenHeight - 26;
        // The icon for menuIndex - 10 is placed at 45 plus that many icon widths, so menuIndex
        // must be at least 10; menuIndex 12 puts icon 2 at 45 + 2 widths.
        graphics.drawImage(spaceMenuImages[menuIndex - 10], 45 + spaceMenuImages[menuIndex - 10].getWidth() * (menuIndex - 10), hudTop, 20);
        BitmapFont.setFontIndex(1);
        // The name is centred half a line plus 3 px above the bottom edge.
        BitmapFont.drawString(spaceMenuItems[menuIndex - 10], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        // Drawn last so the overlay covers everything else on the screen.
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Text panel screen: a 150 px wide box with arrows, the scrolled text inside it and a gauge on
     * its right edge.
     */
    private void drawInfoCentreScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBorder(graphics);
        int top = headerHeight + 2;
        // The panel stretches from top down to 4 px above the bottom bar image.
        int panelHeight = screenHeight - bottomBar[0].getHeight() - top - 4;
        drawBevelBox(graphics, 13, top, 150, panelHeight, 3, 14540253, 2105376, 12105912, 4802889);
        // arrows on the top and bottom edges of the panel
        graphics.setColor(0);
        graphics.drawLine(88, top, 88, top + 3);
        graphics.drawLine(88, top + panelHeight - 1, 88, top + panelHeight - 3 - 1);
        // The arrowheads are centred on x 88, the panel's middle (13 + 75), pointing up at the top
        // edge and down at the bottom edge.
        graphics.setColor(0x333333);
        graphics.drawLine(88, top + 1, 87, top + 3);
        graphics.drawLine(88, top + 1, 89, top + 3);
        graphics.drawLine(88, top + panelHeight - 3 + 1, 87, top + panelHeight - 3 - 1);
        graphics.drawLine(88, top + panelHeight - 3 + 1, 89, top + panelHeight - 3 - 1);
        graphics.setColor(0x666666);
        graphics.drawLine(88, top, 86, top + 3);
        graphics.drawLine(88, top, 90, top + 3);
        graphics.drawLine(88, top + panelHeight - 1, 86, top + panelHeight - 3 - 1);
        graphics.drawLine(88, top + panelHeight - 1, 90, top + panelHeight - 3 - 1);
        // Runs only while initialized is false; it rewrites headerHeight, which the top
        // calculation at the start of each draw method reads.
        if (!initialized) {
            // one-time layout of the text area inside the panel
            textLeftMargin = 19;
            // Works out to screenWidth - 156.
            textRightMargin = screenWidth - 163 + 3 + 2 + 1 + 1;
            headerHeight = top + 3 + 2 + 1;
            bottomBarHeight = screenHeight - (top + panelHeight) + 3 + 2 + 1 + 1;
            // The -3 passed here matches the line spacing the text is drawn with below.
            setupScrollList(infoText, -3);
            initialized = true;
        }
        // The scroll position is the negated product; scrollOffset 3 and scrollLineHeight 12 give -36.
        textScrollY = -scrollOffset * scrollLineHeight;
        BitmapFont.setFontIndex(0);
        // Spacing is set only for this text and reset to 0 afterwards so other text keeps its
        // normal spacing.
        BitmapFont.setLineSpacing(-3);
        // The width is textBounds[2] minus textBounds[0]; the height is textAreaHeight.
        BitmapFont.setTextArea(textBounds[0], textBounds[1], textBounds[2] - textBounds[0], textAreaHeight);
        BitmapFont.drawScrollingText(infoText, textScrollY, 4, true);
        BitmapFont.setLineSpacing(0);
        // The gauge appears only when totalRows exceeds visibleRows; totalRows 12 and visibleRows 8 give
        // a range of 4, with scrollOffset as the position.
        if (totalRows - visibleRows > 0) {
            // x 163 is the panel's right edge (13 + 150).
            drawBarGauge(graphics, 163, top, 5, panelHeight - 1, 10, 14540253, 0, totalRows - visibleRows, scrollOffset);
        }
        int hudTop = screenHeight - 26;
        graphics.drawImage(spaceMenuImages[menuIndex - 10], 45 + spaceMenuImages[menuIndex - 10].getWidth() * (menuIndex - 10), hudTop, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(spaceMenuItems[menuIndex - 10], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Map view while stopScreenShown is false; otherwise an end screen, drawn only when hitTypeMask
     * is 0.
     */
    private void drawSpaceMap(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!stopScreenShown) {
            // Star culling example: screenWidth 176, scaleX 4, cameraX 400 and starX 800 give
            // screen x 100, and |100 - 88| = 12 is within 89, so the star is drawn.
            for (int i = 0; i < 200; i++) {
                graphics.setColor(0xffffff);
                if (Math.abs((starX[i] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + 1) {
                    continue;
                }
                if (Math.abs((starY[i] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + 1) {
                    graphics.fillArc((starX[i] - cameraX) / scaleX, (starY[i] - cameraY) / scaleY, 2, 2, 0, 360);
                }
            }

            graphics.setStrokeStyle(0);
            // Types 1, 2 and 4 set a colour; any other type keeps the colour left by the previous
            // slot or by the star loop. Type 1 sets its colour but is then skipped.
            for (int j = 0; j < 28; j++) {
                switch (enemyTypes[j]) {
                case 1:
                    graphics.setColor(0xffff00);
                    break;

                case 2:
                    graphics.setColor(65280);
                    break;

                case 4:
                    graphics.setColor(0xff0000);
                    break;
                }
                if (enemyTypes[j] == 1) {
                    continue;
                }
                // The bounding box starts one radius up and left of the centre and is scaled per
                // axis, so unequal scales give an ellipse.
                graphics.drawArc((objectX[j] - enemyBounds[j][4] - cameraX) / scaleX, (objectY[j] - enemyBounds[j][4] - cameraY) / scaleY, (enemyBounds[j][4] * 2) / scaleX, (enemyBounds[j][4] * 2) / scaleY, 0, 360);
            }

            // Exactly 78 decorations are always read, so decorX, decorY and decorTypes need at
            // least 78 entries.
            for (int k = 0; k < 78; k++) {
                if (Math.abs((decorX[k] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + decorImages[decorTypes[k]].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((decorY[k] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + decorImages[decorTypes[k]].getHeight() / 2) {
                    graphics.drawImage(decorImages[decorTypes[k]], (decorX[k] - cameraX) / scaleX, (decorY[k] - cameraY) / scaleY, 3);
                }
            }

            for (int l = 0; l < 16; l++) {
                if (mapCityImages[l] == null) {
                    continue;
                }
                if (Math.abs((cityX[l] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + mapCityImages[l].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((cityY[l] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + mapCityImages[l].getHeight() / 2) {
                    graphics.drawImage(mapCityImages[l], (cityX[l] - cameraX) / scaleX, (cityY[l] - cameraY) / scaleY, 3);
                }
            }

            for (int obj = 15; obj < 21; obj++) {
                if (Math.abs((objectX[obj] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + zoneMarkerImages[0].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((objectY[obj] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + zoneMarkerImages[0].getHeight() / 2) {
                    graphics.drawImage(zoneMarkerImages[0], (objectX[obj] - cameraX) / scaleX, (objectY[obj] - cameraY) / scaleY, 3);
                }
            }

            for (int obj = 21; obj < 28; obj++) {
                if (Math.abs((objectX[obj] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + zoneMarkerImages[1].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((objectY[obj] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + zoneMarkerImages[1].getHeight() / 2) {
                    graphics.drawImage(zoneMarkerImages[1], (objectX[obj] - cameraX) / scaleX, (objectY[obj] - cameraY) / scaleY, 3);
                }
            }

            // Segments join point k - 1 to point k; skipping k == completedCount + 1 hides the leg
            // in progress, so with completedCount 0 and three points only 1 to 2 is drawn.
            if (legsLeft == 0) {
                for (int point = 0; point < movePointCounts[selectedOffer]; point++) {
                    if (point == 0 || point == completedCount + 1) {
                        continue;
                    }
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffffff);
                    graphics.drawLine((moveXs[selectedOffer][point] - cameraX) / scaleX, (moveYs[selectedOffer][point] - cameraY) / scaleY, (moveXs[selectedOffer][point - 1] - cameraX) / scaleX, (moveYs[selectedOffer][point - 1] - cameraY) / scaleY);
                }

            } else {
                for (int point = 0; point < pointCount; point++) {
                    if (point == 0 || point == completedCount + 1) {
                        continue;
                    }
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffffff);
                    graphics.drawLine((checkpointX[point] - cameraX) / scaleX, (checkpointY[point] - cameraY) / scaleY, (checkpointX[point - 1] - cameraX) / scaleX, (checkpointY[point - 1] - cameraY) / scaleY);
                }

            }
            // Starting at 0 is harmless because no line is drawn for the first point.
            int lastX = 0;
            int lastY = 0;
            for (int point = 0; point < pathPointCount; point++) {
                if (point != 0) {
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffff00);
                    graphics.drawLine((lastX - cameraX) / scaleX, (lastY - cameraY) / scaleY, (pathX[point] - cameraX) / scaleX, (pathY[point] - cameraY) / scaleY);
                }
                // path points that coincide with the current leg's ends are not marked
                if (legsLeft == 0) {
                    if (pathX[point] != moveXs[selectedOffer][completedCount] || pathY[point] != moveYs[selectedOffer][completedCount]) {
                        if (pathX[point] != moveXs[selectedOffer][completedCount + 1] || pathY[point] != moveYs[selectedOffer][completedCount + 1]) {
                            graphics.setColor(0xffff00);
                            graphics.fillArc((pathX[point] - cameraX) / scaleX - 5, (pathY[point] - cameraY) / scaleY - 5, 10, 10, 0, 360);
                        }
                    }
                } else if (pathX[point] != checkpointX[completedCount] || pathY[point] != checkpointY[completedCount]) {
                    if (pathX[point] != checkpointX[completedCount + 1] || pathY[point] != checkpointY[completedCount + 1]) {
                        graphics.setColor(0xffff00);
                        graphics.fillArc((pathX[point] - cameraX) / scaleX - 5, (pathY[point] - cameraY) / scaleY - 5, 10, 10, 0, 360);
                    }
                }
                lastX = pathX[point];
                lastY = pathY[point];
                // The highlighted point gets a 10 px purple ring when both blink flags are on,
                // then a 6 px blue dot over it.
                if (selectedPathPoint == point && !shipFlying) {
                    if (pointGrabbed) {
                        if (blinkOn) {
                            graphics.setColor(0xdd00ff);
                            graphics.fillArc((lastX - cameraX) / scaleX - 5, (lastY - cameraY) / scaleY - 5, 10, 10, 0, 360);
                        }
                    }
                    graphics.setColor(255);
                    graphics.fillArc((lastX - cameraX) / scaleX - 3, (lastY - cameraY) / scaleY - 3, 6, 6, 0, 360);
                }
            }

            // routeMarkerImages[0], [1] and [2] mark the start, end and middle points, all using
            // frame markerFrame.
            if (legsLeft == 0) {
                if (movePointCounts[selectedOffer] > 2) {
                    if (moveCities[selectedOffer][0] == moveCities[selectedOffer][movePointCounts[selectedOffer] - 1]) {
                        graphics.drawImage(routeMarkerImages[0][markerFrame], (moveXs[selectedOffer][0] - cameraX) / scaleX, (moveYs[selectedOffer][0] - cameraY) / scaleY, 3);
                        graphics.drawImage(routeMarkerImages[1][markerFrame], (moveXs[selectedOffer][movePointCounts[selectedOffer] - 1] - cameraX) / scaleX, (moveYs[selectedOffer][movePointCounts[selectedOffer] - 1] - cameraY) / scaleY, 3);
                        for (int point = 1; point < movePointCounts[selectedOffer] - 1; point++) {
                            graphics.drawImage(routeMarkerImages[2][markerFrame], (moveXs[selectedOffer][point] - cameraX) / scaleX, (moveYs[selectedOffer][point] - cameraY) / scaleY, 3);
                        }

                    } else {
                        for (int point = 0; point < movePointCounts[selectedOffer]; point++) {
                            if (point == 0) {
                                graphics.drawImage(routeMarkerImages[0][markerFrame], (moveXs[selectedOffer][point] - cameraX) / scaleX, (moveYs[selectedOffer][point] - cameraY) / scaleY, 3);
                            } else if (point == movePointCounts[selectedOffer] - 1) {
                                graphics.drawImage(routeMarkerImages[1][markerFrame], (moveXs[selectedOffer][point] - cameraX) / scaleX, (moveYs[selectedOffer][point] - cameraY) / scaleY, 3);
                            } else {
                                graphics.drawImage(routeMarkerImages[2][markerFrame], (moveXs[selectedOffer][point] - cameraX) / scaleX, (moveYs[selectedOffer][point] - cameraY) / scaleY, 3);
                            }
                        }

                    }
                } else {
                    graphics.drawImage(routeMarkerImages[0][markerFrame], (moveXs[selectedOffer][0] - cameraX) / scaleX, (moveYs[selectedOffer][0] - cameraY) / scaleY, 3);
                    graphics.drawImage(routeMarkerImages[1][markerFrame], (moveXs[selectedOffer][1] - cameraX) / scaleX, (moveYs[selectedOffer][1] - cameraY) / scaleY, 3);
                }
            } else if (pointCount > 2) {
                if (tripCities[0] == tripCities[pointCount - 1]) {
                    graphics.drawImage(routeMarkerImages[0][markerFrame], (checkpointX[0] - cameraX) / scaleX, (checkpointY[0] - cameraY) / scaleY, 3);
                    graphics.drawImage(routeMarkerImages[1][markerFrame], (checkpointX[pointCount - 1] - cameraX) / scaleX, (checkpointY[pointCount - 1] - cameraY) / scaleY, 3);
                    for (int point = 1; point < pointCount - 1; point++) {
                        graphics.drawImage(routeMarkerImages[2][markerFrame], (checkpointX[point] - cameraX) / scaleX, (checkpointY[point] - cameraY) / scaleY, 3);
                    }

                } else {
                    for (int point = 0; point < pointCount; point++) {
                        // The start marker goes to index pointCount - legsLeft - 1;
                        // pointCount 3 with legsLeft 1 puts it on point 1, the end marker on
                        // point 2 and a middle marker on point 0.
                        if (point == pointCount - legsLeft - 1) {
                            graphics.drawImage(routeMarkerImages[0][markerFrame], (checkpointX[point] - cameraX) / scaleX, (checkpointY[point] - cameraY) / scaleY, 3);
                        } else if (point == pointCount - 1) {
                            graphics.drawImage(routeMarkerImages[1][markerFrame], (checkpointX[point] - cameraX) / scaleX, (checkpointY[point] - cameraY) / scaleY, 3);
                        } else {
                            graphics.drawImage(routeMarkerImages[2][markerFrame], (checkpointX[point] - cameraX) / scaleX, (checkpointY[point] - cameraY) / scaleY, 3);
                        }
                    }

                }
            } else {
                graphics.drawImage(routeMarkerImages[0][markerFrame], (checkpointX[0] - cameraX) / scaleX, (checkpointY[0] - cameraY) / scaleY, 3);
                graphics.drawImage(routeMarkerImages[1][markerFrame], (checkpointX[1] - cameraX) / scaleX, (checkpointY[1] - cameraY) / scaleY, 3);
            }
            // toggle the marker animation frame every 6 paints
            markerTimer--;
            if (markerTimer < 0) {
                markerTimer = 5;
                if (markerFrame == 0) {
                    markerFrame = 1;
                } else {
                    markerFrame = 0;
                }
            }
            if (shipFlying) {
                graphics.setColor(0xff00ff);
                // The flying ship is an 8 px disc centred on its world position.
                graphics.fillArc((mapShipX - cameraX) / scaleX - 4, (mapShipY - cameraY) / scaleY - 4, 8, 8, 0, 360);
            }
            BitmapFont.setFontIndex(1);
            int lineHeight = BitmapFont.getLineHeight();
            // Labels are clamped so that half the text width, converted to world units, stays
            // within 0 to maxPathX. For example textWidth 40 and scaleX 4 give 80, so cityX 50
            // becomes 80.
            for (int city = 0; city < 16; city++) {
                if (mapCityImages[city] == null) {
                    continue;
                }
                int textWidth = BitmapFont.getStringWidth(cityInfo[city][4]);
                int labelX = cityX[city];
                int labelY = cityY[city];
                int cityImageHeight = mapCityImages[city].getHeight();
                // keep the label inside the map bounds
                if (labelX < (textWidth / 2) * scaleX) {
                    labelX = (textWidth / 2) * scaleX;
                } else if (labelX > maxPathX - (textWidth / 2) * scaleX) {
                    labelX = maxPathX - (textWidth / 2) * scaleX;
                }
                if (labelY + (cityImageHeight / 2 + lineHeight) * scaleY > maxPathY) {
                    labelY -= labelY + (cityImageHeight / 2 + lineHeight) * scaleY - maxPathY;
                }
                int screenX = (labelX - cameraX) / scaleX;
                // The label goes 1 px below the city image, anchored top-centre (17).
                int screenY = (labelY - cameraY) / scaleY + cityImageHeight / 2 + 1;
                BitmapFont.drawString(cityInfo[city][4], screenX, screenY, 17);
            }

            BitmapFont.setFontIndex(1);
            // The three values are shown as one spaced string, centred 2 px from the top.
            BitmapFont.drawString("" + shipFuel + " " + legFuelCost + " " + tripFuelLeft, screenWidth / 2, 2, 17);
            if (!pauseMenuOpen && messageShown) {
                drawMessageBox(graphics, 1);
            }
            if (!shipFlying) {
                // The strip is centred for five slots; icon width 30 on a 176 px screen gives left
                // 13, and pendingTool 3 puts hudImages[3] at 73.
                int hudLeft = screenWidth / 2 - (hudImages[1].getWidth() * 5) / 2;
                int hudTop = screenHeight - 26;
                graphics.drawImage(hudImages[0], hudLeft, hudTop, 20);
                int iconX = hudLeft + hudImages[1].getWidth() * (pendingTool - 1);
                graphics.drawImage(hudImages[pendingTool - 1 + 1], iconX, hudTop, 20);
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString(iconNames[pendingTool - 1], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
            } else if (pauseMenuOpen) {
                drawMenu(graphics);
            }
            // While the pause menu is open it is drawn, with message box 2 over it while
            // messageShown.
            if (pauseMenuOpen) {
                drawMenu(graphics);
                if (messageShown) {
                    drawMessageBox(graphics, 2);
                }
            }
            if (shipFlying) {
                graphics.drawImage(cornerImages[2], screenWidth, screenHeight, 40);
            } else {
                graphics.drawImage(cornerImages[0], 0, screenHeight, 36);
                graphics.drawImage(cornerImages[1], screenWidth, screenHeight, 40);
            }
        } else if (hitTypeMask == 0) {
            graphics.setColor(0x4a4a4a);
            graphics.drawLine(0, 0, 0, screenHeight);
            graphics.setColor(0x4e4e4e);
            graphics.drawLine(1, 0, 1, screenHeight);
            graphics.setColor(0x757575);
            graphics.drawLine(2, 0, 2, screenHeight);
            graphics.setColor(0x585858);
            graphics.drawLine(3, 0, 3, screenHeight);
            graphics.setColor(0x292929);
            graphics.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
            graphics.setColor(0x1d1d1d);
            graphics.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
            graphics.setColor(0x3b3b3b);
            graphics.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
            graphics.setColor(0x787878);
            graphics.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
            graphics.drawImage(backgroundTop, 0, 0, 20);
            graphics.drawImage(backgroundBottom, 0, screenHeight, 36);
            // When legsLeft is 0 the message for stopMessageIndex is shown with the earned
            // amount below it; otherwise message 3 is shown, or message 4 when stopMessageIndex is
            // 2.
            if (legsLeft == 0) {
                BitmapFont.setFontIndex(0);
                int lineHeight = BitmapFont.getLineHeight();
                int textY = screenHeight / 2 - lineHeight;
                BitmapFont.drawString(stopMessages[stopMessageIndex], screenWidth / 2, textY, 17);
                BitmapFont.drawString("\u0412\u044b \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u043b\u0438 " + earned, screenWidth / 2, textY + lineHeight, 3);
            } else {
                BitmapFont.setFontIndex(0);
                int lineHeight = BitmapFont.getLineHeight();
                int textY = screenHeight / 2 - lineHeight / 2;
                int messageIndex = 3;
                if (stopMessageIndex == 2) {
                    messageIndex = 4;
                }
                BitmapFont.drawString(stopMessages[messageIndex], screenWidth / 2, textY, 17);
            }
        }
        // The yes/no dialog and the overlay are drawn on every branch, after everything else.
        if (dialogOpen) {
            drawDialog(graphics, 2);
        }
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /*
     * Draws two full screens for a MIDP canvas game from shared fields: a pre-battle summary screen
     * and the battle scene with its HUD and end-of-level overlays. Neither drawing routine takes game
     * state as parameters or assigns any field of the class; both only read fields. Stored positions
     * are in world units and are divided by scaleX and scaleY to get pixels. The battle scene is
     * painted in layers, and later layers cover earlier ones. Each layer sits in its own try/catch
     * that prints to System.out, so a bad index in one layer costs only that layer and not the whole
     * frame.
     */
    /**
     * Holds all game state as fields. The paint routines below depend on the parallel arrays and
     * counters staying in step with each other.
     */

    //------------------------------------------------------------------------------

    private void drawEncounterScreen(Graphics g) {
        // Resets the clip to the full canvas, so a smaller clip left by an earlier paint cannot
        // hide part of this screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (!hideStats) {
            int borderLeft = 0;
            int borderTop = 0;
            int attackIconWidth = attackMenuImages[0].getWidth();
            // Left x of a column as wide as the header band and centred on screen; icons and
            // frames align to it. For example, a width of 176 with a 120-pixel band gives 28.
            int columnX = screenWidth / 2 - beforeBattleImages[8].getWidth() / 2;
            {
                // Four one-pixel vertical lines in different shades form a bevelled border at each
                // side edge.
                g.setColor(0x783c1b);
                g.drawLine(0, 0, 0, screenHeight);
                g.setColor(0x783c1b);
                g.drawLine(1, 0, 1, screenHeight);
                g.setColor(0xb02c04);
                g.drawLine(2, 0, 2, screenHeight);
                g.setColor(0xa12c1d);
                g.drawLine(3, 0, 3, screenHeight);

                g.setColor(0x511a08);
                g.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
                g.setColor(0x410200);
                g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
                g.setColor(0xd61d16);
                g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
                g.setColor(0xc12f1f);
                g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
            }

            // The cursor starts just below the top panel image.
            int y1 = beforeBattleImages[3].getHeight();
            {
                g.drawImage(beforeBattleImages[3], borderLeft, borderTop, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[4], borderLeft, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                // Lays out three equally wide item slots centred on screen, with the first slot 1.5
                // widths left of centre, then moves right by encounterChoice slots. With a width of
                // 176 and 40-pixel items, encounterChoice 1 gives 88-60+40 = 68. Only the selected
                // item is drawn.
                int imageX = screenWidth / 2 - beforeBattleImages[0].getWidth() * 3 / 2;
                int imageY = screenHeight - 26;
                imageX += (beforeBattleImages[0].getWidth() * encounterChoice);
                g.drawImage(beforeBattleImages[encounterChoice], imageX, imageY, Graphics.LEFT | Graphics.TOP);
                BitmapFont.setFontIndex(1);
                // The label of the selected item is centred horizontally, half a line above a
                // 3-pixel margin from the bottom.
                BitmapFont.drawString(attackActionLabels[encounterChoice], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, Graphics.HCENTER | Graphics.VCENTER);


            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                BitmapFont.setFontIndex(0);
                // Centres one text line in the header band, rounding the half line height up for
                // odd heights. A 16-pixel band and a 9-pixel line give y1 + 8 - 5 = y1 + 3.
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u0412\u0441\u0442\u0440\u0435\u0447\u0435\u043d\u043d\u044b\u0435 \u0432\u0440\u0430\u0433\u0438", screenWidth / 2, cy, (Graphics.HCENTER | Graphics.TOP));
            }

            {
                // Moves the cursor past the header band plus a 1-pixel gap.
                y1 += beforeBattleImages[8].getHeight() + 1;
                // Each flagged row draws an icon in the left column and text centred half an icon
                // width right of centre, then moves the cursor one line plus one pixel.
                if ((hitTypeMask & 0x1) != 0) {
                    g.drawImage(attackMenuImages[2], columnX, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u0410\u0441\u0442\u0435\u0440\u043e\u0438\u0434\u044b", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

                if ((hitTypeMask & 0x2) != 0) {
                    g.drawImage(attackMenuImages[0], columnX, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u0418\u043c\u043f\u0435\u0440\u0441\u043a\u0438\u0435 \u0432\u043e\u0439\u0441\u043a\u0430", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

                if ((hitTypeMask & 0x4) != 0) {
                    g.drawImage(attackMenuImages[1], columnX, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u041f\u0438\u0440\u0430\u0442\u044b", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041e\u0442\u043a\u0443\u043f", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                // Below the header, two icons are drawn inside the column: one anchored left at x1
                // and one anchored right at the mirrored x, with the value centred between them.
                int x1 = columnX;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[6], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[9], screenWidth - x1, sy1 + 1, Graphics.RIGHT | Graphics.TOP);
                // Half the header height, rounded up. It is subtracted from the icon's vertical
                // midpoint to place the value text.
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);
                {
                    if (bribeAvailable) {
                        BitmapFont.drawString(bribeCost + "", screenWidth / 2, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);

                    } else {
                        BitmapFont.drawString("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d", screenWidth / 2, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Moves the cursor below the icon row with a 2-pixel gap, ready for the next
                    // block.
                    y1 = sy1 + beforeBattleImages[6].getHeight() + 2;
                }
            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041e\u0431\u043b\u0435\u0442", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                int x1 = columnX;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[5], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[7], screenWidth - x1, sy1 + 1, Graphics.RIGHT | Graphics.TOP);
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);
                {
                    // Same layout as the block above, using the other icon pair and the
                    // flyAroundCost value.
                    if (flyAroundAvailable) {
                        BitmapFont.drawString(flyAroundCost + "", screenWidth / 2, sy1 + beforeBattleImages[5].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);

                    } else {
                        BitmapFont.drawString("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d", screenWidth / 2, sy1 + beforeBattleImages[5].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    y1 = sy1 + beforeBattleImages[5].getHeight() + 2;
                }
            }

            {

                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442\u044c", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                // In the last block, budget sits right of the left-column icon and shipFuel sits
                // right of a second icon at screen centre. Both use the same vertical offset,
                // taken from icon 6.
                int x1 = columnX;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[6], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[5], screenWidth / 2, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);

                BitmapFont.drawString(budget + "", x1 + beforeBattleImages[6].getWidth() + 1, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.LEFT | Graphics.TOP);
                BitmapFont.drawString(shipFuel + "", screenWidth / 2 + beforeBattleImages[5].getWidth() + 1, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.LEFT | Graphics.TOP);
            }

        }

        // The overlay is drawn last and is not affected by hideStats, so it always covers the
        // centre of the screen.
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Paints the battle frame in z-order: background, debris, corner and weapon HUD, bullets,
     * effects, actors, player, explosions, gauges, then menus and dialogs.
     */
    private void drawBattleScene(Graphics g) {

        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Hidden battle images (battleSceneHidden) or a set battleAbandoned skip every layer. Only
            // the black fill and the dialog and overlay at the end remain.
            if (!battleSceneHidden && !battleAbandoned) {
                if (livesLeft > -1) {

                    if (battleBackground != null) {
                        g.drawImage(battleBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }

                    // Each debris item sits in its own try, so a bad type index logs that item and
                    // the loop goes on.
                    if (asteroidCount > 0) {
                        for (int i = 0; i < asteroidCount; ++i) {
                            try {
                                if (asteroidImages[asteroidTypes[i]] != null) {
                                    g.drawImage(asteroidImages[asteroidTypes[i]], asteroidX[i] / scaleX, asteroidY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint space garb. # " + i + ", type " + asteroidTypes[i]);
                            }
                        }
                    }

                    {
                        // Decoration anchored to the bottom-right corner.
                        g.drawImage(cornerImages[2], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    }

                    {
                        if (nextWeapon == 0 || nextWeapon == 1) {
                            g.drawImage(weaponIndicatorImages[0], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                        } else if (nextWeapon > 1) {
                            g.drawImage(weaponIndicatorImages[1], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                        }

                        if (nextWeapon > -1) {
                            // Draws nextWeapon+1 pips 2 pixels apart, starting at x 5, with their
                            // tops level with the top of the arrow image. Each pip is a dark
                            // outline with a lighter centre line; nextWeapon 2 puts pips at x 5, 7
                            // and 9.
                            for (int i = 0; i < nextWeapon + 1; ++i) {
                                g.setColor(0x3c03b3);
                                g.drawRect(2 + i * 2 + 3, screenHeight - weaponIndicatorImages[0].getHeight(), 2, 4);
                                g.setColor(0x916af3);
                                g.drawLine(2 + i * 2 + 3 + 1, screenHeight - weaponIndicatorImages[0].getHeight() + 1, 2 + i * 2 + 3 + 1, screenHeight - weaponIndicatorImages[0].getHeight() + 3);
                            }
                        }

                    }

                    //bullets
                    try {
                        if (bulletCount > 0) {
                            for (int i = 0; i < bulletCount; ++i) {
                                try {
                                    if (bulletImages[bulletType[i]] != null) {
                                        g.drawImage(bulletImages[bulletType[i]], bulletX[i] / scaleX, bulletY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } catch (Exception e) {
                                    System.out.println("Error paint bullets. # " + i + ", type " + bulletType[i]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error paint bullets");
                    }

                    //effects
                    try {
                        // Effects with an image are centred on their position. Effects without one
                        // are drawn only on screens 180 pixels tall or less.
                        if (effectCount > 0) {
                            g.setColor(0x00ff00);
                            for (int i = 0; i < effectCount; ++i) {
                                try {
                                    if (activeEffectImages[i] != null) {
                                        g.drawImage(activeEffectImages[i], effectX[i] / scaleX, effectY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    } else {
                                        // on small screens an effect without an image is drawn as a filled box
                                        if (screenHeight <= 180) {
                                            switch (effectKind[i]) {
                                                case 0:
                                                    g.setColor(0x6edc67);
                                                    // The box spans from the position minus its width
                                                    // and height to the position itself, so the stored
                                                    // point is the box's lower-right corner.
                                                    g.fillRect((effectX[i] - effectWidth[i]) / scaleX, (effectY[i] - effectHeight[i]) / scaleY, effectWidth[i] / scaleX, effectHeight[i] / scaleY);
                                                    break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("Error paint enemy bullets. # " + i);
                                }
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy bullets");
                    }

                    //enemies
                    try {
                        g.setColor(0xff0000);
                        // Always walks 30 actor slots, whatever the number of active actors, and
                        // each slot has its own try.
                        for (int i = 0; i < 30; ++i) {
                            try {
                                if (actors[i].active && actors[i].posY + actors[i].spriteHeight / 2 > screenTop) {
                                    int ex = actors[i].posX;
                                    int ey = actors[i].posY;
                                    // Drawing needs a positive frame count, a non-null frame row
                                    // and a first frame; otherwise the actor is skipped without a
                                    // log line.
                                    if (enemyFrameCounts[actors[i].actorType] > 0) {
                                        if (actorFrames[actors[i].actorType] != null) {
                                            if (actorFrames[actors[i].actorType][0] != null) {
                                                int frame = 0;
                                                try {
                                                    // A one-frame kind always uses frame 0. Multi-frame
                                                    // kinds start from the middle frame 1.
                                                    if (enemyFrameCounts[actors[i].actorType] > 1) {

                                                        frame = 1;
                                                        if (actorFrameDelays[actors[i].actorType] == 0) {
                                                            // frame follows the direction of horizontal travel
                                                            if (actors[i].mode == 1 || ((actors[i].mode == 3) && actors[i].posY < actors[i].groundY)) {
                                                                frame = 1;
                                                            } else {
                                                                if (actors[i].velocityX > 0) {
                                                                    frame = 2;
                                                                } else if (actors[i].velocityX < 0) {
                                                                    frame = 0;
                                                                }
                                                            }
                                                        } else {
                                                            // For kinds with a nonzero delay,
                                                            // frameIndex is used directly as the
                                                            // frame index.
                                                            frame = actors[i].frameIndex;
                                                        }

                                                    }
                                                } catch (Exception e) {
                                                    System.out.println("Error paint enemy. # " + frame + ", type " + actors[i].actorType);
                                                }
                                                // A separate try lets the draw go ahead with
                                                // whatever frame was chosen before any failure in
                                                // the selection step.
                                                try {
                                                    if (actorFrames[actors[i].actorType][frame] != null) {
                                                        g.drawImage(actorFrames[actors[i].actorType][frame], ex / scaleX, ey / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                                    }
                                                } catch (Exception e) {
                                                    System.out.println("Error 2 paint enemy. # " + frame + ", type " + actors[i].actorType);
                                                }

                                                // The overlay frame comes after the body frames in
                                                // the same row and is bottom-anchored at ey plus
                                                // half the spriteHeight.
                                                if (actors[i].overlayFrameCount > 0 && actors[i].overlayFrame > -1) {
                                                    // compensates for rounding of the half height when scaling
                                                    int dy = 0;
                                                    // Adds one pixel when scaling the two parts
                                                    // separately gives the same row as scaling the
                                                    // sum and the scaled spriteHeight is odd. With
                                                    // ey 10, spriteHeight 6 and scale 2, both give
                                                    // 6 and 3 is odd, so the bottom is at 7.
                                                    if ((ey / scaleY + actors[i].spriteHeight / 2 / scaleY) == (ey + actors[i].spriteHeight / 2) / scaleY) {
                                                        if (actors[i].spriteHeight / scaleY % 2 != 0) {
                                                            dy = 1;
                                                        }
                                                    }
                                                    try {
                                                        if (actorFrames[actors[i].actorType][enemyFrameCounts[actors[i].actorType] + actors[i].overlayFrame] != null) {
                                                            g.drawImage(actorFrames[actors[i].actorType][enemyFrameCounts[actors[i].actorType] + actors[i].overlayFrame], ex / scaleX, ((ey + actors[i].spriteHeight / 2) / scaleY) + dy, Graphics.HCENTER | Graphics.BOTTOM);
                                                        }
                                                    } catch (Exception e) {
                                                        System.out.println("Error paint anim enemy. # " + frame + ", type " + actors[i].actorType);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy at cicle type " + actors[i].actorType);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error paint enemy");
                    }

                    //player
                    try {
                        // An explosionFrame of -1 draws nothing, and frames past the end of
                        // explosionImages only log an error.
                        if (shipExploding) {
                            //explode
                            try {
                                if (explosionFrame > -1) {
                                    if (explosionImages[explosionFrame] != null) {
                                        g.drawImage(explosionImages[explosionFrame], explosionX / scaleX, explosionY / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint ship explose");
                            }

                        } else {
                            // while respawning the ship blinks
                            if (!respawning || (respawnTicks & 1) != 0) {
                                // Outside respawning the ship is drawn every frame. The sprite and
                                // flame are drawn separately, so either image may be missing.
                                if (shipBankImages[shipBankFrame] != null) {
                                    g.drawImage(shipBankImages[shipBankFrame], playerShipX / scaleX, playerShipY / scaleY, Graphics.HCENTER | Graphics.VCENTER);

                                }
                                if (engineImages[playerFrames[2]] != null) {
                                    // The flame is top-anchored at half the ship height below its
                                    // centre, raised 5 pixels so it meets the sprite.
                                    g.drawImage(engineImages[playerFrames[2]], playerShipX / scaleX, (playerShipY + playerShipHeight / 2) / scaleY - 5, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint ship");
                    }

                    //collapse
                    try {
                        // Enemy explosions are drawn after the player, so they appear on top of
                        // the ship.
                        for (int i = 0; i < enemyExplosionCount; ++i) {
                            try {
                                if (enemyExplosionImages[enemyExplosionKind[i]][enemyExplosionFrame[i]] != null) {
                                    g.drawImage(enemyExplosionImages[enemyExplosionKind[i]][enemyExplosionFrame[i]], enemyExplosionX[i] / scaleX, enemyExplosionY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy explose. # " + enemyExplosionFrame[i] + ", type " + enemyExplosionKind[i]);
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy explose");
                    }

                    try {
                        // enemyExplosionTypeCount is used as the count of entries drawn from the
                        // enemyExplosionType arrays.
                        for (int i = 0; i < enemyExplosionTypeCount; ++i) {
                            try {
                                if (shipExplosionImages[enemyExplosionTypeKind[i]][enemyExplosionTypeFrame[i]] != null) {
                                    g.drawImage(shipExplosionImages[enemyExplosionTypeKind[i]][enemyExplosionTypeFrame[i]], enemyExplosionTypeX[i] / scaleX, enemyExplosionTypeY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy explose types. # " + enemyExplosionTypeFrame[i] + ", type " + enemyExplosionTypeKind[i]);
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy explose types");
                    }

                    //hud
                    {
                        // The HUD is laid out left to right with a moving x: icon, lives
                        // number, then two bars. Each item advances x by its width plus a gap.
                        int x = 2;
                        g.drawImage(gaugeImages[0], x, 2, Graphics.LEFT | Graphics.TOP);
                        x += (gaugeImages[0].getWidth() + 2);

                        BitmapFont.setFontIndex(0);
                        String livesText = "" + livesLeft;

                        BitmapFont.drawString(livesText, x, 0, Graphics.LEFT | Graphics.TOP);
                        x += (BitmapFont.getStringWidth(livesText) + 5);


                        // Both bars are twice the width of the second gauge icon. The grey
                        // full-length bar is drawn first and the coloured fill on top of it.
                        int barWidth = gaugeImages[1].getWidth() * 2;
                        g.drawImage(gaugeImages[1], x, 3, Graphics.LEFT | Graphics.TOP);
                        x += (gaugeImages[1].getWidth() + 2);
                        // Scales shipEnergy against 200. With a 20-pixel bar and shipEnergy at 100, the
                        // fill is 10 pixels; values above 200 run past the grey bar.
                        int fillWidth = (shipEnergy * barWidth) / 200;
                        g.setColor(0xaaaaaa);
                        g.fillRect(x, 5, barWidth, 5);
                        g.setColor(0x0000ff);
                        g.fillRect(x, 5, fillWidth, 5);
                        x += (barWidth + 5);



                        g.drawImage(gaugeImages[2], x, 3, Graphics.LEFT | Graphics.TOP);
                        x += gaugeImages[2].getWidth() + 2;
                        // Fill is proportional to shieldEnergy over the shieldCapacities entry for
                        // shieldLevels[0], using integer division.
                        fillWidth = (shieldEnergy * barWidth) / shieldCapacities[0][shieldLevels[0]];
                        g.setColor(0xaaaaaa);
                        g.fillRect(x, 5, barWidth, 5);
                        g.setColor(0xff0000);
                        g.fillRect(x, 5, fillWidth, 5);

                    }

                    // The menu is drawn over the finished frame, and the message box is drawn over
                    // the menu while messageShown is set.
                    if (pauseMenuOpen) {
                        drawMenu(g);

                        if (messageShown) {
                            drawMessageBox(g, 2);
                        }

                    }

                } else {
                    // Failure screen: grey bevelled side borders, top and bottom panels, and one
                    // fixed caption.
                    if (levelEnded) {
                        try {
                            int borderLeft = 0;
                            int borderTop = 0;

                            {
                                g.setColor(0x4a4a4a);
                                g.drawLine(borderLeft, borderTop, borderLeft, screenHeight);
                                g.setColor(0x4e4e4e);
                                g.drawLine(borderLeft + 1, borderTop, borderLeft + 1, screenHeight);
                                g.setColor(0x757575);
                                g.drawLine(borderLeft + 2, borderTop, borderLeft + 2, screenHeight);
                                g.setColor(0x585858);
                                g.drawLine(borderLeft + 3, borderTop, borderLeft + 3, screenHeight);

                                g.setColor(0x292929);
                                g.drawLine(screenWidth - 4, borderTop, screenWidth - 4, screenHeight);
                                g.setColor(0x1d1d1d);
                                g.drawLine(screenWidth - 3, borderTop, screenWidth - 3, screenHeight);
                                g.setColor(0x3b3b3b);
                                g.drawLine(screenWidth - 2, borderTop, screenWidth - 2, screenHeight);
                                g.setColor(0x787878);
                                g.drawLine(screenWidth - 1, borderTop, screenWidth - 1, screenHeight);
                            }

                            g.drawImage(backgroundTop, borderLeft, borderTop, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(backgroundBottom, borderLeft, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                            BitmapFont.setFontIndex(0);
                            int dy = BitmapFont.getLineHeight();
                            // Centres the single caption line vertically: half the screen height
                            // minus half the line height.
                            dy = screenHeight / 2 - dy / 2;
                            BitmapFont.drawString("\u041c\u0438\u0441\u0441\u0438\u044f \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430", screenWidth / 2, dy, (Graphics.HCENTER | Graphics.TOP));
                        } catch (Exception e) {
                            System.out.println("Error paint battle: Lives < 0: " + e);
                        }

                    }
                }
            }

            // The dialog and overlay are drawn after every branch, including battleSceneHidden and
            // battleAbandoned, so they always appear on top.
            if (dialogOpen) {
                drawDialog(g, 2);
            }
            if (showOverlay) {
                g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

        } catch (Exception e) {
            System.out.println("Error paint battle");
        }

    }

    /*
     * Draws the game's menu canvas and wraps MIDI playback. drawProfileScreen chooses between two
     * layouts on profilePage: a player list with name entry, or a scrolling text page with a scroll
     * gauge. Both share a bottom selector driven by menuSelection and an optional confirmation dialog.
     * setScreen changes stage and clears initialized, which makes the text page redo its layout on the
     * next paint. The MIDI helpers all take a Player array plus an index, print any exception instead of
     * throwing, and rely on loadMidi having filled matching Player and VolumeControl slots.
     */
    // This class is the main canvas of the game

	private int counter;

	// MIDIs and sounds
	public int volume = 80;

	private int dialogSelection;

	// Paints the profile screen
	private void drawProfileScreen(Graphics g) {
		// Reset the clip to the whole screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// Draw the solid background color
		g.setColor(0x29140E);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draw the side borders
		g.setColor(0x615433);
		g.drawLine(0, 0, 0, screenHeight);
		g.setColor(0x856330);
		g.drawLine(1, 0, 1, screenHeight);
		g.setColor(0xB98351);
		g.drawLine(2, 0, 2, screenHeight);
		g.setColor(0x805E3F);
		g.drawLine(3, 0, 3, screenHeight);

		g.setColor( 0x3F311B );
		g.drawLine(screenWidth - 4 , 0, screenWidth - 4, screenHeight);
		g.setColor( 0x371C0A );
		g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
		g.setColor( 0xA66D47 );
		g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
		g.setColor( 0x986D48 );
		g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);

		// Draw the screen header and footer
		g.drawImage( profileBarImages[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT);
		headerHeight = profileBarImages[ 0 ].getHeight();
		g.drawImage( profileBarImages[ 1 ], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		// Here this holds the y of the footer's top edge, not a height. For example, a 208-pixel
		// screen with a 30-pixel footer gives 178.
		bottomBarHeight = screenHeight - profileBarImages[ 1 ].getHeight();

		if ( profilePage == 0 ) {
			drawBevelBox( g, 11, headerHeight, 155, 25, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );
			drawBevelBox( g, 11, 60, 155, 91, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );

			// Show where the menu arrows are
			g.setColor(0);
			g.drawLine(88, 60, 88, 63);
			g.drawLine(88, 150, 88, 147);

			g.setColor(0x29140E);
			g.drawLine(88, 61, 87, 63);
			g.drawLine(88, 61, 89, 63);
			g.drawLine(88, 149, 87, 147);
			g.drawLine(88, 149, 89, 147);

			g.setColor(0x724E37);
			g.drawLine(88, 60, 86, 63);
			g.drawLine(88, 60, 90, 63);
			g.drawLine(88, 150, 86, 147);
			g.drawLine(88, 150, 90, 147);

			int rowY = 65;
			BitmapFont.setFontIndex( 0 );

			// When profileCount is positive, all five profileNames are listed one font row apart from y 65,
			// and the saveSlot row gets a black highlight bar.
			if (	profileCount > 0 ) {
				for( int p = 0; p < 5; p++) {
					if ( saveSlot == p ) {
						g.setColor( 0 );
						g.fillRect( 17, rowY, 143, BitmapFont.getLineHeight( ) );
					}

					BitmapFont.drawString( profileNames[ p ], screenWidth / 2, rowY, Graphics.HCENTER | Graphics.VCENTER);

					rowY += BitmapFont.getLineHeight( );
				}
			}

			// Player selection, unless a name is being entered
			if ( !enteringName ) {
				// A saveSlot of -1 means nothing is chosen, so the top bar stays empty and profileNames
				// is not indexed.
				if ( saveSlot > -1 ) {
					BitmapFont.drawString( profileNames[ saveSlot ], screenWidth / 2, headerHeight + 3 + 2, Graphics.HCENTER | Graphics.VCENTER);
				}

				// Draw the bottom selector
				int Y = screenHeight - 26;
				// For a 20-pixel icon and a 176-pixel screen, selection 1 gives 88 - 60 + 0 = 28,
				// and each later selection moves 20 pixels right.
				int X = ( screenWidth / 2 ) - (profileIcons[1].getWidth() * 3 ) + profileIcons[1].getWidth() * ( menuSelection - 1 );
				g.drawImage( profileIcons[ menuSelection - 1 + 1 ], X, Y, Graphics.TOP | Graphics.LEFT);

				BitmapFont.setFontIndex( 1 );
				// The list uses labels from index 0 upward, while the text page uses 6 +
				// menuSelection, so the nine labels are shared by both layouts.
				BitmapFont.drawString(profileLabels[menuSelection - 1], screenWidth / 2, screenHeight - ( BitmapFont.getLineHeight( ) >> 1 ) - 3, Graphics.HCENTER | Graphics.VCENTER);
				BitmapFont.setFontIndex( 1 );
				BitmapFont.drawString("выберите игрока", screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER );
			} else {
				// Show the name typed so far in the top bar
				g.setColor( 0 );
				g.fillRect( 17, headerHeight + 3 + 2, 143, BitmapFont.getLineHeight( ) );

				BitmapFont.drawString( typedName + pendingChar, screenWidth / 2, headerHeight + 3 + 2, Graphics.HCENTER | Graphics.VCENTER);

				// Draw the edit bar
				g.drawImage( profileBarImages[ 2 ], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

				BitmapFont.setFontIndex( 1 );
				BitmapFont.drawString("введите ваше имя", screenWidth/2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER);

			}

			// Draw overlay, if there is one
			if ( showOverlay ) {
				g.drawImage( overlayImage[ 0 ], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
			}
		} else {
			// Otherwise show the scrolling text page
			int menuHeight = screenHeight - profileBarImages[1].getHeight() - headerHeight - 5;
			// Header height before the first-time adjustment below
			int menuTop = headerHeight;

			drawBevelBox( g, 11, headerHeight, 155, menuHeight, 3, 0xB9855D, 0x312319, 0x9E7250, 0x402D20 );

			// Show where the menu arrows are
			g.setColor(0);
			g.drawLine(88, menuTop, 88, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 1, 88, menuTop + menuHeight - 3 - 1);

			g.setColor(0x29140E);
			g.drawLine(88, menuTop + 1, 87, menuTop + 3);
			g.drawLine(88, menuTop + 1, 89, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 3 + 1, 87, menuTop + menuHeight - 3 - 1);
			g.drawLine(88, menuTop + menuHeight - 3 + 1, 89, menuTop + menuHeight - 3 - 1);

			g.setColor(0x724E37);
			g.drawLine(88, menuTop, 86, menuTop + 3);
			g.drawLine(88, menuTop, 90, menuTop + 3);
			g.drawLine(88, menuTop + menuHeight - 1, 86, menuTop + menuHeight - 3 - 1);
			g.drawLine(88, menuTop + menuHeight - 1, 90, menuTop + menuHeight - 3 - 1);

			String pageText = null;
			if ( profilePage == 1 ) {
				pageText = aboutGameText;
			} else {
				pageText = aboutAuthorsText;
			}

			// Runs only on the first paint after setScreen clears initialized, so the scroll
			// layout is computed once per screen.
			if ( initialized == false ) {
				textLeftMargin = 18;
				textRightMargin = 18;

				// headerHeight is taken again from the header image on every paint, so this extra
				// 7 lasts only until the next paint.
				headerHeight += 7;

				bottomBarHeight = profileBarImages[1].getHeight() + 3 + 4 + 2;

				setupScrollList( pageText, 0 - 3 );

				initialized = true;
			}

			// Adjust the position of the text, based on pixel offset.
			textScrollY = -scrollOffset * scrollLineHeight;

			// Draw the text clipped to the text area
			BitmapFont.setFontIndex( 0 );

			// The offset is set back to 0 after drawing so that later BitmapFont text is not
			// shifted.
			BitmapFont.setLineSpacing( 0 - 3 );

			BitmapFont.setTextArea( textBounds[0], textBounds[1], textBounds[2] - textBounds[0], textAreaHeight );
			BitmapFont.drawScrollingText( pageText, textScrollY, 4, true);

			BitmapFont.setLineSpacing( 0 );

			// Rows beyond the visible area; the gauge is drawn only when some text is hidden.
			if ( totalRows - visibleRows > 0 ) {
				drawBarGauge(g, 166, menuTop, 5, menuHeight - 1, 10, 0xB9855D, 0, totalRows - visibleRows, scrollOffset);
			}

			// Draw the bottom selector
			int y = screenHeight - 26;

			g.drawImage( profileIcons[9], screenWidth/2, screenHeight-profileBarImages[1].getHeight(), Graphics.TOP | Graphics.HCENTER);

			// Three icon widths are centred. With a 20-pixel icon and centre 88, selection 1 lands
			// at 88 - 30 + 20 = 78, and selection 2 at 98.
			int x1 = ( screenWidth / 2 ) - (profileIcons[7].getWidth() * 3 / 2) + profileIcons[7].getWidth() * menuSelection ;
			int img = 7 + menuSelection;

			// Selection 2 uses image 6 instead of 9, because slot 9 is the footer backdrop drawn
			// just above.
			if ( menuSelection == 2 ) {
				img = 6;
			}

			g.drawImage(profileIcons[img], x1, y, Graphics.TOP | Graphics.LEFT);

			BitmapFont.setFontIndex( 1 );
			BitmapFont.drawString(profileLabels[ 6 + menuSelection], screenWidth / 2, screenHeight - ( BitmapFont.getLineHeight( ) >> 1 ) - 3, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Dialog drawn on top of either screen
		if ( dialogOpen ) {
			// Checked after both layouts so the dialog always paints on top.
			drawDialog( g, 2 );
		}
	}

	/**
	 * Clearing key states before changing stage keeps a held key from acting on the new screen.
	 * repaint followed by serviceRepaints blocks until the new screen has been painted.
	 */
	private void setScreen( int newStage ) {
		initialized = false;

		switch( newStage ) {
		case 11:
			stockIndex = 0;
			// Both values end as 0, since stockIndex was zeroed first.
			purchaseAmount = stockIndex;

			break;

		case 13:
			shopItem = 0;
			break;

		default:
			break;
		}

		clearKeyStates();

		stage = newStage;

		repaint();
		serviceRepaints();
	}

	// Play MIDI at requested index
	private static void playMidi(int aSoundIndex, int aLoop, Player[] aPlayers) {
		try {
			// Zero or negative requests become -1, which MMAPI treats as looping forever; passing
			// 0 to setLoopCount would throw.
			if (aLoop <= 0) {
				aLoop = -1;
			}

			// Empty slots are skipped quietly, so playback of an unloaded sound does nothing.
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].setLoopCount(aLoop);
				aPlayers[aSoundIndex].start();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiPlay: " + e);
		}
	}

	/**
	 * stop keeps the media position, so a later playMidi resumes where the sound left off rather
	 * than restarting.
	 */
	private static void pauseMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].stop();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiPause: " + e);
		}
	}

	// Stop MIDI at requested index
	private void stopMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			// Skip players that are already closed
			if ( aPlayers[aSoundIndex] != null && aPlayers[aSoundIndex].getState() != Player.CLOSED ) {
				aPlayers[aSoundIndex].stop();
				aPlayers[aSoundIndex].deallocate();

				// Rewind the MIDI after stopping it
				rewindMidi( aSoundIndex, aPlayers );
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiStop: " + e);
		}
	}

	// Close the MIDI player at requested index
	private static void closeMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].close();
			}
		}
		catch(Exception e) {
			System.out.println("MIDI midiClose: " + e);
		}
	}

	// Reset MIDI so that it starts from the top
	private static void rewindMidi(int aSoundIndex, Player[] aPlayers) {
		try {
			if ( aPlayers[aSoundIndex] != null ) {
				aPlayers[aSoundIndex].setMediaTime(0);
			}
		}
		catch(Exception e) {
			System.out.println("MIDI (midiSetToBegin): " + e);
		}
	}

	// Mute or unmute all MIDIs
	private void setMidiMute(boolean aValue, VolumeControl[] aControls) {
		// Unmuting also resets each level to the volume field, so a change to volume takes effect
		// on the next unmute.
		for ( int i = 0; i < aControls.length; i++ ) {
			if ( aControls[i] != null ) {
				try {
					aControls[i].setMute(aValue);

					if ( aValue ) {
						aControls[i].setLevel(0);
					} else {
						aControls[i].setLevel(volume);
					}
				}
				catch(Exception e) {
					System.out.println("MIDI Mute: " + e);
				}
			}
		}
	}

	// Stop and close all MIDIs
	private void stopAllMidi( Player[] aPlayers ) {
		// Slots stay non-null after closing, and stopMidi's CLOSED check skips them if this runs
		// again.
		for (int i = 0; i < aPlayers.length; ++i) {
			if ( aPlayers[i] != null ) {
				stopMidi(i, aPlayers);
				closeMidi(i, aPlayers);
			}
		}
	}

	/**
	 * Creates a player from raw MIDI bytes and realizes it, because MMAPI controls are available
	 * only after realize. The player then gets the current volume. If realize throws, the slot
	 * keeps the new unrealized player and the control slot keeps its old value.
	 */
	private void loadMidi(byte[] aData, int aSoundIndex, Player[] aPlayers, VolumeControl[] aControls) {
		try {
			aPlayers[aSoundIndex] = Manager.createPlayer( new ByteArrayInputStream( aData ), "audio/midi" );
			aPlayers[aSoundIndex].realize();

			// Grab the volume control
			aControls[aSoundIndex] = (VolumeControl)aPlayers[aSoundIndex].getControl("javax.microedition.media.control.VolumeControl");

			// Update volume control
			if ( aControls[aSoundIndex] != null ) {
				aControls[aSoundIndex].setLevel( volume );
			}
		}
		catch(Exception e) {
			System.out.println("Load MIDI: " + e);
		}
	}
}
