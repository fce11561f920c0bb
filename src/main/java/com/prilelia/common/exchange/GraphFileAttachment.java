/*
 * Holds one file attachment as a name, the content as a single string and a type string, each with
 * a plain accessor.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import org.codehaus.jackson.annotate.JsonProperty;

@Keep
public final class GraphFileAttachment {

    /**
     * The whole content is kept in memory as one string, and nothing here encodes or decodes it.
     */
    private String contentBytes;
    private String name;
    @JsonProperty("@odata.type")
    private String type;

    public final String getContentBytes() {
        return this.contentBytes;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    public final void setContentBytes(String contentBytes) {
        this.contentBytes = contentBytes;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
