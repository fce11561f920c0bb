/*
 * Holds a postal address as five independent strings for the city, country or region, postal code,
 * state and street. Each is stored and returned as given and is null until set.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphPhysicalAddress {

    private String city;
    private String countryOrRegion;
    /**
     * The postal code is a string, so leading zeros and letters are kept, as in "01234".
     */
    private String postalCode;
    private String state;
    /**
     * A single street string; nothing here splits it into house number and street name.
     */
    private String street;

    public final String getCity() {
        return this.city;
    }

    public final String getCountryOrRegion() {
        return this.countryOrRegion;
    }

    public final String getPostalCode() {
        return this.postalCode;
    }

    public final String getState() {
        return this.state;
    }

    public final String getStreet() {
        return this.street;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setCountryOrRegion(String countryOrRegion) {
        this.countryOrRegion = countryOrRegion;
    }

    public final void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public final void setState(String state) {
        this.state = state;
    }

    public final void setStreet(String street) {
        this.street = street;
    }
}
