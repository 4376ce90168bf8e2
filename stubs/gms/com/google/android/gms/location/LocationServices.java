/*
 * Stands in for Google Play services (play-services-location): instead of the device's fused location
 * provider, FusedLocationApi hands on to android.location.LocationManager's GPS provider (under
 * Robolectric a run feeds it with ShadowLocationManager.simulateLocation).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // one LocationManager listener per app listener: a new request replaces the previous one
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager lm = manager(client);
            android.location.LocationListener old = relays.remove(listener);
            if (old != null) lm.removeUpdates(old);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // the updates end with the client's connection
                    if (!client.isConnected()) {
                        lm.removeUpdates(this);
                        relays.remove(listener, this);
                        return;
                    }
                    listener.onLocationChanged(location);
                }
            };
            relays.put(listener, relay);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, relay, Looper.getMainLooper());
        }

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    private LocationServices()
    {
    }
}
