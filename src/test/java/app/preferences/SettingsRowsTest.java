/*
 * Builds settings rows inside a plain Robolectric activity, draws each one through a one-item
 * ListEntryAdapter, and drives it with clicks, dialogs and permission answers. The effects are
 * read back from Preferences, the database, the model objects, started intents and toasts. Dialogs
 * and permission results are handled on the main looper, so most steps end with idle() before
 * asserting. The changes counter counts calls to the rows' change callbacks, so each test can
 * check how many edits were reported.
 */
package app.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.model.EventTask;
import com.prilelia.android.model.SubTask;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.MyCheckBox;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.permission.PermissionRequirement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows as a settings list (and an edit screen) shows them: drawn by a ListEntryAdapter, then used. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * Empty destination screen; tests only compare its class name with the intents the rows start.
     */
    public static class Target extends Activity {
    }

    private Activity activity;
    /**
     * Bumped by every change callback the rows are given. JUnit makes a new instance per test, so
     * it starts at 0.
     */
    private int changes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View show(DetailItem row) {
        return show(row, null);
    }

    private View show(DetailItem row, View recycled) {
        // Passing a recycled view lets a test check that a row redraws into a view it drew before.
        return new ListEntryAdapter(Collections.singletonList(row), activity).getView(0, recycled, new ListView(activity));
    }

    private static void press(int button) {
        // Clicks a button of the latest dialog, then runs the work that click posted.
        dialog().getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> screen) {
        // Takes the next started intent off the queue, so each start is checked only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkRowsStartTheirScreen() {
        // A SubsettingRow opens its screen on an entry click, while the ActivityLinkRow below is
        // clicked through the first child of its view.
        new SubsettingRow("More", "<b>more</b> settings", Target.class).onEntryClick(activity, 0);
        assertStarted(Target.class);
        ((ViewGroup) show(new ActivityLinkRow("Open", Target.class, activity))).getChildAt(0).performClick();
        assertStarted(Target.class);
    }

    @Test
    public void permissionRowStartsItsScreenOnceGranted() {
        // The permission is already granted, so the click goes straight to the screen once the
        // main looper runs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((ViewGroup) show(new PermissionActivityRow(3, "Contacts", Target.class, activity, Manifest.permission.READ_CONTACTS))).getChildAt(0).performClick();
        idle();
        assertStarted(Target.class);
    }

    /** Clicks a permission row, and the user denies in Dexter's activity (for good, or not). */
    private void denyAfterClick(String p, boolean askAgainLater) {
        ((ViewGroup) show(new PermissionActivityRow(null, "Contacts", Target.class, activity, p))).getChildAt(0).performClick();
        // Without the permission, the row first starts Dexter's activity, which is built here from
        // that very intent.
        idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // true means the user may still be asked again; false means they denied for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, askAgainLater);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).create().get();
        dexter.onRequestPermissionsResult(42, new String[]{p}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    private void assertOnlyToldMissing() {
        assertEquals("Missing permissions", ShadowToast.getTextOfLatestToast());
        // Drains every remaining started intent and requires that none opens the target; intents
        // without a component are compared as null.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Target.class.getName(), i.getComponent() != null ? i.getComponent().getClassName() : null);
        }
    }

    @Test
    public void deniedPermissionOffersRetryThenTellsItIsMissing() {
        denyAfterClick(Manifest.permission.READ_CONTACTS, true);
        // A denial that may be asked again offers Retry, and the negative button gives up.
        assertEquals(activity.getString(R.string.retry), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertOnlyToldMissing();
    }

    @Test
    public void permanentlyDeniedPermissionLeadsToAppSettings() {
        denyAfterClick(Manifest.permission.READ_CONTACTS, false);
        // A denial for good offers the app's system settings page instead.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The row is told nothing while the user may still grant it there.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void colorRowStoresEnteredValuesAndDefault() {
        // Stores under calendar 4 with key bgcolor, with blue as the default.
        DefaultColorRow row = new DefaultColorRow(4, "Background", "bgcolor", Color.BLUE, activity, () -> changes++);
        View view = show(row);
        view.performLongClick();
        // Item 1 of the long-click menu opens the hex dialog; item 0, used below, resets.
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog hex = dialog();
        // The fields start from the default blue, whose third component is 255. Setting the first
        // to 255 and the third to 0 gives Color.RED.
        assertEquals("255", ((EditText) hex.findViewById(R.id.hex3)).getText().toString());
        ((EditText) hex.findViewById(R.id.hex1)).setText("255");
        ((EditText) hex.findViewById(R.id.hex3)).setText("0");
        hex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, Preferences.getColor(4, "bgcolor", 0));

        show(row).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // Resetting removes the stored value rather than storing blue, and each of the two edits
        // called back once.
        assertFalse(Preferences.hasValue(4, "bgcolor"));
        assertEquals(2, changes);
    }

    @Test
    public void colorListEditsAndResetsTheColorsOfItsCalendar() {
        ColorListPreference row = new ColorListPreference("Colours", () -> changes++, 7,
                new ColorOption("Text", "textcolor", Color.BLACK), new ColorOption("Back", "backcolor", Color.WHITE));
        View view = show(row);
        // Delete stays hidden while nothing is stored for the calendar.
        assertEquals(View.GONE, view.findViewById(R.id.delete).getVisibility());
        view.performClick();
        AlertDialog list = dialog();
        ((DetailItem) list.getListView().getAdapter().getItem(0)).onEntryClick(activity, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // The picked colour belongs to calendar 7, not to all calendars.
        assertTrue(Preferences.hasValue(7, "textcolor"));
        assertFalse(Preferences.hasValue(null, "textcolor"));
        view = show(row, view);
        // Redrawn into the same view, the row shows two previews, matching its two options. Its
        // delete button then clears the stored colour; the pick and the clear made the two
        // callbacks.
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.colorpreviewslayout)).getChildCount());
        view.findViewById(R.id.delete).performClick();
        assertFalse(Preferences.hasValue(7, "textcolor"));
        assertEquals(2, changes);
    }

    @Test
    public void resetsClearTheRowsOwnColor() {
        Preferences.setColor(5, "labelcolor", Color.RED);
        View view = show(new DefaultLabelColorRow(5, "Label", "labelcolor", Color.BLUE, activity, () -> changes++));
        // The label row's delete clears its value at once, with no dialog.
        view.findViewById(R.id.delete).performClick();
        assertFalse(Preferences.hasValue(5, "labelcolor"));

        // A one-element array lets the anonymous source write the value; GRAY marks its default
        // state.
        final int[] stored = {Color.GREEN};
        DefaultColorRow.ColorSource source = new DefaultColorRow.ColorSource() {
            public void setColor(int color) { stored[0] = color; }
            public int getColor() { return stored[0]; }
            public boolean isDefault() { return stored[0] == Color.GRAY; }
            public void clearColor() { stored[0] = Color.GRAY; }
        };
        show(new DefaultColorRow("Source", source, activity, () -> changes++)).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(Color.GRAY, stored[0]);
        // One callback comes from the label reset and one from the source reset.
        assertEquals(2, changes);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkBoxRowStoresItsSettingAndWarnsWhenTurnedOn() {
        // Given calendar 2, the click stores the setting for that calendar only, and the
        // calendar-less value stays false.
        MyCheckBox box = show(new PermissionPreference(2, "Week numbers", "weeknumbers", false, () -> changes++)).findViewById(R.id.settingsrowcheck);
        box.performClick();
        assertTrue(Preferences.getBoolean(2, "weeknumbers", false));
        assertFalse(Preferences.getBoolean("weeknumbers", false));
        assertEquals(1, changes);
        PermissionPreference red = new PermissionPreference("Alarm", "alarm", true, () -> changes++, 0xFFFF0000);
        // A row given a colour draws its label text in that colour.
        assertEquals(0xFFFF0000, ((TextView) show(red).findViewById(R.id.settingsrow)).getCurrentTextColor());

        // A row with a warning stores true when turned on and shows the warning text in a dialog.
        show(new PermissionPreference("Beta", "beta", false, "Unstable")).findViewById(R.id.settingsrowcheck).performClick();
        idle();
        assertTrue(Preferences.getBoolean("beta", false));
        assertEquals("Unstable", shadowOf(dialog()).getMessage().toString());
    }

    /** A PermissionPreference needing contacts, clicked on; the user answers in Dexter's activity. */
    private MyCheckBox clickAndAnswer(boolean grant) {
        // Clicks a row that needs contacts permission, which starts Dexter's activity. On grant,
        // the shadow app is granted the permission too, so checks made after the result see it.
        String p = Manifest.permission.READ_CONTACTS;
        MyCheckBox box = show(new PermissionPreference("Birthdays", "birthdays", false, () -> changes++, activity,
                new PermissionRequirement(R.string.permissions, p))).findViewById(R.id.settingsrowcheck);
        box.performClick();
        idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).create().get();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(p);
        }
        dexter.onRequestPermissionsResult(42, new String[]{p}, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return box;
    }

    @Test
    public void permissionPreferenceIsStoredOnlyOnceGranted() {
        // Granted: the box is checked and the setting is stored.
        assertTrue(clickAndAnswer(true).isChecked());
        assertTrue(Preferences.getBoolean("birthdays", false));

        Preferences.setBoolean("birthdays", false);
        // When the permission is denied and a rationale is allowed, a dialog appears. Declining it
        // leaves the box unchecked and nothing stored.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MyCheckBox box = clickAndAnswer(false);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(box.isChecked());
        assertFalse(Preferences.getBoolean("birthdays", false));
    }

    @Test
    public void taskRowsWriteEditsIntoTheirTask() {
        EventTask task = new EventTask("Buy milk", false);
        View row = show(new CheckableTaskRow(task, null, true));
        // The EditText shows the task text. After editing it and clicking the box, the task holds
        // the new text and is completed.
        assertEquals("Buy milk", ((EditText) row.findViewById(R.id.settingsrow)).getText().toString());
        ((EditText) row.findViewById(R.id.settingsrow)).setText("Buy oat milk");
        row.findViewById(R.id.settingsrowcheck).performClick();
        assertEquals("Buy oat milk", task.getText());
        assertTrue(task.isCompleted());

        SubTask sub = new SubTask("Step", false);
        row = show(new SubTaskPreference(sub, null, false));
        row.findViewById(R.id.settingsrowcheck).performClick();
        assertTrue(sub.isCompleted() && sub.isModified());
    }

    private Calendar calendar(Calendar.CalendarType type, DownloadConfig config) {
        // Saved at once, so the row has a pk to store and reload by.
        Calendar c = new Calendar();
        c.setName("Family");
        c.setCalendarType(type);
        c.setDownloadconfig(config);
        DatabaseHelper.getInstance().save(c);
        return c;
    }

    private View show(Calendar c) {
        CalendarData data = BackgroundSync.getCalendarData(activity);
        return show(new CalendarSettingsRow(c, data, () -> changes++, null, activity, Target.class));
    }

    private Calendar stored(Calendar c) {
        // Reloads from the database, so asserts see what was persisted rather than the object the
        // row was given.
        return DatabaseHelper.getInstance().loadByPk(c.getPk(), Calendar.class);
    }

    @Test
    public void calendarRowHidesRenamesAndOpensALocalCalendar() {
        Calendar c = calendar(Calendar.CalendarType.LOCAL, DownloadConfig.DOWNLOAD_VISIBLE);
        View row = show(c);
        ((CheckBox) row.findViewById(R.id.settingsrowcheck)).performClick();
        // Unticking hides the calendar: DOWNLOAD_VISIBLE becomes DOWNLOAD_INVISIBLE, and the hint
        // says it is hidden.
        assertEquals(DownloadConfig.DOWNLOAD_INVISIBLE, stored(c).getDownloadconfig());
        assertEquals(activity.getString(R.string.hidden_parentheses), ((TextView) row.findViewById(R.id.settingsrowcheckhint)).getText().toString());

        row.findViewById(R.id.settingsrow).performLongClick();
        // Item 1 of the long-click menu renames the calendar through a dialog whose view is the
        // text field.
        shadowOf(dialog()).clickOnItem(1);
        ((EditText) shadowOf(dialog()).getView()).setText("Kids");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kids", stored(c).getName());

        row.findViewById(R.id.settingsimagebutton).performClick();
        // The image button opens a screen for a result and passes the calendar pk; the hide and
        // the rename made the two callbacks.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(c.getPk(), screen.getIntExtra("calendarPk", -1));
        assertEquals(2, changes);
    }

    @Test
    public void googleCalendarRowChoosesADownloadOption() {
        Calendar c = calendar(Calendar.CalendarType.GOOGLE, DownloadConfig.GOOGLE_VISIBILITY);
        View row = show(c);
        activity.setContentView(row);
        Button combo = row.findViewById(R.id.settingsrowcombo);
        assertEquals(activity.getString(R.string.cal_vis_google), combo.getText().toString());
        combo.performClick();
        // Item 5 picks FORCE_REDOWNLOAD_VISIBLE, which also shows the force-reload warning.
        shadowOf(dialog()).clickOnItem(5);
        idle();
        assertEquals(DownloadConfig.FORCE_REDOWNLOAD_VISIBLE, stored(c).getDownloadconfig());
        assertEquals(activity.getString(R.string.forcereloadwarning), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void calendarRowNamesTheViewsThatHideIt() {
        Calendar c = calendar(Calendar.CalendarType.LOCAL, DownloadConfig.DOWNLOAD_VISIBLE);
        // Filters are matched by whole entry. With pk 5 the day filter would read 15, which names
        // no calendar 5, while the week filter lists 5 after 3 and work. So only the week view is
        // named.
        Preferences.setString("dayfiltercalendars", "1" + c.getPk());
        Preferences.setString("weekfiltercalendars", "3,work," + c.getPk());
        TextView hidden = show(c).findViewById(R.id.warninghiddenviews);
        assertEquals(activity.getString(R.string.thiscalendarishidden) + " " + activity.getString(R.string.weekview), hidden.getText().toString());
    }
}
