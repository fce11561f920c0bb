/*
 * Starts MainActivity and prints what it shows, asserting nothing. If the ics system property
 * names a file, it is first imported through the menu into a newly saved local calendar. The
 * import path is the menu click, the file-picker result carrying the file's URI, and the first
 * item of the dialog that follows. Then the options menu titles and every agenda row are printed.
 * Rows that are plain TextViews print as "== " headings; other rows print their title, time and
 * location joined by two spaces, skipping hidden or empty fields.
 */
package com.prilelia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilelia.android.model.Calendar;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.androidtrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's main screen in Robolectric and prints what it shows: its menu and its agenda.
 * With -Dics=FILE the file is first imported through the menu into a local calendar (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // Null unless passed with -D, in which case the import is skipped.
        String ics = System.getProperty("ics");
        if (ics != null) {
            Calendar local = new Calendar();
            local.setName("Local");
            local.setCalendarType(Calendar.CalendarType.LOCAL);
            // Saved before the import starts, so it exists when the import's dialog appears.
            DatabaseHelper.getInstance().save(local);
            shadowOf(activity).clickMenuItem(R.id.importics);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Answers the picker's request with RESULT_OK and the file's URI as data.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(ics))));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Lets the import's queued main-thread work finish before the agenda is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A fresh RoboMenu filled by onCreateOptionsMenu gives the menu items to print.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("[menu] " + menu.getItem(i).getTitle());
        }
        ListView agenda = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < agenda.getCount(); i++) {
            View row = agenda.getAdapter().getView(i, null, agenda);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.title, R.id.time, R.id.location}) {
                // A heading row is itself the TextView; other rows are searched for each id.
                TextView view = row instanceof TextView ? (TextView) row : row.findViewById(id);
                if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) text.append(text.length() > 0 ? "  " : "").append(view.getText());
                // A heading is printed once, not once for each id.
                if (row instanceof TextView) break;
            }
            System.out.println(row instanceof TextView ? "== " + text : "   " + text);
        }
    }
}
