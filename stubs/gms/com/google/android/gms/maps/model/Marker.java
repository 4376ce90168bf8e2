/*
 * Stands in for Google Play services (play-services-maps): a marker of the stand-in's map, kept in its
 * MapContent and drawn by it (the info window as the title above the marker).
 */
package com.google.android.gms.maps.model;

public final class Marker
{
    private final MapContent owner;
    final LatLng position;
    final String title;
    final BitmapDescriptor icon;
    boolean infoshown;
    private Object tag;

    Marker(MarkerOptions options, MapContent owner)
    {
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
    }

    public LatLng getPosition()
    {
        return position;
    }

    // One info window at a time, as on the real map
    public void showInfoWindow()
    {
        for (Marker m : owner.markers) m.infoshown = false;
        infoshown = true;
        owner.view.invalidate();
    }

    public void remove()
    {
        owner.markers.remove(this);
        owner.view.invalidate();
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public Object getTag()
    {
        return tag;
    }
}
