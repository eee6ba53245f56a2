package de.ixlavan.sophia.util;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.Fragment;

/**
 * Asks for permissions through the fragment's activity, since the support library refuses request
 * codes over 16 bits. The activity hands the result on to its fragments.
 */
public class TabActivityPermissionsWorkaround {

    /**
     * The request code that LocationModule checks.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 11250603;

    /**
     * Below API 23 the permission is granted at install, so nothing is asked.
     */
    public static void requestLocationPermissions(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The activity asks rather than the fragment, so the large code is not checked by the
            // support fragment. The fragment must be attached, or getActivity is null.
            fragment.getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
        }
    }
}
