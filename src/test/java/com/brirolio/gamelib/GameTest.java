/*
 * Robolectric tests that play whole games inside the running app. Each test installs a parcours
 * made up of generated files through AppRun, or uses the bundled one. It then drives the game with
 * taps in game units, typed text, raw multi-finger events, drag and drop, permission answers and
 * activity results. Finally it checks the shown views, the @<name>.game.prf file, the map camera,
 * the media player, the web views and the stub survey and quiz servers. Small static builders turn
 * compact arguments into the sequence, task, action and display JSON that the .game files use.
 */
package com.brirolio.gamelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.lcdapp.AppRun;
import com.brirolio.lcdapp.MainActivity;
import com.brirolio.lcdapp.R;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;
import com.brirolio.stubs.StubServers;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {
    /**
     * The track has a single waypoint P1, and the map display test expects the camera to be moved
     * to these exact coordinates.
     */
    static final String GPX = "<gpx version='1.1' xmlns='http://www.topografix.com/GPX/1/1'><metadata><name>G</name></metadata>"
            + "<wpt lat='45.66' lon='3.09'><name>P1</name><type>0</type></wpt></gpx>";
    AppRun run;
    /**
     * Extra top-level .game fields appended by play; the value is empty unless a test sets it
     * before calling play.
     */
    String size = "";

    static String j(String s) { return s.replace('\'', '"'); }
    static String seq(String name, String... tasks) { return "{'Name':'" + name + "','Tasks':[" + String.join(",", tasks) + "]}"; }
    /**
     * A null action leaves out the Act key, so the task only shows its displays.
     */
    static String task(String act, String... disps) { return "{'Disp':[" + String.join(",", disps) + "]" + (act == null ? "" : ",'Act':" + act) + "}"; }
    static String act(int type, String text, String... disps) { return "{'Type':" + type + (text == null ? "" : ",'Text':'" + text + "'") + ",'Disp':[" + String.join(",", disps) + "]}"; }
    /**
     * The four optional ints become Left, Top, Right, Bottom of the Rect in game units; with none
     * given, the display has no Rect.
     */
    static String d(int type, String t0, int... r) {
        return "{'Type':" + type + ",'Coul':0,'Text0':'" + t0 + "','Text':{}" + (r.length == 0 ? "" : ",'Rect':{'Left':" + r[0] + ",'Top':" + r[1] + ",'Right':" + r[2] + ",'Bottom':" + r[3] + "}") + "}";
    }
    /**
     * A type 0 action without text; the tests expect such a task to wait until a tap on the game
     * area.
     */
    static final String WAIT = "{'Type':0}";

    /**
     * After g.gpx and g.game, the extra arguments are name/content pairs, strings or byte arrays;
     * the 3.5 s settle lets the app get past its start screens before the checks.
     */
    void play(String seqs, Object... files) throws Exception {
        List<Object> e = new ArrayList<>(List.of("g.gpx", j(GPX), "g.game", j("{'Seq':[" + seqs + "]" + size + "}")));
        e.addAll(List.of(files));
        AppRun.install("g", e.toArray());
        run = AppRun.start();
        run.settle(3500);
    }

    /**
     * Depth first in tree order; children of a hidden group are still visited, but they are not
     * shown either, so none of them is collected.
     */
    static List<View> views(View v, List<View> out) {
        if (v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
    <T> List<T> all(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (View v : views(run.activity.getWindow().getDecorView(), new ArrayList<>())) if (c.isInstance(v)) out.add(c.cast(v));
        return out;
    }
    TextView text(String s) {
        for (TextView t : all(TextView.class)) if (t.getText().toString().contains(s)) return t;
        return null;
    }
    int vis(int id) { return run.activity.findViewById(id).getVisibility(); }
    /**
     * While the game is full screen, the game frame is visible and the base row is gone; when it
     * is not, the frame is invisible and the row is visible.
     */
    void fullscreen(boolean on) {
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, vis(R.id.framerun));
        assertEquals(on ? View.GONE : View.VISIBLE, vis(R.id.baserow));
    }
    /**
     * Only the first EditText is used, and the Done action is what submits the typed text.
     */
    void type(String s) {
        EditText et = all(EditText.class).get(0);
        et.setText(s);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run.settle(100);
    }
    static String file(String name) throws Exception { return new String(Files.readAllBytes(Misc.givefile(name).toPath())); }
    /**
     * Game units are turned into pixels with GameRect.adapt and offset by the frame's position in
     * the window.
     */
    void tapgame(int x, int y) {
        int[] l = new int[2];
        run.activity.findViewById(R.id.framerun).getLocationInWindow(l);
        run.tap(l[0] + GameRect.adapt(x), l[1] + GameRect.adapt(y));
    }
    /**
     * The waypoint comes from the current game's gpx, and the map projection gives its pixel
     * position inside the map view.
     */
    void tapmarker(String name) {
        Waypoint w = Game.gpx.findpoi(name);
        Point p = Carte.gmap.getProjection().toScreenLocation(new LatLng(w.latitude, w.longitude));
        int[] l = new int[2];
        run.activity.findViewById(R.id.map).getLocationInWindow(l);
        run.tap(l[0] + p.x, l[1] + p.y);
        run.settle(500);
    }
    void lcdamap() {
        run = AppRun.start();
        run.settle(3500);
        run.click(R.id.parcours);
        run.settle(1500);
    }
    /**
     * Builds one event for n fingers 20 px apart, 10 px inside the view's top-left corner, with
     * pointer ids 0 to n-1, and sends it through the activity.
     */
    void fingers(View v, int action, int n) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = l[0] + 10 + 20 * i;
            pc[i].y = l[1] + 10;
        }
        run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    static byte[] png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }
    /**
     * The camera box is the parent of the first shown SurfaceView, or null while no preview is up.
     */
    ViewGroup camerabox() {
        List<SurfaceView> s = all(SurfaceView.class);
        return s.isEmpty() ? null : (ViewGroup) s.get(0).getParent();
    }

    // Game: a game-only parcours plays its first sequence full screen (typed text with #U, #var# and a timer in a text, kept in the .prf), then gives the screen back
    @Test
    public void gameOnlyParcours() throws Exception {
        // With Width 400 and Height 500, the frame height must be its width times 500/400.
        size = ",'Width':400,'Height':500";
        play(seq("first", task(act(2, "#U", d(2, "Nom")), d(0, "#FF336699")), task(WAIT, d(2, "Bonjour #game.saisie# #timer1#"))));
        fullscreen(true);
        View fr = run.activity.findViewById(R.id.framerun);
        assertEquals(fr.getWidth() * 500 / 400, fr.getHeight());
        assertEquals(0xFF336699, ((ColorDrawable) fr.getBackground()).getColor());
        // Typed as "zoe" but expected to be shown and saved as "ZOE", because of the #U text of
        // the type 2 action.
        type("zoe");
        assertNotNull(text("Bonjour ZOE 0:00"));
        // timer1 keeps running during settle and is shown as m:ss.
        assertTrue(run.waitfor(() -> text("Bonjour ZOE 0:02") != null));
        assertTrue(file("@g.game.prf").contains("\"game.saisie\":\"ZOE\""));
        // The tap ends the last wait of the only sequence, so the game ends and the normal screen
        // comes back.
        tapgame(200, 250);
        fullscreen(false);
        assertNull(text("Bonjour"));
    }

    // Game and QCM (game actions): the bundled point "Le quiz" runs its game from its marker; the answer is shown, kept, and the game ends after its 10 s wait
    @Test
    public void pointGame() throws Exception {
        lcdamap();
        tapmarker("Le quiz");
        fullscreen(true);
        assertNotNull(text("Le quiz des Chambres"));
        tapgame(300, 900);
        text("De l'eau et de bonnes chaussures").performClick();
        run.settle(100);
        assertNotNull(text("Votre réponse : 2"));
        // The chosen answer, 2, is kept as game.qcm in the bundled parcours's .prf.
        assertTrue(file("@lcda.game.prf").contains("\"game.qcm\":\"2\""));
        // Just over the 10 s wait, after which the game is expected to have ended.
        run.settle(10100);
        fullscreen(false);
        assertNull(text("Votre réponse"));
    }

    // Game: the init sequence full screen, then the first one; back during the game runs its "backpress" sequence
    @Test
    public void initFirstBackSequences() throws Exception {
        play(seq("init", task(WAIT, d(2, "Init"))) + "," + seq("first", task(WAIT, d(2, "Jeu"))) + "," + seq("backpress", task(WAIT, d(2, "Retour"))));
        assertNotNull(text("Init"));
        fullscreen(true);
        // The tap ends the init sequence's wait, and the first sequence follows.
        tapgame(300, 500);
        assertNull(text("Init"));
        assertNotNull(text("Jeu"));
        // Back runs the backpress sequence in place of the current one, and the screen stays full.
        run.activity.onBackPressed();
        run.settle(100);
        assertNotNull(text("Retour"));
        assertNull(text("Jeu"));
        fullscreen(true);
    }

    // Game: back in a nested game without back sequence, confirmed, ends it by force and gives the screen back to the parent parcours
    @Test
    public void forcedEnd() throws Exception {
        // A second parcours is zipped into the files directory; the bundled point "Vers le hameau"
        // opens it as a nested game through button3.
        AppRun.zip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "lcdb.zip"), "lcdb.gpx", j(GPX),
                "lcdb.game", j("{'Seq':[" + seq("first", task(WAIT, d(2, "Hameau"))) + "]}"));
        lcdamap();
        tapmarker("Vers le hameau");
        run.click(R.id.button3);
        run.settle(2000);
        assertNotNull(text("Hameau"));
        fullscreen(true);
        run.activity.onBackPressed();
        run.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle(2000);
        assertNull(text("Hameau"));
        fullscreen(false);
        assertEquals("lcda.gpx", Game.gpx.filename);
        assertFalse(Game.isrunning());
    }

    // Game actions: wait N s, zone needing two fingers (#MULTI), zone action without text, puzzle 2x1 solved by drag and drop
    @Test
    public void waitZonePuzzle() throws Exception {
        // Tasks in order: a 1 s wait, a zone needing two fingers, a zone that needs no text, a 2x1
        // puzzle of an 80x40 picture, then a text showing game.qcm.
        play(seq("first", task("{'Type':0,'Text':'1'}", d(2, "Attente")),
                task(act(7, "#MULTI1,2", d(2, "Deux doigts", 0, 0, 599, 99), d(2, "z", 100, 400, 299, 599))),
                task(act(7, null, d(2, "Sans texte", 0, 0, 599, 99), d(2, "z", 100, 400, 299, 599))),
                task(act(5, null, d(1, "pz.png", 0, 200, 399, 399), d(2, "2x1"))),
                task(WAIT, d(2, "Zone #game.qcm#"))), "pz.png", png(80, 40));
        assertNotNull(text("Attente"));
        run.settle(1100);
        assertNotNull(text("Deux doigts"));
        View zone = null;
        // The zone is the TextView tagged with a MultiTouch; if there are several, the last one
        // found is kept.
        for (View v : all(TextView.class)) if (v.getTag() instanceof MultiTouch) zone = v;
        fingers(zone, MotionEvent.ACTION_DOWN, 1);
        // A single finger going down and up must leave the task in place.
        fingers(zone, MotionEvent.ACTION_UP, 1);
        assertNotNull(text("Deux doigts"));
        fingers(zone, MotionEvent.ACTION_DOWN, 1);
        // The second finger's down event carries pointer index 1 in the action bits.
        fingers(zone, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
        fingers(zone, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
        fingers(zone, MotionEvent.ACTION_UP, 1);
        run.settle(100);
        assertNotNull(text("Sans texte"));
        // One tap at 200,500 lies inside the zone 100..299 by 400..599, which is enough for the
        // zone without text.
        tapgame(200, 500);
        run.settle(100);
        List<ImageView> tiles = all(ImageView.class);
        assertEquals(2, tiles.size());
        // A drop swaps the two tiles; the loop stops once "Zone" shows, so at most two swaps are
        // tried whatever the starting order.
        for (int i = 0; i < 2 && text("Zone") == null; i++) {
            tiles.get(0).performLongClick();
            tiles.get(1).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
            run.settle(100);
        }
        assertNotNull(text("Zone 1"));
    }

    // Game actions: photo after the camera -> micro -> storage permissions, scan handed over and its result back through onActivityResult 2000, panorama handed to launch360 (empty: the game waits)
    @Test
    public void captureScanPanorama() throws Exception {
        // Photo (3), scan with the database "cible" (6), panorama of pano.jpg (4), then a final
        // wait.
        play(seq("first", task(act(3, null)), task(act(6, "cible")), task(act(4, "pano.jpg"), d(2, "Vu #game.saisie#")), task(WAIT, d(2, "Fin"))));
        // No camera preview appears before the permissions are answered.
        assertNull(camerabox());
        run.answerallpermissions();
        ViewGroup box = camerabox();
        box.getChildAt(1).performClick();
        box.getChildAt(3).performClick();
        run.settle(100);
        boolean photo = false;
        // The photo is expected as a file named #photo_*.jpg in the files directory.
        for (String f : Misc.givefile("").list()) photo |= f.matches("#photo_.*\\.jpg");
        assertTrue(photo);
        assertEquals("cible", Game.intentvuforia.getStringExtra("database"));
        // The scan result comes back as request code 2000, and its Vuforia_detect extra becomes
        // game.saisie.
        shadowOf(run.activity).callOnActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra("Vuforia_detect", "cible2"));
        run.settle(1000);
        assertNotNull(text("Vu cible2"));
        // Nothing returns from the panorama, so the game stays on that task: "Fin" is not shown
        // and the game is still running.
        assertEquals("pano.jpg", Game.launch360.param);
        assertNull(text("Fin"));
        assertTrue(Game.isrunning());
    }

    /**
     * Reads back what the stub survey server lists for the current parcours prop and the game g.
     */
    String survey() throws Exception {
        return new String(new URL("https://www.survey.example/surveylist.php?prop=" + Game.parcours.prop + "&game=g").openStream().readAllBytes());
    }

    // Game actions: extern SEND three times then GETADD against the survey server: the variable read back adds the values sent, a text with & and = kept whole
    @Test
    public void externSurvey() throws Exception {
        StubServers.survey();
        // Each typed task asks for a value and the SEND task that follows sends the current
        // game.saisie.
        String send = task(act(8, "SEND#game.saisie")), typed = task(act(2, null, d(2, "Valeur")));
        play(seq("first", typed, send, typed, send, typed, send, task(WAIT, d(2, "Envoi")), task(act(8, "GETADD")), task(WAIT, d(2, "Fin"))));
        type("7");
        type("5");
        type("a b&c=d");
        assertNotNull(text("Envoi"));
        // All three values must reach the server, and the one with & and = must arrive whole.
        assertTrue(run.waitfor(() -> { try { return survey().contains("\"7\"") && survey().contains("\"5\"") && survey().contains("\"a b&c=d\""); } catch (Exception e) { return false; } }));
        run.settle(300);
        tapgame(300, 500);
        // GETADD is expected to combine the values as mode 16 does: 7+5 = 12, then the text is
        // appended after a comma, giving "12,a b&c=d".
        assertTrue(run.waitfor(() -> { try { return file("@g.game.prf").contains("\"game.saisie\":\"12,a b&c=d\""); } catch (Exception e) { return false; } }));
        assertNotNull(text("Fin"));
    }

    // Game displays: colour, picture with an animation {|n|...|}, window open and close
    @Test
    public void colourPictureWindow() throws Exception {
        // A frame colour, a window 400x400 at 100,200, a picture with an animation inside it and a
        // text; the next task closes the window with a type 5 display.
        play(seq("first", task(WAIT, d(0, "#FF102030"), d(4, "#FF00FF00", 100, 200, 499, 599), d(1, "{|1|AX10,T100,L3|}pz.png", 0, 0, 99, 49), d(2, "Fenetre")),
                task(WAIT, d(5, ""), d(2, "Ferme"))), "pz.png", png(80, 40));
        assertEquals(0xFF102030, ((ColorDrawable) run.activity.findViewById(R.id.framerun).getBackground()).getColor());
        ImageView iv = all(ImageView.class).get(0);
        View wind = (View) text("Fenetre").getParent();
        // The picture and the text are both children of the window view.
        assertEquals(wind, iv.getParent());
        assertEquals(0xFF00FF00, ((ColorDrawable) wind.getBackground()).getColor());
        // The window is 400 of the 600 units wide, so its width is that fraction of the frame's
        // width.
        assertEquals(run.activity.findViewById(R.id.framerun).getWidth() * 400 / 600, wind.getWidth());
        // The animation is expected to leave the picture shifted by three times adapt(10).
        assertEquals(3 * GameRect.adapt(10), iv.getTranslationX(), 0.1);
        tapgame(300, 400);
        assertNull(text("Fenetre"));
        assertNotNull(text("Ferme"));
    }

    // Game displays: map (camera to the point), sound, web pages from a file, from http and from a missing file
    @Test
    public void mapSoundWeb() throws Exception {
        File son = new File(RuntimeEnvironment.getApplication().getFilesDir(), "son.mp3");
        // The shadow player only plays sources it knows, so son.mp3 is registered with a 60000 ms
        // length, and the listener collects every player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(son.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // The map display names point P1 and zoom 19; the web displays use a local file, an http
        // address and a file that does not exist.
        play(seq("first", task(WAIT, d(6, "P1#19#500#375"), d(7, "son.mp3"), d(8, "page.html", 0, 0, 299, 299), d(8, "http://media.example/q.html", 300, 0, 599, 299), d(8, "absent.html", 0, 300, 299, 599))),
                "son.mp3", "x", "page.html", "<p>Page</p>");
        run.settle(1100);
        assertEquals(45.66, Carte.gmap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(3.09, Carte.gmap.getCameraPosition().target.longitude, 1e-6);
        assertEquals(19, Carte.gmap.getCameraPosition().zoom, 0.01);
        ShadowMediaPlayer p = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(son.getAbsolutePath()), p.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        List<WebView> wv = all(WebView.class);
        // The local page loads through a file URL, the http address stays unchanged, and the
        // missing file is passed on as its bare name.
        assertTrue(shadowOf(wv.get(0)).getLastLoadedUrl().matches("file:.*/page\\.html"));
        assertEquals("http://media.example/q.html", shadowOf(wv.get(1)).getLastLoadedUrl());
        assertEquals("absent.html", shadowOf(wv.get(2)).getLastLoadedUrl());
    }

    // Game displays: LOCAL web page from the quiz server found on the wifi network, and a photo sent to it by rspro:photo#
    @Test
    public void localQuizServer() throws Exception {
        // The stub quiz server uses this directory, and the test looks for the received photo in
        // it.
        File dir = Files.createTempDirectory("quiz").toFile();
        StubServers.quiz(dir);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(wi)).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
        play(seq("first", task(null, d(8, "LOCAL", 0, 0, 599, 999))));
        WebView wv = all(WebView.class).get(0);
        assertTrue(run.waitfor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null));
        assertEquals("http://127.0.0.1:3000", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("location.replace('http://127.0.0.1:3000')"));
        // The page asking for rspro:photo#3 opens the camera, and the photo taken is expected on
        // the server as photo3.jpg.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "rspro:photo#3");
        camerabox().getChildAt(1).performClick();
        assertTrue(run.waitfor(() -> new File(dir, "photo3.jpg").exists()));
    }
}
