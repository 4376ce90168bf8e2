/*
 * Stands in for Google Play services (play-services-maps): what a marker of the stand-in's map is
 * made of (the default marker when no icon is given).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean draggable;

    public MarkerOptions()
    {
    }

    public MarkerOptions position(LatLng latlng)
    {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable)
    {
        this.draggable = draggable;
        return this;
    }
}
