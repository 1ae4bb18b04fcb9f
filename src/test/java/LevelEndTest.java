import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** End of a level: pickup message, tally, the "walegd" record, the unlock message and the map after a fresh start. */
public class LevelEndTest {

    /**
     * Drives the real key path from the main menu to level 0, slot 0, and then fakes only the
     * pickup. The map index used later is row * 4 + col.
     */
    @Test
    public void wonLevelTalliesPointsAndTimeBonusSavesAndRestoresTheMap() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Play
        Phone.waitState(28, 2000);
        Phone.press(Phone.FIRE);                     // Continue: the map
        Phone.waitState(15, 2000);
        Phone.press(Phone.RIGHT);                    // level 0
        Phone.press(Phone.FIRE);
        Phone.waitState(20, 2000);
        Phone.press(Phone.FIRE);                     // slot 0
        Phone.waitState(65, 8000);

        // walk right into the pickup that opens a level: its message shows over the game
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        // The key is held until the message state 73 appears rather than tapped, so the walk
        // covers however many ticks the pickup needs.
        Phone.waitState(73, 4000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(65, 2000);

        // the level's item taken, as the player's pickup does it (Character.tryInteract)
        synchronized (AppTHQwale.lock) {
            // Both calls are made under the game's lock so no tick runs between taking the item
            // and adding its points.
            AppTHQwale.collectGoalItem(AppTHQwale.cursorColumn);
            AppTHQwale.addPoints(1500);
        }
        Phone.waitState(56, 8000);                   // the tally
        Phone.press(Phone.FIRE);                     // skipped
        Phone.waitState(57, 2000);
        // levelTicks / 16 is counted against par 40, 5 points each: 320 ticks gives 5 * (40 - 20)
        // = 100.
        assertEquals(5 * (40 - (AppTHQwale.levelTicks >> 4)), AppTHQwale.timeBonus);   // par 40 (level 0)
        assertEquals(1500 + AppTHQwale.timeBonus, AppTHQwale.score);
        Phone.press(Phone.FIRE);                     // progress saved
        Phone.waitState(19, 2000);                   // "a new level is open", once
        Phone.press(Phone.FIRE);
        Phone.waitState(15, 2000);

        // The offsets are big-endian ints: score at byte 6, unlockBits at 22, level 0's bits at
        // 35.
        byte[] saved = WorldMapTest.record("walegd");
        assertEquals(AppTHQwale.score, WorldMapTest.readInt(saved, 6));
        assertEquals(0xE00, WorldMapTest.readInt(saved, 22));    // + level index 1 open
        assertEquals(0x9, WorldMapTest.readInt(saved, 35));      // level 0: slot 0 done, pickup taken
        int[] map = cellFrames();
        // Row 3, column 1 of the 4x4 map is index 13.
        assertEquals(1, map[3 * 4 + 1]);                         // level 0 cleared

        // a fresh start: the progress is gone from memory and read back from the record
        synchronized (AppTHQwale.lock) {
            // New arrays and zeros, so the checks below pass only if loadRecord refills every one
            // of them.
            AppTHQwale.score = 0;
            AppTHQwale.unlockBits = 0;
            AppTHQwale.levelCounts = new byte[5];
            AppTHQwale.tileBits = new int[16];
            AppTHQwale.loadRecord("walegd");
        }
        assertEquals(WorldMapTest.readInt(saved, 6), AppTHQwale.score);
        assertArrayEquals(map, cellFrames());
    }

    /**
     * A 4x4 snapshot of the map in row-major order, index row * 4 + col.
     */
    static int[] cellFrames() {
        int[] frames = new int[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                frames[row * 4 + col] = AppTHQwale.cellFrame(col, row);
            }
        }
        return frames;
    }
}
