/**
 * Builds user-facing strings from fixed template pieces: format takes a template id and an
 * argument array, and returns the pieces with the arguments placed between them. The static block
 * fills two templates and leaves both indexMap entries null, so format uses the arguments in the
 * order given.
 */
public final class Messages {
    private static short[][] indexMap;
    private static String[][] templates;
    public static final String shareTitle = null;
    public static final String shareBody = null;
    public static final String shareFooter = null;
    public static final String shareLink = null;

    static {
        Messages.indexMap = new short[2][];
        Messages.templates = new String[2][];
        Messages.templates[0] = new String[] { "PicMeUp - ", ":\n", "" };
        Messages.templates[1] = new String[] { "Your friend ", " is inviting you to use Pic Me Up FOR FREE! Just follow the link: ", " IT'S FREE!!" };
    }

    public Messages() {
        super();
    }

    // Interleaves template pieces with the arguments, reordered by indexMap when one is set
    public static final String format(int id, String[] args) {
        short[] order = indexMap[id];
        String[] values;
        // A non-null order picks arguments by position, so args must hold every index it names.
        if (order != null) {
            values = new String[order.length];
            for (int index = 0; index < values.length; index++) {
                values[index] = args[order[index]];
            }
        } else {
            values = args;
        }
        String[] parts = templates[id];
        StringBuffer buffer = new StringBuffer();
        // Piece i goes before value i, and any remaining pieces are appended after the last value.
        // For three pieces and two values the result is piece0, value0, piece1, value1, piece2.
        // More values than pieces would index past parts.
        for (int index = 0; index < values.length; index++) {
            buffer.append(parts[index]).append(values[index]);
        }
        for (int index = values.length; index < parts.length; index++) {
            buffer.append(parts[index]);
        }
        return buffer.toString();
    }
}
