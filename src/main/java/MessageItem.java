/*
 * Record read from a stream in fixed order: three longs, a status byte, three UTF strings, a body
 * decoded as UTF-8 from the bytes BaseRecord.readBytes returns, then an int flag.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MessageItem extends BaseRecord
{

    public MessageItem()
    {
        // The id stays -1 until read fills it.
        recordId = -1L;
    }

    public void read(DataInputStream in)
        throws IOException
    {
        recordId = in.readLong();
        senderId = in.readLong();
        recipientId = in.readLong();
        status = in.readByte();
        sender = in.readUTF();
        date = in.readUTF();
        category = in.readUTF();
        body = new String(BaseRecord.readBytes(in), "UTF-8");
        // Any flag other than 1 leaves attachment null.
        if(in.readInt() == 1)
        {
            attachment = new LibraryEntry();
            attachment.read(in);
        }
    }

    public long recordId;
    public long senderId;
    public long recipientId;
    public byte status;
    public String sender;
    public String date;
    public String category;
    public String body;
    public LibraryEntry attachment;
}
