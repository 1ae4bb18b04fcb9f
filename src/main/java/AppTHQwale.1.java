import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable
{    
    public static int activeCount;
    public static final Object[] sfxData = new Object[21];
    public static final SoundEntry[] sfxTable = new SoundEntry[21];
    public static final Channel[] channels = new Channel[21];

    private static int[] cellValues = new int[72];
    private static int stackPointer;

    private static int queueSize;
    private static final int[] cellBuffer = new int[16];
    private static boolean[] channelEnabled = { false, true, false };
    private static int[] channelLevels = { 0, 1, 0 };
    private static int[] deltaY = { 0, 1, 0 };
    private static boolean[] channelDirty = new boolean[3];
    private static int[] deltaZ = { -1, -1, -1 };
    private static int ticksStart;

    private static int chkExceedH = 1;
    private static int chkBlend = 2;
    private static int chkWrongMatch = 3;
    public static AppTHQwale instance;
    public static Display display;
    public static final Object lock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    public static int scrollOffset2;
    public static int cursorIndex;
    public static int tickCount;
    public static byte[] rawData;
    public static MusicPlayer canvas;
    public static Graphics graphics;
    public static int frameRate = 60;
    public static final int TEST_TICK_MAX = 2500;
    private static Thread[] workers;

    private static boolean fonts_inited;
    private static boolean fontsLoaded;
    public static final String[] strings = new String[148];
    private static final int[] lengthCache = new int[148];
    private static String checkResult;
    private static int historyCounter = 0;
    private static String[][] history;
    public static final int[] sinTable = new int[129];
    public static int[] counters;
    public static final byte[] dataBlob;
    public static DataInputStream dis;
    public static int cmdBufferEnd;
    public static int streamFilePos;
    public static int streamReadPosition;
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
    private static boolean imagesReady;
    private static byte[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean blockLoaded;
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
    private static int transparentColor;
    public static int languageCount;
    private static String languageCode;
    public static int languageIndex;
    public static String editText;
    private static int caretPosition;
    private static int caretTimer;
    private static int lastKey;
    private static int keyRepeat;
    private static final TextLayout[] frameSlots;
    private static short[] charWidths;
    private static char alignMode;
    private static int charIndex;
    public static int[] lineBreaks;
    private static int lineCount;
    private static int scrollLine;
    private static int visibleLines;
    public static int textX;
    public static int textY;
    public static int textWidth;
    private static Image[] backgroundImages;
    private static int loadStep;
    private static int loadTotal;
    public static int loadProgress;
    public static volatile int threadState;
    private static boolean running;
    private static byte[][] levelCells;
    private static int[] tileCounts;
    private static final Stopwatch timer;
    private static int currentBank;
    private static int pendingKey;
    private static int[] tileSlots;
    private static int[] pendingTiles;
    private static int pendingSize;
    private static int timerStart;
    private static int timerEnd;
    private static int bestIndex;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean previousRender;
    private static TextLayout activeBank;
    private static int slotCapacity;
    private static int slotValue;
    private static boolean flagSaved;
    private static boolean flagLoaded;
    private static boolean rendered;
    private static boolean busy;
    private static int lastTileValue;
    private static int[] countMap;
    public static int animFlags;
    public static int levelIndex;
    public static int stageIndex;
    public static int mapWidth;
    public static int gridHeight;
    public static int[] cells;
    public static int[] levelScores;
    public static int[] heights;
    public static int[] cellFlags;
    public static int[] rowCounts;
    public static int particleHead;
    private static Random random;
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
    public static int bonus;
    public static int combo;
    public static int lives;
    public static int timeLeft;
    public static boolean gameOver;
    private static int pauseCounter;
    public static int menuIndex;
    public static byte menuState;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuTimer;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static char[] charArray;
    public static int gameState;
    public static int stateTimer;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean demoMode;
    public static boolean cheatEnabled;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static Character player;
    public static Enemy[] enemies;
    public static Bullet[] bullets;
    public static Effect[] animations;
    public static int entityCount;
    public static int itemCount;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static boolean levelStarted;
    public static int phase;
    public static Stopwatch hud;
    public static int particleCount;
    public static int particleX;
    public static int particleY;
    public static int particleTimer;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static int effectType;
    public static boolean effectActive;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int barValue;
    public static int barMax;
    public static int scoreDisplay;
    public static int scoreTarget;
    public static int scoreStep;
    public static boolean hudVisible;
    public static boolean flashOn;
    public static boolean shakeOn;
    public static boolean fadeOn;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int flashTimer;
    public static int flashColor;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static int popupId;
    private static int textId;
    private static String textCache;
    private static int titleId;
    private static String titleCache;
    private static int textScroll;
    public static boolean dialogOpen;
    public static int dialogIndex;
    public static int dialogPage;
    public static int dialogTimer;
    public static String dialogText;
    public static String dialogTitle;
    public static boolean confirmPending;
    private static boolean confirmResult;
    private static int confirmTimer;
    public static int confirmIndex;
    public static boolean exitPending;

    static
    {
        // fills the lookup table by stepping a fixed-point rotation (values scaled by 2^24)
        long sine = 0L;
        long cosine = 16777216L;
        long damping = 1263L;
        long step = 205882L;
        for (int idx = 0; idx < 128; idx++)
        {
            long prevCosine = cosine;
            cosine -= (damping * cosine >> 24) + (step * sine >> 24);
            sine += (step * prevCosine >> 24) - (damping * sine >> 24);
            sinTable[idx + 1] = (int) (sine >> 8);
        }
        counters = new int[2];
        dataBlob = new byte[8010];
        loadStarted = false;
        frameData = new byte[124][];
        fontInfo = new byte[3][];
        fonts = new Font[3];
        currentFont = -1;
        digitBuffer = -1;
        char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
        int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
        imageBuffer = new byte[8208];
        transparentColor = 16711935;
        frameSlots = new TextLayout[3];
        charWidths = new short[20];
        workers = new Thread[4];
        threadState = 0;
        levelCells = new byte[81][8];
        tileCounts = new int[81];
        timer = new Stopwatch(null);
        currentBank = 0;
        pendingKey = -1;
        tileSlots = new int[6];
        pendingTiles = new int[16];
        timerEnd = Integer.MAX_VALUE;
        busy = false;
        lastTileValue = -128;
        countMap = new int[81];
        cells = new int[1050];
        textBuffer = new StringBuffer(1000);
        colorData = new byte[6];
        animData = new byte[6];
        ruleCells = new int[6];
        flags = new boolean[6];
        ruleLocked = new boolean[6];
        rowCounts2 = new int[6];
        mapData = new byte[6];
        visited = new boolean[3];
        lightOn = new boolean[3];
        enemies = new Enemy[7];
        bullets = new Bullet[1];
        hud = new Stopwatch(getTimer());
        shakeOn = false;
        fadeOn = false;
        popupId = -1;
        textId = -1;
        titleId = -1;
        dialogOpen = false;
        dialogIndex = 0;
        dialogPage = 0;
    }

    public AppTHQwale()
    {
        animFlags = 7;
    }

    private static final void clearCommands()
    {
        for (int i1 = 0; i1 < AppTHQwale.sfxTable.length; i1++)
        {
            if (AppTHQwale.channels[i1] != null && AppTHQwale.channels[i1].isPlaying())
            {
                AppTHQwale.channels[i1].stop();
            }
        }
        AppTHQwale.activeCount = 0;
        deltaZ[1] = -1;
    }

    public static final void queueClear()
    {
        enqueueCommand(7, 63, 0, 0);
    }

    private static boolean matchesKind(int kind, int slot)
    {
        if (AppTHQwale.sfxTable[slot] == null)
        {
            return false;
        }
        if ((kind == 1 && isTypeOne(slot)) || (kind == 2 && isTypeTwo(slot)) || (kind == 0 && isTypeZero(slot)))
        {
            return true;
        }
        return false;
    }

    private static final boolean isEnabled(int i1)
    {
        return channelEnabled[i1];
    }

    private static final void enqueueCommand(int i1, int i2, int i3, int i4)
    {
        int i5 = encodeCommand(i1, i2, i3, i4);
        pushCommand(i5);
    }

    private static final void pushCommand(int i1)
    {
        if (queueSize < 16)
        {
            cellBuffer[queueSize++] = i1;
        }
    }

    private static final int encodeCommand(int i1, int i2, int i3, int i4)
    {
        int i5 = 0;

        i5 = i1 << 28 | i2 << 22 | i3 << 15 | i4 << 0;

        return i5;
    }

    public static void handleCommand(String string)
    {
        if (string.equals("walela"))
        {
            resetLanguageIndex();
        }
        else if (string.equals("walegd"))
        {
            resetLevelState();
        }
    }

    public static int readByKey(String key, byte[] data, int offset)
    {
        int size = 0;
        if (key.equals("walela"))
        {
            size = readLanguageIndex(data, offset);
        }
        else if (key.equals("walegd"))
        {
            size = readHeader(data, offset);
        }
        return size;
    }
    
    public static int writeByKey(String key, byte[] data, int offset)
    {
        int size = 0;
        if (key.equals("walela"))
        {
            size = writeLanguageIndex(data, offset);
        }
        else if (key.equals("walegd"))
        {
            size = computeHash(data, offset);
        }
        return size;
    }

    private static final void removeCommands(int count, int type, int target)
    {
        for (int idx = 0; idx < count; idx++)
        {
            if (type != -1 && ((cellBuffer[idx] & 0xF << 28) >> 28) != type)
            {
                continue;
            }
            if (target != -1 && ((cellBuffer[idx] & 0x3F << 22) >> 22) != target)
            {
                continue;
            }
            cellBuffer[idx] = 0;
        }
    }

    private static final void cancelQueuedCommands()
    {
        for (int i1 = queueSize - 1; i1 >= 0; i1--)
        {
            int i2 = (cellBuffer[i1] & 0x3F << 22) >> 22;
            if (i2 == 63)
            {
                i2 = -1;
            }

            switch (((cellBuffer[i1] & 15 << 28) >> 28))
            {
                case 5:
                    removeCommands(i1, 2, -1);
                    removeCommands(i1, 5, i2);
                    break;
                case 7:
                    removeCommands(i1, -1, -1);
                    break;
                case 2:
                    removeCommands(i1, 2, i2);
                    break;
                default:
                    break;
            }

        }
    }

    private static final void flushCommands()
    {
        int count = queueSize;

        for (int idx = 0; idx < count; idx++)
        {
            switch (((cellBuffer[idx] & 0xF << 28) >> 28))
            {
                case 5:
                    sendCommand(cellBuffer[idx]);
                    cellBuffer[idx] = 0;
                    break;
                case 2:
                    if (tryCommand(cellBuffer[idx]))
                    {
                        cellBuffer[idx] = 0;
                    }
                    break;
                case 7:
                    clearCommands();
                    cellBuffer[idx] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public static final void updateSound()
    {
        if (AppTHQwale.queueSize != 0)
        {
            activeCount = 0;
            for (int i1 = 0; i1 < 21; i1++)
            {
                if (channels[i1] != null && channels[i1].isPlaying())
                {
                    activeCount++;
                }
            }
            cancelQueuedCommands();
            flushCommands();
            int count = AppTHQwale.queueSize;
            AppTHQwale.queueSize = 0;
            // compact the queue, dropping handled (zeroed) commands
            for (int i1 = 0; i1 < count; i1++)
            {
                if (cellBuffer[i1] == 0)
                {
                    for (int i2 = i1 + 1; i2 < count; i2++)
                    {
                        cellBuffer[i2 - 1] = cellBuffer[i2];
                    }
                    cellBuffer[count - 1] = 0;
                    count--;
                    i1--;
                }
                else
                {
                    AppTHQwale.queueSize++;
                }
            }
        }
        for (int i1 = 0; i1 < 21; i1++)
        {
            Channel lb;
            if ((lb = channels[i1]) != null && lb.entry != null && lb.isFinished() && lb.entry.looping)
            {
                if (ticksStart == 0)
                {
                    ticksStart = currentTime();
                }
                // restart a finished looping sample after a one second pause
                if (currentTime() - ticksStart > 1000)
                {
                    int layer = lb.entry.channel;
                    int id = lb.entry.id;
                    int level = lb.level;
                    sendCommand(encodeCommand(4 + layer, id, 0, 0));
                    tryCommand(encodeCommand(1 + layer, id, level, 0));
                    ticksStart = 0;
                }
            }
            if (lb != null)
            {
                lb.isPlaying();
            }
        }
        for (int i1 = 0; i1 < 3; i1++)
        {
            channelDirty[i1] = false;
        }
    }

    private static final boolean tryCommand(int i1)
    {
        int target = (i1 & 0xfc00000) >> 22;
        int level = (i1 & 0x3f8000) >> 15;
        int layer = (i1 & 0x7fff) >> 0;
        int kind = (i1 & 0xf0000000) >> 28;
        int layerIndex = kind - 1;
        if (AppTHQwale.sfxTable[target] == null)
        {
            return true;
        }
        Channel lb;        
        if (kind == 1)
        {
            if (fontsLoaded)
            {
                return true;
            }
            if (AppTHQwale.channels[target] != null && AppTHQwale.channels[target].isPlaying())
            {
                AppTHQwale.channels[target].stop();
                AppTHQwale.activeCount--;
            }
        }
        else
        {
            if (target == deltaZ[1] || target == deltaZ[2])
            {
                if (fontsLoaded)
                {
                    return false;
                }

                if ((lb = findChannelBySfx(target)) != null)
                {
                    lb.setLevel(level);
                    return true;
                }
                return false;
            }
            for (int i4 = 0; i4 < 21; i4++)
            {
                if (channels[i4] != null && channels[i4].isPlaying() && channels[i4].entry.id == target)
                {
                    findChannelBySfx(target).setLevel(level);
                    deltaZ[layerIndex] = target;
                    return true;
                }
            }
        }
        if (!AppTHQwale.fontsLoaded && isPeriod(layerIndex))
        {
            if (layerIndex != 0 && deltaZ[layerIndex] != -1 && findChannelBySfx(deltaZ[layerIndex]).getPriority() > AppTHQwale.sfxTable[target].priority)
            {
                return true;
            }
            if (activeCount >= 1)
            {
                sfxTraceAlloc(target);
            }
            if (AppTHQwale.activeCount < 1)
            {
                if (AppTHQwale.channels[target].play(layer, level))
                {
                    AppTHQwale.activeCount++;
                    if (layerIndex != 0)
                    {
                        deltaZ[layerIndex] = target;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        if (!AppTHQwale.sfxTable[target].looping)
        {
            return true;
        }
        return false;
    }

    private static final void sendCommand(int i1)
    {
        int target = (i1 & 0xfc00000) >> 22;
        int kind = (i1 & 0xf0000000) >> 28;
        int layerIndex = kind - 4;
        for (int i5 = 0; i5 < 21; i5++)
        {
            if (channels[i5] != null && channels[i5].isPlaying() && channels[i5].entry.channel == layerIndex
                    && (target == 63 || channels[i5].entry.id == target))
            {
                channels[i5].stop();
                activeCount--;
            }
        }
        if (layerIndex != 0)
        {
            deltaZ[layerIndex] = -1;
        }
    }

    public static void beginFrame(Graphics g)
    {
        graphics = g;
        resetFrameStack();
        if (isPaused())
        {
            AppTHQwale.graphics.setColor(0);
            fillRect(AppTHQwale.graphics, 0, 0, 128, 160);
        }
    }

    public static void endFrame()
    {
        if (tickCount > 0)
        {
            if (tickCount >= currentTime() - TEST_TICK_MAX)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("TST ").append(rawData != null).toString(), 64, 80, 17);
                markDirty(true);
            }
            else
            {
                tickCount = 0;
            }
        }
        graphics = null;
    }

    public static final void setInstance(AppTHQwale app)
    {
        AppTHQwale.instance = app;
        display = Display.getDisplay(app);
        canvas = new MusicPlayer();
    }
    
    public static final void toggleBuffer()
    {
        if (rawData == null)
        {            
            rawData = new byte[2048];
        }
        else
        {
            rawData = null;
        }
        tickCount = currentTime();
    }
    
    public static final long getClipRect()
    {
        int sp = stackPointer;
        if (sp < 6)
        {
            return packCommand(0, 0, 128, 160);
        }
        else
        {
            return packCommand(
                    cellValues[sp - 6],
                    cellValues[sp - 5],
                    cellValues[sp - 2],
                    cellValues[sp - 1]);
        }
    }

    public static final void applyClipAt(long l, int dx, int dy)
    {
        int h = (int) l & 0xFFFF;
        int w = (int) (l >> 16) & 0xFFFF;
        int y = ((int) (l >> 32) & 0xFFFF) - cursorIndex;
        int x = ((int) (l >> 48) & 0xFFFF) - scrollOffset2;
        pushFrame(x + dx, y + dy, w, h, x, y);
    }
    
    public static final void applyClipRect(long l)
    {
        applyClipAt(l, 0, 0);
    }

    public static final void popFrame()
    {
        stackPointer -= 2;
        int dy = cellValues[--stackPointer];
        int dx = cellValues[--stackPointer];
        int y = cellValues[--stackPointer];
        int x = cellValues[--stackPointer];
        // restore the size of the enclosing frame, which stays on the stack
        screenHeight = cellValues[stackPointer - 1];
        screenWidth = cellValues[stackPointer - 2];
        graphics.translate(-x, -y);
        setClip(AppTHQwale.graphics, 0, 0, screenWidth, screenHeight);
        scrollOffset2 -= dx;
        cursorIndex -= dy;
    }

    public static final void fillBackground(int color)
    {
        AppTHQwale.graphics.setColor(color);
        fillRect(AppTHQwale.graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawAlignedText(int fontId, String text, int align)
    {
        if (text == null)
        {
            return 0;
        }
        int startX = 0;
        int drawY = 0;
        if ((align & 8) != 0)
        {
            startX += screenWidth;
        }
        else if ((align & 1) != 0)
        {
            startX += (screenWidth >> 1);
        }
        if ((align & 32) != 0)
        {
            drawY += screenHeight;
        }
        else if ((align & 2) != 0)
        {
            drawY += (screenHeight >> 1);
        }
        else if ((align & 64) != 0)
        {
            drawY += getFontHeight(fontId);
        }
        return drawText(fontId, text, startX, drawY, align);
    }
    
    public static final long packCommand(int hi, int midHi, int midLo, int lo)
    {
        return (long) hi << 48 | (long) midHi << 32 | midLo << 16
                | lo;
    }

    public static final int getRectY(long l)
    {
        return (int) (l >> 16) & 0xFFFF;
    }

    public static final int getRectX(long l)
    {
        return (int) l & 0xFFFF;
    }
    
    private static final void pushFrame(int x, int y, int w, int h,
            int clipX, int clipY)
    {
        cellValues[stackPointer++] = x;
        cellValues[stackPointer++] = y;
        cellValues[stackPointer++] = clipX;
        cellValues[stackPointer++] = clipY;
        cellValues[stackPointer++] = w;
        screenWidth = w;
        cellValues[stackPointer++] = h;
        screenHeight = h;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        scrollOffset2 += clipX;
        cursorIndex += clipY;
    }
    
    private static final void resetFrameStack()
    {
        stackPointer = 0;
        scrollOffset2 = 0;
        cursorIndex = 0;
        cellValues[stackPointer++] = screenWidth = 128;
        cellValues[stackPointer++] = screenHeight = 160;
    }

    public static final void queueIfTypeMatches(int slot, int arg1, int arg2) {
        if (matchesKind(1, slot)) {
            enqueueCommand(2, slot, arg1, arg2);
        }
    }

    public static final void queueEvent(int level) {
        enqueueCommand(5, 63, 0, level);
    }

    public static final void clearAllCommands() {
        clearCommands();
        queueClear();
    }

    public static final int getChannelLevel1() {
        return channelLevels[1];
    }

    public static final void setChannelPlaying(int layer) {
        setChannelLevel(layer, 1);
    }

    public static final boolean isTypeOne(int slot) {
        if (AppTHQwale.sfxTable[slot].channel == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public static final boolean isTypeZero(int slot) {
        if (AppTHQwale.sfxTable[slot].channel == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public static final boolean isTypeTwo(int slot) {
        if (AppTHQwale.sfxTable[slot].channel == 2) {
            return true;
        }
        else {
            return false;
        }
    }

    public static final void setPlaybackEnabled(boolean enabled) {
        setPeriod(enabled, 1);
    }

    public static final boolean isAnyEnabled() {
        if (!isEnabledOne() && !isEnabledTwo() && !isEnabledZero()) {
            return false;
        }
        else {
            return true;
        }
    }

    public static final boolean isEnabledOne() {
        return isEnabled(1);
    }

    public static final boolean isEnabledTwo() {
        return isEnabled(2);
    }

    public static final boolean isEnabledZero() {
        return isEnabled(0);
    }
    
    public static void setupGame()
    {
        loadCheatFlag();
        readDemoMode();
        loadGameLink();
        createActors();
        initParticles();
        allocArrays();
        resetCursor();        
        charArray = new char[6];
    }

}
