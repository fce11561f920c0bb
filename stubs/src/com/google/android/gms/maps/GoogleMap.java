// Stand-in for Google Maps' GoogleMap (play-services-maps is not served): keeps the markers put on
// it and where its camera points, and has its MapView draw them; only the members MapOfDayActivity
// calls.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /** Each marker: latitude, longitude and what it marks. */
    public final List<Object[]> markers = new ArrayList<>();
    /** The camera's last move, or null. */
    public CameraUpdate camera;
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * Unlike Google Maps, this takes a position and a tag rather than MarkerOptions, and returns
     * no Marker.
     */
    public void addMarker(double latitude, double longitude, Object tag) {
        markers.add(new Object[]{latitude, longitude, tag});
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }
}
