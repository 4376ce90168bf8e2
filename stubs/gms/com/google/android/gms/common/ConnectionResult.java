/*
 * Stands in for Google Play services (play-services-basement): the result codes of a connection.
 * The stand-in never fails, so only SUCCESS is given.
 */
package com.google.android.gms.common;

public final class ConnectionResult
{
    public static final int SUCCESS = 0;

    private ConnectionResult()
    {
    }
}
