/*
 * Stands in for Google Play services (play-services-maps): what a tile overlay of the stand-in's map
 * is made of.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions
{
    TileProvider provider;
    float zIndex;

    public TileOverlayOptions()
    {
    }

    public TileOverlayOptions tileProvider(TileProvider provider)
    {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }
}
