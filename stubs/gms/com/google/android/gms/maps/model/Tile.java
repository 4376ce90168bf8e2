/*
 * Stands in for Google Play services (play-services-maps): a tile image given by a TileProvider; the
 * stand-in's map decodes data with BitmapFactory.
 */
package com.google.android.gms.maps.model;

public final class Tile
{
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data)
    {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
