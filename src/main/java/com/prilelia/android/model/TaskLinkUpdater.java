/*
 * Moves all task links from one intent pk to another with a single SQL UPDATE on GTasksTaskLink.
 */
package com.prilelia.android.model;

import com.prilelia.android.persistency.DatabaseHelper;

import java.util.Arrays;

/**
 * Task links name their target by its intent pk; they follow the target when that pk changes.
 */
public final class TaskLinkUpdater {

    private TaskLinkUpdater() {
    }

    public static void updateLinks(String oldIntentPk, String newIntentPk) {
        // The bound values are listed new first and old second, matching the SET and WHERE
        // placeholders. A null old pk matches no row, because "= NULL" is never true in SQL.
        DatabaseHelper.getInstance().executeSql("UPDATE GTasksTaskLink SET intentPk=? WHERE intentPk=?", Arrays.asList(newIntentPk, oldIntentPk));
    }
}
