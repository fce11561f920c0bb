/*
 * Builds the rows of an event detail screen as a list of DetailItem objects, choosing between a
 * classic layout and the one selected by the "detaildesign2" preference. Each add method appends
 * to the list the caller passes in. Most single rows go through addRow to addDetailRow, which pads
 * and wraps the item in GroupedItem in the design2 layout. Section methods add a header, then
 * rows, then call finishSection to close the group. Customer notification rows can also be
 * appended later on the main thread, after a background contact lookup whose result is cached per
 * event title.
 */
package app.eventview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.prilelia.android.controller.ReminderController;
import com.prilelia.android.foundation.DateHelper;
import dates.DateFormats;
import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.foundation.TimeZones;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.CalendarReminder;
import com.prilelia.android.model.CustomerNotification;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.EventTask;
import com.prilelia.android.model.Keyword;
import com.prilelia.android.model.KeywordAction;
import com.prilelia.android.model.KotlinUtils;
import com.prilelia.android.model.Note;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.SmsReminderHelper;
import com.prilelia.android.model.TimedCache;
import com.prilelia.android.model.lists.AccountItem;
import com.prilelia.android.model.lists.AttachmentItem;
import com.prilelia.android.model.lists.AttendeeItem;
import com.prilelia.android.model.lists.AttendeesButtonItem;
import com.prilelia.android.model.lists.AttendeesLinkItem;
import com.prilelia.android.model.lists.ButtonRowItem;
import com.prilelia.android.model.lists.CalendarReminderItem;
import com.prilelia.android.model.lists.CommentHtmlItem;
import com.prilelia.android.model.lists.CommentItem;
import com.prilelia.android.model.lists.ConferenceItem;
import com.prilelia.android.model.lists.CustomerNotificationItem;
import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.EditEventItem;
import com.prilelia.android.model.lists.EventDetailsItem;
import com.prilelia.android.model.lists.EventTaskItem;
import com.prilelia.android.model.lists.EventViewItem;
import com.prilelia.android.model.lists.ExchangeAttachmentItem;
import com.prilelia.android.model.lists.GroupedItem;
import com.prilelia.android.model.lists.HeaderItem;
import com.prilelia.android.model.lists.LinkItem;
import com.prilelia.android.model.lists.LinkRowItem;
import com.prilelia.android.model.lists.LinkedAppItem;
import com.prilelia.android.model.lists.NoteItem;
import com.prilelia.android.model.lists.PhoneItem;
import com.prilelia.android.model.lists.PhoneLinkItem;
import com.prilelia.android.model.lists.PlainHeaderItem;
import com.prilelia.android.model.lists.RecurrenceItem;
import com.prilelia.android.model.lists.ReminderItem;
import com.prilelia.android.model.lists.ReminderListItem;
import com.prilelia.android.model.lists.ReminderSmsItem;
import com.prilelia.android.model.lists.ReminderTarget;
import com.prilelia.android.model.lists.ShowAsHelper;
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
import app.permission.PermissionHelper;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds no state other than the phone-number cache, so one instance can build several lists, but
 * it reads the "detaildesign2" preference again on every call rather than once per list.
 */
public class EventDetailBuilder {

    /**
     * Caches the phone numbers found in the contacts for an event title.
     */
    private TimedCache<String, Object, List<Integer>> cache = new TimedCache<>(3600);

    /**
     * Public entry point for single rows; it takes the same path as the private addRow, so the
     * item is padded and wrapped when design2 is on.
     */
    public void addItem(List<DetailItem> builder, DetailItem item) {
        addRow(builder, item);
    }

    private void addRow(List<DetailItem> builder, DetailItem item) {
        addDetailRow(builder, item);
    }

    /**
     * Every row added through addRow, addItem or addItemRow ends here. In design2 the item gets a
     * padding of 48 and is wrapped, so it is the wrapper, not the item, that lands in the list.
     * Otherwise the item is appended unchanged.
     */
    private void addDetailRow(List<DetailItem> builder, DetailItem item) {
        if (Preferences.getBoolean("detaildesign2", false)) {
            item.setPadding(48);
            builder.add(new GroupedItem(item));
        } else {
            builder.add(item);
        }
    }

    public void addAccountRow(List<DetailItem> builder, Account account, Calendar calendar, Activity activity, DataChangedListener dataChangedListener) {
        addRow(builder, new AccountItem(account, calendar, dataChangedListener));
    }

    public void addShowAsRow(List<DetailItem> builder, Event event, Context context) {
        addRow(builder, new ConferenceItem(context.getString(R.string.edit_showMeAs) + ": " + ShowAsHelper.getShowAsText(event, context)));
    }

    public void addHangoutRow(List<DetailItem> builder, Context context, String hangouturl) {
        addRow(builder, new LinkItem(context.getString(R.string.openhangout), hangouturl));
    }

