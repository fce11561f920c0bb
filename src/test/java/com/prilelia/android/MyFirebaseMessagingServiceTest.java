/*
 * Feeds data messages to MyFirebaseMessagingService and checks what each action value triggers.
 * refreshweather drops the stored forecast JSON and enqueues RefreshWeather work, and reminder
 * logs the reminder and sends a sync broadcast and a reminder broadcast. refresh syncs at once and
 * later syncs a channel's calendars, while call, sendsms and openlocation start activities. push
 * turns alternating key and value arguments into one message, and the last test checks that a new
 * token is stored and sent to the sync server only once.
 */
package com.prilelia.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver;
import com.prilelia.android.controller.ReminderHandlerBroadcastReceiver;
import com.prilelia.android.model.Account;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.ReminderLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;

import push.PushServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created through Robolectric, so the service has gone through onCreate before any
     * message arrives.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private void push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("to");
        // Arguments are read as key, value pairs, so callers pass an even number of them.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        service.onMessageReceived(b.build());
    }

    @Test
    public void refreshWeatherClearsForecastAndEnqueuesRefresh() throws Exception {
        // commit writes synchronously, so the forecast is stored before the push arrives.
        app.getSharedPreferences("weatherPrileLia", Context.MODE_PRIVATE).edit().putString("jsonResult", "{}").commit();
        // initialize throws when WorkManager is already set up, so it runs only when not yet
        // initialized.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, new Configuration.Builder().build());
        push("action", "refreshweather");
        assertNull(app.getSharedPreferences("weatherPrileLia", Context.MODE_PRIVATE).getString("jsonResult", null));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("RefreshWeather").get().size());
    }

    @Test
    public void reminderSyncsLogsAndBroadcasts() {
        push("action", "reminder");
        assertEquals(1, DatabaseHelper.getInstance().query(ReminderLog.class, null).size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The sync broadcast comes first and the reminder second; the reminder's time must lie
        // within the last minute.
        assertEquals(new ComponentName(app, AutoSyncHandlerBroadcastReceiver.class), sent.get(0).getComponent());
        assertEquals("SYNC_PUSH", sent.get(0).getStringExtra("reason"));
        Intent reminder = sent.get(1);
        assertEquals("com.prilelia.androidtrial.PRILELIA_REMINDER", reminder.getAction());
        assertEquals(new ComponentName(app, ReminderHandlerBroadcastReceiver.class), reminder.getComponent());
        assertTrue(System.currentTimeMillis() - reminder.getLongExtra("time", 0) < 60000);
    }

    @Test
    public void refreshSyncsNowAndTheChannelsCalendarsAfterTheDebounce() {
        Preferences.setBoolean("syncquicksyncpush", true);
        DatabaseHelper.getInstance().executeSql("INSERT INTO Calendar (name, channelId) VALUES (?, ?)", Arrays.asList("Work", "ch-1"));
        int pk = DatabaseHelper.getInstance().query(com.prilelia.android.model.Calendar.class, "channelId=?", "ch-1").get(0).getPk();
        push("action", "refresh", "channelId", "ch-1");
        // Right after the push, only the immediate sync broadcast exists; the calendar sync waits.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // Advancing the main looper by 30 seconds runs the delayed sync, which names only the
        // calendar tied to that channel.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Intent quick = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("SYNC_PUSH", quick.getStringExtra("reason"));
        assertArrayEquals(new int[]{pk}, quick.getIntArrayExtra("calendars"));
    }

    @Test
    public void callSmsAndLocationStartTheirApps() {
        ShadowApplication shadow = shadowOf(app);
        push("action", "call", "phonenumber", "+49301234");
        // The number becomes a tel: URI on the started activity.
        assertEquals(Uri.parse("tel:+49301234"), shadow.getNextStartedActivity().getData());
        // No app takes smsto:, so the sms: form is used.
        push("action", "sendsms", "body", "On my way");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        // A location opens only when a map app is there.
        push("action", "openlocation", "location", "Smith & Co #2");
        assertNull(shadow.getNextStartedActivity());
        // The location is percent-encoded in the geo query: a space as %20, & as %26 and # as %23.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Smith%20%26%20Co%20%232"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        // Registers a resolver for exactly this intent, so the second push starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
        push("action", "openlocation", "location", "Smith & Co #2");
        assertEquals(geo.getData(), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void newTokenIsRegisteredWithTheSyncServer() throws Exception {
        PushServer server = new PushServer();
        try {
            // onNewToken registers the token for a LOCAL_SYNC account that points at the push
            // server.
            DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, username, url) VALUES (?, ?, ?)",
                    Arrays.asList(Account.AccountType.LOCAL_SYNC.ordinal(), "anna", server.url()));
            service.onNewToken("token-1");
            assertEquals("token-1", Preferences.getString("ftoken"));
            assertEquals("token-1", server.tokensByUser.get("anna"));
            server.tokensByUser.clear();
            // The same token again sends nothing, so the cleared map stays empty.
            service.onNewToken("token-1");
            assertTrue(server.tokensByUser.isEmpty());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
