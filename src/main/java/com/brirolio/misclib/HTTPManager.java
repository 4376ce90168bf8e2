package com.brirolio.misclib;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Transferts HTTP sur un thread de travail, vers un fichier du dossier files (Misc.givefile).
 * Un transfert raté ne laisse pas de fichier : le corps va dans un fichier temporaire '#',
 * renommé au nom voulu seulement quand la réponse est complète et en 2xx.
 */
public class HTTPManager
{
    private static Activity activity;

    public HTTPManager(Activity act)
    {
        activity=act;
    }

    /**
     * Transfers url (GET, or POST with postdata as its body) into localfile, then runs ondone on the
     * UI thread with the returned command as its param. size, the expected bytes, feeds the
     * progress bar of Misc.openprogressdialogbar when one is open; that bar is closed when the
     * transfer ends. The two booleans are not used (every caller passes false).
     */
    public static HTTPCommand newcommand(boolean unused1, String url, String localfile, String method, String postdata,
                                         boolean unused2, int size, ParamRunnable ondone)
    {
        final HTTPCommand cmd=new HTTPCommand(url, localfile, method, postdata, size, ondone);
        cmd.bar=Misc.progressbar;
        Misc.givefile(localfile).delete();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    transfer(cmd);
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cmd.bar!=null && cmd.bar==Misc.progressbar) Misc.closeprogressdialog();
                            ParamRunnable f=cmd.ondone;
                            if (f==null) return;
                            f.setparam(cmd);
                            f.run();
                        }
                    });
                }
            }
        }).start();
        return cmd;
    }

    private static void transfer(HTTPCommand cmd)
    {
        File dest=Misc.givefile(cmd.file);
        File tmp=null;
        HttpURLConnection c=null;
        try
        {
            c=(HttpURLConnection) new URL(cmd.url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(cmd.method);
            if (cmd.postdata!=null)
            {
                c.setDoOutput(true);
                try (OutputStream os=c.getOutputStream()) { os.write(cmd.postdata.getBytes(StandardCharsets.UTF_8)); }
            }
            int code=c.getResponseCode();
            if (code<200 || code>=300) return;
            tmp=File.createTempFile("#dl", ".part", dest.getParentFile());
            try (InputStream in=c.getInputStream(); OutputStream out=new FileOutputStream(tmp))
            {
                byte[] buf=new byte[8192];
                long total=0;
                int n, percent=-1;
                while ((n=in.read(buf))>0)
                {
                    out.write(buf,0,n);
                    total+=n;
                    if (cmd.bar!=null && cmd.size>0 && total*100/cmd.size!=percent)
                    {
                        percent=(int) (total*100/cmd.size);
                        progress(cmd, percent);
                    }
                }
            }
            dest.delete();
            if (tmp.renameTo(dest)) tmp=null;
        } catch (IOException e) {
            Misc.debug("HTTP "+cmd.url+" : "+e, true);
        } finally {
            if (c!=null) c.disconnect();
            if (tmp!=null) tmp.delete();
        }
    }

    private static void progress(final HTTPCommand cmd, final int percent)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cmd.bar!=null) cmd.bar.setProgress(percent);
            }
        });
    }
}
