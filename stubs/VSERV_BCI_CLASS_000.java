/*
 * Stand-in for the class the Vserv ad SDK puts into a MIDlet. It shows no ad:
 * showAtStart() hands straight on to the game's start, showAtEnd() ends the MIDlet.
 */
import javax.microedition.midlet.MIDletStateChangeException;

public class VSERV_BCI_CLASS_000
{
	private BabyKangaroo midlet;

	public VSERV_BCI_CLASS_000(BabyKangaroo midlet)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		try {
			midlet.VSERV_BCI_orgApp_Start_001();
		} catch (MIDletStateChangeException e) {}
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
