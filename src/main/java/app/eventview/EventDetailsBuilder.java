/*
 * Turns an event's data into the rows of an event-details list and styles the screen that shows
 * them. Each add method appends to the list the caller passes in. Section headers go in directly
 * as HeaderItem, while content rows pass through addRow, which wraps them in an IconItem with an
 * optional drawable, so the final order is simply the order of the caller's calls. The class keeps
 * no fields of its own. Beyond adding rows, it sets window flags, colors the button bar and status
 * bar from the event color, and paints card, scroll view and row backgrounds from the
 * backgroundwhite theme attribute. DayViewType.ANDROID5 hands out an instance of it through
 * getRenderer.
 */
package app.eventview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.prilelia.android.controller.ReminderController;
import dates.DateFormats;
import com.prilelia.android.foundation.ColorUtils;
import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.foundation.TimeZones;
import com.prilelia.android.foundation.WindowHelper;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.CalendarReminder;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.EventAttachmentHelper;
import com.prilelia.android.model.EventTask;
import com.prilelia.android.model.ExchangeCategory;
import com.prilelia.android.model.Keyword;
import com.prilelia.android.model.KeywordAction;
import com.prilelia.android.model.Note;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.lists.AccountItem;
import com.prilelia.android.model.lists.AttachmentItem;
import com.prilelia.android.model.lists.AttendeeItem;
import com.prilelia.android.model.lists.ButtonRowItem;
import com.prilelia.android.model.lists.CommentHtmlItem;
import com.prilelia.android.model.lists.ConferenceItem;
import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.EventDetailsHeaderItem;
import com.prilelia.android.model.lists.EventDetailsItem;
import com.prilelia.android.model.lists.EventTaskItem;
import com.prilelia.android.model.lists.ExchangeAttachmentItem;
import com.prilelia.android.model.lists.ExchangeCategoryItem;
import com.prilelia.android.model.lists.HeaderItem;
import com.prilelia.android.model.lists.IconItem;
import com.prilelia.android.model.lists.LinkItem;
import com.prilelia.android.model.lists.LinkedAppItem;
import com.prilelia.android.model.lists.NoteItem;
import com.prilelia.android.model.lists.PhoneItem;
import com.prilelia.android.model.lists.ReminderListItem;
import com.prilelia.android.model.lists.ReminderTarget;
import com.prilelia.android.model.lists.ShowAsHelper;
import com.prilelia.android.model.lists.RecurrenceItem;
import com.prilelia.android.model.lists.SimpleEventItem;
import com.prilelia.android.model.lists.SmsHintItem;
import com.prilelia.android.model.lists.SmsNumberItem;
import com.prilelia.android.model.lists.StartTimeItem;
import com.prilelia.android.model.lists.TableCommentItem;
import com.prilelia.android.model.lists.WaitItem;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.CardView;
import com.prilelia.android.view.SimpleEventListener;
import com.prilelia.androidtrial.R;

