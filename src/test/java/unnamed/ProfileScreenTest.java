package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Profile screen (stage 6): the jobs a player does there, from start-up. */
public class ProfileScreenTest {
    private GameDriver d;

    @After
    public void endGameLoop() {
        if (d != null) {
            d.canvas.stopThread();
        }
    }

    /** Starts the game; with no profiles the intro's FIRE leaves the screen in name entry. */
    private void start() throws Exception {
        d = GameDriver.startToProfiles();
        assertTrue(d.getBoolean("enteringName"));
    }

    /** Types on the digit keys (multi-tap) and finishes the name with the right soft key. */
    private void typeName(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            d.press(c);
        }
        d.press(GameDriver.RSK);
    }

    /** Cycles the bottom command with the left soft key to number n and runs it. */
    private void command(int n) throws InterruptedException {
        d.press(GameDriver.LSK, (n - d.getInt("menuSelection") + 6) % 6);
        d.press(GameDriver.RSK);
    }

    private String[] names() {
        return (String[]) d.get("profileNames");
    }

    /** The name in bytes 0-19 of a record of "Space_Ranger" (UTF-16 big-endian, zero-ended). */
    private static String savedName(int record) {
        String s = new String(GameCanvas.recordStore.readRecord(record), 0, 20, StandardCharsets.UTF_16BE);
        return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
    }

    @Test
    public void addCommandCreatesAProfileFromTheTypedName() throws Exception {
        start();
        typeName("");                     // an empty name creates nothing
        assertEquals(0, d.getInt("profileCount"));
        assertFalse(d.getBoolean("enteringName"));
        command(1);                       // "добавить"
        assertTrue(d.getBoolean("enteringName"));
        d.press('2');
        d.press('2');                     // multi-tap: А -> Б
        d.press('3');
        d.press('3');                     // Б committed, Е pending
        d.press(GameDriver.CLR);          // clear drops the pending Е
        typeName("4");                    // И
        assertFalse(d.getBoolean("enteringName"));
        assertEquals(1, d.getInt("profileCount"));
        assertEquals("БИ", names()[0]);
        assertEquals("БИ", savedName(1));
        assertEquals("", d.faults());
    }

    @Test
    public void renameCommandChangesTheName() throws Exception {
        start();
        typeName("2");                    // А
        command(2);                       // "переименовать"
        assertEquals("А", d.get("typedName"));
        d.press(GameDriver.CLR);          // deletes the last letter
        typeName("33");                   // Д -> Е
        assertEquals(1, d.getInt("profileCount"));
        assertEquals("Е", names()[0]);
        assertEquals("Е", savedName(1));
        assertEquals("", d.faults());
    }

    @Test
    public void deleteCommandAsksAndRemovesOnYesOnly() throws Exception {
        start();
        typeName("2");                    // А
        command(1);
        typeName("3");                    // Д
        command(1);
        typeName("4");                    // И
        d.action(Canvas.UP);              // select Д
        assertEquals(1, d.getInt("saveSlot"));
        command(3);                       // "удалить"
        assertTrue(d.getBoolean("dialogOpen"));
        d.press(GameDriver.RSK);          // "Нет"
        assertFalse(d.getBoolean("dialogOpen"));
        assertEquals(3, d.getInt("profileCount"));
        d.press(GameDriver.RSK);          // "удалить" again
        d.press(GameDriver.LSK);          // "Да"
        assertFalse(d.getBoolean("dialogOpen"));
        assertEquals(2, d.getInt("profileCount"));
        assertArrayEquals(new String[] {"А", "И", "", "", ""}, names());
        assertEquals("А", savedName(1));
        assertEquals("И", savedName(2));
        assertEquals("", savedName(3));
        assertEquals("", d.faults());
    }

    @Test
    public void infoCommandShowsBothAboutPagesAndComesBack() throws Exception {
        start();
        typeName("2");
        command(4);                       // "информация": page "об игре"
        assertEquals(1, d.getInt("profilePage"));
        assertNotNull(d.get("aboutGameText"));
        d.press(GameDriver.LSK);          // "об авторах"
        d.press(GameDriver.RSK);
        assertEquals(2, d.getInt("profilePage"));
        assertNotNull(d.get("aboutAuthorsText"));
        d.press(GameDriver.LSK);          // "назад"
        d.press(GameDriver.RSK);
        assertEquals(0, d.getInt("profilePage"));
        assertEquals(1, d.getInt("menuSelection"));
        assertEquals("", d.faults());
    }

    @Test
    public void soundCommandTogglesTheFlagAndRecordSix() throws Exception {
        start();
        typeName("2");
        command(5);                       // "звук": off
        assertEquals(0, d.getInt("soundOn"));
        assertArrayEquals(new byte[] {0}, GameCanvas.recordStore.readRecord(6));
        d.press(GameDriver.RSK);          // on again
        assertEquals(1, d.getInt("soundOn"));
        assertArrayEquals(new byte[] {1}, GameCanvas.recordStore.readRecord(6));
        assertEquals("", d.faults());
    }

    @Test
    public void fireOnAProfileReadsItsProgressAndOpensTheBar() throws Exception {
        start();
        typeName("2");                    // А
        command(1);
        typeName("3");                    // Д, now selected
        byte[] saved = ((byte[][]) d.get("profileRecords"))[0];
        saved[29] = (byte) 0xA0;          // А's saved money is 23456 (bytes 29-32)
        saved[30] = (byte) 0x5B;
        d.action(Canvas.UP);
        d.action(Canvas.FIRE);
        d.waitStage(10);
        d.waitLoaded();
        assertEquals(0, d.getInt("saveSlot"));
        assertEquals(23456, d.getInt("budget"));
        assertEquals("", d.faults());
    }

    @Test
    public void exitCommandEndsTheMidlet() throws Exception {
        start();
        typeName("");
        Thread loop = (Thread) d.get("gameThread");
        command(6);                       // "выйти"
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNotSame(d.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void emptyNameOnRenameKeepsTheNameAndTheSelection() throws Exception {
        start();
        typeName("2");                    // А
        command(1);
        typeName("3");                    // Д, selected
        command(2);
        d.press(GameDriver.CLR);
        typeName("");                     // empty name
        assertEquals(1, d.getInt("saveSlot"));
        assertArrayEquals(new String[] {"А", "Д", "", "", ""}, names());
        assertEquals("Д", savedName(2));
    }
}
