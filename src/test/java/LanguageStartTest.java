/*
 * Checks under MicroEmulator that the language chosen at first start is saved and used on a second
 * start. It writes a temp JAD whose language list adds an unknown code, chooses the second offered
 * language, and checks the record store. It then quits and boots a second Headless emulator that
 * shares the first one's record stores, reading the new MIDlet class's statics by reflection.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class LanguageStartTest {

    /**
     * Reads a static field by reflection, so the test can read the MIDlet class that the second
     * start loads without naming it.
     */
    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void firstStartAsksAndSavesTheLanguageTheSecondStartUsesIt() throws Exception {
        // the JAD names an unknown code "xx" beside en and de: only en and de are offered
        File jad = File.createTempFile("lang", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/AppTHQwale.jad").toPath()), "UTF-8")
                .replaceAll("Multi-Language-Options: .*", "Multi-Language-Options: en,xx,de"));
        w.close();

        Phone.start(jad.getPath());
        Phone.waitState(1, 20000);
        assertEquals(2, ((Integer) Phone.field("languageCount")).intValue());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(30, 20000);
        assertEquals("de", Phone.field("languageCode"));
        RecordStore rs = RecordStore.openRecordStore("walela", false);
        // 1 matches de, the second of the two languages offered.
        assertEquals(1, rs.getRecord(1)[0]);
        rs.closeRecordStore();

        // quit (Exit, Yes), then start again: new MIDlet classes, the same record stores
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(45, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(0, 2000);
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        Headless second = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common phone = (Common) f.get(second);
        phone.initParams(new ArrayList(Arrays.asList(new String[] {"--appclasspath",
                AppTHQwale.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "--resizableDevice",
                "128", "160", "--propertiesjad", jad.getAbsolutePath(), "AppTHQwale"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Sharing the first run's record store manager is what carries the saved language over to
        // the second start.
        phone.setRecordStoreManager(stores);
        phone.initMIDlet(true);
        Class app = MIDletBridge.getCurrentMIDlet().getClass();
        long end = System.currentTimeMillis() + 20000;
        int state;
        // Stops at 30, the state the first run reached after the choice, or at 1, where it asked;
        // the asserts need 30, so the second start skips the question.
        while ((state = ((Integer) field(app, "currentStateId")).intValue()) != 30 && state != 1
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(30, state);
        assertEquals("de", field(app, "languageCode"));
    }
}
