import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A choice list in one of four modes picked by the Choice type code: 1 exclusive, 2 multiple, 3
 * implicit, 4 popup. The popup type is shown inline: a collapsed one-line InlineList that expands
 * into the full list.
 */
public class ChoiceGroup extends ContainerItem implements ItemCommandListener {
    /**
     * Mark and Unmark are added only for the multiple-choice type 2.
     */
    public static final Command markCommand = new Command("Mark", Command.ITEM, 9);
    public static final Command unmarkCommand = new Command("Unmark", Command.ITEM, 10);
    private int selectedIndex = -1;
    private boolean multiple;
    private int choiceType;
    private boolean implicitMode;
    private Command selectCommand;
    /**
     * This is static, so every instance shares one check image, drawn with the colours of
     * whichever instance builds it first.
     */
    private static Image checkImage;
    private boolean inlineMode;
    private int checkLineColor = 0;
    private int checkFillColor = 16777215;
    private IconItem inlineList;
    private boolean inlineCollapsed;
    private int savedScroll;
    private ItemCommandListener externalListener;

    public ChoiceGroup(String label, int type, Resources resources) {
        this(label, type, new String[0], null, resources, false);
    }

    /**
     * Type 3 is accepted only together with allowImplicit == true. Any other code outside 1 to 4
     * throws. When images is non-null it must be the same length as labels.
     */
    public ChoiceGroup(String label, int type, String[] labels, Image[] images, Resources resources, boolean allowImplicit) {
        super(label, false, resources, -1, -1);
        if (type != Choice.EXCLUSIVE) {
            if (type == Choice.MULTIPLE) {
                multiple = true;
            } else if (type == Choice.POPUP) {
                inlineMode = true;
                inlineCollapsed = true;
                inlineList = new IconItem(null, null, style);
                inlineList.setWeight(8);
                inlineList.setAlignment(2);
                inlineList.parent = this;
            } else {
                // This branch is reached for type 3 without allowImplicit and for any unknown type
                // code.
                if (type != Choice.IMPLICIT || !allowImplicit) {
                    throw new IllegalArgumentException();
                }
                implicitMode = true;
                // Marks the implicit list as needing its pending state applied before it is next
                // shown.
                circular = true;
            }
        }
        // Images may be null, meaning no item has an image. When given, entry i pairs with
        // labels[i].
        if (images != null && images.length != labels.length) {
            throw new IllegalArgumentException();
        }
        choiceType = type;
        for (int index = 0; index < labels.length; index++) {
            Image image = null;
            if (images != null) {
                image = images[index];
            }
            append(labels[index], image, resources);
        }
        // Multiple choice uses Mark/Unmark. Every other type confirms with the shared OK command.
        if (type == Choice.MULTIPLE) {
            addCommand(markCommand);
            addCommand(unmarkCommand);
        } else {
            addCommand(Constants.okCommand);
        }
        listener = this;
    }

    public Image getCheckImage() {
        if (checkImage == null) {
            checkImage = Image.createImage(9, 12);
            Graphics graphics = checkImage.getGraphics();
            graphics.setColor(checkFillColor);
            // The rectangle is one pixel larger than the 9x12 image. Clipping limits it, so the
            // whole image gets the fill colour.
            graphics.fillRect(0, 0, 10, 13);
            graphics.setColor(checkLineColor);
            graphics.drawLine(0, 0, 9, 0);
            graphics.drawLine(3, 3, 3, 9);
            graphics.drawLine(4, 3, 4, 10);
            graphics.drawLine(5, 3, 5, 9);
            graphics.drawLine(2, 8, 6, 8);
            graphics.drawLine(1, 7, 7, 7);
        }
        return checkImage;
    }

    /**
     * Returns the index of the new item, which is the last one. In a collapsed inline list with
     * nothing selected, the collapsed line shows this label and index 0 becomes selected.
     */
    public int append(String label, Image image, Resources resources) {
        addItem(new ChoiceItem(label, image, choiceType, resources));
        if (inlineMode && inlineCollapsed && selectedIndex == -1) {
            inlineList.setText2(label);
            selectedIndex = 0;
        }
        return items.size() - 1;
    }

    public boolean isSelected(int index) {
        return ((ChoiceItem) items.get(index)).selected;
    }

