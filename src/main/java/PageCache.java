import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The message cache thread of a session: keeps the loaded message pages and the ids of messages
 * read on the phone until a request takes them to the server, and once a minute asks the server
 * for the unread count (type 7).
 */
public class PageCache extends Thread {
    public volatile boolean stopped = false;
    private RateMe midlet;
    private Vector pendingIds = new Vector();
    // The server time of the last page or sync reply.
    private long lastTime = 0;

    public PageCache(RateMe midlet) {
        this.midlet = midlet;
    }

    public void run() {
        while (!stopped) {
            // Waits in 100 ms steps so that a stop ends the thread at once.
            for (int i = 0; i < 600 && !stopped; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (!stopped) {
                midlet.sendRequest("/msgmngr", (byte) 7, null);
            }
        }
    }

    // Pages by number: op 0 stores, 1 reads, 2 clears, as in Fonts.cacheKeyed.
    public MessageItem[] fetch(MessageItem[] items, byte op, Integer page) {
        return midlet.caches.cacheKeyed(op, page, items);
    }

    /**
     * Type 4 reads a message page: server time, page, page count, unread count and the messages.
     * Type -1 reads a sync reply: server time and unread count.
     */
    public void load(DataInputStream in, byte type, Object unused) throws IOException {
        // Both reply types begin with the server time, so it is read before the type is checked.
        lastTime = in.readLong();
        if (type == 4) {
            int page = in.readInt();
            midlet.pageCount = in.readInt();
            midlet.unreadCount = in.readInt();
            midlet.messages = (MessageItem[]) BaseRecord.readArray(in, type, midlet);
            // The page number is set only after the messages are read. The page is then cached
            // under that number.
            midlet.messagePage = page;
            fetch(midlet.messages, (byte) 0, new Integer(page));
        } else {
            int count = in.readInt();
            // New messages make the cached pages out of date.
            if (count > midlet.unreadCount) {
                fetch(null, (byte) 2, null);
            }
            midlet.unreadCount = count;
        }
    }

    public long getLastTime() {
        return lastTime;
    }

    public synchronized void markRead(Long id) {
        pendingIds.addElement(id);
    }

    public synchronized void restorePendingIds(Vector ids) {
        // Ids handed back go after any marked since the collect, so the order of ids may change.
        for (int i = 0; i < ids.size(); i++) {
            pendingIds.addElement(ids.elementAt(i));
        }
    }

    // Takes every pending id; the request that sends them hands them back if it fails.
    public synchronized Vector collectPendingIds(Object unused) {
        // Swapped under the lock. An id marked after this goes into the new Vector and waits for
        // the next request.
        Vector ids = pendingIds;
        pendingIds = new Vector();
        return ids;
    }
}
