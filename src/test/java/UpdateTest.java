import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The server knows a newer version: the update offer (121); Download hands the URL to the phone and exits. */
public class UpdateTest {
    @Test
    public void downloadTheNewVersion() throws Exception {
        // With this property the server offers 2.0.0, so start ends on screen 121.
        System.setProperty("rateme.latest", "2.0.0");
        App.start();
        App.waitFor(121);
        assertTrue(App.text(), App.text().indexOf("New version available!") >= 0);
        App.pick("Download", Command.ITEM);
        // Waits up to 100 x 50 ms = 5 s for the MIDlet to be replaced; the URL handed to the phone
        // carries the offered version.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == App.app; i++) Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() != App.app);
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1:" + App.port
                + "/download?v=2.0.0", App.lastUrl());
    }
}
