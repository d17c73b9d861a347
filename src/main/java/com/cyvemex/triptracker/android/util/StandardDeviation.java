/*
 * Keeps a sliding window of the newest float samples and computes their mean and sample variance.
 * addSample appends and then drops the oldest entries until at most windowSize remain, so a
 * smaller window set by setWindowSize only trims on the next addSample.
 */
package com.cyvemex.triptracker.android.util;

import java.util.LinkedList;

/**
 * Mean and variance of the last window of samples
 */
public class StandardDeviation {
    private final LinkedList<Float> samples = new LinkedList<>();
    private int windowSize = 1;

    public void clear() {
        samples.clear();
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void addSample(float sample) {
        samples.add(sample);
        while (samples.size() > windowSize) {
            samples.removeFirst();
        }
    }

    public double getMean() {
        double mean = 0;
        for (float sample : samples) mean += sample;
        return mean / samples.size();
    }

    public double getVariance() {
        int count = samples.size();
        if (count < 2) return 0;

        double mean = getMean();

        double sum = 0;
        for (float sample : samples) sum += (sample - mean) * (sample - mean);
        // Divides by count - 1, the sample variance: samples 1, 2 and 3 give mean 2, squared
        // deviations 1 + 0 + 1 = 2, and variance 2 / 2 = 1.
        return sum / (count - 1);
    }
}
