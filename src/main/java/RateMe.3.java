import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * MIDlet that runs each numbered screen state of the app. run() builds the screen or request for
 * lastState, and history holds the Transition entries to go back to.
 */
public class RateMe extends MIDlet implements CommandListener, Runnable {

    public static RateMe instance;
    private boolean appStarted = false;
    public Fonts display = new Fonts();
    private PageCache cache = null;
    private BackgroundWorker backgroundTask;
    private String pendingText = null;
    public long startTime;
    private boolean firstRun = true;
    public volatile byte currentScreen;
    public byte lastState;
    public BaseActionScreen mainForm = new BaseActionScreen(null, Constants.SCREEN_TEXT);
    public Poller2 notifier;
    public volatile Stack history = new Stack();
    public volatile Transition pendingState;
    public volatile Transition currentTask;
    public volatile Transition pendingDisplay;
    public Button currentUser;
    public Button profileUser;
    private Image defaultAvatar;
    private Spinner picChooser;
    public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
    private DataOutputStream requestStream = new DataOutputStream(requestBuffer);
    private Vector entries = new Vector();
    private int countryCode = -1;
    private int countryId = -1;
    public static Country[] countries;
    public AlbumRef[] pics = null;
    public Button[] buttons = null;
    public MessageItem[] messages = null;
    public SerializedRecord[] comments = null;
    public Country[] categories = null;
    public String[] ageOptions = null;
    public AlbumRef currentPic = null;
    public AlbumRef pendingPicture = null;
    public AlbumRef helpBar = null;
    public AlbumRef currentPic2 = null;
    private Button cancelButton;
    private String messageText;
    private byte detailsCode;
    public LibraryEntry attachment;
    private boolean composingMessage = false;
    public int messageIndex;
    public byte lastAction = -1;
    private LibraryEntry[] bookmarks;
    private LibraryEntry[] blockedUsers;
    private LibraryEntry pendingRequest;
    public int messagePage;
    public int pageCount;
    private int commentIndex;
    private int commentTotal;
    private int itemsPerPage;
    private int columnCount;
    private int picIndex;
    private int picTotal;
    public volatile int unreadCount = 0;
    public static int clientId;
    public static int clientKey;
    public static final Image[] bannerImages = new Image[3];
    public static Image[] iconImages = null;
    public EventDispatcher eventDispatcher = new EventDispatcher(this);
    private Paginator localPics;
    public static int headerHeight;
    private byte errorCode;
    private String detailsMessage = null;
    private boolean autoLogin = false;

