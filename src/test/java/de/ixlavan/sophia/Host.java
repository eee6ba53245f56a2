package de.ixlavan.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import de.ixlavan.sophia.service.ContentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Robolectric's part as the app's host: the device's free disk space, binding the app's
 * ContentService, the media's duration, and starting the activities that the app asks for.
 */
final class Host {

    static final int MEDIA_DURATION = 2000;

    static ContentService bindContentService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ContentService service = Robolectric.setupService(ContentService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ContentService.class),
                new ComponentName(app, ContentService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts the activity that the given one asked for last, as Android would.
     */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
