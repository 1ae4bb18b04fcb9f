import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Demo mode (`Demo-Mode: TRUE`): the pickups that open levels are hidden, so the demo plays the levels open from the
 * start; it ends after the first item of level 3. Played by keys: level 15, then level 3 through its door.
 */
public class DemoModeTest {

    @Test(timeout = 90000)
    public void demoEndsAfterTheFirstItemOfLevelThree() throws Exception {
        Phone.toMainMenu("src/test/resources/demo.jad");
        Phone.newGame();
        // walkRightTo stops past the given cell, then waits until the player stands, so FIRE acts
        // at a settled position.
        walkRightTo(6.25);                           // in front of the item
        Phone.press(Phone.FIRE);                     // take it
        finishLevel();
        Phone.waitState(15, 2000);                   // the demo goes on: the map

        Phone.press(Phone.UP);                       // level 3
        Phone.press(Phone.FIRE);
        Phone.waitState(20, 2000);
        Phone.press(Phone.FIRE);                     // its first item (slot 0)
        // State 65 follows the level load; the wait allows up to 15 s.
        Phone.waitState(65, 15000);
        assertEquals(3, AppTHQwale.currentMode);
        hold(Phone.RIGHT, new Phone.Check() {        // over the pickup that teaches an item type
            public boolean ok() {
                return state() != 65;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitState(65, 2000);
        walkRightTo(7.0);                            // over the door plate, into the door, against the wall
        Phone.press(Phone.UP);                       // through the door
        walkRightTo(11.25);
        Phone.press(Phone.FIRE);
        finishLevel();
        Phone.waitState(19, 2000);                   // the item type learnt
        Phone.press(Phone.FIRE);
        Phone.waitState(54, 2000);                   // demo over
    }

    static void walkRightTo(final double cells) throws Exception {
        final Character player = AppTHQwale.player;
        hold(Phone.RIGHT, new Phone.Check() {
            public boolean ok() {
                // x is 16.16 fixed point: 6.25 cells is 409600.
                return player.x >= cells * 65536;
            }
        });
        Phone.waitFor("the player standing", new Phone.Check() {
            public boolean ok() {
                // Standing: on the ground and no horizontal move since the previous tick.
                return !player.airborne && player.x == player.prevX;
            }
        }, 3000);
    }

    static void hold(int key, Phone.Check until) throws Exception {
        // Pressed and released directly, not tapped, so the key stays down for the whole walk.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Phone.waitFor("the walk", until, 10000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static int state() {
        try {
            // Wraps the checked exception for use inside Check.ok.
            return Phone.state();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void finishLevel() throws Exception {
        // The tally and the page after it each need a FIRE.
        Phone.waitState(56, 8000);                   // the tally
        Phone.press(Phone.FIRE);
        Phone.waitState(57, 2000);
        Phone.press(Phone.FIRE);
    }
}
