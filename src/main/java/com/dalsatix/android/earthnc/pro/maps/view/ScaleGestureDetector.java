/*
 * Wraps the platform's pinch detector and forwards its callbacks to a listener of this class,
 * passing this wrapper instead of the platform detector. Each touch event records whether it is a
 * cancel before going to the platform detector, so an onScaleEnd fired during that event can
 * report the cancel. The getters read straight from the platform detector.
 */
package com.dalsatix.android.earthnc.pro.maps.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Hands pinch detection to the platform's detector. onScaleEnd also tells whether the gesture
 * ended in ACTION_CANCEL rather than by lifting a finger.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        /**
         * The cancel flag is true when the event that ended the gesture was ACTION_CANCEL.
         */
        void onScaleEnd(ScaleGestureDetector detector, boolean cancel);
    }

    private final android.view.ScaleGestureDetector mDetector;
    private boolean mCancel;

    public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
        mDetector = new android.view.ScaleGestureDetector(context, new android.view.ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(android.view.ScaleGestureDetector detector) {
                return listener.onScale(ScaleGestureDetector.this);
            }

            @Override
            public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
                return listener.onScaleBegin(ScaleGestureDetector.this);
            }

            @Override
            public void onScaleEnd(android.view.ScaleGestureDetector detector) {
                listener.onScaleEnd(ScaleGestureDetector.this, mCancel);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Set before delegating, because the platform detector may call onScaleEnd while handling
        // this same event and the callback reads the flag then.
        mCancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        return mDetector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return mDetector.getScaleFactor();
    }

    public float getFocusX() {
        return mDetector.getFocusX();
    }

    public float getFocusY() {
        return mDetector.getFocusY();
    }
}
