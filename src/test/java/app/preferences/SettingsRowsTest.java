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
import android.widget.EditText;
import android.widget.ListView;

import com.karumi.dexter.DexterActivity;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings rows as a settings list shows them: drawn by a ListEntryAdapter, then used. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    public static class Target extends Activity {
    }

    private Activity activity;
    private int changes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View show(DetailItem row) {
        return show(row, null);
    }

    private View show(DetailItem row, View recycled) {
        return new ListEntryAdapter(Collections.singletonList(row), activity).getView(0, recycled, new ListView(activity));
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkRowsStartTheirScreen() {
        new SubsettingRow("More", "<b>more</b> settings", Target.class).onEntryClick(activity, 0);
        assertStarted(Target.class);
        ((ViewGroup) show(new ActivityLinkRow("Open", Target.class, activity))).getChildAt(0).performClick();
        assertStarted(Target.class);
    }

    @Test
    public void permissionRowStartsItsScreenOnceGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((ViewGroup) show(new PermissionActivityRow(3, "Contacts", Target.class, activity, Manifest.permission.READ_CONTACTS))).getChildAt(0).performClick();
        idle();
        assertStarted(Target.class);
    }

    /** Clicks a permission row, and the user denies in Dexter's activity (for good, or not). */
    private void denyAfterClick(String p, boolean askAgainLater) {
        ((ViewGroup) show(new PermissionActivityRow(null, "Contacts", Target.class, activity, p))).getChildAt(0).performClick();
        idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, askAgainLater);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).create().get();
        dexter.onRequestPermissionsResult(42, new String[]{p}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    private void assertOnlyToldMissing() {
        assertEquals("Missing permissions", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Target.class.getName(), i.getComponent() != null ? i.getComponent().getClassName() : null);
        }
    }

    @Test
    public void deniedPermissionOffersRetryThenTellsItIsMissing() {
        denyAfterClick(Manifest.permission.READ_CONTACTS, true);
        assertEquals(activity.getString(R.string.retry), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertOnlyToldMissing();
    }

    @Test
    public void permanentlyDeniedPermissionLeadsToAppSettings() {
        denyAfterClick(Manifest.permission.READ_CONTACTS, false);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The row hears the end of its request on this path too.
        assertOnlyToldMissing();
    }

    @Test
    public void colorRowStoresEnteredValuesAndDefault() {
        DefaultColorRow row = new DefaultColorRow(4, "Background", "bgcolor", Color.BLUE, activity, () -> changes++);
        View view = show(row);
        view.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog hex = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("255", ((EditText) hex.findViewById(R.id.hex3)).getText().toString());
        ((EditText) hex.findViewById(R.id.hex1)).setText("255");
        ((EditText) hex.findViewById(R.id.hex3)).setText("0");
        hex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, Preferences.getColor(4, "bgcolor", 0));

        show(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(Preferences.hasValue(4, "bgcolor"));
        assertEquals(2, changes);
    }

    @Test
    public void colorListEditsAndResetsTheColorsOfItsCalendar() {
        ColorListPreference row = new ColorListPreference("Colours", () -> changes++, 7,
                new ColorOption("Text", "textcolor", Color.BLACK), new ColorOption("Back", "backcolor", Color.WHITE));
        View view = show(row);
        assertEquals(View.GONE, view.findViewById(R.id.delete).getVisibility());
        view.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ((DetailItem) list.getListView().getAdapter().getItem(0)).onEntryClick(activity, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // The picked colour belongs to calendar 7, not to all calendars.
        assertTrue(Preferences.hasValue(7, "textcolor"));
        assertFalse(Preferences.hasValue(null, "textcolor"));
        view = show(row, view);
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.colorpreviewslayout)).getChildCount());
        view.findViewById(R.id.delete).performClick();
        assertFalse(Preferences.hasValue(7, "textcolor"));
        assertEquals(2, changes);
    }

    @Test
    public void resetsClearTheRowsOwnColor() {
        Preferences.setColor(5, "labelcolor", Color.RED);
        View view = show(new DefaultLabelColorRow(5, "Label", "labelcolor", Color.BLUE, activity, () -> changes++));
        view.findViewById(R.id.delete).performClick();
        assertFalse(Preferences.hasValue(5, "labelcolor"));

        final int[] stored = {Color.GREEN};
        DefaultColorRow.ColorSource source = new DefaultColorRow.ColorSource() {
            public void setColor(int color) { stored[0] = color; }
            public int getColor() { return stored[0]; }
            public boolean isDefault() { return stored[0] == Color.GRAY; }
            public void clearColor() { stored[0] = Color.GRAY; }
        };
        show(new DefaultColorRow("Source", source, activity, () -> changes++)).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(Color.GRAY, stored[0]);
        assertEquals(2, changes);
    }
}
