package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Profiles, their progress and the sound setting are there again when the MIDlet starts anew. */
public class ProgressKeptTest {
    @ClassRule
    public static final TemporaryFolder home = new TemporaryFolder();

    @Test
    public void profilesProgressAndSoundAreKeptOverARestart() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        GameDriver d = GameDriver.toProfiles(GameDriver.start("file"));
        d.press('2');
        d.press(GameDriver.RSK);          // profile А
        d.press(GameDriver.RSK);          // "добавить"
        d.press('3');
        d.press(GameDriver.RSK);          // profile Д, selected
        d.press(GameDriver.LSK, 4);
        d.press(GameDriver.RSK);          // "звук": off
        d.action(Canvas.FIRE);            // play Д: the spaceport bar
        d.waitStage(10);
        d.waitLoaded();
        // Д earns money; the game saves it as at the end of a trip (writeSlot, then the record).
        d.set("budget", 23456);
        Method writeSlot = GameCanvas.class.getDeclaredMethod("writeSlot", int.class);
        writeSlot.setAccessible(true);
        writeSlot.invoke(d.canvas, 1);
        GameCanvas.recordStore.writeRecord(2, ((byte[][]) d.get("profileRecords"))[1]);
        d.press(GameDriver.LSK, 5);
        d.press(GameDriver.RSK);          // "выход в меню": back to the profile screen
        d.waitStage(6);
        d.waitLoaded();
        assertEquals("", d.faults());
        Thread loop = (Thread) d.get("gameThread");
        d.press(GameDriver.LSK);
        d.press(GameDriver.RSK);          // "выйти"
        loop.join(5000);
        assertFalse(loop.isAlive());

        GameDriver again = GameDriver.toProfiles(GameDriver.start("file"));
        assertArrayEquals(new String[] {"А", "Д", "", "", ""}, (String[]) again.get("profileNames"));
        assertEquals(2, again.getInt("profileCount"));
        assertEquals(0, again.getInt("soundOn"));
        again.action(Canvas.DOWN);
        again.action(Canvas.FIRE);
        again.waitStage(10);
        again.waitLoaded();
        assertEquals(23456, again.getInt("budget"));
        assertEquals("", again.faults());
    }
}
