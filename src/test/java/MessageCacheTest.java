/*
 * Calls RateMe, PageCache, BaseRecord and Fonts directly instead of through the screens, for a
 * RateMe started once with dave registered and carol logged in. Private fields are set and read by
 * reflection through field(). Byte streams are built with DataOutputStream in the layout each
 * reader takes and fed to the readers as server replies would be. The PageCache test also talks to
 * the live test server, and adds a /down context that refuses requests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the message screens: processPending, the PageCache, BaseRecord's readers, the Fonts caches. */
public class MessageCacheTest {
    static RateMe app;

    @BeforeClass
    public static void setUp() throws Exception {
        App.startMenu();
        app = App.app;
        App.register("carol", "secret3");
        App.register("dave", "secret4");
        App.login("carol", "secret3");
    }

    /**
     * Sets the declared field when value is non-null, then returns its value either way; so
     * passing null only reads, and this helper can never set a field to null.
     */
    static Object field(Object o, Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) f.set(o, value);
        return f.get(o);
    }

    /**
     * The kind decides where processPending files the entry: in these tests 111 lands in bookmarks
     * and 112 in blockedUsers.
     */
    static LibraryEntry entry(String title, int kind) {
        LibraryEntry e = new LibraryEntry();
        e.title = title;
        e.kind = (byte) kind;
        return e;
    }

    static DataInputStream in(ByteArrayOutputStream b) {
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void processPendingInsertsSortedAndABlockReturnsToTheCard() throws Exception {
        // Bookmarks start as Bee, Dog. Cat, Ant, Zoo and a second Bee are then filed one per
        // processPending call, which gives Ant Bee Bee Cat Dog Zoo.
        field(app, RateMe.class, "bookmarks", new LibraryEntry[] {entry("Bee", 111), entry("Dog", 111)});
        LibraryEntry bee = entry("Bee", 111);
        String[] titles = {"Cat", "Ant", "Zoo"};
        for (int i = 0; i < 4; i++) {
            field(app, RateMe.class, "pendingRequest", i < 3 ? entry(titles[i], 111) : bee);
            app.processPending();
        }
        LibraryEntry[] marks = (LibraryEntry[]) field(app, RateMe.class, "bookmarks", null);
        String all = "";
        for (int i = 0; i < marks.length; i++) all += marks[i].title + " ";
        assertEquals("Ant Bee Bee Cat Dog Zoo ", all);
        // The new Bee sits at index 2, after the Bee already there, so an equal title goes behind
        // existing ones.
        assertSame(bee, marks[2]);
        field(app, RateMe.class, "blockedUsers", new LibraryEntry[0]);
        // A transition of kind 47 is pushed. After a block is processed, the stack depth is the
        // same but the top is kind 33, so the top entry has been swapped, not added to.
        app.history.push(new Transition((byte) 47, null));
        int depth = app.history.size();
        field(app, RateMe.class, "pendingRequest", entry("dave", 112));
        app.processPending();
        assertEquals(1, ((LibraryEntry[]) field(app, RateMe.class, "blockedUsers", null)).length);
        assertEquals(depth, app.history.size());
        assertEquals(33, ((Transition) app.history.pop()).kind);
    }

    static void message(DataOutputStream o, long id, byte status, String text, int flag) throws Exception {
        o.writeLong(id); o.writeLong(2); o.writeLong(1); o.writeByte(status);
        o.writeUTF("dave"); o.writeUTF("01/01/2026"); o.writeUTF("carol");
        o.writeInt(text.getBytes("UTF-8").length); o.write(text.getBytes("UTF-8"));
        o.writeInt(flag);
        if (flag == 1) {
            o.writeLong(5); o.writeLong(2); o.writeByte(114); o.writeLong(-1); o.writeLong(8); o.writeLong(-1); o.writeUTF("Sunset");
        }
    }

    /**
     * A reply carrying only a time and an unread count, loaded with kind -1, so no messages come
     * with it.
     */
    static void sync(PageCache cache, int unread) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeLong(99); o.writeInt(unread);
        cache.load(in(b), (byte) -1, null);
    }

    /** Builds the main menu anew, as it shows the unread mark. */
    static void mainMenu() throws Exception {
        Object old = App.shown();
        app.showScreen((byte) 4, (byte) 0);
        for (int i = 0; i < 100 && App.shown() == old; i++) Thread.sleep(50);
        App.waitFor(4);
    }

    @Test
    public void pageCacheKeepsPagesUntilNewMessagesAndTakesReadIdsToTheServer() throws Exception {
        PageCache cache = (PageCache) field(app, RateMe.class, "cache", null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The header is: last time 1234, message page 2, page count 3, unread count 1, then 2,
        // before the two message records.
        o.writeLong(1234); o.writeInt(2); o.writeInt(3); o.writeInt(1); o.writeInt(2);
        message(o, 9, (byte) 1, "h\u00e9llo", 1);
        message(o, 10, (byte) 2, "old", 2);
        cache.load(in(b), (byte) 4, null);
        assertEquals(1234, cache.getLastTime());
        assertEquals(2, app.messagePage);
        assertEquals(3, app.pageCount);
        assertEquals(1, app.unreadCount);
        MessageItem m = app.messages[0];
        assertEquals("9 2 1 dave h\u00e9llo Sunset 2", m.recordId + " " + m.senderId + " " + m.recipientId + " "
                + m.sender + " " + m.body + " " + m.attachment.title + " " + m.attachment.getKind());
        assertNull(app.messages[1].attachment);
        // The page stored under key 2 is the very array that load put into app.messages.
        assertSame(app.messages, cache.fetch(null, (byte) 1, new Integer(2)));
        sync(cache, 1);
        // An unread count of 1 equals the count already held, so the cached page stays. At 2 it is
        // dropped, and unreadCount follows the server.
        assertNotNull(cache.fetch(null, (byte) 1, new Integer(2)));
        sync(cache, 2);
        assertNull(cache.fetch(null, (byte) 1, new Integer(2)));
        assertEquals(2, app.unreadCount);
        // a message dave sent; read on the phone, its id goes to the server with the next request
        RateMeServer.Message sent = new RateMeServer.Message();
        sent.id = 1000; sent.senderId = App.server.findUser("dave").id; sent.recipientId = App.server.findUser("carol").id;
        sent.text = "hi";
        App.server.messages.put(sent.id, sent);
        // Message 1000 is unread for carol on the server; the reply to this request sets
        // unreadCount to the server's count, here 1.
        assertTrue(app.sendRequest("/msgmngr", (byte) 7, null));
        assertEquals(1, app.unreadCount);
        mainMenu();
        // While there are unread messages, the rebuilt main menu carries an overlay image; at 378,
        // with none left, it is null.
        assertNotNull(field(App.shown(), Layout.class, "overlayImage", null));
        cache.markRead(new Long(1000));
        // This handler answers 503 with no body (length -1), so sendRequest returns false.
        App.server.http.createContext("/down", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        assertFalse("a refused request keeps the read ids for the next one", app.sendRequest("http://127.0.0.1:" + App.port + "/down/msgmngr", (byte) 7, null));
        // This time the request carries the queued id 1000. The server marks the message with
        // status 2, the unread count falls to 0, and no ids are left pending.
        assertTrue(app.sendRequest("/msgmngr", (byte) 7, null));
        assertEquals(2, sent.status);
        assertEquals(0, app.unreadCount);
        assertEquals(0, cache.collectPendingIds(null).size());
        mainMenu();
        assertNull(field(App.shown(), Layout.class, "overlayImage", null));
    }

    @Test
    public void recordReaders() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // readValue gives null for the lengths 0 and -1 and reads two bytes for the length 2.
        // readBytes, by contrast, turns length 0 into an empty array.
        o.writeInt(0); o.writeInt(-1); o.writeInt(2); o.write(new byte[] {7, 8});
        o.writeInt(0); o.writeInt(1); o.write(9);
        // Three zero counts make three empty arrays whose element types follow the kinds 1, 3 and
        // 4.
        o.writeInt(0); o.writeInt(0); o.writeInt(0);
        o.writeInt(1); message(o, 3, (byte) 1, "", 0);
        // A comment record: two longs (the second is the authorId, 5), then author, text and a
        // third string.
        o.writeInt(1); o.writeLong(4); o.writeLong(5); o.writeUTF("dave"); o.writeUTF("nice"); o.writeUTF("today");
        DataInputStream in = in(b);
        assertNull(BaseRecord.readValue(in));
        assertNull(BaseRecord.readValue(in));
        assertArrayEquals(new byte[] {7, 8}, BaseRecord.readValue(in));
        assertEquals(0, BaseRecord.readBytes(in).length);
        assertArrayEquals(new byte[] {9}, BaseRecord.readBytes(in));
        assertTrue(BaseRecord.readArray(in, (byte) 1, app) instanceof AlbumRef[]);
        assertTrue(BaseRecord.readArray(in, (byte) 3, app) instanceof LibraryEntry[]);
        assertTrue(BaseRecord.readArray(in, (byte) 4, app) instanceof MessageItem[]);
        MessageItem m = ((MessageItem[]) BaseRecord.readArray(in, (byte) 4, app))[0];
        assertEquals("", m.body);
        assertNull(m.attachment);
        SerializedRecord c = ((SerializedRecord[]) BaseRecord.readArray(in, (byte) 7, app))[0];
        assertEquals("5 dave nice", c.authorId + " " + c.author + " " + c.text);
        // End of stream here shows that each reader took exactly its own bytes.
        assertEquals(-1, in.read());
    }

    @Test
    public void fontCachesDropTheOldestPages() throws Exception {
        Fonts f = new Fonts();
        MessageItem[] last = new MessageItem[0];
        // keyedCache holds four pages: after five puts with mode 0, key 1 is gone. Mode 3 then
        // returns key 5's page and empties the cache.
        for (int i = 1; i <= 5; i++) f.cacheKeyed((byte) 0, new Integer(i), i == 5 ? last : new MessageItem[0]);
        assertEquals(4, f.keyedCache.size());
        assertSame(last, f.cacheKeyed((byte) 3, new Integer(5), null));
        assertEquals(0, f.keyedCache.size());
        // Page i of item 7 is stored as an array of length i. Comments keep pages 2 to 5 and
        // pictures keep 3 to 5, so the comment cache holds four pages and the picture cache three.
        // The key includes the item id, so item 8 finds nothing.
        for (int i = 1; i <= 5; i++) {
            f.cacheComments((byte) 0, 7, i, new SerializedRecord[i]);
            f.cachePics((byte) 0, 7, i, new AlbumRef[i]);
        }
        assertNull(f.cacheComments((byte) 1, 7, 1, null));
        assertEquals(2, f.cacheComments((byte) 1, 7, 2, null).length);
        assertNull(f.cacheComments((byte) 1, 8, 2, null));
        assertNull(f.cachePics((byte) 1, 7, 2, null));
        assertEquals(3, f.cachePics((byte) 1, 7, 3, null).length);
        assertEquals(5, f.cachePics((byte) 1, 7, 5, null).length);
        SerializedRecord[] again = new SerializedRecord[9];
        AlbumRef[] againPics = new AlbumRef[9];
        f.cacheComments((byte) 0, 7, 5, again);
        f.cachePics((byte) 0, 7, 5, againPics);
        assertSame("a page stored again while the cache is full replaces its own entry", again, f.cacheComments((byte) 1, 7, 5, null));
        assertEquals(4, f.cacheComments((byte) 1, 7, 4, null).length);
        assertSame(againPics, f.cachePics((byte) 1, 7, 5, null));
        assertEquals(4, f.cachePics((byte) 1, 7, 4, null).length);
        // Mode 2 clears both the comment and the picture caches.
        f.invalidate((byte) 2, 0, 0, null);
        assertNull(f.cacheComments((byte) 1, 7, 5, null));
        assertNull(f.cachePics((byte) 1, 7, 5, null));
    }
}
