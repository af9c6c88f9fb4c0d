import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The host MIDlet for the Baby Kangaroo game.
 * Creates the GameCanvas on first start, switches the Sound system on and off,
 * and provides the quit() entry point.
 */
public class BabyKangaroo extends MIDlet {
    public GameCanvas canvas;
    /**
     * Shows the game canvas. On the first call the canvas is created and
     * started, afterwards it is resumed.
     *
     * @exception MIDletStateChangeException  Thrown if the MIDlet cannot
     *     change state.
     */
    public void VSERV_BCI_orgApp_Start_001() throws MIDletStateChangeException {
// Sound is switched on before the canvas exists, so the first start also enables it.
Sound.setPlaying(true);
		if (canvas==null)
		{
			canvas=new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
			// In mode 0 the first call ends after start(); only later calls reach resume().
			if(SpriteSheet.mode==0)
			return;
		
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.resume();
	}
/**
     * Called to signal the MIDlet to enter the paused state.
     */
    public void pauseApp() {
// The canvas is null if the MIDlet is paused before VSERV_BCI_orgApp_Start_001 has run.
Sound.setPlaying(false);
           	if(canvas!=null)
           	canvas.pause();
            notifyPaused();
    }
	void quit()
	{
		Sound.setPlaying(false);
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {}
	}

/**
     * Called to signal the MIDlet to terminate.
     *
     * @param unconditional  If true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     * @exception MIDletStateChangeException  Thrown if the MIDlet wishes to continue to execute (Not recommended).
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
Sound.setPlaying(false);
        // The display is cleared before the canvas is shut down.
        Display.getDisplay(this).setCurrent(null);
	 	if(canvas!=null)
        canvas.shutdown();
		// showAtEnd runs after the canvas shutdown.
		VSERV_BCI_CLASS_000 vserv000 = new VSERV_BCI_CLASS_000(this);
vserv000.showAtEnd();
	}

    /**
     * Called to signal the MIDlet to start; hands over to the start screen.
     */
    protected void startApp() {
	// The canvas is not created here; VSERV_BCI_orgApp_Start_001 does that.
	VSERV_BCI_CLASS_000 vserv000 = new VSERV_BCI_CLASS_000(this);
vserv000.showAtStart();
    }

    public void VSERV_BCI_orgApp_Start_000() {
     // With canvas null, the next VSERV_BCI_orgApp_Start_001 builds a new GameCanvas and calls
     // start() instead of resume().
     canvas = null;
}




}
