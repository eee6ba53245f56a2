/*
 * Shows a wrapped drawable clipped to a rounded rectangle. Whenever the bounds change, a bitmap
 * the size of the bounds is rebuilt: a black rounded rectangle is painted, then the drawable's
 * pixels are drawn over it with SRC_IN through a matrix chosen by the fit mode. draw only copies
 * that cached bitmap. One paint serves both steps, so alpha and color filter set on it also affect
 * the next rebuild.
 */
package de.ixlavan.sophia.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class RoundedCornerDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix;
	private final Xfermode xferMode;
	private final Drawable drawable;
	private final Rect bounds;
	/**
	 * Holds the finished rounded image; it stays null until bounds with positive width and height
	 * arrive, so draw paints nothing before then.
	 */
	private Bitmap drawingCache;
	private final Config config;

	public RoundedCornerDrawable(final Bitmap src, final Config config,
			final Resources resources) {
		this(new BitmapDrawable(resources, src), config);
	}

	public RoundedCornerDrawable(final Drawable drawable, final Config config) {
		this.config = config;
		this.drawable = drawable;

		this.xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		this.bounds = new Rect();
		this.matrix = new Matrix();

		this.paint.setColor(Color.BLACK);
	}



	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		// The bounds are copied first because rebuildDrawingCache and computeMatrix read only this
		// copy.
		copyBounds(this.bounds);

		rebuildDrawingCache();
	}

	@Override
	public void draw(final Canvas canvas) {
		if (this.drawingCache != null) {
			canvas.drawBitmap(this.drawingCache, null, this.bounds, this.paint);
		}
	}

	@Override
	public void setAlpha(final int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	private void rebuildDrawingCache() {
		final int width = this.bounds.width();
		final int height = this.bounds.height();

		// Empty bounds leave any earlier cache unchanged.
		if (width <= 0 || height <= 0)
			return;
		if (this.drawingCache != null) {
			this.drawingCache.recycle();
			this.drawingCache = null;
		}
		this.drawingCache = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(this.drawingCache);

		c.drawRoundRect(new RectF(0, 0, width, height), this.config.cornerRadius,
				this.config.cornerRadius, this.paint);

		Bitmap drawableBitmap;
		int drawableHeight;
		final int drawableWidth = this.drawable.getIntrinsicWidth();
		// Without an intrinsic size, the cache stays a plain black rounded rectangle.
		if (drawableWidth <= 0 || (drawableHeight = this.drawable.getIntrinsicHeight()) <= 0)
			return;
		if (this.drawable instanceof BitmapDrawable) {
			drawableBitmap = ((BitmapDrawable) this.drawable).getBitmap();
			// A bitmap drawable's pixels are drawn directly, so the matrix uses the bitmap's own
			// pixel size.
			computeMatrix(drawableBitmap.getWidth(),
					drawableBitmap.getHeight());
		} else {
			drawableBitmap = Bitmap.createBitmap(drawableWidth,
					drawableHeight, Bitmap.Config.ARGB_8888);
			final Canvas tmpCanvas = new Canvas(drawableBitmap);
			// Other drawables are rendered once at their intrinsic size into a temporary bitmap,
			// which also resets the wrapped drawable's bounds.
			this.drawable.setBounds(0, 0, drawableWidth, drawableHeight);
			this.drawable.draw(tmpCanvas);
			computeMatrix(drawableWidth, drawableHeight);
		}
		// SRC_IN keeps the drawable only where the rounded rectangle was drawn
		this.paint.setXfermode(this.xferMode);
		c.drawBitmap(drawableBitmap, this.matrix, this.paint);
		// The transfer mode is cleared so that draw copies the cache with the shared paint
		// normally.
		this.paint.setXfermode(null);
		// Only the temporary bitmap is recycled; a bitmap drawable's bitmap stays with that
		// drawable.
		if (!(this.drawable instanceof BitmapDrawable))
			drawableBitmap.recycle();
	}

	private void computeMatrix(final int drawableWidth, final int drawableHeight) {
		final int boundsWidth = this.bounds.width();
		final int boundsHeight = this.bounds.height();
		this.matrix.reset();

		switch (this.config.fitMode) {
		case CROP_TO_FIT:
			float scale;
			if (drawableWidth == drawableHeight) {
				// A square source is scaled so its side matches the longer bound side: 100x100 in
				// 300x200 bounds gets scale 3, and dy is (200 - 300) / 2 = -50.
				scale = Math.max(boundsWidth, boundsHeight) / (float) drawableWidth;
			} else {				
				// For a non-square source the larger of the two side ratios is used, so the image
				// covers the bounds. A 100x200 source in 300x300 bounds gets scale 3, and dy is
				// (300 - 600) / 2 = -150, so the middle is kept.
				scale = Math.max(((float) boundsWidth) / drawableWidth,
						boundsHeight / (float) drawableHeight);				
			}		
			final float dy = (boundsHeight - (drawableHeight * scale)) * 0.5f;
			final float dx = (boundsWidth - (drawableWidth * scale)) * 0.5f;
			this.matrix.setScale(scale, scale);
			this.matrix.postTranslate(dx, dy);
			break;
		// Only the width is matched and there is no translation, so the image is top-aligned: a
		// source 200 wide in bounds 400 wide gets scale 2, and any extra height is cut off by the
		// cache size.
		case FIT_WIDTH:
			final float scaleForFitWidth = boundsWidth / (float) drawableWidth;

			this.matrix.setScale(scaleForFitWidth,
					scaleForFitWidth);
			break;
		// Keeps the natural size and centers it: a 100x100 source in 300x300 bounds is moved by
		// 100 on each axis.
		case NONE:
			this.matrix.setTranslate((boundsWidth - drawableWidth) * 0.5f,
					(boundsHeight - drawableHeight) * 0.5f);
			break;
		}
	}

	public static class Config {
		public final float cornerRadius;
		public final FitMode fitMode;

		public Config(final FitMode mode, final float cornerRadius) {
			this.fitMode = mode;
			this.cornerRadius = cornerRadius;
		}
	}

	public static enum FitMode {
		NONE, CROP_TO_FIT, FIT_WIDTH
	}
}
