/*
 * Robolectric tests that drive the started app to its walk map and check the camera, map modes,
 * tile mode, idle dimming, compass bearing and the off-track sound, plus Walk.update alone. Each
 * map test sets its conditions first (preferences, sensors, installed files, brightness), then
 * calls map(), which starts the app through AppRun and opens the parcours' map. The camera, map
 * fragment and Carte instance are read from static fields of Carte and MainActivity. Time passes
 * only through run.settle, so the hold, idle and sound delays are reached by settling the looper
 * rather than by waiting.
 */
package com.brirolio.lcdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilabex.walk.Walk;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

// MainActivity instrumented so that its idle delays (System.currentTimeMillis) follow the looper's clock
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.brirolio.lcdapp.MainActivity")
public class WalkMapTest {
    /**
     * The application context, used for preferences, system settings and the sensor service before
     * the activity exists.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by map() or by AppRun.start() directly, then used for clicks, fixes and settling.
     */
    AppRun run;

    // the walk map of the started parcours, location granted beforehand
    void map() {
        // Granted before AppRun.start() so the activity's location request is already allowed when
        // it asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run = AppRun.start();
        // The walk view is clicked first and then the parcours, reaching the map of the started
        // parcours.
        run.click(R.id.vuewalk);
        run.click(R.id.parcours);
    }

    CameraPosition cam() {
        // Reads the static map that Carte holds, so it is only meaningful after map() has shown
        // it.
        return Carte.gmap.getCameraPosition();
    }

