package com.cyvemex.triptracker.android.util.filter;

import java.util.LinkedList;

/**
 * Mean of the last values
 */
public class MeanFilterByValue {
    private static final int WINDOW_SIZE = 5;

    private final LinkedList<Float> values = new LinkedList<>();

    public float filter(float value) {
        values.add(value);
        if (values.size() > WINDOW_SIZE) {
            values.removeFirst();
        }

        float mean = 0;
        for (float item : values) {
            mean += item / values.size();
        }

        return mean;
    }
}
