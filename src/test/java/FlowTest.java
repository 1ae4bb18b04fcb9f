import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Walks the screen flow of /db tables 0-4, as the game reads them (getCell/getRowCount), from the boot state:
 * in every state it reaches it presses each key that state binds the way the player would (soft keys, FIRE,
 * list entries, arrows), and fails on an exception on any thread, a dead main loop, and a state that a pressed
 * binding leads to but the walk never reached.
 */
public class FlowTest {

    static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    final Map<Integer, Map<Integer, Integer>> edges = new HashMap<Integer, Map<Integer, Integer>>();
    final TreeSet<Integer> visited = new TreeSet<Integer>(), seen = new TreeSet<Integer>();
    final List<String> faults = new ArrayList<String>();
    final Map<Integer, int[]> entry = new HashMap<Integer, int[]>();
    final List<int[]> pressed = new ArrayList<int[]>();

    static long T0;

    @Test
    public void everyStateTheFlowReachesOpensAndDraws() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                errors.add(e);
            }
        });
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getThrowable() != null) {
                    errors.add(event.getThrowable());
                }
            }
        });
        // Display.paint and the key events print what the game throws and go on: catch it there
        System.setErr(new java.io.PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable && !x.toString().startsWith("javax.sound.")) {
                    errors.add((Throwable) x);        // (not the host's missing sound device)
                }
                super.println(x);
            }
        });
        Phone.start();
        T0 = System.currentTimeMillis();
        explore(settle());
        for (int[] p : pressed) {
            for (int t : targets(word(p[0], p[1]) >> 16)) {
                if (!seen.contains(t)) {
                    faults.add("state " + t + " (from state " + p[0] + " key " + p[1] + ") never reached");
                }
            }
        }
        System.out.println("FlowTest: reached " + seen + "; edges " + edges);
        assertTrue(faults.toString(), faults.isEmpty());
    }

    void explore(int s) throws Exception {
        visited.add(s);
        List<Integer> keys = new ArrayList<Integer>();
        for (int k : bindings(s)) {
            int op = word(s, k) >> 16;
            if (op == -1 || targets(op).contains(-1)) {
                continue;                          // quit: ends the MIDlet
            }
            if (op == -4) {
                keys.add(k);                       // back: pressed last, it leaves the state
            } else {
                keys.add(0, k);
            }
        }
        for (int k : keys) {
            move(s, k);
        }
        // a block that picks its state by a cursor (map, slots): move the cursor with an arrow first
        for (int k : keys) {
            for (int m = k + 1000; m < k + 13000 && !seen.containsAll(targets(word(s, k) >> 16)); m += 1000) {
                move(s, m);
            }
        }
    }

    /** Goes back to state s, makes move m (key id k, plus 1000 * n: the arrow n % 4 first) and explores. */
    void move(int s, int m) throws Exception {
        if (!goTo(s)) {
            faults.add("could not get back to state " + s + " to press key " + m);
            return;
        }
        if (!press(s, m)) {
            return;
        }
        pressed.add(new int[] {s, m - (m + 500) / 1000 * 1000});
        int t = settle();
        Map<Integer, Integer> out = edges.get(s);
        if (out == null) {
            edges.put(s, out = new HashMap<Integer, Integer>());
        }
        out.put(m, t);
        System.out.println("FlowTest: state " + s + " key " + m + " -> " + t + " at " + (System.currentTimeMillis() - T0));
        if (!visited.contains(t)) {
            entry.put(t, new int[] {s, m});
            explore(t);
        }
    }

    /** Presses key id k of table 4 in state s with the phone key that reaches it; false if the player cannot. */
    boolean press(int s, int k) throws Exception {
        if (k > 500) {
            int[] arrows = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP};
            tap(arrows[(k + 500) / 1000 % 4]);
            k -= (k + 500) / 1000 * 1000;
            if (k == -1 || k == -2 || k == -5 || k == -6) {
                return false;                      // an arrow bound in table 4 is a move of its own
            }
        }
        if (k < 0) {
            int[] raw = {0, Phone.UP, Phone.LEFT, 0, 0, Phone.RIGHT, Phone.DOWN, 0, Phone.FIRE};
            if (-k >= raw.length || raw[-k] == 0) {
                return false;
            }
            tap(raw[-k]);
            return true;
        }
        TextLayout page = (TextLayout) Phone.field("activeBank");
        for (int more = 0; more < 20 && page != null && page.getLevel() != -128 && page.getLevel() != k
                && offered(k) < 0; more++) {
            press(s, page.getLevel());             // a text page offers its own key while more text follows
        }
        int[] slots = (int[]) Phone.field("tileSlots");
        int at = offered(k);
        if (slots[0] == k || slots[5] == k && slots[0] == -128) {
            tap(Phone.SOFT_LEFT);
        } else if (slots[1] == k || slots[3] == k && slots[1] == -128) {
            tap(Phone.SOFT_RIGHT);
        } else if (slots[5] == k) {
            tap(Phone.FIRE);
        } else if (at >= 10) {
            int[] value = (int[]) Phone.field("tileCounts");
            for (int n = 0; n < 16 && value[s] != at - 10; n++) {
                tap(Phone.DOWN);           // list entry: move the cursor to it, then select
            }
            tap(Phone.FIRE);
        } else {
            return false;                          // not offered here (mask, condition or an event key)
        }
        return true;
    }

    static void tap(int key) throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(40);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(20);
    }

    static int offered(int k) throws Exception {
        int[] slots = (int[]) Phone.field("tileSlots");
        int[] list = (int[]) Phone.field("pendingTiles");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == k) {
                return i;
            }
        }
        for (int i = 0; i < ((Integer) Phone.field("pendingSize")).intValue(); i++) {
            if (list[i] == k) {
                return 10 + i;
            }
        }
        return -1;
    }

    /** Waits until the state stays the same, is drawn and is not one that moves on by itself. */
    int settle() throws Exception {
        long end = System.currentTimeMillis() + 20000, since = System.currentTimeMillis();
        int last = Phone.state();
        seen.add(last);
        while (true) {
            Thread.sleep(20);
            if (!errors.isEmpty()) {
                throw new AssertionError("exception in state " + last + ": " + errors.get(0), errors.get(0));
            }
            Thread loop = ((Thread[]) Phone.field("workers"))[3];
            assertTrue("the main loop died in state " + last, loop != null && loop.isAlive());
            int s = Phone.state();
            long now = System.currentTimeMillis();
            if (s != last) {
                seen.add(last = s);
                since = now;
            }
            boolean drawn = ((Boolean) Phone.field("rendered")).booleanValue();
            if (drawn && now - since > 150 && !movesOn(s) || now > end) {
                return s;
            }
        }
    }

    /** A state that binds only keys the game presses itself (timeout 61, loading done 63/65/69). */
    static boolean movesOn(int s) {
        boolean auto = false;
        for (int k : bindings(s)) {
            if (k == 61 || k == 63 || k == 65 || k == 69) {
                auto = true;
            } else {
                return false;
            }
        }
        return auto;
    }

    /** Back to state target: by the plain moves seen so far, or again by the cursor moves that first reached it. */
    boolean goTo(int target) throws Exception {
        for (int step = 0; step < 12; step++) {
            int s = Phone.state();
            if (s == target) {
                return true;
            }
            Map<Integer, int[]> from = new HashMap<Integer, int[]>();
            LinkedList<Integer> queue = new LinkedList<Integer>();
            queue.add(s);
            from.put(s, null);
            while (!queue.isEmpty() && !from.containsKey(target)) {
                int a = queue.removeFirst();
                Map<Integer, Integer> out = edges.get(a);
                for (Map.Entry<Integer, Integer> e : out == null ? new HashMap<Integer, Integer>().entrySet() : out.entrySet()) {
                    if (e.getKey() < 500 && !from.containsKey(e.getValue())) {
                        from.put(e.getValue(), new int[] {a, e.getKey()});
                        queue.add(e.getValue());
                    }
                }
            }
            int[] entered = entry.get(target);
            if (from.containsKey(target)) {
                int[] first = null;
                for (int b = target; from.get(b) != null; b = from.get(b)[0]) {
                    first = from.get(b);
                }
                press(s, first[1]);
                settle();
            } else if (entered != null && entered[1] > 500 && goTo(entered[0])) {
                for (int n = 1; n <= 12 && Phone.state() != target && goTo(entered[0]); n++) {
                    press(entered[0], entered[1] % 1000 + n * 1000);
                    settle();
                }
            } else {
                return false;
            }
        }
        return Phone.state() == target;
    }

    /** The keys state s binds in table 4 (first row of a key wins, as in findSlot). */
    static List<Integer> bindings(int s) {
        List<Integer> keys = new ArrayList<Integer>();
        for (int row = 0; row < AppTHQwale.getRowCount(4); row++) {
            int c = AppTHQwale.getCell(4, row, 0);
            if ((c & 0xFFFF) == s && !keys.contains(c >> 16)) {
                keys.add(c >> 16);
            }
        }
        return keys;
    }

    static int word(int s, int k) {
        for (int row = 0; row < AppTHQwale.getRowCount(4); row++) {
            if (AppTHQwale.getCell(4, row, 0) == (s | k << 16)) {
                return AppTHQwale.getCell(4, row, 1);
            }
        }
        return 0;
    }

    /** The states (and -1 for quit) an opcode can lead to; a script block, every entry up to its unconditional one. */
    static List<Integer> targets(int op) {
        List<Integer> out = new ArrayList<Integer>();
        if (op >= 81) {
            for (int row = AppTHQwale.getCell(2, op - 81, 0); ; row++) {
                int w = AppTHQwale.getCell(3, row, 0);
                out.addAll(targets(w >> 16));
                if ((w & 0xFF) == 0) {
                    break;
                }
            }
        } else if (op > 0 || op == -1) {
            out.add(op);
        }
        return out;
    }
}
