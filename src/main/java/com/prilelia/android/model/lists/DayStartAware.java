/*
 * Gives the start of the day that a row belongs to.
 */
package com.prilelia.android.model.lists;

import java.util.Date;

/** A row that belongs to a day. */
public interface DayStartAware {
    Date getDayStart();
}
