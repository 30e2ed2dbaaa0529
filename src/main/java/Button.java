/*
 * Holds one user's fields. The constructor reads them from a server stream in the layout its mode
 * picks, and write puts modes 0 and 2 back in the same field order. Fields a mode skips keep their
 * declared defaults, such as -1 ids and empty strings. copyFrom overwrites every field with
 * another user's, assigning references, so both objects share the same Date and picture array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A user: the full profile (mode 0), a search-result row (mode 1) or the saved search criteria
 * (mode 2, kept in the "S<id>" record store).
 */
public class Button {
    public long id = -1;
    public String username = "";
    public String password = "";
    public String passwordHint = "";
    public String about = "";
    public byte sex = 0;
    // null means no birthday given
    public Date birthday = null;
    public String city = "";
    public int country = -1;
    public String email = "";
    public byte allowEmail = 0;
    public String phone = "";
    public byte showPhone = 0;
    public long cardPicId = -1;
    public long albumId = -1;
    public long sessionId = -1;
    // The card picture; null until it is loaded.
    public byte[] picture = null;

    public Button() {
    }

    /**
     * An unknown mode reads nothing and keeps every default; a stream that ends early fails with
     * an IOException from the reads.
     */
    public Button(DataInputStream in, int mode) throws IOException {
        switch (mode) {
            case 0:
                id = in.readLong();
                username = in.readUTF();
                password = in.readUTF();
                about = in.readUTF();
                sex = in.readByte();
                // -1 is the marker for no birthday, matching write; any other value, e.g. 0,
                // becomes a Date at that millisecond time.
                long time = in.readLong();
                birthday = time == -1 ? null : new Date(time);
                city = in.readUTF();
                country = in.readInt();
                email = in.readUTF();
                allowEmail = in.readByte();
                phone = in.readUTF();
                showPhone = in.readByte();
                cardPicId = in.readLong();
                albumId = in.readLong();
                // The album id is also the one sent with uploads and picture updates.
                sessionId = albumId;
                break;
            case 1:
                id = in.readLong();
                username = in.readUTF();
                // A length of 0 or less leaves picture null, so the row has no picture.
                picture = BaseRecord.readValue(in);
                break;
            case 2:
                username = in.readUTF();
                sex = in.readByte();
                city = in.readUTF();
                country = in.readInt();
                break;
        }
    }

    /**
     * Mode 0 writes the same layout that the mode 0 constructor reads, mode 2 the saved search.
     */
    public void write(DataOutputStream out, int mode) throws IOException {
        // Mode 0 leaves out passwordHint, sessionId and picture; mode 1 and any other mode write
        // nothing.
        switch (mode) {
            case 0:
                out.writeLong(id);
                out.writeUTF(username);
                out.writeUTF(password);
                out.writeUTF(about);
                out.writeByte(sex);
                // A null birthday goes out as -1 so the mode 0 constructor reads it back as null.
                out.writeLong(birthday == null ? -1 : birthday.getTime());
                out.writeUTF(city);
                out.writeInt(country);
                out.writeUTF(email);
                out.writeByte(allowEmail);
                out.writeUTF(phone);
                out.writeByte(showPhone);
                out.writeLong(cardPicId);
                out.writeLong(albumId);
                break;
            case 2:
                out.writeUTF(username);
                out.writeByte(sex);
                out.writeUTF(city);
                out.writeInt(country);
                break;
        }
    }

    /**
     * passwordHint, which no stream layout carries, is copied here as well.
     */
    public void copyFrom(Button b) {
        id = b.id;
        username = b.username;
        password = b.password;
        passwordHint = b.passwordHint;
        about = b.about;
        sex = b.sex;
        birthday = b.birthday;
        city = b.city;
        country = b.country;
        email = b.email;
        allowEmail = b.allowEmail;
        phone = b.phone;
        showPhone = b.showPhone;
        cardPicId = b.cardPicId;
        albumId = b.albumId;
        sessionId = b.sessionId;
        picture = b.picture;
    }
}
