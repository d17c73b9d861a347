/*
 * Volley request that sends a JSON object or JSON array body, parses a JSON object response, and
 * adds the session bearer token when asked. Its static authHeaders is also used by
 * CyvemexJsonArrayRequest, so both request types authorise the same way.
 */
package com.cyvemex.triptracker.android.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON request with a JSON object response. With user set, it carries the
 * token of the TDE session.
 */
public class CyvemexJsonRequest extends JsonObjectRequest {
    private final boolean user;
    private final JSONArray arrayBody;

    public CyvemexJsonRequest(Context context, boolean user, int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.user = user;
        this.arrayBody = null;
    }

    public CyvemexJsonRequest(Context context, boolean user, int method, String url, JSONArray body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The parent gets no body; getBody sends the array instead.
        super(method, url, null, listener, errorListener);
        this.user = user;
        this.arrayBody = body;
    }

    @Override
    public byte[] getBody() {
        // The array is serialised as UTF-8 text; with no array, the object body held by the parent
        // is used.
        return arrayBody != null ? arrayBody.toString().getBytes(StandardCharsets.UTF_8) : super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() {
        return authHeaders(user);
    }

    static Map<String, String> authHeaders(boolean user) {
        Map<String, String> headers = new HashMap<>();
        // Session and token are read on each call; without a session the map stays empty and the
        // request goes out with no Authorization header.
        if (user && TdeSessionManager.getInstance().hasSession()) {
            headers.put("Authorization", "Bearer " + TdeSessionManager.getInstance().getSession().getToken());
        }
        return headers;
    }
}
