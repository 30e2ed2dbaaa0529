/*
 * Tests, on one running app, that the settings stores read back what they saved, that sendRequest
 * frames its body and reports server, network and abort failures, which commands each alert type
 * shows, that Transition.show reaches the right screen, and that the waiting screen's Notifier
 * thread starts and ends with each task. A /test context is set up once on the local server. It
 * records each request body and counts attempts, and it answers with the bytes in reply, or with a
 * 500 when reply is null. Private RateMe fields are read by reflection. Several tests return to
 * screen 2 so the next one starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the account screens rest on: the settings stores, sendRequest's framing and error paths,
 * showAlert's types with the pending alert type, Transition.show and the help's history pop.
 */
public class RequestRulesTest {
    /**
     * Body of the last request the /test handler saw; each request overwrites it.
     */
    static byte[] received;
    /**
     * What the handler answers: a 200 carrying these bytes, or a 500 with no body when null.
     */
    static byte[] reply;
    /**
     * Hits on /test. send resets it, so after a send it counts that send's attempts, retries
     * included.
     */
    static int tries;

    /**
     * Runs once before every test in the class, so the context is registered a single time on the
     * shared server.
     */
    @BeforeClass
    public static void startMenu() throws Exception {
        App.startMenu();
        App.server.http.createContext("/test", ex -> {
            tries++;
            received = RateMeServer.readAll(ex.getRequestBody());
            // A length of -1 tells HttpExchange that no body follows. With a reply, the length is
            // set beforehand so the client can read exactly reply.length bytes.
            ex.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : reply.length);
            if (reply != null) ex.getResponseBody().write(reply);
            // Closing ends the exchange; until then the client would still be waiting for the
            // response.
            ex.close();
        });
    }

    /**
     * Reads a RateMe field of the running app by name; setAccessible lets reflection read it
     * whatever its access modifier.
     */
    static Object field(String name) throws Exception {
        Field f = RateMe.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(App.app);
    }

    /**
     * Writes detailsMessage directly, so an alert test decides whether a Details command should
     * appear.
     */
    static void setDetails(String details) throws Exception {
        Field f = RateMe.class.getDeclaredField("detailsMessage");
        f.setAccessible(true);
        f.set(App.app, details);
    }

    /** The labels of the commands on the screen shown, sorted. */
    static String commands() throws Exception {
        Field f = Layout.class.getDeclaredField("menuBar");
        f.setAccessible(true);
        // Assumes the shown screen is a Layout and takes the command set of its menu bar.
        CommandSet set = ((MenuBar) f.get(App.shown())).commands;
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < set.size(); i++) labels.add(((Command) set.get(i)).getLabel());
        // Sorting makes the result independent of the order the commands were added, e.g. "[Back,
        // Details, Help]".
        Collections.sort(labels);
        return labels.toString();
    }

    /** Shows an alert and waits until it is on the screen. */
    static void alert(String text, byte type) throws Exception {
        javax.microedition.lcdui.Displayable before = App.shown();
        App.app.showAlert(text, type);
        // Polls up to 40 times at 25 ms, about one second, for the shown screen to change, then
        // waits for screen 1.
        for (int i = 0; i < 40 && App.shown() == before; i++) Thread.sleep(25);
        App.waitFor(1);
    }

    /**
     * Sends requestBuffer's contents to /test with the given type. It leaves "<result> <error
     * text>" in message, e.g. "true fine" or "false It failed.".
     */
    static boolean send(byte type) {
        tries = 0;
        StringBuffer error = new StringBuffer();
        boolean ok = App.app.sendRequest("http://127.0.0.1:" + App.port + "/test", type, error);
        error.insert(0, ok + " ");
        message = error.toString();
        return ok;
    }
    static String message;

    @Test
    public void settingsStoresReadBackWhatTheyWrote() throws Exception {
        // Two dispatchers on one app, so the values in "in" can only come from the store and not
        // from the writer's own fields.
        EventDispatcher out = new EventDispatcher(App.app), in = new EventDispatcher(App.app);
        // Per mode, the expected login (read back into text) and password (read back into title):
        // mode 0 keeps both, mode 1 only the login, mode 2 neither.
        String[][] expected = {{"ann", "pw"}, {"ann", ""}, {"", ""}};
        for (byte mode = 0; mode < 3; mode++) {
            out.setLogin(mode, "ann", "pw");
            // Set true only in mode 1, so the flag is checked reading back both true and false.
            out.connectionVerified = mode == 1;
            // save(null)/load(null) exercise the store used without an id; the Long ids 77 and 78
            // below exercise the one taking an id.
            out.save(null);
            in.load(null);
            assertEquals(mode, in.mode);
            assertEquals(expected[mode][0], in.text);
            assertEquals(expected[mode][1], in.title);
            assertEquals(mode == 1, in.connectionVerified);
        }
        Button search = new Button();
        search.username = "bo";
        search.sex = 2;
        search.city = "Paris";
        search.country = 4;
        // Each slot must come back with its own type: a Button with its search fields, a Byte, a
        // Boolean and an Integer.
        out.slots = new Object[] {search, new Byte((byte) 3), Boolean.TRUE, new Integer(5)};
        out.sexFilter = 1;
        out.ageFilter = 2;
        out.score = 7;
        out.categoryFilter = 3;
        out.countryFilter = 9;
        out.active = false;
        out.save(new Long(77));
        in.load(new Long(77));
        Button b = (Button) in.slots[0];
        assertEquals("bo 2 Paris 4", b.username + " " + b.sex + " " + b.city + " " + b.country);
        assertEquals("3 true 5", in.slots[1] + " " + in.slots[2] + " " + in.slots[3]);
        assertEquals("1 2 7 3 9 false", in.sexFilter + " " + in.ageFilter + " " + in.score + " " + in.categoryFilter + " "
                + in.countryFilter + " " + in.active);
        // With enabled false, the fourth slot reads back as -2 instead of the 5 saved just before.
        out.enabled = false;
        out.save(new Long(78));
        in.load(new Long(78));
        assertFalse(in.enabled);
        assertEquals(-2, ((Integer) in.slots[3]).intValue());
    }

    @Test
    public void sendRequestFramingAndErrorPaths() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // A success reply: a true flag, then the message "fine".
        d.writeBoolean(true);
        d.writeUTF("fine");
        reply = b.toByteArray();
        // The request body is whatever requestBuffer holds, here three marker bytes.
        App.app.requestBuffer.reset();
        App.app.requestBuffer.write(new byte[] {1, 2, 3});
        assertTrue(send((byte) 0));
        // b is reused to build the body the server should have received.
        b.reset();
        // The expected header for type 0: UTF "en", the type byte, UTF "1.0.0" and UTF
        // "Nokia/6680", then the buffer's bytes.
        d.writeUTF("en");
        d.writeByte(0);
        d.writeUTF("1.0.0");
        d.writeUTF("Nokia/6680");
        d.write(new byte[] {1, 2, 3});
        // Compared as ISO-8859-1 strings, so each byte maps to one char and a mismatch prints
        // readably.
        assertEquals(b.toString("ISO-8859-1"), new String(received, "ISO-8859-1"));
        assertEquals("true fine", message);
        assertTrue(send((byte) 17));
        // For type 17 the header is only UTF "en" and the type byte: a 2-byte length plus 2 chars,
        // 1 type byte and the 3 buffer bytes, 8 in all. The buffer still held 1, 2, 3 after the
        // first send.
        assertEquals(2 + 2 + 1 + 3, received.length);

        b.reset();
        // A failure reply: a false flag, the message, then details; the newline in the details
        // comes back as a space.
        d.writeBoolean(false);
        d.writeUTF("It failed.");
        d.writeUTF("first line\nsecond line");
        reply = b.toByteArray();
        assertFalse(send((byte) 17));
        assertEquals("false It failed.", message);
        assertEquals("first line second line", field("detailsMessage"));
        // A server-reported failure leaves alert type 2 pending.
        assertEquals((byte) 2, field("pendingAlertType"));

        reply = null;
        assertFalse(send((byte) 17));
        // A 500 response is retried: 10 attempts reach the server before sendRequest gives up.
        assertEquals(10, tries);
        assertEquals("false A communication error has occurred.", message);
        assertEquals("Network error - code: 500", field("detailsMessage"));
        assertEquals((byte) 2, field("pendingAlertType"));

        // No server at all: retried too; while the connection is unverified the alert adds Help.
        App.app.eventDispatcher.connectionVerified = false;
        StringBuffer error = new StringBuffer();
        // Port 1 has no server, so the connection itself fails.
        assertFalse(App.app.sendRequest("http://127.0.0.1:1/test", (byte) 17, error));
        assertTrue(error.toString(), error.toString().startsWith("A communication error has occurred.\nIn order to use"));
        // Unverified, the pending type is 4 instead of 2, and the failure does not set the flag
        // back to true.
        assertEquals((byte) 4, field("pendingAlertType"));
        assertFalse(App.app.eventDispatcher.connectionVerified);
        // Restored so later sends take the verified path again.
        App.app.eventDispatcher.connectionVerified = true;

        // With an abort already requested, nothing reaches the server (tries stays 0) and
        // detailsMessage is cleared to null.
        App.app.abortRequested = true;
        assertFalse(send((byte) 17));
        // Reset before the asserts, so a failing assert cannot leave later tests aborting.
        App.app.abortRequested = false;
        assertEquals(0, tries);
        assertEquals("false Aborted by the user.", message);
        assertNull(field("detailsMessage"));
    }

    @Test
    public void alertTypesAndThePendingType() throws Exception {
        Field pending = RateMe.class.getDeclaredField("pendingAlertType");
        pending.setAccessible(true);
        // Cleared first, so a type left pending by an earlier test cannot change the commands
        // checked here.
        pending.set(App.app, (byte) -1);
        // Commands by type 0 to 4; Details appears only for types 2 and 4, and Help only for 3 and
        // 4.
        String[] expected = {"[Continue]", "[Back]", "[Back, Details]", "[Continue, Help]", "[Back, Details, Help]"};
        for (byte type = 0; type < 5; type++) {
            setDetails("why");
            alert("note " + type, type);
            assertEquals(expected[type], commands());
            assertTrue(App.text().indexOf("note " + type) >= 0);
        }
        setDetails(null);
        // Type 2 without details drops the Details command.
        alert("no details", (byte) 2);
        assertEquals("[Back]", commands());
        reply = null;
        // A failed send leaves type 2 pending. The type-1 alert after it then shows Details, and
        // the pending type is consumed back to -1.
        send((byte) 17);
        alert("network", (byte) 1);
        assertEquals("[Back, Details]", commands());
        assertEquals((byte) -1, field("pendingAlertType"));
        // Returns to screen 2 for the next test.
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
    }

    @Test
    public void transitionShow() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        // Type 1 with no screen leads to screen 2.
        new Transition((byte) 1, null).show(App.app);
        App.waitFor(2);
        javax.microedition.lcdui.Displayable menu = App.shown();
        App.select(7);
        App.waitFor(101);
        // Type 2 with a saved screen shows exactly that screen object again.
        new Transition((byte) 2, menu).show(App.app);
        App.waitFor(2);
        assertTrue(App.shown() == menu);
        Transition card = new Transition((byte) 33, null);
        // The user id is set on profileUser synchronously, before any screen appears, which is why
        // it is checked before the wait.
        card.targetId = 42;
        card.show(App.app);
        assertEquals(42, App.app.profileUser.id);
        App.waitFor(1);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void helpWithAnEmptyHistory() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        // With the history empty, the help item must still land on screen 2 and leave
        // detailsMessage null.
        App.app.history.clear();
        setDetails(null);
        App.select(6);
        App.waitFor(2);
        assertEquals(null, field("detailsMessage"));
    }

    /**
     * Counts live threads whose stack includes Notifier.run, i.e. running notifier threads.
     */
    static int notifierThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack) if (e.getClassName().equals("Notifier") && e.getMethodName().equals("run")) n++;
        return n;
    }

    @Test
    public void theWaitingScreensNotifierIsResetAndReleasedForEachTask() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        // The pause gives any earlier Notifier time to end before counting.
        Thread.sleep(300);
        assertTrue(App.app.notifier.taskDone);
        assertEquals(0, notifierThreads());
        // While this thread holds the app's monitor, the task started by menu item 5 is checked to
        // be still running, with exactly one Notifier thread.
        synchronized (App.app) {
            App.select(5);
            Thread.sleep(300);
            assertFalse(App.app.notifier.taskDone);
            assertEquals(1, notifierThreads());
        }
        // Once the task's result alert shows, taskDone is true again and no Notifier thread
        // remains.
        App.alert("Connection OK!");
        Thread.sleep(300);
        assertTrue(App.app.notifier.taskDone);
        assertEquals(0, notifierThreads());
        App.pick("Continue", Command.ITEM);
        App.waitFor(2);
    }
}
