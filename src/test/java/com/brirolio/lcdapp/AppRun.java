package com.brirolio.lcdapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around MainActivity under Robolectric: starts it as the launcher does,
 * answers the permission requests as a user would, feeds GPS fixes, runs the main looper (and
 * waits for the app's own worker threads), reads the texts on screen and draws the window.
 */
public class AppRun {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Permissions the user refuses when the app asks for them. */
    public final List<String> refused = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Starts MainActivity, answers the location request, gives the device a first fix near the
     * bundled parcours and runs until its intro shows.
     */
    public static AppRun start() {
        AppRun run = new AppRun();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        run.controller = Robolectric.buildActivity(MainActivity.class).setup();
        run.activity = run.controller.get();
        run.answerpermissions();
        run.fix(45.6605, 3.0935);
        // the parcours is unzipped and read on the app's worker threads: wait for its intro
        if (run.activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            run.waitfor(() -> run.activity.findViewById(R.id.vuewalk) != null && run.activity.findViewById(R.id.vuewalk).isShown());
        run.settle(500);
        return run;
    }

    /** Answers the app's last permission request: granted unless listed in refused. */
    public boolean answerpermissions() {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return false;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = req.requestedPermissions[i];
            if (refused.contains(p)) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        return true;
    }

    /** Answers every request of a chain (camera, micro, storage ...) until the app asks no more. */
    public void answerallpermissions() {
        while (answerpermissions()) settle(50);
    }

    /** Runs the main looper for about ms of app time, letting the app's worker threads finish. */
    public void settle(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until cond holds (at most 20 s of real time). */
    public boolean waitfor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        return true;
    }

    /** A GPS fix from the device. */
    public void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(500);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle(100);
    }

    /** The texts shown in the window and in the dialog on top, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    public boolean shows(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A finger's tap at (x, y) of the window. */
    public void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** Clicks a view of the window and lets the app react. */
    public void click(int id) {
        View v = activity.findViewById(id);
        v.performClick();
        settle(500);
    }

    /** Draws the window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Writes a zip of (entry name, String or byte[] content) pairs. */
    public static File zip(File dest, Object... entries) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dest))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                z.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return dest;
    }

    /**
     * Before start(): puts name.zip in the app's files folder and stores it as the chosen parcours
     * (the preferences the app writes once it has loaded one), so that the start opens it.
     */
    public static void install(String name, Object... entries) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        zip(new File(app.getFilesDir(), name + ".zip"), entries);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Pcode", name).putString("Pname", name).commit();
    }
}
