/*
 * Drives the message screens of one RateMe through App's helpers. setUp registers alice and bob,
 * then adds one picture for each straight to the server from bg.png. The helpers move between
 * fixed screen numbers and wait for each screen before acting: send relies on post, and post on
 * attach. sendMessage covers the editor, attachments and the email route; readMessages fills
 * alice's inbox from bob and pages through it. The tests share one server, so counts are read from
 * it first and compared afterwards.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The inbox and reading messages, sending one; alice and bob are made through the app. */
public class MessagesTest {
    static long aliceId, bobId;

    @BeforeClass
    public static void setUp() throws Exception {
        App.startMenu();
        App.register("alice", "secret1");
        App.register("bob", "secret2");
        aliceId = App.server.findUser("alice").id;
        bobId = App.server.findUser("bob").id;
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/bg.png"));
        App.server.addPic(aliceId, "Sunset", (short) 1, Collections.singletonList(png));
        App.server.addPic(bobId, "Dog", (short) 1, Collections.singletonList(png));
    }

    /**
     * Casts the item at row i of the shown screen, so it fails unless that row holds a list.
     */
    static SearchableListScreen list(int i) {
        return (SearchableListScreen) App.items()[i];
    }

    /** Logged in: from the main menu to Rate Pics, where alice's picture is the one to rate. */
    static void ratePics() throws Exception {
        App.select(0);
        // Row 0 of the main menu leads either to screen 88, which is left with Apply, or straight
        // to screen 8. The loop polls up to 300 times at 50 ms for either one.
        for (int i = 0; i < 300 && App.app.currentScreen != 88 && App.app.currentScreen != 8; i++) Thread.sleep(50);
        if (App.app.currentScreen == 88) {
            App.waitFor(88);
            App.pick("Apply", Command.ITEM);
        }
        App.waitFor(8);
    }

    /** On Rate Pics: sends text to the picture's owner as a PicMessage, back to Rate Pics. */
    static void send(String text, boolean withPic) throws Exception {
        App.pick("Send Message", Command.ITEM);
        // App.box(23) is the text box the message is typed into.
        App.box(23).setString(text);
        post(withPic, 8);
    }

    /** On the message box: on to the preview, sends it as a PicMessage and goes on to screen back. */
    static void post(boolean withPic, int back) throws Exception {
        App.pick("Next", Command.ITEM);
        App.waitFor(80);
        if (withPic) attach(0);
        // The first Send on preview 80 opens list 127. The second sends through that list's
        // selected row, which is row 0 unless the caller moved it, as at 578. Screen 1 then
        // confirms, and its Continue leads to screen back.
        App.pick("Send", Command.ITEM);
        App.waitFor(127);
        App.pick("Send", Command.ITEM);
        App.waitFor(1);
        App.pick("Continue", Command.ITEM);
        App.waitFor(back);
    }

    /**
     * Keeps the last message in the map's iteration order, or null if the map is empty; the tests
     * take it as the message just sent.
     */
    static RateMeServer.Message last() {
        RateMeServer.Message m = null;
        for (RateMeServer.Message x : App.server.messages.values()) m = x;
        return m;
    }

    /** On the preview: adds one of my pics (row 0, the first) or a bookmark (row 1, the first). */
    static void attach(int row) throws Exception {
        App.pick("Add Attachment", Command.ITEM);
        App.waitFor(81);
        // In list 81 the selection starts at the first row; DOWN moves it to the bookmark row. A
        // picture goes 86, then Attach; a bookmark goes 83, View, 87, then Attach.
        if (row == 1) list(2).handleInput(Canvas.DOWN, 0, 0, null);
        App.pick("Select", Command.ITEM);
        App.waitFor(row == 0 ? 86 : 83);
        if (row == 1) {
            App.pick("View", Command.ITEM);
            App.waitFor(87);
        }
        App.pick("Attach", Command.ITEM);
        App.waitFor(80);
    }

    static void logout() throws Exception {
        // showScreen(4, 0) jumps to the main menu from any screen. Row 8 then opens screen 46,
        // whose row 5 logs out to the start menu.
        App.app.showScreen((byte) 4, (byte) 0);
        App.waitFor(4);
        App.select(8);
        App.waitFor(46);
        App.select(5);
        App.waitFor(2);
    }

