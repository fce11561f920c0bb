/*
 * Forwards location events to a LocationListenerCompat. Only batches of locations are delivered,
 * one onLocationChanged call per element in list order. Status and provider callbacks are accepted
 * and ignored.
 */
package location;

import android.location.Location;
import android.os.Bundle;

import androidx.core.location.LocationListenerCompat;

import java.util.List;

public final class LocationListenerHelper {

    public static void notifyLocationChanges(
            LocationListenerCompat locationListener, List<Location> locations) {
        // The size is read once before the loop. An empty list makes no calls.
        int locationsCount = locations.size();
        for (int i = 0; i < locationsCount; ++i) {
            locationListener.onLocationChanged(locations.get(i));
        }
    }

    public static void handleStatusCode(LocationListenerCompat locationListener, int status) {
        // Do nothing
    }

    public static void handleProviderEnabled(LocationListenerCompat locationListener,
                                             String provider) {
        // Do nothing
    }

    public static void handleProviderDisabled(LocationListenerCompat locationListener,
                                              String provider) {
        // Do nothing
    }

    public static void handleStatusChanged(LocationListenerCompat locationListener,
                                           String provider, int status, Bundle extras) {
        // Do nothing
    }
}
