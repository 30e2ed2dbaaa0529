import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields must be read in the exact order they were written.
 */
public class MessageItem extends BaseRecord
{

    public MessageItem()
    {
        recordId = -1L;
    }

    public void readFields(DataInputStream in)
        throws IOException
    {
        recordId = in.readLong();
        createdTime = in.readLong();
        modifiedTime = in.readLong();
        type = in.readByte();
        label = in.readUTF();
        summary = in.readUTF();
        category = in.readUTF();
        // readUTF caps a string at 65535 encoded bytes, so the body is read as raw bytes.
        body = new String(BaseRecord.readBytes(in), "UTF-8");
        // Any flag other than 1 leaves payload null.
        if(in.readInt() == 1)
        {
            payload = new LibraryEntry();
            payload.readFields(in);
        }
    }

    public long recordId;
    public long createdTime;
    public long modifiedTime;
    public byte type;
    public String label;
    public String summary;
    public String category;
    public String body;
    public LibraryEntry payload;
}
