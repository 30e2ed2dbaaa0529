/*
 * Text helpers for drawing: split cuts at one character, wrap turns text into lines that fit pixel
 * widths with the help of splitLine, and fixBidi reorders text containing Hebrew letters through
 * reverseHebrewRuns. wrap and splitLine share one rule: the first line gets firstWidth and every
 * later line gets lineWidth. Both append into a LineList that the caller converts to an array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtils {
    public TextUtils() {
        super();
    }

    /**
     * Empty pieces are kept: "a,,b" split on ',' gives "a", "" and "b", and a trailing separator
     * adds a final empty string. Text with no separator comes back as a one-element array holding
     * the same string.
     */
    public static String[] split(String text, char separator) {
        char[] chars = text.toCharArray();
        int start = 0;
        LineList parts = null;
        for (int index = 0; index < chars.length; index++) {
            if (chars[index] == separator) {
                if (parts == null) {
                    parts = new LineList();
                }
                parts.add(new String(chars, start, index - start));
                start = index + 1;
            }
        }
        if (parts == null) {
            return new String[]{text};
        }
        parts.add(new String(chars, start, chars.length - start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static String[] wrap(String text, Font font, int firstWidth, int lineWidth) {
        // Wrapping is skipped for non-positive widths and for text that fits the first width; in
        // the second case only newlines break lines.
        if (firstWidth > 0 && lineWidth > 0) {
            boolean hasNewline = text.indexOf(10) != -1;
            int textWidth = font.stringWidth(text);
            if (textWidth <= firstWidth) {
                if (hasNewline) {
                    return split(text, '\n');
                }
                return new String[]{text};
            }
            LineList lines = new LineList();
            if (hasNewline) {
                char[] chars = text.toCharArray();
                int start = 0;
                for (int index = 0; index < chars.length; index++) {
                    // A line ends at each newline or at the last character. The last character is
                    // included unless it is a newline, so a trailing newline yields no empty final
                    // line.
                    if (chars[index] == '\n' || index == chars.length - 1) {
                        String line;
                        if (index == chars.length - 1 && chars[index] != '\n') {
                            line = new String(chars, start, index + 1 - start);
                        } else {
                            line = new String(chars, start, index - start);
                        }
                        int width = font.stringWidth(line);
                        if (width <= firstWidth) {
                            lines.add(line);
                        } else {
                            splitLine(line, font, width, firstWidth, lineWidth, lines);
                        }
                        start = index + 1;
                        // Every paragraph after the first starts on a later line and is measured
                        // against lineWidth.
                        firstWidth = lineWidth;
                    }
                }
            } else {
                splitLine(text, font, textWidth, firstWidth, lineWidth, lines);
            }
            return (String[]) lines.toArray(new String[lines.size()]);
        }
        return new String[]{text};
    }

    // Breaks a line at spaces, estimating characters per line from the average character width
    public static void splitLine(String text, Font font, int totalWidth, int firstWidth, int lineWidth, LineList lines) {
        try {
            char[] chars = text.toCharArray();
            // This is the average character width in hundredths of a pixel, so count is an
            // estimate, not a measurement. For example, 300 pixels over 50 characters gives 600,
            // and a first width of 100 gives a count of 16.
            int charWidth = totalWidth * 100 / chars.length;
            int start = 0;
            while (true) {
                int count = Math.max(1, firstWidth * 100 / charWidth);
                int end = count + start;
                if (end >= chars.length) {
                    lines.add(new String(chars, start, chars.length - start));
                    return;
                }
                // Walks back to the last space at or before end. If there is none down to start,
                // it breaks hard at count characters. A space at start itself produces an empty
                // line.
                while (chars[end] != ' ') {
                    if (--end < start) {
                        end = count + start;
                        break;
                    }
                }
                lines.add(new String(chars, start, end - start));
                // A space at the break is dropped from the next line. A hard break keeps its
                // character there, except that a tab is skipped.
                if (chars[end] != ' ' && chars[end] != '\t') {
                    start = end;
                } else {
                    start = end + 1;
                }
                firstWidth = lineWidth;
            }
        } catch (ArithmeticException e) {
            System.out.println("unable to split: " + e);
            e.printStackTrace();
            System.out.println("complete width=" + totalWidth + " number of chars=" + text.length());
        }
    }

    /**
     * Text without Hebrew letters is returned unchanged. Otherwise spaces split it into words,
     * each newline becomes its own word, and reverseHebrewRuns rebuilds each word. The words are
     * rejoined with single spaces, so "a\nb" becomes "a \n b".
     */
    public static String fixBidi(String text) {
        boolean noHebrew = containsNoHebrew(text);
        String result = "";
        if (!noHebrew) {
            Vector words = new Vector();
            String word = "";
            for (int index = 0; index < text.length(); index++) {
                char ch = text.charAt(index);
                if (ch == ' ') {
                    words.addElement(word);
                    word = "";
                } else if (ch == '\n') {
                    words.addElement(word);
                    words.addElement(new Character(ch).toString());
                    word = "";
                } else {
                    word = word + ch;
                }
            }
            words.addElement(word);
            for (int index = 0; index < words.size(); index++) {
                String fixed = reverseHebrewRuns((String) words.elementAt(index));
                words.setElementAt(fixed, index);
                if (result.length() > 0) {
                    result = result + ' ';
                }
                result = result + fixed;
            }
            return result;
        }
        result = text;
        return result;
    }

    // True when the text has no letters in the Hebrew range (alef to tav)
    public static boolean containsNoHebrew(String text) {
        boolean noHebrew = true;
        for (int index = text.length() - 1; index >= 0 && noHebrew; index--) {
            if (text.charAt(index) >= '\u05d0' && text.charAt(index) <= '\u05ea') {
                noHebrew = false;
            }
        }
        return noHebrew;
    }

    /**
     * Hebrew letters keep their order, while each run of other characters between them is reversed
     * as it is collected. A hyphen at one end of a run moves to the other end, so "12-" is
     * collected as "-21" and emitted as "21-".
     */
    private static String reverseHebrewRuns(String text) {
        StringBuffer result = new StringBuffer();
        StringBuffer run = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch >= '\u05d0' && ch <= '\u05ea') {
                if (run.length() > 0) {
                    if (run.charAt(0) == '-') {
                        run.deleteCharAt(0);
                        run.append('-');
                    } else if (run.charAt(run.length() - 1) == '-') {
                        run.deleteCharAt(run.length() - 1);
                        run.insert(0, '-');
                    }
                    result.append((Object) run);
                    run.setLength(0);
                }
                result.append(ch);
            } else {
                run.insert(0, ch);
            }
        }
        if (run.length() > 0) {
            if (run.charAt(0) == '-') {
                run.deleteCharAt(0);
                run.append('-');
            } else if (run.charAt(run.length() - 1) == '-') {
                run.deleteCharAt(run.length() - 1);
                run.insert(0, '-');
            }
            result.append((Object) run);
            run.setLength(0);
        }
        return result.toString();
    }
}
