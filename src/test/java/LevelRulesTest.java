import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The level rules the play rests on: a block resting on a plate powers its door; a light plate powers its platform. */
public class LevelRulesTest {

    @BeforeClass
    public static void toFirstLevel() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
    }

    /** The level chosen as the map would (currentMode), started with the pause menu's "Restart level". */
    static void play(int level) throws Exception {
        // Both are set under the lock so the game never reads a level from one write and a slot
        // from before it.
        synchronized (AppTHQwale.lock) {
            AppTHQwale.currentMode = level;
            AppTHQwale.cursorColumn = 0;
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(13, 2000);
        // Relies on the test's timeout if the entry valued 1 is never reached.
        while (AppTHQwale.getCurrentValue() != 1) {
            Phone.press(Phone.DOWN);                 // to "Restart level"
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(65, 8000);
        Thread.sleep(300);
    }

    static void walkRightTo(final int x) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        // x is 16.16 fixed point, so x >> 16 is the column. The key is released once x reaches it,
        // and the player may slide past.
        Phone.waitFor("the player at " + (x >> 16), new Phone.Check() {
            public boolean ok() {
                return AppTHQwale.player.x >= x;
            }
        }, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        Thread.sleep(300);
    }

    @Test(timeout = 30000)
    public void aBlockThrownOntoTheDoorPlatePowersTheDoor() throws Exception {
        play(9);                                     // block at 2, green plate (holds only under a weight) at 5, door at 8
        // The array is fetched once. The later checks see changes only while the game writes into
        // this same array.
        final boolean[] doors = (boolean[]) Phone.field("wireOpen");
        assertFalse(doors[1]);
        Phone.press(Phone.FIRE);                     // pick the block up
        Phone.waitFor("the block carried", new Phone.Check() {
            public boolean ok() {
                // An action of -1 is taken as carrying nothing.
                return AppTHQwale.player.action != -1;
            }
        }, 2000);
        // Column 3 in 16.16 fixed point.
        walkRightTo(3 << 16);
        Phone.press(Phone.FIRE);                     // throw it: it slides onto the plate and stops at the wall
        Phone.waitFor("the block at rest on the plate", new Phone.Check() {
            public boolean ok() {
                // The cell at column 5, row 6: bits 17..20 must read 3 and enemies[0] must be
                // inactive.
                int cell = AppTHQwale.cells[5 + 6 * AppTHQwale.mapWidth];
                return !AppTHQwale.enemies[0].active && (cell >> 17 & 15) == 3;
            }
        }, 5000);
        assertTrue(doors[1]);
        Thread.sleep(500);
        // Checked again after 500 ms, so a door that lost power once the throw ended would fail
        // here.
        assertTrue(doors[1]);                        // it stays powered with nobody on the plate
    }

    @Test(timeout = 30000)
    public void walkingOverTheLightPlatePowersThePlatformOfItsColour() throws Exception {
        play(11);                                    // red light plate at 3, red platform at 10..12
        Effect platform = null;
        for (int i = 0; i < 6; i++) {
            // Takes the last active mode-0 mover among the first six animations. Each of those
            // slots is cast to TileMover, and none found leaves platform null.
            if (((TileMover) AppTHQwale.animations[i]).active && AppTHQwale.animations[i].mode == 0) {
                platform = AppTHQwale.animations[i];
            }
        }
        assertFalse(platform.isLit());
        // 3 << 16 plus 32768 is x 3.5, the middle of column 3.
        walkRightTo((3 << 16) + 32768);
        assertTrue(((boolean[]) Phone.field("lightOn"))[0]);
        assertTrue(platform.isLit());
    }

    @Test(timeout = 30000)
    public void walkingIntoATipPickupShowsTheTipOfItsLevel() throws Exception {
        play(12);                                    // tip pickup at 5, table 8 column 11 = tip 12
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        Phone.waitState(71, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        assertEquals(AppTHQwale.getString(114 + 12), AppTHQwale.instance.getStateText());
        Phone.press(Phone.FIRE);
        Phone.waitState(65, 2000);
    }
}
