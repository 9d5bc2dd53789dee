/*
 * Runs one frame of a space-trading game's logic, driven by key flags that updateGame consumes and
 * clears. updateGame is a priority chain with early returns. The overlay blocks everything. Next
 * comes the pause menu (levelDone), then the end-of-trip screen (gameOver3), then the ship moving
 * along the planned route (ballMoving) with random enemy hits. Last comes route editing, whose
 * tool is picked by menuIndex. The route lives in pathX/pathY with cursorX points, and the camera
 * statics follow whatever point or ship is in focus. Screen changes always go through
 * setRedrawRequested(true), resource and music swaps, setRedrawRequested(false) and then
 * setScreen.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All game state lives in instance fields and statics; updateGame is the per-frame logic, and it
 * hands off to other screens by number through setScreen after swapping the loaded resources and
 * music players.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Thread gameThread = null;
    private boolean running2 = false;
    private byte[] tempBytes = null;
    /**
     * A single reader is shared by the whole class; each use opens a pack, seeks, reads records in
     * order and closes it again, as the level-end branch does when loading the two arrow images.
     */
    public static final ResourceReader resourceLoader = new ResourceReader();
    /**
     * Record 6 holds the one-byte sound flag, and record saveSlot + 1 holds that slot's level
     * data.
     */
    public static final RecordStoreHelper recordStore = new RecordStoreHelper("Space_Ranger");
    private int frameCounter = 0;
    private long startTime2;
    public long startTime = 0L;
    private int screenWidth;
    /**
     * Height of the visible window in world units. Its width is the literal 20000 used throughout.
     * The vertical edge margin is worldHeight * 2 / 10, which is 6000 at the default value.
     */
    private static int worldHeight = 30000;
    private int menuState;
    private int countdown;
    /**
     * Active route tool. 1 scrolls the map and launches the ship, 2 inserts a point, 3 moves a
     * point and 4 deletes one. cursorStep 5 leaves the screen instead of becoming a tool, and only
     * does so when landed is set.
     */
    private int menuIndex;
    /**
     * Tool waiting to be applied. The clear key cycles it through 1..5, and cancel copies it into
     * menuIndex.
     */
    private int cursorStep;
    private int mapX;
    private boolean hideStats;
    private int bulletSpacing = 10;
    /**
     * Number of moving frames left during which no hit rolls happen. A hit sets it to
     * bulletSpacing, and each moving frame decrements it.
     */
    private int currentZone;
    /**
     * Object slots 0..27. enemyTypes[i] / 2 picks one of the three cargo categories, and the raw
     * value is ORed into hitTypeMask.
     */
    private int[] enemyTypes = new int[28];
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    /**
     * enemyBounds[i][0..4] are ring radii around object i, and enemyFlags[i][0..4] are the hit
     * chances in percent for those rings. The ring search assumes the radii grow with the index.
     */
    private int[][] enemyBounds;
    private int[][] enemyFlags;
    /**
     * Number of points in the route, from 2 up to the 10 that pathX/pathY hold. The last point has
     * index cursorX - 1.
     */
    private int cursorX;
    /**
     * Index of the selected route point. It is -1 in tool 1 and while flying.
     */
    private int ammo;
    private int blinkInterval = 4;
    private int blinkCounter;
    private boolean blinkOn;
    /**
     * Route points in world units. Index 0 is the start and index cursorX - 1 is the destination,
     * and the insert, move and delete tools never touch either end.
     */
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private boolean blinkOn2;
    private boolean ballMoving;
    private boolean landed;
    /**
     * animFrame and ballY are the ship's current x and y while ballMoving is set.
     */
    private int animFrame;
    private int ballY;
    /**
     * Endpoints of the leg being flown. dockTimer and hudY are the pathX/pathY indices of its
     * start and end, and hudY always equals dockTimer + 1.
     */
    private int[] segmentX = new int[2];
    private int[] segmentY = new int[2];
    private int dockTimer;
    private int hudY;
    /**
     * budgetStart is the computeRouteCost value of the route, and budgetLeft starts as that plus
     * budgetBonus. Each moving frame subtracts the cost of the distance covered from budgetLeft.
     */
    private int budgetStart;
    private int budgetLeft;
    private int budgetBonus;
    /**
     * Highest hit chance per cargo category seen during the current frame. It is reset at the
     * start of every moving frame.
     */
    private int[] cargoTypes = new int[3];
    /**
     * Distance flown in repeated steps while hits kept happening this frame. A value above zero
     * sends the game to the hit screen.
     */
    private int bottomMargin;
    private int creditsUsed;
    private int cashReward;
    private int damage;
    private int hitTypeMask;
    private int[] cargoPrices = new int[3];
    private int[] cargoCosts = new int[3];
    private int coins;
    /**
     * speedTable, accelTable and bombDamage are all indexed by cargoMode. Speed is the distance
     * per step, accel is the cost per distance in percent, and bombDamage is the cargo limit above
     * which the second option is withdrawn.
     */
    private int[] speedTable;
    private int[] accelTable;
    private int[] bombDamage;
    private byte cargoMode;
    /**
     * bonusTable[2] acts as the exchange rate when budget is counted toward coins in the
     * affordability checks.
     */
    private int[] bonusTable;
    private boolean initialized;
    private int animFrame2;
    public VolumeControl[] volumeControls = new VolumeControl[TRACK_COUNT];
    public Player[] players = new Player[TRACK_COUNT];
    private boolean showOverlay = false;
    private String[] messages = new String[7];
    private String profilePath = "/Res/SE_176_220/profile.pak";
    private byte soundOn = 1;
    private Image[] arrowImages2 = new Image[2];
    public VolumeControl[] bgmControls = new VolumeControl[1];
    public Player[] musicPlayers = new Player[1];
    private int difficultyLevel = 0;
    public VolumeControl[] soundVolumes = new VolumeControl[2];
    public Player[] musicPlayers2 = new Player[2];
    private boolean bombsAvailable = false;
    private boolean hasSecondOption = false;
    private byte maxStage;
    private int[] moveKinds = new int[3];
    private boolean inMenu;
    private int lastPath;
    private int attackCount = 0;
    private byte unlockFlags;
    private int[] moveTypes = new int[3];
    /**
     * Indexed by stage and then by point. moveTypes[stage] gives the number of points in the
     * stage, and levelParams[stage] gives the amount credited when that trip ends.
     */
    private int[][] levelIds;
    private int[] levelParams = new int[3];
    private int[][] levelXs;
    private int[][] levelYs;
    private int completedCount;
    private int pointCount;
    private int[] levelIdOrder = new int[3];
    private int earned;
    private int[] checkpointX = new int[3];
    private int[] checkpointY = new int[3];
    /**
     * Legs still to fly on the current trip. 0 means no trip is in progress, so the next launch
     * loads a new stage.
     */
    private int currentPlayer;
    private int costLimit;
    private int currentLevel2;
    private byte cooldown;
    private boolean gameComplete = false;
    public static int scrollStepX;
    public static int scrollStepY;
    private byte cityCount;
    /**
     * Ids (level + 1) of destinations reached, cityCount of them. The + 1 keeps any id from
     * matching an unused 0 entry.
     */
    private int[] activeRoutes = new int[16];
    private int currentLevel;
    private int saveSlot = 0;
    private byte[][] levelData;
    private boolean animating;
    private boolean confirmDelete;
    private boolean levelDone;
    private String[] menuItems;
    private int menuCursor;
    private String[] dialogLines = new String[4];
    private boolean gameOver3;
    private boolean levelStarted;
    private boolean levelRedraw;
    private int budget;
    /**
     * Top-left corner of the view in world units, shared as statics so drawing code can read them.
     */
    public static int cameraY = 0;
    public static int cameraX = 0;
    public static int maxPathX;
    public static int maxPathY;
    /**
     * Key flags. updateGame clears the edge-triggered ones after acting, so a held key acts once.
     * The direction flags in tool 1 are left set, so scrolling repeats every frame the key stays
     * down.
     */
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyUp = false;
    private boolean keyDown = false;
    private boolean fireKey = false;
    private boolean clearKeyPressed = false;
    private boolean cancelKey = false;
    private boolean diagUpLeft = false;
    private boolean altUp = false;
    private boolean diagUpRight = false;
    private boolean altLeft = false;
    private boolean fireAlt = false;
    private boolean altRight = false;
    private boolean diagDownLeft = false;
    private boolean altDown = false;
    private boolean diagDownRight = false;
    private boolean anyKeyHeld = false;
    private int bonusScore;
    /**
     * Seeded from the clock. It feeds the enemy hit rolls.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Each branch that opens a screen or dialog returns at once, so one call handles only one of:
     * overlay, pause menu, trip end, and flight or editing.
     */
    private void updateGame() {
        if (showOverlay) {
            return;
        }
        if (levelDone) {
            // While animating, the only input read is fire, which clears it. While confirmDelete
            // is set, only the clear and cancel keys act.
            if (confirmDelete || animating) {
                if (!animating) {
                    // confirmation dialog shown from the pause menu
                    if (clearKeyPressed) {
                        // menuCursor 1 is the confirming choice. It abandons the trip by resetting
                        // attackCount and currentPlayer, switches to the port resources and music,
                        // and goes to screen 10. Any other cursor value just closes the dialog.
                        if (menuCursor == 1) {
                            setRedrawRequested(true);
                            countdown = 10;
                            menuState = 10;
                            attackCount = 0;
                            currentPlayer = 0;
                            loadSpacePortRes();
                            initialized = false;
                            stopMidi(0, musicPlayers2);
                            // The sound flag decides between starting the port music and muting
                            // its volume controls; the players are still switched either way.
                            if (soundOn != 0) {
                                setMute2(false, bgmControls);
                                playMidi(0, 0, musicPlayers);
                            } else {
                                setMute2(true, bgmControls);
                            }
                            loadSpaceBarRes();
                            System.gc();
                            inMenu = false;
                            setRedrawRequested(false);
                            levelDone = false;
                            confirmDelete = false;
                            setScreen(10);
                            unloadPlanetData();
                        }
                        levelDone = false;
                        confirmDelete = false;
                    }
                    if (cancelKey) {
                        levelDone = false;
                        confirmDelete = false;
                        clearKeyStates();
                    }
                } else if (fireKey || fireAlt) {
                    animating = false;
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
                        levelDone = false;
                        break;
                    }
                    case 1: {
                        // The option is refused when coins do not exceed costLimit and budget, at
                        // the bonusTable[2] rate, cannot cover the shortfall. For example, with
                        // coins 500, costLimit 800 and rate 10, a budget of 3000 or less shows
                        // messages[6].
                        if (coins <= costLimit && budget <= bonusTable[2] * (costLimit - coins)) {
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
                        byte[] soundPref = new byte[]{soundOn};
                        recordStore.writeRecord(6, soundPref);
                        if (soundOn == 0) {
                            setMute2(true, soundVolumes);
                            pauseMidi(0, musicPlayers2);
                        } else {
                            setMute2(false, soundVolumes);
                            playMidi(0, 0, musicPlayers2);
                        }
                        levelDone = false;
                        break;
                    }
                    case 3: {
                        setRedrawRequested(true);
                        countdown = 10;
                        menuState = 10;
                        attackCount = 0;
                        currentPlayer = 0;
                        initialized = false;
                        initMenuLabels();
                        stopMidi(0, musicPlayers2);
                        if (soundOn != 0) {
                            setMute2(false, volumeControls);
                            playMidi(0, 0, players);
                        } else {
                            setMute2(true, volumeControls);
                        }
                        System.gc();
                        setRedrawRequested(false);
                        setScreen(6);
                        unloadPlanetData();
                        levelDone = false;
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
        // End-of-trip screen. levelRedraw and levelStarted are one-shot flags set on arrival. They
        // are cleared here so the music switch and the save happen only once, whatever number of
        // frames the screen stays up.
        if (gameOver3) {
            if (levelRedraw) {
                unloadPlanetData();
                stopMidi(0, musicPlayers2);
                if (soundOn != 0) {
                    setMute2(false, volumeControls);
                    playMidi(1, 1, players);
                } else {
                    setMute2(true, volumeControls);
                }
                levelRedraw = false;
            }
            if (levelStarted) {
                // The bookkeeping below runs only when the whole trip is finished (no legs left);
                // reaching an intermediate stop skips it.
                if (currentPlayer == 0) {
                    // Sets bit 0 of unlockFlags the first time level 13 is completed.
                    if (currentLevel2 == 13 && ((0xFF & unlockFlags) & 1) == 0) {
                        unlockFlags = (byte)(unlockFlags | 1);
                    }
                    if (inMenu) {
                        // currentLevel2 advances only when the trip flown was the one marked by
                        // inMenu at launch. Reaching 15 ends the game.
                        ++currentLevel2;
                        if (currentLevel2 >= 15) {
                            gameComplete = true;
                        }
                    }
                    inMenu = false;
                    lastPath = -1;
                    maxStage = 3;
                    planAttacks(maxStage);
                    // Resets the route to two points before the stage legs are fed through
                    // pathX/pathY[0..1] to computeRouteCost.
                    cursorX = 2;
                    costLimit = 0;
                    // the cheapest route over all stages becomes the cost limit
                    int stage1Cost = 0;
                    int seg = 0;
                    while (seg < moveTypes[0] - 1) {
                        pathX[0] = levelXs[0][seg];
                        pathY[0] = levelYs[0][seg];
                        pathX[1] = levelXs[0][seg + 1];
                        pathY[1] = levelYs[0][seg + 1];
                        stage1Cost += computeRouteCost();
                        ++seg;
                    }
                    costLimit = stage1Cost;
                    int stage = 1;
                    while (stage < maxStage) {
                        int stageCost = 0;
                        seg = 0;
                        while (seg < moveTypes[stage] - 1) {
                            pathX[0] = levelXs[stage][seg];
                            pathY[0] = levelYs[stage][seg];
                            pathX[1] = levelXs[stage][seg + 1];
                            pathY[1] = levelYs[stage][seg + 1];
                            stageCost += computeRouteCost();
                            ++seg;
                        }
                        if (stageCost < costLimit) {
                            costLimit = stageCost;
                        }
                        ++stage;
                    }
                }
                levelStarted = false;
                // Writes the slot into levelData first and then stores that slot's bytes as record
                // saveSlot + 1; the opposite order would save stale data.
                writeSlot(saveSlot);
                recordStore.writeRecord(saveSlot + 1, levelData[saveSlot]);
                attackCount = 0;
            }
            if (gameComplete) {
                if (anyKeyHeld) {
                    setRedrawRequested(true);
                    initialized = false;
                    gameComplete = false;
                    // On game completion, the two arrow images are read as the first two records
                    // of the profile pack before switching to screen 5.
                    resourceLoader.open(profilePath, (byte)20, this.getClass());
                    resourceLoader.seekTo(0);
                    int k = 0;
                    while (k < 2) {
                        tempBytes = resourceLoader.readRecord();
                        arrowImages2[k] = Image.createImage(tempBytes, 0, tempBytes.length);
                        ++k;
                    }
                    tempBytes = null;
                    resourceLoader.close();
                    System.gc();
                    stopMidi(1, players);
                    if (soundOn != 0) {
                        setMute2(false, volumeControls);
                        playMidi(3, 0, players);
                    } else {
                        setMute2(true, volumeControls);
                    }
                    System.gc();
                    setRedrawRequested(false);
                    setScreen(5);
                    closeMidi(1, players);
                    clearLevelEndRes();
                }
            } else if (anyKeyHeld) {
                setRedrawRequested(true);
                initialized = false;
                loadSpacePortRes();
                stopMidi(1, players);
                if (soundOn != 0) {
                    setMute2(false, bgmControls);
                    playMidi(0, 0, musicPlayers);
                } else {
                    setMute2(true, bgmControls);
                }
                loadSpaceBarRes();
                System.gc();
                setRedrawRequested(false);
                setScreen(10);
                clearLevelEndRes();
                closeMidi(1, players);
            }
            return;
        }
        // Ship flight. The step loop moves the ship by one speed unit along the current leg and
        // charges for it. If an enemy hit happens, it steps again in the same frame. Hits are
        // checked only once the immunity countdown is at 0.
        if (ballMoving) {
            int changed = 1;
            bottomMargin = 0;
            creditsUsed = 0;
            hitTypeMask = 0;
            int ct = 0;
            while (ct < 3) {
                cargoTypes[ct] = 0;
                ++ct;
            }
            long segmentLen = 0L;
            if (currentZone > 0) {
                --currentZone;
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
                long move_x = integerSqrt(seg_dx_sq * speedTable[cargoMode] * speedTable[cargoMode] / (seg_dx_sq + seg_dy_sq));
                long move_y = integerSqrt(seg_dy_sq * speedTable[cargoMode] * speedTable[cargoMode] / (seg_dx_sq + seg_dy_sq));
                int p_prev_x = animFrame;
                int p_prev_y = ballY;
                animFrame = (int)((long)animFrame + (seg_dx > 0L ? move_x : -move_x));
                ballY = (int)((long)ballY + (seg_dy > 0L ? move_y : -move_y));
                // Default charge for a full step: speed times the accel percentage. For example,
                // 500 * 20 / 100 = 100.
                int baseCost = speedTable[cargoMode] * accelTable[cargoMode] / 100;
                segmentLen = speedTable[cargoMode];
                // The ship has overshot the leg end on some axis. If that was the last leg, the
                // trip stop is processed. Otherwise the next leg is loaded and the ship snaps to
                // its start.
                if (seg_dx > 0L && animFrame > segmentX[1] || seg_dx < 0L && animFrame < segmentX[1] || seg_dy > 0L && ballY > segmentY[1] || seg_dy < 0L && ballY < segmentY[1]) {
                    // Final point reached. One leg is consumed, and currentLevel is read from
                    // levelIdOrder. For example, with pointCount 3 the first arrival leaves
                    // currentPlayer 1 and reads index 1.
                    if (hudY >= cursorX - 1) {
                        completedCount++;
                        currentPlayer--;
                        currentLevel = levelIdOrder[pointCount - currentPlayer - 1];
                        animFrame = segmentX[1];
                        ballY = segmentY[1];
                        ballMoving = false;
                        gameOver3 = true;
                        loadLevelEndRes(0);
                        // Difficulty for the end screen: 0 for the trip marked by inMenu,
                        // otherwise 1 or 2 depending on whether that stage's moveKinds value is
                        // below 9.
                        if (inMenu) {
                            difficultyLevel = 0;
                        } else if (moveKinds[attackCount] < 9) {
                            difficultyLevel = 1;
                        } else {
                            difficultyLevel = 2;
                        }
                        boolean exists = false;
                        int e = 0;
                        while (e < cityCount) {
                            if (activeRoutes[e] == currentLevel + 1) {
                                exists = true;
                                break;
                            }
                            ++e;
                        }
                        // Records the destination only once, appending at index cityCount.
                        if (!exists) {
                            activeRoutes[cityCount] = currentLevel + 1;
                            ++cityCount;
                        }
                        // The trip reward is credited only after its last leg, and that also
                        // triggers the save on the end screen.
                        if (currentPlayer == 0) {
                            budget += earned;
                            levelStarted = true;
                        }
                        levelRedraw = true;
                    } else {
                        dockTimer++;
                        hudY++;
                        segmentX[0] = pathX[dockTimer];
                        segmentX[1] = pathX[hudY];
                        segmentY[0] = pathY[dockTimer];
                        segmentY[1] = pathY[hudY];
                        animFrame = segmentX[0];
                        ballY = segmentY[0];
                    }
                    // After snapping, the step is re-priced by the distance actually moved to the
                    // waypoint instead of the full speed.
                    long dist_sq = (animFrame - p_prev_x) * (animFrame - p_prev_x) + (ballY - p_prev_y) * (ballY - p_prev_y);
                    segmentLen = integerSqrt(dist_sq);
                    baseCost = (int)segmentLen * accelTable[cargoMode] / 100;
                }
                creditsUsed += baseCost;
                budgetLeft -= baseCost;
                // No hit rolls after arrival or during immunity. Since changed stays 0, the loop
                // then ends.
                if (gameOver3 || currentZone > 0) continue;
                int i = 0;
                while (i < 28) {
                    long dx = animFrame - objectX[i];
                    long dy = ballY - objectY[i];
                    long dist = integerSqrt(dx * dx + dy * dy);
                    // Object i is in range only inside its outermost radius. The search then walks
                    // inward while the distance is still inside smaller rings, so the innermost
                    // ring containing the ship sets the chance. For example, radii 100..500 and
                    // distance 250 stop at ring 2.
                    if (dist < (long)enemyBounds[i][4]) {
                        int hitChance = enemyFlags[i][4];
                        int j = 3;
                        while (j >= 0 && dist < (long)enemyBounds[i][j]) {
                            hitChance = enemyFlags[i][j];
                            --j;
                        }
                        // The roll is 0..99 and hits when it exceeds 100 - chance. For example, a
                        // chance of 30 hits on rolls 71..99. A chance of exactly 100 always hits.
                        int roll = Math.abs(random.nextInt()) % 100;
                        boolean hit = hitChance == 100 ? true : roll > 100 - hitChance;
                        if (hit) {
                            changed = 1;
                            cargoTypes[enemyTypes[i] / 2] = cargoTypes[enemyTypes[i] / 2] < hitChance ? hitChance : cargoTypes[enemyTypes[i] / 2];
                            hitTypeMask |= enemyTypes[i];
                            int ct2 = enemyTypes[i] / 2;
                            // The category price only ever rises, to 30% of the chance. For
                            // example, a chance of 80 gives 24. Each raise also re-tiers the
                            // category cost by thresholds at 40, 60 and 80.
                            if (cargoPrices[ct2] < cargoTypes[enemyTypes[i] / 2] * 3 / 10) {
                                cargoPrices[ct2] = cargoTypes[enemyTypes[i] / 2] * 3 / 10;
                                switch (ct2) {
                                    case 0: {
                                        if (cargoTypes[enemyTypes[i] / 2] >= 40) {
                                            cargoCosts[ct2] = 1;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (cargoTypes[enemyTypes[i] / 2] >= 80) {
                                            cargoCosts[ct2] = 6;
                                        } else if (cargoTypes[enemyTypes[i] / 2] >= 60) {
                                            cargoCosts[ct2] = 5;
                                        } else if (cargoTypes[enemyTypes[i] / 2] >= 40) {
                                            cargoCosts[ct2] = 3;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (cargoTypes[enemyTypes[i] / 2] >= 80) {
                                            cargoCosts[ct2] = 11;
                                        } else if (cargoTypes[enemyTypes[i] / 2] >= 60) {
                                            cargoCosts[ct2] = 10;
                                        } else if (cargoTypes[enemyTypes[i] / 2] >= 40) {
                                            cargoCosts[ct2] = 8;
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
                // Each hit step adds its length, so bottomMargin measures how far the ship was
                // pushed along while being hit.
                bottomMargin = (int)(bottomMargin + segmentLen);
            }
            // Coins are charged once per frame with the sum of all steps taken, including repeated
            // hit steps.
            coins -= creditsUsed;
            if (bottomMargin > 0) {
                // Once a hit happened this frame, the hit screen is prepared. Half the frame's
                // travel cost becomes cashReward, and the damage is 10 per unit of distance.
                // Immunity is then started so the same enemies are not rolled again at once.
                bottomMargin = (int)(bottomMargin + segmentLen);
                cashReward = creditsUsed / 2;
                damage = bottomMargin * 10;
                currentZone = bulletSpacing;
                mapX = 0;
                setRedrawRequested(true);
                loadHitScreenRes();
                stopMidi(0, musicPlayers2);
                if (soundOn != 0) {
                    setMute2(false, soundVolumes);
                    playMidi(1, 1, musicPlayers2);
                } else {
                    setMute2(true, soundVolumes);
                }
                System.gc();
                bombsAvailable = false;
                hasSecondOption = false;
                // The bomb option needs a hit from an object whose type has bit 4. With fewer than
                // 2 legs left, budget must cover damage. Otherwise the budget left after damage,
                // converted at bonusTable[2], plus coins must also cover budgetLeft.
                if ((hitTypeMask & 4) != 0) {
                    if (currentPlayer < 2) {
                        if (budget >= damage) {
                            bombsAvailable = true;
                        }
                    } else if (budget >= damage) {
                        int remainingBudget = budget - damage;
                        int bonusAmount = remainingBudget * bonusTable[2];
                        if (coins + bonusAmount >= budgetLeft) {
                            bombsAvailable = true;
                        }
                    }
                }
                int maxCargo = 0;
                int ci = 0;
                while (ci < 3) {
                    if (maxCargo < cargoTypes[ci]) {
                        maxCargo = cargoTypes[ci];
                    }
                    ++ci;
                }
                // The second option needs coins to remain positive after budgetLeft and
                // cashReward, and with 2 or more legs left coins plus converted budget must cover
                // both. It is withdrawn when any category's hit chance exceeds the cargo mode's
                // bombDamage limit.
                if (currentPlayer < 2) {
                    if (coins - budgetLeft - cashReward > 0) {
                        hasSecondOption = true;
                    }
                } else {
                    int coinsWithBonus = coins + budget * bonusTable[2];
                    if (coinsWithBonus >= budgetLeft + cashReward && coins - budgetLeft - cashReward > 0) {
                        hasSecondOption = true;
                    }
                }
                if (maxCargo > bombDamage[cargoMode]) {
                    hasSecondOption = false;
                }
                hideStats = false;
                setRedrawRequested(false);
                setScreen(8);
                unloadPlanetData();
            }
        }
        // Tool 1: scroll the map or launch. While animating, the only input read is fire, which
        // dismisses it.
        if (menuIndex == 1) {
            if (animating) {
                if (fireKey || fireAlt) {
                    animating = false;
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
                    // Scrolling adds scrollStep per frame while a direction key is held. When the
                    // limit test fails, the camera is set to the fixed bound instead of stepping.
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
                if (ballMoving) {
                    // keep the ship inside the visible area
                    if (animFrame > cameraX + 20000 - 4000) {
                        cameraX = animFrame - 16000;
                        if (cameraX > 20000) {
                            cameraX = 20000;
                        }
                    } else if (animFrame < cameraX + 4000) {
                        cameraX = animFrame - 4000;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                    }
                    if (ballY > cameraY + worldHeight - worldHeight * 2 / 10) {
                        cameraY = ballY - worldHeight * 8 / 10;
                        if (cameraY > worldHeight) {
                            cameraY = worldHeight;
                        }
                    } else if (ballY < cameraY + worldHeight * 2 / 10) {
                        cameraY = ballY - worldHeight * 2 / 10;
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                }
                if (fireKey || fireAlt) {
                    if (!ballMoving) {
                        // Launching requires coins to cover the route cost. On top of that, either
                        // the leftover must exceed budgetBonus or budget at the bonusTable[2] rate
                        // must exceed the shortfall. For example, coins 1000, cost 800, bonus 300
                        // and rate 10 need a budget above 1000.
                        if (coins >= budgetStart && (coins - budgetStart > budgetBonus || budget > bonusTable[2] * (budgetBonus - coins + budgetStart))) {
                            // No trip is in progress, so the points, ids and reward of stage
                            // attackCount are loaded, and currentPlayer is set to its number of
                            // legs.
                            if (currentPlayer == 0) {
                                pointCount = moveTypes[attackCount];
                                int pt = 0;
                                while (pt < pointCount) {
                                    levelIdOrder[pt] = levelIds[attackCount][pt];
                                    checkpointX[pt] = levelXs[attackCount][pt];
                                    checkpointY[pt] = levelYs[attackCount][pt];
                                    ++pt;
                                }
                                earned = levelParams[attackCount];
                                currentPlayer = pointCount - 1;
                                if (attackCount == lastPath) {
                                    inMenu = true;
                                }
                                if (lastPath != -1) {
                                    cooldown = 5;
                                }
                            }
                            // Starts the flight on leg 0 to 1 with no point selected, no immunity
                            // and the tool cursor back at 1. The camera is then pulled so the
                            // start point sits inside the margins.
                            ammo = -1;
                            landed = false;
                            ballMoving = true;
                            animFrame = pathX[0];
                            ballY = pathY[0];
                            hudY = 1;
                            dockTimer = 0;
                            segmentX[0] = pathX[dockTimer];
                            segmentX[1] = pathX[hudY];
                            segmentY[0] = pathY[dockTimer];
                            segmentY[1] = pathY[hudY];
                            currentZone = 0;
                            cursorStep = 1;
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
                if (cancelKey && ballMoving) {
                    showMenu(dialogLines);
                    clearKeyStates();
                }
            }
        } else if (menuIndex == 2 || menuIndex == 3 || menuIndex == 4) {
            if (!ballMoving) {
                if (!blinkOn2) {
                    // select a route point
                    if (keyUp || keyLeft || altUp || altLeft) {
                        // Selection moves one point per press and stays within 0..cursorX - 1. The
                        // camera then follows the selected point with the same margins used for
                        // the ship.
                        if (ammo > 0) {
                            --ammo;
                        }
                        clearKeyStates();
                    }
                    if (keyDown || keyRight || altDown || altRight) {
                        if (ammo < cursorX - 1) {
                            ++ammo;
                        }
                        clearKeyStates();
                    }
                    if (pathY[ammo] < cameraY + worldHeight * 2 / 10) {
                        cameraY = pathY[ammo] - worldHeight * 2 / 10;
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                    if (pathY[ammo] > cameraY + worldHeight - worldHeight * 2 / 10) {
                        cameraY = pathY[ammo] - worldHeight * 8 / 10;
                        if (cameraY > worldHeight) {
                            cameraY = worldHeight;
                        }
                    }
                    if (pathX[ammo] < cameraX + 4000) {
                        cameraX = pathX[ammo] - 4000;
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                    }
                    if (pathX[ammo] > cameraX + 20000 - 4000) {
                        cameraX = pathX[ammo] - 16000;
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
                        pathY[ammo] -= 100;
                        if (pathY[ammo] < 0) {
                            pathY[ammo] = 0;
                        }
                        if (pathY[ammo] < cameraY + worldHeight * 2 / 10) {
                            cameraY = pathY[ammo] - worldHeight * 2 / 10;
                            if (cameraY < 0) {
                                cameraY = 0;
                            }
                        }
                    }
                    if (keyDown || altDown || diagDownLeft || diagDownRight) {
                        pathY[ammo] += 100;
                        if (pathY[ammo] > maxPathY) {
                            pathY[ammo] = maxPathY;
                        }
                        if (pathY[ammo] > cameraY + worldHeight - worldHeight * 2 / 10) {
                            cameraY = pathY[ammo] - worldHeight * 8 / 10;
                            if (cameraY > worldHeight) {
                                cameraY = worldHeight;
                            }
                        }
                    }
                    if (keyLeft || altLeft || diagUpLeft || diagDownLeft) {
                        pathX[ammo] -= 100;
                        if (pathX[ammo] < 0) {
                            pathX[ammo] = 0;
                        }
                        if (pathX[ammo] < cameraX + 4000) {
                            cameraX = pathX[ammo] - 4000;
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                    }
                    if (keyRight || altRight || diagUpRight || diagDownRight) {
                        pathX[ammo] += 100;
                        if (pathX[ammo] > maxPathX) {
                            pathX[ammo] = maxPathX;
                        }
                        if (pathX[ammo] > cameraX + 20000 - 4000) {
                            cameraX = pathX[ammo] - 16000;
                            if (cameraX > 20000) {
                                cameraX = 20000;
                            }
                        }
                    }
                }
                if (fireKey || fireAlt) {
                    switch (menuIndex) {
                        case 2: {
                            // insert a point halfway to the next one
                            if (cursorX < 10 && ammo != cursorX - 1) {
                                int k = cursorX - 1;
                                while (k > ammo) {
                                    pathX[k + 1] = pathX[k];
                                    pathY[k + 1] = pathY[k];
                                    --k;
                                }
                                pathX[ammo + 1] = (pathX[ammo] + pathX[ammo + 2]) / 2;
                                pathY[ammo + 1] = (pathY[ammo] + pathY[ammo + 2]) / 2;
                                ++ammo;
                                ++cursorX;
                            }
                            break;
                        }
                        case 3: {
                            // Only interior points can be picked up; the start and destination
                            // stay fixed. The route cost is recomputed on every press, whether the
                            // point is being picked up or dropped.
                            if (ammo > 0 && ammo != cursorX - 1) {
                                blinkOn2 = !blinkOn2;
                                if (blinkOn2) {
                                    blinkCounter = blinkInterval;
                                    blinkOn = true;
                                }
                            }
                            budgetLeft = budgetStart = computeRouteCost();
                            budgetLeft += budgetBonus;
                            break;
                        }
                        case 4: {
                            // remove the selected point
                            if (ammo != 0 && ammo != cursorX - 1) {
                                int k2 = ammo;
                                while (k2 < cursorX - 1) {
                                    pathX[k2] = pathX[k2 + 1];
                                    pathY[k2] = pathY[k2 + 1];
                                    ++k2;
                                }
                                --ammo;
                                --cursorX;
                                budgetLeft = budgetStart = computeRouteCost();
                                budgetLeft += budgetBonus;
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
        if (animating) {
            return;
        }
        // The clear key cycles the pending tool only while the ship is parked, wrapping from 5
        // back to 1.
        if (clearKeyPressed && !ballMoving) {
            ++cursorStep;
            if (cursorStep > 5) {
                cursorStep = 1;
            }
            clearKeyPressed = false;
        }
        // Cancel commits the pending tool, but only while parked. During flight it is handled
        // above as the pause key.
        if (!cancelKey || ballMoving) {
            return;
        }
        // Leaving the move tool re-prices the route, since points may have moved since the last
        // fire press.
        if (menuIndex == 3) {
            budgetLeft = budgetStart = computeRouteCost();
            budgetLeft += budgetBonus;
        }
        menuIndex = cursorStep;
        blinkOn2 = false;
        switch (cursorStep) {
            case 1: {
                // Tool 1 has no selection. The editing tools start on point 0.
                ammo = -1;
                break;
            }
            case 2: {
                ammo = 0;
                break;
            }
            case 3: {
                ammo = 0;
                break;
            }
            case 4: {
                ammo = 0;
                break;
            }
            case 5: {
                // Leaving to screen 10 is allowed only when landed is set; otherwise cursorStep 5
                // just sets menuIndex to 5 with no effect.
                if (landed) {
                    setRedrawRequested(true);
                    menuIndex = 1;
                    countdown = 10;
                    initialized = false;
                    loadSpacePortRes();
                    stopMidi(0, musicPlayers2);
                    if (soundOn != 0) {
                        setMute2(false, bgmControls);
                        playMidi(0, 0, musicPlayers);
                    } else {
                        setMute2(true, bgmControls);
                    }
                    loadSpaceBarRes();
                    System.gc();
                    setRedrawRequested(false);
                    setScreen(10);
                    unloadPlanetData();
                }
                break;
            }
            default:
                break;
        }
        cancelKey = false;
    }
}
