/*
 * Collects JPEG files under every file-system root, orders them with a comparison defined on
 * NavImages, and builds a screen showing one fixed-size page of them. scanFolder walks folders
 * recursively and adds a NavImages with the modification time for each ".jpg" file. createPage
 * rescans, heap-sorts the list in place, then loads thumbnails for the requested page. Security
 * errors reach the caller, while other errors for one folder or file skip it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class Paginator {
    /**
     * Number of entries shown on one page.
     */
    public static byte PAGE_SIZE = 5;
    /**
     * Read once from the file.separator property and shared by all instances, with "/" when the
     * property is absent.
     */
    public static String separator;
    public Vector imageFiles = new Vector();
    public int page;
    public int pageCount;
    public int selectedIndex = -1;
    public Image selectedImage = null;

    public Paginator() {
        if (separator == null) {
            separator = System.getProperty("file.separator");
            if (separator == null) {
                separator = "/";
            }
        }
    }

    public void scanFolder(String folder)
            throws Exception {
        Enumeration list = null;
        FileConnection fc = null;
        if (folder == null) {
            folder = "file:///";
            imageFiles.removeAllElements();
            list = FileSystemRegistry.listRoots();
        } else {
            try {
                fc = (FileConnection)
                        Connector.open(folder, Connector.READ);
                // The second argument also lists hidden entries. The connection is closed right
                // after listing, and the enumeration is used afterwards.
                list = fc.list("*", true);
                fc.close();
            } catch (SecurityException se) {
                throw se;
            } catch (Exception e) {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ce) {
                }
                // A folder that cannot be opened or listed counts as empty.
                list = new Vector().elements();
            }
        }
        while (list.hasMoreElements()) {
            try {
                String fileName = (String) list.nextElement();
                // Names ending in "/" are subfolders and are scanned recursively, except the one
                // name excluded here.
                if (fileName.endsWith("/")) {
                    if (!fileName.equals("_PAlbTN/")) {
                        scanFolder(folder + fileName);
                    }
                    continue;
                } else if (fileName.toLowerCase().endsWith(".jpg")) {
                    try {
                        fc = (FileConnection)
                                Connector.open(folder + fileName, Connector.READ);
                        imageFiles.addElement(new NavImages
                                (folder + fileName, fc.lastModified()));
                        fc.close();
                    } catch (SecurityException se) {
                        throw se;
                    } catch (Exception nsfe) {
                        continue;
                    }
                }
            } catch (SecurityException se) {
                throw se;
            } catch (Exception e) {
            }
        }
    }

    public Event createPage(RateMe midlet, Command backCommand, int pageNumber)
            throws Exception {
        // The whole file system is scanned again on every call.
        scanFolder(null);

        if (imageFiles.size() > 0) {
            sort(imageFiles);
        }

        // pageNumber is 1-based. Example: 12 files at 5 per page give 3 pages, and page 3 covers
        // indices 10 and 11.
        pageNumber--;
        pageCount = imageFiles.size() / PAGE_SIZE;
        if (imageFiles.size() % PAGE_SIZE != 0) {
            pageCount++;
        }

        int first = pageNumber * PAGE_SIZE;
        int last = Math.min(first + PAGE_SIZE, imageFiles.size());
        int count = 0;
        boolean done = false;
        Vector pageItems = new Vector();
        NavImages navImages;
        for (int index = first; index < last && !done; index++) {
            // selectedIndex is the entry being loaded and is -1 outside this loop.
            selectedIndex = index;
            navImages = (NavImages) imageFiles.elementAt(index);
            Image image = navImages.loadThumbnail();
            String fileName = navImages.path;
            // Only the part after the last separator character is shown, unless that separator is
            // the last character.
            int sIndex = fileName.lastIndexOf(separator.charAt(0));
            if (sIndex > -1 && sIndex < fileName.length() -1) {
                fileName = fileName.substring
                        (fileName.lastIndexOf(separator.charAt(0)) + 1,
                                fileName.length());
            }
            Country item = new Country
                    (6, fileName, RateMe.iconImages[6]);
            // Each entry gets its thumbnail, or the shared default when loading returned null.
            if (image != null) {
                item.icon = image;
            } else {
                item.icon = NavImages.defaultThumbnail;
            }
            pageItems.addElement(item);

            count++;
            if (count >= PAGE_SIZE) {
                done = true;
            }
        }

        selectedIndex = -1;
        Country[] imageNames = new Country[pageItems.size()];
        pageItems.copyInto(imageNames);
        Event result;
        // With no files pageCount is 0, and a message item replaces the list screen.
        if (pageCount > 0) {
            result = new SearchableListScreen
                    (null, imageNames, midlet, page, pageCount, backCommand,
			    Constants.STYLE_NORMAL);
        } else {
            result = new CountryList(null, "No pics found on the selected folder.",
			    Constants.STYLE_NORMAL);
        }

        return result;
    }

    // Sort using heap sort
    public static void sort(Vector vector) {
        // Builds a max-heap from index size/2 down to 0, then moves the largest remaining element
        // to the end and shrinks the heap, so compare order ends up ascending.
        for (int i = vector.size() / 2; i >= 0; i--) {
            siftDown(vector, i, vector.size());
        }
        for (int i = vector.size() - 1; i > 0; i--) {
            swap(vector, 0, i);
            siftDown(vector, 0, i);
        }
    }

    // Helper function for sorting using heap sort
    private static void siftDown(Vector vector, int i, int length) {
        // The item is held aside while larger children move up into the hole, and it is written
        // once into its final slot.
        NavImages item = (NavImages) vector.elementAt(i);
        while (2 * i + 1 < length) {
            // Pick larger of the two children
            int k = 2 * i + 1;
            // When k is the last index, only a left child exists.
            if (k != length - 1) { // has both children
                if (((NavImages) vector.elementAt(k)).compare
                        (vector.elementAt(k + 1)) < 0) {
                    k++; // k is now index of larger child
                }
            }
            // Stops once the held item is not smaller than its larger child, which keeps the heap
            // property below i.
            if (item.compare(vector.elementAt(k)) < 0) {
                // move child up one level
                vector.setElementAt(vector.elementAt(k), i);
                i = k; // make it a candidate of being swapped with item
            } else { // can insert item in place
                break;
            }
        }
        vector.setElementAt(item, i);
    }

    /**
     * Exchanges two elements of the vector in place.
     */
    public static final void swap(Vector vector, int i, int j) {
        Object temp = vector.elementAt(i);
        vector.setElementAt(vector.elementAt(j), i);
        vector.setElementAt(temp, j);
    }
}
