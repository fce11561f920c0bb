/*
 * Drives the Google side of a calendar sync in three layers. sync reconciles the account's
 * calendar list with the stored calendars and picks the calendars to fetch. syncEvents sends one
 * calendar's pending events, then stores a full or an incremental download. store and upload map
 * single events between the API's JSON and Event, while date, when and dayOf convert Date to and
 * from a dateTime (an instant) or a date (a day in CalendarData's zone). CalendarData is reloaded
 * and notified at the end of every sync.
 */
package com.prilelia.android.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;

import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sync.CalendarFilter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The calendar sync manager RunSyncTask drives: it holds the listeners of a run, syncs Google
 * Calendar accounts through the Google Calendar API (GoogleCalendarApi) and removes calendars from
 * the store. A Google account's calendars are those of its calendar list; each sends its events
 * changed on the device first, then downloads its events: in full the first time, later the
 * changes since its sync token.
 */
public class CalendarRemover {

	/**
	 * A copy-on-write list: listeners can attach or detach while a sync runs, and each loop keeps
	 * the snapshot it started with.
	 */
	private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * A listener added twice hears every event twice; detach removes one occurrence.
	 */
	public void attachListener(SyncListener listener) {
		listeners.add(listener);
	}

	public void detachListener(SyncListener listener) {
		listeners.remove(listener);
	}

	/** A sync runs at once in its caller's thread; no sync is queued, so there is nothing to cancel. */
	public void cancelPending() {
	}

	/** Downloads every calendar of the account anew; true when any calendar was synced. */
	public boolean syncGoogleAccount(Account account, ContentResolver resolver, CalendarFilter filter) throws IOException, AuthenticationException {
		return sync(account, null, resolver, filter, true);
	}

	/** Syncs the account's calendars: with fromDate the events changed since then, else since each calendar's sync token. */
	public void syncCalendars(Account account, Date fromDate, ContentResolver resolver, AutoSyncHandlerBroadcastReceiver.SyncReason reason, CalendarFilter filter) throws IOException, AuthenticationException {
		sync(account, fromDate, resolver, filter, false);
	}

