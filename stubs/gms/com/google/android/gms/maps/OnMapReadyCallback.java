/*
 * Stands in for Google Play services (play-services-maps): called by the stand-in's SupportMapFragment
 * with its GoogleMap once the fragment's view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
