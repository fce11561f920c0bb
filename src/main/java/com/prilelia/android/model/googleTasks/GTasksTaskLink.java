/*
 * Ties a task's fkTask to an intent pk; the class holds just those two fields.
 */
package com.prilelia.android.model.googleTasks;

import com.prilelia.android.model.Entity;

/**
 * A link from a task (fkTask) to another task or event, named by its intent pk.
 */
public class GTasksTaskLink extends Entity {

    private int fkTask;
    private String intentPk;
}
