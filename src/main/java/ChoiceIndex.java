import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icon menu: with labels true, one row per entry (icon and label); otherwise a grid of icons
 * only, as the emoticon picker. selected is the highlighted entry. The direction keys move it,
 * and FIRE sends selectCommand to the midlet, as MIDP List.SELECT_COMMAND.
 */
public class ChoiceIndex extends Event {
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    public int selected;
    private Image icons[];
    String labels[];
    private boolean withLabels;
    private RateMe midlet;
    private int cellWidth, cellHeight, columns = 1;
    public ChoiceIndex(Image icons[], String labels[], boolean withLabels, RateMe midlet) {
        super(null, 0, 1, null);
        this.icons = icons;
        this.labels = labels;
        this.withLabels = withLabels;
        this.midlet = midlet;
        // Every cell takes the largest icon's size, so the grid stays aligned.
        for(int i=0;i<icons.length;i++) {
            if(icons[i].getWidth()>cellWidth) cellWidth = icons[i].getWidth();
            if(icons[i].getHeight()>cellHeight) cellHeight = icons[i].getHeight();
        }
        if(withLabels && Fonts.main.getHeight()>cellHeight) cellHeight = Fonts.main.getHeight();
        // This adds 2 pixels on each side; in label mode the icon is drawn 2 pixels in.
        cellWidth += 4;
        cellHeight += 4;
    }
    public void measure(int width, int maxWidth) {
        if(withLabels) {
            columns = 1;
            extraWidth = width;
        } else {
            // Example: width 100 and cellWidth 24 give 4 columns and an extraWidth of 96.
            columns = width / cellWidth;
            if(columns < 1) columns = 1;
            extraWidth = columns * cellWidth;
        }
        // Rows round up: 10 icons in 4 columns give 3 rows.
        extraHeight = ((icons.length + columns - 1) / columns) * cellHeight;
        setAnchor();
    }
    /**
     * The selected cell, relative to the content origin, is the rectangle the container keeps in
     * view.
     */
    private void setAnchor() {
        focusX = (selected % columns) * cellWidth;
        focusY = (selected / columns) * cellHeight;
        focusWidth = withLabels ? extraWidth : cellWidth;
        focusHeight = cellHeight;
    }
    public void paintItem(int x, int y, int left, int right, Graphics g) {
        Font font = Fonts.main;
        g.setFont(font);
        for(int i=0;i<icons.length;i++) {
            int cx = x + (i % columns) * cellWidth;
            int cy = y + (i / columns) * cellHeight;
            if(i == selected) {
                g.setColor(0x0000FF);
                g.fillRect(cx, cy, withLabels ? extraWidth : cellWidth, cellHeight);
            }
            if(withLabels) {
                g.drawImage(icons[i], cx + 2, cy + cellHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                g.setColor(i == selected ? 0xFFFFFF : 0xC0C0C0);
                // The label starts one cell width in, past the icon column.
                g.drawString(TextUtils.fixBidi(labels[i]), cx + cellWidth, cy + (cellHeight - font.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(icons[i], cx + cellWidth / 2, cy + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    /**
     * A move past the first or last entry is left to the container, which moves the focus or
     * scrolls.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        int next = selected;
        switch(gameAction) {
            case Canvas.FIRE:
                // FIRE reaches the midlet as a List selection would, with this item's screen as
                // the displayable.
                midlet.commandAction(selectCommand, getScreen());
                return true;
            case Canvas.UP:
                next -= columns;
                break;
            case Canvas.DOWN:
                next += columns;
                break;
            case Canvas.LEFT:
                // Label mode has a single column, so left and right change nothing and are passed
                // on.
                if(!withLabels) next--;
                break;
            case Canvas.RIGHT:
                if(!withLabels) next++;
                break;
        }
        // Indexes run row by row. RIGHT on the last cell of a row moves to the first cell of the
        // next row. An unchanged or out-of-range index returns false so the container can act.
        if(next == selected || next < 0 || next >= icons.length) return false;
        selected = next;
        setAnchor();
        return true;
    }
    public String getTypeName() {
        return "choiceindex";
    }
}
