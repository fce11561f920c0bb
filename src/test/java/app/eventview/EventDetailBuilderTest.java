package app.eventview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.ColorUtils;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.CalendarReminder;
import com.prilelia.android.model.CustomerNotification;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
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
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import contacts.ContactsProvider;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EventDetailBuilderTest {
    private Activity activity;
    private CalendarData data;
    private Calendar cal;
    private Event event;
    private final List<DetailItem> rows = new ArrayList<>();
    private final DataChangedListener changed = () -> { };

    @Before
    public void storeEvent() {
        Preferences.setString("timezone", "Europe/Berlin");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        data = BackgroundSync.getCalendarData(activity);
        cal = new Calendar();
        cal.setName("Work");
        cal.setCalendarType(Calendar.CalendarType.GOOGLE);
        cal.setColorR(200);
        DatabaseHelper.getInstance().save(cal);
        event = new Event();
        event.setTitle("Review");
        event.setFkCalendar(cal.getPk());
        event.setStartTime(new Date(1773673200000L));
        event.setEndTime(new Date(1773676800000L));
        event.setStartTimeZone("America/New_York");
        event.setEndTimeZone("America/New_York");
        for (int minutes : new int[]{10, 30}) {
            Reminder r = new Reminder();
            r.setMinutes(minutes);
            r.set_googleCalendarDefaultReminder(true);
            event.addReminder(r, activity, data);
        }
        DatabaseHelper.getInstance().saveEvent(event);
        event = data.getEventByPk(event.getPk());
        DatabaseHelper.getInstance().save(new CalendarReminder(cal.getPk(), 15, Reminder.Method.POPUP, false, true));
        DatabaseHelper.getInstance().save(new CalendarReminder(cal.getPk(), 600, Reminder.Method.SMS, true, false));
    }

    private List<Attachment> attachments() {
        Attachment drive = new Attachment();
        drive.fileUrl = "https://drive.google.com/file/1";
        Attachment exchange = new Attachment();
        exchange.fileUrl = "exchange://attachment/2";
        return Arrays.asList(drive, exchange);
    }

    private List<Class<?>> classes() {
        List<Class<?>> c = new ArrayList<>();
        for (DetailItem i : rows) c.add(i instanceof GroupedItem ? ((GroupedItem) i).getItem().getClass() : i.getClass());
        return c;
    }

    @Test
    public void classicRows() {
        EventDetailBuilder b = DayViewType.ANDROID2.getRenderer();
        assertSame(EventDetailBuilder.class, b.getClass());
        b.addReminderRows(rows, event, data, activity, cal, changed, null);
        // Only the calendar reminder for timed events applies.
        assertEquals(Arrays.asList(PlainHeaderItem.class, ReminderItem.class, ReminderItem.class, CalendarReminderItem.class), classes());
        assertEquals("Google default reminders", rows.get(0).getText());
        assertEquals(15, ((CalendarReminderItem) rows.get(3)).getReminder().getMinutes());

        rows.clear();
        b.addAttachments(rows, attachments(), activity, cal);
        assertEquals(Arrays.asList(PlainHeaderItem.class, AttachmentItem.class, PlainHeaderItem.class, ExchangeAttachmentItem.class), classes());
        assertEquals("Attachments (Exchange)", rows.get(2).getText());
        rows.clear();
        cal.setCalendarType(Calendar.CalendarType.EXCHANGEEWS);
        b.addAttachments(rows, attachments(), activity, cal);
        assertEquals(Arrays.asList(PlainHeaderItem.class, ExchangeAttachmentItem.class, ExchangeAttachmentItem.class), classes());

        rows.clear();
        cal.setCalendarType(Calendar.CalendarType.GOOGLE);
        Preferences.setBoolean("edittimezones", true);
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        assertEquals(Arrays.asList(PlainHeaderItem.class, EventViewItem.class, DetailItem.class, EditEventItem.class), classes());
        assertTrue(rows.get(2).getText().matches("Start time: America/New_York: .+\nEnd time: America/New_York: .+"));
        // Shown in a given zone, the zone lines and the edit row are left out.
        rows.clear();
        b.addEventDetailRows(rows, event, cal, data, activity, null, java.util.TimeZone.getTimeZone("UTC"));
        assertEquals(Arrays.asList(PlainHeaderItem.class, EventViewItem.class), classes());
    }

    @Test
    public void groupedRows() {
        Preferences.setBoolean("detaildesign2", true);
        EventDetailBuilder b = DayViewType.ANDROID4.getRenderer();
        assertSame(DefaultThemeStyle.class, b.getClass());
        b.addReminderRows(rows, event, data, activity, cal, changed, null);
        assertEquals(Arrays.asList(HeaderItem.class, ReminderListItem.class, HeaderItem.class, ReminderListItem.class), classes());
        assertEquals("Reminders of calendar Work", rows.get(2).getText());
        assertEquals(2, ((ReminderListItem) ((GroupedItem) rows.get(3)).getItem()).getReminders().size());

        rows.clear();
        for (String name : new String[]{"ann@example.com", "bob@example.com", "cy@example.com"}) {
            Attendee a = new Attendee();
            a.setValue(name);
            b.addAttendeeRow(rows, a, activity, false, changed, "me", data, event);
        }
        b.finishSection(rows);
        assertEquals(Arrays.asList(GroupedItem.GroupPosition.GROUP_START, GroupedItem.GroupPosition.GROUP_MIDDLE, GroupedItem.GroupPosition.GROUP_END),
                Arrays.asList(((GroupedItem) rows.get(0)).getGroupPosition(), ((GroupedItem) rows.get(1)).getGroupPosition(), ((GroupedItem) rows.get(2)).getGroupPosition()));
    }

    @Test
    public void android5RowsAndWindow() {
        EventDetailBuilder b = DayViewType.ANDROID5.getRenderer();
        assertSame(EventDetailsBuilder.class, b.getClass());
        b.addReminderRows(rows, event, data, activity, cal, changed, null);
        assertEquals(Arrays.asList(HeaderItem.class, IconItem.class, HeaderItem.class, IconItem.class), classes());
        assertEquals(Integer.valueOf(R.drawable.icons_alarmclock), ((IconItem) rows.get(1)).getIconResId());
        // One of the calendar's reminders is an SMS: the hint shows.
        assertTrue(((ReminderListItem) ((IconItem) rows.get(3)).getItem()).isSmsHint());

        LinearLayout screen = new LinearLayout(activity);
        for (int id : new int[]{R.id.buttonbar, R.id.back, R.id.delete, R.id.edit}) {
            Button v = new Button(activity);
            v.setId(id);
            screen.addView(v);
        }
        activity.setContentView(screen);
        Preferences.setBoolean("edittimezones", true);
        rows.clear();
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        int color = ColorUtils.contrastColor(Color.rgb(200, 0, 0));
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.buttonbar).getBackground()).getColor());
        assertEquals(ColorUtils.scale(color, 0.75f), activity.getWindow().getStatusBarColor());
        assertEquals(Arrays.asList(EventDetailsHeaderItem.class, IconItem.class), classes());
        assertTrue(rows.get(1).getText().startsWith("Start time: America/New_York"));
        // Exchange events kept in UTC get no zone line.
        event.setStartTimeZone("UTC");
        event.setEndTimeZone("UTC");
        cal.setCalendarType(Calendar.CalendarType.EXCHANGEEWS);
        rows.clear();
        b.addEventDetailRows(rows, event, cal, data, activity, null, null);
        assertEquals(1, rows.size());
    }

    @Test
    public void conferenceRowsFromEntryPoints() {
        DatabaseHelper.getInstance().executeSql("UPDATE Event SET conferenceType=?, conferenceName=?, conferenceEntryPointsJson=? WHERE pk=?",
                Arrays.asList("hangoutsMeet", "Meet", "[{\"entryPointType\":\"video\",\"uri\":\"https://meet.example/abc\",\"label\":\"meet.example/abc\"},"
                        + "{\"entryPointType\":\"phone\",\"label\":\"+1 555\",\"pin\":\"1234\",\"regionCode\":1}]", event.getPk()));
        Event stored = data.getEventByPk(event.getPk());
        DayViewType.ANDROID5.getRenderer().addConferenceRows(rows, stored, changed, activity);
        List<String> texts = new ArrayList<>();
        for (DetailItem i : rows) texts.add(i.getText());
        assertEquals(Arrays.asList("Meet", "meet.example/abc (video)", "https://meet.example/abc", "+1 555 (phone)", "PIN: 1234"), texts);
        assertEquals(Integer.valueOf(R.drawable.ic_hangouts), ((IconItem) rows.get(0)).getIconResId());
    }

    @Test
    public void customerNotificationsPairWithSentSms() {
        ContactsProvider.register();
        long noon = event.getStartTime().getTime() - 3600000;
        DatabaseHelper.getInstance().save(new CustomerNotification(event.getPk(), "+4930111", 60, new Date(noon - 90000)));
        DatabaseHelper.getInstance().save(new CustomerNotification(event.getPk(), "+4930111", 30, null));
        // The app's SMS 90 s after the notification pairs with it; one the user typed stays apart.
        ContactsProvider.addSentSms("+4930111", noon, activity.getPackageName(), "Reminder");
        ContactsProvider.addSentSms("+4930111", noon + 60000, "com.android.messaging", "See you");
        DayViewType.ANDROID2.getRenderer().addCustomerNotifications(rows, event, data, activity, changed);
        assertEquals(Arrays.asList(PlainHeaderItem.class, CustomerNotificationItem.class, ReminderSmsItem.class, CustomerNotificationItem.class), classes());
        assertNotNull(((CustomerNotificationItem) rows.get(1)).getNotification().getSentAt());
        assertNull(((CustomerNotificationItem) rows.get(3)).getNotification().getSentAt());
    }
}
