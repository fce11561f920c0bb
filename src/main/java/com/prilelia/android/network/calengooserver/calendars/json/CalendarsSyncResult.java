/*
 * Holds the calendar list the sync server returns. Each entry gives the calendar's server id, name
 * and colour as three separate red, green and blue ints.
 */
package com.prilelia.android.network.calengooserver.calendars.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync server's answer to action=calendars: the account's calendars.
 */
public class CalendarsSyncResult {

    /**
     * Starts as an empty list, so a newly made result has no calendars rather than a null list.
     */
    public List<SyncCalendar> calendars = new ArrayList<>();

    public List<SyncCalendar> getCalendars() {
        return calendars;
    }

    /** One calendar on the server; idurl is its id there. */
    public static class SyncCalendar {
        public String idurl;
        public String name;
        /**
         * The colour comes as three separate ints, one per channel, and not as one packed value.
         */
        public int colorR;
        public int colorG;
        public int colorB;

        public String getIdurl() { return idurl; }
        public String getName() { return name; }
        public int getColorR() { return colorR; }
        public int getColorG() { return colorG; }
        public int getColorB() { return colorB; }
    }
}