	/**
	 * The calendar list is applied to the account's calendars (new ones added, names, colours,
	 * access and zone kept, those gone removed) unless a filter leaves it out; then every calendar
	 * that the filter lets through and that downloads is synced.
	 */
	private boolean sync(Account account, Date fromDate, ContentResolver resolver, CalendarFilter filter, boolean full) throws IOException {
		// The app's store, which RunSyncTask's callers open before a sync.
		CalendarData data = BackgroundSync.getCalendarData(null);
		GoogleCalendarApi api = new GoogleCalendarApi(account, resolver);
		Map<String, JsonNode> entries = new HashMap<>();
		// Keyed by calendar id, which is the stored calendar's idurl.
		for (JsonNode entry : api.list(GoogleCalendarApi.BASE + "/users/me/calendarList?maxResults=250").get("items")) {
			entries.put(entry.get("id").textValue(), entry);
		}
		// A filter that leaves the list out also skips removals and new calendars, but the entries
		// still decide below which stored calendars are synced.
		if (filter == null || filter.includesCalendarList()) {
			for (Calendar calendar : data.getCalendarList(account)) {
				if (!entries.containsKey(calendar.getIdurl())) {
					removeCalendar(null, data, calendar, true);
				}
			}
			for (JsonNode entry : entries.values()) {
				Calendar calendar = data.getCalendarWithIdurl(entry.get("id").textValue(), account);
				if (calendar == null) {
					calendar = new Calendar();
					calendar.setIdurl(entry.get("id").textValue());
					calendar.setFkAccount(account.getPk());
					calendar.setCalendarType(Calendar.CalendarType.GOOGLE);
				}
				// summaryOverride wins over summary; with neither, the name is null.
				calendar.setName(entry.has("summaryOverride") ? entry.get("summaryOverride").textValue() : entry.path("summary").textValue());
				// Without backgroundColor the default colour is used. Worked: #9fc6e7 gives red
				// 159, green 198 and blue 231.
				int color = Color.parseColor(entry.path("backgroundColor").asText("#9fc6e7"));
				calendar.setOrigColorR(Color.red(color));
				calendar.setOrigColorG(Color.green(color));
				calendar.setOrigColorB(Color.blue(color));
				// The server's colour is always kept as the original; the shown colour follows it
				// only when the calendar has no custom colour.
				if (!calendar.isCustomColor()) {
					calendar.setColorR(Color.red(color));
					calendar.setColorG(Color.green(color));
					calendar.setColorB(Color.blue(color));
				}
				// A missing accessRole counts as reader. Any role other than owner, writer or
				// reader, such as freeBusyReader, maps to FREEBUSY.
				String role = entry.path("accessRole").asText("reader");
				calendar.setAccesslevel(role.equals("owner") ? Calendar.AccessLevel.OWNER : role.equals("writer") ? Calendar.AccessLevel.WRITER
						: role.equals("reader") ? Calendar.AccessLevel.READ : Calendar.AccessLevel.FREEBUSY);
				calendar.setTimezone(entry.path("timeZone").textValue());
				DatabaseHelper.getInstance().save(calendar);
			}
			// Reloaded so that getCalendarList below includes the calendars just added.
			data.reloadCalendars();
		}
		List<Calendar> calendars = data.getCalendarList(account);
		for (SyncListener listener : listeners) {
			listener.onCalendarsLoaded(calendars, account);
		}
		boolean any = false;
		for (Calendar calendar : calendars) {
			// Null when the server does not list the calendar, which can happen when the filter
			// left the list out.
			JsonNode entry = entries.get(calendar.getIdurl());
			String download = String.valueOf(calendar.getDownloadconfig());
			// The download config is compared by name prefix: a NO_DOWNLOAD one is skipped, and a
			// FORCE one is downloaded in full.
			if (entry == null || (filter != null && !filter.matchesCalendar(calendar)) || download.startsWith("NO_DOWNLOAD")) {
				continue;
			}
			boolean redownload = full || download.startsWith("FORCE");
			// Worked: a FORCE_REDOWNLOAD_VISIBLE calendar gets neither a date nor a token, so its
			// events are replaced; a plain calendar with a token gets only the changes.
			syncEvents(api, data, calendar, entry.path("defaultReminders"), redownload ? null : fromDate, redownload ? null : calendar.getSyncToken());
			any = true;
			for (SyncListener listener : listeners) {
				listener.onCalendarLoaded(calendar);
			}
		}
		// Reloaded and announced even when no calendar was synced.
		data.reloadData();
		data.notifyDataChanged();
		return any;
	}

