/*
 * Screen base built on one 176-by-208 canvas. The first showNotify runs layoutScreen, which
 * resolves the style, measures the menu bar, places the scroll arrows, sizes the content container
 * and starts the shared poller if none exists. While shown, the screen is Constants.currentScreen.
 * needsRepaint repaints when something animates or when requestRepaint deferred a repaint. Keys go
 * to the menu bar before handleGameKey. Commands live in the menu bar; setActiveItem adds an
 * item's own commands, and CommandForwarder hands those to the item's listener before the
 * screen's.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Abstract full-screen canvas. It paints the title block, then content clipped between that block
 * and contentBottom, then the menu bar at contentBottom and the scroll arrows. Subclasses supply getScreenName and may
 * override getItems, handleGameKey and paintContent.
 */
public abstract class Layout extends Canvas
{

    // Offers a command to the active item's listener first, then to the screen's own listener.
    private class CommandForwarder implements CommandListener
    {

        CommandForwarder()
        {
            owner = Layout.this;
        }

        public void commandAction(Command c, Displayable d)
        {
            // A command goes to the item only if the active item has a listener and the command is
            // in its set; everything else reaches the delegate.
            if(Layout.getActiveItem(owner) != null && Layout.getActiveItem(owner).listener != null)
            {
                Event item = Layout.getActiveItem(owner);
                if(item.commands.contains(c))
                {
                    item.listener.onItemCommand(c, item);
                    return;
                }
            }
            if(delegate != null)
                delegate.commandAction(c, d);
        }

        /**
         * Set through setCommandListener; while null, unclaimed commands are dropped.
         */
        public CommandListener delegate;
        private final Layout owner;
    }

    public Layout(String title, Resources style, boolean scrollable)
    {
        titleHeight = 0;
        subtitleHeight = 0;
        centerContent = false;
        ready = false;
        showArrows = false;
        showUpArrow = false;
        showDownArrow = false;
        showTitle = true;
        overlayImage = null;
        // The Canvas version is called directly, because this class's override hides the title and
        // moves contentBottom instead.
        super.setFullScreenMode(true);
        // Height starts at 208 and changes only in sizeChanged; the width is final at 176.
        SCREEN_HEIGHT = 208;
        // menuBarHeight is still 0 here, so contentBottom starts at the full height. layoutScreen subtracts
        // the measured menu bar later.
        contentBottom = this.SCREEN_HEIGHT - menuBarHeight;
        normalHeight = contentBottom;
        SCREEN_WIDTH = 176;
        // Only scrollable screens get a content container; the default paintContent and
        // handleGameKey work through it.
        if(scrollable)
        {
            content = new ContainerItem(true);
            content.screen = this;
        }
        this.style = style;
        commandListener = new CommandForwarder();
        menuBar = new MenuBar(this, Constants.menuBarStyle);
        // setTitle also sizes the content container to the space below the title.
        setTitle(title);
    }

    private void layoutScreen()
    {
        // Only the first screen to be laid out creates the poller, and it is started only after
        // layout completes.
        boolean startPoller = false;
        if(Constants.poller == null)
        {
            Constants.poller = new Poller();
            startPoller = true;
        }
        // A given style is applied as is; without one, getScreenName fills screenName and a style
        // is looked up for this screen.
        if(style != null)
            setStyle(style);
        if(style == null)
        {
            screenName = getScreenName();
            setStyle(Constants.getStyle(this));
        } else
        {
            screenName = style.name;
        }
        menuBarHeight = menuBar.getContentHeight(SCREEN_WIDTH, SCREEN_WIDTH);
        // Arrows fit the menu bar's body plus its vertical margins and are centred: with size 20
        // they start at x 78 and, with a bottom inset of 2, at y 187.
        arrowSize = menuBar.extraHeight + menuBar.marginTop + menuBar.marginBottom;
        arrowX = (SCREEN_WIDTH / 2) - (arrowSize / 2);
        arrowY = (SCREEN_HEIGHT - menuBar.insetBottom) + 1 - arrowSize;
        // Keeps contentBottom's offset from normalHeight. With offset 0 and a menu bar of 30, both become
        // 178.
        int offset = normalHeight - contentBottom;
        normalHeight = SCREEN_HEIGHT - menuBarHeight;
        contentBottom = normalHeight - offset;
        if(content != null)
        {
            content.screen = this;
            // The container height is the space between the title block and contentBottom.
            content.setBounds(0, contentBottom - (titleHeight + subtitleHeight + extraTitleHeight));
        }
        if(startPoller)
            Constants.poller.start();
        // Set last, so needsRepaint does nothing until layout is complete.
        ready = true;
    }

