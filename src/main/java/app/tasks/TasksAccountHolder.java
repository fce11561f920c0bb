/*
 * Abstract base that stores the account passed to its constructor in a protected field for
 * subclasses.
 */
package app.tasks;

import com.prilelia.android.model.TasksAccount;

public abstract class TasksAccountHolder {

    protected TasksAccount account;

    protected TasksAccountHolder(TasksAccount taskAccount) {
        this.account = taskAccount;
    }

}
