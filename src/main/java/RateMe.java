import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class RateMe extends MIDlet implements CommandListener, Runnable
{
	public static RateMe instance;
	
	private boolean appStarted = false;
		
	public TitleRenderer display = new TitleRenderer();
	private Cache cache = null;
	private BackgroundTask backgroundTask;
	private String pendingText = null;
	public long startTime;
		
	private boolean firstRun = true;
	public volatile byte currentScreen;
	public byte lastState;
	public ScreenForm mainForm = new ScreenForm(null, Ui.layoutSingle);
	private Command cancelCommand;

	public Notifier notifier;
	
	public volatile Stack history = new Stack();
	public volatile ScreenState pendingState;
	public volatile ScreenState currentTask;
	public volatile ScreenState pendingDisplay;
	public static volatile String sessionToken;		
	
	public Profile currentUser;
	public Profile profileUser;
	private Image defaultAvatar;
	
	private PicChooser picChooser;
	public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
	private DataOutputStream requestStream = new DataOutputStream(requestBuffer);
	private Vector entries = new Vector();
	private int countryCode = -1;
	private int countryId = -1;
	private CountryList countryList = null;
	public static Country[] countries;
	public Picture[] pics = null;
	public Profile[] buttons = null;
	public Message[] messages = null;
	public Comment[] comments = null;
	public Country[] categories = null;
	public String[] ageOptions = null;
	public Picture currentPic = null;
	public Picture pendingPicture = null;
	public Picture helpBar = null;
	public Picture currentPic2 = null;
	private Profile cancelButton;
	private String messageText;
	private byte detailsCode;
	public UserEntry attachment;
	
	private boolean composingMessage = false;
	public int messageIndex;
	public byte lastAction = -1;
	private UserEntry[] bookmarks;
	private UserEntry[] blockedUsers;
	private UserEntry pendingRequest;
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
	
	private LocalPics localPics;
	public volatile boolean abortRequested;
	
	public static int headerHeight;
	public static int fontHeight;
	private byte errorCode;
	private byte pendingAlertType = -1;
	private String detailsMessage = null;
	private boolean autoLogin = false;
	
	private static void loadImages() throws IOException
	{
		StatusView.ssImage = Image.createImage("/ss.png");
		
		ArrowSelector.leftArrow = Image.createImage("/arrow_left.png");
		ArrowSelector.rightArrow = Image.createImage("/arrow_right.png");
		
		Thumbnail.ntImage = Image.createImage("/nt.png");
		
		iconImages = new Image[7];
		for (byte i = 0; i < iconImages.length; i++)
			iconImages[i] = Image.createImage("/l" + i + ".png");
	}
	
	public void startApp()
	{    		
		Ui.display = Display.getDisplay(this);
		
		instance = this;
		
		try
		{
			// startApp can run again after a pause. This guard keeps resources, forms and the two
			// threads from being created twice.
			if (!appStarted)
			{
				appStarted = true;
				
				// The property is optional; when it is absent countryCode stays -1. A value that
				// is not a number throws and skips the rest of startup.
				String countryStr = getAppProperty("wacko-country");				
				if (countryStr != null )
					countryCode = Integer.parseInt(countryStr);
				
				DataInputStream countryStream = new DataInputStream(getClass().getResourceAsStream("/countries.res"));
				// The resource begins with the count stored as a UTF string, followed by that many
				// Country records.
				countries = new Country[Integer.parseInt(countryStream.readUTF())];
				for (int i = 0; i < countries.length; i++)
					countries[i] = new Country(countryStream);

				defaultAvatar = Image.createImage("/nophoto.png");
				                 
                clientId = Integer.parseInt("176");
                clientKey = Integer.parseInt("208");

                // Width derives from clientId: 176 gives 166, and since 176 > 150 the thumbnails
                // use size 100.
                TextLayout.maxWidth = (clientId - 10);
                if (clientId > 150)
                {
                    Thumbnail.size = 100;
                }
                else
                {
                	Thumbnail.size = 60;
                }

            	bannerImages[0] = Image.createImage("/panel_top.png");
            	bannerImages[1] = Image.createImage("/panel_bot.png");
            	bannerImages[2] = Image.createImage("/titles.png");
            	
            	// build the title banner: titles image on top, bgcenter tiled below it
            	Image center = Image.createImage("/bgcenter.png");
            	
            	int msgHeight = TitleRenderer.titleFont.getHeight();
            	// The banner is as wide as titles.png and four pixels taller than the title font.
            	// It is tiled with bgcenter under the titles image so a short titles.png leaves no
            	// gap.
            	Image bannerFull = Image.createImage(bannerImages[2].getWidth(), msgHeight + 4);
            	Graphics g = bannerFull.getGraphics();
            	g.drawImage(bannerImages[2], 0, 0, g.TOP | g.LEFT);
            	for (int y = bannerImages[2].getHeight(); y < bannerFull.getHeight(); y += center.getHeight())
            		g.drawImage(center, 0, y, g.TOP | g.LEFT);
            	
            	bannerImages[2] = bannerFull;
	            	
            	// calc header height
            	Image header = TitleRenderer.renderTitle("Please Wait");
            	// Header height is the rendered title plus the top and bottom panel images. It is
            	// measured once and then stored statically.
            	headerHeight = header.getHeight() + bannerImages[0].getHeight() + bannerImages[1].getHeight();
            	// Line height is the medium proportional font plus 4 pixels of padding.
            	fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
            	
            	notifier = new Notifier(clientId - 20);
				mainForm.appendImage(header);
				mainForm.appendImage(bannerImages[0]);
				mainForm.appendNotifier(notifier);
				mainForm.appendImage(bannerImages[1]);
				
				// prepare the commands
				cancelCommand = new Command("Cancel", Command.BACK, 1);
				mainForm.addCommand(cancelCommand);
				mainForm.setCommandListener(this);
				IdleScreen idleScreen = new IdleScreen(null, this, Ui.layoutIdle);				
				idleScreen.defaultCommand = new Command("", Command.ITEM, 1);
				// display the main screen
				showScreen(idleScreen);
				// Start on screen 96, the idle screen. showAlert treats 96 as a screen it does not
				// return to.
				currentScreen = 96;
				lastState = 96;				
				
				// start this midlet's own thread
				new Thread(this).start();
								
				// start background task thread
				backgroundTask = new BackgroundTask();
				backgroundTask.midlet = this;
				new Thread(backgroundTask).start();
			}
		}
		catch (Exception e)
		{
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
	 * Shows a modal alert. Type 0 shows Continue; type 1 shows Back; type 2 is an error with an
	 * optional Details button; type 3 shows Continue and Help; type 4 is an error that also adds
	 * Help.
	 */
	public void showAlert(String message, byte type)
	{
		// A stored pendingAlertType overrides the caller's type once and is then cleared to -1.
		if (pendingAlertType != -1)
		{
			type = pendingAlertType;
			pendingAlertType = -1;
		}
		
		// Remembers the screen the alert covers so it can be restored. Screens 15 and 96 are not
		// remembered.
		if (currentScreen != 15 && currentScreen != 96)
			currentTask = new ScreenState(currentScreen, Display.getDisplay(this).getCurrent());
			
		ScreenForm alertForm = null;
		String titleText;
		byte imageType = type;
		switch (type)
		{
			// Type 4 falls through into case 2: it keeps the "Error" title but uses icon 2, so it
			// renders like a plain error.
			case 4:
				imageType = 2;
			case 2:
				titleText = "Error";
				break;

			// Type 3 falls through into default: "Attention" title with icon 1. Any other value
			// keeps its own number as the icon.
			case 3:
				imageType = 1;
			default:
				titleText = "Attention";
				break;
		}
		
		Vector buttonList = new Vector();
		
        // Types other than 0 to 4 leave alertForm null, so the calls after the switch throw
        // NullPointerException.
        switch (type)
		{
            case 0:
            	alertForm = new ScreenForm(null, Ui.layoutContinue);
				alertForm.addCommand(new Command("Continue", Command.ITEM, 1));
            	break;
            
			// Fall-through order sets the buttons: type 4 gets Help, Details, Back; type 2 gets
			// Details (only when detailsMessage is set) and Back; type 1 gets Back alone.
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

            	// One button uses the single layout, more than one the multi layout. Type 2 with
            	// no detailsMessage ends up here with Back only.
            	if (buttonList.size() == 1)// if only Back
            		alertForm = new ScreenForm(null, Ui.layoutSingle);
            	else            	
            		alertForm = new ScreenForm(null, Ui.layoutMulti);
            	
				for (byte b = 0; b < buttonList.size(); b++)
					alertForm.addCommand((Command) buttonList.elementAt(b));
				
				break;

            case 3:
            	alertForm = new ScreenForm(null, Ui.layoutMulti);
            	alertForm.addCommand(new Command("Continue", Command.ITEM, 1));
            	alertForm.addCommand(new Command("Help", Command.BACK, 1));
            	break;
		}

		try
		{
			Image header = TitleRenderer.renderTitleWithIcon(titleText, imageType);
			alertForm.appendImage(header);
			alertForm.appendImage(bannerImages[0]);
			alertForm.appendText(message, Ui.textPanel);
			alertForm.appendImage(bannerImages[1]);				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			alertForm.appendText(message, Ui.textPlain);
		}
		
		alertForm.setCommandListener(this);
		// Marked as screen 1 before showing, so a later alert will not save this alert as the
		// screen to return to.
		currentScreen = 1;
		showScreen(alertForm);
	}
}
