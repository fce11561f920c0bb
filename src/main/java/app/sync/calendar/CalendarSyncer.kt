/*
 * Syncs an account's calendars with its sync server over HTTP, in both directions. sync first
 * fetches the calendar list from the server. It creates local calendars for new server calendars,
 * uploads pending events of calendars that already exist locally, and removes local calendars the
 * server no longer lists. After reloading calendars, it downloads each server calendar's events
 * and replaces the local ones inside a transaction, then relinks recurrence exceptions to their
 * recurring events. Every request uses one client with digest credentials and the account URL,
 * differing only in the action and calendarId query parameters.
 */
package app.sync.calendar

import android.content.ContentResolver
import android.content.Context
import auth.AuthenticatorWrapper
import com.burgstaller.okhttp.digest.Credentials
import com.prilelia.android.controller.CalendarRemover
import com.prilelia.android.controller.SyncIoException
import com.prilelia.android.foundation.AuthenticationException
import com.prilelia.android.model.Account
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.DownloadConfig
import com.prilelia.android.model.Event
import com.prilelia.android.model.TasksAccount
import com.prilelia.android.network.calengooserver.calendars.json.CalendarsSyncResult
import com.prilelia.android.network.calengooserver.calendars.json.EventsSyncResult
import com.prilelia.android.network.calengooserver.calendars.json.LocalSyncEvent
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import app.http.HttpClientFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import app.sync.CalendarSyncListener
import java.util.concurrent.TimeUnit

