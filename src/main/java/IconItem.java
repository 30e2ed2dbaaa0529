/*
 * Draws an optional image to the left of, to the right of, above, below or centered over its text.
 * measure reserves room for the image according to the alignment before letting the base class
 * measure the text, and paintItem draws the image and then narrows or shifts the area passed to
 * the base paint. Alignment comes from style slot 7 or setAlignment, and changing the image or
 * alignment marks the layout stale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends CountryList {
    public Image image;
    private int alignment = Graphics.LEFT; // top center bottom left right
    private int imageWidth;
    private int imageHeight;
    private int imageYOffset;

    public IconItem(String text, Image image, Resources style) {
	super(null, text, 1, style);
	if (image != null) {
	    setImage(image);
	}
    }

    public String getTypeName() { return "icon"; }

    public void measure(int width, int maxWidth) {
	if (image == null) {	
	    super.measure(width, maxWidth);
	    return;
	}
	imageWidth = image.getWidth();
	imageHeight = image.getHeight();
	
	// image always has a border
	if (alignment == Graphics.LEFT || alignment == Graphics.RIGHT) {
	    // The image width includes a horizontalSpacing gap, and the text is measured only in the width
	    // that remains.
	    imageWidth += horizontalSpacing;
	    // Example: a 32-pixel image with spacing 4 reserves 36, and the text is measured in width
	    // - 36.
	    width -= imageWidth;
	    super.measure(width, maxWidth - imageWidth);
	    if (imageHeight > extraHeight) {
		// A taller image centers the text against it: image 40 and text 20 give offset 10 and
		// height 40.
		imageYOffset = (imageHeight - extraHeight) / 2;
		extraHeight = imageHeight;
	    } else {
		imageYOffset = 0;
	    }
	    if (fillWidth && alignment == Graphics.RIGHT) {
		// must cheat, to move the image all the way right
		extraWidth = width;
	    }
	    extraWidth += imageWidth;
	} else {
	    // Top, bottom and center alignments stack the image height plus one borderWidth gap onto
	    // the text height, and take the larger width.
	    imageHeight += borderWidth;
	    super.measure(width, maxWidth);
	    extraHeight += imageHeight;
	    if (imageWidth > extraWidth) {
		extraWidth = imageWidth;
	    }
	}
    }

    public void paintItem(int x, int y, int left, int right, Graphics g) {
	if (image != null) {
	    if (alignment == Graphics.LEFT) {
		g.drawImage(image, x, y,
			    Graphics.TOP|Graphics.LEFT);
		// Left alignment moves the text start past the reserved width, gap included.
		x += imageWidth;
		left += imageWidth;
		y += imageYOffset;
	    } else if (alignment == Graphics.RIGHT) {
		// Right alignment anchors the image at the right end of the measured width and narrows the
		// text area by the reserved width.
		g.drawImage(image, x + extraWidth, y,
			    Graphics.TOP|Graphics.RIGHT);
		right -= imageWidth;
		y += imageYOffset;
	    } else if (alignment== Graphics.TOP) {
		int cx = left + (right-left)/2;
		g.drawImage(image, cx, y, Graphics.TOP|Graphics.HCENTER);
		y += imageHeight;
	    } else if (alignment== Graphics.BOTTOM) {
		int cx = left + (right-left)/2;
		int cy = y+extraHeight;
		g.drawImage(image, cx, cy, Graphics.BOTTOM|Graphics.HCENTER);
	    } else { // center
		int cx = left + (right-left)/2;
		int cy = y+extraHeight/2;
		g.drawImage(image, cx, cy, Graphics.VCENTER|Graphics.HCENTER);
	    }
	}
	super.paintItem(x, y, left, right, g);
    }

    public void applyStyle(Resources style) {
	super.applyStyle(style);

	Integer align = style.getInteger(7);
	if (align != null) {
	    switch (align.intValue()) {
	    case 0: alignment = Graphics.LEFT; break;
	    case 1: alignment = Graphics.RIGHT; break;
	    case 2: alignment = Graphics.TOP; break;
	    case 3: alignment = Graphics.BOTTOM; break;
	    // This combined value matches none of the first four paint branches, so it falls through
	    // to the centered drawing.
	    case 4: alignment = Graphics.VCENTER|Graphics.HCENTER; break;
	    }
	}
    }

    public void setImage(Image image) {
	layoutValid = false;
	this.image = image;
    }

    public void setAlignment(int alignment) {
	this.alignment = alignment;
	layoutValid = false;
    }
}
