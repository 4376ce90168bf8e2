package com.brirolio.misclib;

import android.app.ProgressDialog;

/**
 * Une commande de HTTPManager.newcommand : l'URL transférée dans le fichier file (Misc.givefile).
 * Elle est rendue par newcommand puis passée en param à la callback, qui la libère (set_free).
 */
public class HTTPCommand
{
    public String url,file,method,postdata;
    public int size;            // taille attendue en octets, pour la barre de progression (0 : inconnue)
    public boolean free;
    ParamRunnable ondone;
    ProgressDialog bar;         // the progress bar open when the command started, or null

    HTTPCommand(String url, String file, String method, String postdata, int size, ParamRunnable ondone)
    {
        this.url=url;
        this.file=file;
        this.method=method;
        this.postdata=postdata;
        this.size=size;
        this.ondone=ondone;
    }

    // releases what the command still holds (body, callback, bar)
    public void set_free()
    {
        free=true;
        postdata=null;
        ondone=null;
        bar=null;
    }
}
