import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a level, and the phone's interruption (pauseApp) with its Paused overlay. */
public class PauseTest {

    @Test(timeout = 60000)
    public void pausingStopsTheLevelTimerAndResumingContinuesIt() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        Thread.sleep(500);

        Phone.press(Phone.SOFT_LEFT);                // the pause menu
        Phone.waitState(13, 2000);
        // The clock is read once the pause menu is up. Time in the menu must not count.
        int paused = playClock();
        Thread.sleep(3500);
        Phone.press(Phone.FIRE);                     // Resume
        Phone.waitState(65, 2000);
        Thread.sleep(300);
        assertContinues(paused);

        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();   // the phone interrupts
        assertTrue(AppTHQwale.isPaused());
        paused = playClock();
        Thread.sleep(3500);
        // While paused, FIRE is ignored.
        Phone.press(Phone.FIRE);                     // only the left soft key resumes
        assertTrue(AppTHQwale.isPaused());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(!AppTHQwale.isPaused());
        assertEquals(65, Phone.state());
        Thread.sleep(300);
        assertContinues(paused);
    }

    static int playClock() throws Exception {
        return ((Stopwatch) Phone.field("playClock")).elapsed;
    }

    // the level timer went on from where it stopped: the 3.5 s of the pause are not counted
    // (pauseApp runs the game for 1 s more before it stops the timer)
    static void assertContinues(int paused) throws Exception {
        int now = playClock();
        // 2500 ms allows the 300 ms sleep plus the 1 s pauseApp keeps running. A clock that
        // counted the 3500 ms pause exceeds it.
        assertTrue(paused + " -> " + now, now > paused && now < paused + 2500);
    }
}
