package com.prilelia.android.persistency.toodledo.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Toodledo task as tasks/get.php returns it; the first element of a page only carries the
 * total number of tasks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToodledoTask {
    public int total;
}
