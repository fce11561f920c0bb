/*
 * Lists the repeat units a recurrence rule can use; their names are the RRULE FREQ values.
 */
package com.prilelia.android.model;

public enum RecurrenceFrequency { DAILY, WEEKLY, MONTHLY, YEARLY }
