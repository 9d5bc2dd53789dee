package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Space map (stage 7): the route tools, the pause menu in flight, back to the port; helpers for both map tests. */
public class SpaceMapRouteTest {
    private GameDriver d;

    @After
    public void stopGame() {
        if (d != null) {
            d.canvas.stopThread();
        }
        GameCanvas.random = new Random(); // a fixed roll would hang the next start, which draws names until they differ
    }

    /**
     * Stands in for GameCanvas.random: the queued rolls first, then rest (or real random numbers
     * when rest is below 0). A roll of 99 always hits in an enemy zone, 0 never does.
     */
    static final class Rolls extends Random {
        final Queue<Integer> queued = new ConcurrentLinkedQueue<Integer>();
        volatile int rest;

        @Override
        public int nextInt() {
            Integer v = queued.poll();
            return v != null ? v : rest >= 0 ? rest : super.nextInt();
        }
    }

    /** Rewrites bytes (offset, value pairs) of the new profile's saved record before FIRE loads it. */
    static void saveProfile(GameDriver d, int... offsetValue) {
        int slot = d.getInt("saveSlot");
        byte[] record = ((byte[][]) d.get("profileRecords"))[slot];
        for (int i = 0; i < offsetValue.length; i += 2) {
            record[offsetValue[i]] = (byte) offsetValue[i + 1];
        }
        GameCanvas.recordStore.writeRecord(slot + 1, record);
    }

    /** FIRE in the bar accepts the shown offer and opens the map; encounters are switched off. */
    static Rolls toMap(GameDriver d) throws Exception {
        d.action(Canvas.FIRE);
        d.waitStage(7);
        d.waitLoaded();
        Rolls rolls = new Rolls();
        GameCanvas.random = rolls;
        return rolls;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 20 s");
            }
            Thread.sleep(20);
        }
    }

    /** LSK until the strip shows the tool, RSK takes it. */
    static void takeTool(GameDriver d, int tool) throws Exception {
        while (d.getInt("pendingTool") != tool) {
            d.press(GameDriver.LSK);
        }
        d.press(GameDriver.RSK);
    }

    @Test
    public void planTheRoute() throws Exception {
        d = GameDriver.startWithProfile().toBar();
        toMap(d);
        assertEquals(1, d.getInt("mapTool"));
        assertEquals(2, d.getInt("pathPointCount"));
        int cost = d.getInt("legFuelCost");
        assertTrue(cost > 0);
        assertEquals(cost, d.getInt("tripFuelLeft"));

        // tool 1 "старт": the arrows scroll the map
        int cameraX = d.getInt("cameraX");
        d.action(Canvas.RIGHT);
        assertTrue(d.getInt("cameraX") > cameraX);

        // tool 2 "добавить": FIRE puts a waypoint halfway along the selected leg
        takeTool(d, 2);
        assertEquals(2, d.getInt("mapTool"));
        d.action(Canvas.FIRE);
        assertEquals(3, d.getInt("pathPointCount"));
        int[] x = (int[]) d.get("pathX");
        assertEquals((x[0] + x[2]) / 2, x[1]);

        // tool 3 "изменить": select the waypoint, pick it up, move it, drop it; the cost follows
        takeTool(d, 3);
        assertEquals(3, d.getInt("mapTool"));
        d.action(Canvas.DOWN);
        assertEquals(1, d.getInt("selectedPathPoint"));
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("pointGrabbed"));
        int y = ((int[]) d.get("pathY"))[1];
        d.press('8', 3);
        assertTrue(((int[]) d.get("pathY"))[1] > y);
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("pointGrabbed"));
        int bent = d.getInt("legFuelCost");
        assertTrue(bent > cost);
        assertEquals(bent, d.getInt("tripFuelLeft"));

        // tool 4 "удалить": the waypoint goes and the cost is back to the straight route
        takeTool(d, 4);
        assertEquals(4, d.getInt("mapTool"));
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        assertEquals(2, d.getInt("pathPointCount"));
        assertEquals(cost, d.getInt("legFuelCost"));
        assertEquals(cost, d.getInt("tripFuelLeft"));
        assertEquals(7, d.stage());

        // A waypoint moved onto the start adds no cost, and the flight passes it
        takeTool(d, 2);
        d.action(Canvas.FIRE);
        takeTool(d, 3);
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        d.action(Canvas.UP);
        x[1] = x[0]; // where the held arrows would bring it
        ((int[]) d.get("pathY"))[1] = ((int[]) d.get("pathY"))[0];
        d.action(Canvas.FIRE);
        assertEquals("", d.faults());
        assertEquals(cost, d.getInt("legFuelCost"));
        takeTool(d, 1);
        d.action(Canvas.FIRE);
        waitUntil(() -> d.getInt("segmentEnd") == 2 || !d.faults().isEmpty());
        assertEquals("", d.faults());
    }

    @Test
    public void pauseMenuInFlight() throws Exception {
        d = GameDriver.startWithProfile().toBar();
        toMap(d);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("shipFlying"));

        // Продолжить
        d.press(GameDriver.RSK);
        assertTrue(d.getBoolean("pauseMenuOpen"));
        assertEquals(0, d.getInt("menuCursor"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("pauseMenuOpen"));
        assertTrue(d.getBoolean("shipFlying"));

        // Звук: toggled and written to record 6
        byte sound = ((Number) d.get("soundOn")).byteValue();
        d.press(GameDriver.RSK);
        d.press('8', 2);
        d.action(Canvas.FIRE);
        assertNotEquals(sound, ((Number) d.get("soundOn")).byteValue());
        assertArrayEquals(new byte[] {(byte) (1 - sound)}, GameCanvas.recordStore.readRecord(6));

        // Вернуться: refused while no trip can be afforded; otherwise Yes/No, and Нет flies on
        d.press(GameDriver.RSK);
        d.action(Canvas.DOWN);
        int fuel = d.getInt("shipFuel");
        int budget = d.getInt("budget");
        d.set("shipFuel", 0);
        d.set("budget", 0);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("messageShown"));
        assertFalse(d.getBoolean("dialogOpen"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("messageShown"));
        d.set("shipFuel", fuel);
        d.set("budget", budget);
        d.action(Canvas.FIRE);
        assertTrue(d.getBoolean("dialogOpen"));
        d.press(GameDriver.RSK);
        assertFalse(d.getBoolean("pauseMenuOpen"));
        assertTrue(d.getBoolean("shipFlying"));
        assertEquals(7, d.stage());

        // Вернуться + Да: the trip is dropped and the bar opens
        d.press(GameDriver.RSK);
        d.action(Canvas.DOWN);
        d.action(Canvas.FIRE);
        d.press(GameDriver.LSK);
        d.waitStage(10);
        d.waitLoaded();
        assertEquals(0, d.getInt("legsLeft"));
        assertNull(d.get("enemyBounds"));

        // Покинуть: from a new flight to the profile screen
        toMap(d);
        d.action(Canvas.FIRE);
        d.press(GameDriver.RSK);
        d.press('8', 3);
        d.action(Canvas.FIRE);
        d.waitStage(6);
        d.waitLoaded();
        assertNull(d.get("enemyBounds"));
        assertEquals("", d.faults());
    }

    @Test
    public void backToThePortWithoutFlying() throws Exception {
        d = GameDriver.startWithProfile().toBar();
        toMap(d);
        takeTool(d, 5);
        d.waitStage(10);
        d.waitLoaded();
        assertNull(d.get("enemyBounds"));
        assertEquals(1, d.getInt("mapTool"));
        assertEquals("", d.faults());
    }
}
