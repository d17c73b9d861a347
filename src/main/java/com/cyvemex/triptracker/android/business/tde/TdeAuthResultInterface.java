/*
 * Callback that receives the session after auth succeeds, or a VolleyError on failure.
 */
package com.cyvemex.triptracker.android.business.tde;

import com.android.volley.VolleyError;
import com.cyvemex.triptracker.android.model.TdeSession;

public interface TdeAuthResultInterface {
    void onComplete(TdeSession session);
    void onError(VolleyError error);
}
