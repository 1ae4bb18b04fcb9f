import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// One part of the AppTHQwale class: tile-slot bookkeeping, timers, particles, light spots,
// bubble drawing, status codes and capability flags. The remaining members are declared in
// the other parts, so a name that looks unset or undeclared here may be set or declared there.

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static int tickCount;
    public static AppTHQwale instance;
    public static Graphics graphics;
    public static int screenHeight;
    public static int scrollOffset2;
    public static int cursorIndex;
    private static final int[] cellBuffer = new int[16];
    public static int activeCount;
    private static boolean fonts_inited;
    private static int[] deltaY = { 0, 1, 0 };
    private static int[] deltaZ = { -1, -1, -1 };
    public static final int[] sinTable = new int[128 + 1];
    public static DataInputStream dis;
    public static int lives;
    private static long capabilityBitsLo;
    private static long capabilityBitsHi;
    public static int frameCounter;
    public static int languageIndex;
    public static volatile int appState;
    private static byte[][] levelCells;
    private static int[] tileCounts;
    private static final Stopwatch timer;
    private static int currentBank;
    private static int[] tileSlots;
    private static int[] pendingTiles;
    private static int pendingSize;
    private static int timerStart;
    private static int timerEnd;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static int lastTileValue;
    public static int animFlags;
    public static int cameraX2;
    public static int cameraY2;
    public static int mapWidth;
    public static int[] cells;
    public static int[] levelScores;
    public static int[] heights;
    public static int[] cellFlags;
    public static int[] rowCounts;
    public static int particleHead;
    private static Random random;
    public static StringBuffer textBuffer;
    public static boolean cheatsEnabledFlag;
    private static boolean[] ruleLocked;
    public static int currentMode;
    public static int cursorColumn;
    public static boolean hasPending;
    public static boolean showHint;
    public static Character player;
    public static Enemy[] enemies;
    public static Bullet[] bullets;
    public static Effect[] animations;
    public static int phase;
    public static Stopwatch hud;
    public static int scrollX;
    public static int scrollY;
    public static boolean levelNumberDirty;
    private static String statusText;
    public static boolean buttonVisible;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static boolean isReady;

    private static final void refreshTileFlags() {
        final byte[] mask = levelCells[currentBank];
        int i = 0;
        for (int j = 0; j < 8; j++) {
            final byte bits = mask[j];
            int tile = j << 3;
            for (int k = 0; k < 8; k++, tile++) {
                if ((bits & 1 << k) != 0) {
                    if (evalCondition(getSlotValue(tile) & 255)) {
                        addTileIndex(tile);
                    }
                }
            }
        }
        if (tileCounts[currentBank] > 0 && tileCounts[currentBank] > pendingSize - 1)
            tileCounts[currentBank] = pendingSize - 1;
        lastTileValue = -128;
        checkSelectionChange();
    }

    public static final void addTileIndex(final int tile) {
        final int masked = getCell(1, tile, 0x00);
        if (masked == 0x02) pendingTiles[pendingSize++] = tile;
        else tileSlots[masked] = tile;
    }

    public static final void removeTileIndex(final int tile) {
        if (tile == -128) return;
        final int masked = getCell(1, tile, 0x00);
        if (masked == 0x02) {
            // Remove from overflow list: shift remaining entries down one position.
            for (int j = 0; j < pendingSize; j++) {
                if (pendingTiles[j] == tile) {
                    final int numMoved = (pendingTiles.length - (j + 1));
                    System.arraycopy(pendingTiles, j + 1, pendingTiles, j, numMoved);
                    pendingSize--;
                    return;
                }
            }
        } else {
            tileSlots[masked] = -128;
        }
    }

    private static final boolean hasPendingChange() {
        final byte[] mask = levelCells[currentBank];
        int i = 0;
        for (int j = 0; j < 8; j++) {
            final byte bits = mask[j];
            int tile = j << 3;
            for (int k = 0; k < 8; k++, tile++) {
                if ((bits & 1 << k) == 0) continue;
                if (evalCondition(getSlotValue(tile) & 255)) {
                    if (!isTileListed(tile)) return true;
                } else {
                    if (isTileListed(tile)) return true;
                }
            }
        }
        return false;
    }

    private static final boolean isTileListed(final int tile) {
        final int masked = getCell(1, tile, 0x00);
        if (masked == 0x02) {
            boolean found = false;
            for (int j = 0; j < pendingSize; j++) {
                if (pendingTiles[j] == tile) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return tileSlots[masked] == tile;
    }

    private static final void resetTimers() {
        timer.update();
        timerStart = currentTime();
        if ((evalCondition(getSlotValue(0x03D) & 255))) {
            final int val = (getCell(0, currentBank, 1) >>> 0x10);
            if (val > 0) timerEnd = timerStart + val;
            else timerEnd = Integer.MAX_VALUE;
        }
    }

    private static final void clearTileSlots() {
        pendingSize = 0;
        for (int j = 0; j < tileSlots.length; j++) tileSlots[j] = -128;
    }

    public static final boolean tryChangeMode() {
        final int step = getMenuItemCount();
        if (step == 0) return false;
        int mode = getCurrentValue();
        final int original = mode;
        switch (currentBank) {
            case 2:
            case 13:
            case 28:
            case 30:
            case 76:
                mode = moveCursor(getCurrentValue(), getMenuItemCount(), true);
                break;
            default:
                break;
        }
        if (mode != original) {
            setCurrentValue(mode);
            return true;
        }
        return false;
    }

    public static final void drawLayer(final int kind, final Graphics g, final int x, final int y, final int w, final int h, final int flags) {
        switch (kind) {
            case 1:
                instance.drawSegmentBar(g, x, y, w, h, flags);
                break;
            case 2:
                instance.drawRedSegmentBar(g, x, y, w, h, flags);
                break;
            case 3:
                instance.drawPlainBar(g, x, y, w, h, flags);
                break;
            case 4:
                instance.drawLabelBar(g, x, y, w, h, flags);
                break;
            default:
                break;
        }
    }

    public static final boolean isDisabled() { return false; }

    public static final int getFlagBits(final int cell) { return (cell & 0xc0000000) >> 30; }
    public static int withBits0(final int word, final int value) { return (word & ~3) | (value << 0); }
    public static int withBits2(final int word, final int value) { return (word & ~508) | (value << 2); }
    public static int withBits9(final int word, final int value) { return (word & ~15872) | (value << 9); }
    public static int withBits14(final int word, final int value) { return (word & ~49152) | (value << 14); }
    public static int withBit16(final int word, final int value) { return (word & ~65536) | (value << 16); }
    public static int withBits17(final int word, final int value) { return (word & ~1966080) | (value << 17); }
    public static int withBits21(final int word, final int value) { return (word & ~6291456) | (value << 21); }
    public static int withBits23(final int word, final int value) { return (word & 0xf87fffff) | (value << 23); }
    public static int withBits27(final int word, final int value) { return (word & ~939524096) | (value << 27); }
    public static int withBits30(final int word, final int value) { return (word & 0x3fffffff) | (value << 30); }

    public static int encodeInstruction(final byte op, final byte operand) {
        int cell = 0;
        if (op >= 3 && op <= 28) {
            final int t = withBits0(cell, 0x1);
            cell = withBits2(t, 0x1);
            cell = withBits9(cell, op - 3);
            if ((op >= 3 && op <= 5) || op == 9) cell = withBits14(cell, 0x2);
            else cell = withBits14(cell, 0x3);
            if ((op >= 6 && op <= 7) || (op >= 14 && op <= 16) || (op >= 21 && op <= 28)) cell = withBit16(cell, 1);
            if (op == 9) cell = withBits17(cell, 0x5);
            else cell = withBits17(cell, 0x1);
            if (op >= 21 && op <= 28) cell = withBits17(cell, 0x6);
        } else if (op >= 63 && op <= 75) {
            final int t = withBits0(cell, 0x1);
            cell = withBits2(t, 0x2);
            cell = withBits9(cell, op - 63);
            cell = withBits14(cell, 0x2);
            cell = withBits17(cell, 0x1);
            if (op >= 66 && op <= 69) {
                cell = withBits14(cell, 0x3);
                cell = withBit16(cell, 0x1);
            }
            if (op >= 73 && op <= 75) cell = withBits14(cell, 0x3);
            if (op == 72) cell = withBits14(cell, 0x3);
        } else if (op >= 29 && op <= 34) {
            final int t = withBits0(cell, 0x1);
            cell = withBits2(t, 0x4);
            cell = withBits9(cell, ((op - 29) >> 1 << 0x1) + ((op & 0x1) == 0x1 ? 0x0 : 0x1));
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x1);
        } else if (op >= 35 && op <= 40) {
            int t = withBits0(cell, 0x2);
            final int resOp = ((op - 35) >> 1);
            if ((op & 0x1) == 0x1) {
                t = withBits2(t, 0x5 + resOp);
                t = withBits30(t, 0x1);
            } else {
                t = withBits2(t, 0x8 + resOp);
                t = withBits30(t, 0x2);
            }
            cell = withBits9(t, 0x3);
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x2);
            cell = withBits21(cell, resOp);
        } else if ((op >= 44 && op <= 45) || (op >= 54 && op <= 55)) {
            final int t = withBits0(cell, 0x3);
            cell = withBits2(t, 0x11);
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x4);
            if (op == 44 && isUnlocked(0x3)) cell = withBits21(cell, 0x1);
            else if (op == 45 && isUnlocked(0x2)) cell = withBits21(cell, 0x2);
            else cell = withBits21(cell, 0x0);
        } else if (op >= 48 && op <= 53) {
            cell = encodeOperand(cell, 0x07, op - 48);
        } else if (op == 47) {
            if (!isTileBitSet(currentMode, 0x4)) cell = encodeOperand(cell, 0x03, 0x00);
        } else if (op == 46) {
            if (!cheatsEnabledFlag && !isTileBitSet(currentMode, 0x3)) cell = encodeOperand(cell, 0x02, 0x00);
        } else if (op == 57) {
            final int tmp = (operand - 9);
            if (!isTileBitSet(currentMode, 0x5 + tmp)) cell = encodeOperand(cell, 0x04, tmp);
        } else if (op == 56) {
            final int tmp = (operand - 9);
            if (!isTileBitSet(currentMode, tmp)) cell = encodeOperand(cell, 0x01, tmp);
        } else if (op >= 58 && op <= 61) {
            final int t = withBits0(cell, 0x1);
            cell = withBits2(t, 0x3);
            cell = withBits9(cell, (op - 58));
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x1);
            cell = withBit16(cell, 0x1);
        } else if (op == 62) {
            final int t = withBits0(cell, 0x1);
            cell = withBits2(t, 0xb);
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x3);
        }
        if (operand == 0x8) {
            cell = withBits23(cell, 0x5);
            cell = withBits27(cell, 0);
        }
        return cell;
    }

    public static final int encodeOperand(final int cell, final int type, final int param) {
        int result = withBits23(cell, type);
        result = withBits27(result, param);
        switch (type) {
            case 1: {
                int s = withBits0(result, 0x1);
                if (param != cursorColumn) return 0;
                s = withBits2(s, 0xc);
                final int currentValue = getCurrentCell();
                if (!isItemAvailable(currentMode, param))
                    result = withBits9(s, 0x5);
                else
                    result = withBits9(s, passThrough(currentValue));
                break;
            }
            case 2:
            case 3:
            case 4: {
                final int t = withBits0(result, 0x3);
                result = withBits2(t, 0x10);
                if (type == 0x2) result = withBits9(result, 0x1);
                else if (type == 0x4) result = withBits9(result, 0x2);
                break;
            }
            case 7: result = withBits9(withBits2(withBits0(result, 0x1), 0xe), param % 3); break;
            case 9: result = withBits9(withBits2(withBits0(result, 0x1), 0x10), 0x4); break;
            case 10: result = withBits9(withBits2(withBits0(result, 0x1), 0x10), 0x3); break;
        }
        return result;
    }

    public static final int toFixed(final int pixels) { return pixels << 12; }
    public static final int fromFixed(final int scaled) { return scaled >> 12; }

    public static final void setViewOffset(final int cx, final int cy) {
        cameraX2 = fromFixed(cx) - 64;
        cameraY2 = fromFixed(cy) - 80;
    }

    public static final void writeSlot(final int cellIndex, final Enemy spr) {
        final byte hexX = spr.kind;
        int cell = cells[cellIndex];
        cell = withBits17(cell, 0x3);
        cell = withBits0(cell, 0x3);
        cell = withBits21(cell, hexX);
        cell = withBits14(cell, 0x3);
        if ((hexX & 0x01) != 0) cell = withBit16(cell, 1);
        if (spr.mode == 0x2) cell = withBits30(cell, 0x2);
        else cell = withBits30(cell, 0x1);
        cells[cellIndex] = cell;
    }

    public static final void decodeSlot(final int cellIndex) {
        final int type = cells[cellIndex];
        final int raw = type;
        final int hexX = type;
        final int spr = (type & 0x7800000) >> 0x17;
        final int tmp = (raw & 0x38000000) >> 0x1b;
        final int hexY = hexX;
        int result = withBits17(hexY, 0x0);
        result = withBits14(result, 0x0);
        result = withBit16(result, 0);
        switch (spr) {
            case 0:
                result = withBits0(result, 0x0);
                break;
            case 6:
                cells[cellIndex] = result;
                updateWire(tmp);
                return;
            case 7:
                cells[cellIndex] = result;
                final int res = ((result & 0x38000000) >> 0x1b);
                deactivateRule(res);
                updateRule(res);
                return;
            default:
                result = encodeOperand(result, spr, tmp);
                break;
        }
        cells[cellIndex] = result;
    }

    public static final Enemy takeSprite(final int cellIndex) {
        final int hexX = cellIndex % mapWidth;
        final int hexY = cellIndex / mapWidth;
        final int spr = cells[cellIndex];
        final int c = spr;
        final int d = spr;
        final int typ = (spr & 0x600000) >> 0x15;
        final Enemy i = spawnEnemy((hexX << 16) + (1 << 0xf), (hexY + 1) << 16, typ);
        ((TileMover) i).blocked = false;
        decodeSlot(cellIndex);
        return i;
    }

    public static final int getCellX(final int mapX) { return (mapX >= 0) ? (mapX >> 0x10) : -1; }
    public static final int getCellY(final int mapY) { return (mapY >= 0) ? (mapY >> 0x10) : -1; }

    public static final void initParticles() {
        random = new Random();
        levelScores = new int[64];
        heights = new int[64];
        cellFlags = new int[64];
        rowCounts = new int[64];
        particleHead = 0;
    }

    public static final void spawnParticle(final int px, final int py, final int vx) {
        final int slot = AppTHQwale.particleHead;
        levelScores[slot] = px;
        heights[slot] = py;
        cellFlags[slot] = vx;
        rowCounts[slot] = 0x0a;
        AppTHQwale.particleHead = (AppTHQwale.particleHead + 1) & 0x3f;
    }

    public static final void spawnParticleAt(final int px, final int py) {
        spawnParticle(px, py, 0);
    }

    public static final void spawnSpray(final int cx, final int cy) {
        final int h = toFixed(getFrameHeight(64));
        for (int i = 0; i < 0x10; i++) {
            final int vx = nextRandom(0x10000) - (0x8000);
            final int py = nextRandom(h >> 0x1);
            int pvx = nextRandom(0x4000);
            if (vx < 0) pvx = -pvx;
            spawnParticle(cx, cy - py, pvx);
        }
    }

    public static final void updateParticles() {
        final Graphics g = AppTHQwale.graphics;
        for (int i = 63; i >= 0; i--) {
            final int lives = rowCounts[i];
            if (lives <= 0) continue;
            final int age = lives << 0x3;
            final int frame = (age / 0x0a);
            int j = 0x8 - frame;
            j = clamp(j, 0, 7);
            drawSpriteAt(g, 64, fromFixed(levelScores[i]), fromFixed(heights[i]), j);
            if (phase != 0x2) {
                rowCounts[i] = lives - 1;
                levelScores[i] += cellFlags[i];
                cellFlags[i] = (cellFlags[i] * 0x6 >> 0x3);
            }
        }
    }

    public static final void spawnCluster(final int worldTileX, final int worldTileY) {
        final int pixelX = worldTileX << 16;
        final int pixelY = worldTileY << 16;
        for (int i = 20; i >= 0; i--) spawnParticleAt(pixelX + nextRandom(65536), pixelY + nextRandom(65536));
    }

    public static final void drawBubbles(final int x1, final int y1, final int x2, final int y2, final int scale) {
        if (scale > 4) return;
        final Graphics g = AppTHQwale.graphics;
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        for (int pass = 2; pass >= 0; pass--) {
            int bubbleSize = 10;
            switch (pass) {
                case 0: { bubbleSize = 5; g.setColor(0xffffff); break; }
                // Pass 1 falls through to the outer colour.
                case 1: { g.setColor(0x99ffff); }
                default: { g.setColor(0x0099ff); break; }
            }
            for (int i = 3; i >= 0; i--) {
                final int bx = x1 + (((7 * scale * dx) - (i * dx)) >> 0x5);
                final int by = y2 + (((7 * scale * dy) - (i * dy)) >> 0x5);
                final int b = ((bubbleSize << 0x2) - (i * bubbleSize) + (bubbleSize << 0x1)) / 0x6;
                fillCircle(g, bx - (b >> 0x1), by - (b >> 0x1), b, b);
            }
        }
    }

    public static final void drawLightSpots(final int cx, final int cy, final int dir) {
        final Graphics g = AppTHQwale.graphics;
        for (int j = 6; j >= 0; j--) {
            random.setSeed(1234L);
            final int total = (j + 1);
            final int base = (512 / total);
            final int radius = (nextBounded(random, 0x1e + (j << 1)) + 10);
            int smallR = (((radius - dir) * (j + 0x4) << 0x4) / (radius << 0x2));
            if (smallR < 1) continue;
            if (dir < 3) smallR = (dir * smallR / 3);
            final int falloffMax = (0xc + j);
            final int brightnessStep = (0xff * 3) - (j * 100);
            int bright = brightnessStep * (falloffMax - dir) / falloffMax;
            if (bright < 0x32) continue;
            if (bright < (0x32 * 2)) smallR = (smallR * (bright - 0x32) / 0x32);
            for (int k = total; k > 0; k--) {
                final int angle = (((k - 1) * base) - nextBounded(random, 0x32) + nextBounded(random, 50));
                int outerR = (nextBounded(random, 0x14) + 15);
                outerR = (outerR - dir) * (nextBounded(random, 0x5) + 0xb) * (j << 0x4 >> 0x1) / (0x14 * outerR);
                if (outerR < 0) outerR = 0;
                if (dir < 0x4) outerR = (dir * outerR >> 0x2);
                final int px = cx + sinScaled(angle + (64 * 2), outerR);
                final int py = cy + sinScaled(angle, outerR);
                g.setColor(heatColor(bright));
                fillCircle(g, px - (smallR >> 0x1), py - (smallR >> 0x1), smallR, smallR);
            }
        }
    }

    public static final int nextBounded(final Random r, final int bound) {
        int v = r.nextInt();
        if (v < 0) v = -v;
        return v % bound;
    }

    public static final int heatColor(final int t) {
        if (t <= 0) return 0x000000;
        if (t <= 0xff) return (t << 0x10);
        if (t <= 0x1fe) return (t - 0xff << 0x8) + 0xff0000;
        if (t < 0x2fd) return (t - 0x1fe) + 0xffff00;
        return 0xffffff;
    }

    public static final void setTextBuffer(final String s) {
        textBuffer.setLength(0);
        if (s != null) textBuffer.append(s);
    }

    /** Returns the code of the first capability that is set, or 0 if none is. */
    public static int queryStatusCode(final boolean flag) {
        if (hasCapabilityA(flag)) return 1;
        if (hasCapabilityC(flag)) return 4;
        if (hasCapabilityB(flag)) return 8;
        if (hasCapabilityD(flag)) return 2;
        return 0;
    }

    public static int readKey(final boolean flag) {
        int mask = 0;
        if (hasCapabilityA(flag)) mask |= 1;
        if (hasCapabilityC(flag)) mask |= 4;
        if (hasCapabilityB(flag)) mask |= 8;
        if (hasCapabilityD(flag)) mask |= 2;
        return mask;
    }

    public static boolean hasCapabilityC(final boolean flag) {
        if (isKeyLatched(6) || isKeyHeld(56)) return true;
        return false;
    }

    public static boolean hasCapabilityA(final boolean flag) {
        if (isKeyLatched(1) || isKeyHeld(50)) return true;
        return false;
    }

    public static boolean hasCapabilityB(final boolean flag) {
        if (isKeyLatched(2) || isKeyHeld(52)) return true;
        return false;
    }

    public static boolean hasCapabilityD(final boolean flag) {
        if (
            isKeyLatched(5) || isKeyHeld(54)) return true;
        return false;
    }

    public static boolean hasCapabilityE() {
        if (isKeyLatched(8) || isKeyHeld(53)) return true;
        return false;
    }
}
