import javax.microedition.lcdui.Graphics;

/**
 * Base class for all interactive game entities (Kangaroo, Bird, Walker, Bouncer,
 * HelpMessage). Holds position, the current animation loop descriptor (frames array),
 * and provides rendering, collision, and frame-advance helpers.
 */
public class Actor
{
	public int x, y;
	Frame frames[];
	public int frameIndex=0, frameCount=0;
	public int loopLength=0, loopStart=0, phase=0, state=0;
	public boolean visible = true;
	int tick = 0;
	public boolean flipped;
	private String name;
	/**
	 * Sets a name for this actor.
	 * @param n The name to assign
	 */
	public void setName(String n)
	{
		name = n;
	}

	/**
	 * Returns the actor's name.
	 * @return The name string, or null if not set
	 */
	public String getName()
	{
		return( name );
	}

	/** Incremented by the Kangaroo constructor when the sprite mode is non-zero. */
	public static int spawnCount = 0;
	/**
	 * Actor base class.
	 * @param s The sprite sheet
	 */
	public Actor(SpriteSheet s)
	{
		sprites = s;
		frames = null;
		flipped=false;
	}

	SpriteSheet sprites;

	public int frameOffsetX()
	{
		// Flipping mirrors the frame about the anchor: the flipped left edge is -(width+offsetX).
		// For example, width 35 and offsetX -8 give -8 unflipped and -27 flipped.
		return flipped ? -(frames[frameIndex].width + frames[frameIndex].offsetX) : frames[frameIndex].offsetX;
	}

	/**
	 * Draws the actor's current frame.
	 * @param g    The Graphics to draw onto
	 * @param offsetX, offsetY  Screen-scroll correction applied before drawing
	 */
	public void render(Graphics g, int offsetX, int offsetY)
	{
		sprites.drawSprite(g, frames[frameIndex].spriteIndex, this.x+offsetX+frameOffsetX(), y+offsetY+frames[frameIndex].offsetY, flipped);
	}

	/**
	 * Advances one animation tick for this actor's base loop (no custom logic).
	 */
	public void advance()
	{
		// Any index outside the loop wraps to loopStart. With loopLength 0 the index stays pinned
		// to loopStart on every call.
		frameIndex++;
		{
			if (frameIndex>=loopStart+loopLength)
			{
				frameIndex = loopStart;
			}
			else if (frameIndex < loopStart)
			{
				frameIndex = loopStart;
			}
			else if (frameIndex>=frameCount)
			{
				frameIndex = loopStart;
			}
		}
	}


	/**
	 * Returns the left edge of the actor's current frame in screen pixels.
	 * @return Left x coordinate
	 */
	public int getLeft()
	{
		return( x + frames[frameIndex].offsetX );
	}

	/**
	 * Returns the top edge of the actor's current frame in screen pixels.
	 * @return Top y coordinate
	 */
	public int getTop()
	{
		return( y + frames[frameIndex].offsetY );
	}

	/**
	 * Returns the width of the actor's current frame in pixels.
	 * @return Frame width
	 */
	public int getWidth()
	{
		return( frames[frameIndex].width );
	}
	/**
	 * Returns the height of the actor's current frame in pixels.
	 * @return Frame height
	 */
	public int getHeight()
	{
		return( frames[frameIndex].height );
	}

	/**
	 * Returns the height of the actor's current frame in pixels.
	 * @return Frame height
	 */
	public int getSpriteHeight()
	{
		return( frames[frameIndex].height );
	}

	/**
	 * Tests if a point is within the actor's current sprite rect.
	 * @param x, y  Point to test in screen pixels
	 * @return True if the point is inside the sprite bounds
	 */
	public boolean contains(int x, int y)
	{
		int left = getLeft();
		int right = left+frames[frameIndex].width;
		int top = getTop();
		int bottom = top+frames[frameIndex].height;
		// Strict comparisons, so a point lying exactly on an edge is outside.
		if (x>left && x<right && y>top && y<bottom) return( true );
		else return( false );
	}

