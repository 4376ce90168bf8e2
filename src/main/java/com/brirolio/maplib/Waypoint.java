package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.widget.ImageView;
import android.widget.MediaController;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A point of the GPX: a wpt (gpx.poi) or a trkpt (trk[i].seg[j].wpt[k]). Its media come from the
 * PointX JSON held in its cmt. For track points, distance, distanceetape and denivelee are
 * cumulative metres from the track start (distanceetape from the stage start), and etape is the
 * stage number on the first point of each stage, 0 elsewhere.
 */
public class Waypoint
{
    public static Location currentlocation=null;    // dernière position connue (partagée par MainActivity)
    public static MediaController mc=null;          // contrôleur de la vidéo affichée

    public String name, desc, cmt, link;
    public int typeinfo;                            // 1 continue, 6 fin d'étape, 7 droite, 8 gauche, 9 jeu / lien
    public double latitude, longitude, altitude;
    public double distance, distanceetape, denivelee;
    public int etape;
    public int index;                               // photo affichée (diaporama)
    public boolean alreadyseen;

    PointX px;                                      // médias lus du JSON de cmt
    GPX gpx;                                        // parcours du point (recherche des fichiers)

    public Waypoint()
    {
        name=null;
        desc=null;
        cmt=null;
        link=null;
        px=new PointX();
    }

    // cmt porte le JSON de PointX ; un cmt qui n'est pas du JSON laisse un PointX vide
    void setcmt(String cmt0)
    {
        cmt=cmt0;
        px=new PointX();
        try
        {
            if (cmt!=null && cmt.trim().startsWith("{")) px=new PointX(new JSONObject(cmt));
        } catch (JSONException ignored) {}
    }

    // distance en mètres jusqu'à une position
    public float distance(Location loc)
    {
        float[] res=new float[1];
        Location.distanceBetween(latitude, longitude, loc.getLatitude(), loc.getLongitude(), res);
        return res[0];
    }

    // ******************************************** médias (PointX) ********************************************
    public String hasphotoname(int slot)
    {
        String s=null;
        if (slot==0) s=px.photo;
        if (slot==1) s=px.photo2;
        if (slot==2) s=px.photo3;
        if (s==null || s.isEmpty()) return null;
        return s;
    }

    // une photo qui est une simple image (ni vidéo, ni pdf, ni http)
    public boolean hasphoto()
    {
        return hasphotoname(0)!=null && !px.isvideo() && !px.ispdf() && !px.ishttp();
    }

    public boolean hasvideo()
    {
        return px.isvideo();
    }

    public String haspdfname()
    {
        return px.ispdf() ? px.photo : null;
    }

    public String hashttpname()
    {
        return px.ishttp() ? px.photo : null;
    }

    public String hassoundname()
    {
        return px.hassound() ? px.sound : null;
    }

    public boolean hastts()
    {
        return px.ttsok;
    }

    // un point de trace avec un nom ou une description (repéré sur le profil)
    public boolean hascomment()
    {
        return (name!=null && !name.isEmpty()) || (desc!=null && !desc.isEmpty());
    }

    // ******************************************** liens vers un autre parcours ********************************************
    // Link forms: "x.gpx" (local x.zip), "x.zip" or "dir/x.zip" (local, then asset, zip named by the
    // last path segment), "CODE@code/n/x.zip" (download after the code check), "CODE@?" (ask a code).
    public boolean hasgpx()
    {
        if (link==null) return false;
        return link.endsWith(".gpx") || link.endsWith(".zip") || link.startsWith("CODE@");
    }

    // lien à charger par launchothergpx (CODE@... ou un zip), sinon null
    public String toloadgpx()
    {
        if (link==null) return null;
        if (link.startsWith("CODE@") || link.endsWith(".zip")) return link;
        return null;
    }

    // un point de type 9 dont le lien est un parcours l'ouvre tout de suite, sans se montrer
    public String immediategpx()
    {
        if (typeinfo==9 && hasgpx()) return link;
        return null;
    }

    // ******************************************** affichage ********************************************
    // photo de rang index, ajustée à w x h (0,0 : telle quelle) sur le fond bgcolor
    public void displaypicture(ImageView iv, int bgcolor, int w, int h)
    {
        String nom=hasphotoname(index);
        if (nom==null)
        {
            iv.setImageBitmap(null);
            return;
        }
        displayfilename(nom, iv, bgcolor, w, h);
    }

    public void displayfilename(String file, ImageView iv, int bgcolor, int w, int h)
    {
        File f=null;
        if (gpx!=null) f=gpx.GPXfindfile(file);
        if (f==null) f=Misc.givefile(file);
        Bitmap bitmap=Misc.loadbitmap(f);
        iv.setBackgroundColor(bgcolor);
        if (bitmap==null || w<=0 || h<=0)
        {
            iv.setImageBitmap(bitmap);
            return;
        }
        // l'image entière au centre, le reste en bgcolor
        Bitmap fit=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(fit);
        canvas.drawColor(bgcolor);
        float scale=Math.min(w/(float)bitmap.getWidth(), h/(float)bitmap.getHeight());
        int bw=(int)(bitmap.getWidth()*scale), bh=(int)(bitmap.getHeight()*scale);
        canvas.drawBitmap(bitmap, null, new Rect((w-bw)/2, (h-bh)/2, (w-bw)/2+bw, (h-bh)/2+bh), null);
        iv.setImageBitmap(fit);
    }

    // Pictogram: a disc in the colour of the point's type. A point of type 0 gets the parcours'
    // menu colour when a gpx is given (profile marks), and no pictogram (null) without one.
    public Bitmap displaypicto(GPX g)
    {
        int couleur;
        if (typeinfo!=0) couleur=Color.HSVToColor(new float[] {hue(typeinfo), 0.8f, 0.9f});
        else if (g!=null) couleur=Color.parseColor(g.pref.menucolor);
        else return null;
        Bitmap bitmap=Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(couleur);
        new Canvas(bitmap).drawCircle(30, 30, 28, paint);
        return bitmap;
    }

    // teinte par type (marqueurs et pictogrammes)
    static float hue(int type)
    {
        switch (type)
        {
            case 1: return BitmapDescriptorFactory.HUE_AZURE;
            case 6: return BitmapDescriptorFactory.HUE_RED;
            case 7:
            case 8: return BitmapDescriptorFactory.HUE_ORANGE;
            case 9: return BitmapDescriptorFactory.HUE_VIOLET;
            default: return BitmapDescriptorFactory.HUE_GREEN;
        }
    }

    // libère le MediaController
    public static void closevideo()
    {
        if (mc==null) return;
        mc.setEnabled(false);
        mc=null;
    }
}
