import javax.microedition.lcdui.Graphics;

/**
 * Bird companion. While idle it drifts back and forth; the kangaroo releases
 * it while jumping, after which it returns to height 0 and drifts until the
 * kangaroo picks it up again.
 */
public class Bird extends Actor
{
	public static final int STATE_IDLE		= 1;
	public static final int STATE_ATTACK	= 2;
	public static final int STATE_RETREAT	= 3;
	int animTicks = 0;
	boolean active = false;
	int retreatStep = 0;
	public int waitTicks = 0;

	/**
	 * @param sheet The sprite sheet
	 */
	public Bird(SpriteSheet sheet)
	{
		super(sheet);
		initFrames(4);
		addFrame(11, -9, -20);
		addFrame(12, -9, -18);
		addFrame(13, -6, -13);
		addFrame(13, -6, -11);
		state = STATE_IDLE;
	}

	/**
	 * Updates bird state: drifts when IDLE, animates in place when ATTACK,
	 * and moves back to height 0 when RETREAT.
	 */
	public void advance()
	{
		if (state == STATE_IDLE)
		{
			loopStart = 0;
			loopLength = 2;
			// Idle ticks are counted only while the bird is released; RETREAT resets the count.
			if (active) waitTicks++;
		}
		// Attacking returns early, so there is no drift and the flip timer does not run.
		if (state == STATE_ATTACK)
		{
			loopStart = 2;
			loopLength = 2;
			super.advance();
			return;
		}
		else if (state == STATE_RETREAT)
		{
			waitTicks = 0;
			loopStart = 1;
			// A zero-length loop keeps the frame fixed at index 1.
			loopLength = 0;
			// The descent speeds up by 12 px per tick (12, 24, 36...). From y = -100 the bird
			// reaches -28 after three ticks, and the fourth tick clamps it to 0.
			retreatStep += 3;
			y += 4*retreatStep;
			if (y > 0)
			{
				y = 0;
				state = STATE_IDLE;
			}
		}

		animTicks++;
		// The counter resets after passing 60, so the facing changes every 61 ticks.
		if (animTicks > 60)
		{
			animTicks = 0;
			flipped = !flipped;
		}

		if (flipped)
		{
			x += 2;
			if(SpriteSheet.mode!=0)
			x -= 2;
		}
			else	x -= 2;

		super.advance();
	}

	public void render(Graphics g, int offsetX, int offsetY)
	{
		try {
		// The bird is drawn only while released or attacking. Drawing errors are swallowed.
		if (active || state == STATE_ATTACK)
		{
			if (state == STATE_ATTACK) flipped = false;
			super.render(g, offsetX, offsetY);
			if(SpriteSheet.mode==0)		return;
		}
		} catch(Exception err) {}
	}



}
