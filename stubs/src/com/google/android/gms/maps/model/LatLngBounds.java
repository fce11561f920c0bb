// Stand-in for Google Maps' LatLngBounds (play-services-maps is not served): the smallest box
// around the points included; only the members MapOfDayActivity calls.
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final double south, west, north, east;

    LatLngBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public static class Builder {
        private double south = Double.NaN, west, north, east;

        public Builder include(double latitude, double longitude) {
            if (Double.isNaN(south)) {
                south = north = latitude;
                west = east = longitude;
            } else {
                south = Math.min(south, latitude);
                north = Math.max(north, latitude);
                west = Math.min(west, longitude);
                east = Math.max(east, longitude);
            }
            return this;
        }

        /**
         * With no point included, this gives a NaN south and zeroes, where Google Maps throws
         * IllegalStateException.
         */
        public LatLngBounds build() {
            return new LatLngBounds(south, west, north, east);
        }
    }
}
