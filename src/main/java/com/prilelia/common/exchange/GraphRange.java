/*
 * Bounds a recurrence with a type string, start and end dates, an occurrence count and a time zone
 * name. Every field is nullable and stored as given. Choosing which bound applies is left to the
 * code that reads it.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphRange {

    /**
     * The start and end dates are raw strings that are neither parsed nor compared, so an end
     * before the start is accepted.
     */
    private String endDate;
    /**
     * The Integer wrapper is null when no count was given, and 0 or negative counts are stored
     * without any check.
     */
    private Integer numberOfOccurrences;
    private String recurrenceTimeZone;
    private String startDate;
    private String type;

    public final String getEndDate() {
        return this.endDate;
    }

    public final Integer getNumberOfOccurrences() {
        return this.numberOfOccurrences;
    }

    public final String getRecurrenceTimeZone() {
        return this.recurrenceTimeZone;
    }

    public final String getStartDate() {
        return this.startDate;
    }

    public final String getType() {
        return this.type;
    }

    public final void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public final void setNumberOfOccurrences(Integer numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
    }

    public final void setRecurrenceTimeZone(String recurrenceTimeZone) {
        this.recurrenceTimeZone = recurrenceTimeZone;
    }

    public final void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
