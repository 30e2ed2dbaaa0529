import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Style record of a screen or item: MIDP Item layout bits, background and overlay painters,
 * spacing, text colour and font, and keyed values: 1 the style of a focused child, 3 the label
 * style, 4 the column count, 5 the column widths, 7 the image position, 36 the scroll-arrow colour.
 */
public class Resources
{

    /**
     * Every side gets the same margin; lines, and an image and its text, are 3 pixels apart.
     */
    public Resources(String name, int layout, int margin, int textColor, Font textFont, ItemIcon background, ItemOverlay overlay)
    {
        this.name = name;
        this.layout = layout;
        marginLeft = marginRight = marginTop = marginBottom = margin;
        // Spacing is always 3, whatever the margin. Insets and padding start at 0.
        verticalSpacing = horizontalSpacing = 3;
        this.textColor = textColor;
        this.textFont = textFont;
        this.background = background;
        this.overlay = overlay;
    }

    public void put(int key, Object value)
    {
        // Keys are boxed, so equal ints share one entry and a later put replaces the earlier
        // value.
        values.put(new Integer(key), value);
    }

    public Object getObject(int key)
    {
        return values.get(new Integer(key));
    }

    public Integer getInteger(int key)
    {
        // null when the key is absent. A value of another type stored under the key throws
        // ClassCastException.
        return (Integer)getObject(key);
    }

    public String getString(int key)
    {
        return (String)getObject(key);
    }

    public String name;
    public int layout;
    public ItemIcon background;
    public ItemOverlay overlay;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    public int verticalSpacing;
    public int horizontalSpacing;
    public int textColor;
    public Font textFont;
    public int paddingLeft;
    public ItemIcon leftImage;
    public ItemOverlay leftIcon;
    private final Hashtable values = new Hashtable();

}
