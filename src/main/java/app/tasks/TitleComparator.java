package app.tasks;

import com.prilelia.android.model.Task2;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class TitleComparator implements java.util.Comparator<Task2> {

    private com.prilelia.android.persistency.CalendarData settings;
    private Comparator<Task2> fallback;

    public TitleComparator(com.prilelia.android.persistency.CalendarData settings) {
        this.settings = settings;
    }

    /**
     * Compares the StringUtils.defaultString form of both display titles, ignoring case; equal titles go to the
     * fallback.
     */
    @Override
    public int compare(Task2 lhs, Task2 rhs) {
        int ret = StringUtils.defaultString(lhs.getDisplayTitle(settings)).compareToIgnoreCase(StringUtils.defaultString(rhs.getDisplayTitle(settings)));
        if (ret == 0) {
            return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        return ret;
    }

}
