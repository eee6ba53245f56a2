/*
 * Checks under Robolectric that the launcher activity starts WebService, that no config request
 * goes out while no network is active, and that one goes out after a connectivity broadcast brings
 * the network back. A MockWebServer on the app's configured port serves one canned config reply,
 * and the test waits for the service to stop itself. After the server closes, the stored link
 * behaviour is read back through AppConfig and applied in HTMLActivity.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.service.web.WebService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebConfigTest {

    @Test
    public void launcherAsksServerForConfigOnceNetworkComesAndConfigSetsLinkBehaviour() throws Exception {
        Host.bindContentService();
        Application app = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            // The server must listen on the port from the app's server_url resource so the
            // service's requests reach it without changing that URL.
            server.start(Uri.parse(app.getString(R.string.server_url)).getPort());
            server.enqueue(new MockResponse().setBody("{\"SAPPConfig\": {\"htmlLinkBehaviour\": \"INTERNAL\"}}"));
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
            // The active network is saved before it is cleared so the same object can be restored
            // once the offline check is done.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);

            LanguageSelectionActivity launcher = Robolectric.setupActivity(LanguageSelectionActivity.class);
            // Robolectric records the service start but does not run it, so the service is built
            // from the launcher's own intent and driven by hand.
            Intent started = shadowOf(launcher).getNextStartedService();
            ServiceController<WebService> service = Robolectric.buildService(WebService.class, started).create().startCommand(0, 1);
            // Waiting 300 ms and getting no request shows the service holds its request while no
            // network is active.
            assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers the broadcast to registered receivers; without it
            // the service would never hear that the network returned.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("/api/config/de.ixlavan.sophia/1.0/", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            // Polls 100 times at 50 ms, so at most 5 seconds, until the service has stopped
            // itself.
            for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(50);
            }
            assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
        }
        // Read after the server is closed, so the value comes from AppConfig and not from a live
        // request.
        assertEquals("INTERNAL", AppConfig.getHTMLLinkBehaviour(app));
        assertFalse(Host.follow(Robolectric.setupActivity(HTMLActivity.class), "http://example.org/"));
    }
}
