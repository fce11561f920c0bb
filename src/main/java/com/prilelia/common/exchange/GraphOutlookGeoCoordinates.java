/*
 * Holds a geographic point as five Double wrappers. Each can be null, which means not set and is
 * distinct from 0.0, so unboxing one needs a null check first.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphOutlookGeoCoordinates {

    private java.lang.Double accuracy;
    private java.lang.Double altitude;
    private java.lang.Double altitudeAccuracy;
    /**
     * Neither latitude nor longitude is range-checked, so a latitude of 200.0 is stored exactly as
     * given.
     */
    private java.lang.Double latitude;
    private java.lang.Double longitude;

    /**
     * No unit is fixed by this class; accuracy values are returned just as they were set.
     */
    public final java.lang.Double getAccuracy() {
        return accuracy;
    }

    public final java.lang.Double getAltitude() {
        return altitude;
    }

    public final java.lang.Double getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public final java.lang.Double getLatitude() {
        return latitude;
    }

    public final java.lang.Double getLongitude() {
        return longitude;
    }

    public final void setAccuracy(java.lang.Double accuracy) {
        this.accuracy = accuracy;
    }

    public final void setAltitude(java.lang.Double altitude) {
        this.altitude = altitude;
    }

    public final void setAltitudeAccuracy(java.lang.Double altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    public final void setLatitude(java.lang.Double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(java.lang.Double longitude) {
        this.longitude = longitude;
    }
}
