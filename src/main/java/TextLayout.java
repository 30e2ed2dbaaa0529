/**
 * Text layout setting: the widest a line of text may be, set at start-up from the screen width.
 */
public final class TextLayout
{

    /**
     * Stays 0 until start-up sets it.
     */
    public static int maxWidth;

}