    void options(String key) {
        // Committed synchronously, and set before map() so the activity reads the option when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    // walk map: centred on the ideal view with trace and markers drawn, zooming out snaps back
    @Test
    public void mapCentredAndZoomHeld() {
        map();
        GPX.Optim o = MainActivity.gpx.optim;
        // The camera must sit exactly on the parsed track's ideal view: latitude, longitude and
        // zoom from GPX.Optim.
        assertEquals(o.optilat, cam().target.latitude, 1e-6);
        assertEquals(o.optilon, cam().target.longitude, 1e-6);
        assertEquals(o.optizoom, cam().zoom, 0);
        View v = Carte.mapFragment.getView();
        assertTrue(v.isShown());
        // Drawing the map view into an off-screen bitmap lets ShadowCanvas count what was painted.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas sc = shadowOf(c);
        // A single red path is the trace; the twelve or more circles are the markers.
        assertEquals(1, sc.getPathPaintHistoryCount());
        assertEquals(Color.RED, sc.getDrawnPathPaint(0).getColor());
        assertTrue(sc.getCirclePaintHistoryCount() >= 12);
        // Zooming three levels out of the ideal view is refused: the camera is expected to stay at
        // optizoom.
        Carte.gmap.moveCamera(CameraUpdateFactory.zoomTo(o.optizoom - 3));
        assertEquals(o.optizoom, cam().zoom, 0);
    }

    // walk map: tiles/tiles_... gives the scan mode (own tiles alone, whole zoom levels)
    @Test
    public void tileMode() throws Exception {
        // A two-point track, small enough to go with the single tile file installed next to it.
        String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"3.0\"><ele>1</ele></trkpt><trkpt lat=\"45.004\" lon=\"3.004\"><ele>2</ele></trkpt></trkseg></trk></gpx>";
        // Installs a parcours holding this gpx and one tile file under tiles/, which is what
        // switches the map to its own tiles.
        AppRun.install("t", "t.gpx", gpx, "tiles/tiles_15_16750_11660.png", new byte[] {1});
        map();
        assertEquals("© Scan", ((TextView) run.activity.findViewById(R.id.credits)).getText().toString());
        assertEquals(GoogleMap.MAP_TYPE_NONE, Carte.gmap.getMapType());
        // A fractional zoom request is expected to land on the nearest whole level, for example
        // zoom 15 asked as 16.6 ends at 17.
        float z = cam().zoom + 1.6f;
        Carte.gmap.moveCamera(CameraUpdateFactory.zoomTo(z));
        assertEquals(Math.round(z), cam().zoom, 0);
    }

    // walk map (followgps, modeeco): a gesture holds the camera 10 s, then fixes recentre it; idle dims the screen
    @Test
    public void followAndDim() {
        // 204 out of the 255 scale is the 0.8 window brightness asserted once the map is shown.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        options("Modeeco");
        map();
        assertEquals(0.8f, run.activity.getWindow().getAttributes().screenBrightness, 1e-6);
        int[] o = new int[2];
        Carte.mapFragment.getView().getLocationInWindow(o);
        long t = SystemClock.uptimeMillis();
        // Down, move and up across a 100-pixel diagonal inside the map view, each event 20 ms
        // after the previous one, make one user gesture.
        int[] xy = {o[0] + 300, o[1] + 300, o[0] + 400, o[1] + 400, o[0] + 400, o[1] + 400};
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) run.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, acts[i], xy[2 * i], xy[2 * i + 1], 0));
        double lat = cam().target.latitude;
        run.fix(45.659, 3.092);
        // A fix right after the gesture must not move the camera, since the gesture holds it.
        assertEquals(lat, cam().target.latitude, 1e-9);
        // 10.5 s is past the 10 s hold, so the next fix recentres the camera exactly on it.
        run.settle(10500);
        run.fix(45.659, 3.092);
        assertEquals(45.659, cam().target.latitude, 1e-9);
        assertEquals(3.092, cam().target.longitude, 1e-9);
        // A further 20 s without touches counts as idle; the next fix is expected to find the
        // screen dimmed to 0.1.
        run.settle(20000);
        run.fix(45.659, 3.092);
        assertEquals(0.1f, run.activity.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    // walk map: the compass turns the camera (device flat, magnetic north on its right: heading west)
    @Test
    public void compassBearing() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before map() so the activity finds them when it registers its
        // listeners.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        map();
        assertEquals(0, cam().bearing, 0);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {30, 0, -40}).build());
        run.settle(100);
        assertEquals(270, cam().bearing, 5);
    }

    // walk map (alertloin): leaving the track plays the sound, not walking on it
    @Test
    public void farFromTrackSound() {
        List<MediaPlayer> played = new ArrayList<>();
        // Every player reports a 500 ms length, and each created player is recorded, so one sound
        // shows up as one entry.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> played.add(p));
        options("Alertloin");
        map();
        run.settle(1000);
        // This fix is on the track, so nothing may be played.
        run.fix(45.658733, 3.095496);
        assertTrue(played.isEmpty());
        run.settle(1000);
        // This fix is off the track; leaving it must create exactly one player, which is playing.
        run.fix(45.6605, 3.0935);
        assertEquals(1, played.size());
        assertTrue(played.get(0).isPlaying());
    }

    // Walk.update: true only when leaving the track (not off it nor back on it, nor without a track)
    @Test
    public void walkUpdate() {
        run = AppRun.start();
        GPX gpx = MainActivity.gpx;
        Walk w = new Walk(run.activity);
        // The first fix is off the track but counts as no leaving, because the walker was never on
        // it.
        assertFalse(w.update(gpx, 45.6605, 3.0935));
        assertFalse(w.update(gpx, 45.662156, 3.093));
        // On the track, then off again: only this change gives true; staying off or coming back
        // gives false.
        assertTrue(w.update(gpx, 45.6605, 3.0935));
        assertFalse(w.update(gpx, 45.6606, 3.0935));
        assertFalse(w.update(gpx, 45.662156, 3.093));
        // A GPX with nothing loaded and a null GPX both give false, having no track to leave.
        assertFalse(w.update(new GPX(run.activity), 45.6605, 3.0935));
        assertFalse(w.update(null, 45.6605, 3.0935));
    }

    // Carte.initmap: each mode's map type and credits
    @Test
    public void initmapModes() {
        map();
        // Modes 0 to 6 in order; modes 3, 4 and 5 use no base map because their own tiles are
        // drawn as an overlay.
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_SATELLITE,
                GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL};
        String[] credits = {"Google", "Google", "Google", "Scan", "Cadastre", "Topo", "Image"};
        TextView tv = run.activity.findViewById(R.id.credits);
        for (int m = 0; m < 7; m++) {
            MainActivity.carte.mode_carte = m;
            MainActivity.carte.initmap(R.id.credits, R.id.scale);
            assertEquals(types[m], Carte.gmap.getMapType());
            assertEquals("© " + credits[m], tv.getText().toString());
            // A tile overlay exists from mode 3 on, including mode 6, which keeps the normal map
            // type under it.
            assertEquals(m >= 3, MainActivity.carte.tileOverlay != null);
        }
    }
}
