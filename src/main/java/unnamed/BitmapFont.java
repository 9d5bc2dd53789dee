package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static: one shared Graphics, one current font and one saved clip. Up to three fonts
 * live in the parallel arrays, selected by index.
 */
public final class BitmapFont
{
    public static Image[] glyphImages = new Image[3];
    public static int[] glyphWidths = new int[3];
    public static int[] glyphHeights = new int[3];
    public static int[] columns = new int[3];
    public static String[] charSets = new String[3];
    public static int[][] charAdvances = new int[3][];
    public static int[] charCounts = new int[3];
    public static int currentFont = 0;
    public static int letterSpacing = 0;
    public static int lineSpacing = 0;
    public static int areaX = 0;
    public static int areaY = 0;
    public static int areaWidth = 0;
    public static int areaHeight = 0;
    public static Graphics graphics;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 200000;
    public static int clipHeight = 200000;
    public static boolean clipEnabled = false;

    public static void loadFont(byte[] _fontData, Image _image, int _index)
    {
        glyphImages[_index] = _image;
        parseFont(_fontData, _index);
    }
    
    // Maps single-byte Windows-1251 codes to Unicode characters.
    private static char decodeChar(byte _byte)
    {
        // Bytes 0..127 map to the same char; the negative-byte cases rely on the (char) cast
        // keeping only the low 16 bits of the int result.
        if (_byte >= 0)
        {
            return (char)_byte;
        }
        else
        {
            switch (_byte)
            {
                case -71:

                    return (char)(7437 + (_byte - 64432));

                case -72:

                    return (char)(73 + (_byte - 64432));

                case -88:

                    return (char)(9 + (_byte - 64432));

                default:

                    return (char)(_byte - 64432);
            }
        }
    }

    /**
     * Layout: charset bytes, then decimal width, height and column count, each ended by CR plus
     * one more byte, then one advance per charset char separated by single spaces. Digits are read
     * as ASCII with no sign, and every number needs a space or CR after it.
     */
    private static void parseFont(byte[] _fontData, int _index)
    {
        int int1 = 0;
        StringBuffer stringBuffer1 = new StringBuffer();

        while (_fontData[int1] != 13)
        {
            stringBuffer1.append(decodeChar(_fontData[int1]));
            int1++;
        }

        charSets[_index] = new String(stringBuffer1);
        charCounts[_index] = charSets[_index].length();
        charAdvances[_index] = new int[charCounts[_index]];
        // Skips the CR and the byte after it.
        int1++;
        glyphWidths[_index] = 0;
        int1++;

        while (_fontData[int1] != 13)
        {
            glyphWidths[_index] = 10 * glyphWidths[_index] + (_fontData[int1] - 48);
            int1++;
        }

        int1++;
        glyphHeights[_index] = 0;
        int1++;

        while (_fontData[int1] != 13)
        {
            glyphHeights[_index] = 10 * glyphHeights[_index] + (_fontData[int1] - 48);
            int1++;
        }

        int1++;
        columns[_index] = 0;
        int1++;

        while (_fontData[int1] != 13)
        {
            columns[_index] = 10 * columns[_index] + (_fontData[int1] - 48);
            int1++;
        }

        int1++;

        for (int int2 = 0; int2 < charCounts[_index]; int2++)
        {
            charAdvances[_index][int2] = 0;
            // Skips the separator before each number; on the first pass this is the byte after the
            // columns line's CR.
            int1++;

            while (_fontData[int1] != 32 && _fontData[int1] != 13)
            {
                charAdvances[_index][int2] = 10 * charAdvances[_index][int2] + (_fontData[int1] - 48);
                int1++;
            }
        }
    }

    public static void setFontIndex(int _fontIndex)
    {
        currentFont = _fontIndex;
    }

    public static void setLineSpacing(int _lineSpacing)
    {
        lineSpacing = _lineSpacing;
    }

    public static int getLineHeight()
    {
        return glyphHeights[currentFont] + lineSpacing;
    }

    public static void setGraphics(Graphics _graphics)
    {
        graphics = _graphics;
    }

