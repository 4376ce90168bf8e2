/*
 * Stands in for Google Play services (play-services-maps): the four corners of the map view and the
 * bounds holding them, as the stand-in's Projection computes them from the camera and the view size.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
    public final LatLng nearLeft, nearRight, farLeft, farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds)
    {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