    public void addLinkRow(List<DetailItem> builder, String text, String uri, View.OnClickListener listener) {
        addRow(builder, new LinkRowItem(text, uri, listener));
    }

    public void addConferenceRows(List<DetailItem> builder, Event event, DataChangedListener dataChangedListener, Context activity) {
        // Events without a conference type get no conference rows at all, whatever JSON they
        // carry.
        if (event.getConferenceType() != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The entry points are parsed before any row is added, so an unreadable JSON
                // string adds no rows and only prints the IOException at the catch below.
                JsonNode rootNode = mapper.readTree(event.getConferenceEntryPointsJson());

                // The name, notes and status rows are plain DetailItems and come before any entry
                // point. Notes and status are skipped when null.
                addRow(builder, new DetailItem(event.getConferenceName()));
                if (event.getConferenceNotes() != null) {
                    addRow(builder, new DetailItem(event.getConferenceNotes()));
                }
                if (event.getConferenceStatusCode() != null) {
                    addRow(builder, new DetailItem(event.getConferenceStatusCode()));
                }

                // Each element of the parsed array is one entry point. Every entry point gets a
                // title row, then one row for each of its fields that is present.
                for (int i = 0; i < rootNode.size(); i++) {
                    JsonNode item = rootNode.get(i);
                    String entryPointType = getJsonText(item, "entryPointType");
                    String label = getJsonText(item, "label");
                    String uri = getJsonText(item, "uri");
                    String accessCode = getJsonText(item, "accessCode");
                    String pin = getJsonText(item, "pin");
                    String passcode = getJsonText(item, "passcode");
                    String password = getJsonText(item, "password");
                    String meetingCode = getJsonText(item, "meetingCode");

                    // Null label or type become empty strings, so label "Join" with type "video"
                    // gives "Join(video)", and a missing label gives "(video)".
                    addRow(builder, new ConferenceItem(StringUtils.defaultString(label)+"("+ StringUtils.defaultString(entryPointType)+")"));
                    // getJsonText returns null both for a missing key and for a value that is not
                    // a JSON string, so a numeric pin, for example, produces no row.
                    if (uri != null) {
                        addRow(builder, new LinkItem(uri, uri, true));
                    }
                    if (accessCode != null) {
                        addRow(builder, new ConferenceItem(activity.getString(R.string.acccesscode)+": "+accessCode));
                    }
                    if (pin != null) {
                        addRow(builder, new ConferenceItem(activity.getString(R.string.pin)+": "+pin));
                    }
                    if (passcode != null) {
                        addRow(builder, new ConferenceItem(activity.getString(R.string.passcode)+": "+passcode));
                    }
                    if (password != null) {
                        addRow(builder, new ConferenceItem(activity.getString(R.string.password)+": "+password));
                    }
                    if (meetingCode != null) {
                        addRow(builder, new ConferenceItem(activity.getString(R.string.meetingCode)+": "+meetingCode));
                    }

                }
            } catch (IOException ex) {
                // Only the stack trace is printed, and the method returns normally without adding
                // rows.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the key is absent. Jackson's getTextValue also returns null for non-text
     * nodes, so callers cannot tell the two cases apart.
     */
    protected String getJsonText(JsonNode item, String key) {
        JsonNode node = item.get(key);
        return node != null ? node.getTextValue() : null;
    }

    public void addWarningRow(List<DetailItem> builder, String text) {
        // Uses the same SmsHintItem type as the SMS hint, but with a fixed red colour instead of
        // the hint colour.
        addRow(builder, new SmsHintItem(text, Color.RED));
    }

    public void addPlainTextRow(List<DetailItem> builder, String text) {
        addRow(builder, new DetailItem(text));
    }

    public int getDefaultPadding() {
        return Preferences.defaultPadding;
    }

    public void addSnoozeButton(List<DetailItem> builder, View.OnClickListener onClickListener, Context context) {
        // The snooze button is a one-button ButtonRowItem, styled like any other addButtonRow row.
        addButtonRow(builder, onClickListener, context, context.getString(R.string.snooze));
    }

    public void addTextRow(List<DetailItem> builder, String text) {
        addRow(builder, new DetailItem(text));
    }

    public void addStartTimeRow(List<DetailItem> builder, Event event, Calendar calendar, CalendarData calendarData, Activity activity) {
        // Only the event's start time and the calendar data reach the item. The event, calendar
        // and activity arguments are not used beyond that.
        addRow(builder, new StartTimeItem(event.getStartTime(), calendarData));
    }

    /**
     * Empty hook. Binding a view here has no effect.
     */
    public void onBind(View view) {
    }

    public void addSimpleEventRow(List<DetailItem> builder, SimpleEvent event, Calendar calendar, CalendarData calendarData, boolean longClick, SimpleEventListener simpleEventListener, int displayMode) {
        // Added directly, not through addRow, so simple event rows are never padded or wrapped in
        // GroupedItem, even in design2.
        builder.add(new SimpleEventItem(event, calendar, calendarData, longClick, simpleEventListener, displayMode));
    }

    public String getColorPreferenceKey() {
        return "colorbackgroundtimeline";
    }

    public void addPleaseWaitRow(List<DetailItem> items, Context context) {
        addRow(items, new WaitItem(context.getString(R.string.pleasewaitlinkedcontacts)));
    }

    public void addAttendeesButton(List<DetailItem> builder, Context context, View.OnClickListener onClickListener) {
        // Design2 shows the attendees action as a button item that needs the context. The classic
        // layout uses a link item. Neither is wrapped in GroupedItem.
        builder.add(Preferences.getBoolean("detaildesign2", false)
                ? new AttendeesButtonItem(context.getString(R.string.edit_attendees), onClickListener, context)
                : new AttendeesLinkItem(context.getString(R.string.edit_attendees), onClickListener));
    }

    public void addGroupedRows(List<DetailItem> builder, List<DetailItem> items) {
        // In design2, when there are two or more items, every item must already be a GroupedItem
        // or the casts below throw. For four items, index 0 gets GROUP_START, 1 and 2 get
        // GROUP_MIDDLE and 3 gets GROUP_END. A single item keeps whatever position it had.
        if (Preferences.getBoolean("detaildesign2", false) && items.size() > 1) {
            ((GroupedItem) items.get(0)).setGroupPosition(GroupedItem.GroupPosition.GROUP_START);
            ((GroupedItem) items.get(items.size() - 1)).setGroupPosition(GroupedItem.GroupPosition.GROUP_END);
            for (int i = 1; i < items.size() - 1; i++) {
                ((GroupedItem) items.get(i)).setGroupPosition(GroupedItem.GroupPosition.GROUP_MIDDLE);
            }
        }
        // The items are appended in their given order whether or not positions were set.
        builder.addAll(items);
    }

    public void addButtonRow(List<DetailItem> builder, View.OnClickListener onClickListener, Context context, String title) {
        ButtonRowItem.ButtonEntry button = new ButtonRowItem.ButtonEntry(title, onClickListener);
        ButtonRowItem item = new ButtonRowItem(new ButtonRowItem.ButtonEntry[]{button});
        boolean detaildesign2 = Preferences.getBoolean("detaildesign2", false);
        // card_background names a style resource. Its id is then used to read that style's android
        // background colour.
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.card_background});
        // get background color
        TypedArray taBg = context.obtainStyledAttributes(ta.getResourceId(0, 0), new int[]{android.R.attr.background});
        int defaultBackground = Color.LTGRAY;
        // The classic layout always uses light grey. Design2 uses the themed colour and falls back
        // to light grey when the style sets no background.
        item.setBackgroundColor(detaildesign2 ? taBg.getColor(0, defaultBackground) : defaultBackground);
        // Both TypedArrays are recycled only after the colour has been read, since reading from a
        // recycled array fails.
        taBg.recycle();
        ta.recycle();
        builder.add(item);
    }

