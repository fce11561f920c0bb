/*
 * Holds one page of task lists as the API returns them; a non-null nextPageToken means another
 * page follows.
 */
package com.prilelia.android.persistency.gtasks.model;

import java.util.List;

/**
 * A page of task lists of the Google Tasks API, and its list.
 */
public class TaskLists {

    public List<TaskList> items;
    public String nextPageToken;

    public static class TaskList {
        public String id;
        public String title;
        public String updated;

        public TaskList() {
        }

        /**
         * Builds a list that has only a title, leaving id and updated null.
         */
        public TaskList(String title) {
            this.title = title;
        }
    }
}
