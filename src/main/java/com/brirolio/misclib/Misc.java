package com.brirolio.misclib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Outils communs : écran, fichiers du dossier files de l'app, zips, assets, dates, langue, son,
 * synthèse vocale et dialogues de progression. Presque tout est statique ; activity, width et
 * height sont posés par new Misc(activity) et initMetrics.
 */
public class Misc
{
    public static Activity activity;
    public static int width,height,statusbar;
    // Device language when the app offers it, "fr" otherwise (Options loads and saves it).
    public static String language=Arrays.asList("fr","en","es","de","it").contains(Locale.getDefault().getLanguage())
            ? Locale.getDefault().getLanguage() : "fr";

    private static float density=1;
    private static ProgressDialog progressdialog;
    static ProgressDialog progressbar;     // the open dialog when it has a bar (HTTPManager feeds it)
    private static MediaPlayer player;
    private static TextToSpeech tts;
    private static boolean ttsready;
    private static String ttstext;

    public Misc(Activity act)
    {
        activity=act;
        density=act.getResources().getDisplayMetrics().density;
    }

    // The int is not used (MainActivity passes 0).
    public static void initMetrics(DisplayMetrics metrics, int unused)
    {
        width=metrics.widthPixels;
        height=metrics.heightPixels;
        density=metrics.density;
    }

    // after a turn of the device
    public static void rotate()
    {
        int w=width;
        width=height;
        height=w;
    }

    // dp -> px
    public static int givesize(int size)
    {
        return Math.round(size*density);
    }

    public static float getdensity()
    {
        return density;
    }

