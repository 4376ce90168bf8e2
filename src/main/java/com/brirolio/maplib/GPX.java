package com.brirolio.maplib;

import android.app.Activity;
import android.location.Location;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A parcours read from a GPX 1.1 text (datagpx): wpt -> poi (name, desc, cmt = PointX JSON,
 * link href, type -> typeinfo), trk/trkseg/trkpt with ele -> trk[i].seg[j].wpt[k].
 *
 * Stages: a track point of type 6 ends a stage; the point after it is the first point of the next
 * stage (etape = stage number, the first point of the track has etape 1). Distances are summed
 * within each trkseg, not across the gap between two trksegs.
 *
 * Preferences sit in <metadata><extensions>, one plain element per key (a namespace prefix is
 * ignored): <menucolor>#RRGGBB</menucolor> <textcolor>#RRGGBB</textcolor> <accroche>text</accroche>
 * (else the <desc> of <metadata>) <languages>fr,en</languages> <modecarte>n</modecarte>
 * <filesdir>dir</filesdir> <menu>true</menu> (points shown as menu tiles when there is no track)
 * and one <filtre title="Type">Tous,Value1,Value2</filtre> per filter (first item = all).
 */
public class GPX
{
    /** Preferences of the parcours, with the defaults of a plain GPX. */
    public static class Pref
    {
        public String menucolor="#2E7D32";
        public String textcolor="#FFFFFF";
        public String accroche="";
        public String[] languages=null;
        public List<Filtre> filtres=new ArrayList<>();
        public int[] selected=null;
        public int modecarte=-1;
        public String filesdir=null;
        boolean menu=false;

        public boolean haslng(String code)
        {
            if (languages==null) return false;
            for (String l : languages) if (l.trim().equalsIgnoreCase(code)) return true;
            return false;
        }
    }

    /** Ideal view of the parcours (centre and zoom that frame it), its bounds and altitudes. */
    public static class Optim
    {
        public double optilat, optilon;
        public float optizoom;
        double latmin, latmax, lonmin, lonmax;
        double minalt, maxalt;

        public double getminalt() { return minalt; }
        public double getmaxalt() { return maxalt; }
    }

    public String filename=null, datagpx=null;
    public Thread thread=null;
    public boolean markerdraggable=false;
    public Waypoint[] poi=new Waypoint[0];
    public Track[] trk=null;
    public Pref pref=new Pref();
    public Optim optim=null;
    public double disttrack, distdepart;
    public int memoi, memoj, memok;

    protected Activity activity;
    private Waypoint[] diese=new Waypoint[0];       // points '#' : ni carte ni liste
    private Waypoint memowpt=null;
    private boolean withgame=false, loaded=false;
    private static final List<Marker> markers=new ArrayList<>();   // marqueurs posés sur Carte.gmap

    public GPX(Activity act)
    {
        activity=act;
    }