	/**
	 * Sends the calendar's events changed on the device, then stores the server's events: all of
	 * them in place of the stored ones, or with fromDate or syncToken the changes since. A token
	 * the server no longer accepts (410) starts the calendar over.
	 */
	private void syncEvents(GoogleCalendarApi api, CalendarData data, Calendar calendar, JsonNode defaultReminders, Date fromDate, String syncToken) throws IOException {
		// The calendar id is URL-encoded, so characters such as @ do not break the path.
		String url = GoogleCalendarApi.BASE + "/calendars/" + URLEncoder.encode(calendar.getIdurl(), "UTF-8") + "/events";
		// Device changes go up first, so the download that follows cannot overwrite them with the
		// server's older state.
		for (Event event : DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? AND needsUpload=1", String.valueOf(calendar.getPk()))) {
			upload(api, data, calendar, url, event);
		}
		// fromDate wins over syncToken. With neither, the query is empty and the whole calendar is
		// fetched.
		String query = fromDate != null ? "&updatedMin=" + fromDate.toInstant() : syncToken != null ? "&syncToken=" + URLEncoder.encode(syncToken, "UTF-8") : "";
		ObjectNode changes;
		try {
			changes = api.list(url + "?maxResults=250" + query);
		} catch (HttpResponseException e) {
			// Only a 410 on an incremental query is recovered from; any other error, or any error
			// on a full fetch, goes to the caller.
			if (e.response.statusCode != 410 || query.isEmpty()) {
				throw e;
			}
			// An empty query makes replace true below, so the stored events are dropped before the
			// full list is stored.
			query = "";
			changes = api.list(url + "?maxResults=250");
		}
		// Copied into effectively final locals, because the lambda below can capture only those.
		ObjectNode result = changes;
		boolean replace = query.isEmpty();
		DatabaseHelper.getInstance().runInTransaction(() -> {
			if (replace) {
				data.deleteEventsOfCalendar(calendar);
			}
			// Items are stored one at a time. The UPDATE after the loop then sets each exception's
			// fkOrigEvent to its series' pk, or to 0 when the series is not stored.
			for (JsonNode item : result.get("items")) {
				store(data, calendar, item, defaultReminders);
			}
			// An exception points at its series, which may have come after it.
			DatabaseHelper.getInstance().executeSql("UPDATE Event SET fkOrigEvent=IFNULL((SELECT m.pk FROM Event m WHERE m.identifier=Event.fkOrigEventID"
					+ " AND m.fkCalendar=Event.fkCalendar AND m.fkOrigEventID IS NULL), 0) WHERE fkCalendar=? AND fkOrigEventID IS NOT NULL", Collections.singletonList(calendar.getPk()));
		});
		// A date-based run keeps the previous token; otherwise the server's new token is kept for
		// the next incremental run. When nextSyncToken is absent, the old token also stays.
		if (fromDate == null && result.has("nextSyncToken")) {
			calendar.setSyncToken(result.get("nextSyncToken").textValue());
		}
		// A forced redownload happens once; afterwards the calendar downloads normally.
		if (calendar.getDownloadconfig() == com.prilelia.android.model.DownloadConfig.FORCE_REDOWNLOAD_VISIBLE) {
			calendar.setDownloadconfig(com.prilelia.android.model.DownloadConfig.DOWNLOAD_VISIBLE);
		}
		DatabaseHelper.getInstance().save(calendar);
	}

