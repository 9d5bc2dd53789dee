/*
 * Draws two full screens for a MIDP canvas game from shared fields: a pre-battle summary screen
 * and the battle scene with its HUD and end-of-level overlays. Neither drawing routine takes game
 * state as parameters or assigns any field of the class; both only read fields. Stored positions
 * are in world units and are divided by scaleX and scaleY to get pixels. The battle scene is
 * painted in layers, and later layers cover earlier ones. Each layer sits in its own try/catch
 * that prints to System.out, so a bad index in one layer costs only that layer and not the whole
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state as fields. The paint routines below depend on the parallel arrays and
 * counters staying in step with each other.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private boolean running2 = false;
    public long startTime = 0;
    private int screenWidth, screenHeight;
    private static int timeoutMillis = 30000;
    /**
     * Divisors from world coordinates to pixels, shared by every positioned drawImage in the
     * battle scene. Integer division truncates: with scaleX 2, a bulletX of 101 lands on pixel 50.
     * Both must be nonzero.
     */
    private int scaleX;
    private int scaleY;
    private Image[] cornerImages = new Image[3];
    /**
     * Selects which of the three menu items and labels the info screen shows. Both
     * beforeBattleImages[mapX] and attackActionLabels[mapX] are read, so it must stay within 0..2.
     */
    private int mapX;
    private String[] attackActionLabels = new String[3];
    /**
     * When true, the info screen is left black apart from the optional overlay image.
     */
    private boolean hideStats;
    private boolean isGamePaused;
    private int[] pathX = new int[10];
    private int damage;
    private int bombCount;
    /**
     * Bit flags read by the info screen: bit 1, bit 2 and bit 4 each enable one listed row. For
     * example, a value of 5 shows the first and third rows only.
     */
    private int creditsUsed;
    private Image[] bulletImages;
    /**
     * Live bullets occupy indices 0..bulletCount-1 of the three parallel arrays below, and
     * bulletType indexes bulletImages.
     */
    private int bulletCount = 0;
    private int[] bulletX = new int[maxBullets];
    private int[] bulletY = new int[maxBullets];
    private int[] bulletType = new int[maxBullets];
    /**
     * The entry at [0][fuelLevels[0]] is the full-scale value of the red HUD bar and is used as
     * its divisor.
     */
    private int[][] routeTable;
    /**
     * Current value of the red HUD bar, measured against the routeTable entry.
     */
    private int ammo2;
    private int coins;
    private boolean showOverlay = false;
    private Image[] overlayImage = new Image[1];
    /**
     * Chooses between showing bombCount and a fixed caption in the first framed box of the info
     * screen.
     */
    private boolean bombsAvailable = false;
    /**
     * Chooses between showing damage and a fixed caption in the second framed box of the info
     * screen.
     */
    private boolean hasSecondOption = false;
    /**
     * Indices used by the info screen: 0..2 are the selectable items, 3 and 4 are the top and
     * bottom panels, 8 is the header band, and 5, 6, 7 and 9 are icons beside the values.
     */
    private Image[] beforeBattleImages = new Image[10];
    private Image[] attackMenuImages = new Image[3];
    private Image backgroundTop = null;
    private Image backgroundBottom = null;
    private Image[] gaugeImages = new Image[3];
    private Image[] arrowImages = new Image[2];//bullet type indicator
    private Image[] asteroidImages = new Image[6];
    /**
     * Number of debris entries drawn from asteroidTypes, itemX and itemY. Those arrays hold 10
     * entries, so values above 10 only log errors.
     */
    private byte alertLevel = 0;
    private byte[] asteroidTypes = new byte[10];
    private int[] itemX = new int[10];
    private int[] itemY = new int[10];
    /**
     * When true, the battle scene paints only the black fill plus any dialog and overlay.
     */
    private boolean backgroundReady;
    /**
     * Read only when difficulty is negative; it then enables the grey-bordered failure screen.
     */
    private boolean levelEnded;
    private Image backgroundImage2;
    private boolean animateOverlay;
    private boolean confirmDelete;
    /**
     * When set, the in-game menu is drawn over the finished battle frame.
     */
    private boolean levelDone;
    private int budget;
    /**
     * limitX and limitY are the player ship's world position. bannerHeight is the ship height that
     * places the engine flame below its centre.
     */
    private int limitX;
    private int limitY;
    private int bannerHeight;
    /**
     * Weapon indicator: values below 0 draw nothing, 0 or 1 use the first arrow, and larger values
     * use the second. In every case nextWeapon+1 pips are drawn.
     */
    private byte nextWeapon;
    private byte[] fuelLevels;
    /**
     * Value of the blue HUD bar; 200 fills it exactly.
     */
    private int coins2 = 200;
    /**
     * Printed in the HUD. A negative value switches the battle scene from normal play to the
     * failure branch.
     */
    private byte difficulty = 5;
    private Image[] levelIcons = new Image[3];
    /**
     * Only element 2 is read here, as the index into engineImages, so it must be 0 or 1.
     */
    private byte[] playerFrames = new byte[3];
    private Image[] engineImages = new Image[2];
    /**
     * Index into levelIcons for the ship sprite; it must stay within 0..2.
     */
    private byte currentLevel3;
    private Image[] explosionImages = new Image[4];
    /**
     * World position and current frame of the player explosion. A frame of -1 draws nothing.
     */
    private int explosionX, explosionY, explosionFrame;
    /**
     * When true, the explosion frame replaces the ship and its engine flame.
     */
    private boolean gameOver;//explosion
    private boolean respawning;
    /**
     * While respawning, only odd values of this counter draw the ship, which makes it blink.
     */
    private int blinkCounter2;
    /**
     * Slots 0..29 are read every frame, so the array needs at least 30 Lander entries.
     */
    private Lander[] actors;
    /**
     * Indexed by an actor's thrust, which gives 12 kinds. Each row holds enemyFrameCounts[kind]
     * body frames, followed by overlay frames selected by currentBonus.
     */
    private Image[][] actorFrames = new Image[12][];
    private int[] enemyFrameCounts = new int[12];
    /**
     * Zero means the body frame follows movement direction; any other value means the frame is
     * taken from the actor's lives field.
     */
    private int[] actorFrameDelays = new int[12];
    private Image[][] enemyExplosionImages = new Image[12][];
    /**
     * Drawn for the first bonusScore entries of the enemyExplosionType arrays, indexed
     * [kind][frame].
     */
    private Image[][] asteroidImages2 = new Image[3][];
    private int bonusScore;
    private int[] enemyExplosionTypeX;
    private int[] enemyExplosionTypeY;
    private int[] enemyExplosionTypeKind;
    private int[] enemyExplosionTypeFrame;
    /**
     * Number of live entries in the enemyExplosion arrays.
     */
    private int enemyExplosionCount;
    private int[] enemyExplosionX;
    private int[] enemyExplosionY;
    private int[] enemyExplosionKind;
    private int[] enemyExplosionFrame;
    /**
     * Live effects occupy 0..effectCount-1. An effect with no image may instead be drawn as a box
     * from effectWidth, effectHeight and effectKind.
     */
    private int effectCount = 0;
    private int[] effectX = new int[maxEffects];
    private int[] effectY = new int[maxEffects];
    private Image[] activeEffectImages = new Image[maxEffects];
    private int[] effectHeight = new int[maxEffects];
    private int[] effectWidth = new int[maxEffects];
    private int[] effectKind = new int[maxEffects];
    /**
     * Cull line: an actor is drawn only when posY plus half its fuel value exceeds this value.
     */
    private int screenLeftEdge;

    //------------------------------------------------------------------------------

    private void drawInfoScreen(Graphics g) {
        // Resets the clip to the full canvas, so a smaller clip left by an earlier paint cannot
        // hide part of this screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (!hideStats) {
            int border1Left = 0;
            int border1Top = 0;
            int attackIconWidth = attackMenuImages[0].getWidth();
            // Left x of a column as wide as the header band and centred on screen; icons and
            // frames align to it. For example, a width of 176 with a 120-pixel band gives 28.
            int menuOffsetY = screenWidth / 2 - beforeBattleImages[8].getWidth() / 2;
            {
                // Four one-pixel vertical lines in different shades form a bevelled border at each
                // side edge.
                g.setColor(0x783c1b);
                g.drawLine(0, 0, 0, screenHeight);
                g.setColor(0x783c1b);
                g.drawLine(1, 0, 1, screenHeight);
                g.setColor(0xb02c04);
                g.drawLine(2, 0, 2, screenHeight);
                g.setColor(0xa12c1d);
                g.drawLine(3, 0, 3, screenHeight);

                g.setColor(0x511a08);
                g.drawLine(screenWidth - 4, 0, screenWidth - 4, screenHeight);
                g.setColor(0x410200);
                g.drawLine(screenWidth - 3, 0, screenWidth - 3, screenHeight);
                g.setColor(0xd61d16);
                g.drawLine(screenWidth - 2, 0, screenWidth - 2, screenHeight);
                g.setColor(0xc12f1f);
                g.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight);
            }

            // The cursor starts just below the top panel image.
            int y1 = beforeBattleImages[3].getHeight();
            {
                g.drawImage(beforeBattleImages[3], border1Left, border1Top, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[4], border1Left, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                // Lays out three equally wide item slots centred on screen, with the first slot
                // 1.5 widths left of centre, then moves right by mapX slots. With a width of 176
                // and 40-pixel items, mapX 1 gives 88-60+40 = 68. Only the selected item is drawn.
                int imageX = screenWidth / 2 - beforeBattleImages[0].getWidth() * 3 / 2;
                int imageY = screenHeight - 26;
                imageX += (beforeBattleImages[0].getWidth() * mapX);
                g.drawImage(beforeBattleImages[mapX], imageX, imageY, Graphics.LEFT | Graphics.TOP);
                BitmapFont.setFontIndex(1);
                // The label of the selected item is centred horizontally, half a line above a
                // 3-pixel margin from the bottom.
                BitmapFont.drawString(attackActionLabels[mapX], screenWidth / 2, screenHeight - BitmapFont.getLineHeight() / 2 - 3, Graphics.HCENTER | Graphics.VCENTER);


            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                BitmapFont.setFontIndex(0);
                // Centres one text line in the header band, rounding the half line height up for
                // odd heights. A 16-pixel band and a 9-pixel line give y1 + 8 - 5 = y1 + 3.
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u0412\u0441\u0442\u0440\u0435\u0447\u0435\u043d\u043d\u044b\u0435 \u0432\u0440\u0430\u0433\u0438", screenWidth / 2, cy, (Graphics.HCENTER | Graphics.TOP));
            }

            {
                // Moves the cursor past the header band plus a 1-pixel gap.
                y1 += beforeBattleImages[8].getHeight() + 1;
                // Each flagged row draws an icon in the left column and text centred half an icon
                // width right of centre, then moves the cursor one line plus one pixel.
                if ((creditsUsed & 0x1) != 0) {
                    g.drawImage(attackMenuImages[2], menuOffsetY, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u0410\u0441\u0442\u0435\u0440\u043e\u0438\u0434\u044b", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

                if ((creditsUsed & 0x2) != 0) {
                    g.drawImage(attackMenuImages[0], menuOffsetY, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u0418\u043c\u043f\u0435\u0440\u0441\u043a\u0438\u0435 \u0432\u043e\u0439\u0441\u043a\u0430", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

                if ((creditsUsed & 0x4) != 0) {
                    g.drawImage(attackMenuImages[1], menuOffsetY, y1, Graphics.LEFT | Graphics.TOP);
                    BitmapFont.drawString("\u041f\u0438\u0440\u0430\u0442\u044b", screenWidth / 2 + attackIconWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                    y1 += BitmapFont.getLineHeight() + 1;
                }

            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041e\u0442\u043a\u0443\u043f", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                // Below the header, two icons are drawn inside the column: one anchored left at x1
                // and one anchored right at the mirrored x, with the value centred between them.
                int x1 = menuOffsetY;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[6], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[9], screenWidth - x1, sy1 + 1, Graphics.RIGHT | Graphics.TOP);
                // Half the header height, rounded up. It is subtracted from the icon's vertical
                // midpoint to place the value text.
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);
                {
                    if (bombsAvailable) {
                        BitmapFont.drawString(bombCount + "", screenWidth / 2, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);

                    } else {
                        BitmapFont.drawString("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d", screenWidth / 2, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Moves the cursor below the icon row with a 2-pixel gap, ready for the next
                    // block.
                    y1 = sy1 + beforeBattleImages[6].getHeight() + 2;
                }
            }

            {
                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041e\u0431\u043b\u0435\u0442", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                int x1 = menuOffsetY;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[5], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[7], screenWidth - x1, sy1 + 1, Graphics.RIGHT | Graphics.TOP);
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);
                {
                    // Same layout as the block above, using the other icon pair and the damage
                    // value.
                    if (hasSecondOption) {
                        BitmapFont.drawString(damage + "", screenWidth / 2, sy1 + beforeBattleImages[5].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);

                    } else {
                        BitmapFont.drawString("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d", screenWidth / 2, sy1 + beforeBattleImages[5].getHeight() / 2 - dy + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    y1 = sy1 + beforeBattleImages[5].getHeight() + 2;
                }
            }

            {

                g.drawImage(beforeBattleImages[8], screenWidth / 2, y1, Graphics.HCENTER | Graphics.TOP);
                int cy = y1 + beforeBattleImages[8].getHeight() / 2 - (BitmapFont.getLineHeight() / 2 + (BitmapFont.getLineHeight() % 2 == 0 ? 0 : 1));
                BitmapFont.drawString("\u041d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442\u044c", screenWidth / 2, cy, Graphics.HCENTER | Graphics.TOP);

                // In the last block, budget sits right of the left-column icon and coins sits
                // right of a second icon at screen centre. Both use the same vertical offset,
                // taken from icon 6.
                int x1 = menuOffsetY;
                int sy1 = y1 + beforeBattleImages[8].getHeight();
                g.drawImage(beforeBattleImages[6], x1, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                g.drawImage(beforeBattleImages[5], screenWidth / 2, sy1 + 1, Graphics.LEFT | Graphics.TOP);
                int dy = beforeBattleImages[8].getHeight() / 2 + (beforeBattleImages[8].getHeight() % 2 == 0 ? 0 : 1);

                BitmapFont.drawString(budget + "", x1 + beforeBattleImages[6].getWidth() + 1, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.LEFT | Graphics.TOP);
                BitmapFont.drawString(coins + "", screenWidth / 2 + beforeBattleImages[5].getWidth() + 1, sy1 + beforeBattleImages[6].getHeight() / 2 - dy + 1, Graphics.LEFT | Graphics.TOP);
            }

        }

        // The overlay is drawn last and is not affected by hideStats, so it always covers the
        // centre of the screen.
        if (showOverlay) {
            g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Paints the battle frame in z-order: background, debris, corner and weapon HUD, bullets,
     * effects, actors, player, explosions, gauges, then menus and dialogs.
     */
    private void drawBattleScene(Graphics g) {

        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A paused game or a set backgroundReady skips every layer. Only the black fill and
            // the dialog and overlay at the end remain.
            if (!isGamePaused && !backgroundReady) {
                if (difficulty > -1) {

                    if (backgroundImage2 != null) {
                        g.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }

                    // Each debris item sits in its own try, so a bad type index logs that item and
                    // the loop goes on.
                    if (alertLevel > 0) {
                        for (int i = 0; i < alertLevel; ++i) {
                            try {
                                if (asteroidImages[asteroidTypes[i]] != null) {
                                    g.drawImage(asteroidImages[asteroidTypes[i]], itemX[i] / scaleX, itemY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint space garb. # " + i + ", type " + asteroidTypes[i]);
                            }
                        }
                    }

                    {
                        // Decoration anchored to the bottom-right corner.
                        g.drawImage(cornerImages[2], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    }

                    {
                        if (nextWeapon == 0 || nextWeapon == 1) {
                            g.drawImage(arrowImages[0], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                        } else if (nextWeapon > 1) {
                            g.drawImage(arrowImages[1], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                        }

                        if (nextWeapon > -1) {
                            // Draws nextWeapon+1 pips 2 pixels apart, starting at x 5, with their
                            // tops level with the top of the arrow image. Each pip is a dark
                            // outline with a lighter centre line; nextWeapon 2 puts pips at x 5, 7
                            // and 9.
                            for (int i = 0; i < nextWeapon + 1; ++i) {
                                g.setColor(0x3c03b3);
                                g.drawRect(2 + i * 2 + 3, screenHeight - arrowImages[0].getHeight(), 2, 4);
                                g.setColor(0x916af3);
                                g.drawLine(2 + i * 2 + 3 + 1, screenHeight - arrowImages[0].getHeight() + 1, 2 + i * 2 + 3 + 1, screenHeight - arrowImages[0].getHeight() + 3);
                            }
                        }

                    }

                    //bullets
                    try {
                        if (bulletCount > 0) {
                            for (int i = 0; i < bulletCount; ++i) {
                                try {
                                    if (bulletImages[bulletType[i]] != null) {
                                        g.drawImage(bulletImages[bulletType[i]], bulletX[i] / scaleX, bulletY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } catch (Exception e) {
                                    System.out.println("Error paint bullets. # " + i + ", type " + bulletType[i]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error paint bullets");
                    }

                    //effects
                    try {
                        // Effects with an image are centred on their position. Effects without one
                        // are drawn only on screens 180 pixels tall or less.
                        if (effectCount > 0) {
                            g.setColor(0x00ff00);
                            for (int i = 0; i < effectCount; ++i) {
                                try {
                                    if (activeEffectImages[i] != null) {
                                        g.drawImage(activeEffectImages[i], effectX[i] / scaleX, effectY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    } else {
                                        // on small screens an effect without an image is drawn as a filled box
                                        if (screenHeight <= 180) {
                                            switch (effectKind[i]) {
                                                case 0:
                                                    g.setColor(0x6edc67);
                                                    // The box spans from the position minus its width
                                                    // and height to the position itself, so the stored
                                                    // point is the box's lower-right corner.
                                                    g.fillRect((effectX[i] - effectWidth[i]) / scaleX, (effectY[i] - effectHeight[i]) / scaleY, effectWidth[i] / scaleX, effectHeight[i] / scaleY);
                                                    break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("Error paint enemy bullets. # " + i);
                                }
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy bullets");
                    }

                    //enemies
                    try {
                        g.setColor(0xff0000);
                        // Always walks 30 actor slots, whatever the number of active actors, and
                        // each slot has its own try.
                        for (int i = 0; i < 30; ++i) {
                            try {
                                if (actors[i].active && actors[i].posY + actors[i].fuel / 2 > screenLeftEdge) {
                                    int ex = actors[i].posX;
                                    int ey = actors[i].posY;
                                    // Drawing needs a positive frame count, a non-null frame row
                                    // and a first frame; otherwise the actor is skipped without a
                                    // log line.
                                    if (enemyFrameCounts[actors[i].thrust] > 0) {
                                        if (actorFrames[actors[i].thrust] != null) {
                                            if (actorFrames[actors[i].thrust][0] != null) {
                                                int frame = 0;
                                                try {
                                                    // A one-frame kind always uses frame 0. Multi-frame
                                                    // kinds start from the middle frame 1.
                                                    if (enemyFrameCounts[actors[i].thrust] > 1) {

                                                        frame = 1;
                                                        if (actorFrameDelays[actors[i].thrust] == 0) {
                                                            // frame follows the direction of horizontal travel
                                                            if (actors[i].mode == 1 || ((actors[i].mode == 3) && actors[i].posY < actors[i].groundY)) {
                                                                frame = 1;
                                                            } else {
                                                                if (actors[i].velocityX > 0) {
                                                                    frame = 2;
                                                                } else if (actors[i].velocityX < 0) {
                                                                    frame = 0;
                                                                }
                                                            }
                                                        } else {
                                                            // For kinds with a nonzero delay, lives is used
                                                            // directly as the frame index.
                                                            frame = actors[i].lives;
                                                        }

                                                    }
                                                } catch (Exception e) {
                                                    System.out.println("Error paint enemy. # " + frame + ", type " + actors[i].thrust);
                                                }
                                                // A separate try lets the draw go ahead with
                                                // whatever frame was chosen before any failure in
                                                // the selection step.
                                                try {
                                                    if (actorFrames[actors[i].thrust][frame] != null) {
                                                        g.drawImage(actorFrames[actors[i].thrust][frame], ex / scaleX, ey / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                                    }
                                                } catch (Exception e) {
                                                    System.out.println("Error 2 paint enemy. # " + frame + ", type " + actors[i].thrust);
                                                }

                                                // The overlay frame comes after the body frames in
                                                // the same row and is bottom-anchored at ey plus
                                                // half the fuel value.
                                                if (actors[i].maxBonus > 0 && actors[i].currentBonus > -1) {
                                                    // compensates for rounding of the half height when scaling
                                                    int dy = 0;
                                                    // Adds one pixel when scaling the two parts
                                                    // separately gives the same row as scaling the sum
                                                    // and the scaled fuel is odd. With ey 10, fuel 6 and
                                                    // scale 2, both give 6 and 3 is odd, so the bottom
                                                    // is at 7.
                                                    if ((ey / scaleY + actors[i].fuel / 2 / scaleY) == (ey + actors[i].fuel / 2) / scaleY) {
                                                        if (actors[i].fuel / scaleY % 2 != 0) {
                                                            dy = 1;
                                                        }
                                                    }
                                                    try {
                                                        if (actorFrames[actors[i].thrust][enemyFrameCounts[actors[i].thrust] + actors[i].currentBonus] != null) {
                                                            g.drawImage(actorFrames[actors[i].thrust][enemyFrameCounts[actors[i].thrust] + actors[i].currentBonus], ex / scaleX, ((ey + actors[i].fuel / 2) / scaleY) + dy, Graphics.HCENTER | Graphics.BOTTOM);
                                                        }
                                                    } catch (Exception e) {
                                                        System.out.println("Error paint anim enemy. # " + frame + ", type " + actors[i].thrust);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy at cicle type " + actors[i].thrust);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error paint enemy");
                    }

                    //player
                    try {
                        // An explosionFrame of -1 draws nothing, and frames past the end of
                        // explosionImages only log an error.
                        if (gameOver) {
                            //explode
                            try {
                                if (explosionFrame > -1) {
                                    if (explosionImages[explosionFrame] != null) {
                                        g.drawImage(explosionImages[explosionFrame], explosionX / scaleX, explosionY / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint ship explose");
                            }

                        } else {
                            // while respawning the ship blinks
                            if (!respawning || (blinkCounter2 & 1) != 0) {
                                // Outside respawning the ship is drawn every frame. The sprite and
                                // flame are drawn separately, so either image may be missing.
                                if (levelIcons[currentLevel3] != null) {
                                    g.drawImage(levelIcons[currentLevel3], limitX / scaleX, limitY / scaleY, Graphics.HCENTER | Graphics.VCENTER);

                                }
                                if (engineImages[playerFrames[2]] != null) {
                                    // The flame is top-anchored at half the ship height below its
                                    // centre, raised 5 pixels so it meets the sprite.
                                    g.drawImage(engineImages[playerFrames[2]], limitX / scaleX, (limitY + bannerHeight / 2) / scaleY - 5, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint ship");
                    }

                    //collapse
                    try {
                        // Enemy explosions are drawn after the player, so they appear on top of
                        // the ship.
                        for (int i = 0; i < enemyExplosionCount; ++i) {
                            try {
                                if (enemyExplosionImages[enemyExplosionKind[i]][enemyExplosionFrame[i]] != null) {
                                    g.drawImage(enemyExplosionImages[enemyExplosionKind[i]][enemyExplosionFrame[i]], enemyExplosionX[i] / scaleX, enemyExplosionY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy explose. # " + enemyExplosionFrame[i] + ", type " + enemyExplosionKind[i]);
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy explose");
                    }

                    try {
                        // bonusScore is used as the count of entries drawn from the
                        // enemyExplosionType arrays.
                        for (int i = 0; i < bonusScore; ++i) {
                            try {
                                if (asteroidImages2[enemyExplosionTypeKind[i]][enemyExplosionTypeFrame[i]] != null) {
                                    g.drawImage(asteroidImages2[enemyExplosionTypeKind[i]][enemyExplosionTypeFrame[i]], enemyExplosionTypeX[i] / scaleX, enemyExplosionTypeY[i] / scaleY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } catch (Exception e) {
                                System.out.println("Error paint enemy explose types. # " + enemyExplosionTypeFrame[i] + ", type " + enemyExplosionTypeKind[i]);
                            }
                        }

                    } catch (Exception e) {
                        System.out.println("Error paint enemy explose types");
                    }

                    //hud
                    {
                        // The HUD is laid out left to right with a moving x: icon, difficulty
                        // number, then two bars. Each item advances x by its width plus a gap.
                        int x = 2;
                        int d = 0;
                        g.drawImage(gaugeImages[0], x, 2, Graphics.LEFT | Graphics.TOP);
                        x += (gaugeImages[0].getWidth() + 2);

                        BitmapFont.setFontIndex(0);
                        String lab = "" + difficulty;

                        BitmapFont.drawString(lab, x, d, Graphics.LEFT | Graphics.TOP);
                        x += (BitmapFont.getStringWidth(lab) + 5);


                        // Both bars are twice the width of the second gauge icon. The grey
                        // full-length bar is drawn first and the coloured fill on top of it.
                        int dd = gaugeImages[1].getWidth() * 2;
                        g.drawImage(gaugeImages[1], x, 3, Graphics.LEFT | Graphics.TOP);
                        x += (gaugeImages[1].getWidth() + 2);
                        // Scales coins2 against 200. With a 20-pixel bar and coins2 at 100, the
                        // fill is 10 pixels; values above 200 run past the grey bar.
                        int sdd = (coins2 * dd) / 200;
                        g.setColor(0xaaaaaa);
                        g.fillRect(x, 5, dd, 5);
                        g.setColor(0x0000ff);
                        g.fillRect(x, 5, sdd, 5);
                        x += (dd + 5);



                        g.drawImage(gaugeImages[2], x, 3, Graphics.LEFT | Graphics.TOP);
                        x += gaugeImages[2].getWidth() + 2;
                        // Fill is proportional to ammo2 over the routeTable entry for
                        // fuelLevels[0], using integer division.
                        sdd = (ammo2 * dd) / routeTable[0][fuelLevels[0]];
                        g.setColor(0xaaaaaa);
                        g.fillRect(x, 5, dd, 5);
                        g.setColor(0xff0000);
                        g.fillRect(x, 5, sdd, 5);

                    }

                    // The menu is drawn over the finished frame, and the message box is drawn over
                    // the menu while animateOverlay is set.
                    if (levelDone) {
                        drawMenu(g);

                        if (animateOverlay) {
                            drawMessageBox(g, 2);
                        }

                    }

                } else {
                    // Failure screen: grey bevelled side borders, top and bottom panels, and one
                    // fixed caption.
                    if (levelEnded) {
                        try {
                            int border1Left = 0;
                            int border1Top = 0;

                            {
                                g.setColor(0x4a4a4a);
                                g.drawLine(border1Left, border1Top, border1Left, screenHeight);
                                g.setColor(0x4e4e4e);
                                g.drawLine(border1Left + 1, border1Top, border1Left + 1, screenHeight);
                                g.setColor(0x757575);
                                g.drawLine(border1Left + 2, border1Top, border1Left + 2, screenHeight);
                                g.setColor(0x585858);
                                g.drawLine(border1Left + 3, border1Top, border1Left + 3, screenHeight);

                                g.setColor(0x292929);
                                g.drawLine(screenWidth - 4, border1Top, screenWidth - 4, screenHeight);
                                g.setColor(0x1d1d1d);
                                g.drawLine(screenWidth - 3, border1Top, screenWidth - 3, screenHeight);
                                g.setColor(0x3b3b3b);
                                g.drawLine(screenWidth - 2, border1Top, screenWidth - 2, screenHeight);
                                g.setColor(0x787878);
                                g.drawLine(screenWidth - 1, border1Top, screenWidth - 1, screenHeight);
                            }

                            g.drawImage(backgroundTop, border1Left, border1Top, Graphics.LEFT | Graphics.TOP);
                            int y = border1Top + backgroundTop.getHeight();
                            g.drawImage(backgroundBottom, border1Left, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                            BitmapFont.setFontIndex(0);
                            int dy = BitmapFont.getLineHeight();
                            // Centres the single caption line vertically: half the screen height
                            // minus half the line height.
                            dy = screenHeight / 2 - dy / 2;
                            BitmapFont.drawString("\u041c\u0438\u0441\u0441\u0438\u044f \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0430", screenWidth / 2, dy, (Graphics.HCENTER | Graphics.TOP));
                        } catch (Exception e) {
                            System.out.println("Error paint battle: Lives < 0: " + e);
                        }

                    }
                }
            }

            // The dialog and overlay are drawn after every branch, including paused and
            // backgroundReady, so they always appear on top.
            if (confirmDelete) {
                drawDialog(g, 2);
            }
            if (showOverlay) {
                g.drawImage(overlayImage[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

        } catch (Exception e) {
            System.out.println("Error paint battle");
        }

    }

}
