package com.brirolio.misclib;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Prise de photo et de vidéo avec la caméra arrière de l'appareil (android.hardware.Camera) :
 * l'aperçu s'affiche dans un cadre width x height posé dans parent, avec les boutons donnés
 * (null permis) ; le fichier nommé est écrit (Misc.givefile), puis la callback est lancée.
 * Une seule prise à la fois.
 */
public class Photo
{
    public Activity activity;
    private static Camera camera;
    private static MediaRecorder recorder;
    private static FrameLayout box;

    public Photo(Activity act)
    {
        activity=act;
    }

    /**
     * take shoots the photo; then keep (checked) ends, delete removes it and goes back to the
     * preview; without keep the capture ends as soon as the photo is written. run (go on) ends at
     * any time. Ending closes the camera, removes the frame and runs ondone.
     */
    public static void takepicture(Activity act, int width, int height, final ImageView take, ImageView run, final ImageView checked,
                                   final ImageView delete, FrameLayout parent, final String filename, final ParamRunnable ondone)
    {
        if (!open(act, width, height, parent, ondone)) return;
        button(take, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                take.setVisibility(View.GONE);
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera c) {
                        Misc.ecrirefichierbinaire(filename, data);
                        if (checked==null) { end(ondone); return; }
                        checked.setVisibility(View.VISIBLE);
                        if (delete!=null) delete.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        button(run, Gravity.TOP|Gravity.RIGHT, true, end(ondone, false));
        button(checked, Gravity.BOTTOM|Gravity.LEFT, false, end(ondone, false));
        button(delete, Gravity.BOTTOM|Gravity.RIGHT, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Misc.deletefile(filename);
                if (checked!=null) checked.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                if (take!=null) take.setVisibility(View.VISIBLE);
                camera.startPreview();
            }
        });
    }

    /**
     * take starts the recording into filename and stops it on the next tap; run (go on) stops any
     * recording and ends.
     */
    public static void takemovie(Activity act, int width, int height, final ImageView take, ImageView run, FrameLayout parent,
                                 final String filename, final ParamRunnable ondone)
    {
        if (!open(act, width, height, parent, ondone)) return;
        final SurfaceView preview=(SurfaceView) box.getChildAt(0);
        button(take, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder!=null) { stoprecord(); take.setAlpha(1f); return; }
                camera.unlock();
                recorder=new MediaRecorder();
                recorder.setCamera(camera);
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setOutputFile(Misc.givefile(filename).getAbsolutePath());
                recorder.setPreviewDisplay(preview.getHolder().getSurface());
                if (Misc.height>Misc.width) recorder.setOrientationHint(90);
                try {
                    recorder.prepare();
                    recorder.start();
                    take.setAlpha(0.5f);     // en cours d'enregistrement
                } catch (IOException | RuntimeException e) {
                    Misc.debug("takemovie : "+e, true);
                    stoprecord();
                }
            }
        });
        button(run, Gravity.TOP|Gravity.RIGHT, true, end(ondone, true));
    }

    // Opens the camera and puts the frame with its preview in parent; no camera: ondone at once.
    private static boolean open(Activity act, int width, int height, FrameLayout parent, ParamRunnable ondone)
    {
        try { camera=Camera.open(); } catch (RuntimeException e) { camera=null; }
        if (camera==null)
        {
            ondone.run();
            return false;
        }
        if (Misc.height>Misc.width)
        {
            // portrait : aperçu et photo tournés d'un quart de tour
            camera.setDisplayOrientation(90);
            Camera.Parameters p=camera.getParameters();
            p.setRotation(90);
            camera.setParameters(p);
        }
        box=new FrameLayout(act);
        box.setBackgroundColor(Color.BLACK);
        SurfaceView preview=new SurfaceView(act);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (camera==null) return;
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) { Misc.debug("preview : "+e, true); }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        box.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(box, new FrameLayout.LayoutParams(width, height));
        return true;
    }

    private static void button(ImageView b, int gravity, boolean visible, View.OnClickListener l)
    {
        if (b==null) return;
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50), gravity);
        lp.setMargins(Misc.givesize(10), Misc.givesize(10), Misc.givesize(10), Misc.givesize(10));
        box.addView(b, lp);
        b.setVisibility(visible ? View.VISIBLE : View.GONE);
        b.setOnClickListener(l);
    }

    private static View.OnClickListener end(final ParamRunnable ondone, final boolean movie)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (movie) stoprecord();
                end(ondone);
            }
        };
    }

    private static void end(ParamRunnable ondone)
    {
        if (camera!=null)
        {
            camera.stopPreview();
            camera.release();
            camera=null;
        }
        ((ViewGroup) box.getParent()).removeView(box);
        box=null;
        ondone.run();
    }

    private static void stoprecord()
    {
        if (recorder==null) return;
        try { recorder.stop(); } catch (RuntimeException e) { Misc.debug("takemovie : "+e, true); }
        recorder.release();
        recorder=null;
        camera.lock();
    }
}
