/*
 * Describes an entry identified by a server code, keeps a numbered list of entries in the default
 * shared preferences, and runs the network flows that fetch, download and recheck them.
 * checkcodeuser asks the server about a code and validates the answer into the static
 * parcoursnouv. loadcode then downloads its .zip and, if requested, a .zipx file, and ends in the
 * stored ok or not-ok callback. checkall walks the saved list one entry at a time, asking the
 * server again and dropping any entry whose reported size changed. These flows share the static
 * fields below, so a second call made before the first finishes overwrites them, and every step
 * after a request runs on the UI thread of Misc.activity.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parcours
{
    /**
     * Entry built from the last server answer in checkcodeuser; loadcode reads its link, name and
     * size, and the ok callback receives it as its parameter.
     */
    public static Parcours parcoursnouv=null;
    /**
     * Entry being compared in check, and its position in the list returned by loadall; the
     * position only advances when the entry is kept, because removing an entry shifts the next one
     * into the same slot.
     */
    private static Parcours parcourstocheck=null;
    private static int checkindex;
    /**
     * Callbacks stored by checkcodeuser: fok receives parcoursnouv on success, and fnook runs
     * after a failure alert.
     */
    private static ParamRunnable fok=null,fnook=null;
    /**
     * Expected size of the extra .zipx file in megabytes, set by checkcodeuser; 0 skips that
     * download, and 3 gives loadcode an expected length of 3*1024*1024 = 3145728 bytes.
     */
    public static int sizezipx=0;
    /**
     * Texts for the progress dialog and the alerts, supplied by the caller of checkcodeuser.
     */
    private static String loading,badcode,attention,errorload;

    public String code,prop,name,link,desc,desclong;
    public Date date,creation;
    public int size;
    public String oldcode;

    /**
     * Defaults shared by both constructors: code stays null, which savepref writes as an empty
     * slot, and both dates start at the current time.
     */
    private void init()
    {
        code=null;
        date=new Date();
        prop="";
        name="";
        link="";
        desc="";
        desclong="";
        size=0;
        creation=new Date();
    }

    public Parcours()
    {
        init();
    }

    /**
     * Fields are read in order, so a missing key stops parsing there: earlier fields keep the
     * parsed values and later ones keep the defaults. The Date key fills creation with strtodate
     * format 2; date itself is never read from JSON and stays at the construction time, which is
     * what the validity window in checkcodeuser compares against.
     */
    public Parcours(JSONObject jsonObject)
    {
        init();
        if (jsonObject==null) return;
        try
        {
            code=jsonObject.getString("Code");
            prop=jsonObject.getString("Prop");
            name=jsonObject.getString("Name");
            link=jsonObject.getString("Lien");
            desc=jsonObject.getString("Desc");
            desclong=jsonObject.getString("Desclong");
            creation=Misc.strtodate(jsonObject.getString("Date"), 2);
            size=jsonObject.getInt("Size");
        } catch (JSONException ignored){}
    }

    /**
     * Writes the same keys the JSON constructor reads except Date, so neither date is carried
     * over; Size is written as a number.
     */
    public JSONObject createjsonparcours()
    {
        JSONObject jsonObject=new JSONObject();
        try
        {
            jsonObject.put("Code", code);
            jsonObject.put("Prop", prop);
            jsonObject.put("Name", name);
            jsonObject.put("Lien", link);
            jsonObject.put("Desc", desc);
            jsonObject.put("Desclong", desclong);
            jsonObject.put("Size", size);
        } catch (JSONException ignored){}
        return jsonObject;
    }

    /**
     * Builds JSON text by concatenation with date as year-month-day. Only desc is altered first,
     * with apostrophes turned into backquotes, the pound sign into a backslash and line breaks
     * into spaces. The other fields go in unchanged, and Size is written as a quoted string.
     */
    public String encode()
    {
        SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String chaine;
        String mdesc=desc.replaceAll("'","`").replace('£','\\').replaceAll("\n"," ").replaceAll("\\ "," ");
        chaine="{\"Code\":\""+code+"\",";
        chaine+="\"Date\":\""+datef.format(date)+"\",";
        chaine+="\"Desc\":\""+mdesc+"\",";
        chaine+="\"Desclong\":\""+desclong+"\",";
        chaine+="\"Lien\":\""+link+"\",";
        chaine+="\"Prop\":\""+prop+"\",";
        chaine+="\"Name\":\""+name+"\",";
        chaine+="\"Size\":\""+size+"\"}";
        return chaine;
    }

    // desc may be "#company#description"
    public String getdesc()
    {
        // Splitting on '#' gives an empty first field before the company, so "#Co#Tour" yields
        // ["", "Co", "Tour"] and returns "Tour". Text without a leading '#' is returned whole,
        // while "#Co" or "#Co#" give fewer than three fields and return an empty string.
        String[] champs;
        if (desc==null) return desc;
        if (!desc.startsWith("#")) return desc;
        champs=desc.split("#");
        if (champs.length<3) return "";
        return champs[2];
    }

    /**
     * Same split as getdesc but takes field 1: "#Co#Tour" and "#Co" both give "Co", while a null
     * desc or one without a leading '#' gives an empty string.
     */
    public String getcompany()
    {
        String[] champs;
        if (desc==null) return "";
        if (!desc.startsWith("#")) return "";
        champs=desc.split("#");
        if (champs.length<2) return "";
        return champs[1];
    }

    /**
     * Removes the five files whose names are built from name, among them the .zip and .zipx that
     * loadcode downloads.
     */
    public void delete()
    {
        Misc.givefile(name+".gpx").delete();
        Misc.givefile(name+".game").delete();
        Misc.givefile("@"+name+".game.prf").delete();
        Misc.givefile(name+".zip").delete();
        Misc.givefile(name+".zipx").delete();
    }

    /**
     * Slot 0 uses bare keys such as Pcode, and slot 3 uses Pcode3. A null code writes an empty
     * Pcode, which loadpref and loadall read as the end of the list. Dates are stored as text with
     * datetostr format 1.
     */
    public void savepref(Activity act, int index)
    {
        String suffix="";
        if (index>0) suffix=index+"";
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
        if (code==null)
        {
            preferences.edit().putString("Pcode"+suffix, "").apply();
            preferences.edit().putString("Pname"+suffix, "").apply();
            preferences.edit().putString("Pprop"+suffix, "").apply();
            preferences.edit().putString("Plink"+suffix, "").apply();
            preferences.edit().putInt("Psize"+suffix, 0).apply();
            preferences.edit().putString("Pdesc"+suffix, "").apply();
            preferences.edit().putString("Pdesclong"+suffix, "").apply();
            preferences.edit().putString("Pdate"+suffix, null).apply();
            preferences.edit().putString("Pcreation"+suffix, null).apply();
            return;
        }
        preferences.edit().putString("Pcode"+suffix, code).apply();
        preferences.edit().putString("Pname"+suffix, name).apply();
        preferences.edit().putString("Pprop"+suffix, prop).apply();
        preferences.edit().putString("Plink"+suffix, link).apply();
        preferences.edit().putInt("Psize"+suffix, size).apply();
        preferences.edit().putString("Pdesc"+suffix, desc).apply();
        preferences.edit().putString("Pdesclong"+suffix, desclong).apply();
        preferences.edit().putString("Pdate"+suffix, Misc.datetostr(date,1)).apply();
        if (creation==null)
            preferences.edit().putString("Pcreation"+suffix, null).apply();
        else
            preferences.edit().putString("Pcreation"+suffix, Misc.datetostr(creation,1)).apply();
    }

    /**
     * Reads the slot written by savepref. An empty Pcode returns at once, leaving code empty and
     * every other field as it was, which is how loadall detects the end.
     */
    public void loadpref(Activity act, int index)
    {
        String suffix="";
        if (index>0) suffix=index+"";
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
        code=preferences.getString("Pcode"+suffix, "");
        if (code.isEmpty()) return;
        name=preferences.getString("Pname"+suffix, "");
        prop=preferences.getString("Pprop"+suffix, "");
        link=preferences.getString("Plink"+suffix, "");
        size=preferences.getInt("Psize"+suffix, 0);
        desc=preferences.getString("Pdesc"+suffix, "");
        desclong=preferences.getString("Pdesclong"+suffix, "");
        date=Misc.strtodate(preferences.getString("Pdate"+suffix, null),1);
        String sdate=preferences.getString("Pcreation"+suffix, null);
        if (sdate==null)
            creation=null;
        else
            creation=Misc.strtodate(preferences.getString("Pcreation"+suffix, null),1);
    }

    /**
     * Reads slots 0, 1, 2 and onward until one has no code, so with slots 0 and 1 filled and slot
     * 2 empty the list holds two entries; slots past the first empty one are never read.
     */
    public static ArrayList<Parcours> loadall()
    {
        ArrayList<Parcours> list=new ArrayList<>();
        int index=0;
        while(true)
        {
            Parcours p=new Parcours();
            p.loadpref(Misc.activity, index);
            if ((p.code==null)||(p.code.isEmpty())) break;
            list.add(p);
            index++;
        }
        return list;
    }

    /**
     * Writes slots 0 to size-1, then an empty slot that ends loadall's scan. A null list writes an
     * empty slot 0, which makes loadall return an empty list.
     */
    public static void saveall(ArrayList<Parcours> list)
    {
        if (list==null)
        {
            new Parcours().savepref(Misc.activity, 0);
            return;
        }
        for(int index=0;index<list.size();index++)
            list.get(index).savepref(Misc.activity, index);
        // This terminating empty slot hides older slots beyond the new end, for example after a
        // removal shortens the list from 4 entries to 3.
        new Parcours().savepref(Misc.activity, list.size());
    }

    /**
     * Handles one entry per call and continues from the response callback, so entries are checked
     * one after another, never in parallel. The list is reloaded on each call, so checkindex
     * always refers to the list as last saved.
     */
    private static void check()
    {
        ArrayList<Parcours> plist=Parcours.loadall();
        // Ends the walk once the index passes the last entry; an empty list ends it at once.
        if (checkindex>=plist.size()) return;
        parcourstocheck=plist.get(checkindex);
        HTTPManager.newcommand(false,"https://www.maplib.example/code.php?code="+parcourstocheck.code,"#temp.txt","GET",
        null,false,0,new ParamRunnable(null)
        {
            public void run()
            {
                if (param!=null) ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        jsonArray=Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        // An unreadable answer or an empty array keeps the entry, so a failed
                        // request deletes nothing.
                        if ((jsonArray != null) && (jsonArray.length() > 0))
                        {
                            jsonObject = jsonArray.optJSONObject(0);
                            if (jsonObject != null)
                            {
                                Parcours p=new Parcours(jsonObject);
                                // A different size from the server drops the local files and the
                                // list entry; check then runs again with the same index, which now
                                // holds the entry that followed.
                                if (p.size!=parcourstocheck.size)
                                {
                                    parcourstocheck.delete();
                                    ArrayList<Parcours> list=loadall();
                                    list.remove(checkindex);
                                    saveall(list);
                                    check();
                                    return;
                                }
                            }
                        }
                        checkindex++; //next one, no do not delete
                        check();
                    }
                });
            }
        });
    }

    /**
     * Starts the sequential walk at index0, so entries before it are not checked.
     */
    public static void checkall(int index0)
    {
        checkindex=index0;
        check();
    }

    /**
     * Guards names that become file names: null and any name containing a slash, backslash or NUL
     * character are refused, while an empty name passes.
     */
    private static boolean isfilename(String n)
    {
        if (n==null) return false;
        if ((n.indexOf('/')>=0)||(n.indexOf('\\')>=0)||(n.indexOf('\0')>=0)) return false;
        return true;
    }

    /**
     * Needs parcoursnouv, fok and sizezipx set by checkcodeuser. Downloads link into name.zip with
     * the entry's size as expected length, then, unless sizezipx is 0, downloads link plus "x"
     * into name.zipx.
     */
    private static void loadcode()
    {
        Misc.openprogressdialogbar(loading);
        HTTPManager.newcommand(false,parcoursnouv.link,parcoursnouv.name+".zip","GET",
        null,false,parcoursnouv.size,new ParamRunnable(null)
        {
            public void run()
            {
                if (param!=null) ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (Misc.givefile(parcoursnouv.name+".zip").exists())
                        {
                            // With no extra file expected, success is reported as soon as the .zip
                            // exists.
                            if (sizezipx==0)
                            {
                                fok.setparam(parcoursnouv);
                                fok.run();
                                return;
                            }
                            Misc.openprogressdialogbar(loading);
                            HTTPManager.newcommand(false,parcoursnouv.link+"x",parcoursnouv.name+".zipx","GET",
                            null,false,sizezipx*1024*1024,new ParamRunnable(null)
                            {
                                public void run()
                                {
                                    if (param!=null) ((HTTPCommand)param).set_free();
                                    Misc.activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Misc.closeprogressdialog();
                                            // A missing .zipx counts as failure and removes the
                                            // .zip too, unless sizezipx is exactly 100, in which
                                            // case the entry is accepted with the .zip alone.
                                            if ((!Misc.givefile(parcoursnouv.name+".zipx").exists())&&(sizezipx!=100))
                                            {
                                                Misc.givefile(parcoursnouv.name+".zip").delete();
                                                Alert.alerte(attention,errorload,1,new ParamRunnable(null)
                                                {
                                                    public void run()
                                                    {
                                                        if (fnook!=null)
                                                            fnook.run();
                                                    }
                                                },null);
                                            }
                                            else
                                            {
                                                fok.setparam(parcoursnouv);
                                                fok.run();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            // The .zip never arrived, so the load error is shown and fnook runs
                            // from the alert's callback.
                            Misc.closeprogressdialog();
                            Alert.alerte(attention,errorload,1,new ParamRunnable(null)
                            {
                                public void run()
                                {
                                    if (fnook!=null)
                                        fnook.run();
                                }
                            },null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the callbacks, size and messages in the static fields used by loadcode, then asks the
     * server about the code. The answer is handled on the UI thread. A valid answer leads to
     * loadcode, either directly or, when showalert is true, after an alert showing company and
     * description. Any other outcome shows the bad-code alert and then runs fnook.
     */
    public static void checkcodeuser(String code, int sizezx, boolean showalert, ParamRunnable ok, ParamRunnable nook,
                                     final String msgParcoursEnCours, String attention1, String badcod, String errorl)
    {
        sizezipx=sizezx;
        fok=ok;
        fnook=nook;
        loading=msgParcoursEnCours;
        attention = attention1;
        badcode = badcod;
        errorload = errorl;
        Misc.openprogressdialog(msgParcoursEnCours);
        HTTPManager.newcommand(false,"https://www.maplib.example/code.php?code="+code,"#temp.txt","GET",
        null,false,0,new ParamRunnable(null)
        {
            public void run()
            {
                if (param!=null) ((HTTPCommand)param).set_free();
                Misc.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        jsonArray=Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        if ((jsonArray!=null)&&(jsonArray.length()>0))
                        {
                            jsonObject=jsonArray.optJSONObject(0);
                            if (jsonObject!=null)
                            {
                                // The progress dialog is closed before validation; loadcode opens
                                // its own.
                                Misc.closeprogressdialog();
                                parcoursnouv=new Parcours(jsonObject);
                                //VALIDATION
                                boolean valid=isfilename(parcoursnouv.name);
                                // A desclong starting with 'V' carries a validity window:
                                // characters 1 to 10 are the start date, the one after is skipped,
                                // and the rest is the end date, both parsed with strtodate format
                                // 1. A 'V' string shorter than 12 characters, or a date that
                                // cannot be read, makes the code invalid.
                                if ((!parcoursnouv.desclong.isEmpty())&&(parcoursnouv.desclong.charAt(0)=='V'))
                                {
                                    boolean court=parcoursnouv.desclong.length()<12;
                                    Date date1= court?null:Misc.strtodate(parcoursnouv.desclong.substring(1, 11), 1);
                                    Date date2= court?null:Misc.strtodate(parcoursnouv.desclong.substring(12), 1);
                                    // parcoursnouv.date is the construction time set by init, so
                                    // the window is checked against the current moment; a moment
                                    // equal to either end date still counts as valid.
                                    if ((date1==null)||(date2==null)||(parcoursnouv.date.after(date2))||(parcoursnouv.date.before(date1))) valid = false;
                                }
                                if (valid)
                                {
                                    if (showalert==false)
                                    {
                                        loadcode();
                                    }
                                    else
                                    {
                                        // Company and description come from getcompany and
                                        // getdesc, passed through Misc.getlanguage; an empty
                                        // company falls back to a fixed title.
                                        String comp=Misc.getlanguage(parcoursnouv.getcompany(),null);
                                        if (comp.isEmpty()) comp="Brilabex";
                                        Alert.alerte(comp, Misc.getlanguage(parcoursnouv.getdesc(),null), 1, new ParamRunnable(null) {
                                            @Override
                                            public void run() {
                                                loadcode();
                                            }
                                        }, null);
                                    }
                                    // Returning here skips the bad-code alert below.
                                    return;
                                }
                            }
                        }
                        // Reached for an empty or unreadable answer and for an entry that failed
                        // validation.
                        Misc.closeprogressdialog();
                        Alert.alerte(attention,badcode,1,new ParamRunnable(null)
                        {
                            public void run()
                            {
                                if (fnook!=null) fnook.run();
                            }
                        },null);
                    }
                });
            }
        });
    }

}
