package com.cyvemex.triptracker.android.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

/**
 * GET request with a JSON array response. With user set, it carries the
 * token of the TDE session.
 */
public class CyvemexJsonArrayRequest extends JsonArrayRequest {
    private final boolean user;

    public CyvemexJsonArrayRequest(Context context, boolean user, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.user = user;
    }

    @Override
    public Map<String, String> getHeaders() {
        return CyvemexJsonRequest.authHeaders(user);
    }
}
