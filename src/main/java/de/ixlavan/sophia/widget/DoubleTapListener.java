/*
 * Wraps a GestureDetector so that a view's touch events are fed to it and its double taps reach
 * the subclass's onDoubleTap, whose result is passed back to the detector.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports double taps.
 */
public abstract class DoubleTapListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public DoubleTapListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return DoubleTapListener.this.onDoubleTap();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Consumes every event so the detector keeps receiving the whole gesture; as a result, the
        // view does no click or long-press handling of its own.
        return true;
    }

    public abstract boolean onDoubleTap();
}
