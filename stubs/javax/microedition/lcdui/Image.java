/*
 * Stand-in for the map library's javax.microedition.lcdui.Image, which no registry serves: an
 * image over an android.graphics.Bitmap, with the members this app calls.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap mBitmap;

    public Image(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }
}
