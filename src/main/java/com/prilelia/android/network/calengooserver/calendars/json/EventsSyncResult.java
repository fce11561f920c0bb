/*
 * Holds the events the sync server returns, in a list that starts empty.
 */
package com.prilelia.android.network.calengooserver.calendars.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync server's answer to action=events: every event of one calendar.
 */
public class EventsSyncResult {

    public List<LocalSyncEvent> events = new ArrayList<>();

    public List<LocalSyncEvent> getEvents() {
        return events;
    }
}
