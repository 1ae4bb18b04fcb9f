import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {

    public static int       frameRate;
    public static MusicPlayer canvas;
    public static Display   display;
    public static int       tickCount;
    public static AppTHQwale instance;
    public static Graphics  graphics;
    public static int       screenWidth;
    public static int       screenHeight;
    public static int       inputState;
    public static int       inputPressed;
    private static int[] cellBuffer;
    public static int       inputHeld;
    private static boolean  initialized2;
    private static boolean  fontsLoaded;
    private static int[]    channelLevels;
    private static int[]    deltaY;
    private static int[]    deltaZ;
    public static String[] strings;
    public static int[] sinTable;
    public static int[]     counters;
    public static DataInputStream dis;
    public static int       lives;
    private static boolean  heldFlag;
    private static byte[][] fontGlyphs;
    private static boolean  gameOver;
    public static int       scoreCode;
    public static int       dataOffset;
    public static int       animFlags;
    public static int       cameraX2;
    public static int       cameraY2;
    public static int       mapWidth;
    public static int       gridHeight;
    public static int[]     cells;
    private static Random   random;
    public static int       bonusA;
    public static int       bonusB;
    public static int       bonusC;
    public static int       currentMode;
    public static int       cursorX;
    public static int       markerY;
    public static Character player;
    public static Enemy[]   enemies;
    public static Bullet[]  bullets;
    public static Effect[]  animations;
    public static int       attackTimer;
    public static int       attackTarget;
    public static int       gameState;
    public static int       paletteIndex;
    public static int       colorA;
    public static int       colorB;
    public static int       colorC;
    public static int       colorAccent;
    public static int       colorHighlight;
    public static int       lastPosition;
    public static String    gameLinkName;
    public static boolean   gameLinkEnabled;

    public static final void drawSelection() {
        if (gameState != 0 || AppTHQwale.player.moveState != -1 || attackTimer != 0) {
            return;
        }
        final Character player2;
        final int n;
        if ((n = (player2 = AppTHQwale.player).targetX) == -1) {
            return;
        }
        final Graphics graphics = AppTHQwale.graphics;
        int value2 = fromFixed(n);
        int value3 = fromFixed(player2.targetY);
        if (attackTarget != -1) {
            final int n3 = (animFlags >> 2 & 0x1) << 2;
            value2 += 8;
            value3 -= 8;
            drawSpriteAt(graphics, 62, value2 - 16, value3 - 16, n3);
            drawSpriteAt(graphics, 62, value2, value3 - 16, n3 + 1);
            drawSpriteAt(graphics, 62, value2 - 16, value3, n3 + 3);
            drawSpriteAt(graphics, 62, value2, value3, n3 + 2);
            return;
        }
        final int n6 = ((animFlags & 0x4) >> 2) + 1;
        final int n7 = 8 + n6;
        final int n8 = n6 + 8;
        drawSpriteAt(graphics, 47, value2 - n7, value3 - n8, 0);
        drawSpriteAt(graphics, 47, value2 + n7 - 5, value3 - n8, 1);
        drawSpriteAt(graphics, 47, value2 + n7 - 5, value3 + n8 - 5, 2);
        drawSpriteAt(graphics, 47, value2 - n7, value3 + n8 - 5, 3);
    }

    public static final int passThrough(final int n) {
        return n;
    }

    public static final void drawFurniture(final Enemy enemy) {
        final int value;
        final int n = value = fromFixed(enemy.x);
        final int value2;
        final byte facing = enemy.kind;
        final int n2 = value2 = fromFixed(enemy.y);
        drawCursor(n - (fromFixed(enemy.width) >> 1), n2 - fromFixed(enemy.height), facing);
        if (enemy.idleTicks > 0) {
            int n3 = clamp((enemy.idleTicks >> 1) - 1, 0, 2);
            if (enemy.moveCount == 8) {
                n3 += 3;
            }
            drawSpriteAt(AppTHQwale.graphics, 15, value, value2, n3);
        }
    }

    public static final void drawTower(final Effect effect) {
        final Graphics graphics = AppTHQwale.graphics;
        final int value = fromFixed(effect.x);
        final int value2 = fromFixed(effect.y);
        drawSpriteAt(graphics, 18, value - 8, value2 - 32, 0);
        drawSpriteAt(graphics, 18, value - 16, value2 - 16, 1 + (effect.mode << 1));
        drawSpriteAt(graphics, 18, value, value2 - 16, 2 + (effect.mode << 1));
        if (effect.isLit()) {
            final int n = elapsedTime() >> 8;
            drawSpriteAt(graphics, 68, value - 16, value2 - 16, n);
            drawSpriteAt(graphics, 69, value, value2 - 16, n);
        }
    }

    public static final void drawCursor(final int n, final int n2, final int n3) {
        final Graphics graphics = AppTHQwale.graphics;
        drawSprite(graphics, 11, n, n2);
        if (n3 != 0) {
            drawSpriteAt(graphics, 63, n + 8, n2 + 8, n3 - 1);
        }
    }

    public static final void drawScene2() {
        final Graphics graphics = AppTHQwale.graphics;
        graphics.translate(-cameraX2, -cameraY2);
        drawPlayer();
        graphics.translate(cameraX2, cameraY2);
    }

    public static final void drawPlayer() {
        final Character player2 = AppTHQwale.player;
        final Graphics graphics = AppTHQwale.graphics;
        final int value = fromFixed(player2.x);
        final int value2 = fromFixed(player2.y);
        final int drawOffsetX2 = player2.jitterX;
        final int drawOffsetY = player2.jitterY;
        if (player2.hurt && player2.moveState == -1) {
            drawSpriteAt(graphics, 48, value, value2, player2.frame);
            drawSpriteAt(graphics, 57, value, value2, player2.facing);
            return;
        }
        final int n = value2 + 1;
        if (player2.pendingCode == -1) {
            int legFrame = player2.animState;
            if (player2.moveCount == 8) {
                legFrame += 4;
            }
            drawSpriteAt(graphics, 50, value + drawOffsetX2, n - 1 + drawOffsetY, legFrame);
        }
        else {
            int n2 = 51 + (player2.pendingCode << 1);
            if (player2.moveCount == 8) {
                ++n2;
            }
            drawSpriteAt(graphics, n2, value + drawOffsetX2, n - 1 + drawOffsetY, player2.animState);
        }
        if (player2.jumpDir >= 0) {
            drawSpriteAt(graphics, 58, value + drawOffsetX2, n + player2.velX + drawOffsetY, player2.jumpDir);
        }
        if (player2.mount != null) {
            drawSpriteAt(graphics, 12, value + player2.speedX - 8 + drawOffsetX2, n + player2.speedY + drawOffsetY, passThrough(player2.mount.frame));
        }
        if (player2.action != -1) {
            drawCursor(value + player2.speedX - 8 + drawOffsetX2, n + player2.speedY + drawOffsetY, player2.action);
        }
        drawSpriteAt(graphics, 48, value + 0 + drawOffsetX2, n - 7 + drawOffsetY, player2.frame);
        drawSpriteAt(graphics, 49, value, n - 1, player2.stepCounter);
        drawSpriteAt(graphics, 57, value + player2.velY + drawOffsetX2, n + drawOffsetY, player2.facing);
    }

    public static final void drawPanel(final Bullet bullet) {
        final int n = fromFixed(bullet.x) - (fromFixed(bullet.width) >> 1);
        final int n2 = fromFixed(bullet.y + bullet.dropY) - fromFixed(bullet.height);
        drawSpriteAt(AppTHQwale.graphics, 12, n, n2, passThrough(bullet.frame));
    }

    public static final void drawObjects() {
        for (int i = 0; i < 7; ++i) {
            final Enemy enemy;
            if (((TileMover) (enemy = AppTHQwale.enemies[i])).active && TileMover.canMove()) {
                drawFurniture(enemy);
            }
        }
        for (int j = 0; j < 6; ++j) {
            final Effect effect;
            if (((TileMover) (effect = AppTHQwale.animations[j])).active && TileMover.canMove()) {
                drawTower(effect);
            }
        }
        for (int k = 0; k < 1; ++k) {
            final Bullet bullet;
            if (((TileMover) (bullet = AppTHQwale.bullets[0])).active && TileMover.canMove()) {
                drawPanel(bullet);
            }
        }
        drawPlayer();
    }

    public static final void drawSunrise() {
        if (currentMode == 15) {
            return;
        }
        final Graphics graphics = AppTHQwale.graphics;
        final int cursorX = AppTHQwale.cursorX;
        final int n = markerY - 65536;
        final int value = (toFixed(128) >> 1) + 131072;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        final int n5 = 49152;
        int n6;
        if (attackTimer < 12) {
            n6 = (12 - attackTimer) * (value - n5) / 12 + n5;
        }
        else if (attackTimer > 24) {
            n6 = ((attackTimer - 24) * (value - n5) >> 4) + n5;
        }
        else {
            n2 = 1;
            n6 = n5;
        }
        boolean b = player.x < cursorX;
        final int n7 = b ? (cursorX + n6) : (cursorX - n6);
        if (attackTimer > 24) {
            b = !b;
        }
        if (b) {
            n2 += 3;
            n3 = 1;
            n4 += 3;
        }
        final int value2 = fromFixed(n7);
        final int value3 = fromFixed(n);
        drawSpriteAt(graphics, 60, value2, value3, n2);
        drawSpriteAt(graphics, 59, value2, value3, n3);
        drawSpriteAt(graphics, 61, value2, value3, n4);
    }

    public static final void drawWalkers() {
        if (attackTimer == 0) {
            return;
        }
        final TileMover player2 = AppTHQwale.player;
        final Graphics graphics = AppTHQwale.graphics;
        final int x = player2.x;
        final int n = player2.y - 65536;
        final int value = (toFixed(128) >> 1) + 131072;
        int n3;
        int n2 = n3 = 0;
        int n4;
        int n5;
        if (attackTimer < 12) {
            n4 = 196608 + (12 - attackTimer) * (value - 196608) / 12;
            if (attackTimer > 9) {
                n5 = 3 + (attackTimer - 12);
            }
            else {
                n5 = 0;
            }
        }
        else if (attackTimer < 24) {
            n2 = 1;
            n5 = 2;
            n4 = 196608;
        }
        else {
            n4 = 196608 + ((attackTimer - 24) * (value - 196608) >> 4);
            if (attackTimer < 27) {
                n5 = 27 - attackTimer;
            }
            else {
                n5 = 0;
            }
        }
        boolean b = attackTimer >= 24;
        if (player2.moveCount == 2) {
            b = !b;
        }
        if (!b) {
            n2 += 3;
            n3 = 1;
            n5 += 3;
        }
        final int n6 = (player2.moveCount == 2) ? (x - n4) : (x + n4);
        final int value2 = fromFixed(n6);
        final int value3 = fromFixed(n);
        final int n7 = attackTarget % AppTHQwale.mapWidth;
        final int n8 = attackTarget / AppTHQwale.mapWidth;
        final int n9 = (n7 << 4) + 8;
        final int n10 = (n8 << 4) - 8;
        if (attackTimer >= 14) {
            int n11;
            if (n3 == 1) {
                n11 = -18;
            }
            else {
                n11 = 18;
            }
            drawBubbles(value2 + n11, value3 - 17, n9, n10, attackTimer - 14);
        }
        if (attackTimer >= 18) {
            drawLightSpots(n9, n10, attackTimer - 18);
        }
        drawSpriteAt(graphics, 60, value2, value3, n2);
        drawSpriteAt(graphics, 59, value2, value3, n3);
        drawSpriteAt(graphics, 61, value2, value3, n5);
    }

    public static final void drawMapTiles() {
        final Graphics graphics = AppTHQwale.graphics;
        final int max = max(0, cameraX2 >> 4);
        final int min = min(AppTHQwale.mapWidth, (cameraX2 + 128 >> 4) + 1);
        final int max2 = max(0, cameraY2 >> 4);
        final int min2 = min(AppTHQwale.gridHeight, (cameraY2 + 160 >> 4) + 1);
        int i = max + max2 * AppTHQwale.mapWidth;
        int j = max2 << 4;
        for (int n = max2; n < min2; ++n) {
            int n4 = max << 4;
            final int n3 = i;
            for (int n5 = max; n5 < min; ++n5) {
                // Each cell packs its tile type, sprite, frame and overlay flags into bit fields
                final int value = AppTHQwale.cells[i];
                final int value4 = (value & 0x7800000) >> 23;
                switch (value & 0x3) {
                    case 1: {
                        final int n6;
                        if ((n6 = (value & 0x1FC) >> 2) != 0) {
                            drawSpriteAt(graphics, n6, n4, j, (value & 0x3E00) >> 9);
                        }
                        break;
                    }
                    case 2: {
                        drawSpriteAt(graphics, (value & 0x1FC) >> 2, n4, j, AppTHQwale.animFlags);
                        break;
                    }
                    case 3: {
                        final int value5 = (value & 0x1E0000) >> 17;
                        final int level = (value & 0x600000) >> 21;
                        final int centerX = n4 + 8;
                        int n2 = j + 16;
                        switch (value5) {
                            case 0: {
                                if (value4 != 3 && value4 != 2 && value4 != 4) {
                                    break;
                                }
                                final int sprite = (value & 0x1FC) >> 2;
                                final int value7 = (value & 0x3E00) >> 9;
                                drawSpriteAt(graphics, 16, n4, j, 3);
                                drawSpriteAt(graphics, sprite, n4, j, value7);
                                break;
                            }
                            case 3: {
                                if (value4 != 0) {
                                    final int n7;
                                    if ((n7 = (value & 0x1FC) >> 2) != 0) {
                                        drawSpriteAt(graphics, n7, n4, j, (value & 0x3E00) >> 9);
                                    }
                                }
                                drawSpriteAt(graphics, 11, n4, j, 0);
                                if ((AppTHQwale.cells[i + AppTHQwale.mapWidth] & 0x7800000) >> 23 == 8) {
                                    drawSpriteAt(graphics, 15, centerX, n2, (getFlagBits(value) == 1) ? 5 : 2);
                                }
                                n2 -= 8;
                                if (level != 0) {
                                    drawSpriteAt(graphics, 63, centerX, n2, level - 1);
                                }
                                break;
                            }
                            case 4: {
                                saveClip(graphics);
                                clipRect(graphics, centerX - 16, j - 16, 32, 32);
                                if (getFlagBits(value) == 1) {
                                    n2 += fromFixed(max(0, AppTHQwale.player.stateTicks - 3) << 16 >> 3);
                                }
                                drawSpriteAt(graphics, 17, centerX, n2, level);
                                restoreClip(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (value4 == 5) {
                    switch ((value & 0x38000000) >> 27) {
                        case 0: {
                            drawSprite(graphics, 65, n4, j);
                            break;
                        }
                        case 1: {
                            drawSpriteAt(graphics, 14, n4, j, 3);
                            break;
                        }
                        case 2: {
                            drawSpriteAt(graphics, 14, n4, j, 4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                ++i;
                n4 += 16;
            }
            i = n3 + AppTHQwale.mapWidth;
            j += 16;
        }
    }

    public static final void pollMode() {
        int currentState;
        if ((currentState = currentState()) == lastPosition) {
            return;
        }
        lastPosition = currentState;
        final int colorA2 = AppTHQwale.colorA;
        do {
            setPalette(nextRandom(4) + 1);
        } while (AppTHQwale.colorA == colorA2);
    }

    public static final void setPalette(final int paletteIndex2) {
        AppTHQwale.paletteIndex = paletteIndex2;
        switch (paletteIndex2) {
            case 0: {
                colorA = 4309751;
                colorB = 6673652;
                colorC = 8839418;
                colorAccent = 11395310;
                colorHighlight = 0;
                break;
            }
            case 1: {
                colorA = 16745728;
                colorB = 16229151;
                colorC = 16755983;
                colorAccent = 16761359;
                colorHighlight = 1;
                break;
            }
            case 2: {
                colorA = 5353246;
                colorB = 5749026;
                colorC = 7716608;
                colorAccent = 10866432;
                colorHighlight = 2;
                break;
            }
            case 3: {
                colorA = 16409599;
                colorB = 16413950;
                colorC = 16485119;
                colorAccent = 16623357;
                colorHighlight = 3;
                break;
            }
            case -1: {
                colorA = (colorB = (colorC = (colorAccent = 0)));
                colorHighlight = -1;
                break;
            }
        }
    }

    public static final void drawCurrentMenu() {
        int paletteIndex = AppTHQwale.paletteIndex;
        if (paletteIndex == -1) {
            paletteIndex = 0;
        }
        applyClip(paletteIndex);
    }

    public static final void drawBackMenu() {
        applyClip(5);
    }

    public static final void applyClip(final int n) {
        final Graphics graphics = AppTHQwale.graphics;
        int n2 = 24 + n;
        switch (n) {
            case 4: {
                n2 = 28;
                break;
            }
            case 5: {
                n2 = 29;
                break;
            }
            default: {
                graphics.setColor(colorA);
                break;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (getFrameImage(n2, i) == null) {
                return;
            }
        }
        if (n == 5) {
            graphics.setColor(16242480);
        }
        else {
            graphics.setColor(15397082);
        }
        fillRect(graphics, 6, 0, screenWidth - 12, AppTHQwale.screenHeight);
        fillRect(graphics, 0, 6, screenWidth, AppTHQwale.screenHeight - 12);
        switch (n) {
            case 4: {
                graphics.setColor(21910);
                break;
            }
            case 5: {
                graphics.setColor(16745728);
                break;
            }
            default: {
                graphics.setColor(colorA);
                break;
            }
        }
        drawHLine(graphics, 6, 0, screenWidth - 6);
        drawHLine(graphics, 6, AppTHQwale.screenHeight - 1, screenWidth - 6);
        drawVLine(graphics, 0, 6, AppTHQwale.screenHeight - 6);
        drawVLine(graphics, screenWidth - 1, 6, AppTHQwale.screenHeight - 6);
        drawSpriteAt(graphics, n2, 0, 0, 0);
        drawSpriteAt(graphics, n2, screenWidth - 6, 0, 1);
        drawSpriteAt(graphics, n2, screenWidth - 6, AppTHQwale.screenHeight - 6, 2);
        drawSpriteAt(graphics, n2, 0, AppTHQwale.screenHeight - 6, 3);
    }

    public static final void drawLabel(final long n, final int n2, final int n3) {
        applyClipRect(n);
        switch (n3) {
            case 1: {
                drawSpriteAt(AppTHQwale.graphics, 30 + n2, 0, 0, 0);
                break;
            }
            case 2: {
                drawSpriteAt(AppTHQwale.graphics, 30 + n2, 0, 0, 3);
                break;
            }
            case 4: {
                drawSpriteAt(AppTHQwale.graphics, 30 + n2, 0, 0, 1);
                break;
            }
            case 8: {
                drawSpriteAt(AppTHQwale.graphics, 30 + n2, 0, 0, 2);
                break;
            }
        }
        popFrame();
    }

    public static final void drawHelpA() {
        if (isDisabled()) {
            drawLabel(1970384967237643L, 4, 1);
            return;
        }
        drawLabel(1970384967237643L, 4, 8);
    }

    public static final void drawHelpB() {
        if (isDisabled()) {
            drawLabel(30962307568435211L, 4, 4);
            return;
        }
        drawLabel(30962307568435211L, 4, 2);
    }

    public static final void drawHint() {
        if (isOverlayScreen()) {
            drawLabel(4222678702161931L, AppTHQwale.paletteIndex, 4);
            return;
        }
        drawLabel(4222562738044939L, AppTHQwale.paletteIndex, 4);
    }

    public static final void drawHintOrDefault() {
        if (getActiveFrame().handle == 4785293653573717L) {
            drawLabel(4222717356867595L, 4, 4);
        }
        else {
            drawHint();
        }
    }

    public static final void drawHintAlt() {
        if (isOverlayScreen()) {
            drawLabel(4222343694712843L, AppTHQwale.paletteIndex, 1);
            return;
        }
        drawLabel(4222257795366923L, AppTHQwale.paletteIndex, 1);
    }

    public static final void drawHintAltOrDefault() {
        if (getActiveFrame().handle == 4785293653573717L) {
            drawLabel(4222292155105291L, 4, 1);
        }
        else {
            drawHintAlt();
        }
    }

    public final void drawSegmentBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawFramedBox(21961, graphics, n, n2 - 2, n3, n4, n5);
    }

    public final void drawRedSegmentBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawFramedBox(11141120, graphics, n, n2 - 2, n3, n4, n5);
    }

    public final void drawPlainBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawSegments(21961, graphics, n, n2 - 2, n3, n4, n5);
    }

    public final void drawLabelBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawSegments(21961, graphics, n, n2 - 2, n3, n4, n5);
    }

    private static void drawSegments(final int color, final Graphics graphics, final int n, final int y, final int n2, final int n3, final int n4) {
        final int n5 = n2 + 1;
        int x = n + 3 * n5;
        for (int i = 4; i > 0; --i) {
            graphics.setColor((i <= n4) ? color : 11395310);
            final int n6 = (4 - i) * n3 >> 2;
            graphics.fillRect(x, y - n3 + n6, n5 - 1, n3 - n6);
            x -= n5;
        }
    }

    private static void drawFramedBox(final int color, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(color);
        drawRect(graphics, n, n2 - n4, n3 - 1, n4 - 1);
        if (n5 != 0) {
            fillRect(graphics, n + 2, n2 + 2 - n4, n3 - 4, n4 - 4);
        }
    }

    public static final void drawColorQuad(final int n, final int n2, final int color) {
        final Graphics graphics = AppTHQwale.graphics;
        final int n3 = 3 * max(128, 160) >> 1;
        graphics.setColor(color);
        drawTriangle(graphics, 64, 80, sinScaled(n + 128, n3), sinScaled(n, n3), sinScaled(n2 + 128, n3), sinScaled(n2, n3));
    }

    public static final void drawHud() {
        final TextLayout activeFrame;
        if ((activeFrame = getActiveFrame()) == null) {
            return;
        }
        activeFrame.paint(AppTHQwale.graphics);
        if (TextLayout.isEnabled()) {
            drawHintOrDefault();
        }
        if (TextLayout.hasMore()) {
            drawHintAltOrDefault();
        }
    }

    public static int getSlotCount() {
        return 4;
    }

    public static int getSlotLimit() {
        return 4;
    }

    public static String getDialogText(final int n) {
        return getString(138 + n);
    }

    public static String getDialogTextAlt(final int n) {
        return getString(138 + n);
    }

    public static String getTextA() {
        return getString(102 + scoreCode);
    }

    public static String getTextB() {
        return getString(102 + dataOffset);
    }

    public static String getTitleText() {
        return getString(110);
    }

    public static String getYesText() {
        return getString(47);
    }

    public static String getNoText() {
        return getString(50);
    }

    public static String getBackText() {
        return getString(49);
    }

    public static String getHelpText() {
        return getString(137);
    }

    public static String getOkText() {
        return getString(52);
    }

    public static String getExitText2() {
        return getString(111);
    }

    public static void clearPendingActions() {
        if (bonusA != -1) {
            bonusA = -1;
            return;
        }
        if (bonusB != -1) {
            bonusB = -1;
            return;
        }
        if (bonusC != -1) {
            bonusC = -1;
        }
    }
}
