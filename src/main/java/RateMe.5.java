import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class RateMe extends MIDlet
  implements CommandListener, Runnable {

  private boolean appStarted = false;

  public Fonts display = new Fonts();

  private PageCache cache = null;

  private BackgroundWorker backgroundTask;

  private boolean firstRun = true;

  public volatile byte currentScreen;
  public byte lastState;
  
  public volatile Stack history = new Stack();

  public volatile Transition currentTask;

  public Button currentUser, profileUser;

  public ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
  private DataOutputStream requestStream =
      new DataOutputStream(requestBuffer);

  private int countryId = -1;


  public static Country[] countries;

  public AlbumRef[] pics = null;
  public MessageItem[] messages = null;
  public SerializedRecord[] comments = null;

  public AlbumRef currentPic = null;
  public AlbumRef currentPic2 = null;

  public byte lastAction = -1;

  private LibraryEntry[] bookmarks, blockedUsers;

  private LibraryEntry pendingRequest;

  public int messagePage;

  private int commentIndex, commentTotal;
  private int picIndex;

  public volatile int unreadCount = 0;

  public static int clientId, clientKey;

  public static final Image[] bannerImages = new Image[3];
  public static Image[] iconImages = null;

  public EventDispatcher eventDispatcher = new EventDispatcher(this);

  private Paginator localPics;

  public static RateMe instance;

  private byte errorCode;

  private boolean loadPage(int page, StringBuffer buf) throws Exception {
    boolean ok = false;
    requestBuffer.reset();
    int desired;
    switch(page) {
      case 0:
        desired = messagePage + errorCode;
        errorCode = 0;
        MessageItem[] _messages = cache.fetch(null, (byte) 1,
            new Integer(desired));
        if (_messages != null) {
          // It is loaded.
          messages = _messages;
          messagePage = desired;
          ok = true;
        }
        else {
          // Necessary to load.
          requestStream.writeLong(cache.getLastTime());
          requestStream.writeInt(desired);
          ok = sendRequest("/msgmngr", lastAction == 21 ? (byte) 81 : (byte) 82, buf);
        }
        break;
      case 2:
        desired = commentIndex + errorCode;
        errorCode = 0;
        SerializedRecord[] cached = display.cacheComments(
            (byte) 1, currentPic.id, desired, null);
        if (cached != null) {
          comments = cached;
          commentIndex = desired;
          ok = true;
          break;
        }
        requestStream.writeLong(currentPic.id);
        requestStream.writeInt(desired);
        if ((ok = sendRequest("/photomngr", (byte) 30, buf)) == true) {
          display.cacheComments((byte) 0, currentPic.id, desired, comments);
        }
        break;
      case 8:
        desired = picIndex + errorCode;
        errorCode = 0;
        AlbumRef[] cachedRefs = display.cachePics((byte) 1,
            profileUser.albumId, desired, null);
        if (cachedRefs != null) {
          pics = cachedRefs;
          picIndex = desired;
          ok = true;
          break;
        }
        requestStream.writeBoolean(currentUser == null);
        if (currentUser == null) {
          requestStream.writeInt(clientId);
          requestStream.writeInt(clientKey);
        }
        requestStream.writeLong(profileUser.albumId);
        requestStream.writeInt(desired);
        if ((ok = sendRequest("/photomngr", (byte) 21, buf)) == true) {
          display.cachePics((byte) 0, profileUser.albumId, desired, pics);
        }
        break;
    }
    return ok;
  }

  private BaseActionScreen buildSearchScreen(byte kind, Object data,
      String title, Command back, String any) throws IOException {
    Country[] countries = null;
    switch (kind) {
      case 0:
        countries = new Country[this.countries.length + 1];
        countries[0] = new Country(-1, any);
        for (int j = 0; j < this.countries.length; j++) {
          countries[j + 1] = new Country(-1, this.countries[j].name);
        }
        break;
      case 1:
        LibraryEntry[] merged = (LibraryEntry[]) data;
        countries = new Country[merged.length];
        for (int j = 0; j < merged.length; j++) {
          LibraryEntry e = merged[j];
          countries[j] = new Country(e.getKind(), e.title, iconImages[e.getKind()]);
        }
        break;
    }
    BaseActionScreen sscr = new BaseActionScreen(null, Constants.SEARCH_STYLE);
    sscr.addItem(Fonts.makeTitle(title));
    sscr.addItem(RateMe.bannerImages[0]);
    sscr.add(new TextEvent("Search:", "", 20, TextField.ANY, Constants.FIELD_STYLE));
    SearchableListScreen slist = new SearchableListScreen(null, countries, this, -1, -1, back, Constants.DEFAULT_STYLE);
    slist.statusY -= Fonts.font.getHeight() + 3;
    sscr.setEvent(slist);
    sscr.setScrollable(slist);
    if (kind == 0) {
      int prefs = -1;
      if (countryId != -1) {
        for (int j = 0; j < this.countries.length && prefs == -1; j++) {
          if (countryId == this.countries[j].id) {
            prefs = j;
          }
        }
      }
      if (prefs != -1) {
        slist.selectItem(prefs + 1);
      }
    }
    return sscr;
  }

  private void login(BaseActionScreen sc, boolean first) throws IOException {
    String username = trimLeading(((TextEvent) sc.getItem(2)).getText());
    String password = trimLeading(((TextEvent) sc.getItem(3)).getText());
    String usernamerror, passwderror;
    if ((usernamerror = EventDispatcher.validate(username, 1, (byte) 0)) == null) {
      if ((passwderror = EventDispatcher.validate(password, 1, (byte) 0)) == null) {
        requestBuffer.reset();
        requestStream.writeByte(0);
        requestStream.writeUTF(username);
        requestStream.writeUTF(password);
        requestStream.writeInt(clientId);
        requestStream.writeInt(clientKey);
        requestStream.writeInt(Integer.parseInt(this.getAppProperty("wacko-carrier")));
        eventDispatcher.register((byte) ((OptionChoice) sc.getItem(4)).mode, username, password);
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

  public void setScreen(Displayable next) {
    Image left = null;
    int width = 0;
    if (BackgroundWorker.transferring) {
      try {
        left = Image.createImage("/transfer.png");
        width += left.getWidth();
      } catch (Exception e) {
      }
    }
    if (unreadCount > 0) {
      width += iconImages[3].getWidth();
    }

    Image all = null;
    if (width > 0) {
      all = Image.createImage(width, 8);
      if (BackgroundWorker.transferring) {
        try {
        all.getGraphics().drawImage(left, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
      }
      if (unreadCount > 0) {
        all.getGraphics().drawImage(iconImages[3], all.getWidth(), 0,
            Graphics.RIGHT | Graphics.TOP);
      }
    }

    try {
      if (next instanceof Layout) {
        ((Layout) next).setIcon(all);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Display.getDisplay(this).setCurrent(next);
  }

  public boolean loadCard(StringBuffer buf) throws IOException {
    int code = -1;
    if (currentUser == null) {
      if (profileUser.photo != null) {
        code = -1;
      }
      else {
        code = 105;
      }
    }
    else {
      if (profileUser.id == currentUser.id) {
        profileUser = currentUser;
        if (profileUser.photo == null) {
          code = 106;
        }
        else {
          code = -1;
        }
      }
      else {
        if (profileUser.photo != null) {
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
        requestStream.writeInt(clientId);
        requestStream.writeInt(clientKey);
        if (code == 105) requestStream.writeByte(0);
      }
      requestStream.writeLong(profileUser.id);
      ok = sendRequest("/cardmngr", (byte) code, buf);
    }
    return ok;
  }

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

  private void showUploadHelp() throws IOException {
    String upsms, lastsms;
    switch (getUploadMode()) {
      case 0:
        upsms = "There are three ways to upload pics to your album:\n\n1.";
        lastsms = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic from Handset' or 'Up Pic via WAP' to"+
                  " upload files directly from your phone's memory.";
        break;
      case 1:
        upsms = "There are three ways to upload pics to your album:\n\n1.";
        lastsms = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic from Handset' to upload "+
                  "files directly from your phone's memory.";
        break;
      case 2:
        upsms = "There are three ways to upload pics to your album:\n\n1.";
        lastsms = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example\n\n3. "+
                  "Use 'Up Pic via WAP' to upload "+
                  "files directly from your phone's memory.";
        break;
      default:
        upsms = "There are two ways to upload pics to your album:\n\n1.";
        lastsms = "Send a photo message "+
                  "(NORMAL PHONE MESSAGE, not from PhotoBox"+
                  ") with your photo to send@photobox.example , "+
                  "writing your username and password on the message, as"+
                  " shown above.\n\n2. Upload via the website www.photobox.example";
        break;
    }
    BaseActionScreen mv = new BaseActionScreen(null, Constants.HELP_STYLE);
    mv.addCommand(new Command("Back", Command.BACK, 1));
    mv.addItem(Fonts.makeTitle("How to Upload Pics"));
    mv.addItem(bannerImages[0]);
    mv.appendText(upsms, Constants.DEFAULT_STYLE);
    mv.appendImage(Image.createImage("/instr.png"), Constants.DEFAULT_STYLE);
    mv.appendText(lastsms, Constants.DEFAULT_STYLE);

    mv.addItem(bannerImages[1]);
    mv.setCommandListener(this);

    currentScreen = 1;
    setScreen(mv);
    currentTask = new Transition(currentScreen, null);
    history.push(currentTask);
  }

  private void refresh(boolean first) throws Exception {
    localPics.page = 1;
    showScreen((byte) 89, (byte) (currentScreen ==
        107 ? 0 : 1));
  }

  private void openUploadUrl() throws Exception {
    platformRequest(getAppProperty("wacko-up-url") + "?u=" +
                     currentUser.username + "&p=" + eventDispatcher.password +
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

  public static String fixText(String text) {
    return TextUtils.fixBidi(text);
  }

  public byte getUploadMode() {
    return (byte) (getAppProperty("wacko-pmu-up").equals("true") ? 0 : 2);
  }
}
