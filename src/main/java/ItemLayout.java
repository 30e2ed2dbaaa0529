/**
 * A row-wide background: without a label it starts at x 0, and an inline label with one of its
 * own shares it with the item (see Event.paintFrame).
 */
public class ItemLayout extends ItemIcon
{

    public ItemLayout(int color)
    {
        // The fill is the same as ItemIcon's; only the type differs, which is what marks the
        // background as row-wide.
        super(color);
    }

}
