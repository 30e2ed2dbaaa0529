import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that talks to the server through sendRequest; parsed results are kept in public fields
 * that screens read after a request returns.
 */
public class RateMe extends MIDlet implements CommandListener, Runnable {
    public static RateMe instance;

    public static final Image[] bannerImages = new Image[3];
    public EventDispatcher eventDispatcher = new EventDispatcher(this);

    public volatile boolean abortRequested;

    private PageCache cache = null;

    private byte pendingAlertType = -1;
    private String detailsMessage = null;
    private String pendingText = null;

    public volatile Transition pendingDisplay;
    public static volatile String sessionToken;

    public Button currentUser;
    public Button profileUser;
    public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
    private DataOutputStream requestStream = new DataOutputStream(requestBuffer);
    private Vector entries = new Vector();
    public AlbumRef[] pics = null;
    public Button[] buttons = null;
    public SerializedRecord[] comments = null;
    public Country[] categories = null;
    public String[] ageOptions = null;
    public AlbumRef currentPic = null;
    public AlbumRef pendingPicture = null;
    public AlbumRef currentPic2 = null;

    private Button cancelButton;

    private LibraryEntry[] bookmarks;
    private LibraryEntry[] blockedUsers;
    private LibraryEntry pendingRequest;
    private int commentIndex;
    private int commentTotal;
    private int itemsPerPage;
    private int columnCount;

    private int picIndex;
    private int picTotal;

    public volatile int unreadCount = 0;

    public static int clientId;