    private static void clipTo(int _x, int _y, int _width, int _height)
    {
        if (clipEnabled)
        {
            int int1 = max(_x, clipX);
            // Intersects the cell with the clip saved by drawString: a cell at 0 of width 8
            // against a clip starting at 5 of width 95 gives x 5, width 3.
            int int2 = min(clipX + clipWidth - int1, _x + _width - int1);
            int int3 = max(_y, clipY);
            int int4 = min(clipY + clipHeight - int3, _y + _height - int3);
            graphics.setClip(int1, int3, int2, int4);
        }
        else
        {
            graphics.setClip(_x, _y, _width, _height);
        }
    }

    private static int min(int _int1, int _int2)
    {
        return _int1 < _int2 ? _int1 : _int2;
    }

    private static int max(int _int1, int _int2)
    {
        return _int1 > _int2 ? _int1 : _int2;
    }

    private static int getCharWidth(char _char)
    {
        return charAdvances[currentFont][getCharIndex(_char)];
    }

    public static int getStringWidth(String _string)
    {
        int int1 = 0;
        
        for (int int2 = 0; int2 < _string.length(); int2++)
        {
            int1 += getCharWidth(_string.charAt(int2)) + letterSpacing;
        }

        return int1;
    }

    private static int getCharIndex(int _int)
    {
        int int1;
        // Characters missing from the charset fall back to glyph 0, so width lookups and drawing
        // stay in range.
        return (int1 = charSets[currentFont].indexOf(_int)) < 0 ? 0 : int1;
    }

