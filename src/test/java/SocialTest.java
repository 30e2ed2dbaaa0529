/*
 * End-to-end tests of the social screens. They drive the app through the App helpers against the
 * local RateMeServer: bookmarks, blocked users, user search with paging, another user's card,
 * one's own card and contact info, and invitations by SMS and email. Before any test, seven users
 * are registered, bob gets one picture, and alice logs in; every test runs as alice. Screens are
 * awaited by numeric id and commands are fired by label, so each step relies on the screen the
 * previous one left. What the client sent is checked directly in server state: relations,
 * abuseReports, mails.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocialTest {
    @BeforeClass
    public static void users() throws Exception {
        App.startMenu();
        App.register("alice", "secret1");
        App.register("bob", "secret2");
        App.register("carol", "secret3");
        String[] more = {"dave", "erin", "frank", "gina"};
        for (int i = 0; i < more.length; i++) App.register(more[i], "secret" + i);
        pic("bob", "sunset");
        App.login("alice", "secret1");
    }

    static long id(String name) {
        // Looks up the user's id on the server by username.
        return App.server.findUser(name).id;
    }

    static void pic(String owner, String about) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 x 20 black PNG, stored on the server as the picture's only frame.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        App.server.addPic(id(owner), about, (short) 1, Collections.singletonList(png.toByteArray()));
    }

    static void menu() throws Exception {
        // Screen 4 is the starting point for every menu walk below.
        App.app.showScreen((byte) 4, (byte) 0);
        App.waitFor(4);
    }

    static SearchableListScreen list(int i) {
        return (SearchableListScreen) App.items()[i];
    }

    static String rows(int i) {
        StringBuffer b = new StringBuffer();
        // Joins the row texts with ';', e.g. "bob;sunset;".
        Country[] rows = list(i).items(null);
        for (int j = 0; j < rows.length; j++) b.append(rows[j].text).append(';');
        return b.toString();
    }

    static String alert() throws Exception {
        // Waits for screen 1 and returns its text without surrounding whitespace.
        App.waitFor(1);
        return App.text().trim();
    }

    static int relations(String owner, int kind) {
        int n = 0;
        // Counts the server's relation entries of one kind owned by the user: 111 for bookmarks
        // and 112 for blocks in the tests below.
        for (RateMeServer.Entry e : App.server.relations.values()) if (e.ownerId == id(owner) && e.kind == kind) n++;
        return n;
    }

    @Test
    public void bookmarks() throws Exception {
        menu();
        App.select(0);
        App.waitFor(88);
        App.pick("Apply", Command.ITEM);
        App.waitFor(8);
        // Bookmarks the picture shown on screen 8; the user card further on adds a second
        // bookmark, so two entries of kind 111 exist.
        App.pick("Add to Bookmarks", Command.ITEM);
        assertEquals("Added to your bookmarks.", alert());
        App.pick("Continue", Command.ITEM);
        App.waitFor(8);
        App.pick("View Card", Command.ITEM);
        App.waitFor(33);
        App.pick("Add to Bookmarks", Command.ITEM);
        assertEquals("Added to your bookmarks.", alert());
        assertEquals(2, relations("alice", 111));
        menu();
        App.select(3);
        App.waitFor(29);
        // The bookmarks list on screen 29 is in the TextEvent at item 2 and in the list at item 3.
        assertEquals("bob;sunset;", rows(3));
        TextEvent search = (TextEvent) App.items()[2];
        search.setText("su");
        search.requestFocus();
        // Waits up to 2 s for the filter to apply: "bob;sunset;" is 11 chars and the filtered
        // "sunset;" is 7, so length 8 or more means the filter has not applied yet.
        for (int i = 0; i < 40 && rows(3).length() > 8; i++) Thread.sleep(50);
        assertEquals("sunset;", rows(3));
        view(19, "sunset", 29);
        // The first Remove opens confirmation screen 30; the second confirms and returns to the
        // list.
        App.pick("Remove", Command.ITEM);
        App.waitFor(30);
        App.pick("Remove", Command.ITEM);
        App.waitFor(29);
        assertEquals("bob;", rows(3));
        assertEquals(1, relations("alice", 111));
        // The remaining bookmark is bob, and View opens his card.
        App.pick("View", Command.ITEM);
        App.waitFor(33);
        assertTrue(App.text(), App.text().indexOf("Sex: male") >= 0);
    }

    /** View on a list: the screen shown holds the text; Back returns to the list. */
    static void view(int screen, String text, int list) throws Exception {
        App.pick("View", Command.ITEM);
        App.waitFor(screen);
        assertTrue(App.text(), App.text().indexOf(text) >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(list);
    }

    /**
     * Opens menu item 8 (screen 46), then item i there.
     */
    static void more(int i) throws Exception {
        menu();
        App.select(8);
        App.waitFor(46);
        App.select(i);
    }

    static void findUsers(String name) throws Exception {
        // Item 0 is the user search form (40). Field 2 is the username, and Find shows results on
        // screen 41.
        more(0);
        App.waitFor(40);
        App.set(2, name);
        App.pick("Find", Command.ITEM);
        App.waitFor(41);
    }

    /** Change Country on the form shown: picks the country on screen 42, back to the form; the no-country row. */
    static String country(String name, int form) throws Exception {
        // Country changes go through screen 42, whose first row is the no-country choice: "any" on
        // the search form and "none" on the card form.
        App.pick("Change Country", Command.ITEM);
        App.waitFor(42);
        String none = list(3).items[0].text;
        pickRow(3, name);
        App.pick("Select", Command.ITEM);
        App.waitFor(form);
        return none;
    }

    static void pickRow(int list, String name) {
        Country[] rows = list(list).items(null);
        // Every row with that text is selected, so with duplicates the last one wins.
        for (int j = 0; j < rows.length; j++) if (rows[j].text.equals(name)) list(list).selectItem(j);
    }

    @Test
    public void blockedUsers() throws Exception {
        findUsers("carol");
        App.pick("View Card", Command.ITEM);
        App.waitFor(33);
        // Block User goes through confirmation screen 32 before Block sends it.
        App.pick("Block User", Command.ITEM);
        App.waitFor(32);
        App.pick("Block", Command.ITEM);
        assertEquals("The user has been blocked.", alert());
        assertEquals(1, relations("alice", 112));
        more(2);
        App.waitFor(31);
        assertEquals("carol;", rows(3));
        view(33, "carol", 31);
        App.pick("Remove", Command.ITEM);
        App.waitFor(31);
        assertEquals("", rows(3));
        assertEquals(0, relations("alice", 112));
    }

    @Test
    public void findUsers() throws Exception {
        more(0);
        App.waitFor(40);
        // A username with '*' is rejected with an alert naming the Username field.
        App.set(2, "b*b");
        App.pick("Find", Command.ITEM);
        assertTrue(alert(), alert().startsWith("Username: "));
        App.pick("Back", Command.BACK);
        App.waitFor(40);
        App.set(2, "");
        assertEquals("any", country("France", 40));
        assertTrue(App.text(), App.text().indexOf("Country: France") >= 0);
        App.pick("Find", Command.ITEM);
        App.waitFor(41);
        assertTrue(App.text(), App.text().indexOf("No users found.") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(40);
        country("Israel", 40);
        App.pick("Find", Command.ITEM);
        App.waitFor(41);
        // Results come five to a page, and NP shows the next page. Alice does not appear among the
        // six others.
        assertEquals("bob;carol;dave;erin;frank;", rows(2));
        App.pick("NP", Command.ITEM);
        App.waitFor(41);
        assertEquals("gina;", rows(2));
        App.pick("View Card", Command.ITEM);
        App.waitFor(33);
        assertTrue(App.text(), App.text().indexOf("gina") >= 0);
    }

    @Test
    public void userCard() throws Exception {
        findUsers("bob");
        App.pick("View Card", Command.ITEM);
        App.waitFor(33);
        // Bob's age is shown as this year minus 1990.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("\n\n\nbob\nSex: male\nAge: " + age + "\nCountry: Israel\n\n", App.text());
        App.pick("View Pics", Command.ITEM);
        App.waitFor(5);
        assertEquals("sunset;", rows(2));
        App.pick("Back", Command.BACK);
        App.waitFor(33);
        App.pick("Send Message", Command.ITEM);
        assertEquals("New Message", App.box(23).getTitle());
        App.pick("Cancel", Command.BACK);
        App.waitFor(33);
        App.pick("Rep Abuse", Command.ITEM);
        // A reason of blanks counts as empty.
        App.box(102).setString("  ");
        App.pick("Send", Command.ITEM);
        assertEquals("Abuse reason can't be empty.", alert());
        App.pick("Back", Command.BACK);
        App.box(102).setString("rude pics");
        App.pick("Send", Command.ITEM);
        assertEquals("Thank you. Your report has been sent.", alert());
        // The server records the report with the reported user, the reporter and the reason.
        assertEquals("ABUSE user=bob by=alice reason=rude pics", App.server.abuseReports.get(0));
    }

    @Test
    public void myCard() throws Exception {
        menu();
        App.select(5);
        App.waitFor(47);
        App.pick("Edit", Command.ITEM);
        App.waitFor(34);
        App.set(3, "I like pics");
        // Sex option 1 is stored on the server as 2 and shown as female.
        App.choose(4, 1);
        // 31 April does not exist, so Save reports an illegal birthday; 30 is accepted.
        App.set(6, "31");
        App.set(7, "4");
        App.set(8, "1991");
        App.set(9, "Haifa");
        App.pick("Save", Command.ITEM);
        assertEquals("Birthday: Illegal date.", alert());
        App.pick("Back", Command.BACK);
        App.waitFor(34);
        App.set(6, "30");
        assertEquals("none", country("France", 34));
        App.pick("Save", Command.ITEM);
        assertEquals("Your card has been saved.", alert());
        RateMeServer.User alice = App.server.findUser("alice");
        // France is stored as country 4.
        assertEquals("I like pics/2/Haifa/4", alice.about + "/" + alice.sex + "/" + alice.city + "/" + alice.country);
        App.pick("Continue", Command.ITEM);
        App.waitFor(47);
        Calendar now = Calendar.getInstance();
        // MONTH counts from 0, so 30 April gives 3 * 100 + 30 = 330. Before that date the birthday
        // has not come yet and one year is subtracted: on 15 March, 2 * 100 + 15 = 215 < 330, so
        // the age is one year less.
        int age = now.get(Calendar.YEAR) - 1991 - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < 330 ? 1 : 0);
        assertTrue(App.text(), App.text().endsWith("alice\nAbout me: I like pics\nSex: female\nAge: " + age
                + "\nCity: Haifa\nCountry: France\n\n"));
        App.pick("Change Contact Info", Command.ITEM);
        App.waitFor(26);
        App.set(2, "alice@");
        App.pick("Save", Command.ITEM);
        assertEquals("Email: Invalid address!", alert());
        App.pick("Back", Command.BACK);
        App.waitFor(26);
        App.set(2, "alice@example.org");
        App.set(4, "0501234567");
        ((ChoiceGroup) App.items()[5]).setSelected(0, true);
        App.pick("Save", Command.ITEM);
        assertEquals("Your contact info has been saved.", alert());
        assertEquals("alice@example.org/0501234567/1", alice.email + "/" + alice.phone + "/" + alice.allowSms);
    }

    static void invite(String how, int form) throws Exception {
        menu();
        // Menu item 6 lists the invitation methods on screen 91. The method row is picked by
        // label, and Next opens its form.
        App.select(6);
        App.waitFor(91);
        pickRow(2, how);
        App.pick("Next", Command.ITEM);
        App.waitFor(form);
    }

    @Test
    public void inviteFriends() throws Exception {
        invite("SMS", 93);
        App.pick("Invite", Command.ITEM);
        // An empty SMS number is refused before anything is sent.
        assertEquals("can't be empty.", alert());
        App.pick("Back", Command.BACK);
        App.waitFor(93);
        App.set(2, "0501112222");
        App.pick("Invite", Command.ITEM);
        assertEquals("Invitation has been sent!", alert());
        // The emulator's SMS connection records each sent message as {number, text}.
        String[] sms = (String[]) org.microemu.cldc.sms.Connection.sent.get(0);
        assertEquals("0501112222", sms[0]);
        // The SMS text is the invitation template filled with alice and the wacko-invite-url
        // application property.
        assertEquals("Your friend alice is inviting you to use Pic Me Up FOR FREE! Just follow the link: "
                + App.app.getAppProperty("wacko-invite-url") + " IT'S FREE!!", sms[1]);
        invite("Email", 92);
        App.set(2, "friend@example.com");
        App.pick("Invite", Command.ITEM);
        assertEquals("Your invitation has been sent.", alert());
        String mail = App.server.mails.get(App.server.mails.size() - 1);
        assertTrue(mail, mail.startsWith("MAIL to=friend@example.com subject=Join RateMe body=alice invites you"));
    }
}
