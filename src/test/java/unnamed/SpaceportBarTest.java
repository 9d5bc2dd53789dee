package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Spaceport (stages 10-14): the bar's job offers, moving between sections, the info centre, and
 * (to keep both classes short) the military base; SpaceportShopsTest has the other purchases.
 */
public class SpaceportBarTest {
    private GameDriver d;

    @After
    public void stopGame() {
        if (d != null) {
            d.canvas.stopThread();
        }
    }

    /** No load or loop fault, and no spaceport screen failed to paint. */
    static void assertClean(GameDriver d) {
        assertEquals("", d.faults());
        String console = d.console.toString();
        assertFalse(console, console.contains("Paint error") || console.contains("Error paint"));
    }

    /** LSK until the bottom label names the section (10..15), then RSK to go there. */
    static void goTo(GameDriver d, int section) throws Exception {
        while (d.getInt("menuIndex") != section) {
            d.press(GameDriver.LSK);
        }
        d.press(GameDriver.RSK);
        d.waitStage(section == 15 ? 6 : section);
        d.waitLoaded();
    }

    /** Holds a key down until the condition holds (state is polled), then releases it. */
    static void holdUntil(GameDriver d, int gameAction, java.util.function.BooleanSupplier done) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(d.midlet).getDisplayAccess();
        int code = d.canvas.getKeyCode(gameAction);
        display.keyPressed(code);
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("key held 10 s, condition not reached");
                }
                Thread.sleep(20);
            }
        } finally {
            display.keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Waits until the screen has laid out its text again (initialized set by the painter). */
    static void relayout(GameDriver d) throws Exception {
        d.set("initialized", false);
        while (!d.getBoolean("initialized")) {
            Thread.sleep(20);
        }
    }

    static String longText() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            b.append("строка текста ").append(i).append(". ");
        }
        return b.toString();
    }

    private static void putInt(byte[] record, int at, int value) {
        for (int i = 0; i < 4; i++) {
            record[at + i] = (byte) (value >> 8 * i);
        }
    }

    /** Scrolls down to the end and back up one step; the offset stays within the text. */
    private static void scrollsWithinTheText(GameDriver d) throws Exception {
        int last = d.getInt("totalRows") - d.getInt("visibleRows");
        assertTrue("text longer than the panel", last > 0);
        assertEquals(0, d.getInt("scrollOffset"));
        holdUntil(d, Canvas.DOWN, () -> d.getInt("scrollOffset") == last);
        d.action(Canvas.DOWN);
        assertEquals(last, d.getInt("scrollOffset"));
        d.action(Canvas.UP);
        int up = d.getInt("scrollOffset");
        assertTrue("UP scrolls back: " + up, up < last && up >= 0);
    }

    @Test
    public void barOffersAreChosenScrolledAndAcceptedIntoTheMapRoute() throws Exception {
        d = GameDriver.startWithProfile();
        // The saved profile (record 1 as the game holds it) gets two more offers, as a finished
        // trip leaves them: offerCount 3, three 2-point routes; offer 1 to city 2 (kind 3, object 5,
        // client 4, reward 30000), offer 2 to city 3 (kind 1, object 7, client 5, reward 40000).
        byte[] record = ((byte[][]) d.get("profileRecords"))[0];
        record[50] = (byte) (3 | 2 << 2 | 2 << 4 | 2 << 6);
        putInt(record, 67, 2);
        putInt(record, 91, 3);
        putInt(record, 110, 30000);
        record[100] = 5;
        record[103] = 4;
        putInt(record, 79, 3);
        putInt(record, 95, 1);
        putInt(record, 114, 40000);
        record[101] = 7;
        record[104] = 5;
        d.toBar();
        assertEquals(3, d.getInt("offerCount"));
        assertEquals(0, d.getInt("selectedOffer"));

        d.action(Canvas.RIGHT);
        d.action(Canvas.RIGHT);
        d.action(Canvas.RIGHT);
        assertEquals("RIGHT stops at the last offer", 2, d.getInt("selectedOffer"));
        d.action(Canvas.LEFT);
        assertEquals(1, d.getInt("selectedOffer"));
        // Shown: offer 1's text (its city put in), client picture 4, reward 30000.
        String[][] cityInfo = (String[][]) d.get("cityInfo");
        String text = ((Object[]) d.get("moveLabels"))[1].toString();
        assertTrue(text, text.contains(cityInfo[2][2]) && !text.contains("%"));
        assertEquals(4, ((byte[]) d.get("moveClientIcons"))[1]);
        assertEquals(30000, ((int[]) d.get("moveRewards"))[1]);
        // The reward is drawn with the spaceport's digit images: no two digits look alike.
        Image[] digits = (Image[]) d.get("digitImages");
        int[][] drawn = new int[10][48];
        for (int i = 0; i < 10; i++) {
            digits[i].getRGB(drawn[i], 0, 6, 0, 0, 6, 8);
            for (int j = 0; j < i; j++) {
                assertFalse(j + " and " + i + " look alike", Arrays.equals(drawn[j], drawn[i]));
            }
        }

        // The placeholder texts fit the panel; a long offer text scrolls.
        ((Object[]) d.get("moveLabels"))[1] = longText();
        relayout(d);
        scrollsWithinTheText(d);

        d.action(Canvas.FIRE);
        d.waitStage(7);
        d.waitLoaded();
        int[] pathX = (int[]) d.get("pathX"), pathY = (int[]) d.get("pathY");
        int[] cityX = (int[]) d.get("cityX"), cityY = (int[]) d.get("cityY");
        assertEquals(cityX[0], pathX[0]);
        assertEquals(cityY[0], pathY[0]);
        assertEquals(cityX[2], pathX[1]);
        assertEquals(cityY[2], pathY[1]);
        assertTrue(d.getInt("legFuelCost") > 0);
        assertClean(d);
    }

    @Test
    public void softKeysMoveBetweenTheSectionsAndLeaveToTheProfileScreen() throws Exception {
        d = GameDriver.startWithProfile();
        d.toBar();
        String[] names = (String[]) d.get("spaceMenuItems");
        d.press(GameDriver.LSK);
        assertEquals("LSK only changes the pending section", 10, d.stage());
        assertEquals("ремонтный док", names[d.getInt("menuIndex") - 10]);
        d.press(GameDriver.RSK);
        d.waitStage(11);
        d.waitLoaded();
        for (int section = 12; section <= 14; section++) {
            goTo(d, section);
        }
        d.press(GameDriver.LSK);
        d.press(GameDriver.LSK);
        assertEquals("the label wraps from exit back to the bar", 10, d.getInt("menuIndex"));
        d.press(GameDriver.RSK);
        d.waitStage(10);
        d.waitLoaded();
        d.press(GameDriver.LSK, 5);
        assertEquals("выход в меню", names[d.getInt("menuIndex") - 10]);
        d.press(GameDriver.RSK);
        d.waitStage(6);
        d.waitLoaded();
        d.toBar();
        assertClean(d);
    }

    @Test
    public void infoCentreShowsThePlanetTextUnderItsNameAndScrolls() throws Exception {
        d = GameDriver.startWithProfile();
        d.toBar();
        goTo(d, 14);
        String name = ((String[][]) d.get("cityInfo"))[d.getInt("currentCity")][0];
        String text = (String) d.get("infoText");
        assertTrue(text, text.contains(name) && !text.contains("%N%"));
        assertTrue(d.getInt("totalRows") > 0);

        // The placeholder planet texts fit the panel; a long text scrolls.
        d.set("infoText", longText());
        relayout(d);
        scrollsWithinTheText(d);
        assertClean(d);
    }

    @Test
    public void militaryBaseSellsTheNextWeaponLevelAtTheTablePriceUpToTheMaximum() throws Exception {
        d = GameDriver.startWithProfile();
        d.toBar();
        d.set("budget", 900000);
        goTo(d, 12);
        d.action(Canvas.RIGHT);
        d.action(Canvas.RIGHT);
        assertEquals(2, d.getInt("weaponIndex"));
        int[] prices = ((int[][]) d.get("weaponPrices"))[2];
        byte[] levels = (byte[]) d.get("weaponLevels");
        int money = 900000;
        for (int level = 0; level <= 3; level++) {
            d.action(Canvas.FIRE);
            money -= prices[level];
            assertEquals(level, levels[2]);
            assertEquals(money, d.getInt("budget"));
        }
        assertEquals(2, d.getInt("currentWeapon"));
        d.action(Canvas.FIRE);
        SpaceportShopsTest.refused(d, 3);
        assertEquals(3, levels[2]);
        assertEquals(money, d.getInt("budget"));
        assertClean(d);
    }
}
