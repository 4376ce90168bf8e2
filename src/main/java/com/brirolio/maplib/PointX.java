/*
 * Holds the media attached to a point: up to three photo references, a sound, a text-to-speech
 * flag and a filters string, serialized with org.json. The predicates classify the content mostly
 * from the first photo by suffix or prefix. These tests are case-sensitive, so "A.MP4" is not
 * reported by isvideo.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class PointX
{
    public String photo, photo2, photo3;
    public String sound;
    public boolean ttsok;
    public String filters;

    private void init()
    {
        photo=null;
        photo2=null;
        photo3=null;
        sound=null;
        ttsok=false;
        filters=null;
    }

    public PointX()
    {
        init();
    }

    public PointX(JSONObject jsonObject)
    {
        init();
        if (jsonObject==null) return;
        try
        {
            if (jsonObject.has("Photo"))
                photo=jsonObject.getString("Photo");
            if (jsonObject.has("Photo2"))
                photo2=jsonObject.getString("Photo2");
            if (jsonObject.has("Photo3"))
                photo3=jsonObject.getString("Photo3");
            if (jsonObject.has("Sound"))
                sound=jsonObject.getString("Sound");
            if (jsonObject.has("TTS"))
                ttsok=jsonObject.getBoolean("TTS");
            if (jsonObject.has("Filters"))
                filters=jsonObject.getString("Filters");
        } catch (JSONException ignored){}
    }

    /**
     * Null fields are left out but empty strings are kept, and TTS is always written.
     */
    public JSONObject createjson()
    {
        JSONObject jsonObject=new JSONObject();
        try
        {
            if (photo!=null) jsonObject.put("Photo", photo);
            if (photo2!=null) jsonObject.put("Photo2", photo2);
            if (photo3!=null) jsonObject.put("Photo3", photo3);
            if (sound!=null) jsonObject.put("Sound", sound);
            jsonObject.put("TTS", ttsok);
            if (filters!=null) jsonObject.put("Filters", filters);
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    /**
     * Counts null and empty strings alike as absent and ignores ttsok, so a point whose only
     * content is the speech flag still reports empty.
     */
    public boolean isempty()
    {
        if (photo!=null) if (!photo.isEmpty()) return false;
        if (photo2!=null) if (!photo2.isEmpty()) return false;
        if (photo3!=null) if (!photo3.isEmpty()) return false;
        if (sound!=null) if (!sound.isEmpty()) return false;
        if (filters!=null) if (!filters.isEmpty()) return false;
        return true;
    }

    /**
     * True only for a single plain picture: a photo that is not .mp4, .pdf or http, with no second
     * or third photo, no sound, no speech and no filters. An empty filters string already makes it
     * false here, unlike in isempty.
     */
    public boolean isonlyonepicture()
    {
        if (photo2!=null) if (!photo2.isEmpty()) return false;
        if (photo3!=null) if (!photo3.isEmpty()) return false;
        if (sound!=null) if (!sound.isEmpty()) return false;
        if (photo==null) return false; if (photo.isEmpty()) return false;
        if (photo.endsWith(".mp4")) return false;
        if (photo.endsWith(".pdf")) return false;
        if (photo.startsWith("http")) return false;
        if (ttsok) return false;
        if (filters!=null) return false;
        return true;
    }

    /**
     * Needs both photo and photo2 non-empty and a first photo not ending in .mp4; a .pdf or http
     * first photo still counts.
     */
    public boolean isdiaporama()
    {
        if ((photo2==null)||(photo2.isEmpty())) return false;
        if ((photo==null)||(photo.isEmpty())) return false;
        if (photo.endsWith(".mp4")) return false;
        return true;
    }

    /**
     * Looks only at photo, as do ispdf and ishttp; photo2 and photo3 do not affect these checks.
     */
    public boolean isvideo()
    {
        if (photo==null) return false;
        if (photo.isEmpty()) return false;
        if (photo.endsWith(".mp4")) return true;
        return false;
    }

    public boolean ispdf()
    {
        if (photo==null) return false;
        if (photo.isEmpty()) return false;
        if (photo.endsWith(".pdf")) return true;
        return false;
    }

    public boolean ishttp()
    {
        if (photo==null) return false;
        if (photo.isEmpty()) return false;
        if (photo.startsWith("http")) return true;
        return false;
    }

    public boolean hassound()
    {
        if ((sound==null)||(sound.isEmpty()))
            return false;
        return true;
    }

}
