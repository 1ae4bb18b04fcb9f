import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Walks the screen flow of /db tables 0-4 as the game reads them (getCell/getRowCount) from the boot state: in
 * each state it reaches it presses every key the state binds, as the player would (soft keys, FIRE, list entries,
 * arrows; events the game posts through setPendingKey). Fails on an exception on any thread, a dead main loop, a
 * state it cannot get back to, a bound target never reached, an offered key with no binding, a too wide label.
 */
public class FlowTest {

    /**
     * Synchronized because the handlers set up in the test add to it from the emulator's threads.
     */
    static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    /**
     * edges maps state to move to the state reached; entry keeps the first state and move that
     * reached each state, for goTo.
     */
    final Map<Integer, Map<Integer, Integer>> edges = new HashMap<Integer, Map<Integer, Integer>>();
    final Map<Integer, int[]> entry = new HashMap<Integer, int[]>();
    final TreeSet<Integer> visited = new TreeSet<Integer>(), seen = new TreeSet<Integer>();
    final List<int[]> pressed = new ArrayList<int[]>();
    final LinkedHashSet<String> faults = new LinkedHashSet<String>();

    @Test
    public void everyStateTheFlowReachesOpensAndDraws() throws Exception {
        // Throwables from any thread, the log and Display.paint all land in errors, which settle()
        // turns into a failure.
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
        // Display.paint prints what the game throws and goes on: catch it there (not the host's missing sound line)
        System.setErr(new java.io.PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable && !x.toString().startsWith("javax.sound.")) {
                    errors.add((Throwable) x);
                }
                super.println(x);
            }
        });
        Phone.start();
        explore(settle());
        // a block that picks its state by a cursor (map, slots): again, with an arrow pressed first
        for (int i = 0; i < pressed.size(); i++) {
            int s = pressed.get(i)[0], k = pressed.get(i)[1];
            // m = k + 1000 n presses n arrows before key k; stops at 12 arrows or once every
            // target of the block has been seen.
            for (int m = k + 1000; m <= k + 12000 && !seen.containsAll(targets(word(s, k) >> 16)); m += 1000) {
                move(s, m);
            }
            for (int t : targets(word(s, k) >> 16)) {
                if (!seen.contains(t)) {
                    faults.add("state " + t + " (state " + s + " key " + k + ") never reached");
                }
            }
        }
        System.out.println("FlowTest: reached " + seen);
        assertTrue(faults.toString(), faults.isEmpty());
    }

    void explore(int s) throws Exception {
        visited.add(s);
        TextLayout page = (TextLayout) Phone.field("inputFrame");
        List<Integer> keys = new ArrayList<Integer>();
        for (int k : bindings(s)) {
            int op = word(s, k) >> 16;
            if (op == -4) {
                keys.add(k);                       // back: pressed last, it leaves the state
            } else if (op != -1 && !targets(op).contains(-1)) {
                keys.add(0, k);                    // (not quit: it ends the MIDlet)
            }
        }
        for (int k = 0; k < 64; k++) {
            // A key offered on screen but bound to nothing in table 4 is reported; a text page's
            // own key is exempt.
            if (offered(k) >= 0 && word(s, k) == 0 && (page == null || page.getLevel() != k)) {
                faults.add("state " + s + " offers key " + k + " that table 4 does not bind");
            }
        }
        for (int k : keys) {
            move(s, k);
        }
    }

    /** Back to state s, move m (key k, or k + 1000 n: first arrow n of right, down, left, up, right..), explore. */
    void move(int s, int m) throws Exception {
        if (!goTo(s)) {
            faults.add("could not get back to state " + s + " to press key " + m);
            return;
        }
        if (!press(s, m)) {
            return;
        }
        // Only plain keys below 61 are retried with arrows later; arrow moves and posted events
        // are not.
        if (m < 61) {
            pressed.add(new int[] {s, m});         // (a posted event's block depends on the game that posts it)
        }
        int t = settle();
        if (edges.get(s) == null) {
            edges.put(s, new HashMap<Integer, Integer>());
        }
        edges.get(s).put(m, t);
        // Depth first: a newly reached state is explored at once, recording how it was first
        // entered.
        if (!visited.contains(t)) {
            entry.put(t, new int[] {s, m});
            explore(t);
        }
    }

    /** Presses key id k of table 4 in state s with the phone key that reaches it; false if the player cannot. */
    boolean press(int s, int k) throws Exception {
        if (k > 500) {
            int[] arrows = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP};
            // (k + 500) / 1000 is the arrow count: 3005 taps arrow 3, LEFT, then key 5.
            tap(arrows[((k + 500) / 1000 - 1) % 4], 120);    // held over frames: the cursor action reads it there
            k = keyOf(k);
        }
        // Keys from 64 are posted, except 65 and 69, which are pressed on screen like table keys.
        if (k >= 64 && k != 65 && k != 69) {
            AppTHQwale.setPendingKey(k);           // an event the game posts (bonus, message, result)
            return true;
        }
        // Indexed by game action: 1 up, 2 left, 5 right, 6 down, 8 fire; other actions have no
        // key.
        int[] raw = {0, Phone.UP, Phone.LEFT, 0, 0, Phone.RIGHT, Phone.DOWN, 0, Phone.FIRE};
        if (k < 0) {                               // game action -k
            if (-k < raw.length && raw[-k] != 0) {
                tap(raw[-k]);
            }
            return -k < raw.length && raw[-k] != 0;
        }
        TextLayout page = (TextLayout) Phone.field("inputFrame");
        // At most 20 pages, stopping once the page offers k or k is offered elsewhere.
        for (int n = 0; n < 20 && page != null && page.getLevel() != -128 && page.getLevel() != k && offered(k) < 0; n++) {
            press(s, page.getLevel());             // a text page offers its own key while more text follows
        }
        int[] slots = (int[]) Phone.field("keySlots");
        int at = offered(k);
        // Slot 5 takes the left soft key only when slot 0 is -128, slot 3 the right only when slot
        // 1 is; otherwise slot 5 is FIRE.
        if (slots[0] == k || slots[5] == k && slots[0] == -128) {
            tap(Phone.SOFT_LEFT);
        } else if (slots[1] == k || slots[3] == k && slots[1] == -128) {
            tap(Phone.SOFT_RIGHT);
        } else if (slots[5] == k) {
            tap(Phone.FIRE);
        } else if (at >= 10) {
            // listValues[s] is the cursor of state s; at most 16 moves down.
            for (int n = 0; n < 16 && ((int[]) Phone.field("listValues"))[s] != at - 10; n++) {
                tap(Phone.DOWN);                   // list entry: move the cursor to it, then select
            }
            tap(Phone.FIRE);
        } else {
            return false;                          // not offered here (mask, condition)
        }
        return true;
    }

    static int keyOf(int move) {
        // Rounds to the nearest thousand so negative keys survive: 996 is one arrow then key -4,
        // 3005 three arrows then key 5.
        return move - (move + 500) / 1000 * 1000;
    }

    static void tap(int key) throws Exception {
        tap(key, 40);
    }

    /** A key press and release, then a wait until the display's event queue has handled both. */
    static void tap(int key, int hold) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(hold);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(AppTHQwale.instance).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Bounded at 5 s; the result of the wait is not checked.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Where the game offers key k now: command slot 0..5, or 10 + its list entry; -1 if not offered. */
    static int offered(int k) throws Exception {
        int[] slots = (int[]) Phone.field("keySlots"), list = (int[]) Phone.field("listKeys");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == k) {
                return i;
            }
        }
        for (int i = 0; i < ((Integer) Phone.field("listSize")).intValue(); i++) {
            if (list[i] == k) {
                return 10 + i;
            }
        }
        return -1;
    }

    /** Waits until the state is drawn, stays and does not move on by itself; checks its soft-key labels. */
    int settle() throws Exception {
        // Gives up after 20 s and still checks labels; since is when the state last changed.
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
            // Settled: drawn, unchanged for 150 ms and not a state that moves on by itself, or
            // past the deadline.
            if (((Boolean) Phone.field("rendered")).booleanValue() && now - since > 150 && !movesOn(s) || now > end) {
                // labels (strings 53+k) in their 56-px boxes of the soft-key bar; 65 and 68 show icons instead
                String[] labels = {AppTHQwale.getPrimaryCommandText(), AppTHQwale.getSecondaryCommandText()};
                for (int i = 0; i < 2 && s != 65 && s != 68; i++) {
                    if (labels[i] != null && AppTHQwale.getTextWidth(0, labels[i]) > 56) {
                        faults.add("soft-key label '" + labels[i] + "' of state " + s + " is too wide");
                    }
                }
                return s;
            }
        }
    }

    /** A state that binds only keys the game presses itself (timeout 61, loading done 63/65/69). */
    static boolean movesOn(int s) {
        List<Integer> keys = bindings(s);
        keys.removeAll(java.util.Arrays.asList(61, 63, 65, 69));
        // A state with no bindings at all does not count as moving on.
        return keys.isEmpty() && !bindings(s).isEmpty();
    }

    /** Back to state target by the plain moves seen so far, else by the cursor moves that first reached it. */
    boolean goTo(int target) throws Exception {
        // At most 12 hops; each re-reads the state, since a move may now lead elsewhere than
        // recorded.
        for (int step = 0; step < 12 && Phone.state() != target; step++) {
            int s = Phone.state();
            Map<Integer, int[]> from = new HashMap<Integer, int[]>();
            LinkedList<Integer> queue = new LinkedList<Integer>(Collections.singleton(s));
            from.put(s, null);
            while (!queue.isEmpty() && !from.containsKey(target)) {
                int a = queue.removeFirst();
                for (Map.Entry<Integer, Integer> e : edges.containsKey(a) ? edges.get(a).entrySet()
                        : new HashMap<Integer, Integer>().entrySet()) {
                    // Paths use only plain moves below 500; arrow moves depend on where the cursor
                    // is.
                    if (e.getKey() < 500 && !from.containsKey(e.getValue())) {
                        from.put(e.getValue(), new int[] {a, e.getKey()});
                        queue.add(e.getValue());
                    }
                }
            }
            if (from.containsKey(target)) {
                int[] first = null;
                // Walks back from target to the first move out of the current state.
                for (int b = target; from.get(b) != null; b = from.get(b)[0]) {
                    first = from.get(b);
                }
                press(s, first[1]);
                edges.get(s).put(first[1], settle());      // a back or cursor move may lead elsewhere now
            } else if (entry.containsKey(target) && goTo(entry.get(target)[0])) {
                int p = entry.get(target)[0], k = keyOf(entry.get(target)[1]);
                for (int n = 1; n <= 12 && Phone.state() != target && goTo(p); n++) {
                    press(p, k + n * 1000);
                    settle();
                }
            } else {
                return false;
            }
        }
        return Phone.state() == target;
    }

    /** The keys state s binds in table 4 (the first row of a key wins, as in findSlot). */
    static List<Integer> bindings(int s) {
        List<Integer> keys = new ArrayList<Integer>();
        for (int row = 0; row < AppTHQwale.getRowCount(4); row++) {
            int c = AppTHQwale.getCell(4, row, 0);
            // Column 0 holds the key in the high 16 bits and the state in the low 16: key 8 in
            // state 30 is 8 << 16 | 30; the signed shift keeps negative keys.
            if ((c & 0xFFFF) == s && !keys.contains(c >> 16)) {
                keys.add(c >> 16);
            }
        }
        return keys;
    }

    /** The command word of state s, key k in table 4 (0: none). */
    static int word(int s, int k) {
        for (int row = 0; row < AppTHQwale.getRowCount(4); row++) {
            if (AppTHQwale.getCell(4, row, 0) == (s | k << 16)) {
                return AppTHQwale.getCell(4, row, 1);
            }
        }
        return 0;
    }

    /** The states (and -1, quit) an opcode leads to; of a script block, every entry up to its unconditional one. */
    static List<Integer> targets(int op) {
        List<Integer> out = new ArrayList<Integer>();
        // Opcodes from 81 are script blocks: row op - 81 of table 2 gives the first row in table
        // 3; low byte 0 marks the last entry.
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
