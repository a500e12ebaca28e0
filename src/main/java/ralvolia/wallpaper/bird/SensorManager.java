/*
 * Turns accelerometer readings into smoothed, scaled x and y offsets. Each event is multiplied by
 * its axis level, added to that axis's window of recent samples, and the window mean is stored for
 * the getters to return. Readings arrive only between registerSensor and unRegisterSensor, and the
 * getters return zero until the first event.
 */
package ralvolia.wallpaper.bird;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

class SensorManager implements SensorEventListener {

    private android.hardware.SensorManager mSensorManager;
    private Sensor moveSensor;
    private float sensorX;
    private float sensorY;
    /**
     * Multipliers applied to each raw axis reading before it enters the window; the default is 10,
     * so a reading of 1.5 is stored as 15.
     */
    private int sensorXLevel;
    private int sensorYLevel;

    private float[] mFilter = new float[2];

    private static final float ALPHA = 0.8f;
    private static final int MAX_SAMPLE_SIZE = 9;
    /**
     * One sample window per axis: index 0 holds x and index 1 holds y.
     */
    private List<Float>[] rollingAverage;

    SensorManager(Context context) {
        mSensorManager = (android.hardware.SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        moveSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorXLevel = 10;
        sensorYLevel = 10;

        rollingAverage = new List[2];
        rollingAverage[0] = new ArrayList<Float>();
        rollingAverage[1] = new ArrayList<Float>();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Samples are scaled before they are stored, so after a level change the window mixes
            // old and new scales until the old samples roll out.
            rollingAverage[0] = roll(rollingAverage[0],
                    event.values[0] * sensorXLevel);
            rollingAverage[1] = roll(rollingAverage[1],
                    event.values[1] * sensorYLevel);
            // The list is never empty here, because roll has just added a sample, so the average
            // cannot be 0/0.
            sensorX = averageList(rollingAverage[0]);
            sensorY = averageList(rollingAverage[1]);
        }
    }

    private float[] filter(SensorEvent event) {
        final float alpha = 0.7f;
        mFilter[0] = alpha * mFilter[0] + (1 - alpha) * event.values[0];
        mFilter[1] = alpha * mFilter[1] + (1 - alpha) * event.values[1];
        return mFilter;
    }

    private float[] lowPass(float[] input, float[] output) {
        if ( output == null ) return input;

        for ( int i = 0; i < 2; i++ ) {
            output[i] = ALPHA * output[i] + (1 - ALPHA) * input[i];
        }
        return output;
    }

    // Keeps a sliding window of at most MAX_SAMPLE_SIZE samples
    private List<Float> roll(List<Float> list, float newMember) {
        // Removing the oldest sample when the list is full keeps it at nine samples or fewer; the
        // list is changed in place and also returned.
        if (list.size() == MAX_SAMPLE_SIZE) {
            list.remove(0);
        }
        list.add(newMember);
        return list;
    }

    private float averageList(List<Float> tallyUp) {
        float total = 0;
        for (float item : tallyUp) {
            total += item;
        }
        return total / tallyUp.size();
    }

    void setXLevel(int level) {
        this.sensorXLevel = level;
    }

    void setYLevel(int level) {
        this.sensorYLevel = level;
    }

    float getSensorX() {
        return sensorX;
    }

    /**
     * Negated, so a y reading of 2 at level 10, once it fills the window, gives -20.
     */
    float getSensorY() {
        return -sensorY;
    }

    void registerSensor() {
        // SENSOR_DELAY_UI asks the platform for events at the rate meant for user interface
        // updates.
        mSensorManager.registerListener(this, moveSensor,
                android.hardware.SensorManager.SENSOR_DELAY_UI);
    }

    void unRegisterSensor() {
        mSensorManager.unregisterListener(this);
    }
}
