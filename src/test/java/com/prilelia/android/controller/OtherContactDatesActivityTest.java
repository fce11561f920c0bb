/*
 * Seeds a contacts provider with four event rows and one group membership, stores a group filter
 * and grants contact reading, then starts OtherContactDatesActivity and checks its list. Only the
 * two TYPE_OTHER events with usable dates appear, in contact-id order. Each row's text holds the
 * contact id, name, the date and a month-day key after "=>". A contact outside the filter group
 * gets a "(filtered)" suffix. Clicking a row starts an activity on that contact's URI.
 */
package com.prilelia.android.controller;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;

import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherContactDatesActivityTest {

    @Test
    public void listsOtherDatesOfContactsAndTagsFiltered() {
        ContactsProvider contacts = ContactsProvider.register();
        String event = CommonDataKinds.Event.CONTENT_ITEM_TYPE;
        contacts.addData(1, "Ann ", event, "1604-03-15", CommonDataKinds.Event.TYPE_OTHER);
        contacts.addData(2, "Bob", event, "19900315", CommonDataKinds.Event.TYPE_OTHER);
        contacts.addData(3, "Cy", event, "1980-01-02", CommonDataKinds.Event.TYPE_BIRTHDAY);
        contacts.addData(4, "Dee", event, "someday", CommonDataKinds.Event.TYPE_OTHER);
        // Only contact 1 joins group 7, so with the filter preference set to "7" Bob is marked
        // "(filtered)" below and Ann is not.
        contacts.addData(1, "Ann", CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "7", 0);
        Preferences.setString("displaycontactsfiltergroups", "7");
        // Granted before the activity is built so that it has the permission from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        OtherContactDatesActivity activity = Robolectric.buildActivity(OtherContactDatesActivity.class).setup().get();
        // Runs pending main-thread work so the list is filled before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cy's birthday is not TYPE_OTHER and Dee's "someday" is no date, so of four events only
        // Ann's and Bob's remain.
        assertEquals(2, activity.getListView().getCount());
        String ann = ((DetailItem) activity.getListView().getItemAtPosition(0)).getText();
        String bob = ((DetailItem) activity.getListView().getItemAtPosition(1)).getText();
        // A year of 1604 means no year: the date is read as 1900.
        assertTrue(ann, ann.startsWith("1: Ann: 1900-03-15=") && ann.endsWith("=>0315"));
        // Bob's compact date is shown as given, yet both rows end in the same month-day key
        // "0315".
        assertTrue(bob, bob.startsWith("2: Bob: 19900315=") && bob.endsWith("=>0315 (filtered)"));

        // Position 1 is Bob, so the started activity's data is the URI of contact 2.
        activity.getListView().performItemClick(null, 1, 1);
        assertEquals(Uri.parse("content://com.android.contacts/contacts/2"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
