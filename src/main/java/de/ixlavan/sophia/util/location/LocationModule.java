/*
 * Switches device location updates on and off for a fragment and relays them to an optional
 * LocationConsumer. attachTo must come first, because enabling, disabling and the permission check
 * all go through the stored fragment; detach stops updates and drops both references. Tracking
 * counts as active while locationListener is non-null. onPause saves that state in
 * restoreLocationTracking and stops updates, onResume restarts them, and saveStateTo with attachTo
 * carries the same flag across a recreated fragment. Without fine location permission, enabling
 * only starts a permission request, and onRequestPermissionsResult then either finishes enabling
 * or reports an error to the consumer.
 */
package de.ixlavan.sophia.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;

public class LocationModule implements LocationSource {
	private static final String LOCATION_TRACKING_ENABLED = "LocationModule.trackingEnabled";

	private Fragment fragment;

	/**
	 * Set from the saved bundle or by onPause. It is not cleared after onResume uses it, so each
	 * later onResume re-enables tracking until onPause records false.
	 */
	private boolean restoreLocationTracking;

	@Nullable
	private LocationConsumer consumer;

	/**
	 * Non-null exactly while updates are requested, so it doubles as the tracking-enabled flag.
	 */
	private LocationListener locationListener;

	public void attachTo(@NonNull final Fragment fragment, @Nullable final Bundle savedInstanceState) {
		this.fragment = fragment;
		if (savedInstanceState != null)
			restoreLocationTracking = savedInstanceState.getBoolean(LOCATION_TRACKING_ENABLED);
	}

	public void detach() {
		disableLocationTracking();
		consumer = null;
		fragment = null;
	}

	public void onResume() {
		if (restoreLocationTracking) {
			enableLocationTracking();
		}
	}

	public void onPause() {
		// The flag must be read before disableLocationTracking clears the listener, or it would
		// always be saved as false.
		restoreLocationTracking = locationListener != null;
		if (locationListener != null) {
			disableLocationTracking();
		}
	}

	public void saveStateTo(@NonNull final Bundle outState) {
		outState.putBoolean(LOCATION_TRACKING_ENABLED, locationListener != null);
	}

	/**
	 * Returns true only for the location request code, telling the caller the result was handled
	 * here. An empty grantResults array leaves permissionsGranted true, so enabling is attempted,
	 * and enableLocationTracking re-checks the permission itself.
	 */
	public boolean onRequestPermissionsResult(final int requestCode, @NonNull final int[] grantResults) {
		// request code of the location permission request
		if (requestCode == TabActivityPermissionsWorkaround.LOCATION_PERMISSIONS_REQUEST) {
			boolean permissionsGranted = true;
			for(int grantResult: grantResults) {
				permissionsGranted = permissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
			}
			if (permissionsGranted) {
				enableLocationTracking();
			} else {
				if (consumer != null)
					consumer.onLocationError();
			}

			return true;
		}

		return false;
	}

	public void setLocationConsumer(@Nullable LocationConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public void setLocationTrackingEnabled(final boolean enable) {
		if (enable) {
			enableLocationTracking();
		} else {
			disableLocationTracking();
		}
	}

	private void enableLocationTracking() {
		// make sure our permissions are given
		if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// No listener is created yet; tracking starts later, when onRequestPermissionsResult
			// sees the grant.
			TabActivityPermissionsWorkaround.requestLocationPermissions(fragment);
			return;
		}

		final LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);

		// Removes the previous registration so that enabling twice does not leave two listeners
		// receiving updates.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}

		locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // The consumer is read at delivery time, so a consumer set after enabling still
                // gets updates, and updates arriving with no consumer are dropped.
                if (LocationModule.this.consumer != null)
                    consumer.updateLocation(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}
		};

		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		// Asks for updates at least 5000 ms and 1 metre apart, delivered on the main thread's
		// looper.
		locationManager.requestLocationUpdates(5000, 1, criteria, locationListener, Looper.getMainLooper());
	}

	private void disableLocationTracking() {
		// Does nothing when tracking is already off, so detach after onPause needs no extra check.
		if (locationListener != null) {
			final LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

}
