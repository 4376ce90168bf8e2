/*
 * Stands in for Google Play services (play-services-maps): instead of the rendered Google map, a plain
 * light grey-green view on which the camera, the markers, polylines and tile overlays (MapContent) are
 * kept and drawn, and whose listeners are called as a map would: camera changes and moves, the map
 * loaded once the view is laid out, taps on markers and on the map, a drag panning the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * Not every difference from the real map is listed; the comments below name the ones this class
 * makes plain.
 */
public final class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    /**
     * These zoom limits are fixed, unlike those of the real map, whose limits depend on the map
     * type and the place shown.
     */
    private static final float MIN_ZOOM = 2.0f, MAX_ZOOM = 21.0f;

    final View view;
    private final MapContent content;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = MIN_ZOOM;
    private LatLngBounds restriction;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(Context context)
    {
        view = new Pane(context);
        content = new MapContent(view);
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public void moveCamera(CameraUpdate update)
    {
        cancelanimation();
        move(update.apply(camera));
    }

    // No frames in between: the camera takes its final position at the end of the duration
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback)
    {
        cancelanimation();
        final CameraPosition to = update.apply(camera);
        // The real map reports REASON_DEVELOPER_ANIMATION when the app itself asks for an
        // animation, and calls this listener from moveCamera too. This stub always gives
        // REASON_API_ANIMATION, and its moveCamera never calls the listener.
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        animationCallback = callback;
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                move(to);
                if (callback != null) callback.onFinish();
                // a load waiting for the end of the move
                if (mapLoadedCallback != null) view.post(GoogleMap.this::maploaded);
            }
        };
        // A durationMs of zero or less is not rejected here, unlike the real map, which throws
        // IllegalArgumentException.
        handler.postDelayed(animation, durationMs);
    }

    private void cancelanimation()
    {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        animation = null;
        CancelableCallback cb = animationCallback;
        animationCallback = null;
        if (cb != null) cb.onCancel();
    }

    // Takes a position within the zoom preferences, its target within the camera restriction
    private void place(CameraPosition p)
    {
        LatLng t = p.target;
        if (restriction != null)
            t = new LatLng(Math.max(restriction.southwest.latitude, Math.min(restriction.northeast.latitude, t.latitude)),
                    Math.max(restriction.southwest.longitude, Math.min(restriction.northeast.longitude, t.longitude)));
        // Tilt and bearing are kept but never drawn, whereas the real map rotates and tilts its
        // view with them.
        camera = new CameraPosition(t, Math.max(minZoom, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
        view.invalidate();
    }

    private void move(CameraPosition p)
    {
        place(p);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    // At the map view's size, or the screen's before it is laid out
    public Projection getProjection()
    {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int w = view.getWidth(), h = view.getHeight();
        if (w == 0 || h == 0) {
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new Projection(camera, w, h, dm.density);
    }

    public void setMapType(int type)
    {
        mapType = type;
        view.invalidate();
    }

    public int getMapType()
    {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options)
    {
        return content.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        return content.addPolyline(options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options)
    {
        return content.addTileOverlay(options);
    }

    public void setLatLngBoundsForCameraRestriction(LatLngBounds bounds)
    {
        restriction = bounds;
    }

    public void setMinZoomPreference(float minZoomPreference)
    {
        minZoom = minZoomPreference;
    }

    public void resetMinMaxZoomPreference()
    {
        minZoom = MIN_ZOOM;
    }

    // The blue dot at LocationManager's last GPS fix
    public void setMyLocationEnabled(boolean enabled)
    {
        // There is no location permission check here, unlike the real map, which throws
        // SecurityException without it; nor is a my-location button shown.
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
    {
        cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    // Called once, when the map is next loaded
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        mapLoadedCallback = callback;
        view.post(this::maploaded);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    // The map is loaded once its view is laid out and the camera is not moving
    private void maploaded()
    {
        if (mapLoadedCallback == null || animation != null) return;
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() == 0) return;
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    maploaded();
                }
            });
            return;
        }
        OnMapLoadedCallback cb = mapLoadedCallback;
        mapLoadedCallback = null;
        cb.onMapLoaded();
    }

    // A marker within reach gets the click (by default: its info window and the camera on it), else the map
    private void tap(Point p)
    {
        Projection proj = getProjection();
        Marker marker = content.tap(p, proj);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(proj.fromScreenLocation(p));
        }
    }

    private final class Pane extends View
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downx, downy, lastx, lasty;
        private boolean dragging;

        Pane(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Every map type but NONE gets the same plain colour, so no satellite or terrain
            // imagery is ever drawn.
            canvas.drawColor(mapType == MAP_TYPE_NONE ? 0xffeeeeee : 0xffdde8d5);
            Projection proj = getProjection();
            content.draw(canvas, proj, camera.zoom);
            if (!myLocationEnabled) return;
            Location fix = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) return;
            Point p = proj.toScreenLocation(new LatLng(fix.getLatitude(), fix.getLongitude()));
            float dp = getResources().getDisplayMetrics().density;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * dp, paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(p.x, p.y, 6 * dp, paint);
        }

        // A tap (down and up without moving further than the touch slop), or a drag that pans the camera
        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            // Only a one-finger pan is handled: there is no pinch or double-tap zoom, no rotation,
            // no tilt and no fling, as there are on the real map.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downx = lastx = e.getX();
                    downy = lasty = e.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(e.getX() - downx, e.getY() - downy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        dragging = true;
                        cancelanimation();
                        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                    if (dragging) {
                        // the point under the finger stays under it
                        Point centre = new Point(Math.round(getWidth() / 2f + lastx - e.getX()), Math.round(getHeight() / 2f + lasty - e.getY()));
                        place(new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom, camera.tilt, camera.bearing));
                        lastx = e.getX();
                        lasty = e.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) move(camera);
                    else tap(new Point(Math.round(e.getX()), Math.round(e.getY())));
                    break;
            }
            return true;
        }
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener
    {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }
}
