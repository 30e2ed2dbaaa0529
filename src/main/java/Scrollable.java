/**
 * Listener of a BaseActionScreen: gets, on the next poll, each item whose state changed.
 */
public interface Scrollable
{

    /**
     * item is the one whose state changed.
     */
    public abstract void onEvent(Event item);
}
