package app.tasks;

import com.prilelia.android.model.Task2;

import java.util.Comparator;

import s6.f_2;

public class TitleComparator implements java.util.Comparator<Task2> {

    private com.prilelia.android.persistency.CalendarData settings;
    private Comparator<Task2> fallback;

    public TitleComparator(com.prilelia.android.persistency.CalendarData settings) {
        this.settings = settings;
    }

    /**
     * Compares the f_2.h form of both display titles, ignoring case; equal titles go to the
     * fallback.
     */
    @Override
    public int compare(Task2 lhs, Task2 rhs) {
        int ret = f_2.h(lhs.getDisplayTitle(settings)).compareToIgnoreCase(f_2.h(rhs.getDisplayTitle(settings)));
        if (ret == 0) {
            return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        return ret;
    }

}
