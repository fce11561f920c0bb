/*
 * Holds a body as a content string plus a content-type string; the type is only stored, and
 * nothing checks that the content matches it.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphItemBody {

    private String content;
    private String contentType;

    public final String getContent() {
        return this.content;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
