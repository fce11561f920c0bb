package com.prilelia.android.persistency;

import sync.SyncOptions;

/** Where recurring items and their exceptions are kept, with the zone and formats their dates are read in. */
public interface ExceptionStore extends SyncOptions {
}
