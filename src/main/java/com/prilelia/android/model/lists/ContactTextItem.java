/*
 * Turns a contact id into a click that opens that contact.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/** A line about a contact; a click opens the contact. */
public class ContactTextItem extends DetailItem {

    private final String contactId;

    public ContactTextItem(String text, String contactId) {
        super(text);
        this.contactId = contactId;
    }

    @Override
    public Intent getIntent(Context context) {
        // A new intent is built on every call by appending the id as a path segment to the
        // contacts content URI. For example, id 42 ends the URI in /42.
        return new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
    }
}
