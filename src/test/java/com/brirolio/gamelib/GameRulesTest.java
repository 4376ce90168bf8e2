/*
 * Robolectric unit tests that check the game rules one piece at a time, without starting the app:
 * variable modes and their persistence, timer and #var# text evaluation, rectangle size and
 * scaling arithmetic, and JSON round trips of displays, actions, text styles, rectangles and a
 * whole .game file. Before each test a plain Activity is built and Misc is constructed with it,
 * and the tests call Game.load and Misc.givefile only after that setup.
 */
package com.brirolio.gamelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import com.brirolio.misclib.Misc;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    Activity act;

    @Before
    public void setup() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        new Misc(act);
    }

    /**
     * Every apostrophe becomes a double quote so JSON can be written inside Java strings without
     * escapes, which means no value written this way can contain an apostrophe.
     */
    static JSONObject json(String s) throws Exception { return new JSONObject(s.replace('\'', '"')); }

    // Variables: mode 0 sets, 16 adds numbers or appends text; qcm and saisie; all kept in @<name>.game.prf and read back by load
    @Test
    public void variableModes() throws Exception {
        Game g = Game.load("r.gpx");
        g.affectvar("n", 0, "7");
        // Mode 16 on a numeric value adds, so 7 then 5 gives "12".
        g.affectvar("n", 16, "5");
        // On text, mode 16 appends with a comma: "a" then "b" reads back as "a,b", while mode 0 on
        // "m" simply replaces x by y.
        g.affectvar("s", 16, "a");
        g.affectvar("s", 16, "b");
        g.affectvar("m", 0, "x");
        g.affectvar("m", 0, "y");
        assertEquals("12", g.givevarvalue("n"));
        assertEquals("a,b", g.givevarvalue("s"));
        assertEquals("y", g.givevarvalue("m"));
        assertEquals("", g.givevarvalue("inconnue"));
        // Game.setqcm is static, so the answer 3 is read back as game.qcm by a second Game loaded
        // from the same name.
        Game.setqcm(3, 0);
        Game.setsaisie(null);
        assertEquals("", g.getsaisie());
        // A fresh load of the same name must return the values written by g, which proves they
        // were saved to the .prf and read back.
        Game h = Game.load("r.gpx");
        assertEquals("3", h.givevarvalue("game.qcm"));
        assertEquals("a,b", h.givevarvalue("s"));
        assertEquals("12", h.givevarvalue("n"));
    }

    // Text evaluation: a timer counts seconds shown as m:ss, #var# replaced in a display's file name
    @Test
    public void textEvaluation() throws Exception {
        Game g = Game.load("r.gpx");
        assertTrue(g.isvartimer("timer2"));
        assertFalse(g.isvartimer("score"));
        assertEquals("0:00", g.givedisplayvarvalue("timer2"));
        // The timer stores raw seconds: 65 is shown as 65/60 = 1 and 65%60 = 5, so "1:05", while
        // givevarvalue still returns "65".
        g.affectvar("timer2", 0, "65");
        assertEquals("1:05", g.givedisplayvarvalue("timer2"));
        assertEquals("65", g.givevarvalue("timer2"));
        g.affectvar("score", 0, "4");
        assertEquals("img4.png", g.imgtext0("img#score#.png"));
        assertEquals("", g.imgtext0(null));
    }

    // Rect scaling: position + size, pixels <-> normalized units by ratio, scale kept inside its frame with its proportions
    @Test
    public void rectScaling() {
        // Arguments are left, top, width, height; right and bottom are inclusive: 100+200-1 = 299
        // and 50+100-1 = 149.
        GameRect r = new GameRect(100, 50, 200, 100);
        assertEquals(299, r.right);
        assertEquals(149, r.bottom);
        assertEquals(200, r.l());
        assertEquals(100, r.h());
        GameRect.ratio = 1.2f;
        // adapt multiplies by the static ratio (100*1.2 = 120) and norme divides by it (120/1.2 =
        // 100).
        assertEquals(120, GameRect.adapt(100));
        assertEquals(100, GameRect.norme(120));
        GameFL frame = new GameFL(new FrameLayout(act), new GameRect(0, 0, 600, 1000));
        // Doubling only the width gives 400, so right = 100+400-1 = 499, and the bottom is
        // unchanged.
        r.scale(2, 1, frame);
        assertEquals(499, r.right);
        assertEquals(149, r.bottom);
        GameRect big = new GameRect(300, 0, 200, 100);
        // A factor of 2 would give 400x200 and end at 699, past the frame's right edge 599, so the
        // expected result is 300x150: the factor is cut to 1.5 for both axes, which keeps the
        // proportions.
        big.scale(2, 2, frame);
        assertEquals(599, big.right);
        assertEquals(149, big.bottom);
    }

    // JSON round trips of the game's parts, the text style bits, an action without Type, and a .game's sizes, sequences and zones
    @Test
    public void jsonRoundTrips() throws Exception {
        Game g = Game.load("r.gpx");
        JSONObject d = json("{'Type':2,'Rect':{'Left':1,'Top':2,'Right':3,'Bottom':4},'Text':{'Coul':-1,'Back':255,'Size':14,'Font':'f.ttf','Style':21},'Coul':256,'Text0':'t'}");
        assertEquals(d.toString(), new Display(g, d).createjson().toString());
        JSONObject a = json("{'Type':1,'Text':'q','Disp':[" + d + "]}");
        assertEquals(a.toString(), new Action(g, a).createjson().toString());
        // An action without Type is expected to serialise as Type 0 only; its Text is not written.
        assertEquals("{\"Type\":0}", new Action(g, json("{'Text':'q'}")).createjson().toString());
        GameText t = new GameText(d.getJSONObject("Text"));
        assertTrue(t.isfontbold() && t.isfontunder() && t.isfontcenter());
        assertFalse(t.isfontitalic() || t.isfontbutton());
        assertEquals("f.ttf", t.getfontname());
        assertEquals(d.getJSONObject("Rect").toString(), new GameRect(d.getJSONObject("Rect")).createjson().toString());
        // r.gpx comes with no .game, so the game is empty and, having no sizes, is expected to be
        // in phone format.
        assertTrue(g.isempty() && !g.existgame());
        assertTrue(g.isphoneformat());
        // p.game is written straight into the files directory, 1000 wide and 600 high, with init
        // and backpress sequences but none named first, and two zones.
        Files.write(Misc.givefile("p.game").toPath(), ("{'Width':1000,'Height':600,'Seq':[{'Name':'init','Tasks':[{'Disp':[" + d + "]}]},{'Name':'backpress','Tasks':[]}],"
                + "'Zones':[" + d + "," + d + "]}").replace('\'', '"').getBytes());
        Game p = Game.load("p.gpx");
        assertEquals(1000, p.getnormwidth());
        assertEquals(600, p.getnormheight());
        assertFalse(p.isphoneformat());
        assertTrue(p.hasinitsequence() && p.hasbacksequence() && !p.hasfirstsequence() && p.existgame());
        assertEquals(2, p.givezones().size());
    }
}
