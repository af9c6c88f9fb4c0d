import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The popup that the menu's Resume item opens: one choice for each digit d of
 * its digits, labelled canvas.menuLabels[d]: 0 Continue, 1 Restart level, 2 End game.
 */
public class OptionsMenu
{
	private GameCanvas canvas;
	private String digits;
	private int cursor = 0;
	private int ticks = 0;

	public OptionsMenu(GameCanvas canvas, String digits)
	{
		this.canvas = canvas;
		this.digits = digits;
	}

	/**
	 * Draws the choices over the menu; the font and the colour are set by the caller.
	 */
	public void paint(Graphics g)
	{
		// Lines are 1.4 font heights apart: a 15-pixel font gives 21.
		int lineHeight = g.getFont().getHeight() * 7 / 5;
		for (int i = 0; i < digits.length(); i++)
		{
			String label = canvas.menuLabels[digits.charAt(i) - '0'];
			// The marks show for 7 ticks out of every 10.
			if (i == cursor && ticks % 10 < 7) label = "> " + label + " <";
			g.drawString(label, canvas.screenWidth / 2, 40 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Runs each menu tick: blinks the marks around the choice.
	 */
	public void update()
	{
		ticks++;
	}

	public void keyPressed(int keyCode)
	{
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {}

		// Adding length − 1 keeps the cursor non-negative: up from the first of three choices goes
		// to 2. Both wraps divide by the length, so digits must not be empty.
		if (action == Canvas.UP)
			cursor = (cursor + digits.length() - 1) % digits.length();
		else if (action == Canvas.DOWN)
			cursor = (cursor + 1) % digits.length();
		else if (action == Canvas.FIRE)
		{
			GameScreen gameData = canvas.gameData;
			// The popup closes before the chosen action runs.
			gameData.popupState = gameData.popupClosed;
			switch (digits.charAt(cursor) - '0')
			{
				case 0:		// Continue
					canvas.running = true;
					break;
				case 1:		// Restart level: from the progress kept at its start
					gameData.resumed = true;
					canvas.startGame();
					break;
				case 2:		// End game
					gameData.resetGame();
					break;
			}
		}
	}
}