    // The content may be drawn under a display cutout (the layout already sits under the status bar).
    public void initcutout()
    {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) return;
        WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(lp);
    }

    public static void debug(String message, boolean erreur)
    {
        if (erreur) Log.e("Misc", message);
        else Log.d("Misc", message);
    }

    // ****************************************************************************** fichiers
    // Names starting with '#' are temporary files.
    public static File givefile(String name)
    {
        return new File(activity.getFilesDir(), name);
    }

    public static void deletefile(String name)
    {
        givefile(name).delete();
    }

    // a file, or a folder and all it holds
    public static void deletefiledir(File dir)
    {
        File[] files=dir.listFiles();
        if (files!=null) for (File f : files) deletefiledir(f);
        dir.delete();
    }

    // At start: cache empties the app's cache folder, temp the '#' files of the files folder.
    public static void videcache(boolean cache, boolean temp)
    {
        File[] files;
        if (cache && (files=activity.getCacheDir().listFiles())!=null)
            for (File f : files) deletefiledir(f);
        if (temp && (files=activity.getFilesDir().listFiles())!=null)
            for (File f : files) if (f.getName().startsWith("#")) deletefiledir(f);
    }

    private static void copie(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf=new byte[8192];
        int n;
        while ((n=in.read(buf))>0) out.write(buf,0,n);
    }

    private static byte[] lire(File file)
    {
        try (InputStream in=new FileInputStream(file))
        {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            copie(in,out);
            return out.toByteArray();
        } catch (IOException e) { return null; }
    }

    // whole file as text, null when unreadable
    public static String lirefichierexterne(File file)
    {
        byte[] b=lire(file);
        return b==null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    // whole file, empty when unreadable
    public static byte[] lirefichierbinaire(File file)
    {
        byte[] b=lire(file);
        return b==null ? new byte[0] : b;
    }

    public static void ecrirefichierbinaire(String name, byte[] data)
    {
        try (OutputStream out=new FileOutputStream(givefile(name)))
        {
            out.write(data);
        } catch (IOException e) { debug("ecrirefichierbinaire "+name+" : "+e, true); }
    }

    // a JSON array file of the files folder, null when missing or not an array
    public static JSONArray lirejsontab(String localfile)
    {
        String s=lirefichierexterne(givefile(localfile));
        if (s==null) return null;
        try { return new JSONArray(s); } catch (JSONException e) { return null; }
    }

    // ****************************************************************************** zips
    /**
     * Unpacks zip into the files folder (destdir "" = the folder itself). A zip missing from the
     * files folder but bundled in the assets under that name is copied from the assets first
     * (the bundled parcours lcda.zip on a first start). The third argument is not used (callers
     * pass "" or null).
     */
    public static void unzip(File zip, String destdir, String unused)
    {
        if (!zip.exists() && existfileinasset(zip.getName())) copyfromasset(zip.getName(), zip);
        File dest=givefile(destdir);
        try (ZipInputStream zis=new ZipInputStream(new FileInputStream(zip)))
        {
            ZipEntry ze;
            while ((ze=zis.getNextEntry())!=null)
            {
                File f=new File(dest, ze.getName());
                if (ze.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                try (OutputStream out=new FileOutputStream(f)) { copie(zis,out); }
            }
        } catch (IOException e) { debug("unzip "+zip+" : "+e, true); }
    }

    // first entry whose name starts with debut and ends with fin (any case), null when none
    private static String cherchezip(File zip, String debut, String fin)
    {
        try (ZipFile zf=new ZipFile(zip))
        {
            Enumeration<? extends ZipEntry> entries=zf.entries();
            while (entries.hasMoreElements())
            {
                String name=entries.nextElement().getName();
                if (name.startsWith(debut) && name.toLowerCase(Locale.US).endsWith(fin.toLowerCase(Locale.US))) return name;
            }
        } catch (IOException e) { }
        return null;
    }

    // name of the zip's entry ending with extension (".gpx"), null when none
    public static String findinzip(File zip, String extension)
    {
        return cherchezip(zip, "", extension);
    }

    // the zip carries map tiles (a tiles/ folder)
    public static boolean tileinzip(File zip)
    {
        return cherchezip(zip, "tiles/", "")!=null;
    }

    // ****************************************************************************** assets
    public static boolean existfileinasset(String assetname)
    {
        try (InputStream in=activity.getAssets().open(assetname)) { return true; }
        catch (IOException e) { return false; }
    }

    public static void copyfromasset(String assetname, File dest)
    {
        try (InputStream in=activity.getAssets().open(assetname); OutputStream out=new FileOutputStream(dest))
        {
            copie(in,out);
        } catch (IOException e) { dest.delete(); }
    }

    public static Bitmap loadassetbitmap(String assetname)
    {
        try (InputStream in=activity.getAssets().open(assetname)) { return BitmapFactory.decodeStream(in); }
        catch (IOException e) { return null; }
    }

    // null when the file is missing or cannot be decoded
    public static Bitmap loadbitmap(File file)
    {
        if (file==null) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    // ****************************************************************************** dates
    // 1: "16/05/2020" (preferences, validity window), 2: "2020-05-16", 3: "20200516_143000" (file names)
    private static SimpleDateFormat dateformat(int format)
    {
        if (format==2) return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (format==3) return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    public static String datetostr(Date date, int format)
    {
        if (date==null) return "";
        return dateformat(format).format(date);
    }

    // null for a null or unreadable string
    public static Date strtodate(String s, int format)
    {
        if (s==null) return null;
        try { return dateformat(format).parse(s); } catch (ParseException e) { return null; }
    }

    // ****************************************************************************** langue
    /**
     * A multilingual text is made of parts, each led by its language code in brackets:
     * "[fr]Bonjour[en]Hello". Returns the part of lang (Misc.language when lang is null), else the
     * first part; a text without such codes is returned whole, null gives "".
     */
    public static String getlanguage(String text, String lang)
    {
        if (text==null) return "";
        String[] parts=text.split("\\[(?=[a-zA-Z]{2}\\])");
        if (parts.length<2) return text;
        if (lang==null) lang=language;
        for (int i=1; i<parts.length; i++)
            if (parts[i].regionMatches(true, 0, lang, 0, 2)) return parts[i].substring(3).trim();
        return parts[1].substring(3).trim();
    }

    // ****************************************************************************** son
    // fromasset: a sound of the app's assets ("clic.mp3"), otherwise a file of the parcours; null plays nothing
    public static void lanceson(String name, boolean fromasset)
    {
        stopson();
        if (name==null) return;
        try
        {
            player=new MediaPlayer();
            if (fromasset) try (AssetFileDescriptor afd=activity.getAssets().openFd(name))
            {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else player.setDataSource(givefile(name).getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp==player) stopson();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            debug("lanceson "+name+" : "+e, true);
            stopson();
        }
    }

    public static void stopson()
    {
        if (player==null) return;
        try { player.stop(); } catch (IllegalStateException e) { }
        player.release();
        player=null;
    }

    // Speaks the current language's part of text; the first call waits for the engine to be ready.
    public static void lanceTTS(String text)
    {
        ttstext=getlanguage(text,null);
        if (tts==null)
        {
            tts=new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    ttsready=(status==TextToSpeech.SUCCESS);
                    if (ttsready && ttstext!=null) parle();
                }
            });
        }
        else if (ttsready) parle();
    }

    private static void parle()
    {
        tts.setLanguage(new Locale(language));
        tts.speak(ttstext, TextToSpeech.QUEUE_FLUSH, null, "misc");
        ttstext=null;
    }

    public static void stopTTS()
    {
        ttstext=null;
        if (tts!=null) tts.stop();
    }

    // ****************************************************************************** dialogues
    public static void openprogressdialog(String message)
    {
        openprogress(message,false);
    }

    // with a 0-100 bar, fed by the transfer that starts next (HTTPManager)
    public static void openprogressdialogbar(String message)
    {
        openprogress(message,true);
    }

    private static void openprogress(String message, boolean bar)
    {
        closeprogressdialog();
        progressdialog=new ProgressDialog(activity);
        progressdialog.setMessage(message);
        progressdialog.setCancelable(false);
        if (bar)
        {
            progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressdialog.setIndeterminate(false);
            progressdialog.setMax(100);
            progressbar=progressdialog;
        }
        progressdialog.show();
    }

    public static void closeprogressdialog()
    {
        if (progressdialog!=null) progressdialog.dismiss();
        progressdialog=null;
        progressbar=null;
    }

    // ****************************************************************************** divers
    public static String getpackagename()
    {
        return activity.getPackageName();
    }

    // the device's address on the wifi network, "a.b.c.d"
    public static String getwifiaddress()
    {
        WifiManager wm=(WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip=wm.getConnectionInfo().getIpAddress();
        return (ip&0xff)+"."+((ip>>8)&0xff)+"."+((ip>>16)&0xff)+"."+((ip>>24)&0xff);
    }
}
