/*
 * Checks startup by driving the game from launch to the profile screen and expecting no faults,
 * then renders each digit and Cyrillic letter alone in both bitmap fonts and requires every pair
 * to differ in pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest {
    @Test
    public void logosTitleAndIntroLeadToTheProfileScreen() throws Exception {
        GameDriver d = GameDriver.startToProfiles();
        assertEquals(6, d.stage());
        assertEquals("", d.faults());
    }

    /** Both fonts of mainres.pak, as the game loads them: no two digits or letters look alike. */
    @Test
    public void everyDigitAndLetterDrawsAGlyphOfItsOwn() throws Exception {
        GameDriver d = GameDriver.start();
        d.canvas.stopThread(); // BitmapFont is static: the game must not paint meanwhile
        String chars = "0123456789АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        for (int font = 0; font < 2; font++) {
            BitmapFont.setFontIndex(font);
            int height = BitmapFont.getLineHeight();
            // Holds every glyph's pixels so each new one can be compared with all earlier ones.
            int[][] drawn = new int[chars.length()][];
            for (int i = 0; i < chars.length(); i++) {
                // A fresh image per character, 20 pixels wide and one line high, so wider glyphs
                // are clipped.
                Image image = Image.createImage(20, height);
                Graphics g = image.getGraphics();
                g.setColor(0);
                // A black background leaves only the glyph's own pixels to tell characters apart.
                g.fillRect(0, 0, 20, height);
                BitmapFont.setGraphics(g);
                BitmapFont.drawString(chars.substring(i, i + 1), 0, 0, Graphics.TOP | Graphics.LEFT);
                drawn[i] = new int[20 * height];
                image.getRGB(drawn[i], 0, 20, 0, 0, 20, height);
                // Comparing only with earlier characters checks each pair once.
                for (int j = 0; j < i; j++) {
                    assertFalse("font " + font + ": " + chars.charAt(j) + " and " + chars.charAt(i) + " look alike",
                            Arrays.equals(drawn[j], drawn[i]));
                }
            }
        }
    }
}
