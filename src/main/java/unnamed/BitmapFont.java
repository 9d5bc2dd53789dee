/*
 * Renders text from glyph-sheet images for up to three fonts held in static arrays indexed by
 * slot. loadFont stores a sheet and parses its metrics, and setFontIndex picks the slot that every
 * measuring and drawing call reads. drawString draws each glyph by clipping to one cell and
 * offsetting the whole sheet. wrapLine splits text to a pixel width, and countWrappedLines and
 * drawScrollingText apply it to the rectangle set by setTextArea. setGraphics must supply the
 * target before any drawing, and each drawing call puts back the clip it found.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    /**
     * Added after every character's advance, including the last, both when measuring and when
     * drawing.
     */
    public static int letterSpacing = 0;
    public static int lineSpacing = 0;
    public static int areaX = 0;
    public static int areaY = 0;
    public static int areaWidth = 0;
    public static int areaHeight = 0;
    public static Graphics graphics;
    /**
     * Clip saved at the start of drawString or drawScrollingText; clipTo intersects each glyph
     * cell with it when clipEnabled is set.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 200000;
    public static int clipHeight = 200000;
    public static boolean clipEnabled = false;

    /**
     * The slot must be 0 to 2, and the image must lay glyphs out in the row-major grid that the
     * parsed width, height and column count describe.
     */
    public static void loadFont(byte[] _fontData, Image _image, int _index)
    {
        glyphImages[_index] = _image;
        parseFont(_fontData, _index);
    }
    
    // Maps single-byte Windows-1251 codes to Unicode characters.
    private static char decodeChar(byte _byte)
    {
        // Non-negative bytes keep their value, and negative ones are shifted by a fixed offset,
        // with three bytes given offsets of their own.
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
     * Reads a text header: the character list up to a carriage return (13), then width, height and
     * column count as decimal digits, then one advance per character. The byte after every
     * carriage return is skipped unread, so lines end in two bytes. Digits build as 10 * value +
     * (byte - '0'), so "12" gives 1 and then 12.
     */
    private static void parseFont(byte[] _fontData, int _index)
    {
        int dataPos = 0;
        StringBuffer charsetBuffer = new StringBuffer();

        while (_fontData[dataPos] != 13)
        {
            charsetBuffer.append(decodeChar(_fontData[dataPos]));
            dataPos++;
        }

        charSets[_index] = new String(charsetBuffer);
        charCounts[_index] = charSets[_index].length();
        charAdvances[_index] = new int[charCounts[_index]];
        dataPos++;
        glyphWidths[_index] = 0;
        dataPos++;

        while (_fontData[dataPos] != 13)
        {
            glyphWidths[_index] = 10 * glyphWidths[_index] + (_fontData[dataPos] - 48);
            dataPos++;
        }

        dataPos++;
        glyphHeights[_index] = 0;
        dataPos++;

        while (_fontData[dataPos] != 13)
        {
            glyphHeights[_index] = 10 * glyphHeights[_index] + (_fontData[dataPos] - 48);
            dataPos++;
        }

        dataPos++;
        columns[_index] = 0;
        dataPos++;

        while (_fontData[dataPos] != 13)
        {
            columns[_index] = 10 * columns[_index] + (_fontData[dataPos] - 48);
            dataPos++;
        }

        dataPos++;

        // Each pass first steps over one byte: the second line-end byte before the first advance,
        // the separating space before the rest, so a last line "5 6 7" yields 5, 6 and 7.
        for (int charNo = 0; charNo < charCounts[_index]; charNo++)
        {
            charAdvances[_index][charNo] = 0;
            dataPos++;

            while (_fontData[dataPos] != 32 && _fontData[dataPos] != 13)
            {
                charAdvances[_index][charNo] = 10 * charAdvances[_index][charNo] + (_fontData[dataPos] - 48);
                dataPos++;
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

    /**
     * With clipEnabled the glyph cell is cut to its overlap with the saved clip; otherwise the
     * cell replaces the clip outright.
     */
    private static void clipTo(int _x, int _y, int _width, int _height)
    {
        if (clipEnabled)
        {
            int cellLeft = max(_x, clipX);
            int cellWidth = min(clipX + clipWidth - cellLeft, _x + _width - cellLeft);
            int cellTop = max(_y, clipY);
            int cellHeight = min(clipY + clipHeight - cellTop, _y + _height - cellTop);
            graphics.setClip(cellLeft, cellTop, cellWidth, cellHeight);
        }
        else
        {
            graphics.setClip(_x, _y, _width, _height);
        }
    }

    private static int min(int _a, int _b)
    {
        return _a < _b ? _a : _b;
    }

    private static int max(int _a, int _b)
    {
        return _a > _b ? _a : _b;
    }

    private static int getCharWidth(char _char)
    {
        return charAdvances[currentFont][getCharIndex(_char)];
    }

    public static int getStringWidth(String _string)
    {
        int totalWidth = 0;
        
        for (int charPos = 0; charPos < _string.length(); charPos++)
        {
            // "ab" with advances 5 and 6 and spacing 1 measures 6 + 7 = 13.
            totalWidth += getCharWidth(_string.charAt(charPos)) + letterSpacing;
        }

        return totalWidth;
    }

    private static int getCharIndex(int _charCode)
    {
        int foundIndex;
        // Characters missing from the font's list fall back to index 0 and take the first glyph's
        // image and advance.
        return (foundIndex = charSets[currentFont].indexOf(_charCode)) < 0 ? 0 : foundIndex;
    }

    public static void drawString(String _string, int _x, int _y, int _anchor)
    {
        // Saved because each glyph replaces the clip; it is restored after the loop.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        int penX = _x;

        // Anchor bits follow MIDP Graphics: 1 (HCENTER) shifts left by half the measured width, 8
        // (RIGHT) by all of it, anything else leaves _x as the left edge. _y is always the top.
        if ((_anchor & 1) != 0)
        {
            penX -= getStringWidth(_string) / 2;
        }
        else if ((_anchor & 8) != 0)
        {
            penX -= getStringWidth(_string);
        }

        for (int charPos = 0; charPos < _string.length(); charPos++)
        {
            int glyphIndex = getCharIndex(_string.charAt(charPos));

            // Spaces draw nothing but still advance the pen by their listed width.
            if (_string.charAt(charPos) != ' ')
            {
                clipTo(penX, _y, glyphWidths[currentFont], glyphHeights[currentFont]);
                // The sheet holds glyphs in rows of columns[] cells. Index 13 with 10 columns is
                // row 1, column 3, so the sheet is drawn 3 cells left and 1 cell up to put that
                // cell at (penX, _y) under the clip.
                int glyphRow = glyphIndex / columns[currentFont];
                int glyphColumn = glyphIndex % columns[currentFont];
                // Anchor 20 is TOP | LEFT, so the sheet's corner lands at the computed offset.
                graphics.drawImage(glyphImages[currentFont], penX - glyphColumn * glyphWidths[currentFont], _y - glyphRow * glyphHeights[currentFont], 20);
            }

            penX += charAdvances[currentFont][glyphIndex] + letterSpacing;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Wraps until no text remains; an empty string gives 0.
     */
    private static int countLines(String string, int width)
    {
        int lineCount = 0;

        String[] stringCouple = new String[2];
        stringCouple[1] = string;

        while (stringCouple[1].length() != 0)
        {
            wrapLine(stringCouple, width);
            ++lineCount;
        }

        return lineCount;
    }

    public static int countWrappedLines(String _string)
    {
        return countLines(_string, areaWidth);
    }

    /**
     * Splits one line from slot 1 into slot 0 and leaves the rest in slot 1. The scan sums advance
     * plus letterSpacing and stops at a newline or at the first character that pushes the sum past
     * _width. With advances of 6, no spacing, width 20 and "ab cd ef", the sum reaches 24 at 'c',
     * so the break falls at the space at index 2: slot 0 gets "ab" and slot 1 gets "cd ef".
     */
    private static void wrapLine(String[] _stringCouple, int _width)
    {
        int lineWidth = 0;
        int breakPos = 0;
        int leadingSpaces = 0;

        // Leading spaces are dropped, so index 0 is never a space and breakPos == 0 means no space was
        // seen.
        for (leadingSpaces = 0; leadingSpaces < _stringCouple[1].length() && _stringCouple[1].charAt(leadingSpaces) == 32; ++leadingSpaces)
        {
        }

        _stringCouple[1] = _stringCouple[1].substring(leadingSpaces);
        boolean newlineFound = false;

        int charPos;
        for (charPos = 0; charPos < _stringCouple[1].length(); ++charPos)
        {
            if (_stringCouple[1].charAt(charPos) == 32)
            {
                breakPos = charPos;
            }

            if (_stringCouple[1].charAt(charPos) == 10)
            {
                breakPos = charPos;
                newlineFound = true;
                break;
            }

            if ((lineWidth += charAdvances[currentFont][getCharIndex(_stringCouple[1].charAt(charPos))] + letterSpacing) > _width)
            {
                break;
            }
        }

        // The whole remainder fit, so slot 1 empties, which ends countLines' loop.
        if (charPos >= _stringCouple[1].length())
        {
            _stringCouple[0] = _stringCouple[1];
            _stringCouple[1] = "";
        }
        else if (breakPos == 0 && !newlineFound)
        {
            _stringCouple[0] = _stringCouple[1].substring(0, charPos);
            _stringCouple[1] = _stringCouple[1].substring(charPos);
        }
        else
        {
            _stringCouple[0] = _stringCouple[1].substring(0, breakPos);
            _stringCouple[1] = _stringCouple[1].substring(breakPos + 1);
        }
    }

    /**
     * Sets the width that countWrappedLines wraps to, and the rectangle that drawScrollingText
     * clips to and lays lines out in.
     */
    public static void setTextArea(int _x, int _y, int _width, int _height)
    {
        areaX = _x;
        areaY = _y;
        areaWidth = _width;
        areaHeight = _height;
    }

    /**
     * _y offsets the first line from the area's top and may be negative to scroll; lines above the
     * area are still wrapped off, so the text advances past them. Both modes wrap. With _wrap true
     * only lines wholly inside the area are drawn; otherwise lines crossing the top or bottom edge
     * are drawn as well. Once the text runs out, the loop continues on empty lines down to the
     * bottom.
     */
    public static void drawScrollingText(String _string, int _y, int _anchor, boolean _wrap)
    {
        int textX = areaX;
        int lineY = areaY + _y;
        int areaBottom = areaY + areaHeight;
        // Kept in locals too, because each drawString call overwrites the static copies with the
        // area clip.
        int savedClipX = clipX = graphics.getClipX();
        int savedClipY = clipY = graphics.getClipY();
        int savedClipWidth = clipWidth = graphics.getClipWidth();
        int savedClipHeight = clipHeight = graphics.getClipHeight();
        clipTo(areaX, areaY, areaWidth, areaHeight);
        String[] stringCouple = new String[2];
        stringCouple[0] = "";
        stringCouple[1] = _string;
        // Picks the reference x inside the area, and drawString applies the same anchor bits to
        // place each line against it.
        if ((_anchor & 1) != 0)
        {
            textX += areaWidth / 2;
        }
        else if ((_anchor & 8) != 0)
        {
            textX += areaWidth;
        }

        if (_wrap)
        {
            while (lineY + getLineHeight() <= areaBottom)
            {
                wrapLine(stringCouple, areaWidth);

                if (lineY >= areaY)
                {
                    drawString(stringCouple[0], textX, lineY, _anchor);
                }

                lineY += getLineHeight();
            }
        }
        else
        {
            while (lineY <= areaBottom)
            {
                wrapLine(stringCouple, areaWidth);

                if (lineY + getLineHeight() > areaY)
                {
                    drawString(stringCouple[0], textX, lineY, _anchor);
                }

                lineY += getLineHeight();
            }
        }

        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * A carriage return is never kept: the byte after it is appended in its place, turned into
     * '\n' when it is the letter 'n'.
     */
    public static String decodeString(byte[] _bytes)
    {
        StringBuffer decodedText = new StringBuffer();

        for (int bytePos = 0; bytePos < _bytes.length; ++bytePos)
        {
            char decodedChar;
            if ((decodedChar = decodeChar(_bytes[bytePos])) == '\r')
            {
                ++bytePos;

                if ((decodedChar = decodeChar(_bytes[bytePos])) == 'n')
                {
                    decodedChar = '\n';
                }
            }

            decodedText.append(decodedChar);
        }

        return new String(decodedText);
    }
}
