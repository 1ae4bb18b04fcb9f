import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new game's first level (15) played by keys through the real tick, up to the item that ends it. */
public class PlayLevelTest {

    @Test(timeout = 60000)
    public void walkingToTheItemAndTakingItEndsTheLevel() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();

        // right, hopping over the crate on the way, until the item (x 7.5) is just ahead
        final Character player = AppTHQwale.player;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        Phone.waitFor("the player in front of the item", new Phone.Check() {
            public boolean ok() {
                // 6 << 16 plus 16384 is x 6.25, just before the item at 7.5.
                return player.x >= (6 << 16) + 16384;
            }
        }, 10000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        Phone.waitFor("the player standing", new Phone.Check() {
            public boolean ok() {
                // Standing means not airborne and x unchanged since the previous tick.
                return !player.airborne && player.x == player.prevX;
            }
        }, 3000);
        // 401408 / 65536 = 6.125 and 466944 / 65536 = 7.125.
        assertTrue(player.x / 65536.0 + "", player.x > 401408 && player.x < 466944);   // 6.125 .. 7.125

        Phone.press(Phone.FIRE);                     // take it
        Phone.waitFor("gameplay left", new Phone.Check() {
            public boolean ok() {
                try {
                    return Phone.state() != 65;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 3000);
        assertEquals(67, Phone.state());
        // Level 15's progress must be counted in memory once its item is taken.
        assertEquals(1, AppTHQwale.levelCounts[4]);
        assertEquals(1, AppTHQwale.tileBits[15] & 1);
    }
}
