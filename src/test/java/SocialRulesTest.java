/*
 * Unit checks, with no screens involved, on LibraryEntry's kind and lookup, on insertSorted's
 * title order, on Messages.format's two templates, and on Button's stream layouts for modes 0, 1
 * and 2.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.Test;

/** The rules the social screens rest on: relation entries, the invitation text, the user record layouts. */
public class SocialRulesTest {
    /**
     * Builds an entry by title, user id and picture id; -1 marks an id as unset.
     */
    static LibraryEntry entry(String title, long user, long pic) {
        LibraryEntry e = new LibraryEntry();
        e.setTitle(title);
        e.userId = user;
        e.picId = pic;
        return e;
    }

    @Test
    public void entryKindAndLookUp() {
        // Kind 0 when a user id is set; otherwise 1 when an album id is set, even with a picture
        // id, and 2 for a picture alone.
        LibraryEntry user = entry("bob", 7, -1), pic = entry("sunset", -1, 9), album = entry("trip", -1, 9);
        album.albumId = 3;
        assertEquals(0, user.getKind());
        assertEquals(2, pic.getKind());
        assertEquals(1, album.getKind());
        LibraryEntry[] all = {user, pic, album};
        assertTrue(LibraryEntry.contains(all, (byte) 0, 7));
        assertTrue(LibraryEntry.contains(all, (byte) 2, 9));
        assertTrue(LibraryEntry.contains(all, (byte) 1, 3));
        // contains matches the id against the given kind only: 9 is a picture id, so it is not
        // found as a user, and kind 5 matches nothing.
        assertFalse(LibraryEntry.contains(all, (byte) 0, 9));
        assertFalse(LibraryEntry.contains(all, (byte) 5, 7));
        assertFalse(LibraryEntry.contains(new LibraryEntry[0], (byte) 0, 7));
    }

    static String titles(LibraryEntry[] items, LibraryEntry item) {
        // The output array has one more slot than the input, for the inserted item.
        LibraryEntry[] out = new LibraryEntry[items.length + 1];
        LibraryEntry.insertSorted(items, out, item);
        StringBuffer b = new StringBuffer();
        // A star marks the inserted item, so its position is visible, e.g. "b c* d".
        for (int i = 0; i < out.length; i++) b.append(out[i].title).append(out[i] == item ? "*" : "").append(' ');
        return b.toString().trim();
    }

    @Test
    public void insertSortedKeepsTitleOrder() {
        LibraryEntry[] items = {entry("b", 1, -1), entry("d", 2, -1)};
        assertEquals("a* b d", titles(items, entry("a", 3, -1)));
        assertEquals("b c* d", titles(items, entry("c", 3, -1)));
        assertEquals("b d e*", titles(items, entry("e", 3, -1)));
        // With an equal title, the new item goes after the existing one.
        assertEquals("b b* d", titles(items, entry("b", 3, -1)));
        assertEquals("x*", titles(new LibraryEntry[0], entry("x", 3, -1)));
    }

    @Test
    public void messagesFormatInterleavesTheTemplate() {
        assertEquals("Your friend alice is inviting you to use Pic Me Up FOR FREE! Just follow the link: "
                + "http://x/invite IT'S FREE!!", Messages.format(1, new String[] {"alice", "http://x/invite"}));
        assertEquals("PicMeUp - bob:\nhello", Messages.format(0, new String[] {"bob", "hello"}));
        // With only one argument, the link placeholder becomes empty text.
        assertEquals("Your friend  is inviting you to use Pic Me Up FOR FREE! Just follow the link: "
                + " IT'S FREE!!", Messages.format(1, new String[] {""}));
    }

    /**
     * Writes b in the given mode and returns a reader over exactly those bytes.
     */
    static DataInputStream written(Button b, int mode) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.write(new DataOutputStream(bytes), mode);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void buttonLayoutsRoundTrip() throws Exception {
        Button b = new Button();
        b.id = 5; b.username = "alice"; b.password = "pw"; b.about = "hi"; b.sex = 2; b.birthday = new Date(86400000L);
        b.city = "Haifa"; b.country = 4; b.email = "a@b.c"; b.allowEmail = 1; b.phone = "050"; b.showPhone = 1;
        b.cardPicId = 8; b.albumId = 9;
        DataInputStream in = written(b, 0);
        Button r = new Button(in, 0);
        // read returning -1 shows the reader consumed exactly the bytes that were written.
        assertEquals(-1, in.read());
        assertEquals("5 alice pw hi 2 86400000 Haifa 4 a@b.c 1 050 1 8 9 9", r.id + " " + r.username + " " + r.password + " "
                + r.about + " " + r.sex + " " + r.birthday.getTime() + " " + r.city + " " + r.country + " " + r.email + " "
                + r.allowEmail + " " + r.phone + " " + r.showPhone + " " + r.cardPicId + " " + r.albumId + " " + r.sessionId);
        b.birthday = null;
        // A null birthday is written and read back as null.
        assertNull(new Button(written(b, 0), 0).birthday);

        in = written(b, 2);
        r = new Button(in, 2);
        assertEquals(-1, in.read());
        // Mode 2 carries only username, sex, city and country; the id is not written and reads
        // back as -1.
        assertEquals("alice 2 Haifa 4 -1", r.username + " " + r.sex + " " + r.city + " " + r.country + " " + r.id);

        // Mode 1 (a search row) is only read: long id, UTF username, int n + n picture bytes (n <= 0: none).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(6); out.writeUTF("bob"); out.writeInt(2); out.write(new byte[] {1, 2});
        out.writeLong(7); out.writeUTF("carol"); out.writeInt(0);
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        r = new Button(in, 1);
        assertEquals("6 bob 2", r.id + " " + r.username + " " + r.picture.length);
        r = new Button(in, 1);
        assertEquals("7 carol true", r.id + " " + r.username + " " + (r.picture == null));
        // Writing a Button in mode 1 produces no bytes.
        assertEquals(0, written(r, 1).available());
    }
}
