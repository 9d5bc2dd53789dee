package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.SpaceMapRouteTest.saveProfile;
import static unnamed.SpaceMapRouteTest.takeTool;
import static unnamed.SpaceMapRouteTest.toMap;
import static unnamed.SpaceMapRouteTest.waitUntil;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Space map (stage 7) in flight: launch, encounters (stage 8), arrival, the end of the story. */
public class SpaceMapFlightTest {
    private GameDriver d;

    @After
    public void stopGame() {
        if (d != null) {
            d.canvas.stopThread();
        }
        GameCanvas.random = new Random(); // a fixed roll would hang the next start, which draws names until they differ
    }

    /** A new profile with the engine of tier 3 (twice the speed, a shorter wait), on the map. */
    private void toMapWithTheFastEngine() throws Exception {
        d = GameDriver.startWithProfile();
        saveProfile(d, 43, 0xC0);
        d.toBar();
        toMap(d);
    }

    @Test
    public void flyTheRoute() throws Exception {
        toMapWithTheFastEngine();
        takeTool(d, 2);
        d.action(Canvas.FIRE);
        takeTool(d, 1);
        assertEquals(3, d.getInt("pathPointCount"));

        // too little fuel for the route: the message shows and FIRE closes it
        int fuel = d.getInt("shipFuel");
        d.set("shipFuel", 100);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("messageShown"));
        assertTrue(((String) d.get("messageText")).contains("не хватает топлива"));
        assertFalse(d.getBoolean("shipFlying"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("messageShown"));

        d.set("shipFuel", fuel);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("shipFlying"));
        // the ship passes the waypoint and flies the second leg; fuel goes down
        waitUntil(() -> d.getInt("segmentEnd") == 2);
        int[] x = (int[]) d.get("pathX");
        assertTrue(d.getInt("mapShipX") >= x[1]);
        assertTrue(d.getInt("shipFuel") < fuel);
        assertEquals(7, d.stage());
        assertEquals("", d.faults());
    }

    @Test
    public void minimiseAndRestoreTheWindowInFlight() throws Exception {
        toMapWithTheFastEngine();
        d.action(Canvas.FIRE);
        int launch = d.getInt("mapShipX");
        waitUntil(() -> d.getInt("mapShipX") != launch);

        // minimised: the flight stands still
        MIDletAccess window = MIDletBridge.getMIDletAccess(d.midlet);
        window.pauseApp();
        Thread.sleep(200);
        int x = d.getInt("mapShipX");
        Thread.sleep(500);
        assertEquals(x, d.getInt("mapShipX"));

        // restored: the pause menu is up, and Продолжить flies on
        window.startApp();
        assertTrue(d.getBoolean("pauseMenuOpen"));
        assertEquals(0, d.getInt("menuCursor"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("pauseMenuOpen"));
        waitUntil(() -> d.getInt("mapShipX") != x);
        assertEquals("", d.faults());
    }

    @Test
    public void meetEnemies() throws Exception {
        // a saved profile on story trip 2, from city 1 to city 2: the route grazes a pirate zone
        d = GameDriver.startWithProfile();
        // story level 1, in city 1, offer to city 2, cities 0 and 1 visited
        saveProfile(d, 20, 1, 45, 1, 55, 2, 119, 2, 120, 3);
        SpaceMapRouteTest.Rolls rolls = toMap(d.toBar());
        rolls.queued.add(99);
        d.action(Canvas.FIRE);

        // pirates: both prices affordable; pay off takes money and the flight goes on
        d.waitStage(8);
        assertEquals(4, d.getInt("hitTypeMask"));
        assertTrue(d.getBoolean("bribeAvailable"));
        assertTrue(d.getBoolean("flyAroundAvailable"));
        int budget = d.getInt("budget");
        int bribe = d.getInt("bribeCost");
        d.press(GameDriver.LSK);
        assertEquals(1, d.getInt("encounterChoice"));
        rolls.queued.add(0); // the asteroid zone now also reached misses, the pirates hit again
        rolls.queued.add(99);
        d.press(GameDriver.RSK);
        d.waitStage(7);
        assertEquals(budget - bribe, d.getInt("budget"));
        assertTrue(d.getBoolean("shipFlying"));

        // pirates again: fly around takes fuel
        d.waitStage(8);
        assertEquals(4, d.getInt("hitTypeMask"));
        int fuel = d.getInt("shipFuel");
        int flyAroundCost = d.getInt("flyAroundCost");
        assertTrue(flyAroundCost > 0);
        d.press(GameDriver.LSK, 2);
        assertEquals(2, d.getInt("encounterChoice"));
        rolls.queued.add(99);
        d.press(GameDriver.RSK);
        d.waitStage(7);
        assertTrue(d.getInt("shipFuel") <= fuel - flyAroundCost);
        assertEquals(budget - bribe, d.getInt("budget"));

        // asteroids too thick to fly around and nobody to pay: LSK skips both, attack remains
        d.waitStage(8);
        assertEquals(1, d.getInt("hitTypeMask"));
        assertFalse(d.getBoolean("bribeAvailable"));
        assertFalse(d.getBoolean("flyAroundAvailable"));
        d.press(GameDriver.LSK);
        assertEquals(0, d.getInt("encounterChoice"));
        rolls.rest = -1; // the battle set-up draws until it gets a non-zero number
        d.press(GameDriver.RSK);
        d.waitStage(9);
        assertEquals("", d.faults());
    }

    @Test
    public void finishTheDelivery() throws Exception {
        toMapWithTheFastEngine();
        int budget = d.getInt("budget");
        int reward = ((int[]) d.get("moveRewards"))[0];
        d.action(Canvas.FIRE);
        // arrival, then the end-of-trip bookkeeping: story level up, new offers, profile saved
        waitUntil(() -> d.getInt("storyLevel") == 1 && !d.getBoolean("tripEndPending"));
        assertTrue(d.getBoolean("stopScreenShown"));
        assertEquals(budget + reward, d.getInt("budget"));
        assertEquals(1, d.getInt("currentCity"));
        assertEquals(2, d.getInt("offerCount"));
        assertEquals(2, ((int[][]) d.get("moveCities"))[0][1]);
        byte[] saved = GameCanvas.recordStore.readRecord(d.getInt("saveSlot") + 1);
        assertEquals(1, saved[20]);
        assertEquals(budget + reward, (saved[29] & 0xFF) | (saved[30] & 0xFF) << 8 | (saved[31] & 0xFF) << 16);
        d.press('5');
        d.waitStage(10);
        assertEquals("", d.faults());
    }

    @Test
    public void finishTheStory() throws Exception {
        toMapWithTheFastEngine();
        d.set("storyLevel", 14); // the last story trip
        d.action(Canvas.FIRE);
        waitUntil(() -> d.getBoolean("gameComplete") && !d.getBoolean("tripEndPending"));
        assertEquals(15, d.getInt("storyLevel"));
        d.press('5');
        d.waitStage(5);
        d.waitLoaded();
        d.action(Canvas.FIRE);
        d.waitStage(10);
        assertEquals("", d.faults());
    }
}
