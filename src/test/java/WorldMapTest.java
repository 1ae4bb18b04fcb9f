import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game, continue (the "walegd" record), the world map, the locked-level message and the slot choice. */
public class WorldMapTest {

    @Test
    public void newGameIsSavedRestoredOnStartAndOnlyAnOpenLevelStarts() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Play
        Phone.waitState(28, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // New game
        Phone.waitState(29, 2000);
        Phone.press(Phone.FIRE);                     // Yes: progress erased and saved, level 15 comes first
        Phone.waitState(55, 5000);

        byte[] saved = record("walegd");
        // The record always has a fixed length of 100 bytes.
        assertEquals(100, saved.length);
        assertEquals(15, readInt(saved, 10));        // currentMode
        // 0x600 sets bits 9 and 10.
        assertEquals(0x600, readInt(saved, 22));     // unlockBits: item kind 4 known, level index 0 open

        // a fresh start reads the record back (state 35 runs the same loadRecord)
        synchronized (AppTHQwale.lock) {
            // Cleared first so equal values prove loadRecord restored them.
            AppTHQwale.currentMode = 0;
            AppTHQwale.unlockBits = 0;
            AppTHQwale.loadRecord("walegd");
        }
        assertEquals(15, AppTHQwale.currentMode);
        assertEquals(0x600, AppTHQwale.unlockBits);

        // level 15: its item taken (the path the player's pickup takes), the tally skipped, then the map
        Phone.waitState(69, 8000);                   // the level-15 opening view
        Phone.press(Phone.FIRE);
        Phone.waitState(73, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(65, 2000);
        // Under the lock so no tick runs while the item is collected.
        synchronized (AppTHQwale.lock) {
            AppTHQwale.collectGoalItem(AppTHQwale.cursorColumn);
        }
        Phone.waitState(56, 8000);
        Phone.press(Phone.FIRE);
        Phone.waitState(57, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitState(15, 2000);                   // the map, cursor on the home cell

        // From the home cell, UP then RIGHT lands on level 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);                    // level 4: still locked
        Phone.press(Phone.FIRE);
        Phone.waitState(16, 2000);                   // the reason shows, nothing starts
        Thread.sleep(500);
        assertEquals(16, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(15, 2000);
        Phone.press(Phone.DOWN);                     // level 0: open
        Phone.press(Phone.FIRE);
        Phone.waitState(20, 2000);                   // its slots
        assertEquals(0, AppTHQwale.currentMode);
        Phone.press(Phone.FIRE);                     // slot 0 is playable: the level loads
        Phone.waitState(55, 2000);
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int readInt(byte[] b, int i) {
        // Big-endian. Only the lower bytes are masked with 0xFF, since the top byte's sign lands
        // in bit 31 anyway: 00 00 06 00 gives 0x600.
        return b[i] << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
    }
}