	/**
	 * Stores one event of the server in place of the stored one with its id. A cancelled event goes;
	 * a cancelled occurrence of a series stays as its deleted exception.
	 */
	private static void store(CalendarData data, Calendar calendar, JsonNode item, JsonNode defaultReminders) {
		String id = item.get("id").textValue();
		// Looked up by id within this calendar. When found, the stored row is updated in place and
		// keeps its pk.
		List<Event> stored = DatabaseHelper.getInstance().query(Event.class, "identifier=? AND fkCalendar=?", id, String.valueOf(calendar.getPk()));
		Event event = stored.isEmpty() ? new Event() : stored.get(0);
		boolean cancelled = "cancelled".equals(item.path("status").textValue());
		boolean occurrence = item.has("recurringEventId");
		// A cancelled event with no stored copy is not created.
		if (cancelled && !occurrence) {
			if (!stored.isEmpty()) {
				data.deleteEvent(event);
			}
			return;
		}
		event.setFkCalendar(calendar.getPk());
		event.setIdentifier(id);
		event.setiCalUID(item.path("iCalUID").textValue());
		event.setTitle(item.path("summary").textValue());
		event.setLocation(item.path("location").textValue());
		event.setComment(item.path("description").textValue());
		event.setWeblink(item.path("htmlLink").textValue());
		// A cancelled occurrence is kept as a deleted exception, which marks that occurrence of
		// its series as removed.
		event.setDeleted(cancelled);
		event.setFkOrigEventID(item.path("recurringEventId").textValue());
		// path returns a missing node for an absent field, and date then returns null, so an event
		// that is not an exception has no original start.
		event.setOrigStartTime(date(data, item.path("originalStartTime")));
		// The event is all-day when start carries a date instead of a dateTime.
		event.setAllday(item.path("start").has("date"));
		// Without start or end, both fall back to the original start.
		event.setStartTime(item.has("start") ? date(data, item.get("start")) : event.getOrigStartTime());
		event.setEndTime(item.has("end") ? date(data, item.get("end")) : event.getOrigStartTime());
		event.setStartTimeZone(item.path("start").path("timeZone").textValue());
		event.setEndTimeZone(item.path("end").path("timeZone").textValue());
		List<String> rules = new ArrayList<>();
		for (JsonNode rule : item.path("recurrence")) {
			rules.add(rule.textValue());
		}
		event.setRecurrence(rules.isEmpty() ? null : String.join("\n", rules));
		event.set_parsedRecurrence(null);
		if (event.getPk() != 0) {
			// Old reminder rows go before the new ones are stored, so an update does not add to
			// them; a new event (pk 0) has none.
			DatabaseHelper.getInstance().deleteWhere("fkEvent=?", Reminder.class, Collections.singletonList(event.getPk()));
		}
		boolean useDefault = item.path("reminders").path("useDefault").asBoolean();
		List<Reminder> reminders = new ArrayList<>();
		// With useDefault the calendar's default reminders apply; a missing overrides node
		// iterates as empty.
		for (JsonNode given : useDefault ? defaultReminders : item.path("reminders").path("overrides")) {
			Reminder reminder = new Reminder();
			reminder.setMinutes(given.path("minutes").asInt());
			// The method defaults to popup and is upper-cased with Locale.ROOT to match the enum
			// name, so email becomes EMAIL. A name that Reminder.Method lacks makes valueOf throw.
			reminder.setMethod(Reminder.Method.valueOf(given.path("method").asText("popup").toUpperCase(Locale.ROOT)));
			// Marks reminders taken from the defaults, so that upload can send useDefault back.
			reminder.set_googleCalendarDefaultReminder(useDefault);
			reminders.add(reminder);
		}
		event.set_cachedReminders(reminders);
		event.setHasReminders(!reminders.isEmpty());
		data.storeEvent(event, false, false, true, false);
	}

	/** A start or end of the API: a time, or a day (all-day) whose midnight is in the app's zone. */
	private static Date date(CalendarData data, JsonNode when) {
		// A dateTime carries its own offset, so the instant does not depend on the app's zone.
		if (when.has("dateTime")) {
			return Date.from(OffsetDateTime.parse(when.get("dateTime").textValue()).toInstant());
		}
		// A date becomes midnight of that day in CalendarData's zone; with neither field the
		// result is null.
		return when.has("date") ? Date.from(LocalDate.parse(when.get("date").textValue()).atStartOfDay(data.getTimeZone().toZoneId()).toInstant()) : null;
	}

