/*
 * Runs the game's canvas screens: it loads image sets from a packed resource, sizes and tiles
 * message, dialog and menu boxes drawn with the bitmap font, advances the timed intro screens and
 * the input-driven transitions through setScreen, and generates the route offers shown to the
 * player. Each show method computes box geometry into fields that its matching draw method reads
 * later, so the show call must come first. The timed screens share elapsedMillis as a frame
 * counter that is reset on every transition. planAttacks fills parallel per-slot offer arrays and
 * leaves the number of filled slots in maxStage.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All game state lives in instance fields shared by the methods below, while the resource reader
 * and the random generator are static and so shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private Thread gameThread = null;
	private boolean running = false;
	private boolean running2 = false;
	/**
	 * Scratch buffer for the record currently being turned into an image; loadGameImages sets it
	 * to null when done so the bytes can be collected.
	 */
	private byte[] tempBytes = null;
	public static final ResourceReader resourceLoader = new ResourceReader();
	private int tick = 0;
	private long startTime2;
	public long startTime = 0L;

	/**
	 * Counted in update calls rather than real milliseconds: each timed screen adds 1 per call and
	 * moves on after 80 calls or as soon as a key is held.
	 */
	public long elapsedMillis = 0;
	private int screenWidth;
	private int screenHeight;
	private int countdown;
	private int menuIndex;
	private int[] objectY = new int[28];
	private int cursorX;

	private int[] pathX = new int[10];
	private int[] pathY = new int[10];
	private int budgetStart;
	private int budgetLeft;
	private int budgetBonus;
	private int bottomMargin;
	private int cashReward;
	private int damage;
	private int scrollX;
	private int[] barBounds = new int[4]; // [0] left [1] top [2] right [3] bottom
	private int barHeight;
	private boolean initialized;
	private int scrollOffset;
	private int animFrame2; // Line height of the scroll list
	private int barStart;
	private int totalRows;

	public VolumeControl[] volumeControls = new VolumeControl[PLAYER_COUNT];
	public Player[] players = new Player[PLAYER_COUNT];
	private Image titleImage;
	private Image backgroundImage;
	private Image bgImage;
	private String message = new String("");

	public Image[] buttonIcons = new Image[3]; // Background tiles for the boxes

	private Image[] frameImages = new Image[2];
	/**
	 * 0 means muted; any other value lets the transitions start music.
	 */
	private byte soundOn = 1;
	private Image[] arrowImages2 = new Image[2];

	private int headerHeight;
	private int hudY2;
	private int hudWidth;
	private int bottomBarHeight;

	public VolumeControl[] bgmControls = new VolumeControl[1];
	public Player[] musicPlayers = new Player[1];

	private Image[] gaugeImages = new Image[3];
	private Image[] arrowImages = new Image[2];
	private Image[] asteroidImages = new Image[6];

	/**
	 * On entry to planAttacks this is the number of offers wanted; on exit it is the number of
	 * slots actually filled.
	 */
	private byte maxStage;

	private String[] moveLabels = new String[3]; // Mission texts
	private int[] moveKinds = new int[3];
	private byte[] moveObjects = new byte[3]; // object Id
	private byte[] moveDurations = new byte[3];
	private int lastPath;
	private int attackCount = 0;
	/**
	 * Only bit 0 is read here, and it decides whether the offer for level 13 gets the header
	 * prefix.
	 */
	private byte unlockFlags;
	private String[] moveTemplates = new String[12]; // Default messages per mission
	private String[] objectNames = new String[126]; // Object Names
	private String[] cargoNames = new String[15];// Cargo Names
	private String[] headerTexts = new String[2];

	// Mission Properties
	private int[] moveTypes = new int[3]; // Number of points on each route
	/**
	 * Indexed by offer slot and then route point, holding city indexes; it must have a row for
	 * every slot up to maxStage and room for the longest level route before planAttacks runs.
	 */
	private int[][] levelIds;
	private int[] levelParams = new int[3];
	private int[] moveTurns = new int[3];
	private int[][] levelXs; // Each value related to int[][] levelIds for X coordinates
	private int[][] levelYs; // Each value related to int[][] levelIds for Y coordinates
	private int currentPlayer;
	private int currentLevel2;
	private int[] levelRouteLengths = new int[15];
	private int[][] levelRoutes;
	private String[] levelNames2 = new String[15];
	private int[] levelCosts = new int[15]; // Base cost of each Level

	/**
	 * planAttacks lowers this by one per call until it reaches 0; at 0 the level route may be
	 * offered even when the player is not at its first city.
	 */
	private byte cooldown;
	private int[] cityX = new int[16];
	private int[] cityY = new int[16];
	private String[][] cityInfo;
	private byte cityCount;
	/**
	 * Holds 1-based city indexes, so every read subtracts 1; only the first cityCount entries are
	 * drawn from.
	 */
	private int[] activeRoutes = new int[16];
	private int currentLevel;
	/**
	 * Upper bound compared against the square-rooted distance between two cities when a
	 * destination or leg is picked at random.
	 */
	private int maxDistSquared = 30000;
	private String bannerText = new String("");
	private String bannerSubText = new String("");
	private boolean enteringName = false;
	private boolean isNewSlot = false;
	private int listMode;
	private int saveSlot = 0;
	private int previousRow;
	private String[] options = new String[5];
	private boolean animating;
	private String messageText = new String("");
	private int messageY;
	private int messageX; // Message Box properties
	private int messageWidth;
	private int messageHeight;
	private boolean confirmDelete;
	private String dialogTitle = new String("");
	private String dialogLeftText = new String("");
	private String dialogRightText = new String("");
	private int dialogY;
	private int dialogX;
	private int dialogWidth;
	private int dialogHeight;
	private boolean levelDone;
	private String[] menuItems;
	private int menuY;
	private int menuX;
	private int menuWidth;
	private int menuHeight;
	private int menuCursor;
	/**
	 * Set on leaving the splash screen to the background width times the title height.
	 */
	public int pixelCount;
	/**
	 * Dropped to null when the title fade ends, together with the title and background images.
	 */
	public int[] frameBuffer = new int[12928];
	public int alphaLevel = 255;
	private boolean keyLeft2 = false;
	private boolean downHeld = false;
	private boolean fireKey = false;
	private boolean altUp = false;
	private boolean fireAlt = false;
	private boolean altDown = false;
	private boolean anyKeyHeld = false;
	private Image[][] asteroidImages2 = new Image[3][];
	/**
	 * loadGameImages starts each of the three sets at 1.
	 */
	private int[] shipExplosionDelays = new int[3];
	public static Random random = new Random(System.currentTimeMillis());

	private void loadGameImages() {
		// Records are read strictly in order, 12 frames then 6, 3 and 2 images, 25 in all, so this
		// order must match the order inside battle.pak.
		resourceLoader.open("/Res/SE_176_220/battle.pak", (byte) 40, this.getClass());
		// Rewinds to the first record, since the loader is static and may have been left elsewhere
		// by an earlier read.
		resourceLoader.seekTo(0);
		int index;
		for (int set = 0; set < 3; set++) {
			// Each of the three sets gets four frames, read back to back.
			this.asteroidImages2[set] = new Image[4];
			this.shipExplosionDelays[set] = 1;

			for (index = 0; index < 4; index++) {
				this.tempBytes = resourceLoader.readRecord();
				this.asteroidImages2[set][index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
			}
		}

		for (index = 0; index < 6; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.asteroidImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		for (index = 0; index < 3; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.gaugeImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		for (index = 0; index < 2; index++) {
			this.tempBytes = resourceLoader.readRecord();
			this.arrowImages[index] = Image.createImage(this.tempBytes, 0, this.tempBytes.length);
		}

		// The buffer and the reader are released before loadPlayerImages runs, so the next load
		// starts with the shared reader closed.
		this.tempBytes = null;
		resourceLoader.close();
		System.gc();
		this.loadPlayerImages();
	}

	/**
	 * The box takes the middle 60% of the width starting at 20%; on a 176-pixel screen that gives
	 * x = 35 and width = 105. The text area is set to that width before counting lines so the wrap
	 * count matches the later drawing, and the height is wrapped lines times line height, centred
	 * vertically.
	 */
	private void showMessage(String text) {
		this.messageText = text;
		this.messageX = this.screenWidth * 2 / 10;
		this.messageWidth = this.screenWidth * 6 / 10;
		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(0, 0, this.messageWidth, this.screenHeight);
		this.messageHeight = BitmapFont.countWrappedLines(this.messageText) * BitmapFont.getLineHeight();
		this.messageY = this.screenHeight / 2 - this.messageHeight / 2;
		this.animating = true;
	}

	/**
	 * Fills a box 5 pixels larger on every side than the text area by repeating one background
	 * tile, then draws the text and a white outline; an index outside 0..2 falls back to tile 0.
	 */
	private void drawMessageBox(Graphics graphics, int tileIndex) {
		if (tileIndex < 0 || tileIndex > 2) {
			tileIndex = 0;
		}

		int tileWidth = this.buttonIcons[tileIndex].getWidth();
		int tileHeight = this.buttonIcons[tileIndex].getHeight();
		// One extra column and row guarantee full cover: with width 105 and a 16-pixel tile, (115
		// / 16) + 1 = 8 columns, or 128 pixels for a 115-pixel box.
		int columns = (this.messageWidth + 10) / tileWidth + 1;
		int rows = (this.messageHeight + 10) / tileHeight + 1;
		// The clip is one pixel wider than the outline width because drawRect covers width + 1
		// pixels, so the outline is not cut off while overhanging tiles are.
		graphics.setClip(this.messageX - 5, this.messageY - 5, this.messageWidth + 11, this.messageHeight + 11);

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				// Anchor 20 is TOP | LEFT, so each tile's top-left corner sits at the computed
				// point.
				graphics.drawImage(this.buttonIcons[tileIndex], this.messageX + tileWidth * column - 5, this.messageY + tileHeight * row - 5, 20);
			}
		}

		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(this.messageX, this.messageY, this.messageWidth, this.messageHeight);
		BitmapFont.drawScrollingText(this.messageText, 0, 3, true);
		graphics.setColor(16777215);
		graphics.drawRect(this.messageX - 5, this.messageY - 5, this.messageWidth + 10, this.messageHeight + 10);
		// Restores the full-screen clip so that later drawing in the same frame is not confined to
		// the box.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Uses 70% of the width from 15%, so a 176-pixel screen gives x = 26 and width = 123. Two
	 * lines are added to the wrapped title so the bottom line can hold the left and right labels.
	 * It also sets confirmDelete.
	 */
	private void showDialog(String title, String leftText, String rightText) {
		this.confirmDelete = true;
		this.dialogTitle = title;
		this.dialogLeftText = leftText;
		this.dialogRightText = rightText;
		this.dialogX = this.screenWidth * 3 / 20;
		this.dialogWidth = this.screenWidth * 14 / 20;
		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(0, 0, this.dialogWidth, this.screenHeight);
		this.dialogHeight = (BitmapFont.countWrappedLines(this.dialogTitle) + 2) * BitmapFont.getLineHeight();
		this.dialogY = this.screenHeight / 2 - this.dialogHeight / 2;
	}

	private void drawDialog(Graphics graphics, int tileIndex) {
		if (tileIndex < 0 || tileIndex > 2) {
			tileIndex = 0;
		}

		int tileWidth = this.buttonIcons[tileIndex].getWidth();
		int tileHeight = this.buttonIcons[tileIndex].getHeight();
		int columns = (this.dialogWidth + 10) / tileWidth + 1;
		int rows = (this.dialogHeight + 10) / tileHeight + 1;
		graphics.setClip(this.dialogX - 5, this.dialogY - 5, this.dialogWidth + 11, this.dialogHeight + 11);

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				graphics.drawImage(this.buttonIcons[tileIndex], this.dialogX + tileWidth * column - 5, this.dialogY + tileHeight * row - 5, 20);
			}
		}

		BitmapFont.setFontIndex(0);
		BitmapFont.setTextArea(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
		BitmapFont.drawScrollingText(this.dialogTitle, 0, 3, true);
		int lineHeight = BitmapFont.getLineHeight();
		// Both labels sit on the last line of the box: the left one anchored TOP | LEFT (20) at
		// the left edge, the right one TOP | RIGHT (24) at the right edge.
		BitmapFont.drawString(this.dialogLeftText, this.dialogX, this.dialogY + this.dialogHeight - lineHeight, 20);
		BitmapFont.drawString(this.dialogRightText, this.dialogX + this.dialogWidth, this.dialogY + this.dialogHeight - lineHeight,
				24);
		graphics.setColor(16777215);
		graphics.drawRect(this.dialogX - 5, this.dialogY - 5, this.dialogWidth + 10, this.dialogHeight + 10);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Resets the cursor to the first item and sets levelDone. Each item takes its line height plus
	 * 2 pixels, and the block is centred vertically inside the same 20%–80% band that the message
	 * box uses.
	 */
	private void showMenu(String[] items) {
		int maxWidth = 0;
		this.menuCursor = 0;
		this.levelDone = true;
		this.menuItems = items;
		this.menuX = this.screenWidth * 2 / 10;
		this.menuWidth = this.screenWidth * 6 / 10;
		BitmapFont.setFontIndex(0);

		for (int item = 0; item < this.menuItems.length; item++) {
			if (maxWidth < BitmapFont.getStringWidth(this.menuItems[item])) {
				maxWidth = BitmapFont.getStringWidth(this.menuItems[item]);
			}
		}

		this.menuHeight = this.menuItems.length * (BitmapFont.getLineHeight() + 2);
		this.menuY = this.screenHeight / 2 - this.menuHeight / 2;
	}

	private void drawMenu(Graphics graphics) {
		// A null or empty item list draws nothing, which leaves the clip untouched.
		if (this.menuItems != null && this.menuItems.length > 0) {
			int tileWidth = this.buttonIcons[0].getWidth();
			int tileHeight = this.buttonIcons[0].getHeight();
			int columns = (this.menuWidth + 10) / tileWidth + 1;
			int rows = (this.menuHeight + 10) / tileHeight + 1;
			graphics.setClip(this.menuX - 5, this.menuY - 5, this.menuWidth + 11, this.menuHeight + 11);

			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					graphics.drawImage(this.buttonIcons[0], this.menuX + tileWidth * column - 5, this.menuY + tileHeight * row - 5, 20);
				}
			}

			BitmapFont.setFontIndex(0);
			int lineHeight = BitmapFont.getLineHeight();
			graphics.setColor(255);
			// The highlight is a blue (0x0000FF) bar of one line height, placed at the cursor row
			// by the same line-height-plus-2 step used for the items.
			graphics.fillRect(this.menuX, this.menuY + (lineHeight + 2) * this.menuCursor, this.menuWidth, lineHeight);

			for (int item = 0; item < this.menuItems.length; item++) {
				// Anchor 17 is TOP | HCENTER, so each item is centred on the middle of the box.
				BitmapFont.drawString(this.menuItems[item], this.menuX + this.menuWidth / 2, this.menuY + item * (lineHeight + 2),
						17);
			}

			graphics.setColor(16777215);
			graphics.drawRect(this.menuX - 5, this.menuY - 5, this.menuWidth + 10, this.menuHeight + 10);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Splices value in place of the first occurrence of key and then searches the rebuilt string
	 * again from its start, until none is left; for example "to %IN%" with key %IN% and value X
	 * becomes "to X". The result is the input unchanged when key does not occur.
	 */
	private static String replaceAll(String text, String key, String value) {
		int index = text.indexOf(key);
		String current = text;

		while (index >= 0) {
			text = new StringBuffer().append(current.substring(0, index)).append(value).toString();
			text = new StringBuffer().append(text).append(current.substring(index + key.length(), current.length())).toString();
			current = text;
			index = text.indexOf(key);
		}

		return current;
	}

	private void updateSplash() {
		// Leaves after 80 calls, or at once while a key is held.
		if (this.elapsedMillis < 80L && !this.anyKeyHeld) {
			this.elapsedMillis += 1L;
		} else {
			this.elapsedMillis = 0L;
			this.alphaLevel = 255;
			this.setScreen(2);
			// Captured here because the title screen reads pixelCount while both images are still
			// loaded.
			this.pixelCount = this.backgroundImage.getWidth() * this.titleImage.getHeight();
			System.gc();
		}
	}

	private void updateTitleFade() {
		if (this.elapsedMillis < 80L && !this.anyKeyHeld) {
			this.elapsedMillis += 1L;
		} else {
			this.elapsedMillis = 0L;
			this.setScreen(3);
			// The title images and the frame buffer are dropped only once the fade screen is left,
			// since that screen still draws them.
			this.titleImage = null;
			this.backgroundImage = null;
			this.frameBuffer = null;
			System.gc();
		}
	}

	private void updateLoading() {
		if (this.elapsedMillis < 80L && !this.anyKeyHeld) {
			this.elapsedMillis += 1L;
		} else {
			// Redraw is requested for the span of the sound setup and released before the screen
			// change.
			this.setRedrawRequested(true);
			this.elapsedMillis = 0L;
			this.initialized = false;
			// With sound off every player is muted; otherwise it unmutes and starts track 2 on the
			// effect players.
			if (this.soundOn == 0) {
				this.setMute2(true, this.volumeControls);
			} else {
				this.setMute2(false, this.volumeControls);
				this.playMidi(2, 0, this.players);
			}
			this.setRedrawRequested(false);
			this.setScreen(4);
			this.bgImage = null;
			System.gc();
		}
	}

	private void updateMenuTransition() {
		// Scrolling down stops when the last page ends at the last row: with 12 rows and 5
		// visible, scrollOffset reaches at most 7.
		if ((this.downHeld || this.altDown) && this.scrollOffset + this.barStart < this.totalRows) {
			++this.scrollOffset;
		}

		if ((this.keyLeft2 || this.altUp) && this.scrollOffset > 0) {
			--this.scrollOffset;
		}

		// Either fire key loads the profile resources, stops track 2 and starts track 0 when sound
		// is on, and then moves to screen 6.
		if (this.fireKey || this.fireAlt) {
			this.setRedrawRequested(true);
			this.loadProfileRes();
			this.stopMidi(2, this.players);
			if (this.soundOn == 0) {
				this.setMute2(true, this.volumeControls);
			} else {
				this.setMute2(false, this.volumeControls);
				this.playMidi(0, 0, this.players);
			}

			System.gc();
			int slot;
			// In list mode 0 a new profile is started: previousRow is left at 0, saveSlot becomes
			// the first of the five option slots that is empty, or -1 when all are used, and name
			// entry begins on a new slot.
			if (this.listMode == 0) {
				this.saveSlot = 0;
				this.previousRow = this.saveSlot;
				this.saveSlot = -1;
				this.bannerText = "";
				this.bannerSubText = "";

				for (slot = 0; slot < 5; slot++) {
					if (this.options[slot] == "") {
						this.saveSlot = slot;
						break;
					}
				}

				this.isNewSlot = true;
				this.enteringName = true;
			}

			this.setRedrawRequested(false);
			this.setScreen(6);
			// The message text and both frame images are released only after the screen has
			// switched, and track 2 is closed for good.
			this.message = null;
			this.closeMidi(2, this.players);
			this.frameImages[0] = null;
			this.frameImages[1] = null;
			System.gc();
		}

	}

	private void updateGameStart() {
		if ((this.downHeld || this.altDown) && this.scrollOffset + this.barStart < this.totalRows) {
			++this.scrollOffset;
		}

		if ((this.keyLeft2 || this.altUp) && this.scrollOffset > 0) {
			--this.scrollOffset;
		}

		// Fire starts play: menuIndex and countdown go to 10, attackCount and currentPlayer go to
		// 0, the port and bar resources are loaded, and the music player rather than the effect
		// players is started.
		if (this.fireKey || this.fireAlt) {
			this.setRedrawRequested(true);
			this.menuIndex = 10;
			this.countdown = 10;
			this.attackCount = 0;
			this.currentPlayer = 0;
			this.loadSpacePortRes();
			this.loadSpaceBarRes();
			this.stopMidi(3, this.players);
			if (this.soundOn != 0) {
				this.setMute2(false, this.bgmControls);
				this.playMidi(0, 0, this.musicPlayers);
			} else {
				this.setMute2(true, this.bgmControls);
			}

			// initialized is cleared both before and after setScreen(10), so the new screen starts
			// uninitialised whatever setScreen does.
			this.initialized = false;
			System.gc();
			this.setRedrawRequested(false);
			this.setScreen(10);
			this.initialized = false;

			for (int arrow = 0; arrow < 2; arrow++) {
				this.arrowImages2[arrow] = null;
			}

			System.gc();
		}
	}

	/**
	 * Sizes a scrolling text list inside the area left by the header, the bottom bar and the side
	 * HUD margins. barStart becomes the number of whole lines that fit: a height of 150 with
	 * 12-pixel lines gives 12. The requested line spacing applies only while counting and is reset
	 * to 0 afterwards.
	 */
	private void setupScrollList(String text, int lineSpacing) {
		this.scrollOffset = 0;
		this.animFrame2 = 1;
		this.totalRows = 0;
		this.scrollX = 0;
		this.barBounds[0] = this.hudY2;
		this.barBounds[1] = this.headerHeight;
		this.barBounds[2] = this.screenWidth - this.hudWidth;
		this.barBounds[3] = this.screenHeight - this.bottomBarHeight;
		this.barHeight = this.barBounds[3] - this.barBounds[1];
		BitmapFont.setFontIndex(0);
		BitmapFont.setLineSpacing(lineSpacing);
		BitmapFont.setTextArea(this.barBounds[0], this.barBounds[1], this.barBounds[2] - this.barBounds[0], this.barHeight);
		this.totalRows = BitmapFont.countWrappedLines(text);
		this.animFrame2 = BitmapFont.getLineHeight();
		this.barStart = this.barHeight / this.animFrame2;
		BitmapFont.setLineSpacing(0);
	}

	/**
	 * Distances under 10000 cost a flat 20000. Others are rounded to the nearest multiple of 5000
	 * and scaled by 2, so 12000 gives (17000 / 5000) × 10000 = 30000. A multi-stop route adds half
	 * again, making that 45000.
	 */
	private static int scaleCost(int distance, boolean multiStop) {
		int cost = 0;
		if (distance < 10000) {
			cost = 20000;
		} else {
			cost = (distance + 5000) / 5000 * 10000;
		}

		if (multiStop) {
			cost += cost / 2;
		}

		return cost;
	}

	// Fills the offer slots with routes that start at the current city
	private void planAttacks(int requestedCount) {
		// Runs once per call, so cooldown counts planning rounds down to zero.
		if (this.cooldown > 0)
			this.cooldown--;
		// Only player 0 receives offers; for any other player count stays 0, and maxStage ends as
		// 0.
		if (this.currentPlayer == 0)
			this.maxStage = (byte) requestedCount;
		else
			this.maxStage = 0;
		byte count = 0;
		if (this.maxStage > 0) {
			boolean found = false;
			int city = 0;
			long distance = 0L;
			// Slot 0 takes the current level's route when the level index is below 15 and either
			// the route starts at the current city, or cooldown is 0 and the route does not
			// already end here.
			if (this.currentLevel2 < 15 && (this.levelRoutes[this.currentLevel2][0] == this.currentLevel || this.cooldown == 0 && this.levelRoutes[this.currentLevel2][this.levelRouteLengths[this.currentLevel2] - 1] != this.currentLevel)) {
				this.moveTypes[0] = this.levelRouteLengths[this.currentLevel2];

				for (int point = 0; point < this.levelRouteLengths[this.currentLevel2]; point++) {
					if (point == 0) {
						// The first point is always replaced by the current city, so the route is
						// drawn from where the player stands.
						this.levelIds[0][point] = this.currentLevel;
					} else {
						this.levelIds[0][point] = this.levelRoutes[this.currentLevel2][point];
					}

					this.levelXs[0][point] = this.cityX[this.levelIds[0][point]];
					this.levelYs[0][point] = this.cityY[this.levelIds[0][point]];
				}

				this.levelParams[0] = this.levelCosts[this.currentLevel2];
				if (this.currentLevel2 == 13 && (255 & this.unlockFlags & 1) == 0) {
					this.moveLabels[0] = new StringBuffer().append(this.headerTexts[0]).append(this.levelNames2[this.currentLevel2]).toString();
				} else {
					this.moveLabels[0] = this.levelNames2[this.currentLevel2];
				}

				// %IN% takes column 2 of the last city and %OUT% column 1 of the next-to-last, so
				// a level route needs at least two points.
				this.moveLabels[0] = replaceAll(this.moveLabels[0], "%IN%", this.cityInfo[this.levelIds[0][this.levelRouteLengths[this.currentLevel2] - 1]][2]);
				this.moveLabels[0] = replaceAll(this.moveLabels[0], "%OUT%", this.cityInfo[this.levelIds[0][this.levelRouteLengths[this.currentLevel2] - 2]][1]);
				this.moveDurations[0] = 0;
				count = 1;
				this.lastPath = 0;
			}

			// Draws active cities at random until one differs from the current city and lies
			// within maxDistSquared; at least one such city must exist or this loop never ends.
			while(!found) {
				city = this.activeRoutes[Math.abs(random.nextInt()) % this.cityCount] - 1;
				if (city != this.currentLevel && (distance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentLevel]) * (this.cityX[city] - this.cityX[this.currentLevel])) + (this.cityY[city] - this.cityY[this.currentLevel]) * (this.cityY[city] - this.cityY[this.currentLevel]))) <= this.maxDistSquared) {
					found = true;
				}
			}

			// The direct offer has two points, 1 to 5 turns, kind 0 to 5 selecting one of the
			// first six templates, an object 0 to 125 and a duration of 3 to 6.
			this.moveTypes[count] = 2;
			this.levelIds[count][0] = this.currentLevel;
			this.levelIds[count][1] = city;
			this.moveTurns[count] = Math.abs(random.nextInt()) % 5 + 1;
			this.levelParams[count] = scaleCost((int)distance, false);
			this.levelXs[count][0] = this.cityX[this.currentLevel];
			this.levelYs[count][0] = this.cityY[this.currentLevel];
			this.levelXs[count][1] = this.cityX[city];
			this.levelYs[count][1] = this.cityY[city];
			this.moveKinds[count] = Math.abs(random.nextInt()) % 6;
			this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
			this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 126);
			this.moveDurations[count] = (byte)(Math.abs(random.nextInt()) % 4 + 3);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[city][2]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.currentLevel][1]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%ON%", this.cityInfo[city][3]);
			this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.objectNames[this.moveObjects[count]]);
			++count;
			// Further offers are added only beyond the first two level indexes, filling slots up
			// to maxStage.
			if (this.currentLevel2 > 1) {
				int roll = 0;

				for(int slot = count; slot < this.maxStage; ++slot) {
					// With three or fewer active cities roll stays 0, so every further offer is
					// multi-stop; otherwise a roll of 3 to 9 (seven in ten) gives a direct offer.
					if (this.cityCount > 3) {
						roll = Math.abs(random.nextInt()) % 10;
					}

					// Filling stops early when lastPath is -1 and fewer than count + 2 cities are
					// active.
					if (this.lastPath == -1 && (this.cityCount < count + 1 || this.cityCount < count + 2)) {
						break;
					}

					boolean done = false;
					if (roll > 2) {
						while(!done) {
							// With fewer than four cities the destination is the first active city
							// in list order that is neither the current city nor the second point
							// of an earlier slot.
							if (this.cityCount < 4) {
								for(int routeIndex = 0; routeIndex < this.cityCount; ++routeIndex) {
									done = false;
									city = this.activeRoutes[routeIndex] - 1;
									if (city != this.currentLevel) {
										for(int previous = 0; previous < slot; ++previous) {
											if (city == this.levelIds[previous][1]) {
												done = true;
												break;
											}
										}

										if (!done) {
											this.moveTypes[count] = 2;
											this.levelIds[count][0] = this.currentLevel;
											this.levelIds[count][1] = city;
											this.moveTurns[count] = Math.abs(random.nextInt()) % 5 + 1;
											long routeDistance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentLevel]) * (this.cityX[city] - this.cityX[this.currentLevel])) + (this.cityY[city] - this.cityY[this.currentLevel]) * (this.cityY[city] - this.cityY[this.currentLevel]));
											this.levelParams[count] = scaleCost((int)routeDistance, false);
											this.levelXs[count][0] = this.cityX[this.currentLevel];
											this.levelYs[count][0] = this.cityY[this.currentLevel];
											this.levelXs[count][1] = this.cityX[city];
											this.levelYs[count][1] = this.cityY[city];
											done = true;
											break;
										}
									}
								}
							} else {
								// With four or more cities destinations are drawn at random, a
								// repeat clears done to retry, and unlike the first direct offer
								// no distance limit applies.
								city = this.activeRoutes[Math.abs(random.nextInt()) % this.cityCount] - 1;
								if (city != this.currentLevel) {
									for(int previous = 0; previous < slot; ++previous) {
										if (city == this.levelIds[previous][1]) {
											done = true;
											break;
										}
									}

									if (done) {
										done = false;
									} else {
										this.moveTypes[count] = 2;
										this.levelIds[count][0] = this.currentLevel;
										this.levelIds[count][1] = city;
										long routeDistance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.currentLevel]) * (this.cityX[city] - this.cityX[this.currentLevel])) + (this.cityY[city] - this.cityY[this.currentLevel]) * (this.cityY[city] - this.cityY[this.currentLevel]));
										this.levelParams[count] = scaleCost((int)routeDistance, false);
										this.levelXs[count][0] = this.cityX[this.currentLevel];
										this.levelYs[count][0] = this.cityY[this.currentLevel];
										this.levelXs[count][1] = this.cityX[city];
										this.levelYs[count][1] = this.cityY[city];
										done = true;
									}
								}
							}
						}

						this.moveKinds[count] = Math.abs(random.nextInt()) % 6;
						this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
						this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 126);
						this.moveDurations[count] = (byte)(Math.abs(random.nextInt()) % 4 + 3);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[city][2]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.currentLevel][1]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%ON%", this.cityInfo[city][3]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.objectNames[this.moveObjects[count]]);
					} else {
						// A three-point offer starts at the current city and picks two legs, each
						// differing from the point before it and within maxDistSquared of it; the
						// second leg may lead back to the start.
						this.moveTypes[count] = 3;
						this.levelIds[count][0] = this.currentLevel;
						this.levelXs[count][0] = this.cityX[this.currentLevel];
						this.levelYs[count][0] = this.cityY[this.currentLevel];
						long totalDistance = 0L;

						for(int leg = 1; leg < 3; ++leg) {
							done = false;

							while(!done) {
								city = this.activeRoutes[Math.abs(random.nextInt()) % this.cityCount] - 1;
								if ((leg != 1 || city != this.levelIds[count][0]) && city != this.levelIds[count][leg - 1]) {
									distance = integerSqrt((long) ((this.cityX[city] - this.cityX[this.levelIds[count][leg - 1]]) * (this.cityX[city] - this.cityX[this.levelIds[count][leg - 1]])) + (this.cityY[city] - this.cityY[this.levelIds[count][leg - 1]]) * (this.cityY[city] - this.cityY[this.levelIds[count][leg - 1]]));
									if (distance <= this.maxDistSquared) {
										this.levelIds[count][leg] = city;
										this.levelXs[count][leg] = this.cityX[city];
										this.levelYs[count][leg] = this.cityY[city];
										totalDistance += distance;
										done = true;
									}
								}
							}
						}

						// The summed leg distance is priced with the multi-stop surcharge.
						this.levelParams[count] = scaleCost((int)totalDistance, true);
						// Kinds 6 to 11 use the last six templates; 9 to 11 carry one of 15 cargo
						// names with duration 2, while 6 to 8 have no object (-1) and duration 1.
						this.moveKinds[count] = Math.abs(random.nextInt()) % 6 + 6;
						this.moveLabels[count] = this.moveTemplates[this.moveKinds[count]];
						if (this.moveKinds[count] >= 9) {
							this.moveObjects[count] = (byte)(Math.abs(random.nextInt()) % 15);
							this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OBJ%", this.cargoNames[this.moveObjects[count]]);
							this.moveDurations[count] = 2;
						} else {
							this.moveObjects[count] = -1;
							this.moveDurations[count] = 1;
						}

						// %IN% names the final city by column 2, while %OUT% and %FROM% name the
						// middle city by columns 1 and 2.
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%IN%", this.cityInfo[this.levelIds[count][2]][2]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%OUT%", this.cityInfo[this.levelIds[count][1]][1]);
						this.moveLabels[count] = replaceAll(this.moveLabels[count], "%FROM%", this.cityInfo[this.levelIds[count][1]][2]);
					}

					++count;
				}
			}
		}

		// Overwrites the request with the count actually filled, which may be lower when filling
		// stopped early.
		this.maxStage = count;
	}

}
