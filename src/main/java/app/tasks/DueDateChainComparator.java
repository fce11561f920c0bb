package app.tasks;

import com.prilelia.android.model.Task2;
import com.prilelia.android.persistency.CalendarData;

import java.util.Comparator;

/**
 * DueDateComparator under the name TaskSorter uses, where its own nested DueDateComparator hides
 * this one.
 */
public class DueDateChainComparator extends DueDateComparator {

    public DueDateChainComparator(CalendarData settings, Comparator<Task2> fallback) {
        super(settings, fallback);
    }
}
