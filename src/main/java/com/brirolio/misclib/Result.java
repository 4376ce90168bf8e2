package com.brirolio.misclib;

import android.app.Activity;

/**
 * Only constructed by MainActivity: keeps the activity it was made for.
 */
public class Result
{
    public Activity activity;

    public Result(Activity act)
    {
        activity=act;
    }
}
