/*
 * Describes one step of a game task: a type code, an optional text parameter and a list of Display
 * items, read from and written to JSON under the keys Type, Text and Disp. run(game) saves
 * game.currenttask in memotask and builds views for the type on the current run frame layout. Its
 * completion paths (a click, a timer, a solved puzzle, the editor's Done key, a photo callback)
 * then call game.goon(memotask). wysiwyg lays out the same displays for editing and registers them
 * with Game, and var_rename passes variable renames down to the displays. The puzzle fields are
 * static, so every Action instance shares them.
 */
package com.brirolio.gamelib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    /**
     * Type codes held in the JSON Type field and switched on by run, toString and wysiwyg. Values
     * 0 to 8 have branches, and any other value reaches the default cases.
     */
    static final int ACT_WAIT = 0;
    static final int ACT_QCM = 1;
    static final int ACT_SAISIE = 2;
    static final int ACT_VIDEO = 3;
    static final int ACT_PANO = 4;
    static final int ACT_PUZZLE = 5;
    static final int ACT_SCAN = 6;
    static final int ACT_ZONE = 7;
    static final int ACT_EXTERN = 8;
    public int type;
    public String text;
    public List<Display> disp;
    private Game game;
    /**
     * Set at the start of run. Callbacks pass this task to game.goon, so they resume the task that
     * was current when the action began.
     */
    private Task memotask;
    /**
     * True while a passalasuite wait is pending. The tap handler and the delayed runnable both
     * check it and clear it before calling goon, so whichever fires second does nothing.
     */
    private boolean attente;
    /**
     * Holds the view added by the latest passalasuite call. The delayed runnable removes whatever
     * this field holds when it fires.
     */
    private View waitview;
    /**
     * Transparent full-screen tap catcher made by dispfullzone. removeallzone removes it and sets
     * this back to null.
     */
    private TextView fullzone;

    /**
     * Both constructors call this first, so the fields have a defined value even when the JSON is
     * null or fails to parse.
     */
    private void init(Game g) {
        game = g;
        type = ACT_WAIT;
        text = null;
        disp = null;
        fullzone = null;
    }

    public Action(Game g) {
        init(g);
    }

    /**
     * If Type is missing, getInt throws and the catch leaves the ACT_WAIT default, skipping Text
     * and Disp. A failure partway through the Disp loop keeps the displays already added.
     */
    public Action(Game g, JSONObject obj) {
        init(g);
        if (obj == null) return;
        try {
            type = obj.getInt("Type");
            if (obj.has("Text"))
                text = obj.getString("Text");
            if (obj.has("Disp")) {
                JSONArray jdisp = obj.getJSONArray("Disp");
                disp = new ArrayList<Display>();
                for (int i = 0; i < jdisp.length(); i++)
                    disp.add(new Display(game, jdisp.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Uses the same keys as the JSON constructor and leaves Text and Disp out when they are null,
     * so reading the result back restores the null fields.
     */
    public JSONObject createjson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Type", type);
            if (text != null)
                obj.put("Text", text);
            if (disp != null) {
                JSONArray jdisp = new JSONArray();
                for (int i = 0; i < disp.size(); i++)
                    jdisp.put(i, disp.get(i).createjson());
                obj.put("Disp", jdisp);
            }
        } catch (JSONException e) {
        }
        return obj;
    }


    /**
     * Builds a one-line label: the type word, then " : " or " >> " and the text. For saisie it
     * also adds the first display's text0. Example: ACT_QCM with text "score" gives "qcm >>
     * score". An unknown type gives "".
     */
    public String toString() {
        String strout = "";
        switch (type) {
            case ACT_WAIT:
                strout += "wait";
                if (text != null)
                    strout += " : " + text;
                break;
            case ACT_QCM:
                strout += "qcm";
                if (text != null)
                    strout += " >> " + text;
                break;
            case ACT_SAISIE:
                strout += "saisie";
                if (text != null)
                    strout += " >> " + text;
                if (disp != null && disp.size() > 0) {
                    strout += " >> " + disp.get(0).text0;

                }
                break;
            case ACT_VIDEO:
                strout += "video";
                if (text != null)
                    strout += " : " + text;
                break;
            case ACT_PANO:
                strout += "pano";
                if (text != null)
                    strout += " : " + text;
                break;
            case ACT_PUZZLE:
                strout += "puzzle";
                if (text != null)
                    strout += " : " + text;
                break;
            case ACT_SCAN:
                strout += "scan";
                if (text != null)
                    strout += " : " + text;
                break;
            case ACT_ZONE:
                strout += "qcmzone";
                if (text != null)
                    strout += " >> " + text;
                break;
            case ACT_EXTERN:
                strout += "extern";
                if (text != null)
                    strout += " : " + text;
                break;
            default:
                break;
        }
        return strout;
    }

    /**
     * For video, pano and puzzle actions the text names the media, so it is returned as the
     * thumbnail source (it may itself be null). Every other type gives null.
     */
    public String hasthumb() {
        if (type == ACT_VIDEO)
            return text;
        if (type == ACT_PANO)
            return text;
        if (type == ACT_PUZZLE)
            return text;
        return null;
    }

    /**
     * Runs either directly or as Game.checkcameraback. It takes a photo unless the text equals
     * "video" ignoring case. It builds the button images, passes them to Photo with a timestamped
     * file name based on the last entered text, and its ParamRunnable resumes the task.
     */
    private Runnable takephoto = new Runnable() {
        @Override
        public void run() {
            ImageView takeimageview = new ImageView(game.activity);
            takeimageview.setScaleType(ScaleType.FIT_CENTER);
            String basename = game.getsaisie();
            ImageView runimageview;
            String filephoto;
            if (text == null || !text.equalsIgnoreCase("video")) {
                takeimageview.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_snapshot));
                runimageview = new ImageView(game.activity);
                runimageview.setScaleType(ScaleType.FIT_CENTER);
                runimageview.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_screen));
                ImageView cheked = new ImageView(game.activity);
                cheked.setScaleType(ScaleType.FIT_CENTER);
                cheked.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_cheked));
                ImageView delete = new ImageView(game.activity);
                delete.setScaleType(ScaleType.FIT_CENTER);
                delete.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_delete));
                if (basename.isEmpty())
                    basename = "#photo.jpg";
                // Assumes getsaisie() is non-null. The extension is stripped and then "_" +
                // timestamp + extension is added, so "name.jpg" becomes "name_<stamp>.jpg".
                if (basename.endsWith(".jpg"))
                    basename = basename.substring(0, basename.length() - 4);
                filephoto = basename + "_" + Misc.datetostr(new Date(), 3) + ".jpg";
                Photo.takepicture(game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), takeimageview, runimageview, cheked, delete, game.fl_run.fl, filephoto, new ParamRunnable(null) {

                    @Override
                    public void run() {
                        game.goon(memotask);
                    }
                });
            } else {
                takeimageview.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_video));
                runimageview = new ImageView(game.activity);
                runimageview.setScaleType(ScaleType.FIT_CENTER);
                runimageview.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.btn_run));
                if (basename.isEmpty())
                    basename = "#movie.mp4";
                // Both extensions are stripped here, so a name entered with a photo extension
                // still gives a movie file: "clip.jpg" becomes "clip_<stamp>.mp4".
                if (basename.endsWith(".mp4") || basename.endsWith(".jpg"))
                    basename = basename.substring(0, basename.length() - 4);
                filephoto = basename + "_" + Misc.datetostr(new Date(), 3) + ".mp4";
                Photo.takemovie(game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), takeimageview, runimageview, game.fl_run.fl, filephoto, new ParamRunnable(null) {

                    @Override
                    public void run() {
                        game.goon(memotask);
                    }
                });
            }
        }
    };

    /**
     * With visible true, shows a run button near the bottom-right of the current frame. With
     * false, adds an invisible full-size frame. Either way the task continues on the first tap, or
     * after nbsec seconds when nbsec > 0; an nbsec of 0 means tap only. The game parameter shadows
     * the field so the listeners can capture it as final.
     */
    private void passalasuite(boolean visible, int nbsec, final Game game) {
        if (visible) {
            LayoutParams params;
            params = new LayoutParams(Misc.givesize(50), Misc.givesize(50));
            ImageView runimageview = new ImageView(Game.activity);
            runimageview.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));
            runimageview.setScaleType(ScaleType.FIT_CENTER);
            // The left margin is the adapted frame width minus givesize(60) and the top margin is
            // the adapted height minus givesize(60). The givesize(50) button therefore sits
            // givesize(60) minus givesize(50) from the right and bottom edges.
            params.setMargins(GameRect.adapt(Game.givecurrentflrun().grect.l()) - Misc.givesize(60), GameRect.adapt(Game.givecurrentflrun().grect.h()) - Misc.givesize(60), 0, 0);
            runimageview.setLayoutParams(params);
            waitview = runimageview;
        } else {
            FrameLayout waitzone = new FrameLayout(Game.activity);
            LayoutParams params;
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.width = GameRect.adapt(game.getnormwidth());
            params.height = GameRect.adapt(game.getnormheight());
            params.setMargins(0, 0, 0, 0);
            waitzone.setLayoutParams(params);
            waitview = waitzone;
        }
        // The current frame is looked up again at removal time, in the listeners below.
        Game.givecurrentflrun().fl.addView(waitview);
        waitview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (attente == false) return;
                attente = false;
                Game.givecurrentflrun().fl.removeView(v);
                game.goon(memotask);
            }
        });
        attente = true;
        // nbsec is in seconds, so 5 gives a 5000 ms delay. The Handler posts to the looper of the
        // thread that called run.
        if (nbsec > 0)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (attente == false) return;
                    attente = false;
                    Game.givecurrentflrun().fl.removeView(waitview);
                    game.goon(memotask);
                }
            }, nbsec * 1000);
    }

    /**
     * Static state that outlives puzzle() and is read by the drag listeners. ivp[t] is the tile
     * cut from grid cell t, and index[t] is the cell where tile t is currently placed.
     */
    private static ImageView[] ivp;
    private static int[] index;
    private static int PUZZLEWIDTH;
    private static int PUZZLEHEIGHT;
    private static int lpuzzle;
    private static int hpuzzle;
    private static View memoview;

    /**
     * The grid comes from param in "CxR" form, for example "3x3" gives 3 columns and 3 rows. The
     * 4x2 default stays when param is null, has no 'x' or starts with one. A non-numeric part
     * makes Integer.valueOf throw.
     */
    private void puzzle(final Game game, final Display disp, String param) {
        PUZZLEWIDTH = 4;
        PUZZLEHEIGHT = 2;
        if (param != null) {
            int x = param.indexOf('x');
            if (x > 0) {
                PUZZLEWIDTH = Integer.valueOf(param.substring(0, x));
                PUZZLEHEIGHT = Integer.valueOf(param.substring(x + 1));
            }
        }
        // If the image cannot be loaded or scaled, the task continues at once instead of showing
        // an empty puzzle.
        Bitmap bm = Misc.loadbitmap(Game.gpx.GPXfindfile(game.imgtext0(disp.text0)));
        if (bm == null) {
            game.goon(memotask);
            return;
        }
        // The image is scaled to the display rectangle, and each tile size below is an integer
        // division. For example, a width of 403 with 4 columns gives 100-pixel tiles covering 400
        // pixels, and the last 3 are dropped.
        Bitmap ibm = Bitmap.createScaledBitmap(bm, GameRect.adapt(disp.gamerect.l()), GameRect.adapt(disp.gamerect.h()), false);
        if (ibm == null) {
            game.goon(memotask);
            return;
        }
        int pw = ibm.getWidth();
        int ph = ibm.getHeight();
        ivp = new ImageView[PUZZLEWIDTH * PUZZLEHEIGHT];
        index = new int[PUZZLEWIDTH * PUZZLEHEIGHT];
        // Shuffle: build a random permutation of the tile positions
        Random rnd = new Random();
        // Rejection sampling: draw cells at random and keep only those not yet used, until each of
        // the width*height cells appears exactly once, for example 8 draws kept for a 4x2 grid.
        int cnt = 0;
        while (true) {
            int nb = rnd.nextInt(PUZZLEWIDTH * PUZZLEHEIGHT);
            boolean ok = true;
            for (int i = 0; i < cnt; i++)
                if (index[i] == nb) {
                    ok = false;
                    break;
                }
            if (!ok) continue;
            index[cnt] = nb;
            cnt++;
            if (cnt == PUZZLEWIDTH * PUZZLEHEIGHT) break;
        }
        lpuzzle = pw / PUZZLEWIDTH;
        hpuzzle = ph / PUZZLEHEIGHT;
        for (int x = 0; x < PUZZLEWIDTH; x++)
            for (int y = 0; y < PUZZLEHEIGHT; y++) {
                // Tile t = y*PUZZLEWIDTH + x is cut from column x, row y of the scaled image.
                ivp[y * PUZZLEWIDTH + x] = new ImageView(Game.activity);
                ivp[y * PUZZLEWIDTH + x].setScaleType(ScaleType.FIT_CENTER);
                ivp[y * PUZZLEWIDTH + x].setImageBitmap(Bitmap.createBitmap(ibm, x * lpuzzle, y * hpuzzle, lpuzzle, hpuzzle));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.width = lpuzzle;
                params.height = hpuzzle;
                // Cell s is drawn at column s % PUZZLEWIDTH and row s / PUZZLEWIDTH, offset by the
                // rectangle's top-left. In a 4-wide grid, cell 6 goes to column 2, row 1.
                int xf = index[y * PUZZLEWIDTH + x] % PUZZLEWIDTH * lpuzzle + GameRect.adapt(disp.gamerect.left);
                int yf = index[y * PUZZLEWIDTH + x] / PUZZLEWIDTH * hpuzzle + GameRect.adapt(disp.gamerect.top);
                params.setMargins(xf, yf, 0, 0);
                ivp[y * PUZZLEWIDTH + x].setLayoutParams(params);
                Game.givecurrentflrun().fl.addView(ivp[y * PUZZLEWIDTH + x]);
                ivp[y * PUZZLEWIDTH + x].setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A long press starts a drag labelled "label" with the tile as local
                        // state, hides the tile, and records it in memoview for the drop handler.
                        v.startDrag(ClipData.newPlainText("label", ""), new DragShadowBuilder(v), v, 0);
                        v.setVisibility(View.INVISIBLE);
                        memoview = v;
                        return true;
                    }
                });
                ivp[y * PUZZLEWIDTH + x].setOnDragListener(new OnDragListener() {

                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // Events are ignored while memoview is visible, meaning no tile of this
                        // puzzle is being dragged.
                        if (memoview.getVisibility() == View.VISIBLE) return false;
                        switch (event.getAction()) {

                            case DragEvent.ACTION_DRAG_STARTED:
                                // Only drags carrying the label set in onLongClick are accepted.
                                if (!((String) event.getClipDescription().getLabel()).contentEquals("label")) return false;
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                break;
                            case DragEvent.ACTION_DRAG_LOCATION:
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                // Ending the drag restores the tile's visibility whether or not it
                                // landed on another tile.
                                memoview.setVisibility(View.VISIBLE);
                                break;
                            case DragEvent.ACTION_DROP:
                                memoview.setVisibility(View.VISIBLE);
                                // i is the dragged tile and k the tile it was dropped on. Their
                                // cells are swapped and both are moved to their new cells.
                                int i = 0;
                                for (; i < PUZZLEWIDTH * PUZZLEHEIGHT; i++)
                                    if (ivp[i] == memoview) break;
                                int k = 0;
                                for (; k < PUZZLEWIDTH * PUZZLEHEIGHT; k++)
                                    if (ivp[k] == v) break;
                                // Dropping a tile on itself, or a tile not found in ivp, changes
                                // nothing.
                                if (k < PUZZLEWIDTH * PUZZLEHEIGHT && i < PUZZLEWIDTH * PUZZLEHEIGHT && k != i) {
                                    int swap = index[i];
                                    index[i] = index[k];
                                    index[k] = swap;
                                    FrameLayout.LayoutParams pa = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    pa.width = lpuzzle;
                                    pa.height = hpuzzle;
                                    int xf = index[i] % PUZZLEWIDTH * lpuzzle;
                                    int yf = index[i] / PUZZLEWIDTH * hpuzzle;
                                    pa.setMargins(xf + GameRect.adapt(disp.gamerect.left), yf + GameRect.adapt(disp.gamerect.top), 0, 0);
                                    ivp[i].setLayoutParams(pa);
                                    ivp[i].invalidate();

                                    pa = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    pa.width = lpuzzle;
                                    pa.height = hpuzzle;
                                    xf = index[k] % PUZZLEWIDTH * lpuzzle;
                                    yf = index[k] / PUZZLEWIDTH * hpuzzle;
                                    pa.setMargins(xf + GameRect.adapt(disp.gamerect.left), yf + GameRect.adapt(disp.gamerect.top), 0, 0);
                                    ivp[k].setLayoutParams(pa);
                                    ivp[k].invalidate();
                                    Game.givecurrentflrun().fl.invalidate();
                                    // Solved when every tile is back at its own position
                                    for (i = 0; i < PUZZLEWIDTH * PUZZLEHEIGHT; i++)
                                        if (index[i] != i) break;
                                    // i reaches the full count only if the check loop found no
                                    // tile out of place.
                                    if (i == PUZZLEWIDTH * PUZZLEHEIGHT)
                                        game.goon(memotask);
                                }
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });
            }
    }

    /**
     * Reads an "NB<n>" token from the '#'-separated text and makes disp hold n+1 entries: entry 0
     * is the question and 1..n are zones. Extra entries are trimmed, and then the entries are
     * relabelled "1".."n". A shorter list gets new entries appended. A missing, zero or unparsable
     * n changes nothing.
     */
    private void zoneinitdisp() {
        if (text == null) return;
        String[] tabs = text.split("#");
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].startsWith("NB")) {
                int param = 0;
                try {
                    param = Integer.parseInt(tabs[i].substring(2));
                } catch (NumberFormatException e) {
                }
                if (param <= 0) return;
                if (param < disp.size() - 1)
                    for (int j = disp.size() - 1; j > param; j--)
                        disp.remove(j);
                if (param == disp.size() - 1) {
                    for (int j = 1; j <= param; j++) {
                        Display d = disp.get(j);
                        d.text0 = "" + j;
                        d.gametext.backcolor = -R.anim.abc_fade_in;
                    }
                    return;
                }
                // Only the new entries are created here, starting from the current size. For
                // example, "#NB12" with 3 displays adds entries 3 to 12, and the existing entries
                // 1 and 2 keep their text.
                for (int j = disp.size(); j <= param; j++) {
                    Display d = new Display(game, "" + j);
                    // Entry j goes in column j % 10 and row j / 10 below a first 80-unit row.
                    // Entry 12 is placed at (160, 160).
                    d.gamerect = new GameRect(80 * (j % 10), 80 + 80 * (j / 10), 80, 80);
                    d.gametext = new GameText();
                    d.gametext.backcolor = -R.anim.abc_fade_in;
                    d.gametext.fontsize = Misc.givesize(6);
                    disp.add(d);
                }
            }
        }
    }

    /**
     * Callers pass forcedf in steps of 60 by position: 300 for the question and 240, 180, 120, 60
     * for the answers.
     */
    private TextView disptext(Display d, int forcedf) {
        return d.displaytv(forcedf);
    }

    /**
     * Blanking the text and background makes the zone an invisible tap target. The changes stay in
     * the Display object after the view is built.
     */
    private TextView dispzone(Display d) {
        d.text0 = "";
        d.gametext.backcolor = 0x00000000;
        return d.displaytv(0);
    }

    /**
     * Added before the answer views, so it lies beneath them. Its empty click listener consumes
     * taps that miss every answer.
     */
    private void dispfullzone(final Game game) {
        fullzone = new TextView(Game.activity);
        fullzone.setText("");
        fullzone.setBackgroundColor(0x00000000);
        LayoutParams params;
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = GameRect.adapt(game.getnormwidth());
        params.height = GameRect.adapt(game.getnormheight());
        params.setMargins(0, 0, 0, 0);
        fullzone.setLayoutParams(params);
        Game.givecurrentflrun().fl.addView(fullzone);
        fullzone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Removes the full-screen catcher and the views recorded in memoview for disp entries 1
     * onward, setting each to null. Entry 0 is not touched here.
     */
    private void removeallzone(final Game game) {
        if (fullzone != null) {
            Game.givecurrentflrun().fl.removeView(fullzone);
            fullzone = null;
        }
        if (disp == null) return;
        for (int i1 = 1; i1 < disp.size(); i1++)
            if (disp.get(i1).memoview != null) {
                Game.givecurrentflrun().fl.removeView(disp.get(i1).memoview);
                disp.get(i1).memoview = null;
            }
    }

    public void run(final Game game) {
        memotask = game.currenttask;
        switch (type) {
            case ACT_PUZZLE: {
                if (disp == null) break;
                // The second display's text0 holds the "CxR" grid size.
                if (disp.size() > 1)
                    puzzle(game, disp.get(0), disp.get(1).text0);
                else if (disp != null && disp.size() > 0)
                    puzzle(game, disp.get(0), null);
            }
            break;
            // The text names a remote command. SEND#var and AFFECT#var send a variable's value,
            // RESET clears the game's stored values, and GETADD fetches values. Each queues an
            // HTTP GET written to "#tmp.txt", and the task continues at once below without waiting
            // for any reply.
            case ACT_EXTERN: {
                if (text == null || text.isEmpty()) {
                    game.goon(memotask);
                    break;
                }
                if (text.startsWith("SEND#")) {
                    final String varname = text.substring(5);
                    // The game file name loses its last four characters, so it must be at least
                    // four long. SEND and AFFECT pass the variable's current value, URL-encoded.
                    String url = "https://www.survey.example/surveyinsertkb.php?prop=" + Game.parcours.prop + "&game=" + Game.gpx.filename.substring(0, Game.gpx.filename.length() - 4) + "&var=" + varname + "&value=" + Uri.encode(game.givevarvalue(varname));
                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            // The callback receives the HTTPCommand as param, frees it and deletes
                            // the temporary reply file.
                            if (param != null) {
                                ((HTTPCommand) param).set_free();
                            }
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                if (text.startsWith("AFFECT#")) {
                    final String varname = text.substring(7);
                    String url = "https://www.survey.example/surveychange.php?prop=" + Game.parcours.prop + "&game=" + Game.gpx.filename.substring(0, Game.gpx.filename.length() - 4) + "&var=" + varname + "&value=" + Uri.encode(game.givevarvalue(varname));
                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null) {
                                ((HTTPCommand) param).set_free();
                            }
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                if (text.startsWith("RESET")) {
                    String url = "https://www.survey.example/surveydelete.php?prop=" + Game.parcours.prop + "&game=" + Game.gpx.filename.substring(0, Game.gpx.filename.length() - 4);
                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null) {
                                ((HTTPCommand) param).set_free();
                            }
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }
                // The reply is read as a JSON array of objects with Var and Value. Entries missing
                // either key are skipped.
                if (text.startsWith("GETADD")) {
                    String url = "https://www.survey.example/surveylist.php?prop=" + Game.parcours.prop + "&game=" + Game.gpx.filename.substring(0, Game.gpx.filename.length() - 4);
                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null) {
                                ((HTTPCommand) param).set_free();
                            }
                            JSONArray tab = Misc.lirejsontab("#tmp.txt");
                            Misc.givefile("#tmp.txt").delete();
                            if (tab != null && tab.length() > 0) {
                                for (int k = 0; k < tab.length(); k++) {
                                    JSONObject jobj = tab.optJSONObject(k);
                                    if (jobj == null || !jobj.has("Var") || !jobj.has("Value"))
                                        continue;
                                    String varstr = jobj.optString("Var");
                                    String valstr = jobj.optString("Value");
                                    // First occurrence of a variable sets it, later ones use mode 16
                                    boolean ok = true;
                                    // Scans the earlier entries for the same Var. Example:
                                    // [{Var:a,Value:1},{Var:a,Value:2}] sets a to "1" with mode 0,
                                    // then passes "2" with mode 16.
                                    for (int l = 0; l < k; l++)
                                        if (tab.optJSONObject(l).optString("Var").compareTo(varstr) == 0) {
                                            ok = false;
                                            break;
                                        }
                                    if (ok) {
                                        game.affectvar(varstr, 0, valstr);
                                    } else
                                        game.affectvar(varstr, 16, valstr);
                                }
                            }
                        }
                    });
                }
                game.goon(memotask);
            }
            break;
            case ACT_ZONE: {
                if (disp == null) break;

                // A missing text counts as empty. Without "#ALL", a transparent
                // full-screen catcher is added first so it lies beneath the zones and swallows
                // taps outside them.
                if (text == null) text = "";
                if (!text.contains("#ALL")) dispfullzone(game);

                if (disp.size() > 0) {
                    TextView q0;
                    // Entry 0 is the question text. Entries from 1 on are the tap zones.
                    q0 = disptext(disp.get(0), 300);
                    Game.givecurrentflrun().fl.addView(q0);
                }
                for (int i = 1; i < disp.size(); i++) {
                    final TextView q0;
                    q0 = dispzone(disp.get(i));
                    Game.givecurrentflrun().fl.addView(q0);
                    // A token "#MULTI<i>,<n>" makes zone i need n fingers at once. The trailing
                    // comma keeps zone 1 from matching "#MULTI12,". Example: text "#MULTI2,3#ALL"
                    // gives "3#ALL" for zone 2, which is cut at '#' to 3 fingers.
                    String multi = "#MULTI" + i + ",";
                    if (text.contains(multi)) {
                        final MultiTouch mt = new MultiTouch();
                        int th = text.indexOf(multi);
                        String ts = text.substring(th + multi.length());
                        th = ts.indexOf('#');
                        if (th > 0)
                            ts = ts.substring(0, th);
                        // Falls back to one finger when the count does not parse.
                        mt.nbfingers = 1;
                        try {
                            mt.nbfingers = Integer.parseInt(ts);
                        } catch (NumberFormatException e) {
                        }
                        mt.nbtouch = 0;
                        mt.numzone = i;
                        // Pointer ids 0 to 9 are tracked, and higher ids are ignored below.
                        mt.touching = new boolean[10];
                        mt.waitend = false;
                        q0.setTag(mt);
                        q0.setOnTouchListener(new OnTouchListener() {
                            public Display disp;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Recomputes the held pointers from each event. On down,
                                // pointer-down and move every reported pointer is marked held. On
                                // any other action, such as up, pointer-up or cancel, every
                                // reported pointer is marked released.
                                MultiTouch mt0 = (MultiTouch) v.getTag();
                                int action = event.getAction() & MotionEvent.ACTION_MASK;
                                int count = event.getPointerCount();
                                for (int s = 0; s < count; s++) {
                                    int pointerid = event.getPointerId(s);
                                    if (pointerid >= 10) continue;
                                    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_MOVE)
                                        mt0.touching[pointerid] = false;
                                    else
                                        mt0.touching[pointerid] = true;
                                }
                                mt0.nbtouch = 0;
                                for (int p = 0; p < 10; p++)
                                    if (mt0.touching[p]) mt0.nbtouch++;
                                // The release check comes before the arm check. Reaching the
                                // finger count plays a sound and arms waitend, and the answer is
                                // given only once every finger has lifted. For example, with 2
                                // fingers the second touch plays the sound, and the later all-up
                                // event sets the zone number and continues.
                                if (mt0.nbtouch == 0 && mt0.waitend) {
                                    v.setOnTouchListener(null);
                                    Game.setqcm(mt0.numzone, 0);
                                    removeallzone(game);
                                    game.goon(memotask);
                                }
                                if (mt0.nbtouch == mt0.nbfingers && !mt0.waitend) {
                                    Misc.lanceson("ajout.mp3", true);
                                    mt0.waitend = true;
                                }
                                return true;
                            }
                        });
                    } else {
                        // A token "3D<label>,<zone>" tags zone i as "i,label" on the first match.
                        // For example, text "#3Dcube,2" tags zone 2 "2,cube". The click handler
                        // keeps only the number before the comma.
                        String tabs[] = text.split("#");
                        String value = "" + i;
                        if (tabs.length > 1)
                            for (int j = 1; j < tabs.length; j++) {
                                if (tabs[j].startsWith("3D")) {
                                    int comma = tabs[j].indexOf(",");
                                    // A token with no comma, or with a comma at its first index,
                                    // is skipped.
                                    if (comma <= 0) continue;
                                    int val = Integer.valueOf(tabs[j].substring(comma + 1));
                                    if (i == val) {
                                        value += "," + tabs[j].substring(2, comma);
                                        break;
                                    }
                                }
                            }
                        q0.setTag(value);
                        q0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String ss = (String) v.getTag();
                                int comma = ss.indexOf(",");
                                if (comma > 0) ss = ss.substring(0, comma);
                                Game.setqcm(Integer.valueOf(ss), 0);
                                removeallzone(game);
                                game.goon(memotask);
                            }
                        });
                    }
                }
                // Zones supplied by the game are numbered after this action's displays. With 4
                // displays, the first extra zone reports 4 and the next 5.
                List<Display> dall = game.givezones();
                if (dall != null && dall.size() > 0) {
                    for (int i = 0; i < dall.size(); i++) {
                        final TextView q0 = dispzone(dall.get(i));
                        Game.givecurrentflrun().fl.addView(q0);
                        q0.setTag(disp.size() + i);
                        q0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Game.setqcm((Integer) v.getTag(), 0);
                                removeallzone(game);
                                game.goon(memotask);
                            }
                        });
                    }
                }
            }
            break;
            // Entry 0 is the question, and entries 1 to 4 are answers that report their index to
            // Game.setqcm. Any entries beyond index 4 are not shown.
            case ACT_QCM: {
                dispfullzone(game);
                if (disp != null && disp.size() > 0) {
                    TextView q0;
                    q0 = disptext(disp.get(0), 300);
                    Game.givecurrentflrun().fl.addView(q0);
                }
                if (disp != null && disp.size() > 1) {
                    final TextView q0;
                    q0 = disptext(disp.get(1), 240);
                    Game.givecurrentflrun().fl.addView(q0);

                    q0.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Game.setqcm(1, 0);
                            removeallzone(game);
                            game.goon(memotask);
                        }
                    });
                }
                if (disp != null && disp.size() > 2) {
                    final TextView q0;
                    q0 = disptext(disp.get(2), 180);
                    Game.givecurrentflrun().fl.addView(q0);
                    q0.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Game.setqcm(2, 0);
                            removeallzone(game);
                            game.goon(memotask);
                        }
                    });
                }
                if (disp != null && disp.size() > 3) {
                    final TextView q0;
                    q0 = disptext(disp.get(3), 120);
                    Game.givecurrentflrun().fl.addView(q0);

                    q0.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Game.setqcm(3, 0);
                            removeallzone(game);
                            game.goon(memotask);
                        }
                    });
                }
                if (disp != null && disp.size() > 4) {
                    final TextView q0;
                    q0 = disptext(disp.get(4), 60);
                    Game.givecurrentflrun().fl.addView(q0);

                    q0.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Game.setqcm(4, 0);
                            removeallzone(game);
                            game.goon(memotask);
                        }
                    });
                }
            }
            break;
            case ACT_SAISIE: {
                if (disp != null && disp.size() > 0) {
                    // With "#CRYP" only the displaynb frame is added, and run does not call goon
                    // on this path.
                    if (text != null && text.equalsIgnoreCase("#CRYP")) {
                        FrameLayout cryp = disp.get(0).displaynb();
                        Game.givecurrentflrun().fl.addView(cryp);
                        return;
                    }
                    final EditText et = disp.get(0).displayet();
                    Game.givecurrentflrun().fl.addView(et);
                    et.setTag(text);
                    // "#U" also adds an AllCaps filter so the letters appear in capitals while
                    // typing.
                    if (text != null && text.contains("#U")) {
                        InputFilter currentFilters[] = et.getFilters();
                        InputFilter newFilters[] = new InputFilter[currentFilters.length + 1];
                        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
                        newFilters[currentFilters.length] = new InputFilter.AllCaps();
                        et.setFilters(newFilters);
                    }
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                InputMethodManager imm = (InputMethodManager) Game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                                // The tag holds the action text, so the flags are applied in
                                // order: #U uppercases, #L lowercases and #B removes spaces.
                                // "#U#B" with "ab c" gives "ABC", and with both #U and #L the
                                // lowercase step wins.
                                String ss = (String) et.getTag();
                                String str = et.getText().toString();
                                if (ss != null) {
                                    if (ss.contains("#U"))
                                        str = str.toUpperCase();
                                    if (ss.contains("#L"))
                                        str = str.toLowerCase();
                                    if (ss.contains("#B"))
                                        str = str.replace(" ", "");
                                }
                                Game.setsaisie(str);
                                Game.givecurrentflrun().fl.removeView(et);
                                // After the keyboard is hidden, the full-screen layout flags are
                                // set again.
                                Game.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                                game.goon(memotask);
                                return true;
                            }
                            return false;
                        }
                    });
                } else
                    passalasuite(true, 0, game);
            }
            break;
            // Empty text waits for a tap anywhere. A plain number n waits for a tap or n seconds.
            // '#'-separated tokens are handled by the loop below, followed by a break without the
            // plain wait.
            case ACT_WAIT:
            int tempo = 0;
            if (text != null && !text.isEmpty()) {
                if (text.contains("#")) {
                    String tabs[] = text.split("#");
                    // Token values are in seconds, and this factor turns them into milliseconds.
                    int muldelay = 1000;
                    for (int i = 0; i < tabs.length; i++) {
                        if (tabs[i].startsWith("V")) {

                        }
                        // "F<n>" adds the invisible tap catcher after n seconds. "D<n>" continues
                        // the task after n seconds. Example: "#D5" splits into "" and "D5" and
                        // resumes after 5000 ms. Both tokens give the run frame a click listener
                        // that does nothing.
                        if (tabs[i].startsWith("F")) {
                            int value = Integer.valueOf(tabs[i].substring(1));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    passalasuite(false, 0, game);
                                }
                            }, value * muldelay);
                            Game.fl_run.fl.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                        if (tabs[i].startsWith("D")) {
                            int value = Integer.valueOf(tabs[i].substring(1));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    game.goon(memotask);
                                }
                            }, value * muldelay);
                            Game.fl_run.fl.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                    }
                    break;
                }
                // Text without '#' must be a whole number: "10" gives a 10-second timeout, "0"
                // gives no timeout, and other text makes Integer.valueOf throw.
                tempo = Integer.valueOf(text);
            }

            passalasuite(false, tempo, game);
            break;
            case ACT_SCAN:
            // Without a scan target or a launcher runnable the step is skipped. When
            // Game.checkcamera is set, govuforia is stored in Game.checkcameraback and checkcamera
            // runs instead of govuforia.
            if (text == null || Game.launchvuforia == null) {
                game.goon(memotask);
                return;
            }
            if (Game.checkcamera != null) {
                Game.checkcameraback = govuforia;
                Game.checkcamera.run();
            } else
                govuforia.run();
            break;
            case ACT_VIDEO:
            case ACT_PANO:
            // Video actions go through takephoto, which chooses photo or movie from the text, with
            // the same checkcamera detour as scan. Pano actions pass the text to launch360, or
            // continue when either is missing.
            if (type == ACT_VIDEO) {
                if (Game.checkcamera == null) {
                takephoto.run();
                } else {
                    Game.checkcameraback = takephoto;
                    Game.checkcamera.run();
                }
            } else {
                if (text != null && Game.launch360 != null) {
                    Game.launch360.setparam(text);
                    Game.launch360.run();
                } else
                    game.goon(memotask);
            }
            break;
            default:
            Log.d("Error action", "Type " + type);
            break;
        }

    }

    /**
     * Builds the scan database path from text and fills the intent extras before calling
     * Game.launchvuforia. It stores the database name, a 0,0 origin and the screen size from
     * Misc.width and Misc.height.
     */
    private Runnable govuforia = new Runnable() {
        @Override
        public void run() {
            String filename = text;
            // Replace #var# references with the variables' display values
            if (filename.startsWith("#")) {
                // Example: "#name#_db" reads "name" between the first two '#', finds no further
                // '#' and gives value(name) + "_db". "#a#x#b#" gives value(a) + "x" + value(b).
                int k0 = 0;
                String newstr = "";
                while (true) {
                    k0++;
                    if (k0 < filename.length()) {
                        int k1 = filename.indexOf('#', k0);
                        if (k1 >= 0) {
                            String varstr = filename.substring(k0, k1);
                            newstr += game.givedisplayvarvalue(varstr);
                            k1++;
                            if (k1 < filename.length()) {
                                k0 = filename.indexOf('#', k1);
                                if (k0 < 0) {
                                    filename = newstr + filename.substring(k1);
                                    break;
                                } else {
                                    newstr += filename.substring(k1, k0);
                                    continue;
                                }
                            }
                        }
                    }
                    filename = newstr;
                    break;
                }
            }
            // The first '#'-segment names the database. If "<name>.xml" is not found as given but
            // exists under pref.filesdir, the whole filename is prefixed with that directory.
            String[] tabs = filename.split("#");
            String database = tabs[0] + ".xml";
            if (!Misc.givefile(database).exists()) {
                if (Game.gpx.pref.filesdir != null)
                    if (Misc.givefile(Game.gpx.pref.filesdir + "/" + database).exists())
                        filename = Game.gpx.pref.filesdir + "/" + filename;
            }
            Game.intentvuforia = new Intent();
            Game.currentgame = game;
            Game.intentvuforia.putExtra("database", filename);
            Game.intentvuforia.putExtra("x", 0);
            Game.intentvuforia.putExtra("y", 0);
            Game.intentvuforia.putExtra("l", Misc.width);
            Game.intentvuforia.putExtra("h", Misc.height);
            Game.launchvuforia.run();
        }
    };

    /**
     * Editor layout: each shown display gets its view stored in memoview, is registered with
     * Game.addmemodisp, and is followed by a call to game.managewysiwyg. The forcedf values follow
     * the same 60-step ladder as run.
     */
    public void wysiwyg() {
        switch (type) {
            case ACT_SAISIE:
                if (disp == null || disp.size() <= 0) break;
                TextView q2 = disptext(disp.get(0), 60);
                Game.givecurrentflrun().fl.addView(q2);
                disp.get(0).memoview = q2;
                Game.addmemodisp(disp.get(0));
                game.managewysiwyg();
                break;
            case ACT_QCM:
                for (int i = 0; i < 5; i++) {
                    if (disp == null || disp.size() <= i) continue;
                    TextView q = disptext(disp.get(i), 300 - (i * 60));
                    Game.givecurrentflrun().fl.addView(q);
                    disp.get(i).memoview = q;
                    Game.addmemodisp(disp.get(i));
                    game.managewysiwyg();
                }
                break;
            case ACT_PUZZLE:
                if (disp != null && disp.size() > 0) {
                    ImageView im = disp.get(0).displayiv();
                    Game.givecurrentflrun().fl.addView(im);
                    disp.get(0).memoview = im;
                    Game.addmemodisp(disp.get(0));
                    game.managewysiwyg();
                }
                break;
            case ACT_ZONE:
                if (disp == null) return;
                // For zone actions the display count is first matched to any NB token. forcedf
                // keeps falling by 60 per entry, so entry 5 gets 0 and entry 6 gets -60.
                zoneinitdisp();
                for (int i = 0; i < disp.size(); i++) {
                    TextView q = disptext(disp.get(i), 300 - (i * 60));
                    Game.givecurrentflrun().fl.addView(q);
                    disp.get(i).memoview = q;
                    Game.addmemodisp(disp.get(i));
                    game.managewysiwyg();
                }
                break;
            default:
                break;

        }

    }

    /**
     * Every display renames its own references. The action text is rewritten only for QCM and
     * SAISIE, and other types keep their text as it is.
     */
    public void var_rename(String oldname, String newname) {
        if (disp != null)
            for (int k = 0; k < disp.size(); k++)
                disp.get(k).var_rename(oldname, newname);
        switch (type) {
            case ACT_QCM:
            case ACT_SAISIE:
                text = Display.var_rename_string(text, oldname, newname);
                break;
            default:
                break;
        }
    }


}
