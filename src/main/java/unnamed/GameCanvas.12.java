/*
 * Draws three full-screen panels on an MIDP Canvas. The first is a scrolling text panel with a
 * scroll gauge and an optional amount box. The second is a purchase preview with before and after
 * bars and four numbers: current, after purchase, cost and money. The third is an upgrade view
 * showing the next level's price and layered gun images. Every panel starts with drawBorder, which
 * also recomputes headerHeight and bottomBarHeight, so layout read from those fields must come
 * after that call. The panels share drawBevelBox for their frames and drawNumber for their
 * image-based digits, and each finishes with the same level icon, level name and optional centred
 * overlay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean running2 = false;
    public long startTime = 0L;
    private int screenWidth;
    private int screenHeight;
    /**
     * The panels read levelIcons2 and levelNames at menuIndex - 10, so this value must be at least
     * 10 and within the arrays.
     */
    private int menuIndex;
    private Image[] levelIcons2;
    private String[] levelNames;
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    /**
     * Rows are weapons and columns are levels; drawWeaponScreen reads column level + 1 to show the
     * price of the next level.
     */
    private int[][] weaponPrices;
    /**
     * Only row 0 is read here, at column fuelLevels[0], as the full scale of the shield bar.
     */
    private int[][] shieldCapacities;
    private int shieldEnergy;
    /**
     * Indexed by tankLevel; the selected entry is the full scale of the fuel bar.
     */
    private int[] fuelCapacities;
    private int fuel;
    private byte tankLevel;
    private int resourceIndex;
    /**
     * Per-resource price: the cost shown is purchaseAmount times the entry at resourceIndex.
     */
    private int[] unitPrices;
    private int purchaseAmount;
    private Image[] resourceImages;
    private byte weaponIndex;
    private int scrollX;
    private int[] barBounds = new int[4];
    private int barHeight;
    /**
     * Cleared to make drawRewardScreen set its margins and lay out its text again on its next
     * frame.
     */
    private boolean initialized;
    /**
     * Scroll position of the text panel; it also drives the gauge thumb and the text shift.
     */
    private int scrollOffset;
    private int animFrame2;
    private int barStart;
    /**
     * totalRows - barStart is the gauge's maximum; at zero or below the gauge is not drawn.
     */
    private int totalRows;
    private boolean showOverlay = false;
    private Image[] overlayImage = new Image[1];
    private Image[] bottomBar = new Image[1];
    /**
     * Selects which of the two header images drawBorder paints and measures.
     */
    private byte bufferIndex = 0;
    private Image[] bufferImages = new Image[2];
    private Image[] crewIcons = new Image[7];
    private Image[] digitImages = new Image[10];
    private Image[] coinImages = new Image[1];
    private Image[] cargoImages = new Image[5];
    /**
     * Two sets of four layered gun images: 0 to 3 for weapons 0 and 1, and 4 to 7 for the others.
     */
    private Image[] shipGunImages = new Image[8];
    /**
     * Overwritten by drawBorder on every frame with the height of the current header image.
     */
    private int headerHeight;
    private int hudY2;
    private int hudWidth;
    private int bottomBarHeight;
    /**
     * moveLabels, moveKinds and moveDurations are parallel arrays read at attackCount, as are
     * levelParams.
     */
    private String[] moveLabels = new String[3];
    private int[] moveKinds = new int[3];
    private byte[] moveDurations = new byte[3];
    private int attackCount = 0;
    private String[] endingTexts = new String[2];
    private int[] levelParams = new int[3];
    private int currentPlayer;
    private boolean animating;
    private int money;
    /**
     * Level per weapon; drawWeaponScreen treats 3 as the top level.
     */
    private byte[] weaponLevels;
    private byte[] fuelLevels;
    /**
     * Its bar on the purchase screen uses a fixed full scale of 200.
     */
    private int coins2 = 200;

    /**
     * Paints three one-pixel colour columns down each screen edge, then the header at the top and
     * the bottom bar flush with the bottom. Along the way it sets headerHeight and
     * bottomBarHeight, which the panels use for layout.
     */
    private void drawBorder(Graphics graphics) {
        graphics.setColor(6778004);
        graphics.drawLine(0, 0, 0, this.screenHeight);
        graphics.setColor(6067320);
        graphics.drawLine(1, 0, 1, this.screenHeight);
        graphics.setColor(11783617);
        graphics.drawLine(2, 0, 2, this.screenHeight);
        graphics.setColor(2309652);
        graphics.drawLine(this.screenWidth - 3, 0, this.screenWidth - 3, this.screenHeight);
        graphics.setColor(11516075);
        graphics.drawLine(this.screenWidth - 2, 0, this.screenWidth - 2, this.screenHeight);
        graphics.setColor(10725551);
        graphics.drawLine(this.screenWidth - 1, 0, this.screenWidth - 1, this.screenHeight);
        // Anchor 20 is TOP|LEFT, so the header image's top-left corner sits at the origin.
        graphics.drawImage(bufferImages[bufferIndex], 0, 0, 20);
        headerHeight = bufferImages[bufferIndex].getHeight();
        // The bottom bar's top edge; for example, a 208-pixel screen with a 20-pixel bar gives
        // 188.
        bottomBarHeight = this.screenHeight - bottomBar[0].getHeight();
        graphics.drawImage(bottomBar[0], 0, bottomBarHeight, 20);
    }

    /**
     * Draws a raised outer edge and a sunken inner edge. Outer top and left use topColor and outer
     * bottom and right use bottomColor; the inner edge, borderWidth + 1 pixels in, swaps the two
     * colours.
     */
    private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int borderWidth, int topColor, int bottomColor, int frameColor, int fillColor) {
        graphics.setColor(topColor);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + borderWidth + 1, y + height - borderWidth - 1, x + width - borderWidth - 1, y + height - borderWidth - 1);
        graphics.drawLine(x + width - borderWidth - 1, y + borderWidth + 1, x + width - borderWidth - 1, y + height - borderWidth - 1);
        graphics.setColor(bottomColor);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x + borderWidth + 1, y + borderWidth + 1, x + width - borderWidth - 1, y + borderWidth + 1);
        graphics.drawLine(x + borderWidth + 1, y + borderWidth + 1, x + borderWidth + 1, y + height - borderWidth - 1);
        graphics.setColor(frameColor);
        // Fills the band between the two edges with borderWidth nested frame rectangles; for a
        // 72x27 box with width 3 these start at x+1, x+2 and x+3 with widths 70, 68 and 66.
        for(int k = 0; k < borderWidth; ++k)
            graphics.drawRect(x + k + 1, y + k + 1, width - k * 2 - 2, height - k * 2 - 2);
        graphics.setColor(fillColor);
        // Fills the interior inside the inner edge; for the same box it starts at x+5 and is 63 by
        // 18.
        graphics.fillRect(x + borderWidth + 2, y + borderWidth + 2, width - 2 * borderWidth - 3, height - 2 * borderWidth - 3);
    }

    /**
     * Draws a framed track and a fillHeight-tall thumb whose top moves linearly from y+2 at
     * minValue to y+height-2-fillHeight at maxValue. maxValue must differ from minValue or the
     * division fails.
     */
    private static void drawBarGauge(Graphics graphics, int x, int y, int width, int height, int fillHeight, int color, int minValue, int maxValue, int value) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
        // For example, height 97, thumb 10, range 0 to 5 and value 2 gives (97-4-10)*2/5 = 33, so
        // the thumb top is at y+35.
        graphics.fillRect(x + 2, y + 2 + (height - 4 - fillHeight) * (value - minValue) / (maxValue - minValue), width - 3, fillHeight);
    }

    // Draws the number right-aligned at x, digit by digit from the right; leading zeros are skipped.
    private void drawNumber(Graphics graphics, int number, int digitCount, int x, int y, int spacing, boolean blank) {
        int remaining = number;
        int pad = 0;
        // Each pass takes the lowest remaining digit; digits beyond digitCount are never drawn.
        // When blank is true nothing is drawn at all.
        for(int digit = 0; digit < digitCount; ++digit) {
            if(!blank)
                if(number > 0) {
                    int value;
                    // A zero digit is skipped only once nothing higher remains. For 305 this draws
                    // 5, 0 and 3 and leaves the upper three slots empty.
                    if((value = remaining % 10) != 0 || remaining / 10 > 0)
                        graphics.drawImage(digitImages[value], x - (digitImages[value].getWidth() + spacing) * digit, y, 40);
                    remaining /= 10;
                } else
                    graphics.drawImage(digitImages[number], x, y, 40);
        }
    }

    /**
     * Draws the scrolling text panel. Player 0 gets the text from moveLabels plus an amount box;
     * other players get one of two endingTexts, chosen by moveKinds. Any exception is caught and
     * logged, so a failed frame leaves a partly drawn screen rather than stopping painting.
     */
    private void drawRewardScreen(Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawBorder(graphics);
            int headerHeight = this.headerHeight;
            drawBevelBox(graphics, 3, 0, 43, 40, 1, 14540253, 2105376, 12105912, 4802889);
            // The 150-pixel-wide main panel is centred horizontally, just below the header that
            // drawBorder measured.
            int originX = this.screenWidth / 2 - 75;
            int originY = headerHeight + 2;
            drawBevelBox(graphics, originX, originY, 150, 98, 3, 14540253, 2105376, 12105912, 4802889);
            graphics.setColor(0);
            // Marks at the middle of each edge (x+75 and y+49) are built from three colour layers,
            // darkest first.
            graphics.drawLine(originX + 75, originY, originX + 75, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75, originY + 98 - 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49);
            graphics.setColor(3355443);
            graphics.drawLine(originX + 75, originY + 1, originX + 75 - 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 1, originX + 75 + 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 3 + 1, originX + 75 - 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 75, originY + 98 - 3 + 1, originX + 75 + 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 1, originY + 49, originX + 3, originY + 49 + 1);
            graphics.drawLine(originX + 1, originY + 49, originX + 3, originY + 49 - 1);
            graphics.drawLine(originX + 150 - 2, originY + 49, originX + 150 - 3 - 1, originY + 49 + 1);
            graphics.drawLine(originX + 150 - 2, originY + 49, originX + 150 - 3 - 1, originY + 49 - 1);
            graphics.setColor(6710886);
            graphics.drawLine(originX + 75, originY, originX + 75 - 3 + 1, originY + 3);
            graphics.drawLine(originX + 75, originY, originX + 75 + 3 - 1, originY + 3);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75 - 3 + 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX + 75, originY + 98 - 1, originX + 75 + 3 - 1, originY + 98 - 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49 + 3 - 1);
            graphics.drawLine(originX, originY + 49, originX + 3, originY + 49 - 3 + 1);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49 + 3 - 1);
            graphics.drawLine(originX + 150 - 1, originY + 49, originX + 150 - 3 - 1, originY + 49 - 3 + 1);
            // First frame only: set the text margins and lay out the text to scroll
            if(!initialized) {
                // On the first frame the field values become the text margins. The left margin is
                // originX + 8, and the right margin is the distance from the panel's inner right
                // edge to the screen edge; on a 176-pixel screen both are 21.
                this.hudY2 = originX + 3 + 3 + 2;
                this.hudWidth = this.screenWidth - (originX + 150 - 3 - 2 - 3);
                this.headerHeight = originY + 3 + 2 + 3;
                // The bottom margin is measured up from the screen bottom to 8 pixels above the
                // panel's lower edge, plus one.
                bottomBarHeight = this.screenHeight - (originY + 98 - 3 - 2 - 3) + 1;
                if(currentPlayer == 0)
                    setupScrollList(moveLabels[attackCount].toString(), -3);
                else {
                    int labelIndex;
                    // This choice must match the one made when drawing below, or the drawn text
                    // differs from the laid-out text.
                    if(moveKinds[attackCount] >= 9)
                        labelIndex = 1;
                    else
                        labelIndex = 0;
                    setupScrollList(endingTexts[labelIndex], -3);
                }
                initialized = true;
            }
            // The shift becomes more negative as scrollOffset grows, in steps of animFrame2.
            this.scrollX = -animFrame2 * scrollOffset;
            BitmapFont.setFontIndex(0);
            BitmapFont.setLineSpacing(-3);
            BitmapFont.setFontIndex(0);
            // The text area width is barBounds[2] - barBounds[0] and its height is barHeight.
            BitmapFont.setTextArea(barBounds[0], barBounds[1], barBounds[2] - barBounds[0], barHeight);
            if(currentPlayer == 0) {
                // The amount box sits under the right half of the panel, starting at the screen
                // centre and 2 pixels below the panel.
                drawBevelBox(graphics, this.screenWidth / 2, originY + 98 + 2, 75, 27, 3, 14540253, 2105376, 12105912, 4802889);
                // Right-aligned 7 pixels inside the box's right edge and bottom, matching the
                // box's border and inner gap.
                drawNumber(graphics, levelParams[attackCount], 6, this.screenWidth / 2 + 75 - 3 - 2 - 2, originY + 98 + 2 + 27 - 3 - 2 - 2, 2, false);
                // The label starts at the panel's left edge and is vertically centred on the
                // amount box's middle (13 pixels down).
                BitmapFont.drawString("\u041d\u0430\u0433\u0440\u0430\u0434\u0430:", originX, originY + 98 + 2 + 13 - BitmapFont.getLineHeight() / 2, 20);
                // Drawn inside the small framed box at the top-left corner, indexed by the entry's
                // duration value.
                graphics.drawImage(crewIcons[moveDurations[attackCount]], 6, 3, 20);
                BitmapFont.drawScrollingText(moveLabels[attackCount].toString(), scrollX, 4, true);
            } else {
                graphics.drawImage(crewIcons[moveDurations[attackCount]], 6, 3, 20);
                int labelIndex;
                if(moveKinds[attackCount] >= 9)
                    labelIndex = 1;
                else
                    labelIndex = 0;
                BitmapFont.drawScrollingText(endingTexts[labelIndex], scrollX, 4, true);
            }
            BitmapFont.setLineSpacing(0);
            // The guard keeps drawBarGauge from dividing by zero and hides the gauge when there is
            // nothing to scroll.
            if(totalRows - barStart > 0)
                drawBarGauge(graphics, originX + 150, originY, 5, 97, 10, 14540253, 0, totalRows - barStart, scrollOffset);
            if(animating)
                drawMessageBox(graphics, 0);
            int bottomY = screenHeight - 26;
            // Icons are laid out in a row starting at x = 45; for example, menuIndex 12 with
            // 30-pixel icons puts this icon at x = 105.
            graphics.drawImage(levelIcons2[menuIndex - 10], 45 + levelIcons2[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
            BitmapFont.setFontIndex(1);
            // Anchor 3 is HCENTER|VCENTER, so the name is centred horizontally near the bottom
            // edge.
            BitmapFont.drawString(levelNames[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
            BitmapFont.setFontIndex(0);
            // Drawn last so the overlay covers everything else on the panel.
            if(showOverlay)
                graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
        } catch(Exception e) {
            System.out.println("Error paint space port: bar");
        }
    }

    /**
     * Draws a purchase preview for the resource at resourceIndex. It shows a picture frame with
     * the resource image, a before and after bar, and four value boxes: current value, value after
     * purchase, cost and money.
     */
    private void drawSupplyScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBorder(graphics);
        int headerHeight;
        // Layout starts 2 pixels below the header height that drawBorder just set.
        int originY = (headerHeight = this.headerHeight) + 2;
        // Picture frame with arrow marks on its left and right edges
        drawBevelBox(graphics, 13, originY, 72, 64, 3, 14540253, 2105376, 12105912, 0);
        graphics.setColor(0);
        graphics.drawLine(13, originY + 32, 16, originY + 32);
        graphics.drawLine(84, originY + 32, 81, originY + 32);
        graphics.setColor(3355443);
        graphics.drawLine(14, originY + 32, 16, originY + 32 + 1);
        graphics.drawLine(14, originY + 32, 16, originY + 32 - 1);
        graphics.drawLine(83, originY + 32, 81, originY + 32 + 1);
        graphics.drawLine(83, originY + 32, 81, originY + 32 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(13, originY + 32, 16, originY + 32 + 3 - 1);
        graphics.drawLine(13, originY + 32, 16, originY + 32 - 3 + 1);
        graphics.drawLine(84, originY + 32, 81, originY + 32 + 3 - 1);
        graphics.drawLine(84, originY + 32, 81, originY + 32 - 3 + 1);
        // Gauge frame with arrow marks on its top and bottom edges
        drawBevelBox(graphics, 13, originY + 64 + 2, 72, 19, 3, 14540253, 2105376, 12105912, 4802889);
        graphics.setColor(0);
        // x = 49 is the centre of the 72-pixel frame starting at 13, which is also where the
        // resource image is centred.
        graphics.drawLine(49, originY + 64 + 2, 49, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 49, originY + 64 + 2 + 19 - 3 - 1);
        graphics.setColor(3355443);
        graphics.drawLine(49, originY + 64 + 2 + 1, 48, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 1, 50, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 3 + 1, 48, originY + 64 + 2 + 19 - 3 - 1);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 3 + 1, 50, originY + 64 + 2 + 19 - 3 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(49, originY + 64 + 2, 47, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2, 51, originY + 64 + 2 + 3);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 47, originY + 64 + 2 + 19 - 3 - 1);
        graphics.drawLine(49, originY + 64 + 2 + 19 - 1, 51, originY + 64 + 2 + 19 - 3 - 1);
        // Four stacked 27-pixel value boxes at x = 89, spaced 29 pixels apart.
        drawBevelBox(graphics, 89, originY, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 58, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 87, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // Stays 0 for any resourceIndex outside 0 to 2, in which case no bars or label are drawn.
        int currentValue = 0;
        // Blue bar: value after the purchase, red bar: current value, both scaled to 60 pixels
        switch(resourceIndex) {
            case 0: {
                // Blue is drawn first and red on top, so the visible blue part is the amount being
                // added. For example, 100 plus 50 out of 200 gives a 45-pixel blue bar and a
                // 30-pixel red bar.
                int afterWidth = (coins2 + purchaseAmount) * 60 / 200;
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = coins2 * 60 / 200;
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = coins2;
                BitmapFont.setFontIndex(1);
                // Anchor 17 is TOP|HCENTER, placing the label centred just above the bottom bar.
                BitmapFont.drawString("\u044d\u043d\u0435\u0440\u0433\u0438\u044f \u043a\u043e\u0440\u0430\u0431\u043b\u044f", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            case 1: {
                // The full scale depends on the level stored in fuelLevels[0].
                int afterWidth = (shieldEnergy + purchaseAmount) * 60 / shieldCapacities[0][fuelLevels[0]];
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = shieldEnergy * 60 / shieldCapacities[0][fuelLevels[0]];
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = shieldEnergy;
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString("\u044d\u043d\u0435\u0440\u0433\u0438\u044f \u0449\u0438\u0442\u0430", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            case 2: {
                // The full scale depends on tankLevel.
                int afterWidth = (fuel + purchaseAmount) * 60 / fuelCapacities[tankLevel];
                graphics.setColor(255);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, afterWidth, 8);
                int currentWidth = fuel * 60 / fuelCapacities[tankLevel];
                graphics.setColor(16711680);
                graphics.fillRect(19, originY + 64 + 2 + 3 + 2 + 1, currentWidth, 8);
                currentValue = fuel;
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString("\u0442\u043e\u043f\u043b\u0438\u0432\u043e", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 17);
                break;
            }
            default:
                break;
        }
        // Anchor 3 centres the image in the picture frame.
        graphics.drawImage(resourceImages[resourceIndex], 49, originY + 32, 3);
        // Each value is right-aligned 7 pixels inside its box's right and bottom edges.
        drawNumber(graphics, currentValue, 6, 154, originY + 27 - 3 - 2 - 2, 2, false);
        drawNumber(graphics, currentValue + purchaseAmount, 6, 154, originY + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // Cost is purchaseAmount times the unit price; for example, 50 units at 3 gives 150.
        drawNumber(graphics, purchaseAmount * unitPrices[resourceIndex], 6, 154, originY + 58 + 27 - 3 - 2 - 2, 2, false);
        drawNumber(graphics, money, 6, 154, originY + 87 + 27 - 3 - 2 - 2, 2, false);
        if(animating)
            drawMessageBox(graphics, 0);
        int bottomY = screenHeight - 26;
        graphics.drawImage(levelIcons2[menuIndex - 10], 45 + levelIcons2[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(levelNames[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if(showOverlay)
            graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    }

    /**
     * Draws the upgrade view for the weapon at weaponIndex. It shows the next level's price (left
     * blank at the top level), the money, a coin with a cargo image, and the gun images layered up
     * to the level shown.
     */
    private void drawWeaponScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBorder(graphics);
        int headerHeight;
        int originY = (headerHeight = this.headerHeight) + 2;
        // Picture frame with arrow marks on its left and right edges
        drawBevelBox(graphics, 13, originY, 72, 56, 3, 14540253, 2105376, 12105912, 0);
        graphics.setColor(0);
        graphics.drawLine(13, originY + 28, 16, originY + 28);
        graphics.drawLine(84, originY + 28, 81, originY + 28);
        graphics.setColor(3355443);
        graphics.drawLine(14, originY + 28, 16, originY + 28 + 1);
        graphics.drawLine(14, originY + 28, 16, originY + 28 - 1);
        graphics.drawLine(83, originY + 28, 81, originY + 28 + 1);
        graphics.drawLine(83, originY + 28, 81, originY + 28 - 1);
        graphics.setColor(6710886);
        graphics.drawLine(13, originY + 28, 16, originY + 28 + 3 - 1);
        graphics.drawLine(13, originY + 28, 16, originY + 28 - 3 + 1);
        graphics.drawLine(84, originY + 28, 81, originY + 28 + 3 - 1);
        graphics.drawLine(84, originY + 28, 81, originY + 28 - 3 + 1);
        // The upper box holds the price and the lower one holds the money.
        drawBevelBox(graphics, 89, originY, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        drawBevelBox(graphics, 89, originY + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        int amount = 0;
        int imageOffset = 0;
        int shownLevel;
        // Below the top level the price of the next level is shown, at the top level the price box stays empty
        if(weaponLevels[weaponIndex] < 3) {
            // Below level 3 the view previews the next level, so its price and image are shown.
            shownLevel = weaponLevels[weaponIndex] + 1;
            drawNumber(graphics, weaponPrices[weaponIndex][weaponLevels[weaponIndex] + 1], 6, 154, originY + 27 - 3 - 2 - 2, 2, false);
        } else {
            shownLevel = weaponLevels[weaponIndex];
            // With blank set to true, drawNumber draws nothing, which leaves the price box empty.
            drawNumber(graphics, -1, 6, 154, originY + 27 - 3 - 2 - 2, 2, true);
        }
        drawNumber(graphics, money, 6, 154, originY + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // The box is the coin's size plus 5 pixels on each side (3 for the border and 2 for the
        // gap), centred on the screen.
        drawBevelBox(graphics, this.screenWidth / 2 - coinImages[0].getWidth() / 2 - 3 - 2, originY + 56 + 2, coinImages[0].getWidth() + 10, coinImages[0].getHeight() + 10,
                3, 14540253, 2105376, 12105912, 4802889);
        graphics.drawImage(coinImages[0], this.screenWidth / 2, originY + 56 + 2 + 3 + 2, 17);
        // The cargo image uses the same TOP|HCENTER anchor, so it is drawn over the coin.
        graphics.drawImage(cargoImages[weaponIndex], this.screenWidth / 2, originY + 56 + 2 + 3 + 2, 17);
        // For example, weapon 2 at level 1 has shownLevel 2, so images 4, 5 and 6 are drawn in
        // order, each one over the last.
        if(weaponIndex > 1)
            imageOffset = 4;
        // Layers the gun images up to the shown level
        for(int k = 0; k < shownLevel + 1; ++k)
            graphics.drawImage(shipGunImages[imageOffset + k], 49, originY + 28, 3);
        BitmapFont.setFontIndex(1);
        // Anchor 33 is BOTTOM|HCENTER, so this label's bottom edge sits at the given y.
        if(weaponIndex != 0 && weaponIndex != 1)
            BitmapFont.drawString("\u043f\u043b\u0430\u0437\u043c\u0430", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 33);
        else
            BitmapFont.drawString("\u043b\u0430\u0437\u0435\u0440", this.screenWidth / 2, bottomBarHeight - 15 + BitmapFont.getLineHeight(), 33);
        // Drawn after the panel contents so the message box covers them.
        if(animating)
            drawMessageBox(graphics, 0);
        int bottomY = screenHeight - 26;
        graphics.drawImage(levelIcons2[menuIndex - 10], 45 + levelIcons2[menuIndex - 10].getWidth() * (menuIndex - 10), bottomY, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(levelNames[menuIndex - 10], this.screenWidth / 2, this.screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if(showOverlay)
            graphics.drawImage(overlayImage[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    }

}
