/*
 * Supplies default bodies for both SyncContext callbacks, built from this interface's own abstract
 * methods, so a controller only implements reloading, sorting and update sending.
 */
package observer;

import android.content.Context;

import com.prilelia.android.controller.TaskUpdate;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;

import sync.SyncContext;

/**
 * What the task lists and managers ask of the app's tasks controller.
 */
public interface TasksObserver extends SyncContext {

    GTasksList getListByPk(int pk);

    void reloadTasks();

    void moveTaskTo(GTasksTask task, GTasksTask after, int indentation, TaskList fromList, GTasksList toList, boolean copy);

    void sendTasksUpdated(Context context, TaskUpdate... taskUpdates);

    void sortLists();

    /** Tasks changed: they are reloaded, and the app's views hear of it. */
    @Override
    default void notifyChanged(Context context) {
        // Tasks are reloaded first, so the update sent next reaches listeners with the new data
        // already in place.
        reloadTasks();
        // No TaskUpdate arguments are passed, so the varargs array is empty.
        sendTasksUpdated(context);
    }

    @Override
    default void notifyListsChanged() {
        // A list change only re-sorts the lists; tasks are not reloaded.
        sortLists();
    }
}
