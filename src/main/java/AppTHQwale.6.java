import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
	public static int frameRate = 60;
	public static MusicPlayer canvas;
	public static Display display;
	public static int screenMode;
	public static AppTHQwale instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	private static int keyState;
	private static final int[] keyBuffer = new int[16];
	private static int keyBufferCount;
	public static int frameCount;
	private static boolean keyPressed;
	private static boolean keyReleased;
	private static int[] toggleStates = {0, 1, 0};
	private static int textCursor;
	private static int soundChannels = 3;
	private static final int[] lengthCache = new int[148];
	private static int imageCount = 0;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean musicPlaying;
	private static int musicId;
	private static boolean soundLoaded;
	private static int volume;
	private static boolean soundPaused;
	private static short[][] fontMetrics;
	private static int fontHeight;
	private static long lastFrameTime;
	private static long frameStartTime;
	private static int lineSpacing;
	public static int lineHeight;
	public static int lineCount;
	private static char alignMode;
	public static int[] crcTable;
	private static int adlerSeed;
	private static int adlerLow;
	private static int adlerHigh;
	public static int menuIndex;
	public static int scoreCode;
	public static int dataOffset;
	private static Thread[] workers;
	private static Image[] splashImages;
	private static int splashStage;
	private static int splashStageTime;
	public static int animFlags;
	public static volatile int appState;
	private static boolean pauseLocked;
	private static int[] tileCounts;
	private static final Stopwatch timer;
	private static int currentBank;
	private static int pendingKey;
	private static int[] tileSlots;
	private static int[] pendingTiles;
	private static int pendingSize;
	private static int timerStart;
	private static int timerEnd;
	private static boolean dirty;
	private static boolean fullRedraw;
	private static boolean previousRender;
	private static TextLayout activeBank;
	private static int slotCapacity;
	private static int slotValue;
	private static boolean busy;
	private static int[] countMap;
	public static int score;
	public static int[] highScores;
	public static int[] levelScores;
	public static boolean levelComplete;
	private static byte[] saveData;
	public static int[] levelTimes;
	public static boolean[] levelUnlocked;
	public static byte[] levelData;
	public static int[] tileMap;
	public static int mapWidth;
	public static int mapHeight;
	public static boolean gameOver;
	private static int gameTicks;
	public static byte playerDirection;
	public static int playerX;
	public static int playerY;
	public static int targetX;
	public static int targetY;
	public static int speed;
	public static int lives;
	public static char[] nameChars;
	public static byte difficulty;
	public static int level;
	public static boolean bonusActive;
	public static boolean turnFinished;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int timeLeft;
	public static int bonusTime;
	public static boolean timerRunning;
	public static boolean spawnPending;
	public static boolean levelStarted;
	public static int cursorX;
	public static int cursorY;
	public static int cursorMinX;
	public static int cursorMaxX;
	public static int cursorMinY;
	public static int cursorMaxY;
	public static boolean cursorVisible;
	public static int selectedTile;
	public static int tileCount;
	public static int moveCount;
	public static boolean soundOn;
	public static boolean vibrateOn;
	public static boolean cheatsEnabled;
	public static boolean hintsOn;
	public static int directionX;
	public static int directionY;
	private static int animFrame;
	private static int animTimer;
	private static String statusText;
	private static int statusTimer;
	private static int messageId;

	private static final void drawText(Graphics graphics, int font, String text, int lineStart, int lineLength, int nextLineLength, int x, int y, int flags, boolean wrap, int outerRight) {
		int measureLength = lineLength;
		if (nextLineLength >= 0) {
			lineLength = nextLineLength;
		}

		// trim trailing blanks and line separators
		char c;
		for (; lineLength > 0 && ((c = text.charAt(lineStart + lineLength - 1)) == ' ' || c == '\t' || c == '|'); lineLength--) {}

		if (wrap) {
			StringBuffer b = new StringBuffer();

			for (int i = 0; i < lineLength; ++i) {
				char ch = text.charAt(lineStart + i);
				if (ch == '_') {
					if (i == lineLength - 1) {
						b.append('-');
					}
				} else {
					b.append(ch);
				}
			}

			text = b.toString();
			lineStart = 0;
			measureLength = lineLength = text.length();
		}

		int advance = lineStart + lineLength;
		int tagPos;
		if ((tagPos = findBrace(text, 'r', lineStart, advance)) >= lineStart) {
			advance = tagPos + 3;
		}

		if (alignMode != '\0') {
			if (alignMode == 'c') {
				flags = (flags | 1) & ~0xc;
			} else {
				flags = (flags | 4) & ~9;
				if (alignMode == 'i') {
					int iconPos = text.indexOf("{i}", lineStart);
					int iconInline = lineStart < iconPos && iconPos < lineStart + lineLength ? text.charAt(iconPos - 1) != '}' ? 1 : 0 : 0;

					if (iconInline == 0) {
						x += 12;
					}
				}
			}
		}

		if ((flags & 1) != 0) {
			x += outerRight - getTextWidthRange(font, text, lineStart, measureLength) >> 1;
			flags = (flags & ~1) | 4;
		} else if ((flags & 8) != 0) {
			x += outerRight;
		}

		int segmentStart = lineStart;
		for (int brace = text.indexOf(123, segmentStart); brace >= 0 && brace < advance; brace = text.indexOf(123, segmentStart)) {
			x += drawText(font, graphics, text, segmentStart, brace - segmentStart, x, y, flags);
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= advance) {
				segmentStart = advance;
				break;
			}

			// a tag ending in 't' moves to the next tab stop
			if (text.charAt(segmentStart - 1) == 't') {
				x = (x / 12 + 1) * 12;
			}

			++segmentStart;
		}

		drawText(font, graphics, text, segmentStart, advance - segmentStart, x, y, flags);
		if (advance < lineStart + lineLength) {
			drawText(graphics, font, text, advance, lineLength + lineStart - advance, nextLineLength, 0, y, 24, wrap, outerRight);
		}
	}

	private static final void updateTextStyle(String text, int index) {
		for (int i = index; i >= 0; i--) {
			char c;
			if ((c = text.charAt(i)) == '|') {
				alignMode = '\0';
				return;
			}

			char tag;
			if (c == '}' && i > 1 && text.charAt(i - 2) == '{'
					&& ((tag = text.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				alignMode = tag;
				return;
			}
		}

		alignMode = '\0';
	}

	public static TextLayout createState() {
		return new TextLayout(0);
	}

	public static long crc32(byte[] data, int offset, int len) {
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n) {
				int c = n;

				for (int k = 7; k >= 0; --k) {
					if ((c & 1) != 0) {
						c = -306674912 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}

				crcTable[n] = c;
			}
		}

		do {
			--len;
			if (len < 0) {
				return (long) (~crc) & 4294967295L;
			}

			crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
		} while (true);
	}

	public static long adler32(boolean reset, byte[] data, int offset, int len) {
		int chunk;
		if (reset) {
			adlerSeed = 1;
			adlerLow = adlerSeed & '\uffff';
			adlerHigh = adlerSeed >>> 16;
		}

		while (len > 0) {
			// 5552 bytes is the longest run before the sums can overflow
			chunk = len < 5552 ? len : 5552;
			len -= chunk;

			int remaining = chunk;
			do {
				--remaining;
				if (remaining < 0) {
					break;
				}

				adlerLow += data[offset++] & 255;
				adlerHigh += adlerLow;
			} while (true);

			adlerLow %= 65521;
			adlerHigh %= 65521;
		}

		chunk = adlerHigh << 16 | adlerLow;
		return (long) chunk & 4294967295L;
	}

	public static long adler32Of(byte[] data, int offset, int len) {
		return adler32(true, data, offset, len);
	}

	public static void verifyResources() {
		setFrame(createState(), 0, 5066734270414904L, 0, 1, 16);
		setFrame(createState(), 1, 4785293653573717L, 0, 1, 16);
		setFrame(createState(), 2, 5066820169760833L, 0, 1, 16);
	}

	public final String getStateText() {
		int n1 = currentState();

		switch (n1) {
		case 3: return getYesText();
		case 11: return getBackText();
		case 12: return getExitText2();
		case 19: return getStatusMessage();
		case 20: return getSlotDescription();
		case 22: return getItemDescription();
		case 23: return getTitleText();
		case 24: return getFooterText();
		case 25: return getAboutText();
		case 27: return getHelpText();
		case 29: return getOkText();
		case 32: return getGameLinkLabel();
		case 36: return getLiveStatus();
		case 37: return getScreenTitle();
		case 38: return getNoText();
		case 42: return getTextB();
		case 51: return getTextA();
		case 52: return getInfoText();
		case 53: return getFooter();
		case 54: return getSubtitle();
		case 62: return getVersionText();
		case 66: return getLabel();
		case 71: return getMenuLabel();
		case 73: return getErrorMessage();
		}
		return null;
	}

	public static final int getValue() {
		switch (currentState()) {
			case 8: return menuIndex;
			case 40: return dataOffset;
			case 49: return scoreCode;
		}

		return getCurrentValue();
	}

	public static final void setValue(int value) {
		int previous = getValue();
		switch (currentState()) {
			case 8:
				menuIndex = value;
				break;
			case 40:
				dataOffset = value;
				break;
			case 49:
				scoreCode = value;
				break;
			default:
				setCurrentValue(value);
				break;
		}

		if (value != previous) {
			handlePause();
		}
	}

	public static final int getCapacity() {
		switch (currentState()) {
			case 8: return getEntryCount();
			case 40: return getSlotLimit();
			case 49: return getSlotCount();
		}
		return getMenuItemCount();
	}

	public static final int getEntry(int index) {
		return getItemFlags(index);
	}

	public static final String getName(int index) {
		switch (currentState()) {
			case 8: return getLabel(index);
			case 40: return getDialogTextAlt(index);
			case 49: return getDialogText(index);
		}
		return getNameAt(index);
	}

	public final void runStep(int step) {
		switch (step) {
			case 0:
				runLoading();
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				runLoop();
				break;
		}
	}

	public final void run() {
		int slot;

		synchronized (workers) {
			if ((slot = findCurrentSlot()) == -1) {
				return;
			}
		}

		try {
			runStep(slot);
		} catch (Exception e) {
		}

		synchronized (workers) {
			if (!isSuperseded(slot)) {
				clearOwner(slot);
			}
		}
	}

	public static final boolean isSuperseded(int slot) {
		boolean superseded;
		synchronized (workers) {
			superseded = workers[slot] != Thread.currentThread();
		}
		return superseded;
	}

	public static final void clearOwner(int slot) {
		synchronized (workers) {
			workers[slot] = null;
		}
	}

	public static final void startWorker(int slot) {
		startThread(slot, 1);
	}

	public static final void startThread(int slot, int priority) {
		Thread thread = new Thread(instance);
		thread.setPriority(priority);
		synchronized (workers) {
			workers[slot] = thread;
		}

		thread.start();
	}

	private static final int findCurrentSlot() {
		Thread t = Thread.currentThread();

		for (int i = 0; i < 4; ++i) {
			if (workers[i] == t) {
				return i;
			}
		}
		return -1;
	}

	public void destroyApp(boolean unconditional) {
		cleanupApp();
	}

	public void startApp() {
		initApp();
	}

	public final void runLoading() {
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}

		loadOutfits();
		init();
		verifyResources();
		loadTexts();
		setupGame();

		// keep the splash screens up for at least eight seconds
		for (int remaining = 8000 - getProgress(); remaining >= 100; remaining = 8000 - getProgress()) {
			try {
				Thread.sleep(remaining);
			} catch (Exception e) {
			}
		}

		synchronized (lock) {
			pressKey(65);
		}
	}

	public static void clearImages() {
		splashImages = null;
	}

	public static final void loadSplashImages() {
		splashImages = new Image[4];

		for (int i = 0; i < 4; ++i) {
			splashImages[i] = loadImage("/splash" + (i + 1) + ".png");
		}

		initTables();
	}

	public static final void drawSplash() {
		int newTime = getProgress();
		int newDatabaseState = splashStage;

		if (newTime - splashStageTime > 2000 && newDatabaseState < 3) {
			++newDatabaseState;
		}

		if (canUpdate() || newDatabaseState != splashStage) {
			drawSplashFrame(newDatabaseState);
			graphics.drawImage(splashImages[newDatabaseState], 64, 80, 3);
			if (splashStage != newDatabaseState) {
				splashStage = newDatabaseState;
				splashStageTime = newTime;
				if (splashStage > 0) {
					splashImages[splashStage - 1] = null;
				}
			}
		}
	}

	private static final void drawSplashFrame(int stage) {
		int bgColor = 16777215;

		if (stage != 1 && stage != 2) {
			if (stage == 3) {
				bgColor = 10866432;
			}
		}

		setClip(graphics, 0, 0, 128, 160);
		graphics.setColor(bgColor);
		fillRect(graphics, 0, 0, 128, 160);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseInternal();
		}
	}

	public static final void suspendCount() {
		synchronized (lock) {
			++animFlags;
			updateSound();
		}
	}

	public static final void syncBarrier() {
		synchronized (lock) {}
	}

	public static final void suspendGame() {
		synchronized (lock) {
			pauseInternal();
		}
	}

	public static final void resumeGameDefault() {
		resumeGame(false);
	}

	public static final void drawScene(Graphics g, int w, int h) {
		synchronized (lock) {
			paintFrame(g, w, h);

			if (isPaused()) {
				drawHud(g);
			}

			drawPreview(g, w, h);
			rFirst(g, w, h);
		}
	}

	private static final void drawHud(Graphics g) {
		int hudHeight = max(44, 53);
		g.setColor(0);
		fillRect(g, 0, 160 - hudHeight, 128, hudHeight);
		g.setColor(13421772);
		drawLine(g, 1, 160 - hudHeight + 2, 126, 160 - hudHeight + 2);
		g.setFont(getDefaultFont());

		g.drawString(getPausedText(), 64, 160 - hudHeight + 6, 17);
		g.drawString(getResumeText(), 2, 158, 36);
	}

	public static final boolean isPaused() {
		if (appState == 2) {
			return true;
		}

		return false;
	}

	public static final void resumeGame(boolean initial) {
		clearLatchedPress();
		clearHeldKeys();
		if (appState == 2) {
			appState = 1;
			startGame();
			getPfx(1);
			rstMagazine();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void setLocked(boolean locked) {
		pauseLocked = locked;
	}

	public static final void pauseInternal() {
		if (pauseLocked) {
			return;
		}

		if (appState == 1) {
			appState = 2;

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}

			clearLatchedPress();
			clearHeldKeys();
			setMagazine();
			markDirty(true);
			stopGame();
			pauseMusic();
			canvas.refresh();
		}
	}

	public final void cleanupApp() {
		synchronized (lock) {
			resetTimer();
			clearAllCommands();
			if (currentState() != 26) {
				saveRecord("walegd");
			}
		}
	}

	public final void initApp() {
		synchronized (lock) {
			if (appState == 0) {
				appState = 2;
				setInstance(this);
				loadDatabase();
				resumeGame(true);
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int currentTime() {
		return timer.elapsed;
	}

	public static final int getProgress() {
		return min(currentTime() - timerStart, timerEnd - timerStart);
	}

	public static final int getSpan() {
		return timerEnd - timerStart;
	}

	public static final int currentState() {
		return currentBank;
	}

	public static final Stopwatch getTimer() {
		return timer;
	}

	public static final String getPrimaryCommandText() {
		int command;
		if ((command = tileSlots[0]) == -128) {
			command = tileSlots[5];
		}

		if (command == -128) {
			return null;
		} else {
			return getExtraString(command);
		}
	}

	public static final String getSecondaryCommandText() {
		int command;
		if ((command = tileSlots[1]) == -128) {
			command = tileSlots[3];
		}

		if (command == -128) {
			return null;
		} else {
			return getExtraString(command);
		}
	}

	public static final int getPrimaryCommand() {
		int command;
		if ((command = tileSlots[0]) == -128) {
			command = tileSlots[5];
		}

		return command;
	}

	public static final int getSecondaryCommand() {
		int command;
		if ((command = tileSlots[1]) == -128) {
			command = tileSlots[3];
		}

		return command;
	}

	public static final boolean applyKey(int index) {
		int key;
		if ((key = tileSlots[index]) == -128) {
			return false;
		} else {
			pressKey(key);
			return true;
		}
	}

	public static final int getMenuItemCount() {
		return pendingSize;
	}

	public static final int getCurrentValue() {
		return tileCounts[currentBank];
	}

	public static final void setCurrentValue(int value) {
		tileCounts[currentBank] = value;
		markDirty(false);
	}

	public static final String getNameAt(int index) {
		return getExtraString(pendingTiles[index]);
	}

	public static final int getEntryOrNull(int index) {
		return pendingSize <= index ? -128 : pendingTiles[index];
	}

	public static final void markDirty(boolean full) {
		dirty = true;
		fullRedraw = fullRedraw || full;
	}

	private static final boolean needsRedraw() {
		boolean stateFlag = (getCell(0, currentBank, 1) & 255) != 0;
		if (!dirty && !stateFlag && !isPaused()) {
			return false;
		} else {
			return true;
		}
	}

	public static final boolean canUpdate() {
		if (!previousRender && !isPaused()) {
			return false;
		} else {
			return true;
		}
	}

	public static final void startGame() {
		timer.start();
	}

	public static final void stopGame() {
		timer.pause();
	}

	public static final void resetTimer() {
		timer.reset();
	}

	public static final void setStateHandler(TextLayout handler) {
		activeBank = handler;
	}

	// countMap links each state to the one it was entered from
	private static final void changeState(int newState, boolean fromKey) {
		int old = currentBank;

		if (!fromKey) {
			if (countMap[newState] != 0) {
				int previous;
				int walk = old;
				while (walk != newState && walk != 0) {
					previous = countMap[walk];
					countMap[walk] = 0;
					walk = previous;
				}
			} else {
				countMap[newState] = old;
			}
		} else {
			countMap[old] = 0;
		}

		busy = true;
		closeScene();
		currentBank = newState;
		resetScene();
		busy = false;
		markDirty(old != newState);
	}

	private static final boolean tryApplyKey(int index) {
		if (tileSlots[index] != -128) {
			applyKey(index);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	public static final boolean handleKey2(int key) {
		if (key == 8 && tryApplyKey(5)) {
			return true;
		} else if (key == -8 && tryApplyKey(4)) {
			return true;
		}

		if (pressKey(-key))
			return true;

		return false;
	}

	public static final void setPending(int pending) {
		pendingKey = pending;
	}

	public static final boolean pressPendingKey() {
		return pendingKey != -1 ? pressKey(pendingKey) : false;
	}

	public static final boolean pressKey(int key) {
		pendingKey = -1;
		if (slotCapacity > 0) {
			int oldSelection = slotValue;
			switch (currentBank) {
				case 8:
				case 40:
				case 49:
					slotValue = moveCursor(slotValue, slotCapacity, true);
					break;
			}

			if (slotValue != oldSelection) {
				markDirty(false);
				setValue(slotValue);
			}
		}

		if (activeBank != null && activeBank.getLevel() == key) {
			activeBank.update();
			checkSelectionChange();
			return true;
		}

		int oldState = currentBank;
		int action;
		// low byte: condition, next byte: action, upper bits: opcode
		if (!evalCondition((action = getSlotValue(key)) & 255)) {
			return false;
		}

		runAction(action >> 8 & 255);
		if (oldState == currentBank) {
			return executeOpcode(action >> 16);
		}

		return false;
	}

	private static final void runAction(int act) {
		switch (act) {
			case 1: instance.reloadLanguage(); return;
			case 2: instance.nextLanguage(); return;
			case 3: freeMemoryAndRestart(); return;
			case 4: freeMemoryLight(); return;
			case 5: freeMemoryFull(); return;
			case 6: freeMemoryBasic(); return;
			case 7: startDelayAndFlush(); return;
			case 8: requestDelay(); return;
			case 9: instance.applyLanguage(); return;
			case 10: freeMemoryMid(); return;
			case 11: moveCellCursor(); return;
			case 12: moveSlotCursor(); return;
			case 13: moveItemCursor(); return;
			case 14: closeSelection(); return;
			case 15: openSelection(); return;
			case 16: finishPanel(); return;
			case 17: closePanel(); return;
			case 18: clearPendingActions(); return;
			case 19: stepAnimation(); return;
			case 20: startResults(); return;
			case 21: addBonusesToScore(); return;
			case 22: resetCursor(); return;
			case 23: clearImages(); return;
			case 24: clearSavedFlags(); return;
			case 25: resetLevelState(); return;
			case 26: randomizeAnimStep(); return;
			case 27: instance.openGameUrl(); return;
			case 28: startGame2(); return;
			case 29: stopGame3(); return;
			case 30: clearAllCommands(); return;
			case 31: freeMemoryIfNeeded(); return;
			case 32: resetState(); return;
			case 33: instance.openLiveUrl(); return;
			case 34: toggleOption(); return;
			case 35: openPanel(); return;
			case 36: refreshMessage(); return;
			case 37: freeMemoryQuick(); return;
			case 38: freeMemoryTriple(); return;
			case 39: enableOption(); return;
			case 40: disableOption(); return;
			case 41: return;
			case 42: freeMemoryNormal(); return;
			case 43: updateResults(); return;
			case 44: return;
			case 45: computeTimeBonus(); return;
			case 46: requestBlink(); return;
			case 47: freeMemoryAggressive(); return;
			case 48: startLevel(); return;
			case 49: pauseLevel(); return;
			case 50: resumeLevel(); return;
			case 51: abortLevel(); return;
			case 52: finishLevel(); return;
			case 53: freeMemoryByMode(); return;
			case 54: tickGame(); return;
			case 55: requestIdle(); return;
			case 56: resetCameraFocus(); return;
			case 57: freezeCamera(); return;
			case 58: refocusCamera(); return;
			case 59: instance.goToFirstLevel(); return;
			case 60: clearSelectedLevel(); return;
			case 61: showLevelNumber(); break;
		}
	}

	private static final void startSound(int soundId) {
		if (soundId == 255) {
			return;
		}

		startWorker(soundId);
	}

	// loads the fonts and the string offsets of the chosen language
	public static final void loadTexts() {
		loadFonts2();
		getStrings();
	}

	// pauses the looping music layer; getPfx(1) restarts it at the same position on resume
	public static final void pauseMusic() {
		if (deltaZ[1] != -1) {
			Channel channel = findChannelBySfx(deltaZ[1]);
			if (channel != null) {
				channel.setInputStream(true);
			}
		}
	}

	public static final String getAboutText() {
		return getString(136);
	}
}
