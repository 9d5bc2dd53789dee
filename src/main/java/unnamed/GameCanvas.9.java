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
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private Thread gameThread = null;
    private boolean running2 = false;
    private byte[] tempBytes = null;
    /**
     * Shared by all instances as a static. The pause menu writes the one-byte sound setting to
     * record 6 of this store each time it toggles sound.
     */
    public static final RecordStoreHelper recordStore = new RecordStoreHelper("Space_Ranger");
    private int frameCounter = 0;
    private long startTime2;
    public long startTime = 0L;
    public long elapsedMillis = 0L;
    private int screenHeight;
    private static int timeoutMillis = 30000;
    /**
     * scaleX and scaleY turn image pixel sizes into world units. For example, a ship image 20
     * pixels wide with scaleX 100 gives bannerWidth 2000, against a playfield 20000 units wide.
     */
    private int scaleX;
    private int scaleY;
    private int stage = 1;
    private int menuSelection = 1;
    private Image[] explosionImages2 = new Image[10];
    private int countdown;
    private int menuIndex;
    private int cursorStep;
    private int cursorY;
    private Image[] hudImages = new Image[6];
    private int mapX;
    private boolean gameOver2;
    private int bulletSpacing = 10;
    private int currentZone;
    private int[] objectY = new int[28];
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private int eventIndex;
    private int eventCount;
    private int damage;
    private int[] cargoPrices = new int[3];
    private int[] cargoCosts = new int[3];
    private int[] planetIds;
    private int[][] mapTiles;
    private int[] planetPrices;
    private Image[] bulletImages;
    /**
     * Number of live player projectiles. Entries 0 to bulletCount-1 of the parallel arrays below
     * hold them. Every removal loop steps its index back after removeProjectile, so the same
     * position is examined again.
     */
    private int bulletCount = 0;
    /**
     * Capacity of every projectile array. A volley fires only if bulletCount plus its shot count
     * stays within this limit. With 70 and a five-shot weapon, firing pauses once 66 or more shots
     * are live.
     */
    private int maxBullets = 70;
    private int[] bulletX = new int[this.maxBullets];
    private int[] bulletY = new int[this.maxBullets];
    /**
     * Per-frame velocity of each projectile. A pair of zeros marks a stationary projectile: it
     * damages every actor it overlaps, it is not removed on a hit, and the movement pass drops it
     * after its one collision check. Weapon switching also clears it.
     */
    private int[] dxs = new int[this.maxBullets];
    private int[] dys = new int[this.maxBullets];
    /**
     * Height of each projectile's hit box. Together with projDamage, which the collision code uses
     * as the width, it forms a box centred on bulletX, bulletY.
     */
    private int[] heights = new int[this.maxBullets];
    private int[] projDamage = new int[this.maxBullets];
    /**
     * Amount subtracted from an actor's hp each time this projectile overlaps it.
     */
    private int[] flags = new int[this.maxBullets];
    /**
     * Indexed by damageRow and then bombTier. The entry is the percentage of each incoming hit
     * that ammo2 absorbs; coins2 takes the rest. A value of 40 splits a 50-point hit into 20 and
     * 30.
     */
    private int[][] damageTable;
    /**
     * Row 0, indexed by fuelLevels[0], gives the value ammo2 is refilled to after each ship
     * explosion and when play restarts from the game-over screen.
     */
    private int[][] routeTable;
    /**
     * Absorbs the share of each hit given by damageTable. If a hit drives it below zero, it is
     * clamped to zero and the negative amount is also charged to coins2.
     */
    private int ammo2;
    private int[] frameDelays;
    private int coins;
    /**
     * Index into frameDelays. The entry is the value coins is reset to when play restarts from the
     * game-over screen.
     */
    private byte barLevel;
    /**
     * Entry 2 multiplies the margin costLimit - coins. The product is the budget ceiling tested
     * when exit is chosen from the pause menu.
     */
    private int[] bonusTable;
    private int boostLevel;
    private boolean initialized;
    private int animFrame2;
    public VolumeControl[] menuVolumes = new VolumeControl[menuPlayerCount];
    public Player[] menuPlayers = new Player[menuPlayerCount];
    private String[] messages = new String[7];
    /**
     * Non-zero while music is on. The pause menu toggles it and stores it, and every playMidi call
     * here checks it first; when it is zero, the matching volume controls are muted instead.
     */
    private byte soundEnabled = 1;
    public VolumeControl[] portVolumes = new VolumeControl[1];
    public Player[] portPlayers = new Player[1];
    public VolumeControl[] flightVolumes = new VolumeControl[2];
    public Player[] flightPlayers = new Player[2];
    private Image[] asteroidImages = new Image[6];
    /**
     * Count of falling items alive, at most 10. Entries 0 to alertLevel-1 of asteroidTypes, itemX,
     * itemY, asteroidW and asteroidH describe them, and removeItem keeps them packed.
     */
    private byte alertLevel = 0;
    private byte[] asteroidTypes = new byte[10];
    /**
     * Frames that must pass after an item appears before another may appear. spawnCooldown is
     * loaded from this value and counted down once per battle frame.
     */
    private int asteroidSpawnDelay = 200;
    private int spawnCooldown;
    private int[] itemX = new int[10];
    private int[] itemY = new int[10];
    private int[] asteroidW = new int[10];
    private int[] asteroidH = new int[10];
    /**
     * Distance each falling item moves down per frame. An item is removed once its top edge passes
     * screenBottom.
     */
    private int asteroidSpeed = 50;
    private boolean backgroundReady;
    /**
     * Reset to false on every normal battle frame and set on the first game-over frame. This way
     * the game-over music starts only once, however many frames the screen waits for a key.
     */
    private boolean isRaining;
    public VolumeControl[] fxVolumes = new VolumeControl[2];
    public Player[] fxPlayers = new Player[2];
    private boolean inMenu;
    private int attackCount = 0;
    private int currentPlayer;
    private int costLimit;
    /**
     * Set when the level is won or the lives run out. From then on updateBattle runs either the
     * exit flight or the game-over wait instead of the battle.
     */
    private boolean levelEnded;
    /**
     * animFrame3 advances each time animTimer, counted down from animDelay, reaches zero. It wraps
     * to 0 after exceeding 2 * screenHeight, which makes it a repeating scroll counter.
     */
    private int animFrame3 = 0;
    private int animDelay = 1;
    private int animTimer;
    /**
     * Set on the frame the departing ship is fully above the top. The following frame then loads
     * the next level and switches to screen 7.
     */
    private boolean gameOverFlag;
    /**
     * Number of pending squads, at most 2. Each squad keeps its remaining count, spawn interval
     * and countdown in the arrays below. A template actor in groupLeaders is copied into a free
     * slot each time the squad's countdown expires.
     */
    private int enemyGroupCount = 0;
    private int[] groupTypes = new int[2];
    private int[] groupIntervals = new int[2];
    private int[] groupTimers = new int[2];
    private int[] groupCounts = new int[2];
    private Lander[] groupLeaders = new Lander[2];
    /**
     * levelDone selects the pause menu, confirmDelete selects the exit confirmation inside it, and
     * animating holds both of them until a fire key is pressed.
     */
    private boolean animating;
    private boolean confirmDelete;
    private boolean levelDone;
    private String[] menuItems;
    /**
     * Indexes menuItems and stays within 0 to menuItems.length-1. The confirmation accepts only
     * when it is 1.
     */
    private int menuCursor;
    private String[] dialogLines = new String[4];
    /**
     * Each pair holds the minimum and maximum of a hit box. The ship pairs are rebuilt from
     * limitX, limitY and the ship size at the start of every battle frame, and both ship tests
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
    private int budget;
    /**
     * Key flags read by updateBattle. keyLeft, downPressed, keyLeft2 and downHeld move the ship
     * left, right, up and down, and the alt and diagonal flags act as alternates. The fire, clear
     * and cancel flags drive weapon switching and the menus.
     */
    private boolean keyLeft = false;
    private boolean downPressed = false;
    private boolean keyLeft2 = false;
    private boolean downHeld = false;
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
    /**
     * Any key pressed on the game-over screen sets this and starts a new run from the space port.
     */
    private boolean anyKeyHeld = false;
    /**
     * Ship centre in world units. x stays between half the ship width and 20000 minus that, and y
     * between screenLeftEdge and screenBottom, each offset by half the ship height. 10000 is the
     * horizontal centre used for respawns and the exit flight.
     */
    private int limitX;
    private int limitY;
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
     * Ship size in world units. It is recomputed every battle frame from the current image times
     * the scale, so banking changes the hit box used on the next frame.
     */
    private int bannerWidth;
    private int bannerHeight;
    /**
     * Index of the active weapon, 0 to 4, or -1 for the default gun, which fires one shot every 10
     * frames and needs no weaponLevels entry.
     */
    private byte firstArmorIdx = -1;
    /**
     * The owned weapon that follows firstArmorIdx in the cycle, wrapping past index 4 back to 0.
     */
    private byte nextWeapon;
    private byte damageRow = 0;
    private byte bombTier = 0;
    /**
     * Level of each of the five weapons; -1 or below means the weapon is not owned. The level
     * indexes mapTiles for the value passed with each shot of that weapon.
     */
    private byte[] weaponLevels;
    private byte[] fuelLevels;
    /**
     * Frames until the next volley. Firing happens only at zero, and then reloads this from
     * planetIds for the weapon or 10 for the default gun.
     */
    private int fireCooldown;
    /**
     * Ship hit points. Each new life starts at 200, and the ship explodes when this reaches zero
     * or less.
     */
    private int coins2 = 200;
    /**
     * Lives left. It drops by one after each ship explosion, the level ends in game over once it
     * is below zero, and restarting from game over sets it back to 5.
     */
    private byte difficulty = 5;
    /**
     * hp taken from an actor each time it rams the ship, whether or not the ram destroys it.
     */
    private int enemyBulletDamage = 150;
    /**
     * Ship images: 0 banks left, 1 is level, 2 banks right. The sign of shipVelX chooses between
     * them.
     */
    private Image[] levelIcons = new Image[3];
    /**
     * Engine animation state. Entry 0 is the delay, entry 1 counts it down, and entry 2 toggles
     * between frames 0 and 1 each time the count reaches zero.
     */
    private byte[] playerFrames = new byte[3];
    /**
     * Added to the ship's pixel position in the exit test. The ship counts as gone only once its
     * bottom edge is this many pixels, plus 5, above the top.
     */
    private int maxImageHeight = 0;
    private byte currentLevel3;
    /**
     * Per group 0 to 2: the delay between spawns, the countdown until the next spawn is allowed,
     * and how many of the group's actors are alive. groupAlive is compared against cargoPrices,
     * which serves as each group's cap.
     */
    private int[] groupSpawnDelays = new int[3];
    private int[] groupCooldowns = new int[3];
    private int[] groupAlive = new int[3];
    /**
     * Frame durations of the ship explosion. The explosion starts at frame -1 with entry 0 and
     * ends when frame 3 runs out.
     */
    private int[] explosionDurations = new int[4];
    /**
     * Position, current frame and remaining ticks of the ship explosion, taken from the ship
     * centre at the moment it dies.
     */
    private int explosionX;
    private int explosionY;
    private int explosionFrame;
    private int explosionTimer;
    /**
     * True while the ship explosion plays. All hit tests against the ship are skipped then.
     */
    private boolean gameOver;
    /**
     * Set after a respawn. While it is true, blinkCounter2 counts up to respawnDuration and the
     * ship cannot be hit.
     */
    private boolean respawning;
    private int respawnDuration;
    private int blinkCounter2;
    /**
     * Cap on actorCount plus the squad members still queued. It is checked before each new enemy
     * spawn.
     */
    private int maxEnemies;
    /**
     * Fixed pool of 30 actors scanned by index. actorCount counts the active ones, and
     * enemiesChecked lets a scan stop once it has seen that many.
     */
    private Lander[] actors;
    private int actorCount = 0;
    private int enemiesChecked;
    /**
     * Per-type tables for 12 actor types: animation frame counts and delays while the actor is
     * alive, and the explosion frame count and per-frame delay. A type with no explosion frames
     * leaves no explosion entry when it dies.
     */
    private int[] enemyFrameCounts = new int[12];
    private int[] actorFrameDelays = new int[12];
    private int[] explosionFrameCounts = new int[12];
    private int[] explosionFrameDelays = new int[12];
    /**
     * Frame images of the three extra explosion kinds. The length of each inner array is that
     * kind's frame count.
     */
    private Image[][] asteroidImages2 = new Image[3][];
    /**
     * Per-frame delay of each extra explosion kind. maxShipExplosions caps how many of these play
     * at once.
     */
    private int[] shipExplosionDelays = new int[3];
    private int maxShipExplosions;

    // Advances one frame of the battle screen, its pause menu and the exit confirmation.
    private void updateBattle() {
        // An exception inside a battle phase only prints its message and the next phase still
        // runs. The outer catch also covers the menu branches, where a failure drops the rest of
        // that frame.
        try {
            // When levelDone is false, the battle or its aftermath runs. When it is true, the
            // pause menu, its confirmation or the dismiss wait runs instead.
            if (!this.levelDone) {
                if (!this.levelEnded) {
                    // Cleared every battle frame, so that the game-over branch recognises its
                    // first frame.
                    this.isRaining = false;
                    
                    // Ship box centred on limitX, limitY. For example, limitX 10000 with
                    // bannerWidth 2000 gives the range 9000 to 11000. It uses the size from the
                    // previous frame, because bannerWidth is recomputed later in the movement
                    // phase.
                    this.shipXRange[0] = this.limitX - this.bannerWidth / 2;
                    this.shipXRange[1] = this.limitX + this.bannerWidth / 2;
                    this.shipYRange[0] = this.limitY - this.bannerHeight / 2;
                    this.shipYRange[1] = this.limitY + this.bannerHeight / 2;
                    // Hit phase, in a fixed order: projectiles against actors, then effects
                    // against the ship, then the ship against actors.
                    try {
                        if (this.bulletCount > 0) {
                            for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                                int hit = 0;
                                
                                int left = this.bulletX[bullet] - this.projDamage[bullet] / 2;
                                int top = this.bulletY[bullet] - this.heights[bullet] / 2;
                                int right = this.bulletX[bullet] + this.projDamage[bullet] / 2;
                                int bottom = this.bulletY[bullet] + this.heights[bullet] / 2;
                                // Only active slots are counted. The scan stops once
                                // enemiesChecked reaches actorCount, so slots after the last
                                // active actor are never visited.
                                if (this.actorCount > 0) {
                                    this.enemiesChecked = 0;
                                    for (int actor = 0; actor < 30; actor++) {
                                        if (this.actors[actor].active) {
                                            this.enemiesChecked++;

                                            this.enemyXRange[0] = this.actors[actor].posX - this.actors[actor].width / 2;
                                            this.enemyXRange[1] = this.actors[actor].posX + this.actors[actor].width / 2;
                                            this.enemyYRange[0] = this.actors[actor].posY - this.actors[actor].height / 2;
                                            this.enemyYRange[1] = this.actors[actor].posY + this.actors[actor].height / 2;
                                            // The X test passes when either side edge of the
                                            // projectile lies inside the actor's span. The Y test
                                            // passes when either span has an edge inside the
                                            // other. All comparisons are inclusive, so touching
                                            // edges count as a hit.
                                            if ((left >= this.enemyXRange[0] && left <= this.enemyXRange[1] || right >= this.enemyXRange[0] && right <= this.enemyXRange[1])
                                                    && (top >= this.enemyYRange[0] && top <= this.enemyYRange[1] || bottom >= this.enemyYRange[0] && bottom <= this.enemyYRange[1]
                                                    || this.enemyYRange[0] >= top && this.enemyYRange[0] <= bottom || this.enemyYRange[1] >= top && this.enemyYRange[1] <= bottom)) {
                                                // A moving projectile is used up by its first hit. A
                                                // stationary one stays and keeps damaging every
                                                // actor it overlaps in this pass.
                                                if (this.dxs[bullet] != 0 || this.dys[bullet] != 0) {
                                                    removeProjectile(bullet);
                                                    hit = 1;
                                                }
                                                
                                                this.actors[actor].hp -= this.flags[bullet];
                                                // On death the actor frees its slot, and both its
                                                // group's alive count and the total drop by one.
                                                if (this.actors[actor].hp <= 0) {
                                                    this.actors[actor].active = false;

                                                    this.groupAlive[this.actors[actor].group]--;
                                                    this.actorCount--;
                                                    
                                                    // Effects owned by the dying actor are removed as
                                                    // well. The index steps back after each removal so
                                                    // the position is examined again.
                                                    if (this.actors[actor].bulletsLinked) {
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
                                                    // list already exceeds maxLogEntries or the type has
                                                    // no explosion frames. The entry starts at frame -1
                                                    // with the type's delay, so the first frame appears
                                                    // after one delay.
                                                    this.enemyExplosionCount++;
                                                    if (this.enemyExplosionCount > this.maxLogEntries) {
                                                        this.enemyExplosionCount--;
                                                    } else if (this.explosionFrameCounts[this.actors[actor].type] > 0) {
                                                        this.enemyExplosionX[this.enemyExplosionCount - 1] = this.actors[actor].posX;
                                                        this.enemyExplosionY[this.enemyExplosionCount - 1] = this.actors[actor].posY;
                                                        this.enemyExplosionKind[this.enemyExplosionCount - 1] = this.actors[actor].type;
                                                        this.starAlpha[this.enemyExplosionCount - 1] = this.explosionFrameDelays[this.actors[actor].type];
                                                        this.enemyExplosionFrame[this.enemyExplosionCount - 1] = -1;
                                                    } else {
                                                        this.enemyExplosionCount--;
                                                    }
                                                    
                                                    // Maps the actor type to an extra explosion kind:
                                                    // types 2, 3, 4, 7, 8 and 9 give kind 0, types 5 and
                                                    // 10 give kind 1, and types 6 and 11 give kind 2.
                                                    // Any other type gets no extra explosion.
                                                    int kind = -1;
                                                    switch (this.actors[actor].type) {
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
                                                        this.bonusScore++;
                                                        if (this.bonusScore > this.maxShipExplosions) {
                                                            this.bonusScore--;
                                                        } else {
                                                            this.enemyExplosionTypeX[this.bonusScore - 1] = this.actors[actor].posX;
                                                            this.enemyExplosionTypeY[this.bonusScore - 1] = this.actors[actor].posY;
                                                            this.enemyExplosionTypeKind[this.bonusScore - 1] = kind;
                                                            this.enemyExplosionTypeTimer[this.bonusScore - 1] = this.shipExplosionDelays[kind];
                                                            this.enemyExplosionTypeFrame[this.bonusScore - 1] = -1;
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
                                // bottom edge is still at or below screenLeftEdge, which serves as
                                // the top of the play area. Otherwise it is removed and the index
                                // steps back.
                                if (hit != 0 || (this.dxs[bullet] == 0 && this.dys[bullet] == 0) || bottom >= this.screenLeftEdge) continue;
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
                                // effectTimer is used as the hit's damage. With damage 50 and a
                                // table value of 40, ammo2 drops by 20 and coins2 by the other 30.
                                // If ammo2 goes negative, that amount is added to coins2, dmg
                                // becomes the shortfall, and ammo2 is set to zero before the final
                                // subtraction.
                                int dmg = this.effectTimer[eb] * this.damageTable[this.damageRow][this.bombTier] / 100;
                                this.ammo2 -= dmg;
                                if (this.ammo2 < 0) {
                                    this.coins2 += this.ammo2;
                                    dmg = -this.ammo2;
                                    this.ammo2 = 0;
                                }
                                this.coins2 -= this.effectTimer[eb] - dmg;
                                // The effect is spent on contact and removed, and the index steps
                                // back so the next effect is not skipped.
                                int saved = eb;
                                eb--;
                                removeEffect(saved);
                                // Ship destroyed: coins2 is floored at zero, the explosion starts
                                // at the ship centre at frame -1, and the loop stops because
                                // further hits no longer matter.
                                if (this.coins2 > 0) continue;
                                this.coins2 = 0;
                                this.explosionFrame = -1;
                                this.explosionX = this.limitX;
                                this.explosionY = this.limitY;
                                this.explosionTimer = this.explosionDurations[0];
                                this.gameOver = true;
                                break;
                            }
                        }
                        // Ship-against-actor pass, skipped while the ship is exploding or
                        // respawning.
                        if (!this.gameOver && !this.respawning && this.actorCount > 0) {
                            this.enemiesChecked = 0;
                            for (int actor = 0; actor < 30; actor++) {
                                if (!this.actors[actor].active) continue;
                                this.enemiesChecked++;
                                
                                this.enemyXRange[0] = this.actors[actor].posX - this.actors[actor].width / 2;
                                this.enemyXRange[1] = this.actors[actor].posX + this.actors[actor].width / 2;
                                this.enemyYRange[0] = this.actors[actor].posY - this.actors[actor].height / 2;
                                this.enemyYRange[1] = this.actors[actor].posY + this.actors[actor].height / 2;
                                
                                // An actor whose top edge has passed screenBottom leaves without
                                // an explosion. The same scan then still tests it for a ram, but
                                // only if it is still active.
                                if (this.actors[actor].active && this.enemyYRange[0] > this.screenBottom) {
                                    this.actors[actor].active = false;
                                    this.actorCount--;

                                    this.groupAlive[this.actors[actor].group]--;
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
                                    // Ramming damage is split between ammo2 and coins2 exactly as
                                    // for effects. The actor also loses enemyBulletDamage hp, 150
                                    // by default, and dies and explodes through the same
                                    // bookkeeping as a projectile kill.
                                    int dmg = this.actors[actor].collisionDamage * this.damageTable[this.damageRow][this.bombTier] / 100;
                                    this.ammo2 -= dmg;
                                    if (this.ammo2 < 0) {
                                        this.coins2 += this.ammo2;
                                        dmg = -this.ammo2;
                                        this.ammo2 = 0;
                                    }
                                    this.coins2 -= this.actors[actor].collisionDamage - dmg;
                                    this.actors[actor].hp -= this.enemyBulletDamage;
                                    if (this.actors[actor].hp <= 0) {
                                        this.actors[actor].active = false;

                                        this.groupAlive[this.actors[actor].group]--;
                                        this.actorCount--;
                                        this.enemyExplosionCount++;
                                        if (this.enemyExplosionCount > this.maxLogEntries) {
                                            this.enemyExplosionCount--;
                                        } else if (this.explosionFrameCounts[this.actors[actor].type] > 0) {
                                            this.enemyExplosionX[this.enemyExplosionCount - 1] = this.actors[actor].posX;
                                            this.enemyExplosionY[this.enemyExplosionCount - 1] = this.actors[actor].posY;
                                            this.enemyExplosionKind[this.enemyExplosionCount - 1] = this.actors[actor].type;
                                            this.starAlpha[this.enemyExplosionCount - 1] = this.explosionFrameDelays[this.actors[actor].type];
                                            this.enemyExplosionFrame[this.enemyExplosionCount - 1] = -1;
                                        } else {
                                            this.enemyExplosionCount--;
                                        }
                                        
                                        int kind = -1;
                                        switch (this.actors[actor].type) {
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
                                            this.bonusScore++;
                                            if (this.bonusScore > this.maxShipExplosions) {
                                                this.bonusScore--;
                                            } else {
                                                this.enemyExplosionTypeX[this.bonusScore - 1] = this.actors[actor].posX;
                                                this.enemyExplosionTypeY[this.bonusScore - 1] = this.actors[actor].posY;
                                                this.enemyExplosionTypeKind[this.bonusScore - 1] = kind;
                                                this.enemyExplosionTypeTimer[this.bonusScore - 1] = this.shipExplosionDelays[kind];
                                                this.enemyExplosionTypeFrame[this.bonusScore - 1] = -1;
                                            }
                                        }
                                    }
                                    // The ship's death ends the scan early, and the explosion
                                    // setup matches the effect case.
                                    if (this.coins2 <= 0) {
                                        this.coins2 = 0;
                                        this.explosionFrame = -1;
                                        this.explosionX = this.limitX;
                                        this.explosionY = this.limitY;
                                        this.explosionTimer = this.explosionDurations[0];
                                        this.gameOver = true;
                                        break;
                                    }
                                }
                                // All active actors have been seen, so the remaining slots are
                                // skipped.
                                if (this.enemiesChecked >= this.actorCount) break;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("Error battle step: damage check");
                    }
                    // Movement phase. Each step has its own catch, so a failure in one does not
                    // stop the steps after it.
                    try {
                        try {
                            // Falling items drift down by asteroidSpeed and are removed once fully
                            // below screenBottom, with the index stepping back after each removal.
                            if (this.alertLevel > 0) {
                                for (int item = 0; item < this.alertLevel; item++) {
                                    this.itemY[item] += this.asteroidSpeed;
                                    if (this.itemY[item] - this.asteroidH[item] / 2 <= this.screenBottom) continue;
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
                                    this.starAlpha[j]--;
                                    if (this.starAlpha[j] == 0 && this.enemyExplosionFrame[j] < this.explosionFrameCounts[this.enemyExplosionKind[j]] - 1) {
                                        this.enemyExplosionFrame[j]++;
                                        this.starAlpha[j] = this.explosionFrameDelays[this.enemyExplosionKind[j]];
                                    }
                                    // An entry whose timer has run out on its last frame is not
                                    // copied, so it disappears once the count is set to kept.
                                    if (this.starAlpha[j] == 0 && this.enemyExplosionFrame[j] == this.explosionFrameCounts[this.enemyExplosionKind[j]] - 1) continue;

                                    this.enemyExplosionX[kept] = this.enemyExplosionX[j];
                                    this.enemyExplosionY[kept] = this.enemyExplosionY[j];
                                    this.enemyExplosionKind[kept] = this.enemyExplosionKind[j];
                                    this.enemyExplosionFrame[kept] = this.enemyExplosionFrame[j];
                                    this.starAlpha[kept] = this.starAlpha[j];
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
                            if (this.bonusScore > 0) {
                                for (int j = 0; j < this.bonusScore; j++) {
                                    this.enemyExplosionTypeTimer[j]--;
                                    if (this.enemyExplosionTypeTimer[j] == 0 && this.enemyExplosionTypeFrame[j] < this.asteroidImages2[this.enemyExplosionTypeKind[j]].length - 1) {
                                        this.enemyExplosionTypeFrame[j]++;
                                        this.enemyExplosionTypeTimer[j] = this.shipExplosionDelays[this.enemyExplosionTypeKind[j]];
                                    }
                                    if (this.enemyExplosionTypeTimer[j] == 0 && this.enemyExplosionTypeFrame[j] == this.asteroidImages2[this.enemyExplosionTypeKind[j]].length - 1) continue;

                                    this.enemyExplosionTypeX[kept] = this.enemyExplosionTypeX[j];
                                    this.enemyExplosionTypeY[kept] = this.enemyExplosionTypeY[j];
                                    this.enemyExplosionTypeKind[kept] = this.enemyExplosionTypeKind[j];
                                    this.enemyExplosionTypeFrame[kept] = this.enemyExplosionTypeFrame[j];
                                    this.enemyExplosionTypeTimer[kept] = this.enemyExplosionTypeTimer[j];
                                    kept++;
                                }
                            }
                            this.bonusScore = kept;
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : explose type");
                        }
                        // Ship explosion: each time the timer runs out, the frame advances and
                        // reloads its duration. When frame 3 runs out, a life is taken and coins2
                        // and ammo2 are refilled.
                        try {
                            if (this.gameOver) {
                                this.explosionTimer--;
                                if (this.explosionTimer <= 0 && this.explosionFrame != 3) {
                                    this.explosionFrame++;
                                    this.explosionTimer = this.explosionDurations[this.explosionFrame];
                                }
                                if (this.explosionTimer <= 0 && this.explosionFrame == 3) {
                                    this.gameOver = false;
                                    this.difficulty--;
                                    this.coins2 = 200;
                                    this.ammo2 = this.routeTable[0][this.fuelLevels[0]];
                                    // With lives left, the ship reappears at x 10000, one and a
                                    // half ship heights above screenBottom, and starts the respawn
                                    // period. With none left, the level-end test later in this
                                    // frame fires at once.
                                    if (this.difficulty >= 0) {
                                        this.limitX = 10000;
                                        this.limitY = this.screenBottom - this.bannerHeight * 3 / 2;
                                        this.respawning = true;
                                        this.blinkCounter2 = 0;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship explose");
                        }
                        // Each active actor moves. It fires through updateEnemy only when
                        // readyToFire agrees and its shots still fit under maxProjectiles.
                        try {
                            if (this.actorCount > 0) {
                                this.enemiesChecked = 0;
                                for (int actor = 0; actor < 30; actor++) {
                                    if (!this.actors[actor].active) continue;
                                    this.enemiesChecked++;

                                    this.actors[actor].move();
                                    if (this.actors[actor].readyToFire() && this.effectCount + this.actors[actor].shotCount < this.maxProjectiles) {
                                        updateEnemy(actor);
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
                            // For example, with limitX 1500, speed 600 and width 2000, 1500 - 600
                            // - 1000 is not above 0, so limitX becomes 1000.
                            this.shipVelX = 0;
                            if (this.keyLeft || this.altLeft || this.diagUpLeft || this.diagDownLeft) {
                                if (this.limitX - this.shipSpeedX - this.bannerWidth / 2 > 0) {
                                    this.limitX -= this.shipSpeedX;
                                } else {
                                    this.limitX = this.bannerWidth / 2;
                                }
                                this.shipVelX = -this.shipSpeedX;
                            }
                            // When left and right are held together, both moves apply and shipVelX
                            // ends up positive, so the ship shows the right-banked image.
                            if (this.downPressed || this.altRight || this.diagUpRight || this.diagDownRight) {
                                if (this.limitX + this.shipSpeedX + this.bannerWidth / 2 < 20000) {
                                    this.limitX += this.shipSpeedX;
                                } else {
                                    this.limitX = 20000 - this.bannerWidth / 2;
                                }
                                this.shipVelX = this.shipSpeedX;
                            }
                            // Up and down clamp against screenLeftEdge and screenBottom. They
                            // leave shipVelX alone, so vertical movement never changes the image.
                            if (this.keyLeft2 || this.altUp || this.diagUpLeft || this.diagUpRight) {
                                if (this.limitY - this.shipSpeedY - this.bannerHeight / 2 > this.screenLeftEdge) {
                                    this.limitY -= this.shipSpeedY;
                                } else {
                                    this.limitY = this.screenLeftEdge + this.bannerHeight / 2;
                                }
                            }
                            if (this.downHeld || this.altDown || this.diagDownLeft || this.diagDownRight) {
                                if (this.limitY + this.shipSpeedY + this.bannerHeight / 2 < this.screenBottom) {
                                    this.limitY += this.shipSpeedY;
                                } else {
                                    this.limitY = this.screenBottom - this.bannerHeight / 2;
                                }
                            }
                            // Weapon switch: search forward from the current weapon for the next
                            // owned one, wrapping to 0. When only the current weapon is owned, the
                            // search returns to it and nothing changes. The default gun, -1, is
                            // never switched away from here.
                            if (this.clearKeyPressed) {
                                if (this.firstArmorIdx > -1) {
                                    byte next;
                                    for (next = (byte)(this.firstArmorIdx + 1); next < 5 && this.weaponLevels[next] <= -1; next++) {
                                    }
                                    if (next == 5) {
                                        for (next = 0; next <= this.firstArmorIdx && this.weaponLevels[next] <= -1; next++) {
                                        }
                                    }
                                    // On an actual switch, stationary projectiles are cleared
                                    // before the new weapon takes over.
                                    if (this.firstArmorIdx != next) {
                                        for (int bullet = 0; bullet < this.bulletCount; bullet++) {
                                            if (this.dxs[bullet] != 0 || this.dys[bullet] != 0) continue;
                                            int savedBullet = bullet;
                                            bullet--;
                                            removeProjectile(savedBullet);
                                        }
                                        this.firstArmorIdx = next;
                                    }
                                }
                                // nextWeapon becomes the owned weapon after the current one. For
                                // example, with weapons 0 and 2 owned and weapon 2 active, the
                                // search from 3 finds nothing and wraps to 0. With the default gun
                                // active, the search covers all five.
                                this.nextWeapon = this.firstArmorIdx;
                                byte low;
                                for (low = (byte)(this.nextWeapon + 1); low < 5; low++) {
                                    if (this.weaponLevels[low] <= -1) continue;
                                    this.nextWeapon = low;
                                    break;
                                }
                                if (low >= 5) {
                                    for (byte first = 0; first <= this.nextWeapon; first++) {
                                        if (this.weaponLevels[first] <= -1) continue;
                                        this.nextWeapon = first;
                                        break;
                                    }
                                }
                                // The flag is consumed, so one press switches only once.
                                this.clearKeyPressed = false;
                            }
                            // Moving right shows image 2, moving left image 0, and standing still
                            // image 1.
                            if (this.shipVelX > 0) {
                                this.currentLevel3 = 2;
                            } else if (this.shipVelX < 0) {
                                this.currentLevel3 = 0;
                            } else {
                                this.currentLevel3 = 1;
                            }
                            // The ship size follows the chosen image and feeds the hit box on the
                            // next frame.
                            this.bannerWidth = this.levelIcons[this.currentLevel3].getWidth() * this.scaleX;
                            this.bannerHeight = this.levelIcons[this.currentLevel3].getHeight() * this.scaleY;

                            // The engine frame toggles between 0 and 1 each time the countdown in
                            // entry 1 reaches zero; the countdown is then reloaded from entry 0.
                            byte[] frames;
                            frames = this.playerFrames;
                            frames[1] = (byte)(frames[1] - 1);
                            if (this.playerFrames[1] == 0) {
                                this.playerFrames[1] = this.playerFrames[0];
                                frames = this.playerFrames;
                                frames[2] = (byte)(frames[2] + 1);
                                if (this.playerFrames[2] > 1) {
                                    this.playerFrames[2] = 0;
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("Error battle step: solve position : ship pos");
                        }
                        // Projectile movement: stationary projectiles are dropped after their one
                        // collision pass. Moving ones advance and are removed once their bottom
                        // edge is at or above screenLeftEdge.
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
                                    if (this.bulletY[bullet] + this.heights[bullet] / 2 > this.screenLeftEdge) continue;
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
                            // planetPrices for a weapon, 1 for the default gun.
                            if (this.fireCooldown == 0) {
                                int idx = 0;
                                int slots;
                                if (this.firstArmorIdx == -1) {
                                    slots = 1;
                                } else {
                                    slots = this.planetPrices[this.firstArmorIdx];
                                }
                                if (this.bulletCount + slots <= this.maxBullets) {
                                    if (this.firstArmorIdx == -1) {
                                        this.fireCooldown = 10;
                                    } else {
                                        this.fireCooldown = this.planetIds[this.firstArmorIdx];
                                    }
                                    // Volley patterns, all moving up 1000 per frame. -1 and 0: one
                                    // shot from the nose. 1: two shots from points 20% in from
                                    // each side. 2: three shots spread by -200, 0 and 200. 3: four
                                    // shots from the ship's edges, two of them angled. 4: the
                                    // three-shot spread plus two angled edge shots.
                                    switch (this.firstArmorIdx) {
                                        case -1: {
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[0].getHeight() * this.scaleY / 2, 0, -1000, 0, 20, 0);
                                            break;
                                        }
                                        // Weapons 0 to 4 pass
                                        // mapTiles[weapon][weaponLevels[weapon]], so a weapon's
                                        // level changes that value for every shot of its volley.
                                        // The default gun passes a fixed 20.
                                        case 0: {
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.mapTiles[0][this.weaponLevels[0]], 1);
                                            break;
                                        }
                                        case 1: {
                                            addSprite(this.limitX - this.bannerWidth / 2 + this.bannerWidth * 2 / 10, this.limitY - this.bannerHeight / 2 + this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.mapTiles[1][this.weaponLevels[1]], 1);
                                            addSprite(this.limitX + this.bannerWidth / 2 - this.bannerWidth * 2 / 10, this.limitY - this.bannerHeight / 2 + this.bulletImages[1].getHeight() * this.scaleY / 2, 0, -1000, 1, this.mapTiles[1][this.weaponLevels[1]], 1);
                                            break;
                                        }
                                        case 2: {
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.mapTiles[2][this.weaponLevels[2]], 2);
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.mapTiles[2][this.weaponLevels[2]], 2);
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.mapTiles[2][this.weaponLevels[2]], 2);
                                            break;
                                        }
                                        case 3: {
                                            addSprite(this.limitX - this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.mapTiles[3][this.weaponLevels[3]], 2);
                                            addSprite(this.limitX + this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.mapTiles[3][this.weaponLevels[3]], 2);
                                            addSprite(this.limitX - this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.mapTiles[3][this.weaponLevels[3]], 2);
                                            addSprite(this.limitX + this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.mapTiles[3][this.weaponLevels[3]], 2);
                                            break;
                                        }
                                        case 4: {
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, -200, -1000, 2, this.mapTiles[4][this.weaponLevels[4]], 2);
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 0, -1000, 2, this.mapTiles[4][this.weaponLevels[4]], 2);
                                            addSprite(this.limitX, this.limitY - this.bannerHeight / 2 - this.bulletImages[2].getHeight() * this.scaleY / 2, 200, -1000, 2, this.mapTiles[4][this.weaponLevels[4]], 2);
                                            addSprite(this.limitX - this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, -250, -1000, 2, this.mapTiles[4][this.weaponLevels[4]], 2);
                                            addSprite(this.limitX + this.bannerWidth / 2, this.limitY - this.bannerHeight / 2 + this.bulletImages[2].getHeight() * this.scaleY / 2, 250, -1000, 2, this.mapTiles[4][this.weaponLevels[4]], 2);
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
                        } else if (this.alertLevel < 10 && Math.abs(this.random.nextInt()) % 100 < 8) {
                            this.alertLevel++;

                            this.asteroidTypes[this.alertLevel - 1] = (byte)(Math.abs(this.random.nextInt()) % 6);
                            this.asteroidW[this.alertLevel - 1] = this.asteroidImages[this.asteroidTypes[this.alertLevel - 1]].getWidth() * this.scaleX;
                            this.asteroidH[this.alertLevel - 1] = this.asteroidImages[this.asteroidTypes[this.alertLevel - 1]].getHeight() * this.scaleY;

                            this.itemY[this.alertLevel - 1] = this.screenLeftEdge - this.asteroidH[this.alertLevel - 1] / 2;
                            this.itemX[this.alertLevel - 1] = Math.abs(this.random.nextInt()) % 20000;
                            
                            this.spawnCooldown = this.asteroidSpawnDelay;
                        }
                        // Animates actors whose type has a positive frame delay, stepping forward
                        // or backward by frameDirection and wrapping at either end. enemiesChecked
                        // counts only these actors, so the scan stops early only when every active
                        // actor animates.
                        if (this.actorCount > 0) {
                            this.enemiesChecked = 0;
                            for (int actor = 0; actor < 30; actor++) {
                                if (this.actors[actor].active && this.actorFrameDelays[this.actors[actor].type] > 0) {
                                    this.enemiesChecked++;
                                    if (this.actors[actor].frameTimer > 0) {
                                        this.actors[actor].frameTimer--;
                                    } else {
                                        this.actors[actor].frameTimer = this.actorFrameDelays[this.actors[actor].type];
                                        if (this.actors[actor].frameDirection > 0) {
                                            this.actors[actor].frame++;
                                            if (this.actors[actor].frame >= this.enemyFrameCounts[this.actors[actor].type]) {
                                                this.actors[actor].frame = 0;
                                            }
                                        } else {
                                            this.actors[actor].frame--;
                                            if (this.actors[actor].frame < 0) {
                                                this.actors[actor].frame = this.enemyFrameCounts[this.actors[actor].type] - 1;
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
                                if (g > 0) {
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
                            if (this.blinkCounter2 < this.respawnDuration) {
                                this.blinkCounter2++;
                            } else {
                                this.respawning = false;
                            }
                        }
                        // animationCount counts battle frames up to maxAnimations. Enemies spawn
                        // only until then, and the level cannot end before it is reached.
                        if (this.animationCount < this.maxAnimations) {
                            this.animationCount++;
                            // Each group gets a 10% chance to spawn when it is below its cap in
                            // cargoPrices, its cooldown is over, and actorCount plus queued is
                            // below maxEnemies.
                            for (int groupType = 0; groupType < 3; groupType++) {
                                if (!(this.groupAlive[groupType] < this.cargoPrices[groupType] && this.groupCooldowns[groupType] == 0
                                        && this.actorCount + queued < this.maxEnemies && Math.abs(this.random.nextInt()) % 100 < 10)) continue;
                                // Groups 0, 1 and 2 ask pickAttack for types 1, 2 and 4, and type
                                // / 2 maps these back to groups 0, 1 and 2.
                                int type = groupType > 0 ? groupType * 2 : 1;
                                
                                int attack;
                                int spawned = 0;
                                // The new enemy takes the first free slot, a random x, and a y of
                                // screenLeftEdge, and the group's spawn cooldown restarts.
                                for (int slot = 0; slot < 30; slot++) {
                                    if (this.actors[slot].active) continue;
                                    attack = pickAttack(type);

                                    this.actors[slot].group = type / 2;
                                    this.actors[slot].posX = Math.abs(this.random.nextInt()) % 20000;
                                    this.actors[slot].posY = this.screenLeftEdge;
                                    
                                    this.actors[slot].active = true;
                                    this.actorCount++;

                                    this.groupCooldowns[groupType] = this.groupSpawnDelays[groupType];
                                    this.groupAlive[groupType]++;
                                    
                                    // spawnActor is retried with a fresh pickAttack result until
                                    // the actor is accepted. A squad leader is rejected when its
                                    // squad would push the count past 30 or two squads are already
                                    // pending. Types 6 and 11 are rejected while another actor of
                                    // either type is active.
                                    while (spawned == 0) {
                                        spawned = 1;
                                        spawnActor(attack, slot, false);
                                        if (this.actors[slot].squadSize > 0) {
                                            if (this.actorCount + this.actors[slot].squadSize > 30 || this.enemyGroupCount >= 2) {
                                                spawned = 0;
                                                attack = pickAttack(type);

                                                this.actors[slot].group = type / 2;
                                                continue;
                                            }
                                            // An accepted squad leader is copied as the template
                                            // of a new squad, whose members then arrive every
                                            // squadInterval frames.
                                            this.enemyGroupCount++;
                                            copyActor(this.actors[slot], this.groupLeaders[this.enemyGroupCount - 1]);

                                            this.groupTypes[this.enemyGroupCount - 1] = this.actors[slot].type;
                                            this.groupIntervals[this.enemyGroupCount - 1] = this.groupLeaders[this.enemyGroupCount - 1].squadInterval;
                                            this.groupTimers[this.enemyGroupCount - 1] = this.groupLeaders[this.enemyGroupCount - 1].squadInterval;
                                            this.groupCounts[this.enemyGroupCount - 1] = this.actors[slot].squadSize;
                                            continue;
                                        }
                                        // Actors that lead no squad and are neither type 6 nor
                                        // type 11 are accepted at once.
                                        if (this.actors[slot].type != 11 && this.actors[slot].type != 6) continue;
                                        int hasDup = 0;
                                        for (int other = 0; other < 30; other++) {
                                            if (!(this.actors[other].active && (this.actors[other].type == 11 || this.actors[other].type == 6)) || other == slot) continue;
                                            hasDup = 1;
                                            break;
                                        }
                                        if (hasDup == 0) continue;

                                        spawned = 0;
                                        attack = pickAttack(type);

                                        this.actors[slot].group = type / 2;
                                    }
                                    // At most one enemy per group is spawned per frame.
                                    break;
                                }
                            }
                        }
                        // Background scroll step, independent of the ship's movement.
                        this.animTimer--;
                        if (this.animTimer <= 0) {
                            this.animFrame3++;
                            if (this.animFrame3 > 2 * this.screenHeight) {
                                this.animFrame3 = 0;
                            }
                            this.animTimer = this.animDelay;
                        }
                    } catch (Exception ex) {
                        System.out.println("Error battle step: counters change");
                    }
                    // The level ends when nothing is left alive, the spawning time is over, no
                    // explosion or effect is still running, and the ship is neither exploding nor
                    // respawning. It also ends at once when the lives run out.
                    if (this.actorCount == 0 && this.animationCount == this.maxAnimations && !this.gameOver && this.enemyExplosionCount == 0 && this.bonusScore == 0 && !this.respawning && this.effectCount == 0 || this.difficulty < 0) {
                        // On game over, the level passed to loadLevelEndRes is 2 if group 1 has a
                        // non-zero cap, else 3 if group 2 has one, else 1. Battle images and the
                        // fx player are released first, with redraw requests around the load.
                        if (this.difficulty < 0) {
                            int level;
                            if (this.cargoPrices[1] != 0) {
                                level = 2;
                            } else if (this.cargoPrices[2] != 0) {
                                level = 3;
                            } else {
                                level = 1;
                            }
                            setRedrawRequested(true);
                            this.gameOver2 = true;
                            releaseBattleImages();
                            closeMidi(0, this.fxPlayers);
                            System.gc();
                            loadLevelEndRes(level);
                            setRedrawRequested(false);
                        }
                        // Caps, alive counts and effect and explosion lists are cleared, so
                        // nothing spawns or plays during the exit.
                        this.damage = 0;
                        for (int g = 0; g < 3; g++) {
                            this.cargoPrices[g] = 0;
                            this.cargoCosts[g] = 0;
                            this.groupAlive[g] = 0;
                        }
                        this.effectCount = 0;
                        this.enemyExplosionCount = 0;
                        this.bonusScore = 0;
                        this.levelEnded = true;
                        // The exit flight first slides the ship toward x 10000 at 500 per frame,
                        // from whichever side it is on.
                        if (this.limitX > 10000) {
                            this.shipVelX = -500;
                        } else if (this.limitX < 10000) {
                            this.shipVelX = 500;
                        } else {
                            this.shipVelX = 0;
                        }
                        this.shipVelY = 0;
                        this.gameOverFlag = false;
                    }
                    // Cancel opens the pause menu with dialogLines, and the keys are cleared so
                    // the same press does not act in the menu.
                    if (this.cancelKey) {
                        showMenu(this.dialogLines);
                        clearKeyStates();
                    }
                } else if (this.difficulty > -1) {
                    if (this.alertLevel > 0) {
                        for (int item = 0; item < this.alertLevel; item++) {
                            this.itemY[item] += this.asteroidSpeed;
                            if (this.itemY[item] - this.asteroidH[item] / 2 <= this.screenBottom) continue;
                            int savedItem = item;
                            item--;
                            removeItem(savedItem);
                        }
                    }
                    this.limitY += this.shipVelY;
                    this.limitX += this.shipVelX;
                    // Once the ship reaches or passes the centre, it is pinned to 10000 and turns
                    // straight up at 900 per frame.
                    if (this.shipVelX > 0 && this.limitX > 10000 || this.shipVelX < 0 && this.limitX < 10000) {
                        this.limitX = 10000;
                        this.shipVelX = 0;
                        this.shipVelY = -900;
                    } else if (this.shipVelX == 0) {
                        this.shipVelY = -900;
                    }
                    if (this.shipVelX > 0) {
                        this.currentLevel3 = 2;
                    } else if (this.shipVelX < 0) {
                        this.currentLevel3 = 0;
                    } else {
                        this.currentLevel3 = 1;
                    }

                    byte[] frames = this.playerFrames;
                    frames[1] = (byte)(frames[1] - 1);
                    if (this.playerFrames[1] == 0) {
                        this.playerFrames[1] = this.playerFrames[0];
                        frames = this.playerFrames;
                        frames[2] = (byte)(frames[2] + 1);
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
                            if (this.bulletY[bullet] + this.heights[bullet] / 2 > this.screenLeftEdge) continue;
                            int savedBullet = bullet;
                            bullet--;
                            removeProjectile(savedBullet);
                        }
                    }
                    // gameOverFlag was set on the previous frame. Battle resources and fx music
                    // are released, the next level is loaded, flight music starts, and screen 7 is
                    // shown.
                    if (this.gameOverFlag) {
                        this.gameOver2 = true;
                        setRedrawRequested(true);
                        releaseBattleImages();
                        closeMidi(0, this.fxPlayers);
                        System.gc();

                        this.bulletCount = 0;
                        
                        loadLevelData();
                        
                        stopMidi(0, this.fxPlayers);
                        if (this.soundEnabled != 0) {
                            setMute2(false, this.flightVolumes);
                            playMidi(0, 0, this.flightPlayers);
                        } else {
                            setMute2(true, this.flightVolumes);
                        }
                        System.gc();
                        setRedrawRequested(false);
                        setScreen(7);
                    }
                    // The ship is gone once its bottom edge in pixels, less 5, plus maxImageHeight
                    // is below zero. With scaleY 100, bannerHeight 2000 and maxImageHeight 30,
                    // that means limitY is at most -3600.
                    if ((this.limitY + this.bannerHeight / 2) / this.scaleY - 5 + this.maxImageHeight < 0) {
                        this.gameOverFlag = true;
                    }
                } else {
                    // Game-over wait: projectiles are discarded, and the game-over music starts on
                    // the first frame only.
                    this.bulletCount = 0;
                    if (!this.isRaining) {
                        this.gameOver2 = false;
                        stopMidi(0, this.fxPlayers);
                        if (this.soundEnabled != 0) {
                            setMute2(false, this.fxVolumes);
                            playMidi(1, 1, this.fxPlayers);
                        } else {
                            setMute2(true, this.fxVolumes);
                        }
                        this.isRaining = true;
                    }
                    // Any key starts over. Hit points, ammo2, coins, budget and the menu counters
                    // are reset, port and bar resources are loaded with port music, and screen 10
                    // is shown. Lives return to 5 last.
                    if (this.anyKeyHeld) {
                        System.gc();
                        setRedrawRequested(true);
                        
                        this.coins2 = 200;
                        this.ammo2 = this.routeTable[0][this.fuelLevels[0]];
                        this.coins = this.frameDelays[this.barLevel];
                        this.budget = 0;
                        this.menuIndex = 10;
                        this.countdown = 10;
                        this.attackCount = 0;
                        this.currentPlayer = 0;
                        
                        loadSpacePortRes();
                        
                        this.initialized = false;
                        stopMidi(1, this.fxPlayers);
                        if (this.soundEnabled != 0) {
                            setMute2(false, this.portVolumes);
                            playMidi(0, 0, this.portPlayers);
                        } else {
                            setMute2(true, this.portVolumes);
                        }
                        loadSpaceBarRes();
                        System.gc();
                        setRedrawRequested(false);
                        setScreen(10);
                        for (int i = 0; i < 2; i++) {
                            closeMidi(i, this.fxPlayers);
                        }
                        loadSpaceRepRes();
                        this.difficulty = 5;
                    }
                }
            } else if (!this.confirmDelete && !this.animating) {
                // Up and down move the cursor one item per press, clamped to the list, and clear
                // their flags.
                if ((this.keyLeft2 || this.altUp) && this.menuCursor > 0) {
                    this.menuCursor--;
                    this.keyLeft2 = false;
                    this.altUp = false;
                }
                if ((this.downHeld || this.altDown) && this.menuCursor < this.menuItems.length - 1) {
                    this.menuCursor++;
                    this.downHeld = false;
                    this.altDown = false;
                }
                // Fire acts on the highlighted item, and both fire flags are cleared afterwards.
                if (this.fireKey || this.fireAlt) {
                    switch (this.menuCursor) {
                        case 0: {

                            // Resume the battle.
                            this.levelDone = false;
                            break;
                        }
                        case 1: {
                            // Exit: when coins is within costLimit and budget is within
                            // bonusTable[2] times the margin, message 6 is shown. For example,
                            // coins 80, costLimit 100 and bonusTable[2] 5 allow a budget up to
                            // 100. Otherwise message 5 is shown as a dialog with two button
                            // labels.
                            if (this.coins <= this.costLimit && this.budget <= this.bonusTable[2] * (this.costLimit - this.coins)) {
                                showMessage(this.messages[6]);
                            } else {
                                showDialog(this.messages[5], "\u0414\u0430", "\u041d\u0435\u0442");
                            }
                            break;
                        }
                        case 2: {

                            // Toggles sound, stores it in record 6, and mutes and pauses or
                            // unmutes and resumes the fx player, then returns to the battle.
                            this.soundEnabled = (byte)(this.soundEnabled == 0 ? 1 : 0);
                            byte[] setting = new byte[1];
                            setting[0] = this.soundEnabled;
                            recordStore.writeRecord(6, setting);

                            if (this.soundEnabled == 0) {
                                setMute2(true, this.fxVolumes);
                                pauseMidi(0, this.fxPlayers);
                            } else {
                                setMute2(false, this.fxVolumes);
                                playMidi(0, -1, this.fxPlayers);
                            }
                            this.levelDone = false;
                            break;
                        }
                        case 3: {

                            // Leaves for screen 6 with profile resources and menu music. Battle
                            // images and the fx player are released after the switch.
                            setRedrawRequested(true);
                            this.menuIndex = 10;
                            this.countdown = 10;
                            this.attackCount = 0;
                            this.currentPlayer = 0;
                            this.initialized = false;
                            loadProfileRes();
                            stopMidi(0, this.fxPlayers);
                            setMute2(true, this.fxVolumes);
                            if (this.soundEnabled != 0) {
                                setMute2(false, this.menuVolumes);
                                playMidi(0, 0, this.menuPlayers);
                            } else {
                                setMute2(true, this.menuVolumes);
                                stopMidi(0, this.menuPlayers);
                            }

                            System.gc();
                            setRedrawRequested(false);
                            setScreen(6);
                            releaseBattleImages();
                            closeMidi(0, this.fxPlayers);
                            this.levelDone = false;
                            break;
                        }
                    }
                    this.fireKey = false;
                    this.fireAlt = false;
                }
            } else if (!this.animating) {
                // Exit confirmation: the clear key accepts only when menuCursor is 1, leaving the
                // battle for the space port on screen 10. Any clear or cancel press also closes
                // the confirmation and returns to the battle.
                if (this.clearKeyPressed) {
                    if (this.menuCursor == 1) {
                        setRedrawRequested(true);
                        this.backgroundReady = true;
                        this.gameOver2 = true;
                        stopMidi(0, this.fxPlayers);
                        releaseBattleImages();
                        closeMidi(0, this.fxPlayers);
                        this.menuIndex = 10;
                        this.countdown = 10;
                        this.attackCount = 0;
                        this.currentPlayer = 0;
                        loadSpacePortRes();

                        if (this.soundEnabled != 0) {
                            setMute2(false, this.portVolumes);
                            playMidi(0, 0, this.portPlayers);
                        } else {
                            setMute2(true, this.portVolumes);
                            stopMidi(0, this.portPlayers);
                        }
                        this.initialized = false;
                        this.levelDone = false;
                        this.confirmDelete = false;
                        loadSpaceBarRes();
                        System.gc();
                        this.inMenu = false;
                        setRedrawRequested(false);
                        setScreen(10);
                    }
                    this.levelDone = false;
                    this.confirmDelete = false;
                }
                if (this.cancelKey) {
                    this.levelDone = false;
                    this.confirmDelete = false;
                    clearKeyStates();
                }
            } else if (this.fireKey || this.fireAlt) {
                this.animating = false;
                this.fireKey = false;
                this.fireAlt = false;
            }
                  
        } catch (Exception ex) {
            System.out.println("Error battle step");
        }
    }

}
