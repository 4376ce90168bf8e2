package com.brirolio.misclib;

/**
 * Une ligne de liste : obj est l'objet de la ligne (un Waypoint pour la liste des points), text ce
 * que ListAdapter en affiche (à défaut, obj.toString()).
 */
public class Liste
{
    public Object obj;
    public String text;

    @Override
    public String toString()
    {
        return text!=null ? text : String.valueOf(obj);
    }
}
