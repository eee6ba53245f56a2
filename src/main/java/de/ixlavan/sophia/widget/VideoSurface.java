/*
 * Measures to the largest size within the offered space that keeps the video's width-to-height
 * ratio, shrinking one side to fit.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A surface that keeps the aspect ratio of the video shown on it.
 */
public class VideoSurface extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public VideoSurface(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until a positive video size is known, the spec's default size is used unchanged.
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying: a 1920×1080 video in 1000×1000 gives
            // 1920000 > 1080000, so height becomes 1000 × 1080 / 1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
