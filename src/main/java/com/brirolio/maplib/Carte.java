package com.brirolio.maplib;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parcours on the map (Carte.gmap): map mode, trace, camera memory and scale.
 *
 * mode_carte (from the 5th letter of the tile files, n r p s c t i = 0..6): 0 normal, 1 terrain
 * ("relief"), 2 satellite ("photo") map types; 3, 4, 5 (scan, cadastre, topo: whole zoom levels)
 * are the parcours' own tiles alone, 6 (image) its tiles over the normal map. Tiles are read from
 * Misc.givefile("tiles"), named "tile" + letter + "_" + zoom + "_" + x + "_" + y + ".png".
 */
public class Carte
{
    private static final String LETTRES="nrpscti";
    private static final String[] SOURCES={"Google", "Google", "Google", "Scan", "Cadastre", "Topo", "Image"};

    public static GoogleMap gmap=null;
    public static SupportMapFragment mapFragment=null;
    public static CameraPosition campos=null;       // dernière position de la caméra
    public static View view=null;                   // vue de la carte (crédits, échelle)
    public static int initmap=0;                    // mode du dernier gotopoint, lu par onMapLoaded
    public static boolean compasson=false;          // la boussole oriente la caméra (mode walk)
    public static boolean gothere=false;            // revenir au point mémorisé plutôt que recentrer
    public static boolean noconnexion=false;        // fond de carte des seules tuiles du parcours
    public static double lat=0, lng=0;              // point mémorisé
    public static float zoom=0;
    public static GPX gpx=null;

    public int mode_carte=1;
    public boolean drawmarkers=true;                // état donné par MainActivity
    public boolean withfiltre=false;                // état donné par MainActivity
    public boolean zoomon=false;
    public TileOverlay tileOverlay=null;

    private static Activity activity;
    private static int idmap;
    private static final List<Polyline> trace=new ArrayList<>();
    private static final List<Polyline> gametrace=new ArrayList<>();
    private int idcredits, idscale;

    public Carte(Activity act)
    {
        activity=act;
        gmap=null;          // la carte d'une activité précédente n'est plus affichée
        mapFragment=null;
    }

    public void setgpx(GPX gpx0)
    {
        gpx=gpx0;
    }

    public static boolean ismaploaded()
    {
        return gmap!=null;
    }

    public static void createMapFragment(int containerid)
    {
        idmap=containerid;
        mapFragment=SupportMapFragment.newInstance();
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(containerid, mapFragment).commitNow();
    }

    private int mode()
    {
        return (mode_carte>=0 && mode_carte<LETTRES.length()) ? mode_carte : 1;
    }

    // type de carte et tuiles du mode, crédits (les vues sont cherchées dans Carte.view)
    public void initmap(int credits, int scale)
    {
        idcredits=credits;
        idscale=scale;
        if (gmap==null) return;
        if (tileOverlay!=null)
        {
            tileOverlay.remove();
            tileOverlay=null;
        }
        final int m=mode();
        noconnexion=(m>=3 && m<=5);
        switch (m)
        {
            case 0: gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
            case 1: gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
            case 2: gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
            default: gmap.setMapType(m==6 ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_NONE);
        }
        if (m>=3)
        {
            tileOverlay=gmap.addTileOverlay(new TileOverlayOptions().tileProvider(new TileProvider()
            {
                public Tile getTile(int x, int y, int z)
                {
                    File f=new File(Misc.givefile("tiles"), "tile"+LETTRES.charAt(m)+"_"+z+"_"+x+"_"+y+".png");
                    if (!f.exists()) return NO_TILE;
                    byte[] data=Misc.lirefichierbinaire(f);
                    if (data.length==0) return NO_TILE;
                    return new Tile(256, 256, data);
                }
            }));
        }
        drawcredits();
    }

    private void drawcredits()
    {
        if (view==null) return;
        View v=view.findViewById(idcredits);
        if (v instanceof TextView) ((TextView) v).setText("© "+SOURCES[mode()]);
    }

