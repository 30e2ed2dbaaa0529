import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet drives every screen from one command handler that switches on currentScreen. A screen
 * change goes through showScreen, which shows the waiting form and runs this object on a new
 * thread to do the work.
 */
public class RateMe extends MIDlet implements CommandListener, Runnable {

	public static RateMe instance;
	public Fonts display = new Fonts();
	private PageCache cache = null;
	private boolean firstRun = true;

	// Code of the screen currently shown.
	public volatile byte currentScreen;

	// Screen code requested by the last transition.
	public byte lastState;

	// Form shown while the background thread is working.
	public BaseActionScreen mainForm = new BaseActionScreen(null, FormTypes.MAIN);

	private Command cancelCommand;

	public Poller2 notifier;

	public volatile Stack history = new Stack();

	public volatile Transition pendingState, currentTask;

	public Button currentUser, profileUser;

	private Spinner picChooser;
	public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
	private DataOutputStream requestStream = new DataOutputStream(requestBuffer);
	private int countryId = -1;
	private CountryList countryList = null;

	public static Country[] countries;
	public AlbumRef[] pics = null;
	public Button[] buttons = null;
	public MessageItem[] messages = null;
	public SerializedRecord[] comments = null;
	public Country[] categories = null;

	public AlbumRef currentPic = null,pendingPicture = null, helpBar=null;
	public AlbumRef currentPic2 = null;

	private Button cancelButton;
	private String messageText;
	private byte detailsCode;
	public LibraryEntry attachment;
	private boolean composingMessage = false;
	public int messageIndex;
	public byte lastAction=-1;
	private LibraryEntry[] bookmarks,blockedUsers;
	private LibraryEntry pendingRequest;
	public int messagePage;
	private int commentIndex,commentTotal,itemsPerPage,picIndex;

	public static int clientId,clientKey;
	public EventDispatcher eventDispatcher = new EventDispatcher(this);

	private Paginator localPics;

	public volatile boolean abortRequested;

	// Page step for the next/previous page commands.
	private byte errorCode;

	private String detailsMessage = null;

	private boolean autoLogin = false;


