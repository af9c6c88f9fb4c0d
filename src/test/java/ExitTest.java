/*
 * Checks that Exit ends the MIDlet and keeps a changed option: Vibration is toggled, Exit taken,
 * and the game thread unpaused so its menu tick can quit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own (surefire: reuseForks false).
 */
public class ExitTest
{
	@Test
	public void exitSavesTheSettingsAndEndsTheMIDlet() throws Exception
	{
		GameTest.startEmulator();
		GameTest game = new GameTest();
		game.restart();
		boolean vibration = game.menu.vibeFlag;
		game.choose("Sound");
		game.press(Canvas.DOWN);
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.canvas.keyPressed(-6);
		game.choose("Exit");
		game.canvas.resume();
		// Polls up to 50 times every 100 ms for the emulator to drop the MIDlet.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == GameTest.midlet; i++)
			Thread.sleep(100);
		assertNotSame("the MIDlet ended", GameTest.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals("the settings are saved", !vibration, game.menu.readFlag(3));
	}
}
