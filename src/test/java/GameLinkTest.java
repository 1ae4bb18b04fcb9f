import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The more-games link from the JAD (`GameLinkEnabled`, `GameUrl-<lang>`, `GameLinkName-<lang>`): the main menu
 * offers it under its name, and choosing it has MicroEmulator handle the URL of the player's language. The operator
 * link (`VF-Live-URL`) likewise hands its URL to MicroEmulator and its page shows it.
 */
public class GameLinkTest {

    @Test
    public void linkEntryRequestsTheUrlOfThePlayersLanguage() throws Exception {
        final StringBuffer log = new StringBuffer();
        // MicroEmulator reports URL requests as messages; their text is collected to find the
        // request.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                log.append(text).append('\n');
            }
        });
        Phone.start("src/test/resources/links.jad");
        Phone.waitState(1, 20000);
        Phone.press(Phone.DOWN);                     // Deutsch
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(30, 20000);
        // The name comes from GameLinkName-de once German is chosen.
        assertEquals("Mehr Spiele f\u00fcr dich", AppTHQwale.gameLinkName);

        int[] entries = (int[]) Phone.field("listKeys");
        int index = 0;
        while (entries[index] != 44) {               // the link entry, offered
            index++;
        }
        // The cursor starts on the first entry, so index DOWN presses reach the link.
        for (int i = 0; i < index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(32, 2000);                   // the result page
        Phone.waitFor("the request", new Phone.Check() {
            public boolean ok() {
                // The trailing newline makes the match exact, so a longer URL does not pass.
                return log.indexOf("handle the following URL: http://localhost/games/de\n") >= 0;
            }
        }, 2000);
        assertTrue(AppTHQwale.getGameLinkLabel().indexOf("http://localhost/games/de") >= 0);

        Phone.press(Phone.FIRE);                     // back to the menu: the operator link is the next entry
        Phone.waitState(30, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(36, 2000);                   // its status page
        Phone.waitFor("the operator request", new Phone.Check() {
            public boolean ok() {
                return log.indexOf("handle the following URL: http://localhost/live\n") >= 0;
            }
        }, 2000);
        assertTrue(AppTHQwale.instance.getLiveStatus().indexOf("http://localhost/live") >= 0);
    }
}
