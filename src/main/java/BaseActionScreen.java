/*
 * Builds a form-like screen on Layout whose content holds Event items in insertion order, and
 * queues items for a Scrollable listener. Items queued with queueItem go to listener.onEvent in
 * first-in order when flushQueue runs. needsRepaint calls flushQueue before deferring to the
 * superclass, so queued items are delivered at the next repaint check.
 */
import javax.microedition.lcdui.Image;

public class BaseActionScreen extends Layout {
    public Scrollable listener;
    private CommandSet pending;
    public BaseActionScreen(String name, Resources resources) {
        this(name,null, resources);
    }

    public BaseActionScreen(String name, Event items[], Resources resources) {
        super(name,resources,true);
        if(items != null) {
            for(int i=0;i<items.length;i++) {
                this.content.addItem(items[i]);
            }
        }
    }

    /**
     * Returns the new item's index, which is the item count minus one: the first item added to an
     * empty content gets 0.
     */
    public int add(Event item) {
        content.addItem(item);
        return content.getItemCount() - 1;
    }

    public int addItem(Event item, Resources resources) {
        item.applyStyle(resources);
        content.addItem(item);
        return content.getItemCount() - 1;
    }

    public int addText(String text, Resources resources) {
        return add(new CountryList(null,text,resources));
    }
    public int addImage(Image img, Resources resources) {
        return add(new ImageItem(null, img, 0, null, resources));
    }
    public int addImage(Image img) {
        return add(new ImageItem(null, img, 0, null));
    }
    public Event itemAt(int index) {
        return content.getItem(index);
    }
    public void setListener(Scrollable listener) {
        this.listener = listener;
    }

    public String getScreenName() {
        return "form";
    }
    /**
     * Items queued while no listener is set are dropped, not kept for later.
     */
    public void queueItem(Event item) {
        if(listener!=null) {
            if(pending == null) pending = new CommandSet();
            pending.add(item);
        }
    }
    /**
     * Each item is removed from the front before onEvent is called, so items arrive in queue order
     * and each is delivered once.
     */
    public void flushQueue() {
        if(pending == null || listener == null) return;
        while(pending.size()>0) {
            Event item = (Event)pending.remove(0);
            listener.onEvent(item);
        }
    }
    public boolean needsRepaint() {
        if(listener != null && pending!=null && pending.size()>0) {
            flushQueue();
        }
        return super.needsRepaint();
    }
}
