/*
 * Stands in for Google Play services (play-services-base): instead of asking the device's Google Play
 * services app, it answers SUCCESS, the stand-in being always there; the error dialog is a plain
 * AlertDialog saying that Google Play services is missing.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    // Any error would mean the services are missing, which the user resolves by installing them
    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Les services Google Play sont absents de cet appareil (erreur " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
