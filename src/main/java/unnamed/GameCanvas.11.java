/*
 * Runs a phone game's screen as a MIDP Canvas with its own loop thread that advances one tick
 * roughly every 62 ms while not paused. Each tick calls one update routine chosen by the integer
 * stage and then repaints, and paint uses the same stage to choose a draw routine. Key events only
 * set or clear boolean flags, which the update routines read on their next tick. initTables and
 * initParticles allocate the price, level and effect arrays the rest of the class indexes. The
 * draw routines shown here cover a fade-in and fade-out over a centred picture, and a framed box
 * of scrolling bitmap-font text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds all game state in instance fields shared by the loop thread (run and the update routines)
 * and the UI thread (keyPressed, keyReleased, paint), with no synchronization between them.
 */
public final class GameCanvas extends Canvas implements Runnable {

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
    /**
     * While true, run sleeps a full 62 ms per pass and skips both update and repaint.
     */
    private boolean isPaused = false;
    /**
     * Static and final, so it is built once when the class loads and every GameCanvas instance
     * shares it.
     */
    public static final RecordStoreHelper recordStore = new RecordStoreHelper("Space_Ranger");
    /**
     * Counts ticks 0 to 10 and then wraps to 0, so startTime2 is refreshed every 11 ticks.
     */
    private int frameCounter = 0;
    private long startTime2;
    public long currentTime = 0L;
    public long lastTickTime = 0L;
    public long sleepTime = 0L;
    public long elapsedMillis = 0L;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so every instance shares this value.
     */
    private static int scalingFactor = 30000;
    private int worldHeight;
    private int budgetLeft;
    /**
     * Selects both the per-tick update routine in run and the draw routine in paint, and only
     * values 1 to 14 do anything. It starts at 1, so the first tick runs updateSplash and the
     * first paint runs drawSplash.
     */
    private int stage = 1;
    private Image[] hudImages = new Image[6];
    private int[] arcX = new int[28];
    private int[] arcY = new int[10];
    private int[] frames = new int[10];
    private int mapCols;
    private int mapRows;
    private int scaleX;
    private int scaleY;
    private int budgetBonus;
    private int currentLevel;
    private int bottomMargin;
    private int[] planetIds;
    private int[][] mapTiles;
    private int[][] levelCosts2;
    private int[] planetPrices;
    private Image[] bulletImages;
    private int cashReward = 0;
    private int damage = 70;
    private int[][] damageTable;
    private int[][] routeTable;
    private int[][] armorPrices;
    private int maxArmor;
    private Image[][] armorImageSets;
    private int[] frameDelays;
    private int[] barValues;
    private Image[] barImages;
    private int missileCount;
    private int[] speedTable;
    private int[] accelTable;
    private int[] bombPrices;
    private int[] bombDamage;
    private Image[] engineImages2;
    private byte cargoMode;
    private int shipCount;
    private int[] bonusTable;
    private int[] boostPrices;
    private int boostLevel;
    private Image[] boostIcons;
    private int scrollX;
    private int[] barBounds = new int[4];
    private int barHeight;
    /**
     * Shared by drawShopScreen and drawHangarScreen, so whichever paints first does the one-time
     * list setup, and the other skips it while the flag stays true.
     */
    private boolean initialized;
    private int scrollOffset;
    private int animFrame2;
    private int barStart;
    private int totalRows;
    public Player[] players = new Player[playerCount];
    private Image titleImage;
    private Image backgroundImage;
    private Image bgImage;
    private String message = new String("");
    private boolean showOverlay = false;
    private Image[] overlayImage = new Image[1];
    private Image[] frameImages = new Image[2];
    private Image[] arrowImages2 = new Image[2];
    private int headerHeight;
    private int hudY2;
    private int hudWidth;
    private int bottomBarHeight;
    public Player[] fxPlayers = new Player[2];
    private String[] headerTexts = new String[2];
    private String[] dialogLines = new String[4];
    public int pixelCount;
    /**
     * Its length is 128 × 101, the same size as the region drawRGB blits in the fade routines.
     * Only the first pixelCount entries are rewritten on each paint.
     */
    public int[] frameBuffer = new int[12928];
    // alpha transparency fade-in/out state
    public int alphaLevel = 255;
    private boolean gameOver3;
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyUp = false;
    private boolean keyDown = false;
    private boolean fireKey = false;
    private boolean leftSoftKey = false;
    private boolean rightSoftKey = false;
    private boolean backspacePressed = false;
    private boolean diagUpLeft = false;
    private boolean altUp = false;
    private boolean diagUpRight = false;
    private boolean altLeft = false;
    private boolean fireAlt = false;
    private boolean altRight = false;
    private boolean diagDownLeft = false;
    private boolean altDown = false;
    private boolean diagDownRight = false;
    private boolean key0Held = false;
    /**
     * Set by any press and cleared by any release, so letting go of one key clears it even while
     * another key is still held.
     */
    private boolean anyKeyHeld = false;
    private byte[] weaponLevels;
    private byte[] fuelLevels;
    private boolean gameOver;
    private Lander[] actors;
    private int maxShipExplosions;
    private int bonusScore;
    private int[] enemyExplosionTypeX;
    private int[] enemyExplosionTypeY;
    private int[] enemyExplosionTypeKind;
    private int[] enemyExplosionTypeFrame;
    private int[] trailAges;
    private int starCapacity;
    private int enemyExplosionCount;
    private int[] enemyExplosionX;
    private int[] enemyExplosionY;
    private int[] enemyExplosionKind;
    private int[] enemyExplosionFrame;
    private int[] starAlpha;
    private int maxLogEntries;
    private int logCount;

