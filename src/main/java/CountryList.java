/*
 * Holds a text Event that wraps its text into lines in measure and draws them in paintItem,
 * aligned left, centred or right. measure picks the default font when applyStyle has set none,
 * stores the wrapped lines and sets extraWidth and extraHeight. paintItem then draws those stored
 * lines with the stored font, so measure must run for the current text before painting.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CountryList extends Event {
    public String text;
    public String lines[];
    public int color;
    public Font font;
    public CountryList(String label,String text) {
        this(label,text,0);
    }
    public CountryList(String label,String text,Resources resources) {
        this(label,text,0,resources);
    }
    public CountryList(String label,String text, int weight) {
        this(label,text,weight,null);
    }
    public CountryList(String label,String text, int weight,Resources resources) {
        super(label,0,weight,resources);

        this.text = text;
    }

    public String getText2() {
        return text;
    }
    public void setText2(String text) {
        this.text = text;
        // Only a null text clears lines; new non-null text keeps the old wrap until measure runs
        // again.
        if(text==null) lines = null;
        invalidateParents();
    }
    public void paintItem(int x,int y,int left,int right,Graphics g) {
        if(text!=null) {
            g.setFont(font);
            g.setColor(color);
            int lineHeight = font.getHeight() + borderWidth;
            int centerX = 0;
            // Centre of the span from left to right: left 10, right 110 gives 60.
            if(centered) centerX = left+(right-left)/2;
            for(int i=0;i<lines.length;i++) {
                String line = lines[i];
                // rightAligned takes precedence over centered; with neither set, the line is drawn
                // at x.
                if(rightAligned) {
                    g.drawString(
                            TextUtils.fixBidi(line),right,y,Graphics.TOP|Graphics.RIGHT);
                } else if(centered) {
                    g.drawString(
                            TextUtils.fixBidi(line),centerX,y,Graphics.TOP|Graphics.HCENTER);
                } else {
                    g.drawString(
                            TextUtils.fixBidi(line),x,y,Graphics.TOP|Graphics.LEFT);
                }
                y+=lineHeight;
                // Only the first line starts at x; every following line starts at left.
                x = left;
            }
         }
    }

    public void measure(int width, int maxWidth) {
        if(text != null && font == null) {
            font = Font.getDefaultFont();
        }
        if(text==null) {
            extraHeight = 0;
            extraWidth = 0;
            return;
        }
        String lines[] = TextUtils.wrap(text,font, width, maxWidth);
        int hline = font.getHeight() + borderWidth;
        // Rows are spaced by font height plus borderWidth, with no gap after the last row: 3
        // lines, font height 12 and border 2 give 3*14-2 = 40.
        extraHeight = hline * lines.length - borderWidth;
        int maxw = 0;
        for(int i=0;i<lines.length;i++) {
            String line = lines[i];
            int cw = font.stringWidth(line);
            if(cw>maxw) maxw = cw;
        }
        // extraWidth is the widest wrapped line, not the available width.
        extraWidth = maxw;
        this.lines = lines;
    }
    public void applyStyle(Resources resources) {
        super.applyStyle(resources);
        this.color = resources.textColor;
        this.font = resources.textFont;
    }
    public String getTypeName() {
        // Weight 2 maps to button, 1 maps to a, and any other weight maps to p.
        if(weight == 2)
            return "button";
        else
        if(weight == 1)
            return "a";
        else
            return "p";
    }


}
