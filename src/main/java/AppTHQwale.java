import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game, audio, text and UI state lives in static fields. The single instance is the Runnable
 * that every worker thread runs, and it is also the source of app properties and resource streams.
 */
public class AppTHQwale extends MIDlet implements Runnable {
    public static int activeCount;
    /**
     * Indexed by sound slot 0..20. sfxData holds each slot's loaded bytes, sfxTable its table
     * entry and channels its player. A slot without a table entry stays null in all three.
     */
    public static final Object[] sfxData = new Object[21];
    public static final SoundEntry[] sfxTable = new SoundEntry[21];
    public static final Channel[] channels = new Channel[21];

    /**
     * The first two ints hold the full-screen size, then each pushed frame adds six ints (x, y,
     * clipX, clipY, w, h), so 72 ints allow 11 nested frames. w and h must stay last in each
     * record, because popFrame reads the enclosing frame's size from the two ints under the popped
     * record.
     */
    private static int[] frameStack = new int[72];
    private static int stackPointer;

    private static int queueSize;
    /**
     * Packed sound commands (see encodeCommand). A slot holding 0 counts as handled and is
     * squeezed out by updateSound.
     */
    private static final int[] commandQueue = new int[16];
    /**
     * Per layer 0..2: whether the layer is on, its current level, and the level to restore when it
     * is switched back on.
     */
    private static boolean[] channelEnabled = { false, true, false };
    private static int[] channelLevels = { 0, 1, 0 };
    private static int[] savedLevels = { 0, 1, 0 };
    private static boolean[] channelDirty = new boolean[3];
    /**
     * The slot that currently owns layer 1 or 2, or -1. Index 0 is never written, so layer-0
     * sounds never claim an owner.
     */
    private static int[] layerSfx = { -1, -1, -1 };
    private static int ticksStart;

    /**
     * Result codes of checkString; 0 means the string passed.
     */
    private static int chkExceedH = 1;
    private static int chkBlend = 2;
    private static int chkWrongMatch = 3;
    public static AppTHQwale instance;
    public static Display display;
    public static final Object lock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    public static int frameOriginX;
    public static int frameOriginY;
    public static int testNoticeTime;
    public static byte[] rawData;
    public static MusicPlayer canvas;
    public static Graphics graphics;
    /**
     * Used as the frame period in milliseconds. runLoop sleeps out the rest of it, and stepLoading
     * stops running load steps once it has been spent.
     */
    public static int frameRate = 60;
    /**
     * How long the "TST" notice from toggleBuffer stays on screen, in the units of currentTime.
     */
    public static final int TEST_TICK_MAX = 2500;
    private static Thread[] workers;

