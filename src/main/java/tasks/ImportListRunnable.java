/*
 * Replaces a list's stored tasks with a freshly downloaded set while keeping which tasks were
 * collapsed. It first records the server identifiers of collapsed tasks. Then it deletes the
 * list's GTasksTask rows and any links left without a task, and empties the in-memory list.
 * saveTaskTree rebuilds the tasks, and the collapsed flag is set again on each task whose
 * identifier was recorded.
 */
package tasks;

import android.util.Log;

import com.prilelia.android.foundation.AppLog;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.googleTasks.GTasksTaskLink;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.gtasks.model.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import org.apache.commons.lang3.StringUtils;

class ImportListRunnable implements Runnable {
    final DownloadListRunnable downloadRunnable;
    final List<Tasks.Task> tasks;

    ImportListRunnable(DownloadListRunnable downloadRunnable, List<Tasks.Task> tasks) {
        this.downloadRunnable = downloadRunnable;
        this.tasks = tasks;
    }

    @Override
    public void run() {
        try {
            // Collapsed state has to be captured before the deletes and the clear below, because
            // saveTaskTree builds new task objects; the identifier is the only key carried across.
            Set<String> collapsedTasks = new HashSet<String>();
            for (Task oldTask : downloadRunnable.list.get_tasks()) {
                // Tasks with a blank identifier are skipped, since they cannot be matched to any
                // downloaded task.
                if (oldTask.isCollapsed() && !StringUtils.isBlank(oldTask.getIdentifier())) {
                    collapsedTasks.add(oldTask.getIdentifier());
                }
            }

            DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + downloadRunnable.list.getPk(), GTasksTask.class);
            // This delete runs after the task delete above, so the subquery already sees that
            // list's tasks removed.
            DatabaseHelper.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink.class);

            downloadRunnable.list.getTasks().clear();
            Log.d("PrileLia", "Downloaded tasklist import " +
                    downloadRunnable.list.getDisplayTitle());
            AppLog.logMessage("Downloaded tasklist import " +
                    downloadRunnable.list.getDisplayTitle() + " tasks: " + tasks.size());

            // Save task tree into list - GTasksList:
            downloadRunnable.sync.saveTaskTree(downloadRunnable.list, tasks);
            for (Task task : downloadRunnable.list.get_tasks()) {
                if (task.getIdentifier() != null && collapsedTasks.contains(task.getIdentifier())) {
                    task.setCollapsed(true);
                    // Only tasks flagged as collapsed again are saved a second time; saveTaskTree
                    // has already saved the rest.
                    DatabaseHelper.getInstance().save((GTasksTask) task);
                }
            }
            Log.d("PrileLia", "Downloaded tasklist " + downloadRunnable.list.getDisplayTitle());
            AppLog.logMessage("Downloaded tasklist " + downloadRunnable.list.getDisplayTitle());
        } catch (JSONException e) {
            e.printStackTrace();
            AppLog.logError(e);
        }
    }
}
