/*
 * Stands in for Google Play services (play-services-location): the settings of a location request;
 * the stand-in passes the interval to LocationManager as the GPS provider's minimum time.
 */
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // defaults of the real class: 1 h, 10 min, PRIORITY_BALANCED_POWER_ACCURACY
    private long interval = 3600000, fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest()
    {
    }

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public long getInterval()
    {
        return interval;
    }
}
