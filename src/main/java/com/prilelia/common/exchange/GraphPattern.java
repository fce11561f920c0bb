/*
 * Describes how a recurrence repeats, using a type string, an interval, and day, week and month
 * selectors. Every member is nullable and independent. This class does not decide which fields
 * apply to which type, so unrelated fields may be set at the same time.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class GraphPattern {

    /**
     * The Integer wrapper is null when not set, and a value such as 31 or 0 is stored without any
     * check against a month length.
     */
    private Integer dayOfMonth;
    /**
     * A list of day-name strings stored by reference; it stays null, not empty, until it is set.
     */
    private List<String> daysOfWeek;
    private String firstDayOfWeek;
    /**
     * The index is a string, not a number, so it is compared as text.
     */
    private String index;
    /**
     * Not validated, so 0 or a negative interval is stored as given, and any code that steps
     * through occurrences with it must guard against that.
     */
    private Integer interval;
    /**
     * Nullable, with no 1 to 12 range check in this class.
     */
    private Integer month;
    private String type;

    public final Integer getDayOfMonth() {
        return this.dayOfMonth;
    }

    public final List<String> getDaysOfWeek() {
        return this.daysOfWeek;
    }

    public final String getFirstDayOfWeek() {
        return this.firstDayOfWeek;
    }

    public final String getIndex() {
        return this.index;
    }

    public final Integer getInterval() {
        return this.interval;
    }

    public final Integer getMonth() {
        return this.month;
    }

    public final String getType() {
        return this.type;
    }

    public final void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public final void setDaysOfWeek(List<String> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public final void setFirstDayOfWeek(String firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public final void setIndex(String index) {
        this.index = index;
    }

    public final void setInterval(Integer interval) {
        this.interval = interval;
    }

    public final void setMonth(Integer month) {
        this.month = month;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
