/*
 * Deletes a task list's stored links, then its tasks, through DatabaseHelper, and finally empties
 * the list's in-memory task collection.
 */
package com.prilelia.android.persistency;

import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.googleTasks.GTasksTaskLink;

/**
 * Removes the stored tasks of a list, and their links, when the list is gone.
 */
public class TaskListDeleter {

    public void delete(GTasksList list) {
        // Links must go first, because their subquery finds the tasks by list and would find none
        // once the tasks were deleted.
        DatabaseHelper.getInstance().deleteWhere("fkTask IN (SELECT pk FROM GTasksTask WHERE fkTasksList=" + list.getPk() + ")", GTasksTaskLink.class);
        DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + list.getPk(), GTasksTask.class);
        list.get_tasks().clear();
    }
}