	public void commandAction(Command command, Displayable d) {
		String command_string = command.getLabel();
		// The Exit command is handled before the screen switch. After showScreen, currentScreen is
		// 15, so the switch then lands on the waiting case and does nothing more.
		if (command.getCommandType() == Command.BACK) {
			if (command_string.equals("Exit")) {
				// A logged-in user is asked to confirm the exit on screen 123. Otherwise the app
				// goes straight to screen 125.
				if (BackgroundWorker.loggedIn) {
					showScreen((byte) 123, (byte) 1);
				} else {
					showScreen((byte) 125, (byte) 0);
				}
			}
		}
		try {
			// The label lets case 106 leave the whole switch from inside its nested switches with
			// break dispatch.
			dispatch: switch (currentScreen) {

			// - - - - - Message - - - - -
			case 1:
				if (command_string.equals("Continue")) {
					detailsMessage = null;
					// Continue resumes the screen after the message. The other branch goes back to
					// the screen that started the failed task. Both clear the pending and current
					// transitions, so a later message does not reuse them.
					nextTransition().show(this);
					currentTask = null;
					pendingState = null;
				} else if (command_string.equals("Details")) {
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
				switch (command.getCommandType()) {
				case Command.SCREEN:
				case Command.ITEM:
					// Item 2 of the menu form is the choice list. Its selected index picks the
					// menu entry, not a screen code.
					switch (((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected) {
					case 0:
						// With no picture already held, the first visit can open the Show me
						// filter (88) before rating. Later visits go straight to rating (8).
						if (currentPic2 == null) {
							if (firstRun && eventDispatcher.isOnFront) {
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
					// currentTask is set before submit so a failed login can return to this same
					// form.
					currentTask = new Transition(currentScreen, d);
					submit((BaseActionScreen) d, true);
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
						if (currentPic2 == null) {
							if (firstRun && eventDispatcher.isOnFront) {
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
						lastAction = 21;
						messageIndex = -1;
						messagePage = 1;
						showScreen((byte) 21, (byte) 1);
						break;
					case 3:
						showScreen((byte) 29, (byte) 1);
						break;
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
					// errorCode is the page step: 1 for the next page and -1 for the previous one.
					// The same screen is then requested again so it reloads at the new page.
					errorCode = 1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					errorCode = -1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("Upload")) {
					upload();
				} else if (command_string.equals("Attach")) {
					// originalIndex maps the possibly filtered list row back to its index in pics.
					int index = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					attachment = new LibraryEntry();
					attachment.artistId = pics[index].id;
					attachment.setTitle(pics[index].title);
					attachment.kind = 114;
					Transition t;
					// Transitions are discarded until the message menu (kind 80) turns up. That
					// menu is then shown with the new attachment.
					do {
						t = nextTransition();
					} while (t.kind != 80);
					t.show(this);
				} else {
					int index = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
					currentPic = pics[index].copy();
					int next = 19;
					if (currentScreen == 86) {
						next = 87;
					}
					showScreen((byte) next, (byte) 1);
				}
				// pics is cleared after every command here, including paging, so the next display
				// of a list fetches it again.
				pics = null;
				break;

				// - - - - - Rate Pics - - - - -
			case 8:
				if (command_string.equals("Play")) {
					showScreen((byte) 105, (byte) 1);
				} else if (command_string.equals("Send Message")) {
					if (currentUser == null) {
						showAlert("You have to be logged in.", (byte) 1);
						break;
					}
					int found = 0;
					// The shown user is reused only when it is the owner of the current picture.
					// Otherwise a new Button is made that carries only the owner id.
					if (profileUser != null && profileUser.id == currentPic.ownerId) {
						found = 1;
					}
					if (found == 0) {
						profileUser = new Button();
						profileUser.id = currentPic.ownerId;
					}
					cancelButton = profileUser;
					messageText = "";
					attachment = null;
					showScreen((byte) 23, (byte) 2);
				} else if (command_string.equals("Rate!")) {
					display.cachedResults = null;
					BaseActionScreen dd = (BaseActionScreen) d;
					// The rating is stored on pendingPicture, not currentPic. The next rating
					// screen (124) picks it up from there.
					pendingPicture.rating = ((RatingField) dd.itemAt(2)).rating;
					showScreen((byte) 124, (byte) 0);
				} else if (command_string.equals("Comments")) {
					pendingPicture = currentPic;
					commentIndex = 1;
					showScreen((byte) 38, (byte) 1);
				} else if (command_string.equals("Zoom")) {
					showScreen((byte) 6, (byte) 1);
				} else if (command_string.equals("View Card")) {
					pendingPicture = currentPic;
					// Here found is 1 when a new Button is needed, which is the reverse of the
					// Send Message branch. The outcome is the same.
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
					pendingPicture = currentPic;
					pendingRequest = new LibraryEntry();
					pendingRequest.artistId = currentPic.id;
					pendingRequest.setTitle(currentPic.title);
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
					// Leaving the editor drops the chosen local picture, so the next visit starts
					// with nothing selected.
					localPics.selectedIndex = -1;
					localPics.selectedPicture = null;
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					BaseActionScreen screen = (BaseActionScreen) d;
					String title = cleanText(((TextEvent) screen.itemAt(3)).getText());
					if (title == null) {
						title = "";
					}
					int selected = ((OptionChoice) screen.itemAt(4)).selected;
					// The chosen option index picks an entry in categories, and its id is sent as
					// a short.
					short category = (short) categories[selected].id;
					if (command_string.equals("Save")) {
						// A selectedIndex of -1 means no local picture was chosen, so there is
						// nothing to upload.
						if (localPics.selectedIndex != -1) {
							// The buffer is reset before each request. The order of the writes
							// that follow is the layout the background task reads.
							requestBuffer.reset();
							requestStream.writeUTF(title);
							requestStream.writeShort(category);
							requestStream.writeLong(currentUser.sessionId);
							// The file name comes from the local picture list at the selected
							// index.
							String fname = ((NavImages) localPics.entries.elementAt(localPics.selectedIndex)).fileName;
							requestStream.writeUTF(fname);
							showScreen((byte) 56, (byte) 0);
						} else {
							showAlert("Please take a picture before saving.", (byte) 1);
						}
					} else if (command_string.equals("Update")) {
						// Update sends the picture id first and then the same fields as Save,
						// without a file name.
						requestBuffer.reset();
						requestStream.writeLong(currentPic.id);
						requestStream.writeUTF(title);
						requestStream.writeShort(category);
						requestStream.writeLong(currentUser.sessionId);
						showScreen((byte) 58, (byte) 0);
					} else if (command_string.equals("Zoom")) {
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
					if (currentScreen == 45) {
						helpBar = null;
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
						cancelButton = profileUser;
						messageText = "";
						attachment = null;
						showScreen((byte) 23, (byte) 2);
					} else if (command_string.equals("Set as Card Pic")) {
						showScreen((byte) 72, (byte) 0);
					} else if (command_string.equals("Next Pic")) {
						// Clearing the held picture and the cached image makes the next rating
						// screen fetch a new picture.
						currentPic2 = null;
						display.cachedPicture = null;
						if (currentScreen == 11) {
							// From screen 11 one transition is dropped, and the one under it is
							// shown.
							nextTransition();
							nextTransition().show(this);
						} else {
							showScreen((byte) 8, (byte) 0);
						}
					} else if (command_string.equals("View Card")) {
						if (currentScreen == 45) {
							helpBar = currentPic;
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
						attachment.artistId = currentPic.id;
						attachment.setTitle(currentPic.title);
						attachment.kind = 114;
						Transition t;
						do {
							t = nextTransition();
						} while (t.kind != 80);
						t.show(this);
					} else if (command_string.equals("Add to Bookmarks")) {
						pendingRequest = new LibraryEntry();
						pendingRequest.artistId = currentPic.id;
						pendingRequest.setTitle(currentPic.title);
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
					countryList = (CountryList) ((BaseActionScreen) d).itemAt(11);
					showScreen((byte) 42, (byte) 2);
				} else {
					Button button = profileUser;
					// trim is applied only to the username, so spaces around the password are kept
					// as typed.
					String username = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText()).trim();
					BaseActionScreen form = (BaseActionScreen) d;
					button.password = cleanText(((TextEvent) form.itemAt(3)).getText());
					String confirmPassword = cleanText(((TextEvent) form.itemAt(4)).getText());
					button.passwordHint = cleanText(((TextEvent) form.itemAt(5)).getText());
					button.countryId = countryId;
					String error;
					// The fields are checked in form order, and only the first error is shown.
					if ((error = EventDispatcher.validate(username, 3, (byte) 3)) != null) {
						showAlert("Username: " + error, (byte) 1);
					} else if ((error = EventDispatcher.validate(button.password, 4, (byte) 1)) != null) {
						showAlert("Password: " + error, (byte) 1);
					} else if (!button.password.equals(confirmPassword)) {
						showAlert("Password confirmation does not match!", (byte) 1);
					} else if ((error = EventDispatcher.validate(button.passwordHint, 1, (byte) 0)) != null) {
						showAlert("Password hint: " + error, (byte) 1);
					} else {
						// Sex index 0 counts as not set, and registration needs a value above 0.
						button.sex = (byte) ((OptionChoice) form.itemAt(6)).selected;
						if (button.sex > 0) {
							error = EventDispatcher.validateDate(cleanText(((TextEvent) form.itemAt(8)).getText()), cleanText(((TextEvent) form.itemAt(9)).getText()), cleanText(((TextEvent) form.itemAt(10)).getText()));
							// validateDate returns a string that starts with % and holds epoch
							// milliseconds on success. For example "%1000" gives new Date(1000).
							// Any other non-null string is an error text.
							if (error != null && error.startsWith("%")) {
								button.birthday = new Date(Long.parseLong(error.substring(1, error.length())));
								error = null;
							}
							if (error != null) {
								showAlert("Birthday: " + error, (byte) 1);
							} else if (button.countryId != -1) {
								button.username = username;
								profileUser = button;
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
					requestBuffer.reset();
					requestStream.writeLong(currentPic.id);
					showScreen((byte) 57, (byte) 0);
				} else {
					showScreen((byte) 10, (byte) 0);
				}
				break;

				// - - - - - Error Details - - - - -
			case 20: {
				Transition t = nextTransition();
				// Error details go back by showing the stored displayable as it is, without
				// rebuilding the screen.
				currentScreen = t.kind;
				Display.getDisplay(this).setCurrent(t.displayable);
				break;
			}

				// - - - - - Inbox - - - - -
			case 21:
				if (command.getCommandType() == Command.BACK) {
					lastAction = -1;
					messages = null;
					nextTransition().show(this);
					break;
				}
				// The selected row is stored before the label is checked, so View, Delete and
				// paging all use the same index.
				messageIndex = ((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex();
				if (command_string.equals("View")) {
					showScreen((byte) 24, (byte) 0);
				} else if (command_string.equals("NP")) {
					errorCode = 1;
					// lastAction holds the list screen code (21 for the inbox), so paging requests
					// that screen again.
					showScreen(lastAction, (byte) 0);
				} else if (command_string.equals("PP")) {
					errorCode = -1;
					showScreen(lastAction, (byte) 0);
				} else if (command_string.equals("Delete")) {
					showScreen((byte) 60, (byte) 0);
				}
				break;

				// - - - - - Send Message Wizard - - - - -
			case 23:
				if (command.getCommandType() == Command.BACK) {
					messageText = null;
					attachment = null;
					composingMessage = false;
					nextTransition().show(this);
				} else if (command_string.equals("Next")) {
					messageText = cleanText(((TextBox) d).getString());
					showScreen((byte) 80, (byte) 1);
				} else if (command_string.equals("Insert Emoticon")) {
					showScreen((byte) 79, (byte) 2);
				} else if (command_string.equals("New Line")) {
					TextBox textBox = (TextBox) d;
					textBox.insert("\n", textBox.getCaretPosition());
				} else if (command_string.equals("Clear Text")) {
					((TextBox) d).setString("");
				}
				break;

				// - - - - - Message Actions - - - - -
			case 24:
				if (command.getCommandType() == Command.BACK) {
					showScreen(lastAction, (byte) 0);
				} else if (command_string.equals("Next")) {
					showScreen((byte) 64, (byte) 0);
				} else if (command_string.equals("Previous")) {
					showScreen((byte) 65, (byte) 0);
				} else if (command_string.equals("Delete")) {
					showScreen((byte) 61, (byte) 0);
				} else if (command_string.equals("Reply")) {
					cancelButton = new Button();
					if (command_string.equals("Reply")) {
						// A reply goes to the other party: the sender, unless the current user
						// sent the message, in which case the recipient.
						if (messages[messageIndex].senderId != currentUser.id) {
							cancelButton.id = messages[messageIndex].senderId;
						} else {
							cancelButton.id = messages[messageIndex].recipientId;
						}
					}
					// The reply text starts as the quoted original, and the original attachment is
					// carried over.
					messageText = BaseRecord.quote(messages[messageIndex].text);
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
				// Screen 25 is a registration step, so its fields are kept even on Back. On screen
				// 26 Back drops the edits.
				if (command.getCommandType() != Command.BACK || currentScreen == 25) {
					BaseActionScreen dd = (BaseActionScreen) d;
					profileUser.email = cleanText(((TextEvent) dd.itemAt(2)).getText());
					if (profileUser.email == null) {
						profileUser.email = "";
					}
					profileUser.showEmail = (byte) (((CheckField) dd.itemAt(3)).isChecked(0) ? 1 : 0);
					profileUser.phone = cleanText(((TextEvent) dd.itemAt(4)).getText());
					if (profileUser.phone == null) {
						profileUser.phone = "";
					}
					profileUser.showPhone = (byte) (((CheckField) dd.itemAt(5)).isChecked(0) ? 1 : 0);
				}
				if (command.getCommandType() == Command.BACK) {
					if (currentScreen == 26) {
						// Back from editing contact info puts profileUser back to the logged-in
						// user instead of the temporary copy.
						profileUser = currentUser;
					}
					nextTransition().show(this);
					break;
				}
				String error2;
				// The -1 length limit is passed with rule 2, which the password recovery form uses
				// for emails.
				if ((error2 = EventDispatcher.validate(profileUser.email, -1, (byte) 2)) != null) {
					showAlert("Email: " + error2, (byte) 1);
				} else {
					if (currentScreen == 25) {
						requestBuffer.reset();
						requestStream.writeUTF(profileUser.username);
						requestStream.writeUTF(profileUser.password);
						// The registration request is username, password, the Button record and
						// then the hint, in that order.
						profileUser.write(requestStream, 0);
						requestStream.writeUTF(profileUser.passwordHint);
						showScreen((byte) 52, (byte) 0);
					} else {
						requestBuffer.reset();
						requestStream.writeUTF(profileUser.email);
						requestStream.writeByte(profileUser.showEmail);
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
					int found = -1;
					// The row type decides the target. Type 0 opens a user card and type 2 opens a
					// picture. Screen 83 uses its own target codes (85 or 87).
					switch (list.items[list.originalIndex()].type) {
					case 0:
						profileUser = new Button();
						profileUser.id = entries[list.originalIndex()].userId;
						switch (currentScreen) {
						case 83:
							found = 85;
							break;
						default:
							found = 33;
							break;
						}
						break;
					case 2:
						currentPic = new AlbumRef();
						currentPic.id = entries[list.originalIndex()].artistId;
						switch (currentScreen) {
						case 83:
							found = 87;
							break;
						default:
							found = 19;
							break;
						}
						break;
					}
					showScreen((byte) found, (byte) 2);
				} else if (command_string.equals("Find Users")) {
					showScreen((byte) 40, (byte) 1);
				} else if (command_string.equals("Remove")) {
					switch (currentScreen) {
					case 29:
						// On the bookmarks screen removal asks for confirmation on screen 30
						// first. Blocked users are removed directly through screen 63.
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
					int found = -1;
					int action = -1;
					if (command_string.equals("Rep Abuse")) {
						requestBuffer.reset();
						// The abuse report starts with a 0 byte and the user id. The reason text
						// is added on screen 102 without a reset.
						requestStream.writeByte(0);
						requestStream.writeLong(profileUser.id);
						messageText = null;
						showScreen((byte) 102, (byte) 2);
					} else if (command_string.equals("Edit")) {
						showScreen((byte) 34, (byte) 1);
					} else if (command_string.equals("Change Contact Info")) {
						profileUser = new Button();
						profileUser.id = currentUser.id;
						profileUser.email = currentUser.email;
						profileUser.showEmail = currentUser.showEmail;
						profileUser.phone = currentUser.phone;
						profileUser.showPhone = currentUser.showPhone;
						showScreen((byte) 26, (byte) 1);
					} else if (command_string.equals("Send Message")) {
						if (currentUser == null) {
							showAlert("You have to be logged in.", (byte) 1);
						} else {
							cancelButton = profileUser;
							messageText = "";
							attachment = null;
							showScreen((byte) 23, (byte) 2);
						}
					} else if (command_string.equals("View Pics")) {
						picIndex = 1;
						showScreen((byte) 5, (byte) 1);
					} else if (command_string.equals("Add to Friends")) {
						// found holds the next screen: 62 to add an entry, 32 to confirm a block.
						// action is the kind stored in the request.
						action = 110;
						found = 62;
					} else if (command_string.equals("Add to Bookmarks")) {
						action = 111;
						found = 62;
					} else if (command_string.equals("Attach")) {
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
						action = 112;
						found = 32;
					}
					if (found != -1) {
						pendingRequest = new LibraryEntry();
						pendingRequest.userId = profileUser.id;
						pendingRequest.setTitle(profileUser.username);
						pendingRequest.kind = (byte) action;
						showScreen((byte) found, (byte) 1);
					}
					break;
				}
				}
				break;

				// - - - - - Buddy Info Edit - - - - -
			case 34: {
				BaseActionScreen dd = (BaseActionScreen) d;
				if (command_string.equals("Cancel")) {
					nextTransition().show(this);
				} else if (command_string.equals("Change Country")) {
					countryList = (CountryList) dd.itemAt(10);
					showScreen((byte) 42, (byte) 2);
				} else if (command_string.equals("Save")) {
					final Button buddy = new Button();
					// The edit starts from a copy of currentUser, so fields not on this form keep
					// their current values.
					buddy.copyFrom(currentUser);
					String error = EventDispatcher.validateDate(cleanText(((TextEvent) dd.itemAt(6)).getText()), cleanText(((TextEvent) dd.itemAt(7)).getText()), cleanText(((TextEvent) dd.itemAt(8)).getText()));
					boolean edt = false;
					// A null result means the birthday fields were left empty, so the birthday is
					// cleared.
					if (error == null) {
						buddy.birthday = null;
					} else if (error.startsWith("%")) {
						buddy.birthday = new Date(Long.parseLong(error.substring(1, error.length())));
					} else {
						edt = true;
					}
					if (!edt) {
						buddy.realName = cleanText(((TextEvent) dd.itemAt(3)).getText());
						// This sex list has no unset entry, so 1 is added. The first option is
						// stored as 1, like the register form's index 1.
						buddy.sex = (byte) (((OptionChoice) dd.itemAt(4)).selected + 1);
						buddy.city = cleanText(((TextEvent) dd.itemAt(9)).getText());
						buddy.countryId = countryId;
						requestBuffer.reset();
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
					if (currentUser == null) {
						showAlert("You have to be logged in.", (byte) 1);
						break;
					}
					showScreen((byte) 39, (byte) 1);
				} else if (command_string.equals("View Card")) {
					profileUser = new Button();
					profileUser.id = comments[((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()].authorId;
					showScreen((byte) 33, (byte) 2);
				} else if (command_string.equals("NP")) {
					errorCode = 1;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					errorCode = -1;
					showScreen(currentScreen, (byte) 0);
				}
				break;

				// - - - - - Create Comment - - - - -
			case 39:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else {
					requestBuffer.reset();
					requestStream.writeLong(currentPic.id);
					requestStream.writeUTF(cleanText(((TextBox) d).getString()));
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
					BaseActionScreen dd = (BaseActionScreen) d;
					String str = null;
					if (command_string.equals("Find")) {
						Button criteria = new Button();
						criteria.username = cleanText(((TextEvent) dd.itemAt(2)).getText()).trim();
						criteria.sex = (byte) ((OptionChoice) dd.itemAt(3)).selected;
						criteria.city = cleanText(((TextEvent) dd.itemAt(5)).getText()).trim();
						criteria.countryId = countryId;
						// The values are boxed because searchParams holds objects.
						Byte ageGroup = new Byte((byte) ((OptionChoice) dd.itemAt(4)).selected);
						Boolean filterFlag = new Boolean(((CheckField) dd.itemAt(7)).isChecked(0));
						eventDispatcher.searchFlag = ((CheckField) dd.itemAt(8)).isChecked(0);
						// The username is checked with the -1 limit, so an empty name is accepted
						// for a search.
						if ((str = EventDispatcher.validate(criteria.username, -1, (byte) 3)) != null) {
							showAlert("Username: " + str, (byte) 1);
						} else {
							eventDispatcher.searchParams[0] = criteria;
							eventDispatcher.searchParams[1] = ageGroup;
							eventDispatcher.searchParams[2] = filterFlag;
							eventDispatcher.searchParams[3] = new Integer(countryId);
							// The search results start again from the first page.
							itemsPerPage = 1;
							eventDispatcher.reload = true;
							showScreen((byte) 71, (byte) 2);
						}
					} else if (command_string.equals("Change Country")) {
						countryList = (CountryList) dd.itemAt(6);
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
						profileUser.id = buttons[((SearchableListScreen) ((BaseActionScreen) d).itemAt(2)).originalIndex()].id;
						showScreen((byte) 33, (byte) 2);
					} else if (command_string.equals("NP")) {
						errorCode = 1;
						showScreen((byte) 71, (byte) 0);
					} else if (command_string.equals("PP")) {
						errorCode = -1;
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
						// Row 0 is the no-country entry, so its label is shown even though
						// countryId becomes -1.
						String countryName = list.items[currentCountry + 1].label;
						if (currentCountry >= 0) {
							countryId = countries[currentCountry].id;
						} else {
							countryId = -1;
						}
						// countryList is the form item saved by Change Country, so the chosen name
						// appears on the calling form.
						countryList.setCountryName(countryName);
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
					BaseActionScreen dd = (BaseActionScreen) d;
					// Any item command other than Apply or View only opens the country list and
					// changes no filter.
					if (!command_string.equals("Apply") && !command_string.equals("View")) {
						if (command_string.equals("Change Country")) {
							countryList = (CountryList) dd.itemAt(4);
							showScreen((byte) 42, (byte) 2);
						}
						break;
					}
					eventDispatcher.showMeGender = (byte) ((OptionChoice) dd.itemAt(2)).selected;
					eventDispatcher.showMeAge = (byte) ((OptionChoice) dd.itemAt(3)).selected;
					eventDispatcher.filterIndex = -1;
					// Option 0 is the any-category entry. For example, selecting 3 uses
					// categories[2], and selecting 0 gives -1.
					int category = ((OptionChoice) dd.itemAt(5)).selected - 1;
					if (category >= 0) {
						eventDispatcher.filterCategory = (short) categories[category].id;
					} else {
						eventDispatcher.filterCategory = -1;
					}
					int i = 6;
					eventDispatcher.filterCountry = countryId;
					eventDispatcher.reload = true;
					if (currentScreen == 88) {
						eventDispatcher.isOnFront = ((CheckField) dd.itemAt(i)).isChecked(0);
						firstRun = false;
						pendingPicture = null;
						// The rating screen (8) has to come next. If the popped transition is
						// something else, it is pushed back, and a new screen 8 is shown above it.
						Transition currentPicture = nextTransition();
						if (currentPicture.kind != 8) {
							history.push(currentPicture);
							currentPicture = new Transition((byte) 8, null);
						}
						currentPicture.show(this);
					} else {
						display.cachedResults = null;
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
					display.cachedResults = null;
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
						Transition t = nextTransition();
						int idx = ((ChoiceIndex) ((BaseActionScreen) d).itemAt(2)).selected;
						TextBox textBox = (TextBox) t.displayable;
						// The emoticon text is inserted at the caret of the message box taken from
						// the popped transition.
						int sizeSoFar = textBox.getCaretPosition();
						textBox.insert(Fonts.emoticons[idx], sizeSoFar);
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
					showScreen((byte) 127, (byte) 1);
				} else if (command_string.equals("Add Attachment")) {
					showScreen((byte) 81, (byte) 1);
				} else if (command_string.equals("Remove Attachment")) {
					attachment = null;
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
					// errorCode.
					++localPics.page;
					showScreen(currentScreen, (byte) 0);
				} else if (command_string.equals("PP")) {
					--localPics.page;
					showScreen(currentScreen, (byte) 0);
				} else {
					SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(2);
					// The list shows one page, so the row is offset by the earlier pages. For
					// example, page 3 row 2 with a page size of 10 gives index 22.
					localPics.selectedIndex = (localPics.page - 1) * Paginator.PAGE_SIZE + list.originalIndex();
					localPics.selectedPicture = ((NavImages) localPics.entries.elementAt(localPics.selectedIndex)).loadImage();
					currentPic = null;
					showScreen((byte) 10, (byte) 1);
				}
				break;

			case 90:
				if (command.getCommandType() == Command.BACK) {
					nextTransition().show(this);
				} else {
					BackgroundWorker.post((byte) 2, null);
					lastState = currentScreen;
					// run is called directly here, so this work happens on the calling thread.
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
					String value = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText());
					String error = EventDispatcher.validate(value, 1, (byte) 0);
					if (error == null) {
						requestBuffer.reset();
						requestStream.writeUTF(value);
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
				// Unlike showScreen, only the notifier thread starts here, and the screen becomes
				// the waiting screen.
				new Thread(notifier).start();
				showForm(mainForm);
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
					messageText = cleanText(((TextBox) d).getString());
					// A reason of only spaces counts as empty.
					if (messageText.trim().length() > 0) {
						// The reason is added after the report header written on the card screen,
						// so the buffer is not reset.
						requestStream.writeUTF(messageText);
						showScreen((byte) 103, (byte) 0);
					} else {
						showAlert("Abuse reason can't be empty.", (byte) 1);
					}
				}
				break;

				// - - - - - Player - - - - -
			case 105:
				// The player commands are compared as objects because they are the shared Spinner
				// instances.
				if (((Object) command).equals(Spinner.PAUSE)) {
					picChooser.pause();
					picChooser.removeCommand(Spinner.PAUSE);
					// Pause and Resume swap on the player so only the command that applies is
					// shown.
					picChooser.addCommand(Spinner.RESUME);
				} else if (((Object) command).equals(Spinner.RESUME)) {
					picChooser.setPlaying(true);
					picChooser.removeCommand(Spinner.RESUME);
					picChooser.addCommand(Spinner.PAUSE);
				} else if (((Object) command).equals(Spinner.STOP)) {
					picChooser.setPlaying(false);
					picChooser.close();
					// The player is closed and dropped before going back, so a new one is made on
					// the next visit.
					picChooser = null;
					nextTransition().show(this);
				}
				break;

			case 106: {
				// The mode decides what each list row means. Rows that only call break dispatch
				// skip applyMode.
				byte mode = currentMode();
				switch (command.getCommandType()) {
				case Command.BACK:
					nextTransition().show(this);
					break;
				case Command.ITEM: {
					SearchableListScreen list = (SearchableListScreen) ((BaseActionScreen) d).itemAt(2);
					if (mode == 0) {
						switch (list.originalIndex()) {
						case 0:
							updateMode(false);
							break dispatch;
						case 1:
							switchMode();
							break;
						case 2:
							break;
						case 3:
							showScreen((byte) 90, (byte) 1);
							break dispatch;
						default:
							break dispatch;
						}
						applyMode();
						break;
					}
					if (mode == 2) {
						switch (list.originalIndex()) {
						case 0:
							switchMode();
							break;
						case 1:
							break;
						default:
							break dispatch;
						}
						applyMode();
						break;
					}
					if (mode == 1) {
						switch (list.originalIndex()) {
						case 0:
							updateMode(false);
							break;
						case 1:
							applyMode();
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
					upload();
					break;
				}
				break;

				// - - - - - Password Recovery - - - - -
			case 116:
			case 117: {
				// Any other command on the recovery forms goes back.
				if (!command_string.equals("Show my password hint") && !command_string.equals("Send to email")) {
					nextTransition().show(this);
					break;
				}
				String value = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText()).trim();
				int next;
				if (command_string.equals("Show my password hint")) {
					next = 118;
				} else {
					next = 73;
				}
				String fieldName;
				int rule;
				if (currentScreen == 116) {
					fieldName = "Username:";
					rule = 0;
				} else {
					fieldName = "Email:";
					rule = 2;
				}
				String error;
				// Screen 116 checks the value as a username (rule 0), and 117 checks it as an
				// email (rule 2).
				if ((error = EventDispatcher.validate(value, 1, (byte) rule)) == null) {
					// The value is rejected when it holds a space, even inside it, and not only at
					// the ends.
					if (value.indexOf(" ") < 0) {
						profileUser = new Button();
						if (currentScreen == 116) {
							profileUser.username = value;
						} else {
							profileUser.email = value;
						}
						requestBuffer.reset();
						// The boolean flag says whether the value that follows is a username
						// (true) or an email.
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
						String error = EventDispatcher.validateDate(cleanText(((TextEvent) screen.itemAt(4)).getText()),
								cleanText(((TextEvent) screen.itemAt(5)).getText()),
								cleanText(((TextEvent) screen.itemAt(6)).getText()));
						// -1 is sent when the birthday fields are empty, meaning no date was
						// given.
						long birthDate = -1L;
						if (error != null && error.startsWith("%")) {
							birthDate = Long.parseLong(error.substring(1, error.length()));
							error = null;
						}
						if (error == null) {
							requestBuffer.reset();
							// An empty username means recovery started from the email form, so the
							// email is sent instead.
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
					requestStream.writeBoolean(true);
					requestStream.writeUTF(profileUser.username);
					showScreen((byte) 73, (byte) 0);
				} else if (command_string.equals("Try Again")) {
					nextTransition().show(this);
				} else if (command_string.equals("Login")) {
					Transition nxt;
					// Transitions are discarded until the login screen (kind 3) is reached.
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
					old_p = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(2)).getText());
					new_p = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(3)).getText());
					conf_p = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(4)).getText());
					new_hint = cleanText(((TextEvent) ((BaseActionScreen) d).itemAt(5)).getText());
					// The password checks ignore case, but the new password is sent as typed.
					if (currentUser.password.toUpperCase().equals(old_p.toUpperCase())) {
						String error;
						if ((error = EventDispatcher.validate(new_p, 4, (byte) 1)) == null) {
							if (new_p.toUpperCase().equals(conf_p.toUpperCase())) {
								if ((error = EventDispatcher.validate(new_hint, 1, (byte) 0)) == null) {
									requestBuffer.reset();
									requestStream.writeUTF(old_p);
									requestStream.writeUTF(new_p);
									requestStream.writeUTF(new_hint);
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
					int next = 4;
					// After an automatic login, Back goes to rating (8) instead of the main menu
					// (4), and only once.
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
					String ob_name = screen.items[screen.originalIndex()].label;
					// The label of the chosen row picks the delivery code. Any label other than
					// PicMessage or SMS gives 2.
					if (ob_name.equals("PicMessage")) {
						detailsCode = 0;
					} else if (ob_name.equals("SMS")) {
						detailsCode = 1;
					} else {
						detailsCode = 2;
					}
					showScreen((byte) 59, (byte) 0);
					break;
				}
				}
				break;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			// detailsMessage keeps the exception text for the error details screen.
			detailsMessage = "Error: " + e.toString();
			showAlert("Pic Me Up must be allowed to access the internet and read user data.\n" +
					"Go to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu.\n" +
					"Set Network access to \"Always allowed\".\n" +
					"Set Read User Data to \"Always allowed\".", (byte) 2);
		} catch (Exception e) {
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
		// lastState is the screen the background thread will build next.
		this.lastState = screen;

		// The display mode sets the way back: 0 gives none, 1 rebuilds the current screen, and 2
		// returns to the current displayable.
		switch (display) {
		// No way back to the current screen.
		case 0:
			pendingState = null;
			break;

		// Back to the current screen, rebuilt for the shown user or picture.
		case 1:
			pendingState = new Transition(currentScreen, null);
			switch (currentScreen) {
			case 5:
			case 33:
			case 47:
			case 85:
			case 86:
				// The id is kept so that going back rebuilds the card or picture for the same user
				// or picture.
				pendingState.timeoutId = profileUser.id;
				break;
			case 11:
			case 19:
			case 45:
			case 87:
			case 124:
				pendingState.timeoutId = currentPic.id;
				break;
			}
			break;

		// Back to the displayable that is shown now.
		case 2:
			pendingState = new Transition(currentScreen, Display.getDisplay(this).getCurrent());
			break;
		}
		// A request for error details (20) keeps currentTask, so the task that failed can still be
		// returned to.
		if (screen != 20)
			currentTask = new Transition(currentScreen, Display.getDisplay(this).getCurrent());
		// While the work runs, commands go to the waiting case 15, where only cancel has an
		// effect.
		currentScreen = 15;
		// The abort flag is cleared before the threads start, so an earlier cancel does not stop
		// this task.
		abortRequested = false;
		new Thread(notifier).start();
		showForm(mainForm);
		new Thread(this).start();
	}
}
