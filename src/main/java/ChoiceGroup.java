import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A choice list in one of four modes picked by the type code: 1 exclusive, 2 multiple, 3 popup, 4
 * inline. The inline mode shows a collapsed one-line InlineList and expands into the full list.
 */
public class ChoiceGroup extends BaseList implements CommandListener {
    /**
     * Type 8 is the MIDP ITEM command type. Mark and Unmark are added only for the multiple-choice
     * type 2.
     */
    public static final Command markCommand = new Command("Mark", 8, 9);
    public static final Command unmarkCommand = new Command("Unmark", 8, 10);
    private int selectedIndex;
    private boolean multiple;
    private int choiceType;
    private boolean popupMode;
    private Command selectCommand;
    /**
     * This is static, so every instance shares one check image, drawn with the colours of
     * whichever instance builds it first.
     */
    private static Image checkImage;
    private boolean inlineMode;
    private int checkLineColor = 0;
    private int checkFillColor = 16777215;
    private InlineList inlineList;
    private boolean inlineExpanded;
    private int savedScroll;
    private CommandListener listener;

    public ChoiceGroup(String label, int type, Resources resources) {
        this(label, type, new String[0], null, resources, false);
    }

    /**
     * Type 3 is accepted only together with popup == true. Any other code outside 1 to 4 throws.
     * When images is non-null it must be the same length as labels.
     */
    public ChoiceGroup(String label, int type, String[] labels, Image[] images, Resources resources, boolean popup) {
        super(label, false, resources, -1, -1);
        if (type != 1) {
            if (type == 2) {
                multiple = true;
            } else if (type == 4) {
                inlineMode = true;
                inlineExpanded = true;
                inlineList = new InlineList(null, null, theme);
                inlineList.setFlags(8);
                inlineList.setAlign(2);
                inlineList.parent = this;
            } else {
                // This branch is reached for type 3 without popup and for any unknown type code.
                if (type != 3 || !popup) {
                    throw new IllegalArgumentException();
                }
                popupMode = true;
                // Marks the popup as needing its pending state applied before it is next shown.
                dirty = true;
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
        if (type == 2) {
            addCommand(markCommand);
            addCommand(unmarkCommand);
        } else {
            addCommand(Commands.okCommand);
        }
        owner = this;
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
     * Returns the index of the new item, which is the last one. In an expanded inline list with
     * nothing selected, the collapsed line shows this label and index 0 becomes selected.
     */
    public int append(String label, Image image, Resources resources) {
        append(new ChoiceItem(label, image, choiceType, resources));
        if (inlineMode && inlineExpanded && selectedIndex == -1) {
            inlineList.setLabel(label);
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
     * choice is stored in pendingIndex and applied later.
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
            if (shown) {
                onSelect(index, item);
            } else {
                dirty = true;
                pendingIndex = index;
            }
            if (inlineMode) {
                inlineList.setLabel(item.getLabel());
            }
        }
        // Any change while shown forces a refresh. The shown flag is cleared so the refresh
        // re-lays out the list.
        if (shown) {
            shown = false;
            refresh();
        }
    }

    public void paint(int x, int y, int width, int height, Graphics graphics) {
        if (inlineMode && inlineExpanded) {
            inlineList.paint(x, y, width, height, graphics);
        } else {
            super.paint(x, y, width, height, graphics);
        }
    }

    public void layout(int x, int y) {
        super.layout(x, y);
        if (inlineMode) {
            if (inlineList.icon == null) {
                inlineList.setIcon(getCheckImage());
            }
            if (inlineExpanded) {
                // An expanded inline list with no label yet falls back to the first item's label.
                if (inlineList.getLabel() == null && items.size() > 0) {
                    ChoiceItem first = (ChoiceItem) items.get(0);
                    inlineList.setLabel(first.getLabel());
                }
                if (!inlineList.positioned) {
                    // The collapsed line is inset by the total of the frame paddings. It is only
                    // placed once, because positioned stays set after that.
                    int offset = topPad + sidePad + titlePad + bodyPad + sidePad + bottomPad;
                    inlineList.setPosition(x + offset, y + offset);
                }
                // While expanded, this widget takes its size from the one-line InlineList.
                viewWidth = inlineList.viewWidth;
                viewHeight = inlineList.viewHeight;
            }
        }
    }

    public String getTypeName() {
        return "choicegroup";
    }

    /**
     * Switches to the one-line view. If the list had scrolled up since closeInline saved
     * scrollPos, the parent scrolls by the same amount, e.g. saved 40 and now 10 adds 30. A
     * negative scrollOffset is pulled back by the height lost, but never past 0.
     */
    private void openInline() {
        inlineExpanded = true;
        int delta = savedScroll - scrollPos;
        if (delta > 0 && parent instanceof BaseList) {
            ((BaseList) parent).scrollOffset += delta;
        }
        lastPointer = -9999;
        if (scrollOffset < 0) {
            scrollOffset += viewHeight - inlineList.viewHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        updateScroll();
    }

    /**
     * Expands into the full list with the cursor on the selected row. The row top is (row height +
     * lineGap) * index, e.g. height 14, gap 2, index 3 gives 48. An empty event (start == end)
     * puts the cursor at the top with a default height.
     */
    private void closeInline() {
        savedScroll = scrollPos;
        inlineExpanded = false;
        selectItem(selectedIndex);
        // This assumes selectedIndex is a valid row. A value of -1 would throw here.
        Event event = events[selectedIndex];
        if (event.start != event.end) {
            cursorTop = (event.height + lineGap) * selectedIndex;
            cursorHeight = event.height;
            lastPointer = 0;
            indent = event.depth;
        } else {
            lastPointer = 0;
            cursorTop = 0;
            cursorHeight = rowHeight + 20;
            indent = baseIndent;
        }
    }

    public boolean keyPressed(int keyCode, int gameAction) {
        // An empty list consumes no key.
        if (items.size() == 0) {
            return false;
        }
        boolean handled = false;
        if (!inlineMode || !inlineExpanded) {
            handled = super.keyPressed(keyCode, gameAction);
        }
        if (!handled) {
            // Game action 8 is FIRE. It toggles in multiple mode and switches the view in inline
            // mode. Otherwise it selects the focused item, and a popup also fires the select
            // command, or OK when none is set.
            if (gameAction == 8) {
                if (multiple) {
                    ((ChoiceItem) focusedItem).toggle();
                } else if (inlineMode) {
                    if (inlineExpanded) {
                        closeInline();
                    } else {
                        setSelected(focusIndex, true);
                        openInline();
                    }
                    updateScroll();
                } else {
                    setSelected(focusIndex, true);
                    if (popupMode) {
                        Layout layout = getLayout();
                        if (layout != null) {
                            Command command = selectCommand;
                            if (command == null) {
                                command = Commands.okCommand;
                            }
                            layout.onCommand(command);
                        }
                    }
                }
                // Closes an action screen after a choice, except for popups. An inline list counts
                // here only once its collapsed line is showing.
                if (choiceType != 3 && (!inlineMode || inlineExpanded) && getLayout() instanceof BaseActionScreen) {
                    dismiss();
                }
                return true;
            }
            // Number keys '1'..'9' select the matching entry directly
            if (keyCode >= 49 && keyCode <= 57) {
                // Key '3' (code 51) gives index 2. Keys past the item count fall through
                // unhandled.
                int index = keyCode - 49;
                if (index < items.size() && (!inlineMode || !inlineExpanded)) {
                    setSelected(index, true);
                    if (inlineMode) {
                        openInline();
                    }
                    if (choiceType != 3 && getLayout() instanceof BaseActionScreen) {
                        dismiss();
                    }
                    if (popupMode) {
                        Layout layout = getLayout();
                        if (layout != null) {
                            Command command = selectCommand;
                            if (command == null) {
                                command = Commands.okCommand;
                            }
                            layout.onCommand(command);
                        }
                    }
                    return true;
                }
            } else if (inlineMode && !inlineExpanded) {
                openInline();
                return true;
            }
        }
        return handled;
    }

    /**
     * Replaces the default confirm command. For type 2 only Mark is removed, so Unmark stays. For
     * the other types OK and any earlier select command are removed. owner is set around
     * addCommand so commands route back to this list.
     */
    public void setSelectCommand(Command command) {
        if (choiceType == 2) {
            removeCommand(markCommand);
        } else {
            removeCommand(Commands.okCommand);
            if (selectCommand != null) {
                removeCommand(selectCommand);
            }
        }
        owner = this;
        addCommand(command);
        selectCommand = command;
        owner = this;
    }

    /**
     * Focusing an inline list switches it to the one-line view and asks the layout to give it
     * focus.
     */
    public void setFocus(Resources resources) {
        if (inlineMode) {
            if (inlineExpanded) {
                inlineList.setResources(resources);
            } else {
                inlineExpanded = true;
                updateScroll();
            }
            setResources(resources);
            Layout layout = getLayout();
            if (layout != null) {
                layout.requestFocus(this);
            }
        } else {
            super.setFocus(resources);
        }
    }

    /**
     * Leaving the one-line inline view gives focus back to the layout. It returns the theme that
     * was active before the new resources were applied.
     */
    public Resources traverse(Resources resources) {
        if (inlineMode && inlineExpanded) {
            Resources previous = this.theme;
            inlineList.setResources(resources);
            setResources(resources);
            Layout layout = getLayout();
            if (layout != null) {
                layout.releaseFocus(this);
            }
            return previous;
        }
        return super.traverse(resources);
    }

    public void setFocusAt(Resources resources, boolean focused) {
        super.setFocusAt(resources, focused);
        if (inlineMode && inlineList.icon == null) {}
    }

    /**
     * OK, Mark and the select command all choose the focused item. Unmark clears it, which has
     * effect only in multiple mode. Any other command is passed to the listener, if one is set.
     */
    public void commandAction(Command command, Event event) {
        if (command != Commands.okCommand && command != markCommand && command != selectCommand) {
            if (command == unmarkCommand) {
                if (focusIndex != -1) {
                    setSelected(focusIndex, false);
                }
            } else if (listener != null) {
                listener.commandAction(command, event);
            }
        } else if (focusIndex != -1) {
            setSelected(focusIndex, true);
            if (inlineMode) {
                if (inlineExpanded) {
                    closeInline();
                } else {
                    openInline();
                }
                refresh();
            }
        } else if (inlineMode && inlineExpanded) {
            closeInline();
        }
    }
}
