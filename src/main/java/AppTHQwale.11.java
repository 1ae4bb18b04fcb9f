import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static byte[] dataBuffer;
    public static int mainState;
    public static Graphics graphics;
    public static int delta;
    public static int frameTime;
    public static int elapsed;
    private static boolean initialized;
    private static boolean started;
    private static int[] baseOffsets = {0, 1, 0};
    private static int[] slotMarks = {-1, -1, -1};
    public static final String[] texts = new String[148];
    public static final int[] lookupTable = new int[129];
    private static boolean loaded;
    private static boolean visible;
    private static boolean active;
    private static short[][] shortData;
    public static int screenId;
    public static int frameCounter;
    private static int lastTick;
    private static int tickDelta;
    private static boolean resumed;
    private static boolean suspended;
    private static boolean finished;
    private static int frameSkip;
    public static int itemSpacing;
    public static int scrollX;
    public static int scrollY;
    public static int worldWidth;
    public static int worldHeight;
    private static Random random;
    public static StringBuffer textBuffer;
    public static boolean transitioning;
    private static boolean locked;
    private static byte[] saveData;
    public static byte[] itemCounts;
    public static int entryCount;
    private static int pendingValue;
    public static byte messageId;
    public static int selectedLevel;
    public static int selectedSlot;
    public static int extraCount;
    public static boolean selectionConfirmed;
    public static boolean hintShown;
    public static Hero player;
    public static Entity[] entities;
    public static int resultState;
    public static boolean resultSuccess;
    public static int viewMode;
    public static int levelVariant;
    public static int paletteIndex;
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
    public static int cameraMode;
    public static int cameraDelay;
    public static int nextCameraDelay;
    public static boolean followPlayer;
    public static boolean cameraBounded;
    public static boolean focusActive;
    public static boolean soundPending;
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
        fillGradient(0, top, skyTopColor(paletteIndex), skyBottomColor(paletteIndex), 5);
        graphics.setColor(groundColor(paletteIndex));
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
        switch (currentScreen()) {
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
        selectedSlot = 0;
        if (savedSlot != -1) {
            selectedSlot = savedSlot;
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
        if (panelMode == 1 && itemCounts[4] == 2) {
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
        boolean firstSlot = selectedLevel == 0 && selectedSlot == 0 && !hintShown;
        if (firstSlot && itemCounts[4] > 0) {
            hintShown = true;
        }
        if (!firstSlot && selectedLevel != 15 && !inSelection && !transitioning) {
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
        return isLevelOpen(selectedLevel);
    }

    public static final boolean isSelectedSlotPlayable() {
        if (isSlotUnlocked(selectedLevel, selectedSlot) && !isSlotDone(selectedLevel, selectedSlot)) {
            return true;
        }
        return false;
    }

    public static final void updateSlotMessage() {
        if (!isSlotVisible(selectedLevel, selectedSlot)) {
            messageId = 4;
        } else if (!isSlotReady(selectedLevel, selectedSlot)) {
            messageId = 6;
        } else if (isSlotDone(selectedLevel, selectedSlot)) {
            messageId = 5;
        } else {
            messageId = 7;
        }
        getMessageBox().setText(getSlotDescription());
        showMessageBox();
    }

    public static final void drawTiledBackground() {
        Graphics graphics = AppTHQwale.graphics;
        for (int y = 0; y < 180; y += 20) {
            for (int x = 0; x < 148; x += 20) {
                drawIcon(graphics, 67, x, y);
            }
        }
    }

    public static final void drawMapScreen() {
        setLayer(4);
        drawMapBackground();
        drawSlots();
        drawSlotPanel();
        drawHeader();
        drawFooter();
    }

    public static String getTitleText() {
        return text(134);
    }

    public static String getSubtitleText() {
        return text(135);
    }

    public static final void drawMapBackground() {
        if (selectedLevel == -1) {
            drawTiledBackground();
            return;
        }
        drawBackdrop(57);
        drawParallax(57, 11, 70);
    }

    public static final void drawLevelSelect() {
        setLayer(4);
        if (isFullRedraw()) {
            setLayer(0);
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
        if (isFullRedraw()) {
            drawMapBase();
            drawSlotFocus();
        }
        pushClip(2251821295861788L);
        applyClip(4);
        popClip();
        drawSlots();
        drawSlotCursor(selectedSlot);
    }

    public static final void drawItemScreen() {
        drawTiledBackground();
        setLayer(4);
        drawFooter();
        if (currentScreen() == 22) {
            drawSlotHeader();
            drawSlotPointer(selectedItem - itemScroll);
        }
        if (currentScreen() == 21) {
            pushClip(2251821295861788L);
            applyClip(4);
            popClip();
            drawItemArrows();
        }
        drawItems();
        if (currentScreen() == 21) {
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
            if (isFlagSet(5 + item)) {
                drawFrame(graphics, 12, iconX, iconY, item);
            } else {
                drawFrame(graphics, 13, iconX, iconY, 5);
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
            drawUpArrow();
        }
        if (itemScroll < 2) {
            drawDownArrow();
        }
    }

    public static final void drawMapPanel() {
        pushClip(2251988799586403L);
        applyClip(4);
        popClip();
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
        if (isSpecialLevel(cell - 1)) {
            return 2;
        }
        if (!isLevelOpen(cell - 1)) {
            return -1;
        }
        if (isLevelCleared(cell - 1)) {
            return 1;
        }
        return 0;
    }

    public static final void drawCells() {
        Graphics graphics = AppTHQwale.graphics;
        pushClip(2251988799586403L);
        graphics.setColor(11141120);
        for (int col = 3; col >= 0; col--) {
            int x = cellX(col) - 10;
            for (int row = 3; row >= 0; row--) {
                int y = cellY(row) - 10;
                int frame;
                if ((frame = cellFrame(col, row)) != -1) {
                    drawFrame(graphics, 45, x, y, frame);
                }
            }
        }
        popClip();
    }

    public static final int slotX(int slot) {
        if (isVerticalLayout()) {
            return 27;
        }
        return 27 + slot * (20 + itemSpacing);
    }

    public static final int slotY(int slot) {
        if (isVerticalLayout()) {
            return 9 + slot * (20 + itemSpacing);
        }
        return 9;
    }

    public static final void drawSlots() {
        Graphics graphics = AppTHQwale.graphics;
        int level;
        if ((level = selectedLevel) == -1) {
            return;
        }
        for (int slot = 0; slot < 3; slot++) {
            int item;
            if ((item = slotItem(level, slot)) != -1) {
                int x = slotX(slot);
                int y = slotY(slot);
                int iconX = x + 10 - 8;
                int iconY = y + 10 - 8;
                if (isLevelOpen(selectedLevel)) {
                    if (isSlotDone(level, slot)) {
                        drawFrame(graphics, 12, iconX, iconY, itemFrame(item));
                        drawIcon(graphics, 66, iconX + 8, iconY + 8);
                        continue;
                    }
                    if (isSlotUnlocked(level, slot)) {
                        drawFrame(graphics, 12, iconX, iconY, itemFrame(item));
                        continue;
                    }
                    if (isSlotVisible(level, slot)) {
                        drawFrame(graphics, 13, iconX, iconY, itemFrame(item));
                        continue;
                    }
                }
                drawFrame(graphics, 13, iconX, iconY, 5);
            }
        }
    }

    public static void closePanel() {
        panelMode = 0;
    }

    public static final void drawSlotPointer(int slot) {
        Graphics graphics = AppTHQwale.graphics;
        if (isVerticalLayout()) {
            drawFrame(graphics, 23, 29, slotY(slot) + 10 - 2, 1);
            return;
        }
        drawFrame(graphics, 23, slotX(slot) + 10 - 3, 40, 0);
    }

    public static final void drawSlotFocus() {
        pushClip(2251988799586403L);
        applyClip(4);
        popClip();
        AppTHQwale.graphics.setColor(15397082);
        drawSlotPointer(selectedSlot);
        drawHeader();
    }

    public static final void drawSlotPanel() {
        pushClip(2251988799586403L);
        applyClip(4);
        popClip();
    }

    public static final void drawSlotHeader() {
        drawSlotPanel();
        drawHeader();
    }

    public static String getItemDescription() {
        int item = itemForSlot(selectedItem);
        if (isFlagSet(5 + item)) {
            int required = tableValue(9, item, 1);
            int value = tableValue(9, item, 2);
            byte owned = itemCounts[item];
            int limit = itemLimit(item);
            textBuffer.setLength(0);
            textBuffer.append(text(38));
            replaceArg(textBuffer, 0, "" + owned);
            replaceArg(textBuffer, 1, "" + (limit - owned));
            replaceArg(textBuffer, 2, "" + value);
            textBuffer.append("|");
            int kind = tableValue(9, item, 0);
            if (owned < required) {
                textBuffer.append(text(39));
                replaceArg(textBuffer, 0, "" + (required - owned));
                replaceArg(textBuffer, 1, "" + text(17 + kind));
            } else {
                textBuffer.append(text(41));
                replaceArg(textBuffer, 0, "" + text(17 + kind));
            }
            return textBuffer.toString();
        }
        return text(36);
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
                textBuffer.append(text(42));
                int item = slotItem(selectedLevel, selectedSlot);
                int required = tableValue(9, item, 1);
                int value = tableValue(9, item, 2);
                byte owned = itemCounts[item];
                replaceArg(textBuffer, 0, "" + owned);
                replaceArg(textBuffer, 1, "" + value);
                if (owned < required) {
                    textBuffer.append(" ");
                    textBuffer.append(text(44));
                    replaceArg(textBuffer, 0, "" + (required - owned));
                }
                return textBuffer.toString();
            }
            textId = 43;
        }
        return text(textId);
    }

    public static final int cellX(int col) {
        return 5 + col * 27 + 10;
    }

    public static final int cellY(int row) {
        return 5 + row * 23 + 10;
    }

    public static final void drawCellCursor() {
        Graphics graphics = AppTHQwale.graphics;
        int pulse = (frameCounter & 4) >> 2;
        pushClip(2251988799586403L);
        int x = cellX(cursorCol);
        int y = cellY(cursorRow);
        int offsetX = 10 + pulse + 1;
        int offsetY = 10 + pulse + 1;
        drawFrame(graphics, 46, x - offsetX, y - offsetY, 0);
        drawFrame(graphics, 46, x + offsetX - 5, y - offsetY, 1);
        drawFrame(graphics, 46, x + offsetX - 5, y + offsetY - 5, 2);
        drawFrame(graphics, 46, x - offsetX, y + offsetY - 5, 3);
        popClip();
    }

    public static final void drawSlotCursor(int slot) {
        int pulse = (frameCounter & 4) >> 2;
        Graphics graphics = AppTHQwale.graphics;
        int left = slotX(slot) - pulse - 2;
        int top = slotY(slot) - pulse - 2;
        int width = 19 + (pulse << 1);
        int height = 19 + (pulse << 1);
        drawFrame(graphics, 46, left, top, 0);
        int right = left + width;
        drawFrame(graphics, 46, right, top, 1);
        int bottom = top + height;
        drawFrame(graphics, 46, right, bottom, 2);
        drawFrame(graphics, 46, right - width, bottom, 3);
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
        invalidate();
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
        getMessageBox().resetScroll();
        int key = readKey(true);
        int step;
        if (isVerticalLayout()) {
            step = keyDy(key);
        } else {
            step = keyDx(key);
        }
        selectedSlot += step;
        selectedSlot = clamp(selectedSlot, 0, 2);
        if (slotItem(selectedLevel, selectedSlot) == -1) {
            selectedSlot--;
            step = 0;
        }
        if (step != 0) {
            invalidate();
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
            invalidate();
            clearKeys();
            playCursorSound(false);
        }
    }

    public static void moveItemCursor() {
        int key = readKey(true);
        int step;
        if (isVerticalLayout()) {
            step = keyDy(key);
        } else {
            step = keyDx(key);
        }
        scrollItems(step);
    }

    private static void updateSelectedLevel() {
        selectedLevel = cellIndex(cursorCol, cursorRow) - 1;
        levelVariant = selectedLevel % 15;
    }

    public static void resetCameraFocus() {
        cameraDelay = 0;
        setCameraMode(2);
        clearKeys();
        invalidate();
    }

    public static void freezeCamera() {
        cameraMode = 4;
    }

    public static void refocusCamera() {
        setCameraMode(2);
        clearKeys();
        invalidate();
    }

    // Camera limits in 16.16 fixed point, derived from the 128x160 screen and the world size.
    public static final void computeCameraBounds() {
        int halfWidth = toFixed(128) >> 1;
        int halfHeight = toFixed(160) >> 1;
        minCameraX = halfWidth - 131072;
        minCameraY = -halfHeight << 1;
        maxCameraX = (worldWidth << 16) - halfWidth + 131072;
        maxCameraY = (worldHeight << 16) - halfHeight;
        extraCameraRange = toFixed(20);
        cameraBounded = true;
    }

    public static final void resetCamera() {
        cameraMode = 0;
        cameraDelay = 0;
        nextCameraDelay = 0;
        computeCameraBounds();
    }

    public static final void panCameraTo(int x, int y) {
        AppTHQwale.targetX = x;
        targetY = y - 65536 + 32768;
        cameraMode = 2;
        followPlayer = false;
    }

    public static final void moveCameraTo(int x, int y) {
        AppTHQwale.targetX = x;
        targetY = y - 65536 + 32768;
        cameraMode = 3;
        followPlayer = false;
    }

    public static final void startFocus() {
        focusActive = true;
        playSound(72);
    }

    public static final void focusCameraOn(int x, int y) {
        moveCameraTo(x, y);
        startFocus();
    }

    public static final void targetPlayer() {
        Actor actor;
        targetX = (actor = AppTHQwale.player).x;
        targetY = actor.y - 65536 + 32768;
        followPlayer = true;
    }

    public static final void setCameraMode(int mode) {
        AppTHQwale.cameraMode = mode;
        targetPlayer();
    }

    public static final void updateCamera() {
        if (!isPaused() && viewMode == 1) {
            if (cameraDelay > 0) {
                cameraDelay--;
                return;
            }
            if (cameraMode == 6) {
                return;
            }
            if (followPlayer) {
                targetPlayer();
            }
            switch (cameraMode) {
                case 0:
                    {
                        Actor actor;
                        int y = (actor = AppTHQwale.player).y - 65536 + 32768;
                        keepInView(actor.x, y);
                        return;
                    }
                case 1:
                    {
                        Actor linked;
                        int y = (linked = AppTHQwale.player.companion).y - 65536 + 32768;
                        keepInView(linked.x, y);
                        return;
                    }
                case 3:
                    if (currentScreen() != 69) {
                        return;
                    }
                case 2:
                case 5:
                    {
                        if (cameraBounded) {
                            targetX = clamp(targetX, minCameraX, maxCameraX);
                            if (currentScreen() == 69 && !followPlayer) {
                                targetY = clamp(targetY, minCameraY, maxCameraY + extraCameraRange);
                            } else {
                                targetY = clamp(targetY, minCameraY, maxCameraY);
                            }
                        }
                        boolean arrived = true;
                        int step;
                        if (cameraMode == 2) {
                            step = 65536;
                        } else {
                            step = 32768;
                        }
                        int dx = targetX - cameraX;
                        int dy = targetY - cameraY;
                        int dist = distance(dx < 0 ? -dx : dx, dy < 0 ? -dy : dy);
                        int limitX = step;
                        int limitY = step;
                        if (followPlayer && cameraMode == 2) {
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
                            if (!followPlayer && cameraMode == 3) {
                                cameraX = targetX;
                                cameraY = targetY;
                                cameraMode = 6;
                                resultState = 1;
                                resultSuccess = true;
                                return;
                            }
                            if (followPlayer) {
                                if (cameraMode == 3) {
                                    playSound(73);
                                }
                                followPlayer = false;
                                cameraMode = 0;
                                return;
                            }
                            if (cameraMode == 5) {
                                return;
                            }
                            targetPlayer();
                            cameraDelay = nextCameraDelay;
                            nextCameraDelay = 0;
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
            if (currentScreen() == 69) {
                cameraY = clamp(cameraY, minCameraY, maxCameraY + extraCameraRange);
            } else {
                cameraY = clamp(cameraY, minCameraY, maxCameraY);
            }
        }
        setView(cameraX, cameraY);
    }

    public static final void drawGame() {
        renderGame();
    }

    public static final void renderGame() {
        updateCamera();
        pushClip(8388768L);
        drawWorld();
        popClip();
        if (currentScreen() == 69) {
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
        int worldBottom = worldHeight << 4;
        int relativeY = scrollY - worldBottom;
        int midX = scrollX >> 4;
        int midY = relativeY >> 4;
        graphics.translate(-midX, -midY);
        drawMidLayer();
        graphics.translate(midX, midY);
        int nearX = scrollX >> 3;
        int nearY = relativeY >> 3;
        graphics.translate(-nearX, -nearY);
        drawNearLayer();
        graphics.translate(nearX, nearY);
        graphics.translate(-scrollX, -scrollY);
        drawTiles();
        drawObjects();
        drawActors();
        drawParticles();
        if (resultState > 0) {
            if (resultSuccess) {
                drawSuccess();
            } else {
                drawFailure();
            }
        }
        graphics.translate(scrollX, scrollY);
    }
}
