/*
 * Robolectric tests of the shared helpers: date formats, language selection inside texts, zip
 * search and unpacking, HTTP transfers and alert dialogs. Before each test a bare activity is
 * built and handed to Misc, Alert and HTTPManager, whose objects are then discarded. Callbacks are
 * ParamRunnables made by record(), which append their tag, and their parameter when given, to got,
 * so each test checks the calls in order. AppRun is used for its looper helpers only: settle after
 * a dialog click and waitfor on asynchronous HTTP results.
 */
package com.brirolio.misclib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import com.brirolio.lcdapp.AppRun;
import com.brirolio.stubs.StubServers;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MiscRulesTest {
    /**
     * Each callback that ran, in order, as its tag or tag:param.
     */
    final List<Object> got = new ArrayList<>();
    final AppRun run = new AppRun();

    @Before
    public void activity() {
        // The three helpers are constructed with this activity before each test; the objects are
        // not kept.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new Misc(a);
        new Alert(a);
        new HTTPManager(a);
    }

    ParamRunnable record(String tag) {
        return new ParamRunnable(null) {
            // The parameter is whatever the caller put in param before running, such as the typed
            // text in alertesaisie.
            public void run() { got.add(param == null ? tag : tag + ":" + param); }
        };
    }

    void press(int button) {
        // Clicks a button of the most recent dialog, then runs the looper so any posted callback
        // has run before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        run.settle(0);
    }

    // dates: format 1 (preferences, validity window), 2 (catalogue), 3 (file names), both ways, null and unreadable
    @Test
    public void dates() {
        // GregorianCalendar months start at 0, so 4 is May.
        Date d = new GregorianCalendar(2020, 4, 16, 14, 30, 5).getTime();
        assertEquals("16/05/2020", Misc.datetostr(d, 1));
        assertEquals("2020-05-16", Misc.datetostr(d, 2));
        assertEquals("20200516_143005", Misc.datetostr(d, 3));
        assertEquals(d, Misc.strtodate("20200516_143005", 3));
        Date day = new GregorianCalendar(2020, 4, 16).getTime();
        // Formats 1 and 2 carry only the day, so parsing them gives midnight.
        assertEquals(day, Misc.strtodate("16/05/2020", 1));
        assertEquals(day, Misc.strtodate("2020-05-16", 2));
        assertEquals("", Misc.datetostr(null, 1));
        assertNull(Misc.strtodate(null, 1));
        // A string in another format's layout is unreadable and gives null.
        assertNull(Misc.strtodate("16/05/2020", 2));
    }

    // getlanguage: the current language's part, else the first part; a plain text whole; null gives ""
    @Test
    public void language() {
        // The language setting is static, so it is saved here and restored at the end to keep
        // other tests unaffected.
        String t = "[fr]Bonjour [en]Hello", keep = Misc.language;
        Misc.language = "en";
        assertEquals("Hello", Misc.getlanguage(t, null));
        Misc.language = "fr";
        assertEquals("Bonjour", Misc.getlanguage(t, null));
        Misc.language = "de";
        // No part for de, so the first part is used.
        assertEquals("Bonjour", Misc.getlanguage(t, null));
        // Brackets not holding a language tag leave the text whole.
        assertEquals("Salut [1]", Misc.getlanguage("Salut [1]", null));
        assertEquals("", Misc.getlanguage(null, null));
        Misc.language = keep;
    }

    // zips: gpx and tiles found, files unpacked in folders; a zip only in the assets is copied then unpacked
    @Test
    public void zips() throws Exception {
        // The arguments after the file are name and content pairs; this archive has a gpx, a tile
        // under tiles/ and a file in a subfolder.
        File z = AppRun.zip(Misc.givefile("p.zip"), "p.gpx", "<gpx/>", "tiles/1234r_5.png", "t", "img/a.txt", "abc");
        File plain = AppRun.zip(Misc.givefile("q.zip"), "a.txt", "x");
        assertEquals("p.gpx", Misc.findinzip(z, ".gpx"));
        assertTrue(Misc.tileinzip(z));
        assertNull(Misc.findinzip(plain, ".gpx"));
        assertFalse(Misc.tileinzip(plain));
        // Unpacking recreates the folders, so img/a.txt and the tile come out under the same
        // paths.
        Misc.unzip(z, "", "");
        assertEquals("abc", Misc.lirefichierexterne(Misc.givefile("img/a.txt")));
        assertTrue(Misc.givefile("tiles/1234r_5.png").exists());
        File b = Misc.givefile("lcdb.zip");
        // lcdb.zip is only in the app's assets at first; unzip is expected to copy it out, then
        // unpack its gpx and image.
        assertFalse(b.exists());
        Misc.unzip(b, "", "");
        assertTrue(b.exists() && Misc.givefile("lcdb.gpx").exists() && Misc.givefile("four.jpg").exists());
        assertEquals("lcdb.gpx", Misc.findinzip(b, ".gpx"));
    }

    // HTTP: a transfer writes the file then calls back with the command; a 404 leaves no file, not even an older one
    @Test
    public void http() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        Files.writeString(new File(dir, "p.txt").toPath(), "served");
        // The stub server answers from dir, so p.txt exists and none.txt gives a 404.
        StubServers.media(dir);
        HTTPManager.newcommand(false, "https://media.example/p.txt", "#p.txt", "GET", null, false, 0, record("ok"));
        // The transfer runs asynchronously; waitfor polls until the callback has recorded its
        // entry.
        assertTrue(run.waitfor(() -> got.size() == 1));
        assertEquals("served", Misc.lirefichierexterne(Misc.givefile("#p.txt")));
        assertTrue(got.get(0).toString().startsWith("ok:"));
        HTTPManager.newcommand(false, "https://media.example/none.txt", "#p.txt", "GET", null, false, 0, record("ko"));
        assertTrue(run.waitfor(() -> got.size() == 2));
        // The failed GET must remove the p.txt fetched earlier under the same name.
        assertFalse(Misc.givefile("#p.txt").exists());
    }

    // Alert: type 1 OK runs the callback, type 2 yes runs it and no does not, alertesaisie hands the typed text
    @Test
    public void alerts() {
        Alert.alerte("t", "m", 1, record("one"), null);
        press(AlertDialog.BUTTON_POSITIVE);
        Alert.alerte("t", "m", 2, record("yes"), null);
        press(AlertDialog.BUTTON_POSITIVE);
        // No is pressed here, so no entry may be added for this dialog.
        Alert.alerte("t", "m", 2, record("no"), null);
        press(AlertDialog.BUTTON_NEGATIVE);
        Alert.alertesaisie("t", "m", 2, "", "hint", record("typed"), null, null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("K2");
        press(AlertDialog.BUTTON_POSITIVE);
        // The no callback is absent, and the typed text arrives as the callback's parameter.
        assertEquals(List.of("one", "yes", "typed:K2"), got);
    }
}
