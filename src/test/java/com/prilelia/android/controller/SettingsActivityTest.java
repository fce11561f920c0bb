/*
 * Drives the settings screens the way a user reaches them from MainActivity. Before each test the
 * Account, Calendar and Event tables are cleared and a fresh main screen is started. open clicks
 * either the main menu's settings item or a row of a settings list, then builds a SettingsActivity
 * from the intent just started, so nested screens are reached by chaining open calls. row renders
 * a list row through the adapter so its widgets can be clicked, and idle runs queued main-thread
 * work before results are read.
 */
package com.prilelia.android.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.prilelia.android.controller.viewcontrollers.AgendaView;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as a user opens it from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * The same CalendarData the app reads, so events stored here show up in the main screen's
     * agenda.
     */
    private final CalendarData data = BackgroundSync.getCalendarData(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void start() {
        for (String table : new String[]{"Account", "Calendar", "Event"}) {
            db.executeSql("DELETE FROM " + table, null);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The settings from the menu, or the screen that the row at position opens. */
    private SettingsActivity open(Activity from, int position) {
        // From the main screen the position is ignored and the menu item is used.
        if (from == main) {
            shadowOf(main).clickMenuItem(R.id.settings);
        } else {
            ((SettingsActivity) from).getListView().performItemClick(null, position, position);
        }
        // Built from the intent the click started, so the new screen gets the same extras a real
        // launch would carry.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static View row(SettingsActivity settings, int position) {
        // A null convertView makes the adapter build a fresh row, so it reflects the current
        // state; the contacts test re-reads a row this way after the grant.
        return settings.getListAdapter().getView(position, null, settings.getListView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Calendar calendarWithEvent(String name) {
        Calendar calendar = new Calendar();
        calendar.setName(name);
        db.save(calendar);
        Event event = new Event();
        event.setFkCalendar(calendar.getPk());
        event.setTitle(name + " event");
        // Placed from 9:00 to 10:00 today so the event falls into the agenda of the main screen.
        event.setStartTime(new Date(data.getStartOfToday().getTime() + 9 * 3600000L));
        event.setEndTime(new Date(data.getStartOfToday().getTime() + 10 * 3600000L));
        data.storeEvent(event, false, false, true, false);
        return calendar;
    }

    @Test
    public void eachCalendarsColourAndVisibilityAreStoredAndShownByTheAgenda() {
        Calendar work = calendarWithEvent("Work"), home = calendarWithEvent("Home");
        data.reloadData();
        // Row 0 of the first settings screen, then row 1 of the screen it opens, reach the list of
        // calendars, one row per calendar.
        SettingsActivity calendars = open(open(main, 0), 1);
        assertEquals(2, calendars.getListAdapter().getCount());
        row(calendars, 0).findViewById(R.id.settingsrow).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View field = shadowOf(picker).getView();
        // Giving the field a 100x100 layout lets the touch coordinates below map onto it.
        field.layout(0, 0, 100, 100);
        // The left edge, halfway down the field: full red.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 40, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking Home's check box stores DOWNLOAD_INVISIBLE for it.
        row(calendars, 1).findViewById(R.id.settingsrowcheck).performClick();
        idle();
        assertEquals(Color.RED, db.loadByPk(work.getPk(), Calendar.class).getColorInt());
        assertEquals(DownloadConfig.DOWNLOAD_INVISIBLE, db.loadByPk(home.getPk(), Calendar.class).getDownloadconfig());

        // The main screen started in start still holds the agenda, which reflects the changed
        // colour and visibility.
        AgendaView agenda = (AgendaView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Home's event no longer appears, and position 1 is Work's event.
        assertEquals(2, agenda.getAdapter().getCount());
        View event = agenda.getAdapter().getView(1, null, agenda);
        assertEquals("Work event", ((TextView) event.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) event.findViewById(R.id.colorbox).getBackground()).getColor());
    }

    @Test
    public void aCheckBoxSettingIsStored() {
        // Row 3 of the first settings screen is the check box that stores "proprietarycolors".
        row(open(main, 0), 3).findViewById(R.id.settingsrowcheck).performClick();
        assertTrue(Preferences.getBoolean("proprietarycolors", false));
    }

    @Test
    public void theContactsRowAsksThroughDexterAndShowsTheGrant() {
        SettingsActivity settings = open(main, 0);
        // Clicking the contacts row's check box starts DexterActivity to ask for the permission.
        row(settings, 8).findViewById(R.id.settingsrowcheck).performClick();
        idle();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(settings).getNextStartedActivity()).create().get();
        // Granted in the shadow application before the result is delivered, so the permission
        // check that follows it passes.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(Preferences.getBoolean("remsmstcn", false));
        // A freshly rendered row shows the box checked once the grant is stored.
        assertTrue(((Checkable) row(settings, 8).findViewById(R.id.settingsrowcheck)).isChecked());
    }

    @Test
    public void theTrialPromptOpensTheStorePage() {
        SettingsActivity settings = open(main, 0);
        // Row 0 of the first settings screen shows the free-trial prompt.
        assertEquals(settings.getString(R.string.clickfreetrial), ((TextView) row(settings, 0).findViewById(R.id.textviewbutton)).getText().toString());
        settings.getListView().performItemClick(null, 0, 0);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.prilelia.android.pubcal"), store.getData());
    }
}
