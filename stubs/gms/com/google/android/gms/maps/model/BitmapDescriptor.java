/*
 * Stands in for Google Play services (play-services-maps): a marker's image, the hue of the default
 * marker, which the stand-in's map draws as a small coloured circle.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    final float hue;

    BitmapDescriptor(float hue)
    {
        this.hue = hue;
    }
}
