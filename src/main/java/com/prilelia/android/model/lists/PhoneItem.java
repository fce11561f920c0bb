package com.prilelia.android.model.lists;

import android.app.Activity;

import java.util.Date;

/** A phone number of a contact; a click dials it. */
public class PhoneItem extends PhoneLinkItem {

    private final String name;
    private final Date cachedEntriesDate;

    public PhoneItem(String phone, Activity activity, String name, Date cachedEntriesDate) {
        super(phone, activity);
        this.name = name;
        this.cachedEntriesDate = cachedEntriesDate;
    }
}
