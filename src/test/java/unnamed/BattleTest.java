package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Battle (stage 9) as a player meets it from an encounter: fight, win, lose, pause. */
public class BattleTest {
    GameDriver d;

    @After
    public void stopGame() {
        if (d != null) {
            d.canvas.stopThread();
        }
    }

    /** New profile → bar → accept the offer → map (start tool) → launch → encounter (stage 8). */
    void toEncounter() throws Exception {
        d = GameDriver.startWithProfile().toBar();
        flyToEncounter();
    }

    /** From the bar: accept the offer, launch with the start tool, fly until an encounter. */
    void flyToEncounter() throws Exception {
        d.action(Canvas.FIRE);
        ready(7);
        assertEquals("start tool active", 1, d.getInt("mapTool"));
        d.action(Canvas.FIRE);
        ready(8);
    }

    /** The screen is up: stage s, its loading plate off, two frames run. */
    void ready(int s) throws InterruptedException {
        d.waitStage(s);
        while (d.getBoolean("showOverlay")) {
            Thread.sleep(10);
        }
        Thread.sleep(150);
    }

    /** On the encounter screen: "атаковать" (the first choice) with RSK. */
    void attack(long seed) throws Exception {
        assertEquals(0, d.getInt("encounterChoice"));
        GameCanvas.random = new Random(seed);
        d.press(GameDriver.RSK);
        ready(9);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(d.midlet).getDisplayAccess();
    }

    interface Cond {
        boolean met();
    }

    /** Holds a key down until cond is met (at most ms), then lets it go. */
    boolean hold(int keyCode, Cond cond, long ms) throws InterruptedException {
        display().keyPressed(keyCode);
        try {
            long end = System.currentTimeMillis() + ms;
            while (!cond.met()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(2);
            }
            return true;
        } finally {
            display().keyReleased(keyCode);
        }
    }

    Lander[] actors() {
        return (Lander[]) d.get("actors");
    }

    /** Moves the ship left or right until it is under x; stops at once when the ship explodes. */
    void steerTo(final int x) throws InterruptedException {
        int dx = x - d.getInt("playerShipX");
        if (Math.abs(dx) <= 700 || d.getBoolean("shipExploding")) {
            return;
        }
        final int sign = Integer.signum(dx);
        hold(d.canvas.getKeyCode(sign < 0 ? Canvas.LEFT : Canvas.RIGHT), new Cond() {
            public boolean met() {
                return (x - d.getInt("playerShipX")) * sign <= 700 || d.getBoolean("shipExploding");
            }
        }, 1500);
    }

    /** The active actor above the ship nearest to it, preferring shooters (shot damage > 0). */
    Lander target(boolean shooter) {
        Lander best = null;
        int shipY = d.getInt("playerShipY");
        for (Lander a : actors()) {
            if (a.active && a.posY < shipY && (!shooter || a.shotDamage > 0) && (best == null || a.posY > best.posY)) {
                best = a;
            }
        }
        return best;
    }

