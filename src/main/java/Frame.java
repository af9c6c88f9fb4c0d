/**
 * One animation frame of an Actor: the sprite it shows (an index into
 * SpriteSheet.frames[][]), its size, and where it is drawn from the actor's anchor.
 */
public class Frame
{
	public int offsetX, offsetY;
	public int width, height;
	public int spriteIndex;

	/**
	 * @param actor The actor the frame belongs to
	 */
	public Frame(Actor actor)
	{
	}
}
