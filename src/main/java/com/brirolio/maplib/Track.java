package com.brirolio.maplib;

/**
 * One trk of the GPX (the element type of gpx.trk[]). Its totals are computed by GPX.GPXload
 * from the points: length in metres and cumulative ascent in metres.
 */
public class Track
{
    public Segment[] seg;
    public double distancetotale;
    public double deniveleetotale;

    public Track(Segment[] seg0)
    {
        seg=seg0;
        distancetotale=0;
        deniveleetotale=0;
    }
}