    public void addAttendeeItem(List<DetailItem> items, Attendee attendee,
                                Activity context, boolean isEditMode, DataChangedListener listener, String accountName,
                                CalendarData calendarData, Event event) {
        addRow(items, new AttendeeItem(attendee, context, isEditMode, listener,
                accountName, null, new Handler(), calendarData, event));
    }

    public void addSmsNumberRow(List<DetailItem> builder, Integer contactId, String title) {
        addRow(builder, new SmsNumberItem(contactId, title));
    }

    public void addKeywordRow(List<DetailItem> builder, Context context, Keyword keyword, KeywordAction action) {
        // The action's integer type is used as an index into ActionType.values(), so it must lie
        // within that enum's range. The label text comes from the chosen constant's string
        // resource.
        addRow(builder,
                new DetailItem(context.getString(R.string.keyword) + ": " + keyword.getName()+" "+
                        context.getString(R.string.action)+": "+context.getString(KeywordAction.ActionType.values()[action.getType()].getLabelRes())));
    }

    public void addAllRows(List<DetailItem> builder, List<DetailItem> items, Context context) {
        // The items are added as they are, with no wrapping, padding or grouping. The context is
        // not used.
        builder.addAll(items);
    }

    public void addCreatorRow(List<DetailItem> builder, Context context, Event event, View.OnClickListener onClickListener) {
        // Name and e-mail are joined into one row. A null part is printed as the text "null".
        addRow(builder, new DetailItem(event.getCreatorName() + " (" + event.getCreatorEmail() + ")"));
    }

