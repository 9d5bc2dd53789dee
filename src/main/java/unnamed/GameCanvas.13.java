/*
 * Draws three screens of a MIDP canvas: a shop screen showing how far one of three items is
 * upgraded and what its next level costs, a scrolling text panel, and the main map view with its
 * end-of-round screen. All three clear to black, lay out from screenWidth, screenHeight and
 * headerHeight, and finish with the same optional overlay image. The map converts world
 * coordinates to pixels by subtracting the static cameraX/cameraY and dividing by scaleX/scaleY,
 * and culls any item whose centre lies more than half the screen plus half the item from the
 * screen centre. The draw methods mostly only read fields; the marker animation counters, scrollX
 * and the one-time text panel layout are the state they write.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean running2 = false;

    private int frameCounter = 0;

    public long startTime = 0;

    private int screenWidth, screenHeight;
    private int scaleX, scaleY;

    /**
     * Index 0 is drawn bottom-left and index 1 bottom-right while no ball is moving; index 2
     * replaces both bottom-right while it moves.
     */
    private Image[] cornerImages = new Image[3];
    private int menuIndex;
    private Image[] levelIcons2;
    private String[] levelNames;
    private int cursorY;
    /**
     * Index 0 is the strip background and indices 1 to 5 are the highlighted icon for cursorY 1 to
     * 5; the width of index 1 sets every slot's width.
     */
    private Image[] hudImages = new Image[6];
    private String[] iconNames = new String[5];
    /**
     * Shares its 28 slots with objectX, objectY and enemyBounds; the type picks the circle colour
     * drawn in the map view.
     */
    private int[] enemyTypes = new int[28];
    /**
     * Besides the circles, slots 15 to 20 also get bulletImages2[0] and slots 21 to 27 get
     * bulletImages2[1].
     */
    private int[] objectX = new int[28];
    private int[] objectY = new int[28];
    /**
     * Column 4 of each row is the circle radius in world units.
     */
    private int[][] enemyBounds;
    /**
     * Number of leading entries of pathX/pathY that make up the drawn path; it can be at most 10.
     */
    private int cursorX;
    /**
     * Index of the path point given the highlight dot while no ball is moving.
     */
    private int ammo;
    private boolean blinkOn;
    private int[] pathX = new int[10];
    private int[] pathY = new int[10];
    private boolean blinkOn2;
    private boolean ballMoving;
    /**
     * Used as the ball's world X, with ballY as its Y.
     */
    private int animFrame;
    private int ballY;
    private int budgetStart;
    private int budgetLeft;
    private int creditsUsed;
    private int[][] armorPrices;
    private Image[][] armorImageSets;
    private int[] barValues;
    private Image[] barImages;
    private int coins;
    /**
     * Owned level, 0 to 3, of the shop's second item; 3 means nothing left to buy.
     */
    private byte barLevel;
    private int[] bombPrices;
    private Image[] engineImages2;
    /**
     * Owned level, 0 to 3, of the shop's first item.
     */
    private byte cargoMode;
    /**
     * Which shop item is shown, 0 to 2; it also indexes armorSchemesImages.
     */
    private int bulletCount2;
    private int scrollX;
    /**
     * Entries 0, 1 and 2 give the left, top and right of the scrolling text area.
     */
    private int[] barBounds = new int[4];
    private int barHeight;
    private boolean initialized;
    private int scrollOffset;
    private int animFrame2;
    private int barStart;
    private int totalRows;
    private boolean showOverlay = false;
    private Image[] overlayImage = new Image[1];
    private Image[] bottomBar = new Image[1];
    private Image[] coinImages = new Image[1];
    private Image[] armorSchemesImages = new Image[3];
    private int headerHeight;
    private int hudY;
    private int hudWidth;
    private int bottomBarHeight;
    private Image[][] bigImages = new Image[3][];
    private byte animTimer2;
    private byte animFrame4;
    private Image[] bulletImages2 = new Image[2];
    /**
     * Indexes messages2 on the end screen.
     */
    private int difficultyLevel = 0;
    private String[] messages2 = new String[5];
    private String infoText = new String("");
    private Image backgroundTop = null;
    private Image backgroundBottom = null;
    /**
     * Row of levelIds, levelXs, levelYs and moveTypes holding the route shown when currentPlayer
     * is 0.
     */
    private int attackCount = 0;
    private int[] moveTypes = new int[3];
    private int[][] levelIds;
    private int[][] levelXs;
    private int[][] levelYs;
    /**
     * Index of the start of the leg in progress; the segment ending at completedCount + 1 is not
     * drawn.
     */
    private int completedCount;
    /**
     * Number of valid entries in checkpointX/checkpointY, used when currentPlayer is not 0.
     */
    private int pointCount;
    private int[] levelIdOrder = new int[3];
    private int earned;
    private int[] checkpointX = new int[3];
    private int[] checkpointY = new int[3];
    private int currentPlayer;
    private int[] cityX = new int[16];
    private int[] cityY = new int[16];
    /**
     * A null entry means there is no ship at that slot; both the image and its label are then
     * skipped.
     */
    private Image[] shipImages = new Image[16];
    /**
     * Column 4 of each row is the label drawn under the ship.
     */
    private String[][] cityInfo;
    private Image[] decorImages;
    private int[] decorTypes;
    private int[] decorX;
    private int[] decorY;
    private int[] starX = new int[200];
    private int[] starY = new int[200];
    private boolean animating;
    private boolean confirmDelete;
    private boolean levelDone;
    private boolean gameOver3;
    private int budget;
    /**
     * World position of the view's top-left corner, shared by every map element.
     */
    public static int cameraY = 0;
    public static int cameraX = 0;
    /**
     * World extent the ship labels are clamped to.
     */
    public static int maxPathX;
    public static int maxPathY;
    /**
     * Entry 0 is the owned level, 0 to 3, of the shop's third item.
     */
    private byte[] fuelLevels;

    /**
     * Shop screen: an item box on the left, price and budget boxes on the right, an item picture
     * below, then the bottom icon strip.
     */
    private void drawSelectMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBorder(graphics);
        // Every box and arrow below is placed relative to this, 2 px below the header.
        int top = headerHeight + 2;
        int nextLevel = 0;
        int price = 0;
        // The item box is 72 by 56 at x 13, so its middle row top + 28 is where the arrows and
        // level images sit.
        drawBevelBox(graphics, 13, top, 72, 56, 3, 14540253, 2105376, 12105912, 0);
        // arrows on the left and right edges of the item box
        graphics.setColor(0);
        graphics.drawLine(13, top + 28, 16, top + 28);
        graphics.drawLine(84, top + 28, 81, top + 28);
        // Each arrow is a black stub, then two grey lines fanning 1 px and two lighter lines
        // fanning 2 px, forming a head pointing outward.
        graphics.setColor(0x333333);
        graphics.drawLine(14, top + 28, 16, top + 28 + 1);
        graphics.drawLine(14, top + 28, 16, top + 28 - 1);
        graphics.drawLine(83, top + 28, 81, top + 28 + 1);
        graphics.drawLine(83, top + 28, 81, top + 28 - 1);
        graphics.setColor(0x666666);
        graphics.drawLine(13, top + 28, 16, top + 28 + 3 - 1);
        graphics.drawLine(13, top + 28, 16, top + 28 - 3 + 1);
        graphics.drawLine(84, top + 28, 81, top + 28 + 3 - 1);
        graphics.drawLine(84, top + 28, 81, top + 28 - 3 + 1);
        // The frame is the coin width plus 10 and starts 5 px left of the coin, so the coin sits 5
        // px inside every side, from top + 58.
        drawBevelBox(graphics, screenWidth / 2 - coinImages[0].getWidth() / 2 - 3 - 2, top + 56 + 2, coinImages[0].getWidth() + 10, coinImages[0].getHeight() + 10, 3, 14540253, 2105376, 12105912, 4802889);
        graphics.drawImage(coinImages[0], screenWidth / 2, top + 56 + 2 + 3 + 2, 17);
        // Bottom-centre anchor (33) at the coin's bottom edge lines this picture's bottom up with
        // the coin's.
        graphics.drawImage(armorSchemesImages[bulletCount2], screenWidth / 2, top + 56 + 2 + 3 + 2 + coinImages[0].getHeight(), 33);
        BitmapFont.setFontIndex(1);
        // Each case sets levelCount and nextLevel from the item's owned level; for example
        // cargoMode 1 gives 2 and 2 with price bombPrices[2], while cargoMode 3 draws levels 1 to
        // 3, sets nextLevel to -1 and leaves price at 0.
        switch (bulletCount2) {
        case 0: {
            // levels already bought are drawn; -1 means no further level to buy
            int levelCount;
            if (cargoMode < 3) {
                nextLevel = levelCount = cargoMode + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            // All level images share one centre point (anchor 3), so higher levels paint over
            // lower ones; index 0 is never drawn.
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(engineImages2[k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = bombPrices[nextLevel];
            }
            BitmapFont.drawString("\u0434\u0432\u0438\u0433\u0430\u0442\u0435\u043b\u044c", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        case 1: {
            int levelCount;
            if (barLevel < 3) {
                nextLevel = levelCount = barLevel + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(barImages[k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = barValues[nextLevel];
            }
            BitmapFont.drawString("\u0431\u0430\u043a", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        case 2: {
            int levelCount;
            // Same pattern as the other items, reading the byte at fuelLevels[0] and row 0 of the
            // price and image tables.
            if (fuelLevels[0] < 3) {
                nextLevel = levelCount = fuelLevels[0] + 1;
            } else {
                levelCount = 3;
                nextLevel = -1;
            }
            for (int k = 1; k < levelCount + 1; k++) {
                graphics.drawImage(armorImageSets[0][k], 49, top + 28, 3);
            }

            if (nextLevel > -1) {
                price = armorPrices[0][nextLevel];
            }
            BitmapFont.drawString("\u0449\u0438\u0442", screenWidth / 2, (bottomBarHeight - 15) + BitmapFont.getLineHeight(), 33);
            break;
        }

        default:
            break;
        }

        drawBevelBox(graphics, 89, top, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // The last argument is true only when nextLevel is -1, i.e. the item is at level 3 and
        // price is still 0.
        drawNumber(graphics, price, 6, 154, top + 27 - 3 - 2 - 2, 2, nextLevel <= -1);
        drawBevelBox(graphics, 89, top + 27 + 2, 72, 27, 3, 14540253, 2105376, 12105912, 4802889);
        // The budget always goes in the lower box with the flag false.
        drawNumber(graphics, budget, 6, 154, top + 27 + 2 + 27 - 3 - 2 - 2, 2, false);
        // Message box 0 is drawn over the boxes while animating is set.
        if (animating) {
            drawMessageBox(graphics, 0);
        }
        int hudTop = screenHeight - 26;
        // The icon for menuIndex - 10 is placed at 45 plus that many icon widths, so menuIndex
        // must be at least 10; menuIndex 12 puts icon 2 at 45 + 2 widths.
        graphics.drawImage(levelIcons2[menuIndex - 10], 45 + levelIcons2[menuIndex - 10].getWidth() * (menuIndex - 10), hudTop, 20);
        BitmapFont.setFontIndex(1);
        // The name is centred half a line plus 3 px above the bottom edge.
        BitmapFont.drawString(levelNames[menuIndex - 10], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        // Drawn last so the overlay covers everything else on the screen.
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Text panel screen: a 150 px wide box with arrows, the scrolled text inside it and a gauge on
     * its right edge.
     */
    private void drawProgressPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBorder(graphics);
        int top = headerHeight + 2;
        // The panel stretches from top down to 4 px above the bottom bar image.
        int panelHeight = screenHeight - bottomBar[0].getHeight() - top - 4;
        drawBevelBox(graphics, 13, top, 150, panelHeight, 3, 14540253, 2105376, 12105912, 4802889);
        // arrows on the top and bottom edges of the panel
        graphics.setColor(0);
        graphics.drawLine(88, top, 88, top + 3);
        graphics.drawLine(88, top + panelHeight - 1, 88, top + panelHeight - 3 - 1);
        // The arrowheads are centred on x 88, the panel's middle (13 + 75), pointing up at the top
        // edge and down at the bottom edge.
        graphics.setColor(0x333333);
        graphics.drawLine(88, top + 1, 87, top + 3);
        graphics.drawLine(88, top + 1, 89, top + 3);
        graphics.drawLine(88, top + panelHeight - 3 + 1, 87, top + panelHeight - 3 - 1);
        graphics.drawLine(88, top + panelHeight - 3 + 1, 89, top + panelHeight - 3 - 1);
        graphics.setColor(0x666666);
        graphics.drawLine(88, top, 86, top + 3);
        graphics.drawLine(88, top, 90, top + 3);
        graphics.drawLine(88, top + panelHeight - 1, 86, top + panelHeight - 3 - 1);
        graphics.drawLine(88, top + panelHeight - 1, 90, top + panelHeight - 3 - 1);
        // Runs only while initialized is false; it rewrites headerHeight, which the top
        // calculation at the start of each draw method reads.
        if (!initialized) {
            // one-time layout of the text area inside the panel
            hudY = 19;
            // Works out to screenWidth - 156.
            hudWidth = screenWidth - 163 + 3 + 2 + 1 + 1;
            headerHeight = top + 3 + 2 + 1;
            bottomBarHeight = screenHeight - (top + panelHeight) + 3 + 2 + 1 + 1;
            // The -3 passed here matches the line spacing the text is drawn with below.
            setupScrollList(infoText, -3);
            initialized = true;
        }
        // The scroll position is the negated product; scrollOffset 3 and animFrame2 12 give -36.
        scrollX = -scrollOffset * animFrame2;
        BitmapFont.setFontIndex(0);
        // Spacing is set only for this text and reset to 0 afterwards so other text keeps its
        // normal spacing.
        BitmapFont.setLineSpacing(-3);
        // The width is barBounds[2] minus barBounds[0]; the height is barHeight.
        BitmapFont.setTextArea(barBounds[0], barBounds[1], barBounds[2] - barBounds[0], barHeight);
        BitmapFont.drawScrollingText(infoText, scrollX, 4, true);
        BitmapFont.setLineSpacing(0);
        // The gauge appears only when totalRows exceeds barStart; totalRows 12 and barStart 8 give
        // a range of 4, with scrollOffset as the position.
        if (totalRows - barStart > 0) {
            // x 163 is the panel's right edge (13 + 150).
            drawBarGauge(graphics, 163, top, 5, panelHeight - 1, 10, 14540253, 0, totalRows - barStart, scrollOffset);
        }
        int hudTop = screenHeight - 26;
        graphics.drawImage(levelIcons2[menuIndex - 10], 45 + levelIcons2[menuIndex - 10].getWidth() * (menuIndex - 10), hudTop, 20);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(levelNames[menuIndex - 10], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * Map view while gameOver3 is false; otherwise an end screen, drawn only when creditsUsed is
     * 0.
     */
    private void drawField(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!gameOver3) {
            // Star culling example: screenWidth 176, scaleX 4, cameraX 400 and starX 800 give
            // screen x 100, and |100 - 88| = 12 is within 89, so the star is drawn.
            for (int i = 0; i < 200; i++) {
                graphics.setColor(0xffffff);
                if (Math.abs((starX[i] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + 1) {
                    continue;
                }
                if (Math.abs((starY[i] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + 1) {
                    graphics.fillArc((starX[i] - cameraX) / scaleX, (starY[i] - cameraY) / scaleY, 2, 2, 0, 360);
                }
            }

            graphics.setStrokeStyle(0);
            // Types 1, 2 and 4 set a colour; any other type keeps the colour left by the previous
            // slot or by the star loop. Type 1 sets its colour but is then skipped.
            for (int j = 0; j < 28; j++) {
                switch (enemyTypes[j]) {
                case 1:
                    graphics.setColor(0xffff00);
                    break;

                case 2:
                    graphics.setColor(65280);
                    break;

                case 4:
                    graphics.setColor(0xff0000);
                    break;
                }
                if (enemyTypes[j] == 1) {
                    continue;
                }
                // The bounding box starts one radius up and left of the centre and is scaled per
                // axis, so unequal scales give an ellipse.
                graphics.drawArc((objectX[j] - enemyBounds[j][4] - cameraX) / scaleX, (objectY[j] - enemyBounds[j][4] - cameraY) / scaleY, (enemyBounds[j][4] * 2) / scaleX, (enemyBounds[j][4] * 2) / scaleY, 0, 360);
            }

            // Exactly 78 decorations are always read, so decorX, decorY and decorTypes need at
            // least 78 entries.
            for (int k = 0; k < 78; k++) {
                if (Math.abs((decorX[k] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + decorImages[decorTypes[k]].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((decorY[k] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + decorImages[decorTypes[k]].getHeight() / 2) {
                    graphics.drawImage(decorImages[decorTypes[k]], (decorX[k] - cameraX) / scaleX, (decorY[k] - cameraY) / scaleY, 3);
                }
            }

            for (int l = 0; l < 16; l++) {
                if (shipImages[l] == null) {
                    continue;
                }
                if (Math.abs((cityX[l] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + shipImages[l].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((cityY[l] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + shipImages[l].getHeight() / 2) {
                    graphics.drawImage(shipImages[l], (cityX[l] - cameraX) / scaleX, (cityY[l] - cameraY) / scaleY, 3);
                }
            }

            for (int i1 = 15; i1 < 21; i1++) {
                if (Math.abs((objectX[i1] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + bulletImages2[0].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((objectY[i1] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + bulletImages2[0].getHeight() / 2) {
                    graphics.drawImage(bulletImages2[0], (objectX[i1] - cameraX) / scaleX, (objectY[i1] - cameraY) / scaleY, 3);
                }
            }

            for (int j1 = 21; j1 < 28; j1++) {
                if (Math.abs((objectX[j1] - cameraX) / scaleX - screenWidth / 2) > screenWidth / 2 + bulletImages2[1].getWidth() / 2) {
                    continue;
                }
                if (Math.abs((objectY[j1] - cameraY) / scaleY - screenHeight / 2) <= screenHeight / 2 + bulletImages2[1].getHeight() / 2) {
                    graphics.drawImage(bulletImages2[1], (objectX[j1] - cameraX) / scaleX, (objectY[j1] - cameraY) / scaleY, 3);
                }
            }

            // Segments join point k - 1 to point k; skipping k == completedCount + 1 hides the leg
            // in progress, so with completedCount 0 and three points only 1 to 2 is drawn.
            if (currentPlayer == 0) {
                for (int k1 = 0; k1 < moveTypes[attackCount]; k1++) {
                    if (k1 == 0 || k1 == completedCount + 1) {
                        continue;
                    }
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffffff);
                    graphics.drawLine((levelXs[attackCount][k1] - cameraX) / scaleX, (levelYs[attackCount][k1] - cameraY) / scaleY, (levelXs[attackCount][k1 - 1] - cameraX) / scaleX, (levelYs[attackCount][k1 - 1] - cameraY) / scaleY);
                }

            } else {
                for (int l1 = 0; l1 < pointCount; l1++) {
                    if (l1 == 0 || l1 == completedCount + 1) {
                        continue;
                    }
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffffff);
                    graphics.drawLine((checkpointX[l1] - cameraX) / scaleX, (checkpointY[l1] - cameraY) / scaleY, (checkpointX[l1 - 1] - cameraX) / scaleX, (checkpointY[l1 - 1] - cameraY) / scaleY);
                }

            }
            // Starting at 0 is harmless because no line is drawn for the first point.
            int lastX = 0;
            int lastY = 0;
            for (int j2 = 0; j2 < cursorX; j2++) {
                if (j2 != 0) {
                    graphics.setStrokeStyle(0);
                    graphics.setColor(0xffff00);
                    graphics.drawLine((lastX - cameraX) / scaleX, (lastY - cameraY) / scaleY, (pathX[j2] - cameraX) / scaleX, (pathY[j2] - cameraY) / scaleY);
                }
                // path points that coincide with the current leg's ends are not marked
                if (currentPlayer == 0) {
                    if (pathX[j2] != levelXs[attackCount][completedCount] || pathY[j2] != levelYs[attackCount][completedCount]) {
                        if (pathX[j2] != levelXs[attackCount][completedCount + 1] || pathY[j2] != levelYs[attackCount][completedCount + 1]) {
                            graphics.setColor(0xffff00);
                            graphics.fillArc((pathX[j2] - cameraX) / scaleX - 5, (pathY[j2] - cameraY) / scaleY - 5, 10, 10, 0, 360);
                        }
                    }
                } else if (pathX[j2] != checkpointX[completedCount] || pathY[j2] != checkpointY[completedCount]) {
                    if (pathX[j2] != checkpointX[completedCount + 1] || pathY[j2] != checkpointY[completedCount + 1]) {
                        graphics.setColor(0xffff00);
                        graphics.fillArc((pathX[j2] - cameraX) / scaleX - 5, (pathY[j2] - cameraY) / scaleY - 5, 10, 10, 0, 360);
                    }
                }
                lastX = pathX[j2];
                lastY = pathY[j2];
                // The highlighted point gets a 10 px purple ring when both blink flags are on,
                // then a 6 px blue dot over it.
                if (ammo == j2 && !ballMoving) {
                    if (blinkOn2) {
                        if (blinkOn) {
                            graphics.setColor(0xdd00ff);
                            graphics.fillArc((lastX - cameraX) / scaleX - 5, (lastY - cameraY) / scaleY - 5, 10, 10, 0, 360);
                        }
                    }
                    graphics.setColor(255);
                    graphics.fillArc((lastX - cameraX) / scaleX - 3, (lastY - cameraY) / scaleY - 3, 6, 6, 0, 360);
                }
            }

            // bigImages[0], [1] and [2] mark the start, end and middle points, all using frame
            // animFrame4.
            if (currentPlayer == 0) {
                if (moveTypes[attackCount] > 2) {
                    if (levelIds[attackCount][0] == levelIds[attackCount][moveTypes[attackCount] - 1]) {
                        graphics.drawImage(bigImages[0][animFrame4], (levelXs[attackCount][0] - cameraX) / scaleX, (levelYs[attackCount][0] - cameraY) / scaleY, 3);
                        graphics.drawImage(bigImages[1][animFrame4], (levelXs[attackCount][moveTypes[attackCount] - 1] - cameraX) / scaleX, (levelYs[attackCount][moveTypes[attackCount] - 1] - cameraY) / scaleY, 3);
                        for (int k2 = 1; k2 < moveTypes[attackCount] - 1; k2++) {
                            graphics.drawImage(bigImages[2][animFrame4], (levelXs[attackCount][k2] - cameraX) / scaleX, (levelYs[attackCount][k2] - cameraY) / scaleY, 3);
                        }

                    } else {
                        for (int l2 = 0; l2 < moveTypes[attackCount]; l2++) {
                            if (l2 == 0) {
                                graphics.drawImage(bigImages[0][animFrame4], (levelXs[attackCount][l2] - cameraX) / scaleX, (levelYs[attackCount][l2] - cameraY) / scaleY, 3);
                            } else if (l2 == moveTypes[attackCount] - 1) {
                                graphics.drawImage(bigImages[1][animFrame4], (levelXs[attackCount][l2] - cameraX) / scaleX, (levelYs[attackCount][l2] - cameraY) / scaleY, 3);
                            } else {
                                graphics.drawImage(bigImages[2][animFrame4], (levelXs[attackCount][l2] - cameraX) / scaleX, (levelYs[attackCount][l2] - cameraY) / scaleY, 3);
                            }
                        }

                    }
                } else {
                    graphics.drawImage(bigImages[0][animFrame4], (levelXs[attackCount][0] - cameraX) / scaleX, (levelYs[attackCount][0] - cameraY) / scaleY, 3);
                    graphics.drawImage(bigImages[1][animFrame4], (levelXs[attackCount][1] - cameraX) / scaleX, (levelYs[attackCount][1] - cameraY) / scaleY, 3);
                }
            } else if (pointCount > 2) {
                if (levelIdOrder[0] == levelIdOrder[pointCount - 1]) {
                    graphics.drawImage(bigImages[0][animFrame4], (checkpointX[0] - cameraX) / scaleX, (checkpointY[0] - cameraY) / scaleY, 3);
                    graphics.drawImage(bigImages[1][animFrame4], (checkpointX[pointCount - 1] - cameraX) / scaleX, (checkpointY[pointCount - 1] - cameraY) / scaleY, 3);
                    for (int i2 = 1; i2 < pointCount - 1; i2++) {
                        graphics.drawImage(bigImages[2][animFrame4], (checkpointX[i2] - cameraX) / scaleX, (checkpointY[i2] - cameraY) / scaleY, 3);
                    }

                } else {
                    for (int j3 = 0; j3 < pointCount; j3++) {
                        // The start marker goes to index pointCount - currentPlayer - 1;
                        // pointCount 3 with currentPlayer 1 puts it on point 1, the end marker on
                        // point 2 and a middle marker on point 0.
                        if (j3 == pointCount - currentPlayer - 1) {
                            graphics.drawImage(bigImages[0][animFrame4], (checkpointX[j3] - cameraX) / scaleX, (checkpointY[j3] - cameraY) / scaleY, 3);
                        } else if (j3 == pointCount - 1) {
                            graphics.drawImage(bigImages[1][animFrame4], (checkpointX[j3] - cameraX) / scaleX, (checkpointY[j3] - cameraY) / scaleY, 3);
                        } else {
                            graphics.drawImage(bigImages[2][animFrame4], (checkpointX[j3] - cameraX) / scaleX, (checkpointY[j3] - cameraY) / scaleY, 3);
                        }
                    }

                }
            } else {
                graphics.drawImage(bigImages[0][animFrame4], (checkpointX[0] - cameraX) / scaleX, (checkpointY[0] - cameraY) / scaleY, 3);
                graphics.drawImage(bigImages[1][animFrame4], (checkpointX[1] - cameraX) / scaleX, (checkpointY[1] - cameraY) / scaleY, 3);
            }
            // toggle the marker animation frame every 6 paints
            animTimer2--;
            if (animTimer2 < 0) {
                animTimer2 = 5;
                if (animFrame4 == 0) {
                    animFrame4 = 1;
                } else {
                    animFrame4 = 0;
                }
            }
            if (ballMoving) {
                graphics.setColor(0xff00ff);
                // The moving ball is an 8 px disc centred on its world position.
                graphics.fillArc((animFrame - cameraX) / scaleX - 4, (ballY - cameraY) / scaleY - 4, 8, 8, 0, 360);
            }
            BitmapFont.setFontIndex(1);
            int lineHeight = BitmapFont.getLineHeight();
            // Labels are clamped so that half the text width, converted to world units, stays
            // within 0 to maxPathX. For example textWidth 40 and scaleX 4 give 80, so cityX 50
            // becomes 80.
            for (int k3 = 0; k3 < 16; k3++) {
                if (shipImages[k3] == null) {
                    continue;
                }
                int textWidth = BitmapFont.getStringWidth(cityInfo[k3][4]);
                int labelX = cityX[k3];
                int labelY = cityY[k3];
                int shipHeight = shipImages[k3].getHeight();
                // keep the label inside the map bounds
                if (labelX < (textWidth / 2) * scaleX) {
                    labelX = (textWidth / 2) * scaleX;
                } else if (labelX > maxPathX - (textWidth / 2) * scaleX) {
                    labelX = maxPathX - (textWidth / 2) * scaleX;
                }
                if (labelY + (shipHeight / 2 + lineHeight) * scaleY > maxPathY) {
                    labelY -= labelY + (shipHeight / 2 + lineHeight) * scaleY - maxPathY;
                }
                int screenX = (labelX - cameraX) / scaleX;
                // The label goes 1 px below the ship image, anchored top-centre (17).
                int screenY = (labelY - cameraY) / scaleY + shipHeight / 2 + 1;
                BitmapFont.drawString(cityInfo[k3][4], screenX, screenY, 17);
            }

            BitmapFont.setFontIndex(1);
            // The three values are shown as one spaced string, centred 2 px from the top.
            BitmapFont.drawString("" + coins + " " + budgetStart + " " + budgetLeft, screenWidth / 2, 2, 17);
            if (!levelDone && animating) {
                drawMessageBox(graphics, 1);
            }
            if (!ballMoving) {
                // The strip is centred for five slots; icon width 30 on a 176 px screen gives left
                // 13, and cursorY 3 puts hudImages[3] at 73.
                int hudLeft = screenWidth / 2 - (hudImages[1].getWidth() * 5) / 2;
                int hudTop = screenHeight - 26;
                graphics.drawImage(hudImages[0], hudLeft, hudTop, 20);
                int iconX = hudLeft + hudImages[1].getWidth() * (cursorY - 1);
                graphics.drawImage(hudImages[cursorY - 1 + 1], iconX, hudTop, 20);
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString(iconNames[cursorY - 1], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, 3);
            } else if (levelDone) {
                drawMenu(graphics);
            }
            // When the level is done the menu is drawn, with message box 2 over it while
            // animating.
            if (levelDone) {
                drawMenu(graphics);
                if (animating) {
                    drawMessageBox(graphics, 2);
                }
            }
            if (ballMoving) {
                graphics.drawImage(cornerImages[2], screenWidth, screenHeight, 40);
            } else {
                graphics.drawImage(cornerImages[0], 0, screenHeight, 36);
                graphics.drawImage(cornerImages[1], screenWidth, screenHeight, 40);
            }
        } else if (creditsUsed == 0) {
            graphics.setColor(0x4a4a4a);
            graphics.drawLine(0, 0, 0, screenHeight);
            graphics.setColor(0x4e4e4e);
            graphics.drawLine(1, 0, 1, screenHeight);
            graphics.setColor(0x757575);
            graphics.drawLine(2, 0, 2, screenHeight);
            graphics.setColor(0x585858);
            graphics.drawLine(3, 0, 3, screenHeight);
            graphics.setColor(0x292929);
            graphics.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
            graphics.setColor(0x1d1d1d);
            graphics.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
            graphics.setColor(0x3b3b3b);
            graphics.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
            graphics.setColor(0x787878);
            graphics.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
            graphics.drawImage(backgroundTop, 0, 0, 20);
            backgroundTop.getHeight();
            graphics.drawImage(backgroundBottom, 0, screenHeight, 36);
            // When currentPlayer is 0 the message for difficultyLevel is shown with the earned
            // amount below it; otherwise message 3 is shown, or message 4 when difficultyLevel is
            // 2.
            if (currentPlayer == 0) {
                BitmapFont.setFontIndex(0);
                int lineHeight = BitmapFont.getLineHeight();
                int textY = screenHeight / 2 - lineHeight;
                BitmapFont.drawString(messages2[difficultyLevel], screenWidth / 2, textY, 17);
                BitmapFont.drawString("\u0412\u044b \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u043b\u0438 " + earned, screenWidth / 2, textY + lineHeight, 3);
            } else {
                BitmapFont.setFontIndex(0);
                int lineHeight = BitmapFont.getLineHeight();
                int textY = screenHeight / 2 - lineHeight / 2;
                int messageIndex = 3;
                if (difficultyLevel == 2) {
                    messageIndex = 4;
                }
                BitmapFont.drawString(messages2[messageIndex], screenWidth / 2, textY, 17);
            }
        }
        // The delete dialog and the overlay are drawn on every branch, after everything else.
        if (confirmDelete) {
            drawDialog(graphics, 2);
        }
        if (showOverlay) {
            graphics.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, 3);
        }
    }

}
