/*
 * Orders tasks so that not-completed ones come before completed ones, and hands ties to an
 * optional fallback comparator so it can be chained in front of another ordering.
 */
package app.tasks;

import com.prilelia.android.model.Task;

import java.util.Comparator;

public class CompletedLastComparator implements Comparator<Task> {

    private Comparator<Task> fallback;

    public CompletedLastComparator(Comparator<Task> fallback) {
        this.fallback = fallback;
    }

    @Override
    public int compare(Task lhs, Task rhs) {
        boolean completed = lhs.isCompleted();
        // Both tasks share the same completion state, so this comparator has no opinion; with no
        // fallback the pair counts as equal.
        if (completed == rhs.isCompleted()) {
            return fallback == null ? 0 : fallback.compare(lhs, rhs);
        }
        // Only the lhs completion state is needed here, since the two states differ: a completed
        // lhs sorts after.
        return completed ? 1 : -1;
    }
}
