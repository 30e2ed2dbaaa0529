/*
 * Starts the app from scratch and checks that it reaches screen 8, that Menu leads to an
 * eight-item menu on screen 2, and then registers and logs in alice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheStartMenu() throws Exception {
        App.start();
        App.waitFor(8);
        assertTrue(App.text(), App.text().indexOf("No pics match") >= 0);
        App.pick("Menu", Command.BACK);
        App.waitFor(2);
        assertEquals(8, App.menu().labels.length);
        App.register("alice", "secret1");
        App.login("alice", "secret1");
    }
}
