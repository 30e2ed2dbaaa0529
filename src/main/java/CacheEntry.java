import java.util.Vector;

/**
 * One cached page of records, found by its key (picture or album id) and page number.
 */
public class CacheEntry {
    public long key;
    public int page;
    public Object[] data;

    public CacheEntry(long key, int page, Object[] data) {
        this.key = key;
        this.page = page;
        this.data = data;
    }

    // Index of the entry with this key and page, or -1 when there is none.
    public static int indexOf(Vector entries, long key, int page) {
        // A linear scan that returns the first match.
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry entry = (CacheEntry) entries.elementAt(i);
            if (entry.key == key && entry.page == page) {
                return i;
            }
        }
        return -1;
    }
}
