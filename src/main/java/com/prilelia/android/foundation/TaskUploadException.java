/*
 * A checked exception whose message names the task before the server's reason.
 */
package com.prilelia.android.foundation;

import com.prilelia.android.model.googleTasks.GTasksTask;

/**
 * The server refused the upload of a task.
 */
public class TaskUploadException extends Exception {

    public TaskUploadException(GTasksTask task, String message) {
        super("Task " + task.getName() + ": " + message);
    }
}
