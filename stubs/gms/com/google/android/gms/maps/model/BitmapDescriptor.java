/*
 * Stands in for Google Play services (play-services-maps): a marker's image, either a bitmap or the
 * hue of the default marker, which the stand-in's map draws as a small coloured circle.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue)
    {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
