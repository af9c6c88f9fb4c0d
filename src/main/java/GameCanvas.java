import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game: runs the game thread, hands the menu (GameScreen) its paint, keys
 * and ticks while no game is on screen, and plays the five levels: the map,
 * the kangaroo, its baby, the walkers and bouncers, the camera and the texts.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Width in pixels of one map column and the height of one ground tile.
	 */
	static final int TILE = 27;
	/**
	 * Milliseconds a tick should last. run sleeps whatever the tick leaves of it, and the kangaroo
	 * is updated with this step.
	 */
	static final int TICK = 60;
	static final char WATER = 'w';
	/** Ticks the baby may stay out of the pouch before it is lost. */
	static final int BABY_TICKS = 250;
	/**
	 * Ticks a message stays on screen with play frozen: 30 × 60 ms, about 1.8 seconds.
	 */
	static final int MESSAGE_TICKS = 30;

	/**
	 * Each level's map, one character a 27-pixel column:
	 * '1' to '3' ground of that many tiles, 'w' water one tile deep.
	 */
	static final String maps[] =
		{
			"111111111111222111111ww1111111111111",
			"1111111222111111ww1111112221111111111111",
			"11111112221111ww1111122233321111111ww111111",
			"111111122211111ww11111222333222111111ww11111111",
			"1111112223332111ww111112221111ww11111222333211111111",
		};
	/** Each level's walkers: the column each starts on, with ground of one height to its right. */
	static final int walkerColumns[][] =
		{
			{ 9, 27 },
			{ 3, 20, 32 },
			{ 4, 17, 38 },
			{ 3, 18, 33, 42 },
			{ 2, 19, 26, 48, 40 },
		};
	/** Walk patterns (w walk, r turn), given to the walkers in turn. */
	static final String walkerPatterns[] = { "wwwwwwr", "wwwwwwwwwwr" };
	/** Each level's bouncers: the column each starts from. */
	static final int bouncerColumns[][] =
		{
			{ },
			{ 30 },
			{ 26, 40 },
			{ 20, 45 },
			{ 17, 34, 50 },
		};

	/**
	 * levelMinX is the middle of column 0 (27 / 2 = 13). levelMaxX is the middle of the last
	 * column, where the level is done. For the 36 columns of level 1 that is 36 × 27 − 13 = 959.
	 */
	public static int levelMinX[] = new int[maps.length];
	public static int levelMaxX[] = new int[maps.length];
	static
	{
		for (int i = 0; i < maps.length; i++)
		{
			levelMinX[i] = TILE / 2;
			levelMaxX[i] = maps[i].length() * TILE - TILE / 2;
		}
	}

	private BabyKangaroo midlet;
	public GameScreen gameData;
	public String menuLabels[];
	public int activeSlot;
	public int screenWidth, screenHeight;
	/** True while the game is on screen, false while the menu is. */
	public boolean running = false;
	public int levelIndex;
	int score;

	SpriteSheet sheet;
	Kangaroo kangaroo;
	Bird bird;
	HelpMessage help;
	Walker walkers[][];
	Bouncer bouncers[][];

	private Thread thread;
	private boolean imagesLoaded = false;
	int cameraX, cameraY;
	String message;
	int messageTicks;
	/** The game ends when the message shown now is gone. */
	boolean ending;

	public GameCanvas(BabyKangaroo midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		gameData = new GameScreen(this);
		sheet = new SpriteSheet(gameData);
		bird = new Bird(sheet);
		kangaroo = new Kangaroo(sheet, this, bird);
		help = new HelpMessage(sheet);
		// One set of enemies per level is made once and reused. startLevel puts them back each
		// time a level starts.
		walkers = new Walker[maps.length][];
		bouncers = new Bouncer[maps.length][];
		for (int level = 0; level < maps.length; level++)
		{
			walkers[level] = new Walker[walkerColumns[level].length];
			for (int i = 0; i < walkers[level].length; i++)
			{
				walkers[level][i] = new Walker(sheet);
				// Walkers take the patterns in turn: walkers 0, 2 and 4 get the first, walkers 1
				// and 3 the second.
				walkers[level][i].pattern = walkerPatterns[i % walkerPatterns.length];
			}
			bouncers[level] = new Bouncer[bouncerColumns[level].length];
			for (int i = 0; i < bouncers[level].length; i++)
				bouncers[level][i] = new Bouncer(sheet);
		}
	}

	public void start()
	{
		// run goes on only while thread is the thread running it. Calling start again retires the
		// old loop, and shutdown ends the loop after its current tick.
		thread = new Thread(this);
		thread.start();
	}

	public void pause()
	{
		// paused is static on SpriteSheet. While it is set, the loop keeps sleeping but neither
		// steps nor paints.
		SpriteSheet.paused = true;
	}

	public void resume()
	{
		SpriteSheet.paused = false;
	}

	public void shutdown()
	{
		thread = null;
	}

	public void run()
	{
		Thread current = Thread.currentThread();
		while (thread == current)
		{
			long tickStart = System.currentTimeMillis();
			if (!SpriteSheet.paused)
			{
				if (running) step();
				else
				{
					gameData.update();
					// Menu state 10 quits the MIDlet. Only this loop checks it, so quitting needs
					// the thread running and unpaused.
					if (gameData.currentState == 10) exitGame();
				}
				repaint();
				serviceRepaints();
			}
			// Sleeps what is left of the 60 ms, but at least 5 ms. A tick of 20 ms sleeps 40; a
			// tick of 70 ms sleeps 5.
			long rest = TICK - (System.currentTimeMillis() - tickStart);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {}
		}
	}

	public void exitGame()
	{
		midlet.quit();
	}

	/**
	 * New game or, when gameData.resumed, the game kept in the active slot.
	 */
	public void startGame()
	{
		// If loadImages fails, loadTiles is not tried, and the next start tries both again.
		if (!imagesLoaded)
			imagesLoaded = sheet.loadImages() && sheet.loadTiles(0);
		levelIndex = 0;
		kangaroo.lives = 5;
		score = 0;
		if (gameData.resumed)
		{
			// Slots keep the level counted from 1.
			levelIndex = gameData.slotLevels[activeSlot] - 1;
			kangaroo.lives = gameData.slotLives[activeSlot];
			score = (int) gameData.slotScores[activeSlot];
			// Cleared so that the next start is a new game unless this flag is set again.
			gameData.resumed = false;
		}
		// startLevel also writes this start into the active slot, so a new game overwrites the
		// slot's progress.
		startLevel();
		gameData.resetState();
		running = true;
	}

	/**
	 * Puts the actors at the start of the level and keeps the progress in the active slot.
	 */
	void startLevel()
	{
		kangaroo.x = levelMinX[levelIndex];
		// y grows downward, and ground tops are 0 or negative.
		kangaroo.y = findGround(kangaroo.x, 0, false);
		kangaroo.state = 0;
		kangaroo.nextState = Kangaroo.STATE_GROUNDED;
		kangaroo.frameIndex = kangaroo.loopStart = kangaroo.loopLength = 0;
		kangaroo.cooldown = kangaroo.jumpPower = 0;
		kangaroo.flipped = true;
		kangaroo.clearInput();
		// The saved point is where the kangaroo goes back to after a hit.
		kangaroo.saveState();
		bird.active = false;
		bird.state = Bird.STATE_IDLE;
		bird.waitTicks = 0;
		help.visible = false;
		messageTicks = 0;
		ending = false;
		for (int i = 0; i < walkers[levelIndex].length; i++)
		{
			Walker walker = walkers[levelIndex][i];
			// The middle of the walker's column: column 9 gives 9 × 27 + 13 = 256.
			walker.x = walkerColumns[levelIndex][i] * TILE + TILE / 2;
			walker.y = findGround(walker.x, 0, false);
			walker.fallTimer = -1;
			walker.frameIndex = 0;
			walker.visible = true;
			walker.flipped = false;
		}
		for (int i = 0; i < bouncers[levelIndex].length; i++)
		{
			bouncers[levelIndex][i].x = bouncerColumns[levelIndex][i] * TILE + TILE / 2;
			bouncers[levelIndex][i].y = -10;
			bouncers[levelIndex][i].flipped = false;
		}
		// Each slot has three records, starting at recordSlotsStart: the level counted from 1, the
		// lives, and the score text. Restart level reads them back, so they hold the state at this
		// level's start, with the previous level's bonus already added.
		int slot = activeSlot;
		gameData.slotLevels[slot] = levelIndex + 1;
		gameData.slotLives[slot] = kangaroo.lives;
		gameData.slotScores[slot] = score;
		gameData.slotScoreTexts[slot] = "" + score;
		// A failed write is ignored. The slot in memory is updated all the same.
		try {
			gameData.writeText(gameData.recordSlotsStart + 3 * slot, "" + (levelIndex + 1));
			gameData.writeText(gameData.recordSlotsStart + 3 * slot + 1, "" + kangaroo.lives);
			gameData.writeText(gameData.recordSlotsStart + 3 * slot + 2, gameData.slotScoreTexts[slot]);
		} catch (Exception e) {}
	}

	/**
	 * One tick of play.
	 */
	void step()
	{
		// While a message shows, nothing moves. When an ending message runs out, the game goes
		// back to the menu.
		if (messageTicks > 0)
		{
			if (--messageTicks == 0 && ending) gameData.resetGame();
			return;
		}
		kangaroo.update((short) TICK);
		bird.advance();
		for (int i = 0; i < walkers[levelIndex].length; i++)
		{
			walkers[levelIndex][i].advance();
			meet(walkers[levelIndex][i]);
		}
		for (int i = 0; i < bouncers[levelIndex].length; i++)
		{
			bouncers[levelIndex][i].advance();
			meet(bouncers[levelIndex][i]);
		}
		// 250 ticks of 60 ms is 15 seconds. A count of exactly 250 is still in time.
		if (bird.active && bird.waitTicks > BABY_TICKS)
		{
			bird.active = false;
			hit();
			showMessage(26, false);
		}
		// The return point is saved only while the kangaroo stands with no cooldown.
		if (kangaroo.state == Kangaroo.STATE_GROUNDED && kangaroo.cooldown == 0)
			kangaroo.saveState();

		if (kangaroo.lives == 0)
			showMessage(24, true);
		else if (kangaroo.x >= levelMaxX[levelIndex] && !bird.active)
		{
			score += 100;
			// After the last level the game ends with a message instead of starting a new level.
			if (levelIndex == gameData.levels - 1)
				showMessage(25, true);
			else
			{
				levelIndex++;
				startLevel();
			}
		}

		int mapWidth = maps[levelIndex].length() * TILE;
		// Centres the kangaroo, clamped to the map. With a 240-pixel screen on the 972-pixel first
		// map, x 100 gives 0, x 500 gives 380 and x 950 gives 732. A map narrower than the screen
		// gives 0.
		cameraX = Math.max(0, Math.min(kangaroo.x - screenWidth / 2, mapWidth - screenWidth));
		// Ground top 0 is drawn at row 100. The view follows only above y −18: y −54 gives 136.
		cameraY = Math.max(100, 82 - kangaroo.y);
		// HELP! shows on the side where the baby is out of view: 0 for left, 1 for right.
		if (bird.active && !bird.isInView(cameraX, 0, screenWidth, screenHeight))
			help.showOnSide(bird.x < cameraX ? 0 : 1);
		else
			help.visible = false;
		help.advance();
	}

	/**
	 * The kangaroo meets an enemy: a jump passes over it, a kick knocks a
	 * walker out, any other touch is a hit.
	 */
	private void meet(Actor enemy)
	{
		// A rising kangaroo never meets anything, which is how a jump passes over an enemy.
		if (kangaroo.state == Kangaroo.STATE_RISING || !kangaroo.collidesWith(enemy)) return;
		// Only a descending kangaroo scores, and only when the enemy's tryAction returns true.
		// Otherwise the kick counts as a hit too.
		if (kangaroo.state == Kangaroo.STATE_DESCENDING && enemy.tryAction())
			score += 10;
		else
			hit();
	}

	private void hit()
	{
		// The sound plays only when the kangaroo's tryAction takes the hit.
		if (kangaroo.tryAction()) Sound.hit(Display.getDisplay(midlet));
	}

	private void showMessage(int line, boolean end)
	{
		message = gameData.strings[line];
		messageTicks = MESSAGE_TICKS;
		ending = end;
	}

	private char column(int x)
	{
		String map = maps[levelIndex];
		// An x outside the map reads the column at that edge.
		int column = x / TILE;
		if (column < 0) column = 0;
		if (column >= map.length()) column = map.length() - 1;
		return( map.charAt(column) );
	}

	/**
	 * @return The code of the column under x, or its AIR code (negative) where y is above its top
	 */
	public int surfaceAt(int x, int y)
	{
		int code = column(x);
		// Column codes are the map characters, all positive, so a negated code is never taken for
		// ground.
		return( y < groundY(code) ? -code : code );
	}

	/**
	 * @return 0 for AIR, 2 for water, 1 for other ground
	 */
	public int surfaceTypeOf(int code)
	{
		if (code < 0) return( 0 );
		return( code == WATER ? 2 : 1 );
	}

	/**
	 * @return The top of the column of that code: 0 for one tile, a tile higher for each more
	 */
	public int groundY(int code)
	{
		// abs lets AIR codes give the top of their column too.
		code = Math.abs(code);
		// '1' gives 0, '2' gives −27 and '3' gives −54. Water has the same top as one tile.
		return( code == WATER ? 0 : -(code - '1') * TILE );
	}

	/**
	 * @return The top of the column under x
	 */
	public int findGround(int x, int y, boolean flag)
	{
		// y and flag are not used.
		return( groundY(column(x)) );
	}

	protected void paint(Graphics g)
	{
		if (!running)
		{
			gameData.paint(g);
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(SpriteSheet.palette[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);

		String map = maps[levelIndex];
		// Draws only the columns that reach into the view, stopping at the map's end.
		for (int column = cameraX / TILE; column < map.length() && column * TILE < cameraX + screenWidth; column++)
		{
			char code = map.charAt(column);
			int top = groundY(code);
			// Tiles run down from the column's top until they pass the bottom of the screen. The
			// top tile is drawn with 6 for water and 0 otherwise; lower tiles use 1.
			for (int tile = 0; top + tile * TILE + cameraY < screenHeight; tile++)
				sheet.drawTile(g, tile, tile > 0 ? 1 : code == WATER ? 6 : 0, column * TILE - cameraX, top + tile * TILE + cameraY);
		}

		for (int i = 0; i < walkers[levelIndex].length; i++)
			if (walkers[levelIndex][i].isInView(cameraX, 0, screenWidth, screenHeight))
				walkers[levelIndex][i].render(g, -cameraX, cameraY);
		for (int i = 0; i < bouncers[levelIndex].length; i++)
			if (bouncers[levelIndex][i].isInView(cameraX, 0, screenWidth, screenHeight))
				bouncers[levelIndex][i].render(g, -cameraX, cameraY);
		// The bird and kangaroo skip the isInView check. They are drawn after the enemies, so they
		// show on top.
		bird.render(g, -cameraX, cameraY);
		kangaroo.render(g, -cameraX, cameraY);
		help.render(g, 0, 0);

		String strings[] = gameData.strings;
		g.setFont(gameData.smallFont);
		sheet.drawOutlinedString(g, strings[21] + " " + (levelIndex + 1), 2, 2, Graphics.TOP | Graphics.LEFT);
		sheet.drawOutlinedString(g, strings[22] + " " + kangaroo.lives, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		sheet.drawOutlinedString(g, strings[23] + " " + score, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (messageTicks > 0)
		{
			g.setFont(gameData.plainFont);
			sheet.drawOutlinedString(g, message, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (!running)
			gameData.keyPressed(keyCode);
		else if (keyCode == -6 || keyCode == -7)
		{
			// Pause into the menu
			running = false;
			gameData.itemEnabled[0] = gameData.itemEnabled[3] = gameData.itemEnabled[5] = true;
			gameData.reset();
			// Keys held at the pause are dropped, so they do not steer after Continue.
			kangaroo.clearInput();
		}
		else steer(keyCode, true);
	}

	protected void keyReleased(int keyCode)
	{
		if (running) steer(keyCode, false);
	}

	private void steer(int keyCode, boolean press)
	{
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for a key code that is not valid.
			// action then stays 0 and the key does nothing.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {}

		if (action == LEFT) kangaroo.onLeftKey(press);
		else if (action == RIGHT) kangaroo.onRightKey(press);
		else if (action == UP || action == FIRE) kangaroo.onJumpKey(press);
		else if (action == DOWN) kangaroo.onKickKey(press);
	}
}
