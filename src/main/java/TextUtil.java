/*
 * Shared static helpers for a 240 by 320 screen: random numbers, key masks, background fills, a
 * debug overlay, wrapped paged or scrolling text, a frame countdown, sprite-strip digits, a queued
 * message banner, tagged text read from resources, and MIDI playback. Most state lives in public
 * static fields, and callers drive it once per frame. initTextBox fills lines for drawLinePage,
 * and initScroll sets the limits that drawScrollStep scrolls to. addMessage queues text that
 * drawBanner slides in and out, while playSound or requestStop only queue a request that tickSound
 * carries out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TextUtil implements GConfig {
	public static boolean debugFlag = false;

	public static final TextUtil INSTANCE = new TextUtil();

	public static String wellLabel = "WELL";

	static final Random random = new Random();
	private static int lastFps = 0;
	private static int frameCount = 0;
	private static long lastFpsTime = 0;

	/**
	 * Index of the first line that drawLinePage shows when no page is given.
	 */
	public static int firstVisibleLine;

	public static int screenMode = 2;
	public static boolean pendingReset;
	public static boolean busy = false;

	public static int currentLine = 0;

	public static boolean textReady = false;
	public static Image currentImage = null;
	public static String currentImageName = null;
	public static int boxX = 0;
	public static int boxType = 0;

	public static boolean monkeyMode = false;
	/**
	 * Wrapped lines built by initTextBox and drawn by drawLinePage.
	 */
	public static String[] lines = null;

	/**
	 * Remaining ticks of the countdown run by startTimer and tickTimer.
	 */
	public static int timer = 0;
	public static boolean timerRunning = false;

	/**
	 * First-in, first-out queue of banner messages; only the first one is drawn.
	 */
	static Vector messages = new Vector();
	static int marqueeOffset = 0;
	/**
	 * True while the banner widens, false while it stays at full width before its message is
	 * removed.
	 */
	static boolean marqueeIn = true;
	static Image msgImage = null;
	static Image msgTile = null;
	static int msgWidth = 0;
	static int msgHeight = 0;
	static int msgTileWidth = 0;
	static int marqueeTarget = 0;

	public static int scrollLine = 0;
	/**
	 * Rows beyond the visible area that the scroll can reveal, set by initScroll.
	 */
	public static int maxScroll = 0;
	public static int visibleLines = 0;

	public static int scrollPixels = 0;
	public static boolean scrollActive = true;
	public static int scrollTicks = 0;

	/**
	 * MIDI resource paths, indexed by currentSound.
	 */
	private static String[] soundPaths = bgmFiles;

	/**
	 * Level passed to VolumeControl, whose range is 0 to 100.
	 */
	private static int volume = 80;

	private static Player player = null;

	public static boolean soundEnabled = false;
	public static int currentSound = 0;

	private static boolean loopSound = false;
	private static boolean playPending = false;
	private static int soundDelay = 0;
	private static boolean soundOption = false;
	private static boolean stopPending = false;

	private static boolean volumePending = false;

	private static boolean resumePending = false;

	/**
	 * Takes the remainder of a random int by max and drops the sign, giving 0 to max-1; max must
	 * not be zero.
	 */
	public static final int randomBelow(int max) {
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * Returns lo when the range is empty or reversed, otherwise a value from lo up to hi-1, e.g.
	 * (3, 7) yields 3 to 6.
	 */
	public static final int randomRange(int lo, int hi) {
		if (hi - lo <= 0) {
			return lo;
		}
		return Math.abs(random.nextInt() % (hi - lo)) + lo;
	}

	/**
	 * Number keys without a direction get single-bit masks, directional and soft keys reuse
	 * GameScreen's masks, and the negative and positive forms of codes 1 to 7 give the same
	 * result.
	 */
	public static final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			return 128;

		case Canvas.KEY_NUM3:
			return 256;

		case Canvas.KEY_NUM7:
			return 512;

		case Canvas.KEY_NUM9:
			return 1024;

		case Canvas.KEY_POUND:
			return 4096;

		case Canvas.KEY_NUM0:
			return 2048;

		case -6:
		case 6:
			return GameScreen.KEY_LSOFT;

		case -7:
		case 7:
			return GameScreen.KEY_RSOFT;

		case -2:
		case 2:
		case Canvas.KEY_NUM8:
			return GameScreen.KEY_DOWN;

		case -1:
		case 1:
		case Canvas.KEY_NUM2:
			return GameScreen.KEY_UP;

		case Canvas.KEY_STAR:
			return 8192;

		case -5:
		case 5:
			return GameScreen.KEY_FIRE;

		case -3:
		case 3:
		case Canvas.KEY_NUM4:
			return GameScreen.KEY_LEFT;

		case -4:
		case 4:
		case Canvas.KEY_NUM6:
			return GameScreen.KEY_RIGHT;

		case Canvas.KEY_NUM5:
			return 16384;
		}
		// Any unlisted code falls through to this one value.
		return 268435456;
	}

	public static final void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	public static void tileImage(Graphics graphics, Image image) {
		// The extra tile covers a remainder: a 50-pixel-wide image needs 240/50+1 = 5 columns,
		// reaching 250 pixels.
		int tilesX = 240 / image.getWidth() + 1;
		int tilesY = 320 / image.getHeight() + 1;
		for (int m = 0; m < tilesY; m++) {
			for (int l = 0; l < tilesX; l++) {
				graphics.drawImage(image, image.getWidth() * l, image.getHeight() * m, 0);
			}
		}
	}

	public static void drawDebugInfo(Graphics graphics, int color) {
		// The fps shown is the count of frames from the previous window of just over a second, so
		// it changes only once per window.
		if (System.currentTimeMillis() - lastFpsTime > 1000L) {
			lastFpsTime = System.currentTimeMillis();
			lastFps = frameCount;
			frameCount = 0;
		}
		frameCount++;
		graphics.setColor(color);
		graphics.drawString(new StringBuffer().append("fps: ").append(lastFps).append(" d: ")
				.append(GameScreen.frameMs).toString(), 0, 0, 0);
		graphics.drawString(new StringBuffer().append("total: ").append(Runtime.getRuntime().totalMemory()).toString(),
				0, fontHeight, 0);
		graphics.drawString(
				new StringBuffer().append("freedom:  ").append(Runtime.getRuntime().freeMemory()).toString(), 0,
				fontHeight * 2, 0);
	}

	/**
	 * Does nothing and returns false while busy is set; otherwise releases the cached text-box
	 * image and clears textReady, so the next initTextBox call rebuilds the box.
	 */
	public static boolean tryReleaseImage() {
		if (!busy) {
			if (null != currentImageName) {
				SpriteRenderer.releaseImage(currentImageName);
			}
			textReady = false;
			return true;
		}
		return false;
	}

	/**
	 * Marks characters that wrapText keeps at the end of a line instead of starting the next line
	 * with them.
	 */
	public static boolean isPunctuation(char c) {
		switch (c) {
		case '，':
		case '。':
		case '？':
		case '！':
		case '：':
		case '、':
		case '-':
		case '~':
		case '（':
		case '）':
			return true;
		}
		return false;
	}

	/**
	 * Splits text into lines no wider than about maxWidth by summing character widths.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		Vector vector = new Vector();
		StringBuffer stringbuffer = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			// The final character is appended without being measured and always flushes the
			// buffer, so the last line is kept; an empty text yields an empty array.
			if (i >= text.length() - 1) {
				stringbuffer.append(text.charAt(i));
				vector.addElement(stringbuffer.toString());
				continue;
			}
			char char0 = text.charAt(i);
			lineWidth += font.charWidth(char0);
			// A carriage return ends the line and also skips the next character, such as the LF of
			// a CR LF pair.
			if ('\r' == char0) {
				lineWidth = 0;
				i++;
				vector.addElement(stringbuffer.toString());
				stringbuffer.delete(0, stringbuffer.length());
			} else {
				stringbuffer.append(char0);
				// The character that crosses the limit stays on this line, and a punctuation mark
				// that follows is pulled up too, so no line starts with one.
				if (lineWidth > maxWidth) {
					lineWidth = 0;
					char nextChar = text.charAt(i + 1);
					if (isPunctuation(nextChar)) {
						stringbuffer.append(nextChar);
						i++;
					}
					vector.addElement(stringbuffer.toString());
					stringbuffer.delete(0, stringbuffer.length());
				}
			}
		}

		String[] arr = new String[vector.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		vector = null;
		return arr;
	}

	/**
	 * Draws one page of lines in a fixed colour and returns true when that page reaches the end of
	 * lines.
	 */
	public static boolean drawLinePage(Graphics graphics, int lineHeight, int marginX, int startY, int areaHeight,
			int pageIndex) {
		boolean lastPage = false;
		int linesPerPage = areaHeight / lineHeight;
		int startLine = firstVisibleLine;
		if (pageIndex != -1) {
			startLine = linesPerPage * pageIndex;
		}
		graphics.setColor(0x6a230c);
		int i = 0;
		for (int lineIdx = startLine; lineIdx < startLine + linesPerPage; i++) {
			// Rows past the end are left blank but still counted, so row positions stay fixed.
			if (lineIdx < lines.length) {
				graphics.drawString(lines[lineIdx], marginX, startY + i * lineHeight, 0);
			}
			lineIdx++;
		}

		if (startLine + linesPerPage >= lines.length) {
			lastPage = true;
		}
		return lastPage;
	}

	/**
	 * Runs only while textReady is false, so calls repeated each frame reuse the prepared lines
	 * until tryReleaseImage clears the flag.
	 */
	public static void initTextBox(String text, String imgUrl, int imgX, int boxTypeVal) {
		if (!textReady) {
			System.out.println("isInitChar");
			firstVisibleLine = 0;
			pendingReset = false;
			currentLine = 0;
			busy = true;
			textReady = true;
			monkeyMode = false;
			// The previous image is released only when the new name does not end with it, so
			// reopening the same image keeps the cached copy.
			if (null != currentImageName && !imgUrl.endsWith(currentImageName)) {
				SpriteRenderer.releaseImage(currentImageName);
			}
			// The suffixes null and monkey both mean no image; monkey also sets monkeyMode.
			if (imgUrl.endsWith("null")) {
				currentImage = null;
				currentImageName = null;
			} else if (imgUrl.endsWith("monkey")) {
				currentImage = null;
				currentImageName = null;
				monkeyMode = true;
			} else {
				currentImage = SpriteRenderer.getCachedImage(imgUrl);
				currentImageName = imgUrl;
			}
			boxX = imgX;
			boxType = boxTypeVal;
			// Wrap width is 236 minus the image width (20 without an image) minus two wide
			// characters; with a 40-pixel image and a 12-pixel character width that is 236-40-24 =
			// 172.
			int textWidth = 236;
			int imgWidth = 20;
			if (null != currentImage) {
				imgWidth = currentImage.getWidth();
			}
			int wrapWidth = textWidth - imgWidth - chineseCharWidth * 2;
			lines = wrapText(text, font, wrapWidth);
		}
	}

	/**
	 * Parses delimited integers, e.g. "3,10,7" with "," gives {3, 10, 7}; the position moves one
	 * character past each delimiter, so delim should be a single character.
	 */
	public static int[] splitToInts(String str, String delim) {
		Vector vector = new Vector();
		int pos = 0;
		boolean isLast = false;
		while (!isLast) {
			int delimIdx = str.indexOf(delim, pos);
			if (delimIdx == -1) {
				delimIdx = str.length();
				isLast = true;
			}
			vector.addElement(str.substring(pos, delimIdx));
			pos = delimIdx + 1;
		}
		int[] result = new int[vector.size()];
		for (int i = 0; i < result.length; i++) {
			// An empty piece, such as one left by a trailing delimiter, makes parseInt throw.
			result[i] = Integer.parseInt(String.valueOf(vector.elementAt(i)));
		}
		vector.removeAllElements();
		vector = null;
		return result;
	}

	/**
	 * Converts duration into ticks by dividing by 90, e.g. 900 gives 10; a call made while the
	 * timer runs is ignored.
	 */
	public static void startTimer(int duration) {
		if (!timerRunning) {
			timer = duration / 90;
			timerRunning = true;
		}
	}

	/**
	 * Call this once per tick; with timer at 10 it returns false ten times and true on the
	 * eleventh call, which also stops the timer.
	 */
	public static boolean tickTimer() {
		if (--timer < 0) {
			timer = 0;
			timerRunning = false;
			return true;
		}
		return false;
	}

	/**
	 * Draws value right-aligned so its last digit ends at x, taking each digit from numImage, a
	 * horizontal strip with digit d at offset d times digitWidth, and returns the digit count.
	 */
	public static int drawDigits(Graphics g, int value, Image numImage, int x, int y,
			int digitWidth) {
		char[] digits = String.valueOf(value).toCharArray();
		for (int i = digits.length - 1; i >= 0; i--) {
			int digit = digits[i] - '0';
			// Each digit is clipped to its own cell and the strip is shifted left by that many
			// cells; for value 42, x 100 and width 8, the 2 is clipped to 92..100 and the strip is
			// drawn at 76, so strip pixels 16..24 show.
			g.setClip(x - digitWidth * (digits.length - i), y, digitWidth, numImage.getHeight());
			g.drawImage(numImage, x - digitWidth * (digits.length - i + digit), y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
		return digits.length;
	}

	/**
	 * Empties the banner queue and restarts the slide-in phase for the next message.
	 */
	public static void clearMessages() {
		if (messages.size() != 0) {
			messages.removeAllElements();
			messages = new Vector();
		}
		marqueeOffset = 0;
		marqueeIn = true;
	}

	public static void addMessage(String msg) {
		messages.addElement(msg);
	}

	public static boolean hasMessages() {
		return messages.size() != 0;
	}

	/**
	 * Draws the first queued message on a banner that widens from the centre one step per call,
	 * then stays at full width for a while before the message is removed.
	 */
	public static void drawBanner(Graphics g) {
		// The banner images are loaded once and kept for later calls.
		if (null == msgImage) {
			msgImage = SpriteRenderer.getCachedImage("msg");
			msgWidth = msgImage.getWidth();
			msgHeight = msgImage.getHeight();
			msgTileWidth = msgWidth / 2;
			msgTile = SpriteRenderer.getCachedImage("msg2");
		}
		int baseX = 120 - msgTileWidth / 2;
		int baseY = 160;
		int msgY = 10;
		int tileCount = 10;
		// Each step of marqueeOffset widens the visible part by a quarter of a tile on each side.
		int slideX = marqueeOffset * msgTileWidth / 4;
		if (marqueeIn) {
			if (messages.size() != 0) {
				g.setClip(baseX - slideX, 0, msgTileWidth + slideX * 2, 320);
				for (int i = 0; i < tileCount; i++) {
					g.drawImage(msgTile, i * msgTileWidth, baseY, 0);
				}
				g.setColor(0);
				String msg = (String) messages.firstElement();
				// Shift binds more loosely than minus, so the x is (240 - width) / 2, which
				// centres the text.
				g.drawString(msg, 240 - font.stringWidth(msg) >> 1, baseY + msgY, 0);
				// The two halves of msgImage are clipped separately and drawn just outside the
				// widening middle as the banner's ends.
				g.setClip(baseX - msgTileWidth - slideX, baseY, msgTileWidth, msgHeight);
				g.drawImage(msgImage, baseX - msgTileWidth - slideX, baseY, 0);
				g.setClip(baseX + slideX + msgWidth - msgTileWidth, baseY, msgTileWidth, msgHeight);
				g.drawImage(msgImage, baseX + slideX, baseY, 0);
				g.setClip(0, 0, 240, 320);
				// The widening phase lasts msg.length()+2 calls: a 4-character message draws with
				// offsets 0 to 5, then marqueeTarget becomes 6.
				int msgLen = msg.length() + 1;
				if (++marqueeOffset > msgLen) {
					marqueeTarget = marqueeOffset;
					marqueeIn = false;
				}
			}
		} else {
			// This phase keeps the full width reached and counts marqueeOffset back down; with a
			// target of 6 it draws 7 more times before the message is removed.
			slideX = marqueeTarget * msgTileWidth / 4;
			g.setClip(baseX - slideX, 0, msgTileWidth + slideX * 2, 320);
			for (int i = 0; i < tileCount; i++) {
				g.drawImage(msgTile, i * msgTileWidth, baseY, 0);
			}
			g.setColor(0);
			String msg = (String) messages.firstElement();
			g.drawString(msg, 240 - font.stringWidth(msg) >> 1, baseY + msgY, 0);
			g.setClip(baseX - msgTileWidth - slideX, baseY, msgTileWidth, msgHeight);
			g.drawImage(msgImage, baseX - msgTileWidth - slideX, baseY, 0);
			g.setClip(baseX + slideX + msgWidth - msgTileWidth, baseY, msgTileWidth, msgHeight);
			g.drawImage(msgImage, baseX + slideX, baseY, 0);
			g.setClip(0, 0, 240, 320);
			if (--marqueeOffset < 0) {
				messages.removeElementAt(0);
				marqueeIn = true;
			}
		}
	}

	/**
	 * Reads a resource of up to 7100 bytes, decodes it and returns the text between [tag] and
	 * [/tag]; if reading fails or the end tag is missing, the exception is printed and null is
	 * returned.
	 */
	public static String readTaggedText(String filePath, String tag, String label) {
		String result = null;
		String fullText = null;
		try {
			InputStream is = INSTANCE.getClass().getResourceAsStream(filePath);
			byte[] buf = new byte[7100];
			// Reads until the stream ends or the buffer is full, so the text must fit in 7100 bytes.
			int len = 0;
			int n;
			while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
			is.close();
			fullText = decodeUtf(buf, len);
			String startTag = new StringBuffer().append("[").append(tag).append("]").toString();
			String endTag = new StringBuffer().append("[/").append(tag).append("]").toString();
			int startPos = fullText.indexOf(startTag);
			int endPos = fullText.indexOf(endTag);
			result = fullText.substring(startPos + startTag.length(), endPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// Prepends the two-byte length so the raw bytes can be read as modified UTF-8.
	public static String decodeUtf(byte[] data, int length) {
		// Only lengths up to 65535 fit the two-byte prefix, and the 7100-byte buffer of
		// readTaggedText stays within that; bytes that readUTF rejects give null.
		byte[] prefixed = new byte[length + 2];
		prefixed[0] = (byte) (length >> 8);
		prefixed[1] = (byte) length;
		System.arraycopy(data, 0, prefixed, 2, length);
		try {
			return new DataInputStream(new ByteArrayInputStream(prefixed)).readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Throws if the key is absent, because intValue is called on the null result.
	 */
	public static int getIntValue(Hashtable hashtable, String key) {
		return ((Integer) hashtable.get(key)).intValue();
	}

	public static String getStringValue(Hashtable hashtable, String key) {
		return (String) hashtable.get(key);
	}

	public static short[] getShortArrayValue(Hashtable hashtable, String key) {
		return (short[]) hashtable.get(key);
	}

	/**
	 * Returns the index just past the first newline, or the index of the first character that
	 * pushes the width over maxWidth (that character begins the next line), or 0 when the whole
	 * text fits.
	 */
	public static int findLineBreak(String text, Font font, int maxWidth) {
		int lineWidth = 0;
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			if (ch == '\n') {
				return k + 1;
			}
			lineWidth += font.charWidth(ch);
			if (lineWidth > maxWidth) {
				return k;
			}
		}
		return 0;
	}

	/**
	 * Counts line breaks, meaning newlines plus width overflows, rather than lines, so text that
	 * fits on one line gives 0.
	 */
	public static int countLines(String text, Font font, int maxWidth) {
		int lineCount = 0;
		int lineWidth = 0;
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			if (ch == '\n') {
				lineCount++;
				lineWidth = 0;
			} else {
				lineWidth += font.charWidth(ch);
				if (lineWidth > maxWidth) {
					lineWidth = 0;
					lineCount++;
				}
			}
		}
		return lineCount;
	}

	/**
	 * maxScroll becomes the break count minus the visible rows, and never less than 0: 12 breaks
	 * with height 100 and lineHeight 20 leave 7 rows to scroll.
	 */
	public static void initScroll(String text, int width, int height, int lineHeight) {
		scrollLine = 0;
		maxScroll = countLines(text, font, width);
		visibleLines = height / lineHeight;
		maxScroll -= visibleLines;
		if (maxScroll < 0) {
			maxScroll = 0;
		}
		scrollPixels = 0;
		scrollActive = true;
		scrollTicks = 0;
	}

	/**
	 * Draws every line shifted up by scrollLine rows and lets the clip hide rows outside the
	 * visible area.
	 */
	public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int lineHeight) {
		String remaining = text;
		g.setClip(x, y, width, visibleLines * lineHeight);
		while (true) {
			int breakPos = findLineBreak(remaining, g.getFont(), width);
			// A 0 from findLineBreak means the rest fits, so it is drawn as the last line.
			if (breakPos == 0) {
				g.drawString(remaining, x, y - scrollLine * lineHeight, 0);
				break;
			}
			String line;
			if (remaining.charAt(breakPos - 1) == '\n') {
				line = remaining.substring(0, breakPos - 2);
			} else {
				line = remaining.substring(0, breakPos);
			}
			g.drawString(line, x, y - scrollLine * lineHeight, 0);
			remaining = remaining.substring(breakPos, remaining.length());
			y += lineHeight;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Lays out text as drawScrollingText does, but shifts it by scrollPixels and advances that
	 * offset on each call; returns true once the text has scrolled past its full height.
	 */
	public static boolean drawScrollStep(Graphics g, String text, int x, int y, int width, int height, int lineHeight) {
		String remaining = text;
		g.setClip(x, y, width, visibleLines * lineHeight);
		while (true) {
			int breakPos = findLineBreak(remaining, g.getFont(), width);
			if (breakPos == 0) {
				g.drawString(remaining, x, y - scrollPixels, 0);
				break;
			}
			String line;
			if (remaining.charAt(breakPos - 1) == '\n') {
				line = remaining.substring(0, breakPos - 2);
			} else {
				line = remaining.substring(0, breakPos);
			}
			g.drawString(line, x, y - scrollPixels, 0);
			remaining = remaining.substring(breakPos, remaining.length());
			y += lineHeight;
		}
		g.setClip(0, 0, 240, 320);
		scrollTicks++;
		// Scrolling waits 20 calls, then moves 2 pixels per call; with maxScroll 7, 5 visible rows
		// and lineHeight 20 it stops when scrollPixels passes 240, after 121 moves.
		if (scrollActive && scrollTicks > 20) {
			scrollPixels += 2;
		}
		if (scrollPixels > (maxScroll + visibleLines) * lineHeight) {
			scrollActive = false;
			scrollTicks = 0;
			return true;
		}
		return false;
	}

	/**
	 * Returns true when any corner of the first rectangle lies in the second, edges included, or
	 * in the straddling cases the last five tests cover; e.g. (0,0,10,10) and (5,5,10,10) overlap
	 * because corner (10,10) is inside.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 < x2 || x1 > x2 + w2 || y1 < y2 || y1 > y2 + h2) {
			if (x1 + w1 < x2 || x1 + w1 > x2 + w2 || y1 < y2 || y1 > y2 + h2) {
				if (x1 < x2 || x1 > x2 + w2 || y1 + h1 < y2 || y1 + h1 > y2 + h2) {
					if (x1 + w1 < x2 || x1 + w1 > x2 + w2 || y1 + h1 < y2 || y1 + h1 > y2 + h2) {
						if (x1 < x2 || x1 > x2 + w2 || y1 > y2 || y1 + h1 < y2 + h2) {
							if (x1 + w1 < x2 || x1 + w1 > x2 + w2 || y1 > y2 || y1 + h1 < y2 + h2) {
								if (x1 > x2 || x1 + w1 < x2 + w2 || y1 + h1 < y2 || y1 + h1 > y2 + h2) {
									if (x1 > x2 || x1 + w1 < x2 + w2 || y1 < y2 || y1 > y2 + h2) {
										if (x1 > x2 || x1 + w1 < x2 + w2 || y1 > y2 || y1 + h1 <= y2 + h2) {
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * An out-of-range index falls back to 0. The choice is stored even while sound is off, so
	 * resumeSound can use it later; while sound is on, playback is queued for the next tickSound
	 * call.
	 */
	public static void playSound(int soundIdx, boolean loop, boolean option) {
		if (soundIdx < 0 || soundIdx >= soundPaths.length) {
			soundIdx = 0;
		}
		currentSound = soundIdx;
		loopSound = loop;
		soundOption = option;
		if (!soundEnabled) {
			return;
		}
		playPending = true;
		// A pending stop is dropped: playCurrentSound closes the old player itself.
		stopPending = false;
		soundDelay = 1;
	}

	public static void playCurrentSound() {
		if (currentSound < 0) {
			return;
		}
		try {
			closePlayer(player);
			player = null;
			// The new player streams the chosen MIDI resource, loops without end when loopSound is
			// set, and gets the stored volume before it starts; any failure is printed, and player
			// may stay null.
			player = Manager.createPlayer(".".getClass().getResourceAsStream(soundPaths[currentSound]), "audio/midi");
			player.realize();
			if (loopSound) {
				player.setLoopCount(-1);
			}
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
			player.prefetch();
			player.start();
			System.out.println("sound_play2");
		} catch (Exception e) {
			// sound play failed
			e.printStackTrace();
		}
	}

	/**
	 * Ignores null; otherwise stops, frees and closes the player, in that order.
	 */
	private static final void closePlayer(Player p) throws MediaException {
		if (p == null) {
			return;
		}
		p.stop();
		p.deallocate();
		p.close();
	}

	/**
	 * Counts soundDelay down and, when it reaches 0, runs one pending action, checked in the order
	 * stop, play, volume, resume; any other flags stay set until something sets soundDelay again.
	 */
	public static void tickSound() {
		if (soundDelay > 0) {
			soundDelay--;
			if (soundDelay <= 0) {
				if (stopPending) {
					stopPending = false;
					stopSound();
				} else if (playPending) {
					playPending = false;
					playCurrentSound();
				} else if (volumePending) {
					volumePending = false;
					applyVolume();
				} else if (resumePending) {
					resumePending = false;
					resumeSound();
				}
			}
		}
	}

	/**
	 * Queues a stop for the next tickSound call; a playSound call before then cancels it.
	 */
	public static void requestStop() {
		stopPending = true;
		soundDelay = 1;
	}

	private static void stopSound() {
		try {
			closePlayer(player);
			player = null;
		} catch (Exception e) {
			// sound stop failed
			e.printStackTrace();
		}
	}

	private static void applyVolume() {
		if (player != null) {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
		}
	}

	/**
	 * When sound is on, only looping music restarts, from its beginning; when sound is off, the
	 * player is closed.
	 */
	private static void resumeSound() {
		try {
			if (soundEnabled) {
				if (loopSound) {
					playCurrentSound();
				}
			} else {
				closePlayer(player);
				player = null;
			}
		} catch (Exception e) {
			// sound resume failed
			e.printStackTrace();
		}
	}
}
