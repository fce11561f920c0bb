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
        return new ListEntryAdapter(Collections.singletonList(row), activity).getView(0, null, new ListView(activity));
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

    @Test
    public void deniedPermissionOffersRetryThenTellsItIsMissing() {
        String p = Manifest.permission.READ_CONTACTS;
        ((ViewGroup) show(new PermissionActivityRow(null, "Contacts", Target.class, activity, p))).getChildAt(0).performClick();
        idle();
        // Dexter asks from its own activity; the user denies there (and may be asked again).
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).create().get();
        assertArrayEquals(new String[]{p}, shadowOf(dexter).getLastRequestedPermission().requestedPermissions);
        dexter.onRequestPermissionsResult(42, new String[]{p}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Missing permissions", ShadowToast.getTextOfLatestToast());
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Target.class.getName(), i.getComponent() != null ? i.getComponent().getClassName() : null);
        }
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
        assertEquals(Color.BLUE, Preferences.getColor("bgcolor", Color.BLUE));

        show(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(Preferences.hasValue(4, "bgcolor"));
        assertEquals(2, changes);
    }
}
