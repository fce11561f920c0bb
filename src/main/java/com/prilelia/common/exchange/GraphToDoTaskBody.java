/*
 * Holds a task body as a content string and a content-type string, both stored as given, with no
 * check that they match.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphToDoTaskBody {

    private String content;
    private String contentType;

    public final String getContent() {
        return content;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
