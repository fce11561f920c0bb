package com.prilelia.android.persistency.toodledo.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Toodledo folder as folders/get.php returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToodledoFolder {
}
