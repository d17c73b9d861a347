package com.cyvemex.triptracker.android.util.filter;

/**
 * Separates gravity from the samples with a low-pass filter and returns the
 * linear acceleration: the sample less its gravity estimate.
 */
public class LowPassFilter {
    private static final float ALPHA = 0.8F;

    private float[] gravity;

    public float[] addSamples(float[] samples) {
        float[] linearAcceleration = new float[samples.length];

        if (gravity == null) {
            gravity = samples.clone();
        }

        for (int i = 0; i < samples.length; i++) {
            gravity[i] = ALPHA * gravity[i] + (1 - ALPHA) * samples[i];
            linearAcceleration[i] = samples[i] - gravity[i];
        }

        return linearAcceleration;
    }
}
