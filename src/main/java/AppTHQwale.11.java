import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static byte[] rawData;
    public static int tickCount;
    public static Graphics graphics;
    public static int delta;
    public static int frameTime;
    public static int elapsed;
    private static boolean initialized;
    private static boolean started;
    private static int[] deltaY = {0, 1, 0};
    private static int[] deltaZ = {-1, -1, -1};
    public static final String[] strings = new String[148];
    public static final int[] sinTable = new int[129];
    private static boolean loaded;
    private static boolean visible;
    private static boolean active;
    private static short[][] shortData;
    public static int screenId;
    public static int animFlags;
    private static int lastTick;
    private static int tickDelta;
    private static boolean resumed;
    private static boolean suspended;
    private static boolean finished;
    private static int frameSkip;
    public static int itemSpacing;
    public static int cameraX2;
    public static int cameraY2;
    public static int mapWidth;
    public static int gridHeight;
    private static Random random;
    public static StringBuffer textBuffer;
    public static boolean transitioning;
    private static boolean locked;
    private static byte[] saveData;
    public static byte[] levelCounts;
    public static int entryCount;
    private static int pendingValue;
    public static byte messageId;
    public static int currentMode;
    public static int cursorColumn;
    public static int extraCount;
    public static boolean selectionConfirmed;
    public static boolean hasExtra;
    public static Character player;
    public static Enemy[] enemies;
    public static int resultState;
    public static boolean resultSuccess;
    public static int phase;
    public static int modeIndex;
    public static int animFrame;
    public static int cursorCol;
    public static int cursorRow;
    public static int selectedItem;
    public static int itemScroll;
    public static int moveCooldown;
    public static boolean inSelection;
    public static int savedSlot;
    public static int panelMode;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int gameState;
    public static int cameraDelay;
    public static int nextLevelTimer;
    public static boolean followPlayer;
    public static boolean cameraBounded;
    public static boolean repeatSoundA;
    public static boolean repeatSoundB;
    public static int minCameraX;
    public static int minCameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static int extraCameraRange;
    private static int savedX;
    private static int savedY;
    private static int savedWidth;
    private static int savedHeight;

    public static final void drawBackdrop(int top) {
        Graphics graphics = AppTHQwale.graphics;
        fillGradient(0, top, getColorA(animFrame), getColorB(animFrame), 5);
        graphics.setColor(getColorC(animFrame));
        fillRect(graphics, 0, top, 128, 160 - top);
    }

    public static final void drawFarLayer() {
        drawParallax(103, 11, 70);
    }

    public static final void drawMidLayer() {
        drawParallax(160, 26, 82);
    }

    public static final void drawNearLayer() {
        drawParallax(160, 41, 82);
    }

    public static final boolean isOverlayScreen() {
        switch (currentState()) {
            case 11:
            case 13:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 44:
            case 58:
            case 64:
            case 66:
            case 71:
            case 73:
            case 74:
                return true;
            default:
                return false;
        }
    }

    public static void openSelection() {
        inSelection = true;
        selectionConfirmed = false;
        selectedItem = 0;
        itemScroll = 0;
        moveCooldown = 0;
        savedSlot = -1;
        updateSelectedLevel();
        resetPrompt();
        enterMenu();
    }

    public static void restoreSlot() {
        cursorColumn = 0;
        if (savedSlot != -1) {
            cursorColumn = savedSlot;
        }
    }

    public static void refreshMessage() {
        updateSlotMessage();
    }

    public static boolean isPanelClosed() {
        if (panelMode == 0) {
            return true;
        }
        return false;
    }

    public static boolean isPanelComplete() {
        if (panelMode == 1 && levelCounts[4] == 2) {
            return true;
        }
        return false;
    }

    public static void openPanel() {
        panelMode = 1;
    }

    public static void finishPanel() {
        panelMode = 2;
    }

    public static boolean isSelectionClosed() {
        if (!inSelection) {
            return true;
        }
        return false;
    }

    public static void closeSelection() {
        inSelection = false;
        exitMenu();
    }

    public final boolean canLeaveMap() {
        boolean firstSlot = currentMode == 0 && cursorColumn == 0 && !hasExtra;
        if (firstSlot && levelCounts[4] > 0) {
            hasExtra = true;
        }
        if (!firstSlot && currentMode != 15 && !inSelection && !transitioning) {
            return true;
        }
        return false;
    }

    public static final void resetCursor() {
        cursorCol = 0;
        cursorRow = 3;
        inSelection = false;
    }

    public static final boolean isSelectedLevelOpen() {
        return isLevelOpen(currentMode);
    }

    public static final boolean isSelectedSlotPlayable() {
        if (isItemAvailable(currentMode, cursorColumn) && !isTileBitSet(currentMode, cursorColumn)) {
            return true;
        }
        return false;
    }

    public static final void updateSlotMessage() {
        if (!isItemUnlocked(currentMode, cursorColumn)) {
            messageId = 4;
        } else if (!hasRequirement(currentMode, cursorColumn)) {
            messageId = 6;
        } else if (isTileBitSet(currentMode, cursorColumn)) {
            messageId = 5;
        } else {
            messageId = 7;
        }
        getActiveFrame().setText(getSlotDescription());
        showMessageBox();
    }

    public static final void drawTiledBackground() {
        Graphics graphics = AppTHQwale.graphics;
        for (int y = 0; y < 180; y += 20) {
            for (int x = 0; x < 148; x += 20) {
                drawSprite(graphics, 67, x, y);
            }
        }
    }

    public static final void drawMapScreen() {
        setPalette(4);
        drawMapBackground();
        drawSlots();
        drawSlotPanel();
        drawHeader();
        drawFooter();
    }

    public static String getScreenTitle() {
        return getString(134);
    }

    public static String getSubtitle() {
        return getString(135);
    }

    public static final void drawMapBackground() {
        if (currentMode == -1) {
            drawTiledBackground();
            return;
        }
        drawBackdrop(57);
        drawParallax(57, 11, 70);
    }

    public static final void drawLevelSelect() {
        setPalette(4);
        if (canUpdate()) {
            setPalette(0);
            drawMapBackground();
            if (moveCooldown == 0) {
                drawSlots();
            }
            drawFooter();
        }
        if (moveCooldown == 1) {
            drawSlots();
        }
        drawMapPanel();
        drawCells();
        drawCellCursor();
    }

    public static final void drawMapBase() {
        drawMapBackground();
        drawCells();
        drawFooter();
    }

    public static final void drawSlotSelect() {
        if (canUpdate()) {
            drawMapBase();
            drawSlotFocus();
        }
        applyClipRect(2251821295861788L);
        applyClip(4);
        popFrame();
        drawSlots();
        drawSlotCursor(cursorColumn);
    }

    public static final void drawItemScreen() {
        drawTiledBackground();
        setPalette(4);
        drawFooter();
        if (currentState() == 22) {
            drawSlotHeader();
            drawSlotPointer(selectedItem - itemScroll);
        }
        if (currentState() == 21) {
            applyClipRect(2251821295861788L);
            applyClip(4);
            popFrame();
            drawItemArrows();
        }
        drawItems();
        if (currentState() == 21) {
            drawItemCursor();
        }
    }

    public static final void drawItems() {
        Graphics graphics = AppTHQwale.graphics;
        for (int slot = AppTHQwale.itemScroll; slot < AppTHQwale.itemScroll + 3; slot++) {
            int item;
            if ((item = itemForSlot(slot)) == -1) {
                return;
            }
            int x = slotX(slot - AppTHQwale.itemScroll);
            int y = slotY(slot - AppTHQwale.itemScroll);
            int iconX = x + 10 - 8;
            int iconY = y + 10 - 8;
            if (isUnlocked(5 + item)) {
                drawSpriteAt(graphics, 12, iconX, iconY, item);
            } else {
                drawSpriteAt(graphics, 13, iconX, iconY, 5);
            }
        }
    }

    public static final int itemForSlot(int slot) {
        switch (slot) {
            case 0:
                return 4;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 2;
            default:
                return -1;
        }
    }

    public static final void drawItemCursor() {
        drawSlotCursor(selectedItem - itemScroll);
    }

    public static final void drawItemArrows() {
        if (itemScroll > 0) {
            drawHelpA();
        }
        if (itemScroll < 2) {
            drawHelpB();
        }
    }

    public static final void drawMapPanel() {
        applyClipRect(2251988799586403L);
        applyClip(4);
        popFrame();
    }

    // Cell 0 is the bottom-left corner of the 4x4 map; rows count from the bottom.
    public static final int cellIndex(int col, int row) {
        return col + ((4 - row - 1) << 2);
    }

    public static final int cellFrame(int col, int row) {
        int cell;
        if ((cell = cellIndex(col, row)) == 0) {
            return 3;
        }
        if (hasAvailableItem(cell - 1)) {
            return 2;
        }
        if (!isLevelOpen(cell - 1)) {
            return -1;
        }
        if (isLevelComplete(cell - 1)) {
            return 1;
        }
        return 0;
    }

    public static final void drawCells() {
        Graphics graphics = AppTHQwale.graphics;
        applyClipRect(2251988799586403L);
        graphics.setColor(11141120);
        for (int col = 3; col >= 0; col--) {
            int x = cellX(col) - 10;
            for (int row = 3; row >= 0; row--) {
                int y = cellY(row) - 10;
                int frame;
                if ((frame = cellFrame(col, row)) != -1) {
                    drawSpriteAt(graphics, 45, x, y, frame);
                }
            }
        }
        popFrame();
    }

    public static final int slotX(int slot) {
        if (isDisabled()) {
            return 27;
        }
        return 27 + slot * (20 + itemSpacing);
    }

    public static final int slotY(int slot) {
        if (isDisabled()) {
            return 9 + slot * (20 + itemSpacing);
        }
        return 9;
    }

    public static final void drawSlots() {
        Graphics graphics = AppTHQwale.graphics;
        int level;
        if ((level = currentMode) == -1) {
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            int item;
            if ((item = getItemType(level, slot)) != -1) {
                int x = slotX(slot);
                int y = slotY(slot);
                int iconX = x + 10 - 8;
                int iconY = y + 10 - 8;
                if (isLevelOpen(currentMode)) {
                    if (isTileBitSet(level, slot)) {
                        drawSpriteAt(graphics, 12, iconX, iconY, passThrough(item));
                        drawSprite(graphics, 66, iconX + 8, iconY + 8);
                        continue;
                    }
                    if (isItemAvailable(level, slot)) {
                        drawSpriteAt(graphics, 12, iconX, iconY, passThrough(item));
                        continue;
                    }
                    if (isItemUnlocked(level, slot)) {
                        drawSpriteAt(graphics, 13, iconX, iconY, passThrough(item));
                        continue;
                    }
                }
                drawSpriteAt(graphics, 13, iconX, iconY, 5);
            }
        }
    }

    public static void closePanel() {
        panelMode = 0;
    }

    public static final void drawSlotPointer(int slot) {
        Graphics graphics = AppTHQwale.graphics;
        if (isDisabled()) {
            drawSpriteAt(graphics, 23, 29, slotY(slot) + 10 - 2, 1);
            return;
        }
        drawSpriteAt(graphics, 23, slotX(slot) + 10 - 3, 40, 0);
    }

    public static final void drawSlotFocus() {
        applyClipRect(2251988799586403L);
        applyClip(4);
        popFrame();
        AppTHQwale.graphics.setColor(15397082);
        drawSlotPointer(cursorColumn);
        drawHeader();
    }

    public static final void drawSlotPanel() {
        applyClipRect(2251988799586403L);
        applyClip(4);
        popFrame();
    }

    public static final void drawSlotHeader() {
        drawSlotPanel();
        drawHeader();
    }

    public static String getItemDescription() {
        int item = itemForSlot(selectedItem);
        if (isUnlocked(5 + item)) {
            int required = getCell(9, item, 1);
            int value = getCell(9, item, 2);
            byte owned = levelCounts[item];
            int limit = countAvailable(item);
            textBuffer.setLength(0);
            textBuffer.append(getString(38));
            replaceArg(textBuffer, 0, "" + owned);
            replaceArg(textBuffer, 1, "" + (limit - owned));
            replaceArg(textBuffer, 2, "" + value);
            textBuffer.append("|");
            int kind = getCell(9, item, 0);
            if (owned < required) {
                textBuffer.append(getString(39));
                replaceArg(textBuffer, 0, "" + (required - owned));
                replaceArg(textBuffer, 1, "" + getString(17 + kind));
            } else {
                textBuffer.append(getString(41));
                replaceArg(textBuffer, 0, "" + getString(17 + kind));
            }
            return textBuffer.toString();
        }
        return getString(36);
    }

    public static String getSlotDescription() {
        int textId;
        if (messageId == 5) {
            textId = 45;
        } else if (messageId == 4) {
            textId = 36;
        } else {
            if (messageId != 6) {
                int start = 0;
                textBuffer.setLength(0);
                textBuffer.append(getString(42));
                int item = getItemType(currentMode, cursorColumn);
                int required = getCell(9, item, 1);
                int value = getCell(9, item, 2);
                byte owned = levelCounts[item];
                replaceArg(textBuffer, 0, "" + owned);
                replaceArg(textBuffer, 1, "" + value);
                if (owned < required) {
                    textBuffer.append(" ");
                    textBuffer.append(getString(44));
                    replaceArg(textBuffer, 0, "" + (required - owned));
                }
                return textBuffer.toString();
            }
            textId = 43;
        }
        return getString(textId);
    }

    public static final int cellX(int col) {
        return 5 + col * 27 + 10;
    }

    public static final int cellY(int row) {
        return 5 + row * 23 + 10;
    }

    public static final void drawCellCursor() {
        Graphics graphics = AppTHQwale.graphics;
        int pulse = (animFlags & 4) >> 2;
        applyClipRect(2251988799586403L);
        int x = cellX(cursorCol);
        int y = cellY(cursorRow);
        int offsetX = 10 + pulse + 1;
        int offsetY = 10 + pulse + 1;
        drawSpriteAt(graphics, 46, x - offsetX, y - offsetY, 0);
        drawSpriteAt(graphics, 46, x + offsetX - 5, y - offsetY, 1);
        drawSpriteAt(graphics, 46, x + offsetX - 5, y + offsetY - 5, 2);
        drawSpriteAt(graphics, 46, x - offsetX, y + offsetY - 5, 3);
        popFrame();
    }

    public static final void drawSlotCursor(int slot) {
        int pulse = (animFlags & 4) >> 2;
        Graphics graphics = AppTHQwale.graphics;
        int left = slotX(slot) - pulse - 2;
        int top = slotY(slot) - pulse - 2;
        int width = 19 + (pulse << 1);
        int height = 19 + (pulse << 1);
        drawSpriteAt(graphics, 46, left, top, 0);
        int right = left + width;
        drawSpriteAt(graphics, 46, right, top, 1);
        int bottom = top + height;
        drawSpriteAt(graphics, 46, right, bottom, 2);
        drawSpriteAt(graphics, 46, right - width, bottom, 3);
    }

    public static void moveCellCursor() {
        int key;
        int dx = keyDx(key = readKey(true));
        int dy = keyDy(key);
        cursorCol += dx;
        cursorRow += dy;
        if (moveCooldown > 0) {
            moveCooldown--;
        }
        markDirty(true);
        clearKeys();
        if (dx != 0 || dy != 0) {
            cursorCol = clamp(cursorCol, 0, 3);
            cursorRow = clamp(cursorRow, 0, 3);
            updateSelectedLevel();
            playCursorSound(true);
            moveCooldown = 5;
        }
    }

    public static void moveSlotCursor() {
        getActiveFrame().resetScroll();
        int key = readKey(true);
        int step;
        if (isDisabled()) {
            step = keyDy(key);
        } else {
            step = keyDx(key);
        }
        cursorColumn += step;
        cursorColumn = clamp(cursorColumn, 0, 2);
        if (getItemType(currentMode, cursorColumn) == -1) {
            cursorColumn--;
            step = 0;
        }
        if (step != 0) {
            markDirty(true);
            clearKeys();
            updateSlotMessage();
            playCursorSound(true);
        }
    }

    public static final void scrollItems(int step) {
        if (step != 0) {
            selectedItem += step;
            selectedItem = clamp(selectedItem, 0, 4);
            if (selectedItem < itemScroll) {
                itemScroll = selectedItem;
            } else if (selectedItem > itemScroll + 2) {
                itemScroll = selectedItem - 2;
            }
            markDirty(true);
            clearKeys();
            playCursorSound(false);
        }
    }

    public static void moveItemCursor() {
        int key = readKey(true);
        int step;
        if (isDisabled()) {
            step = keyDy(key);
        } else {
            step = keyDx(key);
        }
        scrollItems(step);
    }

    private static void updateSelectedLevel() {
        currentMode = cellIndex(cursorCol, cursorRow) - 1;
        modeIndex = currentMode % 15;
    }

    public static void resetCameraFocus() {
        cameraDelay = 0;
        setCameraMode(2);
        clearKeys();
        markDirty(true);
    }

    public static void freezeCamera() {
        gameState = 4;
    }

    public static void refocusCamera() {
        setCameraMode(2);
        clearKeys();
        markDirty(true);
    }

    // Camera limits in 16.16 fixed point, derived from the 128x160 screen and the world size.
    public static final void computeCameraBounds() {
        int halfWidth = toFixed(128) >> 1;
        int halfHeight = toFixed(160) >> 1;
        minCameraX = halfWidth - 131072;
        minCameraY = -halfHeight << 1;
        maxCameraX = (mapWidth << 16) - halfWidth + 131072;
        maxCameraY = (gridHeight << 16) - halfHeight;
        extraCameraRange = toFixed(20);
        cameraBounded = true;
    }

    public static final void resetCamera() {
        gameState = 0;
        cameraDelay = 0;
        nextLevelTimer = 0;
        computeCameraBounds();
    }

    public static final void panCameraTo(int x, int y) {
        AppTHQwale.targetX = x;
        targetY = y - 65536 + 32768;
        gameState = 2;
        followPlayer = false;
    }

    public static final void moveCameraTo(int x, int y) {
        AppTHQwale.targetX = x;
        targetY = y - 65536 + 32768;
        gameState = 3;
        followPlayer = false;
    }

    public static final void startFocus() {
        repeatSoundA = true;
        setPending(72);
    }

    public static final void focusCameraOn(int x, int y) {
        moveCameraTo(x, y);
        startFocus();
    }

    public static final void targetPlayer() {
        TileMover actor;
        targetX = (actor = AppTHQwale.player).x;
        targetY = actor.y - 65536 + 32768;
        followPlayer = true;
    }

    public static final void setCameraMode(int mode) {
        AppTHQwale.gameState = mode;
        targetPlayer();
    }

    public static final void updateCamera() {
        if (!isPaused() && phase == 1) {
            if (cameraDelay > 0) {
                cameraDelay--;
                return;
            }
            if (gameState == 6) {
                return;
            }
            if (followPlayer) {
                targetPlayer();
            }
            switch (gameState) {
                case 0:
                    {
                        TileMover actor;
                        int y = (actor = AppTHQwale.player).y - 65536 + 32768;
                        keepInView(actor.x, y);
                        return;
                    }
                case 1:
                    {
                        TileMover linked;
                        int y = (linked = AppTHQwale.player.carried).y - 65536 + 32768;
                        keepInView(linked.x, y);
                        return;
                    }
                case 3:
                    if (currentState() != 69) {
                        return;
                    }
                case 2:
                case 5:
                    {
                        if (cameraBounded) {
                            targetX = clamp(targetX, minCameraX, maxCameraX);
                            if (currentState() == 69 && !followPlayer) {
                                targetY = clamp(targetY, minCameraY, maxCameraY + extraCameraRange);
                            } else {
                                targetY = clamp(targetY, minCameraY, maxCameraY);
                            }
                        }
                        boolean arrived = true;
                        int step;
                        if (gameState == 2) {
                            step = 65536;
                        } else {
                            step = 32768;
                        }
                        int dx = targetX - cameraX;
                        int dy = targetY - cameraY;
                        int dist = distance(dx < 0 ? -dx : dx, dy < 0 ? -dy : dy);
                        int limitX = step;
                        int limitY = step;
                        if (followPlayer && gameState == 2) {
                            limitX = 98304;
                            limitY = 98304;
                        }
                        if (dist != 0) {
                            if ((dx < 0 ? -dx : dx) > limitX) {
                                arrived = false;
                                int moveX = reduce(step) * dx / reduce(dist);
                                cameraX += moveX;
                            }
                            if ((dy < 0 ? -dy : dy) > limitY) {
                                arrived = false;
                                int moveY = reduce(step) * dy / reduce(dist);
                                cameraY += moveY;
                            }
                        }
                        if (arrived) {
                            if (!followPlayer && gameState == 3) {
                                cameraX = targetX;
                                cameraY = targetY;
                                gameState = 6;
                                resultState = 1;
                                resultSuccess = true;
                                return;
                            }
                            if (followPlayer) {
                                if (gameState == 3) {
                                    setPending(73);
                                }
                                followPlayer = false;
                                gameState = 0;
                                return;
                            }
                            if (gameState == 5) {
                                return;
                            }
                            targetPlayer();
                            cameraDelay = nextLevelTimer;
                            nextLevelTimer = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    public static final void keepInView(int x, int y) {
        clampCamera(x, y, 98304, 98304);
    }

    public static final void clampCamera(int x, int y, int rangeX, int rangeY) {
        cameraX = clamp(cameraX, x - rangeX, x + rangeX);
        cameraY = clamp(cameraY, y - rangeY, y + rangeY);
    }

    public static final void applyCamera() {
        if (cameraBounded) {
            cameraX = clamp(cameraX, minCameraX, maxCameraX);
            if (currentState() == 69) {
                cameraY = clamp(cameraY, minCameraY, maxCameraY + extraCameraRange);
            } else {
                cameraY = clamp(cameraY, minCameraY, maxCameraY);
            }
        }
        setViewOffset(cameraX, cameraY);
    }

    public static final void drawGame() {
        renderGame();
    }

    public static final void renderGame() {
        updateCamera();
        applyClipRect(8388768L);
        drawWorld();
        popFrame();
        if (currentState() == 69) {
            drawLetterbox();
            drawHud(false);
        }
    }

    public static final void drawLetterbox() {
        Graphics graphics = AppTHQwale.graphics;
        graphics.setColor(0);
        fillRect(graphics, 0, 0, 128, 20);
        fillRect(graphics, 0, 140, 128, 20);
    }

    public static final void drawWorld() {
        Graphics graphics = AppTHQwale.graphics;
        applyCamera();
        drawBackdrop(103);
        drawFarLayer();
        int worldBottom = gridHeight << 4;
        int relativeY = cameraY2 - worldBottom;
        int midX = cameraX2 >> 4;
        int midY = relativeY >> 4;
        graphics.translate(-midX, -midY);
        drawMidLayer();
        graphics.translate(midX, midY);
        int nearX = cameraX2 >> 3;
        int nearY = relativeY >> 3;
        graphics.translate(-nearX, -nearY);
        drawNearLayer();
        graphics.translate(nearX, nearY);
        graphics.translate(-cameraX2, -cameraY2);
        drawMapTiles();
        drawObjects();
        drawSelection();
        drawWalkers();
        drawSunrise();
        updateParticles();
        if (resultState > 0) {
            if (resultSuccess) {
                drawSuccess();
            } else {
                drawFailure();
            }
        }
        graphics.translate(cameraX2, cameraY2);
    }

    public static final void clearKeys() {
        clearLatchedPress();
        clearHeldKeys();
    }

    // Length of the vector (ax, ay), both non-negative: octagonal estimate, never below max(ax, ay).
    public static final int distance(int ax, int ay) {
        int hi = max(ax, ay);
        int lo = min(ax, ay);
        return hi + (lo * 3 >> 3);
    }

    // Drops the low 8 bits so that step * delta / dist stays inside an int.
    public static final int reduce(int v) {
        return v >> 8;
    }

    public static final void showMessageBox() {
        setStateHandler(getActiveFrame());
        markDirty(true);
    }

    public static final void resetPrompt() {
        markDirty(true);
    }

    public static final void enterMenu() {
        hud.pause();
        clearKeys();
    }

    public static final void exitMenu() {
        hud.start();
        clearKeys();
    }

    public static final void playCursorSound(boolean strong) {
        queueIfTypeMatches(3, strong ? 100 : 60, 0);
    }

    // Corner marker around the camera-focus target (world space, pixels).
    public static final void drawSuccess() {
        Graphics graphics = AppTHQwale.graphics;
        int x = fromFixed(targetX);
        int y = fromFixed(targetY);
        int d = 8 + ((animFlags & 4) >> 2) + 1;
        drawSpriteAt(graphics, 47, x - d, y - d, 0);
        drawSpriteAt(graphics, 47, x + d - 5, y - d, 1);
        drawSpriteAt(graphics, 47, x + d - 5, y + d - 5, 2);
        drawSpriteAt(graphics, 47, x - d, y + d - 5, 3);
    }

    public static final void drawFailure() {
        Graphics graphics = AppTHQwale.graphics;
        int x = fromFixed(targetX) + 8;
        int y = fromFixed(targetY) - 8;
        int frame = (animFlags >> 2 & 1) << 2;
        drawSpriteAt(graphics, 62, x - 16, y - 16, frame);
        drawSpriteAt(graphics, 62, x, y - 16, frame + 1);
        drawSpriteAt(graphics, 62, x - 16, y, frame + 3);
        drawSpriteAt(graphics, 62, x, y, frame + 2);
    }
}