    public void addSameContactRows(List<DetailItem> builder, List<DetailItem> items, Context context) {
        boolean detaildesign2 = Preferences.getBoolean("detaildesign2", false);

        // Design2 uses a HeaderItem that needs a context. The classic layout uses a
        // PlainHeaderItem with just the text. The same choice is made for every section header
        // below.
        builder.add(detaildesign2 ? new HeaderItem(context.getString(R.string.eventswithsamecontact), context) : new PlainHeaderItem(context.getString(R.string.eventswithsamecontact)));
        if (detaildesign2) {
            // In design2 each item goes through addRow, so it is padded and wrapped. The group is
            // then closed so the last row gets its end styling.
            for (DetailItem item : items) {
                addRow(builder, item);
            }
        } else {
            builder.addAll(items);
        }
        if (detaildesign2) {
            GroupedItem.endGroup(builder);
        }
    }

    public void addReminderRows(List<DetailItem> items, Event event,
                                CalendarData calendarData, Activity context,
                                Calendar calendar, DataChangedListener dataChangedListener, Class eventDetailActivityClass) {
        // The reminders are fetched once and drive both the optional header and the rows, so both
        // see the same list.
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        List<Reminder> listRems = event.getReminders(context, calendarData);
        // Only the first reminder is checked. If it is a Google Calendar default reminder, one
        // header is shown above the whole list.
        boolean googleDefaultReminders = listRems.size() > 0 && listRems.get(0).is_googleCalendarDefaultReminder();
        if (googleDefaultReminders) {
            items.add(detailDesign2 ? new HeaderItem(context.getString(R.string.googledefaultreminders), context) : new PlainHeaderItem(context.getString(R.string.googledefaultreminders)));
        }
        // Design2 puts all event reminders into a single ReminderListItem, and nothing at all when
        // the list is empty. The classic layout adds one ReminderItem per reminder.
        if (detailDesign2) {
            if (listRems.size() > 0) {
                addRow(items, new ReminderListItem(listRems, context, event.isAllday(), calendarData, event.getStartTime(), event.getEndTime()));
            }
        } else {
            for (Reminder rem : listRems) {
                addRow(items, new ReminderItem(rem, context, null, null, event.isAllday(), calendarData,
                        event.getStartTime(), event.getEndTime()));
            }
        }
        List<CalendarReminder> calReminders = ReminderController.INSTANCE.getCalendarReminders(event, calendarData);
        // Design2 shows every calendar reminder under a header naming the calendar. When design2
        // has no calendar reminders, the loop below runs over an empty list and adds nothing.
        if (detailDesign2 && calReminders.size() > 0) {
            items.add(new HeaderItem(MessageFormat.format(context.getString(R.string.remindersofcalendar),
                    calendar.getDisplayTitle()), context));
            addRow(items, new ReminderListItem(calReminders, context, event.isAllday(), calendarData, event.getStartTime(), event.getEndTime()));
        } else {
            for (CalendarReminder rem : calReminders) {
                // The classic layout keeps a calendar reminder only if it applies to this kind of
                // event: all-day reminders for all-day events, timed reminders for timed ones.
                if ((rem.isUseForAlldayEvents() && event.isAllday()) || (rem.isUseForTimedEvents() && !event.isAllday())) {
                    // The wrapping listener just forwards to the caller's listener, so changes
                    // made from the reminder row refresh the screen.
                    addRow(items, new CalendarReminderItem(rem, context, null, null, eventDetailActivityClass, new DataChangedListener() {
                        @Override
                        public void onDataChanged() {
                            dataChangedListener.onDataChanged();
                        }
                    }));
                }
            }
        }
    }

    public void addCommentRow(List<DetailItem> builder, Event event, Calendar calendar, CalendarData calendarData, Activity context, String origCommentText) {
        // The displayed span may be a SpannableStringBuilder. That type goes to its own overload
        // so its spans survive removing the task lines, while any other CharSequence is reduced to
        // a plain string first.
        CharSequence span = event.getDisplayCommentSpans();

        // With "tasksinevents" on, task lines are removed from the comment text, since tasks are
        // shown as their own rows.
        if (Preferences.getBoolean("tasksinevents", false)) {
           if (span instanceof SpannableStringBuilder) {
               span = event.getCommentWithoutEventTasks((SpannableStringBuilder) span);
           } else {
               span = event.getCommentWithoutEventTasks(span.toString());
           }
        }

        // A comment starting with "<table " is shown as a table in both layouts and goes through
        // addRow, so in design2 it is padded and wrapped.
        if (span.toString().startsWith("<table ")) {
            DetailItem table = new TableCommentItem(span.toString());
            addRow(builder, table);
        } else {
            if (Preferences.getBoolean("detaildesign2", false)) {
                // The design2 HTML comment is wrapped directly, not through addRow, so it does not
                // get the padding of 48.
                builder.add(new GroupedItem(new CommentHtmlItem(span, context, event, calendarData, origCommentText)));
            } else {
                builder.add(new CommentItem(span, context, event, calendarData, origCommentText));
            }
        }
    }

