// Stand-in for Google Maps' GoogleMap (play-services-maps is not served): keeps the markers put on
// it; only the member MapOfDayActivity calls.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /** Each marker: latitude, longitude and what it marks. */
    public final List<Object[]> markers = new ArrayList<>();

    public void addMarker(double latitude, double longitude, Object tag) {
        markers.add(new Object[]{latitude, longitude, tag});
    }
}
