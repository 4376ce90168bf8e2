package com.brirolio.misclib;

/**
 * Un Runnable qui porte un paramètre : les callbacks le lisent dans run() (une HTTPCommand, un
 * Parcours, le texte saisi, la vue touchée). run() est concret et vide : une sous-classe sans corps
 * (MainActivity.launch360) ne fait rien.
 */
public class ParamRunnable implements Runnable
{
    public Object param;

    public ParamRunnable(Object param)
    {
        this.param=param;
    }

    public void setparam(Object p)
    {
        param=p;
    }

    @Override
    public void run()
    {
    }
}
