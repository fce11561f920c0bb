package app.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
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

import java.util.Collections;

import app.permission.PermissionRequirement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The checkbox, task and calendar rows as the settings and edit screens show and use them. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRowsTest {

    public static class CalendarScreen extends Activity {
    }

    private Activity activity;
    private int changes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View show(DetailItem row) {
        return new ListEntryAdapter(Collections.singletonList(row), activity).getView(0, null, new ListView(activity));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkBoxRowStoresItsSettingAndWarnsWhenTurnedOn() {
        MyCheckBox box = show(new PermissionPreference(2, "Week numbers", "weeknumbers", false, () -> changes++)).findViewById(R.id.settingsrowcheck);
        box.performClick();
        assertTrue(Preferences.getBoolean(2, "weeknumbers", false));
        assertFalse(Preferences.getBoolean("weeknumbers", false));
        assertEquals(1, changes);
        PermissionPreference red = new PermissionPreference("Alarm", "alarm", true, () -> changes++, 0xFFFF0000);
        assertEquals(0xFFFF0000, ((TextView) show(red).findViewById(R.id.settingsrow)).getCurrentTextColor());

        show(new PermissionPreference("Beta", "beta", false, "Unstable")).findViewById(R.id.settingsrowcheck).performClick();
        idle();
        assertTrue(Preferences.getBoolean("beta", false));
        assertEquals("Unstable", shadowOf(dialog()).getMessage().toString());
    }

    /** A PermissionPreference needing contacts, clicked on; the user answers in Dexter's activity. */
    private MyCheckBox clickAndAnswer(boolean grant) {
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
        assertTrue(clickAndAnswer(true).isChecked());
        assertTrue(Preferences.getBoolean("birthdays", false));

        Preferences.setBoolean("birthdays", false);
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
        Calendar c = new Calendar();
        c.setName("Family");
        c.setCalendarType(type);
        c.setDownloadconfig(config);
        DatabaseHelper.getInstance().save(c);
        return c;
    }

    private View show(Calendar c) {
        CalendarData data = BackgroundSync.getCalendarData(activity);
        return show(new CalendarSettingsRow(c, data, () -> changes++, null, activity, CalendarScreen.class));
    }

    private Calendar stored(Calendar c) {
        return DatabaseHelper.getInstance().loadByPk(c.getPk(), Calendar.class);
    }

    @Test
    public void calendarRowHidesRenamesAndOpensALocalCalendar() {
        Calendar c = calendar(Calendar.CalendarType.LOCAL, DownloadConfig.DOWNLOAD_VISIBLE);
        View row = show(c);
        ((CheckBox) row.findViewById(R.id.settingsrowcheck)).performClick();
        assertEquals(DownloadConfig.DOWNLOAD_INVISIBLE, stored(c).getDownloadconfig());
        assertEquals(activity.getString(R.string.hidden_parentheses), ((TextView) row.findViewById(R.id.settingsrowcheckhint)).getText().toString());

        row.findViewById(R.id.settingsrow).performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        ((EditText) shadowOf(dialog()).getView()).setText("Kids");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kids", stored(c).getName());

        row.findViewById(R.id.settingsimagebutton).performClick();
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
        shadowOf(dialog()).clickOnItem(5);
        idle();
        assertEquals(DownloadConfig.FORCE_REDOWNLOAD_VISIBLE, stored(c).getDownloadconfig());
        assertEquals(activity.getString(R.string.forcereloadwarning), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void calendarRowNamesTheViewsThatHideIt() {
        Calendar c = calendar(Calendar.CalendarType.LOCAL, DownloadConfig.DOWNLOAD_VISIBLE);
        Preferences.setString("dayfiltercalendars", "1" + c.getPk());
        Preferences.setString("weekfiltercalendars", "3," + c.getPk());
        TextView hidden = show(c).findViewById(R.id.warninghiddenviews);
        assertEquals(activity.getString(R.string.thiscalendarishidden) + " " + activity.getString(R.string.weekview), hidden.getText().toString());
    }
}