    private static boolean soundTableLoaded;
    private static boolean soundsPaused;
    /**
     * Indexed by string id. An offset of 0 means the language file has no entry for that id.
     */
    public static final String[] strings = new String[148];
    private static final int[] stringOffsets = new int[148];
    private static String checkResult;
    private static int historyCounter = 0;
    private static String[][] history;
    /**
     * Quarter wave of sine in 16.16 fixed point, for the 512-step circle used by sinScaled. Entry
     * 0 stays 0 and entry 128 is the peak, so 129 entries are needed.
     */
    public static final int[] sinTable = new int[129];
    public static int[] loadCounts;
    public static final byte[] dataBlob;
    public static DataInputStream dis;
    public static int loadMask;
    public static int streamIndex;
    public static int streamPosition;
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
    private static byte[][] glyphCells;
    private static short[][] charRanges;
    private static byte[][] shadowCells;
    private static short[][] shadowRanges;
    private static byte[][] fontInfo;
    private static byte[][] charWidths;
    private static short[][] charWidthRanges;
    private static Font[] fonts;
    public static String previewText;
    public static int previewFont;
    private static int digitBuffer;
    private static long latchedActions;
    private static long pendingActionReleases;
    private static long heldKeys;
    private static long heldNegativeKeys;
    private static long pendingKeyReleases;
    private static long pendingNegativeReleases;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static int lastPressTick;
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
    private static short[] lineLengths;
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
    private static byte[][] stateKeys;
    private static int[] listValues;
    private static final Stopwatch timer;
    private static int currentStateId;
    private static int pendingKey;
    private static int[] keySlots;
    private static int[] listKeys;
    private static int listSize;
    private static int timerStart;
    private static int timerEnd;
    private static int bestIndex;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean previousRender;
    private static TextLayout inputFrame;
    private static int slotCapacity;
    private static int slotValue;
    private static boolean firstActionDone;
    private static boolean workerStarted;
    private static boolean rendered;
    private static boolean busy;
    private static int shownPageKey;
    private static int[] enteredFrom;
    public static int frameTick;
    public static int levelIndex;
    public static int stageIndex;
    public static int mapWidth;
    public static int gridHeight;
    public static int[] cells;
    public static int[] particlePosX;
    public static int[] particlePosY;
    public static int[] particleSpeedX;
    public static int[] particleTicks;
    public static int particleHead;
    private static Random random;
    public static StringBuffer textBuffer;
    public static boolean cheatsEnabledFlag;
    private static boolean liveRequestResult;
    public static int ruleCount;
    public static byte[] ruleKinds;
    private static byte[] ruleColors;
    private static int[] ruleCells;
    private static boolean[] rulePressed;
    private static boolean[] ruleLocked;
    public static int wireCount;
    public static int[] wireCells;
    public static byte[] wireColors;
    public static boolean[] wireOpen;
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
    public static int cameraMode;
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
    public static Stopwatch playClock;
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
        // damping is 1 - cos(θ) and step is sin(θ) for θ = 2π/512, both times 2^24. Each pass
        // therefore rotates (cosine, sine) by exactly one step, and 128 passes reach a quarter
        // turn.
        long cosine = 16777216L;
        long damping = 1263L;
        long step = 205882L;
        for (int idx = 0; idx < 128; idx++)
        {
            long prevCosine = cosine;
            cosine -= (damping * cosine >> 24) + (step * sine >> 24);
            sine += (step * prevCosine >> 24) - (damping * sine >> 24);
            // Shifting by 8 rescales 2^24 to 2^16, so sinTable[128] comes out near 65536, which is
            // 1.0.
            sinTable[idx + 1] = (int) (sine >> 8);
        }
        loadCounts = new int[2];
        dataBlob = new byte[8010];
        loadStarted = false;
        frameData = new byte[124][];
        fontInfo = new byte[3][];
        fonts = new Font[3];
        previewFont = -1;
        digitBuffer = -1;
        char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
        int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
        imageBuffer = new byte[8208];
        transparentColor = 16711935;
        frameSlots = new TextLayout[3];
        lineLengths = new short[20];
        workers = new Thread[4];
        threadState = 0;
        // One 64-bit key mask per state, stored as 8 bytes of 8 bits. Bit k of byte j enables key
        // j * 8 + k (see refreshKeys and initTables).
        stateKeys = new byte[81][8];
        // Selected list entry per state, for states that keep no selection of their own.
        listValues = new int[81];
        timer = new Stopwatch(null);
        currentStateId = 0;
        pendingKey = -1;
        // Soft-key slots filled from table 1 by showKey; -128 marks an empty slot. Slots 0 and 5
        // feed the primary command, 1 and 3 the secondary one, and 4 the -8 action.
        keySlots = new int[6];
        listKeys = new int[16];
        timerEnd = Integer.MAX_VALUE;
        busy = false;
        // -128 means no text-frame page key is shown.
        shownPageKey = -128;
        // For each state, the state it was entered from; 0 ends the back chain.
        enteredFrom = new int[81];
        // Level cells, one packed int each (see the withBitsN helpers). mapWidth * gridHeight must
        // not exceed 1050.
        cells = new int[1050];
        textBuffer = new StringBuffer(1000);
        ruleKinds = new byte[6];
        ruleColors = new byte[6];
        ruleCells = new int[6];
        rulePressed = new boolean[6];
        ruleLocked = new boolean[6];
        wireCells = new int[6];
        wireColors = new byte[6];
        wireOpen = new boolean[3];
        lightOn = new boolean[3];
        enemies = new Enemy[7];
        bullets = new Bullet[1];
        playClock = new Stopwatch(getTimer());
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
        frameTick = 7;
    }

    /**
     * Stops every playing channel at once instead of queueing stops, and releases the music layer.
     */
    private static final void stopAllSounds()
    {
        for (int i = 0; i < AppTHQwale.sfxTable.length; i++)
        {
            if (AppTHQwale.channels[i] != null && AppTHQwale.channels[i].isPlaying())
            {
                AppTHQwale.channels[i].stop();
            }
        }
        AppTHQwale.activeCount = 0;
        layerSfx[1] = -1;
    }

    /**
     * Target 63 addresses every slot. When the queue is processed, this clear cancels every
     * command queued before it.
     */
    public static final void queueClear()
    {
        enqueueCommand(7, 63, 0, 0);
    }

    /**
     * A slot matches when its table entry sits on layer kind. A slot with no entry never matches.
     */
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

    private static final boolean isEnabled(int layer)
    {
        return channelEnabled[layer];
    }

    private static final void enqueueCommand(int kind, int target, int level, int low)
    {
        pushCommand(encodeCommand(kind, target, level, low));
    }

    /**
     * When the queue already holds 16 commands, the new one is dropped without notice.
     */
    private static final void pushCommand(int command)
    {
        if (queueSize < 16)
        {
            commandQueue[queueSize++] = command;
        }
    }

    /**
     * Bits 28-31 hold the kind, 22-27 the target slot (63 = all), 15-21 the level and 0-14 the low
     * value. Kinds 1-3 play on layer kind-1, 4-6 stop on layer kind-4, and 7 clears all. No field
     * is masked, so target must stay within 0..63 and level within 0..127. For example, (2, 5,
     * 100, 1000) gives 0x217203E8.
     */
    private static final int encodeCommand(int kind, int target, int level, int low)
    {
        return kind << 28 | target << 22 | level << 15 | low << 0;
    }

    /**
     * "walela" is the language record and "walegd" the progress record; any other name is ignored.
     */
    public static void resetRecord(String string)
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

    /**
     * Returns the offset just past the data read. That equals the data's size only because callers
     * pass offset 0; an unknown key reads nothing and returns 0.
     */
    public static int readByKey(String key, byte[] data, int offset)
    {
        int size = 0;
        if (key.equals("walela"))
        {
            size = readLanguageIndex(data, offset);
        }
        else if (key.equals("walegd"))
        {
            size = readProgress(data, offset);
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
            size = writeProgress(data, offset);
        }
        return size;
    }

    /**
     * Zeroes commands at indices below count whose kind equals type and whose target equals
     * target. -1 in either acts as a wildcard.
     */
    private static final void removeCommands(int count, int type, int target)
    {
        for (int idx = 0; idx < count; idx++)
        {
            if (type != -1 && ((commandQueue[idx] & 0xF << 28) >> 28) != type)
            {
                continue;
            }
            if (target != -1 && ((commandQueue[idx] & 0x3F << 22) >> 22) != target)
            {
                continue;
            }
            commandQueue[idx] = 0;
        }
    }

    /**
     * Walks from the newest command back, so a later stop or clear cancels earlier commands it
     * makes pointless. A layer-1 stop drops every earlier layer-1 play and every earlier stop of
     * the same target. A clear drops everything before it, and a layer-1 play drops an earlier
     * play of the same slot. A target of 63 becomes the -1 wildcard.
     */
    private static final void cancelQueuedCommands()
    {
        for (int idx = queueSize - 1; idx >= 0; idx--)
        {
            int target = (commandQueue[idx] & 0x3F << 22) >> 22;
            if (target == 63)
            {
                target = -1;
            }

            switch (((commandQueue[idx] & 15 << 28) >> 28))
            {
                case 5:
                    removeCommands(idx, 2, -1);
                    removeCommands(idx, 5, target);
                    break;
                case 7:
                    removeCommands(idx, -1, -1);
                    break;
                case 2:
                    removeCommands(idx, 2, target);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Stops and clears always run and are marked done. A layer-1 play stays queued when
     * runPlayCommand returns false and is retried on the next tick. Kinds not listed here are left
     * in the queue untouched.
     */
    private static final void flushCommands()
    {
        int count = queueSize;

        for (int idx = 0; idx < count; idx++)
        {
            switch (((commandQueue[idx] & 0xF << 28) >> 28))
            {
                case 5:
                    runStopCommand(commandQueue[idx]);
                    commandQueue[idx] = 0;
                    break;
                case 2:
                    if (runPlayCommand(commandQueue[idx]))
                    {
                        commandQueue[idx] = 0;
                    }
                    break;
                case 7:
                    stopAllSounds();
                    commandQueue[idx] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs once per tick under lock. activeCount is recounted first, because channels may have
     * finished since the last tick.
     */
    public static final void updateSound()
    {
        if (AppTHQwale.queueSize != 0)
        {
            activeCount = 0;
            for (int i = 0; i < 21; i++)
            {
                if (channels[i] != null && channels[i].isPlaying())
                {
                    activeCount++;
                }
            }
            cancelQueuedCommands();
            flushCommands();
            int count = AppTHQwale.queueSize;
            AppTHQwale.queueSize = 0;
            // compact the queue, dropping handled (zeroed) commands
            for (int i = 0; i < count; i++)
            {
                if (commandQueue[i] == 0)
                {
                    for (int j = i + 1; j < count; j++)
                    {
                        commandQueue[j - 1] = commandQueue[j];
                    }
                    commandQueue[count - 1] = 0;
                    count--;
                    i--;
                }
                else
                {
                    // queueSize is rebuilt here by counting the commands that survive.
                    AppTHQwale.queueSize++;
                }
            }
        }
        for (int i = 0; i < 21; i++)
        {
            Channel current;
            if ((current = channels[i]) != null && current.entry != null && current.isFinished() && current.entry.looping)
            {
                // One timer is shared by all channels, so only one looping restart is timed at a
                // time.
                if (ticksStart == 0)
                {
                    ticksStart = currentTime();
                }
                // restart a finished looping sample after a one second pause
                if (currentTime() - ticksStart > 1000)
                {
                    int layer = current.entry.channel;
                    int id = current.entry.id;
                    int level = current.level;
                    runStopCommand(encodeCommand(4 + layer, id, 0, 0));
                    runPlayCommand(encodeCommand(1 + layer, id, level, 0));
                    ticksStart = 0;
                }
            }
            if (current != null)
            {
                current.isPlaying();
            }
        }
        // Level-change flags only last until the end of the tick.
        for (int i = 0; i < 3; i++)
        {
            channelDirty[i] = false;
        }
    }

    /**
     * Returns true when the command is finished, whether it played or was dropped, and false to
     * keep it queued. Only one sound plays at a time (activeCount must be below 1), so a new sound
     * starts only if preemptChannel could stop the current one.
     */
    private static final boolean runPlayCommand(int command)
    {
        int target = (command & 0xfc00000) >> 22;
        int level = (command & 0x3f8000) >> 15;
        int low = (command & 0x7fff) >> 0;
        int kind = (command & 0xf0000000) >> 28;
        int layerIndex = kind - 1;
        if (AppTHQwale.sfxTable[target] == null)
        {
            return true;
        }
        Channel current;
        // A layer-0 sound restarts from the beginning if its slot is already playing.
        if (kind == 1)
        {
            if (soundsPaused)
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
            // The slot already owns its layer, so only its level changes; while paused, the
            // command waits in the queue.
            if (target == layerSfx[1] || target == layerSfx[2])
            {
                if (soundsPaused)
                {
                    return false;
                }

                if ((current = findChannelBySfx(target)) != null)
                {
                    current.setLevel(level);
                    return true;
                }
                return false;
            }
            // The slot is already playing without owning the layer: it takes ownership and the new
            // level.
            for (int i = 0; i < 21; i++)
            {
                if (channels[i] != null && channels[i].isPlaying() && channels[i].entry.id == target)
                {
                    findChannelBySfx(target).setLevel(level);
                    layerSfx[layerIndex] = target;
                    return true;
                }
            }
        }
        if (!AppTHQwale.soundsPaused && isLayerAudible(layerIndex))
        {
            // A layered sound does not replace the owner of its layer when the owner's priority is
            // higher.
            if (layerIndex != 0 && layerSfx[layerIndex] != -1 && findChannelBySfx(layerSfx[layerIndex]).getPriority() > AppTHQwale.sfxTable[target].priority)
            {
                return true;
            }
            if (activeCount >= 1)
            {
                preemptChannel(target);
            }
            if (AppTHQwale.activeCount < 1)
            {
                if (AppTHQwale.channels[target].play(low, level))
                {
                    AppTHQwale.activeCount++;
                    if (layerIndex != 0)
                    {
                        layerSfx[layerIndex] = target;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        // A layer that is off or at level 0 drops one-shot sounds but keeps looping ones queued,
        // so they start once the layer is audible again.
        if (!AppTHQwale.sfxTable[target].looping)
        {
            return true;
        }
        return false;
    }

    /**
     * Stops every playing sound on layer kind-4 whose slot equals target, or all of them for
     * target 63. It forgets the layer owner even if nothing was playing.
     */
    private static final void runStopCommand(int command)
    {
        int target = (command & 0xfc00000) >> 22;
        int kind = (command & 0xf0000000) >> 28;
        int layerIndex = kind - 4;
        for (int i = 0; i < 21; i++)
        {
            if (channels[i] != null && channels[i].isPlaying() && channels[i].entry.channel == layerIndex
                    && (target == 63 || channels[i].entry.id == target))
            {
                channels[i].stop();
                activeCount--;
            }
        }
        if (layerIndex != 0)
        {
            layerSfx[layerIndex] = -1;
        }
    }

    /**
     * Must run before any drawing helper. It installs g as the target and resets the frame stack
     * to the full 128x160 screen.
     */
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

    /**
     * Clears graphics, so drawing helpers must not run after this. markDirty keeps the notice
     * redrawn every frame until its time runs out.
     */
    public static void endFrame()
    {
        if (testNoticeTime > 0)
        {
            if (testNoticeTime >= currentTime() - TEST_TICK_MAX)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("TST ").append(rawData != null).toString(), 64, 80, 17);
                markDirty(true);
            }
            else
            {
                testNoticeTime = 0;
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
    
    /**
     * Switches the 2048-byte test buffer on or off; the notice then shows "TST true" or "TST
     * false".
     */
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
        testNoticeTime = currentTime();
        markDirty(true);
    }
    
    /**
     * Packs the innermost frame's x, y, width and height in the form applyClipAt reads. With only
     * the base record on the stack, it returns the full screen.
     */
    public static final long getClipRect()
    {
        int sp = stackPointer;
        if (sp < 6)
        {
            return packWords(0, 0, 128, 160);
        }
        else
        {
            return packWords(
                    frameStack[sp - 6],
                    frameStack[sp - 5],
                    frameStack[sp - 2],
                    frameStack[sp - 1]);
        }
    }

    /**
     * Fields from the top: x in bits 48-63, y in 32-47, width in 16-31, height in 0-15. x and y
     * are absolute screen positions, so the current origin is subtracted. dx and dy shift the
     * drawing but not the origin kept for nested frames; drawListItem uses this to move each row
     * down.
     */
    public static final void applyClipAt(long l, int dx, int dy)
    {
        int h = (int) l & 0xFFFF;
        int w = (int) (l >> 16) & 0xFFFF;
        int y = ((int) (l >> 32) & 0xFFFF) - frameOriginY;
        int x = ((int) (l >> 48) & 0xFFFF) - frameOriginX;
        pushFrame(x + dx, y + dy, w, h, x, y);
    }
    
    public static final void applyClipRect(long l)
    {
        applyClipAt(l, 0, 0);
    }

    /**
     * Must pair with an earlier push. The clip becomes the whole enclosing frame, not any narrower
     * clip that was set inside it before the push.
     */
    public static final void popFrame()
    {
        stackPointer -= 2;
        int dy = frameStack[--stackPointer];
        int dx = frameStack[--stackPointer];
        int y = frameStack[--stackPointer];
        int x = frameStack[--stackPointer];
        // restore the size of the enclosing frame, which stays on the stack
        screenHeight = frameStack[stackPointer - 1];
        screenWidth = frameStack[stackPointer - 2];
        graphics.translate(-x, -y);
        setClip(AppTHQwale.graphics, 0, 0, screenWidth, screenHeight);
        frameOriginX -= dx;
        frameOriginY -= dy;
    }

    public static final void fillBackground(int color)
    {
        AppTHQwale.graphics.setColor(color);
        fillRect(AppTHQwale.graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * align uses the Graphics anchor bits: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64 BASELINE.
     * The start point is placed in the current frame; for example, 17 (HCENTER|TOP) in a 128-wide
     * frame draws centred on x 64 at y 0.
     */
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
    
    /**
     * midLo is shifted as an int and lo is not masked. midLo must therefore stay below 32768 and
     * lo within 0..65535, or they spill into the higher fields.
     */
    public static final long packWords(int hi, int midHi, int midLo, int lo)
    {
        return (long) hi << 48 | (long) midHi << 32 | midLo << 16
                | lo;
    }

    public static final int secondWord(long l)
    {
        return (int) (l >> 16) & 0xFFFF;
    }

    public static final int lowWord(long l)
    {
        return (int) l & 0xFFFF;
    }
    
    /**
     * clipRect intersects with the current clip, so a nested frame never draws outside its parent.
     * screenWidth and screenHeight become the frame's size for helpers that fill "the screen".
     */
    private static final void pushFrame(int x, int y, int w, int h,
            int clipX, int clipY)
    {
        frameStack[stackPointer++] = x;
        frameStack[stackPointer++] = y;
        frameStack[stackPointer++] = clipX;
        frameStack[stackPointer++] = clipY;
        frameStack[stackPointer++] = w;
        screenWidth = w;
        frameStack[stackPointer++] = h;
        screenHeight = h;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        frameOriginX += clipX;
        frameOriginY += clipY;
    }
    
    /**
     * The base record holds the full screen size, which popFrame restores after the outermost
     * frame is popped.
     */
    private static final void resetFrameStack()
    {
        stackPointer = 0;
        frameOriginX = 0;
        frameOriginY = 0;
        frameStack[stackPointer++] = screenWidth = 128;
        frameStack[stackPointer++] = screenHeight = 160;
    }

    /**
     * Only layer-1 slots are queued, because kind 2 plays on layer 1; other slots are ignored.
     */
    public static final void queueIfTypeMatches(int slot, int soundLevel, int low) {
        if (matchesKind(1, slot)) {
            enqueueCommand(2, slot, soundLevel, low);
        }
    }

    /**
     * Stops everything on layer 1. level lands in the low 15 bits, which runStopCommand does not
     * read.
     */
    public static final void queueEvent(int level) {
        enqueueCommand(5, 63, 0, level);
    }

    /**
     * Stops sounds now and also queues a clear, so commands already waiting are cancelled on the
     * next tick.
     */
    public static final void clearAllCommands() {
        stopAllSounds();
        queueClear();
    }

    public static final int getMusicLevel() {
        return channelLevels[1];
    }

    /**
     * Level 1 switches a silent layer on; see setChannelLevel.
     */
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

    /**
     * Affects layer 1 only.
     */
    public static final void setPlaybackEnabled(boolean enabled) {
        setLayerEnabled(enabled, 1);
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
    
    /**
     * allocArrays must run before any progress record is read or written, because readProgress and
     * writeProgress index levelCounts and tileBits. charArray is the 6-digit buffer used by
     * formatNumber.
     */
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
    private static boolean musicPlayed;
    private static boolean musicFadeout;
    private static boolean musicPaused;
    private static byte[][] musicBuffers;
    private static byte[][] musicPrepared;
    private static byte[] readBuffer;
    private static boolean extPath;
    private static byte[] extPathData;
    private static short[][] musicTables;
    private static long loopStartTime;
    public static int[][] loopCounters;
    public static int globalCounter;
    public static String lang;
    public static int runMode;

    /**
     * Finds the playing sound with the lowest priority that the new slot may replace, and stops
     * it. A layer-0 sound yields to equal priority, and among ties the last one found is chosen. A
     * layered sound yields only to a higher-priority layer-0 sound, or to an equal-or-higher
     * layered one, with the first of a tie chosen. Returns the stopped channel, or null.
     */
    private static final Channel preemptChannel(int id) {
        SoundEntry sfx = sfxTable[id];
        int sfxPriority = sfx.priority;
        int sfxChannel = sfx.channel;
        int victim = -1;
        int bestPriority = 0x7FFFFFFF;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null && channels[i].isPlaying()) {
                int playingPriority = channels[i].getPriority();
                int channel = channels[i].entry.channel;

                if ((channel == 0 && playingPriority <= sfxPriority && playingPriority <= bestPriority)
                        || (channel != 0 && sfxChannel == 0 && playingPriority < sfxPriority && playingPriority < bestPriority)
                        || (channel != 0 && sfxChannel != 0 && playingPriority <= sfxPriority && playingPriority < bestPriority)) {
                    bestPriority = playingPriority;
                    victim = i;
                }
            }
        }

        if (victim != -1) {
            boolean loop = channels[victim].entry.looping;
            int victimSfx = channels[victim].entry.id;
            int victimLayer = channels[victim].entry.channel;
            int level = channels[victim].level;
            runStopCommand(encodeCommand(4 + victimLayer, victimSfx, 0, 0));

            // A looping victim on another layer is queued to play again at its old level. This is
            // skipped when a clear, a stop of it or a play of it is already waiting.
            if (loop && victimLayer != sfxChannel) {
                boolean loopCommand = true;

                for (int idx = 0; idx < queueSize; idx++) {
                    int queuedKind = (commandQueue[idx] & 0xF0000000) >> 28;
                    int queuedTarget = (commandQueue[idx] & 0xFC00000) >> 22;

                    if (queuedKind == 7
                            || (queuedKind == 4 + victimLayer && (queuedTarget == -1 || queuedTarget == victimSfx))
                            || (queuedKind == 1 + victimLayer && queuedTarget == victimSfx)) {
                        loopCommand = false;
                        break;
                    }
                }

                if (loopCommand) {
                    enqueueCommand(1 + victimLayer, victimSfx, level, 0);
                }
            }

            return channels[victim];
        }

        return null;
    }

    /**
     * Crossing zero switches the layer off or on, which pauses or resumes its channels; any other
     * change only marks the layer dirty. The level is stored last because setLayerEnabled saves
     * and overwrites channelLevels.
     */
    private static final void setChannelLevel(int channel, int newLevel) {
        if (channelLevels[channel] == newLevel) {
            return;
        }

        int oldLevel = channelLevels[channel];

        if (newLevel == 0 && oldLevel != 0) {
            setLayerEnabled(false, channel);
        } else if (newLevel != 0 && oldLevel == 0) {
            setLayerEnabled(true, channel);
        } else {
            channelDirty[channel] = true;
        }

        channelLevels[channel] = newLevel;
    }

    /**
     * "/audio" starts with 3 skipped bytes and a count byte, then a presence flag per slot. A
     * present slot carries looping, priority, layer, id, compressed and a signed link byte; a link
     * of -1 means the slot's own data follows as an int size plus that many bytes. filePos tracks
     * the absolute position so readFile can later skip to each data block.
     */
    public static final void loadSoundTable() {
        if (!soundTableLoaded) {
            try {
                InputStream in = instance.getClass().getResourceAsStream("/audio");
                DataInputStream tableIn;
                (tableIn = new DataInputStream(in)).skipBytes(3);
                int entryCount = tableIn.readUnsignedByte();
                int filePos = 4;

                for (int i = 0; i < entryCount; i++) {
                    filePos++;
                    if (tableIn.readBoolean()) {
                        boolean looping = tableIn.readBoolean();
                        int priority = tableIn.readUnsignedByte();
                        int channel = tableIn.readUnsignedByte();
                        int id = tableIn.readUnsignedByte();
                        boolean compressed = tableIn.readBoolean();
                        byte linkedRaw = tableIn.readByte();
                        filePos += 6;
                        // A slot may only link to an earlier slot, whose offset is already in the
                        // table; it shares that slot's data block.
                        int linked = linkedRaw;
                        if (linkedRaw == -1) {
                            linked = i;
                        }

                        // For a slot with its own data, this is the position of its size int. The
                        // first such slot after the 4-byte header starts at 4 + 1 + 6 = 11.
                        int soundPos = filePos;
                        if (linked != i) {
                            soundPos = sfxTable[linked].offset;
                        }

                        sfxTable[i] = newSoundEntry(i, priority, channel, id, looping, compressed, linked, soundPos);
                        // only entries with their own data carry a sized block
                        if (linkedRaw == -1) {
                            int size = tableIn.readInt();
                            tableIn.skipBytes(size);
                            filePos += 4 + size;
                        }
                    }
                }

                tableIn.close();
            } catch (Exception e) {
            }

            // A failed read still marks the table as loaded, leaving the remaining slots empty.
            soundTableLoaded = true;
        }
    }

    public static void init() {
        loadSoundTable();
    }

    /**
     * Releases the data and player of every slot outside the load mask. Returns how many slots are
     * inside it, loaded or not, which stepLoading uses as the sound work count.
     */
    public static final int countActiveSounds() {
        int count = 0;

        for (int i = 0; i < 21; i++) {
            boolean active = isActive(i);
            if (active) {
                count++;
            }

            if (!active) {
                sfxData[i] = null;
                if (channels[i] != null) {
                    channels[i].release();
                    channels[i] = null;
                }
            }
        }

        return count;
    }

    /**
     * Sounds are read from one forward-only stream, so they must be requested in ascending offset
     * order, as loadNextSound does by walking the slots upward.
     */
    public static final void openSoundStream() {
        if (dis == null) {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
            streamPosition = 0;
            streamIndex = 0;
        }
    }

    /**
     * Skips forward from the last read position, so sfx.offset must not lie behind streamPosition.
     * Returns null on any read failure.
     */
    private static final byte[] readFile(SoundEntry sfx) {
        try {
            dis.skipBytes(sfx.offset - streamPosition);
            int size = dis.readInt();
            byte[] data = new byte[size];
            readFully(dis, data, 0, size);
            streamPosition = sfx.offset + 4 + size;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object readSound(int id) {
        return readFile(sfxTable[id]);
    }

    /**
     * Slots link only to earlier owners, so only later slots can be waiting for this one's data.
     */
    private static final boolean hasUnloadedSharer(int id) {
        for (int i = id + 1; i < 21; i++) {
            if (isUnloadedSharer(id, i)) {
                return true;
            }
        }

        return false;
    }

    private static final boolean isUnloadedSharer(int owner, int slot) {
        if (sfxData[slot] == null && sfxTable[slot] != null && sfxTable[slot].dataOwner == owner) {
            return true;
        }

        return false;
    }

    private static void assignSfx(int id, Object data) {
        sfxData[id] = data;
        if (channels[id] != null) {
            channels[id].release();
        }

        channels[id] = newChannel();
        channels[id].init(sfxTable[id]);
    }

    /**
     * Handles one slot per call. The data block is read once, and the same object is handed to the
     * slot and to every later slot that shares it. Returns true, closing the stream, once all 21
     * slots have been passed.
     */
    public static final boolean loadNextSound() {
        if (streamIndex < 21) {
            boolean active = isActive(streamIndex);
            boolean loadOwn = sfxData[streamIndex] == null && active;
            boolean feedSharers = hasUnloadedSharer(streamIndex);
            if (loadOwn || feedSharers) {
                Object data;
                if (loadOwn || feedSharers && sfxData[streamIndex] == null) {
                    data = readSound(streamIndex);
                } else {
                    data = sfxData[streamIndex];
                }

                if (loadOwn) {
                    assignSfx(streamIndex, data);
                }

                if (feedSharers) {
                    for (int i = streamIndex + 1; i < 21; i++) {
                        if (isUnloadedSharer(streamIndex, i)) {
                            assignSfx(i, data);
                        }
                    }
                }
            }

            if (active) {
                loadCounts[1]++;
            }

            streamIndex++;
        }

        if (streamIndex == 21) {
            closeSoundStream();
            return true;
        } else {
            return false;
        }
    }

    public static final void pauseSounds() {
        soundsPaused = true;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null) {
                channels[i].pause(true);
            }
        }
    }

    public static final void resumeSounds() {
        soundsPaused = false;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null) {
                channels[i].resume();
            }
        }
    }

    /**
     * Only layers 1 and 2. The whole layer is stopped, and a looping sound is queued again in the
     * same slot at the level it had.
     */
    public static final void restartLayerSound(int layer) {
        if (layer == 1 || layer == 2) {
            int sfxId = layerSfx[layer];
            if (sfxId == -1) {
                return;
            }

            SoundEntry sfx = sfxTable[sfxId];
            if (sfx == null) {
                return;
            }

            Channel channel;
            if ((channel = findChannelBySfx(sfxId)) == null) {
                return;
            }

            int lastLevel = channel.level;
            enqueueCommand(4 + layer, 63, 0, 0);
            if (sfx.looping) {
                enqueueCommand(1 + layer, sfxId, lastLevel, 0);
            }
        }
    }

    /**
     * Table 7, row id, column 0 holds the load groups that need the sound.
     */
    private static boolean isActive(int id) {
        return sfxTable[id] != null && (getCell(7, id, 0) & loadMask) != 0;
    }

    public static void closeSoundStream() {
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
            }

            dis = null;
        }
    }

    private static final Channel findChannelBySfx(int sfx) {
        for (int i = 0; i < 21; i++) {
            Channel channel = channels[i];
            if (channel != null && channel.entry != null && channel.entry.id == sfx && channel.isPlaying()) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Switching off saves the level and sets it to 0; layer 0 gets a stop-all command, while
     * layers 1 and 2 are paused in place. Switching on restores the saved level, or 1 if none was
     * saved, and resumes layered channels.
     */
    private static final void setLayerEnabled(boolean on, int channel) {
        if (on != isEnabled(channel)) {
            channelEnabled[channel] = on;
            if (on) {
                if (savedLevels[channel] != 0) {
                    channelLevels[channel] = savedLevels[channel];
                } else {
                    channelLevels[channel] = 1;
                }

                if (channel != 0) {
                    for (int i = 0; i < 21; i++) {
                        if (channels[i] != null && channels[i].entry != null && channels[i].entry.channel == channel) {
                            channels[i].resume();
                            channelDirty[channel] = true;
                        }
                    }
                }
            } else {
                savedLevels[channel] = channelLevels[channel];
                channelLevels[channel] = 0;
                if (channel == 0) {
                    enqueueCommand(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 21; i++) {
                        if (channels[i] != null && channels[i].entry != null && channels[i].entry.channel == channel) {
                            channels[i].pause(false);
                            channelDirty[channel] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isLayerAudible(int channel) {
        return !channelEnabled[channel] ? false : channelLevels[channel] != 0;
    }

    public static boolean isAnyPlaying() {
        for (int i = 0; i < 21; i++) {
            if (channels[i] != null && channels[i].isPlaying()) {
                return true;
            }
        }

        return false;
    }

    public static Channel newChannel() {
        return new StreamChannel();
    }

    public static SoundEntry newSoundEntry(int index, int priority, int channel, int id, boolean looping, boolean compressed, int linked, int offset) {
        return new SoundEntry(index, priority, channel, id, looping, compressed, linked, offset);
    }

    /**
     * Negative ids give null; ids above 147 throw.
     */
    public static final String getString(int id) {
        return id < 0 ? null : strings[id];
    }

    /**
     * Command and list labels live from string 53 on, indexed by key number.
     */
    public static final String getExtraString(int id) {
        return strings[53 + id];
    }

    /**
     * The language file has 3 header bytes and an unsigned short count. Each entry then holds an
     * unsigned short id, an unsigned short length and that many bytes. The stored offset points at
     * the length field; for the first entry, whose id occupies bytes 5-6, it is 7.
     */
    public static final void indexStrings() {
        try {
            DataInputStream langIn = new DataInputStream(instance.getClass().getResourceAsStream("/" + getLangFile()));
            langIn.readUnsignedByte();
            langIn.readUnsignedByte();
            langIn.readUnsignedByte();
            int offset = 5;

            int remaining;
            for (remaining = langIn.readUnsignedShort(); remaining > 0; remaining--) {
                int id = langIn.readUnsignedShort();
                offset += 2;
                stringOffsets[id] = offset;
                int length = langIn.readUnsignedShort();
                langIn.skipBytes(length);
                offset += 2 + length;
            }

            langIn.close();
        } catch (Exception e) {
        }
    }

    /**
     * Table 5, row id, column 0 holds the load groups of each string. Strings outside loadMask are
     * dropped here.
     */
    public static final int countStringsToLoad() {
        int count = 0;

        for (int id = 0; id < 148; id++) {
            if ((getCell(5, id, 0) & loadMask) != 0) {
                if (strings[id] == null && stringOffsets[id] != 0) {
                    count++;
                }
            } else {
                strings[id] = null;
            }
        }

        return count;
    }

    /**
     * Starts at -1 so nextStringIndex lands on the first wanted id.
     */
    public static final void openStringStream() {
        if (dis == null) {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + getLangFile()));
            streamPosition = 0;
            streamIndex = -1;
            nextStringIndex();
        }
    }

    /**
     * Loads at most one missing string per call. The stream only skips forward, so the file must
     * list ids in ascending order. Each entry's bytes are themselves in writeUTF form, which is
     * why readUTF reads a second length.
     */
    public static final boolean loadNextString() {
        boolean ended = false;

        while (streamIndex < 148 && !ended) {
            try {
                dis.skipBytes(stringOffsets[streamIndex] - streamPosition);
                int skip = dis.readUnsignedShort();
                if (strings[streamIndex] == null) {
                    strings[streamIndex] = dis.readUTF();
                    loadCounts[1]++;
                    ended = true;
                } else {
                    dis.skipBytes(skip);
                }

                // Position just past the entry: the outer length field plus its bytes.
                streamPosition = stringOffsets[streamIndex] + 2 + skip;
                nextStringIndex();
            } catch (Exception e) {
            }
        }

        if (streamIndex == 148) {
            try {
                dis.close();
            } catch (Exception e) {
            }

            dis = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Debug check, switched by a key code. It loads every string, measures each one listed in
     * "/$check" and records "id:code" for each failure, then restores the normal string set. Each
     * record holds a short id (-1 ends), an unsigned short max width, an unsigned short max
     * height, a body font byte, a header font byte and a kind byte (1 = wrapped to a box, 2 =
     * single line checked for break points).
     */
    public static final void toggleStringCheck() {
        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
        } else {
            // load every string, check its layout, then restore the normal string set
            int savedMask = loadMask;
            loadMask = -1;
            countStringsToLoad();
            openStringStream();

            while (!loadNextString()) {
            }

            StringBuffer sb = new StringBuffer();

            try {
                DataInputStream checkIn = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

                for (short id = checkIn.readShort(); id != -1; id = checkIn.readShort()) {
                    int maxWidth = checkIn.readUnsignedShort();
                    int maxHeight = checkIn.readUnsignedShort();
                    int bodyFont = checkIn.readUnsignedByte();
                    int headerFont = checkIn.readUnsignedByte();
                    byte kind = checkIn.readByte();
                    boolean multiline = kind == 1;

                    String str;
                    int result;
                    if ((str = getString(id)) != null
                            && (result = checkString(str, maxWidth, maxHeight, headerFont, bodyFont, multiline, kind == 2)) != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }

                        sb.append(id);
                        sb.append(':');
                        sb.append(result);
                    }
                }

                checkIn.close();
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            loadMask = savedMask;
            countStringsToLoad();
            openStringStream();

            while (!loadNextString()) {
            }

            checkResult = sb.toString();
        }
    }

    /**
     * Shows the failure list on red, or a green upper half when every string passed.
     */
    public static final void drawStringCheck(Graphics g, int w, int h) {
        if (checkResult != null) {
            if (checkResult.length() > 0) {
                g.setColor(16711680);
                fillRect(g, 0, 0, w, h);
                g.setColor(16777215);
                int length = checkResult.length();
                Font f = g.getFont();
                int idx = 0;
                int y = 0;

                for (int lineHeight = f.getHeight(); idx < length; y++) {
                    int count = lineChars(f, w, checkResult, idx);
                    g.drawSubstring(checkResult, idx, count, 0, y * lineHeight, 0);
                    idx += count;
                }
            } else {
                g.setColor(65280);
                fillRect(g, 0, 0, w, h >> 1);
            }
        }
    }

    /**
     * Returns how many chars from idx fit in w, breaking after spaces. A first word that is
     * already too wide is not split: the whole rest of the text is returned as one line, just as
     * when no space remains.
     */
    private static int lineChars(Font f, int w, String text, int idx) {
        int length = text.length();
        int rest = length - idx;
        int blank = text.indexOf(32, idx);
        if (blank < 0) {
            return rest;
        } else {
            int fit = rest;

            while (f.substringWidth(text, idx, blank - idx) < w) {
                fit = blank - idx + 1;
                blank = text.indexOf(32, blank + 1);
                if (blank < 0) {
                    blank = length;
                    if (f.substringWidth(text, idx, length - idx) < w) {
                        return length - idx;
                    }
                }

                if (blank >= length) {
                    return fit;
                }
            }

            return fit;
        }
    }

    private static void nextStringIndex() {
        streamIndex++;

        while (streamIndex < 148 && ((getCell(5, streamIndex, 0) & loadMask) == 0 || stringOffsets[streamIndex] == 0)) {
            streamIndex++;
        }
    }

    /**
     * Returns chkBlend when a bitmap font lacks a glyph, chkExceedH when the text is too wide or
     * tall, and chkWrongMatch when a line breaks at a char other than space, '-', '_' or '|';
     * otherwise 0. For plain single-line text, a max of 0 skips that dimension.
     */
    private static final int checkString(String str, int maxWidth, int maxHeight, int headerFont, int bodyFont, boolean multiline, boolean wrapped) {
        if (getFontType(bodyFont) == 1 && checkFont(str, bodyFont)) {
            return chkBlend;
        }

        if (getFontType(headerFont) == 1 && checkFont(str, headerFont)) {
            return chkBlend;
        }

        int height = getLineHeight(bodyFont);
        if (multiline) {
            if (checkMatch(str, maxWidth, headerFont, bodyFont)) {
                if (wrapLines(maxWidth, maxHeight, str, headerFont, bodyFont) > maxHeight) {
                    return chkExceedH;
                }

                return 0;
            }

            return chkWrongMatch;
        }

        if (wrapped) {
            if (checkMatch(str, maxWidth, headerFont, bodyFont)) {
                if (height > maxHeight) {
                    return chkExceedH;
                }

                return 0;
            }

            return chkWrongMatch;
        }

        int lineHeight = getFontType(bodyFont) == 1 ? getLeadingOffset(bodyFont) : height;
        if (getTextWidth(bodyFont, str) > maxWidth && maxWidth > 0 || lineHeight > maxHeight && maxHeight > 0) {
            return chkExceedH;
        }

        return 0;
    }

    // true when every line break falls after a space, dash, underscore or bar
    private static final boolean checkMatch(String str, int width, int headerFont, int bodyFont) {
        int length = str.length();
        int pos = 0;
        int lineFont = -1;
        int chars;

        while (pos < length && (chars = measureLine(lineFont = pickLineFont(lineFont, str, pos, headerFont, bodyFont), width, str, pos)) != 0
                && (pos += chars) < length) {
            char c;
            if ((c = str.charAt(pos - 1)) != ' ' && c != '-' && c != '_' && c != '|') {
                return false;
            }
        }

        return true;
    }

    public static final String replaceUnicodeEscapes(String text) {
        StringBuffer sb = new StringBuffer();
        if (text != null) {
            int idx = text.indexOf("\\u");
            int prev = -2;

            for (int length = text.length(); idx < length && idx >= 0; idx = text.indexOf("\\u", idx + 1)) {
                if (idx > 0) {
                    sb.append(text.substring(prev >= 0 ? prev + 6 : 0, idx));
                }

                sb.append(parseUnicodeChar(text.substring(idx + 2, idx + 6)));
                prev = idx;
            }

            if (prev >= 0) {
                sb.append(text.substring(prev + 6));
            } else if (prev == -2) {
                sb.append(text);
            }
        }

        return sb.toString();
    }

    public static final String parseUnicodeChar(String hex) {
        short u = Short.parseShort(hex.trim(), 16);
        return String.valueOf((char) u);
    }

    /**
     * Keeps the last four messages, oldest first, each with a running number.
     */
    public static final void addHistory(String s) {
        initHistory();

        for (int i = 1; i < history.length; i++) {
            history[i - 1][0] = history[i][0];
            history[i - 1][1] = history[i][1];
        }

        history[history.length - 1][0] = s;
        history[history.length - 1][1] = historyCounter + "";
        historyCounter++;
    }

    private static final void initHistory() {
        if (history == null) {
            history = new String[4][2];

            for (int i = 0; i < history.length; i++) {
                history[i][0] = "...";
                history[i][1] = "-";
            }
        }
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Assumes a <= b.
     */
    public static final int clamp(int val, int a, int b) {
        return val < a ? a : (val > b ? b : val);
    }

    // sine over 512 steps per turn from a quarter-wave table, 16.16 fixed point
    public static final int sinScaled(int angle, int scale) {
        // 512 steps per turn; adding 128 gives the cosine. Quadrants mirror the table: angle 128
        // returns scale and angle 384 returns -scale.
        angle &= 511;
        long sine = 0L;
        switch (angle >> 7) {
            case 0:
                sine = sinTable[angle];
                break;
            case 1:
                sine = sinTable[256 - angle];
                break;
            case 2:
                sine = -sinTable[angle - 256];
                break;
            case 3:
                sine = -sinTable[512 - angle];
        }

        return (int) (sine * scale >> 16);
    }

    /**
     * bound must be positive.
     */
    public static final int nextRandom(int bound) {
        int r = Stopwatch.nextRandom();
        return (r < 0 ? -r : r) % bound;
    }

    /**
     * Fills the whole buffer right-aligned with leading zeros and returns the number of
     * significant digits, at least 1. Digits that do not fit are lost. A 6-char buffer and 305
     * give "000305" and 3.
     */
    public static final int formatInt(char[] buffer, int value) {
        int digits = 0;

        for (int i = buffer.length - 1; i >= 0; i--) {
            if (value > 0) {
                digits++;
            }

            buffer[i] = (char) (48 + value % 10);
            value /= 10;
        }

        return max(1, digits);
    }

    // replaces "{n}" (n up to three digits, equal to id) with value
    public static final void replaceArg(StringBuffer s, int id, String value) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                int idFound = 0;
                int j = i + 1;

                while (j < i + 4 && j < s.length()) {
                    int digit;
                    if ((digit = s.charAt(j) - '0') >= 0 && digit < 10) {
                        idFound = idFound * 10 + digit;
                        j++;
                        continue;
                    }

                    // '}' - '0' is 77, so this is the closing brace. "{0} left" with id 0 and
                    // value "12" becomes "12 left".
                    if (digit == 77 && idFound == id) {
                        j++;
                        s.delete(i, j);
                        s.insert(i, value);
                        i += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    // name of the string file of the current language, e.g. "en" for "/en"
    public static final String getLangFile() {
        return getLanguageCode();
    }
    public static int currentState;
    private static boolean paused;
    private static boolean exitRequested;
    private static String pendingText;
    private static long lastTickTime;
    public static int[] valueTable;
    private static Image[] extraImages;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean shown;
    public static int goalX;
    public static int cursorY;
    public static int cursorFrame;
    private static boolean initialized;

    /**
     * Returns field number index of segment split at delimiter, or null when there are fewer
     * fields. getToken("en,de,es", 1, ',') gives "de".
     */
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

    public static final int countSetBits(int options) {
        int count = 0;
        for (int k = 1; k != 0; k <<= 1) {
            if ((options & k) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Direction bits are 1 up, 2 right, 4 down, 8 left (see readDirectionKeys). Opposite bits
     * cancel to 0.
     */
    public static final int keyDx(int index) {
        return ((index & 2) == 0 ? 0 : 1) + ((index & 8) == 0 ? 0 : -1);
    }

    public static final int keyDy(int index) {
        return ((index & 4) == 0 ? 0 : 1) + ((index & 1) == 0 ? 0 : -1);
    }

    public static final boolean updateResources(int mask) {
        return stepLoading(mask, null, true, false);
    }

    public static final int getLoadMask() {
        return loadMask;
    }

    public static final void requestRefresh() {
        forceReload = true;
    }

    /**
     * Fills dataBlob with the whole resource; anything past 8010 bytes is cut off. Returns the
     * byte count, or 0 on failure.
     */
    public static final int readResource(String path) {
        int length = 0;
        try {
            DataInputStream stream;
            length = (stream = new DataInputStream(instance.getClass().getResourceAsStream(path))).read(dataBlob);
            for (int n; length > 0 && length < dataBlob.length && (n = stream.read(dataBlob, length, dataBlob.length - length)) > 0; length += n) {}
            stream.close();
        } catch (Exception exception) {}
        return length;
    }

    /**
     * The resource is a run of entries, each prefixed by an unsigned short length and ended by a
     * length of 0. Entry index is copied to the start of dataBlob and its length returned; an
     * index past the end returns 0. Entries must fit in 8010 bytes.
     */
    public static final int readResourceEntry(String path, int index, boolean skipHeader) {
        int length = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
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

    /**
     * One loading round. The first call queues load actions and only records the start time. Later
     * calls with the same mask and ids run load steps. The round returns true once everything is
     * loaded and at least 1000 units have passed, so a loading screen shows for at least that
     * long. A new mask, new ids or requestRefresh recounts the work instead.
     */
    private static final boolean stepLoading(int mask, int[] ids, boolean waitForStep, boolean collectGarbage) {
        if (isPaused()) {
            loadCounts[0] = 1;
            loadCounts[1] = 0;
            return false;
        }
        long startTime = Stopwatch.now();
        if (!loadStarted) {
            loadStartTime = startTime;
            int pendingActions;
            actionsLoaded = (pendingActions = queueLoadActions(mask)) == 0;
            if (!actionsLoaded) {
                loadCounts[0] = pendingActions;
                loadCounts[1] = 0;
            }
            loadStarted = true;
            return false;
        }
        if (!forceReload && mask == loadMask && !arraysDiffer(ids, requestedIds)) {
            if (extrasLoaded && imagesLoaded && dataLoaded && actionsLoaded) {
                if (startTime - loadStartTime < 1000L) {
                    return false;
                }
                loadStarted = false;
                return true;
            }
            // With waitForStep, steps keep running until the frame period has been spent.
            while (runLoadStep() && waitForStep && Stopwatch.now() - startTime < frameRate) {}
            return false;
        }
        forceReload = false;
        loadMask = mask;
        if (ids != null) {
            if (requestedIds == null || requestedIds.length != ids.length) {
                requestedIds = new int[ids.length];
            }
            System.arraycopy(ids, 0, requestedIds, 0, ids.length);
        } else {
            requestedIds = null;
        }
        // While actions are still pending, the counts set at the start of the round are kept and
        // the new work is added to them.
        if (actionsLoaded) {
            loadCounts[0] = 0;
            loadCounts[1] = 0;
        }
        int pendingImages;
        imagesLoaded = (pendingImages = markNeededImages()) == 0;
        int pendingData;
        dataLoaded = (pendingData = countActiveSounds()) == 0;
        int pendingExtras;
        extrasLoaded = (pendingExtras = countStringsToLoad()) == 0;
        loadCounts[0] += pendingImages + pendingData + pendingExtras;
        if (collectGarbage) {
            System.gc();
        }
        return false;
    }

    /**
     * Images, sounds and strings all share dis, so each kind runs to completion and closes the
     * stream before the next kind opens its own.
     */
    private static boolean runLoadStep() {
        if (!imagesLoaded) {
            imagesLoaded = loadPendingImages();
            return true;
        }
        if (!dataLoaded) {
            openSoundStream();
            dataLoaded = loadNextSound();
            return true;
        }
        if (!extrasLoaded) {
            openStringStream();
            extrasLoaded = loadNextString();
            return true;
        }
        if (!actionsLoaded) {
            actionsLoaded = instance.runNextLoadAction();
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

    /**
     * Header bytes 6 and 7 are the frame's cell width and height, unsigned.
     */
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

    /**
     * "/outfits" starts with 3 skipped bytes and an unsigned short image count. Each image has 3
     * bytes (alpha mode and image id), kept at info[2..4]. Next comes an unsigned short frame
     * count with one record per frame. Then come the palettes: an unsigned short colour count with
     * 3 RGB bytes per colour, followed by an unsigned short size plus a ready-made transparency
     * chunk. Frame header bytes 0-1 give each image its palette, and byte 8 its layer kind
     * (info[0..1] and info[5]). At most 124 frames fit in frameData; a read error leaves whatever
     * was read so far.
     */
    public static final void loadOutfits() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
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

    /**
     * An image is kept when any frame using it is in loadMask (table 6) or requested; all others
     * are dropped. Returns how many kept images still have to be built, and rewinds the image
     * stream position for the pass.
     */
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
        streamIndex = 0;
        imagesReady = true;
        return count;
    }

    /**
     * Builds at most one image per call; unneeded entries are passed over in the same call.
     */
    public static final boolean loadPendingImages() {
        for (boolean loaded = false; streamIndex < imageCount && !loaded; loaded = loadNextImage()) {}
        if (streamIndex == imageCount) {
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

    /**
     * After 5 header bytes, "/images" holds one pixel block per image id: an unsigned short width
     * and height, then one palette index per pixel. Entries must be sorted by image id;
     * consecutive entries with the same id share a block but use different palettes. imagesReady
     * true means the current block has not been consumed, so it is skipped when the id changes.
     */
    private static boolean loadNextImage() {
        boolean loaded = false;
        try {
            if (dis == null) {
                dis = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dis.skipBytes(5);
            }
            int imageId = getImageId(streamIndex);
            if (streamIndex != 0 && imageId != getImageId(streamIndex - 1)) {
                blockLoaded = false;
                if (imagesReady) {
                    int size = readImageSize();
                    dis.skipBytes(size);
                }
                imagesReady = true;
            }
            // True when the block's pixels are already in dataBlob from an earlier entry with the
            // same id.
            boolean shared = sharesLoadedBlock(imageId, streamIndex);
            if (imageNeeded[streamIndex] == 1 && images[streamIndex] == null) {
                imagesReady = false;
                images[streamIndex] = loadImage(shared);
                loaded = true;
            }
        } catch (Exception exception) {}
        streamIndex++;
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
        if (hasFrame(frameId) && ((getCell(6, frameId, 0) & loadMask) != 0 || isRequested(frameId))) {
            return true;
        }
        return false;
    }

    /**
     * Walks back over entries with the same id until it reaches one that was built. blockLoaded
     * false means the block has not been read yet.
     */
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

    /**
     * localFrameId wraps modulo the frame count, so a growing tick can be passed directly. A frame
     * with 0 images would divide by zero.
     */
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
        loadCounts[1]++;
        return image;
    }

    /**
     * Pixels go into dataBlob, so width * height must not exceed 8010. Frames with a layer kind
     * (info[5] > 0) get no image.
     */
    private static final Image readImage(boolean shared) throws Exception {
        byte[] info;
        int palette = ((info = imageInfo[streamIndex])[0] & 0xff) << 8 | info[1] & 0xff;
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

    /**
     * Header layout: byte 2 is the anchor and byte 3 the bank time (bit 7 set multiplies by 10, so
     * 0x83 means 30). Bytes 4-5 are a signed x/y offset, 6-7 the cell size and 8 the layer kind.
     * With banks, tick is a time and tick / cycleTime % bankCount picks the bank, which supplies
     * the frame index, transform and extra offset; cycleTime must then be non-zero.
     */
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
        // At most one image: the record ends after a single 2-byte index.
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
        // Bits 0-1 are quarter turns and bits 2-3 are flips. Shifted by 11, the flips become
        // DirectGraphics FLIP_HORIZONTAL (0x2000) and FLIP_VERTICAL (0x4000).
        if ((rotation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            graphics.drawImage(frameImage, drawX, drawY, anchor);
            return;
        }
        drawImageDirect(graphics, frameImage, drawX, drawY, anchor, rotation);
    }

    /**
     * Face system, plain style, medium size.
     */
    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int fontId, String text, int x, int y, int anchor) {
        return drawTextString(fontId, graphics, text, x, y, anchor);
    }

    /**
     * Only bitmap fonts (type 1) are drawn; other fonts draw nothing and report width 0.
     */
    public static final int drawText(int fontId, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
        if (fontInfo[fontId][0] == 1) {
            return drawBitmapText(fontId, graphics, text, start, length, x, y, anchor);
        }
        return 0;
    }

    public static final int drawTextString(int fontId, Graphics graphics, String text, int x, int y, int anchor) {
        return drawText(fontId, graphics, text, 0, text.length(), x, y, anchor);
    }

    public static final int getCharAdvance(int fontId, char c) {
        if (fontInfo[fontId][0] == 1) {
            return charAdvance(fontId, c);
        }
        return 0;
    }

    public static final int getCharSpacing(int fontId, char c) {
        if (fontInfo[fontId][0] == 1) {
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
        if (fontInfo[fontId][0] == 1) {
            return measureText(fontId, text, start, length);
        }
        return 0;
    }

    public static final int getFontHeight(int fontId) {
        if (fontInfo[fontId][0] == 1) {
            return getBitmapFontHeight(fontId);
        }
        return 0;
    }

    public static final int getLineHeight(int fontId) {
        if (fontInfo[fontId][0] == 1) {
            return getBitmapLineHeight(fontId);
        }
        return 0;
    }

    /**
     * True when a visible char has glyph -2 (missing); markup chars are ignored.
     */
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

    public static final int getFontType(int fontId) {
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
            // Slot 24 holds the range count, and slots 25-26 the first and last chars overall.
            // charAdvance and charSpacing use these as a quick bounds test, which requires the
            // ranges to be in ascending order.
            ranges[24] = rangeCount;
            ranges[25] = ranges[0];
            ranges[26] = ranges[3 * (rangeCount - 1) + 1];
        }
        return offset;
    }
    public static int viewMode;
    private static byte[][] fontGlyphs;
    private static byte[][] fontShadows;
    public static int[] crcTable;
    public static int minScroll;

    /**
     * "/fnt" has the glyph table count at byte 3. Each table has 2 skipped bytes, glyph ranges and
     * shadow ranges, then, per language, a count byte and 4-byte overrides (char, glyph, shadow).
     * Next comes a font count byte. Each font has 2 skipped bytes, an unsigned short length and
     * the info bytes, followed by width ranges when info[0] and info[10] are both 1. Only the
     * current language's overrides are applied, so fonts must be reloaded after a language change.
     */
    public static final void loadFonts() {
        AppTHQwale.readResource("/fnt");
        int offset = 3;
        byte[] data = AppTHQwale.dataBlob;
        offset++;
        byte glyphTableCount;
        charRanges = new short[glyphTableCount = data[3]][];
        glyphCells = new byte[glyphTableCount][];
        shadowRanges = new short[glyphTableCount][];
        shadowCells = new byte[glyphTableCount][];
        for (int i = 0; i < glyphTableCount; ++i) {
            offset += 2;
            int next = AppTHQwale.loadFontRanges(i, glyphCells, charRanges, offset);
            offset = AppTHQwale.loadFontRanges(i, shadowCells, shadowRanges, next);
            int languages = AppTHQwale.getLanguageCount();
            for (int j = 0; j < languages; ++j) {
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
                        glyphCells[i][charRanges[i][range * 3 + 2] + c - charRanges[i][range * 3 + 0]] = glyph;
                        int shadowRange = AppTHQwale.findGlyphRange(shadowRanges[i], c);
                        shadowCells[i][shadowRanges[i][shadowRange * 3 + 2] + c - shadowRanges[i][shadowRange * 3 + 0]] = shadow;
                    } else {
                        offset += 4;
                    }
                }
            }
        }
        byte fontCount;
        charWidthRanges = new short[fontCount = AppTHQwale.dataBlob[offset++]][];
        charWidths = new byte[fontCount][];
        for (int i = 0; i < fontCount; ++i) {
            offset += 2;
            short length = AppTHQwale.readShort(AppTHQwale.dataBlob, offset);
            offset += 2;
            fontInfo[i] = new byte[length];
            System.arraycopy(AppTHQwale.dataBlob, offset, fontInfo[i], 0, length);
            offset += length;
            if (fontInfo[i][0] == 1 && fontInfo[i][10] == 1) {
                offset = AppTHQwale.loadFontRanges(i, charWidths, charWidthRanges, offset);
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (fontInfo[i][0] != 0) continue;
            byte spec = fontInfo[i][1];
            // For a system font, info[1] packs the Font face (0x60), style (7) and size (0x18)
            // bits.
            fonts[i] = Font.getFont(spec & 0x60, spec & 7, spec & 0x18);
        }
    }

    /**
     * info layout: [1] step from one char to the next, [2] step outside the ranges (negative =
     * cell width), [3] top padding, [4] bottom padding, [5] extra font height, [6] shadow y
     * offset, [7] glyph sprite, [8] shadow flag, [9] shadow sprite, [10] width table flag, [11]
     * glyph table. With info[1] = 7 and 8-wide cells, a char advances 8 with spacing -1. Glyph -2
     * draws a red box, and -1 draws nothing but still advances. Returns the width drawn.
     */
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
        int lineHeight = AppTHQwale.getBitmapLineHeight(font);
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

    /**
     * Returns -1 for chars outside every range; a stored -2 marks a char known to have no glyph.
     */
    private static final int charGlyphIndex(int font, char c) {
        int result;
        int range;
        short[] ranges;
        int table = fontInfo[font][11];
        if ((range = AppTHQwale.findGlyphRange(ranges = charRanges[table], c)) < 0) {
            result = -1;
        } else {
            int base = range * 3;
            result = glyphCells[table][ranges[base + 2] + (c - ranges[base + 0])];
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
            result = shadowCells[table][ranges[base + 2] + (c - ranges[base + 0])];
        }
        return result;
    }

    /**
     * With a width table, advance plus spacing equals the stored width; without one, it equals
     * info[1]. Chars outside the ranges advance 0.
     */
    private static final int charAdvance(int font, char c) {
        byte[] info = fontInfo[font];
        int range = info[11];
        short[] ranges = charRanges[range];
        short[] widthRanges = charWidthRanges[font];
        if (c < ranges[25] || c > ranges[26]) {
            return 0;
        }
        if (info[10] != 0 && ((range = AppTHQwale.findGlyphRange(widthRanges, c)) >= 0)) {
            return charWidths[font][widthRanges[range * 3 + 2] + (c - widthRanges[range * 3 + 0])] - info[1] + AppTHQwale.getFrameWidth(info[7]);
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

    /**
     * Scans backwards so that "{...}" blocks and '|' take no width. Spacing is added after every
     * counted char except the last one.
     */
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

    private static final int getBitmapLineHeight(int font) {
        byte[] info = fontInfo[font];
        return AppTHQwale.getFrameHeight(info[7]) + info[3] + info[4];
    }

    private static final int getBitmapFontHeight(int font) {
        byte[] info = fontInfo[font];
        return AppTHQwale.getFrameHeight(info[7]) + info[3] + fontInfo[font][5];
    }

    /**
     * Cycles fonts 0, 1, 2, then off. Fonts that are not bitmap fonts or whose sprites are not
     * loaded are skipped by recursion.
     */
    public static final void nextPreviewFont() {
        ++previewFont;
        if (previewFont >= 3) {
            previewFont = -1;
            previewText = null;
            AppTHQwale.markDirty(true);
            return;
        }
        if (fontInfo[previewFont][0] == 1 && AppTHQwale.getFrameImage(fontInfo[previewFont][7], 0) != null && AppTHQwale.getFrameImage(fontInfo[previewFont][9], 0) != null) {
            short[] ranges = charRanges[fontInfo[previewFont][11]];
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < ranges[24]; ++i) {
                for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ++ch) {
                    int glyph;
                    if ((glyph = AppTHQwale.charGlyphIndex(previewFont, (char)ch)) == -1 || glyph == -2) continue;
                    stringBuffer.append((char)ch);
                }
            }
            previewText = stringBuffer.toString();
            return;
        }
        AppTHQwale.nextPreviewFont();
    }

    public static final void drawPreview(Graphics graphics, int width, int height) {
        if (previewText != null) {
            graphics.setColor(0x666666);
            AppTHQwale.fillRect(graphics, 0, 0, width, height);
            AppTHQwale.drawWrappedText(graphics, 0, 0, width, height, previewText, previewFont, previewFont, 6);
        }
    }

    public static final int getPressedDirection() {
        return AppTHQwale.getDirectionKey();
    }

    /**
     * Negative codes are kept by magnitude in a second mask. Codes beyond ±63 are never held.
     */
    public static final boolean isKeyHeld(int key) {
        if (key >= 0) {
            return (heldKeys & 1L << key) > 0L;
        }
        return (heldNegativeKeys & 1L << -key) > 0L;
    }

    public static final boolean isKeyLatched(int action) {
        return (latchedActions & 1L << action) > 0L;
    }

    public static final void clearLatchedPress() {
        latchedActions = 0L;
    }

    public static final void clearHeldKeys() {
        heldKeys = 0L;
        heldNegativeKeys = 0L;
    }

    public static final int getLastPressTime() {
        return lastPressTime;
    }

    public static final int getLastReleaseTime() {
        return lastReleaseTime;
    }

    public static final void resetKeyCounters() {
        lastPressTime = 0;
        lastReleaseTime = 0;
    }

    /**
     * Returns the negated press time when pressed equals the press already handled and either the
     * key was released since or repeatDelay has not passed. Callers therefore see a fresh press
     * only after the delay: handled 1000, now 1200, delay 300, still held gives -1000.
     */
    public static final int getRepeatPressTime(int handledPressTime, int repeatDelay) {
        int now = AppTHQwale.currentTime();
        int pressed = AppTHQwale.getLastPressTime();
        int released = AppTHQwale.getLastReleaseTime();
        if (handledPressTime == pressed && (pressed < released || now - pressed < repeatDelay)) {
            return -pressed;
        }
        return pressed;
    }

    /**
     * Applies releases deferred by keyReleased; runs once per frame, after the game logic.
     */
    public static final void clearKeyState() {
        latchedActions &= pendingActionReleases ^ 0xFFFFFFFFFFFFFFFFL;
        pendingActionReleases = 0L;
        heldKeys &= pendingKeyReleases ^ 0xFFFFFFFFFFFFFFFFL;
        pendingKeyReleases = 0L;
        heldNegativeKeys &= pendingNegativeReleases ^ 0xFFFFFFFFFFFFFFFFL;
        pendingNegativeReleases = 0L;
    }

    /**
     * Called on the UI thread. The key is recorded as held first, and soft keys may then consume
     * it. Otherwise cheat digits are collected, and a pending key, a list cursor move or the
     * mapped action may consume it. Anything left is sent as key 62.
     */
    public static final void keyPressed(int key) {
        synchronized (lock) {
            lastPressTick = frameTick;
            if (key == 0) {
                return;
            }
            lastPressTime = AppTHQwale.currentTime();
            // key codes 0..63 and -63..-1 are kept in two bit masks
            if (key >= 0 && key <= 63) {
                heldKeys |= 1L << key;
                pendingKeyReleases &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
            } else if (key < 0 && key >= -63) {
                heldNegativeKeys |= 1L << -key;
                pendingNegativeReleases &= 1L << -key ^ 0xFFFFFFFFFFFFFFFFL;
            }
            if (AppTHQwale.handleKey(key)) {
                return;
            }
            int action = AppTHQwale.mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            // Fire always maps to action 8, whether it came from the game action or the '5' key.
            if (AppTHQwale.isFireKey(key)) {
                action = 8;
            }
            if (action != 0) {
                latchedActions |= 1L << action;
                pendingActionReleases &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
            }
            AppTHQwale.handleDigitKey(key);
            if (AppTHQwale.pressPendingKey()) {
                return;
            }
            if (AppTHQwale.moveListCursor()) {
                return;
            }
            if (action != 0 && AppTHQwale.handleAction(action)) {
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
            lastReleaseTime = AppTHQwale.currentTime();
            // a release within the same frame as its press is deferred
            if (frameTick > lastPressTick) {
                if (key >= 0 && key <= 63) {
                    heldKeys &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
                } else if (key < 0 && key >= -63) {
                    heldNegativeKeys &= 1L << -key ^ 0xFFFFFFFFFFFFFFFFL;
                }
            } else if (key >= 0 && key <= 63) {
                pendingKeyReleases |= 1L << key;
            } else if (key < 0 && key >= -63) {
                pendingNegativeReleases |= 1L << -key;
            }
            int action = AppTHQwale.mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            if (AppTHQwale.isFireKey(key)) {
                action = 8;
            }
            if (action != 0) {
                if (frameTick > lastPressTick) {
                    latchedActions &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
                } else {
                    pendingActionReleases |= 1L << action;
                }
            }
            return;
        }
    }

    /**
     * Moves index by step within 0..count-1, wrapping or stopping at the ends. Keys are cleared
     * after a move so one press moves one entry.
     */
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
        return AppTHQwale.moveCursorStep(index, count, wrap, AppTHQwale.keyDy(AppTHQwale.getPressedDirection()));
    }

    /**
     * Codes -6 and -7 are the ones handleKey treats as soft keys, so they map to no game action; 0
     * counts as fire.
     */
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
        return canvas.getGameAction(key);
    }

    // Digits typed between '*' and '#' build a code, four bits per digit.
    private static final void handleDigitKey(int key) {
        // '*' (42) starts a code and '#' (35) ends it; outside a code, digitBuffer is -1. "*12#"
        // gives 0x12, which is 18.
        if (key == 42) {
            digitBuffer = 0;
        } else if (key == 35) {
            AppTHQwale.applyCheatCode(digitBuffer);
            if (digitBuffer == 2168) {
                AppTHQwale.toggleBuffer();
            }
            if (digitBuffer == 1927 && AppTHQwale.getLanguageCode() != null) {
                AppTHQwale.toggleStringCheck();
            }
            if (digitBuffer == 872) {
                AppTHQwale.nextPreviewFont();
            }
            digitBuffer = -1;
        } else if (key >= 48 && key <= 57) {
            digitBuffer <<= 4;
            digitBuffer |= key - 48;
        }
    }

    /**
     * Record 1 holds the data. A missing store, an empty store or any failure resets to defaults.
     */
    public static final void loadRecord(String string) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(string, false);
            if (recordStore == null) {
                AppTHQwale.resetRecord(string);
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                AppTHQwale.resetRecord(string);
                return;
            }
            recordStore.getRecord(1, dataBlob, 0);
            AppTHQwale.readByKey(string, dataBlob, 0);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            AppTHQwale.resetRecord(string);
        }
    }

    /**
     * The first save adds record 1 and later saves overwrite it; failures are ignored.
     */
    public static final void saveRecord(String string) {
        try {
            int length = AppTHQwale.writeByKey(string, dataBlob, 0);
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

    /**
     * Big-endian, like readInt, readShort and the write helpers; the write helpers return the
     * offset after the value.
     */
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

    /**
     * Row-major, with cellWidths[table] columns per row.
     */
    public static final int getCell(int table, int row, int column) {
        return cellTables[table][cellWidths[table] * row + column];
    }

    public static final int getRowCount(int table) {
        return cellTables[table].length / cellWidths[table];
    }

    /**
     * "/db" has the table count at byte 3. Each table has a column count, one size byte per
     * column, an unsigned short row count, then the cells row by row. The whole file must fit in
     * dataBlob.
     */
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
            int[] tableCells = new int[rows * columns];
            int position = 0;
            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    // big-endian value; only the first byte keeps its sign
                    int value = 0;
                    // A 2-byte column holding FF FE yields -2; a 1-byte column holding 80 yields
                    // -128.
                    for (int b = 0; b < columnSizes[column]; ++b) {
                        int shifted = value << 8;
                        int next = AppTHQwale.dataBlob[offset++];
                        if (b > 0) {
                            next &= 0xFF;
                        }
                        value = shifted | next;
                    }
                    tableCells[position++] = value;
                }
            }
            cellTables[table] = tableCells;
            cellWidths[table] = columns;
        }
    }

    // Integer square root of a value scaled by 2^12.
    public static final int sqrtFixed(int value) {
        // Example: 4.0, stored as 4 << 12 = 16384, gives 8192, which is 2.0 in the same scale.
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
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int sheetWidth = image.getWidth();
        int sheetHeight = image.getHeight();
        // Cells are numbered row by row across the sheet; srcY wraps modulo the sheet height.
        int columns = sheetWidth / width;
        int srcX = frame % columns * width;
        int srcY = frame / columns * height % sheetHeight;
        int left = AppTHQwale.max(x, oldClipX);
        int top = AppTHQwale.max(y, oldClipY);
        AppTHQwale.setClip(graphics, left, top, AppTHQwale.min(x + width, oldClipX + oldClipWidth) - left, AppTHQwale.min(y + height, oldClipY + oldClipHeight) - top);
        // Under a rotation or flip, the cell's source corner is remapped to where the cell lies in
        // the transformed sheet. The whole sheet is then drawn offset so that the cell lands at x,
        // y inside the clip.
        boolean rotated = false;
        switch (transform & 3) {
            case 1: {
                int temp = srcY;
                srcY = sheetWidth - srcX - width;
                srcX = temp;
                rotated = true;
                break;
            }
            case 2: {
                srcX = sheetWidth - srcX - width;
                srcY = sheetHeight - srcY - height;
                break;
            }
            case 3: {
                int temp = sheetHeight - srcY - height;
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
                drawX = x - (rotated ? sheetHeight - (srcX + height) : sheetWidth - (srcX + width));
                drawY = y - srcY;
                break;
            }
            case 8: {
                drawX = x - srcX;
                drawY = y - (rotated ? sheetWidth - (srcY + width) : sheetHeight - (srcY + height));
                break;
            }
            case 12: {
                drawX = x - (rotated ? sheetHeight - (srcX + height) : sheetWidth - (srcX + width));
                drawY = y - (rotated ? sheetWidth - (srcY + width) : sheetHeight - (srcY + height));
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
        AppTHQwale.setClip(graphics, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    /**
     * One entry per code of "en,de,es,fr,it", in that order.
     */
    private static final String defaultNameList = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
    private static final String defaultResumeList = "Resume,Weiter,Seguir,Retour,Riprendi";
    private static final String defaultPausedList = "Paused,Pausiert,En pausa,Pause,In pausa";
    private static final String defaultExitList = "Exit,Been.,Salir,Quit.,Esci";
    private static final String defaultSelectList = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
    public static int pauseHelpTopic;
    public static int frameIndex;
    private static boolean phoneCall;
    private static boolean keyPressed;
    public static String languageList;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int maxLineWidth;
    private static boolean activeFlag;
    private static byte[][] alphaTables;
    private static boolean animating;
    private static boolean loaded;
    private static boolean loaded2;
    public static byte[] levelData;
    public static boolean[] unlocked;
    public static boolean[] completed;
    public static int level;
    public static byte difficulty;
    public static int scrollOffset;
    public static boolean hasFocus;
    public static boolean sfxEnabled;
    public static int pageIndex;

    /**
     * The language record is saved at once. On first run, fonts and strings are loaded later by
     * runLoading. Otherwise they are reloaded here, and all strings are dropped so the next
     * loading round reads them again.
     */
    public static void switchLanguage(int targetLang) {
        boolean firstRun = languageCode == null;
        setLanguageIndex(targetLang);
        saveRecord("walela");
        if (!firstRun) {
            loadFonts();
            indexStrings();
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

    /**
     * Codes missing from the built-in list give null.
     */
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
        int direction = AppTHQwale.keyDy(AppTHQwale.getPressedDirection());
        if (direction != 0) {
            AppTHQwale.setLanguageIndex(AppTHQwale.languageIndex + direction);
            AppTHQwale.clearHeldKeys();
            AppTHQwale.clearLatchedPress();
            markDirty(true);
        }
    }
    public final void reloadLanguage() {
        switchLanguage(languageIndex);
        loadGameLink();
    }

    // Assembles a palette PNG in memory: signature, IHDR, PLTE, optional tRNS, stored-block IDAT, IEND.
    private static final int writePngData(byte[] out, byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int transform) {
        // a 90 or 270 degree transform swaps the image dimensions
        boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
        int pngWidth = rotated ? height : width;
        int pngHeight = rotated ? width : height;
        // Pixels are one palette index per byte, copied row by row with filter 0. The transform
        // only swaps width and height, so pixels must already be stored in that orientation. A
        // 16x16 image with 16 colours takes 8 + 25 + 60 + 13 + 295 + 12 = 413 bytes; the total
        // must fit in imageBuffer (8208).
        int pos = writeInt(out, 0, -1991225785);
        pos = writeInt(out, pos, 218765834);
        pos = writeInt(out, pos, 13);
        int chunkStart = pos;
        pos = writeInt(out, pos, 1229472850);
        pos = writeInt(out, pos, pngWidth);
        pos = writeInt(out, pos, pngHeight);
        // Bit depth 8, colour type 3 (palette), compression 0 and filter 0; the next byte is
        // interlace 0.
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
        // A chunk of length 0 is left out, so every palette entry stays opaque.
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
        // One filter byte per row.
        int rawSize = pngWidth * pngHeight + pngHeight;
        int chunkLength = 11 + rawSize;
        pos = writeInt(out, pos, chunkLength);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229209940);
        // zlib header followed by a single stored deflate block
        out[pos++] = 120;
        out[pos++] = -38;
        // Final block, stored type. LEN and its one's complement NLEN follow, low byte first, so
        // rawSize must stay below 65536.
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

        // Adler-32 covers only the uncompressed row data, as zlib requires.
        pos = writeInt(out, pos, (int)adler32Of(out, dataStart, pos - dataStart));
        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        pos = writeInt(out, pos, 0);
        chunkStart = pos;
        pos = writeInt(out, pos, 1229278788);
        pos = writeInt(out, pos, (int)crc32(out, chunkStart, pos - chunkStart));
        return pos;
    }

    /**
     * Uses the shared imageBuffer, so only one image can be built at a time.
     */
    public static final Image buildImage(byte[] pixels, int width, int height, byte[] palette, byte[] transparency, int transform) {
        int length = writePngData(AppTHQwale.imageBuffer, pixels, width, height, palette, transparency, transform);
        return Image.createImage(AppTHQwale.imageBuffer, 0, length);
    }

    /**
     * DirectGraphics takes ARGB, so full alpha is added. transparentColor has no alpha bits, so a
     * colour with the same RGB is drawn with alpha 0.
     */
    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int color = g.getColor() | -16777216;
        if ((color & 16777215) == (transparentColor & 16777215)) {
            color = transparentColor;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, color);
    }

    /**
     * Runs in worker slot 3 until another thread takes that slot or it is cleared. The loop sleeps
     * at least 10 ms per tick: with frameRate 60 and a tick that took 15, it sleeps 45.
     */
    public static void runLoop() {
        while(!isSuperseded(3)) {
            long start = Stopwatch.now();
            tickFrame();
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

    /**
     * Game logic runs inside painting, under lock from drawScene: first the timer, then per-state
     * actions, then deferred key releases. The pending key is pressed after rendering, so its
     * state change shows on the next frame.
     */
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

    /**
     * While paused, every key is swallowed and only -6 resumes. Otherwise -6 uses key slot 0, or 5
     * if that is empty; -7 uses slot 1 or 3; and 0 uses slot 3.
     */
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
        int count = countTokens(list);
        for (int langIndex = 0; langIndex < count; langIndex++) {
            String langCode = getToken(list, langIndex, ',');
            if (langCode.equals(code)) {
                return langIndex;
            }
        }
        return -1;
    }

    /**
     * "en,de,es" gives 3; a comma at index 0 adds no field.
     */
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
                String code = getToken(languageList, i, ',');
                if (code.equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        languageIndex = -1;
    }
    /**
     * Keeps only the language part, so "de-DE" and "de_DE" both give "de". Returns null unless it
     * appears in the built-in list.
     */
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

    /**
     * Wraps around: -1 becomes the last language, and languageCount becomes 0. languageCount must
     * be positive.
     */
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

    /**
     * The JAD property lists the offered languages. Unknown codes are dropped and the order is
     * kept; without the property, all five are offered.
     */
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

    /**
     * The third argument is the end x, not a width; drawVLine likewise takes the end y.
     */
    public static final void drawHLine(Graphics g, int x, int y, int w) {
        g.drawLine(x, y, w, y);
    }

    public static final void drawVLine(Graphics g, int x, int y, int h) {
        g.drawLine(x, y, x, h);
    }

    /**
     * Table 0, column 2 of the state: a low byte of 1 marks a text-frame state. The next byte
     * picks the frame slot, and the third byte the text (0 = getStateText, n = string 101 + n).
     */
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

    public static final void setFrame(TextLayout frame, int index, long layoutData, int bodyFont, int headerFont, int level) {
        frame.init(layoutData, bodyFont, headerFont, level);
        frameSlots[index] = frame;
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
        drawWrappedTextEx(g, x, y, width, height, text, headerFont, bodyFont, anchor, true);
    }

    /**
     * Lines come from wrapLines. VCENTER (2) centres the block vertically and BOTTOM (32) places
     * it at the bottom. With checkUnderscore, '_' marks soft breaks that drawText removes.
     */
    public static final void drawWrappedTextEx(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor, boolean checkUnderscore) {
        boolean foundUnderscore = false;
        if (checkUnderscore) {
            foundUnderscore = hasUnderscore(text);
        }
        int textHeight = wrapLines(width, height, text, headerFont, bodyFont);
        int textIndex = 0;
        int currentLine = -1;

        for(int line = 0; line < 20; ++line) {
            int lineWidth = lineLengths[line];
            if (lineWidth < 0) {
                break;
            }

            currentLine = pickLineFont(currentLine, text, textIndex, headerFont, bodyFont);
            int lineAdvance = 0 + getLineHeight(currentLine);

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

    /**
     * Measures at most 20 lines and stops once height is reached. Hitting 20 lines returns height
     * + 1, so callers treat it as overflow; otherwise lineLengths ends with -1 after the last
     * line.
     */
    public static final int wrapLines(int width, int height, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int textIndex = 0;

        int lineIndex = 0;
        int currentLine = -1;
        int textLength = text.length();

        while(lineIndex < 20 && textIndex < textLength && totalHeight < height) {
            currentLine = pickLineFont(currentLine, text, textIndex, headerFont, bodyFont);
            int lineHeight = 0 + getLineHeight(currentLine);
            lineLengths[lineIndex] = (short)measureLine(currentLine, width, text, textIndex);
            totalHeight += lineHeight;
            textIndex += lineLengths[lineIndex];
            ++lineIndex;
        }

        if (lineIndex >= 20) {
            return height + 1;
        }

        for(; lineIndex < 20; ++lineIndex) {
            lineLengths[lineIndex] = -1;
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
        // After an {i} tag, the line is indented by 12 pixels.
        if ('i' == alignMode) {
            currentWidth += 12;
        }

        while(!bold && currentWidth < maxWidth && textPos < textLength) {
            currentChar = text.charAt(textPos);
            if (currentChar == '{') {
                ++textPos;
                while(currentChar != '}' && textPos < textLength) {
                    currentChar = text.charAt(textPos);
                    // A 't' inside a tag moves to the next 12-pixel tab stop, so 30 becomes 36.
                    if (currentChar == 't') {
                        currentWidth = (currentWidth / 12 + 1) * 12;
                    }
                    ++textPos;
                }
            } else {
                int widthBefore = currentWidth + charHeight;
                charHeight = getCharSpacing(font, currentChar);
                currentWidth = widthBefore + getCharAdvance(font, currentChar);
                if (currentChar != ' ' && currentChar != '\t') {
                    // A '-' that follows a letter is a break point and stays on this line.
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
                        // A blank before a digit is no break point when it follows another digit,
                        // so "1 000" stays together. A blank before ':', '?' or '!' is no break
                        // point either.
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

        // Trailing blanks are consumed into this line. Otherwise an overflowing line backs up to
        // just after its last break point, and a word with no break point is cut at the width.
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

        // maxLineWidth records the widest line measured and is never reset here.
        if (currentWidth < maxWidth && currentWidth > maxLineWidth) {
            maxLineWidth = currentWidth;
        }

        return textPos - startPos;
    }

    public static final void drawLines(Graphics g, int x, int y, String text, int textPos, short[] lengths, int breakTag, int lineStart, int lineCount, int headerFont, int bodyFont, int alignment, boolean underline) {
        int currentTextPos = textPos;
        int lastBreak = -1;

        for(int line = 0; line < lineCount; ++line) {
            int lineLength = lengths[lineStart + line];
            updateTextStyle(text, currentTextPos + lineLength - 2);

            lastBreak = pickLineFont(lastBreak, text, currentTextPos, headerFont, bodyFont);
            drawText(g, lastBreak, text, currentTextPos, lineLength, breakTag, x, y, alignment, underline, secondWord(getClipRect()));
            y = y + getLineHeight(lastBreak) + 0;
            currentTextPos += lineLength;
        }

    }

    // Picks headerFont for a line that starts with the {h} tag, bodyFont otherwise.
    public static final int pickLineFont(int current, String text, int pos, int headerFont, int bodyFont) {
        int length = text.length();
        int nextChar;
        // With no current font, the paragraph start ('|' or the start of the text) is found by
        // scanning back. Otherwise the font only changes right after a '|'.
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

    /**
     * Returns the index of a "{tag}" lying wholly before end, or -1.
     */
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
	public static int screenMode;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	private static int keyState;
	private static final int[] keyBuffer = new int[16];
	private static int keyBufferCount;
	public static int frameCount;
	private static boolean keyReleased;
	private static int[] toggleStates = {0, 1, 0};
	private static int textCursor;
	private static int soundChannels = 3;
	private static boolean musicPlaying;
	private static int musicId;
	private static boolean soundLoaded;
	private static int volume;
	private static boolean soundPaused;
	private static short[][] fontMetrics;
	private static int fontHeight;
	private static long lastFrameTime;
	private static long frameStartTime;
	private static int lineSpacing;
	public static int lineHeight;
	private static int adlerSeed;
	private static int adlerLow;
	private static int adlerHigh;
	public static int helpTopic;
	private static Image[] splashImages;
	private static int splashStage;
	private static int splashStageTime;
	public static volatile int appState;
	private static boolean pauseLocked;
	public static int score;
	public static int[] highScores;
	private static byte[] saveData;
	public static int[] levelTimes;
	public static boolean[] levelUnlocked;
	public static int[] tileMap;
	public static int mapHeight;
	private static int gameTicks;
	public static byte playerDirection;
	public static int targetX;
	public static int targetY;
	public static int speed;
	public static char[] nameChars;
	public static boolean bonusActive;
	public static boolean turnFinished;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int bonusTime;
	public static boolean timerRunning;
	public static boolean spawnPending;
	public static int cursorMinX;
	public static int cursorMaxX;
	public static int cursorMinY;
	public static int cursorMaxY;
	public static boolean cursorVisible;
	public static int selectedTile;
	public static int tileCount;
	public static int moveCount;
	public static boolean vibrateOn;
	public static boolean cheatsEnabled;
	public static boolean hintsOn;
	public static int directionX;
	public static int directionY;
	private static int animFrame;
	private static int animTimer;
	private static String statusText;
	private static int statusTimer;
	private static int messageId;

	/**
	 * Draws one line. Trailing blanks and '|' are dropped, and with wrap, '_' is removed except a
	 * final one, which becomes '-'. Text after "{r}" is drawn right-aligned to outerRight by a
	 * second call. {l}, {c} and {i} tags set left, centred or indented alignment, and tag contents
	 * are not drawn.
	 */
	private static final void drawText(Graphics graphics, int font, String text, int lineStart, int lineLength, int nextLineLength, int x, int y, int flags, boolean wrap, int outerRight) {
		int measureLength = lineLength;
		if (nextLineLength >= 0) {
			lineLength = nextLineLength;
		}

		// trim trailing blanks and line separators
		char c;
		for (; lineLength > 0 && ((c = text.charAt(lineStart + lineLength - 1)) == ' ' || c == '\t' || c == '|'); lineLength--) {}

		if (wrap) {
			StringBuffer b = new StringBuffer();

			for (int i = 0; i < lineLength; ++i) {
				char ch = text.charAt(lineStart + i);
				if (ch == '_') {
					if (i == lineLength - 1) {
						b.append('-');
					}
				} else {
					b.append(ch);
				}
			}

			text = b.toString();
			lineStart = 0;
			measureLength = lineLength = text.length();
		}

		int advance = lineStart + lineLength;
		int tagPos;
		if ((tagPos = findBrace(text, 'r', lineStart, advance)) >= lineStart) {
			advance = tagPos + 3;
		}

		if (alignMode != '\0') {
			if (alignMode == 'c') {
				flags = (flags | 1) & ~0xc;
			} else {
				flags = (flags | 4) & ~9;
				if (alignMode == 'i') {
					int iconPos = text.indexOf("{i}", lineStart);
					int iconInline = lineStart < iconPos && iconPos < lineStart + lineLength ? text.charAt(iconPos - 1) != '}' ? 1 : 0 : 0;

					if (iconInline == 0) {
						x += 12;
					}
				}
			}
		}

		// Centring is computed here from the measured width, and the text is then drawn as LEFT.
		if ((flags & 1) != 0) {
			x += outerRight - getTextWidthRange(font, text, lineStart, measureLength) >> 1;
			flags = (flags & ~1) | 4;
		} else if ((flags & 8) != 0) {
			x += outerRight;
		}

		int segmentStart = lineStart;
		for (int brace = text.indexOf(123, segmentStart); brace >= 0 && brace < advance; brace = text.indexOf(123, segmentStart)) {
			x += drawText(font, graphics, text, segmentStart, brace - segmentStart, x, y, flags);
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= advance) {
				segmentStart = advance;
				break;
			}

			// a tag ending in 't' moves to the next tab stop
			if (text.charAt(segmentStart - 1) == 't') {
				x = (x / 12 + 1) * 12;
			}

			++segmentStart;
		}

		drawText(font, graphics, text, segmentStart, advance - segmentStart, x, y, flags);
		if (advance < lineStart + lineLength) {
			drawText(graphics, font, text, advance, lineLength + lineStart - advance, nextLineLength, 0, y, 24, wrap, outerRight);
		}
	}

	/**
	 * Sets alignMode from the nearest {l}, {c} or {i} tag at or before index; a '|' in between
	 * resets it.
	 */
	private static final void updateTextStyle(String text, int index) {
		for (int i = index; i >= 0; i--) {
			char c;
			if ((c = text.charAt(i)) == '|') {
				alignMode = '\0';
				return;
			}

			char tag;
			if (c == '}' && i > 1 && text.charAt(i - 2) == '{'
					&& ((tag = text.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				alignMode = tag;
				return;
			}
		}

		alignMode = '\0';
	}

	public static TextLayout createFrame() {
		return new TextLayout(0);
	}

	/**
	 * Standard reflected CRC-32, as used by PNG; the table is built on first use. The result is
	 * returned unsigned in a long.
	 */
	public static long crc32(byte[] data, int offset, int len) {
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n) {
				int c = n;

				for (int k = 7; k >= 0; --k) {
					if ((c & 1) != 0) {
						c = -306674912 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}

				crcTable[n] = c;
			}
		}

		do {
			--len;
			if (len < 0) {
				return (long) (~crc) & 4294967295L;
			}

			crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
		} while (true);
	}

	/**
	 * Standard zlib Adler-32. With reset false, the sums continue from the previous call.
	 */
	public static long adler32(boolean reset, byte[] data, int offset, int len) {
		int chunk;
		if (reset) {
			adlerSeed = 1;
			adlerLow = adlerSeed & '\uffff';
			adlerHigh = adlerSeed >>> 16;
		}

		while (len > 0) {
			// 5552 bytes is the longest run before the sums can overflow
			chunk = len < 5552 ? len : 5552;
			len -= chunk;

			int remaining = chunk;
			do {
				--remaining;
				if (remaining < 0) {
					break;
				}

				adlerLow += data[offset++] & 255;
				adlerHigh += adlerLow;
			} while (true);

			adlerLow %= 65521;
			adlerHigh %= 65521;
		}

		chunk = adlerHigh << 16 | adlerLow;
		return (long) chunk & 4294967295L;
	}

	public static long adler32Of(byte[] data, int offset, int len) {
		return adler32(true, data, offset, len);
	}

	public static void createTextFrames() {
		setFrame(createFrame(), 0, 5066734270414904L, 0, 1, 16);
		setFrame(createFrame(), 1, 4785293653573717L, 0, 1, 16);
		setFrame(createFrame(), 2, 5066820169760833L, 0, 1, 16);
	}

	/**
	 * Text of the text-frame states whose string byte is 0.
	 */
	public final String getStateText() {
		switch (currentState()) {
		case 3: return getEraseConfirmText();
		case 11: return getMainMenuConfirmText();
		case 12: return getExitLabel();
		case 19: return getStatusMessage();
		case 20: return getSlotDescription();
		case 22: return getItemDescription();
		case 23: return getGameFinishedText();
		case 24: return getFooterText();
		case 25: return getAboutText();
		case 27: return getHelpText();
		case 29: return getNewGameConfirmText();
		case 32: return getGameLinkLabel();
		case 36: return getLiveStatus();
		case 37: return getScreenTitle();
		case 38: return getQuitConfirmText();
		case 42: return getPauseHelpPageText();
		case 51: return getHelpPageText();
		case 52: return getInfoText();
		case 53: return getFooter();
		case 54: return getDemoEndText();
		case 62: return getVersionText();
		case 66: return getLabel();
		case 71: return getTipText();
		case 73: return getLevelEventText();
		}
		return null;
	}

	/**
	 * States 8, 40 and 49 keep their selection in their own fields; other states use listValues.
	 */
	public static final int getValue() {
		switch (currentState()) {
			case 8: return menuIndex;
			case 40: return pauseHelpTopic;
			case 49: return helpTopic;
		}

		return getCurrentValue();
	}

	public static final void setValue(int value) {
		int previous = getValue();
		switch (currentState()) {
			case 8:
				menuIndex = value;
				break;
			case 40:
				pauseHelpTopic = value;
				break;
			case 49:
				helpTopic = value;
				break;
			default:
				setCurrentValue(value);
				break;
		}

		if (value != previous) {
			refreshKeysIfChanged();
		}
	}

	public static final int getCapacity() {
		switch (currentState()) {
			case 8: return getEntryCount();
			case 40: return getPauseHelpTopicCount();
			case 49: return getHelpTopicCount();
		}
		return getMenuItemCount();
	}

	public static final int getEntry(int index) {
		return getItemFlags(index);
	}

	public static final String getName(int index) {
		switch (currentState()) {
			case 8: return getLabel(index);
			case 40: return getPauseHelpTopicName(index);
			case 49: return getHelpTopicName(index);
		}
		return getNameAt(index);
	}

	/**
	 * Worker slot 0 loads resources and slot 3 runs the main loop; slots 1 and 2 do nothing.
	 */
	public final void runStep(int step) {
		switch (step) {
			case 0:
				runLoading();
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				runLoop();
				break;
		}
	}

	/**
	 * A worker finds its slot by thread identity and gives up if it no longer owns one. When it
	 * finishes, it frees the slot unless another thread has taken it.
	 */
	public final void run() {
		int slot;

		synchronized (workers) {
			if ((slot = findCurrentSlot()) == -1) {
				return;
			}
		}

		try {
			runStep(slot);
		} catch (Exception e) {
		}

		synchronized (workers) {
			if (!isSuperseded(slot)) {
				clearOwner(slot);
			}
		}
	}

	/**
	 * Long-running work polls this and stops once its slot is reassigned or cleared.
	 */
	public static final boolean isSuperseded(int slot) {
		boolean superseded;
		synchronized (workers) {
			superseded = workers[slot] != Thread.currentThread();
		}
		return superseded;
	}

	public static final void clearOwner(int slot) {
		synchronized (workers) {
			workers[slot] = null;
		}
	}

	public static final void startWorker(int slot) {
		startThread(slot, 1);
	}

	/**
	 * The slot is set before start so that run can find it.
	 */
	public static final void startThread(int slot, int priority) {
		Thread thread = new Thread(instance);
		thread.setPriority(priority);
		synchronized (workers) {
			workers[slot] = thread;
		}

		thread.start();
	}

	private static final int findCurrentSlot() {
		Thread t = Thread.currentThread();

		for (int i = 0; i < 4; ++i) {
			if (workers[i] == t) {
				return i;
			}
		}
		return -1;
	}

	public void destroyApp(boolean unconditional) {
		cleanupApp();
	}

	public void startApp() {
		initApp();
	}

	/**
	 * Order matters: frame table, sound table, text frames, fonts and strings, then game setup,
	 * which reads app properties. The splash is then held until 8000 units have passed in the
	 * state, and key 65 leaves it.
	 */
	public final void runLoading() {
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}

		loadOutfits();
		init();
		createTextFrames();
		loadTexts();
		setupGame();

		// keep the splash screens up for at least eight seconds
		for (int remaining = 8000 - getStateElapsed(); remaining >= 100; remaining = 8000 - getStateElapsed()) {
			try {
				Thread.sleep(remaining);
			} catch (Exception e) {
			}
		}

		synchronized (lock) {
			pressKey(65);
		}
	}

	public static void clearImages() {
		splashImages = null;
	}

	public static final void loadSplashImages() {
		splashImages = new Image[4];

		for (int i = 0; i < 4; ++i) {
			splashImages[i] = loadImage("/splash" + (i + 1) + ".png");
		}

		initTables();
	}

	/**
	 * Each of the four splash images stays for 2000 units. The previous image is freed once the
	 * next one is shown.
	 */
	public static final void drawSplash() {
		int newTime = getStateElapsed();
		int newDatabaseState = splashStage;

		if (newTime - splashStageTime > 2000 && newDatabaseState < 3) {
			++newDatabaseState;
		}

		if (canUpdate() || newDatabaseState != splashStage) {
			drawSplashFrame(newDatabaseState);
			graphics.drawImage(splashImages[newDatabaseState], 64, 80, 3);
			if (splashStage != newDatabaseState) {
				splashStage = newDatabaseState;
				splashStageTime = newTime;
				if (splashStage > 0) {
					splashImages[splashStage - 1] = null;
				}
			}
		}
	}

	private static final void drawSplashFrame(int stage) {
		int bgColor = 16777215;

		if (stage != 1 && stage != 2) {
			if (stage == 3) {
				bgColor = 10866432;
			}
		}

		setClip(graphics, 0, 0, 128, 160);
		graphics.setColor(bgColor);
		fillRect(graphics, 0, 0, 128, 160);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseInternal();
		}
	}

	/**
	 * frameTick changes under lock because keyPressed and keyReleased compare against it.
	 */
	public static final void tickFrame() {
		synchronized (lock) {
			++frameTick;
			updateSound();
		}
	}

	/**
	 * Returns once no other thread holds lock.
	 */
	public static final void syncBarrier() {
		synchronized (lock) {}
	}

	public static final void suspendGame() {
		synchronized (lock) {
			pauseInternal();
		}
	}

	public static final void resumeGameDefault() {
		resumeGame(false);
	}

	public static final void drawScene(Graphics g, int w, int h) {
		synchronized (lock) {
			paintFrame(g, w, h);

			if (isPaused()) {
				drawPauseOverlay(g);
			}

			drawPreview(g, w, h);
			drawStringCheck(g, w, h);
		}
	}

	private static final void drawPauseOverlay(Graphics g) {
		// The bar is 53 pixels tall.
		int hudHeight = max(44, 53);
		g.setColor(0);
		fillRect(g, 0, 160 - hudHeight, 128, hudHeight);
		g.setColor(13421772);
		drawLine(g, 1, 160 - hudHeight + 2, 126, 160 - hudHeight + 2);
		g.setFont(getDefaultFont());

		g.drawString(getPausedText(), 64, 160 - hudHeight + 6, 17);
		g.drawString(getResumeText(), 2, 158, 36);
	}

	public static final boolean isPaused() {
		if (appState == 2) {
			return true;
		}

		return false;
	}

	/**
	 * appState 0 means not started, 1 running and 2 paused; only a paused game resumes. The music
	 * layer is restarted before the other channels resume.
	 */
	public static final void resumeGame(boolean initial) {
		clearLatchedPress();
		clearHeldKeys();
		if (appState == 2) {
			appState = 1;
			resumeTimer();
			restartLayerSound(1);
			resumeSounds();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void setLocked(boolean locked) {
		pauseLocked = locked;
	}

	/**
	 * Ignored while pausing is locked by silenceAndLockPause. The one-second sleep runs while the
	 * caller holds lock, so painting, ticks and key handling all wait for it.
	 */
	public static final void pauseInternal() {
		if (pauseLocked) {
			return;
		}

		if (appState == 1) {
			appState = 2;

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}

			clearLatchedPress();
			clearHeldKeys();
			pauseSounds();
			markDirty(true);
			pauseTimer();
			pauseMusic();
			canvas.refresh();
		}
	}

	/**
	 * Progress is not saved while in state 26, the splash.
	 */
	public final void cleanupApp() {
		synchronized (lock) {
			resetTimer();
			clearAllCommands();
			if (currentState() != 26) {
				saveRecord("walegd");
			}
		}
	}

	/**
	 * Runs only on the first startApp. The database must be loaded before loadSplashImages, whose
	 * initTables call enters state 75.
	 */
	public final void initApp() {
		synchronized (lock) {
			if (appState == 0) {
				appState = 2;
				setInstance(this);
				loadDatabase();
				resumeGame(true);
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int currentTime() {
		return timer.elapsed;
	}

	/**
	 * Time spent in the current state, capped at its timeout.
	 */
	public static final int getStateElapsed() {
		return min(currentTime() - timerStart, timerEnd - timerStart);
	}

	public static final int getStateTimeout() {
		return timerEnd - timerStart;
	}

	public static final int currentState() {
		return currentStateId;
	}

	public static final Stopwatch getTimer() {
		return timer;
	}

	/**
	 * Slot 0 falls back to slot 5. The label is string 53 + key.
	 */
	public static final String getPrimaryCommandText() {
		int command;
		if ((command = keySlots[0]) == -128) {
			command = keySlots[5];
		}

		if (command == -128) {
			return null;
		} else {
			return getExtraString(command);
		}
	}

	public static final String getSecondaryCommandText() {
		int command;
		if ((command = keySlots[1]) == -128) {
			command = keySlots[3];
		}

		if (command == -128) {
			return null;
		} else {
			return getExtraString(command);
		}
	}

	public static final int getPrimaryCommand() {
		int command;
		if ((command = keySlots[0]) == -128) {
			command = keySlots[5];
		}

		return command;
	}

	public static final int getSecondaryCommand() {
		int command;
		if ((command = keySlots[1]) == -128) {
			command = keySlots[3];
		}

		return command;
	}

	public static final boolean applyKey(int index) {
		int key;
		if ((key = keySlots[index]) == -128) {
			return false;
		} else {
			pressKey(key);
			return true;
		}
	}

	public static final int getMenuItemCount() {
		return listSize;
	}

	public static final int getCurrentValue() {
		return listValues[currentStateId];
	}

	public static final void setCurrentValue(int value) {
		listValues[currentStateId] = value;
		markDirty(false);
	}

	public static final String getNameAt(int index) {
		return getExtraString(listKeys[index]);
	}

	public static final int getEntryOrNull(int index) {
		return listSize <= index ? -128 : listKeys[index];
	}

	/**
	 * A full-redraw request stays set until the next render.
	 */
	public static final void markDirty(boolean full) {
		dirty = true;
		fullRedraw = fullRedraw || full;
	}

	/**
	 * States with a non-zero low byte in table 0, column 1 redraw every frame, as does the pause
	 * screen.
	 */
	private static final boolean needsRedraw() {
		boolean stateFlag = (getCell(0, currentStateId, 1) & 255) != 0;
		if (!dirty && !stateFlag && !isPaused()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * During rendering, previousRender holds the full-redraw flag, so this tells screens when to
	 * repaint their static background.
	 */
	public static final boolean canUpdate() {
		if (!previousRender && !isPaused()) {
			return false;
		} else {
			return true;
		}
	}

	public static final void resumeTimer() {
		timer.start();
	}

	public static final void pauseTimer() {
		timer.pause();
	}

	public static final void resetTimer() {
		timer.reset();
	}

	public static final void setStateHandler(TextLayout handler) {
		inputFrame = handler;
	}

	// enteredFrom links each state to the one it was entered from
	private static final void changeState(int newState, boolean fromKey) {
		int old = currentStateId;

		if (!fromKey) {
			// Entering a state that is already on the back chain unwinds the chain to it, so
			// repeated visits do not grow it. With fromKey (the back opcode), the link of the
			// state being left is cleared.
			if (enteredFrom[newState] != 0) {
				int previous;
				int walk = old;
				while (walk != newState && walk != 0) {
					previous = enteredFrom[walk];
					enteredFrom[walk] = 0;
					walk = previous;
				}
			} else {
				enteredFrom[newState] = old;
			}
		} else {
			enteredFrom[old] = 0;
		}

		// busy keeps refreshKeysIfChanged from firing while the old state's exit actions and the
		// new state's entry actions run.
		busy = true;
		closeScene();
		currentStateId = newState;
		resetScene();
		busy = false;
		markDirty(old != newState);
	}

	private static final boolean tryApplyKey(int index) {
		if (keySlots[index] != -128) {
			applyKey(index);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	/**
	 * Fire uses key slot 5 and -8 uses slot 4; any other action is sent as the negative key.
	 */
	public static final boolean handleAction(int key) {
		if (key == 8 && tryApplyKey(5)) {
			return true;
		} else if (key == -8 && tryApplyKey(4)) {
			return true;
		}

		if (pressKey(-key))
			return true;

		return false;
	}

	public static final void setPendingKey(int pending) {
		pendingKey = pending;
	}

	public static final boolean pressPendingKey() {
		return pendingKey != -1 ? pressKey(pendingKey) : false;
	}

	/**
	 * List states move their cursor first; then a text frame whose page key matches consumes the
	 * key. A key with no table-4 entry gives word 0, whose condition holds and whose action and
	 * opcode do nothing, so the call returns false.
	 */
	public static final boolean pressKey(int key) {
		pendingKey = -1;
		if (slotCapacity > 0) {
			int oldSelection = slotValue;
			switch (currentStateId) {
				case 8:
				case 40:
				case 49:
					slotValue = moveCursor(slotValue, slotCapacity, true);
					break;
			}

			if (slotValue != oldSelection) {
				markDirty(false);
				setValue(slotValue);
			}
		}

		if (inputFrame != null && inputFrame.getLevel() == key) {
			inputFrame.update();
			checkSelectionChange();
			return true;
		}

		int oldState = currentStateId;
		int action;
		// low byte: condition, next byte: action, upper bits: opcode
		if (!evalCondition((action = getSlotValue(key)) & 255)) {
			return false;
		}

		runAction(action >> 8 & 255);
		// An action that changed the state skips the opcode.
		if (oldState == currentStateId) {
			return executeOpcode(action >> 16);
		}

		return false;
	}

	/**
	 * Action 0 and unknown numbers do nothing.
	 */
	private static final void runAction(int act) {
		switch (act) {
			case 1: instance.reloadLanguage(); return;
			case 2: instance.nextLanguage(); return;
			case 3: eraseProgress(); return;
			case 4: loadAndSave(); return;
			case 5: loadAndSwitchLanguage(); return;
			case 6: waitForResources(); return;
			case 7: stopMusicAndClearKeys(); return;
			case 8: requestDelay(); return;
			case 9: instance.applyLanguage(); return;
			case 10: loadGroup5(); return;
			case 11: moveCellCursor(); return;
			case 12: moveSlotCursor(); return;
			case 13: moveItemCursor(); return;
			case 14: closeSelection(); return;
			case 15: openSelection(); return;
			case 16: finishPanel(); return;
			case 17: closePanel(); return;
			case 18: nextBonusMessage(); return;
			case 19: stepAnimation(); return;
			case 20: startResults(); return;
			case 21: addBonusesToScore(); return;
			case 22: resetCursor(); return;
			case 23: clearImages(); return;
			case 24: clearSavedFlags(); return;
			case 25: resetLevelState(); return;
			case 26: randomizeAnimStep(); return;
			case 27: instance.openGameUrl(); return;
			case 28: silenceAndLockPause(); return;
			case 29: unlockPauseAndPlayTitleMusic(); return;
			case 30: clearAllCommands(); return;
			case 31: loadGroup16(); return;
			case 32: resetState(); return;
			case 33: instance.openLiveUrl(); return;
			case 34: toggleOption(); return;
			case 35: openPanel(); return;
			case 36: refreshMessage(); return;
			case 37: loadSavedGame(); return;
			case 38: reloadGroup3(); return;
			case 39: enableOption(); return;
			case 40: disableOption(); return;
			case 41: return;
			case 42: saveProgress(); return;
			case 43: updateResults(); return;
			case 44: return;
			case 45: computeTimeBonus(); return;
			case 46: requestLevelMusic(); return;
			case 47: loadGroup3(); return;
			case 48: startLevel(); return;
			case 49: pauseLevel(); return;
			case 50: resumeLevel(); return;
			case 51: abortLevel(); return;
			case 52: finishLevel(); return;
			case 53: loadLevelResources(); return;
			case 54: tickGame(); return;
			case 55: requestTitleMusic(); return;
			case 56: resetCameraFocus(); return;
			case 57: freezeCamera(); return;
			case 58: refocusCamera(); return;
			case 59: instance.goToFirstLevel(); return;
			case 60: clearSelectedLevel(); return;
			case 61: showLevelNumber(); break;
		}
	}

	/**
	 * 255 means the state starts no worker.
	 */
	private static final void startStateWorker(int soundId) {
		if (soundId == 255) {
			return;
		}

		startWorker(soundId);
	}

	// loads the fonts and the string offsets of the chosen language
	public static final void loadTexts() {
		loadFonts();
		indexStrings();
	}

	// pauses the looping music layer; restartLayerSound(1) restarts it at the same position on resume
	public static final void pauseMusic() {
		if (layerSfx[1] != -1) {
			Channel channel = findChannelBySfx(layerSfx[1]);
			if (channel != null) {
				channel.pause(true);
			}
		}
	}

	public static final String getAboutText() {
		return getString(136);
	}
   public static int gameLevel;
   public static int levelTarget;
   private static boolean screenDirty;
   private static boolean repeatFlag;
   public static int frameCounter;
   private static int lastRenderTime;
   public static int pendingSkill;
   public static int pendingUnlock;
   public static int pendingReward;
   public static int world;
   public static int currentMode;
   public static int cursorColumn;
   public static int timeBonus;
   public static byte resultStage;
   public static int resultStageStart;
   public static boolean hasPending;
   public static boolean showHint;
   public static boolean startVisited;
   public static int levelPoints;
   public static int attackTimer;
   public static int attackTarget;
   public static int cursorCol;
   public static int cursorRow;
   public static int pendingAction;
   public static int tableIndex;
   public static boolean buttonVisible;
   public static String gameLinkName;
   public static boolean gameLinkEnabled;

   private static final void runCurrentAction() {
      int slot = listValues[currentStateId];
      pressKey(listKeys[slot]);
   }

   // 0 does nothing, negative codes are built-in actions, 81 and up run a script block, the rest switch screens
   private static final boolean executeOpcode(int opcode) {
      boolean result;
      switch (opcode) {
         // -4 returns to the state this one was entered from.
         case -4:
            changeState(enteredFrom[currentStateId], true);
            result = true;
            break;
         case -3:
            result = true;
            break;
         case -2:
            runCurrentAction();
            result = true;
            break;
         case -1:
            quitGame();
            result = true;
            break;
         case 0:
            result = false;
            break;
         default:
            if (opcode >= 81) {
               jumpToBlock(opcode);
            } else {
               changeState(opcode, false);
            }

            result = true;
      }

      return result;
   }

   private static final void quitGame() {
      currentStateId = 0;
      clearKeySlots();
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }

   // runs the first entry of the block whose condition holds
   private static final void jumpToBlock(int blockIndex) {
      // Table 2 gives the block's first row in table 3. The block must end with an entry whose
      // condition holds, or the scan runs into the next block.
      int blockStart = getCell(2, blockIndex - 81, 0);

      int word;
      for(word = getCell(3, blockStart++, 0); !evalCondition(word & 0xFF); word = getCell(3, blockStart++, 0)) {
      }

      runAction(word >> 8 & 0xFF);
      executeOpcode(word >> 16);
   }

   // the low 7 bits select the condition, bit 7 negates it
   private static final boolean evalCondition(int condition) {
      boolean conditionMet = true;
      switch (condition & 127) {
         // Language check on start: true means the picker must be shown, because there are several
         // languages and no valid saved choice. The language is set either way.
         case 1:
            conditionMet = true;
            loadLanguageOptions();
            languageCount = countTokens(languageList);
            languageIndex = -1;
            if (languageCount == 1) {
               setLanguageIndex(0);
               conditionMet = false;
            } else {
               loadRecord("walela");
               if (languageIndex < 0 || languageIndex >= languageCount) {
                  selectLocaleLanguage();
                  if (languageIndex == -1) {
                     setLanguageIndex(0);
                  }

                  conditionMet = true;
               } else {
                  setLanguageIndex(languageIndex);
                  conditionMet = false;
               }
            }
            break;
         case 2:
            conditionMet = getLanguageCount() > 1;
            break;
         case 3:
            conditionMet = getValue() != getLanguageIndex();
            break;
         case 4:
            conditionMet = showHint;
            break;
         case 5:
            conditionMet = isSelectionClosed();
            break;
         case 6:
            conditionMet = cellIndex(cursorCol, cursorRow) == 0;
            break;
         case 7:
            conditionMet = checkLastStage();
            break;
         case 8:
            conditionMet = pendingSkill != -1 || pendingUnlock != -1 || pendingReward != -1;
            break;
         case 9:
            conditionMet = pauseFlag;
            break;
         case 10:
            conditionMet = isCollectionFull();
            break;
         case 11:
            conditionMet = instance.canLeaveMap();
            break;
         case 12:
            boolean isStartMenu;
            isStartMenu = currentMode == 0 && cursorColumn == 0 && !startVisited;
            if (isStartMenu && levelCounts[4] > 0) {
               startVisited = true;
            }

            conditionMet = isStartMenu || currentMode == 15;
            break;
         case 13:
            conditionMet = isSelectedLevelOpen();
            break;
         case 14:
            conditionMet = isSelectedLevelComplete();
            break;
         case 15:
            conditionMet = instance.isSpecialLocked();
            break;
         case 16:
            conditionMet = instance.isSpecialUnplayed();
            break;
         case 17:
            conditionMet = isSelectedSlotPlayable();
            break;
         case 18:
            conditionMet = isPanelComplete();
            break;
         case 19:
            conditionMet = hasPending;
            break;
         case 20:
            conditionMet = gameLinkEnabled;
            break;
         case 21:
            conditionMet = true;
            break;
         case 22:
            conditionMet = cheatsEnabledFlag;
            break;
         case 23:
            conditionMet = isReady;
            break;
         case 24:
            conditionMet = cameraMode == 4;
            break;
         case 25:
            conditionMet = isStartVisited();
            break;
         default:
            conditionMet = true;
      }

      if (condition > 127) {
         if (conditionMet) {
            conditionMet = false;
         } else {
            conditionMet = true;
         }
      }

      return conditionMet;
   }

   /**
    * Skips the frame unless something is dirty. previousRender holds this frame's full-redraw flag
    * while drawing and is cleared afterwards.
    */
   public static final void renderScreen(Graphics g) {
      lastRenderTime = currentTime();
      if (!needsRedraw()) {
         return;
      }

      dirty = false;
      previousRender = fullRedraw;
      fullRedraw = false;
      beginFrame(g);
      switch (currentStateId) {
         case 1:
            g = graphics;
            setClip(g, 0, 0, 128, 160);
            g.setColor(16777215);
            fillRect(g, 0, 0, 128, 160);
            Font font = getDefaultFont();
            int fontHeight = font.getHeight();
            int rowHeight = fontHeight + 2;
            int menuHeight = 160 - rowHeight;
            int rowHeightMax = menuHeight / (languageCount == 0 ? 1 : languageCount);
            rowHeight = min(rowHeight, rowHeightMax);
            g.setFont(font);
            int row = languageCount;
            int start = (menuHeight >> 1) - (row * rowHeight >> 1);

            for(int i = 0; i < row; ++i) {
               String str = getLanguageName(i);
               g.setColor(4473924);
               if (languageIndex == i) {
                  g.setColor(4473924);
                  fillRect(g, 0, start, 128, rowHeight);
                  g.setColor(16777215);
               }

               g.drawString(str, 64, start + 1, 17);
               start += rowHeight;
            }

            if (!isPaused()) {
               g.setColor(4473924);
               String left = getSelectText();
               String right = getExitText();
               g.drawString(left, 2, 158, 36);
               g.drawString(right, 126, 158, 40);
            }
            break;
         case 2:
            showMessageScreen(getString(90), true);
            break;
         case 3:
            showStatus(getString(96), true);
            break;
         case 4:
            showGameOver(getString(5));
            break;
         case 5:
            showOption(-1, null, true, getString(51));
            break;
         case 6:
            showGameOver(getString(4));
            break;
         case 7:
            showOption(-1, null, true, getString(51));
            break;
         case 8:
            showMessageScreen(getString(92), true);
            break;
         case 9:
            showGameOver(getString(3));
            break;
         case 10:
            showGameOver(getString(3));
            break;
         case 11:
            showPopup(null);
            break;
         case 12:
            showStatus(null, true);
            break;
         case 13:
            showInfoScreen(getString(2));
            break;
         case 14:
            showGameOver(getString(3));
            break;
         case 15:
            drawLevelSelect();
            break;
         case 16:
            drawLevelSelect();
            applyClipRect(5066734270414904L);
            fillBackground(0);
            drawBackground();
            drawLabel(getString(37), isOverlayScreen());
            drawFrame();
            break;
         case 17:
            showGameOver(getString(4));
            break;
         case 18:
            showOption(-1, null, true, getString(51));
            break;
         case 19:
            showStatus(getCurrentMessage(), true);
            break;
         case 20:
            drawSlotSelect();
            drawTextPage();
            drawFrame();
            break;
         case 21:
         case 22:
            drawItemScreen();
            drawTextPage();
            break;
         case 23:
            showResult(getString(109), true);
            break;
         case 24:
         case 25:
            showResult("", true);
            break;
         case 26:
            drawSplash();
            break;
         case 27:
            showStatus(null, true);
            break;
         case 28:
            showMessageScreen(getString(76), false);
            break;
         case 29:
            showStatus(getString(79), true);
            break;
         case 30:
            showMessageScreen(null, false);
            break;
         case 31:
            // Progress comes from the state timer: 500 of a 2000 timeout gives 32 of 128, drawn as
            // 4 of 16 cells.
            loadCounts[0] = 128;
            loadCounts[1] = (min(getStateElapsed(), getStateTimeout()) << 7) / getStateTimeout();
            showGameOver(getString(3));
            break;
         case 32:
            showResult(gameLinkName, true);
            break;
         case 33:
            resetView();
            drawFrame();
            break;
         case 34:
            showGameOver(getString(3));
            break;
         case 35:
            drawTileGrid(false);
            break;
         case 36:
            showStatus(null, false);
            break;
         case 37:
            showStatus(null, false);
            break;
         case 38:
            showPopup(null);
            break;
         case 39:
            showCaption(getString(48));
            break;
         case 40:
            showInfoScreen(getString(87));
            break;
         case 41:
            showNotice(getPauseHelpTitle());
            break;
         case 42:
            showPopup(getPauseHelpTitle());
            break;
         case 43:
            showGameOver(getString(3));
            break;
         case 44:
            if (canUpdate()) {
               setPalette(0);
               drawTileGrid(false);
               drawLabel(getString(6), isOverlayScreen());
               drawFrame();
            }
            break;
         case 45:
            if (canUpdate()) {
               pickPaletteForNewState();
               drawTileGrid(false);
               drawLabel(getString(1), true);
               drawFrame();
            }
            break;
         case 46:
            showGameOver(getString(3));
            break;
         case 47:
            clearPanel();
            break;
         case 48:
            showReady(getString(90));
            break;
         case 49:
            showMessageScreen(getString(87), true);
            break;
         case 50:
            showTempMessage(getHelpTitle(), false);
            break;
         case 51:
            showStatus(getHelpTitle(), false);
            break;
         case 52:
            showStatus("", false);
            break;
         case 53:
            showStatus(null, false);
            break;
         case 54:
            showStatus(getString(147), true);
            break;
         case 55:
            showFailScreen(getString(4));
            break;
         case 56: {
            redrawAll();
            // Tally stages: stage 1 shows the time bonus, and stage 2 moves it into the level
            // points over 1500 units. Stages 5 and 6 move the level total into the score the same
            // way. With a bonus of 300, 150 has moved after 750 units.
            int elapsed = min(1500, currentTime() - resultStageStart);
            int imageY = 20 + max(getLineHeight(2), getLineHeight(0)) + 2;
            int shift;
            switch (resultStage) {
               case 0:
                  drawText(0, getString(10), 64, 20, 17);
                  drawHeader();
                  break;
               case 1:
                  drawText(0, getString(10), 64, 20, 17);
                  formatNumber(timeBonus);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints);
                  drawHeader();
                  break;
               case 2:
                  drawText(0, getString(10), 64, 20, 17);
                  shift = timeBonus * elapsed / 1500;
                  formatNumber(timeBonus - shift);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints + shift);
                  drawHeader();
                  break;
               case 3:
                  formatNumber(levelPoints + timeBonus);
                  drawHeader();
                  break;
               case 4:
                  drawText(0, getString(11), 64, 20, 17);
                  drawHeader();
                  break;
               case 5:
                  drawText(0, getString(11), 64, 20, 17);
                  formatNumber(score);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints + timeBonus);
                  drawHeader();
                  break;
               case 6:
                  drawText(0, getString(11), 64, 20, 17);
                  shift = (levelPoints + timeBonus) * elapsed / 1500;
                  formatNumber(levelPoints + timeBonus - shift);
                  drawHeader();
                  formatNumber(score + shift);
                  drawNumberAt(64, imageY);
                  break;
               case 7:
                  drawText(0, getString(11), 64, 20, 17);
                  formatNumber(0);
                  drawHeader();
                  formatNumber(score);
                  drawNumberAt(64, imageY);
            }
            break;
         }
         case 57: {
            redrawAll();
            int elapsed = min(1500, currentTime() - resultStageStart);
            int imageY = 20 + max(getLineHeight(2), getLineHeight(0)) + 2;
            int shift;
            switch (resultStage) {
               case 0:
                  drawText(0, getString(10), 64, 20, 17);
                  drawHeader();
                  break;
               case 1:
                  drawText(0, getString(10), 64, 20, 17);
                  formatNumber(timeBonus);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints);
                  drawHeader();
                  break;
               case 2:
                  drawText(0, getString(10), 64, 20, 17);
                  shift = timeBonus * elapsed / 1500;
                  formatNumber(timeBonus - shift);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints + shift);
                  drawHeader();
                  break;
               case 3:
                  formatNumber(levelPoints + timeBonus);
                  drawHeader();
                  break;
               case 4:
                  drawText(0, getString(11), 64, 20, 17);
                  drawHeader();
                  break;
               case 5:
                  drawText(0, getString(11), 64, 20, 17);
                  formatNumber(score);
                  drawNumberAt(64, imageY);
                  formatNumber(levelPoints + timeBonus);
                  drawHeader();
                  break;
               case 6:
                  drawText(0, getString(11), 64, 20, 17);
                  shift = (levelPoints + timeBonus) * elapsed / 1500;
                  formatNumber(levelPoints + timeBonus - shift);
                  drawHeader();
                  formatNumber(score + shift);
                  drawNumberAt(64, imageY);
                  break;
               case 7:
                  drawText(0, getString(11), 64, 20, 17);
                  formatNumber(0);
                  drawHeader();
                  formatNumber(score);
                  drawNumberAt(64, imageY);
            }
            break;
         }
         case 58:
            showOption(-1, "", true, getString(51));
            break;
         case 59:
            showGameOver(getString(3));
            break;
         case 60:
            showOption(0, null, false, getString(46));
            break;
         case 61:
            showTempMessage(getString(91), true);
            break;
         case 62:
            showStatus(getString(91), true);
            break;
         case 63:
            showGameOver(getString(3));
            break;
         case 64:
            showOption(-1, "", true, getString(51));
            break;
         case 65:
            drawGameScreen();
            break;
         case 66:
            showPopup(null);
            break;
         case 67:
            showWinScreen(getString(3));
            break;
         case 68:
            drawLookAroundScreen();
            break;
         case 69:
            drawGameScreen();
            break;
         case 70:
            updateCamera();
            scrollBackdrop();
            drawGameScreen();
            drawBackdrop();
            drawNearLayer();
            drawHeader();
            break;
         case 71:
            showPopup(null);
            break;
         case 72:
            showWinScreen(getString(4));
            break;
         case 73:
            showPopup(null);
            break;
         case 74:
            showOption(-1, "", true, getString(51));
            break;
         case 76:
            showMessageScreen(getString(93), false);
            break;
         case 77:
            showTempMessage(getString(94), true);
            break;
         case 78:
            showResult(getString(94), true);
            break;
         case 79:
            showTempMessage(getString(95), true);
            break;
         case 80:
            showResult(getString(95), true);
      }

      endFrame();
      previousRender = false;
      rendered = true;
   }

   public static final void updateBoard() {
      timer.update();
   }

   /**
    * Table 0, column 0 bytes: 0 is the per-frame action, 1 the exit action, 2 the entry action,
    * and 3 an action run once after the first render (or on exit if never rendered). In column 1,
    * bits 8-15 give the worker slot started after the first render and the top 16 bits give the
    * timeout; reaching it sends key 61.
    */
   public static final void updateScreen() {
      if (lastRenderTime >= timerEnd) {
         pressKey(61);
      }

      int actions = getCell(0, currentStateId, 0);
      runAction(actions & 0xFF);
      if (rendered) {
         if (!firstActionDone) {
            firstActionDone = true;
            runAction(actions >>> 24);
         }

         if (!workerStarted) {
            workerStarted = true;
            startStateWorker(getCell(0, currentStateId, 1) >> 8 & 0xFF);
         }
      }

      if (inputFrame != null) {
         inputFrame.handleInput();
         checkSelectionChange();
      }

   }

   /**
    * Soft-key slots 0 and 5 follow the page key of the text frame.
    */
   private static void checkSelectionChange() {
      if (inputFrame != null) {
         int pageKey = inputFrame.getLevel();
         if (shownPageKey != pageKey) {
            hideKey(keySlots[0]);
            hideKey(keySlots[5]);
            // -128 means nothing is selected
            if (pageKey != -128) {
               shownPageKey = pageKey;
               showKey(pageKey);
            } else {
               shownPageKey = -128;
               refreshKeysIfChanged();
            }

            markDirty(true);
         }

      }
   }

   public static final void refreshKeysIfChanged() {
      if (!busy) {
         if (!hasKeyChange()) {
            return;
         }

         clearKeySlots();
         refreshKeys();
         markDirty(true);
      }
   }

   /**
    * Mode 2 states are lists; the stored selection is pulled back inside the list.
    */
   private static final void resetScene() {
      firstActionDone = false;
      rendered = false;
      workerStarted = false;
      runAction(getCell(0, currentStateId, 0) >> 16 & 0xFF);
      int mode = getCell(0, currentStateId, 2) & 0xFF;
      if (mode == 1) {
         useActiveFrame();
      } else if (mode == 2) {
         slotCapacity = getCapacity();
         slotValue = getValue();
         if (slotValue >= slotCapacity) {
            slotValue = slotCapacity - 1;
            setValue(slotValue);
         }
      }

      refreshKeys();
      resetTimers();
   }

   private static final void closeScene() {
      int actions = getCell(0, currentStateId, 0);
      if (!firstActionDone) {
         runAction(actions >>> 24);
         firstActionDone = true;
      }

      runAction(actions >> 8 & 0xFF);
      if (inputFrame != null) {
         TextLayout.clearText();
      }

      inputFrame = null;
      slotCapacity = 0;
      slotValue = 0;
      clearKeySlots();
      resetKeyCounters();
   }

   // entries of table 4 are keyed by the current screen in the low bits and the given key above bit 16
   private static final int findSlot(int key) {
      int wanted = currentStateId | key << 16;
      int n = getRowCount(4);
      for(int row = 0; row < n; ++row) {
         // Linear scan of table 4 on every key press.
         if (getCell(4, row, 0) == wanted) {
            return row;
         }
      }

      return -1;
   }

   private static final int getSlotValue(int key) {
      int slot = findSlot(key);
      return slot == -1 ? 0 : getCell(4, slot, 1);
   }

   /**
    * Per-state key masks, one byte per group of 8 keys (-128 sets only bit 7); the first state is
    * then entered.
    */
   public static void initTables() {
      clearKeySlots();
      byte[] cells = stateKeys[1];
      cells[7] = 24;
      cells = stateKeys[2];
      cells[1] = 20;
      cells[3] = -128;
      cells[4] = -128;
      cells[5] = 9;
      cells = stateKeys[3];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[5];
      cells[0] = 1;
      cells = stateKeys[7];
      cells[0] = 1;
      cells = stateKeys[8];
      cells[1] = 20;
      cells = stateKeys[11];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[12];
      cells[0] = 1;
      cells = stateKeys[13];
      cells[1] = 4;
      cells[2] = 16;
      cells[3] = -64;
      cells[4] = 28;
      cells = stateKeys[15];
      cells[1] = 4;
      cells[2] = 8;
      cells = stateKeys[16];
      cells[1] = 16;
      cells = stateKeys[18];
      cells[0] = 1;
      cells = stateKeys[19];
      cells[0] = 1;
      cells = stateKeys[20];
      cells[1] = 20;
      cells = stateKeys[21];
      cells[1] = 4;
      cells[2] = 32;
      cells = stateKeys[22];
      cells[1] = 16;
      cells = stateKeys[23];
      cells[0] = 1;
      cells = stateKeys[24];
      cells[0] = 1;
      cells = stateKeys[25];
      cells[0] = 1;
      cells = stateKeys[27];
      cells[0] = 1;
      cells = stateKeys[28];
      cells[1] = 20;
      cells[3] = 6;
      cells = stateKeys[29];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[30];
      cells[1] = 68;
      cells[2] = -64;
      cells[4] = 100;
      cells[5] = 16;
      cells[6] = 1;
      cells = stateKeys[32];
      cells[0] = 1;
      cells = stateKeys[36];
      cells[0] = 1;
      cells = stateKeys[37];
      cells[0] = 1;
      cells[1] = 16;
      cells = stateKeys[38];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[39];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[40];
      cells[1] = 20;
      cells = stateKeys[42];
      cells[1] = 16;
      cells = stateKeys[44];
      cells[0] = 1;
      cells = stateKeys[45];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[49];
      cells[1] = 20;
      cells = stateKeys[51];
      cells[1] = 16;
      cells = stateKeys[52];
      cells[1] = 64;
      cells = stateKeys[53];
      cells[0] = 4;
      cells[1] = 64;
      cells = stateKeys[54];
      cells[0] = 4;
      cells[1] = 64;
      cells = stateKeys[56];
      cells[1] = -128;
      cells = stateKeys[57];
      cells[0] = 1;
      cells = stateKeys[58];
      cells[0] = 1;
      cells = stateKeys[60];
      cells[0] = -128;
      cells[1] = 1;
      cells = stateKeys[62];
      cells[1] = 16;
      cells = stateKeys[64];
      cells[0] = 1;
      cells = stateKeys[65];
      cells[0] = 16;
      cells[2] = 2;
      cells = stateKeys[66];
      cells[0] = 1;
      cells = stateKeys[68];
      cells[0] = 32;
      cells[2] = 2;
      cells = stateKeys[69];
      cells[1] = -128;
      cells = stateKeys[71];
      cells[0] = 1;
      cells = stateKeys[73];
      cells[0] = 1;
      cells = stateKeys[74];
      cells[0] = 1;
      cells = stateKeys[76];
      cells[1] = 20;
      cells[5] = 6;
      cells = stateKeys[78];
      cells[1] = 16;
      cells = stateKeys[80];
      cells[1] = 16;
      changeState(75, false);
   }

   // state 16: the dark message panel inside the frame pushed by renderScreen, then pops that frame
   private static final void drawBackground() {
      drawBackMenu();
      popFrame();
   }

   // state 70: turns the wedge backdrop and grows it in over the first 16 frames
   private static final void scrollBackdrop() {
      ++backdropTick;
      if (backdropGrowth < 16) {
         ++backdropGrowth;
      }
   }
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean levelNumberDirty;
    public static String gameLinkUrl;
    public static boolean isReady;

    /**
     * Shows every enabled key whose condition holds. Keys whose table-1 slot is 2 go to the list
     * instead of a soft key.
     */
    private static final void refreshKeys() {
        final byte[] mask = stateKeys[currentStateId];
        for (int j = 0; j < 8; j++) {
            final byte bits = mask[j];
            int key = j << 3;
            for (int k = 0; k < 8; k++, key++) {
                if ((bits & 1 << k) != 0) {
                    if (evalCondition(getSlotValue(key) & 255)) {
                        showKey(key);
                    }
                }
            }
        }
        if (listValues[currentStateId] > 0 && listValues[currentStateId] > listSize - 1)
            listValues[currentStateId] = listSize - 1;
        shownPageKey = -128;
        checkSelectionChange();
    }

    public static final void showKey(final int key) {
        final int slot = getCell(1, key, 0x00);
        // listKeys holds 16 entries.
        if (slot == 0x02) listKeys[listSize++] = key;
        else keySlots[slot] = key;
    }

    public static final void hideKey(final int key) {
        if (key == -128) return;
        final int slot = getCell(1, key, 0x00);
        if (slot == 0x02) {
            // Remove from overflow list: shift remaining entries down one position.
            for (int j = 0; j < listSize; j++) {
                if (listKeys[j] == key) {
                    final int numMoved = (listKeys.length - (j + 1));
                    System.arraycopy(listKeys, j + 1, listKeys, j, numMoved);
                    listSize--;
                    return;
                }
            }
        } else {
            keySlots[slot] = -128;
        }
    }

    private static final boolean hasKeyChange() {
        final byte[] mask = stateKeys[currentStateId];
        for (int j = 0; j < 8; j++) {
            final byte bits = mask[j];
            int key = j << 3;
            for (int k = 0; k < 8; k++, key++) {
                if ((bits & 1 << k) == 0) continue;
                if (evalCondition(getSlotValue(key) & 255)) {
                    if (!isKeyShown(key)) return true;
                } else {
                    if (isKeyShown(key)) return true;
                }
            }
        }
        return false;
    }

    private static final boolean isKeyShown(final int key) {
        final int slot = getCell(1, key, 0x00);
        if (slot == 0x02) {
            boolean found = false;
            for (int j = 0; j < listSize; j++) {
                if (listKeys[j] == key) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return keySlots[slot] == key;
    }

    /**
     * Key 61 is the timeout key: the timeout is armed only when its condition holds, and 0 means
     * no timeout.
     */
    private static final void resetTimers() {
        timer.update();
        timerStart = currentTime();
        if ((evalCondition(getSlotValue(0x03D) & 255))) {
            final int timeout = (getCell(0, currentStateId, 1) >>> 0x10);
            if (timeout > 0) timerEnd = timerStart + timeout;
            else timerEnd = Integer.MAX_VALUE;
        }
    }

    private static final void clearKeySlots() {
        listSize = 0;
        for (int j = 0; j < keySlots.length; j++) keySlots[j] = -128;
    }

    /**
     * Only these states wrap their list with up and down.
     */
    public static final boolean moveListCursor() {
        final int step = getMenuItemCount();
        if (step == 0) return false;
        int mode = getCurrentValue();
        final int original = mode;
        switch (currentStateId) {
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

    /**
     * Frames with a layer kind draw a bar; the value arrives through the tick argument.
     */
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

    /**
     * Always false, so the horizontal layouts are the ones used.
     */
    public static final boolean isDisabled() { return false; }

    /**
     * Cell fields: bits 0-1 draw mode, 2-8 sprite, 9-13 frame, 14-15 and 16 flags, 17-20 tile
     * kind, 21-22 level or colour, 23-26 object kind, 27-29 parameter, 30-31 flag bits. Each
     * withBitsN replaces the field starting at bit N. The value is not masked and must fit the
     * field; for example, withBits9(0, 5) gives 2560.
     */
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

    /**
     * Turns a level opcode and its argument into a cell. Opcodes outside the listed ranges give an
     * empty cell, and an argument of 8 adds object kind 5 with parameter 0 to any cell.
     */
    public static int encodeInstruction(final byte op, final byte operand) {
        int cell = 0;
        if (op >= 3 && op <= 28) {
            cell = withBits2(withBits0(cell, 0x1), 0x1);
            cell = withBits9(cell, op - 3);
            if ((op >= 3 && op <= 5) || op == 9) cell = withBits14(cell, 0x2);
            else cell = withBits14(cell, 0x3);
            if ((op >= 6 && op <= 7) || (op >= 14 && op <= 16) || (op >= 21 && op <= 28)) cell = withBit16(cell, 1);
            if (op == 9) cell = withBits17(cell, 0x5);
            else cell = withBits17(cell, 0x1);
            if (op >= 21 && op <= 28) cell = withBits17(cell, 0x6);
        } else if (op >= 63 && op <= 75) {
            cell = withBits2(withBits0(cell, 0x1), 0x2);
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
            cell = withBits2(withBits0(cell, 0x1), 0x4);
            cell = withBits9(cell, ((op - 29) >> 1 << 0x1) + ((op & 0x1) == 0x1 ? 0x0 : 0x1));
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x1);
        } else if (op >= 35 && op <= 40) {
            int t = withBits0(cell, 0x2);
            final int colour = ((op - 35) >> 1);
            if ((op & 0x1) == 0x1) {
                t = withBits2(t, 0x5 + colour);
                t = withBits30(t, 0x1);
            } else {
                t = withBits2(t, 0x8 + colour);
                t = withBits30(t, 0x2);
            }
            cell = withBits9(t, 0x3);
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x2);
            cell = withBits21(cell, colour);
        } else if ((op >= 44 && op <= 45) || (op >= 54 && op <= 55)) {
            cell = withBits2(withBits0(cell, 0x3), 0x11);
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
            final int slot = (operand - 9);
            if (!isTileBitSet(currentMode, 0x5 + slot)) cell = encodeOperand(cell, 0x04, slot);
        } else if (op == 56) {
            final int slot = (operand - 9);
            if (!isTileBitSet(currentMode, slot)) cell = encodeOperand(cell, 0x01, slot);
        } else if (op >= 58 && op <= 61) {
            cell = withBits2(withBits0(cell, 0x1), 0x3);
            cell = withBits9(cell, (op - 58));
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x1);
            cell = withBit16(cell, 0x1);
        } else if (op == 62) {
            cell = withBits2(withBits0(cell, 0x1), 0xb);
            cell = withBits14(cell, 0x3);
            cell = withBits17(cell, 0x3);
        }
        if (operand == 0x8) {
            cell = withBits23(cell, 0x5);
            cell = withBits27(cell, 0);
        }
        return cell;
    }

    /**
     * Stores the object kind and parameter, then fills in the look for that kind. Kind 1 returns
     * an empty cell unless param is the selected column.
     */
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
                result = withBits2(withBits0(result, 0x3), 0x10);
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

    /**
     * World coordinates use 65536 units per 16-pixel tile, so one pixel is 4096 units. The centre
     * of column 3, (3 << 16) + 32768, is pixel 56.
     */
    public static final int toFixed(final int pixels) { return pixels << 12; }
    public static final int fromFixed(final int scaled) { return scaled >> 12; }

    /**
     * The camera point is the screen centre (64, 80).
     */
    public static final void setViewOffset(final int cx, final int cy) {
        viewOffsetX = fromFixed(cx) - 64;
        viewOffsetY = fromFixed(cy) - 80;
    }

    /**
     * Writes the enemy back into the cell as a resting block of its kind and heading.
     */
    public static final void writeSlot(final int cellIndex, final Enemy enemy) {
        final byte kind = enemy.kind;
        int cell = cells[cellIndex];
        cell = withBits17(cell, 0x3);
        cell = withBits0(cell, 0x3);
        cell = withBits21(cell, kind);
        cell = withBits14(cell, 0x3);
        if ((kind & 0x01) != 0) cell = withBit16(cell, 1);
        if (enemy.heading == 0x2) cell = withBits30(cell, 0x2);
        else cell = withBits30(cell, 0x1);
        cells[cellIndex] = cell;
    }

    /**
     * Removes the block from the cell and restores what lay under it from the object kind and
     * parameter. Wires and rules rebuild their own look.
     */
    public static final void decodeSlot(final int cellIndex) {
        final int cell = cells[cellIndex];
        final int objectKind = (cell & 0x7800000) >> 0x17;
        final int param = (cell & 0x38000000) >> 0x1b;
        int result = withBits17(cell, 0x0);
        result = withBits14(result, 0x0);
        result = withBit16(result, 0);
        switch (objectKind) {
            case 0:
                result = withBits0(result, 0x0);
                break;
            case 6:
                cells[cellIndex] = result;
                updateWire(param);
                return;
            case 7:
                cells[cellIndex] = result;
                final int rule = ((result & 0x38000000) >> 0x1b);
                deactivateRule(rule);
                updateRule(rule);
                return;
            default:
                result = encodeOperand(result, objectKind, param);
                break;
        }
        cells[cellIndex] = result;
    }

    /**
     * The block becomes a moving one with its feet at the cell's bottom centre, and the cell is
     * cleared afterwards.
     */
    public static final Enemy takeSprite(final int cellIndex) {
        final int col = cellIndex % mapWidth;
        final int row = cellIndex / mapWidth;
        final int cell = cells[cellIndex];
        final int kind = (cell & 0x600000) >> 0x15;
        final Enemy enemy = spawnEnemy((col << 16) + (1 << 0xf), (row + 1) << 16, kind);
        enemy.blocked = false;
        decodeSlot(cellIndex);
        return enemy;
    }

    public static final int getCellX(final int mapX) { return (mapX >= 0) ? (mapX >> 0x10) : -1; }
    public static final int getCellY(final int mapY) { return (mapY >= 0) ? (mapY >> 0x10) : -1; }

    public static final void initParticles() {
        random = new Random();
        particlePosX = new int[64];
        particlePosY = new int[64];
        particleSpeedX = new int[64];
        particleTicks = new int[64];
        particleHead = 0;
    }

    /**
     * Ring of 64 particles; the oldest is overwritten.
     */
    public static final void spawnParticle(final int px, final int py, final int vx) {
        final int slot = AppTHQwale.particleHead;
        particlePosX[slot] = px;
        particlePosY[slot] = py;
        particleSpeedX[slot] = vx;
        particleTicks[slot] = 0x0a;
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

    /**
     * Frames run from 0 to 7 as a particle ages over 10 ticks. Speed decays to 6/8 each tick, and
     * particles freeze while phase is 2.
     */
    public static final void updateParticles() {
        final Graphics g = AppTHQwale.graphics;
        for (int i = 63; i >= 0; i--) {
            final int ticksLeft = particleTicks[i];
            if (ticksLeft <= 0) continue;
            final int age = ticksLeft << 0x3;
            final int frame = (age / 0x0a);
            int j = 0x8 - frame;
            j = clamp(j, 0, 7);
            drawSpriteAt(g, 64, fromFixed(particlePosX[i]), fromFixed(particlePosY[i]), j);
            if (phase != 0x2) {
                particleTicks[i] = ticksLeft - 1;
                particlePosX[i] += particleSpeedX[i];
                particleSpeedX[i] = (particleSpeedX[i] * 0x6 >> 0x3);
            }
        }
    }

    public static final void spawnCluster(final int worldTileX, final int worldTileY) {
        final int pixelX = worldTileX << 16;
        final int pixelY = worldTileY << 16;
        for (int i = 20; i >= 0; i--) spawnParticleAt(pixelX + nextRandom(65536), pixelY + nextRandom(65536));
    }

    /**
     * scale 0 to 4 extends the bubbles toward the target. There are three passes, drawing the
     * outer colour first.
     */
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

    /**
     * The fixed seed gives the same layout every frame; dir is the time since the effect started.
     */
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

    /**
     * 0-255 goes from black to red, 256-510 from red to yellow and 511-764 from yellow to white;
     * 300 gives 0xFF2D00.
     */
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
    public static int readDirectionKey(final boolean flag) {
        // Checked in the order up, down, left, right; the codes match the direction bits of
        // readDirectionKeys.
        if (isUpPressed(flag)) return 1;
        if (isDownPressed(flag)) return 4;
        if (isLeftPressed(flag)) return 8;
        if (isRightPressed(flag)) return 2;
        return 0;
    }

    public static int readDirectionKeys(final boolean flag) {
        int mask = 0;
        if (isUpPressed(flag)) mask |= 1;
        if (isDownPressed(flag)) mask |= 4;
        if (isLeftPressed(flag)) mask |= 8;
        if (isRightPressed(flag)) mask |= 2;
        return mask;
    }

    public static boolean isDownPressed(final boolean flag) {
        // Either the game action or the numeric key counts: '8' down, '2' up, '4' left, '6' right,
        // '5' fire.
        if (isKeyLatched(6) || isKeyHeld(56)) return true;
        return false;
    }

    public static boolean isUpPressed(final boolean flag) {
        if (isKeyLatched(1) || isKeyHeld(50)) return true;
        return false;
    }

    public static boolean isLeftPressed(final boolean flag) {
        if (isKeyLatched(2) || isKeyHeld(52)) return true;
        return false;
    }

    public static boolean isRightPressed(final boolean flag) {
        if (
            isKeyLatched(5) || isKeyHeld(54)) return true;
        return false;
    }

    public static boolean isFirePressed() {
        if (isKeyLatched(8) || isKeyHeld(53)) return true;
        return false;
    }
    public static int canvasWidth;
    public static int canvasHeight;
    private static int heldKey;
    public static int collectedMask;
    public static boolean gameWon;
    private static int dataPos;
    public static byte levelEvent;
    public static int lastItemType;
    public static boolean hasBonusItem;
    public static int goalY;
    public static boolean savedState;
    public static int modeIndex;
    public static int extraBonus;
    public static int frameTimer;
    public static int fadeTimer;
    public static int lastPaletteState;
    public static int moveCounter;
    public static int idleCounter;
    public static boolean pauseFlag;
    public static int cursorRow2;
    public static int menuY;
    public static int menuCount;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int spriteFrame;
    public static boolean messageVisible;
    public static int menuX;

    public static int getDirectionKey() {
        return readDirectionKey(false);
    }

    public static boolean isFireKey(int i) {
        if (mapKeyToAction(i) != 8 && i != 53) return false;
        return true;
    }

    /**
     * Slot 0 is queued only if it is a layer-1 sound.
     */
    public static final void playTitleMusic() {
        queueIfTypeMatches(0, 100, 1000);
    }

    public static final void playLevelMusic() {
        if (currentMode == 15) {
            queueIfTypeMatches(2, 100, 1000);
        } else {
            int slot = getCurrentCell();
            queueIfTypeMatches(levelMusicFor(slot), 100, 1000);
        }
    }

    public static final void stopMusic() {
        queueEvent(1000);
    }

    /**
     * Maps item types 0-4 to music slots; anything else gives slot 0.
     */
    public static final int levelMusicFor(int n) {
        switch (n + 5) {
            case 5: return 8;
            case 6: return 4;
            case 7: return 6;
            case 8: return 10;
            case 9: return 2;
        }
        return 0;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static String getInfoText() {
        return getString(145);
    }

    public static String getFooter() {
        return getString(146);
    }

    public static String getFooterText() {
        return getString(146);
    }

    public final void openLiveUrl() {
        try {
            String appProperty = getAppProperty("VF-Live-URL");
            if (appProperty != null) {
                // true when the MIDlet has to exit before the request is served
                liveRequestResult = platformRequest(appProperty);
            }
        } catch (Exception e) {
        }
    }

    public final String getLiveStatus() {
        return buildLiveStatus();
    }

    public final String buildLiveStatus() {
        String appProperty = getAppProperty("VF-Live-URL");
        if (appProperty == null) {
            appProperty = "N/A";
        }
        textBuffer.setLength(0);
        int textId;
        if (liveRequestResult) {
            textId = 143;
        } else {
            textId = 142;
        }
        textBuffer.append(getString(textId));
        replaceArg(textBuffer, 0, appProperty);
        return textBuffer.toString();
    }

    /**
     * Matches exactly "TRUE" after trimming.
     */
    public static final void readDemoMode() {
        String appProperty = instance.getAppProperty("Demo-Mode");
        cheatsEnabledFlag = appProperty != null && "TRUE".equals(appProperty.trim());
    }

    public static void enableOption() {
        setPlaybackEnabled(true);
    }

    public static void disableOption() {
        setPlaybackEnabled(false);
    }

    public static void toggleOption() {
        setPlaybackEnabled(!isEnabledOne());
        storeOption(false);
    }

    /**
     * Layout: 2 booleans, 6 ints, 4 bytes, 5 level counts, 16 tile-bit ints, then the music level,
     * 100 bytes in all. readProgress must read the same order. The byte fields keep only their low
     * 8 bits.
     */
    public static final int writeProgress(byte[] bs, int offset) {
        int pos = writeBoolean(bs, offset, savedState);
        pos = writeBoolean(bs, pos, hasPending);
        pos = writeInt(bs, pos, level);
        pos = writeInt(bs, pos, score);
        pos = writeInt(bs, pos, currentMode);
        pos = writeInt(bs, pos, cursorColumn);
        pos = writeInt(bs, pos, lastItemType);
        pos = writeInt(bs, pos, unlockBits);
        pos = writeByte(bs, pos, pendingReward);
        pos = writeByte(bs, pos, pendingSkill);
        pos = writeByte(bs, pos, pendingUnlock);
        pos = writeByte(bs, pos, extraBonus);
        for (int i = 5; i <= 9; i++) {
            pos = writeByte(bs, pos, levelCounts[i - 5]);
        }
        for (int i = 0; i < 16; i++) {
            pos = writeInt(bs, pos, tileBits[i]);
        }
        return writeByte(bs, pos, (byte) getMusicLevel());
    }

    /**
     * The music level goes through setChannelLevel, so a saved 0 switches layer 1 off.
     */
    public static final int readProgress(byte[] bs, int offset) {
        savedState = readBoolean(bs, offset);
        offset++;
        hasPending = readBoolean(bs, offset);
        offset++;
        level = readInt(bs, offset);
        offset += 4;
        score = readInt(bs, offset);
        offset += 4;
        currentMode = readInt(bs, offset);
        offset += 4;
        modeIndex = currentMode % 15;
        cursorColumn = readInt(bs, offset);
        offset += 4;
        lastItemType = readInt(bs, offset);
        offset += 4;
        unlockBits = readInt(bs, offset);
        offset += 4;
        pendingReward = readByte(bs, offset);
        offset++;
        pendingSkill = readByte(bs, offset);
        offset++;
        pendingUnlock = readByte(bs, offset);
        offset++;
        extraBonus = readByte(bs, offset);
        offset++;
        for (int i = 5; i <= 9; i++) {
            levelCounts[i - 5] = readByte(bs, offset);
            offset++;
        }
        for (int i = 0; i < 16; i++) {
            tileBits[i] = readInt(bs, offset);
            offset += 4;
        }
        if (levelCounts[4] > 0) {
            hasBonusItem = true;
        } else {
            hasBonusItem = false;
        }
        byte setting = readByte(bs, offset);
        offset++;
        setChannelLevel(1, setting);
        return offset;
    }

    public static final void clearSavedFlags() {
        hasPending = false;
        savedState = false;
    }

    public static int getEntryCount() {
        return getLanguageCount();
    }

    public static String getLabel(int i) {
        return getLanguageNames()[i];
    }

    public static void stopMusicAndClearKeys() {
        stopMusic();
        clearKeys();
    }

    public static void replayTitleMusic() {
        playTitleMusic();
    }

    public final void applyLanguage() {
        setValue(getLanguageIndex());
    }

    public static final void resetRuleCount() {
        ruleCount = 0;
    }

    /**
     * At most 6 rules; there is no bounds check here.
     */
    public static final int addRule(int cellIdx, int colour, int kind, boolean locked) {
        int i = ruleCount;
        ruleCells[i] = cellIdx;
        ruleColors[i] = (byte) colour;
        ruleKinds[i] = (byte) kind;
        rulePressed[i] = false;
        ruleLocked[i] = locked;
        ruleCount++;
        return i;
    }

    public static final void updateRule(int i) {
        int cellIdx = ruleCells[i];
        int c = cells[cellIdx];
        if (rulePressed[i]) {
            c = withBits2(c, 0);
        } else {
            c = withBits0(c, 1);
            c = withBits2(c, 14);
            c = withBits9(c, ruleColors[i]);
        }
        cells[cellIdx] = c;
    }

    /**
     * Kind 0 turns on a light of its colour; any other kind opens the door wires of its colour.
     */
    public static final void activateRule(int i) {
        if (rulePressed[i]) return;
        rulePressed[i] = true;
        int cellIdx = ruleCells[i];
        cells[cellIdx] = withBits2(cells[cellIdx], 0);
        if (ruleKinds[i] == 0) {
            turnLightOn(ruleColors[i]);
            Effect.lit[ruleColors[i]] = true;
        } else {
            activateWire(ruleColors[i]);
        }
    }

    /**
     * A locked rule stays pressed.
     */
    public static final void deactivateRule(int i) {
        if (!rulePressed[i] || ruleLocked[i]) return;
        rulePressed[i] = false;
        int cellIdx = ruleCells[i];
        int c = cells[cellIdx];
        c = withBits2(c, 14);
        c = withBits9(c, ruleColors[i]);
        cells[cellIdx] = c;
        if (ruleKinds[i] == 0) {
            turnLightOff(ruleColors[i]);
            Effect.lit[ruleColors[i]] = false;
        } else {
            deactivateWire(ruleColors[i]);
        }
    }

    public static final void resetWires() {
        wireCount = 0;
        for (int i = 0; i < 3; i++) {
            wireOpen[i] = true;
        }
    }

    public static final int addWire(int cellIdx, int colour) {
        int i = wireCount;
        wireCells[i] = cellIdx;
        wireColors[i] = (byte) colour;
        wireCount++;
        return i;
    }

    public static final void updateWire(int i) {
        int cellIdx = wireCells[i];
        int baseCode = 0;
        byte colour = wireColors[i];
        if (wireOpen[colour]) {
            baseCode = 4;
        }
        // Frame number: base 4 when open, plus colour times 8, plus 1 per cell in the order
        // top-left, top-right, bottom-left, bottom-right. Colour 1 open gives frames 12 to 15.
        int code = baseCode + (colour << 3);
        // The wire covers a 2x2 block of cells
        for (int r = 0; r < 2; r++) {
            for (int col = 0; col < 2; col++) {
                int c = cells[cellIdx];
                // Tile kind is held in bits 17-20
                if ((c & 0x1e0000) >> 17 != 3) {
                    c = withBits0(c, 1);
                    c = withBits9(withBits2(c, 15), code);
                }
                code++;
                // Every cell records object kind 6 and the wire index, even where a block keeps
                // its look.
                cells[cellIdx] = withBits27(withBits23(c, 6), i);
                cellIdx++;
            }
            cellIdx += mapWidth - 2;
        }
    }

    public static final void activateWire(int colour) {
        if (wireOpen[colour]) return;
        wireOpen[colour] = true;
        for (int i = 0; i < wireCount; i++) {
            if (wireColors[i] == colour) {
                updateWire(i);
            }
        }
    }

    public static final void deactivateWire(int colour) {
        if (!wireOpen[colour]) return;
        wireOpen[colour] = false;
        for (int i = 0; i < wireCount; i++) {
            if (wireColors[i] == colour) {
                updateWire(i);
            }
        }
    }

    public static final int findOtherWire(int wireIdx) {
        byte colour = wireColors[wireIdx];
        for (int i = 0; i < wireCount; i++) {
            if (i != wireIdx && wireColors[i] == colour) return i;
        }
        return -1;
    }

    /**
     * Places the mover at the bottom centre of the wire's 2x2 block.
     */
    public static final void setSpritePos(TileMover mover, int wireIndex) {
        int cellIndex = wireCells[wireIndex];
        int x = cellIndex % mapWidth;
        int y = cellIndex / mapWidth;
        mover.x = (x + 1) << 16;
        mover.y = (y + 2) << 16;
        mover.prevX = mover.x;
        mover.prevY = mover.y;
        mover.velocityX = 0;
        mover.velocityY = 0;
        mover.kickStep = 0;
    }

    public static final void resetLights() {
        for (int i = 0; i < 3; i++) {
            lightOn[i] = true;
        }
    }

    public static final void turnLightOn(int lightIndex) {
        lightOn[lightIndex] = true;
        setLightMode(lightIndex, 2);
    }

    public static final void turnLightOff(int lightIndex) {
        lightOn[lightIndex] = false;
        setLightMode(lightIndex, 1);
    }

    /**
     * Affects tile-kind-2 cells of that light. When a light is lit, the column of blocks resting
     * directly above each such cell falls.
     */
    private static final void setLightMode(int lightIndex, int mode) {
        int total = mapWidth * gridHeight;
        for (int idx = 0; idx < total; idx++) {
            int c = cells[idx];
            int tile = (c & 0x1e0000) >> 17;
            if (tile != 2) continue;
            int cellLight = (c & 0x600000) >> 21;
            if (cellLight != lightIndex) continue;
            cells[idx] = withBits0(c, mode);
            if (mode != 2) continue;
            int slot = idx;
            while (true) {
                slot -= mapWidth;
                c = cells[slot];
                tile = (c & 0x1e0000) >> 17;
                if (tile != 3) break;
                takeSprite(slot);
            }
        }
    }

    public static final void allocArrays() {
        levelCounts = new byte[5];
        tileBits = new int[16];
    }

    /**
     * Per level: bits 0-2 mark items collected, 3 the opener taken and 4 the skill taken.
     */
    public static final void setTileBit(int level, int bit) {
        tileBits[level] |= 1 << bit;
    }

    /**
     * unlockBits: bits 0-4 are bonuses, 5-9 item types, 10 and up levels, and 17 a full
     * collection.
     */
    public static final int bitFor(int i) {
        return 1 << i;
    }

    public static final boolean isUnlocked(int i) {
        if ((bitFor(i) & unlockBits) != 0) {
            return true;
        }
        return false;
    }

    public static final int levelBit(int i) {
        return 1 << i + 10;
    }

    /**
     * Table 8 columns: 1-3 item types, 4 the bit that opens the level (offset by 10), 5-7 required
     * masks, 8 opener index, 9 skill, 10 par time.
     */
    public static final boolean isLevelOpen(int level) {
        int bit = getCell(8, level, 4);
        if ((unlockBits & levelBit(bit)) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isTileBitSet(int level, int bit) {
        if ((tileBits[level] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Every bit of the required mask must be unlocked; a mask of 0 always passes.
     */
    public static final boolean hasRequirement(int level, int item) {
        int required = getCell(8, level, 5 + item);
        if ((required & unlockBits) == required) {
            return true;
        }
        return false;
    }

    public static final boolean isItemUnlocked(int level, int item) {
        return isUnlocked(getItemType(level, item) + 5);
    }

    public static final boolean hasAvailableItem(int level) {
        for (int i = 0; i < 3; i++) {
            if (getItemType(level, i) != -1 && isItemAvailable(level, i) && !isTileBitSet(level, i)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isItemAvailable(int level, int item) {
        if (hasRequirement(level, item) && isItemUnlocked(level, item)) {
            return true;
        }
        return false;
    }

    public static final int getCurrentCell() {
        return getItemType(currentMode, cursorColumn);
    }

    public static final int getItemType(int level, int item) {
        return getCell(8, level, 1 + item);
    }

    public static final int getLevelSkill() {
        return getCell(8, currentMode, 9);
    }

    public static final void unlockItem(int i) {
        unlockBits |= bitFor(i);
    }

    public static final boolean isLevelComplete(int level) {
        for (int i = 0; i < 3; i++) {
            if (getItemType(level, i) != -1 && !isTileBitSet(level, i)) {
                return false;
            }
        }
        return true;
    }

    public static final int countAvailable(int itemType) {
        int count = 0;
        for (int level = 0; level < 15; level++) {
            if (isLevelOpen(level)) {
                for (int i = 0; i < 3; i++) {
                    if (isItemAvailable(level, i) && getItemType(level, i) == itemType) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public static final void collectLevelItem(int level, int item) {
        int type = getItemType(level, item);
        if (type == -1) {
            return;
        }
        levelCounts[type]++;
        tileBits[level] |= 1 << item;
        checkCollectionBonus(type);
        checkAllCollected();
        lastItemType = type;
    }

    /**
     * Type 2 needs 7 items and the others need 8; bit 17 is then unlocked.
     */
    public static final void checkAllCollected() {
        for (int i = 5; i <= 9; i++) {
            if (i == 7) {
                if (levelCounts[i - 5] < 7) {
                    return;
                }
            } else if (levelCounts[i - 5] < 8) {
                return;
            }
        }
        unlockItem(17);
        pendingUnlock = 17;
    }

    public static final boolean isCollectionFull() {
        for (int i = 5; i <= 9; i++) {
            if (levelCounts[i - 5] < 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Table 9: column 0 is the bonus, 1 the count needed and 2 the value. Fires once, when the
     * count reaches exactly the number needed.
     */
    public static final void checkCollectionBonus(int type) {
        int needed = getCell(9, type, 1);
        if (levelCounts[type] == needed) {
            int bonus = getCell(9, type, 0);
            unlockItem(0 + bonus);
            pendingReward = bonus;
        }
    }

    public static final void resetWinState() {
        gameWon = false;
        resumeLevel();
    }

    /**
     * Reads level entry currentMode from "/levels": a width byte, a height byte, then width *
     * height opcodes followed by the same number of arguments.
     */
    public static final void initPuzzle() {
        resetPuzzle();
        readResourceEntry("/levels", currentMode, false);
        mapWidth = dataBlob[dataPos++];
        gridHeight = dataBlob[dataPos++];
        decodeLevel();
        buildWorld();
    }

    private static final void resetPuzzle() {
        resetRuleCount();
        resetLights();
        resetWires();
        Effect.reset();
        deactivateActors();
        dataPos = 0;
    }

    /**
     * An argument of 9 + column ties starts and goal items to the selected slot. A start with
     * argument 0 is used when no other start has been found. A run of equal machine opcodes
     * becomes one effect and is skipped as a whole.
     */
    private static final void decodeLevel() {
        int len = mapWidth * gridHeight;
        int opcodePos = dataPos;
        int argPos = opcodePos + len;
        int playerCol = -1;
        int playerRow = -1;
        int playerDir = -1;

        for (int i = 0; i < len; i++) {
            byte opcode = dataBlob[opcodePos];
            byte arg = dataBlob[argPos];
            int cell = encodeInstruction(opcode, arg);

            if (opcode >= 1 && opcode <= 2) {
                if (arg == 0 && playerCol == -1 || arg - 9 == cursorColumn) {
                    playerDir = 8;
                    if (opcode == 1) {
                        playerDir = 2;
                    }
                    playerCol = i % mapWidth;
                    playerRow = i / mapWidth;
                }
            } else if (opcode >= 29 && opcode <= 34) {
                int colour = opcode - 29 >> 1;
                int direction = (opcode & 1) == 1 ? -1 : 1;
                int j;
                for (j = 0; dataBlob[j + opcodePos + 1] == opcode; j++) {
                    cells[i + j] = cell;
                }
                spawnEffect(colour, i, i + j, direction);
                i += j;
                opcodePos += j;
                argPos += j;
            } else if (opcode >= 41 && opcode <= 43) {
                // The wire is recorded at the cell above.
                addWire(i - mapWidth, opcode - 41);
            } else if (opcode >= 48 && opcode <= 53) {
                int colour;
                boolean doorRule;
                if (opcode >= 48 && opcode <= 50) {
                    doorRule = false;
                    colour = opcode - 48;
                    lightOn[colour] = false;
                    Effect.lit[colour] = false;
                } else {
                    doorRule = true;
                    colour = opcode - 51;
                    wireOpen[colour] = false;
                }
                // Opcodes 48-50 are lights that start off, and 51-53 doors that start shut;
                // argument 7 makes the rule releasable.
                cell = withBits27(cell, addRule(i, colour, doorRule ? 1 : 0, arg != 7));
            } else if (opcode == 56) {
                if (arg - 9 == cursorColumn) {
                    spawnBullet(i);
                    int ix = i % mapWidth;
                    int iy = i / mapWidth;
                    goalX = (ix << 16) + 32768;
                    goalY = (iy << 16) + 32768;
                }
                cell = 0;
            }

            // Object kind is held in bits 23-26
            int objectKind = (cell & 0x7800000) >> 23;
            // Tall objects keep their look in the cell above and leave a base cell here.
            if (objectKind == 3 || objectKind == 2 || objectKind == 4) {
                cells[i - mapWidth] = cell;
                cell = withBits9(withBits2(withBits0(withBits23(0, 9), 1), 16), 4);
                cells[i] = cell;
            }
            cells[i] = cell;

            opcodePos++;
            argPos++;
        }

        player.reset(playerCol, playerRow, playerDir);
    }

    /**
     * Runs after decodeLevel. Lights are switched off and wires drawn, then cells are scanned from
     * the bottom so that lower blocks fall first.
     */
    private static final void buildWorld() {
        resetLevelEvents();
        for (int i = 0; i < 3; i++) {
            if (!lightOn[i]) {
                turnLightOff(i);
            }
        }
        for (int i = 0; i < wireCount; i++) {
            updateWire(i);
        }
        int total = gridHeight * mapWidth;
        for (int cellIndex = total - 1; cellIndex >= 0; cellIndex--) {
            int cell = cells[cellIndex];
            int x = cellIndex % mapWidth;
            int y = cellIndex / mapWidth;
            int objectKind = (cell & 0x7800000) >> 23;
            if (currentMode == 15 && objectKind == 3) {
                goalX = (x << 16) + 32768;
                goalY = (y << 16) + 32768;
            }
            // A block falls when the cell below is a tile of kind 2 or has bits 14-15 at 0.
            if ((cell & 0x1e0000) >> 17 == 3) {
                int under = cells[cellIndex + mapWidth];
                if ((under & 0x1e0000) >> 17 != 2) {
                    if ((under & 0xc000) >> 14 < 1) {
                        takeSprite(cellIndex);
                    }
                } else {
                    takeSprite(cellIndex);
                }
            }
            // A rule marks the cell below with object kind 5, with parameter 2 for lights or 1 for
            // doors.
            if (objectKind == 7) {
                int ruleIndex = (cell & 0x38000000) >> 27;
                int cellBelow = withBits23(cells[cellIndex + mapWidth], 5);
                if (ruleKinds[ruleIndex] == 0) {
                    cellBelow = withBits27(cellBelow, 2);
                } else {
                    cellBelow = withBits27(cellBelow, 1);
                }
                cells[cellIndex + mapWidth] = cellBelow;
            }
        }
    }

    public static boolean isStartVisited() {
        return startVisited;
    }

    public static final void formatNumber(int keyIdx) {
        formatInt(charArray, keyIdx);
    }

    public static final void setLevelPoints(int n) {
        levelPoints = n;
        formatNumber(n);
        messageVisible = true;
    }

    public static final void addPoints(int points) {
        setLevelPoints(levelPoints + points);
    }

    public static final void resetLevelEvents() {
        gameWon = false;
        levelEvent = 0;
        attackTimer = 0;
        setLevelPoints(0);
        resetCamera();
    }

    public static final void pickUpLevelOpener() {
        setTileBit(currentMode, 3);
        int idx = getCell(8, currentMode, 8);
        unlockItem(10 + idx);
        pendingUnlock = idx;
        levelEvent = 1;
        pauseFlag = true;
        setPendingKey(71);
    }

    public static final void pickUpSkill() {
        if (currentMode == 15) {
            setTileBit(currentMode, 4);
            levelEvent = 9;
            gameWon = true;
            setPendingKey(74);
        } else {
            setTileBit(currentMode, 4);
            int tile = getLevelSkill();
            unlockItem(5 + tile);
            pendingSkill = tile;
            levelEvent = 2;
            pauseFlag = true;
            setPendingKey(71);
        }
    }

    public static final void collectGoalItem(int gridKey) {
        computeTimeBonus();
        collectLevelItem(currentMode, gridKey);
        focusCameraOn(player.x, player.y - 131072);
        lastPaletteState = 5;
        animating = false;

        if (cheatsEnabledFlag && currentMode == 3 && cursorColumn == 0) {
            showHint = true;
            hasPending = false;
        }

        pickPaletteForNewState();
        changeState(67, false);
    }

    public static void storeOption(boolean deferred) {
        // The music level byte is the last byte of the "walegd" progress record (writeProgress).
        if (!deferred) saveRecord("walegd");
    }
   private static int pendingTick;
   private static int hintCounter;
   private static int resultLimit = 1;
   private static int resultSkip = 2;
   private static int resultDenied = 3;
   private static boolean heldFlagB;
   private static int lastSpawnSerial;
   private static int lastCheckSerial;
   private static int pendingCheck;
   private static int cursorLayer;
   private static int timerStartSlot;
   private static int currentBankSlot;
   private static int frameEnd;
   private static boolean dirtyB;
   public static boolean clearPendingOnReset;
   public static boolean newGame;
   public static int levelTicks;
   public static int selectedLevel;
   public static int menuSelection;
   public static int levelStartTick;
   public static boolean attackActive;
   public static boolean cheatsApplied;
   public static int animStep;
   public static int nextLevelTimer;
   public static boolean repeatSoundA;
   public static boolean repeatSoundB;
   public static int resultTime;
   public static int resultCounter;
   public static int pendingSizeValue;

   /**
    * levelTicks counts ticks, and >> 4 turns them into the units of the par time. A par of 100
    * after 1200 ticks (75) gives (100 - 75) * 5 = 125.
    */
   public static final void computeTimeBonus() {
      int parTime = getCell(8, currentMode, 10);
      int elapsed = levelTicks - levelStartTick >> 4;
      int bonus = 0;
      if (elapsed < parTime) {
         bonus = (parTime - elapsed) * 5;
      }

      timeBonus = bonus;
   }

   public static final void updateGame() {
      playClock.update();
      levelTicks++;
      updatePlayerInput();
      if (repeatSoundA) {
         setPendingKey(72);
      }

      if (repeatSoundB) {
         setPendingKey(71);
      }

      updateActors();
      resolvePairCollisions();
      if (attackActive) {
         updateAttackDelayed();
         return;
      }

      updateAttackTimer();
   }

   public static void startResults() {
      int now;
      resultTime = now = currentTime();
      resultCounter++;
      resultStage = 0;
      resultStageStart = now;
   }

   public static void addBonusesToScore() {
      resultStage = 7;
      score += levelPoints;
      score += timeBonus;
   }

   /**
    * Stages last 500 units, except the counting stages 2 and 6, which last 1500. Stage 7 waits for
    * input, and key 68 is sent on leaving stage 6.
    */
   public static void updateResults() {
      int now = currentTime();
      updateTallyInput();
      advanceMachines();
      player.updateState();
      resultTime = now;
      resultCounter = 16;
      int stageDuration;
      switch (resultStage) {
         case 0:
            stageDuration = 500;
            break;
         case 1:
            stageDuration = 500;
            break;
         case 2:
            stageDuration = 1500;
            break;
         case 3:
            stageDuration = 500;
            break;
         case 4:
            stageDuration = 500;
            break;
         case 5:
            stageDuration = 500;
            break;
         case 6:
            stageDuration = 1500;
            break;
         default:
            return;
      }

      if (now - resultStageStart > stageDuration) {
         if (resultStage == 6) {
            setPendingKey(68);
         }

         resultStage++;
         resultStageStart = now;
      }
   }

   public static final void moveCamera() {
      int keys;
      int dirX = keyDx(keys = readDirectionKeys(true));
      int dirY = keyDy(keys);
      cameraX += dirX << 16;
      cameraY += dirY << 16;
   }

   /**
    * Camera mode 4 moves the camera instead of the player.
    */
   public static final void updatePlayerInput() {
      Character player;
      (player = AppTHQwale.player).stuck = false;
      if (cameraMode == 4) {
         moveCamera();
         return;
      }

      boolean idle = true;
      Enemy heldEnemy = null;
      boolean actionPressed = false;
      if (!player.frozen && player.moveState == -1 && (attackTimer <= 0 || attackActive) && !attackActive && cameraMode != 3) {
         player.updateTarget();
         if (isFirePressed()) {
            actionPressed = true;
            clearLatchedPress();
            clearHeldKeys();
         }

         int keys;
         int dirX = keyDx(keys = readDirectionKeys(true));
         int dirY = keyDy(keys);
         if (!player.crouched) {
            if (actionPressed) {
               idle = false;
               if (attackTarget != -1) {
                  startAttack();
                  player.targetX = -1;
               } else if (player.action != -1) {
                  player.throwBlock();
                  heldEnemy = player.carried;
               } else {
                  player.chooseAnim();
               }
            } else if (!player.airborne && dirY == -1) {
               idle = false;
               int climbTarget;
               if ((climbTarget = player.findWireEntry()) >= 0 && player.velocityX == 0) {
                  player.enterWire(climbTarget);
                  clearLatchedPress();
                  clearHeldKeys();
               } else {
                  player.jump();
               }
            } else if (dirY == 1) {
               idle = false;
               player.startCrouch();
            }

            if (dirX != 0) {
               // slower horizontal speed while in the air
               int maxSpeed;
               // Speeds are in world units per tick: 11796 on the ground (about 2.9 pixels) and
               // 8519 in the air (about 2.1).
               if (player.airborne) {
                  maxSpeed = 8519;
               } else {
                  maxSpeed = 11796;
               }

               idle = false;
               int facing = dirX < 0 ? 8 : 2;
               // Turning round only changes the heading this tick; speed builds from the next tick
               // on.
               if (player.heading == facing) {
                  int speed = player.velocityX + dirX * maxSpeed;
                  int clamped = speed;
                  if ((speed < 0 ? -speed : speed) > maxSpeed) {
                     clamped = dirX * maxSpeed;
                  }

                  player.velocityX = clamped;
               } else {
                  player.wallPushTicks = 0;
               }

               player.heading = facing;
               player.stuck = true;
               if (player.wallPushTicks > 4) {
                  player.scanForWall();
               }
            } else {
               player.wallPushTicks = 0;
            }

            if (player.idleTicks > 0) {
               player.velocityX >>= 1;
            }
         } else if (dirY == -1 && player.isPathClear()) {
            idle = false;
            clearLatchedPress();
            clearHeldKeys();
            player.setMode(4);
         }

         // Pushing on the ground throws up two dust particles per tick.
         if (player.stuck && !player.airborne) {
            for (int n = 0; n < 2; n++) {
               spawnParticleAt(player.x + player.velocityX + (nextRandom(player.width) - (player.width >> 1)), player.y - nextRandom(8192) - 8192);
            }
         }

         if (idle) {
            player.noActionTicks++;
            return;
         }

         player.noActionTicks = 0;
         player.pendingCode = -1;
         if (heldEnemy == null && cameraMode == 1) {
            setCameraMode(2);
         }
      }
   }

   /**
    * Starts a new game on mode 15 with bit 10 (the level whose open index is 0) and bit 9 (item
    * type 4) unlocked.
    */
   public static void resetLevelState() {
      level = 0;
      currentMode = 15;
      modeIndex = currentMode % 15;
      cursorColumn = 0;
      score = 0;
      startVisited = false;
      animStep = 0;
      animFrame = 0;
      allocArrays();
      pendingSkill = -1;
      pendingReward = -1;
      pendingUnlock = -1;
      messageVisible = false;
      showHint = true;
      cheatsApplied = false;
      newGame = true;
      unlockBits = 0;
      unlockItem(10);
      unlockItem(9);

      for (int slot = 5; slot <= 9; slot++) {
         levelCounts[slot - 5] = 0;
      }

      for (int i = 0; i < 16; i++) {
         tileBits[i] = 0;
      }

      resetLevelExtras();
      if (clearPendingOnReset) {
         hasPending = false;
      }
   }

   public static void randomizeAnimStep() {
      animStep = nextRandom(4);
      advanceAnimFrame();
   }

   public static void hideHint() {
      showHint = false;
   }

   public static void clearSelectedLevel() {
      messageVisible = false;
      selectedLevel = -1;
   }

   public final boolean isSpecialLocked() {
      if (!isTileBitSet(15, 4)) {
         return true;
      }

      return false;
   }

   public final boolean isSpecialUnplayed() {
      if (isTileBitSet(15, 4) && !(levelCounts[4] > 0)) {
         return true;
      }

      return false;
   }

   public static boolean checkLastStage() {
      return isLastStage();
   }

   public static boolean isSelectedLevelComplete() {
      if (selectedLevel == -1) {
         return false;
      }

      if (levelCounts[selectedLevel] == 8) {
         return true;
      }

      return false;
   }

   public final void goToFirstLevel() {
      currentMode = 0;
      cursorColumn = 0;
      pauseLevel();
   }

   public static void selectFinalLevel() {
      currentMode = 15;
      cursorColumn = 0;
   }

   public static void finishLevel() {
      saveRecord("walegd");
      resultCounter = 0;
      animating = false;
      if (isLastStage()) {
         showHint = false;
      }

      tileBits[currentMode] |= collectedMask;
   }

   public static final void createActors() {
      player = new Character();

      for (int i = 0; i < 7; i++) {
         enemies[i] = new Enemy();
      }

      for (int i = 0; i < 1; i++) {
         bullets[0] = new Bullet();
      }

      animations = new Effect[6];

      for (int i = 0; i < 6; i++) {
         animations[i] = new Effect();
      }
   }

   public static final void deactivateActors() {
      for (int i = 0; i < 7; i++) {
         enemies[i].active = false;
      }

      for (int i = 0; i < 1; i++) {
         bullets[0].active = false;
      }

      for (int i = 0; i < 6; i++) {
         animations[i].active = false;
      }
   }

   public static final void updateActors() {
      Character player = AppTHQwale.player;
      TileMover mover = player;
      player.updateState();
      mover.update();

      int i;
      for (i = 0; i < 6; i++) {
         Effect effect;
         if ((effect = animations[i]).active) {
            effect.advance();
         }
      }

      for (i = 0; i < 7; i++) {
         Enemy enemy;
         if ((enemy = enemies[i]).active) {
            enemy.advance();
         }
      }

      for (i = 0; i < 1; i++) {
         Bullet bullet;
         if ((bullet = bullets[0]).active) {
            bullet.advance();
         }
      }
   }

   public static final void separateActors(TileMover first, TileMover second) {
      int movedX = first.x - first.prevX;
      if (second.y - second.velocityY - 10 < first.y - first.height) {
         // second lands on top of first
         if (second.velocityY >= 0) {
            second.velocityY = 0;
            second.y = first.y - first.height;
            second.airborne = false;
            second.jumpTimer = 3;
            return;
         }
      } else if (first.y - first.velocityY - 10 < second.y - second.height && first.velocityY >= 0) {
         // first lands on top of second
         if (first.velocityY >= 0) {
            first.velocityY = 0;
            first.y = second.y - second.height;
            first.airborne = false;
            first.jumpTimer = 3;
            return;
         }
      } else if (movedX == 0 || (movedX < 0 ^ first.x - second.x < 0)) {
         // side contact: push second away, then first back if second was blocked
         first.velocityX = 21845;
         if (second.x < first.x) {
            second.x = first.x - (first.width >> 1) - (second.width >> 1);
         } else {
            second.x = first.x + (first.width >> 1) + (second.width >> 1);
         }

         int pushedX = second.x;
         second.collideX();
         if (second.x != pushedX) {
            if (first.x < second.x) {
               first.x = second.x - (second.width >> 1) - (first.width >> 1);
               return;
            }

            first.x = second.x + (second.width >> 1) + (first.width >> 1);
         }
      }
   }

   /**
    * The player's horizontal speed is cleared after moving, so input rebuilds it every tick.
    */
   public static final void resolvePairCollisions() {
      player.velocityX = 0;

      for (int i = 0; i < 7; i++) {
         Enemy enemy;
         if ((enemy = enemies[i]).active) {
            if (boxesOverlap(enemy, player, 6553, 0)) {
               separateActors(enemy, player);
            }

            for (int j = i + 1; j < 7; j++) {
               Enemy other;
               if ((other = enemies[j]).active && boxesOverlap(enemy, other, 6553, 0)) {
                  separateActors(enemy, other);
               }
            }
         }
      }
   }

   public static final Enemy spawnEnemy(int x, int y, int kind) {
      for (int i = 0; i < 7; i++) {
         Enemy enemy;
         if (!(enemy = enemies[i]).active) {
            enemy.spawn(x, y, kind);
            return enemy;
         }
      }

      return null;
   }

   public static final Bullet spawnBullet(int cellIndex) {
      for (int i = 0; i < 1; i++) {
         Bullet bullet;
         if (!(bullet = bullets[0]).active) {
            bullet.spawn(cellIndex);
            return bullet;
         }
      }

      return null;
   }

   public static final Effect spawnEffect(int colour, int firstCell, int lastCell, int direction) {
      for (int i = 0; i < 6; i++) {
         Effect effect;
         if (!(effect = animations[i]).active) {
            effect.spawn(colour, firstCell, lastCell, direction);
            return effect;
         }
      }

      return null;
   }

   /**
    * x is the centre and y the bottom of each box; insetX narrows the horizontal overlap.
    */
   public static final boolean boxesOverlap(TileMover first, TileMover second, int insetX, int insetY) {
      int halfHeightA = first.height >> 1;
      int halfHeightB = second.height >> 1;
      int dx;
      int dy;
      if (((dx = first.x - second.x) < 0 ? -dx : dx) < (first.width >> 1) + (second.width >> 1) - insetX
            && ((dy = first.y - halfHeightA - (second.y - halfHeightB)) < 0 ? -dy : dy) <= halfHeightA + halfHeightB - insetY) {
         return true;
      }

      return false;
   }

   public static final void resetAttackState() {
      attackTimer = 0;
      attackTarget = -1;
      attackActive = false;
   }

   public static final void startAttack() {
      attackTimer = 1;
      attackActive = false;
   }

   public static final void updateAttackDelayed() {
      if (attackTimer == 0) {
         return;
      }

      attackTimer++;
      if (attackTimer == 20 && cameraMode == 6) {
         cameraMode = 3;
         targetPlayer();
      } else if (attackTimer >= 40) {
         attackTimer = 0;
         attackActive = false;
      }
   }

   /**
    * Attack timeline: at tick 20 the target cell is removed and 150 points are awarded; after tick
    * 40 the attack ends.
    */
   public static final void updateAttackTimer() {
      if (attackTimer == 0) {
         return;
      }

      attackTimer++;
      if (attackTimer == 20) {
         updateTile(attackTarget);
         addPoints(150);
      } else if (attackTimer != 12) {
         if (attackTimer > 40) {
            resetAttackState();
         }
      }
   }

   // A cell's type is kept in bits 17-20.
   public static final boolean updateTile(int index) {
      int cell = cells[index];
      int type = (cell & 2031616) >> 17;
      if (type == 4) {
         return true;
      } else {
         int current = cells[index];
         // A removable cell spreads removal to its neighbours, and a block above it falls. If the
         // cell below cannot be removed, this cell becomes tile kind 4. Returns true for removed
         // (kind 4) and removable cells.
         if ((current & 2031616) >> 17 == 6) {
            int updated = withBit16(withBits14(withBits0(withBits2(withBits17(current, 0), 0), 0), 0), 0);
            cells[index] = updated;
            int above = cells[index - mapWidth];
            type = (above & 2031616) >> 17;
            if (type == 3) {
               takeSprite(index - mapWidth);
            }

            if (!updateTile(index + mapWidth)) {
               updated = withBits17(updated, 4);
               cells[index] = withBits14(withBits0(updated, 3), 3);
            }

            updateTile(index - mapWidth);
            updateTile(index - 1);
            updateTile(index + 1);
            return true;
         } else {
            return false;
         }
      }
   }

   public static final void loadCheatFlag() {
      String property = instance.getAppProperty("Enable-Cheats");
      if (property != null && "TRUE".equals(property.trim())) {
         cheatsEnabled = true;
      } else {
         cheatsEnabled = false;
      }
   }

   /**
    * Codes are compared as handleDigitKey builds them, and only when Enable-Cheats is set.
    * cheatsApplied records that some code was recognised.
    */
   public static void applyCheatCode(int code) {
      if (cheatsEnabled) {
         int state = currentState();
         boolean recognized = true;
         switch (code) {
            case 9881:
               unlockItem(1);
               break;
            case 10040:
               unlockItem(11);
               break;
            case 13113:
               unlockItem(17);
               break;
            case 13427:
               unlockItem(9);
               break;
            case 14136:
               unlockItem(12);
               break;
            case 14373:
               unlockItem(5);
               break;
            case 17192:
               unlockItem(2);
               break;
            case 18232:
               unlockItem(13);
               break;
            case 18535:
               unlockItem(5);
               unlockItem(6);
               unlockItem(8);
               unlockItem(7);
               unlockItem(9);
               break;
            case 22328:
               unlockItem(14);
               break;
            case 22611:
               // This code finishes the level and only works during state 65.
               if (state == 65) {
                  setTileBit(currentMode, 3);
                  int slot;
                  if ((slot = getCell(8, currentMode, 8)) != -1) {
                     unlockItem(10 + slot);
                  }

                  setTileBit(currentMode, 4);
                  int otherSlot;
                  if ((otherSlot = getCell(8, currentMode, 9)) != -1) {
                     unlockItem(5 + otherSlot);
                  }

                  collectGoalItem(cursorColumn);
               }
               break;
            case 22617:
               unlockItem(11);
               unlockItem(12);
               unlockItem(13);
               unlockItem(14);
               unlockItem(15);
               unlockItem(16);
               unlockItem(17);
               break;
            case 22631:
               unlockItem(0);
               break;
            case 25128:
               unlockItem(3);
               break;
            case 26424:
               unlockItem(15);
               break;
            case 29571:
               unlockItem(4);
               break;
            case 30041:
               unlockItem(0);
               unlockItem(1);
               unlockItem(3);
               unlockItem(2);
               unlockItem(4);
               break;
            case 30056:
               unlockItem(7);
               break;
            case 30520:
               unlockItem(16);
               break;
            case 34663:
               unlockItem(8);
               break;
            case 38007:
               unlockItem(6);
               break;
            default:
               recognized = false;
               break;
         }

         cheatsApplied |= recognized;
      }
   }

   public static final int elapsedTime() {
      return playClock.elapsed;
   }

   /**
    * Errors are logged to history instead of ending the game.
    */
   public static void tickGame() {
      try {
         updateGame();
      } catch (Throwable error) {
         addHistory(new StringBuffer().append("Exception in tickGame: ").append(error.getMessage()).toString());
      }
   }

   /**
    * Mode 15 opens with a camera move onto the goal and a message; other levels pan to the goal.
    */
   public static void startLevel() {
      playClock.start();
      phase = 1;
      levelTicks = 0;
      levelStartTick = 0;
      collectedMask = 0;
      cameraX = player.x;
      cameraY = player.y;
      playLevelMusic();
      if (currentMode == 15) {
         levelEvent = 8;
         moveCameraTo(goalX, goalY);
         nextLevelTimer = 18;
         repeatSoundB = true;
         setPendingKey(71);
      } else {
         panCameraTo(goalX, goalY);
         nextLevelTimer = 5;
      }

   }

   public static void pauseLevel() {
      playClock.pause();
      phase = 2;
   }

   public static void resumeLevel() {
      playClock.start();
      phase = 1;
      clearLatchedPress();
      clearHeldKeys();
      if (cameraMode == 3) {
         startFocus();
      }

   }

   public static void requestDelay() {
      stopMusic();
   }

   public static void requestLevelMusic() {
      playLevelMusic();
   }

   public static void abortLevel() {
      playClock.reset();
      phase = 0;
      stopMusic();
   }

   public static void requestTitleMusic() {
      playTitleMusic();
   }

   public static void stepAnimation() {
      advanceAnimFrame();
   }

   /**
    * Four-step cycle giving frames 0, 1, 0, 2. The frame picks the sky colours, the parallax
    * variant and the level load group.
    */
   public static final void advanceAnimFrame() {
      animStep = animStep + 1 & 3;
      switch (animStep) {
         case 0:
            animFrame = 0;
            break;
         case 1:
            animFrame = 1;
            break;
         case 2:
            animFrame = 0;
            break;
         case 3:
            animFrame = 2;
      }

   }

   /**
    * Fills from top to bottom in 1 << shift solid bands, stepping each colour channel in fixed
    * point with shift fractional bits. Shift 5 over 103 pixels gives 32 bands of about 3 pixels
    * each.
    */
   public static final void fillGradient(int top, int bottom, int fromColor, int toColor, int shift) {
      int steps = 1 << shift;
      int red = (fromColor & 16711680) >> 16;
      int green = (fromColor & '\uff00') >> 8;
      int blue = fromColor & 255;
      int redStep = ((toColor & 16711680) >> 16) - red;
      int greenStep = ((toColor & '\uff00') >> 8) - green;
      int blueStep = (toColor & 255) - blue;
      red <<= shift;
      green <<= shift;
      blue <<= shift;
      bottom -= top;
      int position = top << shift;
      Graphics g = graphics;

      for (top = 0; top < steps; top++) {
         g.setColor((red >> shift << 16) + (green >> shift << 8) + (blue >> shift));
         fromColor = position >> shift;
         fillRect(g, 0, fromColor, 128, (position + bottom >> shift) - fromColor);
         position += bottom;
         red += redStep;
         green += greenStep;
         blue += blueStep;
      }

   }

   public static final int getSkyTopColor(int index) {
      switch (index) {
         case 0:
            return 16771772;
         case 1:
            return 15724528;
         case 2:
            return 74330;
         default:
            return 0;
      }
   }

   public static final int getSkyBottomColor(int index) {
      switch (index) {
         case 0:
            return 16764057;
         case 1:
            return 13624801;
         case 2:
            return 14450;
         default:
            return 0;
      }
   }

   public static final int getGroundColor(int index) {
      switch (index) {
         case 0:
            return 14860447;
         case 1:
            return 13421239;
         case 2:
            return 2608;
         default:
            return 0;
      }
   }

   /**
    * Table row + modeIndex holds one entry per sprite. Coordinates are stored at half-pixel scale:
    * << 4 >> 5 sign-extends 28 bits and halves, so 200 becomes 100. Each sprite has three
    * variants, chosen by animFrame.
    */
   public static final void drawParallax(int offsetY, int row, int spriteBase) {
      Graphics g = graphics;
      row += modeIndex;
      int rowCount = getRowCount(row);

      for (int i = 0; i < rowCount; i++) {
         int x = getCell(row, i, 0);
         int y = getCell(row, i, 1);
         int sprite = getCell(row, i, 2);
         int flags = getCell(row, i, 3);
         drawSpriteAt(g, spriteBase + sprite * 3 + animFrame, x << 4 >> 5, (y << 4 >> 5) + offsetY, flags);
      }

   }

    public static void updateTallyInput() {
        if (resultStage < 7 && isFirePressed()) {
            clearLatchedPress();
            clearHeldKeys();
            resultStageStart -= 1500;
        }
    }

    public static void advanceMachines() {
        for (int i = 0; i < 6; i++) {
            Effect effect;
            if ((effect = animations[i]).active) {
                effect.advance();
            }
        }
    }

    public static void resetLevelExtras() {
        lastItemType = -1;
        extraBonus = -1;
        hasBonusItem = false;
        gameWon = false;
    }

    public static boolean isLastStage() {
        return currentMode == 15;
    }
    public static int delta;
    public static int frameTime;
    public static int elapsed;
    private static boolean started;
    private static boolean visible;
    private static boolean active;
    private static short[][] shortData;
    public static int screenId;
    private static int lastTick;
    private static int tickDelta;
    private static boolean resumed;
    private static boolean suspended;
    private static boolean finished;
    private static int frameSkip;
    public static int itemSpacing;
    public static boolean transitioning;
    private static boolean locked;
    public static int entryCount;
    private static int pendingValue;
    public static int extraCount;
    public static boolean selectionConfirmed;
    public static int resultState;
    public static boolean resultSuccess;
    public static int selectedItem;
    public static int itemScroll;
    public static int moveCooldown;
    public static boolean inSelection;
    public static int savedSlot;
    public static int panelMode;
    public static int cameraDelay;
    public static boolean followPlayer;
    public static boolean cameraBounded;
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
        fillGradient(0, top, getSkyTopColor(animFrame), getSkyBottomColor(animFrame), 5);
        graphics.setColor(getGroundColor(animFrame));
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

    /**
     * States drawn over the game, which use the overlay layouts.
     */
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

    /**
     * Also marks the start as visited once the special item has been collected.
     */
    public final boolean canLeaveMap() {
        boolean firstSlot = currentMode == 0 && cursorColumn == 0 && !startVisited;
        if (firstSlot && levelCounts[4] > 0) {
            startVisited = true;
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

    public static String getDemoEndText() {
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
        drawPanelFrame(4);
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
            drawPanelFrame(4);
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
            drawScrollBackArrow();
        }
        if (itemScroll < 2) {
            drawScrollForwardArrow();
        }
    }

    public static final void drawMapPanel() {
        applyClipRect(2251988799586403L);
        drawPanelFrame(4);
        popFrame();
    }

    // Cell 0 is the bottom-left corner of the 4x4 map; rows count from the bottom.
    public static final int cellIndex(int col, int row) {
        // cellIndex(1, 0) gives 13 and cellIndex(0, 3) gives 0.
        return col + ((4 - row - 1) << 2);
    }

    /**
     * Cell 0 is the start. Any other cell shows level cell - 1: frame 2 when it has an available
     * item, hidden when closed, 1 when complete, otherwise 0.
     */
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
        drawPanelFrame(4);
        popFrame();
        AppTHQwale.graphics.setColor(15397082);
        drawSlotPointer(cursorColumn);
        drawHeader();
    }

    public static final void drawSlotPanel() {
        applyClipRect(2251988799586403L);
        drawPanelFrame(4);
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

    /**
     * Cell centres run from 15 for column 0 to 96 for column 3, and from 15 to 84 for the rows.
     */
    public static final int cellX(int col) {
        return 5 + col * 27 + 10;
    }

    public static final int cellY(int row) {
        return 5 + row * 23 + 10;
    }

    public static final void drawCellCursor() {
        Graphics graphics = AppTHQwale.graphics;
        int pulse = (frameTick & 4) >> 2;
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
        int pulse = (frameTick & 4) >> 2;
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

    /**
     * moveCooldown keeps the slot icons hidden for 5 frames after a move (see drawLevelSelect).
     */
    public static void moveCellCursor() {
        int key;
        int dx = keyDx(key = readDirectionKeys(true));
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
        int key = readDirectionKeys(true);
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

    /**
     * Five items are shown three at a time, and the window follows the selection.
     */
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
        int key = readDirectionKeys(true);
        int step;
        if (isDisabled()) {
            step = keyDy(key);
        } else {
            step = keyDx(key);
        }
        scrollItems(step);
    }

    /**
     * Cell 0 gives mode -1, which the map draws with the tiled background.
     */
    private static void updateSelectedLevel() {
        currentMode = cellIndex(cursorCol, cursorRow) - 1;
        modeIndex = currentMode % 15;
    }

    public static void resetCameraFocus() {
        cameraDelay = 0;
        repeatSoundA = repeatSoundB = false;
        resultState = 0;
        setCameraMode(2);
        clearKeys();
        markDirty(true);
    }

    public static void freezeCamera() {
        cameraMode = 4;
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
        // The camera may go 2 tiles past the left and right edges; a 20-tile-wide level gives a
        // maxCameraX of 18 tiles.
        maxCameraX = (mapWidth << 16) - halfWidth + 131072;
        maxCameraY = (gridHeight << 16) - halfHeight;
        extraCameraRange = toFixed(20);
        cameraBounded = true;
    }

    public static final void resetCamera() {
        cameraMode = 0;
        resultState = 0;
        cameraDelay = 0;
        nextLevelTimer = 0;
        computeCameraBounds();
    }

    /**
     * The target is placed half a tile above the point.
     */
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
        repeatSoundA = true;
        setPendingKey(72);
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
        AppTHQwale.cameraMode = mode;
        targetPlayer();
    }

    /**
     * Camera modes: 0 keeps the player within 1.5 tiles, 1 follows the carried object, and 2 pans
     * at 1 tile per tick. 3 pans at half a tile per tick, only in state 69. 4 is moved by hand, 5
     * pans and stays, and 6 has arrived and holds.
     */
    public static final void updateCamera() {
        if (!isPaused() && phase == 1) {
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
                                // Moves by step along the direction. With dx = dy = 3 tiles, dist
                                // is 270336, so each axis moves 256 * 196608 / 1056, about 0.73
                                // tile.
                                int moveX = reduce(step) * dx / reduce(dist);
                                cameraX += moveX;
                            }
                            if ((dy < 0 ? -dy : dy) > limitY) {
                                arrived = false;
                                int moveY = reduce(step) * dy / reduce(dist);
                                cameraY += moveY;
                            }
                        }
                        // A focus move locks on the target and shows the marker. A return to the
                        // player goes back to mode 0, sending key 73 when coming from mode 3.
                        // Otherwise the camera heads back to the player after nextLevelTimer
                        // ticks.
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
                                    setPendingKey(73);
                                }
                                followPlayer = false;
                                cameraMode = 0;
                                return;
                            }
                            if (cameraMode == 5) {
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
            drawSoftKeyBar(false);
        }
    }

    public static final void drawLetterbox() {
        Graphics graphics = AppTHQwale.graphics;
        graphics.setColor(0);
        fillRect(graphics, 0, 0, 128, 20);
        fillRect(graphics, 0, 140, 128, 20);
    }

    /**
     * Parallax layers are placed relative to the bottom of the world: the middle layer moves at
     * 1/16 and the near one at 1/8 of the camera's motion. Every translate is undone in reverse
     * order.
     */
    public static final void drawWorld() {
        Graphics graphics = AppTHQwale.graphics;
        applyCamera();
        drawBackdrop(103);
        drawFarLayer();
        int worldBottom = gridHeight << 4;
        int relativeY = viewOffsetY - worldBottom;
        int midX = viewOffsetX >> 4;
        int midY = relativeY >> 4;
        graphics.translate(-midX, -midY);
        drawMidLayer();
        graphics.translate(midX, midY);
        int nearX = viewOffsetX >> 3;
        int nearY = relativeY >> 3;
        graphics.translate(-nearX, -nearY);
        drawNearLayer();
        graphics.translate(nearX, nearY);
        graphics.translate(-viewOffsetX, -viewOffsetY);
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
        graphics.translate(viewOffsetX, viewOffsetY);
    }

    public static final void clearKeys() {
        clearLatchedPress();
        clearHeldKeys();
    }

    // Length of the vector (ax, ay), both non-negative: octagonal estimate, never below max(ax, ay).
    public static final int distance(int ax, int ay) {
        int hi = max(ax, ay);
        int lo = min(ax, ay);
        // (3, 4) gives 4 + 9 / 8 = 5.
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
        playClock.pause();
        clearKeys();
    }

    public static final void exitMenu() {
        playClock.start();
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
        int d = 8 + ((frameTick & 4) >> 2) + 1;
        drawSpriteAt(graphics, 47, x - d, y - d, 0);
        drawSpriteAt(graphics, 47, x + d - 5, y - d, 1);
        drawSpriteAt(graphics, 47, x + d - 5, y + d - 5, 2);
        drawSpriteAt(graphics, 47, x - d, y + d - 5, 3);
    }

    public static final void drawFailure() {
        Graphics graphics = AppTHQwale.graphics;
        int x = fromFixed(targetX) + 8;
        int y = fromFixed(targetY) - 8;
        int frame = (frameTick >> 2 & 1) << 2;
        drawSpriteAt(graphics, 62, x - 16, y - 16, frame);
        drawSpriteAt(graphics, 62, x, y - 16, frame + 1);
        drawSpriteAt(graphics, 62, x - 16, y, frame + 3);
        drawSpriteAt(graphics, 62, x, y, frame + 2);
    }
    public static int       inputState;
    public static int       inputPressed;
    public static int       inputHeld;
    private static boolean  initialized2;
    private static boolean  heldFlag;
    public static int       paletteIndex;
    public static int       colorA;
    public static int       colorB;
    public static int       colorC;
    public static int       colorAccent;
    public static int       highlightFrame;

    /**
     * Marks the player's target cell; when there is an attack target, a blinking cross is drawn
     * instead.
     */
    public static final void drawSelection() {
        if (cameraMode != 0 || AppTHQwale.player.moveState != -1 || attackTimer != 0) {
            return;
        }
        final Character player = AppTHQwale.player;
        if (player.targetX == -1) {
            return;
        }
        final Graphics graphics = AppTHQwale.graphics;
        int x = fromFixed(player.targetX);
        int y = fromFixed(player.targetY);
        if (attackTarget != -1) {
            final int frame = (frameTick >> 2 & 0x1) << 2;
            x += 8;
            y -= 8;
            drawSpriteAt(graphics, 62, x - 16, y - 16, frame);
            drawSpriteAt(graphics, 62, x, y - 16, frame + 1);
            drawSpriteAt(graphics, 62, x - 16, y, frame + 3);
            drawSpriteAt(graphics, 62, x, y, frame + 2);
            return;
        }
        final int pulse = ((frameTick & 0x4) >> 2) + 1;
        final int dx = 8 + pulse;
        final int dy = pulse + 8;
        drawSpriteAt(graphics, 47, x - dx, y - dy, 0);
        drawSpriteAt(graphics, 47, x + dx - 5, y - dy, 1);
        drawSpriteAt(graphics, 47, x + dx - 5, y + dy - 5, 2);
        drawSpriteAt(graphics, 47, x - dx, y + dy - 5, 3);
    }

    public static final int passThrough(final int n) {
        return n;
    }

    public static final void drawMovingBlock(final Enemy enemy) {
        final int x = fromFixed(enemy.x);
        final byte kind = enemy.kind;
        final int y = fromFixed(enemy.y);
        drawBlock(x - (fromFixed(enemy.width) >> 1), y - fromFixed(enemy.height), kind);
        if (enemy.idleTicks > 0) {
            int frame = clamp((enemy.idleTicks >> 1) - 1, 0, 2);
            if (enemy.heading == 8) {
                frame += 3;
            }
            drawSpriteAt(AppTHQwale.graphics, 15, x, y, frame);
        }
    }

    public static final void drawMachine(final Effect effect) {
        final Graphics graphics = AppTHQwale.graphics;
        final int x = fromFixed(effect.x);
        final int y = fromFixed(effect.y);
        drawSpriteAt(graphics, 18, x - 8, y - 32, 0);
        drawSpriteAt(graphics, 18, x - 16, y - 16, 1 + (effect.mode << 1));
        drawSpriteAt(graphics, 18, x, y - 16, 2 + (effect.mode << 1));
        if (effect.isLit()) {
            final int frame = elapsedTime() >> 8;
            drawSpriteAt(graphics, 68, x - 16, y - 16, frame);
            drawSpriteAt(graphics, 69, x, y - 16, frame);
        }
    }

    /**
     * Item 0 is a plain block; other items overlay icon item - 1.
     */
    public static final void drawBlock(final int x, final int y, final int item) {
        final Graphics graphics = AppTHQwale.graphics;
        drawSprite(graphics, 11, x, y);
        if (item != 0) {
            drawSpriteAt(graphics, 63, x + 8, y + 8, item - 1);
        }
    }

    public static final void drawPlayerInView() {
        final Graphics graphics = AppTHQwale.graphics;
        graphics.translate(-viewOffsetX, -viewOffsetY);
        drawPlayer();
        graphics.translate(viewOffsetX, viewOffsetY);
    }

    public static final void drawPlayer() {
        final Character player = AppTHQwale.player;
        final Graphics graphics = AppTHQwale.graphics;
        final int x = fromFixed(player.x);
        final int y = fromFixed(player.y);
        final int jitterX = player.jitterX;
        final int jitterY = player.jitterY;
        if (player.crouched && player.moveState == -1) {
            drawSpriteAt(graphics, 48, x, y, player.frame);
            drawSpriteAt(graphics, 57, x, y, player.facing);
            return;
        }
        final int footY = y + 1;
        if (player.pendingCode == -1) {
            int legFrame = player.animState;
            if (player.heading == 8) {
                legFrame += 4;
            }
            drawSpriteAt(graphics, 50, x + jitterX, footY - 1 + jitterY, legFrame);
        }
        else {
            int sprite = 51 + (player.pendingCode << 1);
            if (player.heading == 8) {
                ++sprite;
            }
            drawSpriteAt(graphics, sprite, x + jitterX, footY - 1 + jitterY, player.animState);
        }
        if (player.jumpDir >= 0) {
            drawSpriteAt(graphics, 58, x + jitterX, footY + player.velX + jitterY, player.jumpDir);
        }
        if (player.mount != null) {
            drawSpriteAt(graphics, 12, x + player.carryOffsetX - 8 + jitterX, footY + player.carryOffsetY + jitterY, passThrough(player.mount.frame));
        }
        if (player.action != -1) {
            drawBlock(x + player.carryOffsetX - 8 + jitterX, footY + player.carryOffsetY + jitterY, player.action);
        }
        drawSpriteAt(graphics, 48, x + 0 + jitterX, footY - 7 + jitterY, player.frame);
        drawSpriteAt(graphics, 49, x, footY - 1, player.stepCounter);
        drawSpriteAt(graphics, 57, x + player.velY + jitterX, footY + jitterY, player.facing);
    }

    public static final void drawGoalItem(final Bullet bullet) {
        final int x = fromFixed(bullet.x) - (fromFixed(bullet.width) >> 1);
        final int y = fromFixed(bullet.y + bullet.bobY) - fromFixed(bullet.height);
        drawSpriteAt(AppTHQwale.graphics, 12, x, y, passThrough(bullet.frame));
    }

    public static final void drawObjects() {
        for (int i = 0; i < 7; ++i) {
            final Enemy enemy;
            if ((enemy = AppTHQwale.enemies[i]).active && TileMover.canMove()) {
                drawMovingBlock(enemy);
            }
        }
        for (int j = 0; j < 6; ++j) {
            final Effect effect;
            if ((effect = AppTHQwale.animations[j]).active && TileMover.canMove()) {
                drawMachine(effect);
            }
        }
        for (int k = 0; k < 1; ++k) {
            final Bullet bullet;
            if ((bullet = AppTHQwale.bullets[0]).active && TileMover.canMove()) {
                drawGoalItem(bullet);
            }
        }
        drawPlayer();
    }

    /**
     * At attackTimer 0 the goal figure stands 6 tiles from the goal. It walks in to 0.75 tile by
     * tick 12, waits until tick 24, then walks off again, facing the way it moves.
     */
    public static final void drawSunrise() {
        if (currentMode == 15) {
            return;
        }
        final Graphics graphics = AppTHQwale.graphics;
        final int goalX = AppTHQwale.goalX;
        final int y = goalY - 65536;
        final int maxOffset = (toFixed(128) >> 1) + 131072;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        final int minOffset = 49152;
        int offset;
        if (attackTimer < 12) {
            offset = (12 - attackTimer) * (maxOffset - minOffset) / 12 + minOffset;
        }
        else if (attackTimer > 24) {
            offset = ((attackTimer - 24) * (maxOffset - minOffset) >> 4) + minOffset;
        }
        else {
            n2 = 1;
            offset = minOffset;
        }
        boolean toRight = player.x < goalX;
        final int x = toRight ? (goalX + offset) : (goalX - offset);
        if (attackTimer > 24) {
            toRight = !toRight;
        }
        if (toRight) {
            n2 += 3;
            n3 = 1;
            n4 += 3;
        }
        final int screenX = fromFixed(x);
        final int screenY = fromFixed(y);
        drawSpriteAt(graphics, 60, screenX, screenY, n2);
        drawSpriteAt(graphics, 59, screenX, screenY, n3);
        drawSpriteAt(graphics, 61, screenX, screenY, n4);
    }

    /**
     * The same walk near the player, coming no closer than 3 tiles. Bubbles start at tick 14 and
     * light spots at tick 18.
     */
    public static final void drawWalkers() {
        if (attackTimer == 0) {
            return;
        }
        final TileMover player = AppTHQwale.player;
        final Graphics graphics = AppTHQwale.graphics;
        final int x = player.x;
        final int y = player.y - 65536;
        final int maxOffset = (toFixed(128) >> 1) + 131072;
        int n3;
        int n2 = n3 = 0;
        int offset;
        int n5;
        if (attackTimer < 12) {
            offset = 196608 + (12 - attackTimer) * (maxOffset - 196608) / 12;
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
            offset = 196608;
        }
        else {
            offset = 196608 + ((attackTimer - 24) * (maxOffset - 196608) >> 4);
            if (attackTimer < 27) {
                n5 = 27 - attackTimer;
            }
            else {
                n5 = 0;
            }
        }
        boolean flipped = attackTimer >= 24;
        if (player.heading == 2) {
            flipped = !flipped;
        }
        if (!flipped) {
            n2 += 3;
            n3 = 1;
            n5 += 3;
        }
        final int walkerX = (player.heading == 2) ? (x - offset) : (x + offset);
        final int screenX = fromFixed(walkerX);
        final int screenY = fromFixed(y);
        final int targetCol = attackTarget % AppTHQwale.mapWidth;
        final int targetRow = attackTarget / AppTHQwale.mapWidth;
        final int targetX = (targetCol << 4) + 8;
        final int targetY = (targetRow << 4) - 8;
        if (attackTimer >= 14) {
            int bubbleDx;
            if (n3 == 1) {
                bubbleDx = -18;
            }
            else {
                bubbleDx = 18;
            }
            drawBubbles(screenX + bubbleDx, screenY - 17, targetX, targetY, attackTimer - 14);
        }
        if (attackTimer >= 18) {
            drawLightSpots(targetX, targetY, attackTimer - 18);
        }
        drawSpriteAt(graphics, 60, screenX, screenY, n2);
        drawSpriteAt(graphics, 59, screenX, screenY, n3);
        drawSpriteAt(graphics, 61, screenX, screenY, n5);
    }

    /**
     * Only visible cells are drawn: a view offset of 40 starts at column 2 and stops before column
     * 11.
     */
    public static final void drawMapTiles() {
        final Graphics graphics = AppTHQwale.graphics;
        final int firstCol = max(0, viewOffsetX >> 4);
        final int endCol = min(AppTHQwale.mapWidth, (viewOffsetX + 128 >> 4) + 1);
        final int firstRow = max(0, viewOffsetY >> 4);
        final int endRow = min(AppTHQwale.gridHeight, (viewOffsetY + 160 >> 4) + 1);
        int i = firstCol + firstRow * AppTHQwale.mapWidth;
        int y = firstRow << 4;
        for (int row = firstRow; row < endRow; ++row) {
            int x = firstCol << 4;
            final int rowStart = i;
            for (int col = firstCol; col < endCol; ++col) {
                // Each cell packs its tile type, sprite, frame and overlay flags into bit fields
                final int cell = AppTHQwale.cells[i];
                final int objectKind = (cell & 0x7800000) >> 23;
                switch (cell & 0x3) {
                    case 1: {
                        final int tileSprite;
                        if ((tileSprite = (cell & 0x1FC) >> 2) != 0) {
                            drawSpriteAt(graphics, tileSprite, x, y, (cell & 0x3E00) >> 9);
                        }
                        break;
                    }
                    case 2: {
                        drawSpriteAt(graphics, (cell & 0x1FC) >> 2, x, y, AppTHQwale.frameTick);
                        break;
                    }
                    case 3: {
                        final int tileKind = (cell & 0x1E0000) >> 17;
                        final int level = (cell & 0x600000) >> 21;
                        final int centerX = x + 8;
                        int footY = y + 16;
                        switch (tileKind) {
                            case 0: {
                                if (objectKind != 3 && objectKind != 2 && objectKind != 4) {
                                    break;
                                }
                                final int sprite = (cell & 0x1FC) >> 2;
                                final int tileFrame = (cell & 0x3E00) >> 9;
                                drawSpriteAt(graphics, 16, x, y, 3);
                                drawSpriteAt(graphics, sprite, x, y, tileFrame);
                                break;
                            }
                            case 3: {
                                if (objectKind != 0) {
                                    final int tileSprite;
                                    if ((tileSprite = (cell & 0x1FC) >> 2) != 0) {
                                        drawSpriteAt(graphics, tileSprite, x, y, (cell & 0x3E00) >> 9);
                                    }
                                }
                                drawSpriteAt(graphics, 11, x, y, 0);
                                if ((AppTHQwale.cells[i + AppTHQwale.mapWidth] & 0x7800000) >> 23 == 8) {
                                    drawSpriteAt(graphics, 15, centerX, footY, (getFlagBits(cell) == 1) ? 5 : 2);
                                }
                                footY -= 8;
                                if (level != 0) {
                                    drawSpriteAt(graphics, 63, centerX, footY, level - 1);
                                }
                                break;
                            }
                            case 4: {
                                saveClip(graphics);
                                clipRect(graphics, centerX - 16, y - 16, 32, 32);
                                if (getFlagBits(cell) == 1) {
                                    footY += fromFixed(max(0, AppTHQwale.player.stateTicks - 3) << 16 >> 3);
                                }
                                drawSpriteAt(graphics, 17, centerX, footY, level);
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
                if (objectKind == 5) {
                    switch ((cell & 0x38000000) >> 27) {
                        case 0: {
                            drawSprite(graphics, 65, x, y);
                            break;
                        }
                        case 1: {
                            drawSpriteAt(graphics, 14, x, y, 3);
                            break;
                        }
                        case 2: {
                            drawSpriteAt(graphics, 14, x, y, 4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                ++i;
                x += 16;
            }
            i = rowStart + AppTHQwale.mapWidth;
            y += 16;
        }
    }

    /**
     * Palette 4 leaves the colours as they were, so the loop ends only on palettes 1-3, and never
     * on the palette already shown.
     */
    public static final void pickPaletteForNewState() {
        int currentState;
        if ((currentState = currentState()) == lastPaletteState) {
            return;
        }
        lastPaletteState = currentState;
        final int previousColor = AppTHQwale.colorA;
        do {
            setPalette(nextRandom(4) + 1);
        } while (AppTHQwale.colorA == previousColor);
    }

    public static final void setPalette(final int index) {
        AppTHQwale.paletteIndex = index;
        switch (index) {
            case 0: {
                colorA = 4309751;
                colorB = 6673652;
                colorC = 8839418;
                colorAccent = 11395310;
                highlightFrame = 0;
                break;
            }
            case 1: {
                colorA = 16745728;
                colorB = 16229151;
                colorC = 16755983;
                colorAccent = 16761359;
                highlightFrame = 1;
                break;
            }
            case 2: {
                colorA = 5353246;
                colorB = 5749026;
                colorC = 7716608;
                colorAccent = 10866432;
                highlightFrame = 2;
                break;
            }
            case 3: {
                colorA = 16409599;
                colorB = 16413950;
                colorC = 16485119;
                colorAccent = 16623357;
                highlightFrame = 3;
                break;
            }
            case -1: {
                colorA = (colorB = (colorC = (colorAccent = 0)));
                highlightFrame = -1;
                break;
            }
        }
    }

    public static final void drawCurrentMenu() {
        int paletteIndex = AppTHQwale.paletteIndex;
        if (paletteIndex == -1) {
            paletteIndex = 0;
        }
        drawPanelFrame(paletteIndex);
    }

    public static final void drawBackMenu() {
        drawPanelFrame(5);
    }

    /**
     * Styles 0-3 use corner sprites 24-27, style 4 uses 28 and style 5 uses 29. Nothing is drawn
     * until all four corners are loaded.
     */
    public static final void drawPanelFrame(final int style) {
        final Graphics graphics = AppTHQwale.graphics;
        int cornerSprite = 24 + style;
        switch (style) {
            case 4: {
                cornerSprite = 28;
                break;
            }
            case 5: {
                cornerSprite = 29;
                break;
            }
            default: {
                graphics.setColor(colorA);
                break;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (getFrameImage(cornerSprite, i) == null) {
                return;
            }
        }
        if (style == 5) {
            graphics.setColor(16242480);
        }
        else {
            graphics.setColor(15397082);
        }
        fillRect(graphics, 6, 0, screenWidth - 12, AppTHQwale.screenHeight);
        fillRect(graphics, 0, 6, screenWidth, AppTHQwale.screenHeight - 12);
        switch (style) {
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
        drawSpriteAt(graphics, cornerSprite, 0, 0, 0);
        drawSpriteAt(graphics, cornerSprite, screenWidth - 6, 0, 1);
        drawSpriteAt(graphics, cornerSprite, screenWidth - 6, AppTHQwale.screenHeight - 6, 2);
        drawSpriteAt(graphics, cornerSprite, 0, AppTHQwale.screenHeight - 6, 3);
    }

    /**
     * Direction bits 1 up, 2 right, 4 down and 8 left pick frames 0, 3, 1 and 2.
     */
    public static final void drawArrow(final long rect, final int arrowSet, final int direction) {
        applyClipRect(rect);
        switch (direction) {
            case 1: {
                drawSpriteAt(AppTHQwale.graphics, 30 + arrowSet, 0, 0, 0);
                break;
            }
            case 2: {
                drawSpriteAt(AppTHQwale.graphics, 30 + arrowSet, 0, 0, 3);
                break;
            }
            case 4: {
                drawSpriteAt(AppTHQwale.graphics, 30 + arrowSet, 0, 0, 1);
                break;
            }
            case 8: {
                drawSpriteAt(AppTHQwale.graphics, 30 + arrowSet, 0, 0, 2);
                break;
            }
        }
        popFrame();
    }

    public static final void drawScrollBackArrow() {
        if (isDisabled()) {
            drawArrow(1970384967237643L, 4, 1);
            return;
        }
        drawArrow(1970384967237643L, 4, 8);
    }

    public static final void drawScrollForwardArrow() {
        if (isDisabled()) {
            drawArrow(30962307568435211L, 4, 4);
            return;
        }
        drawArrow(30962307568435211L, 4, 2);
    }

    public static final void drawDownArrow() {
        if (isOverlayScreen()) {
            drawArrow(4222678702161931L, AppTHQwale.paletteIndex, 4);
            return;
        }
        drawArrow(4222562738044939L, AppTHQwale.paletteIndex, 4);
    }

    public static final void drawPageDownArrow() {
        if (getActiveFrame().handle == 4785293653573717L) {
            drawArrow(4222717356867595L, 4, 4);
        }
        else {
            drawDownArrow();
        }
    }

    public static final void drawUpArrow() {
        if (isOverlayScreen()) {
            drawArrow(4222343694712843L, AppTHQwale.paletteIndex, 1);
            return;
        }
        drawArrow(4222257795366923L, AppTHQwale.paletteIndex, 1);
    }

    public static final void drawPageUpArrow() {
        if (getActiveFrame().handle == 4785293653573717L) {
            drawArrow(4222292155105291L, 4, 1);
        }
        else {
            drawUpArrow();
        }
    }

    public final void drawSegmentBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value) {
        drawFramedBox(21961, graphics, x, y - 2, width, height, value);
    }

    public final void drawRedSegmentBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value) {
        drawFramedBox(11141120, graphics, x, y - 2, width, height, value);
    }

    public final void drawPlainBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value) {
        drawSegments(21961, graphics, x, y - 2, width, height, value);
    }

    public final void drawLabelBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value) {
        drawSegments(21961, graphics, x, y - 2, width, height, value);
    }

    /**
     * Four bars with the tallest on the right. Bar i (1-4) is i/4 of the height and is lit when i
     * <= level, so level 2 lights the two shortest.
     */
    private static void drawSegments(final int color, final Graphics graphics, final int left, final int y, final int width, final int height, final int level) {
        final int step = width + 1;
        int x = left + 3 * step;
        for (int i = 4; i > 0; --i) {
            graphics.setColor((i <= level) ? color : 11395310);
            final int gap = (4 - i) * height >> 2;
            graphics.fillRect(x, y - height + gap, step - 1, height - gap);
            x -= step;
        }
    }

    private static void drawFramedBox(final int color, final Graphics graphics, final int x, final int y, final int width, final int height, final int filled) {
        graphics.setColor(color);
        drawRect(graphics, x, y - height, width - 1, height - 1);
        if (filled != 0) {
            fillRect(graphics, x + 2, y + 2 - height, width - 4, height - 4);
        }
    }

    /**
     * Angles use the 512 steps of sinScaled; adding 128 gives the cosine.
     */
    public static final void drawColorQuad(final int fromAngle, final int toAngle, final int color) {
        final Graphics graphics = AppTHQwale.graphics;
        final int radius = 3 * max(128, 160) >> 1;
        graphics.setColor(color);
        drawTriangle(graphics, 64, 80, sinScaled(fromAngle + 128, radius), sinScaled(fromAngle, radius), sinScaled(toAngle + 128, radius), sinScaled(toAngle, radius));
    }

    public static final void drawTextPage() {
        final TextLayout activeFrame;
        if ((activeFrame = getActiveFrame()) == null) {
            return;
        }
        activeFrame.paint(AppTHQwale.graphics);
        if (TextLayout.isEnabled()) {
            drawPageDownArrow();
        }
        if (TextLayout.hasMore()) {
            drawPageUpArrow();
        }
    }

    public static int getHelpTopicCount() {
        return 4;
    }

    public static int getPauseHelpTopicCount() {
        return 4;
    }

    public static String getHelpTopicName(final int topic) {
        return getString(138 + topic);
    }

    public static String getPauseHelpTopicName(final int topic) {
        return getString(138 + topic);
    }

    public static String getHelpPageText() {
        return getString(102 + helpTopic);
    }

    public static String getPauseHelpPageText() {
        return getString(102 + pauseHelpTopic);
    }

    public static String getGameFinishedText() {
        return getString(110);
    }

    public static String getEraseConfirmText() {
        return getString(47);
    }

    public static String getQuitConfirmText() {
        return getString(50);
    }

    public static String getMainMenuConfirmText() {
        return getString(49);
    }

    public static String getHelpText() {
        return getString(137);
    }

    public static String getNewGameConfirmText() {
        return getString(52);
    }

    public static String getExitLabel() {
        return getString(111);
    }

    public static void nextBonusMessage() {
        if (pendingSkill != -1) {
            pendingSkill = -1;
            return;
        }
        if (pendingUnlock != -1) {
            pendingUnlock = -1;
            return;
        }
        if (pendingReward != -1) {
            pendingReward = -1;
        }
    }
    public static int backdropTick;
    private static Image[] glyphImages;
    public static int backdropGrowth;
    public static int viewOffset;
    public static int requestedLoadActions;
    public static int cursorState;
    public static int lastSelection;
    private static String extraText;
    private static int lastHelpTopic = -1;
    private static int listScroll;
    private static int lastPauseHelpTopic = -1;
    private static int pendingLoadActions;
    private static boolean hasLayout;

    /**
     * One pending message at a time: skill first, then unlock, then reward, in the order
     * nextBonusMessage clears them.
     */
    public static String getStatusMessage()
    {
        messageVisible = true;
        if (pendingSkill != -1)
        {
            String s = getString(34);
            textBuffer.setLength(0);
            textBuffer.append(s);
            replaceArg(textBuffer, 0, getString(12 + pendingSkill));
            statusText = getString(28);
            return textBuffer.toString();
        }

        if (pendingUnlock != -1)
        {
            String s1;

            if (pendingUnlock == 17)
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

        if (pendingReward != -1)
        {
            textBuffer.setLength(0);
            String s2 = getString(35);
            textBuffer.append(s2);
            replaceArg(textBuffer, 0, getString(17 + pendingReward));
            replaceArg(textBuffer, 1, getString(22 + pendingReward));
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

    public static String getLevelEventText()
    {
        pauseFlag = false;
        messageVisible = true;

        switch (levelEvent)
        {
            case 1:
                return getString(30);

            case 2:
            {
                textBuffer.setLength(0);
                textBuffer.append(getString(31));
                int i = getLevelSkill();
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

    public static final String getHelpTitle()
    {
        if (helpTopic != lastHelpTopic)
        {
            lastHelpTopic = helpTopic;
            setTextBuffer("{h}");
            textBuffer.append(getString(138 + helpTopic));
            statusText = textBuffer.toString();
        }

        return statusText;
    }

    public static final String getPauseHelpTitle()
    {
        if (pauseHelpTopic != lastPauseHelpTopic)
        {
            lastPauseHelpTopic = pauseHelpTopic;
            setTextBuffer("{h}");
            textBuffer.append(getString(138 + pauseHelpTopic));
            extraText = textBuffer.toString();
        }

        return extraText;
    }

    public static String getVersionText()
    {
        String s = AppTHQwale.instance.getAppProperty("MIDlet-Version");

        if (s == null)
        {
            s = "Not available";
        }

        StringBuffer stringbuffer;
        replaceArg(stringbuffer = new StringBuffer(getString(108)), 0, s);
        return stringbuffer.toString();
    }

    public static String getTipText()
    {
        return getString(114 + menuSelection);
    }

    /**
     * Entry 31 shows an on/off sprite for the music level. The 0x10000000 tag selects that sprite
     * in drawListItem, and the low bit selects its frame.
     */
    public static int getItemFlags(int i)
    {
        int j;

        if ((j = getEntryOrNull(i)) == 31)
        {
            return 0x10000000 | getMusicLevel();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Five rows are visible, and the scroll keeps the selection among them.
     */
    public final static void drawScrollList()
    {
        boolean flag = isOverlayScreen();
        drawMenuPanel(flag);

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
            drawUpArrow();
        }

        if (listScroll < getCapacity() - 5)
        {
            drawDownArrow();
        }
    }

    private final static void drawListItem(int entryIndex, int row)
    {
        int rowY;

        if (isOverlayScreen())
        {
            rowY = row * lowWord(5066820170219531L) + 63 - 63;
        }
        else
        {
            rowY = row * lowWord(5066734270873611L) + 43 - 43;
        }

        boolean selected;

        if (selected = entryIndex == getValue())
        {
            if (isOverlayScreen())
            {
                applyClipAt(3096508211986437L, 0, rowY);
            }
            else
            {
                applyClipAt(3096422312640517L, 0, rowY);
            }

            drawSprite(graphics, 40, 0, 0);
            popFrame();
        }

        if (isOverlayScreen())
        {
            applyClipAt(5066820170219531L, 0, rowY);
        }
        else
        {
            applyClipAt(5066734270873611L, 0, rowY);
        }

        int font = 0;

        if (selected)
        {
            font = 1;
        }

        String name;

        if ((name = getName(entryIndex)).equals(getString(97)))
        {
            name = gameLinkName;
        }

        int nameWidth = getTextWidth(font, name);
        drawText(font, name, 0, screenHeight >> 1, 6);
        int entry;

        // The top nibble of the entry selects which value sprite is drawn after the name
        if (((entry = getEntry(entryIndex)) & 0xf0000000) == 0x20000000)
        {
            int sprite = 43;

            if (selected)
            {
                sprite = 44;
            }

            drawSpriteAt(graphics, sprite, nameWidth + 4, screenHeight - 1, entry & 0xfff);
        }
        else if ((entry & 0xf0000000) == 0x10000000)
        {
            int sprite = 41;

            if (selected)
            {
                sprite = 42;
            }

            drawSpriteAt(graphics, sprite, nameWidth + 4, screenHeight - 1, entry & 1);
        }
        else
        {
            drawText(font, name, 0, screenHeight >> 1, 6);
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

    /**
     * The wedges turn with backdropTick / 8, and while growing each one widens over 16 frames.
     * Five passes of 128 steps cover more than the 512 steps of a turn.
     */
    public static final void drawBackdrop()
    {
        int k = backdropTick;
        int x = k >> 3;
        int i1 = colorAccent;
        int y = colorA;

        if (backdropGrowth < 16)
        {
            k = backdropGrowth;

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

    /**
     * 16-pixel squares on a 21-pixel pitch. The random pattern uses a fixed seed, so it is the
     * same every frame. A black palette (-1) leaves just the fill.
     */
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
                            drawSpriteAt(g, 21, k, j, highlightFrame);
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
            drawSpriteAt(graphics, 22, 76, 100, highlightFrame);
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

    public static final void drawNumberAt(int x, int y)
    {
        drawNumber(x, y, 17);
    }

    public static final void drawNumber(int x, int y, int anchor)
    {
        drawText(2, graphics, charArray, 0, charArray.length, x, y, anchor);
    }

    public final static void drawArrows()
    {
        Graphics g = graphics;
        int x = cameraX;
        int y = cameraY;
        int k = getFrameHeight(20);

        if (x > minCameraX)
        {
            drawSpriteAt(g, 20, k, 80, 1);
        }

        if (x < maxCameraX)
        {
            drawSpriteAt(g, 20, 128 - k, 80, 3);
        }

        if (y > minCameraY)
        {
            drawSpriteAt(g, 20, 64, k, 0);
        }

        if (y < maxCameraY)
        {
            drawSpriteAt(g, 20, 64, 160 - k, 2);
        }
    }

    public final static void drawHeader()
    {
        applyClipRect(9851654253445129L);
        popFrame();
        drawNumber(64, 7, 17);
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

    public final static void drawMenuPanel(boolean overlay)
    {
        if (overlay)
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
        drawMenuPanel(flash);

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
        drawSoftKeyBar(pause);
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

    public final static void drawSoftKeyBar(boolean full)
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

    /**
     * A 4x4 grid of 16 cells, filled from loadCounts; the cell at the boundary shows quarters. A
     * total of 40 with 14 done gives 5 full cells and the top half of the sixth.
     */
    public final static void drawProgressBar(int x, int y, int size)
    {
        Graphics g = graphics;
        int total = loadCounts[0];
        int done = loadCounts[1];
        int filled;

        if (total == 0)
        {
            filled = 16;
        }
        else
        {
            filled = (done << 4) / total;
        }

        int column = 0;
        int squareSide = size + size / 3;
        int cellX = x;
        int cellY = y;
        int cell = 0;

        while (cell < 16)
        {
            if (filled <= cell)
            {
                g.setColor(21961);
            }
            else
            {
                g.setColor(11395310);
            }

            fillRect(g, cellX, cellY, size, size);

            if (filled == cell)
            {
                g.setColor(11395310);
                int rem;
                int quarter = ((rem = (done << 4) % total) << 2) / total;
                int half = size >> 1;

                switch (quarter)
                {
                    case 1:
                        fillRect(g, cellX, cellY, half, half);
                        break;

                    case 2:
                        fillRect(g, cellX, cellY, size, half);
                        break;

                    case 3:
                        fillRect(g, cellX, cellY + half, half, half);
                        fillRect(g, cellX, cellY, size, half);
                        break;
                }
            }

            cell++;
            if (++column == 4)
            {
                column = 0;
                cellX = x;
                cellY += squareSide;
                continue;
            }

            cellX += squareSide;
        }

    }

    public final static void drawSmallProgressBar(String title)
    {
        drawProgressBar(54, 81, 4);
    }

    public final static void drawLargeProgressBar(String title)
    {
        drawProgressBar(24, 40, 16);
    }

    public final static void showMessageScreen(String text, boolean clip)
    {
        if (canUpdate() || lastSelection != getValue())
        {
            pickPaletteForNewState();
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

        if (pauseFlag)
        {
            drawGame();
        }
        else
        {
            drawGame();
            drawButtonBar();
        }

        drawMenuPanel(isOverlayScreen());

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
            drawMenuPanel(isOverlayScreen());
            drawFooter();
        }
    }

    public final static void showNotice(String text)
    {
        if (isPaused())
        {
            showDialog(text);
            drawMenuPanel(isOverlayScreen());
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
            pickPaletteForNewState();
            showPrompt(text);
            drawMenuPanel(isOverlayScreen());
            drawTextPage();
            drawFooter();
        }
    }

    public final static void showPopup(String text)
    {
        setPalette(4);

        if (canUpdate())
        {
            showDialog(text);
            drawTextPage();
        }
    }

    public final static void showOption(int index, String text, boolean clear, String label)
    {
        if (canUpdate())
        {
            pickPaletteForNewState();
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
        drawPlayerInView();
        drawFrame();
    }

    public final static void showGameOver(String text)
    {
        if (canUpdate())
        {
            setPalette(0);
            drawTileGrid(false);
        }

        drawLargeProgressBar(text);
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
        drawGameScreen();
        applyClipRect(6755648554401868L);
        drawCurrentMenu();
        popFrame();
        drawSmallProgressBar(text);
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
        drawSmallProgressBar(text);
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
            drawMenuPanel(isOverlayScreen());
        }
    }

    public final static void clearPanel()
    {
        if (isPaused())
        {
            drawGameScreen();
        }
    }

    public final static void drawLookAroundScreen()
    {
        drawGame();
        drawStatus(false);
        drawArrows();
    }

    public final static void drawGameScreen()
    {
        drawGame();
        drawButtonBar();
        drawStatus(false);
    }

    /**
     * Properties are looked up by language code, so this must run after the language is set.
     */
    public final static void loadGameLink()
    {
        String s;

        if ((s = AppTHQwale.instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(s))
        {
            gameLinkEnabled = true;
            String s1 = getLanguageCode();
            gameLinkUrl = AppTHQwale.instance.getAppProperty("GameUrl-" + s1);

            if ((s1 = AppTHQwale.instance.getAppProperty("GameLinkName-" + s1)) != null)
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
            hasLayout = this.platformRequest(gameLinkUrl);
        }
        catch (Exception e)
        {
        }
    }

    public static void silenceAndLockPause()
    {
        clearAllCommands();
        setLocked(true);
    }

    public static void unlockPauseAndPlayTitleMusic()
    {
        setLocked(false);
        playTitleMusic();
    }

    public static String getGameLinkLabel()
    {
        setTextBuffer(null);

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

    /**
     * Action bits: 1 and 4 save, 2 loads progress, 8 builds the level, 16 resets and saves, and 32
     * switches to the language chosen in the menu.
     */
    public final void runLoadAction(int bit)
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

    /**
     * Runs the lowest pending action; returns true once none are left.
     */
    public final boolean runNextLoadAction()
    {
        int bit;

        for (int j = 0; j < 32; j++)
        {
            if (takeLoadAction(bit = 1 << j))
            {
                runLoadAction(bit);
                break;
            }
        }

        if (pendingLoadActions == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The bits come from requestedLoadActions, which loadResources sets just before this call; the
     * argument is replaced.
     */
    public static int queueLoadActions(int actions)
    {
        int count = 0;

        if ((actions = requestedLoadActions & 0xFFFFFF) != 0)
        {
            pendingLoadActions |= actions;
            count += countSetBits(actions);
        }

        int extraActions;

        if ((extraActions = getZeroFlags()) != 0)
        {
            pendingLoadActions |= extraActions;
            count += countSetBits(extraActions);
        }

        return count;
    }

    public static void resetState()
    {
        stopMusic();
        isReady = false;
    }

    /**
     * Called from a state's per-frame action until it returns true. Key 63 or 69 is then pressed,
     * depending on isReady.
     */
    private static boolean loadResources(int groups, int actions)
    {
        requestedLoadActions = actions;

        if (updateResources(groups))
        {
            requestedLoadActions = 0;
            System.gc();

            if (isReady)
            {
                setPendingKey(63);
            }
            else
            {
                setPendingKey(69);
            }

            return true;
        }

        return false;
    }

    public static void saveProgress()
    {
        loadResources(getLoadMask(), 5);
    }

    public static void loadGroup3()
    {
        loadResources(3, 0);
    }

    public static void loadGroup5()
    {
        loadResources(5, 0);
    }

    public static void loadLevelResources()
    {
        int actions = 8;
        if (gameWon)
        {
            actions = 13;
        }

        int groups = 9;

        switch (animFrame)
        {
            case 0:
                // 73 is 64 | 9: groups 0 and 3, plus the group for the current animFrame (64, 128
                // or 256).
                groups = 73;
                break;

            case 1:
                groups = 137;
                break;

            case 2:
                groups = 265;
                break;
        }

        loadResources(groups, actions);
    }

    public static void loadAndSave()
    {
        loadResources(getLoadMask(), 1);
    }

    public static void eraseProgress()
    {
        if (loadResources(getLoadMask(), 16))
        {
            playTitleMusic();
        }
    }

    public static void loadSavedGame()
    {
        loadResources(1, 2);
    }

    public static void reloadGroup3()
    {
        loadResources(3, 0);
    }

    public static void loadGroup16()
    {
        if (loadResources(16, 0))
        {
            System.gc();
        }
    }

    public static void loadAndSwitchLanguage()
    {
        loadResources(getLoadMask(), 32);
    }

    public static void waitForResources()
    {
        loadResources(getLoadMask(), 0);
    }

    public static boolean takeLoadAction(int mask)
    {
        boolean flag;

        if (flag = (pendingLoadActions & mask) != 0)
        {
            pendingLoadActions &= ~mask;
            loadCounts[1]++;
        }

        return flag;
    }
}