    /**
     * Multiple choice toggles the item directly. Single choice ignores a deselect request and
     * moves the one selection, clearing the previous item first. While the list is not shown, the
     * choice is stored in focusIndex and applied later.
     */
    public void setSelected(int index, boolean selected) {
        if (multiple) {
            ((ChoiceItem) items.get(index)).setSelected(selected);
        } else {
            if (!selected) {
                return;
            }
            if (selectedIndex != -1) {
                ((ChoiceItem) items.get(selectedIndex)).setSelected(false);
            }
            ChoiceItem item = (ChoiceItem) items.get(index);
            item.setSelected(true);
            selectedIndex = index;
            if (layoutValid) {
                placeItem(index, item);
            } else {
                circular = true;
                focusIndex = index;
            }
            if (inlineMode) {
                inlineList.setText2(item.getText2());
            }
        }
        // Any change while laid out forces a refresh. layoutValid is cleared so the refresh
        // re-lays out the list.
        if (layoutValid) {
            layoutValid = false;
            invalidate();
        }
    }

    public void paintItem(int x, int y, int left, int right, Graphics graphics) {
        if (inlineMode && inlineCollapsed) {
            inlineList.paintItem(x, y, left, right, graphics);
        } else {
            super.paintItem(x, y, left, right, graphics);
        }
    }

    public void measure(int width, int maxWidth) {
        super.measure(width, maxWidth);
        if (inlineMode) {
            if (inlineList.image == null) {
                inlineList.setImage(getCheckImage());
            }
            if (inlineCollapsed) {
                // A collapsed inline list with no label yet falls back to the first item's label.
                if (inlineList.getText2() == null && items.size() > 0) {
                    ChoiceItem first = (ChoiceItem) items.get(0);
                    inlineList.setText2(first.getText2());
                }
                if (!inlineList.layoutValid) {
                    // The collapsed line is inset by the total of the frame paddings. It is only
                    // placed once, because positioned stays set after that.
                    int offset = insetLeft + borderWidth + marginLeft + marginRight + borderWidth + insetRight;
                    inlineList.layout(width + offset, maxWidth + offset);
                }
                // While collapsed, this widget takes its size from the one-line InlineList.
                extraWidth = inlineList.extraWidth;
                extraHeight = inlineList.extraHeight;
            }
        }
    }

    public String getTypeName() {
        return "choicegroup";
    }