	/**
	 * Tests a point against a narrow box centred on the actor's anchor: a quarter
	 * of the frame width to each side and the frame height above the anchor.
	 * @param x, y  Point to test
	 * @param radius  Half of it is subtracted from y before the test
	 * @return True if the point falls inside the box
	 */
	public boolean containsWithin(int x, int y, int radius)
	{
		// Integer division, so an 18 px wide frame gives a box 4 px to each side of x.
		int left = this.x-frames[frameIndex].width/4;
		int right = this.x+frames[frameIndex].width/4;
		int top = this.y-frames[frameIndex].height;
		int bottom = this.y;
		if (x>left && x<right && y-radius/2>top && y-radius/2<bottom) return( true );
		else return( false );
	}




	public boolean overlapsRange(int start, int end, int otherStart, int otherEnd)
	{
		// Open intervals: ranges that only touch at an end point do not overlap.
		if ((start>otherStart && start<otherEnd) || (end>otherStart && end<otherEnd) || (otherStart>start && otherStart<end) || (otherEnd>start &&otherEnd<end))
			return true;
		else
			return false;
	}

	public boolean collidesWith(Actor actor)
	{
		// Only the other actor's visibility is checked; this actor is tested even when hidden.
		if(!actor.visible) return false;
		// Boxes start at the anchors x and y, not at getLeft()/getTop(), so frame offsets are
		// ignored here.
		if(overlapsRange(actor.x, actor.x+actor.getWidth(), x, x+getWidth())
			&& overlapsRange(actor.y, actor.y+actor.getHeight(), y, y+getHeight()))
			return true;
		else
			return false;
	}
/**
     * Handles a hit on this actor.
     * @return true if the hit had an effect
     */
    public boolean tryAction()
	{
		return( false );
	}



	/**
	 * Tests if the actor horizontally overlaps the visible play area.
	 * @param left, top  Scroll offsets of the play area
	 * @param width, height  Dimensions of the visible area in pixels
	 * @return True if the actor is in view
	 */
	public boolean isInView(int left, int top, int width, int height)
	{
		int mode = SpriteSheet.mode;
		// Only the horizontal extent is tested; top and height are not read.
		left = Math.abs(left);
		if (getLeft()+getWidth()<left ||
			getLeft()>left+width)
		{
			// When SpriteSheet.mode is non-zero the actor always counts as in view.
			if (mode==0) return( false );
		}
		return( true );
	}

	/**
	 * Declares the animation frame count. Must be followed by up to that many
	 * addFrame() calls.
	 */
	public void initFrames(int frameCount)
	{
		// A count below 1 leaves the previous frames and position untouched.
		if (frameCount<1) return;
		x = 0;
		y = 0;
		// Resetting the fill count makes the following addFrame() calls start at slot 0. loopStart
		// and loopLength are not reset.
		this.frameCount = 0;
		this.frameIndex = 0;
		this.phase = 0;
		this.state = 0;
		frames = new Frame[frameCount];
	}

	/**
	 * Adds one frame to the animation sequence.
	 * @param index  Index into SpriteSheet.frames[][]
	 * @param offsetX, offsetY  Render offset from actor anchor position
	 * @return True if the frame was accepted, false if the array is full
	 */
	public boolean addFrame(int index, int offsetX, int offsetY)
	{
		// Also fails when initFrames() was never called. Slots past frameCount stay null.
		if (frames!=null && frameCount<frames.length)
		{
			frames[frameCount] = new Frame(this);
			frames[frameCount].offsetX = offsetX;
			frames[frameCount].offsetY = offsetY;
			// Width and height come from columns 3 and 4 of the sprite table row.
			frames[frameCount].width = SpriteSheet.frames[index][3];
			frames[frameCount].height = SpriteSheet.frames[index][4];
			frames[frameCount].spriteIndex = index;
			frameCount++;
			return( true );
		} else return( false );
	}
}
