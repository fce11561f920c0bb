package com.prilelia.android.persistency;

import java.util.TimeZone;

/** Where recurring items and their exceptions are kept, in the zone their dates are read in. */
public interface ExceptionStore {
    TimeZone getTimeZone();
}
