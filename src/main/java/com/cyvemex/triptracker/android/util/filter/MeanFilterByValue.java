/*
 * Averages single values over the last five by wrapping each as a one-element array.
 */
package com.cyvemex.triptracker.android.util.filter;

/**
 * Mean of the last values
 */
public class MeanFilterByValue {

    private final MeanFilterByArray filter = new MeanFilterByArray();

    public float filter(float value) {
        return filter.filter(new float[]{value})[0];
    }
}
