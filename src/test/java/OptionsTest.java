import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options: sound off and on (the title music's MMAPI player), and another language. */
public class OptionsTest {

    @Test
    public void soundSwitchStopsAndStartsTheMusicAndTheLanguageListSwitchesTheMenus() throws Exception {
        Phone.toMainMenu();
        // Slot 0 is the title music. The same object is polled throughout.
        final Channel title = ((Channel[]) Phone.field("channels"))[0];
        waitPlaying(title);                          // the main menu queued the title music: its player started

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Options
        Phone.waitState(2, 2000);
        Phone.press(Phone.FIRE);                     // Sound: off
        assertFalse(title.isPlaying());
        byte[] saved = record("walegd");
        // Sound off is saved as 0.
        assertEquals(0, saved[saved.length - 1]);    // kept as the last byte of the saved progress
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(30, 2000);                   // the main menu queues the title music again
        Thread.sleep(500);
        // The wait gives the queued music time to start. With sound off it must not.
        assertFalse(title.isPlaying());              // ... and nothing plays
        Phone.press(Phone.FIRE);
        Phone.waitState(2, 2000);
        Phone.press(Phone.FIRE);                     // Sound: on
        waitPlaying(title);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Language
        Phone.waitState(8, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Deutsch
        Phone.waitState(30, 10000);
        assertEquals("de", AppTHQwale.getLanguageCode());
        assertEquals("Optionen", AppTHQwale.getExtraString(37));
        // One DOWN in the language list chose the entry at index 1.
        assertEquals(1, record("walela")[0]);
    }

    static void waitPlaying(final Channel channel) throws Exception {
        Phone.waitFor("a started player", new Phone.Check() {
            public boolean ok() {
                return channel.isPlaying();
            }
        }, 3000);
    }

    static byte[] record(String name) throws Exception {
        // With false, a missing store throws rather than being created. Record id 1 is the first
        // record added.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
