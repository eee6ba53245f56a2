/*
 * Gives MediaWidget a VideoSurface as its display, and through displayInited tells the base class
 * that the display is ready once the surface has been created.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A media widget that shows its media on a VideoSurface, ready once the surface exists.
 */
public class VideoWidget extends MediaWidget {

    public VideoWidget(Context context) {
        super(context);
    }

    @Override
    protected View createDisplay() {
        VideoSurface surface = new VideoSurface(getContext());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Video output needs an existing surface, so readiness waits for this callback
                // rather than for the view's creation; the callback runs again whenever the
                // surface is recreated.
                displayInited();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        return surface;
    }
}
