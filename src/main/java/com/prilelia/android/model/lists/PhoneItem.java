package com.prilelia.android.model.lists;

import android.app.Activity;

import java.util.Date;

/** A phone number of the event's contact (name), in the grouped design; a click dials it. */
public class PhoneItem extends PhoneLinkItem {
    /**
     * Passes only the phone and activity on, so clicking dials exactly as PhoneLinkItem does.
     */
    public PhoneItem(String phone, Activity activity, String name, Date cachedEntriesDate) {
        super(phone, activity);
    }
}