import sync.ExchangeCategoryMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class EventDetailsBuilder extends EventDetailBuilder {
    /**
     * Adds the contacts header and rows only when rows is non-empty; an empty list leaves items
     * unchanged.
     */
    @Override
    public void addAllRows(List<DetailItem> items, List<DetailItem> rows, Context context) {
        if (rows.size() > 0) {
            items.add(new HeaderItem(context.getString(R.string.contacts), null, context));
            items.addAll(rows);
        }
    }

    /**
     * A blank, empty or null phone adds nothing at all, not even the reminder target. Otherwise
     * the phone row gets the map icon, and the reminder target, if given, follows as its own row
     * without an icon.
     */
    @Override
    public void addPhoneRow(List<DetailItem> items, String phone, String title, Date cachedEntriesDate, Activity activity, ReminderTarget reminderTarget, CalendarData calendarData) {
        if (!StringUtils.isBlank(phone)) {
            addRow(items, new PhoneItem(phone, activity, title, cachedEntriesDate), R.drawable.icons_map);
            if (reminderTarget != null) {
                addRow(items, reminderTarget, null);
            }
        }
    }

    @Override
    public void addReminderRows(List<DetailItem> items, Event event, CalendarData calendarData, Activity activity, Calendar calendar, DataChangedListener dataChangedListener, Class remindersActivityClass) {
        List<Reminder> reminders = event.getReminders(activity, calendarData);
        // Only the first reminder is checked: when it is a Google Calendar default, a header
        // explaining default reminders goes in front; an empty list counts as not default.
        boolean showReminders = !(reminders.size() > 0 && reminders.get(0).is_googleCalendarDefaultReminder());
        if (!showReminders) {
            items.add(new HeaderItem(activity.getString(R.string.googledefaultreminders), null, activity));
        }

        // The reminder row appears whenever there are reminders, default or not; showReminders
        // only decides the header.
        if (reminders.size() > 0) {
            addRow(items, new ReminderListItem(reminders, activity, event.isAllday(), calendarData, event.getStartTime(), event.getEndTime()), R.drawable.icons_alarmclock);
        }

        // Reminders defined on the calendar form a separate section, headed by a text that
        // MessageFormat fills with the calendar's display title, so calendar must not be null
        // here.
        List<CalendarReminder> calendarReminders = ReminderController.INSTANCE.getCalendarReminders(event, calendarData);
        if (calendarReminders.size() > 0) {

            // Find out, whether there is a SMS reminder in these calendar reminders.
            boolean smsreminderType = false;
            for (CalendarReminder reminder : calendarReminders) {
                if (reminder.getMethod() == Reminder.Method.SMS) {
                    smsreminderType = true;
                    break;
                }
            }

            items.add(new HeaderItem(MessageFormat.format(activity.getString(R.string.remindersofcalendar), calendar.getDisplayTitle()), null, activity));
            ReminderListItem reminderListItem = new ReminderListItem(calendarReminders, activity, event.isAllday(), calendarData, event.getStartTime(), event.getEndTime());
            reminderListItem.setSmsHint(smsreminderType);
            addRow(items, reminderListItem, R.drawable.icons_alarmclock);
        }
    }

    /**
     * The header appears only for a non-empty list; the addAll after it runs either way and
     * changes nothing for an empty one.
     */
    @Override
    public void addSameContactRows(List<DetailItem> items, List<DetailItem> detailItems, Context context) {
        if (detailItems.size() > 0) {
            items.add(new HeaderItem(context.getString(R.string.eventswithsamecontact), null, context));
        }
        items.addAll(detailItems);
    }

    @Override
    public void addEventDetailRows(List<DetailItem> items, Event ev, Calendar cal, CalendarData calendarData, Activity activity, EventDetailsItem.Callback callback, TimeZone timeZone) {
        // The "proprietarycolors" preference, off by default, is handed to the color lookup below.
        boolean proprietaryColors = Preferences.getBoolean("proprietarycolors", false);
        EventDetailsItem eventDetailsHeaderItem = new EventDetailsHeaderItem(ev, calendarData, activity, cal.isWritable(), callback);
        // The same timeZone argument later gates the extra rows: when it is non-null, neither the
        // time-zone row nor the recurrence row is added.
        eventDetailsHeaderItem.setTimeZone(timeZone);
        items.add(eventDetailsHeaderItem);
        int color = EventAttachmentHelper.getEventColor(ev, proprietaryColors, cal, EventAttachmentHelper.getDefaultColor());
        // The event color is adjusted by contrastColor and then paints the button bar, with white
        // button labels on it and the status bar set to that color scaled by 0.75.
        color = ColorUtils.contrastColor(color);
        // The activity's layout must contain views with the ids buttonbar, back, delete and edit,
        // the last three as Buttons; findViewById returns null for a missing id and the call on it
        // would throw.
        activity.findViewById(R.id.buttonbar).setBackgroundColor(color);
        ((Button)activity.findViewById(R.id.back)).setTextColor(Color.WHITE);
        ((Button)activity.findViewById(R.id.delete)).setTextColor(Color.WHITE);
        ((Button)activity.findViewById(R.id.edit)).setTextColor(Color.WHITE);
        WindowHelper.setStatusBarColor(activity.getWindow(), ColorUtils.scale(color, 0.75f));
        // The extra time-zone row appears only when no zone was passed in, the event is timed,
        // "edittimezones" is on, and the event is not an Exchange event kept in UTC.
        if (timeZone == null && (!ev.isAllday() && Preferences.getBoolean("edittimezones", false) && !(cal.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS &&
                StringUtils.equals(ev.getStartTimeZone(), "UTC") && StringUtils.equals(ev.getEndTimeZone(), "UTC")))) {
            // Collects up to two lines, one for the start zone and one for the end zone, joined by
            // a newline.
            StringBuilder timezones = new StringBuilder();
            // A start line is written only when the event names a start zone and converting the
            // start time from the calendar's zone to that zone gives a different Date; a zone that
            // shifts nothing adds no line.
            if (!StringUtils.isEmpty(ev.getStartTimeZone()) && !(DateFormats.convertZones(ev.getStartTime(), calendarData.getTimeZone(), TimeZones.getTimeZone(ev.getStartTimeZone())).equals(ev.getStartTime()))) {
                DateFormat format = calendarData.getDateFormat();
                // The formatter from calendarData is switched to the event's zone, so the printed
                // time reads as it does in that zone and follows the label and zone id.
                format.setTimeZone(TimeZones.getTimeZone(ev.getStartTimeZone()));
                timezones.append(activity.getString(R.string.starttime) + ": " + ev.getStartTimeZone() + ": " + format.format(ev.getStartTime()));
            }
            // The end line follows the same rule, comparing the end time against the end zone.
            if (!StringUtils.isEmpty(ev.getEndTimeZone())) {
                TimeZone endTimeZone = TimeZones.getTimeZone(StringUtils.defaultIfEmpty(ev.getEndTimeZone(), ev.getStartTimeZone()));
                if (!(DateFormats.convertZones(ev.getEndTime(), calendarData.getTimeZone(), endTimeZone).equals(ev.getEndTime()))) {
                    DateFormat format = calendarData.getDateFormat();
                    format.setTimeZone(endTimeZone);
                    // The separator is added only when a start line exists, so a lone end line has
                    // no leading break.
                    if (timezones.length() > 0) {
                        timezones.append("\n");
                    }
                    timezones.append(activity.getString(R.string.endtime) + ": " + ev.getEndTimeZone() + ": " + format.format(ev.getEndTime()));
                }
            }
            // When neither zone produced a line the row is skipped, so an event whose zones match
            // the calendar shows nothing extra.
            if (timezones.length() > 0) {
                addRow(items, new DetailItem(timezones.toString()), null);
            }
        }
        // Recurrence details are shown only for recurring events, and only when no time zone was
        // passed in.
        if (timeZone == null && ev.isRecurring()) {
            addRow(items, new RecurrenceItem(ev, calendarData, activity), null);
        }
    }

    /**
     * Flattens the card to zero elevation and paints it and the scroll view with the theme's
     * backgroundwhite color, falling back to white when the attribute is not set. The TypedArray
     * is recycled after both reads.
     */
    @Override
    public void styleCardBackground(CardView cardView, Activity activity, View cardContent) {
        cardView.setElevation(0);
        final TypedArray typedArray = activity.obtainStyledAttributes(new int[]{R.attr.backgroundwhite});
        cardView.setCardBackgroundColor(typedArray.getColor(0, Color.WHITE));
        activity.findViewById(R.id.scrollview).setBackgroundColor(typedArray.getColor(0, Color.WHITE));
        typedArray.recycle();
    }

    /**
     * Applies the theme and removes the title bar; requestWindowFeature must run before the
     * activity sets its content view, so this has to be called before that.
     */
    @Override
    public void enableWindowFeature(Activity activity, boolean enableTransparentOverlay) {
        DisplayUtils.applyTheme(activity);

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With the overlay on, the window draws its own system bar backgrounds and drops
        // translucent status, which Android needs before a status bar color can show.
        if (enableTransparentOverlay) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Same steps as enableWindowFeature, but applies the AppCompat theme variant for an
     * AppCompatActivity.
     */
    @Override
    public void setupWindow(AppCompatActivity activity, boolean enableTransparentOverlay) {
        DisplayUtils.applyAppCompatTheme(activity);

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (enableTransparentOverlay) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Does nothing unless the event has a conference type. The entry-point JSON is parsed before
     * any row is added, so an IOException from parsing prints its trace and adds no rows at all.
     */
    @Override
    public void addConferenceRows(List<DetailItem> items, Event event, DataChangedListener dataChangedListener, Context context) {
        if (event.getConferenceType() != null) {
            try {
                JsonNode node = new ObjectMapper().readTree(event.getConferenceEntryPointsJson());

                ConferenceItem item = new ConferenceItem(event.getConferenceName());
                // The width is seven density units in pixels, truncated to an int: 14 at density
                // 2.0 and 21 at density 3.0.
                item.setWidth((int) (DisplayUtils.getDensity(context) * 7));
                addRow(items, item, R.drawable.ic_hangouts);
                // Conference notes and the status code each get a plain row only when present.
                if (event.getConferenceNotes() != null) {
                    addRow(items, new ConferenceItem(event.getConferenceNotes()), null);
                }
                if (event.getConferenceStatusCode() != null) {
                    addRow(items, new ConferenceItem(event.getConferenceStatusCode()), null);
                }
                // Each entry point yields a heading line of label and type, with missing parts
                // shown as empty text; for example, a type of video without a label gives "
                // (video)". After it come one row for the URI and one row for each credential
                // field whose text is not null.
                for (int i = 0; i < node.size(); i++) {
                    JsonNode point = node.get(i);
                    String type = getJsonText(point, "entryPointType");
                    String label = getJsonText(point, "label");
                    String uri = getJsonText(point, "uri");
                    String accessCode = getJsonText(point, "accessCode");
                    String pin = getJsonText(point, "pin");
                    String passcode = getJsonText(point, "passcode");
                    String password = getJsonText(point, "password");
                    String meetingCode = getJsonText(point, "meetingCode");

                    addRow(items, new ConferenceItem(StringUtils.defaultString(label) + " (" + StringUtils.defaultString(type) + ")"), null);
                    if (uri != null) {
                        addRow(items, new LinkItem(uri, uri, true), null);
                    }
                    if (accessCode != null) {
                        addRow(items, new ConferenceItem(context.getString(R.string.acccesscode) + ": " + accessCode), null);
                    }
                    if (pin != null) {
                        addRow(items, new ConferenceItem(context.getString(R.string.pin) + ": " + pin), null);
                    }
                    if (passcode != null) {
                        addRow(items, new ConferenceItem(context.getString(R.string.passcode) + ": " + passcode), null);
                    }
                    if (password != null) {
                        addRow(items, new ConferenceItem(context.getString(R.string.password) + ": " + password), null);
                    }
                    if (meetingCode != null) {
                        addRow(items, new ConferenceItem(context.getString(R.string.meetingCode) + ": " + meetingCode), null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives a bound row view the theme's backgroundwhite color, white when the attribute is
     * absent, and recycles the TypedArray afterwards.
     */
    @Override
    public void onBind(View holder) {
        TypedArray a = holder.getContext().obtainStyledAttributes(new int[]{R.attr.backgroundwhite});
        holder.setBackgroundColor(a.getColor(0, Color.WHITE));
        a.recycle();
    }

    /**
     * Unlike addAllRows, this always adds the attachments header, even for an empty list.
     */
    @Override
    public void addAttachmentRows(List<DetailItem> items, List<DetailItem> detailItems, Context context) {
        items.add(new HeaderItem(context.getString(R.string.attachments), null, context));
        items.addAll(detailItems);
    }

    /**
     * A new Handler is created per row on the calling thread, so this must run on a thread with a
     * Looper, such as the main thread; the no-argument Handler constructor throws otherwise.
     */
    @Override
    public void addAttendeeRow(List<DetailItem> items, Attendee attendee, Activity activity, boolean editMode, DataChangedListener dataChangedListener, String accountName, CalendarData calendarData, Event ev) {
        addRow(items, new AttendeeItem(attendee, activity, editMode, dataChangedListener, accountName, null, new Handler(), calendarData, ev), null);
    }

    /**
     * Builds a one-button row whose background follows the theme's backgroundwhite color, white by
     * default.
     */
    @Override
    public void addButtonRow(List<DetailItem> items, View.OnClickListener listener, Context context, String title) {
        ButtonRowItem buttonRowItem = new ButtonRowItem(new ButtonRowItem.ButtonEntry[]{
                new ButtonRowItem.ButtonEntry(title, listener)
        });
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.backgroundwhite});
        buttonRowItem.setBackgroundColor(a.getColor(0, Color.WHITE));
        a.recycle();
        addRow(items, buttonRowItem, null);
    }

    @Override
    public void addCommentRow(List<DetailItem> items, Event event, Calendar calendar, CalendarData calendarData, Activity activity, String origCommentText) {
        // The display comment must not be null, since toString is called on it below.
        CharSequence comment = event.getDisplayCommentSpans();
        boolean showtasks = Preferences.getBoolean("tasksinevents", false);
        // With "tasksinevents" on, tasks embedded in the comment are stripped out. A
        // SpannableStringBuilder keeps its spans, while any other CharSequence is reduced to plain
        // text first.
        if (showtasks) {
            if (comment instanceof SpannableStringBuilder) {
                comment = event.getCommentWithoutEventTasks((SpannableStringBuilder) comment);
            } else {
                comment = event.getCommentWithoutEventTasks(comment.toString());
            }
        }
        // The check is case-sensitive and allows no leading whitespace: "<table class=x>" becomes
        // a table row, while "<TABLE " or " <table " goes to the HTML comment row.
        if (comment.toString().startsWith("<table ")) {
            addRow(items, new TableCommentItem(comment.toString()), R.drawable.icons_comment);
        } else {
            addRow(items, new CommentHtmlItem(comment, activity, event, calendarData, origCommentText), R.drawable.icons_comment);
        }
    }

    /**
     * Adds the creator header with its menu, then one row: the first contact matching the
     * creator's email, or plain "name (email)" text when no contact matches.
     */
    @Override
    public void addCreatorRow(List<DetailItem> items, Context context, Event event, View.OnClickListener menuListener) {
        items.add(new HeaderItem(context.getString(R.string.creator), menuListener, context));
        List<DatabaseHelper.ContactRow> contactRows = DatabaseHelper.getInstance().findContactsByEmail(context.getContentResolver(), event.getCreatorEmail(), context);
        if (contactRows.size() > 0) {
            DatabaseHelper.ContactRow contactRow = contactRows.get(0);
            // The contact id is parsed as a decimal int, so an id that is not numeric throws
            // NumberFormatException.
            addRow(items, new SmsNumberItem(Integer.parseInt(contactRow.id), event.getCreatorName(), event.getCreatorEmail()), null);
        } else {
            addRow(items, new DetailItem(event.getCreatorName() + " (" + event.getCreatorEmail() + ")"), null);
        }
    }

    /**
     * The linked-app row is added only when some activity can handle its intent, so a missing app
     * leaves no row.
     */
    @Override
    public void addLinkedAppRow(List<DetailItem> items, String packageName, String className, PackageManager packageManager, Event event, Context context) {
        LinkedAppItem linkedAppItem = new LinkedAppItem(packageName, className, packageManager, event);
        if (DisplayUtils.isIntentAvailable(context, linkedAppItem.getIntent(context))) {
            addRow(items, linkedAppItem, null);
        }
    }

    /**
     * The tasks header goes in only for index 0, so a sequence without index 0 gets no header, and
     * a repeated 0 adds a second one.
     */
    @Override
    public void addTaskRow(List<DetailItem> items, EventTask eventTask, DataChangedListener dataChangedListener, View.OnClickListener menuListener, int index, List<EventTask> eventTasks, Context context) {
        if (index == 0) {
            items.add(new HeaderItem(context.getString(R.string.tasks), null, context));
        }
        addRow(items, new EventTaskItem(eventTask, dataChangedListener, menuListener), null);
    }

    /**
     * Categories are converted to a list and shown with the calendar icon only when at least one
     * exists.
     */
    @Override
    public void addCategoryRow(List<DetailItem> items, Event event, int color, Context context) {
        List<String> categories = ExchangeCategoryMapper.toCategoryList(event.getExchangeCategories());
        if (categories.size() > 0) {
            addRow(items, new ExchangeCategoryItem(categories, color, ExchangeCategory.AccountType.CALENDAR, context), R.drawable.icons_calendar);
        }
    }

    @Override
    public void addAttachments(List<DetailItem> items, List<Attachment> attachments, Context context, Calendar calendar) {
        List<Attachment> exchangeAttachments = new ArrayList<>();
        List<Attachment> googleAttachments = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (StringUtils.startsWith(attachment.fileUrl, "exchange://") || calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS) {
                exchangeAttachments.add(attachment);
            } else {
                googleAttachments.add(attachment);
            }
        }

        // The Google Drive section comes first, then Exchange; each header is added only when its
        // group has entries.
        if (googleAttachments.size() > 0) {
            String heading = context.getString(R.string.attachments) + " (" + context.getString(R.string.googledrive) + ")";
            items.add(new HeaderItem(heading, null, context));
            for (Attachment attachment : googleAttachments) {
                addRow(items, new AttachmentItem(attachment), null);
            }
        }
        if (exchangeAttachments.size() > 0) {
            String heading = context.getString(R.string.attachments) + " (" + context.getString(R.string.exchange) + ")";
            items.add(new HeaderItem(heading, null, context));
            for (Attachment exchangeAttachment : exchangeAttachments) {
                addRow(items, new ExchangeAttachmentItem(exchangeAttachment, context), null);
            }
        }
    }

    /**
     * The hangout link opens through an ACTION_VIEW intent on the parsed URI, with the same
     * seven-density-unit width as the conference row.
     */
    @Override
    public void addHangoutRow(List<DetailItem> items, Context context, String hangoutLink) {
        ConferenceItem conferenceItem = new ConferenceItem(context.getString(R.string.openhangout));
        conferenceItem.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(hangoutLink)));
        conferenceItem.setWidth((int) (DisplayUtils.getDensity(context) * 7));
        addRow(items, conferenceItem, R.drawable.ic_hangouts);
    }

    // Wraps the item together with an optional icon.
    private void addRow(List<DetailItem> items, DetailItem detailItem, Integer resourceId) {
        // Rows this builder creates itself, apart from header items, pass through here. Lists
        // handed in for addAll are added unwrapped, and a null resourceId is passed on as is.
        items.add(new IconItem(detailItem, resourceId));
    }

    /**
     * Text rows use a DetailItem, whereas addPlainTextRow below uses a ConferenceItem for the same
     * kind of text.
     */
    @Override
    public void addTextRow(List<DetailItem> items, String text) {
        addRow(items, new DetailItem(text), null);
    }

    /**
     * keywordAction.getType() indexes ActionType.values(), so it must lie between 0 and the
     * constant count minus one, and reordering those constants changes which label is shown.
     */
    @Override
    public void addKeywordRow(List<DetailItem> items, Context context, Keyword keyword, KeywordAction keywordAction) {
        ConferenceItem item = new ConferenceItem(context.getString(R.string.keyword) + ": " + keyword.getName() + " " + context.getString(R.string.action) + ": " + context.getString(KeywordAction.ActionType.values()[keywordAction.getType()].getLabelRes()));
        addRow(items, item, null);
    }

    @Override
    public void addSmsNumberRow(List<DetailItem> items, Integer contactId, String title) {
        addRow(items, new SmsNumberItem(contactId, title), null);
    }

    /**
     * Behaves exactly like addAttendeeRow, including the new Handler per row.
     */
    @Override
    public void addAttendeeItem(List<DetailItem> items, Attendee attendee, Activity activity, boolean editMode, DataChangedListener dataChangedListener, String accountName, CalendarData calendarData, Event event) {
        addRow(items, new AttendeeItem(attendee, activity, editMode, dataChangedListener, accountName, null, new Handler(), calendarData, event), null);
    }

    /**
     * Adds only the organizer header with its menu listener; no content row follows from here.
     */
    @Override
    public void addOrganizerRow(List<DetailItem> items, Context context, View.OnClickListener menuListener) {
        items.add(new HeaderItem(context.getString(R.string.edit_organizer), menuListener, context));
    }

    @Override
    public void addPleaseWaitRow(List<DetailItem> items, Context context) {
        addRow(items, new WaitItem(context.getString(R.string.pleasewaitlinkedcontacts)), null);
    }

    @Override
    public void addSimpleEventRow(List<DetailItem> items, SimpleEvent simpleEvent, Calendar calendar, CalendarData calendarData, boolean longClick, SimpleEventListener listener, int displayMode) {
        addRow(items, new SimpleEventItem(simpleEvent, calendar, calendarData, longClick, listener, displayMode), null);
    }

    @Override
    public void addPlainTextRow(List<DetailItem> items, String text) {
        addRow(items, new ConferenceItem(text), null);
    }

    /**
     * Only the start time and calendarData reach the row, which is shown with the clock icon.
     */
    @Override
    public void addStartTimeRow(List<DetailItem> items, Event ev, Calendar cal, CalendarData calendarData, Activity activity) {
        addRow(items, new StartTimeItem(ev.getStartTime(), calendarData), R.drawable.icons_clock);
    }

    /**
     * Adds nothing; a section here ends wherever the next header begins.
     */
    @Override
    public void finishSection(List<DetailItem> items) {

    }

    @Override
    protected DetailItem createCustomerNotificationsHeader(Context context) {
        return new HeaderItem(context.getString(R.string.edit_customernotifications), null, context);
    }

    /**
     * Reads the same shared Preferences padding as DefaultThemeStyle.
     */
    @Override
    public int getDefaultPadding() {
        return Preferences.defaultPadding;
    }

    /**
     * Always the same key, independent of any argument or state.
     */
    @Override
    public String getColorPreferenceKey() {
        return "colorbackgroundtimeline5";
    }

    @Override
    public void addItem(List<DetailItem> items, DetailItem detailItem) {
        addRow(items, detailItem, null);
    }

    /**
     * The attendees control is a header carrying pickListener, added directly to rows without an
     * IconItem wrapper.
     */
    @Override
    public void addAttendeesButton(List<DetailItem> rows, Context context, View.OnClickListener pickListener) {
        rows.add(new HeaderItem(context.getString(R.string.edit_attendees), pickListener, context));
    }

    /**
     * Adds the rows as given, with no header and no wrapping.
     */
    @Override
    public void addGroupedRows(List<DetailItem> details, List<DetailItem> rows) {
        details.addAll(rows);
    }

    @Override
    public void addAccountRow(List<DetailItem> details, Account account, Calendar calendar, Activity activity, DataChangedListener dataChangedListener) {
        addRow(details, new AccountItem(account, calendar, dataChangedListener), R.drawable.icons_calendar);
    }

    /**
     * Same as addItem: the row is wrapped without an icon.
     */
    @Override
    protected void addItemRow(List<DetailItem> detailItems, DetailItem detailItem) {
        addRow(detailItems, detailItem, null);
    }

    @Override
    public void addNoteRow(List<DetailItem> details, Note note, Activity activity) {
        addRow(details, new NoteItem(note, null, activity), null);
    }

    @Override
    public void addShowAsRow(List<DetailItem> details, Event event, Context context) {
        addRow(details, new ConferenceItem(context.getString(R.string.edit_showMeAs) + ": " + ShowAsHelper.getShowAsText(event, context)), null);
    }

    /**
     * Warnings reuse the SMS hint row, drawn in red.
     */
    @Override
    public void addWarningRow(List<DetailItem> items, String text) {
        addRow(items, new SmsHintItem(text, Color.RED), null);
    }

}
