package com.brirolio.maplib;

/**
 * One trkseg of a track: its points in file order.
 */
public class Segment
{
    public Waypoint[] wpt;

    public Segment(Waypoint[] wpt0)
    {
        wpt=wpt0;
    }
}
