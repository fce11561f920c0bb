/*
 * Orders tasks by numeric priority, lower values first, with unset priority placed last. Tasks of
 * equal raw priority go to the optional fallback comparator.
 */
package app.tasks;

import com.prilelia.android.model.Task;

import java.util.Comparator;

public class PriorityComparator implements Comparator<Task> {

    private Comparator<Task> fallback;

    public PriorityComparator(Comparator<Task> fallback) {
        this.fallback = fallback;
    }

    @Override
    public int compare(Task lhs, Task rhs) {
        int priorityLhs = lhs.getPriority();
        int priorityRhs = rhs.getPriority();
        if (priorityLhs == priorityRhs) {
            return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        // priority 0 (none) sorts after all set priorities
        if(priorityLhs==0) {
            priorityLhs = 6;
        }
        if(priorityRhs==0) {
            priorityRhs = 6;
        }
        // Example: lhs 0 and rhs 3 become 6 and 3, giving 1, so lhs sorts after.
        return priorityLhs < priorityRhs ? -1 : 1;
    }

}