    /**
     * Fills the fixed lookup tables with constants. Each two-dimensional table is indexed first by
     * a row (0 to 4 for the five-row tables, only 0 for the one-row tables) and then by a column 0
     * to 3. It must run before any code that indexes these arrays, because they are null until it
     * does.
     */
    private void initTables() {
        planetIds = new int[5];
        bulletImages = new Image[3];
        mapTiles = new int[5][];
        weaponLevels = new byte[5];
        levelCosts2 = new int[5][];
        planetPrices = new int[5];
        // weaponLevels starts at -1 for all five rows, and this loop also gives every row of
        // mapTiles and levelCosts2 its own four-element array.
        for (int i = 0; i < 5; i++) {
            weaponLevels[i] = -1;
            mapTiles[i] = new int[4];
            levelCosts2[i] = new int[4];
        }
        // planetPrices and planetIds are parallel arrays of five entries, so entry i of one lines
        // up with entry i of the other.
        planetPrices[0] = 1;
        planetPrices[1] = 2;
        planetPrices[2] = 3;
        planetPrices[3] = 4;
        planetPrices[4] = 5;
        planetIds[0] = 4;
        planetIds[1] = 5;
        planetIds[2] = 7;
        planetIds[3] = 8;
        planetIds[4] = 9;
        // In each row of levelCosts2, column 0 holds the same value as column 3, for example 50000
        // in row 0 and 300000 in row 4.
        mapTiles[0][0] = 100;
        mapTiles[0][1] = 135;
        mapTiles[0][2] = 165;
        mapTiles[0][3] = 200;
        levelCosts2[0][0] = 50000;
        levelCosts2[0][1] = 25000;
        levelCosts2[0][2] = 35000;
        levelCosts2[0][3] = 50000;
        mapTiles[1][0] = 100;
        mapTiles[1][1] = 135;
        mapTiles[1][2] = 165;
        mapTiles[1][3] = 200;
        levelCosts2[1][0] = 100000;
        levelCosts2[1][1] = 50000;
        levelCosts2[1][2] = 70000;
        levelCosts2[1][3] = 100000;
        mapTiles[2][0] = 120;
        mapTiles[2][1] = 170;
        mapTiles[2][2] = 200;
        mapTiles[2][3] = 250;
        levelCosts2[2][0] = 170000;
        levelCosts2[2][1] = 90000;
        levelCosts2[2][2] = 130000;
        levelCosts2[2][3] = 170000;
        mapTiles[3][0] = 120;
        mapTiles[3][1] = 170;
        mapTiles[3][2] = 200;
        mapTiles[3][3] = 250;
        levelCosts2[3][0] = 230000;
        levelCosts2[3][1] = 140000;
        levelCosts2[3][2] = 180000;
        levelCosts2[3][3] = 230000;
        mapTiles[4][0] = 120;
        mapTiles[4][1] = 170;
        mapTiles[4][2] = 200;
        mapTiles[4][3] = 250;
        levelCosts2[4][0] = 300000;
        levelCosts2[4][1] = 180000;
        levelCosts2[4][2] = 240000;
        levelCosts2[4][3] = 300000;
        // These tables have a single row, so only row index 0 is valid for them.
        damageTable = new int[1][];
        routeTable = new int[1][];
        armorPrices = new int[1][];
        fuelLevels = new byte[1];
        armorImageSets = new Image[1][];
        // The loop sets fuelLevels[0] to -1, and the next statement then overwrites it with 0, so
        // row 0 ends up at 0.
        for (int i = 0; i < 1; i++) {
            damageTable[i] = new int[4];
            routeTable[i] = new int[4];
            armorPrices[i] = new int[4];
            armorImageSets[i] = new Image[4];
            fuelLevels[i] = -1;
        }
        // armorPrices, barValues and bombPrices all hold the same four-column pattern 0, 100000,
        // 50000, 100000.
        fuelLevels[0] = 0;
        damageTable[0][0] = 30;
        damageTable[0][1] = 50;
        damageTable[0][2] = 70;
        damageTable[0][3] = 90;
        routeTable[0][0] = 100;
        routeTable[0][1] = 150;
        routeTable[0][2] = 200;
        routeTable[0][3] = 300;
        armorPrices[0][0] = 0;
        armorPrices[0][1] = 100000;
        armorPrices[0][2] = 50000;
        armorPrices[0][3] = 100000;
        // frameDelays, barValues, speedTable, accelTable, bombDamage and bombPrices are
        // one-dimensional with four entries each, matching the four columns of the tables above.
        frameDelays = new int[4];
        barValues = new int[4];
        barImages = new Image[4];
        frameDelays[0] = 10000;
        frameDelays[1] = 12500;
        frameDelays[2] = 15000;
        frameDelays[3] = 20000;
        barValues[0] = 0;
        barValues[1] = 100000;
        barValues[2] = 50000;
        barValues[3] = 100000;
        speedTable = new int[4];
        accelTable = new int[4];
        bombDamage = new int[4];
        bombPrices = new int[4];
        engineImages2 = new Image[4];
        cargoMode = 0;
        speedTable[0] = 100;
        speedTable[1] = 150;
        speedTable[2] = 150;
        speedTable[3] = 200;
        accelTable[0] = 20;
        accelTable[1] = 20;
        accelTable[2] = 15;
        accelTable[3] = 10;
        bombDamage[0] = 29;
        bombDamage[1] = 39;
        bombDamage[2] = 49;
        bombDamage[3] = 59;
        bombPrices[0] = 0;
        bombPrices[1] = 100000;
        bombPrices[2] = 50000;
        bombPrices[3] = 100000;
        bonusTable = new int[3];
        boostPrices = new int[3];
        boostIcons = new Image[3];
        bonusTable[0] = 500;
        bonusTable[1] = 200;
        bonusTable[2] = 5;
        boostPrices[0] = 5;
        boostPrices[1] = 5;
        boostPrices[2] = 50;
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
     * Allocates 30 Lander actors and two groups of parallel effect arrays, each 60 long, and
     * resets their counters and the game-over flags to the start of a run.
     */
    private void initParticles() {
        actors = new Lander[30];
        for (int i = 0; i < 30; i++) {
            actors[i] = new Lander();
        }
        gameOver = false;
        // The five arrays from enemyExplosionX through starAlpha are parallel, all sized by
        // starCapacity, so index i across them describes one entry. enemyExplosionCount starts at
        // 0.
        starCapacity = 60;
        enemyExplosionCount = 0;
        enemyExplosionX = new int[starCapacity];
        enemyExplosionY = new int[starCapacity];
        enemyExplosionKind = new int[starCapacity];
        enemyExplosionFrame = new int[starCapacity];
        starAlpha = new int[starCapacity];
        maxShipExplosions = 60;
        bonusScore = 0;
        enemyExplosionTypeX = new int[maxShipExplosions];
        enemyExplosionTypeY = new int[maxShipExplosions];
        enemyExplosionTypeKind = new int[maxShipExplosions];
        enemyExplosionTypeFrame = new int[maxShipExplosions];
        trailAges = new int[maxShipExplosions];
        gameOver3 = false;
        maxLogEntries = 500;
        logCount = 0;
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
        clearProtectedKeys(dialogLines);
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
                        // incremented back to 0, so the next tick stores a new startTime2.
                        if (frameCounter == 0) {
                            startTime2 = currentTime;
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
                                updateLoading();
                                break;
                            case 4:
                                updateMenuTransition();
                                break;
                            case 5:
                                updateGameStart();
                                break;
                            case 6:
                                handleInput();
                                break;
                            case 7:
                                updateGame();
                                break;
                            case 8:
                                updateState();
                                break;
                            case 9:
                                updateBattle();
                                break;
                            case 10:
                                updateMainMenu();
                                break;
                            case 11:
                                updateUpgradeShop();
                                break;
                            case 12:
                                updateArmorShop();
                                break;
                            case 13:
                                updateReward();
                                break;
                            case 14:
                                updateHelpScreen();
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
                    drawMenuScreen(g);
                    break;
                case 4:
                    drawShopScreen(g);
                    break;
                case 5:
                    drawHangarScreen(g);
                    break;
                case 6:
                    paintScreen(g);
                    break;
                case 7:
                    drawField(g);
                    break;
                case 8:
                    drawInfoScreen(g);
                    break;
                case 9:
                    drawBattleScene(g);
                    break;
                case 10:
                    drawRewardScreen(g);
                    break;
                case 11:
                    drawEnergyScreen(g);
                    break;
                case 12:
                    drawWeaponScreen(g);
                    break;
                case 13:
                    drawSelectMenu(g);
                    break;
                case 14:
                    drawProgressPanel(g);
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
     * After drawing it works out the alpha for the next paint from elapsedMillis, so each frame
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
        // Below 16 the alpha falls from 255, for example elapsedMillis 4 gives (12 × 255) / 16 =
        // 191. From 16 to 64 it stays at 0, so the image is fully visible. Above 64 it rises
        // again, for example 72 gives (8 × 255) / 16 = 127 and 80 gives 255.
        if (elapsedMillis < 16L) {
            alphaLevel = ((16 - (int) elapsedMillis) * 255) / 16;
        } else if (elapsedMillis > 64L) {
            alphaLevel = (((int) elapsedMillis - 64) * 255) / 16;
        } else {
            alphaLevel = 0;
        }
    }

    /**
     * Works the same way as drawSplash with backgroundImage, but sets no clip of its own and works
     * out the image's corner once, up front.
     */
    private void drawIntro(Graphics g) {
        int px = (screenWidth - backgroundImage.getWidth()) / 2;
        int py = (screenHeight - backgroundImage.getHeight()) / 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
        int i = 0;
        while (i < pixelCount) {
            frameBuffer[i] = alphaLevel << 24;
            i++;
        }
        // px and py are the top-left corner of the centred backgroundImage, and the black layer
        // starts one pixel lower.
        g.drawRGB(frameBuffer, 0, 0, px, py + 1, 128, 101, true);
        if (elapsedMillis < 16L) {
            alphaLevel = ((16 - (int) elapsedMillis) * 255) / 16;
        } else if (elapsedMillis > 64L) {
            alphaLevel = (((int) elapsedMillis - 64) * 255) / 16;
        } else {
            alphaLevel = 0;
        }
    }

    /**
     * Paints bgImage from the top-left corner over black. When showOverlay is set, it centres the
     * first overlay image on top.
     */
    private void drawMenuScreen(Graphics g) {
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
    private void drawShopScreen(Graphics g) {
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
            hudY2 = 14;
            hudWidth = 14;
            headerHeight += 10;
            bottomBarHeight += 11;
            setupScrollList(message, -3);
            initialized = true;
        }
        // The text's horizontal offset is the product of scrollOffset and animFrame2, with the
        // sign flipped.
        scrollX = -(scrollOffset * animFrame2);
        BitmapFont.setFontIndex(0);
        // The text area is built from barBounds, read as left, top and right edges, with barHeight
        // as its height. Line spacing is reset to 0 straight after, so this tighter spacing does
        // not carry over to later text.
        BitmapFont.setLineSpacing(-3);
        BitmapFont.setTextArea(
                barBounds[0],
                barBounds[1],
                barBounds[2] - barBounds[0],
                barHeight);
        BitmapFont.drawScrollingText(message, scrollX, 4, true);
        BitmapFont.setLineSpacing(0);
        // The gauge is drawn only when totalRows is greater than barStart. It sits flush against
        // the right edge of the box, is 5 pixels wide, and receives the row difference and
        // scrollOffset.
        if (totalRows - barStart > 0) {
            drawBarGauge(g, listInsetX + 5 + listWidth, listInsetY, 5,
                         listHeight - 1, 10, 0xdddddd, 0,
                         totalRows - barStart, scrollOffset);
        }
        // The overlay is drawn last so it covers the list.
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Has the same layout and first-paint setup as drawShopScreen. It uses arrowImages2 for the
     * header and footer and scrolls headerTexts[1] instead of message.
     */
    private void drawHangarScreen(Graphics g) {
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
        g.drawImage(arrowImages2[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        headerHeight = arrowImages2[0].getHeight();
        g.drawImage(arrowImages2[1], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        bottomBarHeight = arrowImages2[1].getHeight();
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
        // The initialized flag is shared with drawShopScreen. If that screen has already set it,
        // this block is skipped, and headerTexts[1] is drawn with the list setup left over from
        // the earlier screen.
        if (!initialized) {
            hudY2 = 14;
            hudWidth = 14;
            headerHeight += 10;
            bottomBarHeight += 11;
            setupScrollList(headerTexts[1], -3);
            initialized = true;
        }
        scrollX = -(scrollOffset * animFrame2);
        BitmapFont.setFontIndex(0);
        BitmapFont.setLineSpacing(-3);
        BitmapFont.setTextArea(
                barBounds[0],
                barBounds[1],
                barBounds[2] - barBounds[0],
                barHeight);
        BitmapFont.drawScrollingText(headerTexts[1], scrollX, 4, true);
        BitmapFont.setLineSpacing(0);
        if (totalRows - barStart > 0) {
            drawBarGauge(g, listInsetX + 5 + listWidth, listInsetY, 5,
                         listHeight - 1, 10, 0xdddddd, 0,
                         totalRows - barStart, scrollOffset);
        }
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }
}
