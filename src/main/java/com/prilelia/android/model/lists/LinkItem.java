/*
 * A row whose click opens its URL through an ACTION_VIEW intent.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** A row opening a URL. */
public class LinkItem extends DetailItem {

    private final String url;

    public LinkItem(String text, String url) {
        this(text, url, false);
    }

    /** selectable: the text may be selected and copied. */
    public LinkItem(String text, String url, boolean selectable) {
        super(text);
        this.url = url;
    }

    @Override
    public Intent getIntent(Context context) {
        // The URL is parsed again on every call. Uri.parse does not check the URL, so a malformed
        // one only fails when the intent is resolved.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
