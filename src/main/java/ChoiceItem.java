/*
 * Text-and-icon item that, for EXCLUSIVE and MULTIPLE choice types, puts a radio or check glyph
 * before its text to show whether it is selected. The constructor decides whether a glyph is used
 * at all. measure fetches the glyphs from images shared by every instance, reserves room for them
 * and picks the current one. paintItem draws that glyph at the left or right edge and shifts the
 * text past it. setSelected and toggle only switch between the two glyphs measure fetched, so
 * nothing is drawn until measure has run once.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends IconItem
{

    public ChoiceItem(String text, Image image, int choiceType, Resources style)
    {
        super(text, image, style);
        imageDisabled = false;
        isSelectable = false;
        this.choiceType = choiceType;
        // Replaces the false set just above: only EXCLUSIVE and MULTIPLE items get a glyph, so
        // IMPLICIT and POPUP items measure and paint as plain icon items.
        isSelectable = choiceType == Choice.EXCLUSIVE || choiceType == Choice.MULTIPLE;
        // MULTIPLE uses the square check glyphs; EXCLUSIVE uses the round radio glyphs.
        isCheckbox = choiceType == Choice.MULTIPLE;
    }

    /**
     * Event.initialize stores this as the item's name when no style was given; any type other than
     * the three tested, POPUP included, gives "popup".
     */
    public String getTypeName()
    {
        if(choiceType == Choice.EXCLUSIVE)
            return "radiobox";
        if(choiceType == Choice.MULTIPLE)
            return "checkbox";
        if(choiceType == Choice.IMPLICIT)
            return "listitem";
        else
            return "popup";
    }

    public void measure(int width, int maxWidth)
    {
        if(!isSelectable)
        {
            super.measure(width, maxWidth);
            return;
        }
        if(checkedImage == null)
            checkedImage = createCheckedImage();
        if(!imageDisabled && uncheckedImage == null)
            uncheckedImage = createUncheckedImage();
        // The glyph column takes the wider and taller of the two states, so toggling never changes
        // the measured size.
        int imageWidth = checkedImage.getWidth();
        if(!imageDisabled && uncheckedImage.getWidth() > imageWidth)
            imageWidth = uncheckedImage.getWidth();
        // Reserves the wider glyph plus spacing. Glyph 12 and spacing 4 give imageGap 16, so width
        // 160 leaves 144 for the text.
        imageWidth += horizontalSpacing;
        imageGap = imageWidth;
        int imageHeight = checkedImage.getHeight();
        if(!imageDisabled && uncheckedImage.getHeight() > imageHeight)
            imageHeight = uncheckedImage.getHeight();
        // The text gets what is left after the glyph column, and extraWidth then gains the column
        // back.
        super.measure(width - imageWidth, maxWidth - imageWidth);
        extraWidth += imageWidth;
        // A glyph taller than the text makes textOffset the difference. Text 10 and glyph 12
        // give 2.
        if(extraHeight < imageHeight)
        {
            textOffset = imageHeight - extraHeight;
            extraHeight = imageHeight;
        } else
        {
            textOffset = 0;
        }
        // Picks the glyph for the current state; before the first measure both glyph fields are
        // null, so paintItem draws no glyph.
        if(selected)
            currentImage = checkedImage;
        else
            currentImage = uncheckedImage;
    }

    /**
     * The glyphs are static, shared by every item, and drawn once in the glyphColor of the item
     * that first builds them.
     */
    private Image createCheckedImage()
    {
        if(isCheckbox)
        {
            if(checkImage == null)
            {
                // Checked box: two nested outlines crossed by both diagonals in a 12-pixel square.
                checkImage = Image.createImage(12, 12);
                Graphics g = checkImage.getGraphics();
                g.setColor(glyphColor);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
                g.drawLine(0, 0, 11, 11);
                g.drawLine(11, 0, 0, 11);
            }
            return checkImage;
        }
        if(radioImage == null)
        {
            // Checked radio: an 11-pixel square filled with glyphColor, a white disc and a 5-pixel
            // centre dot.
            radioImage = Image.createImage(11, 11);
            Graphics g = radioImage.getGraphics();
            g.setColor(glyphColor);
            g.fillRect(0, 0, 12, 12);
            g.setColor(0xffffff);
            g.fillArc(1, 1, 9, 9, 0, 360);
            g.setColor(glyphColor);
            g.fillArc(3, 3, 5, 5, 0, 360);
        }
        return radioImage;
    }

    /**
     * Same drawings without the cross or the dot, at the same sizes as the checked glyphs.
     */
    private Image createUncheckedImage()
    {
        if(isCheckbox)
        {
            if(checkEmptyImage == null)
            {
                checkEmptyImage = Image.createImage(12, 12);
                Graphics g = checkEmptyImage.getGraphics();
                g.setColor(glyphColor);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
            }
            return checkEmptyImage;
        }
        if(radioEmptyImage == null)
        {
            radioEmptyImage = Image.createImage(11, 11);
            Graphics g = radioEmptyImage.getGraphics();
            g.setColor(glyphColor);
            g.fillRect(0, 0, 12, 12);
            g.setColor(0xffffff);
            g.fillArc(1, 1, 9, 9, 0, 360);
        }
        return radioEmptyImage;
    }

    /**
     * The glyph is centred on the body height; the text then starts imageGap further in from the
     * glyph's side and textOffset lower.
     */
    public void paintItem(int x, int y, int left, int right, Graphics g)
    {
        if(isSelectable)
        {
            if(rightAligned)
            {
                if(currentImage != null)
                    g.drawImage(currentImage, right, y + extraHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                x -= imageGap;
                right -= imageGap;
            } else
            {
                if(currentImage != null)
                    g.drawImage(currentImage, x, y + extraHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                x += imageGap;
                left += imageGap;
            }
            y += textOffset;
        }
        super.paintItem(x, y, left, right, g);
    }

    public void applyStyle(Resources style)
    {
        super.applyStyle(style);
        if(isSelectable);
    }

    /**
     * Only swaps the glyph reference; it neither invalidates layout nor requests a repaint.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        if(selected)
            currentImage = checkedImage;
        else
            currentImage = uncheckedImage;
    }

    public void toggle()
    {
        setSelected(!selected);
    }

    /**
     * Shared by every ChoiceItem; each is built at most once.
     */
    private static Image radioImage = null;
    private static Image radioEmptyImage = null;
    private static Image checkImage = null;
    private static Image checkEmptyImage = null;
    private boolean isCheckbox;
    private Image checkedImage;
    private Image uncheckedImage;
    /**
     * Writing this field directly leaves currentImage unchanged until the next measure or
     * setSelected.
     */
    public boolean selected;
    private Image currentImage;
    /**
     * Glyph column width including horizontalSpacing, set by measure and used by paintItem to
     * shift the text.
     */
    private int imageGap;
    private int textOffset;
    private boolean isSelectable;
    private int choiceType;
    private int glyphColor;
    private boolean imageDisabled;

}
