/*
 * Records one notification to a customer as a stored row tied to an event by fkEvent. The public
 * constructor sets all its fields, and they are exposed through getters only.
 */
package com.prilelia.android.model;

import java.util.Date;

/**
 * A notification sent (or to be sent) to a customer about an event (fkEvent): its receiver, the
 * minutes before the start, and when it went out (null while pending).
 */
public class CustomerNotification extends Entity {

    private int fkEvent;
    private String receiver;
    private int minutes;
    private Date sentAt;

    /**
     * The private no-argument constructor leaves every field at its default of 0 or null.
     */
    private CustomerNotification() {
    }

    public CustomerNotification(int fkEvent, String receiver, int minutes, Date sentAt) {
        this.fkEvent = fkEvent;
        this.receiver = receiver;
        this.minutes = minutes;
        this.sentAt = sentAt;
    }

    public String getReceiver() { return receiver; }
    public int getMinutes() { return minutes; }
    public Date getSentAt() { return sentAt; }
}
