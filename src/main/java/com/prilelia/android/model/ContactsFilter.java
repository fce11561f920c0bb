/*
 * Turns a set of chosen contact groups into the ids of the contacts that belong to any of them. It
 * queries the contacts provider's group-membership rows once per group. One shared, stateless
 * instance serves all callers.
 */
package com.prilelia.android.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

/** Which contacts the contact-group filter lets through. */
public class ContactsFilter {

    private static final ContactsFilter instance = new ContactsFilter();

    public static ContactsFilter getInstance() {
        return instance;
    }

    /** The ids of the contacts in the given groups; null when no group is chosen (no filter). */
    public Set<Integer> getContactIdsInGroups(ContentResolver resolver, Set<Integer> groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        // A HashSet merges contacts that sit in several chosen groups. If no chosen group has
        // members the result is an empty set, not null, which callers must tell apart from null,
        // meaning no filter.
        Set<Integer> ids = new HashSet<>();
        for (Integer group : groups) {
            try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group)}, null)) {
                // A null cursor from the provider is treated as a group with no members.
                while (c != null && c.moveToNext()) {
                    ids.add(c.getInt(0));
                }
            }
        }
        return ids;
    }
}
