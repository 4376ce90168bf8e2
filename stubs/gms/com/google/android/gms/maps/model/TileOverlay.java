/*
 * Stands in for Google Play services (play-services-maps): a tile overlay of the stand-in's map, kept
 * in its MapContent, which draws the tiles in view; decoded tiles are cached until clearTileCache.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay
{
    private final MapContent owner;
    private final TileProvider provider;
    final float zIndex;
    private final Map<String, Bitmap> cache = new HashMap<>();

    TileOverlay(TileOverlayOptions options, MapContent owner)
    {
        this.owner = owner;
        provider = options.provider;
        zIndex = options.zIndex;
    }

    // null: no image for this tile (NO_TILE), or none yet (getTile gave null: asked again next time)
    Bitmap bitmap(int x, int y, int zoom)
    {
        String key = zoom + "/" + x + "/" + y;
        if (cache.containsKey(key)) return cache.get(key);
        Tile tile = provider.getTile(x, y, zoom);
        if (tile == null) return null;
        Bitmap b = tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        cache.put(key, b);
        return b;
    }

    public void clearTileCache()
    {
        cache.clear();
        owner.view.invalidate();
    }

    public void remove()
    {
        owner.tiles.remove(this);
        owner.view.invalidate();
    }
}
