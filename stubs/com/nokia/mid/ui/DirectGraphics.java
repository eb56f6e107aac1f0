package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the call and
 * the manipulations the game uses. manipulation is a sum of them.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_180 = 180;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
