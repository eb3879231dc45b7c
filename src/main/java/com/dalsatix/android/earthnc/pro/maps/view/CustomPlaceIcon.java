package com.dalsatix.android.earthnc.pro.maps.view;

import com.nutiteq.components.Placemark;
import com.dalsatix.android.earthnc.pro.util.UIUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Placemark that draws a fixed image, whose size and anchor are the same at every zoom level.
 */
public class CustomPlaceIcon implements Placemark {

    private final Image icon;
    private final int anchorX; // anchor x coordinate
    private final int anchorY; // anchor y coordinate

    private int mDefaultYOffset = 15;
    private int mYOffset = mDefaultYOffset;
    private int mWaypointHeight = 57;  
    
    /**
     * Creates the icon with the specified anchor.
     * 
     * @param icon
     * @param anchorX
     * @param anchorY
     */
    public CustomPlaceIcon(Image icon, int anchorX, int anchorY) {
        this.icon = icon;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        init();
    }

    /**
     * Creates the icon with anchor at the middle of the image.
     * 
     * @param icon
     */
    public CustomPlaceIcon(Image icon) {
        // Places the anchor at the image centre, e.g. a 32x48 image gives an anchor of (16, 24).
        this(icon, icon.getWidth() / 2, icon.getHeight() / 2);
    }
    
    public CustomPlaceIcon(Image icon, int yOffset) {
        this(icon, icon.getWidth() / 2, icon.getHeight() / 2);
        // This is set after init() has run, so the given offset is kept as passed and not
        // converted by getPixelValue.
        mYOffset = yOffset;
    }
    
    private void init() {
        // These start as unscaled numbers and are converted to pixels once, here.
        mDefaultYOffset = UIUtils.getPixelValue(mDefaultYOffset);
        mYOffset = UIUtils.getPixelValue(mYOffset);
        mWaypointHeight = UIUtils.getPixelValue(mWaypointHeight);
    }

    public Image getIcon() {
        return this.icon;
    }
    
    @Override
    public int getWidth(int zoomLevel) {
        return icon.getWidth();
    }

    @Override
    public int getHeight(int zoomLevel) {
        return icon.getHeight();
    }

    @Override
    public int getAnchorX(int zoomLevel) {
        return anchorX;
    }

    @Override
    public int getAnchorY(int zoomLevel) {
        return anchorY;
    }

    @Override
    public void paint(Graphics g, int screenX, int screenY, int zoomLevel) {
        // The icon is drawn at screenY unless it has the waypoint height or a non-default offset.
        // In that case it is raised by its offset, mDefaultYOffset pixels unless another was given.
        if ((icon.getHeight() != mWaypointHeight) && (mYOffset == mDefaultYOffset)) {
            g.drawImage(icon, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(icon, screenX, screenY-mYOffset,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
