package com.brirolio.maplib;

/**
 * A filter of the parcours (gpx.pref.filtres): a title and its choices. items[0] means "all"
 * (no selection: every point passes); items[1..] are values that a point lists in the "Filters"
 * of its PointX, comma separated.
 */
public class Filtre
{
    public String title;
    public String[] items;

    public Filtre(String title0, String[] items0)
    {
        title=title0;
        items=items0;
    }
}
