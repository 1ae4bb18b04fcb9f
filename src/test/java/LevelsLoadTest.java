import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every level of /levels loads with the player standing at its start and the item of each of its slots placed. */
public class LevelsLoadTest {

    static int collision(int col, int row) {
        // Bits 14..15 of a cell: 0 is free, and 2 or more is taken here as floor.
        return AppTHQwale.cells[col + row * AppTHQwale.mapWidth] >> 14 & 3;
    }

    @Test
    public void all16LevelsPlaceThePlayerAndTheirItems() throws Exception {
        Phone.toMainMenu();
        for (int level = 0; level < 16; level++) {
            for (int slot = 0; slot < 3; slot++) {
                // A slot whose getCell(8, level, 1 + slot) is -1 has no item and is skipped.
                if (AppTHQwale.getCell(8, level, 1 + slot) == -1) {
                    continue;
                }
                String where = "level " + level + " slot " + slot;
                synchronized (AppTHQwale.lock) {
                    AppTHQwale.currentMode = level;
                    AppTHQwale.cursorColumn = slot;
                    // Loaded directly under the lock, without the map or keys.
                    AppTHQwale.initPuzzle();
                }
                Character player = AppTHQwale.player;
                int col = player.x >> 16;
                // Subtracting 1 makes feet on a cell boundary count in the cell above: y = 5 << 16
                // gives row 4.
                int row = (player.y - 1) >> 16;
                assertTrue(where, player.active && col > 0 && col < AppTHQwale.mapWidth - 1 && row > 0);
                assertEquals(where, 0, collision(col, row));          // room to stand: two free cells
                assertEquals(where, 0, collision(col, row - 1));
                assertTrue(where, collision(col, row + 1) >= 2);      // and a floor under the feet
                Bullet item = AppTHQwale.bullets[0];
                assertTrue(where, item.active);
                assertEquals(where, AppTHQwale.getItemType(level, slot), item.frame);
                assertTrue(where, collision(item.x >> 16, (item.y - 1) >> 16) == 0);
            }
        }
    }
}
