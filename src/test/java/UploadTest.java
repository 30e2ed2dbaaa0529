/*
 * Drives picture upload end to end, using a temporary directory as the phone's memory card, and
 * checks Paginator directly. Before any test, nine files are written: six pictures with a .jpg
 * extension in any case across roots c and e, a text file named bad.jpg, one jpg under _PAlbTN,
 * and a png. Their modification times order them, and the app is started on that card. Each upload
 * test registers a fresh user, verifies the account through the mailed link and logs in. It then
 * uploads through the Up Pic from Handset list and checks the pics stored on the server and the
 * Upload Manager rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Upload from the phone's memory card, the upload manager and the No Pic Yet prompt. */
public class UploadTest {
    /**
     * Root of the fake memory card; its subfolders c and e are the roots the app sees.
     */
    static File card;

    /** The memory card: two roots (c, e), .jpg pictures newest first bad, p6, p5, P4, p3 | p2, p1. */
    @BeforeClass
    public static void start() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        picture("c/p1.jpg", 1);
        picture("c/p2.jpg", 2);
        picture("c/photos/p3.jpg", 3);
        picture("c/P4.JPG", 4);
        picture("e/p5.jpg", 5);
        picture("c/p6.jpg", 6);
        // bad.jpg is text, so it cannot be decoded as a picture.
        Files.write(new File(card, "c/bad.jpg").toPath(), "not a picture".getBytes());
        // At 7000000 ms it is newer than p6 (6000000), so it heads the list. p8 and p9 are newer
        // still but are left out for their folder and extension.
        new File(card, "c/bad.jpg").setLastModified(7000000L);
        picture("c/_PAlbTN/p8.jpg", 8);
        picture("c/p9.png", 9);
        App.start(card);
        App.waitFor(8);
    }

    /** A small real picture of 300 x 200 (png or jpg by its name), last modified at n * 1000 s. */
    static void picture(String path, int n) throws Exception {
        File f = new File(card, path);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // The square's position depends on n, so each file's bytes differ.
        img.getGraphics().fillRect(n * 10, 10, 50, 50);
        ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", f);
        // n * 1000000 ms sets the order: a higher n is newer.
        f.setLastModified(n * 1000000L);
    }

    /** The rows of the list shown. */
    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Event[] items = App.items();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof SearchableListScreen) {
                // Reads each list's items field directly, not the items(null) call.
                Country[] list = ((SearchableListScreen) items[i]).items;
                for (int j = 0; j < list.length; j++) rows.add(list[j].text);
            }
        }
        return rows;
    }

    static void selectRow(int row) {
        ((SearchableListScreen) App.items()[2]).selectItem(row);
        App.pick("Select", Command.ITEM);
    }

    /** From anywhere: registers the user, follows the link in the verification mail, logs in. */
    static void loginVerified(String user) throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        App.register(user, "secret1");
        String mail = App.server.mails.get(App.server.mails.size() - 1);
        InputStream in = new URL(mail.substring(mail.indexOf("http://"))).openStream();
        in.close();
        App.select(2);
        App.waitFor(3);
        App.set(2, user);
        App.set(3, "secret1");
        App.choose(4, 2);
        App.pick("Submit", Command.ITEM);
    }

    static RateMeServer.Pic stored(String user, String about) throws Exception {
        // Upload runs in the background, so this polls for up to 200 x 50 ms, about 10 s, and
        // returns null if no such pic appears.
        for (int i = 0; i < 200; i++) {
            for (RateMeServer.Pic p : App.server.pics.values()) {
                if (App.server.users.get(p.ownerId).username.equals(user) && p.about.equals(about)) return p;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void uploadAPictureFromThePhone() throws Exception {
        loginVerified("ulla");
        App.waitFor(107);
        assertTrue(App.text(), App.text().contains("You don't have a pic yet"));
        App.pick("Yes", Command.ITEM);
        App.waitFor(89);
        // Page one holds the five newest: bad.jpg, then p6 down to p3.
        assertEquals("[bad.jpg, p6.jpg, p5.jpg, P4.JPG, p3.jpg]", rows().toString());
        // Row 1 is p6.jpg.
        selectRow(1);
        App.waitFor(10);
        assertTrue(App.items()[2] instanceof ImageItem);
        App.set(3, "my garden");
        App.pick("Save", Command.ITEM);
        App.alert("Your pic is being uploaded.");
        App.pick("Continue", Command.ITEM);
        App.waitFor(4);
        RateMeServer.Pic pic = stored("ulla", "my garden");
        // The server stores the file's bytes unchanged as the first frame.
        assertArrayEquals(Files.readAllBytes(new File(card, "c/p6.jpg").toPath()), pic.frames.get(0));
        App.select(4);
        App.waitFor(5);
        assertTrue(rows().toString(), rows().toString().contains("my garden"));
        // A logout stops the upload worker; the next login's upload starts it again.
        App.pick("Back", Command.BACK);
        App.waitFor(4);
        App.logout();
        App.login("ulla", "secret1");
        // Page 1, row 2 is p5.jpg.
        upload(1, 2, "after logout");
        assertNotNull(stored("ulla", "after logout"));
    }

    /** From the main menu: Upload, Up Pic from Handset, the picture at this page and row, Save, back to the main menu. */
    static void upload(int page, int row, String about) throws Exception {
        App.select(7);
        App.waitFor(106);
        selectRow(0);
        App.waitFor(89);
        // NP moves one page per press. Each press waits up to 5 s for the list position to reach
        // the page number before going on.
        for (int p = 2; p <= page; p++) {
            App.pick("NP", Command.ITEM);
            for (int i = 0; i < 100 && !(App.items()[2] instanceof SearchableListScreen
                    && ((SearchableListScreen) App.items()[2]).position == p); i++) Thread.sleep(50);
        }
        selectRow(row);
        App.waitFor(10);
        App.set(3, about);
        App.pick("Save", Command.ITEM);
        // Screen 1 is the upload notice; Continue returns to the upload menu (106).
        App.waitFor(1);
        App.pick("Continue", Command.ITEM);
        App.waitFor(106);
        App.pick("Back", Command.BACK);
        App.waitFor(4);
    }

    @Test
    public void uploadManagerShowsEachUploadAndClears() throws Exception {
        loginVerified("umberto");
        App.waitFor(107);
        App.pick("No", Command.BACK);
        App.waitFor(4);
        // Page 1 row 0 is bad.jpg, which must fail; page 2 row 0 is p2.jpg.
        upload(1, 0, "not a pic");
        upload(2, 0, "second page");
        assertNotNull(stored("umberto", "second page"));
        // Waits up to 5 s for the worker to finish, so both uploads have a final status.
        for (int i = 0; i < 100 && BackgroundWorker.transferring; i++) Thread.sleep(50);
        App.select(7);
        App.waitFor(106);
        assertEquals("[Up Pic from Handset, Up Pic via WAP, How to Upload Pics, Upload Manager]", rows().toString());
        selectRow(3);
        App.waitFor(90);
        // A failed upload's row gives the file name, then the error with the file's URL.
        assertTrue(rows().toString(), rows().contains("bad.jpg\nError: The file file:///c/bad.jpg is not a picture."));
        assertTrue(rows().toString(), rows().contains("p2.jpg\nDone!"));
        App.pick("Clear", Command.ITEM);
        App.waitFor(90);
        // Clear removes every row, finished or failed.
        assertEquals("[]", rows().toString());
    }

    /** Paginator: every root and sub-folder scanned for .jpg (any case) but _PAlbTN/, newest first, pages of 5. */
    @Test
    public void paginatorScansSortsAndPages() throws Exception {
        Paginator files = new Paginator();
        files.page = 2;
        SearchableListScreen list = (SearchableListScreen) files.createPage(App.app, null, 2);
        // Seven .jpg files are found: the six pictures and bad.jpg. p8 under _PAlbTN and the png
        // are left out.
        assertEquals(7, files.imageFiles.size());
        // Newest first: bad.jpg, p6, p5, P4, p3, p2, p1, so index 2 is p5 and index 4 is p3.
        assertEquals("file:///c/bad.jpg", ((NavImages) files.imageFiles.elementAt(0)).path);
        assertEquals("file:///c/photos/p3.jpg", ((NavImages) files.imageFiles.elementAt(4)).path);
        assertEquals("file:///e/p5.jpg", ((NavImages) files.imageFiles.elementAt(2)).path);
        // Seven files at five per page gives two pages, and page 2 holds the last two, p2 and p1.
        assertEquals(2, files.pageCount);
        assertEquals(2, list.position);
        assertEquals(2, list.items.length);
        assertEquals("p2.jpg", list.items[0].text);
        assertEquals("p1.jpg", list.items[1].text);
        assertEquals(-1, files.selectedIndex);
        files.page = 1;
        list = (SearchableListScreen) files.createPage(App.app, null, 1);
        assertEquals(Paginator.PAGE_SIZE, list.items.length);
        // bad.jpg cannot be decoded, so it gets the default thumbnail.
        assertEquals(NavImages.defaultThumbnail, list.items[0].icon);
        // p6 is 300 x 200. Its icon is as wide as NavImages.size and less tall, so the picture's
        // shape is kept.
        assertTrue(list.items[1].icon.getWidth() == NavImages.size && list.items[1].icon.getHeight() < NavImages.size);
    }
}
