import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Demo mode (`Demo-Mode: TRUE`): the demo ends after the first item of level 3. The test JAD also enables the cheat
 * codes, which take the player there: level 15 completed, level 3 opened, its first item taken.
 */
public class DemoModeTest {

    @Test
    public void demoEndsAfterTheFirstItemOfLevelThree() throws Exception {
        Phone.toMainMenu("src/test/resources/demo.jad");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // Play
        Phone.waitState(28, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                     // New game
        Phone.waitState(29, 2000);
        Phone.press(Phone.SOFT_LEFT);                // yes: level 15
        Phone.waitState(65, 15000);
        Phone.typeCode("5853");                      // complete the level
        finishLevel();
        Phone.waitState(15, 2000);                   // the demo goes on: the map

        Phone.typeCode("3738");                      // open level index 2
        Phone.press(Phone.UP);                       // level 3
        Phone.press(Phone.FIRE);
        Phone.waitState(20, 2000);
        Phone.press(Phone.FIRE);                     // its first item (slot 0)
        Phone.waitState(65, 15000);
        assertEquals(3, AppTHQwale.currentMode);
        Phone.typeCode("5853");
        finishLevel();
        Phone.waitState(54, 2000);                   // demo over
    }

    private static void finishLevel() throws Exception {
        Phone.waitState(56, 8000);                   // the tally
        Phone.press(Phone.FIRE);
        Phone.waitState(57, 2000);
        Phone.press(Phone.FIRE);
    }
}
