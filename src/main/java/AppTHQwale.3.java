import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static int currentState;
    public static AppTHQwale instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    private static boolean paused;
    private static boolean exitRequested;
    private static int[] channelLevels = {0, 1, 0};
    private static int[] deltaZ = {-1, -1, -1};
    private static String pendingText;
    public static int[] counters;
    public static final byte[] dataBlob;
    public static DataInputStream dis;
    public static int cmdBufferEnd;
    public static int streamFilePos;
    public static int[] requestedIds;
    private static boolean extrasLoaded;
    private static boolean imagesLoaded;
    private static boolean dataLoaded;
    private static boolean actionsLoaded;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean forceReload;
    private static byte[][] frameData;
    private static byte[][] imageInfo;
    private static byte[][] palettes;
    private static byte[][] paletteAlpha;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    // true while the pixel block at the stream position has not been read yet
    private static boolean imagesReady;
    private static byte[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean blockLoaded;
    private static byte[][] shadowAlphas;
    private static short[][] shadowRanges;
    private static byte[][] fontInfo;
    private static byte[][] fontTable;
    private static short[][] fontRanges;
    private static Font[] fonts;
    private static long lastTickTime;
    public static int[] valueTable;
    private static Image[] extraImages;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean shown;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    private static boolean initialized;

    public static final String getToken(String segment, int index, char delimiter) {
        int segmentLength = segment.length();
        int end;
        for (int start = 0; start < segmentLength - 1; start = end + 1) {
            if ((end = segment.indexOf(delimiter, start)) == -1) {
                end = segmentLength;
            }
            if (index == 0) {
                return segment.substring(start, end);
            }
            index--;
        }
        return null;
    }

    public static final int numPassedFlags(int options) {
        int count = 0;
        for (int k = 1; k != 0; k <<= 1) {
            if ((options & k) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int keyDx(int index) {
        return ((index & 2) == 0 ? 0 : 1) + ((index & 8) == 0 ? 0 : -1);
    }

    public static final int keyDy(int index) {
        return ((index & 4) == 0 ? 0 : 1) + ((index & 1) == 0 ? 0 : -1);
    }

    public static final boolean updateResources(int mask) {
        return stepLoading(mask, null, true, false);
    }

    public static final int getLastHash() {
        return cmdBufferEnd;
    }

    public static final void requestRefresh() {
        forceReload = true;
    }

    public static final int readResource(String path) {
        int length = 0;
        try {
            DataInputStream stream;
            length = (stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(path))).read(dataBlob);
            for (int n; length > 0 && length < dataBlob.length && (n = stream.read(dataBlob, length, dataBlob.length - length)) > 0; length += n) {}
            stream.close();
        } catch (Exception exception) {}
        return length;
    }

    public static final int readResourceEntry(String path, int index, boolean skipHeader) {
        int length = 0;
        try {
            DataInputStream stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(path));
            if (skipHeader) {
                stream.skipBytes(3);
            }
            int entryLength;
            length = entryLength = stream.readUnsignedShort();
            int i = 0;
            while (entryLength > 0) {
                if (i == index) {
                    stream.readFully(dataBlob, 0, entryLength);
                    break;
                }
                stream.skipBytes(entryLength);
                length = entryLength = stream.readUnsignedShort();
                i++;
            }
            stream.close();
            return length;
        } catch (Exception exception) {}
        return length;
    }

    public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int readLength) throws Exception {
        stream.readFully(buffer, offset, readLength);
        return readLength;
    }

    private static final boolean arraysDiffer(int[] first, int[] second) {
        if (first != null && second != null) {
            if (first.length == second.length) {
                for (int i = first.length - 1; i >= 0; i--) {
                    if (first[i] != second[i]) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        if (first == null && second == null) {
            return false;
        }
        return true;
    }

    private static final boolean stepLoading(int mask, int[] ids, boolean waitForStep, boolean collectGarbage) {
        if (isPaused()) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long startTime = Stopwatch.now();
        if (!loadStarted) {
            loadStartTime = startTime;
            int pendingActions;
            actionsLoaded = (pendingActions = countPendingFlags(mask)) == 0;
            if (!actionsLoaded) {
                counters[0] = pendingActions;
                counters[1] = 0;
            }
            loadStarted = true;
            return false;
        }
        if (!forceReload && mask == cmdBufferEnd && !arraysDiffer(ids, requestedIds)) {
            if (extrasLoaded && imagesLoaded && dataLoaded && actionsLoaded) {
                if (startTime - loadStartTime < 1000L) {
                    return false;
                }
                loadStarted = false;
                return true;
            }
            int maxLoadTime = frameRate;
            while (canNextDrawableStep() && waitForStep && Stopwatch.now() - startTime < maxLoadTime) {}
            return false;
        }
        forceReload = false;
        cmdBufferEnd = mask;
        if (ids != null) {
            if (requestedIds == null || requestedIds.length != ids.length) {
                requestedIds = new int[ids.length];
            }
            System.arraycopy(ids, 0, requestedIds, 0, ids.length);
        } else {
            requestedIds = null;
        }
        if (actionsLoaded) {
            counters[0] = 0;
            counters[1] = 0;
        }
        int pendingImages;
        imagesLoaded = (pendingImages = markNeededImages()) == 0;
        int pendingData;
        dataLoaded = (pendingData = nPlay()) == 0;
        int pendingExtras;
        extrasLoaded = (pendingExtras = nStr()) == 0;
        counters[0] += pendingImages + pendingData + pendingExtras;
        if (collectGarbage) {
            System.gc();
        }
        return false;
    }

    private static boolean canNextDrawableStep() {
        if (!imagesLoaded) {
            imagesLoaded = loadPendingImages();
            return true;
        }
        if (!dataLoaded) {
            getStaS();
            dataLoaded = getSfxs();
            return true;
        }
        if (!extrasLoaded) {
            gStrings();
            extrasLoaded = getStrs();
            return true;
        }
        if (!actionsLoaded) {
            actionsLoaded = instance.processEvents();
            return true;
        }
        return false;
    }

    public static final void drawSprite(Graphics graphics, int id, int x, int y) {
        drawSpriteAt(graphics, id, x, y, 0);
    }

    public static final void drawSpriteAt(Graphics graphics, int id, int x, int y, int tick) {
        drawFrameBytes(graphics, id, frameData[id], x, y, tick);
    }

    private static final boolean hasFrame(int id) {
        if (frameData[id] != null) {
            return true;
        }
        return false;
    }

    public static final int getFrameWidth(int id) {
        return frameData[id][6] & 0xff;
    }

    public static final int getFrameHeight(int id) {
        return frameData[id][7] & 0xff;
    }

    public static final Image getFrameImage(int id, int frame) {
        int index = getFrameIndex(id, frame);
        return images[index];
    }

    public static final void loadOutfits() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/outfits"))).skipBytes(3);
            imageCount = stream.readUnsignedShort();
            imageInfo = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte[] info = new byte[6];
                readFully(stream, info, 2, 3);
                imageInfo[i] = info;
            }
            int frameTotal = stream.readUnsignedShort();
            for (int i = 0; i < frameTotal; i++) {
                byte[] header = new byte[9];
                readFully(stream, header, 0, 9);
                int bankCount;
                byte[] banks = new byte[(bankCount = stream.readByte() & 0xff) << 2];
                readFully(stream, banks, 0, bankCount << 2);
                int frameCount;
                byte[] indices = new byte[(frameCount = stream.readUnsignedShort()) << 1];
                readFully(stream, indices, 0, frameCount << 1);
                // layout: 9 header bytes, bank count, 4 bytes per bank, frame count, 2 bytes per frame image index
                byte[] frame = new byte[10 + (bankCount << 2) + 2 + (frameCount << 1)];
                frameData[i] = frame;
                System.arraycopy(header, 0, frame, 0, 9);
                frame[9] = (byte) bankCount;
                System.arraycopy(banks, 0, frame, 10, bankCount << 2);
                frame[10 + (bankCount << 2)] = (byte) (frameCount >> 8);
                frame[10 + (bankCount << 2) + 1] = (byte) frameCount;
                System.arraycopy(indices, 0, frame, 10 + (bankCount << 2) + 2, frameCount << 1);
                int count = getFrameCount(i);
                for (int k = 0; k < count; k++) {
                    int index = getFrameIndex(i, k);
                    imageInfo[index][0] = header[0];
                    imageInfo[index][1] = header[1];
                    imageInfo[index][5] = header[8];
                }
            }
            int paletteCount;
            palettes = new byte[paletteCount = stream.readUnsignedShort()][];
            paletteAlpha = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                int size;
                byte[] colors = new byte[size = stream.readUnsignedShort() * 3];
                readFully(stream, colors, 0, size);
                palettes[i] = colors;
                int alphaSize;
                if ((alphaSize = stream.readUnsignedShort()) > 0) {
                    byte[] alpha = new byte[alphaSize];
                    readFully(stream, alpha, 0, alphaSize);
                    paletteAlpha[i] = alpha;
                }
            }
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static final int markNeededImages() {
        int count = 0;
        for (int i = 0; i < imageCount; i++) {
            imageNeeded[i] = 0;
        }
        for (int i = 0; i < 124; i++) {
            if (isFrameNeeded(i)) {
                int frameCount = getFrameCount(i);
                for (int k = 0; k < frameCount; k++) {
                    int index = getFrameIndex(i, k);
                    imageNeeded[index] = 1;
                }
            }
        }
        for (int i = 0; i < imageCount; i++) {
            if (imageNeeded[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        streamFilePos = 0;
        imagesReady = true;
        return count;
    }

    public static final boolean loadPendingImages() {
        for (boolean loaded = false; streamFilePos < imageCount && !loaded; loaded = loadNextImage()) {}
        if (streamFilePos == imageCount) {
            try {
                dis.close();
            } catch (Exception exception) {}
            dis = null;
            return true;
        }
        return false;
    }

    public static byte[] passThrough(byte[] data) {
        return data;
    }

    private static boolean loadNextImage() {
        boolean loaded = false;
        try {
            if (dis == null) {
                dis = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/images"));
                dis.skipBytes(5);
            }
            int imageId = getImageId(streamFilePos);
            if (streamFilePos != 0 && imageId != getImageId(streamFilePos - 1)) {
                blockLoaded = false;
                if (imagesReady) {
                    int size = readImageSize();
                    dis.skipBytes(size);
                }
                imagesReady = true;
            }
            boolean shared = sharesLoadedBlock(imageId, streamFilePos);
            if (imageNeeded[streamFilePos] == 1 && images[streamFilePos] == null) {
                imagesReady = false;
                images[streamFilePos] = loadImage(shared);
                loaded = true;
            }
        } catch (Exception exception) {}
        streamFilePos++;
        return loaded;
    }

    private static boolean isRequested(int id) {
        if (requestedIds != null) {
            for (int i = requestedIds.length - 1; i >= 0; i--) {
                if (requestedIds[i] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFrameNeeded(int frameId) {
        if (hasFrame(frameId) && ((getCell(6, frameId, 0) & cmdBufferEnd) != 0 || isRequested(frameId))) {
            return true;
        }
        return false;
    }

    private static boolean sharesLoadedBlock(int imageId, int index) {
        if (blockLoaded && index > 0 && imageId == getImageId(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            }
            return sharesLoadedBlock(imageId, index - 1);
        }
        return false;
    }

    private static int getImageId(int index) {
        byte[] info;
        return ((info = imageInfo[index])[3] & 0xff) << 8 | info[4] & 0xff;
    }

    private static int getFrameCount(int frameId) {
        byte[] frame;
        int offset = 10 + (((frame = frameData[frameId])[9] & 0xff) << 2);
        return (frame[offset] & 0xff) << 8 | frame[offset + 1] & 0xff;
    }

    private static int getFrameIndex(int frameId, int localFrameId) {
        byte[] frame;
        int countOffset = 10 + (((frame = frameData[frameId])[9] & 0xff) << 2);
        int offset = countOffset + 2 + (localFrameId % ((frame[countOffset] & 0xff) << 8 | frame[countOffset + 1] & 0xff) << 1);
        return (frame[offset] & 0xff) << 8 | frame[offset + 1] & 0xff;
    }

    private static int readImageSize() throws Exception {
        imageWidth = dis.readUnsignedShort();
        imageHeight = dis.readUnsignedShort();
        return imageWidth * imageHeight;
    }

    private static Image loadImage(boolean shared) throws Exception {
        Image image = readImage(shared);
        counters[1]++;
        return image;
    }

    private static final Image readImage(boolean shared) throws Exception {
        byte[] info;
        int palette = ((info = imageInfo[streamFilePos])[0] & 0xff) << 8 | info[1] & 0xff;
        int alphaMode = info[2] & 0xff;
        if (!shared) {
            imageWidth = dis.readUnsignedShort();
            imageHeight = dis.readUnsignedShort();
            blockLoaded = true;
            pixelBuffer = dataBlob;
            readFully(dis, pixelBuffer, 0, imageWidth * imageHeight);
        }
        byte[] colors = palettes[palette];
        byte[] alpha = paletteAlpha[palette];
        Image image = null;
        if ((info[5] & 0xff) <= 0) {
            image = buildImage(pixelBuffer, imageWidth, imageHeight, colors, alpha, alphaMode);
        }
        return image;
    }

    private static final void drawFrameBytes(Graphics graphics, int id, byte[] frame, int x, int y, int tick) {
        int drawX = x + frame[4];
        int drawY = y + frame[5];
        int width = frame[6] & 0xff;
        int height = frame[7] & 0xff;
        byte anchor = frame[2];
        int bankCount = frame[9] & 0xff;
        int layer;
        if ((layer = frame[8] & 0xff) > 0) {
            drawLayer(layer, graphics, drawX, drawY, width, height, tick);
            return;
        }
        byte frameTime;
        int cycleTime;
        if (((frameTime = frame[3]) & 0x80) != 0) {
            cycleTime = (frameTime & 0x7f) * 10;
        } else {
            cycleTime = frameTime & 0x7f;
        }
        int frameIndex = tick;
        byte transform = 0;
        if (bankCount > 0) {
            int bankOffset = 10 + (tick / cycleTime % bankCount << 2);
            transform = frame[1 + bankOffset];
            drawX += frame[2 + bankOffset];
            drawY += frame[3 + bankOffset];
            frameIndex = frame[0 + bankOffset] & 0xff;
        }
        // a single-image frame larger than its image is drawn as tiles
        int canDrawRegions = 1;
        Image image = null;
        if (frame.length <= 10 + (bankCount << 2) + 2 + 3) {
            int imgWidth = (image = getFrameImage(id, 0)).getWidth();
            int imgHeight = image.getHeight();
            if (width == 0 || height == 0 || imgWidth <= width && imgHeight <= height || imgHeight <= width && imgWidth <= height) {
                canDrawRegions = 0;
            }
        } else {
            canDrawRegions = 0;
        }
        if (canDrawRegions != 0) {
            if ((anchor & 8) > 0) {
                drawX -= width;
            } else if ((anchor & 1) > 0) {
                drawX -= width >> 1;
            }
            if ((anchor & 0x20) > 0) {
                drawY -= height;
            } else if ((anchor & 2) > 0) {
                drawY -= height >> 1;
            }
            drawTile(graphics, drawX, drawY, width, height, image, frameIndex, transform);
            return;
        }
        Image frameImage = getFrameImage(id, frameIndex);
        int rotation;
        if ((rotation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            graphics.drawImage(frameImage, drawX, drawY, anchor);
            return;
        }
        drawImageDirect(graphics, frameImage, drawX, drawY, anchor, rotation);
    }

    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int fontId, String text, int x, int y, int anchor) {
        return drawTextString(fontId, graphics, text, x, y, anchor);
    }

    public static final int drawText(int fontId, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return drawBitmapText(fontId, graphics, text, start, length, x, y, anchor);
        }
        return 0;
    }

    public static final int drawTextString(int fontId, Graphics graphics, String text, int x, int y, int anchor) {
        return drawText(fontId, graphics, text, 0, text.length(), x, y, anchor);
    }

    public static final int getCharAdvance(int fontId, char c) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return charAdvance(fontId, c);
        }
        return 0;
    }

    public static final int getCharHeight(int fontId, char c) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return charSpacing(fontId, c);
        }
        return 0;
    }

    public static final int getTextWidth(int fontId, Object text) {
        if (text instanceof String) {
            return getTextWidthRange(fontId, text, 0, ((String) text).length());
        }
        return getTextWidthRange(fontId, text, 0, ((char[]) text).length);
    }

    public static final int getTextWidthRange(int fontId, Object text, int start, int length) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return measureText(fontId, text, start, length);
        }
        return 0;
    }

    public static final int getFontHeight(int fontId) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return getFullWidth(fontId);
        }
        return 0;
    }

    public static final int getFontBaseline(int fontId) {
        byte fontType;
        if ((fontType = fontInfo[fontId][0]) == 1) {
            return getAdvanceWidth(fontId);
        }
        return 0;
    }

    public static final boolean checkFont(String s, int fontId) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = s.charAt(i)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && charGlyphIndex(fontId, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlags(int fontId) {
        return fontInfo[fontId][0];
    }

    // reads up to 8 character ranges: first char, last char and glyph offset per range
    private static final int loadFontRanges(int fontId, byte[][] cellData, short[][] fontData, int offset) {
        short glyphBytes = readShort(dataBlob, offset);
        offset += 2;
        if (glyphBytes > 0) {
            short[] ranges = new short[27];
            fontData[fontId] = ranges;
            cellData[fontId] = new byte[glyphBytes];
            int dest = 0;
            byte rangeCount = dataBlob[offset++];
            for (int i = 0; i < rangeCount; i++) {
                short first = readShort(dataBlob, offset);
                offset += 2;
                short last = readShort(dataBlob, offset);
                offset += 2;
                int size = last - first + 1;
                System.arraycopy(dataBlob, offset, cellData[fontId], dest, size);
                offset += size;
                ranges[3 * i + 0] = first;
                ranges[3 * i + 1] = last;
                ranges[3 * i + 2] = (short) dest;
                dest += size;
            }
            ranges[24] = rangeCount;
            ranges[25] = ranges[0];
            ranges[26] = ranges[3 * (rangeCount - 1) + 1];
        }
        return offset;
    }
}
