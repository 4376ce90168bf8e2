/*
 * Stands in for Google Play services (play-services-maps): what a marker of the stand-in's map is
 * made of (defaults of the real class: default marker, anchor at the bottom centre).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1.0f;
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

    public MarkerOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable)
    {
        this.draggable = draggable;
        return this;
    }
}
