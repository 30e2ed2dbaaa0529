/*
 * Shows a pageable, filterable list of Country rows, each row word-wrapped, with an optional icon,
 * a selection highlight and a scrollbar. items(null) returns the list in current use: the filtered
 * array while a search is active, otherwise the full array. drawItems serves two roles: with a
 * Graphics it paints, and with null it only counts how many rows fit from topIndex, which
 * handleInput and selectItem use to scroll. Key handling moves the selection, can scroll within
 * one tall row, and turns left and right into page commands sent to the app. A "Search:" text
 * event rebuilds the filter.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SearchableListScreen extends BaseScreen implements Scrollable
{
    public Country [] items;
    /**
     * Null means no search is active; an empty array means the search matched nothing.
     */
    private Country [] filteredItems = null;
    /**
     * Index into whichever array items(null) returns, set to -1 when a search matches nothing.
     */
    private int selected = 0;
    private int topIndex = 0;
    private RateMe app;
    private Command selectCommand;
    public boolean skipHidden = false;
    private int listWidth, lineHeight;
    /**
     * Pixel offset that is zero or negative, used when the selected row is taller than the visible
     * area; it moves in steps of 10.
     */
    private int fullHeight, itemScroll = 0;
    private boolean scrollable = false;
    /**
     * One-based page number shown as "position/total"; -1 hides the pager and its arrows.
     */
    public volatile int position;
    public volatile int total;
    public static Image leftArrow, rightArrow;
    /**
     * Y coordinate of the status bar's bottom edge; the list uses the area above it.
     */
    public int statusY;

    public SearchableListScreen(String caption, Country [] items, RateMe app,
            int position, int total, Command selectCommand, Resources style)
        throws IOException
    {
		super (caption, style);
		this.items = items;
		listWidth = RateMe.screenWidth - 20;
		this.position = position;
		this.total = total;
		this.app = app;
		this.selectCommand = selectCommand;
		lineHeight = Fonts.main.getHeight();
		// Client height less the font height, with the banner image's height added back, so the
		// banner can sit directly below the list.
		statusY = RateMe.screenHeight - RateMe.headerHeight - RateMe.fontHeight +
		    RateMe.bannerImages[1].getHeight();


		// The measurement runs before any filter exists, so it covers every item and decides once
		// whether the scrollbar is needed.
		fullHeight = heightOfRange (0, items.length - 1, listWidth - 2);
        if (fullHeight > getVisibleHeight ())
            scrollable = true;
    }

    public void paint (Graphics g, int clientWidth, int clientHeight)
    {
        int visibleHeight = getVisibleHeight ();
        drawItems (g, clientWidth, visibleHeight);

        // Shifts left by half the gap between screen and client width, so the banner spans the
        // full screen; a 176 wide screen with a 160 wide client gives x = -8.
        int x = - (RateMe.screenWidth - clientWidth) / 2;
        g.setClip (x, 0, RateMe.screenWidth, statusY);
        g.drawImage (RateMe.bannerImages [1], x, statusY, Graphics.LEFT |
                Graphics.BOTTOM);
        if (position != -1)
        {
            String s = position + "/" + total;
            g.setFont (Fonts.main);
            g.setColor (0xFFFFFF);
            int w = Fonts.main.stringWidth (s);
            g.drawString (s, (clientWidth / 2) - (w / 2), statusY,
                    Graphics.LEFT | Graphics.BOTTOM);
            // The arrows sit one pixel outside the centred page text, vertically centred half a
            // line above statusY.
            g.drawImage (leftArrow, (clientWidth / 2) - (w / 2) - 1,
                    statusY - (lineHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
            g.drawImage (rightArrow, (clientWidth / 2) + (w / 2) + 1,
                    statusY - (lineHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Walks rows from topIndex while their top edge is above clientHeight. With a null Graphics
     * nothing is drawn and the return value is the number of rows that end inside clientHeight;
     * with a Graphics it is the number of rows started.
     */
    private int drawItems (Graphics g, int clientWidth, int clientHeight)
    {
        int rowsPainted = 0;
        // The 2 pixel top margin is offset by itemScroll, so scrolling inside a tall row pulls
        // every row up.
        int rowY = 2 + itemScroll, y;
        Country [] items = this.items (null);
        int oldClipX = 0, oldClipY = 0, oldClipWidth = 0, oldClipHeight = 0;
        int visibleHeight = 0;
        // The caller's clip is saved here and put back at the end, so paint can still draw the
        // banner outside the list area.
        if (g != null)
        {
            visibleHeight = getVisibleHeight ();
            oldClipX = g.getClipX ();
            oldClipY = g.getClipY ();
            oldClipWidth = g.getClipWidth ();
            oldClipHeight = g.getClipHeight ();
            g.setClip (0, 0, clientWidth, visibleHeight);
        }
        // Two pixels are kept free on the right for the scrollbar track when scrolling is
        // possible.
        int textWidth = scrollable ? clientWidth - 2 : clientWidth;
        if (items.length != 0)
        {
            for (int i = topIndex; i < items.length && rowY < clientHeight; i++)
            {
                rowsPainted++;
                int imageOffset = 0, iconHeight = 0;
                if (items [i].icon != null)
                {
                    imageOffset = items [i].icon.getWidth () + 2;
                    iconHeight = items [i].icon.getHeight ();
                }
                String [] lines = wrapText (items [i].text,
                        textWidth - 5 - imageOffset);
                int height = lines.length * lineHeight;
                int offset = 0;
                // Text shorter than the icon is centred vertically against it, and the row takes
                // the icon's height.
                if (height + 2 < iconHeight)
                {
                    offset = (iconHeight - height)  / 2;
                    height = iconHeight;
                }

                if (g != null)
                {
                    // The selected row gets a blue band with white text; other rows are drawn in
                    // light grey.
                    if (i == selected)
                    {
                        g.setColor (0x0000FF);
                        g.fillRect (0, rowY - 1, textWidth, height + 1);
                        g.setColor (0xFFFFFF);
                    }
                    else
                        g.setColor (0xC0C0C0);
                    if (items [i].icon != null)
                        g.drawImage (items [i].icon, 1, rowY + (height / 2), Graphics.LEFT |
                                Graphics.VCENTER);
                    for (int j = 0; j < lines.length; j++)
                        g.drawString (RateMe.fixText (lines [j]), 1 + imageOffset,
                                offset + rowY + (j * lineHeight), Graphics.LEFT |
                                Graphics.TOP);
                }
                rowY += height + 2;
                // In measuring mode, a row whose bottom passes clientHeight is not counted, so
                // callers only learn how many rows fit completely.
                if ((g == null) && (rowY > clientHeight))
                    rowsPainted--;
            }

            if (scrollable && g != null)
            {
                int scrollBarX = textWidth;
                g.setColor (0x808080);
                g.fillRect (scrollBarX, 0, 2, visibleHeight);
                // Either way n ends up as the selected index in the displayed list, so the thumb
                // follows the selection.
                int n = originalIndex ();
                if (filteredItems != null)
                    n = selected;
                // The thumb is visibleHeight / count pixels tall, at least 4; its top is n *
                // visibleHeight / count. With height 200 and 50 items the thumb is 4 tall and item
                // 10 puts it at y 40.
                int scrollBarHeight = visibleHeight / items.length;
                y = n * scrollBarHeight;
                y = n * visibleHeight / items.length;
                if (scrollBarHeight < 4)
                    scrollBarHeight = 4;
                // The last item, or a thumb that would overflow, pins the thumb to the bottom of
                // the track.
                if (y + scrollBarHeight > visibleHeight || n == items.length - 1)
                    y = visibleHeight - scrollBarHeight;
                g.setColor (0xFFFFFF);
                g.fillRect (scrollBarX, y, 2, scrollBarHeight);
            }
        }
        else if (g != null)
        {
            g.setFont (Fonts.main);
            g.setColor (0xFFFFFF);
            g.drawString (RateMe.fixText ("<empty>"), 0, rowY, Graphics.LEFT | Graphics.TOP);
        }

        if (g != null)
            g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        return rowsPainted;
    }

	/**
	 * Both sizes are fixed values for the Scrollable interface; the inputs are not used.
	 */
	public int getItemHeight (int contentsHeight)
	{
		return statusY;
	}

	public int getItemWidth (int clientWidth)
	{
		return listWidth;
	}

	/**
	 * Splits text into lines that fit width, measured with Fonts.main. Each token runs to a
	 * newline (which ends the line), up to and including the next space, or to the end of the
	 * text. A token that would overflow flushes the current line first; that line is broken from
	 * the end into chunks that fit, so if five characters fit, "abcdefgh" becomes "abcde" and
	 * "fgh". Empty text yields no lines.
	 */
	public static String [] wrapText (String text, int width)
	{
		String word;
		Vector v = new Vector ();
		StringBuffer line = new StringBuffer ();
		boolean lastLine = false;
		for (int i = 0; i < text.length (); )
		{
			int newline = text.indexOf ('\n', i);
			int spaceIndex = text.indexOf (' ', i);
			if ((newline != -1) && ((newline < spaceIndex) || (spaceIndex == -1)))
			{
				word = text.substring (i, newline);
				i = newline + 1;
				lastLine = true;
			}
			else if (spaceIndex != -1)
			{
				// Spaces stay on the token, so a width check includes the previous word's trailing
				// space; lines are trimmed only when they are emitted.
				word = text.substring (i, spaceIndex + 1);
				i = spaceIndex + 1;
			}
			else
			{
				word = text.substring (i, text.length ());
				i = text.length ();
			}

			if (Fonts.main.stringWidth (line.toString () +
					word) > width)
			{
				StringBuffer pending = new StringBuffer (line.toString ().trim ());
				StringBuffer splitWord = new StringBuffer ();
				while (true)
				{
					if (Fonts.main.stringWidth (pending.toString ().trim ()) <= width)
					{
						if (pending.length () > 0)
							v.addElement (pending.toString ().trim ());
						pending = new StringBuffer (splitWord.toString ().trim ());
						splitWord.setLength (0);
						if (pending.length () > 0)
						{
							continue;
						}
						break;
					}
					else
					{
						// Moves the last character of pending to the front of splitWord until
						// pending fits; splitWord then becomes the next chunk to try.
						splitWord.insert (0, pending.charAt (pending.length () - 1));
						pending.setLength (pending.length () - 1);
					}
				}
				// After the old line has been flushed, the overflowing token starts the new line.
				line.setLength (0);
				line.append (word);
			}
			else
				line.append (word);

			// A token that ended at a newline closes its line at once, even if the line is short.
			if (lastLine)
			{
				v.addElement (line.toString ().trim ());
				line.setLength (0);
			}
			lastLine = false;
		}
		// Text that follows the last newline goes through the same end-first chunking as an
		// overflowing line.
		if (line.length () > 0)
		{
			StringBuffer pending = new StringBuffer (line.toString ().trim ());
			StringBuffer splitWord = new StringBuffer ();
			while (true)
			{
				if (Fonts.main.stringWidth (pending.toString ().trim ()) <= width)
				{
					v.addElement (pending.toString ().trim ());
					pending = new StringBuffer (splitWord.toString ().trim ());
					splitWord.setLength (0);
					if (pending.length () > 0)
					{
						continue;
					}
					break;
				}
				else
				{
					splitWord.insert (0, pending.charAt (pending.length () - 1));
					pending.setLength (pending.length () - 1);
				}
			}
		}

        String [] lines = new String [v.size ()];
        v.copyInto (lines);
		return lines;
	}

    /**
     * Returns true, after repainting the list area, only for up and down; left and right send page
     * commands instead.
     */
    public boolean handleInput (int key, int clientWidth, int clientHeight,
            int [] rect)
    {
        boolean repaint = false;
        switch (key)
        {
            case Canvas.UP:
                // While the view is scrolled inside a tall row, up scrolls back 10 pixels before
                // the selection moves.
                if (itemScroll < 0)
                {
                    itemScroll += 10;
                }
                else
                {
                    itemScroll = 0;
                    if (selected > 0)
                    {
                        int oldSelected = selected;
                        boolean found = true;
                        // With skipHidden set, rows whose id is 104 are stepped over; if only such
                        // rows lie above, the selection goes back to where it was.
                        do
                        {
                            selected--;
                            if (skipHidden)
                                found = items (null) [selected].id != 104;
                        } while (!found && selected > 0);
                        if (!found)
                            selected = oldSelected;
                        else if (selected < topIndex)
                        {
                            // Going above the first drawn row makes the selected row the new top.
                            topIndex = selected;
                        }
                    }
                }
                repaint = true;
                break;
            case Canvas.LEFT:
                // Paging is allowed only within 1..total; the app gets a new "PP" or "NP" command
                // with the current displayable as its source.
                if (position > 1)
                    app.commandAction (new Command ("PP", Command.ITEM, 1),
                            Display.getDisplay (app).getCurrent ());
                break;
            case Canvas.RIGHT:
                if (position < total)
                    app.commandAction (new Command ("NP", Command.ITEM, 1),
                            Display.getDisplay (app).getCurrent ());
                break;
            case Canvas.DOWN:
                boolean done = false;
                Country [] items = this.items (null);
                if (items.length > 0)
                {
                    // When the selected row, taller than the visible area, has not yet been
                    // scrolled to its bottom, down scrolls 10 pixels inside it instead of changing
                    // the selection.
                    int h = heightOfRange (selected, selected, listWidth - 2);
                    if (h + itemScroll > getVisibleHeight ())
                    {
                        itemScroll -= 10;
                        done = true;
                    }
                }
                if (!done)
                {
                    itemScroll = 0;
                    if (selected < items.length - 1)
                    {
                        int oldSelected = selected;
                        boolean found = true;
                        do
                        {
                            selected++;
                            if (skipHidden)
                                found = items [selected].id != 104;
                        } while (!found && selected < items.length - 1);
                        if (!found)
                            selected = oldSelected;
                        else
                        {
                            // Moves the top down until the selected row is among those that fit
                            // fully, or is itself the top row, using drawItems as a measurer.
                            while (topIndex < selected && selected > topIndex + drawItems (null, listWidth, getVisibleHeight ()) - 1)
                            {
                                topIndex++;
                            }
                        }
                    }
                }
                repaint = true;
                break;
        }
        if (repaint)
            repaintArea (0, 0, listWidth, statusY);
        return repaint;
    }

    public void onEvent (Event e)
    {
        // Only the search field's text events are handled; leading text is trimmed off by the app
        // helper before filtering.
        if (e.getTitle ().equals ("Search:"))
        {
            String s = RateMe.trimLeading (((TextEvent) e).getText ());
            filteredItems = filterItems (items, s);
            Country [] items = filteredItems;
            // An empty query clears the filter, so the full list shows again with the selection
            // reset to the top.
            if (items == null)
                items = this.items;
            if (items.length != 0)
            {
                selected = 0;
                topIndex = 0;
            }
            else
                selected = -1;
            repaintArea (0, 0, listWidth, statusY);
        }
    }

    /**
     * Keeps the items whose text starts with the query, ignoring case and in their original order.
     * It returns null for an empty query, which means no filter, as opposed to an empty array.
     */
    private static Country [] filterItems (Country [] items, String query)
    {
        Country [] ret = null;
        if (query.length () > 0)
        {
            Vector v = new Vector ();
            String match = query.toUpperCase ();
            for (int i = 0; i < items.length; i++)
            {
                if (items [i].text.toUpperCase ().startsWith (match))
                    v.addElement (items [i]);
            }
            ret = new Country [v.size ()];
            v.copyInto (ret);
        }
        return ret;
    }

    /**
     * Maps the filtered selection back to the full list by comparing text; duplicate texts resolve
     * to the first match.
     */
    public int originalIndex ()
    {
        int n = -1;
        if (filteredItems != null)
        {
            String name = filteredItems [selected].text;
            for (int i = 0; i < items.length && n == -1; i++)
            {
                if (items [i].text.equals (name))
                    n = i;
            }
        }
        else
            n = selected;
        return n;
    }

    /**
     * Counts how many rows fit from the top of the list, then puts the selection at the top,
     * pulled back so that the last page stays full; with 10 items, 4 fitting and n = 8, topIndex
     * becomes 6.
     */
    public void selectItem (int n)
    {
        selected = n;
        topIndex = 0;
        int len = drawItems (null, listWidth, getVisibleHeight ());
        topIndex = selected;
        Country [] items = this.items (null);
        if (items.length - topIndex < len)
            topIndex = items.length - len;
        if (topIndex < 0)
            topIndex = 0;
    }

    /**
     * The pager line takes a line of height when shown; otherwise the banner's height is taken
     * off.
     */
    private int getVisibleHeight ()
    {
        int h = statusY;
        if (position != -1)
            h -= lineHeight;
        else
            h -= RateMe.bannerImages [1].getHeight ();
        return h;
    }

    /**
     * Synchronized so that replacing the list and reading it do not interleave; a non-null
     * argument replaces the full list and triggers a refresh before the current view is returned.
     */
    public synchronized Country [] items (Country [] nitems)
    {
        if (nitems != null)
        {
            items = nitems;
            refresh ();
        }
        Country [] items = filteredItems;
        if (items == null)
            items = this.items;
        return items;
    }

    public void onKeyAction (int code)
    {
        switch (gameAction (code))
        {
            case Canvas.FIRE:
                // Fire dispatches the select command, when one was given, with the current
                // displayable as its source.
                if (selectCommand != null)
                    app.commandAction (selectCommand, Display.getDisplay (app).getCurrent ());
                break;
        }
    }

    /**
     * Sums the wrapped heights of rows start through end inclusive, each being its line count
     * times the line height plus 2, or the icon height if that is larger.
     */
    private int heightOfRange (int start, int end, int width)
    {
        int h = 0;
        Country [] items = this.items (null);
        for (int i = start; i <= end; i++)
        {
            int imageOffset = 0, iconHeight = 0;
            if (items [i].icon != null)
            {
                imageOffset = items [i].icon.getWidth () + 2;
                iconHeight = items [i].icon.getHeight ();
            }
            String [] lines = wrapText (items [i].text,
                    width - 5 - imageOffset);
            int rowHeight = lines.length * lineHeight + 2;
            if (rowHeight < iconHeight)
                rowHeight = iconHeight;
            h += rowHeight;
        }
        return h;
    }
}
