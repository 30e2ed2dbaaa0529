/*
 * Runs a mobile photo-rating client in which commandAction turns each user command into field
 * updates plus a numeric screen code, and run builds that screen or performs the request it stands
 * for on a worker thread. Requests share one payload buffer: command handlers reset and fill
 * requestBuffer, then sendRequest adds a language code, the request type and sometimes cached ids
 * before posting it, and parses the reply into fields such as pics, messages or currentUser.
 * Startup goes from startApp through screen code 96, which loads images and settings, runs a
 * version check and then opens the rate screen, the login or the start menu. Session data
 * (currentUser, the caches and the page cache) is replaced on login and dropped on logout; exit
 * ends in notifyDestroyed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The MIDlet drives every numbered screen state from one command handler that switches on
 * currentScreen. A screen change goes through showScreen, which shows the waiting form and runs
 * this object on a new thread: run() builds the screen or sends the request for lastState, and
 * history holds the Transition entries to go back to. Requests go to the server through
 * sendRequest; parsed results are kept in public fields that screens read after a request returns.
 */
public class RateMe extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Assigned the running MIDlet each time startApp runs; it is the public static handle to this
	 * object.
	 */
	public static RateMe instance;
	
	/**
	 * MIDP may call startApp again after pauseApp, so this flag keeps the one-time setup
	 * (resources, wait form, idle screen and both threads) from running a second time.
	 */
	private boolean appStarted = false;
		
	/**
	 * Holds cached lists and pictures: picList, lastPic, and pages of comments and album pics.
	 * Login and logout replace it with a new instance, which drops everything cached in the
	 * previous session.
	 */
	public Fonts caches = new Fonts();
	/**
	 * Page cache for messages and pending ids. A successful login (screen 50) creates and starts
	 * it, and logout sets it to null. loadPage(0), message deletion and any request to /msgmngr
	 * call it, so those paths expect a logged-in session.
	 */
	private PageCache cache = null;
	/**
	 * Worker thread started in startApp; its stopped flag is set before exit and before the logout
	 * request.
	 */
	private BackgroundWorker backgroundTask;
	/**
	 * Download address read from a version-check reply whose first byte is 1. It stays null when
	 * no update is offered; screen 35 passes it to platformRequest.
	 */
	private String updateUrl = null;
	/**
	 * Time at which startup screen 96 began. Both the startup path and a successful login wait
	 * until 3000 ms have passed since then, so the wait form stays up at least that long.
	 */
	public long startTime;
		
	/**
	 * While this is true and eventDispatcher.active is set, the Rate Pics item opens the filter
	 * screen 88 before the first pic. Applying that screen clears the flag, and each successful
	 * login sets it again.
	 */
	private boolean firstRun = true;
	// Code of the screen currently shown.
	public volatile byte currentScreen;
	// Screen code requested by the last transition.
	public byte lastState;
	// Form shown while the background thread is working.
	public BaseActionScreen waitForm = new BaseActionScreen(null, Constants.SCREEN_TEXT);
	/**
	 * Cancel command of the wait form. Case 15 compares the command by identity, not by label,
	 * before requesting an abort.
	 */
	private Command cancelCommand;

	/**
	 * Progress item on the wait form. A new thread runs it each time the wait form is shown, and
	 * run sets its taskDone flag when the task ends.
	 */
	public Notifier notifier;
	
	/**
	 * Stack of Transition entries to go back to. nextTransition pops it; when it is empty,
	 * nextTransition returns the main menu (4), or the start menu (2) when nobody is logged in.
	 */
	public volatile Stack history = new Stack();
	/**
	 * Way back prepared by showScreen for the screen being requested. run pushes it onto history
	 * only when it ends with ok true, so a failed request leaves history as it was.
	 */
	public volatile Transition pendingState;
	/**
	 * Transition shown by an alert's Back command. showScreen and showAlert point it at the screen
	 * the user was on, and case 1 clears it after use.
	 */
	public volatile Transition currentTask;
	/**
	 * Notice screen (code 126) built while parsing a login reply; screen 50 shows it in place of
	 * the menu and then sets this back to null.
	 */
	public volatile Transition pendingDisplay;
	/**
	 * Session suffix appended to every relative request URL. Any reply to a relative URL whose
	 * first flag is true replaces it with the string that follows.
	 */
	public static volatile String sessionToken;		
	
	/**
	 * Logged-in user, or null when nobody is logged in; many commands and requests branch on that
	 * null.
	 */
	public Button currentUser;
	/**
	 * User whose card, pics or search data the current screens refer to. It may be the same object
	 * as currentUser, or a new Button that holds only an id until loadCard fills it from the
	 * server.
	 */
	public Button profileUser;
	/**
	 * Image used on a card or a search row when the user has no picture data or the data fails to
	 * decode.
	 */
	private Image defaultAvatar;
	
	/**
	 * Animation player of screen 105; Stop closes it and sets this to null.
	 */
	private Spinner player;
	/**
	 * Payload of the next request. Command handlers reset and fill it before calling showScreen,
	 * and sendRequest appends its bytes after the header. Some flows fill it over two screens: Rep
	 * Abuse writes a kind byte and the user id, and screen 102 later appends the reason without a
	 * reset.
	 */
	public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
	/**
	 * Writer over requestBuffer. A reply of type 6 also writes two strings into the same buffer.
	 */
	private DataOutputStream requestStream = new DataOutputStream(requestBuffer);
	/**
	 * Records parsed from the last reply. Every successful reply empties it, and a zoom reply
	 * (type 23, 0x17) adds one AlbumRef that screen 6 reads at index 0.
	 */
	private Vector entries = new Vector();
	/**
	 * Default country id taken from the wacko-country app property, or -1 when the property is
	 * absent; registration, card edit and search forms start from it when no other country is set.
	 */
	private int countryCode = -1;
	/**
	 * Country chosen on the form being edited, -1 meaning none. Screens 13, 34, 40 and 43 or 88
	 * set it as they are built, and a selection on the country picker (42) changes it.
	 */
	private int countryId = -1;
	/**
	 * Country row of the form that opened the picker, kept so screen 42 can write the chosen name
	 * into it.
	 */
	private CountryList countryList = null;
	/**
	 * Country table read from /countries.res once, during the first startApp.
	 */
	public static Country[] countries;
	/**
	 * Current page of picture records for the list screens 5, 9, 44 and 86; list commands index it
	 * through the row's original index.
	 */
	public AlbumRef[] pics = null;
	/**
	 * Users on the current page of search results (screen 41).
	 */
	public Button[] foundUsers = null;
	/**
	 * Messages of the current inbox page; messageIndex points into it.
	 */
	public MessageItem[] messages = null;
	/**
	 * Comments of the current comment page of currentPic.
	 */
	public SerializedRecord[] comments = null;
	/**
	 * Category table stored as Country id and text pairs. Request 90 fetches it once, and every
	 * screen that shows or picks a category indexes into it.
	 */
	public Country[] categories = null;
	/**
	 * Age filter labels; index 0 is always "any" and the rest come from the server reply.
	 */
	public String[] ageOptions = null;
	/**
	 * Picture that the single-picture, edit, zoom, delete and comment screens work on.
	 */
	public AlbumRef currentPic = null;
	/**
	 * Next picture to rate, read from a rating reply (26). When it is set, screen 8 shows it
	 * without sending a request.
	 */
	public AlbumRef pendingPicture = null;
	/**
	 * Picture kept while a card is opened from screen 45, so going back shows it again without a
	 * request; it is used once and cleared.
	 */
	public AlbumRef savedPic = null;
	/**
	 * Picture just rated, holding its new score from the rating reply; screen 124 shows it, and
	 * Next Pic clears it.
	 */
	public AlbumRef lastRatedPic = null;
	/**
	 * User a message is being written to; request 15 fills its email and phone flags.
	 */
	private Button recipient;
	/**
	 * Text of the message or abuse report being written; null when none is in progress.
	 */
	private String messageText;
	/**
	 * Way of sending chosen on screen 127: 0 for PicMessage, 1 for SMS, 2 for email.
	 */
	private byte deliveryCode;
	/**
	 * Entry attached to the message being written, or null.
	 */
	public LibraryEntry attachment;
	
	/**
	 * True from the compose screen (23) until the message is sent or dropped; card screens leave
	 * out Send Message while it is set.
	 */
	private boolean composingMessage = false;
	/**
	 * Index of the open message within messages, or -1 when none is open.
	 */
	public int messageIndex;
	/**
	 * Code of the message list screen (21 for the inbox), or -1. It selects request 81 or 82 for
	 * loading a page and 85 or 86 for deleting a message.
	 */
	public byte messageListScreen = -1;
	/**
	 * Bookmark and friend entries of the logged-in user, read from the login reply; processPending
	 * grows the array by one entry and screen 63 shrinks it.
	 */
	private LibraryEntry[] bookmarks;
	/**
	 * Blocked users of the logged-in user, read from the login reply and changed the same way as
	 * bookmarks.
	 */
	private LibraryEntry[] blockedUsers;
	/**
	 * Library entry waiting to be sent by screen 62 (add) or 63 (remove). An add reply with id -1
	 * drops it.
	 */
	private LibraryEntry pendingRequest;
	/**
	 * 1-based page of the inbox shown now.
	 */
	public int messagePage;
	/**
	 * Number of inbox pages, given to the list screen and tested when screen 24 decides whether to
	 * offer Next.
	 */
	public int pageCount;
	/**
	 * Page of comments shown, as reported by the last comment reply; 1 is the first page.
	 */
	private int commentIndex;
	/**
	 * Total number of comment pages from the same reply.
	 */
	private int commentTotal;
	/**
	 * Page of user search results, as reported by the last search reply.
	 */
	private int searchPage;
	/**
	 * Total number of search result pages from the same reply.
	 */
	private int searchPageCount;
	/**
	 * Page of the album shown, as reported by the last album reply.
	 */
	private int picIndex;
	/**
	 * Total number of album pages from the same reply.
	 */
	private int picTotal;
	
	/**
	 * Number of unread messages. The login reply sets it, opening an unread message lowers it by
	 * one, and setScreen draws an icon while it is positive.
	 */
	public volatile int unreadCount = 0;
	/**
	 * Screen size, sent with anonymous requests so the server can size pictures, and used to size
	 * the progress item and text width.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Slot 0 is the top panel and slot 1 the bottom panel drawn around each screen's content; slot
	 * 2 becomes the title banner composed in startApp.
	 */
	public static final Image[] bannerImages = new Image[3];
	/**
	 * Seven icons loaded from /l0.png to /l6.png. Library rows index it by entry kind, inbox rows
	 * use 3 and 4, the status strip uses 3, and 6 is the fallback for a picture that fails to
	 * decode.
	 */
	public static Image[] iconImages = null;
	
	/**
	 * Holds the stored login, the picture filters, the search slots and the connection flag, with
	 * load and save.
	 */
	public EventDispatcher eventDispatcher = new EventDispatcher(this);	
	
	/**
	 * Paginator over local image files, used by screen 89 and the upload path; startup screen 96
	 * creates it.
	 */
	private Paginator localPics;
	/**
	 * Set by Cancel while the wait form is shown. sendRequest checks it at three points and fails
	 * with an abort message, and showScreen clears it before each new task.
	 */
	public volatile boolean abortRequested;
	
	/**
	 * Height of a title image plus both panels, worked out in startApp.
	 */
	public static int headerHeight;
	/**
	 * Height of the medium proportional font plus 4 pixels.
	 */
	public static int fontHeight;
	// Page step for the next/previous page commands.
	private byte pageStep;
	/**
	 * Alert type left by sendRequest whenever it fills an error buffer. The next showAlert uses it
	 * once in place of its own type, so a failed request turns a plain alert into an error alert
	 * that offers Details, or Help when the connection was never verified.
	 */
	private byte pendingAlertType = -1;
	/**
	 * Extra error text offered by an alert's Details command and shown on screen 20; successful
	 * requests and Continue or Back on the alert clear it.
	 */
	private String detailsMessage = null;
	/**
	 * True when startup went to the login by itself. A successful login then opens the rate screen
	 * (8) instead of the main menu, and the flag is cleared.
	 */
	private boolean autoLogin = false;
	
	/**
	 * Loads images kept in static fields of other screen classes; startup screen 96 calls it on
	 * the worker thread. A missing resource throws IOException, which ends the startup task in
	 * run's error handler with an error alert.
	 */
	private static void loadImages() throws IOException
	{
		OptionChoice.arrowImage = Image.createImage("/ss.png");
		
		SearchableListScreen.leftArrow = Image.createImage("/arrow_left.png");
		SearchableListScreen.rightArrow = Image.createImage("/arrow_right.png");
		
		NavImages.defaultThumbnail = Image.createImage("/nt.png");
		
		iconImages = new Image[7];
		for (byte i = 0; i < iconImages.length; i++)
			iconImages[i] = Image.createImage("/l" + i + ".png");
	}
	
	public void startApp()
	{    		
		// The Display is stored in Constants first, since the setup below and other code reach it
		// through there.
		Constants.display = Display.getDisplay(this);
		
		instance = this;
		
		try
		{
			if (!appStarted)
			{
				appStarted = true;
				
				// A property that is present but not a number throws NumberFormatException here;
				// the outer catch only prints it, so the rest of the setup is skipped.
				String countryStr = getAppProperty("wacko-country");				
				if (countryStr != null )
					countryCode = Integer.parseInt(countryStr);
				
				// The resource starts with the record count written as a UTF string; each Country
				// then reads its own record from the same stream, in order.
				DataInputStream countryStream = new DataInputStream(getClass().getResourceAsStream("/countries.res"));
				countries = new Country[Integer.parseInt(countryStream.readUTF())];
				for (int i = 0; i < countries.length; i++)
					countries[i] = new Country(countryStream);
				countryStream.close();

				defaultAvatar = Image.createImage("/nophoto.png");
				                 
                // Width and height are parsed from fixed strings rather than read from the device,
                // so layout always assumes 176 by 208.
                screenWidth = Integer.parseInt("176");
                screenHeight = Integer.parseInt("208");

                // Width derives from screenWidth: 176 gives 166, and since 176 > 150 the thumbnails
                // use size 100.
                TextLayout.maxWidth = (screenWidth - 10);
                if (screenWidth > 150)
                {
                    NavImages.size = 100;
                }
                else
                {
                	NavImages.size = 60;
                }

            	// Slot 2 first holds the raw titles image; it is only the source for the banner
            	// composed below.
            	bannerImages[0] = Image.createImage("/panel_top.png");
            	bannerImages[1] = Image.createImage("/panel_bot.png");
            	bannerImages[2] = Image.createImage("/titles.png");
            	
            	// build the title banner: titles image on top, bgcenter tiled below it
            	Image center = Image.createImage("/bgcenter.png");
            	
            	// The banner is as wide as the titles image and one line of the main font plus 4
            	// pixels high.
            	int msgHeight = Fonts.main.getHeight();
            	Image bannerFull = Image.createImage(bannerImages[2].getWidth(), msgHeight + 4);
            	Graphics g = bannerFull.getGraphics();
            	g.drawImage(bannerImages[2], 0, 0, g.TOP | g.LEFT);
            	// Starting just under the titles image, bgcenter is tiled down to the bottom of
            	// the banner. If the titles image is already as tall as the banner, the loop draws
            	// nothing.
            	for (int y = bannerImages[2].getHeight(); y < bannerFull.getHeight(); y += center.getHeight())
            		g.drawImage(center, 0, y, g.TOP | g.LEFT);
            	
            	// The composed banner replaces the raw titles image in slot 2.
            	bannerImages[2] = bannerFull;
	            	
            	// calc header height
            	Image header = Fonts.titleImage("Please Wait");
            	// Example: a title 20 pixels high with 5-pixel top and bottom panels gives a
            	// header height of 30.
            	headerHeight = header.getHeight() + bannerImages[0].getHeight() + bannerImages[1].getHeight();
            	fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
            	
            	// The progress item is 20 pixels narrower than the screen: 156 pixels at the fixed
            	// width of 176.
            	notifier = new Notifier(screenWidth - 20);
				// The wait form is built once, with a fixed title, both panels and the progress
				// item, and reused for every wait.
				waitForm.addImage(header);
				waitForm.addImage(bannerImages[0]);
				waitForm.add(notifier);
				waitForm.addImage(bannerImages[1]);
				
				// prepare the commands
				cancelCommand = new Command("Cancel", Command.BACK, 1);
				waitForm.addCommand(cancelCommand);
				// Commands of the wait form reach commandAction like any other, where case 15
				// handles them.
				waitForm.setCommandListener(this);
				// The idle screen fires an unlabeled ITEM command. Because currentScreen is 96,
				// that command reaches case 96, which swaps in the wait form while run does the
				// startup work.
				ActionScreen idleScreen = new ActionScreen(null, this, Constants.SCREEN_IDLE);				
				idleScreen.fireCommand = new Command("", Command.ITEM, 1);
				// display the main screen
				setScreen(idleScreen);
				// Both codes are set to 96 before the thread starts, so run performs the startup
				// task and commands from the idle screen go to case 96.
				currentScreen = 96;
				lastState = 96;				
				
				// start this midlet's own thread
				new Thread(this).start();
								
				// start background task thread
				backgroundTask = new BackgroundWorker();
				backgroundTask.midlet = this;
				new Thread(backgroundTask).start();
			}
		}
		catch (Exception e)
		{
			// Any failure is only printed. appStarted is already true, so a later startApp does
			// not retry the setup.
			e.printStackTrace();
		}
	}

	public void pauseApp()
	{
		
	}

	public void destroyApp(boolean unconditional)
	{
			
	}

	/**
	 * Shows a message screen and routes its commands to case 1. Type 0 gives Continue; 1 gives
	 * Back only; 2 is an error with Back plus Details when detailsMessage is set; 3 gives Continue
	 * and Help; 4 is an error with Help, Details when set, and Back.
	 */
	public void showAlert(String message, byte type)
	{
		// A type left by sendRequest overrides the caller's type, once.
		if (pendingAlertType != -1)
		{
			type = pendingAlertType;
			pendingAlertType = -1;
		}
		
		// From the wait form (15) the currentTask set by showScreen is kept, so Back returns to
		// the screen before the request. From startup (96) there is no screen to return to.
		if (currentScreen != 15 && currentScreen != 96)
			currentTask = new Transition(currentScreen, Display.getDisplay(this).getCurrent());
			
		BaseActionScreen alertForm = null;
		String titleText;
		byte imageType = type;
		// Type 4 falls into case 2, so both are titled "Error"; type 3 falls into default and is
		// titled "Attention". imageType differs from type only for 4, which uses icon 2, and for
		// 3, which uses icon 1.
		switch (type)
		{
			case 4:
				imageType = 2;
			case 2:
				titleText = "Error";
				break;

			case 3:
				imageType = 1;
			default:
				titleText = "Attention";
				break;
		}
		
		Vector buttonList = new Vector();
		
        // Types 4, 2 and 1 fall through in turn, so type 4 collects Help, maybe Details, then
        // Back. Example: type 2 with no detailsMessage ends with Back alone and gets a text
        // screen, while type 4 with details gets a form with three commands.
        switch (type)
		{
            case 0:
            	alertForm = new BaseActionScreen(null, Constants.SCREEN_NOTICE);
				alertForm.addCommand(new Command("Continue", Command.ITEM, 1));
            	break;
            
			case 4:
				Command helpCommand = new Command("Help", Command.ITEM, 1);
				
				buttonList.addElement(helpCommand);					
				
			case 2:
				Command details = null;
				if (detailsMessage != null)
				{
					details = new Command("Details", Command.ITEM, 1);
					buttonList.addElement(details);					
				}
				
			case 1:
				Command backCommand = new Command("Back", Command.BACK, 1);
				buttonList.addElement(backCommand);

            	if (buttonList.size() == 1)// if only Back
            		alertForm = new BaseActionScreen(null, Constants.SCREEN_TEXT);
            	else            	
            		alertForm = new BaseActionScreen(null, Constants.SCREEN_FORM);
            	
				for (byte b = 0; b < buttonList.size(); b++)
					alertForm.addCommand((Command) buttonList.elementAt(b));
				
				break;

            case 3:
            	alertForm = new BaseActionScreen(null, Constants.SCREEN_FORM);
            	alertForm.addCommand(new Command("Continue", Command.ITEM, 1));
            	// Help is a BACK command here; commandAction's case 1 matches it by label and
            	// opens help screen 49.
            	alertForm.addCommand(new Command("Help", Command.BACK, 1));
            	break;
		}

		// If the styled header or panels fail to build, the stack trace is printed and the message
		// is added again in plain style.
		try
		{
			Image header = Fonts.renderLabelIcon(titleText, imageType);
			alertForm.addImage(header);
			alertForm.addImage(bannerImages[0]);
			alertForm.addText(message, Constants.STYLE_NORMAL);
			alertForm.addImage(bannerImages[1]);				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			alertForm.addText(message, Constants.STYLE_PLAIN);
		}
		
		alertForm.setCommandListener(this);
		// Code 1 routes the alert's commands to case 1 of commandAction.
		currentScreen = 1;
		setScreen(alertForm);
	}

	/**
	 * Runs on the UI event thread. Each case handles the commands of one screen code, mostly by
	 * setting fields and calling showScreen, or by popping history to go back; any exception ends
	 * in an error alert with Details.
	 */
	public void commandAction(Command command, Displayable d) {
		// Most commands are told apart by their label, since many share the ITEM type.
		String command_string = command.getLabel();
		// The Exit command is handled before the screen switch, and the switch is skipped: the
		// thread that showScreen starts may already have shown the next screen.
		if (command.getCommandType() == Command.BACK) {
			if (command_string.equals("Exit")) {
				// A user with uploads running is asked to confirm the exit on screen 123. Otherwise the app
				// goes straight to screen 125.
				if (BackgroundWorker.transferring) {
					showScreen((byte) 123, (byte) 1);
				} else {
					showScreen((byte) 125, (byte) 0);
				}
				return;
			}
		}
		try {
			// The label lets the upload menu (106) leave the whole switch from inside its nested
			// switches.
			dispatch: switch (currentScreen) {

			// - - - - - Message - - - - -
			case 1:
				// Continue goes on to the next history entry and forgets the task the alert
				// interrupted.
				if (command_string.equals("Continue")) {
					detailsMessage = null;
					nextTransition().show(this);
					currentTask = null;
					pendingState = null;
				} else if (command_string.equals("Details")) {
					// Display mode 2 stores the alert itself as the way back, which case 20 shows
					// again when Details is left.
					showScreen((byte) 20, (byte) 2);
				} else if (command_string.equals("Help")) {
					showScreen((byte) 49, (byte) 2);
				} else {
					detailsMessage = null;
					currentTask.show(this);
					currentTask = null;
					pendingState = null;
				}
				break;

				// - - - - - Start Menu - - - - -
			case 2:
				// Item 2 of the form is the menu; items 0 and 1 are the title image and the top
				// panel.
				switch (command.getCommandType()) {
				case Command.SCREEN:
				case Command.ITEM:
					switch (((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected) {
					// Rate Pics: a pic rated in advance opens 124; otherwise the filter screen 88
					// comes first on the first run while the dispatcher is active, and else the
					// rate screen 8 opens.
					case 0:
						if (lastRatedPic == null) {
							if (firstRun && eventDispatcher.active) {
								showScreen((byte) 88, (byte) 1);
							} else {
								showScreen((byte) 8, (byte) 1);
							}
						} else {
							showScreen((byte) 124, (byte) 1);
						}
						break;
					case 1:
						showScreen((byte) 43, (byte) 1);
						break;
					case 2:
						showScreen((byte) 3, (byte) 0);
						break;
					// Create User starts from an empty Button that the register screens fill in.
					case 3:
						profileUser = new Button();
						showScreen((byte) 13, (byte) 0);
						break;
					case 4:
						showScreen((byte) 91, (byte) 1);
						break;
					case 5:
						showScreen((byte) 37, (byte) 1);
						break;
					case 6:
						showScreen((byte) 48, (byte) 2);
						break;
					case 7:
						showScreen((byte) 101, (byte) 1);
						break;
					}
					break;
				case Command.BACK:
					nextTransition().show(this);
					break;
				}
				break;

				// - - - - - Username Login - - - - -
			case 3:
				if (command_string.equals("Submit")) {
					currentTask = new Transition(currentScreen, d);
					// currentTask is the login form itself, so Back on a failed login's alert
					// returns to it with the typed values.
					login((BaseActionScreen) d, true);
				} else if (command_string.equals("Forgot Password")) {
					showScreen((byte) 17, (byte) 2);
				} else {
					showScreen((byte) 2, (byte) 0);
				}
				break;

				// - - - - - Main Menu - - - - -
			case 4:
				switch (command.getCommandType()) {
				case Command.SCREEN:
				case Command.ITEM:
					switch (((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected) {
					case 0:
						if (lastRatedPic == null) {
							if (firstRun && eventDispatcher.active) {
								showScreen((byte) 88, (byte) 1);
							} else {
								showScreen((byte) 8, (byte) 1);
							}
						} else {
							showScreen((byte) 124, (byte) 1);
						}
						break;
					case 1:
						showScreen((byte) 43, (byte) 1);
						break;
					case 2:
						// Opening the inbox resets paging to page 1 with no message selected.
						messageListScreen = 21;
						messageIndex = -1;
						messagePage = 1;
						showScreen((byte) 21, (byte) 1);
						break;
					case 3:
						showScreen((byte) 29, (byte) 1);
						break;
					// My Pics shows the logged-in user's own album from its first page.
					case 4:
						profileUser = currentUser;
						picIndex = 1;
						showScreen((byte) 5, (byte) 1);
						break;
					case 5:
						profileUser = currentUser;
						showScreen((byte) 47, (byte) 1);
						break;
					case 6:
						showScreen((byte) 91, (byte) 1);
						break;
					case 7:
						showScreen((byte) 106, (byte) 1);
						break;
					case 8:
						showScreen((byte) 46, (byte) 1);
						break;
					}
					break;
				case Command.BACK:
					nextTransition().show(this);
					break;
				}
				break;

				// - - - - - Uploaded Pics - - - - -
			case 5:
			case 86:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else if (command_string.equals("NP")) {
					// pageStep is 1 for the next page and -1 for the previous one.
					// The same screen is then requested again so it reloads at the new page.
					pageStep = 1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					pageStep = -1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("Upload")) {
					// Upload on the own album follows the upload mode: the local pics list, the
					// upload site, or the instructions.
					route();
				} else if (command_string.equals("Attach")) {
					// originalIndex gives the index of the chosen row in the pics array.
					int index = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					attachment = new LibraryEntry();
					attachment.picId = pics[index].id;
					attachment.setTitle(pics[index].about);
					attachment.kind = 114;
					// History is popped until the message preview (80) is reached, dropping the
					// pick screens between, and the preview is shown again with the new
					// attachment.
					Transition t;
					do {
						t = nextTransition();
					} while (t.kind != 80);
					t.show(this);
				} else {
					int index = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					currentPic = pics[index].copy();
					// From the attach flow (86) the picture opens as 87, which offers Attach; from
					// an album it opens as 19.
					int next = 19;
					if (currentScreen == 86) {
						next = 87;
					}
					showScreen((byte) next, (byte) 1);
				}
				// The list is dropped after any command here; every screen that follows loads what
				// it needs.
				pics = null;
				break;

				// - - - - - Rate Pics - - - - -
			case 8:
				if (command_string.equals("Play")) {
					showScreen((byte) 105, (byte) 1);
				} else if (command_string.equals("Send Message")) {
					// Messaging needs a logged-in sender.
					if (currentUser == null) {
						showAlert("You have to be logged in.", (byte) 1);
						break;
					}
					// The known profile is reused when it already belongs to the picture's owner;
					// otherwise a Button holding only the owner id stands for the recipient.
					int found = 0;
					if (profileUser != null && profileUser.id == currentPic.ownerId) {
						found = 1;
					}
					if (found == 0) {
						profileUser = new Button();
						profileUser.id = currentPic.ownerId;
					}
					recipient = profileUser;
					messageText = "";
					attachment = null;
					showScreen((byte) 23, (byte) 2);
				} else if (command_string.equals("Rate!")) {
					// Rating makes the cached Last Rated list out of date, so it is dropped.
					caches.picList = null;
					BaseActionScreen form = (BaseActionScreen) d;
					// The rating field is item 2. The score goes on pendingPicture, which screen
					// 124 sends with request 26.
					pendingPicture.myRating = ((RatingField) form.itemAt(2)).rating;
					showScreen((byte) 124, (byte) 0);
				} else if (command_string.equals("Comments")) {
					pendingPicture = currentPic;
					commentIndex = 1;
					showScreen((byte) 38, (byte) 1);
				} else if (command_string.equals("Zoom")) {
					showScreen((byte) 6, (byte) 1);
				} else if (command_string.equals("View Card")) {
					// Here found means a new Button is needed; it is cleared when profileUser
					// already is the owner.
					pendingPicture = currentPic;
					int found = 1;
					if (profileUser != null && profileUser.id == currentPic.ownerId) {
						found = 0;
					}
					if (found != 0) {
						profileUser = new Button();
						profileUser.id = currentPic.ownerId;
					}
					showScreen((byte) 33, (byte) 1);
				} else if (command_string.equals("Last Rated")) {
					pendingPicture = currentPic;
					showScreen((byte) 9, (byte) 1);
				} else if (command_string.equals("Add to Bookmarks")) {
					// The entry carries the picture id and title. Kind 111 is what screen 63 and
					// processPending treat as a bookmark.
					pendingPicture = currentPic;
					pendingRequest = new LibraryEntry();
					pendingRequest.picId = currentPic.id;
					pendingRequest.setTitle(currentPic.about);
					pendingRequest.kind = 111;
					showScreen((byte) 62, (byte) 1);
				} else if (command_string.equals("Menu")) {
					nextTransition().show(this);
				} else if (command_string.equals("Show me...")) {
					pendingPicture = currentPic;
					showScreen((byte) 88, (byte) 1);
				}
				break;

				// - - - - - Last Rated - - - - -
			case 9:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else {
					int index = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					currentPic = pics[index].copy();
					showScreen((byte) 11, (byte) 1);
				}
				pics = null;
				break;

				// - - - - - Edit Upload - - - - -
			case 10:
				switch (command.getCommandType()) {
				case Command.BACK:
					// Leaving the editor forgets the local image choice.
					localPics.selectedIndex = -1;
					localPics.selectedImage = null;
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					BaseActionScreen screen = (BaseActionScreen) d;
					// Item 3 is the About field and item 4 the category choice, whose index
					// selects from categories.
					String title = trimLeading(((TextEvent) screen.itemAt(3)).getText());
					if (title == null) {
						title = "";
					}
					int selected = ((OptionChoice) screen.itemAt(4)).selected;
					short category = (short) categories[selected].id;
					if (command_string.equals("Save")) {
						// A new upload needs a local file chosen on screen 89. The payload holds
						// title, category, session id and file path for the upload task of screen
						// 56.
						if (localPics.selectedIndex != -1) {
							requestBuffer.reset();
							requestStream.writeUTF(title);
							requestStream.writeShort(category);
							requestStream.writeLong(currentUser.sessionId);
							String fname = ((NavImages) localPics.imageFiles.elementAt(localPics.selectedIndex)).path;
							requestStream.writeUTF(fname);
							showScreen((byte) 56, (byte) 0);
						} else {
							showAlert("Please take a picture before saving.", (byte) 1);
						}
					} else if (command_string.equals("Update")) {
						// Update sends the picture id first, then the same title, category and
						// session id, and no file (screen 58, request 24).
						requestBuffer.reset();
						requestStream.writeLong(currentPic.id);
						requestStream.writeUTF(title);
						requestStream.writeShort(category);
						requestStream.writeLong(currentUser.sessionId);
						showScreen((byte) 58, (byte) 0);
					} else if (command_string.equals("Zoom")) {
						// Zoom keeps the editor itself as the way back.
						showScreen((byte) 6, (byte) 2);
					} else if (command_string.equals("Remove pic")) {
						showScreen((byte) 18, (byte) 0);
					}
					break;
				}
				}
				break;

				// - - - - - Single Picture - - - - -
			case 11:
			case 19:
			case 45:
			case 87:
			case 124:
				switch (command.getCommandType()) {
				case Command.BACK:
					// Leaving 45 also drops the saved pic so it is not reused later.
					if (currentScreen == 45) {
						savedPic = null;
					}
					nextTransition().show(this);
					break;
				case Command.ITEM:
					if (command_string.equals("Play")) {
						showScreen((byte) 105, (byte) 1);
					} else if (command_string.equals("Send Message")) {
						if (currentUser == null) {
							showAlert("You have to be logged in.", (byte) 1);
							break;
						}
						int found = 0;
						if (profileUser != null && profileUser.id == currentPic.ownerId) {
							found = 1;
						}
						if (found == 0) {
							profileUser = new Button();
							profileUser.id = currentPic.ownerId;
						}
						recipient = profileUser;
						messageText = "";
						attachment = null;
						showScreen((byte) 23, (byte) 2);
					} else if (command_string.equals("Set as Card Pic")) {
						showScreen((byte) 72, (byte) 0);
					} else if (command_string.equals("Next Pic")) {
						// Next Pic forgets the pic rated in advance and the cached single pic.
						lastRatedPic = null;
						caches.lastPic = null;
						// Screen 11 is reached through Last Rated (9) from the rate screen (8),
						// each step pushing an entry; the first pop drops 9 and the second shows
						// 8.
						if (currentScreen == 11) {
							nextTransition();
							nextTransition().show(this);
						} else {
							showScreen((byte) 8, (byte) 0);
						}
					} else if (command_string.equals("View Card")) {
						// The picture is kept so that coming back from the card shows it without a
						// request.
						if (currentScreen == 45) {
							savedPic = currentPic;
						}
						int found = 0;
						if (profileUser != null && profileUser.id == currentPic.ownerId) {
							found = 1;
						}
						if (found == 0) {
							profileUser = new Button();
							profileUser.id = currentPic.ownerId;
						}
						showScreen((byte) 33, (byte) 1);
					} else if (command_string.equals("Comments")) {
						commentIndex = 1;
						showScreen((byte) 38, (byte) 1);
					} else if (command_string.equals("Zoom")) {
						showScreen((byte) 6, (byte) 1);
					} else if (command_string.equals("Edit")) {
						showScreen((byte) 10, (byte) 1);
					} else if (command_string.equals("Attach")) {
						attachment = new LibraryEntry();
						attachment.picId = currentPic.id;
						attachment.setTitle(currentPic.about);
						attachment.kind = 114;
						Transition t;
						do {
							t = nextTransition();
						} while (t.kind != 80);
						t.show(this);
					} else if (command_string.equals("Add to Bookmarks")) {
						pendingRequest = new LibraryEntry();
						pendingRequest.picId = currentPic.id;
						pendingRequest.setTitle(currentPic.about);
						pendingRequest.kind = 111;
						showScreen((byte) 62, (byte) 1);
					}
					break;
				}
				break;

				// - - - - - Register Form - - - - -
			case 13:
				if (command_string.equals("Back")) {
					showScreen((byte) 2, (byte) 0);
				} else if (command_string.equals("Change Country")) {
					// Item 11 is the country row of the register form.
					countryList = (CountryList) ((BaseActionScreen) d).itemAt(11);
					showScreen((byte) 42, (byte) 2);
				} else {
					Button button = profileUser;
					// Items 2 to 5 are username, password, confirmation and hint. The checks below
					// run in order and only the first failure is shown.
					String username = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText()).trim();
					BaseActionScreen form = (BaseActionScreen) d;
					button.password = trimLeading(((TextEvent) form.itemAt(3)).getText());
					String confirmPassword = trimLeading(((TextEvent) form.itemAt(4)).getText());
					button.passwordHint = trimLeading(((TextEvent) form.itemAt(5)).getText());
					button.country = countryId;
					String error;
					if ((error = EventDispatcher.validate(username, 3, (byte) 3)) != null) {
						showAlert("Username: " + error, (byte) 1);
					} else if ((error = EventDispatcher.validate(button.password, 4, (byte) 1)) != null) {
						showAlert("Password: " + error, (byte) 1);
					} else if (!button.password.equals(confirmPassword)) {
						showAlert("Password confirmation does not match!", (byte) 1);
					} else if ((error = EventDispatcher.validate(button.passwordHint, 1, (byte) 0)) != null) {
						showAlert("Password hint: " + error, (byte) 1);
					} else {
						// The sex choice lists "no answer" first, so index 0 blocks registration.
						button.sex = (byte) ((OptionChoice) form.itemAt(6)).selected;
						if (button.sex > 0) {
							// validateDate returns null, an error text, or "%" followed by the
							// date in milliseconds; the "%" form becomes the birthday and then
							// counts as no error.
							error = EventDispatcher.validateDate(trimLeading(((TextEvent) form.itemAt(8)).getText()), trimLeading(((TextEvent) form.itemAt(9)).getText()), trimLeading(((TextEvent) form.itemAt(10)).getText()));
							if (error != null && error.startsWith("%")) {
								button.birthday = new Date(Long.parseLong(error.substring(1, error.length())));
								error = null;
							}
							if (error != null) {
								showAlert("Birthday: " + error, (byte) 1);
							} else if (button.country != -1) {
								button.username = username;
								profileUser = button;
								// Mode 2 keeps this form, with its entries, as the way back from
								// contact info (25).
								showScreen((byte) 25, (byte) 2);
							} else {
								showAlert("Country is required.", (byte) 1);
							}
						} else {
							showAlert("Sex has to be defined.", (byte) 1);
						}
					}
				}
				break;

			case 14:
				if (command_string.equals("Menu")) {
					showScreen((byte) 2, (byte) 0);
				} else {
					showScreen((byte) 3, (byte) 0);
				}
				break;

				// - - - - - Waiting - - - - -
			case 15:
				// Only the wait form's own Cancel sets the flag; the running request stops at its
				// next check.
				if (command == cancelCommand) {
					abortRequested = true;
				}
				break;

				// - - - - - Forgot Password - - - - -
			case 17:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					switch (((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()) {
					case 0:
						showScreen((byte) 116, (byte) 1);
						break;
					case 1:
						showScreen((byte) 117, (byte) 1);
						break;
					}
					break;
				}
				break;

				// - - - - - Delete Confirm - - - - -
			case 18:
				if (command_string.equals("Delete")) {
					// Delete sends the picture id through screen 57 (request 25); Cancel rebuilds
					// the editor without adding history.
					requestBuffer.reset();
					requestStream.writeLong(currentPic.id);
					showScreen((byte) 57, (byte) 0);
				} else {
					showScreen((byte) 10, (byte) 0);
				}
				break;

				// - - - - - Error Details - - - - -
			case 20: {
				// The entry popped is the alert stored by mode 2, so its displayable is shown
				// directly and its code restored, without rebuilding it.
				Transition t = nextTransition();
				currentScreen = t.kind;
				Display.getDisplay(this).setCurrent(t.displayable);
				break;
			}

				// - - - - - Inbox - - - - -
			case 21:
				if (command.getCommandType() == Command.BACK) {
					messageListScreen = -1;
					messages = null;
					nextTransition().show(this);
					break;
				}
				// The selected row is read before the label is checked, so the paging commands
				// also set messageIndex.
				messageIndex = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
				if (command_string.equals("View")) {
					showScreen((byte) 24, (byte) 0);
				} else if (command_string.equals("NP")) {
					pageStep = 1;
					// messageListScreen holds the list screen code (21 for the inbox), so paging
					// requests that screen again.
					showScreen(messageListScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					pageStep = -1;
					showScreen(messageListScreen, (byte) 0);
				} else if (command_string.equals("Delete")) {
					// Delete from the list goes to 60, which reloads the page afterwards.
					showScreen((byte) 60, (byte) 0);
				}
				break;

				// - - - - - Send Message Wizard - - - - -
			case 23:
				if (command.getCommandType() == Command.BACK) {
					// Leaving the compose screen drops the draft and the attachment.
					messageText = null;
					attachment = null;
					composingMessage = false;
					nextTransition().show(this);
				} else if (command_string.equals("Next")) {
					// Mode 1 pushes code 23 with no displayable, so Back from the preview builds a
					// new TextBox from messageText.
					messageText = trimLeading(((TextBox) d).getString());
					showScreen((byte) 80, (byte) 1);
				} else if (command_string.equals("Insert Emoticon")) {
					// Mode 2 keeps this TextBox itself, so the emoticon screen can insert into it
					// and show it again.
					showScreen((byte) 79, (byte) 2);
				} else if (command_string.equals("New Line")) {
					TextBox textBox = (TextBox) d;
					// The line break is inserted at the caret.
					textBox.insert("\n", textBox.getCaretPosition());
				} else if (command_string.equals("Clear Text")) {
					((TextBox) d).setString("");
				}
				break;

				// - - - - - Message Actions - - - - -
			case 24:
				if (command.getCommandType() == Command.BACK) {
					showScreen(messageListScreen, (byte) 0);
				} else if (command_string.equals("Next")) {
					showScreen((byte) 64, (byte) 0);
				} else if (command_string.equals("Previous")) {
					showScreen((byte) 65, (byte) 0);
				} else if (command_string.equals("Delete")) {
					showScreen((byte) 61, (byte) 0);
				} else if (command_string.equals("Reply")) {
					// Reply goes to the other party of the message: the sender, or the recipient
					// when the logged-in user sent it.
					recipient = new Button();
					if (command_string.equals("Reply")) {
						if (messages[messageIndex].senderId != currentUser.id) {
							recipient.id = messages[messageIndex].senderId;
						} else {
							recipient.id = messages[messageIndex].recipientId;
						}
					}
					// The reply starts with the quoted body and keeps the original attachment.
					messageText = BaseRecord.quote(messages[messageIndex].body);
					attachment = messages[messageIndex].attachment;
					showScreen((byte) 23, (byte) 2);
				} else if (command_string.equals("View Attachment")) {
					messages[messageIndex].attachment.open(this);
				} else if (command_string.equals("View Sender")) {
					profileUser = new Button();
					profileUser.id = messages[messageIndex].senderId;
					showScreen((byte) 33, (byte) 1);
				}
				break;

				// - - - - - Contact Info - - - - -
			case 25:
			case 26: {
				// Fields are read on every command of 25 and on any non-Back command of 26, so
				// registration data survive going back.
				if (command.getCommandType() != Command.BACK || currentScreen == 25) {
					BaseActionScreen form = (BaseActionScreen) d;
					profileUser.email = trimLeading(((TextEvent) form.itemAt(2)).getText());
					if (profileUser.email == null) {
						profileUser.email = "";
					}
					// Checkbox items 3 and 5 become 1 or 0 flags.
					profileUser.allowEmail = (byte) (((ChoiceGroup) form.itemAt(3)).isSelected(0) ? 1 : 0);
					profileUser.phone = trimLeading(((TextEvent) form.itemAt(4)).getText());
					if (profileUser.phone == null) {
						profileUser.phone = "";
					}
					profileUser.showPhone = (byte) (((ChoiceGroup) form.itemAt(5)).isSelected(0) ? 1 : 0);
				}
				if (command.getCommandType() == Command.BACK) {
					// Cancel on 26 drops the edited copy and points profileUser back at the
					// logged-in user.
					if (currentScreen == 26) {
						profileUser = currentUser;
					}
					nextTransition().show(this);
					break;
				}
				String error;
				// The email is checked with rule 2 for both screens; a failure keeps the form.
				if ((error = EventDispatcher.validate(profileUser.email, -1, (byte) 2)) != null) {
					showAlert("Email: " + error, (byte) 1);
				} else {
					if (currentScreen == 25) {
						// Registering sends username, password, the profile record and the hint
						// through screen 52 (request 0).
						requestBuffer.reset();
						requestStream.writeUTF(profileUser.username);
						requestStream.writeUTF(profileUser.password);
						profileUser.write(requestStream, 0);
						requestStream.writeUTF(profileUser.passwordHint);
						showScreen((byte) 52, (byte) 0);
					} else {
						// Editing contact info sends only email, its flag, phone and its flag
						// through screen 27 (request 16).
						requestBuffer.reset();
						requestStream.writeUTF(profileUser.email);
						requestStream.writeByte(profileUser.allowEmail);
						requestStream.writeUTF(profileUser.phone);
						requestStream.writeByte(profileUser.showPhone);
						showScreen((byte) 27, (byte) 0);
					}
				}
				break;
			}

				// - - - - - Bookmarks Browser - - - - -
			case 29:
			case 31:
			case 83: {
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
					break;
				}
				// Item 2 is the search field added by buildSearchScreen, so the list is item 3.
				SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(3);
				if (command_string.equals("View")) {
					LibraryEntry[] entries = null;
					switch (currentScreen) {
					case 29:
					case 83:
						entries = bookmarks;
						break;
					case 31:
						entries = blockedUsers;
						break;
					}
					int next = -1;
					// Each row id is the entry kind set by buildSearchScreen: 0 opens a user card,
					// 2 a picture. From the bookmark picker (83) the codes are 85 and 87, which
					// offer Attach.
					switch (list.items[list.originalIndex()].id) {
					case 0:
						profileUser = new Button();
						profileUser.id = entries[list.originalIndex()].userId;
						switch (currentScreen) {
						case 83:
							next = 85;
							break;
						default:
							next = 33;
							break;
						}
						break;
					case 2:
						currentPic = new AlbumRef();
						currentPic.id = entries[list.originalIndex()].picId;
						switch (currentScreen) {
						case 83:
							next = 87;
							break;
						default:
							next = 19;
							break;
						}
						break;
					}
					showScreen((byte) next, (byte) 2);
				} else if (command_string.equals("Find Users")) {
					showScreen((byte) 40, (byte) 1);
				} else if (command_string.equals("Remove")) {
					// Removing a bookmark asks first (30); unblocking is sent at once (63).
					switch (currentScreen) {
					case 29:
						pendingRequest = bookmarks[list.originalIndex()];
						showScreen((byte) 30, (byte) 1);
						break;
					case 31:
						pendingRequest = blockedUsers[list.originalIndex()];
						showScreen((byte) 63, (byte) 0);
						break;
					}
				}
				break;
			}

			case 30:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					// Confirming sends pendingRequest for removal with screen 63.
					showScreen((byte) 63, (byte) 0);
					break;
				}
				break;

			case 32:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					// Confirming the block sends pendingRequest with screen 62.
					showScreen((byte) 62, (byte) 0);
					break;
				}
				break;

				// - - - - - Buddy Card - - - - -
			case 33:
			case 47:
			case 85:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					int next = -1;
					int kind = -1;
					if (command_string.equals("Rep Abuse")) {
						// The abuse request is built over two screens: kind byte 0 and the user id
						// now, and the reason on screen 102.
						requestBuffer.reset();
						requestStream.writeByte(0);
						requestStream.writeLong(profileUser.id);
						messageText = null;
						showScreen((byte) 102, (byte) 2);
					} else if (command_string.equals("Edit")) {
						showScreen((byte) 34, (byte) 1);
					} else if (command_string.equals("Change Contact Info")) {
						// Contact info is edited on a copy that has only the contact fields, so
						// currentUser changes only after screen 27 succeeds.
						profileUser = new Button();
						profileUser.id = currentUser.id;
						profileUser.email = currentUser.email;
						profileUser.allowEmail = currentUser.allowEmail;
						profileUser.phone = currentUser.phone;
						profileUser.showPhone = currentUser.showPhone;
						showScreen((byte) 26, (byte) 1);
					} else if (command_string.equals("Send Message")) {
						if (currentUser == null) {
							showAlert("You have to be logged in.", (byte) 1);
						} else {
							recipient = profileUser;
							messageText = "";
							attachment = null;
							showScreen((byte) 23, (byte) 2);
						}
					} else if (command_string.equals("View Pics")) {
						picIndex = 1;
						showScreen((byte) 5, (byte) 1);
					} else if (command_string.equals("Add to Friends")) {
						// next is the screen to show: 62 to add an entry, 32 to confirm a block.
						// kind is the entry kind stored in the request.
						kind = 110;
						next = 62;
					} else if (command_string.equals("Add to Bookmarks")) {
						kind = 111;
						next = 62;
					} else if (command_string.equals("Attach")) {
						// Attaching a card stores the user id and name, then returns to the
						// message preview (80).
						attachment = new LibraryEntry();
						attachment.userId = profileUser.id;
						attachment.setTitle(profileUser.username);
						attachment.kind = 114;
						Transition t;
						do {
							t = nextTransition();
						} while (t.kind != 80);
						t.show(this);
					} else if (command_string.equals("Block User")) {
						kind = 112;
						next = 32;
					}
					// Add to Friends, Add to Bookmarks and Block User all end here with a
					// LibraryEntry for the shown user; the other labels leave next at -1.
					if (next != -1) {
						pendingRequest = new LibraryEntry();
						pendingRequest.userId = profileUser.id;
						pendingRequest.setTitle(profileUser.username);
						pendingRequest.kind = (byte) kind;
						showScreen((byte) next, (byte) 1);
					}
					break;
				}
				}
				break;

				// - - - - - Buddy Info Edit - - - - -
			case 34: {
				BaseActionScreen form = (BaseActionScreen) d;
				if (command_string.equals("Cancel")) {
					nextTransition().show(this);
				} else if (command_string.equals("Change Country")) {
					countryList = (CountryList) form.itemAt(10);
					showScreen((byte) 42, (byte) 2);
				} else if (command_string.equals("Save")) {
					final Button buddy = new Button();
					// The edit starts from a copy of the logged-in user, so fields not on the form
					// are sent unchanged.
					buddy.copyFrom(currentUser);
					String error = EventDispatcher.validateDate(trimLeading(((TextEvent) form.itemAt(6)).getText()), trimLeading(((TextEvent) form.itemAt(7)).getText()), trimLeading(((TextEvent) form.itemAt(8)).getText()));
					boolean badDate = false;
					// No date text gives null and clears the birthday; "%" plus milliseconds sets
					// it; any other text is an error.
					if (error == null) {
						buddy.birthday = null;
					} else if (error.startsWith("%")) {
						buddy.birthday = new Date(Long.parseLong(error.substring(1, error.length())));
					} else {
						badDate = true;
					}
					if (!badDate) {
						buddy.about = trimLeading(((TextEvent) form.itemAt(3)).getText());
						// The choice lists only male and female, so its index plus one gives sex 1
						// or 2.
						buddy.sex = (byte) (((OptionChoice) form.itemAt(4)).selected + 1);
						buddy.city = trimLeading(((TextEvent) form.itemAt(9)).getText());
						buddy.country = countryId;
						requestBuffer.reset();
						// The payload is the full record plus the hint, sent through screen 54
						// (request 2).
						buddy.write(requestStream, 0);
						requestStream.writeUTF(buddy.passwordHint);
						showScreen((byte) 54, (byte) 0);
					} else {
						showAlert("Birthday: " + error, (byte) 1);
					}
				}
				break;
			}

				// - - - - - Comments - - - - -
			case 38:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else if (command_string.equals("New Comment")) {
					// Only logged-in users can add comments.
					if (currentUser == null) {
						showAlert("You have to be logged in.", (byte) 1);
						break;
					}
					showScreen((byte) 39, (byte) 1);
				} else if (command_string.equals("View Card")) {
					profileUser = new Button();
					// The author id of the selected comment opens that user's card.
					profileUser.id = comments[((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()].authorId;
					showScreen((byte) 33, (byte) 2);
				} else if (command_string.equals("NP")) {
					pageStep = 1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					pageStep = -1;
					showScreen(currentScreen, (byte) 0);
				}
				break;

				// - - - - - Create Comment - - - - -
			case 39:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else {
					// The request carries the picture id and the comment text, sent through screen
					// 70 (request 31).
					requestBuffer.reset();
					requestStream.writeLong(currentPic.id);
					requestStream.writeUTF(trimLeading(((TextBox) d).getString()));
					showScreen((byte) 70, (byte) 0);
				}
				break;

				// - - - - - User Search - - - - -
			case 40:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					BaseActionScreen form = (BaseActionScreen) d;
					String error = null;
					if (command_string.equals("Find")) {
						// Criteria ride in a Button. Items 2 to 8 are username, sex, age, city,
						// country, the pic filter and the save flag.
						Button criteria = new Button();
						criteria.username = trimLeading(((TextEvent) form.itemAt(2)).getText()).trim();
						criteria.sex = (byte) ((OptionChoice) form.itemAt(3)).selected;
						criteria.city = trimLeading(((TextEvent) form.itemAt(5)).getText()).trim();
						criteria.country = countryId;
						// The values are boxed because slots holds objects.
						Byte ageGroup = new Byte((byte) ((OptionChoice) form.itemAt(4)).selected);
						Boolean filterFlag = new Boolean(((ChoiceGroup) form.itemAt(7)).isSelected(0));
						eventDispatcher.enabled = ((ChoiceGroup) form.itemAt(8)).isSelected(0);
						// Only the username is checked, with rule 3; a failure keeps the form.
						if ((error = EventDispatcher.validate(criteria.username, -1, (byte) 3)) != null) {
							showAlert("Username: " + error, (byte) 1);
						} else {
							// Slots 0 to 3 hold criteria, age group, pic filter and country;
							// screen 71 reads them to build the request and screen 40 to refill
							// the form.
							eventDispatcher.slots[0] = criteria;
							eventDispatcher.slots[1] = ageGroup;
							eventDispatcher.slots[2] = filterFlag;
							eventDispatcher.slots[3] = new Integer(countryId);
							// A new search starts at page 1 and is marked dirty so screen 71 saves
							// it.
							searchPage = 1;
							eventDispatcher.dirty = true;
							showScreen((byte) 71, (byte) 2);
						}
					} else if (command_string.equals("Change Country")) {
						countryList = (CountryList) form.itemAt(6);
						showScreen((byte) 42, (byte) 2);
					}
					break;
				}
				}
				break;

				// - - - - - Found Users Result - - - - -
			case 41:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					if (command_string.equals("View Card")) {
						profileUser = new Button();
						profileUser.id = foundUsers[((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()].id;
						showScreen((byte) 33, (byte) 2);
					} else if (command_string.equals("NP")) {
						// Paging repeats the search through 71, which adds pageStep to searchPage.
						pageStep = 1;
						showScreen((byte) 71, (byte) 0);
					} else if (command_string.equals("PP")) {
						pageStep = -1;
						showScreen((byte) 71, (byte) 0);
					}
					break;
				}
				break;

				// - - - - - Country List - - - - -
			case 42:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					if (command_string.equals("Select")) {
						SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(3);
						// The first entry of the list stands for no country.
						int currentCountry = list.originalIndex() - 1;
						// Example: choosing row 3 gives currentCountry 2 and countries[2];
						// choosing row 0 gives -1 and clears the country.
						String countryName = list.items[currentCountry + 1].text;
						if (currentCountry >= 0) {
							countryId = countries[currentCountry].id;
						} else {
							countryId = -1;
						}
						// The new name goes into the row of the form that opened the picker, and
						// that form is shown again.
						countryList.setText2(countryName);
						nextTransition().show(this);
					}
					break;
				}
				break;

				// - - - - - Filter Menu - - - - -
			case 43:
			case 88:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					BaseActionScreen form = (BaseActionScreen) d;
					// Only Apply (88) and View (43) read the filters; Change Country opens the
					// picker and other labels do nothing.
					if (!command_string.equals("Apply") && !command_string.equals("View")) {
						if (command_string.equals("Change Country")) {
							countryList = (CountryList) form.itemAt(4);
							showScreen((byte) 42, (byte) 2);
						}
						break;
					}
					eventDispatcher.sexFilter = (byte) ((OptionChoice) form.itemAt(2)).selected;
					eventDispatcher.ageFilter = (byte) ((OptionChoice) form.itemAt(3)).selected;
					// The score filter is reset to -1 on every apply.
					eventDispatcher.score = -1;
					// Row 0 of the category choice is "any", so row k maps to categories[k - 1]
					// and row 0 to -1.
					int category = ((OptionChoice) form.itemAt(5)).selected - 1;
					if (category >= 0) {
						eventDispatcher.categoryFilter = (short) categories[category].id;
					} else {
						eventDispatcher.categoryFilter = -1;
					}
					int i = 6;
					eventDispatcher.countryFilter = countryId;
					eventDispatcher.dirty = true;
					if (currentScreen == 88) {
						// Item 6 is the "Always display this screen" checkbox, which only screen
						// 88 has.
						eventDispatcher.active = ((ChoiceGroup) form.itemAt(i)).isSelected(0);
						firstRun = false;
						// Dropping pendingPicture makes screen 8 fetch a pic with the new filters.
						pendingPicture = null;
						Transition next = nextTransition();
						// If the way back is not the rate screen, it is pushed back and a fresh
						// rate screen is shown instead, so Back from rating still reaches it.
						if (next.kind != 8) {
							history.push(next);
							next = new Transition((byte) 8, null);
						}
						next.show(this);
					} else {
						// The Top Rated list is fetched again for the new filters.
						caches.picList = null;
						showScreen((byte) 44, (byte) 1);
					}
					break;
				}
				}
				break;

				// - - - - - Filter Result - - - - -
			case 44:
				switch (command.getCommandType()) {
				case Command.BACK:
					// Leaving the result forgets the cached list.
					caches.picList = null;
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					int result = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					currentPic = pics[result].copy();
					showScreen((byte) 45, (byte) 1);
					break;
				}
				}
				break;

				// - - - - - Friends Menu - - - - -
			case 46:
				switch (command.getCommandType()) {
				case Command.SCREEN:
				case Command.ITEM:
					switch (((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected) {
					case 0:
						showScreen((byte) 40, (byte) 1);
						break;
					case 1:
						showScreen((byte) 120, (byte) 1);
						break;
					case 2:
						showScreen((byte) 31, (byte) 1);
						break;
					case 3:
						showScreen((byte) 48, (byte) 2);
						break;
					case 4:
						showScreen((byte) 101, (byte) 1);
						break;
					case 5:
						// Logout (51) uses mode 0, so no way back is kept.
						showScreen((byte) 51, (byte) 0);
						break;
					}
					break;
				case Command.BACK:
					nextTransition().show(this);
					break;
				}
				break;

				// - - - - - Emoticons - - - - -
			case 79:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				default:
					if (command_string.equals("Insert")) {
						// The popped entry holds the compose TextBox kept by mode 2; the emoticon
						// name goes in at its caret before it is shown again.
						Transition t = nextTransition();
						int idx = ((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected;
						TextBox textBox = (TextBox) t.displayable;
						int caret = textBox.getCaretPosition();
						textBox.insert(Fonts.emoticonNames[idx], caret);
						t.show(this);
					}
					break;
				}
				break;

				// - - - - - Message Menu - - - - -
			case 80:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else if (command_string.equals("View Attachment")) {
					attachment.open(this);
				} else if (command_string.equals("Send")) {
					// Send first asks how to deliver the message (127).
					showScreen((byte) 127, (byte) 1);
				} else if (command_string.equals("Add Attachment")) {
					showScreen((byte) 81, (byte) 1);
				} else if (command_string.equals("Remove Attachment")) {
					attachment = null;
					// The preview is rebuilt with mode 0, so history does not grow.
					showScreen((byte) 80, (byte) 0);
				}
				break;

				// - - - - - Attachment Type - - - - -
			case 81:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				default:
					switch (((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()) {
					case 0:
						// Attaching from My Pics shows the user's album as 86, from page 1.
						profileUser = currentUser;
						picIndex = 1;
						showScreen((byte) 86, (byte) 1);
						break;
					case 1:
						showScreen((byte) 83, (byte) 1);
						break;
					}
					break;
				}
				break;

				// - - - - - Local Pics - - - - -
			case 89:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else if (command_string.equals("NP")) {
					// The local list pages itself, so NP and PP change the paginator page and not
					// pageStep.
					++localPics.page;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					--localPics.page;
					showScreen(currentScreen, (byte) 0);
				} else {
					SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(2);
					// The row on the page becomes an index over all image files: row 3 on page 2
					// gives PAGE_SIZE + 3.
					localPics.selectedIndex = (localPics.page - 1) * Paginator.PAGE_SIZE + list.originalIndex();
					localPics.selectedImage = ((NavImages) localPics.imageFiles.elementAt(localPics.selectedIndex)).loadThumbnail();
					// A null currentPic tells the editor (10) that this is a new upload.
					currentPic = null;
					showScreen((byte) 10, (byte) 1);
				}
				break;

			case 90:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else {
					// Clear asks the worker queue to drop entries (operation 2), then run rebuilds
					// the manager on this thread, without the wait form.
					BackgroundWorker.queue((byte) 2, null);
					lastState = currentScreen;
					run();
				}
				break;

				// - - - - - Terms - - - - -
			case 91:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					switch (((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()) {
					case 0:
						showScreen((byte) 93, (byte) 1);
						break;
					case 1:
						showScreen((byte) 92, (byte) 1);
						break;
					}
					break;
				}
				break;

			case 92:
			case 93:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					String value = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText());
					// The address is checked with rule 0; on error the text is shown with the
					// message.
					String error = EventDispatcher.validate(value, 1, (byte) 0);
					if (error == null) {
						requestBuffer.reset();
						requestStream.writeUTF(value);
						// 93 is the SMS form and sends from the phone (95); 92 is the email form
						// and goes to the server (94).
						showScreen(currentScreen == 93 ? (byte) 95 : (byte) 94, (byte) 0);
					} else {
						showAlert(value + " " + error, (byte) 1);
					}
					break;
				}
				}
				break;

			case 96:
			case 100:
				// A command from the idle or restart screen shows the wait form while the startup
				// task runs; code 15 routes its Cancel.
				new Thread(notifier).start();
				setScreen(waitForm);
				currentScreen = 15;
				break;

			case 101:
				nextTransition().show(this);
				break;

				// - - - - - Abuse Reason - - - - -
			case 102:
				if (command.getCommandType() == Command.BACK) {
					messageText = null;
					nextTransition().show(this);
				} else {
					messageText = trimLeading(((TextBox) d).getString());
					// A blank reason is refused; otherwise it is appended after the kind byte and
					// user id written on the card.
					if (messageText.trim().length() > 0) {
						requestStream.writeUTF(messageText);
						showScreen((byte) 103, (byte) 0);
					} else {
						showAlert("Abuse reason can't be empty.", (byte) 1);
					}
				}
				break;

				// - - - - - Player - - - - -
			case 105:
				// Pause and Resume swap commands, so only one of them is offered at a time.
				if (command.equals(Spinner.PAUSE)) {
					player.pause();
					player.removeCommand(Spinner.PAUSE);
					player.addCommand(Spinner.RESUME);
				} else if (command.equals(Spinner.RESUME)) {
					player.setPlaying(true);
					player.removeCommand(Spinner.RESUME);
					player.addCommand(Spinner.PAUSE);
				} else if (command.equals(Spinner.STOP)) {
					// Stop ends playback, frees the player and goes back.
					player.setPlaying(false);
					player.close();
					player = null;
					nextTransition().show(this);
				}
				break;

			case 106: {
				// The mode decides what each list row means. Rows that only call break dispatch
				// skip showUploadHelp.
				byte mode = getUploadMode();
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(2);
					// Mode 0 rows: 0 local pics, 1 upload site, 2 instructions, 3 upload manager.
					// Rows 1 and 2 go on to showUploadHelp.
					if (mode == 0) {
						switch (list.originalIndex()) {
						case 0:
							refresh(false);
							break dispatch;
						case 1:
							openUploadUrl();
							break;
						case 2:
							break;
						case 3:
							showScreen((byte) 90, (byte) 1);
							break dispatch;
						default:
							break dispatch;
						}
						showUploadHelp();
						break;
					}
					// Mode 2 rows: 0 upload site, 1 instructions; both go on to showUploadHelp.
					if (mode == 2) {
						switch (list.originalIndex()) {
						case 0:
							openUploadUrl();
							break;
						case 1:
							break;
						default:
							break dispatch;
						}
						showUploadHelp();
						break;
					}
					// Mode 1 rows: 0 local pics, 1 instructions, 2 upload manager.
					if (mode == 1) {
						switch (list.originalIndex()) {
						case 0:
							refresh(false);
							break;
						case 1:
							showUploadHelp();
							break;
						case 2:
							showScreen((byte) 90, (byte) 1);
							break;
						}
					}
					break;
				}
				}
				break;
			}

			case 107:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					// Yes on the No Pic Yet prompt starts an upload according to the mode.
					route();
					break;
				}
				break;

				// - - - - - Password Recovery - - - - -
			case 116:
			case 117: {
				// Any other command, Back included, leaves the screen.
				if (!command_string.equals("Show my password hint") && !command_string.equals("Send to email")) {
					nextTransition().show(this);
					break;
				}
				String value = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText()).trim();
				int next;
				// Show my password hint leads to the birthday check (118); Send to email goes to
				// screen 73, which sends request 9.
				if (command_string.equals("Show my password hint")) {
					next = 118;
				} else {
					next = 73;
				}
				String fieldName;
				int rule;
				// 116 asks for a username and checks it with rule 0; 117 asks for an email and
				// uses rule 2.
				if (currentScreen == 116) {
					fieldName = "Username:";
					rule = 0;
				} else {
					fieldName = "Email:";
					rule = 2;
				}
				String error;
				if ((error = EventDispatcher.validate(value, 1, (byte) rule)) == null) {
					// Values containing a space are refused before any request.
					if (value.indexOf(" ") < 0) {
						profileUser = new Button();
						if (currentScreen == 116) {
							profileUser.username = value;
						} else {
							profileUser.email = value;
						}
						requestBuffer.reset();
						// The flag tells the server whether the value is a username (true) or an
						// email.
						requestStream.writeBoolean(currentScreen == 116);
						requestStream.writeUTF(value);
						showScreen((byte) next, (byte) 0);
					} else {
						showAlert(fieldName + " " + "should not contain spaces.", (byte) 1);
					}
				} else {
					showAlert(fieldName + " " + error, (byte) 1);
				}
				break;
			}

				// - - - - - Password Hint - - - - -
			case 118:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					if (command_string.equals("See hint")) {
						BaseActionScreen screen = (BaseActionScreen) d;
						String error = EventDispatcher.validateDate(trimLeading(((TextEvent) screen.itemAt(4)).getText()),
								trimLeading(((TextEvent) screen.itemAt(5)).getText()),
								trimLeading(((TextEvent) screen.itemAt(6)).getText()));
						// birthDate stays -1 when no date text was given.
						long birthDate = -1L;
						if (error != null && error.startsWith("%")) {
							birthDate = Long.parseLong(error.substring(1, error.length()));
							error = null;
						}
						if (error == null) {
							requestBuffer.reset();
							// The request names the user by username when one was entered,
							// otherwise by email, then sends the date (screen 119, request 11).
							requestStream.writeBoolean(profileUser.username.length() != 0);
							if (profileUser.username.length() != 0) {
								requestStream.writeUTF(profileUser.username);
							} else {
								requestStream.writeUTF(profileUser.email);
							}
							requestStream.writeLong(birthDate);
							showScreen((byte) 119, (byte) 2);
						} else {
							showAlert("Birthday: " + error, (byte) 1);
						}
					}
					break;
				}
				break;

			case 119:
				if (command_string.equals("Send to email")) {
					requestBuffer.reset();
					requestStream.writeBoolean(profileUser.username.length() != 0);
					// Send to email repeats the lookup as request 9 (screen 73).
					requestStream.writeUTF(profileUser.username.length() != 0 ? profileUser.username : profileUser.email);
					showScreen((byte) 73, (byte) 0);
				} else if (command_string.equals("Try Again")) {
					nextTransition().show(this);
				} else if (command_string.equals("Login")) {
					Transition nxt;
					// Login pops back to the login screen (3), dropping the recovery screens; the
					// loop relies on a 3 entry being on the stack.
					do {
						nxt = nextTransition();
					} while (nxt.kind != 3);
					nxt.show(this);
				}
				break;

				// - - - - - Change Password - - - - -
			case 120:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					String old_p, new_p, conf_p, new_hint;
					old_p = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText());
					new_p = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(3)).getText());
					conf_p = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(4)).getText());
					new_hint = trimLeading(((TextEvent) ((BaseActionScreen) d).itemAt(5)).getText());
					// The old password is compared with the stored one ignoring case, as are the
					// new password and its confirmation.
					if (currentUser.password.toUpperCase().equals(old_p.toUpperCase())) {
						String error;
						if ((error = EventDispatcher.validate(new_p, 4, (byte) 1)) == null) {
							if (new_p.toUpperCase().equals(conf_p.toUpperCase())) {
								if ((error = EventDispatcher.validate(new_hint, 1, (byte) 0)) == null) {
									requestBuffer.reset();
									requestStream.writeUTF(old_p);
									requestStream.writeUTF(new_p);
									requestStream.writeUTF(new_hint);
									// Old password, new password and hint go through screen 122
									// (request 13), which then stores the new password for auto
									// login.
									showScreen((byte) 122, (byte) 0);
								} else {
									showAlert("Password hint: " + error, (byte) 1);
								}
							} else {
								showAlert("Password confirmation does not match!", (byte) 1);
							}
						} else {
							showAlert("New Password: " + error, (byte) 1);
						}
					} else {
						showAlert("Wrong old password!", (byte) 1);
					}
					break;
				}
				}
				break;

			case 121:
				switch (command.getCommandType()) {
				case Command.ITEM:
					// Download on the update notice opens updateUrl through screen 35, which then
					// exits the app.
					showScreen((byte) 35, (byte) 0);
					break;
				}
				break;

				// - - - - - Exit Confirm - - - - -
			case 123:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM:
					showScreen((byte) 125, (byte) 0);
					break;
				}
				break;

			case 126:
				switch (command.getCommandType()) {
				case Command.BACK: {
					// Continue on the notices opens the main menu, or the rate screen after an
					// automatic login.
					int next = 4;
					if (autoLogin) {
						next = 8;
						autoLogin = false;
					}
					showScreen((byte) next, (byte) 0);
					break;
				}
				case Command.ITEM:
					if (command_string.equals("Verif email")) {
						requestBuffer.reset();
						// Verif email sends the user id with request 5 through screen 97.
						requestStream.writeLong(currentUser.id);
						showScreen((byte) 97, (byte) 2);
					}
					break;
				}
				break;

				// - - - - - Message Type - - - - -
			case 127:
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					SearchableListScreen screen = (SearchableListScreen) ((BaseActionScreen) d).itemAt(2);
					String label = screen.items[screen.originalIndex()].text;
					// The row label picks the delivery code; SMS is 1 and email 2.
					if (label.equals("PicMessage")) {
						deliveryCode = 0;
					} else if (label.equals("SMS")) {
						deliveryCode = 1;
					} else {
						deliveryCode = 2;
					}
					showScreen((byte) 59, (byte) 0);
					break;
				}
				}
				break;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			detailsMessage = "Error: " + e.toString();
			showAlert("Pic Me Up must be allowed to access the internet and read user data.\n" +
					"Go to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu.\n" +
					"Set Network access to \"Always allowed\".\n" +
					"Set Read User Data to \"Always allowed\".", (byte) 2);
		} catch (Exception e) {
			// Any other failure becomes a generic error alert, with the exception text in Details.
			e.printStackTrace();
			detailsMessage = "Error: " + e.toString();
			showAlert("The system has reached an unexpected error.", (byte) 2);
		}
	}

	/*
	 * Transition to another screen: records the requested screen code, keeps
	 * the way back according to the display mode, shows the waiting form and
	 * lets the background thread do the work.
	 */
	public void showScreen(byte screen, byte display) {
		this.lastState = screen;

		switch (display) {
		// No way back to the current screen.
		case 0:
			pendingState = null;
			break;

		// Back to the current screen, rebuilt for the shown user or picture.
		case 1:
			pendingState = new Transition(currentScreen, null);
			// Screens that show a given user or picture record its id, so coming back rebuilds the
			// right one.
			switch (currentScreen) {
			case 5:
			case 33:
			case 47:
			case 85:
			case 86:
				pendingState.targetId = profileUser.id;
				break;
			case 11:
			case 19:
			case 45:
			case 87:
			case 124:
				pendingState.targetId = currentPic.id;
				break;
			}
			break;

		// Back to the displayable that is shown now.
		case 2:
			pendingState = new Transition(currentScreen, Display.getDisplay(this).getCurrent());
			break;
		}
		// For the error details screen currentTask keeps the alert's origin, so Back on the alert
		// still works after Details.
		if (screen != 20)
			currentTask = new Transition(currentScreen, Display.getDisplay(this).getCurrent());
		// While the wait form is up, commands go to case 15.
		currentScreen = 15;
		abortRequested = false;
		new Thread(notifier).start();
		setScreen(waitForm);
		// The task runs on its own thread, so the UI thread returns at once; run reads the
		// lastState set above.
		new Thread(this).start();
	}

    /**
     * Builds the screen for lastState or performs its request, then shows the result or an alert.
     * It runs on a thread from showScreen, or inline when another task or a command calls it
     * directly.
     */
    public void run() {

        // ok decides whether pendingState goes onto history at the end; tasks that fail set it
        // false.
        boolean ok = true;
        // Transition shown after the switch, for tasks that end by moving to another screen.
        Transition newState = null;

        // cases that break out of "handled" skip the logout/exit handling after the switch
        handled:
        {
            try {
                StringBuffer error = new StringBuffer();

                switch (lastState) {
                    case 2: {

                        // Settings are reloaded with -1 as the user, the same key case 8 saves
                        // under when nobody is logged in.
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
                                // Items 2, 3 and 5 use /mn2.png, /mn3.png and /mn5.png; the others
                                // share icons with the main and More menus.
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
                            // A failed icon load leaves the menu out, but Select and Exit are
                            // still added.
                            e.printStackTrace();
                        }
                        screen.addCommand(new Command("Select", Command.ITEM, 1));
                        screen.addCommand(new Command("Exit", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = 2;
                        setScreen(screen);
                        break handled;
                    }
                    case 3: {

                        /// login
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);

                        screen.addImage(Fonts.titleImage("Login"));
                        screen.addImage(bannerImages[0]);

                        // The username and password fields start from the stored login.
                        screen.add(new TextEvent("Username:", eventDispatcher.text, 20, TextField.ANY, Constants.STYLE_NORMAL));
                        screen.add(new TextEvent("Password:", eventDispatcher.title, 10, TextField.ANY, Constants.STYLE_NORMAL));
                        OptionChoice choice = new OptionChoice("Mode:", new String[]{"Auto Login", "Remember Username", "Always Ask"}, 0, 0, this);
                        choice.selected = eventDispatcher.mode;
                        screen.add(choice);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Submit", Command.ITEM, 1));
                        screen.addCommand(new Command("Forgot Password", Command.ITEM, 2));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);

                        // With Auto Login (mode 0) and a stored password the form is never shown:
                        // login runs here on the worker thread, with currentTask set so a
                        // failure's Back rebuilds screen 3.
                        if (eventDispatcher.mode == 0 && eventDispatcher.title.length() > 0) {

                            currentTask = new Transition((byte) 3, null);
                            login(screen, false);

                            break handled;
                        }
                        currentScreen = lastState;
                        setScreen(screen);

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

                                // Icons come from /ml0.png to /ml8.png, one per label.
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
                        setScreen(screen);
                        break handled;
                    }
                    case 5:
                    case 9:
                    case 44:
                    case 86: {

                        // Any earlier list and picture are dropped before loading.
                        currentPic = null;
                        pics = null;
                        String title = null;
                        String noData = null;
                        switch (lastState) {
                            case 86:
                            case 5:

                                // The owner's card is loaded first so the album id and name are
                                // known.
                                ok = loadCard(error);
                                if (ok) {

                                    title = profileUser.username + "'s pics";
                                    ok = loadPage(8, error);
                                    noData = "The album is empty.";
                                }
                                break;
                            case 9:

                                title = "Last Rated";
                                pics = caches.picList;
                                // caches.picList caches the last list, so coming back to this
                                // screen does not repeat the request.
                                if (pics == null) {

                                    requestBuffer.reset();
                                    ok = sendRequest("/photomngr", (byte) 28, error);
                                    caches.picList = pics;
                                }
                                noData = "No rated pics.";
                                break;
                            case 44:

                                title = "Top Rated";
                                pics = caches.picList;
                                if (pics == null) {

                                    requestBuffer.reset();
                                    // Anonymous requests add the screen size.
                                    requestStream.writeBoolean(currentUser == null); //anon
                                    if (currentUser == null) {

                                        requestStream.writeInt(screenWidth);
                                        requestStream.writeInt(screenHeight);
                                    }
                                    requestStream.writeByte(eventDispatcher.sexFilter);
                                    requestStream.writeByte(eventDispatcher.ageFilter);
                                    requestStream.writeShort(eventDispatcher.score);
                                    // A category filter is kept only when it is the id of one of
                                    // the categories; any other value, or an empty list, resets it
                                    // to -1 (any). categories must already be loaded here.
                                    if (eventDispatcher.categoryFilter != -1) {

                                        if (categories.length > 0) {

                                            if (Country.find(eventDispatcher.categoryFilter, categories).id == -1) {

                                                eventDispatcher.categoryFilter = -1;
                                            }
                                        } else {
                                            eventDispatcher.categoryFilter = -1;
                                        }
                                    }
                                    requestStream.writeShort(eventDispatcher.categoryFilter);
                                    requestStream.writeInt(eventDispatcher.countryFilter);

                                    ok = sendRequest("/photomngr", (byte) 29, error);
                                    caches.picList = pics;
                                }
                                noData = "No pics with these filters.";
                                break;
                        }
                        if (ok) {

                            BaseActionScreen screen = null;
                            // An empty list shows as a text screen for Top Rated or another user's
                            // album; an empty own album stays a form so Upload can be offered.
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
                                        // Texts over 13 characters are cut to 10 plus "...":
                                        // "Summer at the beach" shows as "Summer at ...".
                                        if (text.length() > 13) {

                                            text = text.substring(0, 10) + "...";
                                        }
                                    } else {
                                        // The other lists show the owner and the average rate on
                                        // two lines.
                                        text = pic.ownerName + "\n" + pic.averageRate;
                                    }
                                    data[i] = new Country(-1, text);
                                    try {

                                        data[i].icon = Image.createImage(pic.imageData, 0, pic.imageData.length);
                                        // Type 2 pictures get a frame drawn on the thumbnail.
                                        if (pic.type == 2) {

                                            data[i].icon = EventDispatcher.frameOf(data[i].icon, false);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A thumbnail that will not decode uses the fallback icon
                                        // 6.
                                        data[i].icon = iconImages[6];
                                    }
                                }
                                int index = -1;
                                // Only album lists page, using picIndex with picTotal; the others
                                // pass -1.
                                if (lastState == 5 || lastState == 86) {

                                    index = picIndex;
                                }
                                Command command = new Command("View", Command.ITEM, 1);
                                screen.add(new SearchableListScreen(null, data, this, index, picTotal, command, Constants.STYLE_NORMAL));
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
                            setScreen(screen);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 6:

                        // Zoom fetches the full picture with request 23; the reply's AlbumRef is
                        // in entries.
                        if (currentPic != null) {

                            requestBuffer.reset();
                            requestStream.writeBoolean(currentUser == null); //anon
                            if (currentUser == null) {

                                requestStream.writeInt(screenWidth);
                                requestStream.writeInt(screenHeight);
                            }
                            requestStream.writeLong(currentPic.id);
                            // The trailing false ends the zoom payload.
                            requestStream.writeBoolean(false);
                            ok = sendRequest("/photomngr", (byte) 23, error);
                            if (ok) {

                                // Progress moves to 75 before the image is decoded.
                                notifier.setProgress(75);
                                AlbumRef ref = (AlbumRef) entries.elementAt(0);
                                PicScreen picScreen = new PicScreen(ref.imageData, this);
                                currentScreen = lastState;
                                setScreen(picScreen);
                            } else {

                                showAlert(error.toString(), (byte) 1);
                            }
                        } else {

                            showAlert("No pic to display.", (byte) 1);
                        }

                        break handled;
                    case 8:

                        // Categories are fetched once, the first time a screen needs them.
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
                            // A pic read in advance by the last rating reply is shown without a
                            // request.
                            if (pendingPicture != null) {
                                ok = true;
                            } else {
                                requestBuffer.reset();
                                requestStream.writeBoolean(currentUser == null); //anon
                                if (currentUser == null) {

                                    requestStream.writeInt(screenWidth);
                                    requestStream.writeInt(screenHeight);
                                    requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                                }
                                // -1 in place of a rated picture id asks for a pic without sending
                                // a rating.
                                requestStream.writeLong(-1L);
                                requestStream.writeByte(eventDispatcher.sexFilter);
                                requestStream.writeByte(eventDispatcher.ageFilter);
                                requestStream.writeShort(eventDispatcher.score);
                                if (eventDispatcher.categoryFilter != -1) {

                                    if (categories.length > 0) {

                                        if (Country.find(eventDispatcher.categoryFilter, categories).id == -1) {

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

                            // Changed filters are saved under the user id, or under -1 without a
                            // user.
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
                                // With no pic returned, the reply's text explains why and the user
                                // is asked to change the filters.
                                if (pendingPicture != null) {

                                    // The raw titles image, not the composed banner, heads the
                                    // rate screen.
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
                                    screen.add(new ImageItem(null, image, Item.LAYOUT_CENTER, "", Constants.STYLE_CENTER));

                                    String text = currentPic.about.trim();
                                    if (text.length() == 0) {

                                        text = "-";
                                    }
                                    screen.addItem(new CountryList(null, currentPic.ownerName), Constants.STYLE_TITLE);
                                    screen.addItem(new CountryList(null, text), Constants.STYLE_NORMAL);
                                    // indexOf finds the category row; its text is shown.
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
                                    // Last Rated and bookmarking need a user; Add to Bookmarks is
                                    // left out when the pic is already bookmarked.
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
                                setScreen(screen);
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
                            // An existing picture shows its own image and text; a new upload shows
                            // the chosen local image, or icon 6 when none is chosen.
                            if (currentPic != null) {
                                img = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                                if (currentPic.type == 2) {

                                    img = EventDispatcher.frameOf(img, true);
                                }
                                about = currentPic.about;
                            } else {
                                if (localPics.selectedImage != null) {

                                    img = localPics.selectedImage;

                                } else {

                                    img = iconImages[6];
                                }
                            }
                        } catch (IllegalArgumentException except) {

                            err = true;
                        }
                        if (ok = !err) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Pic - Edit"));
                            screen.addImage(bannerImages[0]);
                            if (img != null) {

                                screen.addItem(new ImageItem("", img, Item.LAYOUT_CENTER, ""), Constants.STYLE_CENTER);
                            } else {
                                screen.addText("Pic: <<empty>>", Constants.STYLE_CENTER);
                            }
                            screen.addItem(new TextEvent("About:", about, 300, TextField.ANY),
                                    Constants.STYLE_INPUT);

                            // A new upload gets the category row found for -1.
                            int index = Country.indexOf(categories, currentPic != null ?
                                    currentPic.category : (short) -1, 0, this);
                            OptionChoice choice = new OptionChoice("Category:", Country.texts(categories, false), 0, 0, this);
                            screen.add(choice);
                            choice.selected = index;
                            // New uploads offer Save, plus Zoom and Change only when no local
                            // image is chosen; existing pics offer Update, Zoom and Remove pic.
                            if (currentPic == null) {

                                screen.addCommand(new Command("Save", Command.ITEM, 1));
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
                            setScreen(screen);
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

                            // lastRatedPic holds a pic fetched in advance and is used if present.
                            // Otherwise the next pic is requested (26), sending the rating just
                            // given on pendingPicture together with the current filters.
                            if (lastRatedPic == null) {
                                requestBuffer.reset();
                                requestStream.writeBoolean(currentUser == null);
                                if (currentUser == null) {
                                    requestStream.writeInt(screenWidth);
                                    requestStream.writeInt(screenHeight);
                                    requestStream.writeInt(Integer.parseInt(getAppProperty("wacko-carrier")));
                                }
                                requestStream.writeLong(pendingPicture.id);
                                requestStream.writeByte(pendingPicture.myRating);
                                requestStream.writeByte(eventDispatcher.sexFilter);
                                requestStream.writeByte(eventDispatcher.ageFilter);
                                requestStream.writeShort(eventDispatcher.score);

                                if (eventDispatcher.categoryFilter != -1) {

                                    if (categories.length > 0) {

                                        if (Country.find(eventDispatcher.categoryFilter, categories).id == -1) {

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
                                currentPic = lastRatedPic;
                                loaded = true;
                            }
                        } else {
                            // For 45 a pic held in savedPic is used once and then cleared.
                            if (lastState == 45 && savedPic != null) {

                                currentPic = savedPic;
                                savedPic = null;
                                loaded = true;
                            }
                            if (!loaded) {
                                // caches.lastPic is reused when it is the same picture, which
                                // saves request 32.
                                if (caches.lastPic != null && caches.lastPic.id == currentPic.id) {

                                    currentPic = caches.lastPic;
                                    loaded = true;
                                }
                                if (!loaded) {
                                    requestBuffer.reset();
                                    requestStream.writeBoolean(currentUser == null);
                                    if (currentUser == null) {
                                        requestStream.writeInt(screenWidth);
                                        requestStream.writeInt(screenHeight);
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
                            // The loaded pic becomes the cached one for the next visit.
                            caches.lastPic = currentPic;
                            BaseActionScreen screen = new ActionScreen(null, this, Constants.SCREEN_FORM);
                            if (currentPic.type == 2) {

                                // Type 2 pics have Play, and it becomes the screen's fire command.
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

                            screen.addItem(new ImageItem(null, img, Item.LAYOUT_CENTER, "")
                                    , Constants.STYLE_CENTER);
                            screen.addText(currentPic.ownerName, Constants.STYLE_TITLE);
                            if (currentPic.about.trim().length() != 0) {
                                screen.addItem(new CountryList(null, currentPic.about), Constants.STYLE_NORMAL);
                            }
                            // 124 and 11 fall into 45 after adding the rating and Next Pic, so all
                            // three get card, comments and zoom; 87 gets Attach and zoom; 19 goes
                            // to default.
                            switch (lastState) {
                                case 124:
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

                                    // The owner may edit the pic and, unless it already is the
                                    // card pic, set it as card pic.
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

                                    // View Card is offered when the way back, pending or on top of
                                    // history, is the bookmarks screen (29).
                                    boolean showCard = false;
                                    if (pendingState != null) {
                                        showCard = pendingState.kind == 29;
                                    }
                                    if (!showCard) {
                                        if (history.size() > 0) {

                                            showCard = ((Transition) history.elementAt(history.size() - 1)).kind == 29;
                                        }
                                    }
                                    if (showCard) {

                                        screen.addCommand(new Command("View Card", Command.ITEM, 6));
                                    }
                                    break;
                            }
                            // Bookmarking is offered for other users' pics that are not bookmarked
                            // yet.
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

                            // After rating, Back is labelled Menu; it still pops history.
                            screen.addCommand(new Command(lastState == 124 ? "Menu" : "Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            setScreen(screen);
                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 13: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("New User"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextEvent("Username:", "", 20, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Password:", "", 10, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Confirm Password:", "", 10, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Password hint:", "", 20, TextField.ANY, Constants.STYLE_INPUT));
                        OptionChoice choice = new OptionChoice("Sex:", new String[]{"no answer", "male", "female"}, 0, 0, this);
                        choice.selected = 0;
                        screen.add(choice);

                        screen.addText("Birthday", Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("Day:", "", 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", "", 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", "", 4, TextField.ANY, Constants.STYLE_INPUT));

                        String text = "<empty>";
                        // Registration starts from the default country.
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
                        setScreen(screen);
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
                        screen.add(new SearchableListScreen(null, data, this, -1, -1, command, Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 18: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Confirm Remove"));
                        screen.addImage(bannerImages[0]);
                        screen.addText("Are you sure you want to DELETE this pic?", Constants.STYLE_NORMAL);
                        // The confirmation shows the picture, its text and its category.
                        Image img = Image.createImage(currentPic.imageData, 0, currentPic.imageData.length);
                        if (currentPic.type == 2) {

                            img = EventDispatcher.frameOf(img, true);
                        }
                        screen.addItem(new ImageItem("", img, Item.LAYOUT_NEWLINE_AFTER, ""), Constants.STYLE_CENTER);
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
                        setScreen(screen);
                        break handled;
                    }
                    case 20: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        screen.addImage(Fonts.renderLabelIcon("Error - Details", (byte) 2));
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
                        setScreen(screen);
                        break handled;
                    }
                    case 21:

                        ok = loadPage(0, error);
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
                                int index = 1 + (messagePage - 1) * eventDispatcher.maxLines;
                                for (int i = 0; i < messages.length; i++) {

                                    int code = 3;
                                    // Read messages (status 2) get icon 4, the others icon 3.
                                    if (messages[i].status == 2) {

                                        code = 4;
                                    }
                                    data[i] = new Country(code,
                                            messages[i].sender + '\n' +
                                            messages[i].date,
                                            iconImages[code]);
                                }

                                Command command = new Command("View", Command.ITEM, 1);
                                screen.add(new SearchableListScreen(null, data, this, messagePage,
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
                            setScreen(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 23: {

                        composingMessage = true;
                        TextBox textBox = new TextBox("New Message", messageText, 500, TextField.ANY);
                        textBox.addCommand(new Command("Next", Command.ITEM, 1));
                        textBox.addCommand(new Command("Insert Emoticon", Command.ITEM, 2));
                        textBox.addCommand(new Command("New Line", Command.ITEM, 3));
                        textBox.addCommand(new Command("Clear Text", Command.ITEM, 6));
                        textBox.addCommand(new Command("Cancel", Command.BACK, 1));
                        textBox.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(textBox);
                        break handled;
                    }
                    case 24: {

                        MessageItem message = messages[messageIndex];
                        // Opening an unread message (status 1) marks it read in the page cache and
                        // lowers the unread count.
                        if (message.status == 1) {

                            message.status = 2;
                            cache.markRead(new Long(message.recordId));
                            unreadCount--;
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("PicMessage"));
                        screen.addImage(bannerImages[0]);
                        screen.addItem(new CountryList("From:", message.sender), Constants.STYLE_NORMAL);
                        screen.addItem(new CountryList("Date:", message.date), Constants.STYLE_NORMAL);
                        screen.add(new CountryList("", message.body));
                        if (message.attachment != null) {

                            screen.addItem(new CountryList("Attachment:", ""), Constants.STYLE_NORMAL);
                            screen.add(new ImageItem(message.attachment.title, iconImages[message.attachment.getKind()],
                                    Item.LAYOUT_LEFT, "", Constants.STYLE_ATTACHMENT));

                            screen.addCommand(new Command("View Attachment", Command.ITEM, 1));
                        }

                        screen.addCommand(new Command("Reply", Command.ITEM, 2));
                        // Next is offered when another message follows on this page or a later
                        // page exists; Previous mirrors it.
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
                        setScreen(screen);
                        break handled;
                    }
                    case 25:
                    case 26: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Contact Info"));
                        screen.addImage(bannerImages[0]);

                        Button button = null;
                        // 25 edits the new user's data and creates the account; 26 edits the
                        // logged-in user's.
                        if (lastState == 25) {

                            button = profileUser;

                            screen.addCommand(new Command("Create", Command.ITEM, 1));
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                        } else {

                            button = currentUser;

                            screen.addCommand(new Command("Save", Command.ITEM, 1));
                            screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        }
                        screen.add(new TextEvent("Email:", button.email, 50, TextField.EMAILADDR, Constants.STYLE_EMAIL));
                        ChoiceGroup emailChoice = new ChoiceGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        emailChoice.append("Allow users to send me emails", null, Constants.STYLE_NORMAL);
                        if (button.allowEmail == 1) {

                            emailChoice.setSelected(0, true);
                        }
                        screen.add(emailChoice);
                        screen.add(new TextEvent("Phone:", button.phone, 20, TextField.ANY, Constants.STYLE_INPUT));
                        ChoiceGroup smsChoice = new ChoiceGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        smsChoice.append("Allow users to send me SMS", null, Constants.STYLE_NORMAL);
                        if (button.showPhone == 1) {

                            smsChoice.setSelected(0, true);
                        }
                        screen.add(smsChoice);
                        screen.addText("This information will allow you to receive emails and text messages from other users. Pic Me Up allows users to send each other emails and text messages without revealing users' contact details. We will never disclose your contact information without your permission.", Constants.STYLE_NORMAL);

                        screen.addImage(bannerImages[1]);
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 27:

                        // On success the edited contact fields go into currentUser, and
                        // profileUser points back at it.
                        if (ok = sendRequest("/sessionmngr", (byte) 16, error)) {

                            String oldPhone = currentUser.phone;
                            currentUser.email = profileUser.email;
                            currentUser.allowEmail = profileUser.allowEmail;
                            currentUser.phone = profileUser.phone;
                            currentUser.showPhone = profileUser.showPhone;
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
                        // View and Remove exist only when there are entries; the picker (83) has
                        // neither Remove nor Find Users.
                        if (data.length > 0) {

                            viewCommand = new Command("View", Command.ITEM, 2);

                        }
                        BaseActionScreen screen = buildSearchScreen((byte) 1, data, title, viewCommand, null);
                        if (data.length > 0) {

                            screen.addCommand(viewCommand);
                            switch (lastState) {
                                case 83:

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
                        setScreen(screen);
                        break handled;
                    }
                    case 30://remove bookmark
                    case 32: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        // 30 confirms removing a bookmark, 32 blocking a user.
                        screen.addImage(Fonts.titleImage(lastState == 32 ? "Block" : "Remove"));
                        screen.addImage(bannerImages[0]);
                        if (lastState != 32) {

                            screen.addText("Are you sure you want to remove " + pendingRequest.title + " from your bookmarks?",
                                    Constants.STYLE_NORMAL);
                            screen.addCommand(new Command("Remove", Command.ITEM, 1));
                        } else {

                            screen.addText("Are you sure you want to block all messages and comments from " + pendingRequest.title + "?",
                                    Constants.STYLE_NORMAL);
                            screen.addCommand(new Command("Block", Command.ITEM, 1));
                        }

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 33:
                    case 47:
                    case 85: {

                        boolean own = false;
                        if (currentUser != null) {

                            // own is read before loadCard, which may replace profileUser
                            // with the fetched card.
                            own = (profileUser.id == currentUser.id);
                        }
                        ok = loadCard(error);
                        if (ok) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage(profileUser.username + "'s Card"));
                            screen.addImage(bannerImages[0]);
                            Image avatar = null;
                            // A card without picture data shows the default avatar.
                            if (profileUser.picture != null) {

                                avatar = Image.createImage(profileUser.picture, 0, profileUser.picture.length);
                            } else {
                                avatar = defaultAvatar;
                            }
                            screen.addItem(new ImageItem(null, avatar, Item.LAYOUT_CENTER, ""), Constants.STYLE_CENTER);
                            screen.addText(profileUser.username, Constants.STYLE_TITLE);
                            if (profileUser.about.trim().length() != 0) {

                                screen.addItem(new CountryList("About me:", profileUser.about), Constants.STYLE_NORMAL);
                            }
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

                                // Age is the difference in years, less one if this year's birthday
                                // has not come: born in month 6 and now in month 3 of a year 30
                                // later gives 29.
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
                            if (profileUser.country != -1) {

                                screen.addItem(new CountryList("Country:", Country.find(profileUser.country, countries).text), Constants.STYLE_NORMAL);
                            }
                            // The bookmark picker (85) only offers Attach; own cards offer Edit
                            // and contact info on 47; other cards offer messaging, pics,
                            // bookmarking and blocking.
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
                            setScreen(screen);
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
                                1000, TextField.ANY, Constants.STYLE_INPUT));
                        OptionChoice choice = new OptionChoice("Sex:", new String[]{"male", "female"}, 0, 0, this);
                        // Sex 1 or 2 becomes choice index 0 or 1.
                        choice.selected = currentUser.sex - 1;
                        screen.add(choice);

                        String day = "";
                        String month = "";
                        String year = "";
                        if (currentUser.birthday != null) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(currentUser.birthday);
                            day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                            // Calendar months are zero-based, so one is added for display.
                            month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
                            year = Integer.toString(calendar.get(Calendar.YEAR));
                        }
                        screen.addText("Birthday", Constants.STYLE_NORMAL);
                        screen.add(new TextEvent("Day:", day, 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", month, 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", year, 4, TextField.ANY, Constants.STYLE_INPUT));

                        screen.add(new TextEvent("City:",
                                currentUser.city, 30, TextField.ANY, Constants.STYLE_INPUT));
                        String text = "<empty>";
                        // The user's country, or the default country when unset.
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
                        setScreen(screen);

                        break handled;
                    }
                    case 35:
                    case 48:
                    case 49: {//help

                        String url = null;
                        switch (lastState) {
                            case 35:

                                url = updateUrl;
                                break;
                            case 48:
                            case 49:

                                // The help link ends with the device string, the language and
                                // type=true for 48 or type=false for 49.
                                url =
                                        getAppProperty("wacko-help-url") +
                                        "Nokia/6680" +
                                        "&lang=en" +
                                        "&type=" + (lastState == 48);
                                break;
                        }
                        // platformRequest returns true when the app must exit before the request
                        // is served. For help that returns false the app stays and the previous
                        // screen is shown again.
                        if (!platformRequest(url) && lastState != 35) {

                            ok = false;
                            // The help page opened without leaving the app, so the flow stays
                            // here. The top history entry, if any, is dropped and pendingState is
                            // re-shown with its displayable cleared.
                            newState = pendingState;
                            pendingState.displayable = null;
                            if (!history.empty()) history.pop();
                            break handled;
                        }
                        // Otherwise both workers are stopped, waiting until the page cache thread
                        // ends, before exiting.
                        backgroundTask.stopped = true;
                        if (cache != null) {

                            cache.stopped = true;
                            while (cache.isAlive()) {

                                Thread.sleep(100L);
                            }
                        }
                        notifyDestroyed();
                        break handled;
                    }
                    case 37:

                        // Test Connection sends request 17 with whatever is in the payload buffer.
                        if (ok = sendRequest("/sessionmngr", (byte) 17, error)) {

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 38:

                        // Page kind 2 loads comments for currentPic at commentIndex plus pageStep.
                        ok = loadPage(2, error);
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
                                screen.add(new SearchableListScreen(null, data, this, commentIndex, commentTotal, command, Constants.STYLE_NORMAL));
                                screen.addCommand(command);
                            } else {

                                screen.addText("No comments.", Constants.STYLE_NORMAL);
                                screen.addImage(bannerImages[1]);
                            }

                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            setScreen(screen);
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
                        setScreen(message);

                        break handled;
                    }
                    case 40: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Find Users"));
                        screen.addImage(bannerImages[0]);

                        // The form is refilled from the last search kept in the slots.
                        Button button = (Button) eventDispatcher.slots[0];
                        screen.add(new TextEvent("Username:", button.username, 20, TextField.ANY,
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
                        ageChoice.selected = ((Byte) eventDispatcher.slots[1]).byteValue();
                        screen.add(ageChoice);

                        screen.add(new TextEvent("City:", button.city, 30, TextField.ANY, Constants.STYLE_INPUT));
                        String text = "any";
                        countryId = countryCode;
                        // Slot 3 holds -2 when no country was chosen, and then the default country
                        // is used.
                        Integer selected = (Integer) eventDispatcher.slots[3];
                        if (selected.intValue() != -2) {

                            countryId = selected.intValue();
                        }
                        if (countryId != -1) {

                            text = Country.find(countryId, countries).text;
                        }
                        CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                        list.setCommand(new Command("Change Country", Command.ITEM, 1));
                        screen.add(list);
                        ChoiceGroup picGroup = new ChoiceGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        screen.add(picGroup);
                        picGroup.append("Only with pic", null, Constants.STYLE_NORMAL);
                        picGroup.setSelected(0, ((Boolean) eventDispatcher.slots[2]).booleanValue());

                        ChoiceGroup lastSearch = new ChoiceGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                        screen.add(lastSearch);
                        lastSearch.append("Save last search parameters", null, Constants.STYLE_NORMAL);
                        lastSearch.setSelected(0, eventDispatcher.enabled);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Find", Command.ITEM, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);

                        break handled;
                    }
                    case 41: {

                        BaseActionScreen screen = null;
                        if (foundUsers.length > 0) {

                            screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        } else {

                            screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
                        }

                        screen.addImage(Fonts.titleImage("Search Result"));
                        screen.addImage(bannerImages[0]);
                        if (foundUsers.length > 0) {

                            Country[] data = new Country[foundUsers.length];
                            for (int i = 0; i < foundUsers.length; i++) {

                                Button button = foundUsers[i];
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
                            screen.add(new SearchableListScreen(null, data, this, searchPage, searchPageCount, viewCommand, Constants.STYLE_NORMAL));
                            screen.addCommand(viewCommand);

                        } else {

                            screen.addText("No users found.", Constants.STYLE_NORMAL);
                            screen.addImage(bannerImages[1]);
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 42: {

                        Command command = new Command("Select", Command.ITEM, 1);
                        String clear = "any";
                        // The clear row reads "none" when editing a card (34) and "any" for
                        // searches and filters.
                        if (pendingState != null) {

                            if (pendingState.kind == 34) {
                                clear = "none";
                            }
                        }
                        BaseActionScreen screen = buildSearchScreen((byte) 0, null, "Pick Country", command, clear);
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 43:
                    case 88:

                        // Categories may not be loaded yet; request 90 fetches them, as on the
                        // rate screen.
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
                            // A filter country of -2 counts as any.
                            if (eventDispatcher.countryFilter != -2) {

                                countryId = eventDispatcher.countryFilter;
                            }
                            if (countryId != -1) {

                                text = Country.find(countryId, countries).text;
                            }
                            CountryList list = new CountryList("Country:", text, 2, Constants.STYLE_NORMAL);
                            list.setCommand(new Command("Change Country", Command.ITEM, 1));
                            screen.add(list);

                            // Offset 1 accounts for the "any" entry that prependAny puts first.
                            int index = Country.indexOf(categories, eventDispatcher.categoryFilter,
                                    1, this);
                            String[] cat = Country.prependAny(Country.texts(categories, false));
                            OptionChoice choice = new OptionChoice("Category:", cat, 0, 0, this);

                            screen.add(choice);
                            choice.selected = index;
                            if (lastState == 88) {

                                ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE, Constants.STYLE_CHOICE);
                                group.append("Always display this screen", null, Constants.STYLE_NORMAL);
                                group.setSelected(0, eventDispatcher.active);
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
                            setScreen(screen);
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
                        setScreen(screen);
                        break handled;
                    }
                    case 50:

                        // Settings are saved before the login request, keeping the login just
                        // given to setLogin.
                        eventDispatcher.save(null);
                        if (ok = sendRequest("/sessionmngr", (byte) 3, error)) {
                            // The user's own settings replace the ones loaded for no user.
                            eventDispatcher.load(new Long(currentUser.id));
                            error.setLength(0);
                            Transition state = pendingDisplay;
                            pendingDisplay = null;
                            if (state == null) {

                                state = new Transition((byte) 4, null);
                                if (autoLogin) {

                                    state.kind = 8;
                                    autoLogin = false;
                                }
                            }
                            // A user with no card pic (-1) is sent to the "No Pic Yet" prompt
                            // (107), unless notices (126) are shown. The main menu is pushed under
                            // it so that "No" returns there.
                            if (currentUser.cardPicId == -1L && state.displayable == null) {

                                state.kind = 107;
                                history.push(new Transition((byte) 4, null));
                            }
                            newState = state;
                            // A new session gets empty caches and a started page cache.
                            caches = new Fonts();
                            cache = new PageCache(this);
                            cache.start();
                            firstRun = true;
                            // The wait form stays until 3 seconds from startup have passed.
                            while (startTime + 3000L > System.currentTimeMillis()) {

                                Thread.sleep(100L);
                            }
                        } else {

                            // A failed login in auto login mode clears the stored password, so
                            // the login form shows instead of retrying.
                            if (autoLogin || eventDispatcher.mode == 0) {

                                eventDispatcher.title = "";
                                autoLogin = false;
                            }
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 51: //logout

                        // Logout keeps mode and username but stores an empty password, then leaves
                        // the switch for the shared tail below.
                        eventDispatcher.setLogin(eventDispatcher.mode, currentUser.username, "");
                        eventDispatcher.save(null);
                        break;
                    case 52://registering

                        if (ok = sendRequest("/sessionmngr", (byte) 0, error)) {

                            // The new username is stored for the login form, with no password.
                            eventDispatcher.setLogin(eventDispatcher.mode, profileUser.username, "");
                            eventDispatcher.save(null);
                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("User Created"));
                            screen.addImage(bannerImages[0]);
                            screen.addText(error.toString(), Constants.STYLE_NORMAL);
                            screen.addImage(bannerImages[1]);
                            screen.addCommand(new Command("Login", Command.ITEM, 1));
                            screen.addCommand(new Command("Menu", Command.BACK, 1));
                            screen.setCommandListener(this);
                            // Code 14 routes the User Created screen's Login and Menu commands.
                            currentScreen = 14;
                            setScreen(screen);
                            profileUser = null;

                        } else {
                            // A failed registration pops the register form's entry, so the alert's
                            // Back returns to it with the typed values.
                            currentTask = nextTransition();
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

                        // The upload runs in the worker queue: the editor's payload and the chosen
                        // file go with a new task, and the editor's selection is cleared.
                        BackgroundWorker task = new BackgroundWorker();
                        task.user = currentUser;
                        task.data = requestBuffer.toByteArray();
                        task.item = null;
                        if (task.item == null) {

                            task.item = (NavImages) localPics.imageFiles.elementAt(localPics.selectedIndex);
                            localPics.selectedIndex = -1;
                            localPics.selectedImage = null;
                        }
                        requestBuffer.reset();
                        BackgroundWorker.queue((byte) 0, task);
                        // One history entry, the screen the editor was opened from, is dropped so
                        // Continue goes further back.
                        nextTransition();
                        showAlert("Your pic is being uploaded. You can continue using the application meanwhile.", (byte) 0);
                        break handled;
                    }
                    case 57:

                        if (ok = sendRequest("/photomngr", (byte) 25, error)) {
                            // Deleting the card pic clears the card picture too.
                            if (profileUser.cardPicId == currentPic.id) {

                                profileUser.cardPicId = -1L;
                                profileUser.picture = null;
                            }
                            // The editor's way back is dropped since the picture is gone, and
                            // cached pics are invalidated.
                            nextTransition();
                            currentPic = null;
                            caches.invalidate((byte) 2, -1L, -1, null);
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 58:

                        if (ok = sendRequest("/photomngr", (byte) 24, error)) {
                            caches.lastPic = null;
                            caches.invalidate((byte) 2, -1L, -1, null);

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 59:
                        switch (deliveryCode) {
                            case 0:
                            case 2:

                                requestBuffer.reset();
                                // Body: recipient id, delivery code, UTF-8 length and bytes, then
                                // 1 and the attachment, or 0.
                                requestStream.writeLong(recipient.id);
                                requestStream.writeByte(deliveryCode);
                                byte[] utf = messageText.getBytes("UTF-8");
                                requestStream.writeInt(utf.length);
                                requestStream.write(utf);
                                if (attachment != null) {

                                    requestStream.writeInt(1);
                                    attachment.write(requestStream);
                                } else {
                                    requestStream.writeInt(0);

                                }
                                ok = sendRequest("/msgmngr", (byte) 87, error);
                                if (ok) {

                                    composingMessage = false;
                                    messageText = null;
                                    attachment = null;
                                    // Two pops drop the preview (80) and compose (23) entries, so
                                    // Continue returns to where writing began.
                                    nextTransition();
                                    nextTransition();
                                    showAlert(error.toString(), (byte) 0);
                                } else {

                                    showAlert(error.toString(), (byte) 1);
                                }
                                break handled;
                            // Code 1 ends without a request.
                            default:
                                break handled;
                        }
                    case 60:
                    case 61:

                        requestBuffer.reset();
                        requestStream.writeLong(messages[messageIndex].recordId);
                        // messageListScreen 21 selects request 85. Any other value selects 86.
                        ok = sendRequest("/msgmngr", messageListScreen == 21 ? (byte) 85 : (byte) 86, error);
                        if (ok) {

                            int index = messagePage;
                            // The page cache is told about the change (operation 2) before the
                            // page is loaded again.
                            cache.fetch(null, (byte) 2, null);
                            ok = loadPage(0, error);
                            if (ok) {

                                boolean showNext = false;
                                // After deleting from the viewer (61), the message now at the same
                                // index opens, or the last one when the index ran past the end.
                                if (lastState == 61 && messages.length > 0) {

                                    showNext = true;
                                    if (messageIndex >= messages.length) {

                                        messageIndex = messages.length - 1;
                                    }
                                }

                                if (showNext) {

                                    newState = new Transition((byte) 24, null);
                                } else {

                                    newState = new Transition(messageListScreen, null);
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

                            // The previous screen is rebuilt: its entry loses its displayable and
                            // goes back on the stack, so Continue shows it in its new state.
                            Transition refresh = nextTransition();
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
                            // Kind 111 removes a bookmark and returns to the popped screen; kind
                            // 112 removes a blocked user and rebuilds the list (31).
                            switch (pendingRequest.kind) {
                                case 111:

                                    source = bookmarks;
                                    bookmarks = new LibraryEntry[bookmarks.length - 1];
                                    destination = bookmarks;
                                    newState = nextTransition();
                                    break;
                                case 112:

                                    source = blockedUsers;
                                    blockedUsers = new LibraryEntry[blockedUsers.length - 1];
                                    destination = blockedUsers;
                                    newState = new Transition((byte) 31, null);
                                    break;
                            }
                            // Entries before the match keep their index; after it, diff -1 moves
                            // each down one. Ids 4, 7, 9 without 7 give 4, 9.
                            int diff = 0;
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
                        if (dir != 0) {

                            messagePage = messagePage + dir;
                            loaded = loadPage(0, error);
                            if (loaded) {

                                // On a new page Next starts at its first message and Previous at
                                // its last; an empty page returns to the list.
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

                            if (messageIndex >= 0) {

                                // The result is shown through showScreen, which starts a new task.
                                showScreen((byte) 24, (byte) 0);
                            } else {

                                showScreen(messageListScreen, (byte) 1);
                            }
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    }
                    case 70:

                        ok = sendRequest("/photomngr", (byte) 31, error);
                        if (ok) {

                            // A new comment resets to the first page and clears cached comments.
                            commentIndex = 1;
                            caches.invalidate((byte) 2, -1L, -1, null);
                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 71: {

                        if (eventDispatcher.dirty) {

                            eventDispatcher.save(new Long(currentUser.id));
                        }
                        // The page from searchPage is adjusted by pageStep, which is used once
                        // and then reset to 0.
                        int page = searchPage + pageStep;
                        pageStep = 0;

                        requestBuffer.reset();
                        Button button = (Button) eventDispatcher.slots[0];
                        requestStream.writeUTF(button.username);
                        requestStream.writeByte(button.sex);
                        requestStream.writeUTF(button.city);
                        requestStream.writeInt(button.country);
                        requestStream.writeByte(((Byte) eventDispatcher.slots[1]).byteValue());
                        requestStream.writeBoolean(((Boolean) eventDispatcher.slots[2]).booleanValue());
                        // Body: username, sex, city, country, age group, pic flag and page.
                        requestStream.writeInt(page);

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

                            // Clearing the picture makes the new card pic load on the next card
                            // view.
                            profileUser.cardPicId = currentPic.id;
                            profileUser.picture = null;
                            Transition refresh = nextTransition();
                            refresh.displayable = null;
                            history.push(refresh);

                            showAlert(error.toString(), (byte) 0);

                        } else {

                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 73:

                        if (ok = sendRequest("/sessionmngr", (byte) 9, error)) {
                            nextTransition();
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

                            icons[i] = Fonts.loadSmileIcon(i);
                        }
                        screen.add(new ChoiceIndex(icons, Fonts.emoticonNames, false, this));
                        screen.addCommand(new Command("Insert", Command.ITEM, 1));
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 80: {

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Message Preview"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new CountryList("", messageText));
                        screen.addCommand(new Command("Send", Command.ITEM, 1));
                        if (attachment != null) {

                            screen.addItem(new CountryList("Attachment:", ""), Constants.STYLE_NORMAL);
                            screen.add(new ImageItem(attachment.title, iconImages[attachment.getKind()],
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
                        setScreen(screen);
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
                        SearchableListScreen list = new SearchableListScreen(null, data, this, -1,
                                -1, command,
                                Constants.STYLE_NORMAL);
                        list.skipHidden = true;
                        screen.add(list);
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 89: {

                        Command command = new Command("Select", Command.ITEM, 1);
                        // createPage returns a list when there are files and another item
                        // otherwise, which picks the screen type.
                        Event content = localPics.createPage(this, command, localPics.page);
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

                        // Select is added only when there is at least one page.
                        if (localPics.pageCount >= 1) {
                            screen.addCommand(command);
                        }
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 90:
                        // Locked on this object, since Clear also calls run for 90 from the UI
                        // thread.
                        synchronized (this) {
                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Upload Manager"));
                            screen.addImage(bannerImages[0]);
                            // Operation 1 returns the upload entries.
                            NavImages[] uploads = (NavImages[]) BackgroundWorker.queue((byte) 1, null);
                            Vector items = new Vector();
                            for (int i = 0; i < uploads.length; i++) {
                                NavImages upload = uploads[i];
                                String name = upload.path;
                                int lastIndexOf = name.lastIndexOf(Paginator.separator.charAt(0));
                                // The name is cut to what follows the last separator when at least
                                // two characters follow it: a folder, the separator and pic.jpg
                                // give pic.jpg.
                                if (lastIndexOf > 0 && lastIndexOf + 2 < name.length()) {
                                    name = name.substring(lastIndexOf + 1, name.length());
                                }
                                Country item = new Country(-1, name);
                                // Status 0 waiting, 1 uploading, 2 done, 3 error with its reason.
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
                            screen.add(new SearchableListScreen(null, data, this, -1, -1, null, Constants.STYLE_NORMAL));
                            screen.addCommand(new Command("Clear", Command.ITEM, 2));
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            setScreen(screen);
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
                        screen.add(new SearchableListScreen(null, data, this, -1, -1, command,
                                Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 92:
                    case 93: {

                        String title = null;
                        TextEvent recipientField = null;
                        if (lastState == 93) {

                            title = "Invite - SMS";
                            recipientField = new TextEvent("Phone:", "", 20, TextField.ANY, Constants.STYLE_INPUT);
                        } else {

                            title = "Invite - Email";
                            recipientField = new TextEvent("Email:", "", 50, TextField.EMAILADDR, Constants.STYLE_EMAIL);
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage(title));
                        screen.addImage(bannerImages[0]);

                        screen.add(recipientField);

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Invite", Command.ITEM, 1));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 94:

                        if (ok = sendRequest("/sessionmngr", (byte) 10, error)) {
                            nextTransition();

                            showAlert(error.toString(), (byte) 0);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 95: {

                        ok = false;
                        MessageConnection conn = null;
                        try {

                            // The destination written by screen 93 is read back from the payload.
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(requestBuffer.toByteArray()));
                            String dest = dis.readUTF();
                            // The invite goes out as an SMS from the phone through the messaging
                            // API.
                            conn = (MessageConnection) Connector.open("sms://" + dest);
                            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                            String senderName = "";
                            if (currentUser != null) {

                                senderName = currentUser.username;
                            }
                            // Message 1 is filled with the sender name and the invite link
                            // property.
                            msg.setPayloadText(Messages.format(1, new String[]{senderName,
                                    getAppProperty("wacko-invite-url")}));

                            conn.send(msg);
                            ok = true;
                            nextTransition();
                            showAlert("Invitation has been sent!", (byte) 0);
                        } catch (IllegalArgumentException e) {

                            showAlert("Invalid phone number.", (byte) 2);
                        } finally {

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

                        // Startup (96) loads images, settings and the local file list, then falls
                        // into the version check shared with 100.
                        currentTask = new Transition((byte) 2, null);
                        startTime = System.currentTimeMillis();
                        loadImages();
                        eventDispatcher.load(null);
                        localPics = new Paginator();
                    case 100: {

                        currentTask = new Transition((byte) 2, null);
                        boolean navigate = false;
                        requestBuffer.reset();
                        // Version check payload: app id, carrier, device string and version.
                        requestStream.writeShort(Short.parseShort(getAppProperty("wacko-app-id")));
                        requestStream.writeByte(Byte.parseByte(getAppProperty("wacko-carrier")));
                        String type = "UNK";
                        requestStream.writeUTF("Nokia/6680");
                        requestStream.writeUTF(getAppProperty("wacko-version"));

                        // The version check returns the app id, carrier, device string and
                        // version. A non-null updateUrl after it means an update is offered.
                        if (sendRequest(getAppProperty("wacko-update-url"), (byte) 127, error)) {

                            // An offered update shows notice 121 inline and skips the rest.
                            if (updateUrl != null) {

                                navigate = true;
                                lastState = 121;
                                run();
                            }
                        }
                        if (!navigate) {

                            byte nextState = (byte) 8;
                            // Auto login when mode 0 has a stored password; otherwise the 3
                            // seconds are waited out first.
                            if (eventDispatcher.mode == 0 && eventDispatcher.title.length() > 0) {
                                nextState = (byte) 3;
                                autoLogin = true;
                            } else {
                                while (startTime + 3000L > System.currentTimeMillis()) {

                                    Thread.sleep(100L);
                                }
                            }
                            // Until some request has succeeded, an alert with setup help comes
                            // first, with the next screen on history; the rate screen is replaced
                            // by the start menu.
                            if (!eventDispatcher.connectionVerified) {

                                if (nextState == 8) {
                                    nextState = (byte) 2;
                                }
                                history.push(new Transition(nextState, null));
                                showAlert("In order to use Pic Me Up you need the correct internet connection settings on your phone. Select \"Help\" for instructions on how to configure your internet settings.", (byte) 3);
                            } else {

                                // Otherwise the next screen is built at once on this thread.
                                lastState = nextState;
                                run();
                            }
                        }
                        break handled;
                    }
                    case 97:
                    case 103: {

                        int code = 5;
                        // 97 sends request 5, 103 request 14.
                        if (lastState == 103) {

                            code = 14;
                        }

                        if (ok = sendRequest("/sessionmngr", (byte) code, error)) {

                            showAlert(error.toString(), (byte) 0);
                            messageText = null;
                        } else {

                            // A failed abuse report returns to the reason TextBox.
                            if (lastState == 103) {

                                currentTask = nextTransition();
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

                        // A notice is added when uploading from the handset is off.
                        if (!getAppProperty("wacko-pmu-up").equals("true")) {

                            screen.addText("\nj-up disabled!", Constants.STYLE_CENTER);
                        }

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);

                        break handled;
                    }
                    case 102: {

                        TextBox textBox = new TextBox("Abuse reason",
                                messageText, 500, TextField.ANY);
                        textBox.addCommand(new Command("Send", Command.ITEM, 1));
                        textBox.addCommand(new Command("Cancel", Command.BACK, 1));
                        textBox.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(textBox);

                        break handled;
                    }
                    case 105:

                        // The player gets the picture's animation and becomes the screen.
                        player = new Spinner((byte) 1, this);
                        player.load(currentPic.animation);
                        currentScreen = lastState;
                        setScreen(player);
                        break handled;
                    case 106: {

                        byte usage = getUploadMode();
                        // Mode 3 has no menu and goes straight to the upload action.
                        if (usage == 3) {
                            route();
                            break handled;
                        }
                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Upload"));
                        screen.addImage(bannerImages[0]);

                        Country[] data = null;
                        // The rows match the row handling in case 106 of commandAction.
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
                        screen.add(new SearchableListScreen(null, data, this, -1, -1, command,
                                Constants.STYLE_NORMAL));
                        screen.addCommand(command);
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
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
                        setScreen(screen);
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
                                50, TextField.ANY, Constants.STYLE_INPUT));
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Show my password hint", Command.ITEM, 1));
                        screen.addCommand(new Command("Send to email", Command.ITEM, 2));
                        screen.addCommand(new Command("Back", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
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
                        screen.add(new TextEvent("Day:", "", 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Month:", "", 2, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Year:", "", 4, TextField.ANY, Constants.STYLE_INPUT));

                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("See hint", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
                        break handled;
                    }
                    case 119:

                        if (ok = sendRequest("/sessionmngr", (byte) 11, error)) {

                            BaseActionScreen screen;
                            // Request 11 leaves passwordHint null when the birthday does not
                            // match, which gives the retry screen.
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
                            setScreen(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    case 120: {//change password

                        BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                        screen.addImage(Fonts.titleImage("Change Password"));
                        screen.addImage(bannerImages[0]);
                        screen.add(new TextEvent("Old Password:", "", 10, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("New Password:", "", 10, TextField.ANY, Constants.STYLE_INPUT));
                        screen.add(new TextEvent("Confirm Password:", "", 10, TextField.ANY, Constants.STYLE_INPUT));
                        TextEvent event = new TextEvent("Password hint:", "", 20, TextField.ANY, Constants.STYLE_INPUT);
                        event.setText(currentUser.passwordHint);
                        screen.add(event);
                        screen.addImage(bannerImages[1]);
                        screen.addCommand(new Command("Save", Command.ITEM, 1));
                        screen.addCommand(new Command("Cancel", Command.BACK, 1));
                        screen.setCommandListener(this);
                        currentScreen = lastState;
                        setScreen(screen);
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
                        setScreen(screen);
                        break handled;
                    }
                    case 122:

                        // With Auto Login on, the new password from the reply is stored.
                        if (ok = sendRequest("/sessionmngr", (byte) 13, error)) {

                            if (eventDispatcher.mode == 0) {

                                eventDispatcher.setLogin(eventDispatcher.mode, currentUser.username, currentUser.password);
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
                        setScreen(screen);
                        break handled;
                    }
                    // Exit (125) leaves the switch for the shared tail.
                    case 125:
                        break;
                    case 127:

                        requestBuffer.reset();
                        // Request 15 fills the recipient's contact flags; the email row gets id
                        // 103 when email is allowed and 104 when not.
                        requestStream.writeLong(recipient.id);
                        ok = sendRequest("/sessionmngr", (byte) 15, error);
                        if (ok) {

                            BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                            screen.addImage(Fonts.titleImage("Send as..."));
                            screen.addImage(bannerImages[0]);

                            Country[] data = new Country[2];
                            data[0] = new Country(-1, "PicMessage");
                            data[0].icon = Image.createImage("/picmsg.png");
                            data[1] = new Country(recipient.allowEmail == 1 ? 103 : 104, "Email");
                            if (recipient.allowEmail == 1) {

                                data[1].icon = Image.createImage("/email.png");

                            } else {
                                data[1].icon = Image.createImage("/email_off.png");
                            }

                            Command command = new Command("Send", Command.ITEM, 1);
                            SearchableListScreen list = new SearchableListScreen(null, data, this, -1,
                                    -1, command,
                                    Constants.STYLE_NORMAL);
                            list.skipHidden = true;
                            screen.add(list);
                            screen.addCommand(command);
                            screen.addCommand(new Command("Back", Command.BACK, 1));
                            screen.setCommandListener(this);
                            currentScreen = lastState;
                            setScreen(screen);
                        } else {
                            showAlert(error.toString(), (byte) 1);
                        }
                        break handled;
                    default:
                        break handled;
                }
                // logout (51) or exit (125)
                if (cache != null) {

                    // Both workers are told to stop before the server logout.
                    cache.stopped = true;
                }
                backgroundTask.stopped = true;
                boolean done = false;

                if (currentUser != null) {

                    requestBuffer.reset();
                    // The logout request (4) also carries the page cache's pending ids.
                    if (sendRequest("/sessionmngr", (byte) 4, error)) {
                        if (lastState == 51) {
                            nextTransition();
                        }
                        // Session data is cleared only when the logout request succeeds.
                        unreadCount = 0;
                        caches = new Fonts();
                        cache = null;
                        currentUser = null;
                        done = true;
                    } else if (lastState == 51) {
                        showAlert(error.toString(), (byte) 1);
                    }
                } else {

                    done = true;
                }

                // Logout returns to the start menu; exit ends the MIDlet whether or not the logout
                // request worked.
                if (lastState == 51) {

                    ok = done;
                    if (ok) {

                        showScreen((byte) 2, (byte) 0);
                    }
                } else {

                    notifyDestroyed();
                }
            } catch (SecurityException e) {
                // A denied permission is reported with the settings advice and Details.
                e.printStackTrace();
                detailsMessage = "Error: " + e.toString();
                showAlert("Pic Me Up must be allowed to access the internet and read user data." +
                        "\nGo to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu." +
                        "\nSet Network access to \"Always allowed\"." +
                        "\nSet Read User Data to \"Always allowed\".",
                        (byte) 2);

            } catch (Exception e) {

                // Any other failure gives a generic error alert and keeps history unchanged.
                e.printStackTrace();
                detailsMessage = "Error: " + e.toString();
                showAlert("The system has reached an unexpected error.", (byte) 2);
                ok = false;
            }
        }
        // A task that ended ok commits the way back prepared by showScreen.
        if (ok) {

            if (pendingState != null) {

                history.push(pendingState);
                pendingState = null;
            }
        }
        if (newState != null) {

            newState.show(this);
        }

        // Tells the progress item that the task is over.
        notifier.taskDone = true;
    }

    /**
     * Posts requestBuffer behind a header and parses the reply. synchronized keeps calls from the
     * UI and worker threads from overlapping on the shared buffer and reply fields. Returns the
     * server's success flag; the reply text or an error text goes into errorBuffer.
     */
    public final synchronized boolean sendRequest(String request, byte requestType,
            StringBuffer errorBuffer) {
        if (errorBuffer != null) {
            errorBuffer.setLength(0);
        }

        StringBuffer errorInternal = new StringBuffer();
        String finalAddress;
        // Absolute URLs, such as the version check, are used as given and get no session suffix.
        if (request.startsWith("http")) {
            finalAddress = request;
        } else {
            finalAddress = getAppProperty("wacko-base-url") + request;
            if (sessionToken != null) {
                finalAddress = finalAddress + sessionToken;
            }

        }

        boolean success = false;
        DataInputStream input = null;
        HttpConnection connection = null;

        boolean reTry = false;
        int retryCount = 0;
        int requestAlertType;
        // Network failures, meaning a non-200 status or an exception that is neither a security
        // nor a runtime one, retry up to 10 attempts in all.
        do {
            requestAlertType = -1;
            reTry = false;
            if (errorBuffer != null) {
                detailsMessage = null;
            }
            errorInternal.setLength(0);
            retryCount++;

            input = null;
            connection = null;
            OutputStream outputStream = null;
            // Ids taken from the cache for this request. Every failure path hands them back with
            // restorePendingIds so they go out again on a later request.
            Vector tempCacheIds = null;
            ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
            DataOutputStream bodyStream = new DataOutputStream(
                    bodyBuffer);

            try {

                // check if abort was clicked

                if (abortRequested) {
                    // Aborts throw RuntimeException with a fixed message, which the handler below
                    // turns into that text without Details.
                    throw new RuntimeException ("Aborted by the user.");
                }
                // Header: language code, then request type.
                bodyStream.writeUTF("en");
                bodyStream.writeByte(requestType);
                switch (requestType) {
                // Types 0 and 3 add the app version and the device string.
                case 0:
                case 3:
                    bodyStream.writeUTF(getAppProperty("wacko-version"));
                    String unknownVal = "UNK";
                    bodyStream.writeUTF("Nokia/6680");
                }
                // Message requests and types 4 and 7 carry the ids collected from the page cache,
                // as a count followed by longs.
                if (request.endsWith("/msgmngr") || requestType == 0x04 || requestType == 0x07) {
                    tempCacheIds = cache.collectPendingIds(null);
                    bodyStream.writeInt(tempCacheIds.size());
                    for (int i = 0; i < tempCacheIds.size(); i++) {
                        bodyStream.writeLong(((Long) (tempCacheIds
                                .elementAt(i))).longValue());
                    }
                }
                // Type 7 also sends the cache's last time.
                if (requestType == 0x07) {
                    bodyStream.writeLong(cache.getLastTime());
                }
                // check if abort was clicked

                if (abortRequested) {
                    throw new RuntimeException ("Aborted by the user.");
                }
                // The caller's payload follows the header.
                bodyStream.write(requestBuffer.toByteArray());
                byte[] bodyBytes = bodyBuffer.toByteArray();
                // The body is built in memory first so Content-Length can be set.
                connection = (HttpConnection) Connector.open(
                        finalAddress, Connector.READ_WRITE, true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/octet-stream");
                connection.setRequestProperty("Content-Length", Integer
                        .toString(bodyBytes.length));
                // send the request body
                outputStream = connection.openOutputStream();
                // From here bodyStream wraps the connection stream, so the finally block
                // closes that stream too.
                bodyStream = new DataOutputStream(outputStream);
                bodyStream.write(bodyBytes);
                // check if abort was clicked
                if (abortRequested) {
                    throw new RuntimeException ("Aborted by the user.");
                }
                int responseCode = connection.getResponseCode();
                // A non-200 status hands the ids back to the cache and retries; before the first
                // success it adds the setup help and makes the alert type 4.
                if (responseCode != HttpConnection.HTTP_OK) {
                    if (tempCacheIds != null) {
                        cache.restorePendingIds(tempCacheIds);
                    }
                    if (errorInternal.length() > 0) {
                        errorInternal.delete(0, errorInternal.length());
                    }
                    if (errorBuffer != null) {
                        detailsMessage = "Network error - code: " + responseCode;
                    }
                    errorInternal
                            .append("A communication error has occurred.");
                    requestAlertType = 2;
                    if (!eventDispatcher.connectionVerified) {
                        errorInternal
                                .append("\nIn order to use Pic Me Up you need the correct internet connection settings on your phone. Select \"Help\" for instructions on how to configure your internet settings.");
                        requestAlertType = 4;
                    }
                    reTry = true;
                } else {
                    input = new DataInputStream(connection.openInputStream());
                    // Replies to relative URLs start with a flag and, when it is set, a new
                    // session suffix.
                    if (!request.startsWith("http")
                            && input.readBoolean()) {
                        sessionToken = input.readUTF();
                    }
                    // Every reply then has a success flag and a message text.
                    success = input.readBoolean();
                    errorInternal.append(input.readUTF());
                    if (success) {
                        // The cases below use hex codes: 0x1A is 26, 0x15 is 21, 0x1C 28, 0x1D 29,
                        // 0x1E 30, 0x17 23, 0x20 32, 0x0B 11, 0x0F 15, 0x65 101, 0x69 105, 0x6A
                        // 106, 0x51 81, 0x52 82, 0x5A 90, 0x7F 127.
                        entries.removeAllElements();
                        switch (requestType) {
                        case 0x03:
                            // read the notices up to the end marker
                            Vector notices = new Vector();
                            Vector noticeCommands = new Vector();
                            byte noticeType;
                            // Notices are typed records ending with a -1 byte: 1 carries its own
                            // text, 3 and 4 add a fixed text and a command, and other types are
                            // skipped.
                            while ((noticeType = input.readByte()) != -1) {
                                switch (noticeType) {
                                case 1:
                                    notices.addElement(input.readUTF());
                                    break;
                                case 3:
                                    notices.addElement("Email verification pending. In order to complete your email verification, please follow the instructions listed on the email you received upon registration. If you need us to resend this email, please choose \"Verif email\".");
                                    noticeCommands.addElement(new Command("Verif email", Command.ITEM, 1));
                                    break;
                                case 4:
                                    notices.addElement("Phone verification pending. In order to complete your phone verification, please follow the instructions listed on the SMS you received upon registration. If you need us to resend this SMS, please choose \"Verif SMS\".");
                                    noticeCommands.addElement(new Command("Verify SMS", Command.ITEM, 1));
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (notices.size() > 0) {
                                BaseActionScreen noticeScreen = new BaseActionScreen(null, Constants.SCREEN_FORM);
                                try {
                                    noticeScreen.addImage(Fonts.renderLabelIcon("Notifications", (byte) 1));
                                    noticeScreen.addImage(bannerImages[0]);
                                    for (int i = 0; i < notices.size(); i++) {
                                        noticeScreen.addText((String) notices.elementAt(i),
                                                Constants.STYLE_NORMAL);
                                    }
                                    noticeScreen.addImage(bannerImages[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < noticeCommands.size(); i++) {
                                    noticeScreen.addCommand((Command) noticeCommands.elementAt(i));
                                }
                                noticeScreen.addCommand(new Command("Continue", Command.BACK, 1));
                                noticeScreen.setCommandListener(this);
                                // The notice screen waits in pendingDisplay for screen 50 to show
                                // it.
                                pendingDisplay = new Transition((byte) 126, noticeScreen);
                            }
                            // falls through: the country list and the user follow
                        case 0x5A:
                            // Category table: a count, then id, name and one more short per entry.
                            Country[] categoryList = new Country[input
                                    .readInt()];
                            int[] continents = new int[categoryList.length];
                            for (int i = 0; i < categoryList.length; i++) {
                                categoryList[i] = new Country(input
                                        .readShort(), input.readUTF());
                                continents[i] = input.readShort();
                            }
                            categories = categoryList;
                            // Age labels: a count byte, then that many strings after "any"; a
                            // count of 3 makes 4 entries.
                            ageOptions = new String[input
                                    .readByte() + 1];
                            ageOptions[0] = "any";
                            for (byte i = 1; i < ageOptions.length; i++) {
                                ageOptions[i] = input.readUTF();
                            }
                            
                            // Type 90 ends here; type 3 goes on to the user record.
                            if (requestType == 0x5A) {
                                break;
                            }
                            // falls through
                        case 0x02:
                            // Types 3 and 2 read the user and hint; login (3) also reads
                            // bookmarks, blocked users and the unread count.
                            currentUser = new Button(
                                    input, 0);
                            currentUser.passwordHint = input.readUTF();
                            profileUser = currentUser;
                            if (requestType == 0x03) {
                                bookmarks = (LibraryEntry[]) BaseRecord
                                        .readArray(input,
                                                (byte) 3,
                                                this);
                                blockedUsers = (LibraryEntry[]) BaseRecord
                                        .readArray(input,
                                                (byte) 3,
                                                this);
                                unreadCount = input.readInt();
                                
                            }
                            break;

                        case 0x06:
                            // Type 6 puts two strings back into the payload buffer.
                            requestBuffer.reset();
                            requestStream.writeUTF(input.readUTF());
                            requestStream.writeUTF(input.readUTF());
                            break;

                        case 0x08:
                            // Search reply: page, page count, then the users.
                            searchPage = input.readInt();
                            searchPageCount = input.readInt();
                            foundUsers = new Button[input.readInt()];
                            for (int i = 0; i < foundUsers.length; i++) {
                                foundUsers[i] = new Button(input, 1);
                            }
                            break;

                        case 0x1E:
                            commentIndex = input.readInt();
                            commentTotal = input.readInt();
                            comments = (SerializedRecord[]) BaseRecord
                                    .readArray(input,
                                            (byte) 7, this);
                            // Only the first page of comments is copied to the current picture,
                            // capped at 5. For example, 12 comments keep 5 on the picture.
                            // currentPic must already be set.
                            if (commentIndex == 1) {
                                // keep the first comments on the current picture
                                int length = comments.length;
                                if (length > 5)
                                    length = 5;

                                currentPic.comments = new SerializedRecord[length];
                                System.arraycopy(comments, 0,
                                        currentPic.comments, 0, length);
                            }
                            break;

                        case 0x0F:
                            // Recipient flags used by the delivery choice.
                            recipient.allowEmail = input
                                    .readByte();
                            recipient.showPhone = input
                                    .readByte();
                            // The phone string is present only when showPhone is 1.
                            if (recipient.showPhone == 1) {
                                recipient.phone = input
                                        .readUTF();
                            }
                            break;

                        case 0x17:
                            // Zoom reply: one picture record.
                            AlbumRef pic = new AlbumRef();
                            pic.read(input);
                            entries.addElement(pic);
                            break;

                        case 0x0B:
                            // Hint reply: a flag, then username and hint when the birthday
                            // matched; otherwise the hint is set to null.
                            if (input.readBoolean()) {
                                profileUser.username = input
                                        .readUTF();
                                profileUser.passwordHint = input
                                        .readUTF();
                            } else {
                                profileUser.passwordHint = null;
                            }
                            break;

                        case 0x1A:
                            // A false first flag means no pic matches the filters, and
                            // pendingPicture is cleared.
                            if (input.readBoolean()) {
                                // When the inner flag is set, the score applies to currentPic,
                                // which takes the content of the previous pendingPicture and
                                // becomes lastRatedPic. A new pendingPicture is then read. This
                                // assumes pendingPicture was non-null beforehand.
                                if(input.readBoolean()) {
                                    currentPic.ratings = input
                                            .readInt();
                                    currentPic.averageRate = input
                                            .readUTF();
                                    currentPic.imageData = pendingPicture.imageData;
                                    lastRatedPic = currentPic;
                                    pendingPicture = null;
                                }
                                pendingPicture = new AlbumRef();
                                pendingPicture.read(input);

                            } else {
                                pendingPicture = null;
                            }
                            break;

                        case 0x15:
                            // Album pages read the page number and total before the list; types 28
                            // and 29 read only the list.
                            picIndex = input.readInt();
                            picTotal = input.readInt();
                            // falls through
                        case 0x1C:
                        case 0x1D:
                            pics = (AlbumRef[]) BaseRecord
                                    .readArray(input, (byte) 1,
                                            this);
                            break;

                        case 0x65:
                            // An id of -1 from the server means the request was not accepted, and
                            // pendingRequest is dropped. Any other id triggers processPending.
                            pendingRequest.id = input.readLong();
                            if (pendingRequest.id == -1) {
                                pendingRequest = null;
                            } else {
                                processPending();
                            }
                            break;

                        case 13:
                            // Type 13 returns the stored password and hint after a change.
                            currentUser.password = input.readUTF();
                            currentUser.passwordHint = input.readUTF();
                            break;

                        case 0x20:
                            System.out.println("ae");
                            // Type 32 fills currentPic in place.
                            currentPic.read(input);
                            System.out.println("ua");
                            break;

                        // Type 0x69 replaces the profile user before reading picture. Type 0x6A
                        // only updates picture on the current one.
                        case 0x69:
                            profileUser = new Button(input, 0);
                            // falls through
                        case 0x6A:
                            profileUser.picture = BaseRecord
                                    .readValue(input);
                            break;

                        case 0x51:
                        case 0x52:
                            // Message page replies (81, 82) go into the page cache.
                            cache.load(input, (byte) 4, null);
                            break;
                            
                        case 0x07:
                            cache.load(input, (byte) -1, null);
                            break;

                        case 0x7F:
                            // Version reply: 1 followed by the update link.
                            if (input.readByte() == 1) {
                                updateUrl = input.readUTF();
                            }
                            break;

                        default:
                            break;
                        }
                    } else {
                        try {
                            // On failure a details text may follow; newlines become spaces and it
                            // is cut to 300 characters.
                            detailsMessage = input.readUTF();
                            requestAlertType = 2;
                            detailsMessage = detailsMessage.replace(
                                    '\n', ' ');
                            if (detailsMessage.length() > 300) {
                                detailsMessage = detailsMessage.substring(
                                        0, 300);
                            }
                        } catch (Exception ex) {
                            detailsMessage = null;
                        }
                    }
                }

                // The first exchange answered with 200 marks the connection as verified and
                // notifies the dispatcher once. After that, network errors no longer add the setup
                // help.
                if (responseCode == HttpConnection.HTTP_OK && !eventDispatcher.connectionVerified) {
                    eventDispatcher.connectionVerified = true;
                    eventDispatcher.save(null);
                }
            } catch (SecurityException e) {
                // network access or reading user data was not permitted
                if (tempCacheIds != null) {
                    cache.restorePendingIds(tempCacheIds);
                }
                // A permission failure is not retried; the ids go back to the cache.
                success = false;

                e.printStackTrace();

                if (errorInternal.length() > 0) {
                    errorInternal.delete(0, errorInternal.length());
                }
                if (errorBuffer != null) {
                    detailsMessage = "Error: " + e.toString();
                }
                errorInternal.append("Pic Me Up must be allowed to access the internet and read user data.");
                errorInternal.append("\nGo to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu.");
                errorInternal.append("\nSet Network access to \"Always allowed\".");
                errorInternal.append("\nSet Read User Data to \"Always allowed\".");
                requestAlertType = 2;
                reTry = false;
            } catch (RuntimeException e) {
                // Runtime failures, aborts included, are not retried.
                if (tempCacheIds != null) {
                    cache.restorePendingIds(tempCacheIds);
                }
                success = false;

                if (errorInternal.length() > 0) {
                    errorInternal.setLength(0);
                }
                System.out.println("exmsg "+e.getMessage());
                // An abort reports its own text and no Details.
                if ("Aborted by the user.".equals(e.getMessage())) {
                    errorInternal.append(e.getMessage());
                } else {
                    detailsMessage = "Error: " + e.toString();
                    errorInternal.append("The system has reached an unexpected error.");
                }
                requestAlertType = 2;
                reTry = false;
            } catch (Exception e) {
                // Other exceptions count as network errors and are retried.
                if (tempCacheIds != null) {
                    cache.restorePendingIds(tempCacheIds);
                }
                success = false;

                e.printStackTrace();
                if (errorInternal.length() > 0) {
                    errorInternal.delete(0, errorInternal.length());
                }
                if (errorBuffer != null) {
                    detailsMessage = "Error: " + e.toString();
                }
                errorInternal.append("A communication error has occurred.");

                requestAlertType = 2;
                if (!eventDispatcher.connectionVerified) {
                    errorInternal.append("\nIn order to use Pic Me Up you need the correct internet connection settings on your phone. Select \"Help\" for instructions on how to configure your internet settings.");
                    requestAlertType = 4;
                }
                reTry = true;
            } finally {
                // Each close is tried on its own, so one failure does not skip the rest.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (bodyStream != null) {
                        bodyStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }

            }
        } while (reTry == true && retryCount < 10);

        // The last attempt's text and alert type go to the caller and to the next showAlert.
        if (errorBuffer != null) {
            errorBuffer.append(errorInternal.toString());
            pendingAlertType = (byte) requestAlertType;
        }
        return success;
    }

  /**
   * Loads one page of messages (0), comments (2) or album pics (8). The target page is the current
   * page plus pageStep, which is then reset, and a cached page is used without a request. Example:
   * picIndex 2 with pageStep 1 asks for page 3.
   */
  private boolean loadPage(int page, StringBuffer buf) throws Exception {
    boolean ok = false;
    requestBuffer.reset();
    int desired;
    switch(page) {
      case 0:
        desired = messagePage + pageStep;
        pageStep = 0;
        MessageItem[] cachedMessages = cache.fetch(null, (byte) 1,
            new Integer(desired));
        // A cached page sets messages and messagePage here without a request.
        if (cachedMessages != null) {
          // It is loaded.
          messages = cachedMessages;
          messagePage = desired;
          ok = true;
        }
        else {
          // Necessary to load.
          requestStream.writeLong(cache.getLastTime());
          requestStream.writeInt(desired);
          ok = sendRequest("/msgmngr", messageListScreen == 21 ? (byte) 81 : (byte) 82, buf);
        }
        break;
      case 2:
        desired = commentIndex + pageStep;
        pageStep = 0;
        SerializedRecord[] cached = caches.cacheComments(
            (byte) 1, currentPic.id, desired, null);
        if (cached != null) {
          comments = cached;
          commentIndex = desired;
          ok = true;
          break;
        }
        requestStream.writeLong(currentPic.id);
        requestStream.writeInt(desired);
        // A fetched comment page is cached for its picture and page.
        if ((ok = sendRequest("/photomngr", (byte) 30, buf)) == true) {
          caches.cacheComments((byte) 0, currentPic.id, desired, comments);
        }
        break;
      case 8:
        desired = picIndex + pageStep;
        pageStep = 0;
        AlbumRef[] cachedRefs = caches.cachePics((byte) 1,
            profileUser.albumId, desired, null);
        if (cachedRefs != null) {
          pics = cachedRefs;
          picIndex = desired;
          ok = true;
          break;
        }
        requestStream.writeBoolean(currentUser == null);
        if (currentUser == null) {
          requestStream.writeInt(screenWidth);
          requestStream.writeInt(screenHeight);
        }
        requestStream.writeLong(profileUser.albumId);
        requestStream.writeInt(desired);
        // A fetched album page is cached by album id and page.
        if ((ok = sendRequest("/photomngr", (byte) 21, buf)) == true) {
          caches.cachePics((byte) 0, profileUser.albumId, desired, pics);
        }
        break;
    }
    return ok;
  }

  /**
   * Builds a form with a search field over a list: kind 0 lists countries after a first row
   * labelled with any, kind 1 lists library entries with kind icons.
   */
  private BaseActionScreen buildSearchScreen(byte kind, Object data,
      String title, Command selectCommand, String any) throws IOException {
    Country[] rows = null;
    switch (kind) {
      case 0:
        rows = new Country[this.countries.length + 1];
        rows[0] = new Country(-1, any);
        for (int j = 0; j < this.countries.length; j++) {
          rows[j + 1] = new Country(-1, this.countries[j].text);
        }
        break;
      case 1:
        LibraryEntry[] records = (LibraryEntry[]) data;
        rows = new Country[records.length];
        for (int j = 0; j < records.length; j++) {
          LibraryEntry e = records[j];
          // The row id is the entry kind, which the bookmark handlers read back.
          rows[j] = new Country(e.getKind(), e.title, iconImages[e.getKind()]);
        }
        break;
    }
    BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_FORM);
    screen.addImage(Fonts.titleImage(title));
    screen.addImage(RateMe.bannerImages[0]);
    screen.add(new TextEvent("Search:", "", 20, TextField.ANY, Constants.STYLE_INPUT));
    SearchableListScreen list = new SearchableListScreen(null, rows, this, -1, -1, selectCommand, Constants.STYLE_NORMAL);
    // The list's status line moves up by one font line plus 3 pixels.
    list.statusY -= Fonts.main.getHeight() + 3;
    screen.add(list);
    // Typing in the search field goes to the list.
    screen.setListener(list);
    if (kind == 0) {
      int selected = -1;
      if (countryId != -1) {
        // The current country is preselected; rows are offset by one for the first row.
        for (int j = 0; j < this.countries.length && selected == -1; j++) {
          if (countryId == this.countries[j].id) {
            selected = j;
          }
        }
      }
      if (selected != -1) {
        list.selectItem(selected + 1);
      }
    }
    return screen;
  }

  /**
   * Checks username and password with rule 0, writes the login payload, stores the login with the
   * mode chosen in item 4, and starts screen 50 (request 3).
   */
  private void login(BaseActionScreen form, boolean first) throws IOException {
    String username = trimLeading(((TextEvent) form.itemAt(2)).getText());
    String password = trimLeading(((TextEvent) form.itemAt(3)).getText());
    String usernamerror, passwderror;
    if ((usernamerror = EventDispatcher.validate(username, 1, (byte) 0)) == null) {
      if ((passwderror = EventDispatcher.validate(password, 1, (byte) 0)) == null) {
        requestBuffer.reset();
        // Payload: a 0 byte, username, password, screen size and carrier.
        requestStream.writeByte(0);
        requestStream.writeUTF(username);
        requestStream.writeUTF(password);
        requestStream.writeInt(screenWidth);
        requestStream.writeInt(screenHeight);
        requestStream.writeInt(Integer.parseInt(this.getAppProperty("wacko-carrier")));
        eventDispatcher.setLogin((byte) ((OptionChoice) form.itemAt(4)).selected, username, password);
        // From the form it goes through showScreen; from run (auto login) it calls run again on
        // the same thread.
        if (first) {
          showScreen((byte) 50, (byte) 0);
        }
        else {
          lastState = 50;
          run();
        }
      }
      else {
        showAlert("Password: "+passwderror, (byte) 1);
      }
    }
    else {
      showAlert("Username: "+usernamerror, (byte) 1);
    }
  }

  /**
   * Adds the entry confirmed by reply 101 to its list: the array grows by one and insertSorted
   * places the entry. For a block the way back is replaced by a rebuilt card (33).
   */
  public void processPending() {
    LibraryEntry[] oldSource = null, newSource = null;
    switch (pendingRequest.kind) {
      case 111:
        oldSource = bookmarks;
        bookmarks = new LibraryEntry[oldSource.length + 1];
        newSource = bookmarks;
        break;
      case 112:
        oldSource = blockedUsers;
        blockedUsers = new LibraryEntry[oldSource.length + 1];
        newSource = blockedUsers;
        nextTransition();
        history.push(new Transition((byte) 33, null));
        break;
    }
    LibraryEntry.insertSorted(oldSource, newSource, pendingRequest);
  }

  /**
   * Shows a displayable with a status strip 8 pixels high: the transfer icon at the left while
   * uploads run and the message icon at the right while messages are unread. Only Layout screens
   * take the strip.
   */
  public void setScreen(Displayable next) {
    Image transferIcon = null;
    int width = 0;
    if (BackgroundWorker.transferring) {
      try {
        transferIcon = Image.createImage("/transfer.png");
        width += transferIcon.getWidth();
      } catch (Exception e) {
      }
    }
    if (unreadCount > 0) {
      width += iconImages[3].getWidth();
    }

    Image overlay = null;
    if (width > 0) {
      // With both icons the strip is as wide as the two together.
      overlay = Image.createImage(width, 8);
      if (BackgroundWorker.transferring) {
        try {
        overlay.getGraphics().drawImage(transferIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
      }
      if (unreadCount > 0) {
        overlay.getGraphics().drawImage(iconImages[3], overlay.getWidth(), 0,
            Graphics.RIGHT | Graphics.TOP);
      }
    }

    try {
      if (next instanceof Layout) {
        ((Layout) next).setOverlayImage(overlay);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Display.getDisplay(this).setCurrent(next);
  }

  /**
   * Fetches a card only when needed: code 105 for another user without picture data, and for
   * anyone when logged out; 106 for the own card without picture; -1 for none. The own card always
   * uses currentUser.
   */
  public boolean loadCard(StringBuffer buf) throws IOException {
    int code = -1;
    if (currentUser == null) {
      if (profileUser.picture != null) {
        code = -1;
      }
      else {
        code = 105;
      }
    }
    else {
      if (profileUser.id == currentUser.id) {
        profileUser = currentUser;
        if (profileUser.picture == null) {
          code = 106;
        }
        else {
          code = -1;
        }
      }
      else {
        if (profileUser.picture != null) {
          code = -1;
        }
        else {
          code = 105;
        }
      }
    }
    boolean ok = true;
    if (code != -1) {
      requestBuffer.reset();
      requestStream.writeBoolean(currentUser == null);
      if (currentUser == null) {
        requestStream.writeInt(screenWidth);
        requestStream.writeInt(screenHeight);
        // Anonymous card requests for code 105 add a 0 byte.
        if (code == 105) requestStream.writeByte(0);
      }
      requestStream.writeLong(profileUser.id);
      ok = sendRequest("/cardmngr", (byte) code, buf);
    }
    return ok;
  }

  /**
   * Pops the next way back, or returns the main menu (4) when logged in and the start menu (2)
   * otherwise; it never returns null.
   */
  public Transition nextTransition() {
    if (history.size() > 0) {
      return (Transition) history.pop();
    }
    if (currentUser != null) {
      return new Transition((byte) 4, null);
    }
    else {
      return new Transition((byte) 2, null);
    }
  }

  /**
   * Drops at most one leading right-to-left mark (U+200F), then one leading space, each only when
   * more than one character remains: " a" gives "a" and " " stays. Null is returned as is.
   */
  public static final String trimLeading(String s) {
    if (s != null) {
      if (s.length() > 1 && s.startsWith("\u200f")) {
        s = s.substring(1, s.length());
      }
      if (s.length() > 1 && s.startsWith(" ")) {
        s = s.substring(1, s.length());
      }
    }
    return s;
  }

  /**
   * Shows the upload instructions for the current mode; the default text covers any mode other
   * than 0 to 2.
   */
  private void showUploadHelp() throws IOException {
    String intro, steps;
    switch (getUploadMode()) {
      case 0:
        intro = "There are three ways to upload pics to your album:\n\n1.";
        steps = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic from Handset' or 'Up Pic via WAP' to"+
                  " upload files directly from your phone's memory.";
        break;
      case 1:
        intro = "There are three ways to upload pics to your album:\n\n1.";
        steps = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic from Handset' to upload "+
                  "files directly from your phone's memory.";
        break;
      case 2:
        intro = "There are three ways to upload pics to your album:\n\n1.";
        steps = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic via WAP' to upload "+
                  "files directly from your phone's memory.";
        break;
      default:
        intro = "There are two ways to upload pics to your album:\n\n1.";
        steps = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example";
        break;
    }
    BaseActionScreen screen = new BaseActionScreen(null, Constants.SCREEN_TEXT);
    screen.addCommand(new Command("Back", Command.BACK, 1));
    screen.addImage(Fonts.titleImage("How to Upload Pics"));
    screen.addImage(bannerImages[0]);
    screen.addText(intro, Constants.STYLE_NORMAL);
    screen.addImage(Image.createImage("/instr.png"), Constants.STYLE_NORMAL);
    screen.addText(steps, Constants.STYLE_NORMAL);

    screen.addImage(bannerImages[1]);
    screen.setCommandListener(this);

    // Code 1 routes its Back through the alert handler, which shows currentTask; that transition
    // is also pushed onto history.
    currentScreen = 1;
    setScreen(screen);
    currentTask = new Transition(currentScreen, null);
    history.push(currentTask);
  }

  /**
   * Opens the local pics list from page 1; from the No Pic Yet prompt (107) no way back is kept.
   */
  private void refresh(boolean first) throws Exception {
    localPics.page = 1;
    showScreen((byte) 89, (byte) (currentScreen ==
        107 ? 0 : 1));
  }

  /**
   * Opens the upload site with the username and the dispatcher's link, then stops the workers and
   * exits whatever platformRequest returns.
   */
  private void openUploadUrl() throws Exception {
    platformRequest(getAppProperty("wacko-up-url") + "?u=" +
                     currentUser.username + "&p=" + eventDispatcher.link +
                     "&lang="+"en");
    backgroundTask.stopped = true;
    if (cache != null) {
      cache.stopped = true;
      while (cache.isAlive()) {
        Thread.sleep(100);
      }
    }
    notifyDestroyed();
  }

  /**
   * Starts the upload for the mode: local files for 0 and 1, the site for 2, the instructions for
   * 3.
   */
  private void route() throws Exception {
    switch (getUploadMode()) {
      case 0:
      case 1:
        refresh(true);
        break;
      case 2:
        openUploadUrl();
        break;
      case 3:
        showUploadHelp();
        break;
    }
  }

  /**
   * Passes the text to TextUtils.fixBidi.
   */
  public static String fixText(String text) {
    return TextUtils.fixBidi(text);
  }

  /**
   * Mode 0 when the wacko-pmu-up property is "true", otherwise 2.
   */
  public byte getUploadMode() {
    return (byte) (getAppProperty("wacko-pmu-up").equals("true") ? 0 : 2);
  }
}
