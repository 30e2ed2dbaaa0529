/*
 * Holds one library record, with static helpers that search an entry array by one of three ids and
 * insert into a title-ordered array, and open(), which chooses app state and a screen from the
 * kind derived from the ids. The read and write layouts differ: read takes id, parentId, kind,
 * userId, picId, albumId and a UTF title, while write emits only userId, albumId, picId and kind.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LibraryEntry extends BaseRecord
{
    public long id, parentId;
    /**
     * An id of -1 means unset; getKind depends on this to tell album, pic and user entries apart.
     */
    public long userId = -1, picId = -1, albumId = -1;
    public String title;
    public byte kind;

    public void read (DataInputStream in) throws IOException
    {
        id = in.readLong ();
        parentId = in.readLong ();
        kind = in.readByte ();
        userId = in.readLong ();
        picId = in.readLong ();
        albumId = in.readLong ();
        title = in.readUTF ();
    }

    /**
     * type 0 matches userId, 1 albumId, 2 picId; any other type never matches.
     */
    public static boolean contains (LibraryEntry [] entries, byte type, long id)
    {
        boolean found = false;
        // The loop stops at the first match, so an empty array returns false.
        for (int i = 0; i < entries.length && !found; i++)
        {
            LibraryEntry e = entries [i];
            switch (type)
            {
                case 0:
                    found = e.userId == id;
                    break;
                case 1:
                    found = e.albumId == id;
                    break;
                case 2:
                    found = e.picId == id;
                    break;
            }
        }
        return found;
    }

    /**
     * Copies items into newItems, which needs one more slot than items, placing item before the
     * first title that compares greater; for titles b, d and item c the result is b, c, d. Every
     * title must be non-null because compareTo is called on it.
     */
    public static void insertSorted (LibraryEntry [] items,
            LibraryEntry [] newItems, LibraryEntry item)
    {
        boolean inserted = false;
        for (int j = 0; j < items.length; j++)
        {
            if (!inserted && item.title.compareTo (items [j].title) < 0)
            {
                newItems [j] = item;
                inserted = true;
                // Once inserted is true, each later element shifts one slot right to leave room
                // for the new item.
                newItems [j + (inserted ? 1 : 0)] = items [j];
            }
            else
                newItems [j + (inserted ? 1 : 0)] = items [j];
        }
        // When no title compares greater, the item goes into the last slot.
        if (!inserted)
            newItems [newItems.length - 1] = item;
    }

    public void setTitle (String title)
    {
        // Mapping null to an empty string keeps the title usable by the compareTo in insertSorted.
        if (title == null)
            title = "";
        this.title = title;
    }

    /**
     * Derived from the ids rather than the stored kind field: an album id takes precedence over a
     * pic id, else 0.
     */
    public byte getKind ()
    {
        byte kind = 0;
        if (albumId != -1)
            kind = 1;
        else if (picId != -1)
            kind = 2;
        return kind;
    }

    public void write (DataOutputStream out) throws IOException
    {
        out.writeLong (userId);
        out.writeLong (albumId);
        out.writeLong (picId);
        out.writeByte (kind);
    }

    public void open (RateMe app)
    {
        int screenId = -1;
        // Only kinds 0 (user) and 2 (pic) set app state and a screen id; each stores its id in a
        // freshly created object on the app before the screen is shown.
        switch (getKind ())
        {
            case 0:
                app.profileUser = new Button ();
                app.profileUser.id = userId;
                screenId = 33;
                break;
            case 2:
                app.currentPic = new AlbumRef ();
                app.currentPic.id = picId;
                screenId = 19;
                break;
        }
        app.showScreen ((byte) screenId, (byte) 1);
    }
}