	/**
	 * Creates, updates or deletes the event on the server and clears its upload flag. An exception
	 * of a series is its occurrence there, whose id is the series' id and the original start.
	 */
	private static void upload(GoogleCalendarApi api, CalendarData data, Calendar calendar, String url, Event event) throws IOException {
		// For an exception this is its stored series; for any other event it is null.
		Event series = event.isRecurrenceException() ? data.getOriginalEvent(event, calendar, null) : null;
		String id = event.getIdentifier();
		// An exception not yet on the server takes the API's instance id. Worked: an all-day one
		// on yyyy-MM-dd gets seriesId_yyyyMMdd, and a timed one with original start
		// yyyy-MM-ddTHH:mm:ss.SSSZ gets seriesId_yyyyMMddTHHmmssZ.
		if (id == null && series != null) {
			id = series.getIdentifier() + "_" + (event.isAllday() ? dayOf(data, event.getOrigStartTime()).replace("-", "")
					: event.getOrigStartTime().toInstant().toString().replaceAll("[-:]|\\.\\d+", ""));
		}
		if (event.isDeleted()) {
			if (id != null) {
				try {
					api.send(HttpMethod.DELETE, url + "/" + id, null);
				} catch (HttpResponseException e) {
					// already gone
					if (e.response.statusCode != 404 && e.response.statusCode != 410) {
						throw e;
					}
				}
			}
			// Only a plain event is removed from the store. A deleted exception stays and is
			// stored below with its id, so the occurrence remains marked as removed.
			if (series == null) {
				data.deleteEvent(event);
				return;
			}
		} else {
			ObjectNode json = api.newObject();
			json.put("summary", event.getTitle());
			json.put("location", event.getLocation());
			json.put("description", event.getComment());
			json.set("start", when(api, data, event.getStartTime(), event.getStartTimeZone(), event.isAllday()));
			// Without an end time, the start is sent as the end too.
			json.set("end", when(api, data, event.getEndTime() != null ? event.getEndTime() : event.getStartTime(), event.getEndTimeZone(), event.isAllday()));
			if (series != null) {
				json.set("originalStartTime", when(api, data, event.getOrigStartTime(), event.getStartTimeZone(), event.isAllday()));
			}
			if (event.isRecurring()) {
				ArrayNode rules = json.putArray("recurrence");
				for (String line : event.getRecurrence().split("\r?\n")) {
					// Lines are split on CRLF or LF, and only RRULE, EXRULE, RDATE and EXDATE
					// lines are sent; others, such as DTSTART, are left out.
					if (line.matches("(RRULE|EXRULE|RDATE|EXDATE)[:;].*")) {
						rules.add(line);
					}
				}
			}
			List<Reminder> reminders = event.getReminders(null, data);
			// The first reminder's flag decides for all of them: default reminders are sent as
			// useDefault with no overrides.
			boolean useDefault = !reminders.isEmpty() && reminders.get(0).is_googleCalendarDefaultReminder();
			ObjectNode given = json.putObject("reminders").put("useDefault", useDefault);
			ArrayNode overrides = given.putArray("overrides");
			for (Reminder reminder : useDefault ? Collections.<Reminder>emptyList() : reminders) {
				// Worked: a POPUP reminder of 10 minutes is sent as method popup, minutes 10.
				overrides.addObject().put("method", reminder.getMethod().name().toLowerCase(Locale.ROOT)).put("minutes", reminder.getMinutes());
			}
			// Without an id the event is new and is POSTed to the collection; otherwise it is PUT
			// to its own URL. The id in the reply is stored, so a new event takes the server's id.
			id = api.send(id == null ? HttpMethod.POST : HttpMethod.PUT, id == null ? url : url + "/" + id, json).get("id").textValue();
		}
		event.setIdentifier(id);
		data.storeEvent(event, false, false, false, false);
	}

	private static ObjectNode when(GoogleCalendarApi api, CalendarData data, Date date, String timeZone, boolean allday) {
		ObjectNode when = api.newObject();
		if (allday) {
			// An all-day time is just the day in CalendarData's zone, as yyyy-MM-dd.
			return when.put("date", dayOf(data, date));
		}
		// Otherwise the instant is written in UTC, with the event's zone added only when it has
		// one.
		when.put("dateTime", date.toInstant().toString());
		return timeZone == null ? when : when.put("timeZone", timeZone);
	}

	private static String dayOf(CalendarData data, Date date) {
		return date.toInstant().atZone(data.getTimeZone().toZoneId()).toLocalDate().toString();
	}

	/**
	 * Removes the calendar's events from the store; deleteCalendar removes the calendar too.
	 */
	public static void removeCalendar(Context context, CalendarData calendarData, Calendar calendar, boolean deleteCalendar) {
		// Events go before the calendar itself, and listeners are notified in both cases.
		calendarData.deleteEventsOfCalendar(calendar);
		if (deleteCalendar) {
			calendarData.deleteCalendar(calendar);
		}
		calendarData.notifyDataChanged();
	}
}