class CalendarSyncer(
    private val account: Account,
    private val calendarData: CalendarData,
    private val contentResolver: ContentResolver,
    private val context: Context,
) {
    /** A tasks account syncs the sync server at its URL through that server's calendar account. */
    constructor(account: TasksAccount, calendarData: CalendarData, contentResolver: ContentResolver, context: Context) : this(
        calendarData.getAccounts().first { it.getAccountType() == Account.AccountType.LOCAL_SYNC && it.getUrl() == account.getUrl() },
        calendarData, contentResolver, context)

    /**
     * Only AuthenticationException escapes this method. Any other failure, such as a bad URL, a
     * failed upload or a JSON error, is printed and swallowed, which ends the sync at that point
     * and keeps the work already saved.
     */
    @Throws(AuthenticationException::class)
    fun sync(syncProgressView: CalendarSyncListener) {
        try {
            var url = account.getUrl()
            var password = account.getPassword(contentResolver)
            // The client always authenticates as the fixed user "syncuser" with the account's
            // stored password, and gives up connecting after 15 seconds.
            val client = HttpClientFactory.getClient().newBuilder()
                .authenticator(AuthenticatorWrapper(Credentials("syncuser", password))).connectTimeout(15, TimeUnit.SECONDS).build()

            var om = ObjectMapper()
            // The server's JSON may carry fields the result classes lack; without this setting,
            // readValue would throw and the whole sync would be dropped.
            om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // An account URL that does not parse makes this throw, and the catch below swallows
            // that failure.
            val httpUrl = url.toHttpUrlOrNull()!!
            val response = client.newCall(
                Request.Builder().url(
                    httpUrl.newBuilder().addQueryParameter("action", "calendars").build()
                ).build()
            ).execute()
            // A failing status other than 401 or 403 ends sync silently, with no local change.
            if (response.isSuccessful) {
                var result = response.body!!.string()
                println(result)

                // Starts as every local calendar of the account. Each calendar the server still
                // lists is removed from it, so what remains at the loop's end is deleted locally.
                val deletedCalendars = mutableListOf<Calendar>()
                deletedCalendars.addAll(calendarData.getCalendarList(account))
                var cs = om.readValue(result, CalendarsSyncResult::class.java)
                for (calSyncResult in cs.getCalendars()) {
                    var calurl = calSyncResult.getIdurl()
                    var existingCal = calendarData.getCalendarWithIdurl(calurl, account)
                    // A new calendar gets no uploads in this pass. The second loop looks it up
                    // again after reloadCalendars, so it can receive its events in that same sync.
                    if (existingCal == null) {
                        var calendar = Calendar()
                        calendar.setIdurl(calSyncResult.getIdurl())
                        calendar.setName(calSyncResult.getName())
                        calendar.setColorR(calSyncResult.getColorR())
                        calendar.setColorG(calSyncResult.getColorG())
                        calendar.setColorB(calSyncResult.getColorB())
                        calendar.setFkAccount(account.getPk())
                        calendar.setCalendarType(Calendar.CalendarType.LOCALSYNC)
                        calendar.setAccesslevel(Calendar.AccessLevel.OWNER)
                        calendar.setDownloadconfig(DownloadConfig.DOWNLOAD_VISIBLE)
                        DatabaseHelper.getInstance().save(calendar)
                    } else {
                        // Still on the server: keep it and upload its pending events
                        deletedCalendars.remove(existingCal)
                        val eventsToUpload =
                            DatabaseHelper.getInstance().query(Event::class.java, "fkCalendar=? AND needsUpload=?", existingCal.getPk().toString(), "1")
                        for (event in eventsToUpload) {
                            // This is an exception event that points at its original by primary
                            // key but not by identifier. The original is given an identifier if it
                            // lacks one, and the exception copies that identifier so the server
                            // can link the two.
                            if (event.getFkOrigEvent() != 0 && event.getFkOrigEventID() == null) {
                                // The cast throws if the original row is gone, which aborts the
                                // sync through the catch below.
                                var origEvent = DatabaseHelper.getInstance().loadByPk(event.getFkOrigEvent(), Event::class.java) as Event
                                if (origEvent.getIdentifier() == null) {
                                    origEvent.setIdentifier("ID"+Math.random()+System.currentTimeMillis())
                                    DatabaseHelper.getInstance().save(origEvent)
                                }
                                event.setFkOrigEventID(origEvent.getIdentifier())
                                DatabaseHelper.getInstance().save(event)
                            }
                            var req = Request.Builder().url(
                                httpUrl.newBuilder().addQueryParameter("action", "events")
                                    .addQueryParameter("calendarId", existingCal.getIdurl())
                                    .build()
                            )
                            val mediaType = "application/json".toMediaTypeOrNull()
                            val body = ObjectMapper().writeValueAsString(LocalSyncEvent(event,context,calendarData))
                            val uploadResponse =
                                client.newCall(req.post(body.toRequestBody(mediaType)).build()).execute()
                            // Only the status is read; closing frees the connection.
                            uploadResponse.close()
                            // A failed upload throws, and the catch swallows it. Events uploaded
                            // earlier in this loop keep their cleared flag; this event and any
                            // later ones stay pending for the next sync.
                            if (!uploadResponse.isSuccessful) {
                                throw SyncIoException()
                            }
                            // The flag is cleared only after the server accepted the event, so an
                            // event is never marked done without a successful upload.
                            event.setNeedsUpload(false)
                            DatabaseHelper.getInstance().save(event)
                        }
                    }
                }
                // Removes each calendar from the device through CalendarRemover, then deletes it
                // from the app's own data.
                for (deletedCalendar in deletedCalendars) {
                    CalendarRemover.removeCalendar(context, calendarData, deletedCalendar, false)
                    calendarData.deleteCalendar(deletedCalendar)
                }
                calendarData.reloadCalendars()

                // The download pass runs after every upload, so replacing local events below no
                // longer drops edits that were still pending.
                for (calSyncResult in cs.getCalendars()) {
                    var existing = calendarData.getCalendarWithIdurl(calSyncResult.getIdurl(), account)
                    if (existing != null) {
                        var req = httpUrl.newBuilder().addQueryParameter("action", "events")
                            .addQueryParameter("calendarId", calSyncResult.getIdurl()).build()
                        val eventsResponse =
                            client.newCall(Request.Builder().url(req).build()).execute()
                        if (eventsResponse.isSuccessful) {
                            val eventsResult =
                                om.readValue(eventsResponse.body?.string(), EventsSyncResult::class.java)
                            var recurringEvents = mutableListOf<Event>()
                            var exceptions = mutableListOf<Event>()
                            // Deleting and reinserting in one transaction means a failure partway
                            // leaves the calendar's old events rather than a partial set.
                            DatabaseHelper.getInstance().runInTransaction {
                                calendarData.deleteEventsOfCalendar(existing)
                                for (eventSynced in eventsResult.getEvents()) {
                                    var event = Event()
                                    event.setFkCalendar(existing.getPk())
                                    eventSynced.copyIntoEvent(event)

                                    // Saving here gives the event the primary key that the
                                    // exception relinking below reads through getPk().
                                    DatabaseHelper.getInstance().save(event)
                                    eventSynced.copyReminderIntoEvent(event)

                                    if (eventSynced.isRecurring()) {
                                        recurringEvents.add(event)
                                    }
                                    if (eventSynced.isRecurrenceException()) {
                                        exceptions.add(event)
                                    }
                                }
                                // Link each recurrence exception to its recurring event by identifier
                                var recurringEventsById =
                                    recurringEvents.associateBy { it.getIdentifier() }
                                for (event in exceptions) {
                                    // For example, an exception with fkOrigEventID "A" gets the
                                    // key of the recurring event whose identifier is "A". With no
                                    // match it gets 0. If two recurring events share an
                                    // identifier, associateBy keeps the last one.
                                    var rec = recurringEventsById.get(event.getFkOrigEventID())
                                    event.setFkOrigEvent(rec?.getPk() ?: 0)
                                    DatabaseHelper.getInstance().save(event)
                                }

                            }
                            // Data is reloaded and listeners notified once per downloaded
                            // calendar, after its transaction ends.
                            calendarData.reloadData()
                            calendarData.notifyDataChanged()
                        } else {
                            // A successful body is consumed by string(), while this path reads
                            // nothing, so the response is closed here to release the connection.
                            eventsResponse.close()
                        }
                    }
                }
            } else if (response.code == 401 || response.code == 403) {
                // A rejected login is the one error passed to the caller; the catch below rethrows
                // it.
                throw AuthenticationException()
            }


        } catch (e: Exception) {
            // Every failure is printed to standard error, whether it is rethrown or swallowed.
            e.printStackTrace()
            if (e is AuthenticationException) {
                throw e
            }
        }


    }


    }
