import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The default JAD, without the optional properties: a cheat code does nothing, the main menu offers no more-games
 * link, and the hidden layout check (`*787#`) still works: it reports a string wider than its `/$check` limit.
 */
public class DefaultJadTest {

    @Test
    public void cheatsOffNoGameLinkAndTheLayoutCheckReportsATooWideString() throws Exception {
        // a /$check ahead of the game's on the test class path, for this run only:
        // string 97 ("More games", font 0 / header font 1, single line) may be 20 px wide
        File check = new File(new File(DefaultJadTest.class.getResource("DefaultJadTest.class").toURI()).getParentFile(), "$check");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(check));
        // String id, then its width limit in pixels.
        out.writeShort(97);
        out.writeShort(20);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(-1);
        out.close();
        try {
            Phone.toMainMenu();
            int[] entries = (int[]) Phone.field("listKeys");
            int count = ((Integer) Phone.field("listSize")).intValue();
            for (int i = 0; i < count; i++) {
                // 44 is the more-games entry; only the first listSize entries are offered.
                assertFalse("more-games entry offered", entries[i] == 44);
            }

            int before = AppTHQwale.unlockBits;
            Phone.typeCode("3738");                  // an unlock code
            // Without Enable-Cheats the code leaves unlockBits unchanged.
            assertEquals(before, AppTHQwale.unlockBits);

            Phone.typeCode("787");
            assertEquals("97:1", Phone.field("checkResult"));   // id:code, 1 = too wide
            Phone.typeCode("787");                   // the same code closes the report
            assertNull(Phone.field("checkResult"));
        } finally {
            check.delete();
        }
    }
}
