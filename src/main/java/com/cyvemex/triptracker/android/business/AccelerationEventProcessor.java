/*
 * Turns raw accelerometer and magnetometer readings into filtered acceleration updates and
 * harsh-acceleration events. Each magnetometer or accelerometer reading refreshes the device tilt,
 * derived from the rotation matrix. Accelerometer readings are also scaled to g and smoothed by a
 * mean filter and then a low-pass filter, and after a warm-up each result is posted on the
 * EventBus. detectHarshEvent then runs a counter-based state machine over the smoothed magnitude.
 * On a completed event it stores magnitude, duration and the brake flag in Session before the
 * caller posts them.
 */
package com.cyvemex.triptracker.android.business;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.Maths;
import com.cyvemex.triptracker.android.util.StandardDeviation;
import com.cyvemex.triptracker.android.util.filter.LowPassFilter;
import com.cyvemex.triptracker.android.util.filter.MeanFilterByArray;
import com.cyvemex.triptracker.android.util.filter.MeanFilterByValue;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AccelerationEventProcessor {
    private static final String LOG_TAG = "AccelerationProcessor";
    /**
     * Milliseconds from tracking start to the first below-stop sample; shorter spans are thrown
     * away by checkValidAcceleration.
     */
    private static final int ACCELERATION_MIN_DURATION = 450; // ms
    /**
     * Tracking starts once the counter exceeds this, so on the fourth above-threshold sample since
     * the last reset; the samples need not be consecutive.
     */
    private static final int ACCELERATION_EVENTS_TO_START_TRACK = 3;
    /**
     * Public and non-final, so other code can change the start threshold at run time.
     */
    public static float GRAVITY_VARIATION_TO_START_TRACK = 0.15F;
    private static float GRAVITY_VARIATION_TO_STOP_TRACK = 0.1F;
    /**
     * An event ends, or a tilt block lifts, only after more than three below-stop samples.
     */
    private static final int ACCELERATION_EVENTS_TO_STOP_TRACK = 3;
    private static final int MIN_SAMPLES = 50;

    private final DecimalFormat df = new DecimalFormat("#.####");

    // Harsh acceleration tracking
    private boolean trackingAcceleration;
    /**
     * Shared by two paths: ending a tracked event and lifting the tilt block.
     */
    private int accelerationEventsBelowThreshold;
    private int accelerationEventsTracked;
    private float maxTrackedMagnitude;
    /**
     * Zero means unset; it is cleared once the duration is stored, so each event records its
     * duration once.
     */
    private long harshAccelerationStartTime;
    private long harshAccelerationTimeToMaxValue;
    /**
     * Keeps the caller's array reference as it is; no copy is made.
     */
    private float[] currentAcceleration;
    private int filterCount;
    private boolean filterReady;

    /**
     * Set whenever tilt gives an invalid power; while set, detectHarshEvent returns false before
     * any tracking.
     */
    private boolean blockHarshEvents;
    private StandardDeviation varianceAccel = new StandardDeviation();
    /**
     * Forward-axis samples gathered while tracking; they feed getVariance and the brake decision.
     */
    private List<Float> forwardAccelerations = new ArrayList<>();

    public AccelerationEventProcessor() {
        resetAccelerationTrackers();
        initFilters();
        filterCount = 0;
        filterReady = false;
        blockHarshEvents = false;
    }

    private LowPassFilter lowPassFilter;
    private MeanFilterByValue meanFilterMagnitude;
    private MeanFilterByArray meanFilterAcceleration;

    private float[] currentGeomagnetic;
    private float[] acceleration = new float[3];
    private float[] lpfAcceleration = new float[3];

    private void initFilters() {
        lowPassFilter = new LowPassFilter();
        meanFilterMagnitude = new MeanFilterByValue();
        meanFilterAcceleration = new MeanFilterByArray();
    }

    /**
     * Both sensors must have reported at least once before anything is computed. Unlisted sensor
     * types are ignored, and magnetometer readings only refresh tilt.
     */
    public void processNewSensorEvent(final int sensorType, final long timeStamp, final float[] values) {
        boolean processAcceleration = false;

        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                currentAcceleration = values;
                processAcceleration = true;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                currentGeomagnetic = values;
                processAcceleration = false;
                break;

            default:
                return;
        }

        if (currentAcceleration == null) return;
        if (currentGeomagnetic == null) return;

        // Compute rotation matrix
        float rotateMatrix[] = new float[9];
        boolean rotationSuccess = SensorManager
                .getRotationMatrix(rotateMatrix, null, currentAcceleration, currentGeomagnetic);

        if (!rotationSuccess) return;

        // getOrientation fills only the first three slots; index 2 holds roll in radians.
        float orientation[] = new float[9];
        SensorManager.getOrientation(rotateMatrix, orientation);

        // Update current device power
        int currentDegreesTilt = (int) Math.round(Math.toDegrees(orientation[2]));
        currentPower = Maths.deviceDegreesToPower(currentDegreesTilt);

        // Only accelerometer readings reach filtering and detection; tilt has already been updated
        // for either sensor.
        if (processAcceleration) {
            processNewAcceleration(timeStamp, values);
        }
    }

    private void processNewAcceleration(long timeStamp, float values[]) {
        float x = values[0];
        float y = values[1];
        float z = values[2];
        float norm = (float) Math.sqrt(x * x + y * y + z * z);
        // Angle between the device z-axis and the measured vector. A zero-length reading yields
        // NaN, which Math.round turns into 0, so the y axis is chosen.
        int theta = (int) Math.round(Math.toDegrees(Math.acos(z / norm)));

        // Convert new data in G
        System.arraycopy(values, 0, acceleration, 0, values.length);
        acceleration[0] /= SensorManager.GRAVITY_EARTH;
        acceleration[1] /= SensorManager.GRAVITY_EARTH;
        acceleration[2] /= SensorManager.GRAVITY_EARTH;

        // Smoothing data with mean filter
        acceleration = meanFilterAcceleration.filter(acceleration);

        // Smoothing with low-pass filter
        lpfAcceleration = lowPassFilter.addSamples(acceleration);

        float forwardAcceleration;

        // Example: device flat, z ≈ 9.8 gives theta ≈ 0, so y is forward. Device upright, z ≈ 0
        // gives theta ≈ 90, so z is forward.
        if (theta >= 25 && theta <= 155) {
            forwardAcceleration = lpfAcceleration[2];
        } else {
            forwardAcceleration = lpfAcceleration[1];
        }

        // Smoothing with mean filter
        float intensity = (float) Math.sqrt(
                Math.pow(lpfAcceleration[0], 2) + Math.pow(lpfAcceleration[1], 2) + Math
                        .pow(lpfAcceleration[2], 2)
        );
        // The magnitude is averaged again, after the per-axis mean and low-pass steps.
        intensity = meanFilterMagnitude.filter(intensity);

        if (!filterReady) {
            filterCount++;
        }

        // Warm-up: filterCount reaches 51 on the 51st sample, so the first 50 samples are filtered
        // but never published.
        if (filterCount > MIN_SAMPLES) {
            filterReady = true;
        }

        if (filterReady) {
            final TrackerServiceEvents.AccelerationUpdate accUpdate =
                    new TrackerServiceEvents.AccelerationUpdate(timeStamp, intensity, lpfAcceleration[0], lpfAcceleration[1],
                                           lpfAcceleration[2]
                    );
            EventBus.getDefault().post(accUpdate);

            // The Session values are read only after detectHarshEvent has just written them for
            // this event.
            if (detectHarshEvent(intensity, forwardAcceleration, values)) {
                TrackerServiceEvents.HarshAccelerationUpdate event
                        = new TrackerServiceEvents.HarshAccelerationUpdate(Session.getInstance().getLastHarshAccelerationMagnitude(),
                                                      Session.getInstance().getLastHarshAccelerationDuration(),
                                                      Session.getInstance().getLastHarshAccelerationIsBrake()
                );
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Called once per filtered sample. It returns true once for each completed event and clears
     * all tracking state when it does.
     */
    public boolean detectHarshEvent(float gsensor, float forwardAcceleration, float[] fullAcceleration) {
        Session.getInstance().setCurrentAccelerationMagnitude(gsensor);

        long currentTime = System.currentTimeMillis();

        // Tilt is checked first on every sample. Any invalid power blocks detection and drops a
        // partly tracked event.
        if (currentPower != VALID_POWER) {
            blockHarshEvents = true;
            Log.d(LOG_TAG, "Tilting detected, cancelling harsh event! Power :" + currentPower);
            resetAccelerationTrackers();
        } else if (blockHarshEvents && gsensor < GRAVITY_VARIATION_TO_STOP_TRACK) {
            accelerationEventsBelowThreshold++;

            if (accelerationEventsBelowThreshold > ACCELERATION_EVENTS_TO_STOP_TRACK) {
                blockHarshEvents = false;
                resetAccelerationTrackers();
            }
        }

        // While blocked, no samples are counted toward a new event.
        if (this.blockHarshEvents) return false;

        if (gsensor > GRAVITY_VARIATION_TO_START_TRACK) {
            accelerationEventsTracked++;

            // Tracking begins once, on the sample that pushes the count past the start limit.
            if (!trackingAcceleration && accelerationEventsTracked > ACCELERATION_EVENTS_TO_START_TRACK) {
                trackingAcceleration = true;
                accelerationEventsBelowThreshold = 0;
                harshAccelerationStartTime = currentTime;
            }

            if (trackingAcceleration) {
                if (gsensor > maxTrackedMagnitude) {
                    maxTrackedMagnitude = gsensor;
                } else {
                    // Measured only once, on the first sample after the start that fails to raise
                    // the peak.
                    if (harshAccelerationTimeToMaxValue == 0 && harshAccelerationStartTime != 0) {
                        harshAccelerationTimeToMaxValue = currentTime - harshAccelerationStartTime;
                    }
                }

                this.forwardAccelerations.add(forwardAcceleration);
            }
        } else if (gsensor < GRAVITY_VARIATION_TO_STOP_TRACK && trackingAcceleration) {
            accelerationEventsBelowThreshold++;

            // The duration is taken at the first below-stop sample. The start time is then zeroed,
            // so later below-stop samples skip this block.
            if (harshAccelerationStartTime != 0) {
                final long totalTime = currentTime - harshAccelerationStartTime;

                // Example: start at 1000 ms and first drop at 1300 ms gives 300, below 450, so the
                // event is discarded.
                if (!checkValidAcceleration(totalTime)) {
                    resetAccelerationTrackers();
                    return false;
                }

                Session.getInstance().setLastHarshAccelerationDuration(totalTime);
                harshAccelerationStartTime = 0;
            }

            if (accelerationEventsBelowThreshold > ACCELERATION_EVENTS_TO_STOP_TRACK) {
                double variance = getVariance();
                Log.e(LOG_TAG, "Harsh acceleration detected: " + maxTrackedMagnitude + " / Variance: "
                        + df.format(variance) + " / Power :" + currentPower);

                // getMean works only because getVariance just refilled varianceAccel with this
                // event's samples. A negative mean forward acceleration marks a brake.
                Session.getInstance().setLastHarshAccelerationIsBrake(varianceAccel.getMean() < 0.0);
                Session.getInstance().setLastHarshAccelerationMagnitude(maxTrackedMagnitude);

                resetAccelerationTrackers();
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the statistics window from scratch, sized to hold exactly the samples of the
     * current event.
     */
    private double getVariance() {
        this.varianceAccel.clear();
        this.varianceAccel.setWindowSize(this.forwardAccelerations.size());

        for (int i = 0; i < this.forwardAccelerations.size(); i++) {
            this.varianceAccel.addSample(this.forwardAccelerations.get(i));
        }

        return this.varianceAccel.getVariance();
    }

    private boolean checkValidAcceleration(final long duration) {
        final boolean accelerationIsValid = duration >= ACCELERATION_MIN_DURATION;

        Log.d(LOG_TAG, "Acceleration total time " + duration + "ms / Is valid: " + accelerationIsValid);
        return accelerationIsValid;
    }

    /**
     * Leaves blockHarshEvents and the filter warm-up state as they are.
     */
    private void resetAccelerationTrackers() {
        trackingAcceleration = false;
        accelerationEventsBelowThreshold = 0;
        accelerationEventsTracked = 0;
        maxTrackedMagnitude = 0;
        harshAccelerationStartTime = 0;
        harshAccelerationTimeToMaxValue = 0;
        this.forwardAccelerations.clear();
    }

    /**
     * Written by processNewSensorEvent and compared with VALID_POWER on every detection step.
     */
    private int currentPower;
    private static final int VALID_POWER = 100;
}
