/*
 * Stands in for Google Play services (play-services-maps): instead of asking the rendered map, it
 * computes screen <-> latitude/longitude in Web Mercator, as the real map does (256 dp tiles, i.e. a
 * world 256 * density * 2^zoom pixels wide), with the camera target at the centre of the map view.
 * The bearing (and tilt) of the camera are ignored: north is always up.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
    private final double world, cx, cy; // world size and camera target, in pixels from the world's top left
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density)
    {
        this.width = width;
        this.height = height;
        world = 256.0 * density * Math.pow(2, camera.zoom);
        cx = (camera.target.longitude + 180.0) / 360.0 * world;
        cy = mercator(camera.target.latitude) * world;
    }

    // 0 at the top of the Web Mercator square, 1 at its bottom
    private static double mercator(double latitude)
    {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511287798, Math.min(85.0511287798, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public LatLng fromScreenLocation(Point point)
    {
        double x = cx + point.x - width / 2.0, y = cy + point.y - height / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location)
    {
        return new Point((int) Math.round((location.longitude + 180.0) / 360.0 * world - cx + width / 2.0),
                (int) Math.round(mercator(location.latitude) * world - cy + height / 2.0));
    }

    public VisibleRegion getVisibleRegion()
    {
        LatLng nearLeft = fromScreenLocation(new Point(0, height)), nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0)), farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds.Builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build());
    }
}
