/*
 * Jackson binds one element of the folder list to this class and skips keys it has no field for.
 */
package com.prilelia.android.persistency.toodledo.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Toodledo folder as folders/get.php returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToodledoFolder {
    public String id;
    public String name;
    /**
     * The JSON key private is a Java keyword, so the field takes another name and the annotation
     * maps the key to it.
     */
    @JsonProperty("private")
    public int isPrivate;
    public int archived;
    public int ord;
}