    /**
     * Builds and shows the screen for lastState, or runs the request that state stands for. Every
     * path ends by setting notifier.taskDone. pendingState goes onto history only when ok stays
     * true. A non-null newState is shown after the switch, so a case can hand off to another
     * screen instead of building one.
     */
    public void run() {

        boolean ok = true;
        Transition newState = null;

        // cases that break out of "handled" skip the logout/exit handling after the switch
        handled:
        {
            try {
                StringBuffer error = new StringBuffer();

                switch (lastState) {
                    case 2: {

                        eventDispatcher.load(new Long(-1L));
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        try {

                            screen.addImage(Fonts.titleImage("Pic Me Up"));
                            screen.addImage(bannerImages[0]);
                            String[] labels = new String[]{
                                    "Rate Pics",
                                    "Top Rated",
                                    "Login",
                                    "Create User",
                                    "Invite Friends",
                                    "Test Connection",
                                    "Help",
                                    "About"};

                            Image[] icons = new Image[labels.length];
                            for (int i = 0; i < icons.length; i++) {
                                String path = null;
                                switch (i) {
                                    case 0:
                                        path = "/ml0.png";
                                        break;
                                    case 1:
                                        path = "/ml1.png";
                                        break;
                                    case 4:
                                        path = "/ml6.png";
                                        break;
                                    case 6:
                                        path = "/mo3.png";
                                        break;
                                    case 7:
                                        path = "/mo4.png";
                                        break;
                                    default:
                                        path = "/mn" + i + ".png";
                                        break;
                                }

                                icons[i] = Image.createImage(path);
                            }
                            screen.add(new ChoiceIndex(icons, labels, true, this));
                            screen.addImage(bannerImages[1]);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        screen.addCommand(new Command("Select", Command.ITEM, 1));
                        screen.addCommand(new Command("Exit", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = 2;
                        showForm(screen);
                        break handled;
                    }
                    case 3: {

                        /// login
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);

                        screen.addImage(Fonts.titleImage("Login"));
                        screen.addImage(bannerImages[0]);

                        screen.add(new TextEvent("Username:", eventDispatcher.username, 20, 0, Constants.STYLE_NORMAL));
                        screen.add(new TextEvent("Password:", eventDispatcher.password, 10, 0, Constants.STYLE_NORMAL));
                        OptionChoice choice = new OptionChoice("Mode:", new String[]{"Auto Login", "Remember Username", "Always Ask"}, 0, 0, this);
                        choice.selected = eventDispatcher.loginMode;
                        screen.add(choice);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Submit", Command.ITEM, 1));
                        screen.addCommand(new Command("Forgot Password", Command.ITEM, 2));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);

                        // With auto login the form is pushed without being displayed and the login
                        // task (3) is queued. Back from the login result then lands on this form.
                        if (eventDispatcher.loginMode == 0 && eventDispatcher.password.length() > 0) {

                            currentTask = new Transition((byte) 3, null);
                            pushScreen(screen, false);

                            break handled;
                        }
                        currentScreen = lastState;
                        showForm(screen);

                        break handled;
                    }
                    case 4: {

                        // main menu
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        try {

                            screen.addImage(Fonts.titleImage("Welcome, " + currentUser.username + '!'));
                            screen.addImage(bannerImages[0]);

                            String[] labels = new String[]{
                                    "Rate Pics",
                                    "Top Rated",
                                    "Messages",
                                    "Bookmarks",
                                    "My Pics",
                                    "My Card",
                                    "Invite Friends",
                                    "Upload",
                                    "More"
                            };

                            Image[] icons = new Image[labels.length];
                            for (int i = 0; i < icons.length; i++) {

                                icons[i] = Image.createImage("/ml" + i + ".png");

                            }
                            screen.add(new ChoiceIndex(icons, labels, true, this));
                            screen.addImage(bannerImages[1]);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        screen.addCommand(new Command("Select", Command.ITEM, 1));
                        screen.addCommand(new Command("Exit", Command.BACK, 1));

                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 5:
                    case 9:
                    case 44:
                    case 86: {

                        currentPic = null;
                        pics = null;
                        String title = null;
                        String noData = null;
                        switch (lastState) {
                            case 86:
                            case 5:

                                ok = requestProfile(error);
                                if (ok) {

                                    title = profileUser.username + "'s pics";
                                    ok = requestData(8, error);
                                    noData = "The album is empty.";
                                }
                                break;
                            case 9:

                                title = "Last Rated";
                                pics = display.picList;
                                // display.picList caches the last list, so coming back to this
                                // screen does not repeat the request.
                                if (pics == null) {

                                    requestBuffer.reset();
                                    ok = sendRequest("/photomngr", (byte) 28, error);
                                    display.picList = pics;
                                }
                                noData = "No rated pics.";
                                break;
                            case 44:

                                title = "Top Rated";
                                pics = display.picList;
                                if (pics == null) {

                                    requestBuffer.reset();
                                    // An anonymous request carries the client id and key in place
                                    // of a session.
                                    requestStream.writeBoolean(currentUser == null); //anon
                                    if (currentUser == null) {

                                        requestStream.writeInt(clientId);
                                        requestStream.writeInt(clientKey);
                                    }
                                    requestStream.writeByte(eventDispatcher.sexFilter);
                                    requestStream.writeByte(eventDispatcher.ageFilter);
                                    requestStream.writeShort(eventDispatcher.extraFilter);
                                    // A category filter is kept only when it equals the id of
                                    // categories[0]; any other value, or an empty list, resets it
                                    // to -1 (any). categories must already be loaded here.
                                    if (eventDispatcher.categoryFilter != -1) {

                                        if (categories.length > 0) {

                                            if (eventDispatcher.categoryFilter != categories[0].id) {

                                                eventDispatcher.categoryFilter = -1;
                                            }
                                        } else {
                                            eventDispatcher.categoryFilter = -1;
                                        }
                                    }
                                    requestStream.writeShort(eventDispatcher.categoryFilter);
                                    requestStream.writeInt(eventDispatcher.countryFilter);

                                    ok = sendRequest("/photomngr", (byte) 29, error);
                                    display.picList = pics;
                                }
                                noData = "No pics with these filters.";
                                break;
                        }
                        if (ok) {

                            BaseActionScreen screen = null;
                            // An empty result uses a text screen only for Top Rated or another
                            // user's album. The owner's own empty album stays a form so "Upload"
                            // still fits.
                            if (pics.length == 0 && (lastState == 44 || (lastState == 5 && (currentUser == null || profileUser.id != currentUser.id)))) {

                                screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                            } else {
                                screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            }

                            screen.addImage(Fonts.titleImage(title));
                            screen.addImage(bannerImages[0]);
                            if (pics.length > 0) {

                                Country[] data = new Country[pics.length];
                                for (int i = 0; i < pics.length; i++) {

                                    AlbumRef pic = pics[i];
                                    String text;
                                    if (lastState == 5 || lastState == 86) {

                                        text = pic.about;
                                        // Text longer than 13 characters is cut to its first 10
                                        // plus "...", 13 characters in all. Text of exactly 13 is
                                        // kept whole.
                                        if (text.length() > 13) {

                                            text = text.substring(0, 10) + "...";
                                        }
                                    } else {
                                        text = pic.ownerName + "\n" + pic.averageRate;
                                    }
                                    data[i] = new Country(-1, text);
                                    try {

                                        data[i].icon = Image.createImage(pic.imageData, 0, pic.imageData.length);
                                        if (pic.type == 2) {

                                            data[i].icon = EventDispatcher.frameOf(data[i].icon, false);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A pic whose image data does not decode gets the
                                        // placeholder icon instead of breaking the list.
                                        data[i].icon = iconImages[6];
                                    }
                                }
                                int index = -1;
                                if (lastState == 5 || lastState == 86) {

                                    index = picIndex;
                                }
                                Command command = new Command("View", Command.ITEM, 1);
                                screen.add((Event) new SearchableListScreen(null, data, this, index, picTotal, command, Constants.STYLE_NORMAL));
                                screen.addCommand(command);

                                if (lastState == 86) {

                                    screen.addCommand(new Command("Attach", Command.ITEM, 1));
                                }
                            } else {

                                screen.addText(noData, Constants.STYLE_NORMAL);
                                screen.addImage(bannerImages[1]);
                            }
                            if (lastState == 5 && currentUser != null && profileUser.id == currentUser.id) {

                                screen.addCommand(new Command("Upload", Command.ITEM, 1));
                            }
                            screen.addCommand(new Command("Back", Command.BACK, 1));

                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 6:

                        if (currentPic != null) {

                            requestBuffer.reset();
                            requestStream.writeBoolean(currentUser == null); //anon
                            if (currentUser == null) {

                                requestStream.writeInt(clientId);
                                requestStream.writeInt(clientKey);
                            }
                            requestStream.writeLong(currentPic.id);
                            requestStream.writeBoolean(false);
                            ok = sendRequest("/photomngr", (byte) 23, error);
                            if (ok) {

                                notifier.setProgress(75);
                                AlbumRef ref = (AlbumRef) entries.elementAt(0);
                                PicScreen picScreen = new PicScreen(ref.imageData, this);
                                currentScreen = lastState;
                                showForm(picScreen);
                            } else {

                                showAlert(error.toString(), (byte) 1);
                            }
                        } else {

                            showAlert("No pic to display.", (byte) 1);
                        }

                        break handled;
                    case 8:

                        if (categories == null) {

                            requestStream.writeBoolean(currentUser == null); //anon
                            if (currentUser == null) {

                                requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                            }
                            ok = sendRequest("/ctgmngr", (byte) 90, error);
                            if (!ok) {
                                showAlert(error.toString(), (byte) 1);
                            }
                        }
                        if (ok) {

                            ok = false;
                            // A pic already in pendingPicture is shown without fetching another
                            // one.
                            if (pendingPicture != null) {
                                ok = true;
                            } else {
                                requestBuffer.reset();
                                requestStream.writeBoolean(currentUser == null); //anon
                                if (currentUser == null) {

                                    requestStream.writeInt(clientId);
                                    requestStream.writeInt(clientKey);
                                    requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                                }
                                requestStream.writeLong(-1L);
                                requestStream.writeByte(eventDispatcher.sexFilter);
                                requestStream.writeByte(eventDispatcher.ageFilter);
                                requestStream.writeShort(eventDispatcher.extraFilter);
                                if (eventDispatcher.categoryFilter != -1) {

                                    if (categories.length > 0) {

                                        if (eventDispatcher.categoryFilter != categories[0].id) {

                                            eventDispatcher.categoryFilter = -1;
                                        }
                                    } else {
                                        eventDispatcher.categoryFilter = -1;
                                    }
                                }
                                requestStream.writeShort(eventDispatcher.categoryFilter);
                                requestStream.writeInt(eventDispatcher.countryFilter);
                                ok = sendRequest("/photomngr", (byte) 26, error);
                            }

                            // Changed filter settings are saved under the current user, or under
                            // -1 when anonymous.
                            if (eventDispatcher.dirty) {

                                Long contact = null;
                                if (currentUser != null) {

                                    contact = new Long(currentUser.id);
                                } else {
                                    contact = new Long(-1L);
                                }
                                eventDispatcher.save(contact);
                            }
                            if (ok) {

                                BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                                if (pendingPicture != null) {

                                    screen.addImage(Image.createImage("/titles.png"));
                                    screen.addImage(bannerImages[0]);
                                    Command rateCommand = new Command("Rate!", Command.ITEM, 1);
                                    screen.add(new RatingField(this, rateCommand));
                                    currentPic = pendingPicture;

                                    notifier.setProgress(75);
                                    Image image = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                                    if (currentPic.type == 2) {

                                        image = EventDispatcher.frameOf(image, true);
                                    }
                                    screen.add(new PictureItem(null, image, Item.LAYOUT_CENTER, "", Constants.STYLE_CENTER));

                                    String text = currentPic.about.trim();
                                    if (text.length() == 0) {

                                        text = "-";
                                    }
                                    screen.addItem(new CountryList(null, currentPic.ownerName), Constants.STYLE_TITLE);
                                    screen.addItem(new CountryList(null, text), Constants.STYLE_NORMAL);
                                    // The category index is looked up with no offset because this
                                    // list has no "any" entry.
                                    int index = Country.indexOf(categories, currentPic.category, 0, this);
                                    screen.addItem(new CountryList("Category:", categories[index].text), Constants.STYLE_NORMAL);
                                    if (currentPic.comments != null && currentPic.comments.length > 0) {

                                        screen.addText("\nRecent comments", Constants.STYLE_TITLE);
                                        for (byte i = 0; i < currentPic.comments.length; i++) {

                                            screen.addItem(new CountryList(null, currentPic.comments[i].author + ":"), Constants.STYLE_NORMAL);
                                            screen.addItem(new CountryList(null, currentPic.comments[i].text), Constants.STYLE_NORMAL);
                                        }
                                    }
                                    screen.addCommand(rateCommand);
                                    if (currentPic.type == 2) {

                                        screen.addCommand(new Command("Play", Command.ITEM, 1));
                                    }
                                    screen.addCommand(new Command("Zoom", Command.ITEM, 2));
                                    screen.addCommand(new Command("View Card", Command.ITEM, 3));
                                    screen.addCommand(new Command("Comments", Command.ITEM, 4));
                                    if (currentUser != null) {

                                        screen.addCommand(new Command("Last Rated", Command.ITEM, 6));
                                        if (!LibraryEntry.contains(bookmarks, (byte) 2, currentPic.id)) {
                                            screen.addCommand(new Command("Add to Bookmarks", Command.ITEM, 6));
                                        }
                                    }
                                } else {

                                    screen.addImage(Fonts.titleImage("Rate Pic"));
                                    screen.addImage(bannerImages[0]);
                                    screen.addText(error.toString(), Constants.STYLE_NORMAL);
                                    screen.addText("Please change your 'show me...' parameters.", Constants.STYLE_NORMAL);
                                }

                                screen.addImage(bannerImages[1]);
                                screen.addCommand(new Command("Show me...", Command.ITEM, 7));
                                screen.addCommand(new Command("Send Message", Command.ITEM, 10));
                                screen.addCommand(new Command("Menu", Command.BACK, 1));
                                screen.setCommandListener(this);
                                currentScreen = lastState;
                                showForm(screen);
                            } else {

                                showAlert(error.toString(), (byte) 1);
                            }
                        }
                        break handled;
                    case 10: {

                        Image img = null;
                        String about = "";
                        boolean err = false;
                        try {
                            if (currentPic != null) {
                                img = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                                if (currentPic.type == 2) {

                                    img = EventDispatcher.frameOf(img, true);
                                }
                                about = currentPic.about;
                            } else {
                                // With no server pic the local selection is shown, or the
                                // placeholder icon when none is chosen.
                                if (localPics.selectedImage != null) {

                                    img = localPics.selectedImage;

                                } else {

                                    img = iconImages[6];
                                }
                            }
                        } catch (IllegalArgumentException except) {

                            err = true;
                        }
                        // Assignment inside the test: ok takes the result of decoding the image.
                        if (ok = !err) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Pic - Edit"));
                            screen.addImage(bannerImages[0]);
                            if (img != null) {

                                screen.addItem(new PictureItem("", img, Item.LAYOUT_CENTER, ""), Constants.STYLE_CENTER);
                            } else {
                                screen.addText("Pic: <<empty>>", Constants.STYLE_CENTER);
                            }
                            screen.addItem(new TextEvent("About:", about, 300, 0),
                                    Constants.STYLE_INPUT);

                            // -1 is passed as the category of a new pic.
                            int index = Country.indexOf(categories, currentPic != null ?
                                    currentPic.category : (short) -1, 0, this);
                            OptionChoice choice = new OptionChoice("Category:", Country.texts(categories, false), 0, 0, this);
                            screen.add(choice);
                            choice.selected = index;
                            if (currentPic == null) {

                                screen.addCommand(new Command("Save", Command.ITEM, 1));
                                // Zoom and Change are offered only when no local image is
                                // selected.
                                if (localPics.selectedImage == null) {
                                    screen.addCommand(new Command("Zoom", Command.ITEM, 2));
                                    screen.addCommand(new Command("Change", Command.ITEM, 3));
                                }
                            } else {

                                screen.addCommand(new Command("Update", Command.ITEM, 1));
                                screen.addCommand(new Command("Zoom", Command.ITEM, 2));
                                screen.addCommand(new Command("Remove pic", Command.ITEM, 4));
                            }

                            screen.addImage(bannerImages[1]);
                            screen.addCommand(new Command("Cancel", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {
                            showAlert("Invalid pic!", (byte) 2);
                        }
                        break handled;
                    }
                    case 11:
                    case 19:
                    case 45:
                    case 87:
                    case 124: {

                        boolean loaded = false;
                        if (lastState == 124) {

                            // currentPic2 holds a pic fetched in advance and is used if present.
                            // Otherwise the next pic is requested (26), sending the rating just
                            // given on pendingPicture together with the current filters.
                            if (currentPic2 == null) {
                                requestBuffer.reset();
                                requestStream.writeBoolean(currentUser == null);
                                if (currentUser == null) {
                                    requestStream.writeInt(clientId);
                                    requestStream.writeInt(clientKey);
                                    requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                                }
                                requestStream.writeLong(pendingPicture.id);
                                requestStream.writeByte(pendingPicture.myRating);
                                requestStream.writeByte(eventDispatcher.sexFilter);
                                requestStream.writeByte(eventDispatcher.ageFilter);
                                requestStream.writeShort(eventDispatcher.extraFilter);

                                if (eventDispatcher.categoryFilter != -1) {

                                    if (categories.length > 0) {

                                        if (eventDispatcher.categoryFilter != categories[0].id) {

                                            eventDispatcher.categoryFilter = -1;
                                        }
                                    } else {

                                        eventDispatcher.categoryFilter = -1;
                                    }
                                }
                                requestStream.writeShort(eventDispatcher.categoryFilter);
                                requestStream.writeInt(eventDispatcher.countryFilter);
                                loaded = sendRequest("/photomngr", (byte) 26, error);
                            } else {
                                currentPic = currentPic2;
                                loaded = true;
                            }
                        } else {
                            // For 45 a pic held in helpBar is used once and then cleared.
                            if (lastState == 45 && helpBar != null) {

                                currentPic = helpBar;
                                helpBar = null;
                                loaded = true;
                            }
                            if (!loaded) {
                                // The last opened pic is reused when its id matches, which avoids
                                // a request.
                                if (display.lastPic != null && display.lastPic.id == currentPic.id) {

                                    currentPic = display.lastPic;
                                    loaded = true;
                                }
                                if (!loaded) {
                                    requestBuffer.reset();
                                    requestStream.writeBoolean(currentUser == null);
                                    if (currentUser == null) {
                                        requestStream.writeInt(clientId);
                                        requestStream.writeInt(clientKey);
                                    }
                                    System.out.println("vije " + currentPic.id);
                                    requestStream.writeLong(currentPic.id);
                                    if (sendRequest("/photomngr", (byte) 32, error)) {
                                        loaded = true;
                                    } else {
                                        showAlert(error.toString(), (byte) 1);
                                    }
                                    System.out.println("out " + currentPic.id);
                                }
                            }
                        }

                        ok = loaded;
                        if (loaded) {
                            // Recorded so that reopening the same pic skips the request.
                            display.lastPic = currentPic;
                            BaseActionScreen screen = new ActionScreen(null, this, Constants.SCREEN_FORM);
                            if (currentPic.type == 2) {

                                Command playCommand = new Command("Play", Command.ITEM, 1);
                                ((ActionScreen) screen).fireCommand = playCommand;
                                screen.addCommand(playCommand);
                            }
                            String title = "Pic";
                            if (lastState == 124) {
                                title = "Last Rated Pic";
                            }
                            screen.addImage(Fonts.titleImage(title));
                            screen.addImage(bannerImages[0]);

                            switch (lastState) {
                                case 11:

                                    screen.addItem(new CountryList("Rated in:", currentPic.ratedIn),
                                            Constants.STYLE_NORMAL);
                                    break;
                            }
                            Image img = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                            if (currentPic.type == 2) {

                                img = EventDispatcher.frameOf(img, true);
                            }

                            screen.addItem(new PictureItem(null, img, Item.LAYOUT_CENTER, "")
                                    , Constants.STYLE_CENTER);
                            screen.addText(currentPic.ownerName, Constants.STYLE_TITLE);
                            if (currentPic.about.trim().length() != 0) {
                                screen.addItem(new CountryList(null, currentPic.about), Constants.STYLE_NORMAL);
                            }
                            switch (lastState) {
                                case 124:
                                // 124 and 11 fall through into 45 on purpose, so they also get
                                // View Card, Comments and Zoom.
                                case 11:
                                    screen.addItem(new CountryList("You rated:",
                                            new Byte(currentPic.myRating).toString()), Constants.STYLE_NORMAL);
                                    Command nextCommand = new Command("Next Pic", Command.ITEM, 1);
                                    screen.addCommand(nextCommand);
                                    ((ActionScreen) screen).fireCommand = nextCommand;
                                case 45:

                                    screen.addCommand(new Command("View Card", Command.ITEM, 3));
                                    screen.addCommand(new Command("Comments", Command.ITEM, 4));
                                    screen.addCommand(new Command("Zoom", Command.ITEM, 5));

                                    break;
                                case 87:

                                    screen.addCommand(new Command("Attach", Command.ITEM, 1));
                                    screen.addCommand(new Command("Zoom", Command.ITEM, 2));
                                    break;
                                default:

                                    if (currentUser != null) {
                                        if (currentPic.ownerId == currentUser.id) {

                                            screen.addCommand(new Command("Edit", Command.ITEM, 2));
                                            if (currentUser.cardPicId != currentPic.id) {

                                                screen.addCommand(new Command("Set as Card Pic",
                                                        Command.ITEM, 3));
                                            }
                                        }
                                    }

                                    screen.addCommand(new Command("Comments", Command.ITEM, 4));
                                    screen.addCommand(new Command("Zoom", Command.ITEM, 5));

                                    // View Card is offered only when the screen being left or the
                                    // previous history entry is the bookmarks list (29).
                                    boolean showCard = false;
                                    if (pendingState != null) {
                                        showCard = pendingState.state == 29;
                                    }
                                    if (!showCard) {
                                        if (history.size() > 0) {

                                            showCard = ((Transition) history.elementAt(history.size() - 1)).state == 29;
                                        }
                                    }
                                    if (showCard) {

                                        screen.addCommand(new Command("View Card", Command.ITEM, 6));
                                    }
                                    break;
                            }
                            if (currentUser != null && currentPic.ownerId != currentUser.id) {
                                if (!LibraryEntry.contains(bookmarks, (byte) 2, currentPic.id)) {
                                    screen.addCommand(new Command("Add to Bookmarks", Command.ITEM, 6));
                                }
                            }

                            screen.addItem(new CountryList("Average Rate:", currentPic.averageRate), Constants.STYLE_NORMAL);
                            screen.addItem(new CountryList("Ratings:", Integer.toString(currentPic.ratings)), Constants.STYLE_NORMAL);
                            int index = Country.indexOf(categories, currentPic.category, 0, this);
                            screen.addItem(new CountryList("Category:", categories[index].text), Constants.STYLE_NORMAL);
                            if (currentPic.comments != null && currentPic.comments.length > 0) {

                                screen.addText("\nRecent comments", Constants.STYLE_TITLE);
                                for (byte i = 0; i < currentPic.comments.length; i++) {

                                    screen.addItem(new CountryList(null, currentPic.comments[i].author + ":"), Constants.STYLE_NORMAL);
                                    screen.addItem(new CountryList(null, currentPic.comments[i].text), Constants.STYLE_NORMAL);
                                }
                            }

                            screen.addCommand(new Command("Send Message", Command.ITEM, 10));
                            screen.addImage(bannerImages[1]);

                            screen.addCommand(new Command(lastState == 124 ? "Menu" : "Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 13: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("New User"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextEvent("Username:", "", 20, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Password:", "", 10, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Confirm Password:", "", 10, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Password hint:", "", 20, 0, Constants.STYLE_INPUT));
                        OptionChoice choice = new OptionChoice("Sex:", new String[]{"no answer", "male", "female"}, 0, 0, this);
                        choice.selected = 0;
                        screen.add(choice);

                        screen.addText("Birthday", Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("Day:", "", 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", "", 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", "", 4, 0, Constants.STYLE_INPUT));

                        String text = "<empty>";
                        countryId = countryCode;
                        if (countryId != -1) {

                            text = Country.find(countryId, countries).text;
                        }
                        CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                        list.setCommand(new Command("Change Country", Command.ITEM, 1));
                        screen.add(list);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Next", Command.OK, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 17: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Forgot Password"));
                        screen.addImage(bannerImages[0]);

                        Country[] data = new Country[2];
                        data[0] = new Country(-1, "I know my username");
                        data[1] = new Country(-1, "I know my email");
                        Command command = new Command("Select", Command.ITEM, 1);
                        screen.add((Event) new SearchableListScreen(null, data, this, -1, -1, command, Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 18: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Confirm Remove"));
                        screen.addImage(bannerImages[0]);
                        screen.addText("Are you sure you want to DELETE this pic?", Constants.STYLE_NORMAL);
                        Image img = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                        if (currentPic.type == 2) {

                            img = EventDispatcher.frameOf(img, true);
                        }
                        screen.addItem(new PictureItem("", img, Item.LAYOUT_NEWLINE_AFTER, ""), Constants.STYLE_CENTER);
                        if (currentPic.about.trim().length() != 0) {

                            screen.addItem(new CountryList("About:", currentPic.about), Constants.STYLE_NORMAL);
                        }
                        int index = Country.indexOf(categories, currentPic.category, 0, this);
                        screen.addItem(new CountryList("Category:", categories[index].text), Constants.STYLE_NORMAL);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Delete", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 20: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        screen.addImage(Fonts.coloredTitleImage("Error - Details", (byte) 2));
                        try {

                            screen.addImage(bannerImages[0]);
                            screen.addText(detailsMessage, Constants.STYLE_NORMAL);
                            screen.addImage(bannerImages[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            screen.addText(detailsMessage, Constants.STYLE_PLAIN);
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 21:

                        ok = requestData(0, error);
                        if (ok) {

                            BaseActionScreen screen = null;

                            if (messages.length != 0) {

                                screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            } else {

                                screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                            }

                            screen.addImage(Fonts.titleImage("Messages"));
                            screen.addImage(bannerImages[0]);

                            if (messages.length != 0) {

                                Country[] data = new Country[messages.length];
                                int index = 1 + (messagePage - 1) * eventDispatcher.pageSize;
                                for (int i = 0; i < messages.length; i++) {

                                    int code = 3;
                                    if (messages[i].status == 2) {

                                        code = 4;
                                    }
                                    data[i] = new Country(code,
                                            messages[i].sender + '\n' +
                                            messages[i].date,
                                            iconImages[code]);
                                }

                                Command command = new Command("View", Command.ITEM, 1);
                                screen.add((Event) new SearchableListScreen(null, data, this, messagePage,
                                        pageCount, command, Constants.STYLE_NORMAL));
                                screen.addCommand(command);
                                screen.addCommand(new Command("Delete", Command.ITEM, 3));

                            } else {

                                screen.addText("No messages.", Constants.STYLE_NORMAL);
                                screen.addImage(bannerImages[1]);
                            }

                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 23: {

                        composingMessage = true;
                        TextBox txtId = new TextBox("New Message", messageText, 500, TextField.ANY);
                        txtId.addCommand(new Command("Next", Command.ITEM, 1));
                        txtId.addCommand(new Command("Insert Emoticon", Command.ITEM, 2));
                        txtId.addCommand(new Command("Clear Text", Command.ITEM, 6));
                        txtId.addCommand(new Command("Cancel", Command.BACK, 1));
                        txtId.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(txtId);
                        break handled;
                    }
                    case 24: {

                        // messageIndex must point into the current page of messages.
                        MessageItem message = messages[messageIndex];
                        // Only a first read (status 1 to 2) marks the message in the cache and
                        // lowers unreadCount, so reopening it does not count twice.
                        if (message.status == 1) {

                            message.status = 2;
                            cache.markRead(new Long(message.id));
                            unreadCount--;
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("PicMessage"));
                        screen.addImage(bannerImages[0]);
                        screen.addItem(new CountryList("From:", message.sender), Constants.STYLE_NORMAL);
                        screen.addItem(new CountryList("Date:", message.date), Constants.STYLE_NORMAL);
                        screen.add(new TextItem("", message.text));
                        if (message.attachment != null) {

                            screen.addItem(new CountryList("Attachment:", ""), Constants.STYLE_NORMAL);
                            screen.add(new PictureItem(message.attachment.name, iconImages[message.attachment.iconIndex()],
                                    Item.LAYOUT_LEFT, "", Constants.STYLE_ATTACHMENT));

                            screen.addCommand(new Command("View Attachment", Command.ITEM, 1));
                        }

                        screen.addCommand(new Command("Reply", Command.ITEM, 2));
                        // Next is offered while there are more messages on this page or more
                        // pages. Previous follows the same rule in the other direction.
                        if (messageIndex < messages.length - 1 || messagePage < pageCount) {

                            screen.addCommand(new Command("Next", Command.ITEM, 4));
                        }
                        if (messageIndex > 0 || messagePage > 1) {

                            screen.addCommand(new Command("Previous", Command.ITEM, 5));
                        }
                        screen.addCommand(new Command("Delete", Command.ITEM, 6));
                        screen.addCommand(new Command("View Sender", Command.ITEM, 7));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        screen.addImage(bannerImages[1]);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 25:
                    case 26: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Contact Info"));
                        screen.addImage(bannerImages[0]);

                        Button button = null;
                        if (lastState == 25) {

                            button = profileUser;

                            screen.addCommand(new Command("Create", Command.ITEM, 1));
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                        } else {

                            button = currentUser;

                            screen.addCommand(new Command("Save", Command.ITEM, 1));
                            screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        }
                        screen.add(new TextEvent("Email:", button.email, 50, 1, Constants.STYLE_EMAIL));
                        CheckGroup emailChoice = new CheckGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        emailChoice.append("Allow users to send me emails", null, Constants.STYLE_NORMAL);
                        if (button.allowEmail == 1) {

                            emailChoice.setSelected(0, true);
                        }
                        screen.add(emailChoice);
                        screen.add(new TextEvent("Phone:", button.phone, 20, 0, Constants.STYLE_INPUT));
                        CheckGroup smsChoice = new CheckGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        smsChoice.append("Allow users to send me SMS", null, Constants.STYLE_NORMAL);
                        if (button.allowSms == 1) {

                            smsChoice.setSelected(0, true);
                        }
                        screen.add(smsChoice);
                        screen.addText("This information will allow you to receive emails and text messages from other users. Pic Me Up allows users to send each other emails and text messages without revealing users' contact details. We will never disclose your contact information without your permission.", Constants.STYLE_NORMAL);

                        screen.addImage(bannerImages[1]);
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 27:

                        // On success the contact fields sent from profileUser are copied into
                        // currentUser, and profileUser then refers to currentUser.
                        if (ok = sendRequest("/sessionmngr", (byte) 16, error)) {

                            String oldPhone = currentUser.phone;
                            currentUser.email = profileUser.email;
                            currentUser.allowEmail = profileUser.allowEmail;
                            currentUser.phone = profileUser.phone;
                            currentUser.allowSms = profileUser.allowSms;
                            profileUser = currentUser;
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 29:
                    case 31:
                    case 83: {

                        LibraryEntry[] data = null;
                        switch (lastState) {
                            case 29:
                            case 83:

                                data = bookmarks;
                                break;
                            case 31:

                                data = blockedUsers;
                                break;
                        }

                        String title = null;
                        switch (lastState) {
                            case 29:

                                title = "Bookmarks";
                                break;
                            case 31:

                                title = "Blocked Users";
                                break;
                            case 83:

                                title = "Pick Bookmark";
                                break;
                        }
                        Command viewCommand = null;
                        if (data.length > 0) {

                            viewCommand = new Command("View", Command.ITEM, 2);

                        }
                        // data must be non-null here; an empty list builds a screen without View
                        // or Remove.
                        BaseActionScreen screen = buildList((byte) 1, data, title, viewCommand, null);
                        if (data.length > 0) {

                            screen.addCommand(viewCommand);
                            switch (lastState) {
                                case 83:

                                    // When picking a bookmark to attach (83), Remove and Find
                                    // Users are left out.
                                    break;
                                default:

                                    screen.addCommand(new Command("Remove", Command.ITEM, 4));
                                    break;
                            }
                        }
                        switch (lastState) {
                            case 83:

                                break;
                            default:

                                screen.addCommand(new Command("Find Users", Command.ITEM, 3));
                                break;
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 30://remove bookmark
                    case 32: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage(lastState == 32 ? "Block" : "Remove"));
                        screen.addImage(bannerImages[0]);
                        if (lastState != 32) {

                            screen.addText("Are you sure you want to remove " + pendingRequest.name + " from your bookmarks?",
                                    Constants.STYLE_NORMAL);
                            screen.addCommand(new Command("Remove", Command.ITEM, 1));
                        } else {

                            screen.addText("Are you sure you want to block all messages and comments from " + pendingRequest.name + "?",
                                    Constants.STYLE_NORMAL);
                            screen.addCommand(new Command("Block", Command.ITEM, 1));
                        }

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 33:
                    case 47:
                    case 85: {

                        boolean own = false;
                        if (currentUser != null) {

                            // own is read before requestProfile, which may replace profileUser
                            // with the fetched card.
                            own = (profileUser.id == currentUser.id);
                        }
                        ok = requestProfile(error);
                        if (ok) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage(profileUser.username + "'s Card"));
                            screen.addImage(bannerImages[0]);
                            Image avatar = null;
                            if (profileUser.picture != null) {

                                avatar = Image.createImage(profileUser.picture, 0, profileUser.picture.length);
                            } else {
                                avatar = defaultAvatar;
                            }
                            screen.addItem(new PictureItem(null, avatar, Item.LAYOUT_CENTER, ""), Constants.STYLE_CENTER);
                            screen.addText(profileUser.username, Constants.STYLE_TITLE);
                            if (profileUser.about.trim().length() != 0) {

                                screen.addItem(new CountryList("About me:", profileUser.about), Constants.STYLE_NORMAL);
                            }
                            // Sex 0 means no answer, so the row is left out.
                            if (profileUser.sex > 0) {

                                String sex;
                                if (profileUser.sex == 1) {

                                    sex = "male";
                                } else {
                                    sex = "female";
                                }
                                screen.addItem(new CountryList("Sex:", sex), Constants.STYLE_NORMAL);
                            }
                            if (profileUser.birthday != null) {

                                Calendar now = Calendar.getInstance();
                                Calendar birthdate = Calendar.getInstance();
                                birthdate.setTime(profileUser.birthday);

                                // The age is the difference in years, less one if this year's
                                // birthday has not come yet. Example: born 15 June 2000 and viewed
                                // on 10 June 2024 gives 24, same month, day 10 < 15, so 23.
                                int age = now.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
                                int nowMonth = now.get(Calendar.MONTH);
                                int birthDateMonth = birthdate.get(Calendar.MONTH);
                                if (nowMonth < birthDateMonth) {
                                    age--;
                                } else if (nowMonth == birthDateMonth) {
                                    if (now.get(Calendar.DAY_OF_MONTH) < birthdate.get(Calendar.DAY_OF_MONTH)) {
                                        age--;
                                    }
                                }
                                screen.addItem(new CountryList("Age:", Integer.toString(age)), Constants.STYLE_NORMAL);
                            }
                            if (profileUser.city.trim().length() != 0) {

                                screen.addItem(new CountryList("City:", profileUser.city), Constants.STYLE_NORMAL);
                            }
                            // -1 means no country set.
                            if (profileUser.country != -1) {

                                screen.addItem(new CountryList("Country:", Country.find(profileUser.country, countries).text), Constants.STYLE_NORMAL);
                            }
                            // 85 picks a card to attach. Own cards offer editing only from 47, and
                            // Send Message is hidden while a message is being written.
                            if (lastState == 85) {

                                screen.addCommand(new Command("Attach", Command.ITEM, 1));
                            } else {

                                if (own) {

                                    if (lastState == 47) {

                                        screen.addCommand(new Command("Edit", Command.ITEM, 1));
                                        screen.addCommand(new Command("Change Contact Info", Command.ITEM, 2));
                                    }
                                } else {

                                    if (!composingMessage) {

                                        screen.addCommand(new Command("Send Message", Command.ITEM, 1));
                                    }
                                    screen.addCommand(new Command("View Pics", Command.ITEM, 2));
                                    if (currentUser != null) {

                                        if (!LibraryEntry.contains(bookmarks, (byte) 0, profileUser.id)) {
                                            screen.addCommand(new Command("Add to Bookmarks", Command.ITEM, 4));
                                        }
                                        if (!LibraryEntry.contains(blockedUsers, (byte) 0, profileUser.id)) {
                                            screen.addCommand(new Command("Block User", Command.ITEM, 5));
                                        }
                                    }
                                }
                            }

                            screen.addImage(bannerImages[1]);
                            screen.addCommand(new Command("Rep Abuse", Command.ITEM, 10));
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 34: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Card - Edit"));
                        screen.addImage(bannerImages[0]);
                        screen.addItem(new CountryList("Username:", currentUser.username), Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("About me:", currentUser.about,
                                1000, 0, Constants.STYLE_INPUT));
                        OptionChoice choice = new OptionChoice("Sex:", new String[]{"male", "female"}, 0, 0, this);
                        // The choice lists only male and female, so sex 1 and 2 map to index 0 and
                        // 1.
                        choice.selected = currentUser.sex - 1;
                        screen.add(choice);

                        String day = "";
                        String month = "";
                        String year = "";
                        if (currentUser.birthday != null) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(currentUser.birthday);
                            day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                            // Calendar.MONTH counts from 0, so 1 is added for the form. Example:
                            // March is 2, shown as "3".
                            month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
                            year = Integer.toString(calendar.get(Calendar.YEAR));
                        }
                        screen.addText("Birthday", Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("Day:", day, 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", month, 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", year, 4, 0, Constants.STYLE_INPUT));

                        screen.add(new TextEvent("City:",
                                currentUser.city, 30, 0, Constants.STYLE_INPUT));
                        String text = "<empty>";
                        countryId = currentUser.country;
                        if (countryId == -1) {

                            countryId = countryCode;
                        }
                        if (countryId != -1) {

                            text = Country.find(countryId, countries).text;
                        }
                        CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                        list.setCommand(new Command("Change Country", Command.ITEM, 1));
                        screen.add(list);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Save", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);

                        break handled;
                    }
                    case 35:
                    case 48:
                    case 49: {//help

                        String url = null;
                        switch (lastState) {
                            case 35:

                                url = pendingText;
                                break;
                            case 48:
                            case 49:

                                // The boolean is appended as text, so 48 gives "&type=true" and 49
                                // gives "&type=false".
                                url =
                                        getAppProperty("wacko-help-url") +
                                        "Nokia/6680" +
                                        "&lang=en" +
                                        "&type=" + (lastState == 48);
                                break;
                        }
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can serve the URL. Case 35 exits whether or not the request was
                        // accepted. The help cases (48/49) exit only when it was true.
                        if (!platformRequest(url) && lastState != 35) {

                            ok = false;
                            // The help page opened without leaving the app, so the flow stays
                            // here. The top history entry is dropped and pendingState is re-shown
                            // with its displayable cleared.
                            newState = pendingState;
                            pendingState.displayable = null;
                            history.pop();
                            break handled;
                        }
                        // Both worker threads are told to stop before exit. The loop waits for the
                        // cache thread to finish so it is not killed mid-write.
                        backgroundTask.stopped = true;
                        if (cache != null) {

                            cache.stopped = true;
                            // Polls every 100 ms until the cache thread has ended.
                            while (cache.isAlive()) {

                                Thread.sleep(100L);
                            }
                        }
                        notifyDestroyed();
                        break handled;
                    }
                    case 37:

                        if (ok = sendRequest("/sessionmngr", (byte) 17, error)) {

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 38:

                        ok = requestData(2, error);
                        if (ok) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Comments"));
                            screen.addImage(bannerImages[0]);
                            screen.addCommand(new Command("New Comment", Command.ITEM, 1));

                            if (comments.length != 0) {

                                Country[] data = new Country[comments.length];
                                for (int i = 0; i < comments.length; i++) {

                                    SerializedRecord comment = comments[i];
                                    data[i] = new Country(-1, comment.author + ":\n" + comment.text);
                                }
                                Command command = new Command("View Card", Command.ITEM, 2);
                                screen.add((Event) new SearchableListScreen(null, data, this, commentIndex, commentTotal, command, Constants.STYLE_NORMAL));
                                screen.addCommand(command);
                            } else {

                                screen.addText("No comments.", Constants.STYLE_NORMAL);
                                screen.addImage(bannerImages[1]);
                            }

                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 39: {

                        TextBox message = new TextBox("New Comment", "",
                                500, TextField.ANY);
                        message.addCommand(new Command("Post", Command.ITEM, 1));
                        message.addCommand(new Command("Back", Command.BACK, 1));
                        message.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(message);

                        break handled;
                    }
                    case 40: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Find Users"));
                        screen.addImage(bannerImages[0]);

                        Button button = (Button) eventDispatcher.searchParams[0];
                        screen.add(new TextEvent("Username:", button.username, 20, 0,
                                Constants.STYLE_INPUT));
                        OptionChoice choice = new OptionChoice("Sex:", new String[]{"any", "male", "female"}, 0, 0, this);
                        switch (button.sex) {
                            case 1:
                                choice.selected = 1;
                                break;
                            case 2:
                                choice.selected = 2;
                                break;
                        }
                        screen.add(choice);

                        OptionChoice ageChoice = new OptionChoice("Age:", ageOptions, 0, 0, this);
                        ageChoice.selected = ((Byte) eventDispatcher.searchParams[1]).byteValue();
                        screen.add(ageChoice);

                        screen.add(new TextEvent("City:", button.city, 30, 0, Constants.STYLE_INPUT));
                        String text = "any";
                        countryId = countryCode;
                        Integer selected = (Integer) eventDispatcher.searchParams[3];
                        // -2 means no country was saved with the search, and countryCode is used
                        // instead. -1 means any.
                        if (selected.intValue() != -2) {

                            countryId = selected.intValue();
                        }
                        if (countryId != -1) {

                            text = Country.find(countryId, countries).text;
                        }
                        CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                        list.setCommand(new Command("Change Country", Command.ITEM, 1));
                        screen.add(list);
                        CheckGroup picGroup = new CheckGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        screen.add(picGroup);
                        picGroup.append("Only with pic", null, Constants.STYLE_NORMAL);
                        picGroup.setSelected(0, ((Boolean) eventDispatcher.searchParams[2]).booleanValue());

                        CheckGroup lastSearch = new CheckGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        screen.add(lastSearch);
                        lastSearch.append("Save last search parameters", null, Constants.STYLE_NORMAL);
                        lastSearch.setSelected(0, eventDispatcher.saveSearch);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Find", Command.ITEM, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);

                        break handled;
                    }
                    case 41: {

                        BaseActionScreen screen = null;
                        if (buttons.length > 0) {

                            screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        } else {

                            screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        }

                        screen.addImage(Fonts.titleImage("Search Result"));
                        screen.addImage(bannerImages[0]);
                        if (buttons.length > 0) {

                            Country[] data = new Country[buttons.length];
                            for (int i = 0; i < buttons.length; i++) {

                                Button button = buttons[i];
                                data[i] = new Country(-1, button.username);
                                try {

                                    if (button.picture != null) {

                                        data[i].icon = Image.createImage(button.picture, 0, button.picture.length);

                                    } else {
                                        data[i].icon = defaultAvatar;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    data[i].icon = defaultAvatar;
                                }
                            }
                            Command viewCommand = new Command("View Card", Command.ITEM, 1);
                            screen.add((Event) new SearchableListScreen(null, data, this, itemsPerPage, columnCount, viewCommand, Constants.STYLE_NORMAL));
                            screen.addCommand(viewCommand);

                        } else {

                            screen.addText("No users found.", Constants.STYLE_NORMAL);
                            screen.addImage(bannerImages[1]);
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 42: {

                        Command command = new Command("Select", Command.ITEM, 1);
                        String clear = "any";
                        if (history.size() > 0) {

                            // When opened from card edit (34), the clear option reads "none",
                            // because a card has a country or none; the search and filter forms
                            // use "any".
                            if (((Transition) history.elementAt(history.size() - 1)).state == 34) {
                                clear = "none";
                            }
                        }
                        BaseActionScreen screen = buildList((byte) 0, null, "Pick Country", command, clear);
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 43:
                    case 88:

                        if (categories == null) {

                            requestStream.writeBoolean(currentUser == null);
                            if (currentUser == null) {

                                requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                            }
                            ok = sendRequest("/ctgmngr", (byte) 90, error);
                            if (!ok) {
                                showAlert(error.toString(), (byte) 1);
                            }

                        }
                        if (ok) {

                            String title = null;
                            switch (lastState) {
                                case 43:

                                    title = "Top Rated";
                                    break;
                                case 88:

                                    title = "Rate - Show me...";

                                    break;
                            }
                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage(title));
                            screen.addImage(bannerImages[0]);
                            OptionChoice sex = new OptionChoice("Sex:",
                                    new String[]{"any", "male", "female"}, 0, 0, this);
                            sex.selected = eventDispatcher.sexFilter;
                            screen.add(sex);

                            OptionChoice age = new OptionChoice("Age:", ageOptions, 0, 0, this);
                            age.selected = eventDispatcher.ageFilter;
                            screen.add(age);

                            String text = "any";
                            countryId = -1;
                            // -2 in the country filter means any, the same as -1.
                            if (eventDispatcher.countryFilter != -2) {

                                countryId = eventDispatcher.countryFilter;
                            }
                            if (countryId != -1) {

                                text = Country.find(countryId, countries).text;
                            }
                            CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                            list.setCommand(new Command("Change Country", Command.ITEM, 1));
                            screen.add(list);

                            // Offset 1 accounts for the "any" entry that withAnyOption puts first.
                            int index = Country.indexOf(categories, eventDispatcher.categoryFilter,
                                    1, this);
                            String[] cat = Country.withAnyOption(Country.texts(categories, false));
                            OptionChoice choice = new OptionChoice("Category:", cat, 0, 0, this);

                            screen.add(choice);
                            choice.selected = index;
                            if (lastState == 88) {

                                CheckGroup group = new CheckGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                                group.append("Always display this screen", null, Constants.STYLE_NORMAL);
                                group.setSelected(0, eventDispatcher.alwaysShowFilter);
                                screen.add(group);
                                screen.addCommand(new Command("Apply", Command.ITEM, 1));
                                screen.addCommand(new Command("Cancel", Command.BACK, 1));
                            } else {

                                screen.addCommand(new Command("View", Command.ITEM, 1));
                                screen.addCommand(new Command("Menu", Command.BACK, 1));
                            }
                            screen.addImage(bannerImages[1]);
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        }

                        break handled;
                    case 46: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        try {

                            screen.addImage(Fonts.titleImage("More"));
                            screen.addImage(bannerImages[0]);

                            String[] labels = new String[]{
                                    "Find Users",
                                    "Change Password",
                                    "Blocked Users",
                                    "Help",
                                    "About",
                                    "Logout"};

                            Image[] icons = new Image[labels.length];

                            for (int i = 0; i < icons.length; i++) {

                                icons[i] = Image.createImage("/mo" + i + ".png");
                            }
                            screen.add(new ChoiceIndex(icons, labels, true, this));
                            screen.addImage(bannerImages[1]);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        screen.addCommand(new Command("Select", Command.ITEM, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 50:

                        // Settings are saved under no user id before the login request, so the
                        // login mode and name stored by the form are kept even if login fails.
                        eventDispatcher.save(null);
                        if (ok = sendRequest("/sessionmngr", (byte) 3, error)) {
                            // After a successful login the user's own settings are loaded by id.
                            // error is cleared because it holds the server's success text, which
                            // is not shown here.
                            eventDispatcher.load(new Long(currentUser.id));
                            error.setLength(0);
                            // A screen deferred until login (pendingDisplay) takes priority.
                            // Otherwise the main menu (4) is used, or the rate screen (8) after an
                            // auto login; the auto login flag is consumed.
                            Transition state = pendingDisplay;
                            pendingDisplay = null;
                            if (state == null) {

                                state = new Transition((byte) 4, null);
                                if (autoLogin) {

                                    state.state = 8;
                                    autoLogin = false;
                                }
                            }
                            // A user with no card pic (-1) is sent to the "No Pic Yet" prompt
                            // (107). The main menu is pushed under it so that "No" returns there.
                            if (currentUser.cardPicId == -1L) {

                                state.state = 107;
                                history.push(new Transition((byte) 4, null));
                            }
                            newState = state;
                            // New Fonts and a new PageCache drop any lists cached from the
                            // previous session. The cache thread is started once per login.
                            display = new Fonts();
                            cache = new PageCache(this);
                            cache.start();
                            firstRun = true;
                            // Waits out the rest of the 3000 ms splash counted from startTime.
                            while (startTime + 3000L > System.currentTimeMillis()) {

                                Thread.sleep(100L);
                            }
                        } else {

                            // A failed auto login clears the stored password, so the next start
                            // shows the login form instead of retrying.
                            if (autoLogin) {

                                eventDispatcher.password = "";
                                autoLogin = false;
                            }
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 51: //logout

                        // Logout keeps the username but clears the stored password, then falls out
                        // of the switch into the shared logout handling.
                        eventDispatcher.setLogin(eventDispatcher.loginMode, currentUser.username, "");
                        eventDispatcher.save(null);
                        break;
                    case 52://registering

                        if (ok = sendRequest("/sessionmngr", (byte) 0, error)) {

                            eventDispatcher.setLogin(eventDispatcher.loginMode, profileUser.username, "");
                            eventDispatcher.save(null);
                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("User Created"));
                            screen.addImage(bannerImages[0]);
                            screen.addText(error.toString(), Constants.STYLE_NORMAL);
                            screen.addImage(bannerImages[1]);
                            screen.addCommand(new Command("Login", Command.ITEM, 1));
                            screen.addCommand(new Command("Menu", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = 14;
                            showForm(screen);
                            profileUser = null;

                        } else {
                            // A failed registration keeps the user on the form to correct it.
                            currentTask = newTransition();
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 54:

                        if (ok = sendRequest("/sessionmngr", (byte) 2, error)) {

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }

                        break handled;
                    case 56: {

                        BackgroundWorker task = new BackgroundWorker();
                        task.user = currentUser;
                        // The upload takes a copy of the request bytes; the buffer is reset
                        // afterwards for the next request.
                        task.data = requestBuffer.toByteArray();
                        task.item = null;
                        // task.item is always null here, so the upload always uses the selected
                        // local file. That selection is then cleared so it is not uploaded twice.
                        if (task.item == null) {

                            task.item = (UploadItem) localPics.files.elementAt(localPics.selectedIndex);
                            localPics.selectedIndex = -1;
                            localPics.selectedImage = null;
                        }
                        requestBuffer.reset();
                        BackgroundWorker.queue((byte) 0, task);
                        newTransition();
                        showAlert("Your pic is being uploaded. You can continue using the application meanwhile.", (byte) 0);
                        break handled;
                    }
                    case 57:

                        if (ok = sendRequest("/photomngr", (byte) 25, error)) {
                            // Removing the pic that is the card pic also clears the card pic id
                            // and image.
                            if (profileUser.cardPicId == currentPic.id) {

                                profileUser.cardPicId = -1L;
                                profileUser.picture = null;
                            }
                            newTransition();
                            currentPic = null;
                            display.invalidate((byte) 2, -1L, -1, null);
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 58:

                        if (ok = sendRequest("/photomngr", (byte) 24, error)) {
                            display.lastPic = null;
                            display.invalidate((byte) 2, -1L, -1, null);

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 59:
                        switch (detailsCode) {
                            case 0:
                            case 2:

                                requestBuffer.reset();
                                requestStream.writeLong(cancelButton.id);
                                requestStream.writeByte(detailsCode);
                                // The text goes as UTF-8 with an int length prefix rather than
                                // writeUTF.
                                byte[] utf = messageText.getBytes("UTF-8");
                                requestStream.writeInt(utf.length);
                                requestStream.write(utf);
                                // An int count (0 or 1) tells the server whether an attachment
                                // record follows.
                                if (attachment != null) {

                                    requestStream.writeInt(1);
                                    attachment.write(requestStream);
                                } else {
                                    requestStream.writeInt(0);

                                }
                                ok = sendRequest("/msgmngr", (byte) 87, error);
                                if (ok) {

                                    // The draft is cleared only after the server accepted it, so a
                                    // failed send keeps the text and attachment.
                                    composingMessage = false;
                                    messageText = null;
                                    attachment = null;
                                    newTransition();
                                    newTransition();
                                    showAlert(error.toString(), (byte) 0);
                                } else {

                                    showAlert(error.toString(), (byte) 1);
                                }
                                break handled;
                            default:
                                break handled;
                        }
                    case 60:
                    case 61:

                        requestBuffer.reset();
                        requestStream.writeLong(messages[messageIndex].id);
                        // lastAction 21 selects request 85. Any other value selects 86.
                        ok = sendRequest("/msgmngr", lastAction == 21 ? (byte) 85 : (byte) 86, error);
                        if (ok) {

                            int index = messagePage;
                            // The message cache is updated and the current page reloaded, so the
                            // list matches the server after the delete.
                            cache.update(null, (byte) 2, null);
                            ok = requestData(0, error);
                            if (ok) {

                                boolean showNext = false;
                                if (lastState == 61 && messages.length > 0) {

                                    showNext = true;
                                    // After deleting from the open message (61), the index is
                                    // clamped to the new page length so it still points at a
                                    // message.
                                    if (messageIndex >= messages.length) {

                                        messageIndex = messages.length - 1;
                                    }
                                }

                                if (showNext) {

                                    newState = new Transition((byte) 24, null);
                                } else {

                                    // The list is shown when there is no message to move to.
                                    newState = new Transition(lastAction, null);
                                }

                            } else {

                                showAlert(error.toString(), (byte) 1);
                            }
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 62:

                        requestBuffer.reset();
                        pendingRequest.write(requestStream);
                        ok = sendRequest("/relmngr", (byte) 101, error);
                        if (ok) {

                            Transition refresh = newTransition();
                            refresh.displayable = null;
                            history.push(refresh);
                            pendingRequest = null;

                            showAlert(error.toString(), (byte) 0);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 63:

                        requestBuffer.reset();
                        requestStream.writeLong(pendingRequest.id);
                        ok = sendRequest("/relmngr", (byte) 102, error);
                        if (ok) {

                            LibraryEntry[] source = null;
                            LibraryEntry[] destination = null;
                            // Only kinds 111 (bookmark) and 112 (blocked user) are handled. The
                            // matching array is replaced by one that is one entry shorter.
                            switch (pendingRequest.kind) {
                                case 111:

                                    source = bookmarks;
                                    bookmarks = new LibraryEntry[bookmarks.length - 1];
                                    destination = bookmarks;
                                    newState = newTransition();
                                    break;
                                case 112:

                                    source = blockedUsers;
                                    blockedUsers = new LibraryEntry[blockedUsers.length - 1];
                                    destination = blockedUsers;
                                    // After unblocking, the blocked-users list (31) is rebuilt
                                    // rather than going back.
                                    newState = new Transition((byte) 31, null);
                                    break;
                            }
                            int diff = 0;
                            // pendingRequest.id must occur in source exactly once, because
                            // destination is one slot shorter. Entries before the match keep their
                            // index and those after move down one. Example: removing b from [a, b,
                            // c] gives a at 0 and c at 1.
                            for (int i = 0; i < source.length; i++) {

                                if (source[i].id != pendingRequest.id) {

                                    destination[i + diff] = source[i];
                                } else {

                                    diff = -1;
                                }
                            }
                            pendingRequest = null;
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 64:
                    case 65: {

                        boolean loaded = true;
                        int dir = 0;
                        switch (lastState) {
                            case 64:

                                if (messageIndex < messages.length - 1) {

                                    messageIndex++;
                                } else {

                                    dir = 1;
                                }
                                break;
                            case 65:

                                if (messageIndex > 0) {

                                    messageIndex--;
                                } else {

                                    dir = -1;
                                }
                                break;
                        }
                        // Stepping past either end of the page loads the next or previous page.
                        // The index then goes to its first message (forward) or last (back), or to
                        // -1 when the page is empty.
                        if (dir != 0) {

                            messagePage = messagePage + dir;
                            loaded = requestData(0, error);
                            if (loaded) {

                                if (messages.length > 0) {
                                    if (dir == 1) {

                                        messageIndex = 0;
                                    } else {

                                        messageIndex = messages.length - 1;
                                    }
                                } else {
                                    messageIndex = -1;
                                }
                            }
                        }
                        ok = loaded;
                        if (loaded) {

                            // -1 means there is no message left to show, so the list is shown
                            // instead.
                            if (messageIndex >= 0) {

                                showScreen((byte) 24, (byte) 0);
                            } else {

                                showScreen(lastAction, (byte) 1);
                            }
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 70:

                        ok = sendRequest("/photomngr", (byte) 31, error);
                        if (ok) {

                            commentIndex = 1;
                            display.invalidate((byte) 2, -1L, -1, null);
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 71: {

                        // Unsaved search settings are saved before the search runs.
                        if (eventDispatcher.dirty) {

                            eventDispatcher.save(new Long(currentUser.id));
                        }
                        // The paging offset from itemsPerPage is adjusted by errorCode, which is
                        // used once and then reset to 0.
                        int itemIndex = itemsPerPage + errorCode;
                        errorCode = 0;

                        requestBuffer.reset();
                        Button button = (Button) eventDispatcher.searchParams[0];
                        requestStream.writeUTF(button.username);
                        requestStream.writeByte(button.sex);
                        requestStream.writeUTF(button.city);
                        requestStream.writeInt(button.country);
                        requestStream.writeByte(((Byte) eventDispatcher.searchParams[1]).byteValue());
                        requestStream.writeBoolean(((Boolean) eventDispatcher.searchParams[2]).booleanValue());
                        requestStream.writeInt(itemIndex);

                        ok = sendRequest("/sessionmngr", (byte) 8, error);
                        if (ok) {

                            newState = new Transition((byte) 41, null);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 72://set as card pic

                        requestBuffer.reset();
                        requestStream.writeLong(currentPic.id);
                        ok = sendRequest("/cardmngr", (byte) 107, error);
                        if (ok) {

                            // The cached card image is dropped so that it is fetched again for the
                            // new pic.
                            profileUser.cardPicId = currentPic.id;
                            profileUser.picture = null;
                            Transition refresh = newTransition();
                            refresh.displayable = null;
                            history.push(refresh);

                            showAlert(error.toString(), (byte) 0);

                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 73:

                        if (ok = sendRequest("/sessionmngr", (byte) 9, error)) {
                            newTransition();
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 79: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Insert Emoticon"));
                        screen.addImage(bannerImages[0]);
                        Image[] icons = new Image[Fonts.emoticonNames.length];
                        for (int i = 0; i < icons.length; i++) {

                            icons[i] = Fonts.emoticon(i);
                        }
                        screen.add(new ChoiceIndex(icons, Fonts.emoticonNames, false, this));
                        screen.addCommand(new Command("Insert", Command.ITEM, 1));
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 80: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Message Preview"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextItem("", messageText));
                        screen.addCommand(new Command("Send", Command.ITEM, 1));
                        if (attachment != null) {

                            screen.addItem(new CountryList("Attachment:", ""), Constants.STYLE_NORMAL);
                            screen.add(new PictureItem(attachment.name, iconImages[attachment.iconIndex()],
                                    Item.LAYOUT_LEFT, "", Constants.STYLE_ATTACHMENT));

                            screen.addCommand(new Command("View Attachment", Command.ITEM, 2));
                            screen.addCommand(new Command("Remove Attachment", Command.ITEM, 3));
                        } else {
                            screen.addCommand(new Command("Add Attachment", Command.ITEM, 4));
                        }

                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        screen.addImage(bannerImages[1]);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 81: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Add Attachment"));
                        screen.addImage(bannerImages[0]);
                        Country[] data = new Country[2];
                        data[0] = new Country(-1, "My Pics");
                        data[1] = new Country(-1, "Bookmarks");
                        Command command = new Command("Select", Command.ITEM, 1);
                        SearchableListScreen ss = new SearchableListScreen(null, data, this, -1,
                                -1, command,
                                Constants.STYLE_NORMAL);
                        ss.compact = true;
                        screen.add((Event) ss);
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 89: {

                        Command command = new Command("Select", Command.ITEM, 1);
                        Event content = localPics.createContent(this, command, localPics.currentFolder);
                        BaseActionScreen screen = null;
                        if (!(content instanceof SearchableListScreen)) {
                            screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        } else {
                            screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        }

                        screen.addImage(Fonts.titleImage("Find Local Pic"));
                        screen.addImage(bannerImages[0]);
                        screen.add(content);
                        if (!(content instanceof SearchableListScreen)) {
                            screen.addImage(bannerImages[1]);
                        }

                        if (localPics.itemCount >= 1) {
                            screen.addCommand(command);
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 90:
                        // The upload queue is snapshotted under the MIDlet's lock.
                        synchronized (this) {
                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Upload Manager"));
                            screen.addImage(bannerImages[0]);
                            UploadItem[] uploads = (UploadItem[]) BackgroundWorker.queue((byte) 1, null);
                            Vector items = new Vector();
                            for (int i = 0; i < uploads.length; i++) {
                                UploadItem upload = uploads[i];
                                String name = upload.path;
                                int lastIndexOf = name.lastIndexOf(Paginator.separator.charAt(0));
                                // The directory is dropped only when the separator is not the
                                // first character and at least two characters follow it. Example:
                                // "a/bc" gives "bc"; "a/b" is kept whole.
                                if (lastIndexOf > 0 && lastIndexOf + 2 < name.length()) {
                                    name = name.substring(lastIndexOf + 1, name.length());
                                }
                                Country item = new Country(-1, name);
                                // Upload status 0 = waiting, 1 = uploading, 2 = done, 3 = error
                                // with an optional message.
                                switch (upload.status) {
                                    case 0:
                                        item.icon = Image.createImage("/sm1.png");
                                        item.text = item.text + "\nWaiting";
                                        break;
                                    case 1:
                                        item.icon = Image.createImage("/transfer.png");
                                        item.text = item.text + "\nUploading";
                                        break;
                                    case 2:
                                        item.icon = Image.createImage("/sm0.png");
                                        item.text = item.text + "\nDone!";
                                        break;
                                    case 3:
                                        item.icon = Image.createImage("/sm2.png");
                                        item.text = item.text + "\nError";
                                        if (upload.error != null) {
                                            item.text = item.text + ": " + upload.error;
                                        }
                                        break;
                                }
                                items.addElement(item);
                            }
                            Country[] data = new Country[items.size()];
                            items.copyInto(data);
                            screen.add((Event) new SearchableListScreen(null, data, this, -1, -1, null, Constants.STYLE_NORMAL));
                            screen.addCommand(new Command("Clear", Command.ITEM, 2));
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                            break handled;
                        }
                    case 91: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Invite"));
                        screen.addImage(bannerImages[0]);
                        Country[] data = new Country[2];
                        data[0] = new Country(-1, "SMS");
                        data[0].icon = Image.createImage("/sms.png");
                        data[1] = new Country(-1, "Email");
                        data[1].icon = Image.createImage("/email.png");
                        Command command = new Command("Next", Command.ITEM, 1);
                        screen.add((Event) new SearchableListScreen(null, data, this, -1, -1, command,
                                Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 92:
                    case 93: {

                        String title = null;
                        TextEvent invitationSource = null;
                        if (lastState == 93) {

                            title = "Invite - SMS";
                            invitationSource = new TextEvent("Phone:", "", 20, 0, Constants.STYLE_INPUT);
                        } else {

                            title = "Invite - Email";
                            invitationSource = new TextEvent("Email:", "", 50, 1, Constants.STYLE_EMAIL);
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage(title));
                        screen.addImage(bannerImages[0]);

                        screen.add(invitationSource);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Invite", Command.ITEM, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 94:

                        if (ok = sendRequest("/sessionmngr", (byte) 10, error)) {
                            newTransition();

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 95: {

                        ok = false;
                        MessageConnection conn = null;
                        try {

                            // requestBuffer must already hold the destination number as a UTF
                            // string.
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(requestBuffer.toByteArray()));
                            String dest = dis.readUTF();
                            conn = (MessageConnection) Connector.open("sms://" + dest);
                            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                            String arg1 = "";
                            if (currentUser != null) {

                                arg1 = currentUser.username;
                            }
                            msg.setPayloadText(Messages.format(1, new String[]{arg1,
                                    getAppProperty("wacko-invite-url")}));

                            conn.send(msg);
                            ok = true;
                            newTransition();
                            showAlert("Invitation has been sent!", (byte) 0);
                        } catch (IllegalArgumentException e) {

                            showAlert("Invalid phone number.", (byte) 2);
                        } finally {

                            // The connection is closed in every case. A failure to close is only
                            // logged.
                            try {

                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break handled;
                    }
                    case 96:

                        currentTask = new Transition((byte) 2, null);
                        // Start point for the minimum splash time checked in this case and after
                        // login (50).
                        startTime = System.currentTimeMillis();
                        loadImages();
                        eventDispatcher.load(null);
                        localPics = new Paginator();
                    // Case 96 falls through into this case on purpose. First start loads images,
                    // settings and local pics, then shares the version check with 100.
                    case 100: {

                        currentTask = new Transition((byte) 2, null);
                        boolean navigate = false;
                        requestBuffer.reset();
                        requestStream.writeShort(Short.parseShort(getAppProperty("wacko-app-id")));
                        requestStream.writeByte(Byte.parseByte(getAppProperty("wacko-carrier")));
                        String type = "UNK";
                        requestStream.writeUTF("Nokia/6680");
                        requestStream.writeUTF(getAppProperty("wacko-version"));

                        // The version check returns the app id, carrier, device string and
                        // version. A non-null pendingText after it means an update is offered.
                        if (sendRequest(getAppProperty("wacko-update-url"), (byte) 127, error)) {

                            if (pendingText != null) {

                                navigate = true;
                                // Re-enters run() to show the update notice (121) in place of the
                                // normal start. navigate stops the login flow below from also
                                // running.
                                lastState = 121;
                                run();
                            }
                        }
                        if (!navigate) {

                            byte nextState = (byte) 8;
                            // With auto login (mode 0 and a stored password) the start goes
                            // straight to the login state (3) and skips the splash wait.
                            if (eventDispatcher.loginMode == 0 && eventDispatcher.password.length() > 0) {
                                nextState = (byte) 3;
                                autoLogin = true;
                            } else {
                                // Keeps the splash up until at least 3000 ms have passed since
                                // startTime, which is set in case 96.
                                while (startTime + 3000L > System.currentTimeMillis()) {

                                    Thread.sleep(100L);
                                }
                            }
                            // While the connection is untested, the intended next state is pushed
                            // and an alert is shown instead. The anonymous rate screen (8) is
                            // replaced by the start menu (2) so the user can reach Help or Test
                            // Connection.
                            if (!eventDispatcher.connectionTested) {

                                if (nextState == 8) {
                                    nextState = (byte) 2;
                                }
                                history.push(new Transition(nextState, null));
                                showAlert("In order to use Pic Me Up you need the correct internet connection settings on your phone. Select \"Help\" for instructions on how to configure your internet settings.", (byte) 3);
                            } else {

                                // Recursive call renders the chosen state in the same task.
                                lastState = nextState;
                                run();
                            }
                        }
                        break handled;
                    }
                    case 97:
                    case 103: {

                        int code = 5;
                        if (lastState == 103) {

                            code = 14;
                        }

                        // 97 sends request 5 and 103 sends request 14.
                        if (ok = sendRequest("/sessionmngr", (byte) code, error)) {

                            showAlert(error.toString(), (byte) 0);
                            messageText = null;
                        } else {

                            // Only 103 returns to the previous screen when it fails.
                            if (lastState == 103) {

                                currentTask = newTransition();
                            }
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 101: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        screen.addImage(Fonts.titleImage("About"));
                        screen.addImage(bannerImages[0]);

                        String version = getAppProperty("wacko-version");

                        screen.addText(
                                "Pic Me Up" +
                                "\nV " + version +
                                "\nwww.app.example" +
                                "\n\nDeveloped by" +
                                "\nExample Studio" +
                                "\nwww.studio.example",
                                Constants.STYLE_CENTER);

                        if (!getAppProperty("wacko-pmu-up").equals("true")) {

                            screen.addText("\nj-up disabled!", Constants.STYLE_CENTER);
                        }

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);

                        break handled;
                    }
                    case 102: {

                        TextBox txtId = new TextBox("Abuse reason",
                                messageText, 500, TextField.ANY);
                        txtId.addCommand(new Command("Send", Command.ITEM, 1));
                        txtId.addCommand(new Command("Cancel", Command.BACK, 1));
                        txtId.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(txtId);

                        break handled;
                    }
                    case 105:

                        // The pic's animation is played in a Spinner.
                        picChooser = new Spinner((byte) 1, this);
                        picChooser.load(currentPic.animation);
                        currentScreen = lastState;
                        showForm(picChooser);
                        break handled;
                    case 106: {

                        byte usage = pendingKind();
                        // Usage 3 skips the menu and starts the upload directly.
                        if (usage == 3) {
                            startUpload();
                            break handled;
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Upload"));
                        screen.addImage(bannerImages[0]);

                        Country[] data = null;
                        // Usage 0 offers handset and WAP upload, 1 only handset, and 2 only WAP.
                        switch (usage) {
                            case 0:

                                data = new Country[4];
                                data[0] = new Country(-1, "Up Pic from Handset");

                                data[1] = new Country(-1, "Up Pic via WAP");
                                data[2] = new Country(-1, "How to Upload Pics");
                                data[3] = new Country(-1, "Upload Manager");
                                break;
                            case 1:
                                data = new Country[3];
                                data[0] = new Country(-1, "Up Pic from Handset");

                                data[1] = new Country(-1, "How to Upload Pics");
                                data[2] = new Country(-1, "Upload Manager");
                                break;
                            case 2:
                                data = new Country[2];
                                data[0] = new Country(-1, "Up Pic via WAP");
                                data[1] = new Country(-1, "How to Upload Pics");
                                break;
                        }

                        Command command = new Command("Select", Command.ITEM, 1);
                        screen.add((Event) new SearchableListScreen(null, data, this, -1, -1, command,
                                Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 107: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("No Pic Yet"));
                        screen.addImage(bannerImages[0]);
                        screen.addText("You don't have a pic yet. Would you like to upload one now?", Constants.STYLE_NORMAL);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Yes", Command.ITEM, 1));
                        screen.addCommand(new Command("No", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 116:
                    case 117: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Forgot Password"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextEvent(
                                lastState == 116 ? "Username:" : "Email:",
                                "",
                                50, 0, Constants.STYLE_INPUT));
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Show my password hint", Command.ITEM, 1));
                        screen.addCommand(new Command("Send to email", Command.ITEM, 2));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 118: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Forgot Password"));
                        screen.addImage(bannerImages[0]);
                        if (profileUser.username.length() != 0) {

                            screen.addItem(new CountryList("Username:", profileUser.username), Constants.STYLE_NORMAL);
                        } else {

                            screen.addItem(new CountryList("Email:", profileUser.email), Constants.STYLE_NORMAL);
                        }

                        screen.addText("Birthday", Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("Day:", "", 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", "", 2, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", "", 4, 0, Constants.STYLE_INPUT));

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("See hint", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 119:

                        if (ok = sendRequest("/sessionmngr", (byte) 11, error)) {

                            BaseActionScreen screen;
                            if (profileUser.passwordHint != null) {

                                screen = new BaseActionScreen(null, Constants.SCREEN_NOTICE);
                            } else {

                                screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            }

                            screen.addImage(Fonts.titleImage("Forgot Password"));
                            screen.addImage(bannerImages[0]);
                            if (profileUser.passwordHint != null) {

                                screen.addText("Username:", Constants.STYLE_NORMAL);
                                screen.addText(profileUser.username, Constants.STYLE_NORMAL);
                                screen.addText("Your password hint is:", Constants.STYLE_NORMAL);
                                screen.addText(profileUser.passwordHint, Constants.STYLE_NORMAL);
                                screen.addCommand(new Command("Login", Command.ITEM, 1));
                            } else {

                                screen.addText("Wrong birthday. You can also retrieve your password through your email.", Constants.STYLE_NORMAL);
                                screen.addCommand(new Command("Send to email", Command.ITEM, 1));
                                screen.addCommand(new Command("Try Again", Command.BACK, 1));
                            }

                            screen.addImage(bannerImages[1]);
                            screen.setCommandListener(this);

                            currentScreen = lastState;
                            showForm(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 120: {//change password

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Change Password"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextEvent("Old Password:", "", 10, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("New Password:", "", 10, 0, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Confirm Password:", "", 10, 0, Constants.STYLE_INPUT));
                        TextEvent event = new TextEvent("Password hint:", "", 20, 0, Constants.STYLE_INPUT);
                        event.setText(currentUser.passwordHint);
                        screen.add(event);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Save", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 121: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Notifications"));
                        screen.addImage(bannerImages[0]);
                        screen.addText("New version available!", Constants.STYLE_NORMAL);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Download", Command.ITEM, 1));
                        screen.addCommand(new Command("Exit", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    case 122:

                        if (ok = sendRequest("/sessionmngr", (byte) 13, error)) {

                            // The new password is stored only in auto login mode (0), where the
                            // password is kept.
                            if (eventDispatcher.loginMode == 0) {

                                eventDispatcher.setLogin(eventDispatcher.loginMode, currentUser.username, currentUser.password);
                                eventDispatcher.save(null);
                            }
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 123: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Confirm Exit"));
                        screen.addImage(bannerImages[0]);
                        screen.addText("This will abort the current uploads. Continue?", Constants.STYLE_NORMAL);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Confirm", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        showForm(screen);
                        break handled;
                    }
                    // Exit leaves the switch into the shared logout and exit handling.
                    case 125:
                        break;
                    case 127:

                        requestBuffer.reset();
                        requestStream.writeLong(cancelButton.id);
                        ok = sendRequest("/sessionmngr", (byte) 15, error);
                        if (ok) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Send as..."));
                            screen.addImage(bannerImages[0]);

                            Country[] data = new Country[2];
                            data[0] = new Country(-1, "PicMessage");
                            data[0].icon = Image.createImage("/picmsg.png");
                            // Ids 103 and 104 mark the email option as allowed or not allowed,
                            // matching the icon set below.
                            data[1] = new Country(cancelButton.allowEmail == 1 ? 103 : 104, "Email");
                            if (cancelButton.allowEmail == 1) {

                                data[1].icon = Image.createImage("/email.png");

                            } else {
                                data[1].icon = Image.createImage("/email_off.png");
                            }

                            Command command = new Command("Send", Command.ITEM, 1);
                            SearchableListScreen ss = new SearchableListScreen(null, data, this, -1,
                                    -1, command,
                                    Constants.STYLE_NORMAL);
                            ss.compact = true;
                            screen.add((Event) ss);
                            screen.addCommand(command);
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            showForm(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    default:
                        break handled;
                }
                // logout (51) or exit (125)
                if (cache != null) {

                    cache.stopped = true;
                }
                backgroundTask.stopped = true;
                boolean done = false;

                // The server session is closed only when a user is logged in. Without a user there
                // is nothing to close, so done is set directly.
                if (currentUser != null) {

                    requestBuffer.reset();
                    if (sendRequest("/sessionmngr", (byte) 4, error)) {
                        // The session state is cleared only after the server accepted the logout.
                        // A failed logout keeps currentUser and shows the error only for 51.
                        if (lastState == 51) {
                            newTransition();
                        }
                        unreadCount = 0;
                        display = new Fonts();
                        cache = null;
                        currentUser = null;
                        done = true;
                    } else if (lastState == 51) {
                        showAlert(error.toString(), (byte) 1);
                    }
                } else {

                    done = true;
                }

                // Logout returns to the start menu only when it succeeded. Exit (125) always
                // destroys the MIDlet, even when the logout request failed.
                if (lastState == 51) {

                    ok = done;
                    if (ok) {

                        showScreen((byte) 2, (byte) 0);
                    }
                } else {

                    notifyDestroyed();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                detailsMessage = "Error: " + e.toString();
                showAlert("Pic Me Up must be allowed to access the internet and read user data." +
                        "\nGo to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu." +
                        "\nSet Network access to \"Always allowed\"." +
                        "\nSet Read User Data to \"Always allowed\".",
                        (byte) 2);

            } catch (Exception e) {

                e.printStackTrace();
                detailsMessage = "Error: " + e.toString();
                showAlert("The system has reached an unexpected error.", (byte) 2);
                ok = false;
            }
        }
        // pendingState is pushed only after a successful step, so a failed request leaves history
        // as it was and Back returns to the screen the user came from.
        if (ok) {

            if (pendingState != null) {

                history.push(pendingState);
                pendingState = null;
            }
        }
        // newState is shown after history has been updated, so the next screen sees the pushed
        // pendingState.
        if (newState != null) {

            newState.show(this);
        }

        // Set on every path that is not cut short by an Error, including the failed and exception
        // paths, so whoever waits on the notifier is always released.
        notifier.taskDone = true;
    }

}
