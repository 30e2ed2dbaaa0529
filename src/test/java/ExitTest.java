import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit while uploads run asks first (123); Cancel stays, Confirm closes the session and ends the app. */
public class ExitTest {
    @Test
    public void exitAsksWhileUploadsRun() throws Exception {
        App.startMenu();
        App.register("ida", "secret1");
        App.login("ida", "secret1");
        // Stands for an upload in the queue (the upload screens set it through BackgroundWorker.queue);
        // the worker is stopped first, as its idle loop clears the flag.
        java.lang.reflect.Field worker = RateMe.class.getDeclaredField("backgroundTask");
        worker.setAccessible(true);
        ((BackgroundWorker) worker.get(App.app)).stopped = true;
        Thread.sleep(1200);
        BackgroundWorker.transferring = true;
        App.pick("Exit", Command.BACK);
        App.waitFor(123);
        assertTrue(App.text(), App.text().indexOf("This will abort the current uploads. Continue?") >= 0);
        App.pick("Cancel", Command.BACK);
        App.waitFor(4);
        App.pick("Exit", Command.BACK);
        App.waitFor(123);
        assertEquals(1, App.server.sessions.size());
        App.pick("Confirm", Command.ITEM);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == App.app; i++) Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() != App.app);
        assertEquals(0, App.server.sessions.size());
    }
}
