import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Blinking "HELP!" text actor.
 */
public class HelpMessage extends Actor {
	int blinkTicks;

	public HelpMessage(SpriteSheet s) {
		super(s);

		// No frame is ever added, so frames[0] stays null; this class's render never reads frames.
		initFrames(1);
		visible = false;
	}
	/**
	 * Positions and shows the message near the left (0) or right (any other
	 * value) screen edge.
	 */
	public void showOnSide(int side) {
		// Sits 20 px in from either edge of a 128 px area: x = 20 or 108.
		x = side == 0 ? 20 : 128 - 20;
		y = 33;
		visible = true;
		// Flipped only when shown on the left side.
		flipped = x < 128 / 2;
	}
    public void advance()
	{
    	if (!visible) return;
    	blinkTicks++;

	}
    public void render(Graphics g, int offsetX, int offsetY)
	{
    	if (!visible) return;
    	// Hidden when blinkTicks is a multiple of 3, so the text shows on two ticks out of three.
    	// The counter advances only while visible.
    	if (blinkTicks % 3 == 0) return;
    	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0x000000);
        sprites.drawOutlinedString(g, "HELP!", x, y, Graphics.BOTTOM | Graphics.HCENTER);
		
	}

}
