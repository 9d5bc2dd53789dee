/*
 * Drives the spaceport purchase screens through GameDriver. Each test starts a new profile in the
 * bar, writes money and stocks straight into the game's fields, walks to a section with goTo, then
 * presses keys and checks the budget, stock and tier fields afterwards. Refusals go through
 * refused, which SpaceportBarTest also calls for the military base. stopGame ends the canvas
 * thread after every test so the next test starts a fresh game.
 */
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
        // The money is written after the bar has loaded, so it replaces whatever the profile held.
        d.set("budget", money);
    }

    /** The refusal box is up with messages[index]; FIRE closes it. */
    static void refused(GameDriver d, int index) throws Exception {
        // As used in these tests, index 1 is the refusal for leaving too little for the trip's
        // fuel, 2 for money short, and 3 for a weapon already at its top level.
        assertTrue("a message box is shown", d.getBoolean("messageShown"));
        assertEquals(((String[]) d.get("messages"))[index], d.get("messageText"));
        d.action(Canvas.FIRE);
        assertFalse(d.getBoolean("messageShown"));
    }

    @Test
    public void repairDockSellsEachStockAtItsUnitPriceUpToItsCapacity() throws Exception {
        // Each stock starts just below its tier-0 capacity, so holding UP reaches the free room
        // quickly; energy, for example, has 200 - 180 = 20 free.
        toBarWith(500000);
        d.set("shipEnergy", 180);
        d.set("shieldEnergy", 80);
        d.set("shipFuel", 9800);
        goTo(d, 11);
        int[] unit = (int[]) d.get("unitPrices");
        String[] stocks = {"shipEnergy", "shieldEnergy", "shipFuel"};
        // Energy's cap of 200 is fixed here; shield and tank caps come from the tier-0 entries,
        // because a new profile owns no shop upgrades.
        int[] capacity = {200, ((int[][]) d.get("shieldCapacities"))[0][0], ((int[]) d.get("tankCapacities"))[0]};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                d.action(Canvas.RIGHT);
            }
            assertEquals(i, d.getInt("stockIndex"));
            int before = d.getInt(stocks[i]);
            int free = capacity[i] - before;
            // Holding UP stops at the free room; the single UP after it proves the amount does not
            // pass the capacity.
            holdUntil(d, Canvas.UP, () -> d.getInt("purchaseAmount") == free);
            d.action(Canvas.UP);
            assertEquals("the amount stops at the capacity", free, d.getInt("purchaseAmount"));
            // Only energy is lowered: amounts move in steps of 5, so energy ends below 200, which
            // is why only shield and fuel are checked against their capacities after the loop.
            if (i == 0) {
                d.action(Canvas.DOWN);
                int less = d.getInt("purchaseAmount");
                assertTrue("DOWN lowers the amount: " + less, less < free && less % 5 == 0);
            }
            int amount = d.getInt("purchaseAmount");
            int money = d.getInt("budget");
            d.action(Canvas.FIRE);
            // The charge is the amount times that stock's unit price, and the amount is reset to 0
            // afterwards.
            assertEquals(money - amount * unit[i], d.getInt("budget"));
            assertEquals(before + amount, d.getInt(stocks[i]));
            assertEquals(0, d.getInt("purchaseAmount"));
        }
        assertEquals(capacity[1], d.getInt("shieldEnergy"));
        assertEquals(capacity[2], d.getInt("shipFuel"));
        assertClean(d);
    }

    @Test
    public void purchasesAreRefusedWhenTheMoneyIsShortOrTheTripsFuelWouldBeUnpaid() throws Exception {
        // Empty tank: the cheapest trip's fuel (costLimit) costs costLimit * unitPrices[2] > 10000.
        toBarWith(10000);
        // With 40 shield and 10000 money, any shield purchase would leave less than the empty
        // tank's trip fuel costs, so it is refused with message 1 and neither money, shield nor
        // amount changes.
        d.set("shipFuel", 0);
        d.set("shieldEnergy", 40);
        goTo(d, 11);
        d.action(Canvas.RIGHT);
        d.action(Canvas.UP);
        int amount = d.getInt("purchaseAmount");
        assertTrue(amount > 0);
        d.action(Canvas.FIRE);
        refused(d, 1);
        assertEquals(10000, d.getInt("budget"));
        assertEquals(40, d.getInt("shieldEnergy"));
        assertEquals("a refused amount stays", amount, d.getInt("purchaseAmount"));

        // Fuel itself is not held back by the reserve.
        d.action(Canvas.RIGHT);
        // The tank was empty, so after the purchase the fuel equals exactly the amount bought.
        d.action(Canvas.UP);
        int fuel = d.getInt("purchaseAmount");
        d.action(Canvas.FIRE);
        assertEquals(fuel, d.getInt("shipFuel"));

        // UP never asks for more than the money pays, so here the money runs short only after
        // the amount is set.
        d.action(Canvas.UP);
        // The budget is emptied only after UP has set an amount, so FIRE now meets the money-short
        // refusal.
        d.set("budget", 0);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(fuel, d.getInt("shipFuel"));

        // Military base and shop, with 60000 and a full tank.
        d.set("budget", 60000);
        d.set("shipFuel", 10000);
        // RIGHT selects weapon 1; a level of -1 means the weapon is not owned.
        goTo(d, 12);
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(-1, ((byte[]) d.get("weaponLevels"))[1]);
        // With an empty tank the 50000 laser would leave 10000, less than the trip's fuel costs.
        d.set("shipFuel", 0);
        // LEFT goes back to weapon 0; with the tank emptied the refusal turns into message 1.
        d.action(Canvas.LEFT);
        d.action(Canvas.FIRE);
        refused(d, 1);
        assertEquals(-1, ((byte[]) d.get("weaponLevels"))[0]);
        assertEquals(60000, d.getInt("budget"));

        // The tank is refilled, so the shop's refusal can only be about the money.
        d.set("shipFuel", 10000);
        goTo(d, 13);
        d.action(Canvas.FIRE);
        refused(d, 2);
        assertEquals(0, d.getInt("engineTier"));
        assertEquals(60000, d.getInt("budget"));
        assertClean(d);
    }

    @Test
    public void shopTiersChangeRouteCostTankAndShieldCapacity() throws Exception {
        toBarWith(900000);
        // The tier-0 route cost, read before any upgrade, is the baseline for the comparison at
        // the end.
        int tier0Cost = d.getInt("costLimit");
        goTo(d, 13);
        int[] engine = (int[]) d.get("enginePrices");
        int[] tank = (int[]) d.get("tankPrices");
        int[] shield = ((int[][]) d.get("shieldPrices"))[0];
        // Two FIREs on the engine buy tiers 1 and 2, so the budget falls by both prices.
        d.action(Canvas.FIRE);
        d.action(Canvas.FIRE);
        assertEquals(2, d.getInt("engineTier"));
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        assertEquals(1, d.getInt("tankTier"));
        d.action(Canvas.RIGHT);
        d.action(Canvas.FIRE);
        assertEquals(1, d.getInt("shieldTier"));
        assertEquals(1, ((byte[]) d.get("shieldLevels"))[0]);
        assertEquals(900000 - engine[1] - engine[2] - tank[1] - shield[1], d.getInt("budget"));

        // The repair dock now fills shield and fuel to the new capacities.
        goTo(d, 11);
        d.action(Canvas.RIGHT);
        int shieldRoom = ((int[][]) d.get("shieldCapacities"))[0][1] - d.getInt("shieldEnergy");
        holdUntil(d, Canvas.UP, () -> d.getInt("purchaseAmount") == shieldRoom);
        d.action(Canvas.FIRE);
        assertEquals(((int[][]) d.get("shieldCapacities"))[0][1], d.getInt("shieldEnergy"));
        d.action(Canvas.RIGHT);
        // The fuel is set directly so the free room is measured against the tier-1 tank capacity.
        d.set("shipFuel", 12000);
        int tankRoom = ((int[]) d.get("tankCapacities"))[1] - 12000;
        holdUntil(d, Canvas.UP, () -> d.getInt("purchaseAmount") == tankRoom);
        d.action(Canvas.FIRE);
        assertEquals(((int[]) d.get("tankCapacities"))[1], d.getInt("shipFuel"));

        // The faster engine prices the same route lower (the profile had one offer).
        goTo(d, 10);
        // The profile's only offer is accepted, and its route is priced with the tier-2 engine.
        d.action(Canvas.FIRE);
        d.waitStage(7);
        int cost = d.getInt("legFuelCost");
        assertTrue(cost + " < " + tier0Cost, cost > 0 && cost < tier0Cost);
        assertClean(d);
    }
}
