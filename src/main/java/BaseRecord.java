import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base of the records read from the server, with the shared stream readers.
 */
public abstract class BaseRecord {

    public abstract void read(DataInputStream in) throws IOException;

    /**
     * Reads an int count and then that many records. Type 1 gives AlbumRef[], 3 LibraryEntry[],
     * 4 MessageItem[] and 7 SerializedRecord[].
     */
    public static Object[] readArray(DataInputStream in, byte type, RateMe midlet) throws IOException {
        // A count of 0 gives an empty array. A negative count makes the allocation throw
        // NegativeArraySizeException.
        int n = in.readInt();
        BaseRecord[] records;
        switch (type) {
            case 1: records = new AlbumRef[n]; break;
            case 3: records = new LibraryEntry[n]; break;
            case 4: records = new MessageItem[n]; break;
            // Any other type, 7 included, gives SerializedRecord.
            default: records = new SerializedRecord[n]; break;
        }
        for (int i = 0; i < n; i++) {
            switch (type) {
                case 1: records[i] = new AlbumRef(); break;
                case 3: records[i] = new LibraryEntry(); break;
                case 4: records[i] = new MessageItem(); break;
                default: records[i] = new SerializedRecord(); break;
            }
            // Each record reads its own fields from the shared stream, so records must be read
            // strictly in turn.
            records[i].read(in);
        }
        return records;
    }

    // An int length and then that many bytes; never null.
    public static byte[] readBytes(DataInputStream in) throws IOException {
        // A length of 0 gives an empty array. A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    // Like readBytes, but a length of 0 or less means no value and gives null.
    public static byte[] readValue(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n <= 0) {
            return null;
        }
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * The text of a reply: the original with "> " before each line, after two empty lines, cut to
     * the 500 characters of the message box.
     */
    public static String quote(String text) {
        // Example: "hi\nyo" becomes "\n\n> hi\n> yo". The cut at 500 can end in the middle of a
        // line.
        StringBuffer quoted = new StringBuffer("\n\n> ");
        for (int i = 0; i < text.length(); i++) {
            quoted.append(text.charAt(i));
            if (text.charAt(i) == '\n') {
                quoted.append("> ");
            }
        }
        if (quoted.length() > 500) {
            quoted.setLength(500);
        }
        return quoted.toString();
    }
}
