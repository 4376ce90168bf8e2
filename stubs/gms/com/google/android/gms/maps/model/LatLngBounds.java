/*
 * Stands in for Google Play services (play-services-maps): a latitude/longitude rectangle; bounds
 * whose west side lies east of their east side cross the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unlike the real class, nothing checks that south lies below north.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    public static final class Builder
    {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder()
        {
        }

        public Builder include(LatLng point)
        {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        /**
         * Unlike the real builder, an empty builder does not throw, and the bounds it makes never
         * cross the 180th meridian.
         */
        public LatLngBounds build()
        {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
