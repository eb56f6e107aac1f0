import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer implements GConfig {

    /**
     * World coordinates of the screen's top-left corner. Queued positions are world coordinates,
     * and drawItem subtracts these offsets when drawing.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static Hashtable imageCache = new Hashtable();
    public static int loadedImageCount = 0;
    static int queueTail = 0;
    public static int[] drawOrder = new int[150];
    public static short queueSize = 0;
    static short[] originX = new short[150];
    static short[] originY = new short[150];
    static short[] regionWidth = new short[150];
    static short[] regionHeight = new short[150];
    static short[] posX = new short[150];
    static short[] posY = new short[150];
    static short[] boxWidth = new short[150];
    static short[] boxHeight = new short[150];
    static short[] spare1 = new short[150];
    static short[] spare2 = new short[150];
    static short[] zOrder = new short[150];
    static String[] imageNames = new String[150];
    static int[] anchor = new int[150];
    static int[] transform = new int[150];
    static boolean[] filled = new boolean[150];
    static int[] color = new int[150];
    static String[] text = new String[150];
    static byte[] itemType = new byte[150];

    /**
     * Returns the width of a cached image in pixels.
     */
    public static int imageWidth(String imageKey) {
        return getCachedImage(imageKey).getWidth();
    }

    /**
     * Returns the height of a cached image in pixels.
     */
    public static int imageHeight(String imageKey) {
        return getCachedImage(imageKey).getHeight();
    }

    /**
     * Returns a cached image, loading it from resources on first access.
     * Images are resource files bundled in the JAR (not from record store).
     */
    public static Image getCachedImage(String imageKey) {
        Image image = (Image) imageCache.get(imageKey);
        // A failed load returns null and is not cached, so every later call tries the file again.
        if (image == null) {
            image = createImage(imageKey);
            if (image != null) {
                imageCache.put(imageKey, image);
                // This counts loads, including reloads after releaseImage, which never decreases
                // it.
                loadedImageCount++;
            }
        }
        return image;
    }

    /**
     * Loads an image from the JAR's resource directory.
     * Expects PNG files at /<name>.png
     */
    public static Image createImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            // The failure text is left in TextUtil.wellLabel before null is returned.
            TextUtil.wellLabel = e.toString();
            return null;
        }
    }

    /**
     * Removes an image from the cache, freeing memory.
     */
    public static void releaseImage(String imageKey) {
        System.out.println("remove img: " + imageKey);
        // Hashtable.remove(null) throws NullPointerException, so a null key returns early. The log
        // line above still prints.
        if (null == imageKey) return;
        try {
            imageCache.remove(imageKey);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // This only asks the VM to collect the image. Any other reference to the image keeps it
        // alive.
        System.gc();
    }

    /**
     * Queues a full image for deferred rendering at specified position.
     */
    public static void queueImage(String imageKey, int x, int y, int anchor, int transform, int zOrder) {
        // Measuring the full size loads the image now, even when the item turns out to be
        // off-screen.
        queueImageRegion(imageKey, x, y, 0, 0,
                imageWidth(imageKey), imageHeight(imageKey),
                anchor, transform, zOrder);
    }

    /**
     * Queues a sub-region of an image for deferred rendering.
     * Skips rendering if the region is entirely off-screen.
     */
    public static void queueImageRegion(String imageKey, int x, int y,
            int originX, int originY, int regionWidth, int regionHeight,
            int anchor, int transform, int zOrder) {
        if (isOnScreen(x, y, regionWidth, regionHeight, anchor)) {
            imageNames[queueTail] = imageKey;
            // Values outside the short range wrap when cast.
            posX[queueTail] = (short) x;
            posY[queueTail] = (short) y;
            SpriteRenderer.originX[queueTail] = (short) originX;
            SpriteRenderer.originY[queueTail] = (short) originY;
            SpriteRenderer.regionWidth[queueTail] = (short) regionWidth;
            SpriteRenderer.regionHeight[queueTail] = (short) regionHeight;
            SpriteRenderer.anchor[queueTail] = anchor;
            SpriteRenderer.transform[queueTail] = transform;
            SpriteRenderer.zOrder[queueTail] = (short) zOrder;
            itemType[queueTail] = 5;
            advanceQueue();
        }
    }

    /**
     * Queues an image item directly into the render queue with all parameters,
     * without the off-screen check.
     */
    public static void addImageItem(String imageKey, int x, int y,
            int originX, int originY, int regionWidth, int regionHeight,
            int anchor, int transform, int zOrder) {
        imageNames[queueTail] = imageKey;
        posX[queueTail] = (short) x;
        posY[queueTail] = (short) y;
        SpriteRenderer.originX[queueTail] = (short) originX;
        SpriteRenderer.originY[queueTail] = (short) originY;
        SpriteRenderer.regionWidth[queueTail] = (short) regionWidth;
        SpriteRenderer.regionHeight[queueTail] = (short) regionHeight;
        SpriteRenderer.anchor[queueTail] = anchor;
        SpriteRenderer.transform[queueTail] = transform;
        SpriteRenderer.zOrder[queueTail] = (short) zOrder;
        itemType[queueTail] = 5;
        advanceQueue();
    }

    /**
     * Queues a sub-region of an image, using a region array.
     * The coordinates array should have 4 elements: [sx, sy, swidth, sheight].
     */
    public static void queueImageFromArray(String imageKey, int x, int y,
            short[] coordinates, int anchor, int transform, int zOrder) {
        // The array must have at least 4 elements.
        queueImageRegion(imageKey, x, y,
                coordinates[0], coordinates[1],
                coordinates[2], coordinates[3],
                anchor, transform, zOrder);
    }

    /**
     * Checks if a rectangle (adjusted for anchor) is within the visible screen area.
     * Used during queuing to skip rendering off-screen elements.
     */
    public static final boolean isOnScreen(int x, int y, int w, int h, int anchor) {
        int screenWidth = 240;
        int screenHeight = 320;
        int viewLeft = scrollX;
        int viewBottom = scrollY + screenHeight;
        // y is converted to the rectangle's bottom edge for rectsOverlap. With a top-left anchor,
        // y 100 and h 40, the bottom is 140. Any other anchor treats x as the left edge and y as
        // the bottom edge.
        switch (anchor) {
            case Graphics.TOP | Graphics.LEFT:
                y += h;
                break;
            case Graphics.HCENTER | Graphics.VCENTER:
                x -= w / 2;
                y += h / 2;
                break;
        }
        return rectsOverlap(x, y, w, h, viewLeft, viewBottom, screenWidth, screenHeight);
    }

    /**
     * AABB overlap test between two rectangles defined by (x, bottom, width, height).
     * Note: y/y2 here represent the bottom edge, not top edge.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        y1 -= h1;
        y2 -= h2;
        // Comparisons are inclusive, so rectangles that only touch edges still count as
        // overlapping.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /** Advances the queue tail, wrapping around if needed. */
    private static void advanceQueue() {
        // drawOrder is indexed by queueSize, which only renderAll resets, so at most 150 items may
        // be queued per frame. queueTail wraps, so a slot is reused and keeps whatever fields its
        // new item does not overwrite.
        drawOrder[queueSize++] = queueTail;
        if (++queueTail == 150) queueTail = 0;
    }

    /**
     * Draws a single queued item with the given camera scroll offset.
     * Handles all 4 item types: rect(1), image(5), text(6), string(4).
     */
    public static void drawItem(Graphics g, int index, int scrollX, int scrollY) {
        int y = posY[index] - scrollY;
        int x = posX[index] - scrollX;
        switch (itemType[index]) {
            case 1:
                // Rectangle (outline or filled)
                if (anchor[index] != (Graphics.TOP | Graphics.LEFT)) y -= boxHeight[index];
                g.setColor(color[index]);
                if (filled[index])
                    g.fillRect(x, y, boxWidth[index], boxHeight[index]);
                else
                    g.drawRect(x, y, boxWidth[index], boxHeight[index]);
                break;
            case 4:
                // String
                g.setColor(color[index]);
                g.drawString(text[index], x, y, anchor[index]);
                break;
            case 5:
                // Image (sub-region with transform)
                drawImageClipped(g, getCachedImage(imageNames[index]), x, y,
                        originX[index], originY[index], regionWidth[index], regionHeight[index],
                        anchor[index], transform[index]);
                break;
            case 6:
                // Wrapped text
                drawWrappedText(g, text[index], color[index], x, y, boxWidth[index]);
                break;
        }
    }

    /**
     * Renders a sub-region of an image with optional flip transformation.
     * Uses DirectGraphics for flipped sprites, standard drawImage for non-flipped.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y,
            int originX, int originY, int width, int height, int anchor, int transform) {
        int flipFlag = 0;
        switch (transform) {
            case 2:
                // Vertical flip
                flipFlag = DirectGraphics.FLIP_VERTICAL;
                // The source origin is mirrored because the whole image is drawn flipped and the
                // clip window then picks the region. For example, image width 64, originX 0 and
                // width 16 with a horizontal flip give originX 48.
                originY = image.getHeight() - originY - height;
                break;
            case 3:
                // 180-degree rotation (flip both axes)
                flipFlag = DirectGraphics.ROTATE_180;
                originX = image.getWidth() - originX - width;
                originY = image.getHeight() - originY - height;
                break;
            case 1:
                // Horizontal flip
                flipFlag = DirectGraphics.FLIP_HORIZONTAL;
                originX = image.getWidth() - originX - width;
                break;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int dx = 0;
        int dy = 0;
        // Any anchor not listed gets no offset, so (x, y) is used as the top-left corner.
        switch (anchor) {
            case Graphics.BOTTOM | Graphics.RIGHT:
                dy = -height;
                dx = -width;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                dx = -width;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                dy = -height;
                // Unary minus binds tighter than >>, so this is floor(-width/2). Width 15 gives
                // -8.
                dx = -width >> 1;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                dy = -height;
                break;
            case Graphics.HCENTER | Graphics.VCENTER:
                dx = -width >> 1;
                dy = -height >> 1;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                dx = -width >> 1;
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                dx = -width;
                dy = -height >> 1;
                break;
        }
        // The clip limits drawing to the requested region of the image. Resetting it to the full
        // screen afterwards discards any clip the caller had set.
        g.setClip(x + dx, y + dy, width, height);
        if (flipFlag != 0)
            dg.drawImage(image, x - originX + dx, y - originY + dy, 0, flipFlag);
        else
            g.drawImage(image, x - originX + dx, y - originY + dy, 0);
        g.setClip(0, 0, 240, 320); // reset clip to screen bounds
    }

    /**
     * Renders all queued items in z-order, then clears the queue.
     * This is the main draw call, typically invoked once per frame.
     */
    public static void renderAll(Graphics g) {
        sortQueue();
        for (int i = 0; i < queueSize; i += 1)
            drawItem(g, drawOrder[i], scrollX, scrollY);
        // Slots are not cleared. queueTail keeps cycling from where it stopped.
        queueSize = 0;
    }

    /**
     * Insertion sort on drawOrder[] by zOrder[] value.
     */
    public static void sortQueue() {
        for (int i = 1; i < queueSize; i++) {
            // Strict comparisons keep the sort stable. Items with equal zOrder draw in queue
            // order, so a later item covers an earlier one, and lower zOrder draws first,
            // underneath.
            if (zOrder[drawOrder[i]] < zOrder[drawOrder[i - 1]]) {
                int val = drawOrder[i];
                int j = i - 1;
                do {
                    drawOrder[j+1] = drawOrder[j];
                } while (--j >= 0 && zOrder[val] < zOrder[drawOrder[j]]);
                drawOrder[j+1] = val;
            }
        }
    }

    /**
     * Draws a tiled 9-slice panel filling the given bounds.
     * The source image is divided into a 3x3 grid of square tiles,
     * sized by a third of the image width.
     * Center tiles repeat to fill the interior.
     */
    public static void drawTiledPanel(Graphics g, int x, int y, int width, int height, String imageKey) {
        Image image = getCachedImage(imageKey);
        // An image narrower than 3 pixels makes tw 0, and the divisions below then throw
        // ArithmeticException.
        int tw = image.getWidth() / 3;
        // Floor division drops the leftover pixels. The right and bottom borders are placed at
        // width - tw and height - tw, so they still reach the edge. Width 100 with tw 16 gives 6
        // columns, and the right border starts at x + 84.
        int cols = width / tw;
        int rows = height / tw;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                drawImageClipped(g, image, x + col * tw, y + row * tw, tw, tw, tw, tw, 0, 0);
        // Solid borders
        for (int col = 0; col < cols; col++) {
            // top row of tiles
            drawImageClipped(g, image, x + col * tw, y, tw, 0, tw, tw, 0, 0);
            // bottom row
            drawImageClipped(g, image, x + col * tw, y + height - tw, tw, 2 * tw, tw, tw, 0, 0);
        }
        // Order matters: center fill first, then edges over it, then corners over the edges.
        for (int row = 0; row < rows; row++) {
            // left column
            drawImageClipped(g, image, x, y + row * tw, 0, tw, tw, tw, 0, 0);
            // right column
            drawImageClipped(g, image, x + width - tw, y + row * tw, 2 * tw, tw, tw, tw, 0, 0);
        }
        // Corner tiles
        drawImageClipped(g, image, x, y, 0, 0, tw, tw, 0, 0);
        drawImageClipped(g, image, x + width - tw, y, 2 * tw, 0, tw, tw, 0, 0);
        drawImageClipped(g, image, x, y + height - tw, 0, 2 * tw, tw, tw, 0, 0);
        drawImageClipped(g, image, x + width - tw, y + height - tw, 2 * tw, 2 * tw, tw, tw, 0, 0);
    }

    /**
     * Draws a horizontal bar stretched to the given width.
     * Image should be 3 sub-images in a row:
     * [left cap, repeating center, right cap], each of equal width.
     */
    public static void drawHorizontalBar(Graphics g, String imageKey, int x, int y, int width) {
        Image image = getCachedImage(imageKey);
        int tileWidth = image.getWidth() / 3;
        int tileCount = width / tileWidth;
        int imageHeight = image.getHeight();

        // Repeating middle section
        for (int i = 0; i < tileCount; i++) {
            // Middle tiles are shifted +2 px, and the last one -2 px. The caps drawn afterwards
            // cover the overlaps. Width 100 with tileWidth 20 puts tiles at x+2, 22, 42, 62 and
            // 78, and the right cap at x+80.
            if (tileCount - 1 == i) {
                drawImageClipped(g, image, x - 2 + i * tileWidth, y, tileWidth, 0, tileWidth, imageHeight, 0, 0);
            } else {
                drawImageClipped(g, image, x + 2 + i * tileWidth, y, tileWidth, 0, tileWidth, imageHeight, 0, 0);
            }
        }
        // Left cap
        drawImageClipped(g, image, x, y, 0, 0, tileWidth, imageHeight, 0, 0);
        // Right cap
        drawImageClipped(g, image, x + width - tileWidth, y, tileWidth * 2, 0, tileWidth, imageHeight, 0, 0);
    }

    /**
     * Draws a vertical bar stretched to the given height.
     * Image should be 3 sub-images in a column:
     * [top cap, repeating center, bottom cap], each of equal height.
     */
    public static void drawVerticalBar(Graphics g, String imageKey, int x, int y, int height) {
        Image image = getCachedImage(imageKey);
        int tileHeight = image.getHeight() / 3;
        int tileCount = height / tileHeight;
        int imageWidth = image.getWidth();

        // Repeating middle section
        for (int i = 0; i < tileCount; i++) {
            if (tileCount - 1 == i) {
                drawImageClipped(g, image, x, y - 2 + i * tileHeight, 0, tileHeight, imageWidth, tileHeight, 0, 0);
            } else {
                drawImageClipped(g, image, x, y + 2 + i * tileHeight, 0, tileHeight, imageWidth, tileHeight, 0, 0);
            }
        }
        // Top cap
        drawImageClipped(g, image, x, y, 0, 0, imageWidth, tileHeight, 0, 0);
        // Bottom cap
        drawImageClipped(g, image, x, y + height - tileHeight, 0, tileHeight * 2, imageWidth, tileHeight, 0, 0);
    }

    /**
     * Draws the bottom bar from the "button", "smile" and "font" images,
     * aligned to the left or the right screen edge.
     */
    public static void drawBottomBar(Graphics g, int smileFrame, int textFrame, boolean isLeftPage) {
        Image button = getCachedImage("button");
        Image smile = getCachedImage("smile");
        Image text = getCachedImage("font");
        int buttonTileW = button.getWidth() / 3;
        int smileTileW = smile.getWidth() / 2;
        int textTileW = text.getWidth() / 4;
        int buttonH = button.getHeight();
        int smileH = smile.getHeight();
        int textH = text.getHeight();
        // The bar is drawn immediately in screen coordinates, ignoring scroll and the queue, and
        // aligned to the bottom of the 320 px screen.
        if (isLeftPage) {
            // Three middle tiles at x=0, 1x, 2x
            drawImageClipped(g, button, 0, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            drawImageClipped(g, button, buttonTileW, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            drawImageClipped(g, button, 2 * buttonTileW, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            // Right end tile at x=3x
            drawImageClipped(g, button, 3 * buttonTileW, 320 - buttonH, 2 * buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            // Smile face
            drawImageClipped(g, smile, 3 * buttonTileW - 4, 320 - buttonH + 3, smileTileW * smileFrame, 0, smileTileW, smileH, 0, 0);
            // Text frame
            drawImageClipped(g, text, 0, 320 - textH, textTileW * textFrame, 0, textTileW, textH, 0, 0);
        } else {
            // Three middle tiles from the right edge
            drawImageClipped(g, button, 240 - buttonTileW, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            drawImageClipped(g, button, 240 - buttonTileW * 2, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            drawImageClipped(g, button, 240 - buttonTileW * 3, 320 - buttonH, buttonTileW, 0, buttonTileW, buttonH, 0, 0);
            // Left end tile
            drawImageClipped(g, button, 240 - buttonTileW * 4, 320 - buttonH, 0, 0, buttonTileW, buttonH, 0, 0);
            // Smile face
            drawImageClipped(g, smile, 240 - buttonTileW * 4 + 4, 320 - buttonH + 3, smileTileW * smileFrame, 0, smileTileW, smileH, 0, 0);
            // Text frame
            drawImageClipped(g, text, 240 - textTileW, 320 - textH, textTileW * textFrame, 0, textTileW, textH, 0, 0);
        }
    }

    /**
     * Draws text across multiple lines, clipped to a max pixel width.
     * Each line shows the next slice of the string, cut at a multiple of chineseCharWidth.
     */
    public static void drawWrappedText(Graphics g, String text, int color, int x, int y, int width) {
        int textWidth = font.stringWidth(text);
        // The line width is rounded down to a whole number of chineseCharWidth, then one character
        // is taken off. Width 100 with chineseCharWidth 12 gives 84.
        int maxLineWidth = width / chineseCharWidth * chineseCharWidth - chineseCharWidth;
        // A line width of 0 becomes 1 so the division and remainder below cannot divide by zero.
        if (maxLineWidth == 0)
            maxLineWidth = 1;
        // Together with the two adjustments below, this gives ceil(textWidth / maxLineWidth), and
        // never less than 1.
        int lineCount = textWidth / maxLineWidth;
        if (0 == lineCount)
            lineCount = 1;
        if (0 != textWidth % maxLineWidth)
            lineCount++;
        g.setColor(color);
        for (int i = 0; i < lineCount; i++) {
            g.setClip(x, y + i * fontHeight, maxLineWidth, fontHeight);
            // The whole string is shifted left by i line widths. The clip then shows only the
            // slice [i*maxLineWidth, (i+1)*maxLineWidth).
            g.drawString(text, x - i * maxLineWidth, y + i * fontHeight, 0);
        }
        g.setClip(0, 0, 240, 320); // reset clip to screen bounds
    }

    /**
     * Queues a wrapped text element for deferred rendering at the given position
     * and z-order.
     */
    public static void addTextItem(String text, int x, int y, int width, int color, int zOrder) {
        // Only the fields that case 6 of drawItem reads are set. Other fields keep the slot's
        // previous values.
        itemType[queueTail] = 6;
        SpriteRenderer.text[queueTail] = text;
        posX[queueTail] = (short) x;
        posY[queueTail] = (short) y;
        boxWidth[queueTail] = (short) width;
        SpriteRenderer.color[queueTail] = color;
        SpriteRenderer.zOrder[queueTail] = (short) zOrder;
        advanceQueue();
    }

    /**
     * Queues the digits of a number from a horizontal strip image,
     * right-aligned so the last digit ends at x.
     * Returns: digit count.
     */
    public static int drawNumber(Graphics g, int value, String imageKey, int x, int y, int digitW) {
        char[] digits = String.valueOf(value).toCharArray();
        Image numImg = getCachedImage(imageKey);
        for (int i = digits.length - 1; i >= 0; i--) {
            // Each character minus '0' selects the digit's column in the strip. Digit 7 with
            // digitW 10 reads source x 70.
            int digit = digits[i] - '0';
            // The rightmost digit ends at x. Value 42, x 100 and digitW 10 put '2' at 90 and '4'
            // at 80. The digits are only queued and go through the off-screen check, so they
            // appear at renderAll with z 1000.
            queueImageRegion(imageKey, x - digitW * (digits.length - i), y,
                    digitW * digit, 0, digitW, numImg.getHeight(), Graphics.TOP | Graphics.LEFT, 0, 1000);
        }
        // Nothing is drawn on g here. Only its clip is reset.
        g.setClip(0, 0, 240, 320); // reset clip to screen bounds
        return digits.length;
    }
}
