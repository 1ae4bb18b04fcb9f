/*
 * Splits one string into lines that fit a box, whose width and height are unpacked from a handle,
 * and draws the visible window through AppTHQwale. Most layout state is static, so all instances
 * share one text, one scroll position and one cache of per-line character counts. init sets the
 * box and fonts, and setText stores the text, clears the cache and lays out from the top. update
 * moves on a page, and handleInput scrolls by a line or a page depending on reverse. Each layout
 * pass records in enabled whether text remains below the window.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    // Configuration
    private int mode;
    private int maxWidth;
    private int maxHeight;
    private int bodyFont;
    private int headerFont;
    private int level;

    // State
    public long handle;
    public boolean topAlign = false;
    public boolean reverse = false;

    // Layout data
    private static String text;
    private static int textLength;
    public static int lineStart;
    public static int lineCount;
    private static int lineOffset;
    /**
     * Characters taken by each line, indexed from the first line of the text, with -1 meaning not
     * measured yet; 195 caps the number of lines.
     */
    private static short[] lineLengths = new short[195];

    // Scroll state
    private static int lastScrollTime;
    private static int scrollPos;
    private static int scrollOffset;
    private static int scanIndex;
    private static int pixelSum;
    private static boolean enabled;
    private static boolean softHyphens;

    public TextLayout(int mode) {
        this.mode = mode;
    }

    private static boolean isDisabled() {
        return false;
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    private void paintAt(Graphics g, int x, int y) {
        AppTHQwale.applyClipAt(handle, x, y);
        int flags;
        if (topAlign) {
            flags = 17;
        } else {
            flags = 20;
        }
        int baselineY = scrollPos + scrollOffset;
        AppTHQwale.drawLines(g, 0, baselineY + 1, text, lineOffset,
                       lineLengths, -1, lineStart, lineCount,
                       headerFont, bodyFont, flags, softHyphens);
        AppTHQwale.popFrame();
    }

    public final void update() {
        if (!isActive()) {
            // Inactive: just advance scan index
            for (int idx = scanIndex;
                 idx < lineStart + lineCount - 1; idx++) {
                pixelSum += lineLengths[idx];
            }
            scanIndex = lineStart + lineCount - 1;
        } else {
            // Active: advance to the next page
            if (scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                lineStart += lineCount;
            }
            layoutLines();
        }
        lastScrollTime = AppTHQwale.currentTime();
        AppTHQwale.markDirty(true);
    }

    private static boolean isActive() {
        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean hasMore() {
        // True whenever the window is not at the very top; resetScroll puts scrollPos at -1.
        if (lineStart > 0 || scrollPos < -1) {
            return true;
        }
        return false;
    }

    public final int getLevel() {
        // With the current helpers this returns level while enabled, that is while text remains,
        // and -128 once the text is exhausted.
        if ((isEnabled() || !isActive()) && !isDisabled()) {
            return level;
        }
        return -128;
    }

    public final void init(long h, int bodyFont, int headerFont, int level) {
        handle = h;
        // The box size comes from the handle, and the layout is reset without measuring anything;
        // setText does the first layout.
        maxWidth = AppTHQwale.secondWord(h);
        maxHeight = AppTHQwale.lowWord(h);

        this.bodyFont = bodyFont;
        this.headerFont = headerFont;

        lineStart = 0;
        lineOffset = 0;
        enabled = true;
        this.level = level;

        clearWidths();
    }

    public final void setText(String t) {
        text = t;
        textLength = t.length();
        // The result is handed on to drawLines on every paint.
        softHyphens = AppTHQwale.hasUnderscore(t);
        clearWidths();
        enabled = true;
        resetScroll();
        layoutLines();
    }

    public static void clearText() {
        text = null;
    }

    public final void handleInput() {
        moveCursor();
    }

    // ---- Layout ----

    private void layoutLines() {
        // After resetScroll, scrollPos is -1, so the first line starts at y = 0.
        int y = scrollPos + 1;
        lineCount = 0;
        // The character offset of the first visible line is rebuilt from the cached counts of the
        // lines above it.
        computeOffset();

        int offset = lineOffset;
        int prevFont = -1;

        // Stops at the end of the text, at the bottom of the box, or when the cache of 195 lines
        // is full.
        while (offset < textLength && y < maxHeight
               && lineStart + lineCount < 195) {
            int lineFont = AppTHQwale.pickLineFont(prevFont,
                text, offset, headerFont, bodyFont);
            prevFont = lineFont;

            // Each line index is measured once; later passes reuse the cached count until
            // clearWidths runs.
            if (lineLengths[lineStart + lineCount] < 0) {
                lineLengths[lineStart + lineCount] =
                        (short) AppTHQwale.measureLine(lineFont, maxWidth,
                        text, offset);
            }

            y += 0 + AppTHQwale.getLineHeight(lineFont);

            int prevWidth = 0;
            // With maxHeight 100 and a line ending at y 100, the line fits unless mode is 1. If it
            // does not fit, y has already passed the limit, so the loop ends on its next test.
            if (mode == 1 ? y < maxHeight : y <= maxHeight) {
                // The line fits: advance past it (mode 1 keeps the line count unchanged)
                prevWidth = lineLengths[lineStart + lineCount];
                offset += prevWidth;
                if (mode != 1) {
                    lineCount++;
                }
            }

            // In paging mode, stop after a line that contains a 'p' marker
            int braceStart = offset - prevWidth;
            int braceCheck = AppTHQwale.findBrace(text,
                    'p', braceStart, offset);
            if (braceCheck >= braceStart && braceCheck < offset &&
                    reverse) {
                break;
            }
        }

        // Check if more text remains
        if (offset >= textLength ||
                lineStart + lineCount >= 195) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    /**
     * With cached counts 12, 9 and 15 and lineStart 2, lineOffset becomes 21. Every count below
     * lineStart must already be measured.
     */
    private static void computeOffset() {
        lineOffset = 0;
        final int start = lineStart;
        for (int i = 0; i < start; i++) {
            lineOffset += lineLengths[i];
        }
    }

    // ---- Navigation ----

    private void moveCursor() {
        int pressTime;
        int direction;

        // A negative value means no press is due yet; the 800 is passed with lastScrollTime so
        // that held keys repeat at a steady rate.
        pressTime = AppTHQwale.getRepeatPressTime(lastScrollTime, 800);
        if (pressTime < 0) {
            return;
        }

        direction = AppTHQwale.getPressedDirection();
        int oldStart = lineStart;

        // Direction 1 moves toward the start of the text and direction 4 toward the end. In
        // reverse mode each step is a whole page.
        if (direction == 1) {
            if (reverse) {
                moveBackLines();
            } else {
                lineStart--;
            }
        } else if (direction == 4) {
            if (reverse) {
                lineStart += lineCount;
            } else {
                lineStart++;
            }
        }

        // Moving forward is undone when the last layout found no text below the window.
        if (lineStart < 0) {
            lineStart = 0;
        } else if (lineStart > oldStart) {
            if (!isEnabled()) {
                lineStart = oldStart;
            }
        }

        // The text is laid out again only when the first line actually changed, and the press time
        // becomes the new reference for repeats.
        if (lineStart != oldStart) {
            layoutLines();
            AppTHQwale.markDirty(true);
            lastScrollTime = pressTime;
        }
    }

    /**
     * Moves lineStart back by up to one box of lines, counting from the height of the current
     * first line, so the previous page ends where the current one begins.
     */
    private void moveBackLines() {
        int braceSkip = 0;
        int height = 0;
        int offset = lineOffset;

        int lineFont = AppTHQwale.pickLineFont(-1,
            text, offset, headerFont, bodyFont);
        height += AppTHQwale.getLineHeight(lineFont);
        height += 0;

        while (height <= maxHeight && lineStart > 0) {
            int prevWidth = lineLengths[lineStart - 1];
            int braceStart = offset - prevWidth;
            int braceCheck = AppTHQwale.findBrace(text,
                    'p', braceStart, offset);

            // The first 'p' marker line met is crossed, and the walk stops before a second, so a
            // page never spans two markers.
            if (braceCheck >= braceStart && braceCheck < offset) {
                if (braceSkip != 0) {
                    break;
                }
                braceSkip = 1;
            }

            lineStart--;
            offset = braceStart;

            lineFont = AppTHQwale.pickLineFont(-1,
                text, offset, headerFont, bodyFont);
            height += AppTHQwale.getLineHeight(lineFont);
            height += 0;
        }
    }

    // ---- Helpers ----

    private static void setEnabled(boolean e) {
        if (e != enabled) {
            enabled = e;
            AppTHQwale.markDirty(true);
        }
    }

    private static void clearWidths() {
        // Marks all 195 cached counts as unmeasured.
        for (int i = 0; i < 195; i++) {
            lineLengths[i] = -1;
        }
    }

    public static void resetScroll() {
        lineStart = 0;
        lineOffset = 0;
        scrollPos = -1;
        scrollOffset = 0;
        scanIndex = 0;
        pixelSum = 0;
        // Restarts the repeat timing so that a key already held does not scroll at once.
        lastScrollTime = AppTHQwale.currentTime();
    }
}
