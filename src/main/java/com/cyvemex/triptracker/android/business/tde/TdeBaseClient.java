/*
 * Shared base for the TDE clients: owns one Volley request queue per client, builds endpoint URLs
 * from the current session's mobile API URL, and puts one retry policy on every request it queues.
 * The queue is not started here; subclasses call startRequest before sending and stopRequest when
 * a flow ends.
 */
package com.cyvemex.triptracker.android.business.tde;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.util.CyvemexJsonArrayRequest;
import com.cyvemex.triptracker.android.util.CyvemexJsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TdeBaseClient {
    private RequestQueue requestQueue;
    private Context context;
    protected PreferenceHelper preferenceHelper;

    protected TdeBaseClient(Context context) {
        preferenceHelper = PreferenceHelper.getInstance();

        // 10 * 1024 * 1024 = 10,485,760 bytes of response cache in the app's cache directory.
        Cache cache = new DiskBasedCache(context.getCacheDir(), 10 * 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());

        requestQueue = new RequestQueue(cache, network);
        this.context = context;
    }

    /**
     * appendEncodedPath keeps slashes in the endpoint, so a value such as v2/vehicles/<unit>
     * becomes separate path segments after the mobile API URL.
     */
    protected String getUserBasedURL(String endpoint) {
        Uri parsedUri = Uri.parse(TdeSessionManager.getInstance().getSession().getMobileApiUrl());
        Uri.Builder builder = parsedUri.buildUpon();
        builder.appendEncodedPath(endpoint);
        return builder.build().toString();
    }

    protected void createRequest(int method, String url, JSONObject body, boolean user, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        addRequest(new CyvemexJsonRequest(context, user, method, url, body, responseListener, errorListener));
    }

    protected void createRequestWithArrayResponse(String url, boolean user, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
        addRequest(new CyvemexJsonArrayRequest(context, user, url, responseListener, errorListener));
    }

    /**
     * Sends a JSONArray body but expects a JSON object reply, as the locations upload needs.
     */
    protected void createArrayRequest(int method, String url, JSONArray body, boolean user, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        addRequest(new CyvemexJsonRequest(context, user, method, url, body, responseListener, errorListener));
    }

    protected void startRequest() {
        requestQueue.start();
    }

    protected void stopRequest() {
        requestQueue.stop();
    }

    protected <T> Request<T> addRequest(Request<T> req) {
        // A timeout of 0 leaves requests without a timeout
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));

        return requestQueue.add(req);
    }
}
