package com.prilelia.android.controller;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;

/** The map of a day's events. */
public class MapOfDayActivity extends Activity {

    /** Puts the event's marker on the map at latitude/longitude and widens the bounds to it. */
    public static void addEventMarker(double latitude, double longitude, LatLngBounds.Builder bounds, MapOfDayActivity activity, SimpleEvent event, GoogleMap map, CalendarData calendarData) {
        bounds.include(latitude, longitude);
        map.addMarker(latitude, longitude, event);
    }
}
