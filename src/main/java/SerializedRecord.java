/*
 * Fills the public fields from a stream in a fixed order: two longs, then three modified-UTF
 * strings. The writer must use the same order, and a short stream throws EOFException.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SerializedRecord extends BaseRecord {
    public long startTime;
    public long authorId;
    public String author;
    public String text;
    public String extra;

    public SerializedRecord() {
        super();
    }

    public void read(DataInputStream stream) throws IOException {
        this.startTime = stream.readLong();
        this.authorId = stream.readLong();
        this.author = stream.readUTF();
        this.text = stream.readUTF();
        this.extra = stream.readUTF();
    }
}
