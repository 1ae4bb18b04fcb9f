import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator headless, in this JVM, and drives it with keys as the phone would. */
public class Phone {

    /**
     * The navigation and soft keys have negative codes. press() also takes a char, whose value is
     * its key code.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start(String jad) throws Exception {
        // Set before MicroEmulator loads AWT.
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the test and the emulator share one AppTHQwale class and
        // its statics. The screen is 128x160.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "--propertiesjad",
                new File(jad).getAbsolutePath(), "AppTHQwale"});
        waitFor("the game canvas on the display", new Check() {
            public boolean ok() {
                return AppTHQwale.canvas != null && Display.getDisplay(AppTHQwale.instance).getCurrent() == AppTHQwale.canvas;
            }
        }, 5000);
    }

    public static void start() throws Exception {
        start("src/main/jad/AppTHQwale.jad");
    }

    /** A keypad code as the player types it: '*', the digits, '#'. */
    public static void typeCode(String digits) throws Exception {
        press('*');
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        press('#');
    }

    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Each 120 ms hold and gap gives the game's loop time to see the key down and then up.
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms on the test thread. The check is tried before the deadline, so even 0
        // ms gets one try.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A static field of the game, read as the game holds it. */
    public static Object field(String name) throws Exception {
        // Only fields declared in AppTHQwale itself are found, not inherited ones.
        java.lang.reflect.Field f = AppTHQwale.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int state() throws Exception {
        return ((Integer) field("currentStateId")).intValue();
    }

    public static void waitState(final int state, long millis) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                try {
                    return state() == state;
                } catch (Exception e) {
                    // ok() cannot throw checked exceptions, so reflection failures go out
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        }, millis);
    }

    /** First start: splash, language list (state 1), the first language chosen, main menu (state 30). */
    public static void toMainMenu() throws Exception {
        toMainMenu("src/main/jad/AppTHQwale.jad");
    }

    public static void toMainMenu(String jad) throws Exception {
        start(jad);
        // The first start allows 20 s for splash and resources.
        waitState(1, 20000);
        press(SOFT_LEFT);
        waitState(30, 20000);
    }

    /** From the main menu: Play, New game, Yes; the level-15 opening view and its message; then gameplay (65). */
    public static void newGame() throws Exception {
        press(DOWN);
        press(FIRE);                     // Play
        waitState(28, 2000);
        press(DOWN);
        press(FIRE);                     // New game
        waitState(29, 2000);
        press(FIRE);                     // Yes
        waitState(69, 15000);            // the opening view of the goal
        press(FIRE);
        waitState(73, 2000);             // then its message, "A new adventure begins!"
        press(FIRE);
        waitState(65, 2000);
    }
}
