/*
 * Checks how each day-view style's EventDetailBuilder turns a stored event into detail rows:
 * reminders, attachments, time zones, conferences, attendees and customer SMS notifications, plus
 * the window colours the Android 5 style sets. storeEvent saves a red-tinted Work calendar with
 * two calendar reminders and an hour-long event in New York time, with the app zone set to Berlin.
 * It then reloads the event so it carries its stored reminders. Each test has a builder append to
 * rows, and classes() reads the row types, unwrapping grouped rows, and clears the list for the
 * next step.
 */
package app.eventview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.ColorUtils;
import com.prilelia.android.model.*;
import com.prilelia.android.model.lists.*;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import contacts.ContactsProvider;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EventDetailBuilderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CalendarData data = BackgroundSync.getCalendarData(activity);
    private final Calendar cal = new Calendar();
    private final DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Shared output list: builders append to it and classes() empties it.
     */
    private final List<DetailItem> rows = new ArrayList<>();
    private Event event = new Event();

    @Before
    public void storeEvent() {
        // With zone editing on and the app in Berlin, the event's New York zones differ from the
        // app's zone.
        Preferences.setString("timezone", "Europe/Berlin");
        Preferences.setBoolean("edittimezones", true);
        cal.setName("Work");
        // Red 200 is the only component set; android5RowsAndWindow derives the bar colour from
        // Color.rgb(200, 0, 0).
        cal.setColorR(200);
        db.save(cal);
        // This title, trailing space included, is the customer name the contact lookup uses; the
        // contact there is stored without the space.
        event.setTitle("Anna Meyer ");
        event.setFkCalendar(cal.getPk());
        // Start and end are 3,600,000 ms apart, so this is a one-hour event.
        event.setStartTime(new Date(1773673200000L));
        event.setEndTime(new Date(1773676800000L));
        event.setStartTimeZone("America/New_York");
        event.setEndTimeZone("America/New_York");
        // Two reminders of 10 and 30 minutes, both flagged as Google default reminders.
        for (int minutes : new int[]{10, 30}) {
            Reminder r = new Reminder();
            r.setMinutes(minutes);
            r.set_googleCalendarDefaultReminder(true);
            event.addReminder(r, activity, data);
        }
        db.saveEvent(event);
        // The reloaded copy has its pk and its reminders as CalendarData reads them from storage.
        event = data.getEventByPk(event.getPk());
        // Two calendar reminders with opposite boolean pairs: 15 min popup and 600 min SMS; the
        // tests show only the 15-minute one applies to this timed event.
        db.save(new CalendarReminder(cal.getPk(), 15, Reminder.Method.POPUP, false, true));
        db.save(new CalendarReminder(cal.getPk(), 600, Reminder.Method.SMS, true, false));
    }

    private List<Class<?>> classes() {
        List<Class<?>> c = new ArrayList<>();
        // Grouped rows are unwrapped, so the checks name the inner item's class.
        for (DetailItem i : rows) c.add(i instanceof GroupedItem ? ((GroupedItem) i).getItem().getClass() : i.getClass());
        rows.clear();
        return c;
    }

    private void attachments(EventDetailBuilder b) {
        Attachment drive = new Attachment(), exchange = new Attachment();
        drive.fileUrl = "https://drive.google.com/file/1";
        exchange.fileUrl = "exchange://attachment/2";
        b.addAttachments(rows, asList(drive, exchange), activity, cal);
    }

    @Test
    public void classicRows() {
        EventDetailBuilder b = DayViewType.ANDROID2.getRenderer();
        b.addReminderRows(rows, event, data, activity, cal, null, null);
        // Of the calendar's reminders only the one for timed events applies.
        assertEquals(asList(PlainHeaderItem.class, ReminderItem.class, ReminderItem.class, CalendarReminderItem.class), classes());
        attachments(b);
        // Outside Exchange each kind gets its own header: the Drive link becomes an
        // AttachmentItem, the exchange link an ExchangeAttachmentItem.
        assertEquals(asList(PlainHeaderItem.class, AttachmentItem.class, PlainHeaderItem.class, ExchangeAttachmentItem.class), classes());
        cal.setCalendarType(Calendar.CalendarType.EXCHANGEEWS);
        attachments(b);
        // For an Exchange calendar both links become Exchange attachments under one header.
        assertEquals(asList(PlainHeaderItem.class, ExchangeAttachmentItem.class, ExchangeAttachmentItem.class), classes());
        cal.setCalendarType(Calendar.CalendarType.GOOGLE);
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        // Row 2 names the event's own zone for both start and end.
        assertTrue(rows.get(2).getText().matches("Start time: America/New_York: .+\nEnd time: America/New_York: .+"));
        assertEquals(asList(PlainHeaderItem.class, EventViewItem.class, DetailItem.class, EditEventItem.class), classes());
        // Passing UTC as the last argument drops both the zone row and the edit row, leaving only
        // the header and the event view.
        b.addEventDetailRows(rows, event, cal, data, activity, null, TimeZone.getTimeZone("UTC"));
        assertEquals(asList(PlainHeaderItem.class, EventViewItem.class), classes());
    }

    @Test
    public void groupedRows() {
        Preferences.setBoolean("detaildesign2", true);
        EventDetailBuilder b = DayViewType.ANDROID4.getRenderer();
        // With detaildesign2 on, ANDROID4 gives the default theme style builder.
        assertSame(DefaultThemeStyle.class, b.getClass());
        b.addReminderRows(rows, event, data, activity, cal, null, null);
        // Row 2 is the header of the calendar's reminders, named after the calendar.
        assertEquals("Reminders of calendar Work", rows.get(2).getText());
        // Of the calendar's reminders only the one for timed events applies.
        assertEquals("15 min", rows.get(3).getText());
        assertEquals(asList(HeaderItem.class, ReminderListItem.class, HeaderItem.class, ReminderListItem.class), classes());
        for (String name : new String[]{"ann@a.de", "bob@a.de", "cy@a.de"}) {
            Attendee a = new Attendee();
            a.setValue(name);
            b.addAttendeeRow(rows, a, activity, false, null, "me", data, event);
        }
        // finishSection sets the group positions of the three attendee rows: the first starts, the
        // last ends, and the one between is middle.
        b.finishSection(rows);
        List<GroupedItem.GroupPosition> positions = new ArrayList<>();
        for (DetailItem i : rows) positions.add(((GroupedItem) i).getGroupPosition());
        assertEquals(asList(GroupedItem.GroupPosition.GROUP_START, GroupedItem.GroupPosition.GROUP_MIDDLE, GroupedItem.GroupPosition.GROUP_END), positions);
    }

    @Test
    public void android5RowsAndWindow() {
        EventDetailBuilder b = DayViewType.ANDROID5.getRenderer();
        b.addReminderRows(rows, event, data, activity, cal, null, null);
        // ANDROID5 wraps rows in IconItem, and the reminder row carries the alarm clock icon.
        assertEquals(Integer.valueOf(R.drawable.icons_alarmclock), ((IconItem) rows.get(1)).getIconResId());
        // One of the calendar's reminders is an SMS: the hint shows.
        assertTrue(((ReminderListItem) ((IconItem) rows.get(3)).getItem()).isSmsHint());
        assertEquals(asList(HeaderItem.class, IconItem.class, HeaderItem.class, IconItem.class), classes());

        LinearLayout screen = new LinearLayout(activity);
        // The builder finds these views by id in the activity, so a bare layout holding them is
        // set first.
        for (int id : new int[]{R.id.buttonbar, R.id.back, R.id.delete, R.id.edit}) {
            Button v = new Button(activity);
            v.setId(id);
            screen.addView(v);
        }
        activity.setContentView(screen);
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        // The button bar takes the contrast colour of the calendar's red, and the status bar the
        // same colour scaled by 0.75.
        int color = ColorUtils.contrastColor(Color.rgb(200, 0, 0));
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.buttonbar).getBackground()).getColor());
        assertEquals(ColorUtils.scale(color, 0.75f), activity.getWindow().getStatusBarColor());
        // The Android 5 style uses an event details header in place of the plain one.
        assertEquals(asList(EventDetailsHeaderItem.class, IconItem.class), classes());
        // Exchange events kept in UTC get no zone line.
        event.setStartTimeZone("UTC");
        event.setEndTimeZone("UTC");
        cal.setCalendarType(Calendar.CalendarType.EXCHANGEEWS);
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        // Only the details header remains.
        assertEquals(1, rows.size());
    }

    @Test
    public void everyStyleGivesAPaddingNotAColour() {
        // Every style returns the shared default padding from Preferences.
        for (DayViewType t : DayViewType.values()) assertEquals(Preferences.defaultPadding, t.getRenderer().getDefaultPadding());
    }

    @Test
    public void conferenceRowsFromEntryPoints() {
        // The conference fields are written with raw SQL and the event reloaded, so the builder
        // reads them as parsed from storage.
        db.executeSql("UPDATE Event SET conferenceType=?, conferenceName=?, conferenceEntryPointsJson=? WHERE pk=?", asList("meet", "Meet",
                "[{\"entryPointType\":\"video\",\"uri\":\"https://m.de/a\",\"label\":\"m.de/a\"},{\"entryPointType\":\"phone\",\"label\":\"+1 5\",\"pin\":\"12\",\"regionCode\":1}]", event.getPk()));
        DayViewType.ANDROID5.getRenderer().addConferenceRows(rows, data.getEventByPk(event.getPk()), null, activity);
        List<String> texts = new ArrayList<>();
        for (DetailItem i : rows) texts.add(i.getText());
        // Each entry gives a label row with its type in brackets, then video adds its URI and
        // phone its PIN.
        assertEquals(asList("Meet", "m.de/a (video)", "https://m.de/a", "+1 5 (phone)", "PIN: 12"), texts);
    }

    @Test
    public void customerNotificationsPairWithSentSms() {
        // Registers ContactsProvider so the builder's contact and SMS queries reach it.
        ContactsProvider.register();
        // noon is the event start less 3,600,000 ms, one hour.
        long noon = event.getStartTime().getTime() - 3600000;
        // The first notification was sent 90,000 ms before noon; the second was never sent.
        db.save(new CustomerNotification(event.getPk(), "+4930111", 60, new Date(noon - 90000)));
        db.save(new CustomerNotification(event.getPk(), "+4930111", 30, null));
        // The app's SMS 90 s after the notification pairs with it; one the user typed stays apart.
        ContactsProvider.addSentSms("+4930111", noon, activity.getPackageName(), "Reminder");
        ContactsProvider.addSentSms("+4930111", noon + 60000, "com.android.messaging", "See you");
        DayViewType.ANDROID2.getRenderer().addCustomerNotifications(rows, event, data, activity, null);
        // Row 3, the unsent notification, has no sent time.
        assertNull(((CustomerNotificationItem) rows.get(3)).getNotification().getSentAt());
        // The app's SMS follows its notification as a ReminderSmsItem; the message sent from the
        // other package gets no row.
        assertEquals(asList(PlainHeaderItem.class, CustomerNotificationItem.class, ReminderSmsItem.class, CustomerNotificationItem.class), classes());
    }

    @Test
    public void customersWithTheTitleAsNameLoadInBackgroundOnce() throws Exception {
        ContactsProvider contacts = ContactsProvider.register();
        // Contact 8 has the event title without its trailing space as its name, and a phone
        // number.
        contacts.addData(8, "Anna Meyer", android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+4930222", 2);
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Preferences.setBoolean("remsmstcn", true);
        // Counter kept in an array so the lambda can change it.
        int[] changes = {0};
        DayViewType.ANDROID2.getRenderer().addCustomerNotifications(rows, event, data, activity, () -> changes[0]++);
        // Polls up to 50 times, 50 ms apart, idling the main looper each time until the builder
        // reports a change: about 2.5 s at most.
        for (int i = 0; i < 50 && changes[0] == 0; i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Once the change callback has run, row 2 holds the number found for contact 8.
        assertEquals(8, ((SmsNumberItem) rows.get(2)).getContactId());
        assertEquals(asList(PlainHeaderItem.class, SmsHintItem.class, SmsNumberItem.class), classes());
        // The second time the cached numbers are added at once.
        DayViewType.ANDROID2.getRenderer().addCustomerNotifications(rows, event, data, activity, null);
        // Three rows are present straight away, with no callback passed, so the numbers came from
        // the cache.
        assertEquals(3, rows.size());
    }
}
