/*
 * A row showing when an SMS was sent, formatted with the calendar's date format.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.model.Event;
import com.prilelia.android.model.SmsReminderHelper;
import com.prilelia.android.persistency.CalendarData;

/** An SMS found in the device's sent messages. */
public class ReminderSmsItem extends DetailItem {

    private final SmsReminderHelper.Entry entry;

    public ReminderSmsItem(SmsReminderHelper.Entry entry, CalendarData calendarData, Event event) {
        super(calendarData.getDateFormat().format(entry.sentAt));
        this.entry = entry;
    }

    public SmsReminderHelper.Entry getEntry() {
        return entry;
    }
}
