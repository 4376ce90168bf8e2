/*
 * Stands in for Google Play services (play-services-base): the key of an API added to a
 * GoogleApiClient. The stand-in client serves every API alike, so an Api carries no client builder.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions>
{
    public interface ApiOptions
    {
        interface NotRequiredOptions extends ApiOptions
        {
        }

        final class NoOptions implements NotRequiredOptions
        {
            private NoOptions()
            {
            }
        }
    }
}
