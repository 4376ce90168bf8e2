/*
 * Stands in for Google Play services (play-services-maps): a polyline of the stand-in's map, kept in
 * its MapContent and drawn by it as plain lines.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
    private final MapContent owner;
    final List<LatLng> points;
    final int color;
    final float width, zIndex;

    Polyline(PolylineOptions options, MapContent owner)
    {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public void remove()
    {
        owner.lines.remove(this);
        owner.view.invalidate();
    }
}
