/*
 * Draws a map component's picture and adds pinch zoom on top of it. When a pinch starts, the
 * component's front image is copied into a separate ImageView, and that image is scaled with a
 * matrix while the fingers move. When the pinch ends, the scale is snapped to a whole number of
 * zoom levels and applied to the component, and the snapshot is then hidden and recycled. All the
 * gesture callbacks share mMatrix, mScaleFactor, mMiddlePoint and mBitmap, so they rely on the
 * begin, scale, end order. After clean(), drawing and key handling are switched off for good.
 */
package com.dalsatix.android.earthnc.pro.maps.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.android.MapView;
import com.nutiteq.components.Place;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.core.MappingCore;
import com.nutiteq.task.TasksRunnerImpl;
import com.dalsatix.android.earthnc.pro.maps.fragment.MapFragment;
import com.dalsatix.android.earthnc.pro.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.earthnc.pro.maps.util.MapUtils;
import com.dalsatix.android.earthnc.pro.util.ApplicationConstants;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.lcdui.Image;

public class CustomMapView extends MapView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Values for mRepaintMode: forceRepaint sets FORCE and clean puts it back to NORMAL.
     */
    private static final int REPAINT_MODE_NORMAL = 0;
    private static final int REPAINT_MODE_HOLD = 1;
    private static final int REPAINT_MODE_FORCE = 2;
    
    private BasicMapComponent mMapComponent;
    private ImageView mImageView;
    /**
     * Set only by clean and never cleared, so onDraw and onKeyUp stay inert from then on.
     */
    private boolean viewCleaned = false;
    
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Accumulates every scale step since onScaleBegin, so its scale matches mScaleFactor until
     * handleZoom adds its snapping correction.
     */
    private Matrix mMatrix = new Matrix();
    private float mScaleFactor = 1.0f;
    /**
     * Map centre captured at gesture start; moveToNewMiddlePoint moves the map back to it before
     * changing the zoom.
     */
    private WgsPoint mMiddlePoint;
    private int mRepaintMode = REPAINT_MODE_NORMAL;
    /**
     * The detector is created only when this is true, so every use of mScaleGestureDetector must
     * sit behind the same check.
     */
    private boolean mGestureSupported = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR;
    private Bitmap mBitmap;
    private ScaleDrawable mScaleDrawable;
    private MapFragment mMapFragment;

    public CustomMapView(Context context, BasicMapComponent component, ImageView imageView) {
        super(context, component);
        mMapComponent = component;
        mImageView = imageView;
        // The same tiled drawable backs both this view and the image view, so the area left
        // uncovered by a shrunken snapshot shows the same pattern as the map background.
        BitmapDrawable d = new BitmapDrawable(context.getResources(), ApplicationConstants.MAP_BACKGROUND_IMAGE.getBitmap());
        d.setTileModeX(Shader.TileMode.REPEAT);
        d.setTileModeY(Shader.TileMode.REPEAT);
        setBackgroundDrawable(d);
        mImageView.setBackgroundDrawable(d);
        
        if (mGestureSupported) {
            mScaleGestureDetector = new ScaleGestureDetector(context, this);
        }
    }
    
    @Override
    public void clean() {
        // Setting mMapComponent to null below also makes onDraw and onSizeChanged skip their work.
        mImageView.setImageBitmap(null);
        viewCleaned = true;
    	mRepaintMode = REPAINT_MODE_NORMAL;
        mBitmap = null;
        mMapComponent = null;
        super.clean();
    }
    
    public void forceRepaint() {
        mRepaintMode = REPAINT_MODE_FORCE;
        // The parent is invalidated rather than this view; nothing happens while the view is
        // detached.
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (!viewCleaned && mMapComponent != null) {
        	final Rect rect = canvas.getClipBounds();
            final boolean changed = mMapComponent.isChanged();
            // skip redrawing when the size is unchanged and the map has not changed
            if ((rect.width() != CompassView.sWidth) || (rect.height() != CompassView.sHeight) || changed) {
            	// save/restore keeps any clip or transform left by the map drawing from affecting
            	// how the scale drawable is painted.
            	canvas.save();
                super.onDraw(canvas);
                canvas.restore();
                if (mScaleDrawable != null) {
                    mScaleDrawable.draw(canvas);
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is ignored, so the component is never resized to an empty area.
        if (w == 0 || h == 0) return;
        if (mMapComponent != null) {
            if ((oldw != w) || (oldh != h)) {
                mMapComponent.resize(w, h);
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Once cleaned, key-up events are reported as consumed without reaching the map view.
        boolean retValue = true;
        if (!viewCleaned) {
            retValue = super.onKeyUp(keyCode, event);
        }
        return retValue;
    }
    
    /**
     * Clears the pending task queue and requests a repaint.
     * 
     * @param mapIsComplete passed on to the map view's repaint
     * @param clearQueue not used
     */
    public void needRepaint(final boolean mapIsComplete, final boolean clearQueue) {
        try {
            // Pending tasks are dropped before the repaint. Any failure, including a runner of
            // another type failing the cast, is only logged, and the repaint still goes ahead.
            TasksRunnerImpl tr = (TasksRunnerImpl) MappingCore.getInstance().getTasksRunner();
            ConcurrentLinkedQueue q = tr.getQueue();
            q.clear();
        } catch (Exception e) {
            Log.e("EarthNC", "error clearing task queue", e);
        }

        super.needRepaint(mapIsComplete);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureSupported) {
            // The detector sees each event first, and super still receives it, so the normal touch
            // handling keeps running during a pinch.
            mScaleGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: onScale called.." + scaleFactor);
        }
        // postScale around the focus composes with earlier steps. For example, steps of 1.2 and
        // then 1.5 leave a matrix scale and an mScaleFactor of 1.8.
        mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
        mImageView.setImageMatrix(mMatrix);
        mScaleFactor*=scaleFactor;
        return true;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: onScaleBegin called..");
        }
        // The front image is copied into the visible image view, and that copy is what the user
        // sees scaling until the gesture ends.
        mMiddlePoint = mMapComponent.getMiddlePoint();
        mMatrix.reset();
        mScaleFactor = 1.0f;
        mBitmap = mMapComponent.getFrontImage().getBitmap();
        mImageView.setImageBitmap(mBitmap);
        mImageView.setImageMatrix(mMatrix);
        mImageView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector, boolean cancel) {
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: onScale end called.. " + "mScaleFactor.. " + mScaleFactor);
        }
        
        int minAllowedZoom = mMapComponent.getMap().getMinZoom();
        int maxAllowedZoom = mMapComponent.getMap().getMaxZoom();
        final int currentZoom = mMapComponent.getZoom();
        
        // These count the zoom steps available in each direction. For example, zoom 5 in a range
        // of 2 to 18 gives 13 steps in and 3 steps out.
        int maxAllowedScale = maxAllowedZoom - currentZoom;
        int minAllowedScale = currentZoom - minAllowedZoom;
        
        // handleZoom also rescales the snapshot to the snapped scale before returning the level
        // change.
        final int scale = handleZoom(detector, maxAllowedScale, minAllowedScale);
        
        // Zero means the zoom stays as it is, so the snapshot is dropped straight away.
        if (scale == 0) {
            resetScale();
        } else {
            int newZoom = currentZoom + scale;
            // handleZoom returns the rounded step even when it lies outside the allowed range, so
            // the new zoom is clamped here.
            if (newZoom < minAllowedZoom) {
                newZoom = minAllowedZoom;
            } else if (newZoom > maxAllowedZoom) {
                newZoom = maxAllowedZoom;
            }
            final int finalZoom = newZoom;
            
            // Posting runs the move and reset from the view's message queue after this callback
            // has returned.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveToNewMiddlePoint(currentZoom, finalZoom);
                    resetScale();
                }
            }, 0L);
        }
    }
    
    /**
     * Must be called before any scale overlay is drawn, because onDraw skips a null
     * mScaleDrawable.
     */
    public void setupMapScale(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mScaleDrawable = new ScaleDrawable(mapFragment);
    }
    
    /**
     * Snaps the pinch scale to a power of two and returns the zoom level change.
     */
    private int handleZoom(ScaleGestureDetector detector, int maxAllowedScale,
            int minAllowedScale) {
        // This is log2 of the accumulated scale: 2.0 gives 1, 0.5 gives -1 and 1.5 gives about
        // 0.585.
        final float scaleD = (float) (Math.log(mScaleFactor) / Math.log(2));
        int scaleI;
        // Pinching further past a zoom limit changes nothing, and the matrix is left without any
        // correction.
        if ((scaleD > 0) && (maxAllowedScale == 0)) {
            scaleI = 0;
        } else if ((scaleD < 0) && (minAllowedScale == 0)) {
            scaleI = 0;
        } else {
            // For example, a scale of 1.5 rounds to 1, so the target is 2^1 and the correction is
            // 2/1.5, about 1.333, which gives a final scale of 2.0.
            scaleI = Math.round(scaleD);
            float idealScaleD = 0.0f;
            float correction;
            if (scaleI == 0) {
                // A scale of 1.3 has a log2 of about 0.378, which rounds to 0, so the correction
                // 1/1.3 brings the snapshot back to its original size.
                correction = 1.0f/mScaleFactor;
            } else {
                if (scaleI > maxAllowedScale) {
                    // When the rounded step is too large, the target becomes the largest allowed
                    // power of two. For example, a scale of 0.2 rounds to -2 with one step out
                    // available, so the target is 0.5 and the correction is 2.5.
                    idealScaleD = -((float)Math.pow(2, maxAllowedScale));
                } else if (scaleI < -minAllowedScale) {
                    // likewise on the zoom-out side
                    idealScaleD = -((float)Math.pow(2, -minAllowedScale));
                } else {
                    idealScaleD = -((float)Math.pow(2, scaleI));
                }
                // Only the magnitude of the ratio is used as the correction.
                correction = Math.abs(idealScaleD/mScaleFactor);
            }
            final float finalScaleFactor = (correction * mScaleFactor);
            if (ApplicationGlobals.sLogV) {
                Log.d("EarthNC", "mScaleFactor[" + mScaleFactor + "] scaleD[" + scaleD + "] scaleI[" + scaleI + "] idealScaleD[" + idealScaleD + "] correction[" + correction + "] finalScaleFactor[" + finalScaleFactor + "]");
            }
            // Applied around the same focus, so the snapshot ends at exactly the power-of-two
            // scale that the new zoom level will show.
            mMatrix.postScale(correction, correction, detector.getFocusX(), detector.getFocusY());
            mImageView.setImageMatrix(mMatrix);
        }
        return scaleI;
    }
    
    private void resetScale() {
        // Hides the snapshot and recycles its bitmap, and clears the gesture state so the next
        // pinch starts again from a scale of 1.
        mImageView.setVisibility(View.GONE);
        mMiddlePoint = null;
        mScaleFactor = 1.0f;
        mMatrix.reset();
        mImageView.setImageBitmap(null);
        MapUtils.recycleBitmap(mBitmap);
        mBitmap = null;
    }
    
    private void moveToNewMiddlePoint(int currentZoom, int finalZoom) {
        final float[] values = new float[9];
        mMatrix.getValues(values);
        final float MSCALE_X = values[Matrix.MSCALE_X];
        final float MSCALE_Y = values[Matrix.MSCALE_Y];
        final float MTRANS_X = values[Matrix.MTRANS_X];
        final float MTRANS_Y = values[Matrix.MTRANS_Y];
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: MSCALE_X.." + MSCALE_X);
            Log.d("EarthNC", "ScaleGestureDetector: MSCALE_Y.." + MSCALE_Y);
            Log.d("EarthNC", "ScaleGestureDetector: MTRANS_X.." + MTRANS_X);
            Log.d("EarthNC", "ScaleGestureDetector: MTRANS_Y.." + MTRANS_Y);
        }

        final float w = this.getWidth();
        final float h = this.getHeight();
        final int newW = (int)(w * MSCALE_X);
        final int newH = (int)(h * MSCALE_Y);
        final float oldMidX = w/2;
        final float oldMidY = h/2;
        // This is where the view centre lands under the matrix. For example, with w=400, a scale
        // of 2 and a focus x of 100, the translation is -100 and newMidX is 200*2-100 = 300.
        final int newMidX = (int) (oldMidX * MSCALE_X + oldMidY * values[Matrix.MSKEW_X] + MTRANS_X);
        final int newMidY = (int) (oldMidY * MSCALE_Y + oldMidY * values[Matrix.MSKEW_Y] + MTRANS_Y);
        
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: w.." + w);
            Log.d("EarthNC", "ScaleGestureDetector: h.." + h);
            Log.d("EarthNC", "ScaleGestureDetector: newW.." + newW);
            Log.d("EarthNC", "ScaleGestureDetector: newH.." + newH);
            Log.d("EarthNC", "==============");
            Log.d("EarthNC", "ScaleGestureDetector: oldMidX.." + oldMidX);
            Log.d("EarthNC", "ScaleGestureDetector: oldMidY.." + oldMidY);
            Log.d("EarthNC", "ScaleGestureDetector: newMidX.." + newMidX);
            Log.d("EarthNC", "ScaleGestureDetector: newMidY.." + newMidY);
        }
        
        // These differences are only logged.
        final float deltaX = oldMidX - newMidX;
        final float deltaY = oldMidY - newMidY;
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: deltaX.." + deltaX);
            Log.d("EarthNC", "ScaleGestureDetector: deltaY.." + deltaY);
        }

        // The scaled preview is captured before the map moves, so it can be handed to
        // drawImageOnScreen after the zoom and drag.
        final Image image = getDrawingCacheImage();
        // Restores the centre held at gesture start so that the zoom and the drag below are
        // measured from the same map position.
        mMapComponent.moveMap(mMiddlePoint, true);
        
        if (ApplicationGlobals.sLogV) {
            Log.d("EarthNC", "ScaleGestureDetector: onScale end called.. " +
                "currentZoom.." + mMapComponent.getZoom() + " finalZoom.. " + finalZoom);
        }
        mMapComponent.setZoom(finalZoom, false);
        // simulate a drag so the map recenters on the pinch focus
        mMapComponent.pointerPressed((int)oldMidX, (int)oldMidY);
        mMapComponent.pointerDragged(newMidX, newMidY);
        mMapComponent.pointerReleased(newMidX, newMidY);
        mMapComponent.drawImageOnScreen(image);
        // Turns off the drawing cache that getDrawingCacheImage turned on.
        mImageView.setDrawingCacheEnabled(false);
        
        final int diff = finalZoom - currentZoom;
        // When zooming out, every POI place is removed, visible or not.
        if (diff < 0) {
        	removeAllPOIs(false);
        }
    }
    
    @SuppressWarnings("deprecation")
	private Image getDrawingCacheImage() {
        mImageView.setDrawingCacheEnabled(true);
        // The view is measured unconstrained and laid out at the larger of its current and
        // measured size, so the drawing cache covers the whole bitmap.
        mImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int w = Math.max(mImageView.getWidth(), mImageView.getMeasuredWidth());
        int h = Math.max(mImageView.getHeight(), mImageView.getMeasuredHeight());
        mImageView.layout(0, 0, w, h);
        mImageView.buildDrawingCache(true);
        return new Image(mImageView.getDrawingCache());
    }
    
    /**
     * Only AbstractPOIPlace instances are removed; places of other types stay on the map.
     */
    private void removeAllPOIs(boolean onlyNonVisible) {
    	Log.d("EarthNC","Poi search. Removing POIs. onlyNonVisible.. " + onlyNonVisible);
        Place[] existingPlaces;
        if (onlyNonVisible) {
            existingPlaces = mMapComponent.getNonVisiblePlaces();
        } else {
            existingPlaces = mMapComponent.getAllPlaces();
        }
        for (Place place : existingPlaces) {
            if (place instanceof AbstractPOIPlace) {
                mMapComponent.removePlace(place);
            }
        }
    }
}
