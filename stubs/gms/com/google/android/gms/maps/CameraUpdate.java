/*
 * Stands in for Google Play services (play-services-maps): a camera change for the stand-in's map,
 * holding a full CameraPosition, or a target and/or a zoom that replace those of the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom; // NaN: unchanged

    CameraUpdate(CameraPosition position, LatLng target, float zoom)
    {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current)
    {
        if (position != null) return position;
        return new CameraPosition(target != null ? target : current.target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
