/*
 * Simulates the player's kangaroo one tick at a time: key handlers only set flags and a pending
 * nextState, and update() reads them, moves the kangaroo against the level surfaces queried from
 * GameCanvas, and switches animation loops. The body-sprite loops are chosen by setStateFrames,
 * and a state change is mostly committed only when the current loop ends, so input takes effect at
 * loop boundaries. The kangaroo also shares state with its Bird: it sets the bird's position and
 * RETREAT state when it drops it during a jump, and clears its active flag when walking into it.
 * render() overlays sprite 14 while the bird is carried.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled kangaroo. Handles walking, jumping (which releases the
 * bird companion), kicking, climbing and being hit, and draws an extra sprite
 * on the kangaroo while the bird companion is not released.
 */
public class Kangaroo extends Actor
{
	public static final int STATE_GROUNDED		= 1;
	public static final int STATE_RISING		= 2;
	public static final int STATE_DESCENDING	= 3;
	public static final int STATE_BOUNCE		= 4;
	public static final int STATE_CLIMB		= 5;
	public static final int STATE_EVADE		= 6;


	/**
	 * State to switch to at the end of the current animation loop; key handlers write it, update()
	 * commits it.
	 */
	int nextState;
	public int moveSpeed;
	public int jumpLift = 0;
	public static final int BASE_SPEED = 6;
	public static final int MAX_SPEED = 16;
	public int jumpPower;
	private GameCanvas world = null;
	private Bird partner = null;
	/**
	 * Climb step counter; startClimb() sets it to 1 and each climb tick increments it, growing the
	 * step returned by jumpStep().
	 */
	int jumpLevel = 0;
	int surfaceCode, surfaceType;
	int lastSurface = 0;
	public int lives = 5;
	/**
	 * Landing height fetched once per jump at the third rising frame; reset to 0 during the first
	 * two rising frames.
	 */
	int landingLimit = -1;
	/**
	 * Per-frame {x, y} offsets, halved when used, for the overlay sprite; only rows 0..11 exist,
	 * which covers the grounded, climbing and rising frames render() draws it on.
	 */
	public int [][] frameOffsets = new int[][]
		{
			{ 4, 18	},
			{ -2, 24 },
			{ -2, 24 },
			{ 4, 18 },
			{ 4, 18 },
			{ -2, 12 },
			{ -2, 21 },
			{ -2, 21 },
			{ -2, 21 },
			{ -2, 21 },
			{ -2, 21 },
			{ -2, 21 },
	};


	
	/**
	 * Ticks of invulnerability left after a hit; tryAction() ignores hits while it is positive.
	 */
	public int cooldown = 0;
    /**
     * Clears all held input and stunned state.
     */
    public void clearInput()
	{
		pendingJump=held=stunned=false;
		movingRight = movingLeft = false;

	}
    /**
     * Saves the current position and facing as the point to return to
     * after being hit.
     */
    void saveState()
    {
    	// Restore point read back when the evade loop ends in update().
    	savedX = x;
    	savedY = y;
    	savedFlipped = flipped;
	}
	public int savedX, savedY;
	public boolean savedFlipped;
	public boolean  movingLeft = false;
	public boolean movingRight = false;
	public boolean held = false;
public boolean pendingJump = false;
public boolean stunned = false;



	// Initialize
	/**
	 * Creates the kangaroo and initialises all 19 animation frames.
	 * @param s     The sprite sheet
	 * @param parent The game canvas for level-space queries
	 * @param bird  The bird companion released while jumping
	 */
	public Kangaroo(SpriteSheet s, GameCanvas parent, Bird bird)
	{
		super(s);
		int mode = SpriteSheet.mode;
		world = parent;
		partner = bird;
		state = 0;
		nextState = 0;
		moveSpeed = BASE_SPEED;
		jumpLift = 0;
		jumpPower = 0;
		initFrames(19);

				addFrame(5, -8, -38);
			
				addFrame(6, -12, -46);
				addFrame(6, -12, -45);
				addFrame(7, -13, -25);
				addFrame(7, -11, -24);
				addFrame(10, -11, -72);
				addFrame(9, -12, -79);
				addFrame(9, -13, -80);
				addFrame(9, -13, -80);
				addFrame(9, -12, -72);
				addFrame(9, -12, -50);
				addFrame(9, -14, -24);

				addFrame(5, -10, -30);
				addFrame(5, -10, -30);
				addFrame(8, -43, -27);
				addFrame(8, -43, -27);
				addFrame(5, -9, -38);
				addFrame(5, -9, -38);
				addFrame(5, -9, -38);
		
		

		if (mode!=0)
			spawnCount++;
	}



	/**
	 * A hit is accepted only when cooldown has run out; it plays the evade loop (frames 16..18),
	 * takes a life without going below 0, and blocks further hits for 40 ticks.
	 */
	public boolean tryAction()
	{
		if (cooldown<1)
		{
			state=STATE_EVADE;
			setStateFrames(STATE_EVADE);
			frameIndex = loopStart;
			if (lives > 0) lives--;
			cooldown = 40;
			return( true );
		}
		return( false );
	}

