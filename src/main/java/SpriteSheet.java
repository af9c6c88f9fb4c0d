import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and manages all sprite sheet images, and provides helper methods for
 * rendering sprites and tiles to Graphics buffers.
 *
 * <p>Sprites are loaded from individual PNG files in the /img/ classpath
 * directory. Sprite data is defined in the static frames[][] table where
 * each entry is {imageIndex, x, y, width, height}.</p>
 */
public class SpriteSheet
{
	/**
	 * Tiles are 27x27 px.
	 */
	private static final int SPRITE_WIDTH = 27;
	private static final int SPRITE_HEIGHT = 27;

	public Image images[];

	/**
	 * Loads all sprite images, reporting load progress up to 60.
	 * @return true if every image loaded successfully
	 */
	public boolean loadImages()
	{
		images = new Image[imageNames.length];
		// Returns false on the first image that fails to load. Progress is reported after each
		// image as i*60/13, so the last value is 55 and the remainder comes from loadTiles.
		for (int i=0; ; i++)
		{
			if (i<images.length)
			{
				try {
					images[i] = Image.createImage("/img/"+imageNames[i]+".png");
				} catch (Exception e)
				{	
					return(false);
				}
			}
			else if (mode==0) return(true);	// Resources loaded successfully
			game.setProgress(i*60/images.length);
		}
	}

	// Lay out sprite data

	public static int mode;
	public static boolean paused=false;
	/** Sprite name list **/
	public static final String imageNames[] = { "a_c", "a_m", "av", "c_c1", "c_c2", "c_co", "c_s", "ca1", "ca", "og", "pe", "c_r", "c_b" };
	/**
	 * The culling and clipping area for every draw.
	 */
	final int width=128, height=128;

	public static final int [] palette = new int[]
		{
			0xAADDEE,
			0x301F83,
			0x44
		};

		public static final int [] colors = new int[]
			{
				0x86D9EA,
				0xDD0000
			};

	public static final int [][] frames = new int[][]
					{																// ##
						{ 0, 0, 0, 19 ,27 }, // 00
						{ 0, 19, 0, 19  ,27 }, // 01
			{ 1, 0, 0, 24,16 }, // 02

						{ 2, 20, 0, 20  ,27 }, // 03
						{ 2, 0, 0, 20  ,27 }, // 04

						{ 3, 0, 0, 35,25 }, // 05

						{ 4, 0, 0, 23 ,36 }, // 06

						{ 3, 0, 0, 35,25 }, // 07
						{ 5, 0, 0, 83, 26 }, // 08

						{ 6, 0, 0, 28 ,25 }, // 09
						{ 6, 3 ,25 ,25 ,48 }, // 10

						{ 7, 0, 0, 18 ,20 }, // 11
						{ 7, 18, 0, 18 ,20 }, // 12

						{ 8, 0, 0, 18 ,17 }, // 13

						{ 9, 24, 25, 10  ,7 }, // 14
						{ 9, 0 , 0, 12, 35 }, // 15
						{ 9, 13, 0,  9 ,13 }, // 16

						{ 9, 14, 13, 7 ,12 }, // 17
						{ 9, 24, 13, 10 ,12 }, // 18
						
						{ 9, 23, 0, 12,13 }, 								// 19
					{ 9, 12, 25, 11,10 }, 								// 20

						{ 10, 0, 0, 31, 25 }, // 21
						{ 10, 0, 25, 31, 25 }, // 22

						{ 10, 0, 50, 31, 13 }, // 23
						{ 10, 0, 63, 31, 13 }, // 24

						{ 12, 0, 0, 14, 11 }, // 25
				{ 11, 0, 0, 14, 11 }, // 26

	};

	/**
	 * Draws a sprite from the sprite sheet at the given location.
	 * @param g          The Graphics to draw onto
	 * @param frame      Index into frames[][] for the sprite to draw
	 * @param x, y       Top-left position on screen
	 * @param reversed   If true, draws the sprite flipped horizontally
	 */
	
	
	public void drawSprite(Graphics g, int frame, int x, int y, boolean reversed)
	{
		
		DirectGraphics dgt = DirectUtils.getDirectGraphics(g);
	
		 {
			// Sprites that are fully off the 128x128 area are skipped.
			if (x+frames[frame][3]<=0) return;			// Completely left of the screen
			else if (y+frames[frame][4]<=0) return;		// Completely above the screen
			else if (x>=width) return;		// Right of the screen
			else if (y>=height) return;	// Below the screen
		}

		// The clip is cut to the on-screen part of the sprite. The whole sheet is then drawn so
		// that the sprite's source rect lands at x,y, and the clip hides the rest.
		int cx=x, cy=y, cw=frames[frame][3], ch=frames[frame][4];

		if (cx<0)
		{
			cw+=cx;
			cx=0;
		}
		if (cx>width) cx=width;
		if (cy<0)
		{
			ch+=cy;
			cy=0;
		}
		if (cy>height) cy=height;
		if (cx+cw>width) cw=width-cx;
		if (cy+ch>height) ch=height-cy;

		g.setClip(cx, cy, cw, ch);

		// After a horizontal flip the source x becomes imageWidth - srcX - width. For example, in
		// a 36 px image an 18 px sprite at srcX 18 lands at 0.
		dgt.drawImage(images[frames[frame][0]], x - (reversed? images[frames[frame][0]].getWidth()-frames[frame][1]-frames[frame][3] : frames[frame][1]), y-frames[frame][2], g.TOP | g.LEFT, (reversed? DirectGraphics.FLIP_HORIZONTAL : 0) );


		// The full clip is restored for later drawing.
		g.setClip(0, 0, width, height);
}



