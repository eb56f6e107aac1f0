package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the call the
 * game makes. manipulation is a sum of FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384 and ROTATE_180
 * 180.
 */
public interface DirectGraphics {
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
