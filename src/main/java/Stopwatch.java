/*
 * Measures running time in milliseconds, leaving out time spent paused, against either the system
 * clock or a parent stopwatch's elapsed value. The public elapsed field changes only in update,
 * which start calls afterwards and pause calls before freezing it.
 */
import java.util.Random;

public final class Stopwatch {

    public int elapsed;

    private long accumulated;
    private long pausedAt;
    private long start;
    /**
     * 0 after reset, 1 while running, 2 while paused.
     */
    private int state = 0;
    private Stopwatch parent;

    public static Random random = new Random();

    public Stopwatch(Stopwatch p) {
        parent = p;
    }

    public static final long now() {
        return System.currentTimeMillis();
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public final void start() {
        long now = currentTime();
        switch (state) {
        case 0:
            start = now;
            break;
        case 2:
            // Resuming adds the length of the pause, so start at 1000, pause at 1500, resume at
            // 1800 and update at 2000 give 2000 - 1000 - 300 = 700.
            accumulated += now - pausedAt;
            break;
        default:
            break;
        }
        state = 1;
        update();
    }

    public final void pause() {
        if (state != 1) {
            return;
        }
        update();
        pausedAt = currentTime();
        state = 2;
    }

    public final void reset() {
        elapsed = 0;
        pausedAt = 0L;
        start = 0L;
        accumulated = 0L;
        state = 0;
    }

    public final void update() {
        if (state == 1) {
            elapsed = (int) (currentTime() - start - accumulated);
        }
    }

    private final long currentTime() {
        if (parent == null) {
            return now();
        }
        return parent.elapsed;
    }
}
