/*
 * Drives the running MIDlet from the main menu with simulated key presses through the help, about
 * and exit screens, waiting for each state id before the next press. The help part scrolls a long
 * page by one line through TextLayout.lineStart, then turns pages until TextLayout reports no more
 * text. The about part looks for the descriptor's version in the page text. The exit part checks
 * that the emulator keeps the MIDlet's context after No and drops it after Yes. Each step starts
 * from the state the previous one left, so their order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

public class MenuPagesTest {

    /**
     * Reads a private static field of TextLayout by reflection; an unknown name throws
     * NoSuchFieldException.
     */
    static Object page(String name) throws Exception {
        Field f = TextLayout.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void helpPagesAboutShowsTheVersionExitAsksFirst() throws Exception {
        Phone.toMainMenu();

        // help: main menu entry 2 opens the topic list, the first topic opens a page longer than the frame
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(49, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(51, 2000);
        assertTrue("more text than one page", TextLayout.isEnabled());
        Phone.press(Phone.DOWN);
        // One DOWN press moves the first shown line from 0 to 1, and UP brings it back to 0.
        assertEquals(1, TextLayout.lineStart);
        Phone.press(Phone.UP);
        assertEquals(0, TextLayout.lineStart);
        // Each FIRE turns one page, so the loop ends on the last page with lineStart past zero.
        while (TextLayout.isEnabled()) {
            Phone.press(Phone.FIRE); // key 16 "More" turns the page
        }
        assertTrue(TextLayout.lineStart > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(49, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(30, 2000);

        // about: entry 4 shows the descriptor's MIDlet-Version
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(62, 2000);
        JadProperties jad = new JadProperties();
        // This is the descriptor that Phone.toMainMenu starts the emulator with, so the check
        // follows whatever version it declares.
        jad.read(new java.io.FileInputStream(new File("src/main/jad/AppTHQwale.jad")));
        String version = jad.getVersion();
        assertTrue(((String) page("text")).indexOf(version) >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(30, 2000);

        // exit: No stays in the menu, Yes ends the MIDlet
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(45, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(30, 2000);
        assertNotNull(MIDletBridge.getMIDletContext(AppTHQwale.instance));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(45, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet destroyed", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(AppTHQwale.instance) == null;
            }
        }, 2000);
    }
}