    @Test
    public void sendMessage() throws Exception {
        int before = App.server.messages.size();
        App.login("alice", "secret1");
        App.select(5);
        App.waitFor(47);
        App.pick("Change Contact Info", Command.ITEM);
        App.waitFor(26);
        ((ChoiceGroup) App.items()[3]).setSelected(0, true);
        App.pick("Save", Command.ITEM);
        App.waitFor(1);
        logout();
        App.login("bob", "secret2");
        ratePics();
        // Bookmarking alice's Sunset lets attach(1) pick it later, while attach(0) picks bob's own
        // Dog.
        App.pick("Add to Bookmarks", Command.ITEM);
        App.waitFor(1);
        App.pick("Continue", Command.ITEM);
        App.waitFor(8);
        App.pick("Send Message", Command.ITEM);
        App.box(23).setString("Hi");
        App.pick("New Line", Command.ITEM);
        App.pick("Insert Emoticon", Command.ITEM);
        App.waitFor(79);
        // Picks the second emoticon; Insert places it after the New Line, which gives "Hi\n:-D".
        App.menu().selected = 1;
        App.pick("Insert", Command.ITEM);
        assertEquals("Hi\n:-D", App.box(23).getString());
        App.pick("Clear Text", Command.ITEM);
        assertEquals("", App.box(23).getString());
        App.box(23).setString("Look :-)");
        App.pick("Next", Command.ITEM);
        App.waitFor(80);
        attach(0);
        assertTrue(App.text(), App.text().indexOf("Attachment: \nDog") >= 0);
        App.pick("View Attachment", Command.ITEM);
        App.waitFor(19);
        App.pick("Back", Command.BACK);
        App.waitFor(80);
        App.pick("Remove Attachment", Command.ITEM);
        App.waitFor(80);
        assertTrue(App.text(), App.text().indexOf("Attachment") < 0);
        attach(1);
        assertTrue(App.text(), App.text().indexOf("Look :-)\nAttachment: \nSunset") >= 0);
        App.pick("Send", Command.ITEM);
        App.waitFor(127);
        assertEquals("Email", list(2).items[1].text);
        assertEquals(103, list(2).items[1].id);
        // Moves to row 1, Email, id 103. The mail to alice joins the text and the attachment title
        // with spaces.
        list(2).handleInput(Canvas.DOWN, 0, 0, null);
        App.pick("Send", Command.ITEM);
        App.alert("sent by email");
        String mail = App.server.mails.get(App.server.mails.size() - 1);
        assertTrue(mail, mail.indexOf("to=alice@example.com") >= 0 && mail.indexOf("body=Look :-) Attachment: Sunset") >= 0);
        App.pick("Continue", Command.ITEM);
        App.waitFor(8);
        send("In the app", false);
        assertEquals(before + 1, App.server.messages.size());
        RateMeServer.Message m = last();
        assertEquals("In the app", m.text);
        assertEquals(bobId, m.senderId);
        assertEquals(aliceId, m.recipientId);
        logout();
    }

    @Test
    public void readMessages() throws Exception {
        App.login("bob", "secret2");
        ratePics();
        send("first", false);
        // the last one: attaching one of my pics leaves Rate Pics without its picture
        for (int i = 2; i <= 6; i++) send("m" + i, i == 6);
        logout();
        App.login("alice", "secret1");
        int unread = App.server.unread(aliceId);
        assertEquals(unread, App.app.unreadCount);
        App.select(2);
        App.waitFor(21);
        // The first inbox page lists five messages, with the newest, m6, on top; total is 2, and
        // "first" comes on page 2.
        assertEquals(5, list(2).items.length);
        assertEquals(2, list(2).total);
        assertEquals(3, list(2).items[0].id);
        assertTrue(list(2).items[0].text.startsWith("bob\n"));
        App.pick("View", Command.ITEM);
        App.waitFor(24);
        assertTrue(App.text(), App.text().startsWith("\n\nFrom: bob\nDate: ") && App.text().indexOf("\nm6\nAttachment: \nDog") > 0);
        // Viewing drops the local count at once. The server keeps status 1 until a later request
        // carries the read id, and by 631 it shows 2.
        assertEquals(unread - 1, App.app.unreadCount);
        RateMeServer.Message m6 = App.server.messages.get(App.app.messages[0].recordId);
        assertEquals(1, m6.status);
        App.pick("View Attachment", Command.ITEM);
        App.waitFor(19);
        assertTrue(App.text(), App.text().indexOf("Dog") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(24);
        for (int i = 5; i >= 2; i--) {
            App.pick("Next", Command.ITEM);
            App.waitFor(24);
            assertTrue(App.text(), App.text().indexOf("\nm" + i + "\n") > 0);
        }
        App.pick("Next", Command.ITEM);
        App.waitFor(24);
        assertTrue(App.text(), App.text().indexOf("\nfirst\n") > 0);
        assertEquals(2, App.app.messagePage);
        assertEquals(2, m6.status);
        App.pick("Previous", Command.ITEM);
        App.waitFor(24);
        assertTrue(App.text(), App.text().indexOf("\nm2\n") > 0);
        App.pick("Reply", Command.ITEM);
        // Reply quotes the message under two empty lines; post then returns to the message view,
        // 24, and the reply goes to bob.
        assertEquals("\n\n> m2", App.box(23).getString());
        post(false, 24);
        RateMeServer.Message reply = last();
        assertEquals(bobId, reply.recipientId);
        assertEquals("\n\n> m2", reply.text);
        App.pick("View Sender", Command.ITEM);
        App.waitFor(33);
        assertTrue(App.text(), App.text().indexOf("bob") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(24);
        App.pick("Back", Command.BACK);
        App.waitFor(21);
        App.pick("NP", Command.ITEM);
        App.waitFor(21);
        // NP and PP change the inbox position from 1 to 2 and back.
        assertEquals(2, list(2).position);
        assertTrue(list(2).items[0].text.startsWith("bob\n"));
        App.pick("PP", Command.ITEM);
        App.waitFor(21);
        assertEquals(1, list(2).position);
        long top = App.app.messages[0].recordId;
        // Delete on the list takes the top message, m6, out of alice's inbox on the server and
        // refreshes the list. Delete in the view, at 663, removes m5 and shows the next one, m4.
        App.pick("Delete", Command.ITEM);
        App.waitFor(21);
        assertFalse(App.server.messages.get(top).inInbox);
        assertEquals(4, list(2).items[0].id);
        App.pick("View", Command.ITEM);
        App.waitFor(24);
        long m5 = App.app.messages[0].recordId;
        App.pick("Delete", Command.ITEM);
        App.waitFor(24);
        assertFalse(App.server.messages.get(m5).inInbox);
        assertTrue(App.text(), App.text().indexOf("\nm4\n") > 0);
        logout();
    }
}