	public int getAnchorY()
	{
		// Bottom edge of the current frame plus the jump lift, i.e. where the feet are this tick.
		return(y+frames[frameIndex].offsetY+frames[frameIndex].height + jumpLift);
	}

	public int getAnchorX()
	{
		int offsetFudge = 10;
	 
		// Example for frame 0 (width 35, offsetX -8, offset 4): facing left gives -8 + 2 = -6;
		// flipped gives -27 + 35 - 2 - 10 = -4.
		return(
		!flipped?
				frames[frameIndex].offsetX + frameOffsets[frameIndex][0]/2

				:
		-(frames[frameIndex].width + frames[frameIndex].offsetX)
		+ frames[frameIndex].width
		- (frameOffsets[frameIndex][0]/2) - offsetFudge);
	}

	public void render(Graphics g, int offsetX, int offsetY)
	{
		super.render(g, offsetX, offsetY);
		if (!partner.active && state != STATE_EVADE && state != STATE_DESCENDING)
		{
			sprites.drawSpriteMirrored(g, 14, this.x+offsetX+getAnchorX(),
					y+offsetY+frames[frameIndex].offsetY
					+ frameOffsets[frameIndex][1]/2,
				flipped);
		}
	}



	public void startClimb() {
	
		nextState = STATE_CLIMB;
		state = STATE_CLIMB;
		jumpLevel = 1;
	
	}

	private int jumpStep() {
		// Climb step grows by 2 per level: level 1 gives 11, level 2 gives 13.
		return 7 + (1 + jumpLevel)*2;
	}

	/**
	 * Per-tick kangaroo simulation: advances animation frames, applies movement,
	 * resolves climbing and jumping, and switches animation loops.
	 * @param elapsed  Not used
	 */
	public void update(short elapsed)
	{
		int mode = SpriteSheet.mode;

		// Lift curve over the 7 rising frames scaled by jumpPower; at the fourth frame with power
		// 2 the lift is -7 * 2 = -14. frameIndex - loopStart must stay within 0..6.
		jumpLift = new int[] { 0, -2, -6, -7, -5, -1, 0 }[frameIndex - loopStart] * jumpPower;

		surfaceCode = world.surfaceAt(x , getAnchorY());
		surfaceType = world.surfaceTypeOf(surfaceCode);
		// Counts down once per tick, so a cooldown of 40 lasts 40 updates.
		if (cooldown > 0) cooldown--;

		// Default next frame
		if (state != STATE_CLIMB)
			frameIndex++;

		// Exit after evading
		if (state == STATE_EVADE &&
				frameIndex >= loopStart+loopLength)
		{
			nextState = STATE_GROUNDED;
			state = STATE_GROUNDED;
			setStateFrames(STATE_GROUNDED);
			frameIndex = loopStart;
			x = savedX;
			y = savedY;
			flipped = savedFlipped;
			return;
		}

		// Climbing
		if (state == STATE_CLIMB)
		{
			loopStart = 2;
			loopLength = 1;
			int ground = world.findGround(x, y, true);
			// Snaps to the ground once within one climb step of it; otherwise keeps stepping by
			// jumpStep() and never goes below y = 0.
			if (Math.abs(y - ground) < jumpStep())
			{
				// Close enough to the ground: land
				y = ground;
				nextState = STATE_GROUNDED;
				state = STATE_GROUNDED;
				setStateFrames(STATE_GROUNDED);
				// Frame 3 lies inside the grounded loop 0..4.
				frameIndex = 3;
				return;
			}
			y += jumpStep();
			++jumpLevel;
			if (y > -1) y = 0;
		}

		if (state == STATE_RISING)
		{
			int anchorDelta = frameIndex - loopStart;
			if (anchorDelta <= 1)
			{
				landingLimit = 0;
			}

			// Release the bird
			if (!partner.active && frameIndex - loopStart >= 2)
			{
				partner.x = x;
				partner.y = getAnchorY();
				partner.active = true;
				partner.retreatStep = 0;
				partner.state = Bird.STATE_RETREAT;
				partner.flipped = flipped;
			}

			// Second part of the jump: look for the landing height
			if (anchorDelta >= 2)
			{
				int anchorY = getAnchorY();

				// Find the landing height once
				if (anchorDelta == 2)
				{
					// Looked up only at the third rising frame; later frames compare against this
					// stored value.
					landingLimit = world.findGround(x, anchorY, false);

				}

				// Land once past the landing height
				if (anchorY > landingLimit)
				{
					y = landingLimit;
					jumpPower = 0;
					state = STATE_GROUNDED;
					nextState = STATE_GROUNDED;
					setStateFrames(STATE_GROUNDED);
					frameIndex = 3;
					return;
				}
			}
		}

		// Pick the bird up again
		if (state == STATE_GROUNDED &&
				partner.contains(x, getAnchorY()) &&
				partner.active &&
				flipped != partner.flipped &&
				partner.state != Bird.STATE_ATTACK)
		{
			// Picking the bird up needs the two to face opposite ways, so a bird just dropped
			// behind the kangaroo is not collected at once.
			partner.active = false;
		}

		
		// Power is kept during a rise so releasing the key mid-jump does not cut the jump short.
		if (!held && state != STATE_RISING)
			jumpPower = 0;
		
		if(held == true)
			nextState =STATE_RISING;
		
		
		// Horizontal movement
		if (movingLeft)
		{
			x -= moveSpeed;
			moveSpeed++;
		}
		if (movingRight)
		{
			x += moveSpeed;
			moveSpeed++;
		}
		// Example: from BASE_SPEED 6 the first tick moves 6, then speed becomes 7 and is clamped
		// to 5, so later ticks move 5.
		if (moveSpeed > 5) moveSpeed = 5;
		// Horizontal bounds
		if (x < GameCanvas.levelMinX[world.levelIndex]) x = GameCanvas.levelMinX[world.levelIndex];
		if (x > GameCanvas.levelMaxX[world.levelIndex]) x = GameCanvas.levelMaxX[world.levelIndex];

		if (moveSpeed > MAX_SPEED) moveSpeed = MAX_SPEED;

		// Start climbing when standing on surface type 0
		if (state == STATE_GROUNDED)
		{
			if (world.surfaceTypeOf(world.surfaceAt(x , y)) == 0)
				startClimb();
		}
		// Start again when the frame cycle ends
		if (frameIndex >= loopStart+loopLength ||
				frameIndex >= frameCount)
		{

			// Breaking out of this block skips straight to the landing step; when mode is 0 each
			// branch leaves after its first match.
			nextLoop:
			{
				if (state == STATE_RISING)
				{
					if (surfaceType == 0)
					{
						startClimb();
						frameIndex = loopStart;
						return;
					}
					if (!held) break nextLoop;
					// Holding jump across a rising loop's end raises the power, so the next rise
					// climbs higher.
					jumpPower++;	// hold for jump
					if (mode==0)
						break nextLoop;
				}
				if (nextState == STATE_RISING)
				{
					if (state == STATE_RISING)
					{
						jumpPower++;
					}
					setStateFrames(STATE_RISING);
					if (mode==0)
						break nextLoop;
				}
				if (nextState == STATE_DESCENDING && state != STATE_DESCENDING)
				{
					setStateFrames(STATE_DESCENDING);
					if (mode==0)
						break nextLoop;
				}

				if (state == STATE_DESCENDING)
				{
					state = STATE_GROUNDED;
					nextState = STATE_GROUNDED;
				}
			}


			// Land
			if (nextState == STATE_GROUNDED)
			{

				setStateFrames(STATE_GROUNDED);
				surfaceCode = world.surfaceAt(x , y);
				if (world.surfaceTypeOf(world.surfaceAt(x , y)) == 0)
					startClimb();
				// Ground height of the surface under x, y, lowered by TILE*2/5 when the surface
				// type sampled at the feet this tick is 2.
				y = world.groundY(surfaceCode)
				+ (surfaceType == 2 ? GameCanvas.TILE*2/5 : 0);
			}

			// The pending state is committed only here, when the loop ends, and the new loop
			// starts from its first frame.
			state = nextState;
			frameIndex = loopStart;
		}
    	lastSurface = surfaceType;
    	// Keeps the frame inside the loop after loopStart moved forward, which the lift table at
    	// the next tick relies on.
    	if (frameIndex < loopStart)
    	{

    		frameIndex = loopStart;
    	}

    }


