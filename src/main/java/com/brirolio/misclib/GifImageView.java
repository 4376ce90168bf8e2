package com.brirolio.misclib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.File;

/**
 * Shows the frames of a GIF file (android.graphics.Movie), fitted and centred in the view, in a
 * loop once play() is called.
 */
public class GifImageView extends View
{
    private Movie movie;
    private long start;
    private boolean playing;

    public GifImageView(Context context)
    {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);    // Movie draws on a software canvas
    }

    // null, or a file that is not a readable GIF, shows nothing
    public void setFile(File file)
    {
        movie=null;
        if (file!=null)
        {
            try { movie=Movie.decodeFile(file.getAbsolutePath()); } catch (Throwable e) { movie=null; }
        }
        invalidate();
    }

    public void play()
    {
        start=SystemClock.uptimeMillis();
        playing=true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (movie==null || movie.width()==0 || movie.height()==0) return;
        int duration=movie.duration();
        movie.setTime(playing && duration>0 ? (int) ((SystemClock.uptimeMillis()-start)%duration) : 0);
        float scale=Math.min((float) getWidth()/movie.width(), (float) getHeight()/movie.height());
        canvas.save();
        canvas.translate((getWidth()-movie.width()*scale)/2, (getHeight()-movie.height()*scale)/2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) postInvalidateDelayed(40);
    }
}
