import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQwale
extends MIDlet
implements Runnable {
    public static int frameRate = 60;
    public static MusicPlayer canvas;
    public static int gameState;
    public static final Object lock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    public static int viewMode;
    private static int[] cellValues = new int[72];
    private static boolean fontsLoaded;
    private static int[] channelLevels = {0, 1, 0};
    public static final byte[] dataBlob;
    private static boolean extrasLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static boolean actionsLoaded;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean forceReload;
    private static byte[][] fontGlyphs;
    private static byte[][] fontShadows;
    private static byte[][] glyphAlphas;
    private static short[][] charRanges;
    private static byte[][] shadowAlphas;
    private static short[][] shadowRanges;
    private static byte[][] fontInfo;
    private static byte[][] fontTable;
    private static short[][] fontRanges;
    private static Font[] fonts;
    public static String currentReflectionString;
    public static int currentFont;
    private static int digitBuffer;
    private static long lastTime;
    private static long lastTime2;
    private static long heldPressMask;
    private static long capabilityBitsLo;
    private static long capabilityBitsHi;
    private static long elapsedTime;
    private static int pressCount;
    private static int releaseCount;
    private static int lastEventSerial;
    public static int[][] cellTables;
    public static int[] cellWidths;
    private static byte[] imageBuffer;
    public static int languageCount;
    private static String languageCode;
    public static int languageIndex;
    private static final TextLayout[] frameSlots;
    private static short[] charWidths;
    private static char alignMode;
    public static int[] crcTable;
    private static Thread[] workers;
    public static int animFlags;
    private static byte[][] levelCells;
    private static boolean flagSaved;
    public static int tickCount;
    public static int[] rowCounts;
    public static int scrollOffset2;
    public static int minScroll;

    public static final void loadFonts2() {
        AppTHQwale.readResource("/fnt");
        int offset = 3;
        byte[] data = AppTHQwale.dataBlob;
        offset++;
        byte fontCount;
        charRanges = new short[fontCount = data[3]][];
        glyphAlphas = new byte[fontCount][];
        shadowRanges = new short[fontCount][];
        shadowAlphas = new byte[fontCount][];
        for (int i = 0; i < fontCount; ++i) {
            offset += 2;
            int next = AppTHQwale.loadFontRanges(i, glyphAlphas, charRanges, offset);
            offset = AppTHQwale.loadFontRanges(i, shadowAlphas, shadowRanges, next);
            int languageCount = AppTHQwale.getLanguageCount();
            for (int j = 0; j < languageCount; ++j) {
                byte entryCount = AppTHQwale.readByte(AppTHQwale.dataBlob, offset);
                offset++;
                for (int k = 0; k < entryCount; ++k) {
                    if (j == AppTHQwale.getLanguageIndex()) {
                        // per-language override of a character's glyph and shadow frame
                        char c = AppTHQwale.readChar(AppTHQwale.dataBlob, offset);
                        offset += 2;
                        byte glyph = AppTHQwale.readByte(AppTHQwale.dataBlob, offset);
                        offset++;
                        byte shadow = AppTHQwale.readByte(AppTHQwale.dataBlob, offset);
                        offset++;
                        int range = AppTHQwale.findGlyphRange(charRanges[i], c);
                        glyphAlphas[i][charRanges[i][range * 3 + 2] + c - charRanges[i][range * 3 + 0]] = glyph;
                        int shadowRange = AppTHQwale.findGlyphRange(shadowRanges[i], c);
                        shadowAlphas[i][shadowRanges[i][shadowRange * 3 + 2] + c - shadowRanges[i][shadowRange * 3 + 0]] = shadow;
                    } else {
                        offset += 4;
                    }
                }
            }
        }
        byte tableCount;
        fontRanges = new short[tableCount = AppTHQwale.dataBlob[offset++]][];
        fontTable = new byte[tableCount][];
        for (int i = 0; i < tableCount; ++i) {
            offset += 2;
            short length = AppTHQwale.readShort(AppTHQwale.dataBlob, offset);
            offset += 2;
            fontInfo[i] = new byte[length];
            System.arraycopy(AppTHQwale.dataBlob, offset, fontInfo[i], 0, length);
            offset += length;
            if (fontInfo[i][0] == 1 && fontInfo[i][10] == 1) {
                offset = AppTHQwale.loadFontRanges(i, fontTable, fontRanges, offset);
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (fontInfo[i][0] != 0) continue;
            byte spec = fontInfo[i][1];
            fonts[i] = Font.getFont(spec & 0x60, spec & 7, spec & 0x18);
        }
    }

    private static final int drawBitmapText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] info = fontInfo[font];
        boolean isString = text instanceof String;
        int drawY = y + info[3];
        byte glyphSprite = info[7];
        byte shadowSprite = info[9];
        boolean hasShadow = info[8] != 0;
        int lineHeight = AppTHQwale.getAdvanceWidth(font);
        int cellWidth = AppTHQwale.getFrameWidth(glyphSprite);
        byte shadowOffset = info[6];

        if ((anchor & 8) > 0) {
            x -= AppTHQwale.measureText(font, text, start, length);
        } else if ((anchor & 1) > 0) {
            x -= AppTHQwale.measureText(font, text, start, length) >> 1;
        }
        if ((anchor & 32) > 0) {
            drawY -= lineHeight;
        } else if ((anchor & 2) > 0) {
            drawY -= lineHeight >> 1;
        } else if ((anchor & 64) > 0) {
            drawY -= lineHeight - info[4];
        }
        int startX = x;
        int spacing = 0;
        for (int i = start; i < start + length; ++i) {
            int charX = x + spacing;
            char c = isString ? ((String)text).charAt(i) : ((char[])text)[i];
            int glyph = AppTHQwale.charGlyphIndex(font, c);
            spacing = AppTHQwale.charSpacing(font, c);
            if (glyph == -2) {
                graphics.setColor(0xFF0000);
                AppTHQwale.fillRect(graphics, charX, drawY, cellWidth, lineHeight);
            } else if (glyph != -1) {
                AppTHQwale.drawSpriteAt(graphics, glyphSprite, charX, drawY, glyph);
                int shadow;
                if (hasShadow && (shadow = AppTHQwale.charShadowIndex(font, c)) != -1) {
                    AppTHQwale.drawSpriteAt(graphics, shadowSprite, charX, drawY + shadowOffset, shadow);
                }
            }
            x = charX + AppTHQwale.charAdvance(font, c);
            if (glyph != -1 || i != start + length - 1) continue;
            x += spacing;
        }
        if (length == 0) {
            return 0;
        }
        return x - startX;
    }

    private static int findGlyphRange(short[] ranges, char c) {
        for (int i = 0; i < ranges[24]; ++i) {
            int base = i * 3;
            if (c < ranges[base + 0] || c > ranges[base + 1]) continue;
            return i;
        }
        return -1;
    }

    private static final int charGlyphIndex(int font, char c) {
        int result;
        int range;
        short[] ranges;
        int table = fontInfo[font][11];
        if ((range = AppTHQwale.findGlyphRange(ranges = charRanges[table], c)) < 0) {
            result = -1;
        } else {
            int base = range * 3;
            result = glyphAlphas[table][ranges[base + 2] + (c - ranges[base + 0])];
        }
        return result;
    }

    private static final int charShadowIndex(int font, char c) {
        int result;
        int range;
        short[] ranges;
        int table = fontInfo[font][11];
        if ((range = AppTHQwale.findGlyphRange(ranges = shadowRanges[table], c)) < 0) {
            result = -1;
        } else {
            int base = range * 3;
            result = shadowAlphas[table][ranges[base + 2] + (c - ranges[base + 0])];
        }
        return result;
    }

    private static final int charAdvance(int font, char c) {
        byte[] info = fontInfo[font];
        int range = info[11];
        short[] ranges = charRanges[range];
        short[] widthRanges = fontRanges[font];
        if (c < ranges[25] || c > ranges[26]) {
            return 0;
        }
        if (info[10] != 0 && ((range = AppTHQwale.findGlyphRange(widthRanges, c)) >= 0)) {
            return fontTable[font][widthRanges[range * 3 + 2] + (c - widthRanges[range * 3 + 0])] - info[1] + AppTHQwale.getFrameWidth(info[7]);
        }
        return AppTHQwale.getFrameWidth(info[7]);
    }

    private static final int charSpacing(int font, char c) {
        int result;
        byte[] info = fontInfo[font];
        int table = info[11];
        short[] ranges = charRanges[table];
        if (c < ranges[25] || c > ranges[26]) {
            result = info[2] < 0 ? AppTHQwale.getFrameWidth(info[7]) : info[2];
        } else {
            result = info[1] - AppTHQwale.getFrameWidth(info[7]);
        }
        return result;
    }

    private static final int measureText(int font, Object text, int start, int length) {
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String string = null;
        char[] chars = null;
        if (text instanceof String) {
            string = (String)text;
        } else {
            chars = (char[])text;
        }
        int last = -1;
        for (int i = length - 1; i >= 0; --i) {
            char c = string != null ? string.charAt(start + i) : chars[start + i];
            if (c == '|') continue;
            if (c == '}') {
                // skip back over a {...} markup block
                do {
                    --i;
                } while (i >= 0 && (string != null ? string.charAt(start + i) : chars[start + i]) != '{');
                continue;
            }
            if (last == -1) {
                last = i;
            }
            width += AppTHQwale.charAdvance(font, c);
            if (i >= last) continue;
            width += AppTHQwale.charSpacing(font, c);
        }
        return width;
    }

    public static final int getLeadingOffset(int font) {
        byte[] info = fontInfo[font];
        return AppTHQwale.getFrameHeight(info[7]) - info[6];
    }

    private static final int getAdvanceWidth(int font) {
        byte[] info = fontInfo[font];
        return AppTHQwale.getFrameHeight(info[7]) + info[3] + info[4];
    }

    private static final int getFullWidth(int font) {
        byte[] info = fontInfo[font];
        return AppTHQwale.getFrameHeight(info[7]) + info[3] + fontInfo[font][5];
    }

    public static final void advanceFont() {
        ++currentFont;
        if (currentFont >= 3) {
            currentFont = -1;
            currentReflectionString = null;
            AppTHQwale.markDirty(true);
            return;
        }
        if (fontInfo[currentFont][0] == 1 && AppTHQwale.getFrameImage(fontInfo[currentFont][7], 0) != null && AppTHQwale.getFrameImage(fontInfo[currentFont][9], 0) != null) {
            short[] ranges = charRanges[fontInfo[currentFont][11]];
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < ranges[24]; ++i) {
                for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ++ch) {
                    int glyph;
                    if ((glyph = AppTHQwale.charGlyphIndex(currentFont, (char)ch)) == -1 || glyph == -2) continue;
                    stringBuffer.append((char)ch);
                }
            }
            currentReflectionString = stringBuffer.toString();
            return;
        }
        AppTHQwale.advanceFont();
    }

    public static final void drawPreview(Graphics graphics, int width, int height) {
        if (currentReflectionString != null) {
            graphics.setColor(0x666666);
            AppTHQwale.fillRect(graphics, 0, 0, width, height);
            AppTHQwale.drawWrappedText(graphics, 0, 0, width, height, currentReflectionString, currentFont, currentFont, 6);
        }
    }

    public static final int getStepCount() {
        return AppTHQwale.getMenuItems();
    }

    public static final boolean isKeyHeld(int key) {
        if (key >= 0) {
            return (heldPressMask & 1L << key) > 0L;
        }
        return (capabilityBitsLo & 1L << -key) > 0L;
    }

    public static final boolean isKeyLatched(int action) {
        return (lastTime & 1L << action) > 0L;
    }

    public static final void clearLatchedPress() {
        lastTime = 0L;
    }

    public static final void clearHeldKeys() {
        heldPressMask = 0L;
        capabilityBitsLo = 0L;
    }

    public static final int getPressCount() {
        return pressCount;
    }

    public static final int getReleaseCount() {
        return releaseCount;
    }

    public static final void resetKeyCounters() {
        pressCount = 0;
        releaseCount = 0;
    }

    public static final int getScrollDirection(int stamp, int delay) {
        int now = AppTHQwale.currentTime();
        int pressed = AppTHQwale.getPressCount();
        int released = AppTHQwale.getReleaseCount();
        if (stamp == pressed && (pressed < released || now - pressed < delay)) {
            return -pressed;
        }
        return pressed;
    }

    public static final void clearKeyState() {
        lastTime &= lastTime2 ^ 0xFFFFFFFFFFFFFFFFL;
        lastTime2 = 0L;
        heldPressMask &= capabilityBitsHi ^ 0xFFFFFFFFFFFFFFFFL;
        capabilityBitsHi = 0L;
        capabilityBitsLo &= elapsedTime ^ 0xFFFFFFFFFFFFFFFFL;
        elapsedTime = 0L;
    }

    public static final void keyPressed(int key) {
        synchronized (lock) {
            lastEventSerial = animFlags;
            if (key == 0) {
                return;
            }
            pressCount = AppTHQwale.currentTime();
            // key codes 0..63 and -63..-1 are kept in two bit masks
            if (key >= 0 && key <= 63) {
                heldPressMask |= 1L << key;
                capabilityBitsHi &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
            } else if (key < 0 && key >= -63) {
                capabilityBitsLo |= 1L << -key;
                elapsedTime &= 1L << -key ^ 0xFFFFFFFFFFFFFFFFL;
            }
            if (AppTHQwale.handleKey(key)) {
                return;
            }
            int action = AppTHQwale.mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            if (AppTHQwale.isCheckKey(key)) {
                action = 8;
            }
            if (action != 0) {
                lastTime |= 1L << action;
                lastTime2 &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
            }
            AppTHQwale.handleDigitKey(key);
            if (AppTHQwale.pressPendingKey()) {
                return;
            }
            if (AppTHQwale.tryChangeMode()) {
                return;
            }
            if (action != 0 && AppTHQwale.handleKey2(action)) {
                return;
            }
            AppTHQwale.pressKey(62);
            return;
        }
    }

    public static final void keyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            releaseCount = AppTHQwale.currentTime();
            // a release within the same frame as its press is deferred
            if (animFlags > lastEventSerial) {
                if (key >= 0 && key <= 63) {
                    heldPressMask &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
                } else if (key < 0 && key >= -63) {
                    capabilityBitsLo &= 1L << -key ^ 0xFFFFFFFFFFFFFFFFL;
                }
            } else if (key >= 0 && key <= 63) {
                capabilityBitsHi |= 1L << key;
            } else if (key < 0 && key >= -63) {
                elapsedTime |= 1L << -key;
            }
            int action = AppTHQwale.mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            if (AppTHQwale.isCheckKey(key)) {
                action = 8;
            }
            if (action != 0) {
                if (animFlags > lastEventSerial) {
                    lastTime &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
                } else {
                    lastTime2 |= 1L << action;
                }
            }
            return;
        }
    }

    public static final int moveCursorStep(int index, int count, boolean wrap, int step) {
        if (step != 0) {
            index += step;
            --count;
            if (index < 0) {
                index = wrap ? count : 0;
            }
            if (index > count) {
                index = wrap ? 0 : count;
            }
            AppTHQwale.clearLatchedPress();
            AppTHQwale.clearHeldKeys();
        }
        return index;
    }

    public static final int moveCursor(int index, int count, boolean wrap) {
        return AppTHQwale.moveCursorStep(index, count, wrap, AppTHQwale.keyDy(AppTHQwale.getStepCount()));
    }

    public static final int mapKeyToAction(int key) {
        switch (key) {
            case 0: {
                return 8;
            }
            case -6: {
                return 0;
            }
            case -7: {
                return 0;
            }
        }
        return ((FullCanvas)canvas).getGameAction(key);
    }

    // Digits typed between '*' and '#' build a code, four bits per digit.
    private static final void handleDigitKey(int key) {
        if (key == 42) {
            digitBuffer = 0;
        } else if (key == 35) {
            AppTHQwale.applyCheatCode(digitBuffer);
            if (digitBuffer == 2168) {
                AppTHQwale.toggleBuffer();
            }
            if (digitBuffer == 1927 && AppTHQwale.getLanguageCode() != null) {
                AppTHQwale.LocJNI();
            }
            if (digitBuffer == 872) {
                AppTHQwale.advanceFont();
            }
            digitBuffer = -1;
        } else if (key >= 48 && key <= 57) {
            digitBuffer <<= 4;
            digitBuffer |= key - 48;
        }
    }

    public static final void loadRecord(String string) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(string, false);
            if (recordStore == null) {
                AppTHQwale.handleCommand(string);
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                AppTHQwale.handleCommand(string);
                return;
            }
            recordStore.getRecord(1, dataBlob, 0);
            AppTHQwale.readByKey(string, dataBlob, 0);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            AppTHQwale.handleCommand(string);
        }
    }

    public static final void saveRecord(String string) {
        try {
            int length = 0;
            length = AppTHQwale.writeByKey(string, dataBlob, 0);
            RecordStore recordStore = RecordStore.openRecordStore(string, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(dataBlob, 0, length);
            } else {
                recordStore.setRecord(1, dataBlob, 0, length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    public static final boolean readBoolean(byte[] data, int offset) {
        return data[offset] != 0;
    }

    public static final byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static final char readChar(byte[] data, int offset) {
        return (char)(data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    public static final int readInt(byte[] data, int offset) {
        return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    public static final short readShort(byte[] data, int offset) {
        return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    public static final int writeBoolean(byte[] data, int offset, boolean value) {
        data[offset++] = (byte)(value ? 1 : 0);
        return offset;
    }

    public static final int writeByte(byte[] data, int offset, int value) {
        data[offset++] = (byte)value;
        return offset;
    }

    public static final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value >> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset++] = (byte)value;
        return offset;
    }

    public static final int getCell(int table, int row, int column) {
        return cellTables[table][cellWidths[table] * row + column];
    }

    public static final int getRowCount(int table) {
        return cellTables[table].length / cellWidths[table];
    }

    public static final void loadDatabase() {
        AppTHQwale.readResource("/db");
        int offset = 3;
        byte[] data = AppTHQwale.dataBlob;
        offset++;
        byte tableCount;
        cellTables = new int[tableCount = data[3]][];
        cellWidths = new int[tableCount];
        for (int table = 0; table < tableCount; ++table) {
            byte columns;
            byte[] columnSizes = new byte[columns = AppTHQwale.dataBlob[offset++]];
            for (int column = 0; column < columns; ++column) {
                columnSizes[column] = AppTHQwale.dataBlob[offset++];
            }
            int rows = (AppTHQwale.dataBlob[offset++] & 0xFF) << 8 | AppTHQwale.dataBlob[offset++] & 0xFF;
            int[] cells = new int[rows * columns];
            int position = 0;
            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    // big-endian value; only the first byte keeps its sign
                    int value = 0;
                    for (int b = 0; b < columnSizes[column]; ++b) {
                        int shifted = value << 8;
                        int next = AppTHQwale.dataBlob[offset++];
                        if (b > 0) {
                            next &= 0xFF;
                        }
                        value = shifted | next;
                    }
                    cells[position++] = value;
                }
            }
            cellTables[table] = cells;
            cellWidths[table] = columns;
        }
    }

    // Integer square root of a value scaled by 2^12.
    public static final int sqrtFixed(int value) {
        long remainder = (long)value << 12;
        long root = 0L;
        long bit = 0x40000000000L;
        while (bit != 0L) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
            bit >>= 2;
        }
        return (int)root;
    }

    public static final Image loadImage(String string) {
        try {
            Image image = Image.createImage(string);
            return image;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    // Draws one cell of a sprite sheet, clipped to the cell, with rotation and flip bits.
    public static final void drawTile(Graphics graphics, int x, int y, int width, int height, Image image, int frame, int transform) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int columns = imageWidth / width;
        int srcX = frame % columns * width;
        int srcY = frame / columns * height % imageHeight;
        int left = AppTHQwale.max(x, clipX);
        int top = AppTHQwale.max(y, clipY);
        AppTHQwale.setClip(graphics, left, top, AppTHQwale.min(x + width, clipX + clipWidth) - left, AppTHQwale.min(y + height, clipY + clipHeight) - top);
        boolean rotated = false;
        switch (transform & 3) {
            case 1: {
                int temp = srcY;
                srcY = imageWidth - srcX - width;
                srcX = temp;
                rotated = true;
                break;
            }
            case 2: {
                srcX = imageWidth - srcX - width;
                srcY = imageHeight - srcY - height;
                break;
            }
            case 3: {
                int temp = imageHeight - srcY - height;
                srcY = srcX;
                srcX = temp;
                rotated = true;
                break;
            }
            default: {
                break;
            }
        }
        int drawX;
        int drawY;
        switch (transform & 0xC) {
            case 4: {
                drawX = x - (rotated ? imageHeight - (srcX + height) : imageWidth - (srcX + width));
                drawY = y - srcY;
                break;
            }
            case 8: {
                drawX = x - srcX;
                drawY = y - (rotated ? imageWidth - (srcY + width) : imageHeight - (srcY + height));
                break;
            }
            case 12: {
                drawX = x - (rotated ? imageHeight - (srcX + height) : imageWidth - (srcX + width));
                drawY = y - (rotated ? imageWidth - (srcY + width) : imageHeight - (srcY + height));
                break;
            }
            default: {
                drawX = x - srcX;
                drawY = y - srcY;
            }
        }
        int manipulation = (transform & 3) * 90 | (transform & 0xC) << 11;
        if (manipulation == 0) {
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            AppTHQwale.drawImageDirect(graphics, image, drawX, drawY, 20, manipulation);
        }
        AppTHQwale.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

}