    public void showNotify()
    {
        try
        {
            // Layout runs only once; an exception anywhere here is swallowed, skipping the steps
            // after it.
            if(!ready)
                layoutScreen();
            Constants.currentScreen = this;
            Event items[] = getItems();
            for(int i = 0; i < items.length; i++)
            {
                Event item = items[i];
                // Each item is pointed at this screen before onShow, so its getScreen resolves
                // here.
                item.screen = this;
                item.onShow();
            }

            if(content != null)
                content.onShow();
            // Reasserts full-screen mode on the canvas itself, bypassing this class's override.
            super.setFullScreenMode(true);
        }
        catch(Exception exception) { }
    }

    public void hideNotify()
    {
        // If another screen has already become current, currentScreen is left alone.
        if(Constants.currentScreen == this)
            Constants.currentScreen = null;
        Event items[] = getItems();
        for(int i = 0; i < items.length; i++)
            items[i].onHide();

        if(content != null)
            content.onHide();
    }

    public void setStyle(Resources style)
    {
        this.style = style;
        background = style.background;
        overlay = style.overlay;
        if(content != null)
            content.readStyleAndReset(style, true);
        // Content is centred only when both bits of LAYOUT_VCENTER are set.
        centerContent = (style.layout & Item.LAYOUT_VCENTER) == Item.LAYOUT_VCENTER;
        // An optional integer at key 36 sets the arrow colour; without it the previous colour
        // stays, 0 at first.
        Integer color = style.getInteger(36);
        if(color != null)
            arrowColor = color.intValue();
    }