    // ******************************************** lecture ********************************************
    public void GPXload(Object unused)
    {
        List<Waypoint> lpoi=new ArrayList<>();
        List<Track> ltrk=new ArrayList<>();
        List<Segment> lseg=new ArrayList<>();
        List<Waypoint> lpts=new ArrayList<>();
        Pref p=new Pref();
        String metadesc=null;
        Waypoint w=null;
        ArrayDeque<String> pile=new ArrayDeque<>();
        try
        {
            XmlPullParser xp=XmlPullParserFactory.newInstance().newPullParser();
            xp.setInput(new StringReader(datagpx));
            for (int ev=xp.getEventType(); ev!=XmlPullParser.END_DOCUMENT; ev=xp.next())
            {
                if (ev==XmlPullParser.START_TAG)
                {
                    String tag=localname(xp.getName());
                    String parent=pile.peek();
                    if (w!=null && ("wpt".equals(parent) || "trkpt".equals(parent)))
                    {
                        if (tag.equals("name")) { w.name=xp.nextText(); continue; }
                        if (tag.equals("desc")) { w.desc=xp.nextText(); continue; }
                        if (tag.equals("cmt")) { w.setcmt(xp.nextText()); continue; }
                        if (tag.equals("ele")) { w.altitude=Double.parseDouble(xp.nextText().trim()); continue; }
                        if (tag.equals("type")) { w.typeinfo=toint(xp.nextText(), 0); continue; }
                        if (tag.equals("link")) w.link=xp.getAttributeValue(null, "href");
                    }
                    else if ("metadata".equals(parent) && tag.equals("desc"))
                    {
                        metadesc=xp.nextText();
                        continue;
                    }
                    else if ("extensions".equals(parent) && pile.contains("metadata"))
                    {
                        String title=xp.getAttributeValue(null, "title");
                        String val=xp.nextText().trim();
                        if (tag.equals("menucolor")) p.menucolor=val;
                        if (tag.equals("textcolor")) p.textcolor=val;
                        if (tag.equals("accroche")) p.accroche=val;
                        if (tag.equals("languages")) p.languages=val.split(",");
                        if (tag.equals("modecarte")) p.modecarte=toint(val, -1);
                        if (tag.equals("filesdir")) p.filesdir=val;
                        if (tag.equals("menu")) p.menu=val.equalsIgnoreCase("true");
                        if (tag.equals("filtre")) p.filtres.add(new Filtre(title, val.split(",")));
                        continue;
                    }
                    if (tag.equals("wpt") || tag.equals("trkpt"))
                    {
                        w=new Waypoint();
                        w.gpx=this;
                        w.latitude=Double.parseDouble(xp.getAttributeValue(null, "lat"));
                        w.longitude=Double.parseDouble(xp.getAttributeValue(null, "lon"));
                    }
                    pile.push(tag);
                }
                else if (ev==XmlPullParser.END_TAG)
                {
                    String tag=pile.pop();
                    if (tag.equals("wpt")) { lpoi.add(w); w=null; }
                    if (tag.equals("trkpt")) { lpts.add(w); w=null; }
                    if (tag.equals("trkseg") && !lpts.isEmpty())
                    {
                        lseg.add(new Segment(lpts.toArray(new Waypoint[0])));
                        lpts.clear();
                    }
                    if (tag.equals("trk") && !lseg.isEmpty())
                    {
                        ltrk.add(new Track(lseg.toArray(new Segment[0])));
                        lseg.clear();
                    }
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException ignored) {}
        // un fichier illisible garde ce qui a été lu avant l'erreur

        if (p.accroche.isEmpty() && metadesc!=null) p.accroche=metadesc.trim();
        for (Track t : ltrk) compute(t);
        Waypoint[] tpoi=lpoi.toArray(new Waypoint[0]);
        Track[] ttrk=ltrk.isEmpty() ? null : ltrk.toArray(new Track[0]);
        optim=computeoptim(tpoi, ttrk);
        pref=p;
        poi=tpoi;
        trk=ttrk;
        loaded=true;
    }

    private static String localname(String name)
    {
        return name.substring(name.indexOf(':')+1);
    }

    private static int toint(String s, int defaut)
    {
        try
        {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e)
        {
            return defaut;
        }
    }

    // distances, distances d'étape, dénivelée et étapes d'une trace
    private static void compute(Track t)
    {
        double dist=0, distetape=0, deniv=0;
        int etape=1;
        boolean nouvelle=false;
        float[] res=new float[1];
        for (Segment s : t.seg)
        {
            Waypoint prev=null;
            for (Waypoint w : s.wpt)
            {
                double d=0;
                if (prev!=null)
                {
                    Location.distanceBetween(prev.latitude, prev.longitude, w.latitude, w.longitude, res);
                    d=res[0];
                    if (w.altitude>prev.altitude) deniv+=w.altitude-prev.altitude;
                }
                dist+=d;
                distetape+=d;
                if (nouvelle)
                {
                    // l'étape suivante part du point de type 6 qui a clos la précédente
                    etape++;
                    w.etape=etape;
                    distetape=d;
                    nouvelle=false;
                }
                if (t.seg[0].wpt[0]==w) w.etape=1;
                w.distance=dist;
                w.distanceetape=distetape;
                w.denivelee=deniv;
                if (w.typeinfo==6) nouvelle=true;
                prev=w;
            }
        }
        t.distancetotale=dist;
        t.deniveleetotale=deniv;
    }

    // vue idéale : centre et zoom entier qui cadrent la trace (ou les points sans trace)
    private static Optim computeoptim(Waypoint[] tpoi, Track[] ttrk)
    {
        Optim o=new Optim();
        List<Waypoint> l=new ArrayList<>();
        if (ttrk!=null)
        {
            for (Track t : ttrk) for (Segment s : t.seg) Collections.addAll(l, s.wpt);
        } else
        {
            for (Waypoint w : tpoi) if (w.name==null || !w.name.startsWith("#")) l.add(w);
        }
        if (l.isEmpty())
        {
            // rien à cadrer : la France
            o.optilat=o.latmin=o.latmax=46.6;
            o.optilon=o.lonmin=o.lonmax=2.4;
            o.optizoom=5;
            return o;
        }
        o.latmin=o.lonmin=o.minalt=Double.MAX_VALUE;
        o.latmax=o.lonmax=o.maxalt=-Double.MAX_VALUE;
        for (Waypoint w : l)
        {
            o.latmin=Math.min(o.latmin, w.latitude);
            o.latmax=Math.max(o.latmax, w.latitude);
            o.lonmin=Math.min(o.lonmin, w.longitude);
            o.lonmax=Math.max(o.lonmax, w.longitude);
            o.minalt=Math.min(o.minalt, w.altitude);
            o.maxalt=Math.max(o.maxalt, w.altitude);
        }
        o.optilat=(o.latmin+o.latmax)/2;
        o.optilon=(o.lonmin+o.lonmax)/2;
        // At zoom z the world is 256*2^z dp wide. The parcours gets 80% of the screen width and
        // 70% of its height (bottom bar), in dp.
        float density=Misc.getdensity()>0 ? Misc.getdensity() : 1;
        double wdp=(Misc.width>0 ? Misc.width : 360*density)/density*0.8;
        double hdp=(Misc.height>0 ? Misc.height : 640*density)/density*0.7;
        double dlon=o.lonmax-o.lonmin;
        double dy=Math.abs(mercator(o.latmax)-mercator(o.latmin));
        double z=18;
        if (dlon>0) z=Math.min(z, Math.log(360*wdp/(256*dlon))/Math.log(2));
        if (dy>0) z=Math.min(z, Math.log(2*Math.PI*hdp/(256*dy))/Math.log(2));
        o.optizoom=(float)Math.max(2, Math.floor(z));
        return o;
    }

    private static double mercator(double lat)
    {
        return Math.log(Math.tan(Math.PI/4+Math.toRadians(lat)/2));
    }

    // les points '#' (ex. "#Credits", que seul le bouton des crédits montre) quittent poi
    public void diesefiltre()
    {
        List<Waypoint> garde=new ArrayList<>();
        List<Waypoint> d=new ArrayList<>();
        for (Waypoint w : poi)
        {
            if (w.name!=null && w.name.startsWith("#")) d.add(w);
            else garde.add(w);
        }
        poi=garde.toArray(new Waypoint[0]);
        diese=d.toArray(new Waypoint[0]);
    }

    // ******************************************** état ********************************************
    public boolean hastrack()
    {
        return trk!=null && trk.length>0;
    }

    public boolean ismenu()
    {
        return pref.menu && !hastrack();
    }

    public boolean isempty()
    {
        return poi.length==0 && !hastrack();
    }

    public boolean isreadytouse()
    {
        return loaded && (thread==null || !thread.isAlive());
    }

    public boolean hasfilters()
    {
        return !pref.filtres.isEmpty();
    }

    public void setwithgame(boolean with)
    {
        withgame=with;
    }

    public int nbetape()
    {
        int n=0;
        if (!hastrack()) return 0;
        for (Segment s : trk[0].seg) for (Waypoint w : s.wpt) if (w.etape!=0) n++;
        return n;
    }

    // ******************************************** points ********************************************
    // Shown on the map and in the list: passes the chosen filters, and a game point (type 9 whose
    // link is not a parcours) only when the parcours has a game.
    private boolean montre(Waypoint w, boolean filtered)
    {
        if (w.typeinfo==9 && w.link!=null && !w.hasgpx() && !withgame) return false;
        if (!filtered || pref.selected==null) return true;
        for (int i=0; i<pref.filtres.size() && i<pref.selected.length; i++)
        {
            if (pref.selected[i]<=0) continue;
            String valeur=pref.filtres.get(i).items[pref.selected[i]].trim();
            boolean trouve=false;
            if (w.px.filters!=null)
                for (String f : w.px.filters.split(",")) if (f.trim().equalsIgnoreCase(valeur)) trouve=true;
            if (!trouve) return false;
        }
        return true;
    }

    /**
     * Rows of the shown points (filters applied when filtered), null when none. With a location,
     * each row also gives the distance to it; sorted by name when byname.
     */
    public Liste[] listpoi(boolean filtered, Location from, boolean byname)
    {
        List<Waypoint> l=new ArrayList<>();
        for (Waypoint w : poi) if (montre(w, filtered)) l.add(w);
        if (l.isEmpty()) return null;
        if (byname) Collections.sort(l, new Comparator<Waypoint>()
        {
            public int compare(Waypoint a, Waypoint b)
            {
                return (a.name==null ? "" : a.name).compareTo(b.name==null ? "" : b.name);
            }
        });
        Liste[] liste=new Liste[l.size()];
        for (int i=0; i<liste.length; i++)
        {
            Waypoint w=l.get(i);
            liste[i]=new Liste();
            liste[i].obj=w;
            liste[i].text=w.name;
            if (from!=null) liste[i].text=w.name+String.format(" (%.0f m)", w.distance(from));
        }
        return liste;
    }

    // point montré le plus proche dans le rayon, sinon null
    public Waypoint nearpoint(Location loc, float rayon)
    {
        Waypoint best=null;
        float dbest=rayon;
        for (Waypoint w : poi)
        {
            if (!montre(w, true)) continue;
            float d=w.distance(loc);
            if (d<=dbest)
            {
                dbest=d;
                best=w;
            }
        }
        if (best!=null) memowpt=best;
        return best;
    }

    /**
     * Distance (m) from a position to the nearest track point (disttrack, indexes in memoi, memoj,
     * memok) and to the start of the first track (distdepart). False when there is no track.
     */
    public boolean trackdistance(double lat, double lon)
    {
        if (!hastrack()) return false;
        float[] res=new float[1];
        double best=Double.MAX_VALUE;
        for (int i=0; i<trk.length; i++)
            for (int j=0; j<trk[i].seg.length; j++)
                for (int k=0; k<trk[i].seg[j].wpt.length; k++)
                {
                    Waypoint w=trk[i].seg[j].wpt[k];
                    Location.distanceBetween(lat, lon, w.latitude, w.longitude, res);
                    if (res[0]<best)
                    {
                        best=res[0];
                        memoi=i;
                        memoj=j;
                        memok=k;
                    }
                }
        disttrack=best;
        Waypoint depart=trk[0].seg[0].wpt[0];
        Location.distanceBetween(lat, lon, depart.latitude, depart.longitude, res);
        distdepart=res[0];
        return true;
    }

    // un point par son nom, '#' compris
    public Waypoint existpoi(String name)
    {
        if (name==null) return null;
        for (Waypoint w : poi) if (name.equals(w.name)) return w;
        for (Waypoint w : diese) if (name.equals(w.name)) return w;
        return null;
    }

    // un point par son nom ('#' compris), ou à défaut un point de trace de ce nom
    public Waypoint findpoi(String name)
    {
        Waypoint w=existpoi(name);
        if (w!=null || name==null || !hastrack()) return w;
        for (Track t : trk) for (Segment s : t.seg) for (Waypoint p : s.wpt) if (name.equals(p.name)) return p;
        return null;
    }

    // le dernier point retenu (proche ou touché sur la carte)
    public Waypoint memopoint()
    {
        return memowpt;
    }

    // ******************************************** marqueurs ********************************************
    public void preparemarkers()
    {
        for (Marker m : markers) m.remove();
        markers.clear();
        if (Carte.gmap==null) return;
        for (Waypoint w : poi)
        {
            if (!montre(w, true)) continue;
            Marker m=Carte.gmap.addMarker(new MarkerOptions()
                    .position(new LatLng(w.latitude, w.longitude))
                    .title(w.name)
                    .icon(BitmapDescriptorFactory.defaultMarker(Waypoint.hue(w.typeinfo)))
                    .draggable(markerdraggable));
            m.setTag(w);
            markers.add(m);
        }
    }

    public Waypoint whichpoint(Marker marker)
    {
        if (!markers.contains(marker)) return null;
        memowpt=(Waypoint) marker.getTag();
        return memowpt;
    }

    // ******************************************** fichiers ********************************************
    // fichier du parcours, cherché aussi sous pref.filesdir ; null s'il n'existe pas
    public File GPXfindfile(String name)
    {
        if (name==null) return null;
        File f=Misc.givefile(name);
        if (f.exists()) return f;
        if (pref.filesdir!=null)
        {
            f=Misc.givefile(pref.filesdir+"/"+name);
            if (f.exists()) return f;
        }
        return null;
    }
}
