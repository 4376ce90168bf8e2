/*
 * Stands in for Google Play services (play-services-location): the listener of the fused location
 * provider; the stand-in feeds it with the fixes of android.location.LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
