/*
 * Drives the app's picture screens end to end against the in-process RateMeServer and checks them
 * as a user would see them. setUp registers alice and bob once. Each test then empties the
 * server's pics and relations with noPics, adds its own pictures with pic and logs in with as, so
 * no test relies on pictures from another. screen() turns the shown screen into one string: its
 * number, the labels of the offered commands, and each item's value. sees asserts on parts of that
 * string, while press, key and type act through the screen, and App.waitFor is given the screen
 * number expected after each action.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The picture screens: rate, the filters, top rated, albums, view, edit, comments. */
public class PicsTest {
    /**
     * Set once in setUp and used by every test as picture owners, raters and logins.
     */
    static RateMeServer.User alice, bob;

    @BeforeClass
    public static void setUp() throws Exception {
        App.startMenu();
        App.register("alice", "secret");
        App.register("bob", "secret");
        alice = App.server.findUser("alice");
        bob = App.server.findUser("bob");
        alice.verified = bob.verified = true; // no "Email verification pending" notice at each login
    }

    /** Setup: the server's pictures are only these, made in the server. */
    static RateMeServer.Pic pic(RateMeServer.User owner, String about, int category, int frames) throws Exception {
        // Each frame is a 60 by 50 PNG with a single red pixel at column i, row 20, so the frames
        // of one picture differ.
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i < frames; i++) {
            BufferedImage img = new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB);
            img.setRGB(i, 20, 0xFF0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            list.add(out.toByteArray());
        }
        // Takes the same server lock as noPics and the direct rating and reading of server state
        // in these tests.
        synchronized (App.server) { return App.server.addPic(owner.id, about, (short) category, list); }
    }

    /**
     * Relations are cleared too, so a bookmark test sees only the bookmark it makes.
     */
    static void noPics() { synchronized (App.server) { App.server.pics.clear(); App.server.relations.clear(); } }

    /** From wherever the app is: back to the start menu (logged out), then logs in as user (null: anonymous). */
    static void as(String user) throws Exception {
        if (App.app.currentUser != null) {
            App.app.showScreen((byte) 4, (byte) 0);
            App.waitFor(4);
            // Menu entry 8 on screen 4, then entry 5 on screen 46, lead back to the start menu,
            // screen 2, logged out.
            App.select(8);
            App.waitFor(46);
            App.select(5);
        } else App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        App.app.pendingPicture = App.app.lastRatedPic = null; // a pic fetched before noPics() is gone
        if (user != null) App.login(user, "secret");
    }

    /** Rate Pics from the menu; the "Show me..." screen, when it comes first, is applied as it is. */
    static void ratePics() throws Exception {
        // Entry 0 of the menu is Rate Pics; settle first lets whichever screen comes next be fully
        // shown before it is checked.
        App.select(0);
        settle();
        if (App.app.currentScreen == 88) press("Apply");
        App.waitFor(8);
    }

    static void settle() throws Exception {
        // Waits at most 300 times 50 ms (15 seconds) while screen 15 is current or the shown
        // displayable is not yet shown, then another 150 ms.
        for (int i = 0; i < 300 && (App.app.currentScreen == 15 || !App.shown().isShown()); i++) Thread.sleep(50);
        Thread.sleep(150);
    }

    static CommandSet commands() throws Exception {
        // menuBar is private in Layout and is read by reflection; its commands are the ones the
        // soft keys offer.
        Field f = Layout.class.getDeclaredField("menuBar");
        f.setAccessible(true);
        return ((Event) f.get(App.shown())).commands;
    }

    /** Picks a command the screen shown offers, through the screen as its soft key does. */
    static void press(String label) throws Exception {
        CommandSet cs = commands();
        for (int i = 0; cs != null && i < cs.size(); i++)
            if (((Command) cs.get(i)).getLabel().equals(label)) { ((Layout) App.shown()).dispatchCommand((Command) cs.get(i)); return; }
        throw new AssertionError(label + " not offered on " + screen());
    }

    /** A key of the phone on the screen shown (a game action or a digit). */
    static void key(int code) {
        Layout l = (Layout) App.shown();
        // Game actions such as Canvas.DOWN (6) are below 0x20 and are mapped to the device's key
        // code, while digit keys such as KEY_NUM7 (55) are sent as they are.
        l.keyPressed(code < 0x20 ? l.getKeyCode(code) : code);
    }

    /** Types into the text field at index i: FIRE opens its text box, OK takes the text. */
    static void type(int i, String text) throws Exception {
        TextEvent t = (TextEvent) App.items()[i];
        t.handleKey(0, Canvas.FIRE);
        // Waits at most about two seconds for the TextBox that FIRE opens.
        for (int n = 0; n < 100 && !(App.shown() instanceof TextBox); n++) Thread.sleep(20);
        ((TextBox) App.shown()).setString(text);
        Field ok = TextEvent.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        // okCommand is a private static field, hence get(null). It is sent as the TextBox's
        // command so the field takes the text and the form comes back.
        t.commandAction((Command) ok.get(null), App.shown());
        settle();
        Field pending = BaseActionScreen.class.getDeclaredField("pending");
        pending.setAccessible(true);
        // Waits at most about two seconds for the screen's pending commands to run, so a search or
        // filter has finished before the test reads the result.
        for (int n = 0; n < 100 && pending.get(App.shown()) != null && ((CommandSet) pending.get(App.shown())).size() > 0; n++) Thread.sleep(20);
    }

    /** What the user sees: the commands on offer, then the items (options and list rows too). */
    static String screen() throws Exception {
        // Worked format: "[38] New Comment|Back|" then one line per item. A list row "bob:\nc6"
        // shows as "bob:/c6; " followed by "1/2", that is position/total, and an option shows the
        // label at its selected index.
        StringBuffer b = new StringBuffer("[" + App.app.currentScreen + "] ");
        CommandSet cs = commands();
        for (int i = 0; cs != null && i < cs.size(); i++) b.append(((Command) cs.get(i)).getLabel()).append('|');
        b.append('\n');
        // A screen without content, such as one holding only a picture, gives no item lines.
        Event[] items = ((Layout) App.shown()).content == null ? new Event[0] : App.items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getTitle() != null) b.append(items[i].getTitle()).append(' ');
            if (items[i] instanceof CountryList) b.append(((CountryList) items[i]).getText2());
            else if (items[i] instanceof OptionChoice) {
                Field m = OptionChoice.class.getDeclaredField("labels");
                m.setAccessible(true);
                b.append(((String[]) m.get(items[i]))[((OptionChoice) items[i]).selected]);
            } else if (items[i] instanceof SearchableListScreen) {
                SearchableListScreen l = (SearchableListScreen) items[i];
                for (int j = 0; j < l.items.length; j++) b.append(l.items[j].text.replace('\n', '/')).append("; ");
                b.append(l.position).append('/').append(l.total);
            } else if (items[i] instanceof RatingField) b.append("rating ").append(((RatingField) items[i]).rating);
            b.append('\n');
        }
        return b.toString();
    }

    static void sees(String... parts) throws Exception {
        String s = screen();
        // Each part only has to appear somewhere in the dump; the failure message shows the whole
        // dump.
        for (String p : parts) assertTrue(p + " not in " + s, s.indexOf(p) >= 0);
    }

    @Test
    public void ratePictures() throws Exception {
        noPics();
        // Three pictures: sunset by alice in category 3, cat and dog by bob in category 2.
        RateMeServer.Pic sunset = pic(alice, "sunset", 3, 1), cat = pic(bob, "cat", 2, 1);
        pic(bob, "dog", 2, 1);
        as(null);
        ratePics();
        sees("Rate!|Zoom|View Card|Comments|Show me...|Send Message|Menu|", "rating 5", "alice\nsunset\nCategory: Nature");
        // The digit key sets the rating field to 7 before Rate! sends it; the pic first showed
        // "rating 5".
        key(Canvas.KEY_NUM7);
        press("Rate!");
        App.waitFor(124);
        sees("Next Pic|", "sunset\nYou rated: 7\nAverage Rate: 7.0\nRatings: 1");
        assertEquals(7, sunset.ratings.get(0).value);
        press("Next Pic");
        App.waitFor(8);
        sees("bob\ncat");
        as("alice");
        ratePics();
        // Logged in, the screen also offers Last Rated and Add to Bookmarks.
        sees("bob\ncat", "Last Rated|Add to Bookmarks|");
        press("Add to Bookmarks");
        App.waitFor(1);
        sees("Added to your bookmarks.");
        // noPics emptied relations, so the only relation is the new bookmark for cat.
        assertEquals(cat.id, App.server.relations.values().iterator().next().picId);
        press("Continue");
        App.waitFor(8);
        // Once cat is bookmarked, its command is no longer offered.
        assertFalse(screen().contains("Add to Bookmarks"));
        key(Canvas.KEY_NUM9);
        press("Rate!");
        App.waitFor(124);
        sees("cat\nYou rated: 9");
        assertEquals(alice.id, cat.ratings.get(0).userId);
        press("Next Pic");
        App.waitFor(8);
        sees("bob\ndog");
        // Last Rated lists alice's one rating, shown as the owner and the value 9.0.
        press("Last Rated");
        App.waitFor(9);
        sees("bob/9.0; ");
        press("View");
        App.waitFor(11);
        sees("Rated in: ", "bob\ncat\nYou rated: 9");
        press("Next Pic");
        App.waitFor(8);
        sees("bob\ndog");
        // Rates dog with the default value; no pictures are left to rate after it.
        press("Rate!");
        App.waitFor(124);
        press("Next Pic");
        App.waitFor(8);
        // With nothing left, the rating commands go and only the filter, message and menu commands
        // remain.
        sees("[8] Show me...|Send Message|Menu|", "You have rated all the pics that match.\nPlease change your 'show me...' parameters.");
    }

    /** On "Show me..." or "Top Rated": Change Country, types the start of a name in Search:, Select. */
    static void country(String start, int form) throws Exception {
        // Two DOWNs from the first option reach the Country item. Select takes the first filtered
        // row, as showMeFilter's assertions show.
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        press("Change Country");
        App.waitFor(42);
        type(2, start);
        press("Select");
        App.waitFor(form);
    }

    @Test
    public void showMeFilter() throws Exception {
        noPics();
        pic(alice, "tree", 3, 1);
        pic(bob, "dog", 2, 1);
        as(null);
        ratePics();
        press("Show me...");
        App.waitFor(88);
        sees("[88] Apply|Cancel|", "Sex: any\nAge: any\nCountry: any\nCategory: any");
        // Option 5 is Category; index 2 shows as Animals.
        App.choose(5, 2);
        country("United", 88);
        sees("Country: United Kingdom\nCategory: Animals");
        press("Apply");
        App.waitFor(8);
        // With country United Kingdom and category Animals, neither picture matches.
        sees("No pics match your choice.\nPlease change your 'show me...' parameters.");
        press("Show me...");
        App.waitFor(88);
        // With that country and Animals, bob's dog matches.
        country("Isr", 88);
        press("Apply");
        App.waitFor(8);
        sees("bob\ndog\nCategory: Animals");
        press("Show me...");
        App.waitFor(88);
        // Both filters are put back to any so the tests after this one are not filtered.
        App.choose(5, 0);
        country("any", 88);
        sees("Country: any\nCategory: any");
        press("Apply");
        App.waitFor(8);
        sees("alice\ntree");
    }

    @Test
    public void topRated() throws Exception {
        noPics();
        RateMeServer.Pic sea = pic(alice, "sea", 3, 1), fox = pic(bob, "fox", 2, 1);
        // Ratings go straight into the server, so sea averages 6 and fox 8 before the app asks.
        synchronized (App.server) { App.server.rate(sea, bob, (byte) 6); App.server.rate(fox, alice, (byte) 8); }
        as(null);
        App.select(1);
        App.waitFor(43);
        sees("[43] View|Menu|", "Sex: any\nAge: any\nCountry: any\nCategory: any");
        press("View");
        App.waitFor(44);
        // Rows are sorted by average rate, highest first.
        sees("[44] View|Back|", "bob/8.0; alice/6.0; -1/");
        key(Canvas.DOWN);
        press("View");
        App.waitFor(45);
        sees("alice\nsea\nAverage Rate: 6.0\nRatings: 1\nCategory: Nature");
        press("Back");
        App.waitFor(44);
        press("Back");
        App.waitFor(43);
        // Category index 3 shows only sea; index 4 matches neither picture.
        App.choose(5, 3);
        press("View");
        App.waitFor(44);
        sees("[44] View|Back|", "alice/6.0; -1/");
        press("Back");
        App.waitFor(43);
        App.choose(5, 4);
        press("View");
        App.waitFor(44);
        sees("[44] Back|", "No pics with these filters.");
        press("Back");
        App.waitFor(43);
        // Set back to any so later visits to the form start unfiltered.
        App.choose(5, 0);
        press("View");
        App.waitFor(44);
        press("Back");
        App.waitFor(43);
        press("Menu");
        App.waitFor(2);
    }

    @Test
    public void myPicsAndAUsersPics() throws Exception {
        noPics();
        // Eight pictures by alice. The list shows six per page, newest first, so p8 to p3 are page
        // 1 of 2 and p2, p1 page 2.
        for (int i = 1; i <= 8; i++) pic(alice, "p" + i, 1, 1);
        pic(bob, "bobpic", 2, 1);
        as("alice");
        App.select(4);
        App.waitFor(5);
        sees("[5] View|Upload|Back|", "p8; p7; p6; p5; p4; p3; 1/2");
        // RIGHT and LEFT turn the page, and each turn comes back to screen 5.
        key(Canvas.RIGHT);
        App.waitFor(5);
        sees("p2; p1; 2/2");
        key(Canvas.LEFT);
        App.waitFor(5);
        sees("p8; p7; p6; p5; p4; p3; 1/2");
        press("View");
        App.waitFor(19);
        // Viewing one's own picture offers Edit and Set as Card Pic.
        sees("Edit|Set as Card Pic|Comments|Zoom|", "alice\np8");
        press("Back");
        App.waitFor(5);
        press("Back");
        App.waitFor(4);
        ratePics();
        // The card is that of the shown picture's owner, bob, and from it View Pics lists his
        // pictures.
        press("View Card");
        App.waitFor(33);
        sees("View Pics|", "bob");
        press("View Pics");
        App.waitFor(5);
        sees("[5] View|Back|", "bobpic; 1/1");
        press("View");
        App.waitFor(19);
        sees("bob\nbobpic", "Add to Bookmarks|");
        // Another user's picture offers Add to Bookmarks and no Edit.
        assertFalse(screen().contains("Edit"));
    }

    @Test
    public void zoomAndPlay() throws Exception {
        noPics();
        pic(bob, "still", 1, 1);
        // dance has three frames, which gives its screen a Play command.
        pic(bob, "dance", 1, 3);
        as(null);
        ratePics();
        sees("bob\nstill");
        press("Zoom");
        App.waitFor(6);
        assertTrue(App.shown() instanceof PicScreen);
        press("Back");
        App.waitFor(8);
        sees("bob\nstill");
        press("Rate!");
        App.waitFor(124);
        press("Next Pic");
        App.waitFor(8);
        sees("Rate!|Play|", "bob\ndance");
        // The image item is item 3, and its image field is private. Its top-left pixel matches the
        // strip image's, so the strip is drawn over the picture.
        javax.microedition.lcdui.Image shown = (javax.microedition.lcdui.Image) field(ImageItem.class, "image", App.items()[3]);
        javax.microedition.lcdui.Image strip = javax.microedition.lcdui.Image.createImage("/vidb.png");
        int[] a = new int[1], b = new int[1];
        shown.getRGB(a, 0, 1, 0, 0, 1, 1);
        strip.getRGB(b, 0, 1, 0, 0, 1, 1);
        assertEquals("film strip on top", b[0], a[0]);
        press("Play");
        App.waitFor(105);
        sees("[105] Pause|Stop|");
        Thread.sleep(300);
        press("Pause");
        // The frame shown while paused must stay the same over 500 ms.
        int frame = (Integer) field(Spinner.class, "frame", App.shown());
        Thread.sleep(500);
        assertEquals(frame, field(Spinner.class, "frame", App.shown()));
        sees("Stop|Resume|");
        press("Resume");
        // After Resume, waits at most 20 times 50 ms (one second) for the frame to move on.
        for (int i = 0; i < 20 && field(Spinner.class, "frame", App.shown()).equals(frame); i++) Thread.sleep(50);
        assertNotEquals(frame, field(Spinner.class, "frame", App.shown()));
        sees("Stop|Pause|");
        press("Stop");
        App.waitFor(8);
        sees("bob\ndance");
    }

    static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void editDeleteAndCardPic() throws Exception {
        noPics();
        RateMeServer.Pic old = pic(alice, "old caption", 1, 1);
        pic(alice, "other", 1, 1);
        as("alice");
        App.select(4);
        App.waitFor(5);
        // Newest first, so DOWN selects the older picture, old caption.
        key(Canvas.DOWN);
        press("View");
        App.waitFor(19);
        press("Edit");
        App.waitFor(10);
        sees("[10] Update|Zoom|Remove pic|Cancel|", "About: old caption\nCategory: People");
        type(3, "new caption");
        // Option 4 is Category; index 2 shows as Nature and is stored as category 3.
        App.choose(4, 2);
        press("Update");
        App.waitFor(1);
        sees("Your pic has been updated.");
        assertEquals("new caption", old.about);
        assertEquals(3, old.category);
        press("Continue");
        App.waitFor(19);
        sees("new caption", "Category: Nature");
        press("Set as Card Pic");
        App.waitFor(1);
        assertEquals(old.id, alice.cardPicId);
        press("Continue");
        App.waitFor(5);
        // Back on the list, DOWN again selects the same picture, now the card picture, which no
        // longer offers Set as Card Pic.
        key(Canvas.DOWN);
        press("View");
        App.waitFor(19);
        assertFalse(screen().contains("Set as Card Pic"));
        press("Edit");
        App.waitFor(10);
        press("Remove pic");
        App.waitFor(18);
        sees("[18] Delete|Cancel|");
        press("Delete");
        App.waitFor(1);
        sees("Your pic has been deleted.");
        assertFalse(App.server.pics.containsKey(old.id));
        // Deleting the card picture also resets the owner's card picture to -1.
        assertEquals(-1, alice.cardPicId);
        press("Continue");
        App.waitFor(5);
        sees("other; 1/1");
    }

    @Test
    public void comments() throws Exception {
        noPics();
        RateMeServer.Pic lake = pic(bob, "lake", 1, 1);
        // Six comments c1 to c6 from alice and bob in turn, with times 1 to 6.
        for (int i = 1; i <= 6; i++) {
            RateMeServer.Comment c = new RateMeServer.Comment();
            c.id = 1000 + i; c.authorId = i % 2 == 0 ? bob.id : alice.id; c.text = "c" + i; c.time = i;
            lake.comments.add(c);
        }
        as("alice");
        ratePics();
        press("Comments");
        App.waitFor(38);
        // Newest first, five per page, so six comments make two pages and c1 sits alone on page 2.
        sees("[38] New Comment|View Card|Back|", "bob:/c6; alice:/c5; bob:/c4; alice:/c3; bob:/c2; 1/2");
        key(Canvas.RIGHT);
        App.waitFor(38);
        sees("alice:/c1; 2/2");
        key(Canvas.LEFT);
        App.waitFor(38);
        press("New Comment");
        // Screen 39 is the comment text box; Post sends its text.
        App.box(39).setString("lovely");
        App.pick("Post", Command.ITEM);
        App.waitFor(1);
        sees("Your comment has been posted.");
        // The posted comment is appended after the six made in setup, at index 6.
        assertEquals("lovely", lake.comments.get(6).text);
        assertEquals(alice.id, lake.comments.get(6).authorId);
        press("Continue");
        App.waitFor(38);
        sees("alice:/lovely; bob:/c6; ");
        // DOWN moves to bob's c6, so View Card opens bob's card.
        key(Canvas.DOWN);
        press("View Card");
        App.waitFor(33);
        sees("bob");
        RateMeServer.Comment c = new RateMeServer.Comment();
        c.id = 1100; c.authorId = bob.id; c.text = "fresh"; c.time = 9;
        // Added on the server only, while the app still holds pages fetched earlier.
        lake.comments.add(c);
        as("alice");
        ratePics();
        press("Comments");
        App.waitFor(38);
        sees("bob:/fresh; alice:/lovely; "); // a new login drops the cached pages
    }

    /** The body of the last request the app sent (its requestBuffer), for reading. */
    static java.io.DataInputStream body() {
        // Reads a copy of the bytes the app last wrote to requestBuffer.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(App.app.requestBuffer.toByteArray()));
    }

    @Test
    public void ratingAndFilterRequests() throws Exception {
        noPics();
        RateMeServer.Pic sky = pic(bob, "sky", 2, 1);
        // bob is given sex 2, so his picture matches the Sex choice made below.
        bob.sex = 2;
        as(null);
        ratePics();
        press("Show me...");
        App.waitFor(88);
        App.choose(2, 2);
        App.choose(5, 2);
        press("Apply");
        App.waitFor(8);
        // Each read must follow the order in which the app wrote the fields. Worked: a boolean,
        // three ints, a long, two bytes and a short make 1 + 12 + 8 + 2 + 2 = 25 bytes before the
        // last short, the category.
        java.io.DataInputStream in = body();
        assertTrue(in.readBoolean());
        assertEquals(176, in.readInt());
        assertEquals(208, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(-1L, in.readLong());
        assertEquals(2, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(-1, in.readShort());
        assertEquals(2, in.readShort());
        assertEquals(-1, in.readInt());
        sees("bob\nsky");
        // KEY_NUM0 gives a rating of 10, which is the byte after the pic id.
        key(Canvas.KEY_NUM0);
        press("Rate!");
        App.waitFor(124);
        in = body();
        in.skipBytes(13);
        assertEquals(sky.id, in.readLong());
        assertEquals(10, in.readByte());
        in.skipBytes(4);
        assertEquals(2, in.readShort());
        // An unknown category is sent as -1 and the stored filter is reset to -1.
        App.app.eventDispatcher.categoryFilter = 77; // no such category: asks for any
        press("Next Pic");
        App.waitFor(8);
        in = body();
        // Skips the 25 bytes before the category short, as in the filter request.
        in.skipBytes(25);
        assertEquals(-1, in.readShort());
        assertEquals(-1, App.app.eventDispatcher.categoryFilter);
        press("Show me...");
        App.waitFor(88);
        // Sex goes back to any so later tests are not filtered by it.
        App.choose(2, 0);
        press("Apply");
        App.waitFor(8);
    }
}
