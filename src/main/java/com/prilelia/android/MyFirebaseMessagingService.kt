/*
 * Handles incoming Firebase Cloud Messaging messages and token refreshes. The display-notification
 * part of a message is posted on the general channel unless RuntimeFlags suppresses it.
 * Separately, a data "action" key picks one behaviour: a background sync with an optional
 * per-calendar quick sync, opening the dialer, SMS composer or a map, refreshing weather, or
 * issuing a reminder. A new token is stored and registered again, and may schedule a push-sync
 * start. The debouncer and the listener lists live in the companion object, so every instance of
 * the service shares them.
 */
package com.prilelia.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver
import com.prilelia.android.controller.BackgroundSync
import com.prilelia.android.controller.PushRegistration
import com.prilelia.android.controller.RefreshWeatherWorker
import com.prilelia.android.controller.ReminderHandlerBroadcastReceiver
import com.prilelia.android.foundation.ChannelUtils
import com.prilelia.android.foundation.Debouncer
import com.prilelia.android.foundation.DisplayUtils
import com.prilelia.android.foundation.RuntimeFlags
import com.prilelia.android.model.AppUtils
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.KotlinUtils
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.Preferences
import com.prilelia.android.persistency.ReminderLog
import com.prilelia.android.persistency.WeatherData
import com.prilelia.androidtrial.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.push.FirebaseIds
import java.util.Collections
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The notification part and the data part are handled independently, so a message carrying
     * both posts a notification and also runs its action. The action branches all compare the same
     * value, so at most one of them runs.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        if (!RuntimeFlags.suppressNotifications && notification != null) {
            // An icon type of 1 selects R.drawable.icon, and any other value selects
            // R.drawable.icon2.
            val notificationBuilder: NotificationCompat.Builder =
                    ChannelUtils.createNotificationBuilder(this, ChannelUtils.Channel.GENERAL).setSmallIcon(if (AppUtils.getIconType(packageManager, applicationContext) == 1) R.drawable.icon else R.drawable.icon2)
                            .setContentTitle(notification.title)
                            .setContentText(notification.body)
            // Only the presence of a sound is checked: any sound name turns on the system default
            // sound, not that named sound.
            if (notification.sound != null) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Every push notification uses id 0, so a new one replaces the one currently shown
            // instead of stacking.
            notificationManager.notify(/*notification id*/0, notificationBuilder.build())
        }

        if (remoteMessage.data.containsKey("action")) {
            val value = remoteMessage.data["action"]
            // The value is nullable, and a null action makes every comparison false, so nothing
            // runs.
            if (value.equals("refresh")) {
                BackgroundSync.trigger(applicationContext)

                // The plain background sync above runs for every refresh, but the targeted quick
                // sync also needs the syncquicksyncpush preference (default false) and a channelId
                // in the message.
                if (Preferences.getBoolean("syncquicksyncpush", false) && remoteMessage.data.containsKey("channelId")) {
                    val channelId = remoteMessage.data["channelId"]
                    if (channelId != null) {
                        // Listeners hear about the channel before the database lookup, even when
                        // no calendar matches it.
                        for (listener in pushListeners) {
                            listener.onChannelChanged(channelId)
                        }

                        // Quick syncs for matching calendars go through the shared debouncer, not
                        // straight to a sync.
                        val calendars = DatabaseHelper.getInstance().query(Calendar::class.java, "channelId=?", channelId)
                        if (calendars.isNotEmpty()) {
                            debouncer.schedule({ requestQuickSync(calendars) }, null)
                        }
                    }
                }
            }
            if (value.equals("call")) {
                if (remoteMessage.data.containsKey("phonenumber")) {
                    val callIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + remoteMessage.data["phonenumber"]))
                    // A Service has no activity task of its own, so NEW_TASK is needed to start an
                    // activity from here.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(callIntent)
                }
            }
            if (value.equals("sendsms")) {
                if (remoteMessage.data.containsKey("body")) {
                    // The smsto: scheme is tried first, and sms: is used only when no activity
                    // resolves smsto:.
                    var smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    if (!DisplayUtils.isIntentAvailable(applicationContext, smsIntent)) {
                        smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"))
                    }
                    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The pushed text is passed in the sms_body extra so the composer opens with
                    // it already filled in.
                    smsIntent.putExtra("sms_body", remoteMessage.data["body"])
                    startActivity(smsIntent)
                }
            }
            if (value.equals("openlocation")) {
                if (remoteMessage.data.containsKey("location")) {
                    // The location text is URI-encoded into a geo:0,0?q= query. The intent is
                    // started only when some app can handle it; otherwise the action is dropped
                    // silently.
                    val geoIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(remoteMessage.data["location"])))
                    geoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (DisplayUtils.isIntentAvailable(applicationContext, geoIntent)) {
                        startActivity(geoIntent)
                    }
                }
            }
            if (value.equals("refreshweather")) {
                // Weather is updated at once, tagged "push". The unique work "RefreshWeather" with
                // REPLACE cancels any pending refresh job from an earlier push, so at most one
                // stays queued.
                WeatherData.getInstance().update(applicationContext, "push")

                // Refresh job
                WorkManager.getInstance(applicationContext).enqueueUniqueWork("RefreshWeather", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(RefreshWeatherWorker::class.java))
            }
            if (value.equals("reminder")) {
                // First trigger a sync, then issue a reminder.
                BackgroundSync.trigger(applicationContext)

                // Listeners are called on the thread that delivers the message, before the log
                // entry and the broadcast.
                for (listener in reminderListeners) {
                    listener.onReminderPush()
                }

                DatabaseHelper.getInstance().save(ReminderLog(ReminderLog.Type.UNKNOWN, true, "Received push reminder", Date()))

                // setClass makes this an explicit broadcast that only
                // ReminderHandlerBroadcastReceiver receives. The "time" extra holds the receipt
                // time in epoch milliseconds.
                val broadcastIntent = Intent("com.prilelia.androidtrial.PRILELIA_REMINDER")
                broadcastIntent.setClass(applicationContext, ReminderHandlerBroadcastReceiver::class.java)
                broadcastIntent.putExtra("time", Date().time)
                sendBroadcast(broadcastIntent)
            }
        }
    }

    /**
     * The push-sync start needs both syncquicksyncpush (default false) and syncquicksync (default
     * true) to be on, and it is debounced like the quick syncs.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        FirebaseIds.setToken(token)

        PushRegistration.register(false)

        // Trigger push sync registration.
        if (Preferences.getBoolean("syncquicksyncpush", false)) {
            if (Preferences.getBoolean("syncquicksync", true)) {
                debouncer.schedule({ startPushSyncInit() }, null)
            }
        }
    }

    private fun startPushSyncInit() {
        KotlinUtils.startAutoSync(
                applicationContext,
                AutoSyncHandlerBroadcastReceiver.SyncReason.SYNC_PUSH_INIT
        )
    }

    /**
     * syncquicksync is checked again here because the debouncer runs this later than the push that
     * asked for it. Calendar primary keys go out as an int array; for example, calendars with pk 3
     * and 7 give [3, 7].
     */
    private fun requestQuickSync(calendars: List<Calendar>) {
        if (Preferences.getBoolean("syncquicksync", true)) {
            KotlinUtils.startAutoSync(this, AutoSyncHandlerBroadcastReceiver.SyncReason.SYNC_PUSH) {
                it.putExtra("calendars", calendars.map { cal -> cal.pk }.toIntArray())
            }
        }
    }

    /**
     * State here is held statically, so listeners and debouncing apply across every instance of
     * the service the system creates.
     */
    companion object DebugHooks {
        /**
         * This single instance, built with 30000L and true, handles both quick-sync requests and
         * push-sync starts.
         */
        private val debouncer = Debouncer(30000L, true)

        /**
         * The list is exposed with the read-only List type and wrapped in a synchronized list.
         */
        val pushListeners: List<DebugPushListener> = Collections.synchronizedList(mutableListOf<DebugPushListener>())
        private val reminderListeners: List<ReminderPushListener> = Collections.synchronizedList(mutableListOf<ReminderPushListener>())

        interface DebugPushListener {
            fun onChannelChanged(channelId: String)
        }

        interface ReminderPushListener {
            fun onReminderPush()
        }
    }
}
