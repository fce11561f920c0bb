/*
 * Orders tasks by due date, resolving each date in the time zone read from the settings object.
 * The order is descending unless setAscending(true) was called. Tasks without a due date go last,
 * and remaining ties go to the fallback comparator.
 */
package app.tasks;

import com.prilelia.android.model.Task;

import java.util.Comparator;
import java.util.Date;

public class DueDateComparator implements java.util.Comparator<Task> {

    private com.prilelia.android.persistency.CalendarData settings;
    private Comparator<Task> fallback;
    /**
     * Defaults to false, so a new instance puts later due dates first.
     */
    private boolean ascending;

    public DueDateComparator(com.prilelia.android.persistency.CalendarData settings, Comparator<Task> fallback) {
        this.settings = settings;
        this.fallback = fallback;
    }

    @Override
    public int compare(Task lhs, Task rhs) {
        Date ld = lhs.getDueDateAsDate(settings.getTimeZone());
        Date rd = rhs.getDueDateAsDate(settings.getTimeZone());
        int ret = 0;
        if (ld != null && rd != null) {
            // With ascending false and ld earlier than rd, rd.compareTo(ld) is positive, so lhs
            // sorts after rhs.
            if (ascending) {
                ret = ld.compareTo(rd);
            } else {
                ret = rd.compareTo(ld);
            }
        }
        // A missing date sorts after a present one in either direction; when both are missing, ret
        // stays 0 and the fallback decides.
        if (ret == 0) {
            if (ld == null && rd != null) {
                return 1;
            } else if (ld != null && rd == null) {
                return -1;
            }
        }
        if (ret == 0) {
           return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        return ret;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public DueDateComparator setAscending(boolean ascending) {
        this.ascending = ascending;
        return this;
    }

}