    public void addLinkedAppRow(List<DetailItem> builder, String packageName, String className, PackageManager manager, Event event, Context context) {
        // The row is added only if some installed activity can handle the item's intent. Otherwise
        // nothing is added and no error is shown.
        LinkedAppItem item = new LinkedAppItem(packageName, className, manager, event);
        Intent urlIntent = item.getIntent(context);
        if (DisplayUtils.isIntentAvailable(context, urlIntent)) {
            addRow(builder, item);
        }
    }

    public void addCustomerNotifications(List<DetailItem> builder,
                                         Event event, CalendarData calendarData, Context context, DataChangedListener dataChangedListener) {
        // The event's notifications are copied into a new list, so the SMS additions and the
        // removals below do not alter the event's own list.
        List<CustomerNotification> customerNotifications = new ArrayList<CustomerNotification>(event.getCustomerNotifications());
        // With "remsmstcn" on, local SMS reminders are collected for this event and turned into
        // customer notifications. collectReminders also gets the existing notifications along with
        // the list it fills.
        if (Preferences.getBoolean("remsmstcn", false)) {
            // add the notifications from the local SMS reminders
            List<SmsReminderHelper.Pending> smsReminders = new ArrayList<SmsReminderHelper.Pending>();
            SmsReminderHelper.collectReminders(calendarData, context, smsReminders, event, customerNotifications);
            for (SmsReminderHelper.Pending reminder : smsReminders) {
                customerNotifications.add(reminder.toCustomerNotification());
            }
        }

        // Only when at least one notification exists is the header shown and the matching done.
        // Otherwise the asynchronous phone-number path below runs instead.
        if (customerNotifications.size() > 0) {
            builder.add(createCustomerNotificationsHeader(context));

            // create a map of recipients and the earliest reminder time for each
            Map<String, Date> earliestForSms = new HashMap<String, Date>();
            for (CustomerNotification notification : customerNotifications) {
                Date current = earliestForSms.get(notification.getReceiver());
                if (notification.getSentAt() != null) {
                    if (current == null || current.after(notification.getSentAt())) {
                        earliestForSms.put(notification.getReceiver(), notification.getSentAt());
                    }
                } else {
                    Date reminderDate = DateHelper.offsetBy(-notification.getMinutes(), event.getStartTime());
                    if (current == null || current.after(reminderDate)) {
                        earliestForSms.put(notification.getReceiver(), reminderDate);
                    }
                }
            }
            // add the SMS entries found for each recipient
            for (String recipient : earliestForSms.keySet()) {
                Date date = earliestForSms.get(recipient);
                List<SmsReminderHelper.Entry> smsReminders = SmsReminderHelper.getSmsReminders(recipient, context, date);
                // now go through all of them and find matching entries
                for (SmsReminderHelper.Entry entry : smsReminders) {
                    // A non-direct SMS is paired with a notification sent within the two minutes
                    // before it. If the SMS was sent at 10:05:00, a notification at 10:03:30
                    // matches (after 10:03:00, before 10:05:00), but one at 10:02:59 does not.
                    if (!entry.direct) {
                        boolean found = false;
                        for (CustomerNotification n : customerNotifications) {
                            if (n.getSentAt() != null && n.getSentAt().before(entry.sentAt) && n.getSentAt().after(new Date(entry.sentAt.getTime() - 2 * 60 * 1000))) {
                                found = true;
                                addItemRow(builder, new CustomerNotificationItem(n, calendarData, event));
                                // The matched notification is removed so it cannot be paired again
                                // or listed a second time below. The break right after the removal
                                // stops iterating the list that was just changed.
                                customerNotifications.remove(n);
                                break;
                            }
                        }
                        // A non-direct SMS with no matching notification still gets its own row.
                        // Direct messages always do.
                        if (!found) {
                            addItemRow(builder, new ReminderSmsItem(entry, calendarData, event));
                        }
                    } else {
                        addItemRow(builder, new ReminderSmsItem(entry, calendarData, event));
                    }
                }
            }

            // Notifications left unpaired after matching are listed last, after all SMS rows.
            for (CustomerNotification notification : customerNotifications) {
                addItemRow(builder, new CustomerNotificationItem(notification, calendarData, event));
            }
            // finishSection closes the group in design2 only. In the classic layout it does
            // nothing.
            finishSection(builder);
        } else {
            // otherwise: DetailItems may be asynchronously added
            if (Preferences.getBoolean("remsmstcn", false) && PermissionHelper.INSTANCE.hasPermissions(context, Manifest.permission.READ_CONTACTS)) {
                String summary = event.getDisplayTitle(calendarData).trim();
                // A cached result adds its rows at once. A cache miss adds nothing now: the lookup
                // runs on an I/O thread, and the rows are appended to the same list later on the
                // main thread.
                List<Integer> ints = cache.get(summary, "notused");
                if (ints != null) {
                    addSmsNumberRows(builder, context, dataChangedListener, summary, ints);
                } else {
                    // then create a list of customer phone numbers for this event
                    Single.fromCallable(()->loadPhoneNumbers(context, summary))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((mobileNumbers) -> onSmsNumbersLoaded(summary, builder, context, dataChangedListener, mobileNumbers));
                }
            }
        }
    }

