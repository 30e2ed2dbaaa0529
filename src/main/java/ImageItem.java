import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picture item (MIDP ImageItem): an optional label and one image. It has weight 0, so a form
 * never gives it the focus. layout holds the Item.LAYOUT_* bits until a style replaces them;
 * altText is not shown.
 */
public class ImageItem extends Event {
    private Image image;
    public ImageItem(String label, Image image, int layout, String altText) {
        // The same item with no style passed.
        this(label, image, layout, altText, null);
    }
    public ImageItem(String label, Image image, int layout, String altText, Resources resources) {
        super(label, layout, 0, resources);
        this.image = image;
    }
    public void measure(int width, int maxWidth) {
        // Without an image the item takes no space.
        if(image == null) {
            extraWidth = 0;
            extraHeight = 0;
            return;
        }
        // The image keeps its own size; width and maxWidth are not used.
        extraWidth = image.getWidth();
        extraHeight = image.getHeight();
    }
    public void paintItem(int x, int y, int left, int right, Graphics g) {
        if(image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    public String getTypeName() {
        return "img";
    }
}
