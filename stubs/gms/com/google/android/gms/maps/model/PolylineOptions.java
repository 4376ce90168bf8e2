/*
 * Stands in for Google Play services (play-services-maps): what a polyline of the stand-in's map is
 * made of (defaults of the real class: black, 10 px wide, z-index 0).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10.0f, zIndex;

    public PolylineOptions()
    {
    }

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }
}
