import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable
{
	private static long[] longTable;
	private static int[] charWidths;
	private static int[] charOffsets;
	private static int[] charIndices;
	private static boolean[] instant;
	private static int gameState;
	private static Image frameImage;
	private static int spriteCount;
	private static Sprite cursorSprite;
	private static Sprite[] sprites;
	private static int[][] layoutTable = {{35, 58, 87}, {38, 55, 89}};
	private static int loadProgress;
	private static long lastTickTime;
	private static int tickCount;
	private static boolean loading;
	private static int reserveCount = 3;
	private static int selectedSlot = 0;
	private static int cursorX;
	private static int ballX;
	private static int counterV;
	private static int frameHeight;
	private static int cursorY;
	private static int originY;
	private static int columnIndex;
	private static Image cloudImage;
	private static Image backgroundImage;

	// high score tables: scores, names and extra values
	private static int[][] bestScores;
	private static char[][][] bestNames;
	private static int[][] scoreStats;

	private static int currentMusic;
	private static byte[][] soundCache;
	private static int[] soundTable;
	private static int yesTextId;
	private static int noTextId;
	private static int menuHighlight;
	private static int menuLastHighlight;
	private static int menuOffset;
	private static int menuHover;
	private static int defaultMessageTime;

	// currently open resource archive
	private static int[] archiveOffsets;
	private static DataInputStream archiveStream;
	private static int archivePos;
	private static String archiveName;

	private static int messageState;
	private static char[] dialogText;

	// menu items
	private static char[][] itemTexts;
	private static short[] itemIds;
	private static byte[] itemTypes;
	private static short[] itemValues;
	private static int[] itemRanges;
	private static int[] itemSettings;
	private static int menuMarker;
	private static int selectedItem;
	private static int itemCount;
	private static int visibleCount;
	private static int menuScroll;
	private static int menuMode;
	private static boolean menuDone;
	private static int menuResult;
	private static boolean cancelChosen;
	private static int messageTimeout;
	private static long messageStartTime;
	private static int confirmKey;
	private static int cursorRow;
	private static int menuIndicator;
	private static boolean menuAutoClear;

	private static ByteArrayOutputStream outBuffer;
	private static RecordStore recordStore;

	private static boolean soundOn;
	private static boolean musicOn;
	private static int musicVolume;
	private static int sfxVolume;
	private static Player musicPlayer;
	private static Player sfxPlayer;

	private static StringBuffer textBuffer;
	private static AppHost midlet;

	private static long frameStartTime;
	private static int frameDebt;
	private static volatile int keyHeld;
	private static volatile int keyPressed;
	private static boolean vibrateOn;

	private static void saveGame() {
		DataOutputStream strm = openRecordOutput("gameHY2", false);
		try {
			// Layout: 5 x 5 entries, each an int score and 5 chars of name, then 3 x 5 ints of
			// stats. That is 25 * 14 + 60 = 410 bytes. loadGame must read the same order.
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					strm.writeInt(bestScores[i][j]);
					for (int c = 0; c < 5; c++) {
						strm.writeChar(bestNames[i][j][c]);
					}
				}
			}

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					strm.writeInt(scoreStats[i][j]);
				}
			}

			// If the store could not be opened, strm is null. The first write then throws, and
			// nothing is saved.
			flushRecord();
		} catch (Exception ex) {}
	}
	
	private static boolean loadGame() {
		DataInputStream strm = openRecordInput("gameHY2");
		boolean result = true;
		// A missing record gives a null stream. It throws here, like a short or damaged record,
		// and leads to the defaults below.
		try {
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					bestScores[i][j] = strm.readInt();
					for (int c = 0; c < 5; c++) {
						bestNames[i][j][c] = strm.readChar();
					}
				}
			}

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					scoreStats[i][j] = strm.readInt();
				}
			}

		} catch (Exception ex) {
			// no valid save: reset to defaults
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					bestScores[i][j] = 0;

					// Default names are spaces, overwritten by text 39 and cut to the name length.
					for (int c = 0; c < bestNames[i][j].length; c++) {
						bestNames[i][j][c] = ' ';
					}
					char[] name = null;
					try {
						name = resolveText(39);
					} catch (Exception e) {}
					if (name != null) {
						for (int c = 0; c < Math.min(bestNames[i][j].length, name.length); c++) {
							bestNames[i][j][c] = name[c];
						}
					}
				}
			}

			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < 5; i++) {
					scoreStats[k][i] = 0;
				}
			}
			// false tells the caller that defaults were loaded instead of a save.
			result = false;
		}

		return result;
	}

	/**
	 * Removes each '^' and the char after it, e.g. "A^2B" becomes "AB". It uses the shared
	 * textBuffer and leaves it empty afterwards.
	 */
	private static char[] stripCaretMarkers(char[] text) {
		StringBuffer sb = textBuffer;
		sb.setLength(0);
		sb.append(text);
		int i;
		for (i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '^') {
				@SuppressWarnings("unused") int colorIndex = sb.charAt(i + 1);
				sb.delete(i, i + 2);
			}
		}
		char[] temp = new char[sb.length()];
		sb.getChars(0, temp.length, temp, 0);
		sb.setLength(0);
		return temp;
	}

	private static byte[] readResourceBytes(String name, int index) {
		byte[] result;
		if (index >= 0) {
			result = readArchiveEntry(name, index);
		} else {
			result = readResource(name);
		}
		return result;
	}

	private static final byte[] readResource(String name) {
		setOverlayFrame(0);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			int ch;
			InputStream in = midlet.getClass().getResourceAsStream(name);
			// A missing resource throws in the loop. The catch then returns an empty array, not
			// null.
			while ((ch = in.read()) != -1) {
				buf.write(ch);
			}
			in.close();
		} catch (Exception e) {
		}

		setOverlayFrame(-1);
		return buf.toByteArray();
	}

	private static Image loadImage(String name, int type, int baseOffset, int totalCount) {
		byte[] bytes = readResourceBytes(name, type);

		Image image = null;
		// Both checks are needed: archive reads give null on failure, plain reads give an empty
		// array.
		if (bytes != null && bytes.length != 0) {
			image = Image.createImage(bytes, 0, bytes.length);
		}
		return image;
	}
	
	private static void openArchive(String newName) {
		if (newName == null) {
			closeArchive();
			return;
		} else if (newName.equals(archiveName)) {
			return;
		}
		
		try {
			if (archiveStream != null) {
				archiveStream.close();
			}
			archiveName = newName;
			archiveStream = new DataInputStream(midlet.getClass().getResourceAsStream(newName));
			archiveStream.skip(3);
			// the first offset also gives the size of the offset table
			archivePos = archiveStream.readInt();
			// The table holds one int per offset, so its length is the first offset divided by 4.
			// For example, a first offset of 12 gives 3 offsets in 12 bytes, and entry 0 starts
			// right after the table. Offsets count from after the 3-byte header skipped above.
			archiveOffsets = new int[archivePos >> 2];
			archiveOffsets[0] = archivePos;
			for (int i = 1; i < archiveOffsets.length; i++) {
				archiveOffsets[i] = archiveStream.readInt();
			}
		} catch (Exception ex) {}
	}
	
	private static void closeArchive() {
		try {
			if (archiveStream != null) {
				archiveStream.close();
			}
			archiveStream = null;
			archiveOffsets = null;
			archiveName = null;
			archivePos = -1;
		} catch (Exception ex) {}
	}

	private static byte[] readArchiveEntry(String name, int index) {
		setOverlayFrame(0);
		byte[] result = null;
		try {
			boolean needClose = false;
			String saveName = archiveName;
			// If another archive was open, this one is opened just for this read. The earlier
			// archive is reopened afterwards.
			if (archiveStream == null || archivePos == -1 || !name.equals(saveName)) {
				openArchive(name);
				needClose = true;
			}
			// An entry runs up to the next offset, so valid indexes go from 0 to
			// archiveOffsets.length - 2. A bad index throws, the catch swallows it, and the result
			// is null.
			int start = archiveOffsets[index];
			int end = archiveOffsets[index + 1];
			if (start < archivePos) {
				// stream can only go forward: reopen
				archiveName = null;
				openArchive(name);
			}
			// The skip is relative to archivePos, which must always match the real stream
			// position.
			archiveStream.skip(start - archivePos);
			result = new byte[end - start];
			archiveStream.readFully(result);
			// The read ends exactly at end, so the next entry in order needs no reopen.
			archivePos = end;
			
			if (needClose) {
				closeArchive();
				if (saveName != null) {
					openArchive(saveName);
				}
			}
		} catch (Exception ex) {}
		System.gc();
		setOverlayFrame(-1);
		return result;
	}

	private static void beginMenu(int mode) {
		setOverlayFrame(3);
		setOverlayFrame(-1);
		itemTexts = new char[26][];
		itemIds = new short[26];
		itemTypes = new byte[26];
		itemValues = new short[26];
		itemRanges = new int[26];
		itemSettings = new int[26];
		menuMarker = -1;
		selectedItem = -1;
		itemCount = 0;
		menuMode = mode;
		if (mode == 1) {
			menuMode = 0;
		}
		menuAutoClear = true;
		menuLastHighlight = -1;
		menuHighlight = -1;
		menuOffset = 0;
	}

	private static void setMenuText(char[] text) {
		setDialogText(text, 0, menuMode);
	}

	/**
	 * The item arrays hold 26 entries, so a 27th item overflows them.
	 */
	private static void addMenuItem(int id, char[] text, boolean selected) {
		itemIds[itemCount] = (short) id;
		itemSettings[itemCount] = -1;
		itemTexts[itemCount] = text;
		if (selected) {
			selectedItem = itemCount;
		}
		itemCount++;
	}

	private static void addToggleItem(int id, char[] text, boolean on, int setting, boolean enabled) {
		itemIds[itemCount] = (short) id;
		itemTexts[itemCount] = text;
		itemTypes[itemCount] = 1;
		itemValues[itemCount] = (short) (on ? 1 : 0);
		itemSettings[itemCount] = setting;
		itemCount++;
		menuAutoClear = false;
	}

	private static void addSliderItem(int id, char[] text, int x, int y, int value, int setting, boolean first, boolean second) {
		itemIds[itemCount] = (short) id;
		itemTexts[itemCount] = text;
		itemTypes[itemCount] = 2;
		itemValues[itemCount] = (short) value;
		// range: max in the high half, min in the low half
		itemRanges[itemCount] = 100 << 16;
		itemSettings[itemCount] = setting;
		itemCount++;
		menuAutoClear = false;
	}

	private static int runMenu(int cancelId) {
		cancelChosen = false;
		menuHover = -1;
		int cancelIndex = -1;
		// Scanning backwards leaves the lowest index with the cancel id.
		for (int i = itemCount - 1; i >= 0; i--) {
			if (itemIds[i] == cancelId) {
				cancelIndex = i;
			}
		}
		if (itemCount <= 0) {
			return -1;
		}
		visibleCount = itemCount;
		if (selectedItem < 0) {
			selectedItem = 0;
		}
		cursorRow = selectedItem % visibleCount;
		menuScroll = 0;
		menuDone = false;
		menuResult = -1;
		resetKeys();
		menuIndicator = startIndicator(104, 0);
		int elapsed = 50;
		while (!menuDone) {
			frameStartTime = System.currentTimeMillis();
			boolean clearKeys = true;
			int heldKey = keyHeld;
			int pressedKey = keyPressed;
			switch (keyPressed) {
			case 1:
				// In mode 3 (confirm) the selection never moves.
				if (menuMode != 3 && --selectedItem < 0) {
					selectedItem = itemCount - 1;
				}
				break;
			case 2:
			case 4:
				if (menuMode != 3 && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3)) {
					if (keyHeld != keyPressed) {
						keyPressed = 0;
					}
					int value = itemValues[selectedItem];
					// The range packs the max in the high 16 bits and the min in the low 16. 100
					// << 16 gives max 100 and min 0.
					int max = itemRanges[selectedItem] >> 16;
					short min = (short) itemRanges[selectedItem];
					int step = 0;
					if (System.currentTimeMillis() > 300 && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3)) {
						step = 5;
					}
					// Values are clamped, e.g. 97 plus a step of 5 becomes 100, not 102.
					if (keyPressed == 4 && value > min && (value -= step) < min) {
						value = min;
					}
					if (keyPressed == 2 && value < max && (value += step) > max) {
						value = max;
					}
					itemValues[selectedItem] = (short) value;
					if (itemSettings[selectedItem] >= 0) {
						switch (itemSettings[selectedItem]) {
						case 66:
							if (soundOn) {
								setVolume(false, value);
							}
							break;
						case 77:
							if (musicOn) {
								setVolume(true, value);
							}
							break;
						default:
							break;
						}
					}
					clearKeys = false;
				}
				break;
			case 3:
				if (menuMode != 3 && ++selectedItem >= itemCount) {
					selectedItem = 0;
				}
				break;
			case 9:
			case 10:
				if (itemTypes[selectedItem] != 2 && itemTypes[selectedItem] != 3) {
					if (menuMode == 3) {
						// A confirm dialog always answers with the first item's id. Only the
						// cancel keys reach the other item.
						menuResult = itemIds[0];
						menuDone = true;
					} else {
						switch (itemTypes[selectedItem]) {
						case 0:
						case 2:
						case 3:
						case 4:
							menuResult = itemIds[selectedItem];
							menuDone = true;
							break;
						case 1:
							itemValues[selectedItem] = (short) (1 - itemValues[selectedItem]);
							playSelectSound();
							if (itemSettings[selectedItem] >= 0) {
								boolean on = itemValues[selectedItem] == 1;
								switch (itemSettings[selectedItem]) {
								case 0:
									vibrateOn = on;
									if (on) {
										vibrate(180);
									}
									break;
								case 1:
									soundOn = on;
									if (on) {
										setOverlayFrame(5);
										updateSound(1);
										setOverlayFrame(-1);
									}
									break;
								case 2:
									musicOn = on;
									if (!on) {
										updateSound(-2);
										break;
									}
									setOverlayFrame(5);
									currentMusic = -1;
									updateSound(-3);
									setOverlayFrame(-1);
									break;
								default:
									break;
								}
							}
							break;
						default:
							break;
						}
					}
					if (menuDone) {
						playSelectSound();
					}
				}
				break;
			case 11:
			case 14:
				if (cancelIndex >= 0) {
					menuResult = itemIds[cancelIndex];
					menuDone = true;
					selectedItem = cancelIndex;
					playSelectSound();
					menuDone = true;
				}
				break;
			default:
				break;
			}
			cursorRow = selectedItem % visibleCount;
			if (clearKeys) {
				resetKeys();
			} else {
				// keep the key so sliders repeat while held
				keyHeld = heldKey;
				keyPressed = pressedKey;
			}
			// refresh items bound to settings
			for (int i = 0; i < itemCount; i++) {
				if (itemSettings[i] >= 0) {
					int setting = itemSettings[i];
					if (itemTypes[i] == 1) {
						itemValues[i] = (short) ((setting == 0 ? vibrateOn : setting == 1 ? soundOn : setting == 2 ? musicOn : false) ? 1 : 0);
					} else {
						itemValues[i] = setting == 66 ? (short) sfxVolume : setting == 77 ? (short) musicVolume : (short) 0;
					}
				}
			}
			// The frame step passed to tick is kept within 0 to 1000 ms.
			tick(Math.min(Math.max(elapsed * 100 / 100, 0), 1000));
			if (!menuDone && dialogText != null) {
				drawDialog(elapsed, 0);
			}
			presentFrame();
			elapsed = waitFrame();
		}
		startIndicator(menuIndicator, -1);
		itemTexts = null;
		itemTypes = null;
		itemRanges = null;
		itemSettings = null;
		setDialogText(null, -1, -1);
		if (cancelIndex >= 0) {
			cancelChosen = menuResult == itemIds[cancelIndex];
		}
		// Menus with toggles or sliders keep itemIds, itemValues and itemCount. The caller can
		// then read the final values.
		if (menuAutoClear) {
			itemIds = null;
			itemValues = null;
			itemCount = 0;
		}
		frameStartTime = System.currentTimeMillis();
		return menuResult;
	}

	private static int showConfirm(char[] text, char[][] lines) {
		beginMenu(3);
		setDialogText(text, 1, 3);
		addMenuItem(0, resolveText(yesTextId), true);
		addMenuItem(1, resolveText(noTextId), false);
		return runMenu(1);
	}

	private static void showMessage(char[] text, int timeout, int style) {
		setDialogText(text, 2, style);
		messageTimeout = timeout;
		if (timeout == -1) {
			messageTimeout = defaultMessageTime;
		}
		// A pressed confirm key survives the reset, both here and on exit.
		boolean keepKey = keyPressed == confirmKey;
		resetKeys();
		if (keepKey) {
			keyPressed = confirmKey;
		}
		menuIndicator = startIndicator(104, 1);
		messageState = 1;
		messageStartTime = System.currentTimeMillis();
		menuDone = false;
		cancelChosen = false;
		int elapsed = 50;
		while (!menuDone) {
			frameStartTime = System.currentTimeMillis();
			drawDialog(timeout, 2);
			tick(Math.min(Math.max(elapsed * 100 / 100, 0), 1000));
			presentFrame();
			elapsed = waitFrame();
		}
		startIndicator(menuIndicator, -1);
		menuIndicator = -1;
		setDialogText(null, -1, -1);
		frameStartTime = System.currentTimeMillis();
		boolean keepKeyAfter = keyPressed == confirmKey;
		resetKeys();
		if (keepKeyAfter) {
			keyPressed = confirmKey;
		}
	}

	private static void showTextMessage(int textId, int x, int y) {
		showMessage(resolveText(textId), -2, 0);
	}

	// sleeps out the rest of a 50 ms frame and returns the frame step
	private static int waitFrame() {
		long now = System.currentTimeMillis();
		// Frames are 50 ms. If the frame took 30 ms and frameDebt is 0, wait is 20. If the sleep
		// actually took 25 ms, frameDebt becomes -5 and the next frame waits 5 ms less.
		int wait = (int) (50L - now + frameStartTime + frameDebt);
		if (wait > 0) {
			sleepMillis(wait);
		} else {
			// An overrun frame still sleeps 1 ms, so other threads get time.
			sleepMillis(1);
		}
		long after = System.currentTimeMillis();
		int elapsed = (int) (after - frameStartTime);
		frameDebt = (int) (wait - (after - now));
		// Only the upper bound of the carried debt is capped.
		if (frameDebt > 1000) {
			frameDebt = 1000;
		}
		return frameStep(elapsed);
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			boolean done = false;
			// A store opened several times stays open until it is closed as many times. The loop
			// ends only once the store reports it is no longer open.
			while (!done) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					done = true;
				} catch (Exception e) {}
			}
		}
	}

	private static byte[] readRecord(String newName) {
		try {
			recordStore = RecordStore.openRecordStore(newName, false);
			// The newest record has the highest ID, which is one below the next ID to be given
			// out.
			int id = recordStore.getNextRecordID() - 1;
			return recordStore.getRecord(id);
		} catch (Exception ex) {
		}
		return null;
	}

	private static DataInputStream openRecordInput(String newName) {
		byte[] data = readRecord(newName);
		return (data == null) ? null : new DataInputStream(new ByteArrayInputStream(data));
	}
	
	private static DataOutputStream openRecordOutput(String newName, boolean ignored) {
		try {
			recordStore = RecordStore.openRecordStore(newName, true);
			// The store is deleted and recreated, so it keeps a single record. readRecord then
			// finds the latest save.
			if (recordStore.getNumRecords() > 0) {
				closeStore(recordStore);
				RecordStore.deleteRecordStore(newName);
				recordStore = RecordStore.openRecordStore(newName, true);
			}

			outBuffer = new ByteArrayOutputStream();
			DataOutputStream strm = new DataOutputStream(outBuffer);
			return strm;
		} catch (Exception ex) {
		}
		return null;
	}

	private static void flushRecord() {
		if (outBuffer.size() > 0) {
			byte[] data = outBuffer.toByteArray();
			try {
				recordStore.addRecord(data, 0, data.length);
				outBuffer.reset();
			} catch (Exception ex) {}
		}
		outBuffer = null;
		closeStore(recordStore);
	}

	// sound table entry: bit 31 = music, 0xffff00 = format, low byte = index in sfx.bin
	private static void playSound(int soundId) {
		int info = soundTable[soundId];
		if (info == -1) {
			return;
		}
		try {
			if ((info & 0x80000000) == 0) {
				if (!soundOn) {
					return;
				}
			} else if (!musicOn) {
				return;
			}
			// Only the player of the same kind is stopped. Music and effects each keep one player.
			stopPlayer((info & 0x80000000) != 0);
			int index = info & 0xff;
			// Music always loads "/mus". Effects use the cache when the slot is filled, else the
			// entry from "/sfx.bin".
			byte[] data = (info & 0x80000000) != 0 ? readResourceBytes("/mus", -1)
					: soundCache != null && soundCache[index] != null ? soundCache[index] : readResourceBytes("/sfx.bin", index);
			if (data == null) {
				return;
			}
			try {
				int format = info & 0xffff00;
				// Bit 0x1000 marks a playable format. An unknown format passes a null type to
				// createPlayer.
				if ((format & 0x1000) != 0) {
					String type;
					switch (format & 0xffff00) {
					case 0x1100:
						type = "audio/midi";
						break;
					case 0x1200:
						type = "audio/x-wav";
						break;
					case 0x1300:
						type = "audio/amr";
						break;
					case 0x1400:
						type = "audio/x-smaf";
						break;
					default:
						type = null;
						break;
					}
					Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
					try {
						player.realize();
					} catch (Exception ex) {}
					try {
						player.prefetch();
					} catch (Exception ex) {}
					VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
					if (vc != null) {
						vc.setLevel((info & 0x80000000) != 0 ? musicVolume : sfxVolume);
					}
					if ((info & 0x80000000) != 0) {
						musicPlayer = player;
					} else {
						sfxPlayer = player;
					}
				}
			} catch (Exception ex) {}
			if ((info & 0x1000) != 0) {
				boolean bgm = (info & 0x80000000) != 0;
				Player sound;
				if (bgm) {
					sound = musicPlayer;
					// If the player could not be created, it is null here. The outer catch then
					// ends the call silently.
					sound.setLoopCount(-1);
				} else {
					sound = sfxPlayer;
				}
				sound.setMediaTime(0L);
				VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(bgm ? musicVolume : sfxVolume);
				}
				sound.start();
				VolumeControl vcAfter = (VolumeControl) sound.getControl("VolumeControl");
				if (vcAfter != null) {
					vcAfter.setLevel(bgm ? musicVolume : sfxVolume);
				}
			}
		} catch (Exception ex) {}
	}

	private static void stopAllSounds() {
		stopPlayer(true);
		stopPlayer(false);
	}

	private static void stopPlayer(boolean bgm) {
		Player sound = null;
		if (bgm) {
			sound = musicPlayer;
			// The field is cleared before release, so a failing stop or close never leaves a stale
			// player behind. Each release step has its own try, so later steps still run.
			musicPlayer = null;
		} else {
			sound = sfxPlayer;
			sfxPlayer = null;
		}

		if (sound != null) {
			try {
				sound.stop();
			} catch (Exception ex) {}
			try {
				sound.deallocate();
			} catch (Exception ex) {}
			try {
				sound.close();
			} catch (Exception ex) {}
		}
	}
	
	private static void setVolume(boolean bgm, int newVolume) {
		Player sound = null;
		if (bgm) {
			sound = musicPlayer;
		} else {
			sound = sfxPlayer;
		}
		if (sound != null) {
			VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(newVolume);
			}
		}
		// The volume is stored even with no player, so the next playSound applies it.
		if (bgm) {
			musicVolume = newVolume;
		} else {
			sfxVolume = newVolume;
		}
	}
}
