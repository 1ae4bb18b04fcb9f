import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static Display display;
    public static byte[] rawData;
    public static int screenHeight;
    public static AppTHQwale instance;
    public static final Object lock = new Object();
    public static int canvasWidth;
    public static int canvasHeight;
    private static int[] channelLevels = {0, 1, 0};
    private static int[] deltaY = {0, 1, 0};
    private static int[] deltaZ = {-1, -1, -1};
    public static final String[] strings = new String[148];
    public static final byte[] dataBlob;
    public static String statusText;
    private static int lastKey;
    private static int heldKey;
    public static int tickCount;
    private static final TextLayout[] frameSlots;
    public static volatile int appState;
    private static byte[][] levelCells;
    private static boolean previousRender;
    private static TextLayout activeBank;
    private static int[] countMap;
    public static int cameraY2;
    public static int mapWidth;
    public static int gridHeight;
    public static int[] cells;
    public static int[] cellFlags;
    public static int[] rowCounts;
    public static int particleHead;
    public static StringBuffer textBuffer;
    public static boolean cheatsEnabledFlag;
    private static boolean liveRequestResult;
    public static int ruleCount;
    public static byte[] colorData;
    private static byte[] animData;
    private static int[] ruleCells;
    private static boolean[] flags;
    private static boolean[] ruleLocked;
    public static int wireCount;
    public static int[] rowCounts2;
    public static byte[] mapData;
    public static boolean[] visited;
    public static boolean[] lightOn;
    public static int unlockBits;
    public static byte[] levelCounts;
    public static int[] tileBits;
    public static int collectedMask;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static boolean gameWon;
    private static int dataPos;
    public static byte phase2;
    public static int score;
    public static int currentMode;
    public static int cursorColumn;
    public static int lastItemType;
    public static int level;
    public static char[] charArray;
    public static boolean hasPending;
    public static boolean hasExtra;
    public static boolean showHint;
    public static boolean hasBonusItem;
    public static int cursorOffset;
    public static int cursorX;
    public static int markerY;
    public static Character player;
    public static Enemy[] enemies;
    public static Effect[] animations;
    public static int attackTimer;
    public static boolean savedState;
    public static int modeIndex;
    public static int extraBonus;
    public static int frameTimer;
    public static int flashTimer;
    public static int shakeTimer;
    public static int fadeTimer;
    public static int lastPosition;
    public static int moveCounter;
    public static int idleCounter;
    public static boolean animating;
    public static boolean pauseFlag;
    public static int cameraX;
    public static int cameraY;
    public static int cursorRow2;
    public static int menuY;
    public static int menuCount;
    public static int scrollX;
    public static int scrollY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int spriteFrame;
    private static String pendingText;
    public static boolean messageVisible;
    public static int menuX;
    public static int menuTop;
    public static int menuIndex;

    public static int getMenuItems() {
        return queryStatusCode(false);
    }

    public static boolean isCheckKey(int i) {
        if (mapKeyToAction(i) != 8 && i != 53) return false;
        return true;
    }

    public static final void startIdle() {
        queueIfTypeMatches(0, 100, 1000);
    }

    public static final void startBlink() {
        if (currentMode == 15) {
            queueIfTypeMatches(2, 100, 1000);
        } else {
            int slot = getCurrentCell();
            queueIfTypeMatches(mapRank(slot), 100, 1000);
        }
    }

    public static final void startDelay() {
        queueEvent(1000);
    }

    public static final int mapRank(int n) {
        switch (n + 5) {
            case 5: return 8;
            case 6: return 4;
            case 7: return 6;
            case 8: return 10;
            case 9: return 2;
        }
        return 0;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static String getInfoText() {
        return getString(145);
    }

    public static String getFooter() {
        return getString(146);
    }

    public static String getFooterText() {
        return getString(146);
    }

    public final void openLiveUrl() {
        try {
            String appProperty = getAppProperty("VF-Live-URL");
            if (appProperty != null) {
                // true when the MIDlet has to exit before the request is served
                liveRequestResult = platformRequest(appProperty);
            }
        } catch (Exception e) {
        }
    }

    public final String getLiveStatus() {
        return buildLiveStatus();
    }

    public final String buildLiveStatus() {
        String appProperty = getAppProperty("VF-Live-URL");
        if (appProperty == null) {
            appProperty = "N/A";
        }
        textBuffer.setLength(0);
        int textId;
        if (liveRequestResult) {
            textId = 143;
        } else {
            textId = 142;
        }
        textBuffer.append(getString(textId));
        replaceArg(textBuffer, 0, appProperty);
        return textBuffer.toString();
    }

    public static final void readDemoMode() {
        String appProperty = instance.getAppProperty("Demo-Mode");
        cheatsEnabledFlag = appProperty != null && "TRUE".equals(appProperty.trim());
    }

    public static void enableOption() {
        setPlaybackEnabled(true);
    }

    public static void disableOption() {
        setPlaybackEnabled(false);
    }

    public static void toggleOption() {
        setPlaybackEnabled(!isEnabledOne());
        storeOption(false);
    }

    public static final int computeHash(byte[] bs, int offset) {
        int pos = writeBoolean(bs, offset, savedState);
        pos = writeBoolean(bs, pos, hasPending);
        pos = writeInt(bs, pos, level);
        pos = writeInt(bs, pos, score);
        pos = writeInt(bs, pos, currentMode);
        pos = writeInt(bs, pos, cursorColumn);
        pos = writeInt(bs, pos, lastItemType);
        pos = writeInt(bs, pos, unlockBits);
        pos = writeByte(bs, pos, bonusC);
        pos = writeByte(bs, pos, bonusA);
        pos = writeByte(bs, pos, bonusB);
        pos = writeByte(bs, pos, extraBonus);
        for (int i = 5; i <= 9; i++) {
            pos = writeByte(bs, pos, levelCounts[i - 5]);
        }
        for (int i = 0; i < 16; i++) {
            pos = writeInt(bs, pos, tileBits[i]);
        }
        return writeByte(bs, pos, (byte) getChannelLevel1());
    }

    public static final int readHeader(byte[] bs, int offset) {
        savedState = readBoolean(bs, offset);
        offset++;
        hasPending = readBoolean(bs, offset);
        offset++;
        level = readInt(bs, offset);
        offset += 4;
        score = readInt(bs, offset);
        offset += 4;
        currentMode = readInt(bs, offset);
        offset += 4;
        modeIndex = currentMode % 15;
        cursorColumn = readInt(bs, offset);
        offset += 4;
        lastItemType = readInt(bs, offset);
        offset += 4;
        unlockBits = readInt(bs, offset);
        offset += 4;
        bonusC = readByte(bs, offset);
        offset++;
        bonusA = readByte(bs, offset);
        offset++;
        bonusB = readByte(bs, offset);
        offset++;
        extraBonus = readByte(bs, offset);
        offset++;
        for (int i = 5; i <= 9; i++) {
            levelCounts[i - 5] = readByte(bs, offset);
            offset++;
        }
        for (int i = 0; i < 16; i++) {
            tileBits[i] = readInt(bs, offset);
            offset += 4;
        }
        if (levelCounts[4] > 0) {
            hasBonusItem = true;
        } else {
            hasBonusItem = false;
        }
        byte setting = readByte(bs, offset);
        offset++;
        setChannelLevel(1, setting);
        return offset;
    }

    public static final void clearSavedFlags() {
        hasPending = false;
        savedState = false;
    }

    public static int getEntryCount() {
        return getLanguageCount();
    }

    public static String getLabel(int i) {
        return getLanguageNames()[i];
    }

    public static void startDelayAndFlush() {
        startDelay();
        clearKeys();
    }

    public static void restartIdle() {
        startIdle();
    }

    public final void applyLanguage() {
        setValue(getLanguageIndex());
    }

    public static final void resetRuleCount() {
        ruleCount = 0;
    }

    public static final int addRule(int cellIdx, int wireIdx, int kind, boolean locked) {
        int i = ruleCount;
        ruleCells[i] = cellIdx;
        animData[i] = (byte) wireIdx;
        colorData[i] = (byte) kind;
        flags[i] = false;
        ruleLocked[i] = locked;
        ruleCount++;
        return i;
    }

    public static final void updateRule(int i) {
        int cellIdx = ruleCells[i];
        int c = cells[cellIdx];
        if (flags[i]) {
            c = withBits2(c, 0);
        } else {
            c = withBits0(c, 1);
            c = withBits2(c, 14);
            c = withBits9(c, animData[i]);
        }
        cells[cellIdx] = c;
    }

    public static final void activateRule(int i) {
        if (flags[i]) return;
        flags[i] = true;
        int cellIdx = ruleCells[i];
        cells[cellIdx] = withBits2(cells[cellIdx], 0);
        byte b = colorData[i];
        if (b == 0) {
            turnLightOn(animData[i]);
            Effect.active[animData[i]] = true;
        } else {
            activateWire(animData[i]);
        }
    }

    public static final void deactivateRule(int i) {
        if (!flags[i] || ruleLocked[i]) return;
        flags[i] = false;
        int cellIdx = ruleCells[i];
        int c = cells[cellIdx];
        c = withBits2(c, 14);
        c = withBits9(c, animData[i]);
        cells[cellIdx] = c;
        byte b = colorData[i];
        if (b == 0) {
            turnLightOff(animData[i]);
            Effect.active[animData[i]] = false;
        } else {
            deactivateWire(animData[i]);
        }
    }

    public static final void resetWires() {
        wireCount = 0;
        for (int i = 0; i < 3; i++) {
            visited[i] = true;
        }
    }

    public static final int addWire(int cellIdx, int wireIdx) {
        int i = wireCount;
        rowCounts2[i] = cellIdx;
        mapData[i] = (byte) wireIdx;
        wireCount++;
        return i;
    }

    public static final void updateWire(int i) {
        int cellIdx = rowCounts2[i];
        int baseCode = 0;
        byte wireSlot = mapData[i];
        if (visited[wireSlot]) {
            baseCode = 4;
        }
        int code = baseCode + (wireSlot << 3);
        // The wire covers a 2x2 block of cells
        for (int r = 0; r < 2; r++) {
            for (int col = 0; col < 2; col++) {
                int c = cells[cellIdx];
                // Tile kind is held in bits 17-20
                if ((c & 0x1e0000) >> 17 != 3) {
                    c = withBits0(c, 1);
                    c = withBits9(withBits2(c, 15), code);
                }
                code++;
                cells[cellIdx] = withBits27(withBits23(c, 6), i);
                cellIdx++;
            }
            cellIdx += mapWidth - 2;
        }
    }

    public static final void activateWire(int wireSlot) {
        if (visited[wireSlot]) return;
        visited[wireSlot] = true;
        for (int i = 0; i < wireCount; i++) {
            if (mapData[i] == wireSlot) {
                updateWire(i);
            }
        }
    }

    public static final void deactivateWire(int wireSlot) {
        if (!visited[wireSlot]) return;
        visited[wireSlot] = false;
        for (int i = 0; i < wireCount; i++) {
            if (mapData[i] == wireSlot) {
                updateWire(i);
            }
        }
    }

    public static final int findOtherWire(int wireIdx) {
        byte b = mapData[wireIdx];
        for (int i = 0; i < wireCount; i++) {
            if (i != wireIdx && mapData[i] == b) return i;
        }
        return -1;
    }

    public static final void setSpritePos(TileMover s, int cellIdx) {
        int ci = rowCounts2[cellIdx];
        int x = ci % mapWidth;
        int y = ci / mapWidth;
        s.x = (x + 1) << 16;
        s.y = (y + 2) << 16;
        s.prevX = s.x;
        s.prevY = s.y;
        s.velocityX = 0;
        s.velocityY = 0;
        s.kickStep = 0;
    }

    public static final void resetLights() {
        for (int i = 0; i < 3; i++) {
            lightOn[i] = true;
        }
    }

    public static final void turnLightOn(int lightIndex) {
        lightOn[lightIndex] = true;
        setLightMode(lightIndex, 2);
    }

    public static final void turnLightOff(int lightIndex) {
        lightOn[lightIndex] = false;
        setLightMode(lightIndex, 1);
    }

    private static final void setLightMode(int lightIndex, int mode) {
        int total = mapWidth * gridHeight;
        for (int idx = 0; idx < total; idx++) {
            int c = cells[idx];
            int tile = (c & 0x1e0000) >> 17;
            if (tile != 2) continue;
            int idx2 = (c & 0x600000) >> 21;
            if (idx2 != lightIndex) continue;
            cells[idx] = withBits0(c, mode);
            if (mode != 2) continue;
            int slot = idx;
            while (true) {
                slot -= mapWidth;
                c = cells[slot];
                tile = (c & 0x1e0000) >> 17;
                if (tile != 3) break;
                takeSprite(slot);
            }
        }
    }

    public static final void allocArrays() {
        levelCounts = new byte[5];
        tileBits = new int[16];
    }

    public static final void setTileBit(int level, int bit) {
        tileBits[level] |= 1 << bit;
    }

    public static final int bitFor(int i) {
        return 1 << i;
    }

    public static final boolean isUnlocked(int i) {
        if ((bitFor(i) & unlockBits) != 0) {
            return true;
        }
        return false;
    }

    public static final int levelBit(int i) {
        return 1 << i + 10;
    }

    public static final boolean isLevelOpen(int level) {
        int bit = getCell(8, level, 4);
        if ((unlockBits & levelBit(bit)) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isTileBitSet(int level, int bit) {
        if ((tileBits[level] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean hasRequirement(int level, int item) {
        int required = getCell(8, level, 5 + item);
        if ((required & unlockBits) == required) {
            return true;
        }
        return false;
    }

    public static final boolean isItemUnlocked(int level, int item) {
        return isUnlocked(getItemType(level, item) + 5);
    }

    public static final boolean hasAvailableItem(int level) {
        for (int i = 0; i < 3; i++) {
            if (getItemType(level, i) != -1 && isItemAvailable(level, i) && !isTileBitSet(level, i)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isItemAvailable(int level, int item) {
        if (hasRequirement(level, item) && isItemUnlocked(level, item)) {
            return true;
        }
        return false;
    }

    public static final int getCurrentCell() {
        return getItemType(currentMode, cursorColumn);
    }

    public static final int getItemType(int level, int item) {
        return getCell(8, level, 1 + item);
    }

    public static final int getCurrentValue2() {
        return getCell(8, currentMode, 9);
    }

    public static final void unlockItem(int i) {
        unlockBits |= bitFor(i);
    }

    public static final boolean isLevelComplete(int level) {
        for (int i = 0; i < 3; i++) {
            if (getItemType(level, i) != -1 && !isTileBitSet(level, i)) {
                return false;
            }
        }
        return true;
    }

    public static final int countAvailable(int itemType) {
        int count = 0;
        for (int level = 0; level < 15; level++) {
            if (isLevelOpen(level)) {
                for (int i = 0; i < 3; i++) {
                    if (isItemAvailable(level, i) && getItemType(level, i) == itemType) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public static final void applyMove(int level, int item) {
        int type = getItemType(level, item);
        if (type == -1) {
            return;
        }
        levelCounts[type]++;
        tileBits[level] |= 1 << item;
        checkCollectionBonus(type);
        checkAllCollected();
        lastItemType = type;
    }

    public static final void checkAllCollected() {
        for (int i = 5; i <= 9; i++) {
            if (i == 7) {
                if (levelCounts[i - 5] < 7) {
                    return;
                }
            } else if (levelCounts[i - 5] < 8) {
                return;
            }
        }
        unlockItem(17);
        bonusB = 17;
    }

    public static final boolean isCollectionFull() {
        for (int i = 5; i <= 9; i++) {
            if (levelCounts[i - 5] < 8) {
                return false;
            }
        }
        return true;
    }

    public static final void checkCollectionBonus(int type) {
        int needed = getCell(9, type, 1);
        if (levelCounts[type] == needed) {
            int bonus = getCell(9, type, 0);
            unlockItem(0 + bonus);
            bonusC = bonus;
        }
    }

    public static final void resetWinState() {
        gameWon = false;
        resumeLevel();
    }

    public static final void initPuzzle() {
        resetPuzzle();
        readResourceEntry("/levels", currentMode, false);
        mapWidth = dataBlob[dataPos++];
        gridHeight = dataBlob[dataPos++];
        decodeLevel();
        buildWorld2();
    }

    private static final void resetPuzzle() {
        resetRuleCount();
        resetLights();
        resetWires();
        Effect.reset();
        deactivateActors();
        dataPos = 0;
    }

    private static final void decodeLevel() {
        int len = mapWidth * gridHeight;
        int idx = dataPos;
        int idx2 = idx + len;
        int pCellIdx = -1;
        int pRowIdx = -1;
        int pDir = -1;

        for (int i = 0; i < len; i++) {
            byte opcode = dataBlob[idx];
            byte byte2 = dataBlob[idx2];
            int cell = encodeInstruction(opcode, byte2);

            if (opcode >= 1 && opcode <= 2) {
                if (byte2 == 0 && pCellIdx == -1 || byte2 - 9 == cursorColumn) {
                    pDir = 8;
                    if (opcode == 1) {
                        pDir = 2;
                    }
                    pCellIdx = i % mapWidth;
                    pRowIdx = i / mapWidth;
                }
            } else if (opcode >= 29 && opcode <= 34) {
                int dir = opcode - 29 >> 1;
                int count = (opcode & 1) == 1 ? -1 : 1;
                int j;
                for (j = 0; dataBlob[j + idx + 1] == opcode; j++) {
                    cells[i + j] = cell;
                }
                spawnEffect(dir, i, i + j, count);
                i += j;
                idx += j;
                idx2 += j;
            } else if (opcode >= 41 && opcode <= 43) {
                addWire(i - mapWidth, opcode - 41);
            } else if (opcode >= 48 && opcode <= 53) {
                int lightIdx;
                boolean lightRule;
                if (opcode >= 48 && opcode <= 50) {
                    lightRule = false;
                    lightIdx = opcode - 48;
                    lightOn[lightIdx] = false;
                    Effect.active[lightIdx] = false;
                } else {
                    lightRule = true;
                    lightIdx = opcode - 51;
                    visited[lightIdx] = false;
                }
                cell = withBits27(cell, addRule(i, lightIdx, lightRule ? 1 : 0, byte2 != 7));
            } else if (opcode == 56) {
                if (byte2 - 9 == cursorColumn) {
                    spawnBullet(i);
                    int ix = i % mapWidth;
                    int iy = i / mapWidth;
                    cursorX = (ix << 16) + 32768;
                    markerY = (iy << 16) + 32768;
                }
                cell = 0;
            }

            // Object kind is held in bits 23-26
            int t = (cell & 0x7800000) >> 23;
            if (t == 3 || t == 2 || t == 4) {
                cells[i - mapWidth] = cell;
                cell = withBits9(withBits2(withBits0(withBits23(0, 9), 1), 16), 4);
                cells[i] = cell;
            }
            cells[i] = cell;

            idx++;
            idx2++;
        }

        player.reset(pCellIdx, pRowIdx, pDir);
    }

    private static final void buildWorld2() {
        resetBoard2();
        for (int i = 0; i < 3; i++) {
            if (!lightOn[i]) {
                turnLightOff(i);
            }
        }
        for (int i = 0; i < wireCount; i++) {
            updateWire(i);
        }
        int total = gridHeight * mapWidth;
        for (int lin = total - 1; lin >= 0; lin--) {
            int p = cells[lin];
            int x = lin % mapWidth;
            int y = lin / mapWidth;
            int id = (p & 0x7800000) >> 23;
            if (currentMode == 15 && id == 3) {
                cursorX = (x << 16) + 32768;
                markerY = (y << 16) + 32768;
            }
            if ((p & 0x1e0000) >> 17 == 3) {
                int under = cells[lin + mapWidth];
                if ((under & 0x1e0000) >> 17 != 2) {
                    if ((under & 0xc000) >> 14 < 1) {
                        takeSprite(lin);
                    }
                } else {
                    takeSprite(lin);
                }
            }
            if (id == 7) {
                int ri = (p & 0x38000000) >> 27;
                int def = withBits23(cells[lin + mapWidth], 5);
                if (colorData[ri] == 0) {
                    def = withBits27(def, 2);
                } else {
                    def = withBits27(def, 1);
                }
                cells[lin + mapWidth] = def;
            }
        }
    }

    public static boolean isSoundOn() {
        return hasExtra;
    }

    public static final void writeCursor(int keyIdx) {
        formatInt(charArray, keyIdx);
    }

    public static final void setCursor(int n) {
        cursorOffset = n;
        writeCursor(n);
        messageVisible = true;
    }

    public static final void moveCursor(int direction) {
        setCursor(cursorOffset + direction);
    }

    public static final void resetBoard2() {
        gameWon = false;
        phase2 = 0;
        attackTimer = 0;
        setCursor(0);
        resetCamera();
    }

    public static final void initLevelMode() {
        setTileBit(currentMode, 3);
        int idx = getCell(8, currentMode, 8);
        unlockItem(10 + idx);
        bonusB = idx;
        phase2 = 1;
        pauseFlag = true;
        changeState(71, false);
    }

    public static final void initLevelState() {
        if (currentMode == 15) {
            setTileBit(currentMode, 4);
            phase2 = 9;
            gameWon = true;
            changeState(74, false);
        } else {
            setTileBit(currentMode, 4);
            int tile = getCurrentValue2();
            unlockItem(5 + tile);
            bonusA = tile;
            phase2 = 2;
            pauseFlag = true;
            changeState(71, false);
        }
    }

    public static final void makeMove(int gridKey) {
        computeTimeBonus();
        applyMove(currentMode, gridKey);
        focusCameraOn(player.x, player.y - 131072);
        lastPosition = 5;
        animating = false;

        if (cheatsEnabledFlag && currentMode == 3 && cursorColumn == 0) {
            showHint = true;
            hasPending = false;
        }

        pollMode();
        changeState(67, false);
    }

    public static void storeOption(boolean deferred) {
        // The music level byte is the last byte of the "walegd" progress record (computeHash).
        if (!deferred) saveRecord("walegd");
    }
}
