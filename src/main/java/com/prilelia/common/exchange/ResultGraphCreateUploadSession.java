/*
 * Result of creating an upload session, held as plain strings: the upload URL, the expected ranges
 * and the expiration time, plus an error field. Callers read it through the getters; nothing here
 * checks or parses the values. @Keep stops code shrinking from removing or renaming it.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class ResultGraphCreateUploadSession {

    public final String getUploadUrl() {
        return uploadUrl;
    }

    public final void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    private String uploadUrl;

    public final String[] getNextExpectedRanges() {
        return nextExpectedRanges;
    }

    public final void setNextExpectedRanges(String[] nextExpectedRanges) {
        this.nextExpectedRanges = nextExpectedRanges;
    }

    /**
     * An array whose entries are left unparsed and may be null.
     */
    private String[] nextExpectedRanges;

    public final String getExpirationDateTime() {
        return expirationDateTime;
    }

    public final void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    /**
     * A string that is never converted to a date here.
     */
    private String expirationDateTime;

    public final GraphAPIError getError() {
        return error;
    }

    public final void setError(GraphAPIError error) {
        this.error = error;
    }

    private GraphAPIError error;
}
