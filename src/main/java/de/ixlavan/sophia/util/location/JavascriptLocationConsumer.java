/*
 * Forwards device locations and location errors into the page shown in a WebView. It does this by
 * loading javascript: URLs that call SAGeolocation._locationChanged with a coordinate object, or
 * SAGeolocation._locationError(0). Each call is wrapped in try/catch, so a missing handler only
 * logs the error to the browser console.
 */
package de.ixlavan.sophia.util.location;

import android.location.Location;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.Locale;

public class JavascriptLocationConsumer implements LocationConsumer {
    private final WebView webView;

    public JavascriptLocationConsumer(@NonNull final WebView webView) {
        this.webView = webView;
    }

    @Override
    public void updateLocation(@NonNull Location location) {
        String position = convertToJson(location);
        // The position text is inserted unquoted, so the script receives it as an object literal
        // argument rather than a string.
        String script = String.format("javascript:try {SAGeolocation._locationChanged(%s);} catch (error) { console.log(error); }", position);

        webView.loadUrl(script);
    }

    @Override
    public void onLocationError() {
        String script = "javascript: try { SAGeolocation._locationError(0); } catch (error) { console.log(error); }";
        webView.loadUrl(script);
    }

    /**
     * Builds a JavaScript object literal with unquoted keys, so it is not strict JSON. %f always
     * prints six decimals, so a latitude of 52.5 becomes 52.500000, and the timestamp is
     * Location.getTime in milliseconds.
     */
    private static String convertToJson(@NonNull final Location location) {
        // JavaScript needs a dot as the decimal separator, whatever the device locale is.
        return String.format(Locale.US, "{coords: {latitude: %f, longitude: %f, accuracy: %f, altitude: %f, altitudeAccuracy: %f, velocity: %f, heading: %f}, timestamp: %d }", location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getAltitude(), location.getAccuracy(), location.getSpeed(), location.getBearing(), location.getTime());
    }
}
