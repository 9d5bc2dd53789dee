/*
 * A Canvas screen that prepares and runs the set-up of a space battle. It also handles a
 * three-option menu shown before a battle, and keeps projectiles, visual effects, asteroids and
 * pooled enemy actors in fixed-size parallel arrays. Positions are in world units: the world is
 * 20000 wide and worldHeight tall, and a pixel position is found by dividing by scaleX or scaleY.
 * updateState reads the two menu key flags and either calls initBattle or clears all cargo and
 * returns to screen 7. initBattle renders a static background image, loads sprites, resets every
 * pool and switches from menu music to battle sound before it selects screen 9. The remove helpers
 * shift later entries left so that live entries always fill indices 0 to count-1, and addEffect
 * and spawnActor fill the slot the caller picks.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean running2 = false;
    private long startTime2;
    public long frameTime = 0L;
    public long lastFrameTime = 0L;
    private int screenWidth;
    private int screenHeight;
    /**
     * World height in world units, shared by every instance because it is static. Screen y is
     * world y divided by scaleY, so 30000 at a scale of 100 spans 300 pixels.
     */
    private static int worldHeight = 30000;
    /**
     * World units per pixel on each axis. Sprite pixel sizes are multiplied by these to get world
     * sizes, and world positions are divided by them to draw.
     */
    private int scaleX;
    private int scaleY;
    /**
     * Selected menu option: 0 starts the battle, 1 bribes and 2 fights, as the cases in
     * updateState label them. Only updateState cycles it.
     */
    private int mapX;
    private boolean hideStats;
    private boolean gameOver2;
    private int[] objectY = new int[28];
    private int ammo;
    private int ticksPerFrame = 4;
    private int blinkCounter;
    private int[] pathX = new int[10];
    private int decisionTimer;
    private int busyTicks;
    private int hudY;
    private int bottomMargin;
    private int damage;
    private int bombCount;
    private int creditsUsed;
    /**
     * Per-faction counts, indexed 0 for asteroids, 1 for empire and 2 for pirates, matching the
     * loaders initBattle calls for each non-zero entry. cargoCosts is indexed the same way, and
     * both are zeroed together when a battle is skipped.
     */
    private int[] cargoCounters = new int[3];
    private int[] cargoCosts = new int[3];

    /**
     * Number of live projectiles. Only indices below it in the eight arrays that follow are valid,
     * and one index refers to the same projectile in every array.
     */
    private int bulletCount = 0;
    private int[] bulletX = new int[maxProjectiles];
    private int[] bulletY = new int[maxProjectiles];
    private int[] dxs = new int[maxProjectiles];
    private int[] dys = new int[maxProjectiles];
    private int[] bulletType = new int[maxProjectiles];
    private int[] heights = new int[maxProjectiles];
    private int[] projDamage = new int[maxProjectiles];
    private int[] flags = new int[maxProjectiles];

    private int coins;
    private int bulletCount2;
    private int bulletMax;

    //sound
    private byte soundOn = 1;
    /**
     * Menu music pair. initBattle stops player 1 here and starts the fx pair, and updateState
     * restarts player 0 when it returns to screen 7.
     */
    public VolumeControl[] soundVolumes = new VolumeControl[2];
    public Player[] musicPlayers2 = new Player[2];
    /**
     * Gates menu option 1; hasSecondOption gates option 2. Cycling skips an option whose flag is
     * false, and selecting it does nothing.
     */
    private boolean bombsAvailable = false;
    private boolean hasSecondOption = false;
    private Image[] asteroidImages = new Image[6];
    /**
     * Used as the number of live asteroids. It is set to 0..4 in initBattle and lowered by
     * removeItem, while the slots below hold up to 10.
     */
    private byte alertLevel = 0;
    private byte[] asteroidTypes = new byte[10];
    private int[] itemX = new int[10];
    private int[] itemY = new int[10];
    private int[] asteroidW = new int[10];
    private int[] asteroidH = new int[10];

    private int backgroundCount = 5;
    /**
     * Only indices 0 and 1 are used here, one for each background image drawn into the upper and
     * lower half of the world.
     */
    private int[] backgroundIndex = new int[maxFlames];
    private Image[] backgroundImages = new Image[backgroundCount];
    private boolean backgroundReady;

    //sound
    public VolumeControl[] fxVolumes = new VolumeControl[2];
    public Player[] fxPlayers = new Player[2];

    private boolean levelEnded;
    /**
     * Random event selector in the range 1..4, because initBattle rejects 0.
     */
    private int randomPick;
    private Image backgroundImage2;

    private int animFrame3 = 0;     // Index of the current animation frame
    private int animDelay = 1;
    private int animTimer;

    private int enemyGroupCount = 0;
    private int[] groupTypes = new int[2]; // Enemy combination types
    private int[] groupIntervals = new int[2];
    private int[] groupTimers = new int[2];
    private int budget;

    /**
     * One-shot key flags. updateState acts on them and then clears them, so each press is handled
     * once.
     */
    private boolean clearKeyPressed = false;
    private boolean cancelKey = false;

    /**
     * Bounds set by initBattle: limitX is half the world width, and limitY sits one and a half
     * banner heights above groundY.
     */
    private int limitX;
    private int limitY;

    private int bannerWidth;
    private int bannerHeight;

    /**
     * Starting slot for the weapon search in initBattle. -1 skips the search and leaves nextWeapon
     * at -1.
     */
    private byte firstArmorIdx = -1;

    private byte nextWeapon;
    /**
     * Five slots are searched, and an entry greater than -1 counts as available.
     */
    private byte[] weaponLevels;

    private Image[] levelIcons = new Image[3];
    private byte[] playerFrames = new byte[3];

    private byte currentLevel3;

    /**
     * Per-faction enemy group data, indexed like cargoCounters. initBattle resets each delay to
     * 16, and the bribe and fight options clear groupAlive.
     */
    private int[] groupSpawnDelays = new int[3];
    private int[] groupCooldowns = new int[3];
    private int[] groupAlive = new int[3];

    private boolean gameOver;
    private boolean respawning;
    private int respawnDuration;
    private int blinkCounter2;

    private int maxEnemies;
    /**
     * Reused pool of actors. initBattle deactivates entries 0..29, so it must hold at least 30,
     * and spawnActor configures a slot in place.
     */
    private Lander[] actors;
    private int actorCount = 0;

    /**
     * Per-type sprite data for the 12 actor types spawnActor handles. The frame count and delay
     * choose the frame used for sizing, and the hit-point and flag tables are copied into each
     * spawned actor.
     */
    private Image[][] actorFrames = new Image[12][]; // [type][animationFrame]
    private int[] enemyFrameCounts = new int[12];
    private int[] actorFrameDelays = new int[12];
    private int[] actorHitPoints = new int[12];
    private int[] actorFlags = new int[12];
    private int enemyExplosionCount;

    private Image[] effectImages = new Image[7]; // [type]

    private int effectCount = 0;

    /**
     * Capacity of the ten effect arrays below, so effectCount must stay under 20.
     */
    private int bulletCount3 = 20;
    private int[] effectX = new int[bulletCount3];
    private int[] effectY = new int[bulletCount3];
    private int[] effectVx = new int[bulletCount3];
    private int[] effectVy = new int[bulletCount3];
    private Image[] activeEffectImages = new Image[bulletCount3];
    private int[] effectHeight = new int[bulletCount3];
    private int[] effectWidth = new int[bulletCount3];
    private int[] effectTimer = new int[bulletCount3];
    private int[] effectKind = new int[bulletCount3];
    private int[] effectFrame = new int[bulletCount3];

    private int groundY;

    private int maxLogEntries;
    private int logCount;

    /**
     * Shared generator seeded from the clock. The pattern Math.abs(random.nextInt()) % n is used
     * throughout to pick a value in 0..n-1.
     */
    public static Random random = new Random(System.currentTimeMillis());


    /**
     * Builds a fresh battle. It frees pre-battle resources, pre-renders the background, loads only
     * the sprites the factions need, resets every pool and counter, places random asteroids and
     * picks the next weapon. Then it switches sound and selects screen 9. setRedrawRequested(true)
     * and hideStats stay set until the very end, so the whole set-up runs with them in place.
     */
    private void initBattle() {
        hideStats = true;
        setRedrawRequested(true);

        clearBeforeBattleRes(); //release

        backgroundReady = false;
        int i;

        // The whole starfield and both background pictures are drawn once into this screen-sized
        // image, so each frame can copy one image instead of redrawing them.
        backgroundImage2 = Image.createImage(screenWidth, screenHeight);

        loadBattleFont();

        try {
            Graphics gBackground = backgroundImage2.getGraphics();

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

            initPlanets();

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
        if (cargoCounters[0] > 0) loadAsteroidImages();
        if (cargoCounters[2] > 0) loadPirateImages();
        if (cargoCounters[1] > 0) loadEmpireImages();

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

        currentLevel3 = 1;

        // Banner size from the level icon
        if (levelIcons != null) {
            // Banner size in world units comes from level icon 1. Without icons it falls back to
            // 2000 by 1500, which is a 20 by 15 sprite at a scale of 100.
            bannerWidth = levelIcons[currentLevel3].getWidth() * scaleX;
            bannerHeight = levelIcons[currentLevel3].getHeight() * scaleY;
        } else {
            bannerWidth = 20 * 100; // Fallback
            bannerHeight = 15 * 100; // Fallback
        }
        limitX = 100 * 100;
        // For example, bannerHeight 1500 gives limitY = groundY - 2250.
        limitY = groundY - bannerHeight * 3 / 2;

        // Initial animation state for the player ship
        playerFrames[0] = 2;
        playerFrames[1] = playerFrames[0];
        playerFrames[2] = 0;

        gameOver = false;

        enemyExplosionCount = 0;

        // maxLogEntries takes bottomMargin as its limit, and logCount restarts at zero.
        maxLogEntries = bottomMargin;
        logCount = 0;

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
        for (i = 0; i < bulletCount3; i++) {
            // Clearing the image references lets the old effect images be collected. The numeric
            // effect arrays are left as they are, because effectCount is reset.
            activeEffectImages[i] = null;
        }

        respawning = false;

        respawnDuration = 30;

        blinkCounter2 = 0;

        bulletCount = 0;
        effectCount = 0;
        enemyExplosionCount = 0;
        gameOver = false;

        animFrame3 = 0;

        animTimer = animDelay;

        // ####### LEVEL CONTENT #######
        // Asteroids - random amount

        alertLevel = (byte) (Math.abs(random.nextInt()) % 5);

        if (alertLevel > 0) {
            for (i = 0; i < alertLevel; i++) {

                asteroidTypes[i] = (byte) (Math.abs(random.nextInt()) % 6);
                // Calculate scaled size

                asteroidW[i] = asteroidImages[asteroidTypes[i]].getWidth() * scaleX;
                asteroidH[i] = asteroidImages[asteroidTypes[i]].getHeight() * scaleY;
                itemY[i] = Math.abs(random.nextInt()) % worldHeight;
                itemX[i] = Math.abs(random.nextInt()) % 20000;
            }

        }

        // Select the next available weapon after the last one, wrapping around
        nextWeapon = -1;

        //if last weapon type is still available
        if (firstArmorIdx > -1) //armor array
        {
            nextWeapon = firstArmorIdx;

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

        // Menu music is stopped before battle sound starts. When sound is off, the fx players are
        // only muted and none is started.
        stopMidi(1, musicPlayers2);

        if (soundOn != 0) {
            setMute2(false, fxVolumes);
            playMidi(0, 0, fxPlayers);
        } else {
            setMute2(true, fxVolumes);
        }

        System.gc();
        setRedrawRequested(false);

        gameOver2 = false; //init
        setScreen(9);
        hideStats = false;
    }


    /**
     * Handles the two menu key flags. Cycling moves mapX to the next enabled option, and
     * confirming runs the selected option. Options 1 and 2 do nothing when their flag is false,
     * but the confirm flag is still cleared.
     */
    private void updateState() {

        // Move to the next available option
        if (clearKeyPressed) {
            // The checks run in order, so a skip from 1 lands on 2, which is checked next. With
            // bombs unavailable and the second option available, 0 goes to 1 and then 2. With both
            // unavailable, 0 goes through 1, 2 and 3 and wraps back to 0, so the selection never
            // moves.
            mapX++;

            //skip options that are not available
            if (mapX == 1 && !bombsAvailable) mapX++;

            if (mapX == 2 && !hasSecondOption) mapX++;

            //limit
            if (mapX > 2) mapX = 0;

            clearKeyPressed = false;
        }
        if (cancelKey) {

            switch (mapX) {
            case 0: //start battle
                initBattle();
                break;
            case 1: //bribe
                if (bombsAvailable) {
                    // Paying bombCount removes only the pirate faction. If asteroids or empire
                    // remain, a battle starts against them. Otherwise everything is cleared and
                    // play returns to screen 7 with menu music.
                    budget -= bombCount;
                    cargoCounters[2] = 0; //pirates paid off
                    cargoCosts[2] = 0;

                    groupAlive[2] = 0;
                    //other enemies still left
                    if (cargoCounters[0] > 0 || cargoCounters[1] > 0) {
                        initBattle();
                    } else {
                        setRedrawRequested(true);

                        //reset trade results
                        creditsUsed = 0;

                        for (int i = 0; i < 3; i++) {
                            cargoCounters[i] = 0;
                            cargoCosts[i] = 0;
                            groupAlive[i] = 0;
                        }

                        resetAfterBattle();

                        hideStats = true;
                        //release memory inside
                        clearBeforeBattleRes();
                        if (soundOn != 0) {
                            setMute2(false, soundVolumes);
                            playMidi(0, 0, musicPlayers2);
                        } else {
                            setMute2(true, soundVolumes);
                        }

                        System.gc();

                        setRedrawRequested(false);

                        setScreen(7);
                        hideStats = false;
                    }

                }//end bomb available
                break;
            case 2: //fight
                // Pays damage out of coins and returns to screen 7 with all cargo cleared. No
                // battle is started.
                if (hasSecondOption) {   //requirement
                    setRedrawRequested(true);
                    coins -= damage;

                    //reset trade results
                    creditsUsed = 0;

                    for (int i = 0; i < 3; i++) {
                        cargoCounters[i] = 0;
                        cargoCosts[i] = 0;

                        groupAlive[i] = 0;
                    }


                    hideStats = true;
                    //release memory inside
                    clearBeforeBattleRes();
                    resetAfterBattle();
                    if (soundOn != 0) {
                        setMute2(false, soundVolumes);
                        playMidi(0, 0, musicPlayers2);
                    } else {
                        setMute2(true, soundVolumes);
                    }

                    System.gc();

                    setRedrawRequested(false);
                    setScreen(7);
                    hideStats = false;

                }
                break;
            } //end option (start battle, bribe, fight)

            cancelKey = false;
        }

    } // End of updateState

    /**
     * Removes asteroid index by shifting later entries one slot left, which keeps their order. An
     * out-of-range index is ignored. For example, with alertLevel 3, removing 0 moves slots 1 and
     * 2 to 0 and 1 and leaves alertLevel 2. The old last slot keeps a stale copy, which is ignored
     * because it is beyond the count.
     */
    private void removeItem(int index) {
        if (index >= 0 && index < alertLevel) { // Ensure the index is valid
            for (int i = index; i < alertLevel; i++) {
                if (i + 1 < alertLevel) { // Prevent out-of-bounds access
                    itemY[i] = itemY[i + 1]; // Shift elements to the left
                    itemX[i] = itemX[i + 1];
                    asteroidTypes[i] = asteroidTypes[i + 1];
                    asteroidW[i] = asteroidW[i + 1]; // Copy width
                    asteroidH[i] = asteroidH[i + 1]; // Copy height
                }
            }
            alertLevel--; // Decrease the number of elements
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
                    projDamage[i] = projDamage[i + 1];
                    flags[i] = flags[i + 1];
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
                    effectFrame[i] = effectFrame[i + 1];
                    activeEffectImages[i] = activeEffectImages[i + 1];
                    effectHeight[i] = effectHeight[i + 1];
                    effectWidth[i] = effectWidth[i + 1];
                    effectTimer[i] = effectTimer[i + 1];
                } else {
                    // Clear the last effect's image to free memory
                    activeEffectImages[i] = null;
                }
            }
            effectCount--;
        }
    }

    // Helper to spawn enemy
    private void spawnActor(int type, int v, boolean force) {

        actors[v].thrust = type;

        // Width goes into size and height into fuel, both in world units. A single-frame type or
        // one with a frame delay uses frame 0, and otherwise the middle frame is used. For
        // example, 5 frames with no delay uses frame 2. Types without frames get 2000 by 1500.
        if (enemyFrameCounts[type] > 0 && actorFrames[type] != null && actorFrames[type][0] != null) {
            if (enemyFrameCounts[type] == 1 || actorFrameDelays[type] > 0) {
                // First frame
                actors[v].size = actorFrames[type][0].getWidth() * scaleX;
                actors[v].fuel = actorFrames[type][0].getHeight() * scaleY;
            } else {
                // Middle frame
                actors[v].size = actorFrames[type][enemyFrameCounts[type] / 2].getWidth() * scaleX;
                actors[v].fuel = actorFrames[type][enemyFrameCounts[type] / 2].getHeight() * scaleY;
            }
        } else {
            // Fallback, assuming a 20x15 sprite size
            actors[v].size = 20 * 100;
            actors[v].fuel = 15 * 100;
        }

        actors[v].crashed = false;
        actors[v].landed = true;
        actors[v].baseX = actors[v].posX;

        actors[v].mass = 0;
        actors[v].health = 20;
        actors[v].damage = actorFrameDelays[type];

        actors[v].lives = 0;
        actors[v].maxBonus = actorHitPoints[type];
        actors[v].currentBonus = -1;
        actors[v].multiplier = actorFlags[type];

        switch (type) {
        case 0: //linear
            actors[v].phase = 0;
            actors[v].cooldown = 150;
            actors[v].originX = 40;
            actors[v].velocityX = Math.abs(random.nextInt()) % 100;
            // An actor starting in the right half of the 20000-wide world gets its horizontal
            // speed negated. The same test appears in the other horizontal cases.
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            // nextInt() % 50 is not made absolute, so it is -49..49 and velocityY is 201..299.
            actors[v].velocityY = 250 + random.nextInt() % 50;
            actors[v].landed = false;
            actors[v].mode = 1;

            actors[v].ammo = (Math.abs(random.nextInt() % 2) == 0) ? -1 : 1;

            // Random start frame below enemyFrameCounts[0], which must be positive for this
            // modulo.
            actors[v].lives = Math.abs(random.nextInt()) % enemyFrameCounts[0];

            break;

        case 1: //linear
            actors[v].phase = 0;
            actors[v].cooldown = 200;
            actors[v].originX = 80;
            actors[v].velocityX = Math.abs(random.nextInt()) % 60;
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            // velocityY is 181..259 by the same signed modulo.
            actors[v].velocityY = 220 + random.nextInt() % 40;
            actors[v].landed = false;
            actors[v].mode = 1;

            actors[v].ammo = (Math.abs(random.nextInt() % 2) == 0) ? -1 : 1;

            actors[v].lives = Math.abs(random.nextInt()) % enemyFrameCounts[1];

            break;

        case 2: //rota
            actors[v].phase = 30;
            actors[v].cooldown = 180;
            actors[v].originX = 400;
            actors[v].velocityX = 0;
            actors[v].velocityY = 300;
            actors[v].angle = 0;
            actors[v].angularSpeed = (Math.abs(random.nextInt()) % 2 > 0) ? -5 : 5;
            actors[v].radius = 10000;
            actors[v].crashed = false;
            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].mode = 2;

            // Keep the rotation circle inside the world
            if (actors[v].posX < actors[v].radius / 2) {
                actors[v].posX = actors[v].radius / 2;
            } else if (actors[v].posX > 20000 - actors[v].radius / 2) {
                actors[v].posX = 20000 - actors[v].radius / 2;
            }
            actors[v].baseX = actors[v].posX;    //reset mid enemy pos

            break;
        case 3://dome
            actors[v].phase = 40;
            actors[v].cooldown = 200;
            actors[v].originX = 500;
            actors[v].velocityX = 200 + Math.abs(random.nextInt()) % 30;
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            actors[v].velocityY = 300;
            // Target height is a third of the world plus -399..399, which is 9601..10399 when
            // worldHeight is 30000.
            actors[v].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[v].crashed = false;
            actors[v].delay = 25;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].mode = 3;
            break;
        case 4:
            actors[v].phase = 60;
            actors[v].cooldown = 350;
            actors[v].originX = 1000;
            actors[v].velocityX = 0;

            // Screens 128 pixels tall or less get the slower descent speed.
            if (this.screenHeight <= 128) {
                actors[v].velocityY = 160;
            } else {
                actors[v].velocityY = 200;
            }

            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].groundY = 2000;
            actors[v].mode = 1;

            actors[v].level = 3;
            actors[v].stage = 0;
            actors[v].stageCount = 2;

            break;
        case 5: //linear
            actors[v].phase = 0;
            actors[v].cooldown = 300;
            actors[v].originX = 400;
            actors[v].velocityX = 15 + Math.abs(random.nextInt()) % 15;
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            actors[v].velocityY = 300;
            actors[v].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[v].landed = false;
            actors[v].mode = 3;

            // Gets mass 5 only when not forced.
            if (!force) actors[v].mass = 5;

            break;
        case 6://rota
            actors[v].phase = 80;
            actors[v].cooldown = 350;
            actors[v].originX = 6000;
            actors[v].velocityX = 0;
            actors[v].velocityY = 300;
            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].groundY = 4000;
            // posX is forced to the world centre, replacing the position the caller set.
            actors[v].posX = 10000;
            actors[v].mode = 7;

            actors[v].level = 5;
            actors[v].stage = 0;
            actors[v].stageCount = 3;

            actors[v].counter = 0;

            break;
        case 7: //rota
            // Same circular set-up as type 2, with shorter timers, and posX is clamped the same
            // way.
            actors[v].phase = 20;
            actors[v].cooldown = 150;
            actors[v].originX = 300;
            actors[v].velocityX = 0;
            actors[v].velocityY = 300;
            actors[v].angle = 0;
            actors[v].angularSpeed = (Math.abs(random.nextInt()) % 2 > 0) ? -5 : 5;
            actors[v].radius = 10000;
            actors[v].crashed = false;
            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].mode = 2;

            // Keep the rotation circle inside the world
            if (actors[v].posX < actors[v].radius / 2) {
                actors[v].posX = actors[v].radius / 2;
            } else if (actors[v].posX > 20000 - actors[v].radius / 2) {
                actors[v].posX = 20000 - actors[v].radius / 2;
            }
            actors[v].baseX = actors[v].posX; //reset mid enemy pos

            break;
        case 8://dome
            // Same as type 3, with a smaller speed spread of 200..209 and shorter timers.
            actors[v].phase = 30;
            actors[v].cooldown = 150;
            actors[v].originX = 400;

            actors[v].velocityX = 200 + Math.abs(random.nextInt()) % 10;
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            actors[v].velocityY = 300;
            actors[v].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[v].crashed = false;
            actors[v].delay = 25;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].mode = 3;

            break;
        case 9:
            // Same as type 4, with shorter phase and cooldown values.
            actors[v].phase = 50;
            actors[v].cooldown = 300;
            actors[v].originX = 800;
            actors[v].velocityX = 0;
            if (this.screenHeight <= 128) {
                actors[v].velocityY = 160;
            } else {
                actors[v].velocityY = 200;
            }
            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].groundY = 2000;
            actors[v].mode = 1;

            actors[v].level = 3;
            actors[v].stage = 0;
            actors[v].stageCount = 2;

            break;
        case 10: //linear
            // Same as type 5, with a shorter cooldown.
            actors[v].phase = 0;
            actors[v].cooldown = 250;
            actors[v].originX = 300;
            actors[v].velocityX = 15 + Math.abs(random.nextInt()) % 15;
            if (actors[v].posX > 10000) {
                actors[v].velocityX = -actors[v].velocityX;
            }
            actors[v].velocityY = 300;
            actors[v].groundY = worldHeight / 3 + random.nextInt() % 400;
            actors[v].landed = false;
            actors[v].mode = 3;

            if (!force) actors[v].mass = 5;

            break;
        case 11: //rota
            // Same as type 6, with shorter phase and cooldown values.
            actors[v].phase = 70;
            actors[v].cooldown = 300;
            actors[v].originX = 5000;
            actors[v].velocityX = 0;
            actors[v].velocityY = 300;
            actors[v].delay = 20;
            actors[v].landState = -1;
            actors[v].hitCount = 0;
            actors[v].eventIndex = 1;
            actors[v].groundY = 4000;
            actors[v].posX = 10000;
            actors[v].mode = 7;

            actors[v].level = 5;
            actors[v].stage = 0;
            actors[v].stageCount = 3;

            actors[v].counter = 0;

            break;
        }
    }

    /**
     * Appends an effect at index effectCount, so the caller must keep effectCount below 20. The
     * image comes from effectImages[kind]. Kind 2 is sized 5 by 5 pixels on screens taller than
     * 180 and 4 by 4 otherwise, and never reads its image. Kind 0 on small screens uses a 2 by 6
     * pixel frame, and every other case uses the image's own size, so that image must be loaded.
     */
    private void addEffect(int x, int y, int vx, int vy, int timer, int kind, int frame) {
        effectFrame[effectCount] = frame;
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
        effectTimer[effectCount] = timer;
        effectCount++;
    }

}
