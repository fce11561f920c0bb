// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served): the box a camera move
// shows, with its padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    /**
     * A public bounds field, unlike Google Maps' CameraUpdate, which exposes no fields.
     */
    public final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
