package com.prilelia.android.model;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;

/** An event as the views show it; holds the visibility and free/busy kinds events use. */
public class SimpleEvent {

    public enum Visibility {
        DEFAULT, PUBLIC, PRIVATE, CONFIDENTIAL;

        public static Visibility fromSensitivity(Sensitivity sensitivity) {
            if (sensitivity == Sensitivity.Private || sensitivity == Sensitivity.Personal) return PRIVATE;
            return sensitivity == Sensitivity.Confidential ? CONFIDENTIAL : DEFAULT;
        }

        public Sensitivity toSensitivity() {
            if (this == PRIVATE) return Sensitivity.Private;
            return this == CONFIDENTIAL ? Sensitivity.Confidential : Sensitivity.Normal;
        }
    }

    public enum Transparency {
        OPAQUE, TRANSPARENT;

        public static Transparency fromFreeBusyStatus(LegacyFreeBusyStatus status) {
            return status == LegacyFreeBusyStatus.Free ? TRANSPARENT : OPAQUE;
        }

        public LegacyFreeBusyStatus toFreeBusyStatus() {
            return this == TRANSPARENT ? LegacyFreeBusyStatus.Free : LegacyFreeBusyStatus.Busy;
        }
    }
}
