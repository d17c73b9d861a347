/*
 * Callback for location uploads: progress counts, final sent count, or an error.
 */
package com.cyvemex.triptracker.android.business.tde;

import com.android.volley.VolleyError;

public interface TdeLocationsResultInterface {
    void onProgressUpdate(int total, int current);

    void onComplete(int totalSent);

    void onError(VolleyError error);
}
