/*
 * Finds the SMS reminders of an event that still need a message to each attendee, and reads back
 * the messages the device has already sent to a number. collectReminders compares the event's SMS
 * reminders and attendees against the notifications already known, and appends the rest to the
 * caller's pending list. getSmsReminders queries the platform's sent-SMS provider for one address
 * and a start time, and reports for each message whether another package sent it.
 */
package com.prilelia.android.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.prilelia.android.persistency.CalendarData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The event's SMS reminders to its attendees, and the SMS the device has sent to a receiver. */
public class SmsReminderHelper {

    /** An SMS reminder not yet sent: to receiver, minutes before the event. */
    public static class Pending {
        /**
         * Package-private, so only code in this package reads them directly. Other code goes
         * through toCustomerNotification.
         */
        final int fkEvent;
        final String receiver;
        final int minutes;

        Pending(int fkEvent, String receiver, int minutes) {
            this.fkEvent = fkEvent;
            this.receiver = receiver;
            this.minutes = minutes;
        }

        public CustomerNotification toCustomerNotification() {
            return new CustomerNotification(fkEvent, receiver, minutes, null);
        }
    }

    /** A sent SMS; direct when another app than this one sent it. */
    public static class Entry {
        /**
         * True whenever the creator column differs from this app's package name, including when
         * the creator is null.
         */
        public boolean direct;
        public Date sentAt;
        public String body;
    }

    /**
     * Adds a Pending for each SMS reminder of the event and each attendee, unless a notification
     * to that attendee for those minutes is among existing.
     */
    public static void collectReminders(CalendarData calendarData, Context context, List<Pending> pending, Event event, List<CustomerNotification> existing) {
        // Reminders of any other method are skipped, so only SMS reminders produce pending
        // entries.
        for (Reminder reminder : event.getReminders(context, calendarData)) {
            if (reminder.getMethod() != Reminder.Method.SMS) {
                continue;
            }
            for (Attendee attendee : event.getAttendees(context, calendarData)) {
                // The check runs over every existing notification without stopping early. A match
                // needs the same receiver string and the same minutes. For example, an existing
                // notification to the same number at 60 minutes does not cover a 30-minute
                // reminder.
                boolean known = false;
                for (CustomerNotification n : existing) {
                    known |= attendee.getValue().equals(n.getReceiver()) && n.getMinutes() == reminder.getMinutes();
                }
                if (!known) {
                    // Pending entries are not checked against each other. Two SMS reminders with
                    // equal minutes add the same attendee twice.
                    pending.add(new Pending(event.getPk(), attendee.getValue(), reminder.getMinutes()));
                }
            }
        }
    }

    /** The SMS sent to receiver since the given time, oldest first. */
    public static List<Entry> getSmsReminders(String receiver, Context context, Date since) {
        List<Entry> entries = new ArrayList<>();
        // The address must equal receiver exactly, and DATE is compared in milliseconds against
        // since. Rows come back sorted by date ascending. The cursor is closed when the try block
        // ends.
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{Telephony.Sms.DATE, Telephony.Sms.CREATOR, Telephony.Sms.BODY},
                Telephony.Sms.ADDRESS + "=? AND " + Telephony.Sms.DATE + ">=?",
                new String[]{receiver, String.valueOf(since.getTime())}, Telephony.Sms.DATE)) {
            // A null cursor gives an empty list instead of an error.
            while (c != null && c.moveToNext()) {
                Entry entry = new Entry();
                entry.sentAt = new Date(c.getLong(0));
                entry.direct = !context.getPackageName().equals(c.getString(1));
                entry.body = c.getString(2);
                entries.add(entry);
            }
        }
        return entries;
    }
}
