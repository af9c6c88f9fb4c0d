import javax.microedition.lcdui.Graphics;

/**
 * Critter that walks following a pattern of walk and turn steps.
 * Once hit it stops, blinks and disappears.
 */
public class Walker extends Actor
{
	/**
	 * Any character other than 'r' walks.
	 */
	public String pattern;	// Movement pattern (r = turn, w = walk)
	private int patternIndex = 0;
	private boolean turning = false;
	public int fallTimer = -1;

	/**
	 * Starts the fall sequence.
	 */
	public boolean tryAction()
	{
		fallTimer=0;
		return true;
	}

	/**
	 * @param sheet The sprite sheet
	 */
	public Walker(SpriteSheet sheet)
	{
		super(sheet);
		pattern = "wr";
		// Only three frames are added. Loop bounds start at 0/0, so the pattern steps every tick
		// until a 'w' sets the walk loop.
		initFrames(6);
		addFrame(0, -9, -27);
		addFrame(1, -9, -27);
		addFrame(2, -12, -16);
	}

	public void advance()
	{
		int mode = SpriteSheet.mode;
		final int walkAmount = 3;
		// After 30 fall ticks the walker neither moves nor draws.
		if (fallTimer > 30 ) return;

		// Once hit, it is hidden from collisions and holds frame 2 while the timer counts.
		if (fallTimer>-1 )
		{
			fallTimer++;
			frameIndex=2;
			visible = false;
			return;
		}

		switch (pattern.charAt(patternIndex))
		{
			case 'r':
				flipped = !flipped;
				break;
			
			default:
				// The first tick after a turn keeps the frame; the block below then resets it to
				// loopStart.
				if (!turning) frameIndex++;
					if (flipped)
					{
						this.x -= walkAmount;
						if (mode==0) break;
					}
					this.x += walkAmount;
					if (mode!=0) flipped = !flipped;
		}


		if (turning)
		{
			frameIndex = loopStart;
			turning = false;
		}

		if (frameIndex+1 >= loopStart+loopLength)
		{
			// The pattern wraps to its start.
			patternIndex++;
			if (patternIndex == pattern.length()) patternIndex = 0;
			if (pattern.charAt(patternIndex)=='w')
			{
				loopStart = 0;
				loopLength = 2;
				turning = true;
			}
		}
	}

	public void render(Graphics g, int offsetX, int offsetY)
	{

		if (fallTimer > 30) return;

		// Fall ticks 21-30 blink; the sprite is drawn only on even ticks.
		if (fallTimer >20)
		{
			
			// Blink: draw only on even ticks
			if (fallTimer%2 != 0) return;
			super.render(g, offsetX, offsetY);
			if(SpriteSheet.mode!=0)return;
		}
		super.render(g, offsetX, offsetY);

	}
}
