/*
 * Drives the point view and the screens around it through AppRun, on the bundled parcours or on
 * GPX packs built here: the points list, menu tiles, photos, arrows, speech, sound, video, web
 * pages, PDF pages, the settings, info and filters popups, and the relief profile. Platform media
 * come from Robolectric shadows. Created media players are collected, text-to-speech is started by
 * calling its init listener by hand, and sound length and video size are registered before start.
 * PDF rendering is replaced by the two nested shadow classes, which a test enables through
 * @Config. Helpers find views by id, rows by their text and tiles by their last child's text.
 */
package com.brirolio.lcdapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.brirolio.misclib.Misc;
import com.brirolio.stubs.StubServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointViewTest {
    AppRun run;
    /**
     * Misc.language is static and settingsLanguageAndSound switches it to English, so it is saved
     * here and restored after each test.
     */
    String lang = Misc.language;
    /**
     * Every media player created, in order; tests read the state of the last one.
     */
    List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Static because the nested shadow classes record opened page numbers here; each new renderer
     * clears it.
     */
    static List<Integer> pages = new ArrayList<>();

    /**
     * Sets Misc's static tts to null, so the app builds a new TextToSpeech and tts() finds it. The
     * create listener must be set before start to catch every player, and the 3 s settle lets the
     * intro pass.
     */
    void start() {
        ReflectionHelpers.setStaticField(Misc.class, "tts", null);
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        run = AppRun.start();
        run.settle(3000);
    }

    @After
    public void reset() { Misc.language = lang; }

    <T extends View> T v(int id) { return run.activity.findViewById(id); }
    /**
     * This can be a dialog that has already been dismissed; callers check isShowing where that
     * matters.
     */
    Dialog dlg() { return ShadowDialog.getLatestDialog(); }
    void back() { run.activity.onBackPressed(); run.settle(600); }
    /**
     * Robolectric's bitmap shadow describes where a bitmap was loaded from, so the tests check the
     * file name at its end.
     */
    String pic() { return shadowOf(((BitmapDrawable) ((ImageView) v(R.id.vue)).getDrawable()).getBitmap()).getDescription(); }
    int res(int id) { return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId(); }
    ShadowTextToSpeech tts() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }
    /**
     * Robolectric's TextToSpeech never calls back by itself, so init success is delivered here by
     * hand and the app can speak.
     */
    void speak() { tts().getOnInitListener().onInit(TextToSpeech.SUCCESS); }
    /**
     * Clicks every row whose text equals name, with no early exit, then lets the point view open.
     */
    void row(String name) {
        ListView lv = v(R.id.list);
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().equals(name)) lv.performItemClick(null, i, i);
        run.settle(600);
    }
    /**
     * A menu tile is a ViewGroup whose last child is the TextView holding its name; every matching
     * tile is clicked.
     */
    void tile(String name) {
        ViewGroup fl = v(R.id.fllist);
        for (int i = 0; i < fl.getChildCount(); i++) {
            View t = fl.getChildAt(i);
            if (t instanceof ViewGroup && ((TextView) ((ViewGroup) t).getChildAt(((ViewGroup) t).getChildCount() - 1)).getText().equals(name)) t.performClick();
        }
        run.settle(1000);
    }
    /**
     * Encodes a blank w x h image (type 1 is TYPE_INT_RGB) with the JDK's ImageIO; type is the
     * format name, "png" or "jpg".
     */
    static byte[] image(int w, int h, String type) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, 1), type, o);
        return o.toByteArray();
    }
    /**
     * All points share one place. desc holds the French and English texts behind [fr] and [en]
     * tags, cmt holds the point's JSON settings, and more is appended inside the waypoint.
     */
    static String wpt(String name, String cmt, String more) {
        return "<wpt lat=\"45.66\" lon=\"3.09\"><name>" + name + "</name><desc>[fr]Voici " + name + "[en]Here is " + name
                + "</desc><cmt>" + cmt + "</cmt>" + more + "</wpt>";
    }
    /**
     * A menu parcours in French and English with one media kind per point. The 9-byte media files
     * are never decoded, because the shadows supply the sound's 5000 ms length and the video's 64
     * x 48 size, keyed by their paths in the files folder.
     */
    void media() throws Exception {
        AppRun.install("medias", "medias.gpx", "<gpx><metadata><extensions><menu>true</menu><languages>fr,en</languages></extensions></metadata>"
                + wpt("Son", "{\"Photo\":\"s.png\",\"Sound\":\"s.mp3\",\"TTS\":true}", "") + wpt("Film", "{\"Photo\":\"f.mp4\"}", "")
                + wpt("Page", "{\"Photo\":\"http://www.example.org/p.html\"}", "") + wpt("Doc", "{\"Photo\":\"d.pdf\"}", "")
                + wpt("Loin", "{\"Photo\":\"http://media.example/a/p.jpg\"}", "") + wpt("Autre", "{}", "<link href=\"CODE@?\"/><type>9</type>")
                + "</gpx>", "s.png", image(30, 20, "png"), "f.mp4", new byte[9], "d.pdf", new byte[9], "s.mp3", new byte[9]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Language", "fr").commit();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "s.mp3").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "f.mp4").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "f.mp4").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        start();
    }

    @Test // point view, points list: list of the bundled points, photo, arrows, slide show, speech, bordered link point, closing
    public void bundledListAndPointViews() {
        start();
        menu(R.id.poi);
        // The list is expected in name order.
        assertEquals("[La fontaine, Le lavoir, Le quiz, Tourner à gauche, Tout droit, Vers le hameau]", run.texts().toString());
        row("La fontaine");
        assertTrue(run.shows("La fontaine du village, refaite en 1850.") && pic().endsWith("photo1.jpg"));
        assertEquals(R.drawable.f_droite, res(R.id.vueroute));
        back();
        row("Tourner à gauche");
        assertEquals(R.drawable.f_gauche, res(R.id.vueroute));
        back();
        row("Tout droit");
        assertEquals(R.drawable.f_continue, res(R.id.vueroute));
        back();
        // The view is opened and left once, then after 2 s opened again; the second opening is the
        // one checked for speech and the slide show.
        row("Le lavoir");
        back();
        run.settle(2000);
        row("Le lavoir");
        speak();
        assertEquals("Le lavoir couvert, où l'on venait laver le linge jusqu'en 1960.", tts().getLastSpokenText());
        assertTrue(pic().endsWith("photo2.jpg"));
        // The slide show moves from photo2 to photo3 without any user action.
        assertTrue(run.waitfor(() -> pic().contains("photo3.jpg")));
        back();
        // Leaving the point stops the speech.
        assertTrue(tts().isStopped());
        assertTrue(run.shows("Le lavoir"));
        row("Vers le hameau");
        // The point with a link gets a bordered comment, and its route arrow is turned by 6.5
        // degrees.
        assertEquals(R.drawable.border, shadowOf(v(R.id.flcomment).getBackground()).getCreatedFromResId());
        assertTrue(v(R.id.vueroute).isShown() && v(R.id.vueroute).getRotation() == 6.5f);
    }

    @Test // point view, points list: menu parcours tiles by name with a "+", video, web page in https, PDF pages, remote picture
    @Config(shadows = {PdfStandIn.class, PageStandIn.class})
    public void menuTilesAndMedia() throws Exception {
        File web = Files.createTempDirectory("media").toFile();
        new File(web, "a").mkdir();
        Files.write(new File(web, "a/p.jpg").toPath(), image(37, 23, "jpg"));
        StubServers.media(web);
        media();
        // "+" comes first, then the tiles in name order; the point "Autre" has no tile.
        assertEquals("[+, Doc, Film, Loin, Page, Son]", run.texts().toString());
        tile("Film");
        VideoView video = v(R.id.videoview);
        assertTrue(video.isShown() && shadowOf(video).getVideoURIString().endsWith("/f.mp4"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        back();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        tile("Page");
        WebView wv = v(R.id.webview);
        // The page's http address is loaded over https.
        assertTrue(wv.isShown() && "https://www.example.org/p.html".equals(shadowOf(wv).getLastLoadedUrl()));
        back();
        // Leaving the point loads about:blank in the web view.
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        tile("Doc");
        Bitmap page = ((BitmapDrawable) ((ImageView) v(R.id.vue)).getDrawable()).getBitmap();
        // A page is drawn at screen width and keeps the 100 x 150 ratio: for example, a width of
        // 320 gives 320 * 3 / 2 = 480.
        assertEquals(Misc.width, page.getWidth());
        assertEquals(Misc.width * 3 / 2, page.getHeight());
        v(R.id.vue).performClick();
        v(R.id.vue).performClick();
        // The first page shown is 0, one click shows 1, and a second click wraps back to 0, since
        // the document has two pages.
        assertEquals("[0, 1, 0]", pages.toString());
        back();
        tile("Loin");
        // The remote picture arrives from StubServers.media after a delay, and keeps its 37 x 23
        // size.
        assertTrue(run.waitfor(() -> ((BitmapDrawable) ((ImageView) v(R.id.vue)).getDrawable()).getBitmap() != null));
        Bitmap b = ((BitmapDrawable) ((ImageView) v(R.id.vue)).getDrawable()).getBitmap();
        assertEquals("37x23", b.getWidth() + "x" + b.getHeight());
    }

    @Test // point view, settings popup: sound and speech with sonok, settings saved, language popup and text in that language
    public void settingsLanguageAndSound() throws Exception {
        media();
        tile("Son");
        speak();
        assertTrue(run.shows("Voici Son") && pic().endsWith("s.png"));
        assertEquals("Voici Son", tts().getLastSpokenText());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        back();
        // Leaving the point ends the player that was started for s.mp3.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertTrue(tts().isStopped());
        run.click(R.id.button1);
        int[] sw = {R.id.followgps, R.id.poiauto, R.id.sonok, R.id.alertloin, R.id.displaytrace};
        // Each of the five switches is flipped once; the later check shows that only alertloin and
        // displaytrace end up on.
        for (int id : sw) ((Switch) dlg().findViewById(id)).toggle();
        assertEquals("Français", ((TextView) dlg().findViewById(R.id.language)).getText().toString());
        dlg().findViewById(R.id.lllanguage).performClick();
        run.settle(300);
        dlg().findViewById(R.id.flag_en).performClick();
        dlg().findViewById(R.id.ok).performClick();
        run.settle(300);
        assertEquals("English", ((TextView) dlg().findViewById(R.id.language)).getText().toString());
        for (int id : sw) assertEquals(id == R.id.alertloin || id == R.id.displaytrace, ((Switch) dlg().findViewById(id)).isChecked());
        dlg().findViewById(R.id.ok).performClick();
        run.settle(300);
        // Only the six setting keys are compared, in sorted order.
        assertEquals("{Alertloin=true, Followgps=false, Language=en, Modeeco=true, Poiauto=false, Sonok=false}", prefs());
        int n = players.size();
        tile("Son");
        assertTrue(run.shows("Here is Son"));
        // With sound switched off, opening Son again creates no new media player.
        assertEquals(n, players.size());
    }

    @Test // info popup, credits: the credits link, info on the track (stage, ascent) and off it (S / W, distance to the start)
    public void creditsAndInfo() {
        start();
        run.click(R.id.button3);
        assertTrue(run.shows("Textes et photos : Brilabex."));
        back();
        menu(R.id.poi);
        run.click(R.id.button2);
        // These values come from the bundled track at the first fix that AppRun.start gives.
        assertEquals("Latitude : N 45.66050\n\nLongitude : E 3.09350\n\nAltitude : 523 m (480/528)\n\nDistance parcourue : 0.602 km (0.6)\n\n"
                + "Distance à l'arrivée : 0.151 km (0.904)\n\nDénivelée positive : 43 / 48m", info());
        dlg().findViewById(R.id.ok).performClick();
        // A fix south and west of the equator and far from the track: the info shows S / W, a
        // five-digit distance to the start, and the total ascent only.
        run.fix(-33.9, -70.6);
        run.click(R.id.button2);
        assertTrue(info(), info().matches("(?s).*S 33.90000.*W 70.60000.*Distance au départ : 1\\d{4}\\.\\d{3}km\n\nDénivelée positive : 48m"));
    }

    @Test // relief: profile widened by its two stages, scrolled to the walker's stage, tap on a mark, pinch zoom held between min and max
    public void relief() {
        start();
        menu(R.id.relief);
        ImageView iv = v(R.id.scroll).findViewById(R.id.relief);
        frames();
        // base is the profile's starting height; the expected height of base * 3 / 2 follows from
        // the parcours having two stages.
        int base = Misc.height - Misc.givesize(20) - 60, w = iv.getLayoutParams().width, s1 = v(R.id.scroll).getScrollY();
        assertEquals(base * 3 / 2, iv.getLayoutParams().height);
        int[] at = new int[2];
        iv.getLocationInWindow(at);
        // The tap lands givesize(35) in from the profile's right edge, at three quarters of base
        // from its top, where the end-of-stage mark is expected.
        run.tap(at[0] + w - Misc.givesize(35), at[1] + base * 3 / 4);
        assertTrue(run.shows("Fin de la première étape : vue sur la vallée."));
        back();
        back();
        // This fix places the walker on a later stage, so the profile scrolls further down than
        // s1.
        run.fix(45.660337, 3.089953);
        menu(R.id.relief);
        frames();
        assertTrue(v(R.id.scroll).getScrollY() > s1);
        // Twelve pinches from a 400 to a 200 span shrink the profile until it stops at base,
        // within one pixel.
        pinch(400, 200, 12);
        assertEquals(base, iv.getLayoutParams().height, 1);
        // Twelve spreads enlarge it until width times height stops above 8,000,000 and at most
        // 8,388,608 pixels.
        pinch(200, 400, 12);
        long px = (long) w * iv.getLayoutParams().height;
        assertTrue(px <= 8388608 && px > 8000000);
        back();
        menu(R.id.relief);
        // The reopened profile starts again from its own size, so one small spread stays under 3 *
        // base.
        pinch(200, 260, 1);
        assertTrue(iv.getLayoutParams().height < base * 3);
    }

    String info() { return ((TextView) dlg().findViewById(R.id.txtinfo1)).getText() + "" + ((TextView) dlg().findViewById(R.id.txtinfo2)).getText(); }

    /**
     * The tiles sit in the container three levels above sstitre1.
     */
    void menu(int tile) {
        ((View) v(R.id.sstitre1).getParent().getParent().getParent()).findViewById(tile).performClick();
        run.settle(500);
    }

    /**
     * Draws the window ten times with a settle between draws, so work the profile does while
     * drawing, such as sizing and scrolling, takes effect.
     */
    void frames() {
        for (int i = 0; i < 10; i++) {
            run.settle(50);
            run.activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(Misc.width, Misc.height, Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * One round is: first finger down, second finger down at span from, three moves reaching from
     * + (to - from) * i / 3, then both fingers up at span to.
     */
    void pinch(float from, float to, int times) {
        for (int k = 0; k < times; k++) {
            touch(MotionEvent.ACTION_DOWN, 1, from);
            // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks the pointer at index 1, the second
            // finger.
            touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, from);
            for (int i = 1; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 3);
            touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, to);
            touch(MotionEvent.ACTION_UP, 1, to);
        }
        run.settle(200);
    }

    /**
     * Every pointer is at x = 20 and pointer i is at y = 30 + i * span, so span is the gap between
     * the two fingers; for example, span 400 gives y = 30 and y = 430.
     */
    void touch(int action, int n, float span) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = 20;
            pc[i].y = 30 + i * span;
        }
        long t = SystemClock.uptimeMillis();
        // After the pointer arrays come metaState, buttonState, x and y precision 1, deviceId,
        // edgeFlags, source and flags, all zero except the precisions.
        run.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test // points list, filters popup: filters popup, one spinner per filter, choices kept, list refreshed, empty result alerted
    public void filters() throws Exception {
        // C is Eau, A is Eau and Ancien, B is Pierre; the first choice of each filter (Toutes,
        // Tous) is the one for no filtering.
        AppRun.install("filtres", "filtres.gpx", "<gpx><metadata><extensions><filtre title=\"Matière\">Toutes,Eau,Pierre,Bois</filtre>"
                + "<filtre title=\"Âge\">Tous,Ancien</filtre></extensions></metadata>" + wpt("C", "{\"Filters\":\"Eau\"}", "")
                + wpt("A", "{\"Filters\":\"Eau,Ancien\"}", "") + wpt("B", "{\"Filters\":\"Pierre\"}", "") + "</gpx>");
        start();
        run.click(R.id.button2);
        assertEquals("[A, B, C]", run.texts().toString());
        // Eau keeps A and C, adding Ancien keeps only A, and Bois then matches nothing. That
        // brings the alert, and the filters popup stays open.
        pick(0, 1);
        assertEquals("[A, C]", run.texts().toString());
        assertEquals(1, spinner(0).getSelectedItemPosition());
        pick(1, 1);
        assertEquals("[A]", run.texts().toString());
        pick(0, 3);
        assertEquals("Aucun point ne correspond aux filtres choisis.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(dlg().isShowing() && dlg().findViewById(R.id.llfilters) != null);
        // Putting both filters back on their first choices shows all three points again.
        spinner(0).setSelection(0);
        pick(1, 0);
        assertEquals("[A, B, C]", run.texts().toString());
        run.click(R.id.button2);
        // A filter choice that matches nothing also brings the alert when the list is opened
        // again.
        pick(0, 3);
        run.click(R.id.button2);
        assertEquals("Aucun point ne correspond aux filtres choisis.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Opens the filters popup with button3 if it is not showing. In llfilters each title is
     * followed by its spinner, so spinner i is child 2i + 1.
     */
    Spinner spinner(int i) {
        if (dlg() == null || !dlg().isShowing() || dlg().findViewById(R.id.llfilters) == null) run.click(R.id.button3);
        return (Spinner) ((ViewGroup) dlg().findViewById(R.id.llfilters)).getChildAt(2 * i + 1);
    }

    void pick(int i, int item) {
        spinner(i).setSelection(item);
        run.settle(100);
        dlg().findViewById(R.id.ok).performClick();
        run.settle(600);
    }

    String prefs() {
        // A TreeMap sorts the keys, so the expected string has a fixed order.
        java.util.TreeMap<String, Object> m = new java.util.TreeMap<>(PreferenceManager.getDefaultSharedPreferences(run.activity).getAll());
        m.keySet().retainAll(java.util.Arrays.asList("Alertloin", "Followgps", "Language", "Modeeco", "Poiauto", "Sonok"));
        return m.toString();
    }

    /** Stands in for the platform's PDF engine (pdfium), which Robolectric lacks: a document of two 100 x 150 pages. */
    @Implements(PdfRenderer.class)
    public static class PdfStandIn {
        /**
         * A new renderer clears the recorded pages, so each opened document starts a fresh record.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor f) { pages.clear(); }
        @Implementation protected int getPageCount() { return 2; }
        @Implementation protected PdfRenderer.Page openPage(int n) {
            pages.add(n);
            // Builds a Page through its (PdfRenderer, int) constructor, which PageStandIn replaces
            // with an empty body, so the null renderer is never used.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, n));
        }
        @Implementation protected void close() { }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        @Implementation protected void __constructor__(PdfRenderer r, int n) { }
        /**
         * Every page is 100 x 150, and render leaves the bitmap as it is.
         */
        @Implementation protected int getWidth() { return 100; }
        @Implementation protected int getHeight() { return 150; }
        @Implementation protected void render(Bitmap b, Rect r, Matrix m, int mode) { }
        @Implementation protected void close() { }
    }
}