    public boolean needsRepaint()
    {
        if(!ready)
            return false;
        try
        {
            boolean animated = false;
            if(background != null)
                animated = background.animate();
            // Non-short-circuit ORs make every check run on each call, so the background animates
            // and every part is polled even when an earlier one already asked for a repaint.
            boolean changed = animated | menuBar.isInteractive();
            if(content != null)
                changed |= content.isInteractive();
            if(focusedItem != null)
                changed |= focusedItem.isInteractive();
            if(title != null)
                changed |= title.isInteractive();
            // A pending request from requestRepaint is consumed here; any exception counts as no
            // change.
            if(changed || repaintPending)
            {
                repaintPending = false;
                repaint();
                return true;
            } else
            {
                return false;
            }
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public final void paint(Graphics g)
    {
        painting = true;
        if(background != null)
        {
            background.paint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, g);
        } else
        {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        int contentTop = 0;
        // contentTop grows by each header drawn, so the content area starts below whichever of
        // title, subtitle and extra title are shown.
        if(title != null && showTitle)
        {
            title.paintFrame(0, 0, 0, SCREEN_WIDTH, g);
            contentTop = titleHeight;
        }
        if(subtitle != null)
        {
            subtitle.paintFrame(0, contentTop, 0, SCREEN_WIDTH, g);
            contentTop += subtitleHeight;
        }
        if(hasExtraTitle)
        {
            extraTitle.paintFrame(0, contentTop, 0, SCREEN_WIDTH, g);
            contentTop += extraTitleHeight;
        }
        // Content draws from origin 0 inside the area between the title block and contentBottom.
        g.setClip(0, contentTop, SCREEN_WIDTH, contentBottom - contentTop);
        g.translate(0, contentTop);
        paintContent(g);
        g.translate(0, -contentTop);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The overlay covers only the area above contentBottom, not the menu bar.
        if(overlay != null)
            overlay.paint(0, 0, SCREEN_WIDTH, contentBottom, g);
        menuBar.paintFrame(0, contentBottom, 0, SCREEN_WIDTH, g);
        // When the menu bar owns the arrows, its flags replace those set by paintContent.
        if(menuBar.ownsArrows)
        {
            showArrows = menuBar.showArrows;
            showUpArrow = menuBar.showUpArrow;
            showDownArrow = menuBar.showDownArrow;
        }
        if(showArrows)
        {
            g.setColor(arrowColor);
            int x = arrowX;
            int y = arrowY;
            int size = arrowSize;
            // Both triangles share one square with a 2-pixel gap between them. With size 20, the
            // up base is at y+9 and the down base at y+11.
            int half = size / 2;
            if(showUpArrow)
                g.fillTriangle(x, (y + half) - 1, x + size, (y + half) - 1, x + half, y);
            if(showDownArrow)
                g.fillTriangle(x, y + half + 1, x + size, y + half + 1, x + half, y + size);
        }
        // Drawn last, at a fixed y of 9, with the static overlayX and overlayAnchor shared by
        // every screen.
        if(overlayImage != null)
            g.drawImage(overlayImage, overlayX, 9, overlayAnchor);
        // Recorded for the 100 ms throttle in requestRepaint.
        lastPaintTime = System.currentTimeMillis();
        painting = false;
    }

    public void setOverlayImage(Image image)
    {
        overlayImage = image;
        repaint();
    }

    /**
     * Arrow flags are recomputed on each paint. With contentBottom 178 and a 20-pixel title the
     * view is 158: 300 pixels of content shows arrows, the up one only once scrollOffset is
     * nonzero, while 100 pixels with centring starts at top 29.
     */
    public void paintContent(Graphics g)
    {
        int contentHeight = content.getContentHeight(SCREEN_WIDTH, SCREEN_WIDTH);
        int viewHeight = contentBottom;
        viewHeight -= titleHeight + extraTitleHeight;
        int top = 0;
        showArrows = false;
        if(contentHeight > viewHeight)
        {
            showArrows = true;
            showUpArrow = content.scrollOffset != 0;
            showDownArrow = content.scrollOffset + contentHeight > viewHeight;
        } else
        if(centerContent)
            top = (viewHeight - contentHeight) / 2;
        content.paintFrame(0, top, 0, SCREEN_WIDTH, g);
    }

    public String getTitle()
    {
        if(title == null)
            return null;
        else
            return title.getText2();
    }

    public void setTitle(String text)
    {
        if(text != null)
        {
            // Each call builds a new title label in the title style and measures it at full width.
            title = new CountryList(null, text, Constants.titleStyle);
            titleHeight = title.getContentHeight(SCREEN_WIDTH, SCREEN_WIDTH);
        } else
        {
            title = null;
            titleHeight = 0;
        }
        if(content != null)
            content.setBounds(0, contentBottom - (titleHeight + subtitleHeight + extraTitleHeight));
        // Repaints only once the screen is laid out and shown.
        if(ready && isShown())
            repaint();
    }

    public void keyPressed(int keyCode)
    {
        int gameAction = -1;
        // The menu bar sees the key first; while it is open, keys it declines are dropped.
        if(menuBar.handleKey(keyCode, 0))
        {
            System.out.println("menubar handled key pressed.");
            repaint();
            return;
        }
        if(menuBar.open)
            return;
        if(gameAction == -1)
            gameAction = getGameAction(keyCode);
        // Handled keys repaint through the throttle instead of at once.
        if(handleGameKey(keyCode, gameAction))
            requestRepaint();
    }

    public void keyRepeated(int keyCode)
    {
        // Repeats act as fresh presses.
        keyPressed(keyCode);
    }

    public abstract String getScreenName();

    /**
     * Items returned here get the screen pointer and onShow and onHide calls.
     */
    public Event[] getItems()
    {
        return new Event[0];
    }

    public boolean handleGameKey(int keyCode, int gameAction)
    {
        return content.handleKey(keyCode, gameAction);
    }

    public void setCommandListener(CommandListener listener)
    {
        // Stored as the forwarder's delegate; commands claimed by the active item never reach it.
        commandListener.delegate = listener;
    }

    public void addCommand(Command c)
    {
        menuBar.addCommand(c);
        if(isShown())
            repaint();
    }

    public void removeCommand(Command c)
    {
        menuBar.removeCommand(c);
        if(isShown())
            repaint();
    }

    /**
     * Each of the item's commands is copied into an array and added to the menu bar;
     * clearActiveItem removes the same set.
     */
    public void setActiveItem(Event item)
    {
        activeItem = item;
        if(item.commands != null)
        {
            Command commands[];
            for(commands = new Command[item.commands.size()]; true;)
            {
                commands = (Command[])item.commands.toArray(commands);
                break;
            }

            for(int i = 0; i < commands.length; i++)
            {
                Command command = commands[i];
                menuBar.addCommand(command);
            }

        }
        if(isShown())
            repaint();
    }

    public void clearActiveItem(Event item)
    {
        if(item.commands != null)
        {
            Command commands[];
            for(commands = new Command[item.commands.size()]; true;)
            {
                commands = (Command[])item.commands.toArray(commands);
                break;
            }

            for(int i = 0; i < commands.length; i++)
            {
                Command command = commands[i];
                menuBar.removeCommand(command);
            }

        }
        // The active item is cleared even when the item passed in is a different one.
        activeItem = null;
        if(isShown())
            repaint();
    }

    public void dispatchCommand(Command c)
    {
        // Exceptions thrown by listeners are swallowed.
        if(commandListener != null)
            try
            {
                commandListener.commandAction(c, this);
            }
            catch(Exception exception) { }
    }

    // Repaints at most every 100 ms; otherwise the repaint is left for needsRepaint().
    public void requestRepaint()
    {
        // A paint 40 ms ago, or one in progress, sets repaintPending instead.
        if(painting || System.currentTimeMillis() - lastPaintTime < 100L)
        {
            repaintPending = true;
            return;
        } else
        {
            repaint();
            return;
        }
    }

    public void setFullScreenMode(boolean fullScreen)
    {
        // The canvas stays full-screen either way: true hides the title and lets content run to
        // the screen bottom, false restores the title and normalHeight.
        showTitle = !fullScreen;
        if(fullScreen)
            contentBottom = SCREEN_HEIGHT;
        else
            contentBottom = normalHeight;
        repaint();
    }

    public void sizeChanged(int width, int height)
    {
        // Only the height is adopted, since SCREEN_WIDTH is final; the arrows move to one pixel
        // above the bottom edge.
        SCREEN_HEIGHT = height;
        contentBottom = height - menuBarHeight;
        normalHeight = contentBottom;
        arrowY = (height - arrowSize) + -1;
        if(content != null)
            content.setBounds(0, contentBottom - (titleHeight + extraTitleHeight + subtitleHeight));
    }

    public static Event getActiveItem(Layout layout)
    {
        // Static accessor that CommandForwarder uses to read the private active item.
        return layout.activeItem;
    }

    public CountryList title;
    private Event subtitle;
    public int subtitleHeight;
    public int titleHeight;
    public ItemIcon background;
    public ItemOverlay overlay;
    public Resources style;
    /**
     * Bottom of the content area and top of the menu bar.
     */
    public int contentBottom;
    /**
     * contentBottom outside full-screen mode.
     */
    private int normalHeight;
    public final int SCREEN_WIDTH;
    public String screenName;
    private CommandForwarder commandListener;
    public ContainerItem content;
    public boolean centerContent;
    public boolean ready;
    private boolean painting;
    private long lastPaintTime;
    private boolean repaintPending;
    private int SCREEN_HEIGHT;
    public int menuBarHeight;
    private final MenuBar menuBar;
    /**
     * Polled by needsRepaint for animation.
     */
    public Event focusedItem;
    private Event activeItem;
    public boolean showArrows;
    public boolean showUpArrow;
    public boolean showDownArrow;
    private int arrowColor;
    private int arrowX;
    private int arrowY;
    private int arrowSize;
    private boolean showTitle;
    private CountryList extraTitle;
    private boolean hasExtraTitle;
    public int extraTitleHeight;
    private Image overlayImage;
    public static int overlayX = 8;
    public static int overlayAnchor = Graphics.TOP | Graphics.LEFT;

}
