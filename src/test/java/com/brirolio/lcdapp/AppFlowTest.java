package com.brirolio.lcdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.maplib.Carte;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppFlowTest {
    static final String FONTAINE = "La fontaine du village", QUIZ = "Le quiz des Chambres";
    AppRun run;

    // the start, with the location already granted when given (a later launch)
    void start(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run = AppRun.start();
    }

    void map(boolean granted) {
        start(granted);
        run.click(R.id.vuewalk);
        run.click(R.id.parcours);
    }

    boolean shown(int id) {
        View v = run.activity.findViewById(id);
        return v != null && v.isShown();
    }

    Bitmap bitmap(int id) {
        return ((BitmapDrawable) ((ImageView) run.activity.findViewById(id)).getDrawable()).getBitmap();
    }

    void tapmarker(double lat, double lon) {
        Point p = Carte.gmap.getProjection().toScreenLocation(new LatLng(lat, lon));
        int[] o = new int[2];
        Carte.mapFragment.getView().getLocationInWindow(o);
        run.tap(o[0] + p.x, o[1] + p.y);
        run.settle(500);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // start: intro of the bundled parcours (background, logo, company, tagline), menu after 3 s
    @Test
    public void introThenMenu() {
        start(false);
        assertEquals("Les Chambres d'Aimé", ((TextView) run.activity.findViewById(R.id.brand)).getText().toString());
        assertTrue(run.shows("Une balade d'un kilomètre et demi"));
        assertEquals(640, bitmap(R.id.vuewalk).getHeight());
        assertEquals(200, bitmap(R.id.vuelogo).getWidth());
        run.settle(1500);
        assertFalse(run.shows("Points d'intérêt"));
        run.settle(2000);
        assertTrue(run.texts().containsAll(java.util.List.of("Parcours", "Points d'intérêt", "Relief")));
    }

    // parcours menu, back and quit: a tap on the intro, each menu tile opens its screen, the back arrow returns to the menu
    @Test
    public void menuTilesAndBackArrow() {
        start(false);
        run.click(R.id.vuewalk);
        int[][] tiles = {{R.id.parcours, R.id.map}, {R.id.poi, R.id.list}, {R.id.relief, R.id.scroll}};
        for (int[] t : tiles) {
            run.click(t[0]);
            assertTrue(shown(t[1]));
            run.click(R.id.button1);
            assertFalse(shown(t[1]));
            assertTrue(run.shows("Suivre le parcours sur la carte"));
        }
    }

    // point near the walker: a point within 35 m opens its view, which stays up to 70 m, closes beyond; a point met while paused shows on resume
    @Test
    public void nearPoint() {
        map(true);
        run.fix(45.658256, 3.094813);
        assertTrue(run.shows(FONTAINE));
        run.settle(1000);
        run.fix(45.658706, 3.094813);
        assertTrue(run.shows(FONTAINE));
        run.settle(1000);
        run.fix(45.659156, 3.094813);
        assertFalse(run.shows(FONTAINE));
        assertTrue(shown(R.id.map));
        run.controller.pause();
        run.settle(1000);
        run.fix(45.66, 3.096085);
        assertFalse(run.shows("Le lavoir couvert"));
        run.controller.resume();
        run.settle(500);
        assertTrue(run.shows("Le lavoir couvert"));
    }

    // marker tap, back and quit: a marker tap opens the point, back returns to the map; the quiz marker runs the game
    @Test
    public void markerTap() {
        map(false);
        tapmarker(45.658256, 3.094813);
        assertTrue(run.shows(FONTAINE));
        run.click(R.id.button1);
        assertFalse(run.shows(FONTAINE));
        assertTrue(shown(R.id.map));
        tapmarker(45.66, 3.089915);
        assertTrue(run.shows(QUIZ));
        MainActivity.game.forceend();
    }

    // back and quit: back from the menu asks to quit; yes saves and finishes
    @Test
    public void quit() {
        start(false);
        run.click(R.id.vuewalk);
        run.activity.onBackPressed();
        run.settle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(run.shows("Voulez-vous vraiment quitter ?"));
        SecurityManager sm = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run.settle(100);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit", e.getMessage());
        } finally {
            System.setSecurityManager(sm);
        }
        assertTrue(run.activity.isFinishing());
        assertEquals("lcda.gpx", prefs().getString("GPXname", null));
    }

    // saved state: onStop saves the parcours and the camera, onDestroy the flag; the next start puts the map back there
    @Test
    public void savedState() {
        map(false);
        Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.659, 3.092), 17));
        run.controller.pause().stop();
        SharedPreferences p = prefs();
        assertEquals(run.activity.STATE_WALK, p.getInt("Status", 0));
        assertEquals("lcda.gpx", p.getString("GPXname", null));
        assertEquals(45.659, p.getFloat("Latitude", 0), 1e-4);
        assertEquals(3.092, p.getFloat("Longitude", 0), 1e-4);
        assertEquals(17, p.getFloat("Zoom", 0), 0);
        assertEquals(1, p.getInt("ModeCarte", -1));
        assertFalse(p.getBoolean("Destroy", true));
        run.controller.destroy();
        assertTrue(p.getBoolean("Destroy", false));
        // the user took the location back: the map comes up only once it is granted again
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run.controller = Robolectric.buildActivity(MainActivity.class).setup();
        run.activity = run.controller.get();
        run.answerpermissions();
        for (int i = 0; i < 100 && Carte.gmap == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        CameraPosition c = Carte.gmap.getCameraPosition();
        assertEquals(45.659, c.target.latitude, 1e-4);
        assertEquals(3.092, c.target.longitude, 1e-4);
        assertEquals(17, c.zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, Carte.gmap.getMapType());
    }

    // rotation: landscape is full screen and asks portrait back (a parcours with a track); portrait restores the offset
    @Test
    public void rotation() {
        map(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, run.activity.getRequestedOrientation());
        View coord = run.activity.findViewById(R.id.coordinatorlayout);
        RuntimeEnvironment.setQualifiers("+land");
        run.controller.configurationChange(new Configuration(run.activity.getResources().getConfiguration()));
        run.settle(500);
        assertTrue((run.activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) coord.getLayoutParams()).topMargin);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        run.controller.configurationChange(new Configuration(run.activity.getResources().getConfiguration()));
        run.settle(500);
        assertEquals(0, run.activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(-Misc.statusbar, ((ViewGroup.MarginLayoutParams) coord.getLayoutParams()).topMargin);
    }

    // location: fixes reach onLocationChanged; the last known one is the position in the info popup
    @Test
    public void location() {
        map(false);
        run.settle(1000);
        run.fix(45.65873, 3.0955);
        run.click(R.id.button2);
        assertTrue(run.shows(String.format("N %.5f", 45.65873)));
        assertNotNull(MainActivity.mCurrentLocation);
        assertEquals(45.65873, MainActivity.mCurrentLocation.getLatitude(), 1e-6);
    }

    // permissions: the intro waits for the location permission; a refusal says "Denied 1006"
    @Test
    public void locationRefused() {
        run = new AppRun();
        run.controller = Robolectric.buildActivity(MainActivity.class).setup();
        run.activity = run.controller.get();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(run.activity).getLastRequestedPermission().requestedPermissions);
        run.refused.add(Manifest.permission.ACCESS_FINE_LOCATION);
        run.answerpermissions();
        run.settle(500);
        assertEquals("Denied 1006", ShadowToast.getTextOfLatestToast());
        assertNull(run.activity.findViewById(R.id.brand));
        assertTrue(run.texts().isEmpty());
    }
}