	/**
	 * Draws a sprite from the sprite sheet. When reversed, the image is flipped
	 * horizontally and the sprite's source offset is mirrored within the image.
	 * @param g         The Graphics to draw onto
	 * @param frame     Index into frames[][] for the sprite to draw
	 * @param x, y      Top-left position on screen
	 * @param reversed  If true, draws the sprite reversed horizontally
	 */
    public void drawSpriteMirrored(Graphics g, int frame, int x, int y, boolean reversed)
	{
		DirectGraphics dgt = DirectUtils.getDirectGraphics(g);
	
		 {
			if (x+frames[frame][3]<=0) return;			// Completely left of the screen
			else if (y+frames[frame][4]<=0) return;		// Completely above the screen
			else if (x>=width) return;		// Right of the screen
			else if (y>=height) return;	// Below the screen
		}

		int cx=x, cy=y, cw=frames[frame][3], ch=frames[frame][4];

		if (cx<0)
		{
			cw+=cx;
			cx=0;
		}
		if (cx>width) cx=width;
		if (cy<0)
		{
			ch+=cy;
			cy=0;
		}
		if (cy>height) cy=height;
		if (cx+cw>width) cw=width-cx;
		if (cy+ch>height) ch=height-cy;

		g.setClip(cx, cy, cw, ch);

		if (reversed)
		{
			
			dgt.drawImage(images[frames[frame][0]], x - (images[frames[frame][0] ].getWidth()- frames[frame][1]-frames[frame][3]), y-frames[frame][2], g.TOP | g.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			// In mode 0 this returns so the unflipped draw below does not also run.
			if (mode==0)
			{
				
				g.setClip(0, 0, width, height);
			
				return;
			}
		}
		dgt.drawImage(images[frames[frame][0]], x - frames[frame][1], y-frames[frame][2], g.TOP | g.LEFT, 0);


		g.setClip(0, 0, width, height);

	}

	// Tile management

	private GameScreen game;
	public Image tileImageR;	// Tile strip image
	public Image tileImageT;	// Single tile image

	/**
	 * Loads the tile images from img/t_r.png and img/t_t.png,
	 * reporting load progress 70 and 100.
	 * @return true if both tile images loaded successfully
	 */
	public boolean loadTiles(int unused)
	{
		// Progress is reported as 70 after the strip loads and 100 after the single tile. The
		// argument is not read.
		try {
			tileImageR = Image.createImage("/img/t_r.png");
			game.setProgress(70);
			tileImageT = Image.createImage("/img/t_t.png");
			game.setProgress(100);
		} catch (Exception e)
		{
			return(false);
		}

		return(true);
	}

	 public void drawTile(Graphics g, int stack, int tileType, int x, int y)
		{
			
			int drawTileType=mapTileIndex(tileType);
			
			
			// Unmapped types draw nothing. Indices 9 and up use the single tile image, drawn
			// without clipping.
			if(drawTileType==-1)return;
			else if (drawTileType>=9)
			{
				g.drawImage(tileImageT, x, y, g.LEFT | g.TOP);
				if(mode==0)
				return;
							}
			
			if (x+SPRITE_WIDTH<=0) return;
			else if (y+SPRITE_HEIGHT<=0) return;
			else if (x>=width) return;
			else if (y>=height) return;

				int cx=x, cy=y, cw=SPRITE_WIDTH, ch=SPRITE_HEIGHT;

				if (cx<0)
				{
					cw+=cx;
					cx=0;
				}
				if (cx>width) cx=width;
				if (cy<0)
				{
					ch+=cy;
					cy=0;
				}
				if (cy>height) cy=height;
				if (cx+cw>width) cw=width-cx;
				if (cy+ch>height) ch=height-cy;
				// The strip stacks tiles vertically, so tile n is drawn shifted up n*27 px; tile 3
				// is drawn at y-81.
				g.setClip(cx, cy, cw, ch);
			// Draw a tile
			g.drawImage(tileImageR, x, y - drawTileType*SPRITE_HEIGHT, g.LEFT | g.TOP);

			g.setClip(0, 0, width, height);

		}

	public int mapTileIndex(int index) {
		// Types 0-5 keep their index, 6-11 become 9-14 (the single tile), and 12-14 become 6-8.
		// Anything else gives -1.
		if (index>=0 && index<=5) return index;
		if (index>=6 && index<=11) return index+3;
		if (index>=12 && index<=14) return index-6;
		return -1;
	}
	
	/**
	 * Constructor.
	 * @param parent The game this belongs to
	 */
	public SpriteSheet(GameScreen parent)
	{
		game = parent;
	}
	void drawOutlinedString(Graphics g, String s, int x, int y, int anchor) {
		// Four black copies offset diagonally by 1 px give the outline, then white text goes on
		// top. The colour is left at white.
		g.setColor(0);
		g.drawString(s, x-1, y-1, anchor);
		g.drawString(s, x+1, y-1, anchor);
		g.drawString(s, x-1, y+1, anchor);
		g.drawString(s, x+1, y+1, anchor);
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor);
	}
}
