/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls, drawn through MIDP 2.0's Graphics: drawImage with FLIP_HORIZONTAL,
 * and fillTriangle with an ARGB colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		if ((manipulation & FLIP_HORIZONTAL) != 0)
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		else
			g.drawImage(img, x, y, anchor);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		int color = g.getColor();
		g.setColor(argbColor & 0xFFFFFF);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(color);
	}
}
