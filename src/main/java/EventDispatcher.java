/*
 * Keeps one global settings record and one record per album in RMS record stores, and offers
 * static input validators and an image framing helper. load and save share one byte layout per
 * store, chosen by whether albumId is null. save replaces the whole store, so the written record
 * is record 1, which load reads. validateDate returns an error message or a success string
 * starting with %, and validate returns null or an error message. frameOf decorates an image with
 * tiled strips that are cached in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class EventDispatcher {
    /**
     * Reads record 1 of the store for albumId, or of SETTINGS when albumId is null. Any failure,
     * including a missing store, since the store is opened with create set to false, is printed
     * and leaves the fields as they were. The one exception is an album load, which replaces slots
     * with an empty array. The final check then fills slots with defaults.
     */
    public void load(Long albumId) {
        String recordStoreName = "SETTINGS";
        if(albumId!=null) recordStoreName = "S"+albumId.toString();
        RecordStore rs = null;
        DataInputStream dataInputStream = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            if(albumId==null) {
                mode = dataInputStream.readByte();
                // Global layout: mode byte; for mode 0 title and text, for mode 1 text, for mode 2
                // nothing; then connectionVerified. Must match save.
                if(mode==2) {
                    title = "";
                    text = "";
                }
                if(mode==1) {
                    title = "";
                    text = dataInputStream.readUTF();
                }
                if(mode==0) {
                    title = dataInputStream.readUTF();
                    text = dataInputStream.readUTF();
                }
                connectionVerified = dataInputStream.readBoolean();
            } else {
                // Album layout: enabled, then only if enabled a Button, a byte, a boolean and an
                // int; then sexFilter, ageFilter, score, categoryFilter, countryFilter and active.
                enabled = dataInputStream.readBoolean();
               if(enabled) {
                   slots[0] = new Button(dataInputStream, 2);
                   slots[1] = new Byte(dataInputStream.readByte());
                   slots[2] = new Boolean(dataInputStream.readBoolean());
                   slots[3] = new Integer(dataInputStream.readInt());
               }
               sexFilter = dataInputStream.readByte();
               ageFilter = dataInputStream.readByte();
               score = dataInputStream.readShort();
               categoryFilter = dataInputStream.readShort();
               countryFilter = dataInputStream.readInt();
               active = dataInputStream.readBoolean();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(albumId!=null) {
                slots = new Object[4];
            }
        }finally {
            try {
                if(dataInputStream != null)
                    dataInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(rs!=null)
                    rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This also runs after a global load, where slots are untouched, so slots[0] gets a
        // default Button whenever it is still null. The defaults are an empty Button, byte 0,
        // false and -2.
        if(!enabled || slots[0] == null) {
            slots[0] = new Button();
            slots[1] = new Byte((byte)0);
            slots[2] = new Boolean(false);
            slots[3] = new Integer(-2);
        }
    }

    public void save(Long albumId) {
        // dirty is cleared before writing, so a failed write also leaves it false.
        dirty = false;
        String recordStoreName = "SETTINGS";
        if(albumId!=null) recordStoreName = "S"+albumId.toString();
        RecordStore rs = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if(albumId==null) {
                dataOutputStream.writeByte(mode);
                // Case 0 falls through into case 1, so mode 0 writes title then text, mode 1
                // writes only text and mode 2 writes neither, matching what load reads.
                switch(mode) {
                    case 0: dataOutputStream.writeUTF(this.title);
                    case 1: dataOutputStream.writeUTF(this.text); break;
                }
                dataOutputStream.writeBoolean(this.connectionVerified);
            } else {
                dataOutputStream.writeBoolean(this.enabled);
                if(this.enabled) {
                    ((Button)slots[0]).write(dataOutputStream, 2);
                    dataOutputStream.writeByte(((Byte)slots[1]).byteValue());
                    dataOutputStream.writeBoolean(((Boolean)slots[2]).booleanValue());
                    dataOutputStream.writeInt(((Integer)slots[3]).intValue());
                }
                dataOutputStream.writeByte(this.sexFilter);
                dataOutputStream.writeByte(this.ageFilter);
                dataOutputStream.writeShort(this.score);
                dataOutputStream.writeShort(this.categoryFilter);
                dataOutputStream.writeInt(this.countryFilter);
                dataOutputStream.writeBoolean(this.active);
            }
            // An existing store is deleted and recreated so the new record gets the first record
            // ID, 1, which is the record load reads; adding to a kept store would append a record
            // after the old one.
            String recordStores[] = RecordStore.listRecordStores();
            if(recordStores!=null) {
                boolean found = false;
                for(int i=0;i<recordStores.length && found == false;i++) {
                    found = recordStores[i].equals(recordStoreName);
                }
                if(found) {
                    RecordStore.deleteRecordStore(recordStoreName);
                }
            }
            rs = RecordStore.openRecordStore(recordStoreName, true);
            byte bytes[] = byteArrayOutputStream.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dataOutputStream!=null)
                    dataOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(byteArrayOutputStream!=null)
                    byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(rs!=null)
                    rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * link is always stored, but only mode 0 uses it, as the title. Mode 1 clears the title, mode
     * 2 clears both title and text, and any other mode leaves both unchanged. save does not write
     * link.
     */
    public void setLogin(byte mode,String text,String link) {
        this.mode = mode;
        this.link = link;
        if(this.mode==2) {
            this.title = "";
            this.text = "";
        }
        if(this.mode==1) {
            this.title = "";
            this.text = text;
        }
        if(this.mode==0) {
            this.text = text;
            this.title = link;
        }

    }

    /**
     * Checks the day, month and year strings. Returns an error message, or on success % followed
     * by the date's epoch milliseconds, so a leading % marks a valid date. Empty fields are
     * reported in day, month, year order with the field name in front, for example Month can't be
     * empty.
     */
    public static String validateDate(String day,String month,String year) {
        String err = null;
        String cap = null;
        if(day.length()==0) {
            err = "can't be empty.";
            cap = "Day";
        } else if(month.length()==0) {
            err = "can't be empty.";
            cap = "Month";
        } else if(year.length() == 0) {
            err = "can't be empty.";
            cap = "Year";
        }
        if(err == null) {
            try {
                int d = Integer.parseInt(day);
                int m = Integer.parseInt(month);
                int y = Integer.parseInt(year);
                if (m <= 0 || m > 12)
                    err = "Illegal month "+m+".";
                else {
                    Calendar cal = Calendar.getInstance();
                    // A two-digit year goes into the 2000s when it does not exceed the current
                    // year's offset from 2000, and into the 1900s otherwise: with an offset of 20,
                    // 15 becomes 2015 and 45 becomes 1945.
                    if (y < 100) {
                        if (y <= cal.get(Calendar.YEAR)-2000)
                            y = 2000 + y;
                        else
                            y = 1900 + y;
                    }
                    cal.set(Calendar.YEAR,y);
                    cal.set(Calendar.MONTH,m-1);
                    cal.set(Calendar.DAY_OF_MONTH,d);
                    // Calendar rolls invalid values over, so reading the fields back detects them:
                    // day 31 of month 4 becomes the first day of month 5 and fails the month
                    // check.
                    if(!(cal.get(Calendar.YEAR) == y &&cal.get(Calendar.MONTH) == m-1 &&cal.get(Calendar.DAY_OF_MONTH) == d)) {
                        err = "Illegal date.";
                    } else {
                        try {
                            err = "%"+cal.getTime().getTime();
                            // A date later than the current time replaces the success value with
                            // an error.
                            if(cal.getTime().getTime()>System.currentTimeMillis()) {
                                err = "Date should be on the past.";
                            }
                        }catch(IllegalArgumentException ex) {
                            err = "Illegal date.";
                        }
                    }
                }
            }catch(Exception ex) {
                err = "Illegal date.";
            }
        } else {
            err = cap + " " + err;
        }
        return err;
    }
    /**
     * Returns null when field passes, or an error message otherwise. The field is uppercased
     * first, so the letter check also accepts lower case. flags 2 checks an address form; 1 allows
     * A to Z, digits and underscore; 3 also allows characters 0x05d0 to 0x05ea. Any other flags
     * value checks length only. A null field is reported as empty.
     */
    public static String validate(String field,int charLength,byte flags) {
        String err = null;
        if(field!=null) {
            // charLength 0 is treated as 1, -1 disables the length check
            field = field.toUpperCase();
            if(charLength == 0) charLength = 1;
            if(field.length()<charLength && charLength!=-1) {
                if(charLength == 1)
                    err = "can't be empty.";
                else
                    err = "Too short! Minimum "+charLength+" characters.";
            } else {
                switch(flags) {
                    case 2:
                        if(field.length()>0) {
                            if(field.indexOf("@")<=0) {
                                err = "Invalid address!";
                            } else if(field.substring(field.indexOf("@")).indexOf(".")<0) {
                                err = "Invalid address!";
                            }
                        }
                        break;
                    case 1:
                    case 3:
                        // The loop stops at the first rejected character because err is then
                        // non-null.
                        for(int i=0;i<field.length() && err == null;i++) {
                            char c = field.charAt(i);
                            switch(c) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                case 'G':
                                case 'H':
                                case 'I':
                                case 'J':
                                case 'K':
                                case 'L':
                                case 'M':
                                case 'N':
                                case 'O':
                                case 'P':
                                case 'Q':
                                case 'R':
                                case 'S':
                                case 'T':
                                case 'U':
                                case 'V':
                                case 'W':
                                case 'X':
                                case 'Y':
                                case 'Z':
                                case '_': break;
                                default:
                                    err = "Only latin characters and numbers are allowed!";
                                    if(flags == 3) {
                                        // For flags 3, a character in the range clears the error
                                        // set just above and scanning continues; any other
                                        // character gets the wider message.
                                        if(c >= (char)0x05d0 && c <= (char)0x05ea) err = null;
                                        else
                                        err = "Only latin characters, hebrew and numbers are allowed!";
                                    }
                            }
                        }
                        break;
                }
            }
        } else {
            err = "can't be empty.";
        }
        return err;
    }

    public byte mode = 0;
    public String text = "";
    public String title = "";
    public String link = "";
    public boolean connectionVerified = false;
    public boolean enabled = true;
    /**
     * load fills the four slots with a Button, a Byte, a Boolean and an Integer; save casts to
     * exactly these types when enabled is true.
     */
    public Object slots[] = new Object[4];
    public byte sexFilter = 0;
    public byte ageFilter = 0;
    /**
     * score, categoryFilter and countryFilter start at -1, -1 and -2, and keep these values when
     * no album store can be opened.
     */
    public short score = -1;
    public short categoryFilter = -1;
    public int countryFilter = -2;
    public boolean active = true;
    public boolean dirty = false;
    public byte maxLines = 10;
    public byte minLines = 7;
    public RateMe midlet;
    public EventDispatcher(RateMe midlet) {
        this.midlet = midlet;
    }


    public static Image upImage;
    public static Image downImage;
    /**
     * Draws image onto a fresh mutable image, then tiles the up or down strip along the top edge
     * and, anchored at the bottom, along the bottom edge. Each strip loads once into its static
     * field and is reused afterwards; a load failure propagates as an exception. Tiles step by the
     * strip width: a 100 wide image with a 30 wide strip gets tiles at 0, 30, 60 and 90, and the
     * last one is clipped.
     */
    public static Image frameOf(Image image,boolean up) throws Exception{
        Image ret = Image.createImage(image.getWidth(),image.getHeight());
        Graphics g = ret.getGraphics();
        g.drawImage(image,0,0,Graphics.LEFT|Graphics.TOP);
        Image strip;
        if(up) {
            if(upImage==null) upImage = Image.createImage("/vidb.png");
            strip = upImage;
        } else {
            if(downImage==null) downImage = Image.createImage("/vids.png");
            strip = downImage;
        }
        for(int i=0;i<ret.getWidth();i+=strip.getWidth()) {
            g.drawImage(strip,i,0,Graphics.LEFT|Graphics.TOP);
            g.drawImage(strip,i,ret.getHeight(),Graphics.LEFT|Graphics.BOTTOM);
        }
        return ret;
    }

}