    /** From start-up into a battle until an enemy comes above the ship; the right soft key pauses it. */
    Lander pauseWhenAnEnemyComes() throws Exception {
        toEncounter();
        attack(1);
        long end = System.currentTimeMillis() + 10000;
        while (target(false) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Lander t = target(false);
        assertTrue("an enemy came", t != null);
        d.press(GameDriver.RSK);
        return t;
    }

    int[] render() throws Exception {
        Image img = Image.createImage(176, 220);
        java.lang.reflect.Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(d.canvas, img.getGraphics());
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int count(int[] rgb, int row, int colour) {
        int n = 0;
        for (int x = 0; x < 176; x++) {
            if ((rgb[row * 176 + x] & 0xffffff) == colour) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void fightMovesFiresSwitchesWeaponsAndTradesHits() throws Exception {
        toEncounter();
        // The encounter met all three factions; the profile owns weapons 0 and 2, 0 in use.
        int[] caps = (int[]) d.get("groupEnemyCaps");
        int[] tiers = (int[]) d.get("groupTopTypes");
        caps[0] = 2; caps[1] = 2; caps[2] = 2;
        tiers[0] = 1; tiers[1] = 5; tiers[2] = 10;
        d.set("hitTypeMask", 7);
        byte[] levels = (byte[]) d.get("weaponLevels");
        levels[0] = 0;
        levels[2] = 0;
        d.set("currentWeapon", (byte) 0);
        attack(7);

        // Fires by itself; arrows and digits move the ship, clamped to the play area.
        assertTrue(d.getInt("bulletCount") > 0);
        int x = d.getInt("playerShipX");
        d.action(Canvas.RIGHT);
        assertTrue(d.getInt("playerShipX") > x);
        int y = d.getInt("playerShipY");
        d.press('2');
        assertTrue(d.getInt("playerShipY") < y);
        final int w = d.getInt("playerShipWidth"), h = d.getInt("playerShipHeight"), bottom = d.getInt("screenBottom");
        assertTrue("ship stops at the bottom left corner", hold('7', new Cond() {
            public boolean met() {
                return d.getInt("playerShipX") == w / 2 && d.getInt("playerShipY") == bottom - h / 2;
            }
        }, 5000));

        // The left soft key switches to the next weapon owned, and back.
        d.press(GameDriver.LSK);
        assertEquals(2, d.getInt("currentWeapon"));
        d.press(GameDriver.LSK);
        assertEquals(0, d.getInt("currentWeapon"));

        // Enemies of the three factions come, move, shoot; the ship's shots kill them.
        int kinds = 0;
        boolean moved = false, shot = false, killed = false, shieldHit = false, shipHit = false;
        int[] lastY = new int[30];
        long end = System.currentTimeMillis() + 20000;
        while (!(kinds == 7 && moved && shot && killed && shieldHit && shipHit) && System.currentTimeMillis() < end) {
            int shield = d.getInt("shieldEnergy"), ship = d.getInt("shipEnergy"), lives = d.getInt("livesLeft");
            Lander[] as = actors();
            for (int i = 0; i < as.length; i++) {
                Lander a = as[i];
                if (a.active) {
                    int band = a.actorType <= 1 ? 0 : a.actorType <= 6 ? 1 : 2;
                    assertEquals("type " + a.actorType + " of faction " + a.faction, band, a.faction);
                    kinds |= 1 << a.faction;
                    moved |= lastY[i] > 0 && a.posY > lastY[i];
                    lastY[i] = a.posY;
                }
            }
            int[] damage = (int[]) d.get("effectDamage");
            for (int i = 0; i < d.getInt("effectCount"); i++) {
                shot |= damage[i] > 0;
            }
            killed |= d.getInt("enemyExplosionCount") + d.getInt("enemyExplosionTypeCount") > 0;
            Lander t = target(!shieldHit || !shipHit);
            if (t == null) {
                t = target(false);
            }
            if (t != null) {
                steerTo(t.posX);
            }
            Thread.sleep(10);
            if (d.getInt("livesLeft") == lives) {
                shieldHit |= d.getInt("shieldEnergy") < shield;
                shipHit |= d.getInt("shipEnergy") < ship;
            }
        }
        assertEquals("factions seen", 7, kinds);
        assertTrue("moved " + moved + " shot " + shot + " killed " + killed + " shield " + shieldHit + " ship " + shipHit,
                moved && shot && killed && shieldHit && shipHit);

        // HUD: ship energy (blue) of 200 and shield (red) of its capacity as bars two gauges wide,
        // and one pip per weapon up to the next one (weapon 2: three pips).
        int bar = ((Image[]) d.get("gaugeImages"))[1].getWidth() * 2;
        int cap = ((int[][]) d.get("shieldCapacities"))[0][((byte[]) d.get("shieldLevels"))[0]];
        d.press(GameDriver.RSK); // the pause holds the values still while the screen is drawn
        int[] screen = render();
        assertEquals(d.getInt("shipEnergy") * bar / 200, count(screen, 6, 0x0000ff));
        assertEquals(d.getInt("shieldEnergy") * bar / cap, count(screen, 6, 0xff0000));
        int pipRow = 220 - ((Image[]) d.get("weaponIndicatorImages"))[0].getHeight() + 2;
        assertEquals(d.getInt("nextWeapon") + 1, count(screen, pipRow, 0x916af3));
        assertEquals("", d.faults());
    }

    @Test
    public void winningFliesOutAndTheFlightGoesOn() throws Exception {
        toEncounter();
        d.set("hitDistance", 20); // a short brush with the zone: a short battle
        attack(4);
        int seen = 0;
        long end = System.currentTimeMillis() + 20000;
        while (!d.getBoolean("levelEnded") && System.currentTimeMillis() < end) {
            seen = Math.max(seen, d.getInt("actorCount"));
            Lander t = target(false);
            if (t != null) {
                steerTo(t.posX);
            }
            Thread.sleep(10);
        }
        assertTrue("enemies came", seen > 0);
        assertTrue("all enemies gone", d.getBoolean("levelEnded"));
        assertTrue(d.getInt("livesLeft") >= 0);
        assertEquals(0, d.getInt("actorCount"));
        int top = d.getInt("playerShipY");
        end = System.currentTimeMillis() + 10000;
        while (d.stage() == 9 && System.currentTimeMillis() < end) {
            top = Math.min(top, d.getInt("playerShipY"));
            Thread.sleep(5);
        }
        assertTrue("the ship flew out over the top", top < d.getInt("screenTop"));
        ready(7);
        assertTrue("the flight goes on", d.getBoolean("shipFlying"));
        int mapX = d.getInt("mapShipX");
        Thread.sleep(300);
        assertTrue(d.getInt("mapShipX") != mapX || d.stage() == 8);
        assertEquals("", d.faults());
    }

    @Test
    public void losingTheLastLifeFailsTheMissionAndAKeyRestartsAtTheBar() throws Exception {
        toEncounter();
        // Imperial ships join the encounter; the last life with its ship energy nearly spent.
        ((int[]) d.get("groupEnemyCaps"))[1] = 2;
        ((int[]) d.get("groupTopTypes"))[1] = 3;
        d.set("livesLeft", (byte) 0);
        d.set("shipEnergy", 1);
        d.set("shieldEnergy", 0);
        attack(5);
        long end = System.currentTimeMillis() + 20000;
        while (!d.getBoolean("shipExploding") && System.currentTimeMillis() < end) {
            Lander t = target(true); // under an enemy gun
            if (t != null) {
                steerTo(t.posX);
            }
            Thread.sleep(10);
        }
        end = System.currentTimeMillis() + 5000;
        while (!d.getBoolean("levelEnded") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // "Миссия не выполнена" stays up until a key is pressed.
        assertEquals(9, d.stage());
        assertTrue(d.getInt("livesLeft") < 0);
        assertTrue(d.getBoolean("levelEnded"));
        d.press('5');
        ready(10);
        assertEquals(200, d.getInt("shipEnergy"));
        assertEquals(((int[][]) d.get("shieldCapacities"))[0][((byte[]) d.get("shieldLevels"))[0]], d.getInt("shieldEnergy"));
        assertEquals(((int[]) d.get("tankCapacities"))[d.getInt("tankTier")], d.getInt("shipFuel"));
        assertEquals(0, d.getInt("budget"));
        assertEquals(5, d.getInt("livesLeft"));
        assertEquals("", d.faults());
    }

    @Test
    public void pauseContinuesTogglesSoundReturnsToPortAndLeavesToProfiles() throws Exception {
        toEncounter();
        attack(1);
        // Right soft key: the menu opens on "Продолжить" and the battle stands still.
        d.press(GameDriver.RSK);
        assertTrue(d.getBoolean("pauseMenuOpen"));
        assertEquals(0, d.getInt("menuCursor"));
        int frames = d.getInt("spawnFrameCount");
        Thread.sleep(200);
        assertEquals(frames, d.getInt("spawnFrameCount"));
        d.action(Canvas.FIRE);
        assertTrue(!d.getBoolean("pauseMenuOpen"));
        assertTrue("the battle goes on", d.getInt("spawnFrameCount") > frames);

        // "Звук": sound off, kept in record 6, back in the battle.
        int sound = d.getInt("soundOn");
        d.press(GameDriver.RSK);
        d.action(Canvas.DOWN);
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        assertEquals(1 - sound, d.getInt("soundOn"));
        assertEquals(1 - sound, GameCanvas.recordStore.readRecord(6)[0]);
        assertTrue(!d.getBoolean("pauseMenuOpen"));

        // "Вернуться": the Yes/No dialog; No goes back to the battle, Yes to the port.
        d.press(GameDriver.RSK);
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("dialogOpen"));
        d.press(GameDriver.RSK);
        assertTrue(!d.getBoolean("pauseMenuOpen") && !d.getBoolean("dialogOpen"));
        assertEquals(9, d.stage());
        d.press(GameDriver.RSK);
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        d.press(GameDriver.LSK);
        ready(10);
        assertEquals(0, d.getInt("legsLeft"));

        // Another trip, another encounter: "Покинуть" leaves for the profile screen.
        flyToEncounter();
        attack(1);
        d.press(GameDriver.RSK);
        d.press('8', 3);
        d.press('5');
        ready(6);
        assertEquals(1, d.getInt("profileCount"));
        assertEquals("", d.faults());
    }

    @Test
    public void aShotDealsItsOwnDamageWhileAnotherShotFlies() throws Exception {
        Lander t = pauseWhenAnEnemyComes();
        // A shot of 7 on the enemy, and a shot of 400000 flying far to its side.
        t.hitPoints = 500000;
        int[] x = (int[]) d.get("bulletX"), y = (int[]) d.get("bulletY"), dx = (int[]) d.get("dxs"), dy = (int[]) d.get("dys");
        int[] w = (int[]) d.get("bulletWidths"), h = (int[]) d.get("heights"), damage = (int[]) d.get("bulletDamage");
        for (int i = 0; i < 2; i++) {
            x[i] = i == 0 ? t.posX : t.posX < 10000 ? 19000 : 1000;
            y[i] = t.posY;
            dx[i] = 0;
            dy[i] = -1000;
            w[i] = h[i] = 500;
            damage[i] = i == 0 ? 7 : 400000;
        }
        d.set("bulletCount", 2);
        d.action(Canvas.FIRE); // "Продолжить"
        assertTrue("the enemy took the first shot's damage, not the second's: " + t.hitPoints,
                t.hitPoints < 500000 && t.hitPoints > 400000);
        assertEquals("", d.faults());
    }

    @Test
    public void whenTheFirstSquadIsDoneTheSecondMovesDownAndAllItsMembersCome() throws Exception {
        Lander t = pauseWhenAnEnemyComes();
        // In the pause the battle stands still: no more enemies of their own, and two squads
        // pending, of 1 and 3 members that stay put at the top, away from the ship's guns.
        int[] caps = (int[]) d.get("groupEnemyCaps");
        caps[0] = caps[1] = caps[2] = 0;
        Lander[] leaders = (Lander[]) d.get("groupLeaders");
        Method copy = GameCanvas.class.getDeclaredMethod("copyActor", Lander.class, Lander.class);
        copy.setAccessible(true);
        for (int g = 0; g < 2; g++) {
            copy.invoke(null, t, leaders[g]);
            leaders[g].eventCount = g + 1; // marks the members of squad g
            leaders[g].mode = 1;
            leaders[g].velocityX = leaders[g].velocityY = 0;
            leaders[g].posX = d.getInt("playerShipX") > 10000 ? 1000 : 19000;
            leaders[g].posY = d.getInt("screenTop");
            leaders[g].hitPoints = 1000000;
        }
        ((int[]) d.get("groupCounts"))[0] = 1;
        ((int[]) d.get("groupCounts"))[1] = 3;
        ((int[]) d.get("groupTimers"))[0] = 0;
        ((int[]) d.get("groupTimers"))[1] = 2;
        ((int[]) d.get("groupIntervals"))[0] = ((int[]) d.get("groupIntervals"))[1] = 2;
        d.set("enemyGroupCount", 2);
        d.action(Canvas.FIRE); // "Продолжить"
        long end = System.currentTimeMillis() + 5000;
        while (d.getInt("enemyGroupCount") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, d.getInt("enemyGroupCount"));
        int[] members = new int[3];
        for (Lander a : actors()) {
            if (a.active && a.eventCount > 0) {
                members[a.eventCount]++;
            }
        }
        assertEquals("members of squads 0 and 1", "1 3", members[1] + " " + members[2]);
        assertEquals("", d.faults());
    }
}
