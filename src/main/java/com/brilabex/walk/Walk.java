package com.brilabex.walk;

import android.app.Activity;

import com.brirolio.maplib.GPX;

/**
 * Suivi du marcheur le long de la trace : alerte quand il quitte la trace.
 */
public class Walk {

    private static final double LOIN = 50;          // au-delà de 50 m de la trace, le marcheur l'a quittée

    protected Activity activity;
    private boolean surtrace = false;               // sur la trace au dernier appel

    public Walk(Activity act) {
        activity = act;
    }

    // true seulement au passage de "sur la trace" à "hors de la trace"
    public boolean update(GPX gpx, double lat, double lon) {
        if (gpx == null || !gpx.trackdistance(lat, lon)) return false;
        boolean sur = gpx.disttrack < LOIN;
        boolean quitte = surtrace && !sur;
        surtrace = sur;
        return quitte;
    }
}
