/*
 * Base of every laid-out item. It holds geometry taken from a style (margins, border, insets,
 * alignment), an optional title label, a parent link and a command set. layout lays out the label,
 * has the subclass measure the body, decides whether the label sits beside or above it, and caches
 * contentWidth and contentHeight until layoutValid is cleared. paintFrame lays out if needed,
 * records the bounds, and paints label, background, the subclass's paintItem and the overlay in
 * that order. replaceStyle and setStyle switch a highlight style and move the item's commands onto
 * and off the screen's menu bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class Event
{

    public Event()
    {
        this(null, 0, 0, null);
    }

    public Event(Resources style)
    {
        this(null, 0, 0, style);
    }

    public Event(String text, int styleFlags, int weight, Resources style)
    {
        focusX = -9999;
        defaultStyle = Constants.labelStyle;
        this.style = style;
        this.styleFlags = styleFlags;
        this.weight = weight;
        // defaultStyle must already be set here, because a new label is built with it.
        if(text != null && text.length() != 0)
            setTitle(text);
        // A given style waits for the first layout, which applies it because styleApplied is
        // false; without one, layout calls initialize to look a style up.
        if(style == null)
            this.styleFlags = styleFlags;
        else
        {
            this.style = style;
            styleApplied = false;
        }
    }

    public void setTitle(String text)
    {
        // The label is created once and linked through parent, which getScreen and
        // invalidateParents walk; later calls only replace its text.
        if(label == null)
        {
            label = new CountryList(null, text, defaultStyle);
            label.parent = this;
        }
        label.setText2(text);
        // Only an item that was already laid out asks its parent and screen to refresh; layout is
        // marked stale either way.
        if(layoutValid)
            invalidate();
        layoutValid = false;
    }

    public String getTitle()
    {
        if(label == null)
            return null;
        else
            return label.getText2();
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    /**
     * The title style keeps the constructor's flags. LAYOUT_CENTER centres, LAYOUT_RIGHT alone
     * right-aligns, and LAYOUT_EXPAND fills the width.
     */
    public void applyStyle(Resources style)
    {
        layoutValid = false;
        styleApplied = true;
        this.style = style;
        if(style != Constants.titleStyle)
            styleFlags = style.layout;
        if((styleFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER)
        {
            centered = true;
            rightAligned = false;
        } else
        {
            centered = false;
            if((styleFlags & Item.LAYOUT_RIGHT) == Item.LAYOUT_RIGHT)
                rightAligned = true;
            else
                rightAligned = false;
        }
        if((styleFlags & Item.LAYOUT_EXPAND) == Item.LAYOUT_EXPAND)
            fillWidth = true;
        else
            fillWidth = false;
        background = style.background;
        overlay = style.overlay;
        // An overlay's border width takes precedence over the background's; with neither, the
        // frame has no border.
        if(overlay != null)
            borderWidth = overlay.borderWidth;
        else
        if(background != null)
            borderWidth = background.borderWidth;
        else
            borderWidth = 0;
        marginLeft = style.marginLeft;
        marginRight = style.marginRight;
        marginTop = style.marginTop;
        marginBottom = style.marginBottom;
        verticalSpacing = style.verticalSpacing;
        horizontalSpacing = style.horizontalSpacing;
        insetLeft = style.insetLeft;
        insetRight = style.insetRight;
        insetTop = style.insetTop;
        insetBottom = style.insetBottom;
        // An optional nested style stored at object key 3 becomes the label style; otherwise
        // labels use the shared label style.
        Resources resources = (Resources)style.getObject(3);
        if(resources != null)
            defaultStyle = resources;
        else
            defaultStyle = Constants.labelStyle;
        // Restyles an existing title at once so it follows the new style.
        if(label != null)
            label.applyStyle(defaultStyle);
    }

    public int getContentWidth(int width, int height)
    {
        // The second argument reaches layout as maxWidth, not as a height; while layoutValid is
        // true both arguments are ignored.
        if(!layoutValid)
            layout(width, height);
        return contentWidth;
    }

    public int getContentHeight(int width, int height)
    {
        if(!layoutValid)
            layout(width, height);
        return contentHeight;
    }

    public void addCommand(Command command)
    {
        if(commands == null)
            commands = new CommandSet();
        // Duplicates are ignored, so a command is held at most once per item.
        if(commands.contains(command))
            return;
        commands.add(command);
        // A weight of 0 is raised to 1 when the item gains a command.
        if(weight == 0)
            weight = 1;
        if(layoutValid)
            invalidate();
    }

    public void invalidate()
    {
        // Only a ContainerItem parent is marked stale here; invalidateParents walks the whole
        // chain. The repaint is asked for only while the item's screen is the current one.
        if(parent instanceof ContainerItem)
        {
            ContainerItem parent = (ContainerItem)this.parent;
            parent.layoutValid = false;
        }
        Layout screen = getScreen();
        if(screen != null && screen == Constants.currentScreen)
            screen.repaint();
    }

    public void invalidateParents()
    {
        for(Event parent = this.parent; parent != null; parent = parent.parent)
            parent.layoutValid = false;

        if(layoutValid)
        {
            layoutValid = false;
            invalidate();
        }
    }

    public Layout getScreen()
    {
        if(screen != null)
            return screen;
        if(parent != null)
        {
            Event root;
            // Walks to the topmost ancestor and reads only that root's screen field, so the result
            // is null if the root has none.
            for(root = parent; root.parent != null; root = root.parent);
            return root.screen;
        }
        else
        {
            return null;
        }
    }

    public void removeCommand(Command command)
    {
        if(commands == null)
            return;
        // Removing the default command also stops FIRE from dispatching it in handleKey.
        if(command == this.command)
            this.command = null;
        if(commands.remove(command))
            invalidate();
    }

    public int getHeight()
    {
        return height;
    }

    public void setCommand(Command command)
    {
        this.command = command;
        // The default command also joins the command set, so it reaches the menu bar when the item
        // becomes active.
        if(command != null)
            addCommand(command);
    }

    public void requestFocus()
    {
        Layout screen = getScreen();
        // Only a BaseActionScreen can queue the item; any other screen, or none, raises
        // IllegalStateException.
        if(!(screen instanceof BaseActionScreen) || screen == null)
        {
            throw new IllegalStateException();
        } else
        {
            ((BaseActionScreen)screen).queueItem(this);
            return;
        }
    }

    public void paintFrame(int x, int y, int left, int right, Graphics g)
    {
        int available = right - left;
        // Lays out against the width from x to right, capped by the full left-to-right span.
        if(!layoutValid)
            layout(right - x, available);
        boundsLeft = left;
        boundsTop = y;
        boundsRight = right;
        boundsBottom = y + contentHeight;
        // An inline label takes the space left of the body and pushes x and left past it;
        // otherwise it sits on top and pushes y down by its height.
        if(label != null)
            if(fitsInline)
            {
                label.paintFrame(x, y, left, right - contentWidth, g);
                x += label.contentWidth;
                left += label.contentWidth;
            } else
            {
                label.paintFrame(x, y, left, right, g);
                y += label.contentHeight;
            }
        int innerLeft = left + (insetLeft + borderWidth + marginLeft);
        int innerRight = right - (insetRight + borderWidth + marginRight);
        // Alignment uses the slack in the full span: with 176 available and contentWidth 100,
        // centring adds 38 and right alignment adds 76.
        if(centered && available > contentWidth)
            x += (available - contentWidth) / 2;
        else
        if(rightAligned && available > contentWidth)
            x += available - contentWidth;
        int frameX = x + insetLeft;
        int frameY = y + insetTop;
        if(background != null)
        {
            int backgroundX = frameX;
            boolean show = true;
            boolean belowLabel = false;
            // A layout background with no label starts at x 0 instead of at the frame. Beside an
            // inline label that has its own layout background, it is drawn lower by the label's
            // height when the label is shorter than this body, and not drawn at all otherwise.
            if(background instanceof ItemLayout)
            {
                if(label != null)
                {
                    // An inline label that has a layout background of its own shares it with this item.
                    if(label.background != null && label.background instanceof ItemLayout && fitsInline)
                    {
                        if(label.extraHeight < extraHeight)
                            belowLabel = true;
                        else
                            show = false;
                    }
                } else
                {
                    backgroundX = 0;
                }
            }
            if(show)
            {
                int labelOffset = 0;
                if(belowLabel)
                    labelOffset = label.getHeight();
                background.paint(backgroundX, frameY + labelOffset, innerWidth, innerHeight, g);
            }
        }
        // The body origin sits past inset, border and margin, and is stored in contentX and
        // contentY.
        int itemX = frameX + borderWidth + marginLeft;
        int itemY = frameY + borderWidth + marginTop;
        contentX = itemX;
        contentY = itemY;
        paintItem(itemX, itemY, innerLeft, innerRight, g);
        if(overlay != null)
            overlay.paint(frameX, frameY, innerWidth, innerHeight, g);
    }

    /**
     * Applies a pending style or runs initialize, lays out the label, then has the subclass
     * measure the body in the width left inside the horizontal frame.
     */
    public final void layout(int availableWidth, int maxWidth)
    {
        if(style != null && !styleApplied)
            applyStyle(style);
        else
        if(style == null)
            initialize();
        int labelWidth = 0;
        int labelHeight = 0;
        if(label != null)
        {
            if(!label.layoutValid)
                label.layout(availableWidth, maxWidth);
            labelWidth = label.contentWidth;
            labelHeight = label.contentHeight;
        }
        int horizontalFrame = insetLeft + borderWidth + marginLeft + marginRight + borderWidth + insetRight;
        measure(availableWidth - horizontalFrame, maxWidth - horizontalFrame);
        contentWidth = horizontalFrame + extraWidth;
        int bodyHeight = extraHeight;
        int verticalFrame = insetTop + borderWidth + marginTop + marginBottom + borderWidth + insetBottom;
        // With maxWidth 176, a frame of 10 and extraWidth 80, a 60-wide label fits beside for 150;
        // a 100-wide label would need 190, so it goes above and adds its height to the body.
        if(contentWidth + labelWidth <= maxWidth)
        {
            contentWidth += labelWidth;
            fitsInline = true;
            // A label with LAYOUT_NEWLINE_AFTER goes above even when it fits beside.
            if(label != null && (label.styleFlags & Item.LAYOUT_NEWLINE_AFTER) != 0)
            {
                fitsInline = false;
                contentWidth -= labelWidth;
                bodyHeight += labelHeight;
            }
            // An inline label taller than the framed body raises the body, so contentHeight equals
            // the label height.
            if(bodyHeight + verticalFrame < labelHeight)
                bodyHeight = labelHeight - verticalFrame;
        } else
        {
            fitsInline = false;
            bodyHeight += labelHeight;
        }
        if(fillWidth)
            contentWidth = maxWidth;
        else
        if(contentWidth > maxWidth)
            contentWidth = maxWidth;
        contentHeight = bodyHeight + verticalFrame;
        // innerWidth and innerHeight are the area given to background and overlay: the content
        // minus insets and the label's share.
        if(fitsInline)
        {
            innerWidth = contentWidth - insetLeft - insetRight - labelWidth;
            innerHeight = bodyHeight + verticalFrame - insetTop - insetBottom;
        } else
        {
            innerWidth = contentWidth - insetLeft - insetRight;
            innerHeight = bodyHeight + verticalFrame - insetTop - insetBottom - labelHeight;
        }
        layoutValid = true;
    }

    public void initialize()
    {
        // The screen comes from the ancestors when there is a parent, otherwise from whichever
        // screen is current.
        if(screen == null)
            if(parent != null)
                screen = getScreen();
            else
                screen = Constants.currentScreen;
        if(style == null)
        {
            name = getTypeName();
            // applyStyle stores the looked-up style, so later layouts skip both this call and
            // style application.
            applyStyle(Constants.getStyle(this));
        } else
        {
            name = style.name;
        }
        styleApplied = true;
    }

    public abstract void measure(int width, int maxWidth);

    public abstract void paintItem(int x, int y, int left, int right, Graphics g);

    public abstract String getTypeName();

    /**
     * Any other key returns false so the caller can handle it.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        // FIRE sends the default command to the listener.
        if(gameAction == Canvas.FIRE && command != null && listener != null)
        {
            listener.onItemCommand(command, this);
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isInteractive()
    {
        // Layout.needsRepaint ORs this for its content, focused item and title, so returning true
        // asks for a repaint on each check.
        return false;
    }

    /**
     * Applies a highlight style and returns the previous one for a later setStyle. An item with
     * commands becomes the screen's active item, which puts them on the menu bar. If the item was
     * painted with nonzero height, its bounds and contentHeight grow by 5.
     */
    public Resources replaceStyle(Resources style)
    {
        Resources currentStyle = this.style;
        applyStyle(style);
        highlighted = true;
        if(commands != null)
        {
            Layout screen = getScreen();
            if(screen != null)
                screen.setActiveItem(this);
        }
        if(boundsTop != boundsBottom)
        {
            boundsBottom += 5;
            contentHeight += 5;
        }
        return currentStyle;
    }

    public void setStyle(Resources style)
    {
        // Null clears background, overlay and style but keeps the geometry and label style of the
        // last applied style.
        if(style != null)
            applyStyle(style);
        else
        {
            background = null;
            overlay = null;
            this.style = null;
        }
        highlighted = false;
        // Undoes replaceStyle: the item's commands leave the menu bar.
        if(commands != null)
        {
            Layout screen = getScreen();
            if(screen != null)
                screen.clearActiveItem(this);
        }
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public int styleFlags;
    public ItemCommandListener listener;
    public Command command;
    public int width;
    public int height;
    public int maxWidth;
    public int maxHeight;
    /**
     * False until layout runs and after changes to text, style or commands; while true, the
     * content size getters return cached values.
     */
    public boolean layoutValid;
    public ItemIcon background;
    public ItemOverlay overlay;
    public Resources style;
    public int contentWidth;
    public int contentHeight;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int verticalSpacing;
    public int horizontalSpacing;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    /**
     * Body size reported by the subclass's measure, before frame and label are added.
     */
    public int extraWidth;
    public int extraHeight;
    public int borderWidth;
    public int innerWidth;
    public int innerHeight;
    public int weight;
    public Layout screen;
    public String name;
    public boolean styleApplied;
    public Event parent;
    public CommandSet commands;
    public boolean centered;
    public boolean fillWidth;
    public boolean rightAligned;
    /**
     * Rectangle from the last paintFrame; replaceStyle checks it to tell whether the item has been
     * painted.
     */
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public int contentX;
    public int contentY;
    public int focusX;
    public int focusY;
    public int focusHeight;
    public int focusWidth;
    public int offsetX;
    public int offsetY;
    public int index;
    public boolean highlighted;
    public Resources defaultStyle;
    public CountryList label;
    /**
     * True when the label sits beside the body instead of above it; set by layout and read by
     * paintFrame.
     */
    private boolean fitsInline;

}
