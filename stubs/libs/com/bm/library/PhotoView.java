// Stand-in for PhotoView (com.bm.library): an ImageView that, once enable() is called, zooms its picture with a
// pinch (about the fingers' focus) and moves it with a one-finger drag.
package com.bm.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final Matrix mZoom = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDragDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library's PhotoView also zooms on a double tap, flings, and keeps the scale and the
     * picture within limits; this stub does none of that and scales and moves the picture without
     * bound.
     */
    public void enable() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mZoom.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
        mDragDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mZoom.postTranslate(-distanceX, -distanceY);
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mDragDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(mZoom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
