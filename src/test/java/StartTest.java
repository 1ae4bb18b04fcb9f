/*
 * Starts the emulator without entering the menus, then checks that the game's fourth worker thread
 * is alive and its canvas is shown.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startAppShowsTheCanvasAndRunsTheMainLoop() throws Exception {
        Phone.start();
        Phone.waitFor("the main loop (worker 3)", new Phone.Check() {
            public boolean ok() {
                try {
                    // Until that thread starts, its slot can be null, so the check polls.
                    Thread t = ((Thread[]) Phone.field("workers"))[3];
                    return t != null && t.isAlive();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 5000);
        assertTrue(AppTHQwale.canvas.isShown());
    }
}
