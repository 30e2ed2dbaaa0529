import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Auto Login keeps the password, so the next start logs in by itself; Exit without
 * uploads running ends the app at once, closing the session. The restart runs the MIDlet again in
 * the same emulator, which keeps its record stores.
 */
public class AutoLoginTest {
    @Test
    public void autoLoginOnTheNextStart() throws Exception {
        App.startMenu();
        App.register("carol", "secret1");
        App.select(2);
        App.waitFor(3);
        App.set(2, "carol");
        App.set(3, "secret1");
        App.choose(4, 0);
        App.pick("Submit", Command.ITEM);
        App.waitFor(126);
        App.pick("Continue", Command.BACK);
        App.waitFor(4);
        assertEquals(1, App.server.sessions.size());
        App.pick("Exit", Command.BACK);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == App.app; i++) Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() != App.app);
        assertEquals(0, App.server.sessions.size());

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof RateMe); i++) Thread.sleep(50);
        App.app = (RateMe) MIDletBridge.getCurrentMIDlet();
        App.waitFor(126);
        App.pick("Continue", Command.BACK);
        App.waitFor(8);
        assertEquals("carol", App.app.currentUser.username);
        assertEquals(1, App.server.sessions.size());
    }
}
