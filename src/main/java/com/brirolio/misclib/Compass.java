/*
 * Turns accelerometer and magnetic-field readings into a heading and passes it to one listener.
 * Each reading is smoothed by a low-pass filter, both vectors give a rotation matrix and
 * orientation, and the declination is then added. Call setListener and start for readings to flow,
 * and stop to unregister them. The declination stays 0 until setlocation is called.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Boussole : l'azimut (degrés 0-360 depuis le nord géographique) tiré de l'accéléromètre et du
 * champ magnétique, corrigé de la déclinaison au dernier lieu donné à setlocation.
 */
public class Compass implements SensorEventListener
{
    public interface CompassListener
    {
        void onNewAzimuth(float azimuth);
    }

    /**
     * Each new reading weighs 3%: old 10 and new 20 give 0.97*10+0.03*20 = 10.3.
     */
    private static final float ALPHA=0.97f;    // filtre passe-bas des mesures
    private SensorManager sensorManager;
    private Sensor gsensor,msensor;
    private float[] gravity=new float[3],geomagnetic=new float[3];
    private boolean hasgravity,hasgeomagnetic;
    private float declination;
    private CompassListener listener;

    public Compass(Context context)
    {
        sensorManager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start()
    {
        if (gsensor!=null) sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        if (msensor!=null) sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop()
    {
        sensorManager.unregisterListener(this);
    }

    public void setListener(CompassListener l)
    {
        listener=l;
    }

    public void setlocation(Location location)
    {
        // The declination depends on place, altitude and the time of the fix, so it is only as
        // current as the last location given.
        declination=new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime()).getDeclination();
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        boolean isgravity=event.sensor.getType()==Sensor.TYPE_ACCELEROMETER;
        float[] v=isgravity ? gravity : geomagnetic;
        boolean first=isgravity ? !hasgravity : !hasgeomagnetic;
        // The first reading of each sensor seeds its vector, so it is not blended with the initial
        // zeros.
        for (int i=0; i<3; i++) v[i]=first ? event.values[i] : ALPHA*v[i]+(1-ALPHA)*event.values[i];
        if (isgravity) hasgravity=true; else hasgeomagnetic=true;

        float[] r=new float[9];
        // Nothing is reported until both sensors have read, while there is no listener, or when
        // getRotationMatrix cannot build a matrix and returns false.
        if (!hasgravity || !hasgeomagnetic || listener==null || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) return;
        float[] orientation=new float[3];
        SensorManager.getOrientation(r, orientation);
        float azimuth=(float) Math.toDegrees(orientation[0])+declination;
        // Adding 360 before the modulo folds negative angles into range: -170+2 gives 192.
        listener.onNewAzimuth((azimuth+360)%360);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // nothing: every reading is taken as it comes
    }
}