    public static void drawString(String _string, int _x, int _y, int _anchor)
    {
        // Saved so each glyph's clip can be narrowed and the caller's clip restored afterward;
        // clipTo reads these fields.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        int int1 = _x;

        // Bits 1 and 8 are Graphics.HCENTER and Graphics.RIGHT; otherwise _x is the left edge.
        if ((_anchor & 1) != 0)
        {
            int1 -= getStringWidth(_string) / 2;
        }
        else if ((_anchor & 8) != 0)
        {
            int1 -= getStringWidth(_string);
        }

        for (int int2 = 0; int2 < _string.length(); int2++)
        {
            int int3 = getCharIndex(_string.charAt(int2));

            // Spaces are not drawn but still advance the pen.
            if (_string.charAt(int2) != ' ')
            {
                clipTo(int1, _y, glyphWidths[currentFont], glyphHeights[currentFont]);
                // The sheet holds glyphs in rows of columns[] cells. Index 13 with 10 columns is
                // row 1, column 3, so the sheet is drawn 3 cells left and 1 cell up to put that
                // cell at (int1, _y) under the clip.
                int int4 = int3 / columns[currentFont];
                int int5 = int3 % columns[currentFont];
                // 20 is TOP | LEFT.
                graphics.drawImage(glyphImages[currentFont], int1 - int5 * glyphWidths[currentFont], _y - int4 * glyphHeights[currentFont], 20);
            }

            int1 += charAdvances[currentFont][int3] + letterSpacing;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int countLines(String string, int width)
    {
        int int1 = 0;

        String[] stringCouple = new String[2];
        stringCouple[1] = string;

        // Each pass removes one line from stringCouple[1]; an empty string gives 0 lines.
        while (stringCouple[1].length() != 0)
        {
            wrapLine(stringCouple, width);
            ++int1;
        }

        return int1;
    }

    public static int countWrappedLines(String _string)
    {
        return countLines(_string, areaWidth);
    }

    /**
     * Splits _stringCouple[1] into a line that fits _width, put in [0], and the rest, left in [1].
     * With advances 5, spacing 1, width 20 and "ab cd": a=6, b=12, space=18, c=24 overflows, so
     * [0]="ab", [1]="cd", and the space is dropped.
     */
    private static void wrapLine(String[] _stringCouple, int _width)
    {
        int int1 = 0;
        int int2 = 0;
        int int3 = 0;
        int int4 = 0;

        // Leading spaces are dropped, so index 0 is never a space and int3 == 0 means no space was
        // seen.
        for (int4 = 0; int4 < _stringCouple[1].length() && _stringCouple[1].charAt(int4) == 32; ++int4)
        {
        }

        _stringCouple[1] = _stringCouple[1].substring(int4);
        boolean bool1 = false;

        int int5;
        for (int5 = 0; int5 < _stringCouple[1].length(); ++int5)
        {
            if (_stringCouple[1].charAt(int5) == 32)
            {
                int3 = int5;
            }

            // A newline ends the line even if more would fit; it is consumed, not copied.
            if (_stringCouple[1].charAt(int5) == 10)
            {
                int3 = int5;
                bool1 = true;
                break;
            }

            if ((int1 += charAdvances[currentFont][getCharIndex(_stringCouple[1].charAt(int5))] + letterSpacing) > _width)
            {
                break;
            }
        }

        if (int5 >= _stringCouple[1].length())
        {
            _stringCouple[0] = _stringCouple[1];
            _stringCouple[1] = "";
        }
        else if (int3 == 0 && !bool1)
        {
            _stringCouple[0] = _stringCouple[1].substring(0, int5);
            _stringCouple[1] = _stringCouple[1].substring(int5);
        }
        else
        {
            _stringCouple[0] = _stringCouple[1].substring(0, int3);
            _stringCouple[1] = _stringCouple[1].substring(int3 + 1);
        }
    }

    public static void setTextArea(int _x, int _y, int _width, int _height)
    {
        areaX = _x;
        areaY = _y;
        areaWidth = _width;
        areaHeight = _height;
    }

    public static void drawScrollingText(String _string, int _y, int _anchor, boolean _wrap)
    {
        int int1 = areaX;
        int int2 = areaY + _y;
        int int3 = areaY + areaHeight;
        // Kept in locals because drawString overwrites the static clip fields.
        int int4 = clipX = graphics.getClipX();
        int int5 = clipY = graphics.getClipY();
        int int6 = clipWidth = graphics.getClipWidth();
        int int7 = clipHeight = graphics.getClipHeight();
        // Set before any drawString so each glyph's clip is also limited to the text area.
        clipTo(areaX, areaY, areaWidth, areaHeight);
        String[] stringCouple = new String[2];
        stringCouple[0] = "";
        stringCouple[1] = _string;
        // X becomes the area's left, centre or right; drawString then shifts by the string width.
        if ((_anchor & 1) != 0)
        {
            int1 += areaWidth / 2;
        }
        else if ((_anchor & 8) != 0)
        {
            int1 += areaWidth;
        }

        if (_wrap)
        {
            // With _wrap, only lines fitting wholly above the area bottom are drawn. Lines above
            // areaY, from a negative _y, are consumed but not drawn.
            while (int2 + getLineHeight() <= int3)
            {
                wrapLine(stringCouple, areaWidth);

                if (int2 >= areaY)
                {
                    drawString(stringCouple[0], int1, int2, _anchor);
                }

                int2 += getLineHeight();
            }
        }
        else
        {
            // Without _wrap, lines partly outside the area are drawn too and cut by the clip.
            while (int2 <= int3)
            {
                wrapLine(stringCouple, areaWidth);

                if (int2 + getLineHeight() > areaY)
                {
                    drawString(stringCouple[0], int1, int2, _anchor);
                }

                int2 += getLineHeight();
            }
        }

        graphics.setClip(int4, int5, int6, int7);
    }

    public static String decodeString(byte[] _bytes)
    {
        StringBuffer stringBuffer1 = new StringBuffer();

        for (int int1 = 0; int1 < _bytes.length; ++int1)
        {
            char char1;
            // CR followed by 'n' becomes a newline; with any other follower the CR is dropped and
            // the follower kept. A CR must not be the last byte.
            if ((char1 = decodeChar(_bytes[int1])) == '\r')
            {
                ++int1;

                if ((char1 = decodeChar(_bytes[int1])) == 'n')
                {
                    char1 = '\n';
                }
            }

            stringBuffer1.append(char1);
        }

        return new String(stringBuffer1);
    }
}
