/*
 * Shows one day's events on a map built in code. onCreate reads the day's events from the shared
 * calendar data. Once the map is ready, it geocodes each event's location: through the Geocoder's
 * callback on API 33 and later, else on one new thread per event. Every result goes through mark,
 * which queues a marker and then a camera move on the main thread. All lookups share one bounds
 * builder, so the camera widens as results arrive.
 */
package com.prilelia.android.controller;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The map of a day's events (the extra "day", else today): a marker for each event whose location
 * the Geocoder finds, looked up off the main thread, and the camera fitted to the markers.
 */
public class MapOfDayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView mapView = new MapView(this);
        setContentView(mapView);
        CalendarData calendarData = BackgroundSync.getCalendarData(this);
        // The "day" extra is a time in milliseconds; without it the events of the current day are
        // shown.
        List<SimpleEvent> events = calendarData.getEventsOfDay(new Date(getIntent().getLongExtra("day", System.currentTimeMillis())));
        Geocoder geocoder = new Geocoder(this);
        mapView.getMapAsync(map -> {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (SimpleEvent event : events) {
                String location = event.getEvent().getLocation();
                if (location == null || location.isEmpty()) {
                    continue;
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    // Only one match is asked for, and mark uses that first address alone.
                    geocoder.getFromLocationName(location, 1, addresses -> mark(addresses, bounds, event, map, calendarData));
                } else {
                    new Thread(() -> {
                        try {
                            mark(geocoder.getFromLocationName(location, 1), bounds, event, map, calendarData);
                        } catch (IOException e) {
                            DebugLog.logException(e);
                        }
                    }).start();
                }
            }
        });
    }

    /** On the main thread: the event's marker at the first address found, and the camera fitted to all markers. */
    private void mark(List<Address> addresses, LatLngBounds.Builder bounds, SimpleEvent event, GoogleMap map, CalendarData calendarData) {
        if (addresses != null && !addresses.isEmpty()) {
            // The marker is queued before the camera move on the same main-thread queue, so the
            // move runs after it; nothing is queued when the lookup found no address.
            runOnUiThread(new MapOfDayMarkerRunnable(addresses.get(0).getLatitude(), addresses.get(0).getLongitude(), bounds, this, event, map, calendarData));
            // Padding of 50 pixels keeps the outermost markers off the map's edge.
            runOnUiThread(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)));
        }
    }

    /** Puts the event's marker on the map at latitude/longitude and widens the bounds to it. */
    public static void addEventMarker(double latitude, double longitude, LatLngBounds.Builder bounds, MapOfDayActivity activity, SimpleEvent event, GoogleMap map, CalendarData calendarData) {
        bounds.include(latitude, longitude);
        map.addMarker(latitude, longitude, event);
    }
}
