/*
 * Forwards the fire game action to the owning midlet: once the base screen has handled the key, a
 * non-null fireCommand is passed to the midlet's commandAction with this screen as its source.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public class ActionScreen extends BaseActionScreen
{
    private RateMe midlet;
    public Command fireCommand = null;

    public ActionScreen(String caption, RateMe midlet, Resources r)
    {
	super (caption, r);
	this.midlet = midlet;
    }

    public void keyPressed(int keyCode)
    {
	super.keyPressed(keyCode);

	switch (getGameAction(keyCode))
	{
	    case Canvas.FIRE:
		if (fireCommand != null)
		    midlet.commandAction(fireCommand, this);
		break;
	}
    }
}
