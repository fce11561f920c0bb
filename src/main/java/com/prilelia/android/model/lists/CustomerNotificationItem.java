/*
 * Shows whom a notification goes to, followed by either the time it was sent or its lead time in
 * minutes.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.model.CustomerNotification;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** A notification to a customer: sent (with its time) or pending. */
public class CustomerNotificationItem extends DetailItem {

    private final CustomerNotification notification;

    public CustomerNotificationItem(CustomerNotification notification, CalendarData calendarData, Event event) {
        // A non-null sentAt is formatted with the calendar's date format. Otherwise the minutes
        // are shown, for example "Receiver: 30 min".
        super(notification.getReceiver() + ": " + (notification.getSentAt() != null ? calendarData.getDateFormat().format(notification.getSentAt()) : notification.getMinutes() + " min"));
        this.notification = notification;
    }

    public CustomerNotification getNotification() {
        return notification;
    }
}
