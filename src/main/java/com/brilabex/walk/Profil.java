/*
 * Draws the elevation profile of the first segment of the first track of a GPX into a bitmap that
 * an ImageView shows. Distance runs along the width, or along the height with altitude across when
 * rotate is set. The ImageView, scroll view, base size, colour and rotate flag must be set before
 * show, which stores in fields the per-pixel scales, the zoom limits, the waypoint nearest the
 * current location and a scroll target msy. getPOI reuses the scales and margin from the last show
 * to hit-test waypoint labels. scroll reads msy and the current zoom factor to move the enclosing
 * scroll view.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;

public class Profil {

    /**
     * scalex maps altitude above alt_origine and scaley maps track distance; which screen axis
     * each one drives depends on rotate, and each show recomputes both.
     */
    private float scalex, scaley; //pixels per meter
    /**
     * Set to givesize(30) by show and used as the margin before distance zero and after the track
     * end along the distance axis.
     */
    private float dy; //offset to put relief at center
    /**
     * largeur and hauteur are the drawn size, grown from the base size by stage count and zoom;
     * largeurbase and hauteurbase come from setlh.
     */
    private int largeur, hauteur, largeurbase, hauteurbase;
    /**
     * Zoom limits and current zoom factor; the limits are recomputed only when show is called with
     * relief 0.
     */
    private float minscalerelief, maxscalerelief, currentscalerelief;
    /**
     * Waypoint nearest the current location, set by show only when the location is within range
     * and never cleared, so a value from an earlier call carries over.
     */
    private Waypoint proche = null;
    private ImageView iv;
    private View scroll;
    private int backgroundcolor;
    private boolean rotate;
    protected Activity activity;
    /**
     * Pixel offset along the distance axis of the stage start before proche, or 0 without proche;
     * scroll(0, ...) jumps here.
     */
    private int msy;

    public Profil(Activity act) {
        activity = act;
    }

    public void setBackgroundcolor(int bcolor) {backgroundcolor = bcolor;}
    public void setiv(ImageView _iv) {iv = _iv;}
    public void setscroll(View view) {scroll = view;}
    public void setrotate(boolean rot) {rotate = rot;}
    public void setlh(int lb, int hb) {largeurbase = lb; hauteurbase = hb;}
    public Waypoint getproche() {
        return proche;
    }
    public int getmsy() {return msy;}
    public float getminscale() {return minscalerelief;}
    public float getmaxscale() {return maxscalerelief;}
    public float getcurrentscale() {return currentscalerelief;}

    /**
     * Returns the labelled waypoint whose marker is near the touch, or null. It repeats the
     * thinning in show, so hidden labels cannot be hit. y is compared with the position along the
     * distance axis within ±givesize(15), and x must lie within givesize(70) of largeur, the strip
     * where showrotate draws labels. Must run after show has set scaley, dy and largeur.
     */
    public Waypoint getPOI(GPX mygpx, int x, int y) {
        if (mygpx.trk == null) return null;
        if (mygpx.trk[0].seg == null) return null;
        if (mygpx.trk[0].seg[0].wpt == null) return null;
        Waypoint[] twpt = mygpx.trk[0].seg[0].wpt;
        int xlast = -1;
        for (int i = 0; i < twpt.length; i++) {
            if (twpt[i].hascomment() || i == 0 || i == twpt.length - 1) {
                //on affiche aussi le premier et dernier waypoint
                if (xlast < 0 || ((int) (dy + twpt[i].distance * scaley) - xlast >= Misc.givesize(30))) {
                    // Only kept waypoints advance xlast; with a 60 px threshold, positions 100,
                    // 130 and 170 keep 100 and 170, since 130 is only 30 px past 100 while 170 is
                    // 70.
                    xlast = (int) (dy + twpt[i].distance * scaley);
                    if ((y >= xlast - Misc.givesize(15)) && (y <= xlast + Misc.givesize(15)) && (x >= largeur - Misc.givesize(70)))
                        return twpt[i];
                }
            }
        }
        return null;
    }

    /**
     * Renders the unrotated profile, with distance to the right and altitude up, and returns false
     * when the first track lacks a segment or waypoint array. relief 0 starts a fresh view at zoom
     * 1 and recomputes the zoom limits; any other value is the zoom factor applied to the
     * stage-widened width. The last waypoint's distance sets the horizontal scale, so distances
     * are treated as cumulative from the start.
     */
    public boolean show(float relief, GPX mygpx, Location myloc) {
        // The rotated layout is a separate routine; nothing below runs when rotate is set.
        if (rotate) return showrotate(relief, mygpx, myloc);
        if (mygpx.trk == null) return false;
        if (mygpx.trk[0].seg == null) return false;
        if (mygpx.trk[0].seg[0].wpt == null) return false;
        Waypoint[] twpt = mygpx.trk[0].seg[0].wpt;
        largeur = largeurbase;
        hauteur = hauteurbase;
        int etapes = mygpx.nbetape();
        //on agrandit le profil si on est sur une rando en plusieurs étapes
        if (etapes > 1) {
            // Integer arithmetic with the multiply first: an 800 px base gives 1800 px for 3
            // stages, 2400 for 6 and 3200 for 12.
            if ((etapes >= 2) && (etapes < 5)) {
                largeur = largeur * etapes * 3 / 4;
            } else if ((etapes >= 5) && (etapes < 10)) {
                largeur = largeur * etapes / 2;
            } else largeur = largeur * etapes / 3;
        }
        if (relief == 0) {
            // Lets zoom out return exactly to the base width, e.g. 800 / 1800 ≈ 0.44 for three
            // stages.
            minscalerelief = largeurbase / (float) largeur;
            // The pixel product is an int; 400 by 1800 px gives 8388608 / 720000 ≈ 11.65, then
            // 11.55 after the margin below.
            maxscalerelief = 8388608f / (hauteur * largeur);
            maxscalerelief -= 0.10f;
            currentscalerelief = 1f;
        } else {
            // The compound assignment truncates back to int: 1800 * 1.5 gives 2700 px.
            largeur *= relief;
            currentscalerelief = relief;
        }
        // The cast requires RelativeLayout params or none; fresh 30 by 30 params are overwritten
        // at once.
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) iv.getLayoutParams();
        if (params == null) {
            params = new android.widget.RelativeLayout.LayoutParams(30, 30);
        }
        params.width = largeur;
        params.height = hauteur;
        iv.setLayoutParams(params);
        Bitmap bitmap = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(backgroundcolor);
        Canvas canvas = new Canvas(bitmap);
        // Clamping comes after the bitmap is made, so the bitmap keeps its size while scaley and
        // the axes below use the clamped width.
        if (largeur > canvas.getMaximumBitmapWidth())
            largeur = canvas.getMaximumBitmapWidth();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        Paint pt = new Paint();
        pt.setColor(Color.BLACK);
        pt.setAntiAlias(true);
        pt.setTextSize(Misc.givesize(10));
        // Extremes start at 0 and 10000, so amaxi is never below 0 and amini never above 10000.
        double amaxi = 0;
        double amini = 10000;
        for (int i = 0; i < twpt.length; i++) {
            if (twpt[i].altitude > amaxi)
                amaxi = twpt[i].altitude;
            if (twpt[i].altitude < amini)
                amini = twpt[i].altitude;
        }
        int palier = 100;
        // The origin sits a third of the altitude range below the minimum, floored to a 100 m
        // step: amini 820 and amaxi 1420 give 820 - 200 = 620, then 600.
        float alt_origine = (float) (amini - 5 * (amaxi - amini) / 3 / 5);
        // The cast truncates toward zero, so a negative value moves up; the next test clamps it to
        // 0 anyway.
        alt_origine = (int) (alt_origine / palier) * palier;
        if (alt_origine < 0) {
            alt_origine = 0;
        }
        float dGrid = Misc.givesize(20);
        float minimum = dGrid;
        float margex = dGrid;
        dy = Misc.givesize(30);
        float ecart = 500;
        // The vertical scale is chosen from amaxi alone, fitting 500, 1000, 1500, 2000 or 4000 m
        // above alt_origine into the height minus 1.5 grid steps. ecart is the label spacing:
        // amaxi 1420 gives 1500 m with a label every 300 m.
        if (amaxi < 500) {
            scalex = (hauteur - 1.5f * dGrid) / 500f;
            ecart = 100;
        } else if (amaxi < 1000) {
            scalex = (hauteur - 1.5f * dGrid) / 1000f;
            ecart = 200;
        } else if (amaxi < 1500) {
            scalex = (hauteur - 1.5f * dGrid) / 1500f;
            ecart = 300;
        } else if (amaxi < 2000) {
            scalex = (hauteur - 1.5f * dGrid) / 2000f;
            ecart = 400;
        } else {
            scalex = (hauteur - 1.5f * dGrid) / 4000f;
            ecart = 800;
        }
        // Pixels per metre so the whole track fits between the two dy margins.
        scaley = (largeur - 2 * dy) / (float) twpt[twpt.length - 1].distance;
        // Distance spanned by a fifth of Misc.height, floored to one leading digit: 3470 m becomes
        // 3000 and 640 m becomes 600; anything under 100 m floors to 0 and is reset to 100.
        float distabs = Misc.height / 5f / scaley;
        if (distabs < 1000)
            distabs = (int)(distabs / 100) * 100;
        else if (distabs < 10000)
            distabs = (int)(distabs / 1000) * 1000;
        else if (distabs < 100000)
            distabs = (int)(distabs / 10000) * 10000;
        else
            distabs = (int)(distabs / 100000) * 100000;
        if (distabs == 0)
            distabs = 100;
        // Vertical axis line, 4 px wide, inset by two thirds of the margins.
        canvas.drawRect(2 * dy / 3, 2 * minimum / 3, 2 * dy / 3 + 4, hauteur - 2 * minimum / 3, paint);
        canvas.drawText("m", dy / 5, margex, pt);
        // Altitude labels every ecart metres, stopping once a label would rise past the top
        // margin.
        for (int i = 0; ; i++) {
            if (ecart * i * scalex + dGrid > hauteur - minimum) break;
            canvas.drawText("" + (int) (ecart * i + alt_origine), 0, hauteur - ecart * i * scalex - minimum, pt);
        }
        canvas.drawRect(2 * dy / 3, hauteur - 2 * minimum / 3, largeur - 2 * dy / 3,
                hauteur - (2 * minimum / 3 + 4), paint);
        if (distabs < 1000)
            canvas.drawText("m", largeur - dy, hauteur - dGrid / 4, pt);
        else canvas.drawText("km", largeur - dy, hauteur - dGrid / 4, pt);
        // Starts at i = 1, so no zero label, and stops before the right margin; values of 1000 m
        // or more print in kilometres.
        for (int i = 1; ; i++) {
            if (distabs * i * scaley + dy > largeur - dy) break;
            if (distabs < 1000)
                canvas.drawText("" + (int) (distabs * i), dy + distabs * i * scaley, hauteur - dGrid / 4, pt);
            else canvas.drawText("" + (int) (distabs * i / 1000), dy + distabs * i * scaley, hauteur - dGrid / 4, pt);
        }

        float xo = 0, yo = 0;
        // Each waypoint gets a one-pixel column from the baseline up to its altitude.
        for (int i = 0; i < twpt.length; i++) {
            float x = (float) (dy + scaley * twpt[i].distance);
            float y = (float) ((twpt[i].altitude - alt_origine) * scalex + dGrid);
            canvas.drawRect(x, hauteur - minimum, x + 1, hauteur - y, paint);
            // Gaps are filled column by column with linearly interpolated heights; z is
            // incremented before drawing, so columns xo + 2 up to x are drawn. When two points
            // share a column the slope is infinite, but the loop never runs.
            if (i > 0) {
                //tracé de la ligne entre les points: mettre une ligne pleine ?
                float a = (y - yo) / (x - xo);
                float z = xo + 1;
                while (z < x) {
                    z++;
                    canvas.drawRect(z, hauteur - minimum, z + 1, hauteur - (y - (x - z) * a), paint);
                }
            }
            xo = x;
            yo = y;
        }
        int xlast = -1;
        // Same thinning as getPOI, so these are exactly the labels it can hit.
        for (int i = 0; i < twpt.length; i++) {
            if (twpt[i].hascomment() || i == 0 || i == twpt.length - 1) {
                //on affiche aussi le premier et dernier waypoint
                int comlength = Misc.givesize(30);
                if (xlast < 0 || ((int) (dy + scaley * twpt[i].distance) - xlast >= comlength)) {
                    xlast = (int) (dy + scaley * twpt[i].distance);
                    // Thin marker between the profile point and the label band at comlength px
                    // from the top.
                    canvas.drawRect((float) (dy + scaley * twpt[i].distance), hauteur - (float) (dGrid + (twpt[i].altitude - alt_origine) * scalex),
                            (float) (dy + twpt[i].distance * scaley) + 2, comlength, paint);

                    Bitmap picto = twpt[i].displaypicto(mygpx);
                    if (picto != null) {
                        // Picto box is 2 × givesize(15) wide, centred on the point, from 20 px
                        // down to comlength + 20 px.
                        Rect trect = new Rect((int) (dy + scaley * twpt[i].distance - Misc.givesize(15)),
                                20,
                                (int) (dy + scaley * twpt[i].distance + Misc.givesize(15)),
                                comlength + 20);
                        canvas.drawBitmap(picto, null, trect, null);
                    }

                    // Altitude text sits givesize(70) from the top, shifted left by givesize(12).
                    canvas.drawText((int) twpt[i].altitude + " m",
                            (float) (dy + scaley * twpt[i].distance) - Misc.givesize(12), Misc.givesize(70), pt);
                    if (twpt[i].name != null) {

                        Rect Bounds = new Rect();
                        String subname = twpt[i].name;
                        // Drops the last character until the name measures under givesize(26) px;
                        // Bounds then holds the shortened text's width, which centres it before
                        // the ellipsis is appended.
                        while (true) {
                            pt.getTextBounds(subname, 0, subname.length(), Bounds);
                            if (Bounds.width() < Misc.givesize(26))
                                break;
                            subname = subname.substring(0, subname.length() - 1);
                        }
                        if (!subname.equalsIgnoreCase(twpt[i].name))
                            subname += "...";

                        canvas.drawText(subname,
                            (float) (dy + scaley * twpt[i].distance) - (Bounds.width() / 2), 18, pt);
                    }
                }
            }
        }
        //affichage de l'endroit ou on se trouve
        if (myloc != null && mygpx.trackdistance(myloc.getLatitude(), myloc.getLongitude()) &&
                (mygpx.disttrack < 1000)) {
            // Reached only when trackdistance returns true and disttrack is under 1000; memoi,
            // memoj and memok then index the nearest waypoint, which gets a blue dot givesize(6)
            // above the profile.
            Paint pbleu = new Paint();
            pbleu.setColor(Color.BLUE);
            pbleu.setAntiAlias(true);
            proche = mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[mygpx.memok];
            canvas.drawCircle((float) (dy + scaley * proche.distance), hauteur -
                    (float) (dGrid + (proche.altitude - alt_origine) * scalex + Misc.givesize(6)), Misc.givesize(4), pbleu);
        }
        iv.setImageBitmap(bitmap);
        if (proche != null) {
            // Walks back from the nearest waypoint to the closest earlier one with a nonzero
            // etape, or to index 0, and takes its x position as the scroll target, using the scale
            // computed from the first track.
            int ind = mygpx.memok;
            while (true) {
                if (ind <= 0) break;
                if (mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[ind].etape != 0) break;
                ind--;
            }
            msy = (int) (dy + scaley * mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[ind].distance);
        } else {
            msy = 0;
        }
        return true;
    }

    /**
     * Same pipeline as show with the axes swapped: hauteur grows with stages and zoom, distance
     * runs down the height and altitude runs right across largeur. Text and pictos are drawn under
     * a 90 degree rotation so they read top to bottom, and names are not truncated here.
     */
    private boolean showrotate(float relief, GPX mygpx, Location myloc) {
        if (mygpx.trk == null) return false;
        if (mygpx.trk[0].seg == null) return false;
        if (mygpx.trk[0].seg[0].wpt == null) return false;
        Waypoint[] twpt = mygpx.trk[0].seg[0].wpt;
        largeur = largeurbase;
        hauteur = hauteurbase;
        int etapes = mygpx.nbetape();
        //on agrandit le profil si on est sur une rando en plusieurs étapes
        if (etapes > 1) {
            if ((etapes >= 2) && (etapes < 5)) {
                hauteur = hauteur * etapes * 3 / 4;
            } else if ((etapes >= 5) && (etapes < 10)) {
                hauteur = hauteur * etapes / 2;
            } else hauteur = hauteur * etapes / 3;
        }
        if (relief == 0) {
            minscalerelief = hauteurbase / (float) hauteur;
            maxscalerelief = 8388608f / (hauteur * largeur);
            maxscalerelief -= 0.10f;
            currentscalerelief = 1f;
        } else {
            hauteur *= relief;
            currentscalerelief = relief;
        }
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) iv.getLayoutParams();
        if (params == null) {
            params = new android.widget.RelativeLayout.LayoutParams(30, 30);
        }
        params.width = largeur;
        params.height = hauteur;
        iv.setLayoutParams(params);
        Bitmap bitmap = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(backgroundcolor);
        Canvas canvas = new Canvas(bitmap);
        // Clamped after creation as in show, but on height.
        if (hauteur > canvas.getMaximumBitmapHeight())
            hauteur = canvas.getMaximumBitmapHeight();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        Paint pt = new Paint();
        pt.setColor(Color.BLACK);
        pt.setAntiAlias(true);
        pt.setTextSize(Misc.givesize(10));
        double amaxi = 0;
        double amini = 10000;
        for (int i = 0; i < twpt.length; i++) {
            if (twpt[i].altitude > amaxi)
                amaxi = twpt[i].altitude;
            if (twpt[i].altitude < amini)
                amini = twpt[i].altitude;
        }
        int palier = 100;
        float alt_origine = (float) (amini - 5 * (amaxi - amini) / 3 / 5);
        alt_origine = (int) (alt_origine / palier) * palier;
        if (alt_origine < 0) {
            alt_origine = 0;
        }
        float dGrid = Misc.givesize(20);
        float minimum = dGrid;
        float margex = dGrid;
        dy = Misc.givesize(30);
        float ecart = 500;
        if (amaxi < 500) {
            // Altitude now fits across the width minus 1.5 grid steps.
            scalex = (largeur - 1.5f * dGrid) / 500f;
            ecart = 100;
        } else if (amaxi < 1000) {
            scalex = (largeur - 1.5f * dGrid) / 1000f;
            ecart = 200;
        } else if (amaxi < 1500) {
            scalex = (largeur - 1.5f * dGrid) / 1500f;
            ecart = 300;
        } else if (amaxi < 2000) {
            scalex = (largeur - 1.5f * dGrid) / 2000f;
            ecart = 400;
        } else {
            scalex = (largeur - 1.5f * dGrid) / 4000f;
            ecart = 800;
        }
        scaley = (hauteur - 2 * dy) / (float) twpt[twpt.length - 1].distance;
        float distabs = Misc.height / 5f / scaley;
        if (distabs < 1000)
            distabs = (int)(distabs / 100) * 100;
        else if (distabs < 10000)
            distabs = (int)(distabs / 1000) * 1000;
        else if (distabs < 100000)
            distabs = (int)(distabs / 10000) * 10000;
        else
            distabs = (int)(distabs / 100000) * 100000;
        if (distabs == 0)
            distabs = 100;
        canvas.drawRect(2 * minimum / 3, 2 * dy / 3, largeur - 2 * minimum / 3, 2 * dy / 3 + 4, paint);
        canvas.save();
        // Under rotate(90) a point (u, v) lands on screen at (-v, u), so drawing at (a, -b) puts
        // text at screen x = b, y = a. The altitude labels thus run along the top edge at x =
        // ecart * i * scalex + minimum.
        canvas.rotate(90);
        canvas.drawText("m", dy / 5, -largeur + margex, pt);
        for (int i = 0; ; i++) {
            if (ecart * i * scalex + dGrid > largeur - minimum) break;
            canvas.drawText("" + (int) (ecart * i + alt_origine), 0, -ecart * i * scalex - minimum, pt);
        }
        // restore brings back the unrotated matrix before the distance axis is drawn.
        canvas.restore();
        canvas.drawRect(2 * minimum / 3, 2 * dy / 3, 2 * minimum / 3 + 4,
                hauteur - 2 * dy / 3, paint);
        canvas.save();
        canvas.rotate(90);
        // Through the same mapping, the unit and distance labels land near the left edge at x =
        // dGrid / 4, each at its distance's y.
        if (distabs < 1000)
            canvas.drawText("m", hauteur - dy, -dGrid / 4, pt);
        else canvas.drawText("km", hauteur - dy, -dGrid / 4, pt);
        for (int i = 1; ; i++) {
            if (distabs * i * scaley + dy > hauteur - dy) break;
            if (distabs < 1000)
                canvas.drawText("" + (int) (distabs * i), dy + distabs * i * scaley, -dGrid / 4, pt);
            else canvas.drawText("" + (int) (distabs * i / 1000), dy + distabs * i * scaley, -dGrid / 4, pt);
        }

        float xo = 0, yo = 0;
        canvas.restore();

        for (int i = 0; i < twpt.length; i++) {
            float y = (float) (dy + scaley * twpt[i].distance);
            float x = (float) ((twpt[i].altitude - alt_origine) * scalex + dGrid);
            // Each waypoint gets a one-pixel row from dGrid across to its altitude; gaps between
            // rows are filled with interpolated widths as in show.
            canvas.drawRect(dGrid, y, x, y + 1, paint);
            if (i > 0) {
                //tracé de la ligne entre les points: mettre une ligne pleine ?
                float a = (x - xo) / (y - yo);
                float z = yo + 1;
                while (z < y) {
                    z++;
                    canvas.drawRect(dGrid, z, x - (y - z) * a, z + 1, paint);
                }
            }
            xo = x;
            yo = y;
        }

        int ylast = -1;
        for (int i = 0; i < twpt.length; i++) {
            if (twpt[i].hascomment() || i == 0 || i == twpt.length - 1) {
                //on affiche aussi le premier et dernier waypoint
                int comlength = Misc.givesize(30);
                if (ylast < 0 || ((int) (dy + scaley * twpt[i].distance) - ylast >= comlength)) {
                    ylast = (int) (dy + scaley * twpt[i].distance);

                    Bitmap picto = twpt[i].displaypicto(mygpx);
                    if (picto != null) {
                        // Under the rotation this box maps to the right edge, screen x from
                        // largeur - comlength to largeur and y within givesize(15) of the point.
                        Rect trect = new Rect((int) (dy + scaley * twpt[i].distance - Misc.givesize(15)),
                               -largeur,
                                (int) (dy + scaley * twpt[i].distance + Misc.givesize(15)),
                               -largeur + comlength);
                        canvas.save();
                        canvas.rotate(90);
                        canvas.drawBitmap(picto, null, trect, null);
                        canvas.restore();
                    }

                    // Horizontal marker, 2 px tall, from the profile point to givesize(30) from
                    // the right edge.
                    canvas.drawRect((float) (dGrid + (twpt[i].altitude - alt_origine) * scalex), (float) (dy + scaley * twpt[i].distance),
                            largeur - Misc.givesize(30), (float) (dy + twpt[i].distance * scaley) + 2, paint);
                    canvas.drawText((int) twpt[i].altitude + " m",
                   largeur-Misc.givesize(70), (float) (dy + scaley * twpt[i].distance) - Misc.givesize(2), pt);
                    if (twpt[i].name != null) {

                        Rect Bounds = new Rect();
                        pt.getTextBounds(twpt[i].name, 0, twpt[i].name.length(), Bounds);
                        // The name ends givesize(33) px from the right edge, givesize(8) below the
                        // point.
                        canvas.drawText(twpt[i].name,
                                largeur-Misc.givesize(33) - Bounds.width(),
                                (float) (dy + scaley * twpt[i].distance) + Misc.givesize(8), pt);
                    }
                }
            }
        }
        //affichage de l'endroit ou on se trouve
        if (myloc != null && mygpx.trackdistance(myloc.getLatitude(), myloc.getLongitude()) &&
                (mygpx.disttrack < 1000)) {
            Paint pbleu = new Paint();
            pbleu.setColor(Color.BLUE);
            pbleu.setAntiAlias(true);
            proche = mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[mygpx.memok];
            // Blue dot givesize(6) to the right of the profile at the nearest waypoint.
            canvas.drawCircle((float) (dGrid + (proche.altitude - alt_origine) * scalex
                    + Misc.givesize(6)), (float) (dy + proche.distance * scaley), Misc.givesize(4), pbleu);
        }
        iv.setImageBitmap(bitmap);
        // Same stage-start walk as show, here giving a vertical offset.
        if (proche != null) {
            int ind = mygpx.memok;
            while (true) {
                if (ind <= 0) break;
                if (mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[ind].etape != 0) break;
                ind--;
            }
            msy = (int) (dy + scaley * mygpx.trk[mygpx.memoi].seg[mygpx.memoj].wpt[ind].distance);
        } else {
            msy = 0;
        }
        return true;
    }

    /**
     * y only acts as a flag: 0 requests a jump to msy, any other value zooms around the focus x
     * using the factor stored by the last show, which must already have run with the new relief.
     * oldscale must be nonzero. Without proche the jump does nothing.
     */
    public void scroll(float y, float x, float oldscale) {
        if (y == 0) {
            //scroll au dernier point connu si possible
            if (getproche() != null)
                new Handler().postDelayed(new Runnable() {
                    // Runs 100 ms later on a Handler bound to the calling thread's looper, reading
                    // msy and rotate at that time.
                    public void run() {
                        // In rotated mode only a ScrollView is scrolled; otherwise scroll must be
                        // a HorizontalScrollView or the cast throws.
                        if (rotate) {
                            if (scroll instanceof ScrollView) {
                                ((ScrollView) scroll).smoothScrollTo(0, msy);
                            }
                        } else {
                            ((HorizontalScrollView) scroll).smoothScrollTo(msy, 0);
                        }
                    }
                }, 100);
        } else {
            // Zooming keeps the touched point x fixed on screen: new offset = scale * (offset + x)
            // / oldscale - x. Example: scale 2, oldscale 1, offset 100 and x 50 give 250, so content that
            // was at 150 moves to 300 and stays 50 from the edge.
            if (rotate) {
                // x is the focus along the distance axis, paired with scrollY here and scrollX
                // below.
                if (scroll instanceof ScrollView) {
                    ((ScrollView) scroll).scrollTo(0, (int)(getcurrentscale() *
                        (scroll.getScrollY() + x) / oldscale - x));
                }
            } else {
                ((HorizontalScrollView) scroll).scrollTo((int)(getcurrentscale() *
                     (scroll.getScrollX() + x) / oldscale - x), 0);
            }
        }
    }
}
