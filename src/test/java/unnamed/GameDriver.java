package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Main.Space_Truckers;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host and plays it with key
 * presses, as a player does; reads the game's state by field name.
 */
final class GameDriver {
    static final int LSK = -6, RSK = -7, CLR = -8;

    final Space_Truckers midlet;
    final GameCanvas canvas;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private GameDriver(Space_Truckers midlet) {
        this.midlet = midlet;
        this.canvas = midlet.gameCanvas;
    }

    /** Starts MicroEmulator's headless host with the MIDlet; the record store lives in memory. */
    static GameDriver start() throws Exception {
        return start("memory");
    }

    /**
     * Starts the MIDlet on MicroEmulator's record store of the given kind: "memory", or "file"
     * (in .microemulator under user.home), which outlives the MIDlet, so a second start in the
     * same JVM runs the MIDlet anew on the same store.
     */
    static GameDriver start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new TeeStream(out, console), true));
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Main.Space_Truckers"});
        GameDriver d = new GameDriver((Space_Truckers) MIDletBridge.getCurrentMIDlet());
        d.console.write(console.toByteArray());
        System.setOut(new PrintStream(new TeeStream(out, d.console), true));
        return d;
    }

    /** From start-up through the logos, title and intro text to the profile screen (stage 6). */
    static GameDriver startToProfiles() throws Exception {
        return toProfiles(start());
    }

    static GameDriver toProfiles(GameDriver d) throws Exception {
        for (int s = 1; s <= 3; s++) {
            d.waitStage(s);
            d.press('0');
        }
        d.waitStage(4);
        d.waitLoaded();
        d.action(Canvas.FIRE);
        d.waitStage(6);
        d.waitLoaded();
        return d;
    }

    /** From start-up to the profile screen, where the name entry open by itself makes profile "А". */
    static GameDriver startWithProfile() throws Exception {
        GameDriver d = startToProfiles();
        d.press('2');
        d.press(RSK);
        if (d.getInt("profileCount") != 1) {
            throw new AssertionError("no profile made\n" + d.console);
        }
        return d;
    }

    /** FIRE on the selected profile opens the spaceport bar (stage 10). */
    GameDriver toBar() throws InterruptedException {
        action(Canvas.FIRE);
        waitStage(10);
        waitLoaded();
        return this;
    }

    int stage() {
        return getInt("stage");
    }

    void waitStage(int s) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (stage() != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stage " + stage() + ", waited for " + s + "\n" + console);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen has set itself up (the loading plate is off, a few frames ran). */
    void waitLoaded() throws InterruptedException {
        Thread.sleep(300);
        while (getBoolean("showOverlay")) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    void action(int gameAction) throws InterruptedException {
        press(canvas.getKeyCode(gameAction));
    }

    Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The game loop is alive and nothing failed to load or escaped the loop. */
    String faults() {
        String text = console.toString();
        StringBuilder b = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.startsWith("Error loading") || line.startsWith("Run error")) {
                b.append(line).append('\n');
            }
        }
        Thread t = (Thread) get("gameThread");
        if (t == null || !t.isAlive()) {
            b.append("game thread ended\n");
        }
        return b.toString();
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }

}
