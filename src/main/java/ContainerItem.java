/*
 * Lays out child Event items either as one vertical stack or as a grid of columns, tracks which
 * child holds focus, and scrolls its content by shifting a vertical offset. addItem, insert and
 * remove reset each child's bounds and mark the layout stale. measure then sizes the children and,
 * while circular is set, gives focus to the first weighted child at or after focusIndex. placeItem
 * swaps the focused and unfocused styles, records the focus rectangle and moves scrollOffset to
 * keep the item between topBound and bottomBound. handleKey offers keys to the focused child
 * first, then moves focus through moveFocus or scrolls by 20 pixels; paintItem draws the array
 * that measure stored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class ContainerItem extends Event {
    public CommandSet items;
    public Event[] visibleItems;
    /**
     * While true, focusing is deferred: placeItem only records focusIndex until the layout is
     * valid, and measure then focuses the first weighted child at or after that index. remove also
     * sets it when no focusable child is left.
     */
    public boolean circular;
    public int focusIndex;
    public Resources focusedStyle;
    /**
     * Style that the focused child's replaceStyle returned, put back on that child when focus
     * leaves it.
     */
    public Resources unfocusedStyle;
    public Event focusedItem;
    /**
     * Stays -1 until a child is focused; replaceStyle then picks the first child with nonzero
     * weight.
     */
    public int focusedIndex = -1;
    private int layoutMode = 0; // 0 none, 1 equal, 2 normal, 3 custom
    private int columnCount;
    /**
     * In custom mode (3) these come from the style string; in the other grid modes measure
     * rebuilds them.
     */
    private int[] columnWidths;
    private int[] rowHeights;
    private int rowCount;
    private boolean scrollable;
    /**
     * Vertical band, already shrunk by the insets, in which placeItem and handleKey try to keep
     * the focused item visible.
     */
    public int topBound;
    public int bottomBound;
    /**
     * Added to y in paintItem, so a negative value moves content up; scrolling up is clamped so it
     * never goes above 0.
     */
    public int scrollOffset;
    /**
     * Left margin, padding and image or icon width of the focused style, used as the gap when
     * scrolling down to reveal an item.
     */
    private int indent;

    public ContainerItem(boolean circular) {
	this(null, circular, null, -1, -1);
    }

    public ContainerItem(boolean circular, Resources style) {
	this(null, circular, style, -1, -1);
    }

    public ContainerItem(String label, boolean circularFocus,
		  Resources style, int top, int bottom) {
	super(label, 0, 3, style);
	items = new CommandSet();
	circular = circularFocus;
	// Falls back to the shared default focused style only when none was set yet, and derives
	// indent from it the same way readStyleAndReset does.
	if (focusedStyle == null) {
	    focusedStyle = Constants.focusedStyle;
	    indent = focusedStyle.marginLeft + focusedStyle.paddingLeft;
	    if (focusedStyle.leftImage != null) indent += focusedStyle.leftImage.width;
	    else if (focusedStyle.leftIcon!=null) {
		indent += ((ItemIcon)focusedStyle.leftIcon).width;
	    }
	}
	styleFlags |= Item.LAYOUT_NEWLINE_BEFORE;
	// The short constructors pass -1, which leaves the container non-scrollable.
	setBounds(top, bottom);
    }

    public void setBounds(int top, int bottom) {
	topBound = top + insetTop;
	bottomBound = bottom - insetBottom;
	// A top of -1 turns off every scroll adjustment in placeItem, handleKey and moveFocus,
	// including wrap-around.
	scrollable = top != -1;
    }

    public void addItem(Event item) {
	// A focusX of -9999 marks that the child reports no inner focus rectangle, so placeItem falls
	// back to the child's bounds.
	item.boundsTop = item.boundsBottom = 0; // reset the bounds
	item.focusX = -9999;
	item.parent = this;

	items.add(item);
	// Invalidation is requested only on the first change after a valid layout, so a run of adds
	// does not repeat it.
	if (layoutValid) {
	    layoutValid = false;
	    invalidate();
	}
    }

    public void insert(int pos, Event item) {
	item.boundsTop = item.boundsBottom = 0; // reset the bounds
	item.focusX = -9999;
	item.parent = this;

	items.insert(pos, item);
	if (layoutValid) {
	    layoutValid = false;
	    invalidate();
	}
    }

    public Event getItem(int pos) {
	return (Event)items.get(pos);
    }

    public Event remove(int pos) {
	Event removed = (Event)items.remove(pos);

	// Every remaining child loses its bounds and focus anchor, since their positions will change
	// on the next layout.
	Event[] remaining = (Event[])items.toArray(new Event[items.size()]);
	for (int i = 0; i < remaining.length; i++) {
	    Event item = remaining[i];
	    item.focusX = -9999;
	    // reset the bounds
	    item.boundsTop = item.boundsBottom = 0;
	}
	
	// When the focused child was removed, focus goes to the first remaining child with nonzero
	// weight; with none left, circular is set so a later measure can pick one. The index is taken
	// from the remaining list.
	if (pos == focusedIndex) {
	    // must update the focus
	    boolean placed = false;
	    for (int i = 0; i < remaining.length; i++) {
		Event next = remaining[i];
		if (next.weight != 0) {
		    placed = true;
		    placeItem(i, next);
		    break;
		}
	    }
	    if (!placed) circular = true;
	} else if (pos < focusedIndex) {
	    focusedIndex--;
	}
	scrollOffset = 0;
	if (layoutValid) {
	    layoutValid = false;
	    invalidate();
	}

	return removed;
    }

    public int getItemCount() { return items.size(); }

    public Event[] getVisibleItems() {
	// While the layout is stale, a fresh array of all items is returned instead of the one measure
	// stored.
	if (!layoutValid) {
	    return (Event[])items.toArray
		(new Event[items.size()]);
	}
	return visibleItems;
    }

    public boolean selectItem(int index) {
	Event item = (Event)items.get(index);
	// A child with zero weight cannot take focus; the focus is left unchanged and false is
	// returned.
	if (item.weight != 0) {
	    placeItem(index, item);
	    return true;
	}
	return false;
    }

    public void placeItem(int index, Event item) {
	// Before layout the index is only remembered; measure applies it later.
	if (circular && !layoutValid) {
	    focusIndex = index;
	    return;
	}
	// Refocusing the already highlighted child does nothing.
	if (index == focusedIndex && item.highlighted) return;
	if (focusedItem != null) {
	    if (unfocusedStyle != null) {
		focusedItem.setStyle(unfocusedStyle);
	    } else {
		focusedItem.setStyle(Constants.unfocusedStyle);
	    }
	}
	// The child takes the focused style, and whatever style it gives back is kept for restoring
	// when focus moves on.
	unfocusedStyle = item.replaceStyle(focusedStyle);
	focusedIndex = index;
	focusedItem = item;
	if (boundsTop != boundsBottom) { // scroll only when already measured
	    // get the anchor point for relative focus item position
	    if (item.focusX != -9999) {
		// These four fields hold the focus rectangle relative to this container.
		focusX =
		    item.contentX - contentX + item.focusX;
		focusWidth = item.focusWidth;
		focusY =
		    item.contentY - contentY + item.focusY;
		focusHeight = item.focusHeight;
	    } else {
		focusX = item.boundsLeft - contentX;
		focusWidth = item.contentWidth;
		focusY = item.boundsTop - contentY;
		focusHeight = item.contentHeight;
	    }
	    if (scrollable) {		
		int top = item.boundsTop;
		int bottom = item.boundsBottom;
		int scroll = 0;
		// Example: bottomBound 300, item bounds 280 to 340 give scroll -40. If that would push the
		// top above topBound (the item is taller than the band), the top is set 10 pixels below
		// topBound instead.
		if (bottom > bottomBound) { // shift up if necessary
		    scroll = bottomBound - bottom;
		    if (top+scroll < topBound) {
			// focused item is higher than screen, put at the top
			scroll = topBound - top + 10;
		    }
		} else if (top < topBound) { // shift down if necessary
		    // Any item in the first row scrolls all the way back to offset 0; others are moved
		    // just below topBound by indent.
		    if (index == 0 || index < columnCount) {
			// focusing top item, go all the way up
			scroll = -1 * scrollOffset;
		    } else {
			// shift down if focused item is higher than screen
			scroll = topBound - top + indent;
		    }
		}
		scrollOffset += scroll;
	    }
	}
	// The layout is marked stale so the restyled child is measured again.
	layoutValid = false;
    }

    public void measure(int width, int maxWidth) {
	Event[] visible =
	    (Event[])items.toArray(new Event[items.size()]);
	visibleItems = visible;

	// A pending focus index beyond the item count wraps to the first item.
	if (circular && focusIndex >= visible.length) {
	    focusIndex = 0;
	}
	    
	// The single-column path also handles zero or one item, whatever the layout mode.
	if (layoutMode == 0 || visible.length <= 1) {
	    // vertical grid
	    int totalWidth = 0;
	    int totalHeight = 0;
	    boolean weighted = false;
	    for (int i = 0; i < visible.length; i++) {
		Event item = visible[i];
		int w = item.getContentWidth(width, maxWidth);
		int h = item.getContentHeight(width, maxWidth);
		if (item.weight != 0) weighted = true;
		// Only the first weighted child at or after focusIndex is focused, because focusing clears
		// circular. It is measured again since the focused style can change its size.
		if (circular && i >= focusIndex && item.weight != 0) {
		    circular = false;
		    placeItem(i, item);
		    // measure again after focusing
		    h = item.getContentHeight(width, maxWidth);
		    w = item.getContentWidth(width, maxWidth);
		}
		if (w > totalWidth) {
		    totalWidth = w;
		}
		// Each child adds its height plus one borderWidth gap; heights 20 and 30 with borderWidth
		// 2 total 54.
		totalHeight += h + borderWidth;
	    }
	    // A container with no focusable child gets weight 0, so moveFocus in an enclosing
	    // container of this class skips it.
	    if (weighted == false) {
		weight = 0;
	    } else {
		weight = 3;
	    }
	    extraHeight = totalHeight;
	    extraWidth = totalWidth;
	} else {
	    // grid is more than one column wide
	    boolean normal = (layoutMode == 2);
	    // Custom mode keeps the widths parsed from the style.
	    if (layoutMode != 3) {
		int columnWidth;
		if (normal) {
		    // Both modes start from the span passed as maxWidth. Equal mode splits it: span 200, 3
		    // columns and gap 4 give (200 - 8) / 3 = 64.
		    columnWidth = maxWidth -
			(columnCount-1) * horizontalSpacing;
		} else {
		    columnWidth = (maxWidth -
				   (columnCount-1) * horizontalSpacing) /
			columnCount;
		}
		columnWidths = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
		    columnWidths[i] = columnWidth;
		}
	    }
	    // Rows are rounded up: 7 items in 3 columns give 2 full rows plus 1.
	    rowCount = visible.length / columnCount +
		(visible.length % columnCount != 0 ? 1 : 0);
	    rowHeights = new int[rowCount];
	    // measure each item
	    int col = 0;
	    int row = 0;
	    int rowHeight = 0;
	    int[] colWidths = null;
	    if (normal) { // normal width
		colWidths = new int[columnCount];
	    }
	    int widestItem = 0;
	    int totalHeight = 0;
	    for (int i = 0; i < visible.length; i++) {
		Event item = visible[i];
		// Each child is measured at the width of its column.
		int w = columnWidths[col];
		int childWidth = item.getContentWidth(w, w);
		int childHeight = item.getContentHeight(w, w);
		if (circular && i >= focusIndex && item.weight != 0) {
		    circular = false;
		    placeItem(i, item);
		    // measure again after focusing
		    childHeight = item.getContentHeight(w, w);
		    childWidth = item.getContentWidth(w, w);
		}
		// A row is as tall as its tallest child, and each finished row adds its height plus
		// borderWidth to the total.
		if (childHeight > rowHeight) {
		    rowHeight = childHeight;
		}
		if (normal) {
		    if (childWidth > colWidths[col]) {
			colWidths[col] = childWidth;
		    }
		}
		if (childWidth > widestItem) {
		    widestItem = childWidth;
		}
		col++;
		if (col == columnCount) {
		    col = 0;
		    rowHeights[row] = rowHeight;
		    totalHeight += rowHeight+borderWidth;
		    rowHeight = 0;
		    row++;
		}
	    }
	    // A partly filled last row counts too.
	    if (col != 0) {
		rowHeights[row] = rowHeight;
		totalHeight += rowHeight+borderWidth;
	    }
	    // remeasure if the columns are too wide
	    if (normal) {
		// Columns whose widest child fits the equal share keep their width, and the others split
		// what is left. For example, available 200 in 2 columns gives a share of 100. Widths 60
		// and 180 then give itemWidth 140. wideColumns is never 0 here, because this branch runs
		// only when some column exceeds the share.
		int available = maxWidth - 
		    (columnCount-1) * horizontalSpacing;
		int share = available/columnCount;
		int usedWidth = 0;
		int wideColumns = columnCount;
		int totalWidth = 0;
		for (int i = 0; i < colWidths.length; i++) {
		    int colWidth = colWidths[i];
		    if (colWidth <= share) {
			usedWidth += colWidth;
			wideColumns--;
		    }
		    totalWidth += colWidth;
		}
		// If the natural column widths fit the available span, they are used as they stand.
		if (totalWidth <= available) {	
		    columnWidths = colWidths;
		} else {
		    int itemWidth = (available - usedWidth)/wideColumns;
		    int[] newWidths = new int[columnCount];

		    totalHeight = 0;
		    col = 0;
		    row = 0;
		    rowHeight = 0;
		    // This second pass reuses each child's last measured size; only children wider than
		    // itemWidth in an over-wide column are measured again at itemWidth, and the row
		    // heights are rebuilt from scratch.
		    for (int i = 0; i < visible.length; i++) {
			Event item = visible[i];
			int childWidth = item.contentWidth;
			int childHeight = item.contentHeight;
			// Columns that fit the equal share keep their original width.
			if (colWidths[col] <= share) { 
			    newWidths[col] = colWidths[col];
			} else {
			    if (childWidth > itemWidth) {
				// must remeasure
				item.layoutValid = false;
				childWidth = item.getContentWidth
				    (itemWidth, itemWidth);
				childHeight = item.getContentHeight
				    (itemWidth, itemWidth);
			    }
			    if (childWidth > newWidths[col]) {
				newWidths[col] = childWidth;
			    }
			}
			if (childHeight > rowHeight) {
			    rowHeight = childHeight;
			}
			col++;
			if (col == columnCount) {
			    col = 0;
			    rowHeights[row] = rowHeight;
			    totalHeight += rowHeight+borderWidth;
			    rowHeight = 0;
			    row++;
			}
		    }
		    if (col != 0) {
			rowHeights[row] = rowHeight;
			totalHeight += rowHeight+borderWidth;
		    }
		    columnWidths = newWidths;
		}
	    } else if (layoutMode == 1 && !fillWidth) {
		// get rid of excess space
		for (int i = 0; i < columnWidths.length; i++) {
		    // Equal mode without fillWidth shrinks every column to the widest child, so the
		    // columns stay equal but lose unused space.
		    columnWidths[i] = widestItem;
		}
	    }
	    int totalWidth = 0;
	    for (int i = 0; i < columnWidths.length; i++) {
		// Every column, the last included, adds one horizontalSpacing gap.
		totalWidth += columnWidths[i]+horizontalSpacing;
	    }
	    extraWidth = totalWidth;
	    extraHeight = totalHeight;
	}
    }

    public void paintItem(int x, int y, int left,
		   int right, Graphics g) {
	// Every child is drawn shifted by the current scroll.
	y += scrollOffset;

	Event[] visible;
	// visibleItems is read under the items lock, so the whole paint pass uses the single array
	// that was current at that moment.
	synchronized (items) {
	    visible = visibleItems;
	}

	if (layoutMode == 0 || visible.length == 1) {
	    // Unless the item is centered or right aligned, the right edge is limited to the measured
	    // width.
	    if (!centered && !rightAligned) right = left + extraWidth;
	    for (int i = 0; i < visible.length; i++) {
		Event item = visible[i];
		item.paintFrame(x, y, left, right, g);
		// The step down matches measure: child height plus one borderWidth gap.
		y += item.contentHeight+borderWidth;
	    }
	} else {
	    int cx = left;
	    int col = 0;
	    int row = 0;
	    for (int i = 0; i < visible.length; i++) {
		Event item = visible[i];
		int w = columnWidths[col];
		// Each cell gets its column's width as its left and right bounds; a new row starts at left
		// again and moves down by that row's height plus borderWidth.
		item.paintFrame(cx, y, cx, cx+w, g);
		cx += w+horizontalSpacing;
		col++;
		if (col == columnCount) {
		    col = 0;
		    y += rowHeights[row]+borderWidth;
		    cx = left;
		    row++;
		}
	    }
	}
    }

    public String getTypeName() { return "container"; }

    public boolean handleKey(int keyCode, int gameAction) {
	// With no children, no key is consumed.
	if (items.size() == 0) return false;

	if (focusedItem != null) {
	    Event fItem = focusedItem;
	    // The focused child gets the key first; if it consumed the key and reports an inner focus
	    // rectangle, the view scrolls just far enough to bring that rectangle back into the band.
	    if (fItem.handleKey(keyCode, gameAction)) {
		// focused item has moved, scroll is necessary?
		if (scrollable && fItem.focusX != -9999) {
		    if (fItem.contentY + fItem.focusY +
			fItem.focusHeight > bottomBound) {
			// focused item is below screen
			scrollOffset -= (fItem.contentY+fItem.focusY +
					 fItem.focusHeight - bottomBound);
		    } else if (fItem.contentY + fItem.focusY <
			       topBound) {
			// focused item is above screen
			scrollOffset += topBound -
			    (fItem.contentY + fItem.focusY);
		    }
		}
		return true;
	    }
	}
	boolean moved = false;
	// Only RIGHT or DOWN game actions count here, and not when they come from the 6 or 8 number
	// keys; the LEFT and UP branch excludes the 4 and 2 keys the same way.
	if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 ||
	    gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
	    // In a grid, DOWN starts from focusedIndex + columnCount - 1, and moveFocus steps once
	    // more, aiming at the same column one row down. With 3 columns and focus 1, the first
	    // candidate is 4.
	    if (gameAction == Canvas.DOWN && layoutMode != 0 &&
		focusedIndex/columnCount < rowCount-1) {
		moved = moveFocus(true, columnCount-1);
	    }
	    if (!moved) moved = moveFocus(true, 0);
	    // When nothing further can take focus but content still extends below the band, the view
	    // scrolls 20 pixels instead.
	    if (!moved && scrollable && boundsBottom+scrollOffset > bottomBound) {
		// scroll down
		scrollOffset -= 20;
		moved = true;
	    }
	} else if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 ||
		   gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
	    // UP aims one row up in the same column: with 3 columns and focus 4, the start is 2 and
	    // the first candidate is 1.
	    if (gameAction == Canvas.UP && layoutMode != 0 &&
		focusedIndex/columnCount > 0) {
		moved = moveFocus(false, -(columnCount-1));
	    }
	    if (!moved) moved = moveFocus(false, 0);
	    if (!moved && scrollable && scrollOffset < 0) {
		// scroll up
		scrollOffset += 20;
		// Scrolling up stops at offset 0, the top of the content.
		if (scrollOffset > 0) scrollOffset = 0;
		moved = true;
	    }
	}
	return moved;
    }

    private boolean moveFocus(boolean forward, int delta) {
	if (visibleItems == null) {
	    return false;
	}
	int keyFocusIndex;
	// An out-of-range start is clamped so that the first step lands on an end: length - 2 steps
	// forward to length - 1, and 1 steps back to 0.
	keyFocusIndex = focusedIndex + delta;
	if (keyFocusIndex > visibleItems.length) {
	    keyFocusIndex = visibleItems.length - 2;
	}
	if (keyFocusIndex < 0) {
	    keyFocusIndex = 1;
	}
	Event candidate = null;
	// Wrap-around is allowed at most once, only when scrollable, and only if the edge in the
	// moving direction is already on screen; a non-scrollable container never wraps.
	boolean mayWrap = scrollable;
	if (mayWrap) { // wrap only if the edge in that direction is visible
	    if (forward) {
		mayWrap = scrollOffset + contentHeight <= bottomBound;
	    } else {
		mayWrap = scrollOffset == 0;
	    }
	}
	while (true) {
	    if (forward) {
		keyFocusIndex++;
		if (keyFocusIndex >= visibleItems.length) {
		    // wrap around
		    if (mayWrap == false) break;
		    mayWrap = false;
		    keyFocusIndex = 0;
		}
	    } else {
		keyFocusIndex--;
		if (keyFocusIndex < 0) {
		    // wrap around
		    if (mayWrap == false) break;
		    mayWrap = false;
		    keyFocusIndex = visibleItems.length-1;
		}
	    }
	    candidate = visibleItems[keyFocusIndex];
	    // Children with zero weight are passed over.
	    if (candidate.weight == 0) continue;
	    break;
	}
	// Reaching an edge without wrapping, or stopping on a zero-weight child, leaves focus
	// unchanged.
	if (candidate == null || candidate.weight == 0) {
	    return false;
	}
	placeItem(keyFocusIndex, candidate);
	return true;
    }

    public void applyStyle(Resources style) {
	readStyleAndReset(style, false);
    }

    /**
     * Style slot 1 gives the focused style, slot 4 the column count and slot 5 the layout string.
     * resetIcon also clears background, overlay and borderWidth.
     */
    public void readStyleAndReset(Resources style, boolean resetIcon) {
	super.applyStyle(style);
	if (resetIcon) {
	    background = null;
	    overlay = null;
	    borderWidth = 0;
	}
	Resources focusedStyle =
	    (Resources)style.getObject(1);
	if (focusedStyle != null) {
	    this.focusedStyle = focusedStyle;
	    indent = focusedStyle.marginLeft + focusedStyle.paddingLeft;
	    if (focusedStyle.leftImage != null) {
		indent += focusedStyle.leftImage.width;
	    } else if (focusedStyle.leftIcon!=null) {
		indent += ((ItemIcon)focusedStyle.leftIcon).width;
	    }
	}
	// interpret layout
	layoutMode = 0;
	// Without a column count the layout stays single column (0). With one it starts as normal (2);
	// "equal" gives 1, "normal" keeps 2, and any other string is read as comma-separated widths.
	Integer columns = style.getInteger(4);
	if (columns != null) {
	    columnCount = columns.intValue();
	    layoutMode = 2;
	    String layout = style.getString(5);
	    if (layout != null) {
		if ("equal".equals(layout)) {
		    layoutMode = 1;
		} else if ("normal".equals(layout)) {
		} else {
		    // must be a list of column widths
		    String[] widths = TextUtils.split(layout, ',');		    
		    // The widths switch to custom mode only when their count equals the column count;
		    // "40,60" with 2 columns gives widths 40 and 60. A count mismatch falls back to
		    // normal.
		    if (widths.length == columnCount) {
			layoutMode = 3;
			columnWidths = new int[columnCount];
			for (int i = 0; i < widths.length; i++) {
			    columnWidths[i] =
				Integer.parseInt(widths[i]);
			}
			layoutMode = 3;
		    } else {
			layoutMode = 2;
		    }
		}
	    }
	}
    }

    /**
     * Called when this container gains focus. With no children it styles itself; otherwise focus
     * passes to the stored or first weighted child.
     */
    public Resources replaceStyle(Resources style) {
	if (items.size() == 0) {
	    return super.replaceStyle(focusedStyle);
	}

	highlighted = true;
	// set the style for the currently focused item
	if (focusedIndex == -1) {
	    Event[] items = getVisibleItems();
	    boolean focused = false;
	    for (int i = 0; i < items.length; i++) {
		if (items[i].weight != 0) {
		    focusedIndex = i;
		    focused = true;
		    break;
		}
	    }
	    // With no focusable child, the container itself takes the focused style.
	    if (!focused) return super.replaceStyle(focusedStyle);
	}
	Event item = (Event)items.get(focusedIndex);
	placeItem(focusedIndex, item);
	highlighted = true;
	// If the child has no commands of its own but the container has some, the screen's active item
	// becomes this container.
	if (item.commands == null && commands != null) {
	    Layout screen = getScreen();
	    if (screen != null) {
		screen.setActiveItem(this);
	    }
	}
	// The label takes style slot 3, and its previous style is kept in defaultStyle so setStyle can
	// restore it.
	if (label != null) {
	    Resources labelStyle =
		(Resources)style.getObject(3);
	    if (labelStyle != null) {
		defaultStyle = label.style;
		label.applyStyle(labelStyle);
	    }
	}
	// Returns the focused child's current style, not this container's.
	return item.style;
    }

    /**
     * Called when this container loses focus: the focused child gets back its saved style, the
     * screen's active item is cleared, and the label style is restored.
     */
    public void setStyle(Resources style) {
	if (items.size() == 0) {
	    super.setStyle(style);
	} else {
	    highlighted = false;
	    Event item = (Event)items.get(focusedIndex);
	    item.setStyle(unfocusedStyle);
	    highlighted = false;
	    if (item.commands == null && commands != null) {
		Layout screen = getScreen();
		if (screen != null) {
		    screen.clearActiveItem(this);
		}
	    }
	    if (label != null && label.style != defaultStyle) {
		label.applyStyle(defaultStyle);
	    }
	}
    }

    public boolean isInteractive() { 
	// Reports the focused child's interactivity, also true when that child's background animate()
	// returns true.
	if (focusedItem != null) {
	    boolean interactive = focusedItem.isInteractive();
	    if (focusedItem.background != null) {
		// has an animated icon
		interactive |= focusedItem.background.animate();
	    }
	    return interactive;
	}
	return false;
    }

    public void onShow() {
	// Show and hide notices are forwarded to each child in the current item array.
	Event[] items = getVisibleItems();
	for (int i = 0; i < items.length; i++) {
	    items[i].onShow();
	}
    }

    public void onHide() {
	Event[] items = getVisibleItems();
	for (int i = 0; i < items.length; i++) {
	    items[i].onHide();
	}
    }
}
