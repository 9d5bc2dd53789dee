/*
 * Profile slot handling for a MIDP game canvas. Each profile's progress is packed into a 239-byte
 * record in levelData and kept in recordStore as records 1 to 5, with record 6 holding the sound
 * flag. writeSlot and readSlot must keep the same byte layout, and resetSlot builds a fresh
 * default profile through writeSlot. handleInput turns key flags into multi-tap name entry, list
 * movement, profile commands and delete confirmation. Loading a profile calls readSlot, then
 * builds the three job labels and the cheapest route cost before switching to screen 10.
 */
package unnamed;

import Main.Space_Truckers;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
	private Space_Truckers game = null;
	private boolean running = false, running2 = false;
	public static final ResourceReader resourceLoader = new ResourceReader();
	/**
	 * Record ids are one-based: profile index i is stored as record i + 1, and record 6 holds the
	 * one-byte sound flag.
	 */
	public static final RecordStoreHelper recordStore = new RecordStoreHelper("Space_Ranger");
	private int frameCounter = 0;
	public long currentTime = 0, startTime = 0;
	private int menuSelection = 1, countdown, menuIndex;
	private Image[] sprGems = new Image[6];
	private int[] objectX = new int[28], objectY = new int[28];
	private int cursorX;
	private int[] pathX = new int[10], pathY = new int[10];
	private int[][] routeTable;
	private int ammo2;
	private int[] frameDelays;
	private int coins;
	private byte barLevel;
	private byte cargoMode;
	private int bulletMax;
	private byte armorLevel;
	private int barStart;
	private int barHeight;
	private boolean initialized;
	private int scrollOffset;
	private int animFrame2;
	private int scrollX;
	private int totalRows;
	public VolumeControl[] volumeControls = new VolumeControl[playerCount];
	public Player[] players = new Player[playerCount];
	private String[] messages = new String[7];
	/**
	 * 1 means sound on, 0 means off; the value is written to record 6 whenever it changes or a
	 * profile is loaded.
	 */
	private byte soundOn = 1;
	/**
	 * 0 is the profile list; 1 and 2 are scrollable pages where up and down move scrollOffset
	 * instead of saveSlot.
	 */
	private byte lastSlot = 0;
	public VolumeControl[] bgmControls = new VolumeControl[1];
	public Player[] musicPlayers = new Player[1];
	private byte maxStage;
	private String[] moveLabels = new String[3];
	private int[] moveKinds = new int[3];
	private byte[] moveObjects = new byte[3];
	private byte[] moveDurations = new byte[3];
	private int lastPath;
	private int attackCount = 0;
	private byte unlockFlags;
	private String[] moveTemplates = new String[12];
	private String[] objectNames = new String[126];
	private String[] cargoNames = new String[15];
	private int[] moveTypes = new int[3];
	private int[][] levelIds;
	private int[] levelParams = new int[3];
	private int[][] levelXs;
	private int[][] levelYs;
	private int currentPlayer;
	private int costLimit;
	private int currentLevel2;
	private int[][] levelRoutes;
	private String[] levelNames2 = new String[15];
	private int[] levelCosts = new int[15];
	private byte cooldown;
	private int[] cityX = new int[16];
	private int[] cityY = new int[16];
	private String[][] cityInfo;
	private byte cityCount;
	private int[] activeRoutes = new int[16];
	private int currentLevel;
	/**
	 * Indexed by the digit key number 0 to 9; repeated presses of one key cycle through that
	 * entry's characters.
	 */
	public static String[] charSets = new String[10];
	private String bannerText = new String("");
	private String bannerSubText = new String("");
	/**
	 * -1 means no pending multi-tap character, so the next key press always starts a new
	 * character.
	 */
	private int charIndex = -1;
	private long lastKeyTime;
	private int charCursor;
	/**
	 * A name takes two record bytes per character, so with 10 the name occupies bytes 0 to 19 of a
	 * record.
	 */
	private int maxNameLength = 10;
	private boolean enteringName = false;
	private boolean isNewSlot = false;
	/**
	 * Count of profiles in use; it is compared against 5 when creating and decremented on delete.
	 */
	private int listMode;
	/**
	 * Zero-based index of the selected profile in levelData and options; -1 only briefly while a
	 * free slot is searched for.
	 */
	private int saveSlot = 0;
	private int previousRow;
	/**
	 * Profile names by slot; an empty string marks a free slot for the new-profile search.
	 */
	private String[] options = new String[5];
	private byte[][] levelData;
	private boolean confirmDelete;
	private int budget;
	private boolean keyLeft2 = false, downHeld = false, fireKey = false,
			clearKeyPressed = false, cancelKey = false, backspacePressed = false,
			diagUpLeft = false, altUp = false, diagUpRight = false, altLeft = false,
			fireAlt = false, altRight = false, diagDownLeft = false, altDown = false,
			diagDownRight = false, key0Held = false;
	private byte firstArmorIdx = -1;
	private byte bombTier = 0;
	/**
	 * -1 means the weapon is absent; otherwise the level must fit in two bits (0 to 3) to survive
	 * the record packing.
	 */
	private byte[] weaponLevels;
	private byte[] fuelLevels;
	private int coins2 = 200;
	private byte difficulty = 5;
	private int bonusScore;
	
	
	/**
	 * slot is one-based. Resets the live profile fields to the starting values, packs them into a
	 * new record for that slot, and adds it to the store unless skipWrite is set, which the delete
	 * path uses because record 5 already exists there.
	 */
	private void resetSlot(int slot, boolean skipWrite) {
		byte[] record = new byte[239];
		for (int idx = 0; idx < maxNameLength; ++idx)
			record[idx] = 0;
		options[slot - 1] = "";
		
		
		// The new array becomes the slot's record, so the writeSlot call below fills this same
		// array before addRecord stores it.
		levelData[slot - 1] = record;
		budget = 10000;
		difficulty = 5;
		coins2 = 200;
		currentLevel2 = 0;
		// Starting coins and ammo2 come from the first entries of frameDelays and routeTable.
		coins = frameDelays[0];
		ammo2 = routeTable[0][0];
		firstArmorIdx = -1;
		barLevel = 0;
		cargoMode = 0;
		fuelLevels[0] = -1;
		bombTier = 0;
		currentLevel = 0;
		maxStage = 1;
		moveTypes[0] = 2;
		levelIds[0][0] = 0;
		levelIds[0][1] = 1;
		currentPlayer = 0;
		levelParams[0] = 50000;
		for (int idx = 0; idx < 3; ++idx) {
			moveKinds[idx] = 0;
			moveObjects[idx] = -1;
			moveDurations[idx] = 0;
			moveTypes[idx] = 2;
		}
		for (int idx = 0; idx < 5; ++idx)
			weaponLevels[idx] = -1;
		
		cityCount = 1;
		// Only route 1 starts active, matching cityCount of 1.
		activeRoutes[0] = 1;
		for (int idx = 1; idx < 16; ++idx)
			activeRoutes[idx] = 0;
		writeSlot(slot - 1);
		if (!skipWrite)
			recordStore.addRecord(record);
	}
	
	// Packs the current profile state into the slot's record bytes.
	private void writeSlot(int slot) {
		// Multi-byte ints are stored little-endian, four bytes each. For example, budget 10000
		// (0x2710) becomes bytes 29 to 32 = 0x10, 0x27, 0, 0.
		for (int byteNo = 0; byteNo < 4; ++byteNo) {
			levelData[slot][20 + byteNo] = (byte) (currentLevel2 >> byteNo * 8);
			levelData[slot][25 + byteNo] = (byte) (coins2 >> byteNo * 8);
			levelData[slot][29 + byteNo] = (byte) (budget >> byteNo * 8);
			levelData[slot][33 + byteNo] = (byte) (coins >> byteNo * 8);
			levelData[slot][37 + byteNo] = (byte) (ammo2 >> byteNo * 8);
			levelData[slot][45 + byteNo] = (byte) (currentLevel >> byteNo * 8);
			levelData[slot][51 + byteNo] = (byte) (levelIds[0][0] >> byteNo * 8);
			levelData[slot][55 + byteNo] = (byte) (levelIds[0][1] >> byteNo * 8);
			levelData[slot][59 + byteNo] = (byte) (levelIds[0][2] >> byteNo * 8);
			levelData[slot][63 + byteNo] = (byte) (levelIds[1][0] >> byteNo * 8);
			levelData[slot][67 + byteNo] = (byte) (levelIds[1][1] >> byteNo * 8);
			levelData[slot][71 + byteNo] = (byte) (levelIds[1][2] >> byteNo * 8);
			levelData[slot][75 + byteNo] = (byte) (levelIds[2][0] >> byteNo * 8);
			levelData[slot][79 + byteNo] = (byte) (levelIds[2][1] >> byteNo * 8);
			levelData[slot][83 + byteNo] = (byte) (levelIds[2][2] >> byteNo * 8);
			levelData[slot][87 + byteNo] = (byte) (moveKinds[0] >> byteNo * 8);
			levelData[slot][91 + byteNo] = (byte) (moveKinds[1] >> byteNo * 8);
			levelData[slot][95 + byteNo] = (byte) (moveKinds[2] >> byteNo * 8);
			levelData[slot][106 + byteNo] = (byte) (levelParams[0] >> byteNo * 8);
			levelData[slot][110 + byteNo] = (byte) (levelParams[1] >> byteNo * 8);
			levelData[slot][114 + byteNo] = (byte) (levelParams[2] >> byteNo * 8);
		}
		levelData[slot][99] = moveObjects[0];
		levelData[slot][100] = moveObjects[1];
		levelData[slot][101] = moveObjects[2];
		levelData[slot][102] = moveDurations[0];
		levelData[slot][103] = moveDurations[1];
		levelData[slot][104] = moveDurations[2];
		levelData[slot][105] = unlockFlags;
		// Byte 24 sits between currentLevel2 (20 to 23) and coins2 (25 to 28) and holds the
		// single-byte difficulty.
		levelData[slot][24] = difficulty;
		// Bytes 41 to 43 are built up with OR below, so they must be cleared first or bits from an
		// earlier save would remain.
		levelData[slot][41] = 0;
		levelData[slot][42] = 0;
		levelData[slot][43] = 0;
		for (int byteNo = 0; byteNo < 4; ++byteNo) {
			// Byte 41 has one presence bit per weapon, and byte 42 holds two level bits per
			// weapon. For example, weaponLevels[2] = 3 sets bit 2 of byte 41 and ORs 0x30 into
			// byte 42.
			if (weaponLevels[byteNo] > -1) {
				levelData[slot][41] |= 1 << byteNo;
				levelData[slot][42] |= (byte) (0xFF & weaponLevels[byteNo] << byteNo * 2);
			}
		}
		// The fifth weapon's level goes into the low two bits of byte 43, sharing that byte with
		// bombTier, barLevel and cargoMode at bits 2, 4 and 6.
		if (weaponLevels[4] > -1) {
			levelData[slot][41] |= 1 << 4;
			levelData[slot][43] |= (byte) (0xFF & weaponLevels[4]);
		}
		levelData[slot][43] |= (byte) (0xFF & bombTier << 2);
		levelData[slot][43] |= (byte) (0xFF & barLevel << 4);
		levelData[slot][43] |= (byte) (0xFF & cargoMode << 6);
		levelData[slot][44] = firstArmorIdx;
		levelData[slot][49] = (byte) (0xFF & currentPlayer);
		// maxStage takes bits 0 to 1 of byte 50, and the three moveTypes take bits 2 to 7, so each
		// must stay in 0 to 3.
		levelData[slot][50] = (byte) (0xFF & maxStage);
		levelData[slot][50] |= (byte) (0xFF & moveTypes[0] << 2);
		levelData[slot][50] |= (byte) (0xFF & moveTypes[1] << 4);
		levelData[slot][50] |= (byte) (0xFF & moveTypes[2] << 6);
		levelData[slot][119] = cityCount;
		// Bytes 120 to 122 are a 24-bit route bitmap, cleared before the OR loop below.
		for (int idx = 0; idx < 3; ++idx)
			levelData[slot][120 + idx] = 0;
		
		// one bit per active route, 8 routes per byte
		for (int idx = 0; idx < cityCount; ++idx) {
			// Route numbers are one-based. For example, route 11 gives byte offset 10 / 8 = 1 and
			// bit 10 % 8 = 2, so bit 2 of byte 121 is set.
			int byteOff = (activeRoutes[idx] - 1) / 8;
			int bitOff = (activeRoutes[idx] - 1) % 8;
			levelData[slot][120 + byteOff] |= (byte) (0xFF & 1 << bitOff);
		}
		// Byte 118 holds cooldown; bytes 123 to 238 are not touched here.
		levelData[slot][118] = cooldown;
	}
	
	// Restores the profile state from the record bytes of the selected slot.
	private void readSlot() {
		difficulty = levelData[saveSlot][24];
		// The multi-byte fields are rebuilt by ORing shifted bytes, so they must start at zero.
		currentLevel2 = 0;
		budget = 0;
		coins2 = 0;
		coins = 0;
		ammo2 = 0;
		currentLevel = 0;
		currentPlayer = 0;
		for (int row = 0; row < 3; ++row) {
			moveKinds[row] = 0;
			levelParams[row] = 0;
			for (int col = 0; col < 3; ++col) {
				levelIds[row][col] = 0;
			}
		}
		for (int index = 0; index < 4; ++index) {
			// Each byte is masked with 0xFF before shifting so that sign extension of a negative
			// byte cannot set the higher bits. For example, bytes 0x10, 0x27, 0, 0 give 0x2710 =
			// 10000.
			currentLevel2 |= (0xFF & levelData[saveSlot][20 + index]) << index * 8;
			coins2 |= (0xFF & levelData[saveSlot][25 + index]) << index * 8;
			budget |= (0xFF & levelData[saveSlot][29 + index]) << index * 8;
			coins |= (0xFF & levelData[saveSlot][33 + index]) << index * 8;
			ammo2 |= (0xFF & levelData[saveSlot][37 + index]) << index * 8;
			currentLevel |= (0xFF & levelData[saveSlot][45 + index]) << index * 8;
			levelIds[0][0] |= (0xFF & levelData[saveSlot][51 + index]) << index * 8;
			levelIds[0][1] |= (0xFF & levelData[saveSlot][55 + index]) << index * 8;
			levelIds[0][2] |= (0xFF & levelData[saveSlot][59 + index]) << index * 8;
			levelIds[1][0] |= (0xFF & levelData[saveSlot][63 + index]) << index * 8;
			levelIds[1][1] |= (0xFF & levelData[saveSlot][67 + index]) << index * 8;
			levelIds[1][2] |= (0xFF & levelData[saveSlot][71 + index]) << index * 8;
			levelIds[2][0] |= (0xFF & levelData[saveSlot][75 + index]) << index * 8;
			levelIds[2][1] |= (0xFF & levelData[saveSlot][79 + index]) << index * 8;
			levelIds[2][2] |= (0xFF & levelData[saveSlot][83 + index]) << index * 8;
			moveKinds[0] |= (0xFF & levelData[saveSlot][87 + index]) << index * 8;
			moveKinds[1] |= (0xFF & levelData[saveSlot][91 + index]) << index * 8;
			moveKinds[2] |= (0xFF & levelData[saveSlot][95 + index]) << index * 8;
			levelParams[0] |= (0xFF & levelData[saveSlot][106 + index]) << index * 8;
			levelParams[1] |= (0xFF & levelData[saveSlot][110 + index]) << index * 8;
			levelParams[2] |= (0xFF & levelData[saveSlot][114 + index]) << index * 8;
		}
		moveObjects[0] = (byte) (0xFF & levelData[saveSlot][99]);
		moveObjects[1] = (byte) (0xFF & levelData[saveSlot][100]);
		moveObjects[2] = (byte) (0xFF & levelData[saveSlot][101]);
		moveDurations[0] = (byte) (0xFF & levelData[saveSlot][102]);
		moveDurations[1] = (byte) (0xFF & levelData[saveSlot][103]);
		moveDurations[2] = (byte) (0xFF & levelData[saveSlot][104]);
		unlockFlags = (byte) (0xFF & levelData[saveSlot][105]);
		// A weapon's level is read only when its presence bit in byte 41 is set; otherwise it
		// stays -1.
		for (int index = 0; index < 4; ++index) {
			weaponLevels[index] = -1;
			if ((levelData[saveSlot][41] >> index & 1) == 1)
				weaponLevels[index] = (byte) (3 & levelData[saveSlot][42] >> index * 2);
		}
		weaponLevels[4] = -1;
		if ((levelData[saveSlot][41] >> 4 & 1) == 1)
			weaponLevels[4] = (byte) (3 & levelData[saveSlot][43]);
		bombTier = (byte) (3 & levelData[saveSlot][43] >> 2);
		barLevel = (byte) (3 & levelData[saveSlot][43] >> 4);
		cargoMode = (byte) (3 & levelData[saveSlot][43] >> 6);
		// fuelLevels[0] is set from the restored bombTier.
		fuelLevels[0] = bombTier;
		firstArmorIdx = levelData[saveSlot][44];
		currentPlayer = (byte) (0xFF & levelData[saveSlot][49]);
		maxStage = (byte) (3 & levelData[saveSlot][50]);
		moveTypes[0] = (byte) (3 & levelData[saveSlot][50] >> 2);
		moveTypes[1] = (byte) (3 & levelData[saveSlot][50] >> 4);
		moveTypes[2] = (byte) (3 & levelData[saveSlot][50] >> 6);
		cooldown = (byte) (0xFF & levelData[saveSlot][118]);
		// Every plan's first point is the current city (currentLevel), and later points come from
		// the city indexes in levelIds.
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 3; ++col) {
				if (col == 0) {
					levelXs[row][0] = cityX[currentLevel];
					levelYs[row][0] = cityY[currentLevel];
				} else {
					levelXs[row][col] = cityX[levelIds[row][col]];
					levelYs[row][col] = cityY[levelIds[row][col]];
				}
			}
		}
		int count = 0;
		cityCount = levelData[saveSlot][119];
		for (int idx = 0; idx < 16; ++idx) {
			activeRoutes[idx] = 0;
		}
		// Decoding scans the bitmap from bit 0 of byte 120 upward and turns bit b of byte col back
		// into route col * 8 + b + 1. It stops once cityCount routes are collected, so
		// activeRoutes stays sorted ascending.
		for (int col = 0; col < 3; ++col) {
			for (int bit = 0; bit < 8; ++bit) {
				if ((0xFF & (0xFF & 1 << bit & levelData[saveSlot][120 + col])) != 0) {
					activeRoutes[count] = col * 8 + bit + 1;
					++count;
					if (count >= cityCount) {
						break;
					}
				}
				
			}
			if (count >= cityCount)
				return;
		}
	}
	
	// Handles keys on the profile menu: name entry, slot list, options and delete confirmation.
	private void handleInput() {
		// Without a pending delete confirmation, keys drive either name entry or the list and
		// pages.
		if (!confirmDelete) {
			if (enteringName) {
				// Multi-tap timeout: after more than 1000 ms without a key, the pending character
				// is committed and charIndex resets, so the same key then starts a new character.
				if (lastKeyTime + 1000l < currentTime) {
					charIndex = -1;
					// maxNameLength 0 means no limit. Otherwise a pending character is committed
					// only while fewer than maxNameLength - 1 characters are committed.
					if (maxNameLength == 0 || maxNameLength - 1 > bannerText.length()) {
						bannerText = new StringBuffer().append(bannerText).append(bannerSubText).toString();
						bannerSubText = "";
					}
				}
				// Only one digit flag is consumed per call because of the else-if chain, and any
				// other pressed flags wait for later calls.
				int key = -2;
				if (diagUpLeft) {
					key = 0;
					diagUpLeft = false;
				} else if (altUp) {
					key = 1;
					altUp = false;
				} else if (diagUpRight) {
					key = 2;
					diagUpRight = false;
				} else if (altLeft) {
					key = 3;
					altLeft = false;
				} else if (fireAlt) {
					key = 4;
					fireAlt = false;
				} else if (altRight) {
					key = 5;
					altRight = false;
				} else if (diagDownLeft) {
					key = 6;
					diagDownLeft = false;
				} else if (altDown) {
					key = 7;
					altDown = false;
				} else if (diagDownRight) {
					key = 8;
					diagDownRight = false;
				} else if (key0Held) {
					key = 9;
					key0Held = false;
				}
				if (key >= 0) {
					// A different key commits the pending character and starts at the first
					// character of the new key's set. For example, pressing key 2 twice quickly
					// gives charSets[2][0] and then charSets[2][1]. Once the length limit is
					// reached, every key goes to the cycling branch instead.
					if (charIndex != key && (maxNameLength == 0 || maxNameLength - 1 > bannerText.length())) {
						charCursor = 0;
						bannerText = new StringBuffer().append(bannerText).append(bannerSubText).toString();
						bannerSubText = charSets[key].substring(charCursor,
								charCursor + 1);
					} else {
						++charCursor;
						if (charCursor >= charSets[key].length())
							charCursor = 0;
						bannerSubText = charSets[key].substring(charCursor,
								charCursor + 1);
					}
					lastKeyTime = currentTime;
					charIndex = key;
				}
				// Clear first drops the pending character, and only when nothing is pending
				// deletes the last committed character.
				if (clearKeyPressed || backspacePressed) {
					if (bannerSubText.length() > 0) {
						bannerSubText = "";
						charCursor = 0;
						charIndex = -1;
					} else if (bannerText.length() > 0) {
						bannerText = bannerText.substring(0, bannerText.length() - 1);
						charCursor = 0;
						charIndex = -1;
					}
					backspacePressed = false;
					clearKeyPressed = false;
				}
				// cancelKey finishes name entry. An empty name restores the previously selected
				// row; otherwise the name is stored in the record and the record is written.
				if (cancelKey) {
					bannerText = new StringBuffer().append(bannerText).append(bannerSubText).toString();
					if (bannerText == "" || bannerText.length() <= 0)
						saveSlot = previousRow;
					else {
						byte[] buffer = bannerText.getBytes();
						// All 20 name bytes are cleared before copying, so a shorter new name
						// leaves no bytes from the old one.
						for (int idx = 0; idx < maxNameLength * 2; ++idx)
							levelData[saveSlot][idx] = 0;
						byte[] encoded = encodeUtf16(bannerText);
						for (int idx = 0; idx < encoded.length; ++idx)
							levelData[saveSlot][idx] = encoded[idx];
						// The name and the new-profile count are updated only if the store write
						// reports success.
						if (recordStore.writeRecord(saveSlot + 1, levelData[saveSlot])) {
							options[saveSlot] = bannerText;
							if (isNewSlot) {
								++listMode;
							}
						} else if (isNewSlot)
							saveSlot--;
					}
					enteringName = false;
					isNewSlot = false;
					cancelKey = false;
				}
			} else {
				// On pages the flags are not cleared, so scrolling repeats on every call while the
				// key stays held. In the list they are cleared, giving one step per press.
				if (keyLeft2 || altUp) {
					if (lastSlot > 0) {
						if (scrollOffset > 0)
							scrollOffset--;
					} else {
						if (saveSlot > 0)
							--saveSlot;
						keyLeft2 = false;
						altUp = false;
					}
				}
				if (downHeld || altDown) {
					if (lastSlot > 0) {
						if (scrollOffset + scrollX < totalRows)
							++scrollOffset;
					} else {
						if (saveSlot < listMode - 1)
							++saveSlot;
						downHeld = false;
						altDown = false;
					}
				}
				// Fire on the list loads the selected profile and starts play; on pages it is
				// ignored apart from clearing the flags.
				if (fireKey || fireAlt) {
					if (lastSlot == 0 && listMode > 0) {
						setRedrawRequested(true);
						int moveIdx = 0;
						initialized = false;
						countdown = 10;
						menuIndex = 10;
						armorLevel = 0;
						bulletMax = 0;
						attackCount = 0;
						// readSlot must run first because the labels and route costs below read
						// the restored levelIds, moveTypes and positions.
						readSlot();
						lastPath = -1;
						// When the first plan's second city matches the route of the current story
						// level, plan 0 uses that level's name and fixed reward, and the template
						// loop starts at plan 1.
						if (currentLevel2 < 15 && levelRoutes[currentLevel2][1] == levelIds[0][1]) {
							moveLabels[0] = levelNames2[currentLevel2];
							// moveTypes is the number of stops in a plan, so moveTypes - 1 indexes
							// its last city and moveTypes - 2 the one before it.
							int inLevel = levelIds[0][moveTypes[0] - 1];
							moveLabels[0] = replaceAll(moveLabels[0], "%IN%", cityInfo[inLevel][2]);
							int outLevel = levelIds[0][moveTypes[0] - 2];
							moveLabels[0] = replaceAll(moveLabels[0], "%OUT%", cityInfo[outLevel][1]);
							levelParams[0] = levelCosts[currentLevel2];
							lastPath = 0;
							++moveIdx;
						}
						for (; moveIdx < 3; ++moveIdx) {
							moveLabels[moveIdx] = moveTemplates[moveKinds[moveIdx]];
							int inLevel = levelIds[moveIdx][moveTypes[moveIdx] - 1];
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%IN%", cityInfo[inLevel][2]);
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%ON%", cityInfo[inLevel][3]);
							int outLevel = levelIds[moveIdx][moveTypes[moveIdx] - 2];
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OUT%", cityInfo[outLevel][1]);
							moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%FROM%", cityInfo[outLevel][2]);
							// A negative moveObjects entry leaves %OBJ% unreplaced. Kinds below 6
							// take names from objectNames and the others from cargoNames.
							if (moveObjects[moveIdx] > -1) {
								if (moveKinds[moveIdx] < 6)
									moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OBJ%", objectNames[moveObjects[moveIdx]]);
								else
									moveLabels[moveIdx] = replaceAll(moveLabels[moveIdx], "%OBJ%", cargoNames[moveObjects[moveIdx]]);
							}
						}
						cursorX = 2;
						costLimit = 0;
						int total = 0;
						// Each segment's endpoints are placed in the first two entries of pathX
						// and pathY before computeRouteCost, and the results are summed over plan
						// 0's stops. For example, with 3 stops, segments 0 to 1 and 1 to 2 are
						// added.
						for (int seg = 0; seg < moveTypes[0] - 1; ++seg) {
							pathX[0] = levelXs[0][seg];
							pathY[0] = levelYs[0][seg];
							pathX[1] = levelXs[0][seg + 1];
							pathY[1] = levelYs[0][seg + 1];
							total += computeRouteCost();
						}
						costLimit = total;
						// costLimit ends up as the lowest total among plans 0 to maxStage - 1.
						for (int seg = 1; seg < maxStage; ++seg) {
							int planCost = 0;
							for (int seg2 = 0; seg2 < moveTypes[seg] - 1; ++seg2) {
								pathX[0] = levelXs[seg][seg2];
								pathY[0] = levelYs[seg][seg2];
								pathX[1] = levelXs[seg][seg2 + 1];
								pathY[1] = levelYs[seg][seg2 + 1];
								planCost += computeRouteCost();
							}
							if (planCost < costLimit)
								costLimit = planCost;
						}
						// The current sound setting is saved to record 6 before play starts.
						byte[] soundFlag;
						(soundFlag = new byte[1])[0] = soundOn;
						recordStore.writeRecord(6, soundFlag);
						loadSpacePortRes();
						stopMidi(0, players);
						// The menu music is stopped; background music starts only when sound is
						// on, and otherwise its controls are muted.
						if (soundOn != 0) {
							setMute2(false, bgmControls);
							playMidi(0, 0, musicPlayers);
						} else
							setMute2(true, bgmControls);
						loadSpaceBarRes();
						System.gc();
						setRedrawRequested(false);
						initialized = false;
						setScreen(10);
						clearProfileRes();
					}
					fireAlt = fireKey = false;
				}
				// Clear cycles the highlighted command: 1 to 6 on the list, 0 to 2 on the pages.
				if (clearKeyPressed) {
					if (lastSlot == 0) {
						++menuSelection;
						if (menuSelection > 6)
							menuSelection = 1;
					} else {
						++menuSelection;
						if (menuSelection > 2)
							menuSelection = 0;
					}
					clearKeyPressed = false;
				}
				// cancelKey runs the highlighted command and then clears every key flag, so no
				// other key is handled on the same call.
				if (cancelKey) {
					if (lastSlot == 0) {
						initialized = false;
						switch (menuSelection) {
							case 1 :
								// A new profile takes the first slot whose name is empty. The old
								// row is kept in previousRow so an empty name can restore it.
								if (listMode < 5) {
									previousRow = saveSlot;
									saveSlot = -1;
									bannerText = "";
									bannerSubText = "";
									for (int slot = 0; slot < 5; ++slot)
										if (options[slot] == "") {
											saveSlot = slot;
											break;
										}
									isNewSlot = true;
									enteringName = true;
								}
								break;
							case 2 :
								if (listMode > 0) {
									bannerText = options[saveSlot];
									bannerSubText = "";
									isNewSlot = false;
									enteringName = true;
								}
								break;
							// Deletion only opens a yes/no dialog here; the actual removal happens
							// in the confirmation branch below.
							case 3 :
								if (listMode > 0)
									showDialog(messages[4], "Да", "Нет");
								break;
							case 4 :
								initialized = false;
								lastSlot = 1;
								menuSelection = 0;
								break;
							case 5 :
								// Toggling sound saves the flag at once and mutes and pauses, or
								// unmutes and resumes, the menu players.
								soundOn = (byte) (soundOn == 0 ? 1 : 0);
								byte[] soundFlag;
								(soundFlag = new byte[1])[0] = soundOn;
								recordStore.writeRecord(6, soundFlag);
								if (soundOn == 0) {
									setMute2(true, volumeControls);
									pauseMidi(0, players);
								} else {
									setMute2(false, volumeControls);
									playMidi(0, -1, players);
								}
								break;
							case 6 :
								game.quit();
								break;
						}
					} else {
						// Page commands: 0 stays on page 1, 1 opens page 2, and 2 returns to the
						// list with "new profile" highlighted.
						switch (menuSelection) {
							case 0 :
								lastSlot = 1;
								initialized = false;
								menuSelection = 0;
								break;
							case 1 :
								lastSlot = 2;
								initialized = false;
								menuSelection = 1;
								break;
							case 2 :
								initialized = false;
								lastSlot = 0;
								menuSelection = 1;
								break;
						}
					}
					clearKeyStates();
					return;
				}
			}
		} else {
			// In the confirmation state, clear confirms and cancelKey dismisses; the profile is
			// deleted only if "delete" (3) is the highlighted command.
			if (clearKeyPressed) {
				if (menuSelection == 3) {
					// shift the following profiles up over the deleted one
					for (int slot = saveSlot; slot < 5; ++slot) {
						if (slot < 4) {
							levelData[slot] = levelData[slot + 1];
							options[slot] = options[slot + 1];
							levelData[slot + 1] = null;
							options[slot + 1] = null;
						} else
							resetSlot(slot + 1, true);
						recordStore.writeRecord(slot + 1, levelData[slot]);
					}
					// The selection moves to the profile before the deleted one, or to 0 when the
					// first was deleted and others remain.
					--listMode;
					--saveSlot;
					if (saveSlot < 0 && listMode > 0)
						saveSlot = 0;
				}
				confirmDelete = false;
				clearKeyStates();
			}
			if (cancelKey) {
				confirmDelete = false;
				clearKeyStates();
			}
		}
	}
}
