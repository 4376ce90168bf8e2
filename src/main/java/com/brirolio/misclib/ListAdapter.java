package com.brirolio.misclib;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * android.widget.ListAdapter over the rows of a Liste[]: one text line per row (Liste.toString()).
 */
public class ListAdapter extends ArrayAdapter<Liste>
{
    public ListAdapter(Context context, Liste[] liste)
    {
        super(context, android.R.layout.simple_list_item_1, liste);
    }
}
