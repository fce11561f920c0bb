/*
 * A row whose click opens the dialer with the number it shows.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** A phone number; a click dials it. */
public class PhoneLinkItem extends DetailItem {

    public PhoneLinkItem(String phone, Activity activity) {
        super(phone);
    }

    @Override
    public Intent getIntent(Context context) {
        // The number is prefixed with "tel:". ACTION_DIAL fills in the number in the dialer
        // without placing the call.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getText()));
    }
}