    private void onSmsNumbersLoaded(String summary, List<DetailItem> items, Context context, DataChangedListener dataChangedListener, List<Integer> mobileNumbers) throws Exception {
        // The result is cached before the rows are added, even when empty, so later builds for the
        // same title skip the lookup.
        cache.put(summary, "notused", mobileNumbers);
        addSmsNumberRows(items, context, dataChangedListener, summary, mobileNumbers);
        // The listener is told only when numbers were found. An empty result adds no rows, so
        // there is nothing to redraw.
        if (mobileNumbers.size() > 0) {
            dataChangedListener.onDataChanged();
        }
    }

    protected DetailItem createCustomerNotificationsHeader(Context context) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        // Uses the same header choice as the other sections, with the customer notifications
        // title.
        return detailDesign2 ? new HeaderItem(context.getString(R.string.edit_customernotifications), context)
                : new PlainHeaderItem(context.getString(R.string.edit_customernotifications));
    }

    protected void addSmsNumberRows(List<DetailItem> builder, Context context, DataChangedListener dataChangedListener, String summary, List<Integer> mobileNumbers) {
        // An empty number list adds nothing, not even the header. Otherwise the rows are header,
        // then HTML hint, then one SmsNumberItem per number, then the group end.
        if (mobileNumbers.size() > 0) {
            builder.add(createCustomerNotificationsHeader(context));
            addItemRow(builder, new SmsHintItem(Html.fromHtml(context.getString(R.string.smsmobilehint)),
                    DisplayUtils.hintColor));
            for (Integer number : mobileNumbers) {
                addItemRow(builder, new SmsNumberItem(number, summary));
            }
            finishSection(builder);
        }
    }

    /**
     * Protected so subclasses can change how notification and SMS rows are added. By default it is
     * the normal padded and wrapped row.
     */
    protected void addItemRow(List<DetailItem> builder, DetailItem item) {
        addRow(builder, item);
    }

    public void addTaskRow(List<DetailItem> builder, EventTask task, DataChangedListener dataChangedListener, View.OnClickListener menuListener, int i, List<EventTask> tasks, Context context) {
        boolean detaildesign2 = Preferences.getBoolean("detaildesign2", false);

        EventTaskItem item = new EventTaskItem(task, dataChangedListener, menuListener);
        // The caller passes each task's index i and the full task list so the group position can
        // be set per row. With three tasks, i = 0 gives GROUP_START, 1 gives GROUP_MIDDLE and 2
        // gives GROUP_END. A single task keeps its default position.
        if (detaildesign2) {
            GroupedItem groupedItem = new GroupedItem(item);
            if (tasks.size() > 1) {
                groupedItem.setGroupPosition(i == 0 ? GroupedItem.GroupPosition.GROUP_START :
                        i == tasks.size() - 1 ? GroupedItem.GroupPosition.GROUP_END : GroupedItem.GroupPosition.GROUP_MIDDLE);
            }
            // The task is wrapped directly, not through addRow, so it gets no padding of 48.
            builder.add(groupedItem);
        } else {
            builder.add(item);
        }
    }

    public void finishSection(List<DetailItem> items) {
        // GroupedItem.endGroup works on the list already built, so it must be called after the
        // section's last row is added.
        if (Preferences.getBoolean("detaildesign2", false)) {
            GroupedItem.endGroup(items);
        }
    }

    public void addNoteRow(List<DetailItem> builder, Note note, Activity context) {
        addRow(builder, new NoteItem(note, null, context));
    }

    public void addCategoryRow(List<DetailItem> builder, Event event, int color, Context context) {
        // No row is added when the event has no categories. The "Categories: " label is a fixed
        // literal, not a string resource.
        List categories = ExchangeCategoryMapper.toCategoryList(event.getExchangeCategories());
        if (categories.size() > 0) {
            addRow(builder, new DetailItem("Categories: "+KotlinUtils.INSTANCE.joinCategories(categories)));
        }
    }

    public void addAttachmentRows(List<DetailItem> builder, List<DetailItem> items, Context context) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        // The given items are added as they are, between the header and the group end, so in
        // design2 the caller must have wrapped them already.
        builder.add(detailDesign2 ? new HeaderItem(context.getString(R.string.attachments), context) : new PlainHeaderItem(context.getString(R.string.attachments)));
        builder.addAll(items);
        finishSection(builder);
    }

    public void addAttachments(List<DetailItem> builder, List<Attachment> attachments, Context context, Calendar calendar) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);

        // Map the attachments in two groups, ones from Exchange, and others from Google
        List exchangeAttachments = new ArrayList<Attachment>();
        List googleAttachments = new ArrayList<Attachment>();
        for (Attachment attachment: attachments) {
            if (StringUtils.startsWith(attachment.fileUrl, "exchange://") || calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS) {
                exchangeAttachments.add(attachment);
            } else {
                googleAttachments.add(attachment);
            }
        }
        // Each group gets its own header, rows and group end, and is skipped entirely when empty.
        // The Google group always comes first.
        if (googleAttachments.size() > 0) {
            String header = context.getString(R.string.attachments)+" ("+context.getString(R.string.googledrive)+")";
            builder.add(detailDesign2 ? new HeaderItem(header, context) : new PlainHeaderItem(header));
            for (Object attachment: googleAttachments) {
                // Rows in the Google group are built without a context. Rows in the other group
                // get the context.
                DetailItem attachmentItem = new AttachmentItem((Attachment) attachment);
                if (detailDesign2) {
                    attachmentItem = new GroupedItem(attachmentItem);
                }
                builder.add(attachmentItem);
            }
            finishSection(builder);
        }
        if (exchangeAttachments.size() > 0) {
            String header = context.getString(R.string.attachments)+" ("+context.getString(R.string.exchange)+")";
            builder.add(detailDesign2 ? new HeaderItem(header, context) : new PlainHeaderItem(header));
            for (Object attachment: exchangeAttachments) {
                DetailItem attachmentItem = new ExchangeAttachmentItem((Attachment) attachment, context);
                if (detailDesign2) {
                    attachmentItem = new GroupedItem(attachmentItem);
                }
                builder.add(attachmentItem);
            }
            finishSection(builder);
        }
    }

    private static List loadPhoneNumbers(Context context, String summary)
        throws Exception {

        // Runs on the I/O scheduler through the Single in addCustomerNotifications, querying
        // contacts through the context's content resolver for numbers matching the title.
        return DatabaseHelper.getInstance().queryPhoneNumbers(context.getContentResolver(), summary);
    }

    public void addPhoneRow(List<DetailItem> builder,
                            String phone, String title, Date cachedEntriesDate, Activity context,
                            ReminderTarget target, CalendarData calendarData) {
        // A null, empty or whitespace-only phone adds nothing, not even the target row.
        if (!StringUtils.isBlank(phone)) {
            if (Preferences.getBoolean("detaildesign2", false)) {
                addRow(builder, new PhoneItem(phone, context, title, cachedEntriesDate));
                // The reminder target is added only in design2, right after the phone row and
                // without wrapping or padding. The classic layout ignores it.
                if (target!=null) {
                    builder.add(target);
                }
            } else {
                addRow(builder, new PhoneLinkItem(phone, context));
            }
        }
    }

    public void addOrganizerRow(List<DetailItem> builder, Context context, View.OnClickListener menuListener) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        // Only a section header is added here. The menu listener is not used.
        builder.add(detailDesign2 ? new HeaderItem(context.getString(R.string.edit_organizer), context) : new PlainHeaderItem(context.getString(R.string.edit_organizer)));
    }

    public void addEventDetailRows(List<DetailItem> builder, Event event, Calendar calendar,
                                   CalendarData calendarData, Activity context, EventDetailsItem.Callback callback, TimeZone tz) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        // Design2 shows one combined details item that is told whether the calendar is writable.
        // The classic layout adds its own header, then an EventViewItem. A given time zone is
        // applied in both layouts.
        if (detailDesign2) {
            EventDetailsItem detailsItem = new EventDetailsItem(event, calendarData, context, calendar.isWritable(), callback);
            if (tz != null) {
                detailsItem.setTimeZone(tz);
            }
            builder.add(detailsItem);
        } else {
            builder.add(new PlainHeaderItem(context.getString(R.string.detailview)));
            EventViewItem item = new EventViewItem(event, calendarData, context);
            if (tz != null) {
                item.setTimeZone(tz);
            }
            builder.add(item);
        }

        // When a time zone is passed in, the time zone, recurrence and edit rows are all skipped,
        // and only the main details row is shown.
        if (tz == null) {
            // Time zone rows are shown only for timed events with "edittimezones" on. They are
            // also skipped for EXCHANGEEWS events whose start and end zones are both "UTC".
            if (!event.isAllday() && Preferences.getBoolean("edittimezones", false) &&
                    !(calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS &&
                            StringUtils.equals(event.getStartTimeZone(), "UTC") &&
                            StringUtils.equals(event.getEndTimeZone(), "UTC"))) {
                StringBuilder tzsb = new StringBuilder();
                // The start line appears only if the start time converted from the calendar's zone
                // to the event's start zone differs from the original instant. An event stored in
                // the calendar's own zone adds nothing.
                if (!StringUtils.isEmpty(event.getStartTimeZone()) &&
                        !DateFormats.convertZones(event.getStartTime(), calendarData.getTimeZone(), TimeZones.getTimeZone(event.getStartTimeZone())).equals(event.getStartTime())) {
                    DateFormat df = calendarData.getDateFormat();
                    df.setTimeZone(TimeZones.getTimeZone(event.getStartTimeZone()));
                    tzsb.append(context.getString(R.string.starttime)+": "+event.getStartTimeZone()+": "+df.format(event.getStartTime()));
                }
                // The end line gets the same test against the end zone. A newline separates it
                // from the start line only when a start line exists.
                if (!StringUtils.isEmpty(event.getEndTimeZone())) {
                    TimeZone endTz = TimeZones.getTimeZone(StringUtils.defaultIfEmpty(event.getEndTimeZone(), event.getStartTimeZone()));
                    if (!DateFormats.convertZones(event.getEndTime(), calendarData.getTimeZone(), endTz).equals(event.getEndTime())) {
                        DateFormat df = calendarData.getDateFormat();
                        df.setTimeZone(endTz);
                        if (tzsb.length()>0) {
                            tzsb.append("\n");
                        }
                        tzsb.append(context.getString(R.string.endtime)+": "+event.getEndTimeZone()+": "+df.format(event.getEndTime()));
                    }
                }

                // Both lines share one DetailItem, which is added only when at least one of them
                // was produced.
                if (tzsb.length()>0) {
                    addRow(builder, new DetailItem(tzsb.toString()));
                }
            }
            // Recurrence is added for recurring events in both layouts.
            if (event.isRecurring()) {
                addRow(builder, new RecurrenceItem(event, calendarData, context));
            }

            // The classic layout shows the edit row separately. detaildesign2 does not show it here.
            if (!detailDesign2) {
                builder.add(new EditEventItem(event.getDisplayTitle(calendarData), event, calendar.isWritable(),
                    callback, calendarData));
            }
        }
    }

    public void enableWindowFeature(Activity context, boolean enableTransparentOverlay) {
        // In design2 the status bar is set up and the title removed. Android requires
        // requestWindowFeature to be called before the activity's content is set.
        if (Preferences.getBoolean("detaildesign2", false)) {
            DisplayUtils.setupStatusBar(context);

            context.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Configures the navigation bar and hides the title.
     */
    public void setupWindow(AppCompatActivity context, boolean enableTransparentOverlay) {
        if (Preferences.getBoolean("detaildesign2", false)) {
            DisplayUtils.setupNavigationBar(context);
        }
        // Unlike enableWindowFeature, the title is removed in both layouts. Only the navigation
        // bar setup depends on design2.
        context.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void styleCardBackground(CardView view, Activity context, View scrollView) {
        boolean detaildesign2 = Preferences.getBoolean("detaildesign2", false);
        // no elevation in the detaildesign2 layout
        int defaultElevation = detaildesign2 ? 0 : 2;
        view.setElevation(defaultElevation);
        int defaultBackground = Color.LTGRAY;
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.card_background});
        // get background color
        TypedArray taBg = context.obtainStyledAttributes(ta.getResourceId(0, 0), new int[]{android.R.attr.background});
        // The colour lookup matches addButtonRow: light grey in the classic layout, the themed
        // card background in design2.
        int colorBackground = detaildesign2 ? taBg.getColor(0, defaultBackground) : defaultBackground;
        view.setCardBackgroundColor(colorBackground);
        // The activity's layout must contain a view with the scrollview id, which gets the same
        // colour as the card. The scrollView argument itself is not used.
        context.findViewById(R.id.scrollview).setBackgroundColor(colorBackground);
        taBg.recycle();
        ta.recycle();
    }

    public void addAttendeeRow(List<DetailItem> builder, Attendee attendee, Activity context, boolean isEditMode, DataChangedListener dataChangeListener, String accountName, CalendarData calendarData, Event event) {
        boolean detailDesign2 = Preferences.getBoolean("detaildesign2", false);
        // Unlike addAttendeeItem, which goes through addRow and gets a padding of 48, this wraps
        // the attendee in design2 without changing its padding.
        AttendeeItem attendeeItem = new AttendeeItem(attendee, context, isEditMode, dataChangeListener, accountName, null, new Handler(), calendarData, event);
        if (detailDesign2) {
            builder.add(new GroupedItem(attendeeItem));
        } else {
            builder.add(attendeeItem);
        }
    }

}
