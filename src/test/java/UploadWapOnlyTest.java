import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** With the JAD's wacko-pmu-up other than "true": WAP upload and help only, No Pic Yet's Yes opens WAP. */
public class UploadWapOnlyTest {
    @Test
    public void withoutHandsetUploadOnlyWapIsOffered() throws Exception {
        Message.addListener((level, title, text, e) -> UploadWapTest.browsed.add(text));
        System.setProperty("rateme.pmu-up", "false");
        App.startMenu();
        UploadTest.loginVerified("walt");
        App.waitFor(107);
        App.pick("No", Command.BACK);
        App.waitFor(4);
        App.select(7);
        App.waitFor(106);
        assertEquals("[Up Pic via WAP, How to Upload Pics]", UploadTest.rows().toString());
        UploadTest.selectRow(1);
        App.alert("Use 'Up Pic via WAP' to upload");
        App.pick("Back", Command.BACK);
        App.waitFor(4);
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        App.select(2);
        App.waitFor(3);
        App.set(2, "walt");
        App.set(3, "secret1");
        App.pick("Submit", Command.ITEM);
        App.waitFor(107);
        try {
            App.pick("Yes", Command.ITEM);
        } catch (NullPointerException e) {
            // The app has ended (notifyDestroyed): MicroEmulator has no display for it any more.
        }
        for (int i = 0; i < 100 && UploadWapTest.browsed.isEmpty(); i++) Thread.sleep(50);
        assertTrue(UploadWapTest.browsed.toString(), UploadWapTest.browsed.get(0).endsWith("/up?u=walt&p=secret1&lang=en"));
        assertEquals(null, MIDletBridge.getMIDletContext(App.app));
    }
}
