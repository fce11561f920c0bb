/*
 * Describes one location as a display name, optional nested address and coordinates objects, and
 * several descriptive strings. Every member is a plain field with a getter and setter. None of
 * them is derived from another or checked, so a location can carry coordinates without an address,
 * or the reverse.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphLocation {

    /**
     * This nested object is null when no address was given, so callers must null-check it before
     * reading the city or street.
     */
    private GraphPhysicalAddress address;
    private GraphOutlookGeoCoordinates coordinates;
    private String displayName;
    /**
     * The email address, type and URI are independent strings that are stored as given and never
     * validated.
     */
    private String locationEmailAddress;
    private String locationType;
    private String locationUri;
    /**
     * The unique id and its id-type string are separate fields, and setting one does not set or
     * clear the other.
     */
    private String uniqueId;
    private String uniqueIdType;

    public final GraphPhysicalAddress getAddress() {
        return address;
    }

    public final GraphOutlookGeoCoordinates getCoordinates() {
        return coordinates;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getLocationEmailAddress() {
        return locationEmailAddress;
    }

    public final String getLocationType() {
        return locationType;
    }

    public final String getLocationUri() {
        return locationUri;
    }

    public final String getUniqueId() {
        return uniqueId;
    }

    public final String getUniqueIdType() {
        return uniqueIdType;
    }

    /**
     * The parameter name differs from the field name, but the argument goes straight into address.
     */
    public final void setAddress(GraphPhysicalAddress physicalAddress) {
        this.address = physicalAddress;
    }

    public final void setCoordinates(GraphOutlookGeoCoordinates geoCoordinates) {
        this.coordinates = geoCoordinates;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setLocationEmailAddress(String locationEmailAddress) {
        this.locationEmailAddress = locationEmailAddress;
    }

    public final void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public final void setLocationUri(String locationUri) {
        this.locationUri = locationUri;
    }

    public final void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public final void setUniqueIdType(String uniqueIdType) {
        this.uniqueIdType = uniqueIdType;
    }
}
