/*
 * Stands in for Google Play services (play-services-maps). Not a class of the real API: the stand-in's
 * own glue, used by its GoogleMap only. It keeps the markers, polylines and tile overlays added to the
 * map, draws them plainly onto the map view (where the real map renders them) and finds the marker
 * under a tap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class MapContent
{
    final View view;
    final List<TileOverlay> tiles = new ArrayList<>();
    final List<Polyline> lines = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), bmppaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MapContent(View view)
    {
        this.view = view;
        dp = view.getResources().getDisplayMetrics().density;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker m = new Marker(options, this);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline l = new Polyline(options, this);
        lines.add(l);
        view.invalidate();
        return l;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options)
    {
        TileOverlay t = new TileOverlay(options, this);
        tiles.add(t);
        view.invalidate();
        return t;
    }

    // Tiles, then polylines (each by z-index), then markers
    public void draw(Canvas canvas, Projection proj, float zoom)
    {
        int z = Math.max(0, Math.round(zoom)), n = 1 << z;
        // the world's square on screen, cut into n x n tiles
        Point o = proj.toScreenLocation(new LatLng(85.0511287798, -180));
        double size = (proj.toScreenLocation(new LatLng(-85.0511287798, 179.9999999)).x - o.x) / (double) n;
        List<TileOverlay> ts = new ArrayList<>(tiles);
        ts.sort((a, b) -> Float.compare(a.zIndex, b.zIndex));
        for (TileOverlay t : ts)
            for (int x = Math.max(0, (int) Math.floor(-o.x / size)); x < n && o.x + x * size < view.getWidth(); x++)
                for (int y = Math.max(0, (int) Math.floor(-o.y / size)); y < n && o.y + y * size < view.getHeight(); y++) {
                    Bitmap b = t.bitmap(x, y, z);
                    if (b != null) canvas.drawBitmap(b, null, new RectF((float) (o.x + x * size), (float) (o.y + y * size),
                            (float) (o.x + (x + 1) * size), (float) (o.y + (y + 1) * size)), bmppaint);
                }

        List<Polyline> ls = new ArrayList<>(lines);
        ls.sort((a, b) -> Float.compare(a.zIndex, b.zIndex));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline l : ls) {
            Path path = new Path();
            for (int i = 0; i < l.points.size(); i++) {
                Point p = proj.toScreenLocation(l.points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(l.color);
            paint.setStrokeWidth(l.width);
            canvas.drawPath(path, paint);
        }

        paint.setStrokeWidth(dp);
        paint.setTextSize(14 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker m : markers) {
            RectF r = box(m, proj);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.HSVToColor(new float[] {m.icon.hue, 1, 1}));
            canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            if (m.infoshown && m.title != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawText(m.title, r.centerX(), r.top - 4 * dp, paint);
            }
        }
    }

    // The marker nearest to p whose image lies within 24 dp of it (the topmost one on a tie);
    // a tap beside every marker closes the info window
    public Marker tap(Point p, Projection proj)
    {
        Marker found = null;
        double best = 24 * dp;
        for (Marker m : markers) {
            RectF r = box(m, proj);
            double d = Math.hypot(Math.max(0, Math.max(r.left - p.x, p.x - r.right)), Math.max(0, Math.max(r.top - p.y, p.y - r.bottom)));
            if (d <= best) {
                best = d;
                found = m;
            }
        }
        if (found == null) {
            for (Marker m : markers) m.infoshown = false;
            view.invalidate();
        }
        return found;
    }

    // Screen box of a marker's image: a 20 dp circle whose bottom centre is at the marker's position
    private RectF box(Marker m, Projection proj)
    {
        Point p = proj.toScreenLocation(m.position);
        float w = 20 * dp;
        return new RectF(p.x - w / 2, p.y - w, p.x + w / 2, p.y);
    }
}
