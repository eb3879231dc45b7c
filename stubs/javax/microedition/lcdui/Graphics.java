/*
 * Stand-in for the map library's javax.microedition.lcdui.Graphics, which no registry serves:
 * draws on an android.graphics.Canvas, with the members this app calls.
 */
package javax.microedition.lcdui;

import android.graphics.Canvas;

public class Graphics {
    /** Anchor flags; images are always drawn by their top left corner. */
    public static final int LEFT = 4;
    public static final int TOP = 16;

    private final Canvas mCanvas;

    public Graphics(Canvas canvas) {
        mCanvas = canvas;
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        mCanvas.drawBitmap(image.getBitmap(), x, y, null);
    }
}