	private void setStateFrames(int state) {
		// With mode 0 each case sets only its own loop; with other modes a case continues into the
		// cases below it.
		int mode=SpriteSheet.mode;
		switch (state)
		{
			case STATE_GROUNDED:
				loopStart = 0;
				loopLength = 5;
				if (mode==0) return;


				
			case STATE_RISING:
				loopStart = 5;
				loopLength = 7;
				if (mode==0) return;
				
			case STATE_DESCENDING:
				loopStart = 12;
				loopLength = 4;
				cooldown = 6;
				if (mode==0) return;
				
			case STATE_EVADE:
				loopStart = 16;
				loopLength = 3;
				return;
		}
	}

	public void onKickKey(boolean press) {
		if (press)
			nextState = STATE_DESCENDING;
	}

	public void onIdle(boolean press) {
		
	}

	/**
	 * Pressing faces left and starts moving unless jump is held; release stops movement and resets
	 * speed to BASE_SPEED.
	 */
	public void onLeftKey(boolean press) {
		
		if (press)
		{
			
			nextState = STATE_GROUNDED;
			if(held==false)
			movingLeft = true;
			flipped = false;
			if (SpriteSheet.mode==0)
			return;
		}
		movingLeft = false;
		
		
		moveSpeed = BASE_SPEED;
	}

	public void onRightKey(boolean press) {
		
		if (press)
		{
			nextState = STATE_GROUNDED;			
			// Right movement starts only when not rising.
			if (state != STATE_RISING)
			movingRight = true;
			flipped = true;
			if (SpriteSheet.mode==0)
			return;
		}
		movingRight = false;
		
		moveSpeed = BASE_SPEED;
	}

	public void onJumpKey(boolean press) {
		if (press)
		{
			nextState = STATE_RISING;
	}
	// held mirrors the jump key on both press and release.
	held = press;
	}




}
