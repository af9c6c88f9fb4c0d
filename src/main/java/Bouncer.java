/**
 * Critter that moves 8 pixels per tick and flips its facing direction every
 * 50 ticks, so it paces back and forth.
 */
public class Bouncer extends Actor
{
	private int ticks = 0;

	/**
	 * @param sheet The sprite sheet
	 */
	public Bouncer(SpriteSheet sheet)
	{
		super(sheet);
		initFrames(2);
		addFrame(3, -10, -27);
		addFrame(4, -10, -27);
		loopStart = 0;
		loopLength = frameCount;
	}

	public void advance()
	{
		int mode = SpriteSheet.mode;
		ticks++;
		super.advance();
		// The facing changes every 50 ticks.
		if (ticks % 50 == 0)
			flipped = !flipped;
		// In mode 0 a flipped bouncer moves 8 px right and others move 8 px left.
		if (flipped)
		{
			x += 8;
			if(mode==0)return;

		}
		x -= 8;
	}
}
