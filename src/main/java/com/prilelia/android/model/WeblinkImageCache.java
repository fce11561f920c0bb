/*
 * Maps each web link URL to one file under a "weblinkimages" folder in the app's cache folder,
 * through one shared instance. getCachedImage wraps that file only when it already exists; nothing
 * here writes or downloads the files.
 */
package com.prilelia.android.model;

import android.content.Context;

import java.io.File;

/**
 * Images fetched from web links (e.g. calendar icons), kept as files in the app's cache folder,
 * one per URL.
 */
public class WeblinkImageCache {
    private static WeblinkImageCache instance;
    private final File folder;

    private WeblinkImageCache(Context context) {
        folder = new File(context.getCacheDir(), "weblinkimages");
    }

    public static synchronized WeblinkImageCache getInstance(Context context) {
        // The instance is rebuilt when the context's cache folder differs from the one it was made
        // with.
        if (instance == null || !instance.folder.getParentFile().equals(context.getCacheDir())) {
            instance = new WeblinkImageCache(context);
        }
        return instance;
    }

    /** The file an image of this URL is kept in. */
    private File fileFor(String url) {
        // The file is named by the hex of the URL's hashCode, so a hash of -1 names the file
        // ffffffff.
        return new File(folder, Integer.toHexString(url.hashCode()));
    }

    /** The cached image of the URL, or null when there is none (or no URL). */
    public CachedWeblinkImage getCachedImage(String url) {
        if (url == null || !fileFor(url).isFile()) {
            return null;
        }
        return new CachedWeblinkImage(fileFor(url));
    }
}
