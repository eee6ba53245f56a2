/*
 * Draws a three-band bitmap through RoundedCornerDrawable in each fit mode and reads single pixels
 * to check where each band lands and that the corners stay transparent. Native graphics mode makes
 * Robolectric rasterise for real, so getPixel returns drawn colours. The draw helper fixes the
 * width at 300, so only the height changes the proportions.
 */
package de.ixlavan.sophia.drawable;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedCornerDrawableTest {

    @Test
    public void eachFitModePlacesTheImageAndLeavesTheCornersClear() {
        // a 100x200 image of three bands, red over green over blue, in 300x300 bounds
        Bitmap source = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        Paint paint = new Paint();
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < bands.length; i++) {
            paint.setColor(bands[i]);
            // Each band is 200 / 3 ≈ 66.7 pixels high: red covers y 0 to 66.7, green 66.7 to 133.3
            // and blue 133.3 to 200.
            canvas.drawRect(0, i * 200 / 3f, 100, (i + 1) * 200 / 3f, paint);
        }

        // centred as it is
        Bitmap none = draw(source, RoundedCornerDrawable.FitMode.NONE, 300);
        // Unscaled and centred, the image covers x 100 to 200 and y 50 to 250, so (150, 150) maps
        // to source y 100, which is green.
        assertEquals(Color.GREEN, none.getPixel(150, 150));
        assertEquals(Color.RED, none.getPixel(150, 60));

        // scaled by 3 to cover the bounds, its middle kept
        Bitmap crop = draw(source, RoundedCornerDrawable.FitMode.CROP_TO_FIT, 300);
        assertEquals(Color.GREEN, crop.getPixel(150, 150));
        // Scaled to 300x600 and centred, 150 pixels are cut off the top, so y 20 maps to source y
        // (20 + 150) / 3 ≈ 56.7, which is red.
        assertEquals(Color.RED, crop.getPixel(150, 20));
        assertEquals(Color.GREEN, crop.getPixel(20, 150));

        // scaled by 3 to the width, from the top
        Bitmap fitWidth = draw(source, RoundedCornerDrawable.FitMode.FIT_WIDTH, 300);
        // Scaled by 3 from the top, y 150 maps to source y 50 (red) and y 250 to about 83.3
        // (green).
        assertEquals(Color.RED, fitWidth.getPixel(150, 150));
        assertEquals(Color.GREEN, fitWidth.getPixel(150, 250));

        for (Bitmap drawn : new Bitmap[]{none, crop, fitWidth}) {
            // (1, 1) and (298, 298) sit in opposite corners and must be clear, while (40, 1) on
            // the top edge lies past the corner curve and is expected to be fully opaque in every
            // mode.
            assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
            assertEquals(0, Color.alpha(drawn.getPixel(298, 298)));
            assertEquals(255, Color.alpha(drawn.getPixel(40, 1)));
        }

        // in bounds taller than the image in proportion, crop still covers them
        Bitmap tall = draw(source, RoundedCornerDrawable.FitMode.CROP_TO_FIT, 900);
        // Covering 300x900 takes the larger factor, max(300 / 100, 900 / 200) = 4.5, so no rows
        // are cut: y 40 maps to about 8.9 (red) and y 860 to about 191 (blue).
        assertEquals(Color.RED, tall.getPixel(150, 40));
        assertEquals(Color.BLUE, tall.getPixel(150, 860));
    }

    private static Bitmap draw(Bitmap source, RoundedCornerDrawable.FitMode mode, int height) {
        RoundedCornerDrawable drawable = new RoundedCornerDrawable(source,
                new RoundedCornerDrawable.Config(mode, 30), RuntimeEnvironment.getApplication().getResources());
        drawable.setBounds(0, 0, 300, height);
        Bitmap drawn = Bitmap.createBitmap(300, height, Bitmap.Config.ARGB_8888);
        // The bounds must be set before drawing; the bitmap has the same size so every pixel the
        // drawable covers can be read.
        drawable.draw(new Canvas(drawn));
        return drawn;
    }
}
