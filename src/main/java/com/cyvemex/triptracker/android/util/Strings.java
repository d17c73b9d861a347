/*
 * True for null or zero-length text; whitespace counts as content.
 */
package com.cyvemex.triptracker.android.util;

public class Strings {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