    /**
     * Switches to the one-line view. If the list had scrolled up since expandInline saved
     * savedScroll, the parent scrolls by the same amount, e.g. saved 40 and now 10 adds 30. A
     * negative scrollOffset is pulled back by the height lost, but never past 0.
     */
    private void collapseInline() {
        inlineCollapsed = true;
        int delta = savedScroll - boundsTop;
        if (delta > 0 && parent instanceof ContainerItem) {
            ((ContainerItem) parent).scrollOffset += delta;
        }
        focusX = -9999;
        if (scrollOffset < 0) {
            scrollOffset += extraHeight - inlineList.extraHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        invalidateParents();
    }

    /**
     * Expands into the full list with the cursor on the selected row. The row top is (row height +
     * lineGap) * index, e.g. height 14, gap 2, index 3 gives 48. An empty event (start == end)
     * puts the cursor at the top with a default height.
     */
    private void expandInline() {
        savedScroll = boundsTop;
        inlineCollapsed = false;
        selectItem(selectedIndex);
        // This assumes selectedIndex is a valid row. A value of -1 would throw here.
        Event event = visibleItems[selectedIndex];
        if (event.boundsTop != event.boundsBottom) {
            focusY = (event.contentHeight + borderWidth) * selectedIndex;
            focusHeight = event.contentHeight;
            focusX = 0;
            focusWidth = event.contentWidth;
        } else {
            focusX = 0;
            focusY = 0;
            focusHeight = extraHeight + 20;
            focusWidth = extraWidth;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // An empty list consumes no key.
        if (items.size() == 0) {
            return false;
        }
        boolean handled = false;
        if (!inlineMode || !inlineCollapsed) {
            handled = super.handleKey(keyCode, gameAction);
        }
        if (!handled) {
            // FIRE toggles in multiple mode and switches the view in inline mode. Otherwise it
            // selects the focused item, and an implicit list also fires the select command, or OK
            // when none is set.
            if (gameAction == Canvas.FIRE) {
                if (multiple) {
                    ((ChoiceItem) focusedItem).toggle();
                } else if (inlineMode) {
                    if (inlineCollapsed) {
                        expandInline();
                    } else {
                        setSelected(focusedIndex, true);
                        collapseInline();
                    }
                    invalidateParents();
                } else {
                    setSelected(focusedIndex, true);
                    if (implicitMode) {
                        Layout layout = getScreen();
                        if (layout != null) {
                            Command command = selectCommand;
                            if (command == null) {
                                command = Constants.okCommand;
                            }
                            layout.dispatchCommand(command);
                        }
                    }
                }
                // Closes an action screen after a choice, except for implicit lists. An inline list
                // counts here only once its collapsed line is showing.
                if (choiceType != Choice.IMPLICIT && (!inlineMode || inlineCollapsed) && getScreen() instanceof BaseActionScreen) {
                    requestFocus();
                }
                return true;
            }
            // Number keys '1'..'9' select the matching entry directly
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Key '3' (code 51) gives index 2. Keys past the item count fall through
                // unhandled.
                int index = keyCode - Canvas.KEY_NUM1;
                if (index < items.size() && (!inlineMode || !inlineCollapsed)) {
                    setSelected(index, true);
                    if (inlineMode) {
                        collapseInline();
                    }
                    if (choiceType != Choice.IMPLICIT && getScreen() instanceof BaseActionScreen) {
                        requestFocus();
                    }
                    if (implicitMode) {
                        Layout layout = getScreen();
                        if (layout != null) {
                            Command command = selectCommand;
                            if (command == null) {
                                command = Constants.okCommand;
                            }
                            layout.dispatchCommand(command);
                        }
                    }
                    return true;
                }
            } else if (inlineMode && !inlineCollapsed) {
                collapseInline();
                return true;
            }
        }
        return handled;
    }

    /**
     * Replaces the default confirm command. For type 2 only Mark is removed, so Unmark stays. For
     * the other types OK and any earlier select command are removed. listener is set around
     * addCommand so commands route back to this list.
     */
    public void setSelectCommand(Command command) {
        if (choiceType == Choice.MULTIPLE) {
            removeCommand(markCommand);
        } else {
            removeCommand(Constants.okCommand);
            if (selectCommand != null) {
                removeCommand(selectCommand);
            }
        }
        listener = this;
        addCommand(command);
        selectCommand = command;
        listener = this;
    }

    /**
     * Un-focusing an inline list switches it to the one-line view and takes its commands off the
     * menu bar.
     */
    public void setStyle(Resources resources) {
        if (inlineMode) {
            if (inlineCollapsed) {
                inlineList.applyStyle(resources);
            } else {
                inlineCollapsed = true;
                invalidateParents();
            }
            applyStyle(resources);
            Layout layout = getScreen();
            if (layout != null) {
                layout.clearActiveItem(this);
            }
        } else {
            super.setStyle(resources);
        }
    }

    /**
     * Focusing the one-line inline view puts its commands on the menu bar. It returns the style
     * that was active before the new resources were applied.
     */
    public Resources replaceStyle(Resources resources) {
        if (inlineMode && inlineCollapsed) {
            Resources previous = this.style;
            inlineList.applyStyle(resources);
            applyStyle(resources);
            Layout layout = getScreen();
            if (layout != null) {
                layout.setActiveItem(this);
            }
            return previous;
        }
        return super.replaceStyle(resources);
    }

    public void readStyleAndReset(Resources resources, boolean focused) {
        super.readStyleAndReset(resources, focused);
        if (inlineMode && inlineList.image == null) {}
    }

    /**
     * OK, Mark and the select command all choose the focused item. Unmark clears it, which has
     * effect only in multiple mode. Any other command is passed to the listener, if one is set.
     */
    public void onItemCommand(Command command, Event event) {
        if (command != Constants.okCommand && command != markCommand && command != selectCommand) {
            if (command == unmarkCommand) {
                if (focusedIndex != -1) {
                    setSelected(focusedIndex, false);
                }
            } else if (externalListener != null) {
                externalListener.onItemCommand(command, event);
            }
        } else if (focusedIndex != -1) {
            setSelected(focusedIndex, true);
            if (inlineMode) {
                if (inlineCollapsed) {
                    expandInline();
                } else {
                    collapseInline();
                }
                invalidate();
            }
        } else if (inlineMode && inlineCollapsed) {
            expandInline();
        }
    }
}
