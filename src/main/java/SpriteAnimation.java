/*
 * Loads an animation description from a .ani resource and plays it by queuing image tiles for
 * drawing. loadSprite checks the header, then fills the tables: tile rectangles on a sheet image,
 * parts with their rectangles and tile placements, and actions listing part indexes with frame
 * times. advance, update and setAction move the current action and frame, and updateBounds
 * recomputes the box from the current part. paint sends each tile of that part to SpriteRenderer
 * at the origin plus the tile's offset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimation {

	public String spriteName;

	public short[][] frameRects = null; // 图块矩形数据(x, y, w, h)：记录一个图块的矩形数据

	public byte[][] partRects = null; // 部件矩形数据(x1,y1,x2,y2, 包围框x1,y1,x2,y2)
	public byte[][][] frameParts = null; // 帧数据，一个动画是由几个帧组成

	public byte[][] sequence = null; // 动作数据
	public byte[][][] sequenceFrames = null; // 记录一个动作中的帧 (帧序号,
												// 帧时间)

	private int frameIndex = 0;
	/**
	 * The current action and frame index into sequenceFrames. Every drawing and bounds method
	 * reads them, so they must stay within the loaded tables.
	 */
	private int actionIndex = 0;

	public int originX = 0, originY = 0;
	/**
	 * x, y, width and height of the current frame, filled by computeBounds after loading and by
	 * updateBounds on each advance.
	 */
	public int[] bounds = new int[4];
	public boolean visible = true;
	int extraY = 0;

	public SpriteAnimation(boolean hasOther, int offsetY) {
	}

	public SpriteAnimation() {
	}

	public void unloadSprite() {
		SpriteRenderer.releaseImage(spriteName);
	}

	public boolean loadSprite(String spriteName) {
		// The leading slash makes the name an absolute resource path; a String's class is used
		// only to reach getResourceAsStream.
		InputStream spi = "a".getClass().getResourceAsStream("/"
				+ spriteName + ".ani");
		DataInputStream in = new DataInputStream(spi); // 创建新DataInputStream对象
		byte[] header = { 0x4A, 0x43, 0x41, 0x4E, 0x49 }; // 文件头字符串("JCANI")
		byte[] version = { 0x30, 0x31, 0x31 }; // 版本字号("011")
		byte[] bytes = new byte[8];
		try {
			// The first eight bytes are the five-byte header and the three-byte version. A
			// mismatch returns false, and the finally block still closes the stream.
			in.readFully(bytes);
			for (int i = 0; i < header.length; i++) {
				if (header[i] != bytes[i]) {
					return false; // 文件头不符
				}
			}
			for (int i = 0; i < version.length; i++) {
				if (version[i] != bytes[i + 5]) {
					return false; // 版本字号不符
				}
			}

			this.spriteName = in.readUTF();
			// Drops the first character and the last four, so a stored name like /hero.png becomes
			// hero.
			this.spriteName = this.spriteName.substring(1,
					this.spriteName.length() - 4);
			SpriteRenderer.getCachedImage(this.spriteName);
			// Each table count is a single unsigned byte from read, so a table has 0 to 255
			// entries.
			frameRects = new short[in.read()][4]; // 帧矩形列表
			for (int i = 0; i < frameRects.length; i++) {
				frameRects[i][0] = in.readShort(); // 矩形左上角x，相对于片图
				frameRects[i][1] = in.readShort(); // 矩形左上角y，相对于片图
				frameRects[i][2] = in.readShort(); // 宽，像素
				frameRects[i][3] = in.readShort(); // 高，像素
			}
			partRects = new byte[in.read()][8]; // 部件列表
			frameParts = new byte[partRects.length][][]; // 帧数据
			for (int i = 0; i < partRects.length; i++) {
				partRects[i][0] = in.readByte(); // 矩形左上角x，相对于动画
				partRects[i][1] = in.readByte(); // 矩形左上角y，相对于动画
				partRects[i][2] = in.readByte(); // 矩形右下角x，相对于动画
				partRects[i][3] = in.readByte(); // 矩形右下角y，相对于动画

				partRects[i][4] = in.readByte();
				partRects[i][5] = in.readByte();
				partRects[i][6] = in.readByte();
				partRects[i][7] = in.readByte();

				frameParts[i] = new byte[in.read()][4];
				for (int j = 0; j < frameParts[i].length; j++) {
					frameParts[i][j][0] = in.readByte(); // 图块序号
					frameParts[i][j][1] = in.readByte(); // 绘制偏移，x
					frameParts[i][j][2] = in.readByte(); // 绘制偏移，y
					// 读入的旋转图象
					frameParts[i][j][3] = mapRotation(in.readByte()); // 旋转参数
				}
			}
			sequence = new byte[in.read()][4]; // 动作表
			sequenceFrames = new byte[sequence.length][][]; // 动作数据
			for (int i = 0; i < sequence.length; i++) {
				sequence[i][0] = in.readByte();
				sequence[i][1] = in.readByte();
				sequence[i][2] = in.readByte();
				sequence[i][3] = in.readByte();

				sequenceFrames[i] = new byte[in.read()][2];// 动作帧列表
				for (int j = 0; j < sequenceFrames[i].length; j++) {
					sequenceFrames[i][j][0] = in.readByte(); // 动作帧序号
					sequenceFrames[i][j][1] = in.readByte(); // 动作帧时间
				}
			}
		} catch (Exception e) {
			// A read failure is only printed: loading carries on to computeBounds and still
			// returns true with whatever was filled.
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		computeBounds();

		System.out.println("load sprite data..." + spriteName);

		return true;
	}

	/**
	 * Sets a fixed position of -100, -100 and takes width and height from the first rectangle of
	 * the part shown by the current frame. Right after loading, that is normally action 0, frame
	 * 0.
	 */
	private void computeBounds() {
		int x = -100;
		if (this.sequenceFrames == null)
			x = 100;
		byte pIndex = sequenceFrames[actionIndex][frameIndex][0];
		int y = -100;
		int w = partRects[pIndex][2] - partRects[pIndex][0];
		int h = partRects[pIndex][3] - partRects[pIndex][1];
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}

	/**
	 * Uses the part's second rectangle, bytes 4 to 7, relative to the origin: with origin 10, 20
	 * and box -4, -8, 4, 0, the bounds are 6, 12, 8, 8. An out-of-range part index is printed
	 * instead of thrown.
	 */
	public void updateBounds() {
		byte pIndex = sequenceFrames[actionIndex][frameIndex][0];
		try {
			bounds[0] = originX + partRects[pIndex][4];
			bounds[1] = originY + partRects[pIndex][5];
			bounds[2] = partRects[pIndex][6] - partRects[pIndex][4];
			bounds[3] = partRects[pIndex][7] - partRects[pIndex][5];
		} catch (RuntimeException exx) {
			System.out.println(" " + actionIndex + " " + partRects.length);
		}
	}

	/**
	 * Wraps to 0 after the last frame; for three frames the order is 0, 1, 2, 0. The frame time
	 * byte is not consulted.
	 */
	public int nextFrame(int actionIndex, int frameIndex) {
		return (frameIndex < sequenceFrames[actionIndex].length - 1) ? frameIndex + 1
				: 0;
	}

	public boolean isLastFrame() {
		return frameIndex == sequenceFrames[actionIndex].length - 1;
	}

	public void paint() {
		if (visible) {
			// Resets an index past the end of the current action's frames before it is used.
			if (frameIndex>sequenceFrames[actionIndex].length-1) {
				frameIndex=0;
			}
			byte partIndex = sequenceFrames[actionIndex][frameIndex][0]; // 部件序号
			for (int i = 0; i < frameParts[partIndex].length; i++) {// 待绘制的子部件数目
				byte[] part = frameParts[partIndex][i]; // 部件 
				// part[0] picks the tile rectangle on the sheet, and part[3] holds the transform
				// from mapRotation.
				short[] frame = frameRects[part[0]];
				// 绘制坐标=原点+部件偏移
				byte transform = part[3];
				SpriteRenderer.queueImageFromArray(spriteName, originX
						+ part[1], originY + part[2], frame,
						Graphics.LEFT | Graphics.TOP, transform, originY
								+ extraY);
			}
		}
	}

	public void update(int x, int y) {
		advance(x, y, actionIndex);
	}

	public void restart() {
		update(0, 0);
	}

	/**
	 * Sets the action without resetting the frame counter, so nextFrame measures the counter
	 * against the new action's length before bounds are refreshed.
	 */
	public void advance(int originX, int originY, int actionIndex) {
		this.actionIndex = actionIndex;
		// 切换到当前动作的下一帧
		frameIndex = nextFrame(actionIndex, frameIndex);
		updateBounds();
	}

	/**
	 * Starts the action at frame 0 but leaves bounds as they were until the next advance.
	 */
	public void setAction(int actionIndex) {
		this.actionIndex = actionIndex;
		frameIndex = 0;
	}

	public int getActionIndex() {
		return actionIndex;
	}

	public void setSpriteName(String spriteName) {
		this.spriteName = spriteName;
	}

	// 将文件中的旋转值转换为绘制用的变换值
	private final byte mapRotation(byte dir) {
		// File codes 0 and 1 both give 0, 2 gives 3, 4 gives 1 and 6 gives 2; any other code is
		// printed and treated as 0.
		switch (dir) {
		case 0x00:
			return 0;
		case 0x01:
			return 0;
		case 0x02:
			return 3;
		case 0x04:
			return 1;
		case 0x06:
			return 2;
		}
		System.out.println("unsuport rot=" + dir);
		return 0;
	}
}
