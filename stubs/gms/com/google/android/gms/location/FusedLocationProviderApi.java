/*
 * Stands in for Google Play services (play-services-location): the fused location provider; the
 * stand-in's one (LocationServices.FusedLocationApi) hands on to LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi
{
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
