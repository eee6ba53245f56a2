package de.ixlavan.sophia.util.location;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * Serves as a location receiver. It's invoked by the {@link LocationModule} and receives the new location.
 * It is up to the implementation what it does with the location. One use case is sending it to the JavaScript app code.
 */
public interface LocationConsumer {

	/**
	 * Updates the JavaScript location object stored by the app.
	 * @param location the new location
	 */
	void updateLocation(@NonNull Location location);

	/**
	 * Sends a location error to the JavaScript app.
	 */
	void onLocationError();
}
