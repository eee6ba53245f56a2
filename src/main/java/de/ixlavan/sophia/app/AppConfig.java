package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config that the server last sent (its SAPPConfig), kept in SharedPreferences.
 */
public class AppConfig {

    /**
     * Stored and returned by name, as a string, not as the enum.
     */
    public enum HTMLLinkBehaviour {
        OFF, INTERNAL, EXTERNAL
    }

    private static final String PREFERENCES = "AppConfig";

    private static final String SAPP_CONFIG = "SAPPConfig";

    private static final String HTML_LINK_BEHAVIOUR = "htmlLinkBehaviour";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setAppConfig(Context context, JSONObject config) {
        // Replaces the whole stored config; apply() writes in the background.
        preferences(context).edit().putString(SAPP_CONFIG, config.toString()).apply();
    }

    /**
     * The last config received, or an empty one.
     */
    public static JSONObject getAppConfig(Context context) {
        try {
            // "{}" when nothing was stored yet; unparsable text also falls back to an empty object
            // below.
            return new JSONObject(preferences(context).getString(SAPP_CONFIG, "{}"));
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * The config's link behaviour name, or EXTERNAL when it names none.
     */
    public static String getHTMLLinkBehaviour(Context context) {
        // Also EXTERNAL when no config was ever stored.
        return getAppConfig(context).optString(HTML_LINK_BEHAVIOUR, HTMLLinkBehaviour.EXTERNAL.name());
    }
}
