import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    private static final String defaultNameList = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
    private static final String defaultResumeList = "Resume,Weiter,Seguir,Retour,Riprendi";
    private static final String defaultPausedList = "Paused,Pausiert,En pausa,Pause,In pausa";
    private static final String defaultExitList = "Exit,Been.,Salir,Quit.,Esci";
    private static final String defaultSelectList = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
    public static int frameRate = 60;
    public static MusicPlayer canvas;
    public static Display display;
    public static int dataOffset;
    public static AppTHQwale instance;
    public static int screenHeight;
    public static int activeCount;
    public static int tickCount;
    private static final int[] cellBuffer = new int[16];
    public static int frameIndex;
    private static boolean running;
    public static final String[] strings = new String[148];
    public static int cursorY;
    private static boolean paused;
    private static boolean phoneCall;
    private static boolean initialized;
    private static boolean busy;
    private static boolean keyPressed;
    private static byte[][] shadowAlphas;
    private static long lastTime2;
    private static long elapsedTime;
    private static byte[] imageBuffer;
    private static int transparentColor;
    public static int languageCount;
    private static String languageCode;
    public static int languageIndex;
    public static String languageList;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final TextLayout[] frameSlots;
    private static short[] charWidths;
    private static char alignMode;
    private static int maxLineWidth;
    public static int cursorIndex;
    private static Thread[] workers;
    private static boolean activeFlag;
    private static byte[][] alphaTables;
    private static final Stopwatch timer;
    private static boolean imagesReady;
    private static boolean gameOver;
    private static TextLayout activeBank;
    private static boolean animating;
    private static boolean loaded;
    public static int[] levelScores;
    public static int[] heights;
    public static int[] rowCounts;
    private static Random random;
    public static StringBuffer textBuffer;
    public static boolean fontsLoaded;
    private static boolean loaded2;
    public static byte[] colorData;
    private static byte[] animData;
    private static boolean[] flags;
    public static byte[] levelData;
    public static boolean[] unlocked;
    public static boolean[] completed;
    public static int scrollOffset2;
    public static int lives;
    public static int level;
    public static byte difficulty;
    public static int menuIndex;
    public static int scrollOffset;
    public static boolean hasFocus;
    public static boolean sfxEnabled;
    public static int itemCount;
    public static int pageIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;

    public static void switchLanguage(int targetLang) {
        boolean firstRun = languageCode == null;
        setLanguageIndex(targetLang);
        saveRecord("walela");
        if (!firstRun) {
            loadFonts2();
            getStrings();
            for (int i = 0; i < 148; i++) strings[i] = null;
            System.gc();
        }
    }

    public static String getResumeText() {
        int index = indexOfLanguage("en,de,es,fr,it", AppTHQwale.getLanguageCode());
        return getToken(defaultResumeList, index, ',');
    }

    public static String getPausedText() {
        int index = indexOfLanguage("en,de,es,fr,it", AppTHQwale.getLanguageCode());
        return getToken(defaultPausedList, index, ',');
    }
    public static String getExitText() {
        int index = indexOfLanguage("en,de,es,fr,it", AppTHQwale.getLanguageCode());
        return getToken(defaultExitList, index, ',');
    }

    public static String getSelectText() {
        int index = indexOfLanguage("en,de,es,fr,it", AppTHQwale.getLanguageCode());
        return getToken(defaultSelectList, index, ',');
    }

    public static final String getLanguageName(int index) {
        String langName = getToken(languageList, index, ',');
        return getToken(defaultNameList, indexOfLanguage("en,de,es,fr,it", langName), ',');
    }

    public static String[] getLanguageNames() {
        String[] langNames = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            langNames[i] = AppTHQwale.getLanguageName(i);
        }
        return langNames;
    }
    public final void nextLanguage() {
        int direction = AppTHQwale.keyDy(AppTHQwale.getStepCount());
        if (direction != 0) {
            AppTHQwale.setLanguageIndex(AppTHQwale.languageIndex + direction);
            AppTHQwale.clearHeldKeys();
            AppTHQwale.clearLatchedPress();
            markDirty(true);
        }
    }
    public final void reloadLanguage() {
        switchLanguage(languageIndex);
    }

    // Assembles a palette PNG in memory: signature, IHDR, PLTE, optional tRNS, stored-block IDAT, IEND.
    private static final int writePngData(byte[] out, byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int transform) {
        // a 90 or 270 degree transform swaps the image dimensions
        boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
        int pngWidth = rotated ? height : width;
        int pngHeight = rotated ? width : height;
        int pos = writeInt(out, 0, -1991225785);
        pos = writeInt(out, pos, 218765834);
        pos = writeInt(out, pos, 13);
        int chunkStart = pos;
        pos = writeInt(out, pos, 1229472850);
        pos = writeInt(out, pos, pngWidth);
        pos = writeInt(out, pos, pngHeight);
        pos = writeInt(out, pos, 134414336);
        out[pos++] = 0;
        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        pos = writeInt(out, pos, palette.length);
        chunkStart = pos;
        pos = writeInt(out, pos, 1347179589);

        for(int i = 0; i < palette.length; ++i) {
            out[pos++] = palette[i];
        }

        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        int dataLength;
        int topThree;
        int topTwo;
        int topOne;
        if (transparency != null) {
            // a ready-made chunk whose first four bytes hold its data length
            topOne = (transparency[0] & 255) << 24;
            topTwo = topOne | (transparency[1] & 255) << 16;
            topThree = topTwo | (transparency[2] & 255) << 8;
            dataLength = topThree | transparency[3] & 255;
            if (dataLength > 0) {
                int chunkSize = 12 + dataLength;
                System.arraycopy(transparency, 0, out, pos, chunkSize);
                pos += chunkSize;
            }
        } else {
            // tRNS chunk making palette entry 0 fully transparent
            pos = writeInt(out, pos, 1);
            chunkStart = pos;
            pos = writeInt(out, pos, 1951551059);
            out[pos++] = 0;
            pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        }

        byte[] rows = passThrough(pixels);
        int rawSize = pngWidth * pngHeight + pngHeight;
        int chunkLength = 11 + rawSize;
        pos = writeInt(out, pos, chunkLength);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229209940);
        // zlib header followed by a single stored deflate block
        out[pos++] = 120;
        out[pos++] = -38;
        out[pos++] = 1;
        out[pos++] = (byte)rawSize;
        out[pos++] = (byte)(rawSize >>> 8);
        out[pos++] = (byte)(rawSize ^ 255);
        out[pos++] = (byte)(rawSize >>> 8 ^ 255);
        int dataStart = pos;

        for(int row = 0; row < pngHeight; ++row) {
            out[pos++] = 0;
            System.arraycopy(rows, row * pngWidth, out, pos, pngWidth);
            pos += pngWidth;
        }

        pos = writeInt(out, pos, (int)adler32Of(out, dataStart, pos - dataStart));
        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        pos = writeInt(out, pos, 0);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229278788);
        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        return pos;
    }

    public static final Image buildImage(byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int transform) {
        int length = writePngData(AppTHQwale.imageBuffer, pixels, width, height, palette, transparency, transform);
        return Image.createImage(AppTHQwale.imageBuffer, 0, length);
    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int color = g.getColor() | -16777216;
        if ((color & 16777215) == (transparentColor & 16777215)) {
            color = transparentColor;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, color);
    }

    public static void runLoop() {
        while(!isSuperseded(3)) {
            long start = Stopwatch.now();
            suspendCount();
            long end = Stopwatch.now();
            int elapsed = (int)(end - start);
            canvas.refresh();
            int delay = max(10, frameRate - elapsed);

            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
        }

    }

    public static void startMainLoop() {
        startWorker(3);
    }

    public static void stopMainLoop() {
        clearOwner(3);
    }

    public static void exitGame() {
        clearOwner(3);
    }

    public static void paintFrame(Graphics g, int w, int h) {
        if (!isPaused()) {
            updateBoard();
            updateScreen();
            clearKeyState();
        }

        setClip(g, 0, 0, w, h);
        renderScreen(g);
        pressPendingKey();
    }

    public static boolean handleKey(int keyCode) {
        if (isPaused()) {
            if (keyCode == -6) {
                resumeGameDefault();
            }

            return true;
        } else {
            if (keyCode == -6) {
                if (applyKey(0)) {
                    return true;
                } else {
                    return applyKey(5);
                }
            } else if (keyCode == -7) {
                if (applyKey(1)) {
                    return true;
                } else {
                    return applyKey(3);
                }
            } else if (keyCode == 0) {
                return applyKey(3);
            } else {
                return false;
            }
        }
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static int getLanguageCount() {
        return languageCount;
    }

    private static int indexOfLanguage(String list, String code) {
        int languageCount = countTokens(list);
        for (int langIndex = 0; langIndex < languageCount; langIndex++) {
            String langCode = getToken(list, langIndex, ',');
            if (langCode.equals(code)) {
                return langIndex;
            }
        }
        return -1;
    }

    public static final int countTokens(String list) {
        int count = 0;
        int comma = -1;
        do {
            if ((comma = list.indexOf(",", comma + 1)) != 0) {
                ++count;
            }
        } while (comma != -1);
        return count;
    }

    public static final void selectLocaleLanguage() {
        String locale = getLocaleLanguage();
        if (locale != null) {
            for (int i = 0; i < languageCount; ++i) {
                String languageCode = getToken(languageList, i, ',');
                if (languageCode.equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        languageIndex = -1;
    }
    private static String getLocaleLanguage() {
        String locale = null;

        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }

        if (locale != null && !locale.equals("")) {
            int separator = locale.indexOf('-');
            if (separator == -1) {
                separator = locale.indexOf('_');
            }

            if (separator != -1) {
                locale = locale.substring(0, separator);
            }

            if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
                if (locale.equals("ml")) {
                    locale = "en";
                }

                return locale;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static void setLanguageIndex(int index) {
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }

        languageIndex = index;
        languageCode = getToken(languageList, languageIndex, ',');
    }

    public static void resetLanguageIndex() {
        languageIndex = -1;
    }

    public static int readLanguageIndex(byte[] buffer, int offset) {
        languageIndex = buffer[offset++];
        return offset;
    }

    public static int writeLanguageIndex(byte[] buffer, int offset) {
        buffer[offset++] = (byte)languageIndex;
        return offset;
    }

    public static final void loadLanguageOptions() {
        String optionsProperty = (instance).getAppProperty("Multi-Language-Options");
        if (optionsProperty == null) {
            languageList = "en,de,es,fr,it";
            return;
        }
        optionsProperty = optionsProperty.trim();
        int langCount = countTokens(optionsProperty);
        StringBuffer langListBuffer = new StringBuffer();
        for (int langIndex = 0; langIndex < langCount; langIndex++) {
            String langCode = getToken(optionsProperty, langIndex, ',');
            if (indexOfLanguage("en,de,es,fr,it", langCode) != -1) {
                if (langListBuffer.length() != 0) {
                    langListBuffer.append(",");
                }
                langListBuffer.append(langCode);
            }
        }
        languageList = langListBuffer.toString();
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        setClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static final void fillCircle(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    public static final void drawHLine(Graphics g, int x, int y, int w) {
        g.drawLine(x, y, w, y);
    }

    public static final void drawVLine(Graphics g, int x, int y, int h) {
        g.drawLine(x, y, x, h);
    }

    public static final TextLayout getActiveFrame() {
        int cellData = getCell(0, currentState(), 2);

        if ((cellData & 0xFF) == 1) {
            int slot = (cellData >> 8) & 0xFF;
            return frameSlots[slot];
        }

        return null;
    }

    public static final void useActiveFrame() {
        TextLayout frame = getActiveFrame();
        setStateHandler(frame);

        int cellData = getCell(0, currentState(), 2);
        int stringIndex = (cellData >> 16) & 0xFF;

        frame.setText(stringIndex == 0 ? AppTHQwale.instance.getStateText() : AppTHQwale.getString(101 + stringIndex));
    }

    public static final void setFrame(TextLayout frame, int index, long layoutData, int layoutWidth, int layoutHeight, int layoutFlags) {
        frame.init(layoutData, layoutWidth, layoutHeight, layoutFlags);
        frameSlots[index] = frame;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
        drawWrappedTextEx(g, x, y, width, height, text, headerFont, bodyFont, anchor, true);
    }

    public static final void drawWrappedTextEx(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor, boolean checkUnderscore) {
        boolean foundUnderscore = false;
        if (checkUnderscore) {
            foundUnderscore = hasUnderscore(text);
        }
        int textHeight = wrapLines(width, height, text, headerFont, bodyFont);
        int textIndex = 0;
        int currentLine = -1;

        for(int line = 0; line < 20; ++line) {
            int lineWidth = charWidths[line];
            if (lineWidth < 0) {
                break;
            }

            currentLine = nextBreak(currentLine, text, textIndex, headerFont, bodyFont);
            int lineAdvance = 0 + getFontBaseline(currentLine);

            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y += height >> 1;
                    y -= textHeight >> 1;
                    y += lineAdvance >> 1;
                } else if ((anchor & 32) != 0) {
                    y = height - textHeight + lineAdvance;
                }
            }

            drawText(g, currentLine, text, textIndex, lineWidth, -1, x, y, anchor, foundUnderscore, width);
            y += lineAdvance;
            textIndex += lineWidth;
        }

    }

    public static final int wrapLines(int width, int height, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int textIndex = 0;

        int lineIndex = 0;
        int currentLine = -1;
        int textLength = text.length();

        while(lineIndex < 20 && textIndex < textLength && totalHeight < height) {
            currentLine = nextBreak(currentLine, text, textIndex, headerFont, bodyFont);
            int lineHeight = 0 + getFontBaseline(currentLine);
            charWidths[lineIndex] = (short)measureLine(currentLine, width, text, textIndex);
            totalHeight += lineHeight;
            textIndex += charWidths[lineIndex];
            ++lineIndex;
        }

        if (lineIndex >= 20) {
            return height + 1;
        }

        for(; lineIndex < 20; ++lineIndex) {
            charWidths[lineIndex] = -1;
        }

        return totalHeight;
    }

    // Returns how many characters of text, from textPos, fit on one line; {..} tags take no width.
    public static final int measureLine(int font, int maxWidth, String text, int textPos) {
        int textLength = text.length();
        if (textLength < 1 || textPos >= textLength) {
            return 0;
        }

        int startPos = textPos;
        boolean bold = false;
        int lastBreak = -1;
        int currentWidth = 0;
        char currentChar = ' ';
        int charHeight = 0;
        updateTextStyle(text, textPos - 2);
        if ('i' == alignMode) {
            currentWidth += 12;
        }

        while(!bold && currentWidth < maxWidth && textPos < textLength) {
            currentChar = text.charAt(textPos);
            if (currentChar == '{') {
                ++textPos;
                while(currentChar != '}' && textPos < textLength) {
                    currentChar = text.charAt(textPos);
                    if (currentChar == 't') {
                        currentWidth = (currentWidth / 12 + 1) * 12;
                    }
                    ++textPos;
                }
            } else {
                int widthBefore = currentWidth + charHeight;
                charHeight = getCharHeight(font, currentChar);
                currentWidth = widthBefore + getCharAdvance(font, currentChar);
                if (currentChar != ' ' && currentChar != '\t') {
                    if (textPos > 0 && currentChar == '-' && currentWidth < maxWidth) {
                        char prevChar = text.charAt(textPos - 1);
                        if (prevChar != ' ' && prevChar != '}') {
                            lastBreak = textPos;
                            if (currentWidth > maxLineWidth) {
                                maxLineWidth = currentWidth;
                            }
                        }
                        ++textPos;
                    } else if (currentChar == '_' && currentWidth < maxWidth) {
                        lastBreak = textPos;
                        if (currentWidth > maxLineWidth) {
                            maxLineWidth = currentWidth;
                        }
                        ++textPos;
                        currentWidth -= getCharAdvance(font, currentChar) + charHeight;
                    } else if (currentChar == '|') {
                        bold = true;
                        ++textPos;
                    } else if (0 < currentWidth && currentWidth < maxWidth) {
                        ++textPos;
                    }
                } else {
                    if (textPos < textLength - 1) {
                        char nextChar = text.charAt(textPos + 1);
                        if (nextChar >= '0' && nextChar <= '9') {
                            if (textPos > 0) {
                                char prevChar = text.charAt(textPos - 1);
                                if (prevChar < '0' || prevChar > '9') {
                                    lastBreak = textPos;
                                    if (currentWidth > maxLineWidth) {
                                        maxLineWidth = currentWidth;
                                    }
                                }
                            }
                        } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                            lastBreak = textPos;
                            if (currentWidth > maxLineWidth) {
                                maxLineWidth = currentWidth;
                            }
                        }
                    } else {
                        lastBreak = textPos;
                        if (currentWidth > maxLineWidth) {
                            maxLineWidth = currentWidth;
                        }
                    }
                    ++textPos;
                }
            }
        }

        if (!bold && textPos < textLength) {
            currentChar = text.charAt(textPos);
            if (currentChar == ' ' || currentChar == '\t') {
                while(currentChar == ' ' || currentChar == '\t') {
                    if (textPos >= textLength) {
                        break;
                    }
                    currentChar = text.charAt(textPos);
                    ++textPos;
                }
            } else if (lastBreak > -1) {
                textPos = lastBreak + 1;
            }
        }

        if (currentWidth < maxWidth && currentWidth > maxLineWidth) {
            maxLineWidth = currentWidth;
        }

        return textPos - startPos;
    }

    public static final void drawLines(Graphics g, int x, int y, String text, int textPos, short[] lineWidths, int breakTag, int lineStart, int lineCount, int font1, int font2, int alignment, boolean underline) {
        int currentTextPos = textPos;
        int lastBreak = -1;

        for(int line = 0; line < lineCount; ++line) {
            int lineWidth = lineWidths[lineStart + line];
            updateTextStyle(text, currentTextPos + lineWidth - 2);

            lastBreak = nextBreak(lastBreak, text, currentTextPos, font1, font2);
            drawText(g, lastBreak, text, currentTextPos, lineWidth, breakTag, x, y, alignment, underline, getRectY(getClipRect()));
            y = y + getFontBaseline(lastBreak) + 0;
            currentTextPos += lineWidth;
        }

    }

    // Picks headerFont for a line that starts with the {h} tag, bodyFont otherwise.
    public static final int nextBreak(int current, String text, int pos, int headerFont, int bodyFont) {
        int length = text.length();
        int nextChar;
        if (current < 0) {
            if (length - pos <= 2) {
                return bodyFont;
            }

            char prevChar = text.charAt(pos + 1);
            nextChar = text.charAt(pos + 2);

            for(int i = pos; i >= 0; --i) {
                char ch = text.charAt(i);
                if (ch == 123 && prevChar == 'h' && nextChar == 125 && (i == 0 || text.charAt(i - 1) == 124)) {
                    return headerFont;
                }
                if (ch == 124) {
                    return bodyFont;
                }
                nextChar = prevChar;
                prevChar = ch;
            }

            return bodyFont;
        } else if (pos > 0 && text.charAt(pos - 1) != 124) {
            return current;
        } else {
            return length - pos > 2 && text.charAt(pos) == 123 && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == 125 ? headerFont : bodyFont;
        }
    }

    public static final int findBrace(String text, char tag, int pos, int end) {
        for(int index = text.indexOf(123, pos); index >= pos && index < end - 2; index = text.indexOf(123, index + 3)) {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == 125) {
                return index;
            }
        }

        return -1;
    }

    public static final boolean hasUnderscore(String text) {
        return text.indexOf(95) >= 0;
    }
}
