package de.ixlavan.sophia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the app from its launcher under Robolectric, its host here, with the bundled
 * sample content. Prints what the first screen shows and writes it to target/first-screen.png.
 * Surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.bindContentService();
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        android.widget.ListView list = Host.list(launcher);
        System.out.println("== " + launcher.getTitle() + ": choose a language");
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("  " + Host.rowText(list, row));
        }

        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/first-screen.png");
    }
}
