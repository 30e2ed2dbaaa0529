import java.io.DataInputStream;
import java.io.IOException;

/**
 * A picture: one list row, the picture to rate or the full details, all in the same layout.
 */
public class AlbumRef extends BaseRecord {
    public long id;
    public long ownerId;
    public String ownerName;
    public String about;
    public short category;
    // 2 marks an animated picture, whose frames are in animation.
    public byte type;
    public String averageRate;
    public int ratings;
    public byte myRating;
    public String ratedIn;
    public byte[] imageData;
    public byte[][] animation;
    public SerializedRecord[] comments;

    /**
     * Sets every field, so a placeholder or a copy keeps nothing of its earlier values.
     */
    public void read(DataInputStream in) throws IOException {
        id = in.readLong();
        ownerId = in.readLong();
        ownerName = in.readUTF();
        about = in.readUTF();
        category = in.readShort();
        type = in.readByte();
        averageRate = in.readUTF();
        ratings = in.readInt();
        myRating = in.readByte();
        ratedIn = in.readUTF();
        imageData = readBytes(in);
        // animation is cleared first, so a record reused for a picture that is not animated keeps
        // no frames from an earlier read.
        animation = null;
        if (type == 2) {
            // A frame count, then each frame as a length and its image bytes.
            animation = new byte[in.readInt()][];
            for (int i = 0; i < animation.length; i++) {
                animation[i] = readBytes(in);
            }
        }
        // The comments follow the frames in the stream, so they can only be read once the frames
        // are done. Type 7 makes readArray build SerializedRecord entries, so the cast holds.
        comments = (SerializedRecord[]) readArray(in, (byte) 7, null);
    }

    /**
     * A shallow copy: the image, frames and comments arrays are shared with the original, so
     * changing their contents changes both records.
     */
    public AlbumRef copy() {
        AlbumRef ref = new AlbumRef();
        ref.id = id;
        ref.ownerId = ownerId;
        ref.ownerName = ownerName;
        ref.about = about;
        ref.category = category;
        ref.type = type;
        ref.averageRate = averageRate;
        ref.ratings = ratings;
        ref.myRating = myRating;
        ref.ratedIn = ratedIn;
        ref.imageData = imageData;
        ref.animation = animation;
        ref.comments = comments;
        return ref;
    }
}
