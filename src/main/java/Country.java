/*
 * Holds an id, a display text and an optional image for one selectable entry, with static helpers
 * that look an entry up by id, list the entry texts, find an entry's list position and put an
 * "any" choice in front. An entry can also be read from a data stream as an int followed by a UTF
 * string.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Country {

    public int id;
    public String text;
    public Image icon = null;

    public Country() { }

    public Country(int id, String name) {
        this.id = id;
        this.text = name;
    }

    public Country(int id, String name, Image image) {
        this.id = id;
        this.text = name;
        this.icon = image;
    }

    /**
     * Reads in this order: int id, then a modified-UTF string; icon stays null.
     */
    public Country(DataInputStream in) throws IOException {
        id = in.readInt();
        text = in.readUTF();
    }

    /**
     * A linear search in which the first match wins; a miss returns a new placeholder with id -1
     * and text "-", so the result is never null.
     */
    public static Country find(int id, Country[] countries) {
        Country country = null;
        for (int i = 0; i < countries.length && country == null; i++) {
            if (countries[i].id == id) {
                country = countries[i];
            }
        }
        if (country == null) {
            country = new Country();
            country.id = -1;
            country.text = "-";
        }
        return country;
    }

    public static String[] texts(Country[] countries, boolean propose) {
        String[] names;
        // An empty array with propose set yields the single text "-", so a choice list built from
        // it is never empty; otherwise there is one text per entry, in order.
        if (countries.length != 0 || !propose) {
            names = new String[countries.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = countries[i].text;
            }
        } else {
            names = new String[1];
            names[0] = "-";
        }
        return names;
    }

    // returns index, or 0 if item is not found
    public static int indexOf(Country[] countries,
                             short id, int offset, RateMe midlet) {
        int index = 0;
        // An id of -1 returns 0 without searching. On a miss, one request is sent and the
        // categories it loads are searched once more; a second miss returns 0. The offset lets
        // callers account for entries placed in front, such as "any".
        if (id != -1) {
            boolean found = false;
            byte tries = 0;
            while (true) {
                for (int i = 0; i < countries.length && !found; i++) {
                    if (countries[i].id == id) {
                        index = i + offset;
                        found = true;
                    }
                }
                if (!found && tries == 0) {
                    midlet.sendRequest
                            ("/ctgmngr", (byte) 90,
                                    new StringBuffer());
                    // The second pass searches whatever categories array the midlet holds after
                    // the request.
                    countries = midlet.categories;
                } else if (found) { // found it
                    break;
                }
                // tries bounds the loop to two passes, so at most one request is sent.
                tries++;
                if (tries < 2) continue;
                break;
            }
        }
        return index;
    }

    /**
     * "any" goes to index 0 and every name shifts up by one, matching the offset that indexOf
     * accepts: ["A","B"] becomes ["any","A","B"].
     */
    public static String[] prependAny(String[] names) {
        String[] withAny = new String[names.length + 1];
        withAny[0] = "any";
        System.arraycopy(names, 0, withAny, 1, names.length);
        return withAny;
    }
}
