import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat codes with `Enable-Cheats: TRUE` in the JAD: an unlock code typed on the world map opens a level. */
public class CheatCodesTest {

    @Test
    public void unlockCodeOpensALevelOnTheMap() throws Exception {
        Phone.toMainMenu("src/test/resources/cheats.jad");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Play
        Phone.waitState(28, 2000);
        Phone.press(Phone.FIRE);                     // Continue: the map
        Phone.waitState(15, 2000);
        // Compared with the bits before, so levels opened earlier stay set.
        int before = AppTHQwale.unlockBits;
        assertFalse(AppTHQwale.isLevelOpen(4));

        Phone.typeCode("3738");                      // unlock 12: level index 2 (level 4)
        // The code sets bit 12 and no other bit.
        assertEquals(before | 1 << 12, AppTHQwale.unlockBits);
        assertTrue(AppTHQwale.isLevelOpen(4));
    }
}
