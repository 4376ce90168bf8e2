package com.brirolio.misclib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Une fenêtre (Dialog) du layout et du fond donnés. Ordre d'emploi : init, recherche des vues dans
 * v, execute (affiche), size ; close ferme et lance la callback de fermeture donnée à init.
 */
public class Popup
{
    public View v;
    public int itemchoisi;
    private Activity activity;
    private Dialog dialog;
    private Runnable fclose;

    public Popup()
    {
        this(Misc.activity);
    }

    public Popup(Activity act)
    {
        activity=act;
    }

    /**
     * type: every caller passes 4, a centred box (the only kind); cancelable: back closes it too
     * (through close); the last int is not used (callers pass 0).
     */
    public void init(int type, Runnable onclose, boolean cancelable, int layout, int background, int unused)
    {
        fclose=onclose;
        v=LayoutInflater.from(activity).inflate(layout, null);
        dialog=new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawableResource(background);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                close();
            }
        });
    }

    public void execute()
    {
        dialog.show();
    }

    public void size(int w, int h)
    {
        dialog.getWindow().setLayout(w, h);
    }

    public void close()
    {
        dialog.dismiss();
        if (fclose!=null) fclose.run();
    }
}
