package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.SpaceportBarTest.assertClean;
import static unnamed.SpaceportBarTest.goTo;
import static unnamed.SpaceportBarTest.holdUntil;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Spaceport purchases: repair dock (11), shop (13), and the refusals (11, 12, 13). */
public class SpaceportShopsTest {
    private GameDriver d;

    @After
    public void stopGame() {
        if (d != null) {
            d.canvas.stopThread();
        }
    }

    /** A new profile in the bar with the given money. */
    private void toBarWith(int money) throws Exception {
        d = GameDriver.startWithProfile();
        d.toBar();
        d.set("budget", money);
    }

    /** The refusal box is up with messages[index]; FIRE closes it. */
    static void refused(GameDriver d, int index) throws Exception {
        assertTrue("a message box is shown", d.getBoolean("animating"));
        assertEquals(((String[]) d.get("messages"))[index], d.get("messageText"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("animating"));
    }

    @Test
    public void repairDockSellsEachStockAtItsUnitPriceUpToItsCapacity() throws Exception {
        toBarWith(500000);
        d.set("shipEnergy", 180);
        d.set("shieldEnergy", 80);
        d.set("coins", 9800);
        goTo(d, 11);
        int[] unit = (int[]) d.get("bonusTable");
        String[] stocks = {"shipEnergy", "shieldEnergy", "coins"};
        int[] capacity = {200, ((int[][]) d.get("routeTable"))[0][0], ((int[]) d.get("frameDelays"))[0]};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                d.action(Canvas.RIGHT);
            }
            assertEquals(i, d.getInt("bulletMax"));
            int before = d.getInt(stocks[i]);
            int free = capacity[i] - before;
            holdUntil(d, Canvas.UP, () -> d.getInt("boostLevel") == free);
            d.action(Canvas.UP);
            assertEquals("the amount stops at the capacity", free, d.getInt("boostLevel"));
            if (i == 0) {
                d.action(Canvas.DOWN);
                int less = d.getInt("boostLevel");
                assertTrue("DOWN lowers the amount: " + less, less < free && less % 5 == 0);
            }
            int amount = d.getInt("boostLevel");
            int money = d.getInt("budget");
            d.action(Canvas.FIRE);
            assertEquals(money - amount * unit[i], d.getInt("budget"));
            assertEquals(before + amount, d.getInt(stocks[i]));
            assertEquals(0, d.getInt("boostLevel"));
        }
        assertEquals(capacity[1], d.getInt("shieldEnergy"));
        assertEquals(capacity[2], d.getInt("coins"));
        assertClean(d);
    }

    @Test
    public void purchasesAreRefusedWhenTheMoneyIsShortOrTheTripsFuelWouldBeUnpaid() throws Exception {
        // Empty tank: the cheapest trip's fuel (costLimit) costs costLimit * bonusTable[2] > 10000.
        toBarWith(10000);
        d.set("coins", 0);
        d.set("shieldEnergy", 40);
        goTo(d, 11);
        d.action(Canvas.RIGHT);
        d.action(Canvas.UP);
        int amount = d.getInt("boostLevel");
        assertTrue(amount > 0);
        d.action(Canvas.FIRE);
        refused(d, 1);
        assertEquals(10000, d.getInt("budget"));
        assertEquals(40, d.getInt("shieldEnergy"));
        assertEquals("a refused amount stays", amount, d.getInt("boostLevel"));

        // Fuel itself is not held back by the reserve.
        d.action(Canvas.RIGHT);
        d.action(Canvas.UP);
        int fuel = d.getInt("boostLevel");
        d.action(Canvas.FIRE);
        assertEquals(fuel, d.getInt("coins"));

        // UP never asks for more than the money pays, so here the money runs short only after
        // the amount is set.
        d.action(Canvas.UP);
        d.set("budget", 0);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(fuel, d.getInt("coins"));

        // Military base and shop, with 60000 and a full tank.
        d.set("budget", 60000);
        d.set("coins", 10000);
        goTo(d, 12);
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(-1, ((byte[]) d.get("weaponLevels"))[1]);
        // With an empty tank the 50000 laser would leave 10000, less than the trip's fuel costs.
        d.set("coins", 0);
        d.action(Canvas.LEFT);
        d.action(Canvas.FIRE);
        refused(d, 1);
        assertEquals(-1, ((byte[]) d.get("weaponLevels"))[0]);
        assertEquals(60000, d.getInt("budget"));

        d.set("coins", 10000);
        goTo(d, 13);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(0, d.getInt("cargoMode"));
        assertEquals(60000, d.getInt("budget"));
        assertClean(d);
    }

    @Test
    public void shopTiersChangeRouteCostTankAndShieldCapacity() throws Exception {
        toBarWith(900000);
        int tier0Cost = d.getInt("costLimit");
        goTo(d, 13);
        int[] engine = (int[]) d.get("bombPrices");
        int[] tank = (int[]) d.get("barValues");
        int[] shield = ((int[][]) d.get("armorPrices"))[0];
        d.action(Canvas.FIRE);
        d.action(Canvas.FIRE);
        assertEquals(2, d.getInt("cargoMode"));
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        assertEquals(1, d.getInt("barLevel"));
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        assertEquals(1, d.getInt("bombTier"));
        assertEquals(1, ((byte[]) d.get("fuelLevels"))[0]);
        assertEquals(900000 - engine[1] - engine[2] - tank[1] - shield[1], d.getInt("budget"));

        // The repair dock now fills shield and fuel to the new capacities.
        goTo(d, 11);
        d.action(Canvas.RIGHT);
        int shieldRoom = ((int[][]) d.get("routeTable"))[0][1] - d.getInt("shieldEnergy");
        holdUntil(d, Canvas.UP, () -> d.getInt("boostLevel") == shieldRoom);
        d.action(Canvas.FIRE);
        assertEquals(((int[][]) d.get("routeTable"))[0][1], d.getInt("shieldEnergy"));
        d.action(Canvas.RIGHT);
        d.set("coins", 12000);
        int tankRoom = ((int[]) d.get("frameDelays"))[1] - 12000;
        holdUntil(d, Canvas.UP, () -> d.getInt("boostLevel") == tankRoom);
        d.action(Canvas.FIRE);
        assertEquals(((int[]) d.get("frameDelays"))[1], d.getInt("coins"));

        // The faster engine prices the same route lower (the profile had one offer).
        goTo(d, 10);
        d.action(Canvas.FIRE);
        d.waitStage(7);
        int cost = d.getInt("legFuelCost");
        assertTrue(cost + " < " + tier0Cost, cost > 0 && cost < tier0Cost);
        assertClean(d);
    }
}
