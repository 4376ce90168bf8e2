package com.brirolio.misclib;

import android.app.Activity;

/**
 * Only constructed and initialised by MainActivity: keeps the activity given to init().
 */
public class User
{
    public Activity activity;

    public void init(Activity act)
    {
        activity=act;
    }
}
