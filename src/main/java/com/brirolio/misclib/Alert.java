package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Boîtes d'alerte (AlertDialog) sur l'activité donnée au constructeur.
 * type 1 : un bouton OK, puis la callback ; type 2 : oui / non, oui lance la callback, non fnon.
 */
public class Alert
{
    private static Activity activity;

    public Alert(Activity act)
    {
        activity=act;
    }

    private static AlertDialog.Builder builder(String title, String message, int type, ParamRunnable fok, ParamRunnable fnon, EditText saisie, boolean oui)
    {
        AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        b.setPositiveButton(oui && type==2 ? android.R.string.yes : android.R.string.ok, click(fok, saisie));
        if (type==2) b.setNegativeButton(oui ? android.R.string.no : android.R.string.cancel, click(fnon, null));
        return b;
    }

    // runs f, with the typed text as its param when there is a text field
    private static DialogInterface.OnClickListener click(final ParamRunnable f, final EditText saisie)
    {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (f==null) return;
                if (saisie!=null) f.setparam(saisie.getText().toString());
                f.run();
            }
        };
    }

    public static void alerte(String title, String message, int type, ParamRunnable fok, ParamRunnable fnon)
    {
        builder(title, message, type, fok, fnon, null, true).show();
    }

    public static void alertesimple(String title, String message)
    {
        alerte(title, message, 1, null, null);
    }

    /**
     * A text field (initial text, hint); OK hands the typed text to fok as its param, type 2 adds
     * Cancel (fnon). The last argument is not used (callers pass null).
     */
    public static void alertesaisie(String title, String message, int type, String text, String hint, ParamRunnable fok, ParamRunnable fnon, Object unused)
    {
        EditText saisie=new EditText(activity);
        saisie.setSingleLine();
        saisie.setText(text);
        saisie.setHint(hint);
        builder(title, message, type, fok, fnon, saisie, false).setView(saisie).show();
    }
}
