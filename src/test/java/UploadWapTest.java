import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Upload via WAP (the URL handed to the phone's browser) and the upload help page. */
public class UploadWapTest {
    /** Each URL that the app hands to the phone's browser (MicroEmulator reports it as a message). */
    static final List<String> browsed = new Vector<String>();

    static String page(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return page;
    }

    @Test
    public void uploadHelpThenUploadViaWap() throws Exception {
        Message.addListener((level, title, text, e) -> browsed.add(text));
        App.startMenu();
        App.register("wanda", "secret1");
        App.login("wanda", "secret1");
        App.select(7);
        App.waitFor(106);
        UploadTest.selectRow(2);
        App.alert("Use 'Up Pic from Handset' or 'Up Pic via WAP'");
        App.pick("Back", Command.BACK);
        App.waitFor(4);
        App.select(7);
        App.waitFor(106);
        try {
            UploadTest.selectRow(1);
        } catch (NullPointerException e) {
            // The app has ended (notifyDestroyed): MicroEmulator has no display for it any more.
        }
        assertEquals(null, MIDletBridge.getMIDletContext(App.app));
        for (int i = 0; i < 100 && browsed.isEmpty(); i++) Thread.sleep(50);
        String url = browsed.get(0).substring(browsed.get(0).indexOf("http://"));
        assertEquals("http://127.0.0.1:" + App.port + "/up?u=wanda&p=secret1&lang=en", url);
        assertTrue(page(url).contains("Hello wanda"));
    }
}
