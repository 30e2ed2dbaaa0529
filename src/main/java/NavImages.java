import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * One local .jpg file: its list thumbnail, and its state once queued for upload.
 */
public class NavImages {
    // Shown for a file whose thumbnail can't be made.
    public static Image defaultThumbnail;
    // Longest side of a thumbnail, in pixels.
    public static int size;
    public String path;
    public long lastModified;
    // Upload state: 0 waiting, 1 uploading, 2 done, 3 error with the message in error.
    public byte status = 0;
    public String error = null;

    public NavImages(String path, long lastModified) {
        this.path = path;
        this.lastModified = lastModified;
    }

    /**
     * The picture scaled down to fit size x size, or null when the file can't be read or decoded.
     */
    public Image loadThumbnail() {
        Image image = null;
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            in = fc.openInputStream();
            image = Image.createImage(in);
            int w = image.getWidth();
            int h = image.getHeight();
            if (w > size || h > size) {
                // A thumbnail keeps the picture's aspect ratio. For example, 640x480 with size 100
                // gives 100x75. Math.max(1, ...) keeps a very thin picture at least one pixel
                // across.
                int tw = w >= h ? size : Math.max(1, w * size / h);
                int th = w >= h ? Math.max(1, h * size / w) : size;
                // Rows are taken one at a time, so only one source row is held besides the
                // thumbnail.
                int[] row = new int[w];
                int[] rgb = new int[tw * th];
                for (int y = 0; y < th; y++) {
                    // Nearest-neighbour sampling: thumbnail row y takes source row y*h/th, so with
                    // h 480 and th 75, row 10 reads row 64.
                    image.getRGB(row, 0, w, 0, y * h / th, w, 1);
                    for (int x = 0; x < tw; x++) {
                        rgb[y * tw + x] = row[x * w / tw];
                    }
                }
                image = Image.createRGBImage(rgb, tw, th, false);
            }
        } catch (Throwable e) {
            // Throwable also catches OutOfMemoryError from a large picture, so any failure ends as
            // null.
            image = null;
        } finally {
            try {
                // The stream is closed before the connection it came from.
                if (in != null) in.close();
                if (fc != null) fc.close();
            } catch (Exception e) {
            }
        }
        return image;
    }

    // Newer files sort first.
    public int compare(Object other) {
        long time = ((NavImages) other).lastModified;
        // Positive when the other file is newer, which puts newer files first.
        return time > lastModified ? 1 : (time < lastModified ? -1 : 0);
    }
}
