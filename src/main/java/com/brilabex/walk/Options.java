/*
 * Loads five boolean walk options and an optional language from the app's default
 * SharedPreferences when constructed, and writes them all back in savepreferences. The activity is
 * kept so that savepreferences reaches the same preference store. Callers may change the public
 * fields between construction and savepreferences; those changes are stored only once it runs.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Misc;

/**
 * Options de la marche, gardées dans les préférences (clés Followgps, Poiauto, Sonok, Alertloin,
 * Modeeco, et Language pour Misc.language).
 */
public class Options {

    public boolean followgps, poiauto, sonok, alertloin, modeeco;
    protected Activity activity;

    public Options(Activity act) {
        activity = act;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // On first run, when no key exists yet, followgps, poiauto and sonok default to true, and
        // alertloin and modeeco to false.
        followgps = pref.getBoolean("Followgps", true);
        poiauto = pref.getBoolean("Poiauto", true);
        sonok = pref.getBoolean("Sonok", true);
        alertloin = pref.getBoolean("Alertloin", false);
        modeeco = pref.getBoolean("Modeeco", false);
        String language = pref.getString("Language", null);
        // A missing Language key leaves Misc.language as it already is.
        if (language != null) Misc.language = language;
    }

    public void savepreferences() {
        PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit()
                .putBoolean("Followgps", followgps)
                .putBoolean("Poiauto", poiauto)
                .putBoolean("Sonok", sonok)
                .putBoolean("Alertloin", alertloin)
                .putBoolean("Modeeco", modeeco)
                .putString("Language", Misc.language)
                .apply();
    }
}
