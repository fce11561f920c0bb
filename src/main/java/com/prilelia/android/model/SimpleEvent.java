/*
 * Pairs an Event with the start and end of one occurrence, so every occurrence of a series can be
 * shown with its own times. It also converts between the app's visibility and free/busy kinds and
 * the Exchange Web Services Sensitivity and LegacyFreeBusyStatus values. Both conversions lose
 * detail, so a value mapped out and back can come back different.
 */
package com.prilelia.android.model;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;

import java.util.Date;

/**
 * An event as the views show it: the event, or one occurrence of its series, with the start and end
 * of that occurrence. Holds the visibility and free/busy kinds events use.
 */
public class SimpleEvent {

    private final Event event;
    private final Date startTime;
    private final Date endTime;

    /**
     * The times given here belong to this occurrence. They can differ from the event's own start
     * and end for repeating events.
     */
    public SimpleEvent(Event event, Date startTime, Date endTime) {
        this.event = event;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Event getEvent() {
        return event;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public enum Visibility {
        DEFAULT, PUBLIC, PRIVATE, CONFIDENTIAL;

        /**
         * Private and Personal both become PRIVATE, and Confidential becomes CONFIDENTIAL. Normal,
         * null or any other value becomes DEFAULT, so PUBLIC is never produced here.
         */
        public static Visibility fromSensitivity(Sensitivity sensitivity) {
            if (sensitivity == Sensitivity.Private || sensitivity == Sensitivity.Personal) return PRIVATE;
            return sensitivity == Sensitivity.Confidential ? CONFIDENTIAL : DEFAULT;
        }

        /**
         * DEFAULT and PUBLIC both become Normal. A Personal event therefore comes back as Private
         * after a round trip.
         */
        public Sensitivity toSensitivity() {
            if (this == PRIVATE) return Sensitivity.Private;
            return this == CONFIDENTIAL ? Sensitivity.Confidential : Sensitivity.Normal;
        }
    }

    public enum Transparency {
        OPAQUE, TRANSPARENT;

        /**
         * Only Free counts as transparent. Any other status, including null, blocks time as
         * OPAQUE.
         */
        public static Transparency fromFreeBusyStatus(LegacyFreeBusyStatus status) {
            return status == LegacyFreeBusyStatus.Free ? TRANSPARENT : OPAQUE;
        }

        /**
         * OPAQUE always becomes Busy, so a Tentative status read in comes back out as Busy.
         */
        public LegacyFreeBusyStatus toFreeBusyStatus() {
            return this == TRANSPARENT ? LegacyFreeBusyStatus.Free : LegacyFreeBusyStatus.Busy;
        }
    }
}
