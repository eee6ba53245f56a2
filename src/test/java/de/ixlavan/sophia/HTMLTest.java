/*
 * Drives HTMLActivity through Host.follow, which hands a URL to the page's WebViewClient as a
 * clicked link. The outcome is read from the intent the activity asked to start. The checks cover
 * the home page and its settings link, which leads to admin authentication instead in museum mode.
 * They also cover AppConfig's htmlLinkBehaviour, app links whose scheme names a package, location
 * monitoring that asks for permission and reports to the page through JavaScript calls, and back
 * navigation through the page history. A true result from follow means the app consumed the link;
 * false leaves it to the WebView.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class HTMLTest {

    @Before
    public void setUp() {
        Host.bindContentService();
    }

    @Test
    public void homePageShowsAndSettingsLinkOpensSettingsOrAdminAuthenticationInMuseumMode() {
        HTMLActivity home = Host.openHome(0);
        // The home page arrives through loadDataWithBaseURL, so its HTML can be searched directly.
        assertTrue(shadowOf(Host.webView(home)).getLastLoadDataWithBaseURL().data.contains("Welcome"));

        assertTrue(Host.follow(home, "sophiascreen://settings"));
        Host.startNext(home, StoreSettingsActivity.class);
        // Museum mode is switched on while the page is open, and the same link now leads to admin
        // authentication.
        AppState.setMuseumMode(home, true);
        assertTrue(Host.follow(home, "sophiascreen://settings"));
        Host.startNext(home, AdminAuthenticationActivity.class);
    }

    @Test
    public void linkBehaviourFromAppConfig() throws Exception {
        HTMLActivity page = Robolectric.setupActivity(HTMLActivity.class);
        // With default settings, the ext prefix is stripped and the rest is opened outside the
        // app; a plain http link is opened outside as well.
        assertTrue(Host.follow(page, "exthttps://example.org/a"));
        assertEquals("https://example.org/a", viewed(page));
        assertTrue(Host.follow(page, "http://example.org/b"));
        assertEquals("http://example.org/b", viewed(page));
        // a link that no installed app opens is consumed without a crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(Host.follow(page, "tel:123"));
        // Switched off again so later starts are recorded without a resolving activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A fresh page is set up after each config change, so it reads the new setting.
        AppConfig.setAppConfig(page, new JSONObject("{htmlLinkBehaviour: 'INTERNAL'}"));
        page = Robolectric.setupActivity(HTMLActivity.class);
        // INTERNAL keeps web links in the WebView: follow returns false and nothing is started.
        // Mailto links and ext-prefixed links still go out.
        assertFalse(Host.follow(page, "http://example.org/b"));
        assertNull(viewed(page));
        assertTrue(Host.follow(page, "mailto:info@example.org"));
        assertEquals("mailto:info@example.org", viewed(page));
        assertTrue(Host.follow(page, "exthttp://example.org/c"));
        assertEquals("http://example.org/c", viewed(page));

        // OFF consumes every link and opens none, whether web or tel.
        AppConfig.setAppConfig(page, new JSONObject("{htmlLinkBehaviour: 'OFF'}"));
        page = Robolectric.setupActivity(HTMLActivity.class);
        assertTrue(Host.follow(page, "http://example.org/b"));
        assertTrue(Host.follow(page, "tel:123"));
        assertNull(viewed(page));
    }

    @Test
    public void appLinkStartsInstalledAppElseOpensItsStorePage() {
        HTMLActivity page = Robolectric.setupActivity(HTMLActivity.class);
        // The part of the scheme after sophia- names the package with dashes read as dots:
        // com-example-guide gives com.example.guide.
        String link = "sophia-com-example-guide://tour";
        assertTrue(Host.follow(page, link));
        // While no installed app resolves the link, the store details page for that package is
        // opened instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.guide", viewed(page));

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.guide";
        app.activityInfo.name = "Main";
        // Once an activity of that package resolves a VIEW intent for the link, the link itself is
        // started.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
        assertTrue(Host.follow(page, link));
        assertEquals(link, viewed(page));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void locationMonitoringAsksPermissionAndFeedsPageUntilPaused() {
        HTMLActivity denied = Robolectric.setupActivity(HTMLActivity.class);
        assertTrue(Host.follow(denied, "sophiasettings://startLocationMonitoring"));
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // A denial is reported to the page as SAGeolocation._locationError with code 0.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(Host.webView(denied)).getLastLoadedUrl().contains("SAGeolocation._locationError(0)"));

        // A controller is kept so this page can be paused and resumed later.
        ActivityController<HTMLActivity> controller = Robolectric.buildActivity(HTMLActivity.class).setup();
        HTMLActivity page = controller.get();
        ShadowLocationManager locationManager = shadowOf((LocationManager) page.getSystemService(LocationManager.class));
        assertTrue(Host.follow(page, "sophiasettings://startLocationMonitoring"));
        // Grants the permission on the application before delivering the result, reusing the
        // earlier request's code and permission list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        locationManager.simulateLocation(location);
        // Runs the main looper so the simulated fix reaches the listener and then the page.
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are written with six decimals and a decimal point even under de-DE: 52.52
        // becomes 52.520000.
        assertTrue(shadowOf(Host.webView(page)).getLastLoadedUrl().contains("SAGeolocation._locationChanged({coords: {latitude: 52.520000, longitude: 13.405000,"));

        // Pausing removes the location listener, resuming adds exactly one back, and
        // stopLocationMonitoring removes it again.
        controller.pause();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
        assertTrue(Host.follow(page, "sophiasettings://stopLocationMonitoring"));
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void backGoesThroughPageHistoryAndUpButtonFollowsIt() {
        HTMLActivity page = Robolectric.setupActivity(HTMLActivity.class);
        WebView webView = Host.webView(page);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(Host.follow(page, "sa://historyChanged"));
        assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With history, back calls goBack once and the activity stays open.
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        Host.follow(page, "sa://historyChanged");
        assertEquals(0, page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Without history, back finishes the activity instead.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    private static String viewed(HTMLActivity page) {
        // getNextStartedActivity removes the intent it returns, so each call sees only starts
        // since the previous call; it returns null when nothing was started.
        Intent intent = shadowOf(page).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }
}
