/*
 * A detail row naming the calendar and, when known, its account, such as "Home (Main)".
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;

/** The account and calendar the event belongs to. */
public class AccountItem extends DetailItem {
    public AccountItem(Account account, Calendar calendar, DataChangedListener listener) {
        // With no account, the calendar title stands alone.
        super(calendar.getDisplayTitle() + (account != null ? " (" + account.getName() + ")" : ""));
    }
}
