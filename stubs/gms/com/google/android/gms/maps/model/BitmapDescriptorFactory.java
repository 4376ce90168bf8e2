/*
 * Stands in for Google Play services (play-services-maps): makes the BitmapDescriptors of markers,
 * keeping the hue for the stand-in's map to draw.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor defaultMarker()
    {
        return defaultMarker(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue)
    {
        return new BitmapDescriptor(hue);
    }
}
