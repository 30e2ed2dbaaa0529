/*
 * Holds shared fonts and small bounded caches of loaded data, and renders banner title images.
 * cacheKeyed maps an Integer key to MessageItem arrays. cacheComments and cachePics keep short
 * lists of CacheEntry objects matched by timestamp and chunk size, and they trim their oldest
 * entries before each store. Each cache method takes an op byte that selects store, lookup or
 * clear.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fonts {
    public static final Font main = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                            Font.SIZE_MEDIUM);
    public static final Font captionFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    public Hashtable keyedCache = new Hashtable();
    public Vector commentCache = new Vector();
    public Vector picCache = new Vector();
    public volatile AlbumRef lastPic = null;
    public AlbumRef[] picList = null;
    public static final String emoticonNames[] = {
        ":-)",
        ":-D",
        ";-D",
        ":-(",
        "<|:-)",
        ":-&",
        ">:)",
        "<*_*>",
        "|-)",
        "[-)",
        "=-o",
        ";-o",
        ";-(",
        ":-(*)",
        ":-#",
        "<3",
        ":-...",
        "@}->--",
        ":-*",
        "(-.-)",
        "(:-",
        "*^O",
        "^.^",
        "<$_$>",
        "( )",
        "\\_/",
        "(X0||)",
        "O>w",
        "[o]",
        "<:<)}",
        "@-)",
        "(~~)",
        ">|->",
        "=^.^=",
        "8)",
        "8|8"};
    public Fonts() {

    }
    // op 0 stores, 1 reads, 3 reads and clears, 2 clears
    public MessageItem[] cacheKeyed(byte op,Integer key,MessageItem messageItems[]) {
        MessageItem ret[] = null;
        switch(op) {
            case 0:
                // Trims to at most three keys before the put, so the table holds at most four.
                // Hashtable key order is unspecified, so the removed key is arbitrary rather than
                // the oldest.
                while(keyedCache.size()>3) {
                    keyedCache.remove(keyedCache.keys().nextElement());
                }
                keyedCache.put(key,messageItems);
                break;
            case 1:
            case 3:
                // Returns null when the key is absent; op 3 still clears the whole table after
                // reading.
                ret = (MessageItem[])keyedCache.get(key);
                break;
        }
        if(op==3 || op == 2) {
            keyedCache.clear();
        }
        return ret;
    }
    public synchronized SerializedRecord[] cacheComments(byte op,long timestamp,int chunkSize,SerializedRecord records[]) {
        SerializedRecord ret[] = null;
        if(op==2) {
            commentCache.removeAllElements();
        } else {
            int i = CacheEntry.indexOf(commentCache,timestamp,chunkSize);
            switch(op) {
                case 0:
                    // Drops entries from the front, the oldest added, until three remain, so the
                    // list holds at most four entries after the store.
                    while(commentCache.size()>3) {
                        commentCache.removeElementAt(0);
                    }
                    // The index is looked up again because removing from the front shifts
                    // positions and may drop the matching entry.
                    i = CacheEntry.indexOf(commentCache,timestamp,chunkSize);
                    CacheEntry entry = new CacheEntry(timestamp,chunkSize,records);
                    // An entry with the same timestamp and chunk size is replaced in place rather
                    // than duplicated.
                    if(i>=0) {
                        commentCache.setElementAt(entry,i);
                    } else {
                        commentCache.addElement(entry);
                    }
                    break;
                case 1:
                    if(i>=0) {
                        ret = (SerializedRecord[])((CacheEntry)commentCache.elementAt(i)).data;
                    }
                    break;
            }
        }
        return ret;
    }
    public synchronized AlbumRef[] cachePics(byte op,long timestamp,int chunkSize,AlbumRef blocks[]) {
        AlbumRef ret[] = null;
        if(op==2) {
            picCache.removeAllElements();
        } else {
            int i = CacheEntry.indexOf(picCache,timestamp,chunkSize);
            switch(op) {
                case 0://save
                    // Pictures keep fewer entries: trimming to two leaves at most three after the
                    // store.
                    while(picCache.size()>2) {
                        picCache.removeElementAt(0);
                    }
                    i = CacheEntry.indexOf(picCache,timestamp,chunkSize);
                    CacheEntry entry = new CacheEntry(timestamp,chunkSize,blocks);
                    if(i>=0) {
                        picCache.setElementAt(entry,i);
                    } else {
                        picCache.addElement(entry);
                    }
                    break;
                case 1://restore
                    if(i>=0) {
                        ret =  (AlbumRef[])((CacheEntry)picCache.elementAt(i)).data;
                    }
                    break;
            }
        }
        return ret;
    }
    // Applies op to both caches; op 2 empties them.
    public void invalidate(byte op,long timestamp,int chunkSize,Object data) {
        // Both caches receive null as their array argument.
        cacheComments(op,timestamp,chunkSize,null);
        cachePics(op,timestamp,chunkSize,null);
    }


    public static Image titleImage(String text) throws IOException {
        return renderLabelIcon(text,(byte)-1);
    }
    /**
     * Draws text in white over a new image filled with RateMe.bannerImages[2], starting 17 pixels
     * in and 4 pixels down. An icon other than -1 loads /sm plus the icon number plus .png. The
     * icon is drawn at x 17, anchored one pixel above the banner bottom, and shifts the text right
     * by its width plus 1: icon width 12 puts the text at x 30. A missing icon resource throws
     * IOException.
     */
    public static Image renderLabelIcon(String text,byte icon) throws IOException {
        Image ret = Image.createImage(RateMe.bannerImages[2].getWidth(),RateMe.bannerImages[2].getHeight());
        Graphics g = ret.getGraphics();
        g.drawImage(RateMe.bannerImages[2], 0, 0, Graphics.LEFT | Graphics.TOP);
        final byte border = 7 + 10;
        int xstart = border;
        Image iconimg = null;
        int iconwidth = 0;
        if(icon!=-1) {
            iconimg = Image.createImage("/sm" + icon + ".png");
            iconwidth = iconimg.getWidth()+1;
        }
        g.setFont(main);
        g.setColor(255,255,255);
        g.drawString(RateMe.fixText(text),xstart+iconwidth,4,Graphics.LEFT|Graphics.TOP);
        if(iconimg != null)
            g.drawImage(iconimg,xstart,
                        RateMe.bannerImages[2].getHeight() - 1,Graphics.BOTTOM|Graphics.LEFT);
        return ret;
    }
    public static final Image loadSmileIcon(int icon) throws IOException {
        // Loads the image on every call, without caching.
        return Image.createImage("/em"+icon+".png");
    }

}
