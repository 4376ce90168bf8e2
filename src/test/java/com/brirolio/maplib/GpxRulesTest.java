/*
 * Unit tests of the GPX parser and the point records, built from small GPX strings rather than
 * files. load() wraps a body in a GPX 1.1 header, parses it and then runs diesefiltre, so every
 * test sees a fully prepared GPX. TRACK gives one track of two segments with a type-6 point, and
 * POINTS gives three waypoints lying 11, 22 and 33 m north of latitude 45 on longitude 3: G, a
 * type-9 game point linked to quiz, then B with filter Pierre and A with filters Eau and Bois. The
 * nearpoint, listpoi and trackdistance tests depend on these exact distances.
 */
package com.brirolio.maplib;

import static org.junit.Assert.*;

import android.location.Location;

import com.brirolio.misclib.Liste;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpxRulesTest {
    /**
     * The body must close the gpx element itself; null context and null argument are enough for
     * parsing from datagpx.
     */
    static GPX load(String body) {
        GPX g = new GPX(null);
        g.datagpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">" + body;
        g.GPXload(null);
        g.diesefiltre();
        return g;
    }

    /**
     * Every point sits on longitude 3.0, so distances come from latitude alone: 0.0001 degree is
     * about 11.11 m.
     */
    static String pt(String tag, double lat, double ele, String inner) {
        return "<" + tag + " lat=\"" + lat + "\" lon=\"3.0\"><ele>" + ele + "</ele>" + inner + "</" + tag + ">";
    }

    static Location at(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(3.0);
        return l;
    }

    /**
     * Turns a listpoi result into its labels, which may carry a distance, for one string
     * comparison.
     */
    static String names(Liste[] l) {
        List<String> s = new ArrayList<>();
        for (Liste r : l) s.add(r.toString());
        return s.toString();
    }

    /**
     * Col, the second point, is type 6, which starts a stage; the second segment begins far north,
     * so the gap between segments must not be counted.
     */
    static final String TRACK = "<trk><trkseg>" + pt("trkpt", 45.0, 100, "") + pt("trkpt", 45.001, 110, "<name>Col</name><type>6</type>")
            + pt("trkpt", 45.002, 105, "") + "</trkseg><trkseg>" + pt("trkpt", 45.1, 120, "") + pt("trkpt", 45.101, 125, "") + "</trkseg></trk>";

    /**
     * B and A carry filter words in their JSON cmt; G is a game point, shown only once games are
     * enabled.
     */
    static final String POINTS = pt("wpt", 45.0002, 0, "<name>B</name><cmt>{\"Filters\":\"Pierre\"}</cmt>")
            + pt("wpt", 45.0003, 0, "<name>A</name><cmt>{\"Filters\":\"Eau, Bois\"}</cmt>")
            + pt("wpt", 45.0001, 0, "<name>G</name><link href=\"quiz\"/><type>9</type>");

    @Test // GPX parsing: points and their media, metadata preferences (prefix ignored), '#' points apart, a broken file keeps what came before
    public void parsing() {
        // The lcd: prefix on menu is ignored, the description is trimmed, and the point named
        // Cassé is left unclosed to break the file.
        GPX g = load("<metadata><desc> Une balade </desc><extensions><lcd:menu>true</lcd:menu><languages>fr, en</languages><modecarte>3</modecarte><filesdir>media</filesdir>"
                + "<filtre title=\"Type\">Tous,Eau,Pierre</filtre></extensions></metadata>"
                + pt("wpt", 45.1, 500, "<name>Source</name><desc>Fraîche</desc><cmt>{\"Photo\":\"s.mp4\",\"Sound\":\"s.mp3\",\"TTS\":true}</cmt>"
                + "<link href=\"x.zip\"><text>voir</text></link><type>7</type>")
                + pt("wpt", 45.2, 0, "<name>#Credits</name>") + pt("wpt", 45.3, 0, "<name>Doc</name><cmt>{\"Photo\":\"d.pdf\",\"Photo2\":\"b.jpg\"}</cmt>")
                + pt("wpt", 45.4, 0, "<name>Web</name><cmt>{\"Photo\":\"http://h/p.jpg\"}</cmt>")
                + pt("wpt", 45.5, 0, "<name>Note</name><cmt>à voir</cmt>") + "<wpt lat=\"45.6\" lon=\"3\"><name>Cassé</name></gpx>");
        // Source, Doc, Web and Note only: the # point is kept apart and the broken point is
        // dropped along with what follows.
        assertEquals(4, g.poi.length);
        assertEquals("Une balade", g.pref.accroche);
        // haslng matches EN against the listed en, so the language check ignores case.
        assertTrue(g.ismenu() && g.hasfilters() && g.pref.haslng("EN") && !g.pref.haslng("de") && !g.isempty());
        assertEquals("3 media", g.pref.modecarte + " " + g.pref.filesdir);
        assertEquals("Type [Tous, Eau, Pierre]", g.pref.filtres.get(0).title + " " + java.util.Arrays.toString(g.pref.filtres.get(0).items));
        Waypoint s = g.poi[0];
        assertEquals("Source Fraîche x.zip 7 500.0", s.name + " " + s.desc + " " + s.link + " " + s.typeinfo + " " + s.altitude);
        // An mp4 Photo counts as a video and not as a photo.
        assertTrue(s.hasvideo() && !s.hasphoto() && s.hastts() && "s.mp3".equals(s.hassoundname()));
        Waypoint d = g.existpoi("Doc"), w = g.existpoi("Web"), n = g.existpoi("Note");
        assertEquals("d.pdf b.jpg null", d.haspdfname() + " " + d.hasphotoname(1) + " " + d.hasphotoname(2));
        // A web address in Photo is neither a photo nor a local file; a cmt that is not JSON is
        // kept as plain text.
        assertTrue(w.hashttpname() != null && !w.hasphoto() && n.hasphotoname(0) == null && "à voir".equals(n.cmt));
        // The # point is reachable through existpoi but is not among the shown points.
        assertNotNull(g.existpoi("#Credits"));
        assertNull(g.findpoi("Cassé"));
        g = load(POINTS + TRACK + "</gpx>");
        // Without metadata the defaults are no menu, no filters, an empty teaser, null languages
        // and map mode -1.
        assertTrue(!g.ismenu() && !g.hasfilters() && g.pref.accroche.isEmpty() && g.pref.languages == null && g.pref.modecarte == -1);
    }

    @Test // distances per segment (no gap crossed), stages after a type-6 point, ascent, totals
    public void distancesAndStages() {
        GPX g = load(TRACK + "</gpx>");
        Track t = g.trk[0];
        // Per point: distance, stage distance, ascent and stage number, for example the third
        // point: 222.26 m in all but 111.13 m from Col, and ascent still 10 because 110 to 105
        // goes down.
        double[][] expect = {{0, 0, 0, 1}, {111.13, 111.13, 10, 0}, {222.26, 111.13, 10, 2}, {222.26, 111.13, 10, 0}, {333.4, 222.26, 15, 0}};
        int i = 0;
        for (Segment s : t.seg)
            for (Waypoint w : s.wpt) {
                // The fourth point repeats the third's distance and ascent: crossing from segment
                // one to segment two adds nothing.
                assertArrayEquals(expect[i++], new double[]{w.distance, w.distanceetape, w.denivelee, w.etape}, 0.05);
            }
        assertEquals(333.4, t.distancetotale, 0.05);
        // Only climbs count: 100 to 110, then 120 to 125 within the second segment, giving 15.
        assertEquals(15, t.deniveleetotale, 0.001);
        assertEquals(2, g.nbetape());
        assertEquals(100, g.optim.getminalt(), 0);
        assertEquals(125, g.optim.getmaxalt(), 0);
        assertEquals("Col", g.findpoi("Col").name);
    }

    @Test // nearpoint: the nearest shown point within the radius, filters and game points apply; trackdistance on and off the track
    public void nearpointAndTrackdistance() {
        GPX g = load(POINTS + TRACK + "</gpx>");
        // B at 22 m is the nearest shown point within 35 m, since G is hidden until games are
        // enabled.
        assertEquals("B", g.nearpoint(at(45.0), 35).name);
        // At 20 m radius even B, at 22 m, is out of reach.
        assertNull(g.nearpoint(at(45.0), 20));
        g.setwithgame(true);
        assertEquals("G", g.nearpoint(at(45.0), 35).name);
        g.pref.filtres.add(new Filtre("Type", new String[]{"Tous", "Eau"}));
        g.pref.selected = new int[]{1};
        // With Eau selected, B (Pierre) and G (no filters) drop out, and A at 33 m is beyond 30 m.
        assertNull(g.nearpoint(at(45.0), 30));
        assertEquals("A", g.nearpoint(at(45.0), 35).name);
        // memopoint returns the point found by the last nearpoint call.
        assertEquals("A", g.memopoint().name);
        assertTrue(g.trackdistance(45.0011, 3.0));
        // Track 0, segment 0, point 1 (Col) is nearest: 11.11 m away and 111.13 plus 11.11, about
        // 122.25 m, from the start.
        assertEquals("0 0 1", g.memoi + " " + g.memoj + " " + g.memok);
        assertEquals(11.11, g.disttrack, 0.05);
        assertEquals(122.25, g.distdepart, 0.05);
        assertTrue(g.trackdistance(45.2, 3.0));
        assertEquals("0 1 1", g.memoi + " " + g.memoj + " " + g.memok);
        // 45.2 is nearest to the second segment's last point at 45.101: 0.099 degree, about 11002
        // m.
        assertEquals(11002, g.disttrack, 5);
        // A file with no track gives false.
        assertFalse(load(POINTS + "</gpx>").trackdistance(45.0, 3.0));
    }

    @Test // listpoi: shown points by name, filters, distance from a location, null when none is left
    public void listpoi() {
        GPX g = load(POINTS + "</gpx>");
        // With the last argument false the file order B, A is kept; G stays hidden.
        assertEquals("[B, A]", names(g.listpoi(true, null, false)));
        g.setwithgame(true);
        assertEquals("[A, B, G]", names(g.listpoi(true, null, true)));
        // With a location each label gets its rounded distance, while the order stays by name.
        assertEquals("[A (33 m), B (22 m), G (11 m)]", names(g.listpoi(true, at(45.0), true)));
        g.pref.filtres.add(new Filtre("Type", new String[]{"Tous", "Pierre", "bois", "Sable"}));
        // Index 2 selects bois, which still matches A's Bois, so filter words are compared without
        // case.
        g.pref.selected = new int[]{2};
        assertEquals("[A]", names(g.listpoi(true, null, true)));
        // With the first argument false filters are ignored and all three points come back.
        assertEquals(3, g.listpoi(false, null, true).length);
        assertSame(g.existpoi("A"), g.listpoi(true, null, true)[0].obj);
        g.pref.selected = new int[]{3};
        // Sable matches no point, so the result is null rather than an empty array.
        assertNull(g.listpoi(true, null, true));
    }

    @Test // link forms: x.gpx, dir/x.zip, CODE@code/n/x.zip, CODE@?, a game link, a web link
    public void links() {
        String[] links = {"b.gpx", "dir/c.zip", "CODE@XY/7/w.zip", "CODE@?", "quiz", "http://site.fr/a.html", null};
        // A plain .gpx name is loaded later; a path, a code link or a code with ? is loaded at
        // once; game links, web links and null are no gpx.
        String[] expect = {"true null b.gpx", "true dir/c.zip dir/c.zip", "true CODE@XY/7/w.zip CODE@XY/7/w.zip", "true CODE@? CODE@?",
                "false null null", "false null null", "false null null"};
        for (int i = 0; i < links.length; i++) {
            Waypoint w = new Waypoint();
            w.link = links[i];
            w.typeinfo = 9;
            assertEquals(expect[i], w.hasgpx() + " " + w.toloadgpx() + " " + w.immediategpx());
            w.typeinfo = 0;
            // Whatever the link, immediategpx needs type 9; a point of type 0 never gives one.
            assertNull(w.immediategpx());
        }
    }

    @Test // point records: PointX JSON in and out, and its media rules as documented
    public void pointX() throws Exception {
        PointX p = new PointX(new JSONObject("{\"Photo\":\"a.jpg\",\"Photo2\":\"\",\"Filters\":\"Eau\"}"));
        // Output order is Photo, Photo2, TTS, Filters; an empty Photo2 is kept, and TTS defaults
        // to false.
        assertEquals("{\"Photo\":\"a.jpg\",\"Photo2\":\"\",\"TTS\":false,\"Filters\":\"Eau\"}", p.createjson().toString());
        assertEquals("{\"TTS\":false}", new PointX(null).createjson().toString());
        assertFalse(p.isempty() || p.isonlyonepicture() || p.isdiaporama());
        p.filters = null;
        // One picture only once filters are cleared: the filters alone kept a.jpg from counting as
        // a single picture.
        assertTrue(p.isonlyonepicture());
        p.photo2 = "b.jpg";
        assertTrue(p.isdiaporama() && !p.isonlyonepicture());
        p = new PointX(new JSONObject("{\"Photo\":\"v.mp4\",\"Photo2\":\"b.jpg\",\"TTS\":true}"));
        assertTrue(p.isvideo() && !p.isdiaporama() && !p.ispdf() && !p.ishttp() && !p.hassound());
        p.photo = "v.MP4";
        // The video check is case-sensitive: v.MP4 is not a video.
        assertFalse(p.isvideo());
        p.photo = "doc.pdf";
        // A pdf with a second photo counts as both a pdf and a slideshow.
        assertTrue(p.ispdf() && p.isdiaporama());
        p = new PointX(new JSONObject("{\"Photo\":\"\",\"Sound\":\"\",\"TTS\":true}"));
        // Empty Photo and Sound count as absent; TTS is kept.
        assertTrue(p.isempty() && !p.hassound() && !p.isonlyonepicture() && p.ttsok);
        p.photo = "http://h/p.jpg";
        assertTrue(p.ishttp() && !p.isempty());
    }

    @Test // point records: PointSAV defaults, a missing Name or Type, empty strings dropped except Suivi
    public void pointSAV() throws Exception {
        PointSAV p = new PointSAV();
        // The empty record: no name, type 2 and follow-up Nouveau.
        assertEquals("{\"Name\":\"\",\"Type\":2,\"Suivi\":\"Nouveau\"}", p.createjson().toString());
        p = new PointSAV(new JSONObject("{\"Type\":1,\"Photo\":\"a.jpg\",\"Suivi\":\"Fait\"}"));
        // Without Name the whole input is dropped and the record falls back to the defaults.
        assertEquals("{\"Name\":\"\",\"Type\":2,\"Suivi\":\"Nouveau\"}", p.createjson().toString());
        p = new PointSAV(new JSONObject("{\"Name\":\"Borne\",\"Photo\":\"a.jpg\"}"));
        // With Name but no Type the name is kept, type falls back to 2 and the photo is not read.
        assertEquals("Borne 2 null", p.name + " " + p.type + " " + p.photo);
        String all = "{\"Name\":\"Borne\",\"Type\":3,\"Photo\":\"a.jpg\",\"Photo2\":\"b.jpg\",\"Photo3\":\"c.jpg\",\"Suivi\":\"\",\"Typo\":\"T\","
                + "\"Nature\":\"N\",\"Jalon\":\"J\",\"Implant\":\"I\",\"Direct\":\"D\",\"Etat\":\"E\",\"CondImplant\":\"C\",\"Dimension\":\"X\"}";
        p = new PointSAV(new JSONObject(all));
        // A full record is written back unchanged, including an empty Suivi.
        assertEquals(all, p.createjson().toString());
        p.photo2 = "";
        p.etat = "";
        p = new PointSAV(p.createjson());
        // After a round trip the emptied Photo2 and Etat become null, while Suivi keeps its empty
        // string.
        assertEquals("null null ", p.photo2 + " " + p.etat + " " + p.suivi);
    }
}