    // échelle : une longueur ronde d'environ un quart de la largeur de la carte
    public void redrawscale()
    {
        if (gmap==null || view==null) return;
        drawcredits();
        View v=view.findViewById(idscale);
        if (!(v instanceof TextView)) return;
        View vmap=view.findViewById(idmap);
        int largeur=(vmap!=null && vmap.getWidth()>0) ? vmap.getWidth() : Misc.width;
        VisibleRegion vr=gmap.getProjection().getVisibleRegion();
        float[] res=new float[1];
        Location.distanceBetween(vr.nearLeft.latitude, vr.nearLeft.longitude, vr.nearRight.latitude, vr.nearRight.longitude, res);
        if (res[0]<=0 || largeur<=0) return;
        double quart=res[0]/4;
        double p=Math.pow(10, Math.floor(Math.log10(quart)));
        double d=(quart/p>=5) ? 5*p : (quart/p>=2) ? 2*p : p;
        TextView tv=(TextView) v;
        tv.setWidth((int) (d*largeur/res[0]));
        tv.setText(d>=1000 ? String.format("%.0f km", d/1000) : String.format("%.0f m", d));
    }

    // mode : 1 déplacement simple, 2 mémoriser la caméra et retracer au chargement, 3 centrer sur le parcours
    public static void gotopoint(double lat0, double lng0, float zoom0, int ms, int mode)
    {
        initmap=mode;
        if (gmap==null) return;
        CameraUpdate update=CameraUpdateFactory.newLatLngZoom(new LatLng(lat0, lng0), zoom0);
        if (ms==0) gmap.moveCamera(update);
        else gmap.animateCamera(update, ms, null);
    }

    public static void memopoint()
    {
        CameraPosition c=(gmap!=null) ? gmap.getCameraPosition() : campos;
        if (c==null) return;
        lat=c.target.latitude;
        lng=c.target.longitude;
        zoom=c.zoom;
    }

    public void restorepoint()
    {
        if (gmap==null || zoom==0) return;
        gotopoint(lat, lng, zoom, 0, 2);
    }

    // walk mode : caméra tenue sur l'emprise du parcours, pas en deçà de son zoom, boussole active
    public void restrictedmode(boolean on)
    {
        compasson=on;
        if (gmap==null) return;
        if (on && gpx!=null && gpx.optim!=null)
        {
            GPX.Optim o=gpx.optim;
            gmap.setLatLngBoundsForCameraRestriction(new LatLngBounds(new LatLng(o.latmin, o.lonmin), new LatLng(o.latmax, o.lonmax)));
            gmap.setMinZoomPreference(o.optizoom);
        } else
        {
            gmap.setLatLngBoundsForCameraRestriction(null);
            gmap.resetMinMaxZoomPreference();
        }
    }

    // retrace la trace du gpx, et ses marqueurs si markers
    public static void resettrace(boolean markers)
    {
        for (Polyline p : trace) p.remove();
        trace.clear();
        if (gmap==null || gpx==null) return;
        if (gpx.hastrack())
        {
            for (Track t : gpx.trk)
                for (Segment s : t.seg)
                {
                    PolylineOptions po=new PolylineOptions().color(Color.RED).width(8);
                    for (Waypoint w : s.wpt) po.add(new LatLng(w.latitude, w.longitude));
                    trace.add(gmap.addPolyline(po));
                }
        }
        if (markers) gpx.preparemarkers();
    }

    // Game trace: the items of a "{a,b,...}" prefix of a DISP_MAP text name points that the game
    // joins with a line, in that order (names that match no point are skipped).
    public static void setspecialmode(String[] items)
    {
        if (gmap==null || gpx==null) return;
        PolylineOptions po=new PolylineOptions().color(Color.BLUE).width(10).zIndex(1);
        int n=0;
        for (String item : items)
        {
            Waypoint w=gpx.findpoi(item.trim());
            if (w==null) continue;
            po.add(new LatLng(w.latitude, w.longitude));
            n++;
        }
        if (n>=2) gametrace.add(gmap.addPolyline(po));
    }

    public static void resetgametrace()
    {
        for (Polyline p : gametrace) p.remove();
        gametrace.clear();
    }
}
