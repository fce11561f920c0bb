/*
 * Orders tasks alphabetically by their display title, ignoring case. The title is worked out
 * through the settings object passed to the constructor.
 */
package app.tasks;

import com.prilelia.android.model.Task;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class TitleComparator implements java.util.Comparator<Task> {

    private com.prilelia.android.persistency.CalendarData settings;
    private Comparator<Task> fallback;

    public TitleComparator(com.prilelia.android.persistency.CalendarData settings) {
        this.settings = settings;
    }

    /**
     * Compares the StringUtils.defaultString form of both display titles, ignoring case; equal titles go to the
     * fallback.
     */
    @Override
    public int compare(Task lhs, Task rhs) {
        // A null title becomes an empty string, which sorts before any non-empty title; for
        // example, "apple" against "Banana" gives a negative result.
        int ret = StringUtils.defaultString(lhs.getDisplayTitle(settings)).compareToIgnoreCase(StringUtils.defaultString(rhs.getDisplayTitle(settings)));
        if (ret == 0) {
            return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        return ret;
    }

}
