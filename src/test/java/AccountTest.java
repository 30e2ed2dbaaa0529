/*
 * Drives the app through the App helper against the local test server, as a user would. Each test
 * starts on the start menu (screen 2), picks menu entries and commands, waits for screens by their
 * codes, and checks alert and form text. Each test also ends back on screen 2, since startMenu
 * runs once for the class and all tests share one running app and server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * From the start menu: test connection, help, about, notifications and the
 * verification email, error alerts with Details, and Cancel on the waiting screen.
 */
public class AccountTest {
    @BeforeClass
    public static void startMenu() throws Exception {
        App.startMenu();
    }

    @Test
    public void testConnection() throws Exception {
        App.select(5);
        App.alert("Connection OK! You can use RateMe.");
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
        // Clearing the list first makes lastUrl wait for this test's report rather than return an
        // older one.
        App.urls.clear();
        App.select(6);
        App.waitFor(2);
        // The URL must carry the test server's port, which App.start wrote into the JAD.
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1:" + App.port
                + "/help?device=Nokia/6680&lang=en&type=true", App.lastUrl());
    }

    @Test
    public void notificationsAfterLoginAndTheVerificationEmail() throws Exception {
        App.register("hal", "secret1");
        // The notice is queued before logging in, so that the login reply can carry it to screen
        // 126.
        App.server.findUser("hal").notices.add("Welcome to the new RateMe!");
        App.select(2);
        App.waitFor(3);
        App.set(2, "hal");
        App.set(3, "secret1");
        App.choose(4, 2);
        App.pick("Submit", Command.ITEM);
        App.waitFor(126);
        assertTrue(App.text(), App.text().indexOf("Welcome to the new RateMe!\nEmail verification pending.") >= 0);
        // Counting mails before the pick proves that exactly one mail is sent.
        int mails = App.server.mails.size();
        App.pick("Verif email", Command.ITEM);
        App.alert("A verification email has been sent to hal@example.com.");
        assertEquals(mails + 1, App.server.mails.size());
        App.pick("Continue", Command.ITEM);
        App.waitFor(126);
        App.pick("Continue", Command.BACK);
        App.waitFor(4);
        App.logout();
    }

    @Test
    public void aServerErrorShowsDetailsAfterTenTries() throws Exception {
        final int[] tries = {0};
        HttpServer http = App.server.http;
        // This handler makes every request to the session path fail with status 500 and no body,
        // and counts each try.
        http.createContext("/sessionmngr", ex -> {
            tries[0]++;
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            App.select(5);
            App.alert("A communication error has occurred.");
        } finally {
            http.removeContext("/sessionmngr");
        }
        // The app retries until ten requests have failed, and only then shows the alert.
        assertEquals(10, tries[0]);
        App.pick("Details", Command.ITEM);
        // Details opens screen 20 with the HTTP status. The first Back returns to the alert (1),
        // the second to the start menu.
        App.waitFor(20);
        assertTrue(App.text(), App.text().indexOf("Network error - code: 500") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(1);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void cancelWhileARequestWaits() throws Exception {
        // cancelCommand is private, so reflection reads the app's own Command object to pass to
        // commandAction.
        Field cancel = RateMe.class.getDeclaredField("cancelCommand");
        cancel.setAccessible(true);
        // Holding the app's lock keeps its synchronized sendRequest waiting, as behind another request.
        synchronized (App.app) {
            App.select(5);
            // Cancel is sent while the request still waits on the lock, so the app reports the
            // abort instead of a result.
            App.app.commandAction((Command) cancel.get(App.app), App.shown());
        }
        App.alert("Aborted by the user.");
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }
}
