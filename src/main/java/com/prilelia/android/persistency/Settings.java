package com.prilelia.android.persistency;

/** App-wide switches read by the task code. */
public class Settings {
    /** Recurring tasks are also shown on the days of their later occurrences. */
    public static boolean showRecurringTaskOccurrences = true;
    /** A task of "normal" importance gets medium priority (3) instead of none. */
    public static boolean useMediumPriorityForNormal = false;
}
