/*
 * Stands in for Google Play services (play-services-maps): the source of a tile overlay's images; the
 * stand-in's map asks it for the tiles in view when it draws.
 */
package com.google.android.gms.maps.model;

public interface TileProvider
{
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
