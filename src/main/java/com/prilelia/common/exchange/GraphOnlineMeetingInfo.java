/*
 * Holds the details for joining an online meeting: a join URL, a conference id, a quick-dial
 * string and dial-in numbers. Each member is stored and returned as given, with no checks and no
 * defaults.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphOnlineMeetingInfo {

    private String conferenceId;
    private String joinUrl;
    /**
     * Each entry is a number and type pair, and the array is null until it is set.
     */
    private GraphPhone[] phones;
    private String quickDial;
    /**
     * Toll-free numbers form an array of plain strings, while tollNumber holds just one, so a
     * caller wanting every dial-in number must read both fields and phones.
     */
    private String[] tollFreeNumbers;
    private String tollNumber;


    public final String getConferenceId() {
        return conferenceId;
    }

    public final String getJoinUrl() {
        return joinUrl;
    }

    public final GraphPhone[] getPhones() {
        return phones;
    }

    public final String getQuickDial() {
        return quickDial;
    }

    public final String[] getTollFreeNumbers() {
        return tollFreeNumbers;
    }

    public final String getTollNumber() {
        return tollNumber;
    }

    public final void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public final void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    /**
     * Stores the caller's array reference without copying it.
     */
    public final void setPhones(GraphPhone[] phoneArray) {
        this.phones = phoneArray;
    }

    public final void setQuickDial(String quickDial) {
        this.quickDial = quickDial;
    }

    public final void setTollFreeNumbers(String[] tollFreeNumbers) {
        this.tollFreeNumbers = tollFreeNumbers;
    }

    public final void setTollNumber(String tollNumber) {
        this.tollNumber = tollNumber;
    }

}
