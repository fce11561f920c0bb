/*
 * A row tied to a contact id. Its text is either a given title or a name followed by the address
 * in parentheses.
 */
package com.prilelia.android.model.lists;

/** A contact (by its id) that gets SMS reminders. */
public class SmsNumberItem extends DetailItem {

    private final int contactId;

    /**
     * The id is unboxed into an int, so a null contactId throws a NullPointerException.
     */
    public SmsNumberItem(Integer contactId, String title) {
        super(title);
        this.contactId = contactId;
    }

    public SmsNumberItem(int contactId, String name, String email) {
        // For example, name "Name" and email "mail" give "Name (mail)".
        super(name + " (" + email + ")");
        this.contactId = contactId;
    }

    public int getContactId() {
        return contactId;
    }
}
