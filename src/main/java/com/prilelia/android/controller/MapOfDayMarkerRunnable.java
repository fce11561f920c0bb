/*
 * Holds every argument that MapOfDayActivity.addEventMarker needs in public final fields set once
 * at construction, so the marker call can be deferred until whatever executes this Runnable calls
 * run.
 */
package com.prilelia.android.controller;

import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public final class MapOfDayMarkerRunnable implements Runnable {
    public final double latitude;
    public final double longitude;
    public final LatLngBounds.Builder boundsBuilder;
    public final MapOfDayActivity activity;
    public final SimpleEvent event;
    public final GoogleMap map;
    public final CalendarData calendarData;

    public MapOfDayMarkerRunnable(double latitude, double longitude, LatLngBounds.Builder builder, MapOfDayActivity mapOfDayActivity, SimpleEvent simpleEvent, GoogleMap googleMap, CalendarData calendarData) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.boundsBuilder = builder;
        this.activity = mapOfDayActivity;
        this.event = simpleEvent;
        this.map = googleMap;
        this.calendarData = calendarData;
    }

    @Override
    public final void run() {
        // Passes the stored values through in constructor order; runnables built with the same
        // builder and map all act on those same shared instances.
        MapOfDayActivity.addEventMarker(this.latitude, this.longitude, this.boundsBuilder, this.activity, this.event, this.map, this.calendarData);
    }
}
