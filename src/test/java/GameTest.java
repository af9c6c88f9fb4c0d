/*
 * Plays the real MIDlet in MicroEmulator's headless device: startEmulator launches it once,
 * restart gives each test a fresh canvas whose thread is halted, and press, hold and tick stand in
 * for the device by sending key codes and calling step or the menu's update. Play tests poke actor
 * fields to stage a scene, then tick until a kangaroo state is reached.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays Baby Kangaroo in MicroEmulator's off-screen device with key presses, as a player would.
 * The game thread is paused: each test ticks the game itself.
 */
public class GameTest
{
	/**
	 * Static, as JUnit makes a new GameTest per test while the emulator starts once.
	 */
	static BabyKangaroo midlet;
	GameCanvas canvas;
	GameScreen menu;
	Kangaroo kangaroo;

	@BeforeClass
	public static void startEmulator() throws Exception
	{
		// A daemon thread, so this method can poll for the MIDlet and the emulator cannot hold the
		// JVM open.
		Thread emulator = new Thread()
		{
			public void run()
			{
				Headless.main(new String[] { "--usesystemclassloader", "BabyKangaroo" });
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		// Polls every 50 ms, at most 200 times, for a BabyKangaroo with a canvas and a context; on
		// timeout it goes on and later steps fail.
		for (int i = 0; i < 200 && (midlet == null || midlet.canvas == null || MIDletBridge.getMIDletContext(midlet) == null); i++)
		{
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() instanceof BabyKangaroo)
				midlet = (BabyKangaroo) MIDletBridge.getCurrentMIDlet();
		}
		Thread.sleep(200);	// startApp starts the canvas it has just made
	}

	/** Each test starts the MIDlet's game anew: a new canvas, reading the record store. */
	@Before
	public void restart() throws Exception
	{
		// run() loops only while its thread field is the running thread, so clearing it ends the
		// old loop.
		midlet.canvas.shutdown();
		midlet.VSERV_BCI_orgApp_Start_000();
		midlet.VSERV_BCI_orgApp_Start_001();
		canvas = midlet.canvas;
		menu = canvas.gameData;
		kangaroo = canvas.kangaroo;
		// SpriteSheet.paused is static, so run() halts for every canvas and only tick() advances
		// the game.
		canvas.pause();
	}

	void press(int action)
	{
		canvas.keyPressed(canvas.getKeyCode(action));
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	/** Holds a key down for some ticks. */
	void hold(int action, int ticks)
	{
		// The key stays down across the ticks, unlike press.
		canvas.keyPressed(canvas.getKeyCode(action));
		tick(ticks);
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	void tick(int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			// One pass of run() without its sleep or its exit check.
			if (canvas.running) canvas.step();
			else menu.update();
			// A fresh off-screen image per tick runs paint, so a paint error fails the test.
			Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
			canvas.paint(screen.getGraphics());
		}
	}

	String current()
	{
		return menu.itemIds[menu.cursor];
	}

	boolean shown(String item)
	{
		for (int i = 0; i < menu.itemIds.length; i++)
			if (menu.itemIds[i].equals(item)) return true;
		return false;
	}

	/** Moves down the menu to the item and takes it. */
	void choose(String item)
	{
		// Asserted first, since the loop would never end on a missing item; DOWN wraps, so any
		// item is reached.
		assertTrue(item + " is in the menu", shown(item));
		while (!current().equals(item)) press(Canvas.DOWN);
		press(Canvas.FIRE);
	}

	void newGame()
	{
		choose("New game");
		tick(2);
	}

	void pauseIntoMenu()
	{
		// -6 is one of the soft keys that, while running, stop play, enable menu items 0, 3 and 5
		// and reset the menu.
		canvas.keyPressed(-6);
	}

	/** Knocks this level's enemies out of the way. */
	void clearEnemies()
	{
		// startLevel sets visible back only for walkers, so hidden bouncers stay hidden after a
		// level restart.
		for (int i = 0; i < canvas.walkers[canvas.levelIndex].length; i++)
			canvas.walkers[canvas.levelIndex][i].visible = false;
		for (int i = 0; i < canvas.bouncers[canvas.levelIndex].length; i++)
			canvas.bouncers[canvas.levelIndex][i].visible = false;
	}

	void tickUntil(int state)
	{
		// At most 40 ticks, so an unreached state fails instead of hanging.
		for (int i = 0; i < 40 && kangaroo.state != state; i++) tick(1);
		assertEquals(state, kangaroo.state);
	}

	void nextLevel()
	{
		// The next step ends the level here only while the baby is in the pouch, adding 100.
		kangaroo.x = GameCanvas.levelMaxX[canvas.levelIndex];
		tick(1);
	}

	/** Puts the kangaroo at x on the ground, at rest. */
	void standAt(int x)
	{
		kangaroo.x = x;
		kangaroo.y = canvas.findGround(x, 0, false);
		// saveState makes this the point a hit sends the kangaroo back to.
		kangaroo.saveState();
		tick(6);
	}

	// What a player does

	@Test
	public void startShowsTheTitleAndTheMenu() throws Exception
	{
		for (int i = 0; i < 20 && Display.getDisplay(midlet).getCurrent() != canvas; i++)
			Thread.sleep(50);
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertFalse(canvas.running);
		assertEquals("New game", menu.itemIds[0]);
		assertTrue(shown("Help") && shown("Sound") && shown("About") && shown("Exit"));
		assertFalse(shown("Resume") || shown("Save game") || shown("Statistics"));
		tick(10);
		assertTrue("the selected item is typed in", menu.typeCount > 1);
	}

	@Test
	public void menuMovesWrapsScrollsAndGoesBack()
	{
		press(Canvas.UP);
		assertEquals("Exit", current());
		press(Canvas.DOWN);
		assertEquals("New game", current());
		choose("Help");
		assertEquals(6, menu.currentState);
		canvas.keyPressed(-6);
		assertEquals(0, menu.currentState);
		assertEquals("Help", current());

		newGame();
		pauseIntoMenu();
		// Paused, the list exceeds rowLimit, so wrapping to Exit scrolls to scrollIndex = length −
		// rowLimit and wrapping to Resume back to 0.
		assertTrue(menu.itemIds.length > menu.rowLimit);
		press(Canvas.UP);
		assertEquals("Exit", current());
		assertEquals(menu.itemIds.length - menu.rowLimit, menu.scrollIndex);
		press(Canvas.DOWN);
		assertEquals("Resume", current());
		assertEquals(0, menu.scrollIndex);
	}

	@Test
	public void newGameLoadsTheArtThenStartsLevelOne()
	{
		choose("New game");
		assertNotNull(canvas.sheet.images[SpriteSheet.imageNames.length - 1]);
		assertNotNull(canvas.sheet.tileImageT);
		assertTrue(canvas.running);
		assertEquals(0, canvas.levelIndex);
		assertEquals(5, kangaroo.lives);
		assertEquals(0, canvas.score);
		assertEquals(GameCanvas.levelMinX[0], kangaroo.x);
		tick(2);
		assertEquals(Kangaroo.STATE_GROUNDED, kangaroo.state);
		assertFalse(canvas.bird.active);
	}

	@Test
	public void playWalksJumpsAndKicks()
	{
		newGame();
		int x = kangaroo.x;
		hold(Canvas.RIGHT, 5);
		assertTrue(kangaroo.x > x);
		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		tickUntil(Kangaroo.STATE_GROUNDED);
		assertTrue("the baby fell out at the jump", canvas.bird.active);
		hold(Canvas.DOWN, 1);
		tickUntil(Kangaroo.STATE_DESCENDING);
		tickUntil(Kangaroo.STATE_GROUNDED);

		// a turned walker's second frame is that frame mirrored: the right half of its image
		int[] pixels = new int[38 * 27];
		// Left 19 columns blue, right 19 red; drawn at (50, 50) with no camera offset, the pixel
		// at (45, 40), left of the anchor, must be red.
		for (int i = 0; i < pixels.length; i++) pixels[i] = i % 38 < 19 ? 0xFF0000FF : 0xFFFF0000;
		canvas.sheet.images[0] = Image.createRGBImage(pixels, 38, 27, false);
		Walker walker = canvas.walkers[0][0];
		walker.x = walker.y = 50;
		walker.frameIndex = 1;
		walker.flipped = true;
		Image screen = Image.createImage(128, 128);
		walker.render(screen.getGraphics(), 0, 0);
		screen.getRGB(pixels, 0, 1, 45, 40, 1, 1);
		assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
	}

	@Test
	public void pauseAndResumePopupContinuesRestartsOrEnds()
	{
		newGame();
		hold(Canvas.RIGHT, 10);
		int x = kangaroo.x;
		pauseIntoMenu();
		assertFalse(canvas.running);
		assertTrue(shown("Resume") && shown("Save game") && shown("Statistics"));
		choose("Resume");
		// The popup's cursor starts at the first choice, which FIRE takes as Continue.
		assertEquals(1, menu.popupState);
		press(Canvas.FIRE);
		assertTrue("Continue", canvas.running);
		assertEquals(x, kangaroo.x);

		Walker walker = canvas.walkers[0][0];
		for (int step = 0; step < 2; step++)
		{
			// a walker knocked out at either step of its walk is back
			tick(1);
			walker.tryAction();
			tick(40);
			pauseIntoMenu();
			choose("Resume");
			// DOWN reaches Restart level: resumed makes startGame reload the slot saved at the
			// level start, and startLevel shows every walker again.
			press(Canvas.DOWN);
			press(Canvas.FIRE);
			assertTrue("Restart level", canvas.running);
			assertEquals(GameCanvas.levelMinX[0], kangaroo.x);
			tick(2);
			assertTrue(walker.visible);
		}

		pauseIntoMenu();
		choose("Resume");
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertFalse("End game", canvas.running);
		assertEquals(0, menu.popupState);
		assertFalse(shown("Resume"));
	}

	@Test
	public void saveGameShowsItsMessageThenContinueFromTheSavedLevelAfterARestart() throws Exception
	{
		newGame();
		clearEnemies();
		// tryAction is what hit() calls, so a life goes: the slot will hold level 2, 4 lives,
		// score 100.
		kangaroo.tryAction();
		tickUntil(Kangaroo.STATE_GROUNDED);
		nextLevel();
		pauseIntoMenu();
		choose("Save game");
		assertEquals(3, menu.currentState);
		tick(40);
		assertEquals(0, menu.currentState);
		assertTrue(shown("Continue"));
		assertFalse(shown("Save game"));

		// A new canvas reads the record store, so Continue comes only from what startLevel wrote.
		restart();
		choose("Continue");
		assertTrue(canvas.running);
		assertEquals(1, canvas.levelIndex);
		assertEquals(4, kangaroo.lives);
		assertEquals(100, canvas.score);
	}

	@Test
	public void statisticsShowTheSlot()
	{
		newGame();
		pauseIntoMenu();
		choose("Statistics");
		assertEquals(5, menu.currentState);
		assertTrue(menu.wrappedLines.contains("Level: 1"));
		assertTrue(menu.wrappedLines.contains("Lives: 5"));
		assertTrue(menu.wrappedLines.contains("Score: 0"));
	}

	@Test
	public void helpIsWrappedWholeAndScrolls()
	{
		choose("Help");
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < menu.wrappedLines.size(); i++)
		{
			String line = menu.wrappedLines.elementAt(i).toString();
			// Joined by single spaces the lines must give the help text back, newlines as spaces,
			// so no word is dropped or split.
			assertTrue(line, line.trim().length() > 0 && menu.smallFont.stringWidth(line.trim()) < menu.wrapWidth);
			words.append(line.trim()).append(' ');
		}
		String help = menu.helpText.replace('\n', ' ').trim();
		assertEquals(help, words.toString().replaceAll(" +", " ").trim());

		assertTrue(menu.lastPage > 0);
		int offset = menu.scrollOffset;
		press(Canvas.DOWN);
		tick(10);
		assertEquals(1, menu.scrollPage);
		assertTrue(menu.scrollOffset <= offset - menu.pageHeight);
		assertTrue("the scroll bar moves", menu.scrollRow > menu.scrollMin);
		press(Canvas.UP);
		tick(10);
		assertEquals(offset, menu.scrollOffset);
	}

	@Test
	public void soundOptionsToggleAndAreKept() throws Exception
	{
		boolean music = menu.musicFlag, vibration = menu.vibeFlag;
		choose("Sound");
		assertEquals(8, menu.currentState);
		press(Canvas.FIRE);
		assertEquals(!music, menu.musicFlag);
		assertEquals(!music, Sound.music);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(!vibration, menu.vibeFlag);
		assertEquals(!vibration, Sound.vibration);
		canvas.keyPressed(-6);
		newGame();

		restart();
		assertEquals(!music, menu.musicFlag);
		assertEquals(!vibration, menu.vibeFlag);
		assertEquals(!music, Sound.music);
	}

	@Test
	public void aboutShowsTheCredits()
	{
		choose("About");
		assertEquals(9, menu.currentState);
		assertTrue(menu.wrappedLines.contains("Alan Marsh"));
	}

	@Test
	public void pauseAppStopsTheGameAndStartGoesOn() throws Exception
	{
		newGame();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		canvas.resume();
		access.pauseApp();
		assertTrue(SpriteSheet.paused);
		assertFalse(Sound.playing);
		int x = kangaroo.x;
		// RIGHT stays held; 300 ms is about five 60 ms ticks of the real thread.
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		Thread.sleep(300);
		assertEquals("no tick while paused", x, kangaroo.x);
		access.startApp();
		assertFalse(SpriteSheet.paused);
		assertTrue(Sound.playing);
		Thread.sleep(300);
		assertTrue(kangaroo.x > x);
		canvas.pause();

		// paused on the start screen, before there is a canvas
		canvas.shutdown();
		midlet.VSERV_BCI_orgApp_Start_000();
		access.pauseApp();
		access.startApp();
		assertNotNull(midlet.canvas);
	}

	// The rules of play

	@Test
	public void theKangarooStepsUpFallsOffLedgesAndStandsLowerInWater()
	{
		newGame();
		clearEnemies();
		// level 1: ground one tile high, two tiles from column 12 to 14, water at 21 and 22
		standAt(11 * GameCanvas.TILE);
		hold(Canvas.RIGHT, 8);
		tickUntil(Kangaroo.STATE_GROUNDED);
		// From column 11 it steps up onto column 12, whose top is groundY('2') = -(2 − 1) × 27 =
		// -27.
		assertEquals(-GameCanvas.TILE, kangaroo.y);

		// 14 × 27 + 20 = 398; three ticks right cross 405 into column 15, one tile, so it drops to
		// 0.
		standAt(14 * GameCanvas.TILE + 20);
		hold(Canvas.RIGHT, 3);
		assertEquals("falls off the ledge", Kangaroo.STATE_CLIMB, kangaroo.state);
		tickUntil(Kangaroo.STATE_GROUNDED);
		assertEquals(0, kangaroo.y);

		standAt(12 * GameCanvas.TILE + 3);
		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		tickUntil(Kangaroo.STATE_CLIMB);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		tickUntil(Kangaroo.STATE_GROUNDED);
		assertEquals("jumps down off the ledge", 0, kangaroo.y);

		// 21 × 27 + 13 = 580, mid water: groundY is 0 there, yet it stands at 54 / 5 = 10.
		standAt(21 * GameCanvas.TILE + 13);
		assertEquals(GameCanvas.TILE * 2 / 5, kangaroo.y);
	}

	@Test
	public void aJumpLandsOnAHigherColumn()
	{
		newGame();
		clearEnemies();
		// level 1: column 11 one tile high, column 12 two
		standAt(11 * GameCanvas.TILE + 10);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		assertTrue("jumps from column 11", kangaroo.x < 12 * GameCanvas.TILE);
		tickUntil(Kangaroo.STATE_GROUNDED);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(-GameCanvas.TILE, kangaroo.y);
	}

	@Test
	public void enemiesPassedOverByAJumpKnockedOutByAKickAndATouchCostsALife()
	{
		newGame();
		Walker walker = canvas.walkers[0][0];
		// Walker 0 starts at 9 × 27 + 13 = 256, so the spot saved is 156.
		standAt(walker.x - 100);
		int x = kangaroo.x;
		// Ten pixels apart they collide: a life goes and the kangaroo returns to the saved x.
		kangaroo.x = x + 30;
		walker.x = x + 40;
		tick(1);
		assertEquals(4, kangaroo.lives);
		tickUntil(Kangaroo.STATE_GROUNDED);
		assertEquals("back at the saved point", x, kangaroo.x);

		walker.x = x + 300;
		tick(40);
		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		// meet skips every collision while RISING.
		walker.x = x + 10;
		tick(3);
		assertEquals("a jump passes over", 4, kangaroo.lives);
		walker.x = x + 300;
		tickUntil(Kangaroo.STATE_GROUNDED);

		hold(Canvas.DOWN, 1);
		tickUntil(Kangaroo.STATE_DESCENDING);
		walker.x = x + 10;
		tick(2);
		assertEquals(10, canvas.score);
		assertFalse("knocked out", walker.visible);
		assertEquals(4, kangaroo.lives);

		nextLevel();
		Bouncer bouncer = canvas.bouncers[1][0];
		hold(Canvas.DOWN, 1);
		tickUntil(Kangaroo.STATE_DESCENDING);
		bouncer.x = kangaroo.x + 10;
		tick(1);
		// 110 is 10 for the walker plus 100 for the level; touched mid-kick the bouncer is not
		// knocked out and no life goes, but a touch ten ticks later costs one.
		assertEquals("a kick does not knock a bouncer out", 110, canvas.score);
		assertEquals(4, kangaroo.lives);
		tick(10);
		bouncer.x = kangaroo.x + 10;
		tick(1);
		assertEquals(3, kangaroo.lives);
	}

	@Test
	public void theBabyIsPickedUpFacingItCallsForHelpAndIsLostWhenLeftTooLong()
	{
		newGame();
		clearEnemies();
		Bird baby = canvas.bird;
		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		tickUntil(Kangaroo.STATE_GROUNDED);
		assertTrue(baby.active);
		// Faced opposite the kangaroo for the pick-up, and kept at its x for up to six ticks.
		baby.flipped = !kangaroo.flipped;
		for (int i = 0; i < 6 && baby.active; i++)
		{
			baby.x = kangaroo.x;
			tick(1);
		}
		assertFalse("picked up", baby.active);

		hold(Canvas.UP, 1);
		tickUntil(Kangaroo.STATE_RISING);
		tickUntil(Kangaroo.STATE_GROUNDED);
		// 400 pixels right is off screen, so step shows HELP on side 1; left of cameraX would give
		// side 0.
		baby.x = kangaroo.x + 400;
		tick(1);
		assertTrue(canvas.help.visible);
		assertTrue("HELP! on the right", canvas.help.x > canvas.screenWidth / 2);
		baby.x = kangaroo.x;
		baby.flipped = kangaroo.flipped;
		tick(1);
		assertFalse(canvas.help.visible);

		// step loses the baby when waitTicks > BABY_TICKS after bird.advance: a hit, and
		// strings[26].
		baby.waitTicks = GameCanvas.BABY_TICKS;
		tick(1);
		assertEquals(4, kangaroo.lives);
		assertEquals("Baby lost!", canvas.message);
		assertFalse("back in the pouch", baby.active);
	}

	@Test
	public void aLevelEndsWithTheBabyInThePouchAndTheGameEndsAfterTheLastOrTheLastLife() throws Exception
	{
		newGame();
		canvas.bird.active = true;
		// With the baby out the edge does nothing; back in, level two starts and its slot is
		// written.
		nextLevel();
		assertEquals(0, canvas.levelIndex);
		canvas.bird.active = false;
		nextLevel();
		assertEquals(1, canvas.levelIndex);
		assertEquals(100, canvas.score);
		assertEquals("the level start is kept", 2, menu.readDigit(0));
		assertEquals("100", menu.readText(2));
		while (canvas.levelIndex < 4) nextLevel();
		// On the last level the edge shows strings[25] with ending set; MESSAGE_TICKS later step
		// calls resetGame.
		nextLevel();
		assertEquals("Well done!", canvas.message);
		tick(GameCanvas.MESSAGE_TICKS);
		assertFalse(canvas.running);

		newGame();
		kangaroo.lives = 1;
		// With one life a hit leaves none, so the next step shows strings[24] and ends the game
		// the same way.
		kangaroo.tryAction();
		tick(1);
		assertEquals("Game over", canvas.message);
		tick(GameCanvas.MESSAGE_TICKS);
		assertFalse(canvas.running);
		assertFalse(shown("Resume"));
	}
}
