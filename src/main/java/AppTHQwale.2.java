import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static MusicPlayer canvas;
    public static Display display;
    public static int tickCount;
    public static AppTHQwale instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    private static int[] cellValues = new int[72];
    private static final int[] cellBuffer = new int[16];
    private static int queueSize;
    public static final Object[] sfxData = new Object[21];
    public static final SoundEntry[] sfxTable = new SoundEntry[21];
    public static final Channel[] channels = new Channel[21];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean fonts_inited;
    private static boolean fontsLoaded;
    private static int[] channelLevels = {0, 1, 0};
    private static int[] deltaY = {0, 1, 0};
    private static boolean[] channelDirty = new boolean[3];
    private static int[] deltaZ = {-1, -1, -1};
    // result codes of the string layout check
    private static int chkExceedH = 1;
    private static int chkBlend = 2;
    private static int chkWrongMatch = 3;
    public static final String[] strings = new String[148];
    private static final int[] lengthCache = new int[148];
    private static String checkResult;
    private static int historyCounter = 0;
    private static String[][] history;
    public static final int[] sinTable = new int[129];
    public static int[] counters;
    public static DataInputStream dis;
    public static int cmdBufferEnd;
    public static int streamFilePos;
    public static int streamReadPosition;
    private static boolean _music_played;
    private static boolean _music_fadeout;
    private static boolean _music_paused;
    private static byte[][] music_buffer;
    private static byte[][] music_prepared;
    private static byte[] buffer_read;
    private static boolean extPath;
    private static byte[] extPathData;
    private static short[][] music_tables;
    private static long loopStartTime;
    public static int[][] loopCounters;
    public static int globalCounter;
    public static String lang;
    private static Thread[] workers;
    public static int runMode;

    private static final Channel sfxTraceAlloc(int id) {
        SoundEntry sfx = sfxTable[id];
        int sfxPriority = sfx.priority;
        int sfxChannel = sfx.channel;
        int id1 = -1;
        int bestPriority = 0x7FFFFFFF;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null && channels[i].isPlaying()) {
                int sfgPriority = channels[i].getPriority();
                int channel = ((Channel) channels[i]).entry.channel;

                if ((channel == 0 && sfgPriority <= sfxPriority && sfgPriority <= bestPriority)
                        || (channel != 0 && sfxChannel == 0 && sfgPriority < sfxPriority && sfgPriority < bestPriority)
                        || (channel != 0 && sfxChannel != 0 && sfgPriority <= sfxPriority && sfgPriority < bestPriority)) {
                    bestPriority = sfgPriority;
                    id1 = i;
                }
            }
        }

        if (id1 != -1) {
            boolean loop = ((Channel) channels[id1]).entry.looping;
            int sfxTrack = ((Channel) channels[id1]).entry.id;
            int s = ((Channel) channels[id1]).entry.channel;
            int pos = channels[id1].level;
            sendCommand(encodeCommand(4 + s, sfxTrack, 0, 0));

            if (loop && s != sfxChannel) {
                boolean loopCommand = true;

                for (int l = 0; l < queueSize; l++) {
                    int curInstrument = (cellBuffer[l] & 0xF0000000) >> 28;
                    int curChannel = (cellBuffer[l] & 0xFC00000) >> 22;

                    if (curInstrument == 7
                            || (curInstrument == 4 + s && (curChannel == -1 || curChannel == sfxTrack))
                            || (curInstrument == 1 + s && curChannel == sfxTrack)) {
                        loopCommand = false;
                        break;
                    }
                }

                if (loopCommand) {
                    enqueueCommand(1 + s, sfxTrack, pos, 0);
                }
            }

            return channels[id1];
        }

        return null;
    }

    private static final void setChannelLevel(int channel, int sfx) {
        if (channelLevels[channel] == sfx) {
            return;
        }

        int value = channelLevels[channel];

        if (sfx == 0 && value != 0) {
            setPeriod(false, channel);
        } else if (sfx != 0 && value == 0) {
            setPeriod(true, channel);
        } else {
            channelDirty[channel] = true;
        }

        channelLevels[channel] = sfx;
    }

    public static final void getSta() {
        if (!fonts_inited) {
            try {
                InputStream in = instance.getClass().getResourceAsStream("/audio");
                DataInputStream dis;
                (dis = new DataInputStream(in)).skipBytes(3);
                int sfgCount = dis.readUnsignedByte();
                int offset1 = 4;

                for (int i = 0; i < sfgCount; i++) {
                    offset1++;
                    if (dis.readBoolean()) {
                        boolean looping = dis.readBoolean();
                        int priority = dis.readUnsignedByte();
                        int channel = dis.readUnsignedByte();
                        int id = dis.readUnsignedByte();
                        boolean compressed = dis.readBoolean();
                        byte linkedRaw = dis.readByte();
                        offset1 += 6;
                        int linked = linkedRaw;
                        if (linkedRaw == -1) {
                            linked = i;
                        }

                        int offset2 = offset1;
                        if (linked != i) {
                            offset2 = sfxTable[linked].offset;
                        }

                        sfxTable[i] = newSoundEntry(i, priority, channel, id, looping, compressed, linked, offset2);
                        // only entries with their own data carry a sized block
                        if (linkedRaw == -1) {
                            int size = dis.readInt();
                            dis.skipBytes(size);
                            offset1 += 4 + size;
                        }
                    }
                }

                dis.close();
            } catch (Exception e) {
            }

            fonts_inited = true;
        }
    }

    public static void init() {
        getSta();
    }

    public static final int nPlay() {
        int nPlay = 0;

        for (int i = 0; i < 21; i++) {
            boolean active = isActive(i);
            if (active) {
                nPlay++;
            }

            if (!active) {
                sfxData[i] = null;
                if (channels[i] != null) {
                    channels[i].prepare();
                    channels[i] = null;
                }
            }
        }

        return nPlay;
    }

    public static final void getStaS() {
        if (dis == null) {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
            streamReadPosition = 0;
            streamFilePos = 0;
        }
    }

    private static final byte[] readFile(SoundEntry sfx) {
        try {
            dis.skipBytes(sfx.offset - streamReadPosition);
            int size = dis.readInt();
            byte[] data = new byte[size];
            readFully(dis, data, 0, size);
            streamReadPosition = sfx.offset + 4 + size;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object getSfx(int id) {
        return readFile(sfxTable[id]);
    }

    private static final boolean getPSfx(int id) {
        for (int i = id + 1; i < 21; i++) {
            if (isPSfx(id, i)) {
                return true;
            }
        }

        return false;
    }

    private static final boolean isPSfx(int id, int id2) {
        if (sfxData[id2] == null && sfxTable[id2] != null && sfxTable[id2].refb == id) {
            return true;
        }

        return false;
    }

    private static void assignSfx(int id, Object data) {
        sfxData[id] = data;
        if (channels[id] != null) {
            channels[id].prepare();
        }

        channels[id] = newChannel();
        channels[id].init(sfxTable[id]);
    }

    public static final boolean getSfxs() {
        if (streamFilePos < 21) {
            boolean active = isActive(streamFilePos);
            boolean rd = sfxData[streamFilePos] == null && active;
            boolean psfx = getPSfx(streamFilePos);
            if (rd || psfx) {
                Object data;
                if (rd || psfx && sfxData[streamFilePos] == null) {
                    data = getSfx(streamFilePos);
                } else {
                    data = sfxData[streamFilePos];
                }

                if (rd) {
                    assignSfx(streamFilePos, data);
                }

                if (psfx) {
                    for (int i = streamFilePos + 1; i < 21; i++) {
                        if (isPSfx(streamFilePos, i)) {
                            assignSfx(i, data);
                        }
                    }
                }
            }

            if (active) {
                counters[1]++;
            }

            streamFilePos++;
        }

        if (streamFilePos == 21) {
            endStaS();
            return true;
        } else {
            return false;
        }
    }

    public static final void setMagazine() {
        fontsLoaded = true;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null) {
                channels[i].setInputStream(true);
            }
        }
    }

    public static final void rstMagazine() {
        fontsLoaded = false;

        for (int i = 0; i < 21; i++) {
            if (channels[i] != null) {
                channels[i].resume();
            }
        }
    }

    public static final void getPfx(int density) {
        if (density == 1 || density == 2) {
            int s = deltaZ[density];
            if (s == -1) {
                return;
            }

            SoundEntry sfx = sfxTable[s];
            if (sfx == null) {
                return;
            }

            Channel channel;
            if ((channel = findChannelBySfx(s)) == null) {
                return;
            }

            int offset = channel.level;
            enqueueCommand(4 + density, 63, 0, 0);
            if (sfx.looping) {
                enqueueCommand(1 + density, s, offset, 0);
            }
        }
    }

    private static boolean isActive(int id) {
        return sfxTable[id] != null && (getCell(7, id, 0) & cmdBufferEnd) != 0;
    }

    public static void endStaS() {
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

    private static final void setPeriod(boolean on, int channel) {
        if (on != isEnabled(channel)) {
            channelEnabled[channel] = on;
            if (on) {
                if (deltaY[channel] != 0) {
                    channelLevels[channel] = deltaY[channel];
                } else {
                    channelLevels[channel] = 1;
                }

                if (channel != 0) {
                    for (int i = 0; i < 21; i++) {
                        if (channels[i] != null && ((Channel) channels[i]).entry != null && ((Channel) channels[i]).entry.channel == channel) {
                            channels[i].resume();
                            channelDirty[channel] = true;
                        }
                    }
                }
            } else {
                deltaY[channel] = channelLevels[channel];
                channelLevels[channel] = 0;
                if (channel == 0) {
                    enqueueCommand(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 21; i++) {
                        if (channels[i] != null && ((Channel) channels[i]).entry != null && ((Channel) channels[i]).entry.channel == channel) {
                            channels[i].setInputStream(false);
                            channelDirty[channel] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isPeriod(int channel) {
        return !channelEnabled[channel] ? false : channelLevels[channel] != 0;
    }

    public static boolean mPlay() {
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

    public static final String getString(int id) {
        return id < 0 ? null : strings[id];
    }

    public static final String getExtraString(int id) {
        return strings[53 + id];
    }

    public static final void getStrings() {
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + getLangFile()));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int offset = 5;

            int nstrg;
            for (nstrg = dis.readUnsignedShort(); nstrg > 0; nstrg--) {
                int id = dis.readUnsignedShort();
                offset += 2;
                lengthCache[id] = offset;
                int length = dis.readUnsignedShort();
                dis.skipBytes(length);
                offset += 2 + length;
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    public static final int nStr() {
        int nstrg = 0;

        for (int nc = 0; nc < 148; nc++) {
            if ((getCell(5, nc, 0) & cmdBufferEnd) != 0) {
                if (strings[nc] == null && lengthCache[nc] != 0) {
                    nstrg++;
                }
            } else {
                strings[nc] = null;
            }
        }

        return nstrg;
    }

    public static final void gStrings() {
        if (dis == null) {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + getLangFile()));
            streamReadPosition = 0;
            streamFilePos = -1;
            nChunk();
        }
    }

    public static final boolean getStrs() {
        boolean ended = false;

        while (streamFilePos < 148 && !ended) {
            try {
                dis.skipBytes(lengthCache[streamFilePos] - streamReadPosition);
                int skip = dis.readUnsignedShort();
                if (strings[streamFilePos] == null) {
                    strings[streamFilePos] = dis.readUTF();
                    counters[1]++;
                    ended = true;
                } else {
                    dis.skipBytes(skip);
                }

                streamReadPosition = lengthCache[streamFilePos] + 2 + skip;
                nChunk();
            } catch (Exception e) {
            }
        }

        if (streamFilePos == 148) {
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

    public static final void LocJNI() {
        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
        } else {
            // load every string, check its layout, then restore the normal string set
            int tmp = cmdBufferEnd;
            cmdBufferEnd = -1;
            nStr();
            gStrings();

            while (!getStrs()) {
            }

            StringBuffer sb = new StringBuffer();

            try {
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

                for (short id = dis.readShort(); id != -1; id = dis.readShort()) {
                    int maxWidth = dis.readUnsignedShort();
                    int maxHeight = dis.readUnsignedShort();
                    int font = dis.readUnsignedByte();
                    int font2 = dis.readUnsignedByte();
                    byte kind = dis.readByte();
                    boolean multiline = kind == 1;

                    String str;
                    int result;
                    if ((str = getString(id)) != null
                            && (result = checkString(str, maxWidth, maxHeight, font2, font, multiline, kind == 2)) != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }

                        sb.append(id);
                        sb.append(':');
                        sb.append(result);
                    }
                }

                dis.close();
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            cmdBufferEnd = tmp;
            nStr();
            gStrings();

            while (!getStrs()) {
            }

            checkResult = sb.toString();
        }
    }

    public static final void rFirst(Graphics tgt, int w, int h) {
        if (checkResult != null) {
            if (checkResult.length() > 0) {
                tgt.setColor(16711680);
                fillRect(tgt, 0, 0, w, h);
                tgt.setColor(16777215);
                int l = checkResult.length();
                Font f = tgt.getFont();
                int idx = 0;
                int y = 0;

                for (int lineh = f.getHeight(); idx < l; y++) {
                    int linew = lineChars(f, w, checkResult, idx);
                    tgt.drawSubstring(checkResult, idx, linew, 0, y * lineh, 0);
                    idx += linew;
                }
            } else {
                tgt.setColor(65280);
                fillRect(tgt, 0, 0, w, h >> 1);
            }
        }
    }

    private static int lineChars(Font f, int w, String text, int idx) {
        int l = text.length();
        int empty = l - idx;
        int blank = text.indexOf(32, idx);
        if (blank < 0) {
            return empty;
        } else {
            int last = empty;

            while (f.substringWidth(text, idx, blank - idx) < w) {
                last = blank - idx + 1;
                blank = text.indexOf(32, blank + 1);
                if (blank < 0) {
                    blank = l;
                    if (f.substringWidth(text, idx, l - idx) < w) {
                        return l - idx;
                    }
                }

                if (blank >= l) {
                    return last;
                }
            }

            return last;
        }
    }

    private static void nChunk() {
        streamFilePos++;

        while (streamFilePos < 148 && ((getCell(5, streamFilePos, 0) & cmdBufferEnd) == 0 || lengthCache[streamFilePos] == 0)) {
            streamFilePos++;
        }
    }

    private static final int checkString(String str, int maxWidth, int maxHeight, int font2, int font, boolean multiline, boolean wrapped) {
        if (getFontFlags(font) == 1 && checkFont(str, font)) {
            return chkBlend;
        }

        if (getFontFlags(font2) == 1 && checkFont(str, font2)) {
            return chkBlend;
        }

        int height = getFontBaseline(font);
        if (multiline) {
            if (checkMatch(str, maxWidth, font2, font)) {
                if (wrapLines(maxWidth, maxHeight, str, font2, font) > maxHeight) {
                    return chkExceedH;
                }

                return 0;
            }

            return chkWrongMatch;
        }

        if (wrapped) {
            if (checkMatch(str, maxWidth, font2, font)) {
                if (height > maxHeight) {
                    return chkExceedH;
                }

                return 0;
            }

            return chkWrongMatch;
        }

        int lineHeight = getFontFlags(font) == 1 ? getLeadingOffset(font) : height;
        if (getTextWidth(font, str) > maxWidth && maxWidth > 0 || lineHeight > maxHeight && maxHeight > 0) {
            return chkExceedH;
        }

        return 0;
    }

    // true when every line break falls after a space, dash, underscore or bar
    private static final boolean checkMatch(String str, int width, int font2, int font) {
        int length = str.length();
        int pos = 0;
        int state = -1;
        int chars;

        while (pos < length && (chars = measureLine(state = nextBreak(state, str, pos, font2, font), width, str, pos)) != 0
                && (pos += chars) < length) {
            char c;
            if ((c = str.charAt(pos - 1)) != ' ' && c != '-' && c != '_' && c != '|') {
                return false;
            }
        }

        return true;
    }

    public static final String replaceUnicodeEscapes(String hex) {
        StringBuffer sb = new StringBuffer();
        if (hex != null) {
            int idx = hex.indexOf("\\u");
            int prev = -2;

            for (int itlen = hex.length(); idx < itlen && idx >= 0; idx = hex.indexOf("\\u", idx + 1)) {
                if (idx > 0) {
                    sb.append(hex.substring(prev >= 0 ? prev + 6 : 0, idx));
                }

                sb.append(parseUnicodeChar(hex.substring(idx + 2, idx + 6)));
                prev = idx;
            }

            if (prev >= 0) {
                sb.append(hex.substring(prev + 6));
            } else if (prev == -2) {
                sb.append(hex);
            }
        }

        return sb.toString();
    }

    public static final String parseUnicodeChar(String hex) {
        short u = Short.parseShort(hex.trim(), 16);
        return String.valueOf((char) u);
    }

    public static final void addHistory(String s) {
        init2();

        for (int i = 1; i < history.length; i++) {
            history[i - 1][0] = history[i][0];
            history[i - 1][1] = history[i][1];
        }

        history[history.length - 1][0] = s;
        history[history.length - 1][1] = historyCounter + "";
        historyCounter++;
    }

    private static final void init2() {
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

    public static final int clamp(int val, int a, int b) {
        return val < a ? a : (val > b ? b : val);
    }

    // sine over 512 steps per turn from a quarter-wave table, 16.16 fixed point
    public static final int sinScaled(int a, int scale) {
        a &= 511;
        long sign = 0L;
        switch (a >> 7) {
            case 0:
                sign = sinTable[a];
                break;
            case 1:
                sign = sinTable[256 - a];
                break;
            case 2:
                sign = -sinTable[a - 256];
                break;
            case 3:
                sign = -sinTable[512 - a];
        }

        return (int) (sign * scale >> 16);
    }

    public static final int nextRandom(int a) {
        int r = Stopwatch.nextRandom();
        return (r < 0 ? -r : r) % a;
    }

    public static final int formatInt(char[] buffer, int a) {
        int l = 0;

        for (int i = buffer.length - 1; i >= 0; i--) {
            if (a > 0) {
                l++;
            }

            buffer[i] = (char) (48 + a % 10);
            a /= 10;
        }

        return max(1, l);
    }

    // replaces "{nM}" (n up to three digits, equal to id) with value
    public static final void replaceArg(StringBuffer s, int id, String value) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                int lenghtFound = 0;
                int j = i + 1;

                while (j < i + 4 && j < s.length()) {
                    int n;
                    if ((n = s.charAt(j) - '0') >= 0 && n < 10) {
                        lenghtFound = lenghtFound * 10 + n;
                        j++;
                        continue;
                    }

                    if (n == 77 && lenghtFound == id) {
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

}