    /**
     * Sends one request and reads the reply into this object's fields. Synchronized, so only one
     * request runs at a time and requestBuffer is never sent while another call refills it. A
     * non-http request gets the base URL and any session token appended. Returns true only when
     * the server reported success. When errorBuffer is non-null it receives the user-facing
     * message and the alert type is kept for later.
     */
    public final synchronized boolean sendRequest(String request, byte requestType,
            StringBuffer errorBuffer) {
        if (errorBuffer != null) {
            errorBuffer.setLength(0);
        }

        StringBuffer errorInternal = new StringBuffer();
        String finalAddress;
        if (request.startsWith("http")) {
            finalAddress = request;
        } else {
            finalAddress = new StringBuffer().append(getAppProperty("wacko-base-url"))
                    .append(request).toString();
            if (sessionToken != null) {
                finalAddress = new StringBuffer().append(finalAddress).append(
                        sessionToken).toString();
            }

        }

        boolean success = false;
        DataInputStream input = null;
        HttpConnection connection = null;

        boolean reTry = false;
        int retryCount = 0;
        int requestAlertType;
        // Retries only after a non-200 response or a non-runtime exception, at most 10 attempts in
        // all. Security failures, aborts and other runtime exceptions stop at once.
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
            // restorePendingId so they go out again on a later request.
            Vector tempCacheIds = null;
            ByteArrayOutputStream requestUrlBuffer = new ByteArrayOutputStream();
            DataOutputStream requestUrlBufferDos = new DataOutputStream(
                    requestUrlBuffer);

            try {

                // check if abort was clicked

                if (abortRequested) {
                    throw new RuntimeException ("Aborted by the user.");
                }
                // Body layout: language, request type, then version and device for types 0 and 3.
                // Pending cache ids follow for message requests, and the last sync time for type
                // 7. The caller's requestBuffer comes last, so the server's read order depends on
                // this sequence.
                requestUrlBufferDos.writeUTF("en");
                requestUrlBufferDos.writeByte(requestType);
                switch (requestType) {
                case 0:
                case 3:
                    requestUrlBufferDos.writeUTF(getAppProperty("wacko-version"));
                    String unknownVal = "UNK";
                    requestUrlBufferDos.writeUTF("Nokia/6680");
                }
                // The count is written before the ids so the server knows how many longs follow.
                if (request.endsWith("/msgmngr") || requestType == 0x04 || requestType == 0x07) {
                    tempCacheIds = cache.collectPendingIds(null);
                    requestUrlBufferDos.writeInt(tempCacheIds.size());
                    for (int i = 0; i < tempCacheIds.size(); i++) {
                        requestUrlBufferDos.writeLong(((Long) (tempCacheIds
                                .elementAt(i))).longValue());
                    }
                }
                if (requestType == 0x07) {
                    requestUrlBufferDos.writeLong(cache.getLastSyncTime());
                }
                // check if abort was clicked

                if (abortRequested) {
                    throw new RuntimeException ("Aborted by the user.");
                }
                // requestBuffer is not reset here. It is cleared only by a type 6 reply, so
                // callers must reset it themselves before filling it for the next request.
                requestUrlBufferDos.write(requestBuffer.toByteArray());
                byte[] argBytes = requestUrlBuffer.toByteArray();
                connection = (HttpConnection) Connector.open(
                        finalAddress, Connector.READ_WRITE, true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/octet-stream");
                // The body is fully built in memory first so Content-Length can be sent exactly.
                connection.setRequestProperty("Content-Length", Integer
                        .toString(argBytes.length));
                // send the request body
                outputStream = connection.openOutputStream();
                // From here requestUrlBufferDos wraps the connection stream, so the finally block
                // closes that stream too.
                requestUrlBufferDos = new DataOutputStream(outputStream);
                requestUrlBufferDos.write(argBytes);
                // check if abort was clicked
                if (abortRequested) {
                    throw new RuntimeException ("Aborted by the user.");
                }
                int responseCode = connection.getResponseCode();
                // A non-200 response sets reTry. Before the connection has ever been verified, the
                // message also adds setup help and uses alert type 4 instead of 2.
                if (responseCode != 200) { // 200: OK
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
                    // Only requests built from the base URL carry a session flag and token ahead
                    // of the status. Full http addresses start directly with the success flag.
                    if (!request.startsWith("http")
                            && input.readBoolean()) {
                        sessionToken = input.readUTF();
                    }
                    success = input.readBoolean();
                    // The server always sends a message string after the status. On success it is
                    // what reaches errorBuffer.
                    errorInternal.append(input.readUTF());
                    if (success) {
                        // Each successful reply starts with an empty entries list, so type 0x17
                        // leaves exactly one AlbumRef in it.
                        entries.removeAllElements();
                        switch (requestType) {
                        case 0x03:
                            // read the notices up to the end marker
                            Vector notices = new Vector();
                            Vector noticeCommands = new Vector();
                            byte noticeType;
                            // Notices are read until a type byte of -1. Unknown types carry no
                            // payload and are skipped, so a new type with a payload would break
                            // the stream.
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
                                InfoScreen noticeScreen = new InfoScreen(null, Styles.screenStyle);
                                try {
                                    noticeScreen.addItem(Banner.create("Notifications", (byte) 1));
                                    noticeScreen.addItem(bannerImages[0]);
                                    for (int i = 0; i < notices.size(); i++) {
                                        noticeScreen.addText((String) notices.elementAt(i),
                                                Styles.textStyle);
                                    }
                                    noticeScreen.addItem(bannerImages[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < noticeCommands.size(); i++) {
                                    noticeScreen.addCommand((Command) noticeCommands.elementAt(i));
                                }
                                noticeScreen.addCommand(new Command("Continue", Command.BACK, 1));
                                noticeScreen.setCommandListener(this);
                                // The notice screen is only queued here. Another thread shows it
                                // from pendingDisplay.
                                pendingDisplay = new Transition((byte) 126, noticeScreen);
                            }
                            // falls through: the country list and the user follow
                        case 0x5A:
                            Country[] countries = new Country[input
                                    .readInt()];
                            int[] continents = new int[countries.length];
                            for (int i = 0; i < countries.length; i++) {
                                countries[i] = new Country(input
                                        .readShort(), input.readUTF());
                                continents[i] = input.readShort();
                            }
                            categories = countries;
                            // One slot more than the server count, so that index 0 is "any". For
                            // example, a count of 4 gives 5 options.
                            ageOptions = new String[input
                                    .readByte() + 1];
                            ageOptions[0] = "any";
                            for (byte i = 1; i < ageOptions.length; i++) {
                                ageOptions[i] = input.readUTF();
                            }
                            
                            if (requestType == 0x5A) {
                                break;
                            }
                            // falls through
                        case 0x02:
                            currentUser = new Button(
                                    input, 0);
                            currentUser.message = input.readUTF();
                            profileUser = currentUser;
                            // Bookmarks, blocked users and the unread count follow the user only
                            // in the type 3 reply.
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
                            // This reply overwrites requestBuffer with two strings, which become
                            // the body of the next request.
                            requestBuffer.reset();
                            requestStream.writeUTF(input.readUTF());
                            requestStream.writeUTF(input.readUTF());
                            break;

                        case 0x08:
                            itemsPerPage = input.readInt();
                            columnCount = input.readInt();
                            buttons = new Button[input.readInt()];
                            for (int i = 0; i < buttons.length; i++) {
                                buttons[i] = new Button(input, 1);
                            }
                            break;

                        case 0x1E:
                            commentIndex = input.readInt();
                            commentTotal = input.readInt();
                            comments = (SerializedRecord[]) BaseRecord
                                    .readArray(input,
                                            (byte) 7, this);
                            // Only the first page of comments is copied to the current picture,
                            // capped at 5. For example, 12 comments give topComments of length 5.
                            // currentPic must already be set.
                            if (commentIndex == 1) {
                                // keep the first comments on the current picture
                                int length = comments.length;
                                if (length > 5)
                                    length = 5;

                                currentPic.topComments = new SerializedRecord[length];
                                System.arraycopy(comments, 0,
                                        currentPic.topComments, 0, length);
                            }
                            break;

                        case 0x0F:
                            cancelButton.state = input
                                    .readByte();
                            cancelButton.mode = input
                                    .readByte();
                            // The detail string is present only when mode is 1.
                            if (cancelButton.mode == 1) {
                                cancelButton.detail = input
                                        .readUTF();
                            }
                            break;

                        case 0x17:
                            AlbumRef entry69 = new AlbumRef();
                            entry69.read(input);
                            entries.addElement(entry69);
                            break;

                        case 0x0B:
                            if (input.readBoolean()) {
                                profileUser.label = input
                                        .readUTF();
                                profileUser.message = input
                                        .readUTF();
                            } else {
                                profileUser.message = null;
                            }
                            break;

                        case 0x1A:
                            if (input.readBoolean()) {
                                // When the inner flag is set, the score applies to currentPic,
                                // which takes the content of the previous pendingPicture and
                                // becomes currentPic2. A new pendingPicture is then read. This
                                // assumes pendingPicture was non-null beforehand.
                                if(input.readBoolean()) {
                                    currentPic.score = input
                                            .readInt();
                                    currentPic.scoreText = input
                                            .readUTF();
                                    currentPic.content = pendingPicture.content;
                                    currentPic2 = currentPic;
                                    pendingPicture = null;
                                }
                                pendingPicture = new AlbumRef();
                                pendingPicture.read(input);

                            } else {
                                pendingPicture = null;
                            }
                            break;

                        // Type 0x15 is a paged list: index and total come before the same picture
                        // array that 0x1C and 0x1D send.
                        case 0x15:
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
                            // pendingRequest is dropped. Any other id triggers refresh.
                            pendingRequest.id = input.readLong();
                            if (pendingRequest.id == -1) {
                                pendingRequest = null;
                            } else {
                                refresh();
                            }
                            break;

                        case 13:
                            currentUser.title = input.readUTF();
                            currentUser.message = input.readUTF();
                            break;

                        case 0x20:
                            System.out.println("ae");
                            currentPic.read(input);
                            System.out.println("ua");
                            break;

                        // Type 0x69 replaces the profile user before reading extras. Type 0x6A
                        // only updates extras on the current one.
                        case 0x69:
                            profileUser = new Button(input, 0);
                            // falls through
                        case 0x6A:
                            profileUser.extras = BaseRecord
                                    .readValue(input);
                            break;

                        case 0x51:
                        case 0x52:
                            cache.load(input, (byte) 4, null);
                            break;
                            
                        case 0x07:
                            cache.load(input, (byte) -1, null);
                            break;

                        case 0x7F:
                            if (input.readByte() == 1) {
                                pendingText = input.readUTF();
                            }
                            break;

                        default:
                            break;
                        }
                    } else {
                        try {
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

                // The first completed exchange marks the connection as verified and notifies the
                // dispatcher once. After that, network errors no longer add the setup help.
                if (!eventDispatcher.connectionVerified) {
                    eventDispatcher.connectionVerified = true;
                    eventDispatcher.onConnectionVerified(null);
                }
            } catch (SecurityException ex3) {
                // network access or reading user data was not permitted
                if (tempCacheIds != null) {
                    for (int i = 0; i < tempCacheIds.size(); i++) {
                        cache.restorePendingId((Long) (tempCacheIds
                                .elementAt(i)));
                    }
                }
                success = false;

                ex3.printStackTrace();

                if (errorInternal.length() > 0) {
                    errorInternal.delete(0, errorInternal.length());
                }
                if (errorBuffer != null) {
                    detailsMessage = "Error: " + ex3.toString();
                }
                errorInternal.append("Pic Me Up must be allowed to access the internet and read user data.");
                errorInternal.append("\nGo to Application Manager, highlight Pic Me Up and choose Suite Settings from the options menu.");
                errorInternal.append("\nSet Network access to \"Always allowed\".");
                errorInternal.append("\nSet Read User Data to \"Always allowed\".");
                requestAlertType = 2;
                // A permission denial will not go away on retry, so the loop ends here.
                reTry = false;
            } catch (RuntimeException ex5) {
                if (tempCacheIds != null) {
                    for (int i = 0; i < tempCacheIds.size(); i++) {
                        cache.restorePendingId((Long) tempCacheIds
                                .elementAt(i));
                    }
                }
                success = false;

                if (errorInternal.length() > 0) {
                    errorInternal.setLength(0);
                }
                System.out.println("exmsg "+ex5.getMessage());
                // An abort shows only its own message with no details. Any other runtime error
                // shows a generic message and keeps the exception text as details.
                if ("Aborted by the user.".equals(ex5.getMessage())) {
                    errorInternal.append(ex5.getMessage());
                } else {
                    detailsMessage = "Error: " + ex5.toString();
                    errorInternal.append("The system has reached an unexpected error.");
                }
                requestAlertType = 2;
                reTry = false;
            } catch (Exception ex2) {
                if (tempCacheIds != null) {
                    for (int i = 0; i < tempCacheIds.size(); i++) {
                        cache.restorePendingId((Long) tempCacheIds
                                .elementAt(i));
                    }
                }
                success = false;

                ex2.printStackTrace();
                if (errorInternal.length() > 0) {
                    errorInternal.delete(0, errorInternal.length());
                }
                if (errorBuffer != null) {
                    detailsMessage = "Error: " + ex2.toString();
                }
                errorInternal.append("A communication error has occurred.");

                requestAlertType = 2;
                if (!eventDispatcher.connectionVerified) {
                    errorInternal.append("\nIn order to use Pic Me Up you need the correct internet connection settings on your phone. Select \"Help\" for instructions on how to configure your internet settings.");
                    requestAlertType = 4;
                }
                // Other exceptions, such as IO failures, are treated like a bad response code and
                // retried.
                reTry = true;
            } finally {
                // Each close is wrapped separately so that one failing close does not skip the
                // others.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ex1) {
                }
                try {
                    if (requestUrlBufferDos != null) {
                        requestUrlBufferDos.close();
                    }
                } catch (Exception ex1) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception exa) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception exa) {
                }

            }
        } while (reTry == true && retryCount < 10);

        // Only the last attempt's message and alert type are reported. The alert type is stored
        // only when a caller asked for the message.
        if (errorBuffer != null) {
            errorBuffer.append(errorInternal.toString());
            pendingAlertType = (byte) requestAlertType;
        }
        return success;
    }

}
