/*
 * Keeps the museum mode flag in a private SharedPreferences file named AppState. Each call opens
 * the preferences through the context it is given, so there is no state held between calls.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in SharedPreferences.
 */
public class AppState {

    private static final String PREFERENCES = "AppState";

    private static final String MUSEUM_MODE = "museumMode";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Off until the settings switch it on.
     */
    public static boolean inMuseumMode(Context context) {
        return preferences(context).getBoolean(MUSEUM_MODE, false);
    }

    public static void setMuseumMode(Context context, boolean museumMode) {
        // apply writes to disk in the background, but later reads through the same preferences see
        // the new value at once.
        preferences(context).edit().putBoolean(MUSEUM_MODE, museumMode).apply();
    }
}
