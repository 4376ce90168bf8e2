/*
 * Holds one typed point with up to three photo references, a follow-up status in suivi and eight
 * optional descriptive texts, and converts it to and from org.json objects using matching keys.
 * Empty optional texts are dropped on write and so come back as null when read again.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSAV
{
     /**
      * Values for type; a new point defaults to POI_SIGNAL.
      */
     public final static int POI_TRACE=0, POI_RISK=1, POI_SIGNAL=2, POI_OUVRAGE=3;

    public String name;
    public int type;
    public String photo, photo2, photo3;
    public String suivi;
    public String typologie,nature,jalon,implantation,direction,etat,condimplant,dimension;

    /**
     * The eight descriptive texts are not set here and stay null until read from JSON.
     */
    private void init()
    {
        name="";
        type=POI_SIGNAL;
        suivi="Nouveau";
        photo=null;
        photo2=null;
        photo3=null;
    }

    public PointSAV()
    {
        init();
    }

    public PointSAV(JSONObject jsonObject)
    {
        init();
        if (jsonObject==null) return;
        try
        {
            // Name and Type are read first without a has check, so if either is missing the
            // exception skips every optional key and the point keeps its defaults for them.
            name=jsonObject.getString("Name");
            type=jsonObject.getInt("Type");
            if (jsonObject.has("Photo"))
                photo=jsonObject.getString("Photo");
            if (jsonObject.has("Photo2"))
                photo2=jsonObject.getString("Photo2");
            if (jsonObject.has("Photo3"))
                photo3=jsonObject.getString("Photo3");
            if (jsonObject.has("Suivi"))
                suivi=jsonObject.getString("Suivi");
            if (jsonObject.has("Typo"))
                typologie=jsonObject.getString("Typo");
            if (jsonObject.has("Nature"))
                nature=jsonObject.getString("Nature");
            if (jsonObject.has("Jalon"))
                jalon=jsonObject.getString("Jalon");
            if (jsonObject.has("Implant"))
                implantation=jsonObject.getString("Implant");
            if (jsonObject.has("Direct"))
                direction=jsonObject.getString("Direct");
            if (jsonObject.has("Etat"))
                etat=jsonObject.getString("Etat");
            if (jsonObject.has("CondImplant"))
                condimplant=jsonObject.getString("CondImplant");
            if (jsonObject.has("Dimension"))
                dimension=jsonObject.getString("Dimension");
        } catch (JSONException ignored){}
    }

    public JSONObject createjson()
    {
        JSONObject jsonObject=new JSONObject();
        try
        {
            jsonObject.put("Name", name);
            jsonObject.put("Type", type);
            if (photo!=null) if (!photo.isEmpty()) jsonObject.put("Photo", photo);
            if (photo2!=null) if (!photo2.isEmpty()) jsonObject.put("Photo2", photo2);
            if (photo3!=null) if (!photo3.isEmpty()) jsonObject.put("Photo3", photo3);
            // suivi is written even when empty, unlike the other texts, so an empty status
            // survives a round trip.
            if (suivi!=null) jsonObject.put("Suivi", suivi);
            if (typologie!=null) if (!typologie.isEmpty()) jsonObject.put("Typo", typologie);
            if (nature!=null) if (!nature.isEmpty()) jsonObject.put("Nature", nature);
            if (jalon!=null) if (!jalon.isEmpty()) jsonObject.put("Jalon", jalon);
            if (implantation!=null) if (!implantation.isEmpty()) jsonObject.put("Implant", implantation);
            if (direction!=null) if (!direction.isEmpty()) jsonObject.put("Direct", direction);
            if (etat!=null) if (!etat.isEmpty()) jsonObject.put("Etat", etat);
            if (condimplant!=null) if (!condimplant.isEmpty()) jsonObject.put("CondImplant", condimplant);
            if (dimension!=null) if (!dimension.isEmpty()) jsonObject.put("Dimension", dimension);
        } catch (JSONException ignored) {}
        return jsonObject;
    }


}
