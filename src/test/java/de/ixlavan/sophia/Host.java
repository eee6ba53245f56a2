package de.ixlavan.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.ContentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric's part as the app's host: the device's free disk space, binding the app's
 * ContentService, the media's duration, and starting the activities that the app asks for; and
 * the ways through the app that the tests share.
 */
final class Host {

    static final int MEDIA_DURATION = 5000;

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

    /**
     * Installs a content package made of the given document.json and returns an intent that
     * opens it in the given activity.
     */
    static Intent installDocument(String name, String json, Class<? extends Activity> activity) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "content/" + name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "document.json"))) {
            out.write(json.getBytes("UTF-8"));
        }
        return new Intent(app, activity).putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new ContentIdentifier(name).getBundle());
    }

    /**
     * The rows of the first list on the activity's screen.
     */
    static android.widget.ListView list(Activity activity) {
        return find(activity.getWindow().getDecorView(), android.widget.ListView.class);
    }

    static String rowText(android.widget.ListView list, int row) {
        return ((android.widget.TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getText().toString();
    }

    /**
     * From the launcher, the home page in the language of the given row.
     */
    static HTMLActivity openHome(int languageRow) {
        LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
        shadowOf(list(launcher)).performItemClick(languageRow);
        return startNext(launcher, HTMLActivity.class);
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Follows a link of the page as the WebView does; true when the app took the link.
     */
    static boolean follow(Activity activity, String url) {
        WebView webView = webView(activity);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
