/*
 * Tests how a point's link opens a second parcours, against a stub catalogue server served from a
 * temp folder. A link CODE@code/n/name.zip has its code checked against catalogue.json; the
 * parcours is downloaded with its .zipx, stored under numbered preferences and reopened. Bad codes
 * and failed downloads end in one alert. Each test gets a fresh server folder from servers(),
 * installs a local parcours through AppRun.install, starts the activity and drives the points
 * list. The map camera latitude shows which parcours is open: the installed one is at 45.66 and
 * the downloaded ones at 45.8.
 */
package com.brirolio.lcdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import com.brirolio.maplib.Carte;
import com.brirolio.misclib.Misc;
import com.brirolio.stubs.StubServers;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Every refused code and every failed download in these tests ends in this same alert text.
     */
    static final String BAD = "Code inconnu ou parcours impossible à charger.";
    /**
     * Folder handed to StubServers.catalogue; the tests put catalogue.json and the zips in it, and
     * compare stored file lengths against these copies.
     */
    File cat;
    AppRun run;

    /**
     * Pairs in pts are (waypoint name, link href), each waypoint at latitude lat and longitude
     * 3.1, followed by a two-point track running 0.002 degree north. An odd pts length throws on
     * pts[i + 1]. Example: gpx(45.8) has no waypoint and a track from 45.8 to 45.802.
     */
    static String gpx(double lat, String... pts) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><name>T</name></metadata>");
        for (int i = 0; i < pts.length; i += 2)
            s.append("<wpt lat=\"" + lat + "\" lon=\"3.1\"><name>" + pts[i] + "</name><desc>d</desc><link href=\"" + pts[i + 1] + "\"/><type>0</type></wpt>");
        return s + "<trk><trkseg><trkpt lat=\"" + lat + "\" lon=\"3.1\"><ele>500</ele></trkpt><trkpt lat=\"" + (lat + 0.002) + "\" lon=\"3.1\"><ele>510</ele></trkpt></trkseg></trk></gpx>";
    }

    /**
     * The validity window goes in Desclong. K2 "V01/01/2000-31/12/2099" is accepted in
     * askedCodeOpens, while K3, which ends in 2001, and the short K9 "V01/01" are refused in
     * badCodes.
     */
    static String entry(String code, String name, String window) {
        return "{\"Code\":\"" + code + "\",\"Prop\":\"p\",\"Name\":\"" + name + "\",\"Desc\":\"d\",\"Desclong\":\"" + window + "\",\"Date\":\"2020-05-16\"}";
    }

    /**
     * Runs before each test, so no server file or catalogue change carries over between tests.
     */
    @Before
    public void servers() throws Exception {
        cat = Files.createTempDirectory("cat").toFile();
        StubServers.catalogue(cat);
        // K1 maps to lcdc; K2, K3, K6 and K9 map to lcdd with different windows; K4's name has a
        // folder part; K5 names lcdf, which the server lacks; K7 and K8 are used by
        // checkallDropsChanged.
        Files.writeString(new File(cat, "catalogue.json").toPath(), "[" + entry("K1", "lcdc", "") + "," + entry("K2", "lcdd", "V01/01/2000-31/12/2099")
                + "," + entry("K3", "lcdd", "V01/01/2000-31/12/2001") + "," + entry("K4", "a/lcdd", "") + "," + entry("K5", "lcdf", "")
                + "," + entry("K6", "lcdd", "") + "," + entry("K7", "lcdh", "") + "," + entry("K8", "lcdi", "") + "," + entry("K9", "lcdd", "V01/01") + "]");
        // The .game file with one sequence is why leaving lcdc asks for confirmation. The .zipx
        // holds extra.txt, and finding that file on the device proves the .zipx was unpacked.
        AppRun.zip(new File(cat, "lcdc.zip"), "lcdc.gpx", gpx(45.8), "lcdc.game", "{\"Seq\":[{\"Name\":\"first\",\"Tasks\":[]}]}");
        AppRun.zip(new File(cat, "lcdc.zipx"), "extra.txt", "x");
        // lcdd gets no .zipx on the server, which the "D nozipx" link in loadErrors relies on.
        AppRun.zip(new File(cat, "lcdd.zip"), "lcdd.gpx", gpx(45.8));
        // a/lcdd.zip exists on the server, so K4 can only be refused for its name, not for a
        // missing file.
        new File(cat, "a").mkdir();
        Files.copy(new File(cat, "lcdd.zip").toPath(), new File(cat, "a/lcdd.zip").toPath());
    }

    /**
     * The four points cover a fixed code, a code asked from the user (CODE@?), a zip the server
     * lacks, and a .zipx the server lacks.
     */
    void start() throws Exception {
        AppRun.install("tst", "tst.gpx", gpx(45.66, "A code", "CODE@K1/1/lcdc.zip", "B ask", "CODE@?", "C missing", "CODE@K5/0/lcdf.zip", "D nozipx", "CODE@K6/2/lcdd.zip"));
        menu();
    }

    /**
     * With nothing installed, the app starts on its bundled parcours. This waits for the poi tile
     * and clicks it to show the points list.
     */
    void menu() {
        run = AppRun.start();
        assertTrue(run.waitfor(() -> run.activity.findViewById(R.id.poi) != null && run.activity.findViewById(R.id.poi).isShown()));
        run.click(R.id.poi);
    }

    /**
     * Clicks the row whose text equals name, then button3 of the point view to follow the link.
     * The search has no bound, so a missing name runs past the adapter and throws.
     */
    void open(String name) {
        ListView lv = run.activity.findViewById(R.id.list);
        int i = 0;
        while (!lv.getAdapter().getItem(i).toString().equals(name)) i++;
        lv.performItemClick(null, i, i);
        run.settle(300);
        run.click(R.id.button3);
    }

    /**
     * Presses OK on the latest alert. A non-null code is first typed into the code prompt's
     * EditText; null only confirms the quit question or dismisses the bad-code alert.
     */
    void ok(String code) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (code != null) ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle(100);
    }

    /**
     * True once the camera has moved north of 45.75, that is, onto a parcours built by gpx(45.8),
     * not the installed one at 45.66.
     */
    boolean child() {
        return run.waitfor(() -> Carte.gmap.getCameraPosition().target.latitude > 45.75);
    }

    File file(String name) {
        return Misc.givefile(name);
    }

    // another parcours from a point: the point "Vers le hameau" opens the bundled lcdb, back returns to lcda
    @Test
    public void pointOpensBundledParcours() {
        menu();
        open("Vers le hameau");
        // Longitude above 3.099 means the camera has moved to lcdb. Below 3.095 after back means
        // it is near the first fix at 3.0935, on lcda again.
        assertTrue(run.waitfor(() -> Carte.gmap.getCameraPosition().target.longitude > 3.099));
        assertTrue(file("lcdb.zip").exists() && file("four.jpg").exists());
        run.activity.onBackPressed();
        assertTrue(run.waitfor(() -> Carte.gmap.getCameraPosition().target.longitude < 3.095));
    }

    // another parcours from a point, catalogue rules: CODE@code/n/name.zip: code checked, .zip and .zipx downloaded, stored, opened; back asks first (game, no back sequence); the local zip reopens
    @Test
    public void codeLinkDownloadsAndOpens() throws Exception {
        start();
        open("A code");
        assertTrue(child());
        // The stored copies have the same lengths as the server's, so both files were saved whole.
        assertEquals(new File(cat, "lcdc.zip").length(), file("lcdc.zip").length());
        assertEquals(new File(cat, "lcdc.zipx").length(), file("lcdc.zipx").length());
        assertTrue(file("extra.txt").exists());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The download is recorded in slot 1, with its catalogue code and the zip size that
        // checkall compares later.
        assertEquals("K1", p.getString("Pcode1", ""));
        assertEquals(new File(cat, "lcdc.zip").length(), p.getInt("Psize1", 0));
        run.activity.onBackPressed();
        // The prompt appears only because lcdc has a game and no back sequence.
        assertTrue(run.shows("Voulez-vous vraiment quitter ?"));
        ok(null);
        assertTrue(run.waitfor(() -> Carte.gmap.getCameraPosition().target.latitude < 45.7));
        // With the server copy gone, opening the link again can only succeed from the zip stored
        // on the device.
        new File(cat, "lcdc.zip").delete();
        run.activity.onBackPressed();
        run.click(R.id.poi);
        open("A code");
        assertTrue(child());
    }

    // another parcours from a point, catalogue rules: CODE@? asks the code; a code inside its validity window is downloaded and opened
    @Test
    public void askedCodeOpens() throws Exception {
        start();
        open("B ask");
        assertTrue(run.shows("Saisissez le code donné pour ce parcours."));
        ok("K2");
        assertTrue(child());
        assertTrue(file("lcdd.gpx").exists());
    }

    // catalogue rules: unknown code, code outside its window, too short a window, bad file name: bad code alert, nothing loaded
    @Test
    public void badCodes() throws Exception {
        start();
        // Creating the local folder "a" means K4 cannot be refused just because that folder is
        // missing.
        file("a").mkdir();
        // ZZ is unknown, K3's window has ended, K9's window is too short and K4 has a folder in
        // its name. Each must raise the bad-code alert, which ok(null) dismisses before the next
        // try.
        for (String code : new String[]{"ZZ", "K3", "K9", "K4"}) {
            open("B ask");
            ok(code);
            assertTrue(code, run.waitfor(() -> run.shows(BAD)));
            ok(null);
        }
        assertFalse(file("lcdd.zip").exists() || file("a/lcdd.zip").exists());
        // The camera stays on the installed parcours at 45.66.
        assertEquals(45.66, Carte.gmap.getCameraPosition().target.latitude, 0.01);
    }

    // catalogue rules: a .zip missing on the server, then a missing .zipx (the .zip is deleted): load error alert
    @Test
    public void loadErrors() throws Exception {
        start();
        open("C missing");
        assertTrue(run.waitfor(() -> run.shows(BAD)));
        ok(null);
        // After the alert is dismissed, back leaves the point view so that open can find the next
        // row in the list.
        run.activity.onBackPressed();
        run.settle(300);
        open("D nozipx");
        assertTrue(run.waitfor(() -> run.shows(BAD)));
        // The failed .zipx also removes the lcdd.zip that had already downloaded, and the earlier
        // failure left no lcdf.zip.
        assertFalse(file("lcdf.zip").exists() || file("lcdd.zip").exists());
    }

    // catalogue rules: checkall at start drops a stored parcours whose size changed, with its files, and keeps the others
    @Test
    public void checkallDropsChanged() throws Exception {
        File home = RuntimeEnvironment.getApplication().getFilesDir(), kept = new File(home, "lcdh.zip"), changed = new File(home, "lcdi.zip");
        AppRun.zip(kept, "lcdh.gpx", gpx(45.8));
        AppRun.zip(changed, "lcdi.gpx", gpx(45.8));
        // The server copies are byte-identical to the local ones, so only the stored sizes decide
        // what checkall drops.
        Files.copy(kept.toPath(), new File(cat, "lcdh.zip").toPath());
        Files.copy(changed.toPath(), new File(cat, "lcdi.zip").toPath());
        AppRun.install("tst", "tst.gpx", gpx(45.66));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Psize1 = 3 can never match a real zip, so the K8/lcdi entry counts as changed. Psize2
        // equals lcdh.zip's length, so that entry is kept.
        p.edit().putString("Pcode1", "K8").putString("Pname1", "lcdi").putInt("Psize1", 3)
                .putString("Pcode2", "K7").putString("Pname2", "lcdh").putInt("Psize2", (int) kept.length()).commit();
        run = AppRun.start();
        // The changed zip is deleted on its own after start, with no user action.
        assertTrue(run.waitfor(() -> !changed.exists()));
        run.settle(1000);
        // The kept entry moves down from slot 2 to slot 1, and slot 2 is emptied.
        assertEquals("K7", p.getString("Pcode1", ""));
        assertEquals("", p.getString("Pcode2", ""));
        assertTrue(kept.exists());
    }
}
