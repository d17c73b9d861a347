/*
 * Averages each axis over a window of the last five samples, all of one length.
 */
package com.cyvemex.triptracker.android.util.filter;

import java.util.LinkedList;

/**
 * Mean of the last samples, axis by axis
 */
public class MeanFilterByArray {
    private static final int WINDOW_SIZE = 5;

    private final LinkedList<float[]> samples = new LinkedList<>();

    public float[] filter(float[] sample) {
        // Cloned so the caller may reuse its array.
        samples.add(sample.clone());
        if (samples.size() > WINDOW_SIZE) {
            samples.removeFirst();
        }

        float[] mean = new float[sample.length];
        for (float[] values : samples) {
            for (int i = 0; i < mean.length; i++) {
                // Values 1, 2, 3 give 1/3+2/3+3/3 = 2.
                mean[i] += values[i] / samples.size();
            }
        }

        return mean;
    }
}
