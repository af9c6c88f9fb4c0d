import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: loops the theme music while the game plays with Music on,
 * and plays the effects (a tone, a vibration) when the kangaroo is hit.
 * A media error leaves the game running without sound.
 */
public class Sound
{
	static boolean playing, music, effects, vibration;
	static Player theme;

	/**
	 * Called when the MIDlet starts, pauses or quits.
	 */
	public static void setPlaying(boolean on)
	{
		playing = on;
		update();
	}

	/**
	 * Takes the Music, Effects and Vibration options.
	 */
	public static void applyFlags(boolean musicOn, boolean effectsOn, boolean vibrationOn)
	{
		music = musicOn;
		effects = effectsOn;
		vibration = vibrationOn;
		update();
	}

	private static void update()
	{
		try {
			if (playing && music)
			{
				if (theme == null)
				{
					theme = Manager.createPlayer(Sound.class.getResourceAsStream("/snd/theme.mid"), "audio/midi");
					theme.setLoopCount(-1);
				}
				theme.start();
			}
			else if (theme != null) theme.stop();
		} catch (Exception e)
		{
			theme = null;
		}
	}

	/**
	 * The effects of a hit: a short tone and a vibration, as they are switched on.
	 */
	public static void hit(Display display)
	{
		try {
			if (effects) Manager.playTone(60, 200, 100);
		} catch (Exception e) {}
		if (vibration) display.vibrate(300);
	}
}
