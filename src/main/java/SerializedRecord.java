import java.io.DataInputStream;
import java.io.IOException;

public class SerializedRecord extends BaseRecord {
    public long startTime;
    public long endTime;
    public String label;
    public String subtitle;
    public String extra;

    public SerializedRecord() {
        super();
        return;
    }

    /**
     * Fields are read in a fixed order: two longs, then three readUTF strings. The writer must use
     * the same order. Each string is length-prefixed modified UTF-8.
     */
    public void load(DataInputStream stream) throws IOException {
        this.startTime = stream.readLong();
        this.endTime = stream.readLong();
        this.label = stream.readUTF();
        this.subtitle = stream.readUTF();
        this.extra = stream.readUTF();
        return;
    }
}
