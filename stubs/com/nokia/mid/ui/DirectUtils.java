package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): hands out a
 * DirectGraphics that draws its flips through MIDP 2 Graphics.drawRegion.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
				if ((manipulation & 0x1fff) == ROTATE_180) {
					// a half turn is both flips at once
					flipX = !flipX;
					flipY = !flipY;
				}
				int transform = Sprite.TRANS_NONE;
				if (flipX && flipY) {
					transform = Sprite.TRANS_ROT180;
				} else if (flipX) {
					transform = Sprite.TRANS_MIRROR;
				} else if (flipY) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
