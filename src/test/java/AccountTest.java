import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 24-27 and 30 from the start menu: test connection, help, about, notifications and the
 * verification email, error alerts with Details, and Cancel on the waiting screen.
 */
public class AccountTest {
    /** What the headless emulator was asked to show: it hands platformRequest URLs to Message.info. */
    static final List<String> urls = new Vector<String>();

    @BeforeClass
    public static void startMenu() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.add(text);
            }
        });
        App.start();
        App.waitFor(8);
        App.pick("Menu", Command.BACK);
        App.waitFor(2);
    }

    static void expectAlert(String message) throws Exception {
        App.waitFor(1);
        assertTrue(App.text(), App.text().indexOf(message) >= 0);
    }

    @Test
    public void testConnection() throws Exception {
        App.select(5);
        expectAlert("Connection OK! You can use RateMe.");
        App.pick("Continue", Command.ITEM);
        App.waitFor(2);
    }

    @Test
    public void about() throws Exception {
        App.select(7);
        App.waitFor(101);
        assertTrue(App.text(), App.text().indexOf("1.0.0") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void helpHandsTheUrlToTheBrowserAndStays() throws Exception {
        urls.clear();
        App.select(6);
        App.waitFor(2);
        for (int i = 0; i < 40 && urls.isEmpty(); i++) Thread.sleep(50);
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1:" + App.port
                + "/help?device=Nokia/6680&lang=en&type=true", urls.get(0));
    }

    @Test
    public void notificationsAfterLoginAndTheVerificationEmail() throws Exception {
        App.register("hal", "secret1");
        App.server.findUser("hal").notices.add("Welcome to the new RateMe!");
        App.select(2);
        App.waitFor(3);
        App.set(2, "hal");
        App.set(3, "secret1");
        App.choose(4, 2);
        App.pick("Submit", Command.ITEM);
        App.waitFor(126);
        assertTrue(App.text(), App.text().indexOf("Welcome to the new RateMe!\nEmail verification pending.") >= 0);
        int mails = App.server.mails.size();
        App.pick("Verif email", Command.ITEM);
        expectAlert("A verification email has been sent to hal@example.com.");
        assertEquals(mails + 1, App.server.mails.size());
        App.pick("Continue", Command.ITEM);
        App.waitFor(126);
        App.pick("Continue", Command.BACK);
        App.waitFor(4);
        App.select(8);
        App.waitFor(46);
        App.select(5);
        App.waitFor(2);
    }

    @Test
    public void aServerErrorShowsDetailsAfterTenTries() throws Exception {
        final int[] tries = {0};
        HttpServer http = App.server.http;
        http.createContext("/sessionmngr", ex -> {
            tries[0]++;
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            App.select(5);
            expectAlert("A communication error has occurred.");
        } finally {
            http.removeContext("/sessionmngr");
        }
        assertEquals(10, tries[0]);
        App.pick("Details", Command.ITEM);
        App.waitFor(20);
        assertTrue(App.text(), App.text().indexOf("Network error - code: 500") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(1);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void cancelWhileARequestWaits() throws Exception {
        Field cancel = RateMe.class.getDeclaredField("cancelCommand");
        cancel.setAccessible(true);
        // Holding the app's lock keeps its synchronized sendRequest waiting, as behind another request.
        synchronized (App.app) {
            App.select(5);
            App.app.commandAction((Command) cancel.get(App.app), App.shown());
        }
        expectAlert("Aborted by the user.");
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }
}
