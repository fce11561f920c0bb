/*
 * Jackson binds each element of a task page to this class. A key absent from an element keeps the
 * Java default: 0 for numbers and null for strings.
 */
package com.prilelia.android.persistency.toodledo.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Toodledo task as tasks/get.php returns it; the first element of a page only carries the
 * total number of tasks. Times are Unix seconds (completed 0: not completed), folder and parent
 * "0" for none, priority -1 to 3.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToodledoTask {
    /**
     * Set only on the page's first element and 0 on every other element, so that element is no
     * task.
     */
    public int total;
    public String id;
    public String title;
    public long modified;
    public long completed;
    public String folder;
    public long duedate;
    public int remind;
    public String repeat;
    public int status;
    public String note;
    public String parent;
    public int order;
    public int priority;
    public String tag;
}
