import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable
{
    public static AppTHQwale instance;
    private static Thread[] workers;
    public static int backdropTick;
    private static Image[] glyphImages;
    public static byte phase2;
    public static byte[] rawData;
    public static int progress;
    private static byte[] animData;
    public static int dataOffset;
    public static char[] charArray;
    public static int screenWidth;
    public static int screenHeight;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int viewOffset;
    public static int scoreCode;
    public static int frameCounter;
    public static boolean pauseFlag;
    public static int lives;
    public static int cursorIndex;
    public static int activeCount;
    public static Graphics graphics;
    public static boolean messageVisible;
    public static boolean gameWon;
    public static int level;
    public static StringBuffer textBuffer;
    public static boolean buttonVisible;
    public static boolean pausedFlag;
    public static int scrollOffset2;
    public static int menuIndex;
    public static int cameraX;
    public static int cameraY;
    public static int minCameraX;
    public static int minCameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static boolean attackActive;
    public static int colorHighlight;
    public static boolean levelNumberDirty;
    public static int animFrame;
    public static int animFlags;
    public static int frameRate = 60;
    public static boolean cheatsEnabledFlag;
    public static boolean isReady;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static int[] counters;
    public static int memoryHint;
    public static int[] levelScores;
    public static int[] rowCounts2;
    public static int colorA;
    public static int colorAccent;
    public static int colorB;
    public static int colorC;
    private static long lastTickTime;
    public static int menuSelection;
    public static int cursorState;
    public static int lastSelection;
    private static String extraText;
    private static int lastScoreCode;
    private static int listScroll;
    private static int[] channelLevels = new int[]{0, 1, 0};
    private static boolean fontsLoaded;
    private static final int[] cellBuffer = new int[16];
    private static int[] cellValues = new int[12*6];
    public static int[] cellWidths;
    private static int lastKeyCode;
    private static String statusText;
    private static int[] deltaY = new int[]{0, 1, 0};
    public static final String[] strings = new String[148];
    private static final int[] lengthCache = new int[148];
    private static String[][] history;
    private static int[] deltaZ = new int[]{-1, -1, -1};
    private static int pendingFlags;
    private static boolean hasLayout;

    public static String getStatusMessage()
    {
        messageVisible = true;
        if (bonusA != -1)
        {
            String s = getString(34);
            textBuffer.setLength(0);
            textBuffer.append(s);
            replaceArg(textBuffer, 0, getString(12 + bonusA));
            statusText = getString(28);
            return textBuffer.toString();
        }

        if (bonusB != -1)
        {
            String s1;

            if (bonusB == 17)
            {
                s1 = getString(33);
            }
            else
            {
                s1 = getString(32);
            }

            statusText = getString(27);
            return s1;
        }

        if (bonusC != -1)
        {
            textBuffer.setLength(0);
            String s2 = getString(35);
            textBuffer.append(s2);
            replaceArg(textBuffer, 0, getString(17 + bonusC));
            replaceArg(textBuffer, 1, getString(22 + bonusC));
            statusText = getString(29);
            return textBuffer.toString();
        }
        return "";
    }

    public static String getCurrentMessage()
    {
        return statusText;
    }

    public static String getLabel()
    {
        return getString(113);
    }

    public static String getErrorMessage()
    {
        pauseFlag = false;
        messageVisible = true;

        switch (phase2)
        {
            case 1:
                return getString(30);

            case 2:
            {
                textBuffer.setLength(0);
                textBuffer.append(getString(31));
                int i = getCurrentValue2();
                replaceArg(textBuffer, 0, getString(12 + i));
                return textBuffer.toString();
            }

            case 8:
                messageVisible = false;
                return getString(112);

            case 9:
                messageVisible = false;
                return getString(113);
        }
        return "";
    }

    public static final String getScoreText()
    {
        if (scoreCode != lastScoreCode)
        {
            setTextBuffer("{h}");
            textBuffer.append(getString(138 + scoreCode));
            statusText = textBuffer.toString();
        }

        return statusText;
    }

    public static final String getLevelText()
    {
        if (dataOffset != lastKeyCode)
        {
            setTextBuffer("{h}");
            textBuffer.append(getString(138 + dataOffset));
            extraText = textBuffer.toString();
        }

        return extraText;
    }

    public static String getVersionText()
    {
        String s = ((MIDlet) AppTHQwale.instance).getAppProperty("MIDlet-Version");

        if (s == null)
        {
            s = "Not available";
        }

        StringBuffer stringbuffer;
        replaceArg(stringbuffer = new StringBuffer(getString(108)), 0, s);
        return stringbuffer.toString();
    }

    public static String getMenuLabel()
    {
        return getString(114 + menuSelection);
    }

    public static int getItemFlags(int i)
    {
        int j;

        if ((j = getEntryOrNull(i)) == 31)
        {
            return 0x10000000 | getChannelLevel1();
        }
        else
        {
            return 0;
        }
    }

    public final static void drawScrollList()
    {
        boolean flag = isOverlayScreen();
        updateSelection(flag);

        if (isOverlayScreen())
        {
            applyClipRect(2533545380544577L);
        }
        else
        {
            applyClipRect(2533459481198648L);
        }

        int i = getValue();
        int j = getCapacity();

        if (i < listScroll)
        {
            listScroll = i;
        }

        if (i >= listScroll + 5)
        {
            listScroll = i - 5 + 1;
        }

        if (listScroll + 5 > j)
        {
            listScroll = max(0, j - 5);
        }

        int k = min(5, getCapacity());

        for (int l = 0; l < k; l++)
        {
            drawListItem(l + listScroll, l);
        }

        popFrame();

        if (listScroll > 0)
        {
            drawHintAlt();
        }

        if (listScroll < getCapacity() - 5)
        {
            drawHint();
        }
    }

    private final static void drawListItem(int i, int j)
    {
        int k;

        if (isOverlayScreen())
        {
            k = j * getRectX(5066820170219531L) + 63 - 63;
        }
        else
        {
            k = j * getRectX(5066734270873611L) + 43 - 43;
        }

        boolean flag;

        if (flag = i == getValue())
        {
            if (isOverlayScreen())
            {
                applyClipAt(3096508211986437L, 0, k);
            }
            else
            {
                applyClipAt(3096422312640517L, 0, k);
            }

            drawSprite(graphics, 40, 0, 0);
            popFrame();
        }

        if (isOverlayScreen())
        {
            applyClipAt(5066820170219531L, 0, k);
        }
        else
        {
            applyClipAt(5066734270873611L, 0, k);
        }

        int l = 0;

        if (flag)
        {
            l = 1;
        }

        String s;

        if ((s = getName(i)).equals(getString(97)))
        {
            s = gameLinkName;
        }

        int i1 = getTextWidth(l, s);
        drawText(l, s, 0, screenHeight >> 1, 6);
        int j1;

        // The top nibble of the entry selects which value sprite is drawn after the name
        if (((j1 = getEntry(i)) & 0xf0000000) == 0x20000000)
        {
            int k1 = 43;

            if (flag)
            {
                k1 = 44;
            }

            drawSpriteAt(graphics, k1, i1 + 4, screenHeight - 1, j1 & 0xfff);
        }
        else if ((j1 & 0xf0000000) == 0x10000000)
        {
            int l1 = 41;

            if (flag)
            {
                l1 = 42;
            }

            drawSpriteAt(graphics, l1, i1 + 4, screenHeight - 1, j1 & 1);
        }
        else
        {
            drawText(l, s, 0, screenHeight >> 1, 6);
        }

        popFrame();
    }

    public final static void resetView()
    {
        setPalette(-1);
        drawTileGrid(false);
    }

    public static void showLevelNumber()
    {
        levelNumberDirty = false;
        textBuffer.setLength(0);
        textBuffer.append(getString(9));
        replaceArg(textBuffer, 0, (new StringBuffer()).append("").append(level + 1).toString());
    }

    public static final void drawBackdrop()
    {
        int k = backdropTick;
        int x = k >> 3;
        int i1 = colorAccent;
        int y = colorA;

        if (progress < 16)
        {
            k = progress;

            for (int z = 4; z >= 0; z--)
            {
                drawColorQuad(x, x + (k * 44 >> 4), y);
                x += 44;
                drawColorQuad(x, x + (k * 44 >> 4), i1);
                x += 44;
                drawColorQuad(x, x + (k * 28 >> 4), y);
                x += 28;
                drawColorQuad(x, x + (k * 12 >> 4), i1);
                x += 12;
            }
        }
        else
        {
            fillBackground(i1);

            for (int l = 4; l >= 0; l--)
            {
                drawColorQuad(x, x + 44, y);
                x += 44;
                x += 44;
                drawColorQuad(x, x + 28, y);
                x += 28;
                x += 12;
            }
        }
    }

    public final static void drawTileGrid(boolean random)
    {
        int seed = 143232;
        int color = 0;
        Graphics g = graphics;
        int j = -2;
        fillBackground(colorA);

        if (colorA == 0)
        {
            return;
        }

        for (int row = 0; row < 9; row++)
        {
            int k = -18;

            for (int col = 0; col < 8; col++)
            {
                if (random)
                {
                    seed += 851;

                    switch ((seed >> 6) % 12)
                    {
                        case 0:
                            color = colorA;
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            color = colorB;
                            break;

                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            color = colorC;
                            break;

                        case 10:
                            color = colorAccent;
                            break;

                        case 11:
                            drawSpriteAt(g, 21, k, j, colorHighlight);
                            k += 21;
                            continue;
                    }
                }
                else
                {
                    color = colorB;
                }

                g.setColor(color);
                fillRect(g, k, j, 16, 16);
                k += 21;
            }

            j += 21;
        }
    }

    public final static void drawFooter()
    {
        if (!isDisabled())
        {
            drawSpriteAt(graphics, 22, 76, 100, colorHighlight);
        }
    }

    public final static void drawMessage(String msg, boolean flash, boolean landscape)
    {
        if ("".equals(msg))
        {
            return;
        }

        Graphics g = graphics;

        if (msg == null)
        {
            if (landscape)
            {
                applyClipRect(2251898605273115L);
            }
            else
            {
                applyClipRect(2251812705927195L);
            }

            drawBackMenu();
            drawSprite(g, 0, screenWidth >> 1, screenHeight >> 1);
            popFrame();
            return;
        }

        if (landscape)
        {
            applyClipRect(2251898605273115L);
        }
        else
        {
            applyClipRect(2251812705927195L);
        }

        drawBackMenu();
        int l = flash ? 1 : 0;
        drawWrappedText(g, 0, 0, screenWidth, screenHeight, msg, 1, l, 3);
        popFrame();
    }

    public static final boolean isEnabled()
    {
        return true;
    }

    public static final void drawImageAt(int x, int y)
    {
        drawBitmapRegion(x, y, 17);
    }

    public static final void drawBitmapRegion(int x, int y, int anchor)
    {
        drawText(2, graphics, charArray, 0, charArray.length, x, y, anchor);
    }

    public final static void drawArrows()
    {
        Graphics g = graphics;
        int x = cameraX;
        int y = cameraY;
        int k = getFrameHeight(20);

        if (x > maxCameraX)
        {
            drawSpriteAt(g, 20, k, 80, 1);
        }

        if (x < minCameraX)
        {
            drawSpriteAt(g, 20, 128 - k, 80, 3);
        }

        if (y > maxCameraY)
        {
            drawSpriteAt(g, 20, 64, k, 0);
        }

        if (y < minCameraY)
        {
            drawSpriteAt(g, 20, 64, 160 - k, 2);
        }
    }

    public final static void drawHeader()
    {
        applyClipRect(9851654253445129L);
        popFrame();
        drawBitmapRegion(64, 7, 17);
    }

    public final static void drawButtonBar()
    {
        if (currentState() == 69)
        {
            return;
        }

        if (isEnabled())
        {
            applyClipRect(8388624L);
            drawHeader();
            buttonVisible = false;
            popFrame();
        }
    }

    public final static void updateSelection(boolean left)
    {
        if (left)
        {
            applyClipRect(2252040339193935L);
        }
        else
        {
            applyClipRect(2251954439848008L);
        }

        drawCurrentMenu();
        popFrame();
    }

    public final static void drawLabel(String text, boolean flash)
    {
        Graphics g = graphics;
        updateSelection(flash);

        if (flash)
        {
            applyClipRect(5066820169760833L);
        }
        else
        {
            applyClipRect(5066734270414904L);
        }

        drawWrappedText(g, 0, 0, screenWidth, screenHeight, text, 1, 0, 3);
        popFrame();
    }

    public final static void drawFrame()
    {
        drawStatus(false);
    }

    public final static void drawStatus(boolean pause)
    {
        drawHud(pause);
    }

    public final static void showText(long clip, int state, String text, int option)
    {
        if (state == -128)
        {
            return;
        }

        applyClipRect(clip);
        drawAlignedText(0, text, option | 2);
        popFrame();
    }

    public final static boolean isSelectKey()
    {
        switch (currentState())
        {
            case 65:
            case 68:
                return true;
        }

        return false;
    }

    public final static void drawIcon(long clip, int pos)
    {
        int iconIndex;

        switch (pos)
        {
            case 4:
                iconIndex = 0;
                break;

            case 5:
                iconIndex = 1;
                break;

            case 17:
                iconIndex = 3;
                break;

            case 20:
                iconIndex = 2;
                break;

            default:
                return;
        }

        applyClipRect(clip);
        drawSpriteAt(graphics, 19, 0, 0, iconIndex);
        popFrame();
    }

    public final static void drawIcons()
    {
        drawIcon(1126522678018060L, getPrimaryCommand());
        drawIcon(30962870209347596L, getSecondaryCommand());
    }

    public final static void drawHud(boolean full)
    {
        if (isSelectKey())
        {
            drawIcons();
            return;
        }

        if (full)
        {
            applyClipRect(639958515723L);
            Graphics g = graphics;
            fillBackground(15397082);
            g.setColor(21910);
            drawHLine(g, 0, 0, screenWidth);
            popFrame();
        }

        showText(1126539860705291L, getPrimaryCommand(), getPrimaryCommandText(), 4);
        showText(19422413346832395L, getSecondaryCommand(), getSecondaryCommandText(), 8);
    }

    public final static void drawProgressBar(int x, int y, int size)
    {
        Graphics g = graphics;
        int k = counters[0];
        int l = counters[1];
        int i1;

        if (k == 0)
        {
            i1 = 16;
        }
        else
        {
            i1 = (l << 4) / k;
        }

        int j1 = 0;
        int squareSide = size + size / 3;
        int j2 = x;
        int k2 = y;
        int cell = 0;

        while (cell < 16)
        {
            if (i1 <= cell)
            {
                g.setColor(21961);
            }
            else
            {
                g.setColor(11395310);
            }

            fillRect(g, j2, k2, size, size);

            if (i1 == cell)
            {
                g.setColor(11395310);
                int rem;
                int i3 = ((rem = (l << 4) % k) << 2) / k;
                int half = size >> 1;

                switch (i3)
                {
                    case 1:
                        fillRect(g, j2, k2, half, half);
                        break;

                    case 2:
                        fillRect(g, j2, k2, size, half);
                        break;

                    case 3:
                        fillRect(g, j2, k2 + half, half, half);
                        fillRect(g, j2, k2, size, half);
                        break;
                }
            }

            cell++;
            if (++j1 == 4)
            {
                j1 = 0;
                j2 = x;
                k2 += squareSide;
                continue;
            }

            j2 += squareSide;
        }

    }

    public final static void drawTitleScreen(String title)
    {
        drawProgressBar(54, 81, 4);
    }

    public final static void drawMenuScreen(String title)
    {
        drawProgressBar(24, 40, 16);
    }

    public final static void showMessageScreen(String text, boolean clip)
    {
        if (canUpdate() || lastSelection != getValue())
        {
            pollMode();
            lastSelection = getValue();
            showPrompt(text);
        }

        drawScrollList();
        drawFooter();
    }

    public final static void showInfoScreen(String text)
    {
        setPalette(4);

        if (canUpdate() || lastSelection != getValue())
        {
            lastSelection = getValue();
            showDialog(text);
        }

        drawScrollList();
    }

    public final static void showDialog(String text)
    {
        setPalette(4);

        if (pausedFlag)
        {
            drawGame();
        }
        else
        {
            drawGame();
            drawButtonBar();
        }

        updateSelection(isOverlayScreen());

        if (text != null)
        {
            drawMessage(text, true, isOverlayScreen());
        }

        drawStatus(true);
    }

    public final static void showPrompt(String text)
    {
        drawTileGrid(true);
        drawMessage(text, true, isOverlayScreen());
        drawFrame();

        if (cheatsEnabledFlag)
        {
            applyClipRect(8388619L);
            drawText(1, getString(144), 8, 0, 20);
            popFrame();
        }
    }

    public final static void showTempMessage(String text, boolean flag)
    {
        if (isPaused())
        {
            showPrompt(text);
            updateSelection(isOverlayScreen());
            drawFooter();
        }
    }

    public final static void showNotice(String text)
    {
        if (isPaused())
        {
            showDialog(text);
            updateSelection(isOverlayScreen());
        }
    }

    public final static void showStatus(String text, boolean clear)
    {
        showResult(text, clear);
    }

    public final static void showResult(String text, boolean clear)
    {
        if (canUpdate())
        {
            pollMode();
            showPrompt(text);
            updateSelection(isOverlayScreen());
            drawHud();
            drawFooter();
        }
    }

    public final static void showPopup(String text)
    {
        setPalette(4);

        if (canUpdate())
        {
            showDialog(text);
            drawHud();
        }
    }

    public final static void showOption(int index, String text, boolean clear, String label)
    {
        if (canUpdate())
        {
            pollMode();
            showPrompt(text);
        }

        if (label != null)
        {
            drawLabel(label, isOverlayScreen());
        }

        if (index != -1)
        {
            drawFooter();
        }
    }

    public final static void showCaption(String text)
    {
        if (canUpdate())
        {
            setPalette(4);
            showDialog(null);
        }

        drawLabel(text, isOverlayScreen());
    }

    public final static void redrawAll()
    {
        drawBackdrop();
        drawScene2();
        drawFrame();
    }

    public final static void showGameOver(String text)
    {
        if (canUpdate())
        {
            setPalette(0);
            drawTileGrid(false);
        }

        drawMenuScreen(text);
        applyClipAt(6192960594247696L, 0, 0);
        drawCurrentMenu();
        popFrame();
        applyClipAt(7600344067211275L, 0, 0);
        drawAlignedText(0, text, 17);
        popFrame();
    }

    public final static void showWinScreen(String text)
    {
        setPalette(4);
        hideOverlay();
        applyClipRect(6755648554401868L);
        drawCurrentMenu();
        popFrame();
        drawTitleScreen(text);
        applyClipRect(8163238185664523L);
        drawAlignedText(0, text, 17);
        popFrame();
    }

    public final static void showFailScreen(String text)
    {
        drawBackdrop();
        applyClipRect(6755648554401868L);
        drawCurrentMenu();
        popFrame();
        drawTitleScreen(text);
        applyClipRect(8163238185664523L);
        drawAlignedText(0, text, 17);
        popFrame();
    }

    public final static void showReady(String text)
    {
        if (isPaused())
        {
            drawTileGrid(false);
            showPrompt(text);
            updateSelection(isOverlayScreen());
        }
    }

    public final static void clearPanel()
    {
        if (isPaused())
        {
            hideOverlay();
        }
    }

    public final static void showIntro()
    {
        drawGame();
        drawStatus(false);
        drawArrows();
    }

    public final static void hideOverlay()
    {
        drawGame();
        drawButtonBar();
        drawStatus(false);
    }

    public final static void loadGameLink()
    {
        String s;

        if ((s = ((MIDlet) AppTHQwale.instance).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(s))
        {
            gameLinkEnabled = true;
            String s1 = getLanguageCode();
            gameLinkUrl = ((MIDlet) AppTHQwale.instance).getAppProperty("GameUrl-" + s1);

            if ((s1 = ((MIDlet) AppTHQwale.instance).getAppProperty("GameLinkName-" + s1)) != null)
            {
                gameLinkName = replaceUnicodeEscapes(s1);
            }
        }
        else
        {
            gameLinkEnabled = false;
        }
    }

    public static final int getZeroFlags()
    {
        return 0;
    }

    public final void openGameUrl()
    {
        try
        {
            hasLayout = ((MIDlet) this).platformRequest(gameLinkUrl);
        }
        catch (Exception e)
        {
        }
    }

    public static void startGame2()
    {
        clearAllCommands();
        setLocked(true);
    }

    public static void stopGame3()
    {
        setLocked(false);
        startIdle();
    }

    public static String getGameLinkLabel()
    {
        setTextBuffer((String) null);

        if (hasLayout)
        {
            textBuffer.append(getString(143));
        }
        else
        {
            textBuffer.append(getString(142));
        }

        replaceArg(textBuffer, 0, gameLinkUrl);
        return textBuffer.toString();
    }

    public final void handleEvent(int bit)
    {
        switch (bit)
        {
            case 0x00000001:
                saveRecord("walegd");
                break;

            case 0x00000002:
                loadRecord("walegd");
                break;

            case 0x00000004:
                saveRecord("walegd");
                break;

            case 0x00000008:
                initPuzzle();
                break;

            case 0x00000010:
                resetLevelState();
                saveRecord("walegd");
                break;

            case 0x00000020:
                switchLanguage(menuIndex);
                loadGameLink();
                break;

            case 0x01000000:
                break;

            case 0x02000000:
                break;

            default:
                break;
        }

        return;
    }

    public final boolean processEvents()
    {
        int i;

        for (int j = 0; j < 32; j++)
        {
            if (consumeFlag(i = 1 << j))
            {
                handleEvent(i);
                break;
            }
        }

        if (pendingFlags == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static int countPendingFlags(int i)
    {
        int j = 0;

        if ((i = memoryHint & 0xFFFFFF) != 0)
        {
            pendingFlags |= i;
            j += numPassedFlags(i);
        }

        int k;

        if ((k = getZeroFlags()) != 0)
        {
            pendingFlags |= k;
            j += numPassedFlags(k);
        }

        return j;
    }

    public static void resetState()
    {
        startDelay();
        isReady = false;
    }

    private static boolean collectMemory(int flags, int hint)
    {
        memoryHint = hint;

        if (updateResources(flags))
        {
            memoryHint = 0;
            System.gc();

            if (isReady)
            {
                setPending(63);
            }
            else
            {
                setPending(69);
            }

            return true;
        }

        return false;
    }

    public static void freeMemoryNormal()
    {
        collectMemory(getLastHash(), 5);
    }

    public static void freeMemoryAggressive()
    {
        collectMemory(3, 0);
    }

    public static void freeMemoryMid()
    {
        collectMemory(5, 0);
    }

    public static void freeMemoryByMode()
    {
        int hint = 8;
        if (gameWon)
        {
            hint = 13;
        }

        int flags = 9;

        switch (animFrame)
        {
            case 0:
                flags = 73;
                break;

            case 1:
                flags = 137;
                break;

            case 2:
                flags = 265;
                break;
        }

        collectMemory(flags, hint);
    }

    public static void freeMemoryLight()
    {
        collectMemory(getLastHash(), 1);
    }

    public static void freeMemoryAndRestart()
    {
        if (collectMemory(getLastHash(), 16))
        {
            startIdle();
        }
    }

    public static void freeMemoryQuick()
    {
        collectMemory(1, 2);
    }

    public static void freeMemoryTriple()
    {
        collectMemory(3, 0);
    }

    public static void freeMemoryIfNeeded()
    {
        if (collectMemory(16, 0))
        {
            System.gc();
        }
    }

    public static void freeMemoryFull()
    {
        collectMemory(getLastHash(), 32);
    }

    public static void freeMemoryBasic()
    {
        collectMemory(getLastHash(), 0);
    }

    public static boolean consumeFlag(int mask)
    {
        boolean flag;

        if (flag = (pendingFlags & mask) != 0)
        {
            pendingFlags &= ~mask;
            counters[1]++;
        }

        return flag;
    }
}
