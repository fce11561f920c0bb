/*
 * Orders tasks by a supplied due-date comparator and breaks ties by priority, lower values first.
 * A priority of 0 counts as 5 here, so with 0 against 3 the comparison sees 5 > 3 and returns 1.
 */
package app.tasks

import com.prilelia.android.model.Task
import java.util.Comparator

class DueDatePriorityComparator(private val comparatorDueDate: Comparator<Task>) : Comparator<Task> {
    override fun compare(o1: Task, o2: Task): Int {
        var result = comparatorDueDate.compare(o1, o2)
        if (result == 0) {
            val p0val = o1.priority.normalizePriority()
            val p1val = o2.priority.normalizePriority()
            if (p0val > p1val) {
                result = 1
            }
            if (p0val < p1val) {
                result = -1
            }
        }
        return result
    }

    private fun Int.normalizePriority(): Int {
        if (this == 0) {
            return 5
        }
        return this
    }
}
