/*
 * Paints a selector box with arrows and changes its selection on LEFT and RIGHT keys. init sizes
 * the box from the widest label, or a fixed 50, plus the arrows. paint draws either the selected
 * label or a bar whose length follows the level. handleInput updates selected, calls notifyChanged
 * and repaints the box. Any input sets the changed flag, and clearChanged resets it with a
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Selector that shows one of its labels between two arrows, or a 0–10 level bar when labels is
 * null.
 * arrowImage is static and must be set before any instance is built.
 */
public class OptionChoice extends BaseScreen  {
    private String labels[];
    public int selected;
    private int itemWidth;
    private int itemHeight;
    public static Image arrowImage;
    private int w,h;
    private boolean changed = false;
    private RateMe midlet;
    public OptionChoice(String text,String labels[],int w, int h, RateMe midlet) {
        super(text,Constants.STYLE_NORMAL);
        init(text,labels,w,h,midlet);
    }
    public void init(String text,String labels[],int w, int h, RateMe midlet) {
        this.labels = labels;
        // itemWidth is reset here but itemHeight is not, so a later init keeps at least the
        // earlier height. With null or empty labels, only the arrow height can raise it.
        itemWidth = 0;
        if(labels != null) {
            for(int i=0;i<labels.length;i++) {
                int labelWidth = 0;
                int hh = 0;
                labelWidth = Fonts.main.stringWidth(labels[i]);
                itemHeight = Fonts.main.getHeight();
                if(labelWidth>itemWidth) itemWidth = labelWidth;
            }
        } else
        itemWidth = 50;
        if(arrowImage.getHeight()>itemHeight) itemHeight = arrowImage.getHeight();
        // Adds room for both arrows plus 4 pixels: widest label 40 and arrow width 8 give 40+16+4
        // = 60.
        itemWidth+=arrowImage.getWidth()*2+4;
        this.w = w;
        this.h = h;
        this.midlet = midlet;
    }
    public void paint(Graphics g,int itemWidth,int itemHeight) {
        g.setColor(0xffba00);
         g.fillRoundRect(0,0,itemWidth,itemHeight-1,3,3);

        g.drawImage(arrowImage,0,itemHeight/2,Graphics.VCENTER|Graphics.LEFT);
        // The right arrow is the same image mirrored and anchored to the right edge.
        g.drawRegion(arrowImage,0,0,arrowImage.getWidth(),arrowImage.getHeight(),
            Sprite.TRANS_MIRROR,itemWidth-1,itemHeight/2,Graphics.RIGHT|Graphics.VCENTER);
        if(labels != null) {
            // Clamps a selection past the last label, for example after init with fewer labels.
            if(selected>=labels.length) selected = labels.length - 1;
            g.setFont(Fonts.main);
            g.setColor(0x000000);
            g.drawString(RateMe.fixText(labels[selected]),itemWidth/2,0,Graphics.TOP|Graphics.HCENTER);
        } else {
            // without labels the selection is drawn as a bar
            g.setColor(0x000000);
            // The bar is selected*5+1 pixels wide: level 0 gives 1 pixel and level 10 gives 51.
            g.fillRect(arrowImage.getWidth()+1,itemHeight/2-arrowImage.getHeight()/2+2,selected*5+1,7);
        }
    }
    public int getItemHeight(int width) {
        return itemHeight;
    }
    public int getItemWidth(int height) {
        return itemWidth;
    }
    public boolean handleInput(int code,int itemWidth,int itemHeight,int xy[]) {
        // Any key marks the item changed, including keys that are then ignored.
        if(!changed) {
            changed = true;
        }
        boolean ret = true;
        if(labels!=null) {
            switch(code) {
                case Canvas.LEFT:
                    selected--;
                    // With labels, LEFT and RIGHT wrap around at both ends.
                    if(selected<0) selected = labels.length-1;
                    ret = false;
                    notifyChanged();
                    break;
                case Canvas.RIGHT:
                    selected++;
                    if(selected>=labels.length) selected = 0;
                    ret = false;
                    notifyChanged();
                    break;
            }
        } else {
            // without labels the value is a level from 0 to 10
            switch(code) {
                case Canvas.LEFT:
                    // At the limits the level stays put, but notifyChanged and the repaint still
                    // run.
                    if(selected>0) selected--;
                    ret = false;
                    notifyChanged();
                    break;
                case Canvas.RIGHT:
                    if(selected<10) selected++;
                    ret = false;
                    notifyChanged();

                    break;
            }
        }
        // Returns true only for LEFT and RIGHT, and only those repaint.
        if(ret==false) repaintArea(0,0,this.itemWidth,this.itemHeight);
        return ret == false;
    }
    /**
     * Repaints only when the flag was set, so repeated calls do nothing.
     */
    public void clearChanged() {
        if(changed) {
            changed = false;
            repaintArea(0,0,itemWidth,itemHeight);
        }
    }
}
