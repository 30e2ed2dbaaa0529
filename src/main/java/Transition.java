/*
 * Restores a navigation step on the app passed to show. A stored Displayable is shown directly.
 * Otherwise the step is rebuilt through showScreen, first pointing the app's profile user or
 * current picture at targetId for the kinds listed below. Kind 1 ignores both fields and picks its
 * screen by whether app.currentUser is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A saved navigation step. targetId is the id of the entity to show, and -1 means none.
 */
public class Transition {
    public byte kind;
    public Displayable displayable;
    public long targetId;

    public Transition(byte kind, Displayable displayable) {
        super();
        this.targetId = -1L;
        this.kind = kind;
        this.displayable = displayable;
    }

    public void show(RateMe app) {
        System.out.println("bs " + app.history.size());
        if (this.kind != 1) {
            if (this.displayable != null) {
                // This path records kind as the current screen without calling showScreen.
                app.currentScreen = this.kind;
                Display.getDisplay(app).setCurrent(this.displayable);
            } else {
                if (this.targetId != -1L) {
                    switch (this.kind) {
                        case 5:
                        case 33:
                        case 47:
                        case 85:
                        case 86:
                            {
                                boolean cached = false;
                                // An object that already holds this id is kept with its other
                                // fields; otherwise a new one is created carrying only the id.
                                if (app.profileUser != null && app.profileUser.id == this.targetId) {
                                    cached = true;
                                }
                                if (!cached) {
                                    app.profileUser = new Button();
                                    app.profileUser.id = this.targetId;
                                }
                                break;
                            }
                        case 11:
                        case 19:
                        case 45:
                        case 87:
                        case 124:
                            {
                                boolean cached = false;
                                if (app.currentPic != null && app.currentPic.id == this.targetId) {
                                    cached = true;
                                }
                                if (!cached) {
                                    app.currentPic = new AlbumRef();
                                    app.currentPic.id = this.targetId;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                // For kinds outside both lists, or when targetId is -1, profileUser and currentPic
                // stay as they are.
                app.showScreen(this.kind, (byte) 0);
            }
        } else if (app.currentUser != null) {
            app.showScreen((byte) 4, (byte) 0);
        } else {
            app.showScreen((byte) 2, (byte) 0);
        }
    }
}
