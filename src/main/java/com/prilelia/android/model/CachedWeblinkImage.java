/*
 * Wraps one cached image file and decodes it into a new drawable on every getDrawable call, so
 * decoded images are never shared between calls.
 */
package com.prilelia.android.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/** One image of the WeblinkImageCache. */
public class CachedWeblinkImage {
    private final File file;

    /**
     * Package-private, so only code in this package creates instances.
     */
    CachedWeblinkImage(File file) {
        this.file = file;
    }

    /** The image; mutable gives a copy whose state can be changed without touching others. */
    public Drawable getDrawable(Context context, boolean mutable) {
        Drawable d = new BitmapDrawable(context.getResources(), file.getPath());
        return mutable ? d.mutate() : d;
    }
}
