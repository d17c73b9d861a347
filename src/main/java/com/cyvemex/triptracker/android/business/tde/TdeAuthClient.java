/*
 * Signs a driver into TDE, either by logging in with credentials or by resuming a stored token,
 * and fills the TdeSessionManager singleton step by step. Each flow is a chain of asynchronous
 * Volley calls. First the login or session_sync response must hold a driver with a unit, and its
 * driver, settings and user data are stored. Then the unit's vehicle is fetched and must carry a
 * Web-type device. Every failure goes through throwError, which clears the session, and success
 * ends in completeAuth; both notify the single current delegate, then drop it and stop the queue.
 */
package com.cyvemex.triptracker.android.business.tde;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyvemex.triptracker.android.model.TdeSession;
import com.cyvemex.triptracker.android.util.Strings;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class TdeAuthClient extends TdeBaseClient {
    protected final String ENDPOINT_LOGIN = "login/combined";
    protected final String ENDPOINT_SYNC = "session_sync";
    protected final String ENDPOINT_VEHICLE_INFO = "v2/vehicles";

    /**
     * A vehicle passes setVehicleData when any of its devices has one of these exact type strings.
     */
    protected final String[] VALID_UNIT_TYPES = { "Web", "SimpleWebUnit" };

    /**
     * Key under which throwError wraps a message in the error's JSON text; TdeLocationsClient
     * reads errors with the same key.
     */
    public final String RESPONSE_ERROR_KEY = "errorText";

    /**
     * Only one auth flow runs at a time: each entry point clears the previous delegate before
     * setting its own, and throwError and completeAuth null it after use.
     */
    protected TdeAuthResultInterface currentDelegate;

    /**
     * Passes the raw response body as the message when the server sent one; with no body,
     * throwError reports a plain VolleyError.
     */
    protected Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorText = null;
            if (error.networkResponse != null && error.networkResponse.data != null) {
                errorText = new String(error.networkResponse.data);
            }

            throwError(errorText);
        }
    };

    public TdeAuthClient(Context context) {
        super(context);
    }

    /**
     * Because this stops the queue, every flow calls startRequest right after clearResponses;
     * reversing that order would leave the queue stopped.
     */
    private void clearResponses() {
        currentDelegate = null;
        stopRequest();
    }

    private void throwError(String message) {
        // The session is cleared before the delegate hears of the failure, so the offline restore
        // has to set it again.
        TdeSessionManager.getInstance().clearSession();

        if (currentDelegate != null) {
            try {
                VolleyError error;
                // Wrapping the text as a JSON object under errorText gives callers one shape to
                // parse; exceptions thrown by the delegate's onError are swallowed so
                // clearResponses still runs.
                if (!Strings.isNullOrEmpty(message)) {
                    JSONObject json = new JSONObject();
                    json.put(RESPONSE_ERROR_KEY, message);
                    error = new VolleyError(json.toString());
                }
                else {
                    error = new VolleyError();
                }
                currentDelegate.onError(error);
            } catch (Exception ignored) {
            }
        }
        clearResponses();
    }

    public void login(final String baseURL, String username, String password, long expires, TdeAuthResultInterface delegate) {
        clearResponses();
        startRequest();

        currentDelegate = delegate;

        try {
            // The endpoint is added after the base URL, with expires passed through as given and
            // CreateAuthServiceToken fixed to true.
            Uri parsedUri = Uri.parse(baseURL);
            Uri.Builder builder = parsedUri.buildUpon();

            builder.appendPath(ENDPOINT_LOGIN);
            builder.appendQueryParameter("expires", String.valueOf(expires));
            builder.appendQueryParameter("CreateAuthServiceToken", String.valueOf(true));

            String url = builder.build().toString();

            JSONObject loginParams = new JSONObject();
            loginParams.put("username", username);
            loginParams.put("password", password);

            createRequest(Request.Method.POST, url, loginParams, false, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The token and userId under login are stored first, since getVehicleInfo
                        // later builds its URL from the session; setCommonData then checks the
                        // rest of the same response.
                        JSONObject session = response.getJSONObject("login");
                        TdeSessionManager.getInstance().setSession(baseURL, session.getString("token"), session.getString("userId"));
                        TdeSessionManager.getInstance().setBasicData(session);

                        // A false result means setCommonData has already called throwError, so
                        // nothing more is done.
                        if (setCommonData(response)) {
                            getVehicleInfo();
                        }
                    } catch (Exception e) {
                        throwError(null);
                        e.printStackTrace();
                    }
                }
            }, defaultErrorListener);
        } catch (Exception e) {
            throwError(null);
            e.printStackTrace();
        }
    }


    /**
     * Tries the server first through a wrapping delegate; only when that fails are the saved sync
     * and vehicle JSON replayed, and the caller's delegate gets the outcome of whichever path
     * finished.
     */
    public void restoreExistingSessionWithOfflineSupport(final String baseURL, final String token, final String userId, final TdeAuthResultInterface delegate, final String sessionSyncBackup, final String vehicleInfoBackup) {
        restoreExistingSession(baseURL, token, userId, new TdeAuthResultInterface() {
            @Override
            public void onComplete(TdeSession session) {
                // Here currentDelegate is still the wrapper; swapping in the caller's delegate
                // makes the nested completeAuth report to it.
                currentDelegate = delegate;
                completeAuth();
            }

            @Override
            public void onError(VolleyError error) {
                currentDelegate = delegate;
                // Runs synchronously inside throwError, before its clearResponses call, so the
                // offline result reaches the delegate before it is dropped.
                restoreSessionWithOfflineData(baseURL, token, userId, sessionSyncBackup, vehicleInfoBackup);
            }
        });
    }

    public void restoreExistingSession(String baseURL, String token, String userId, TdeAuthResultInterface delegate) {
        clearResponses();
        startRequest();

        currentDelegate = delegate;

        // Must come before getUserBasedURL, which reads the mobile API URL from this session.
        TdeSessionManager.getInstance().setSession(baseURL, token, userId);

        String url = getUserBasedURL(ENDPOINT_SYNC);

        createRequest(Request.Method.GET, url, null, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (setCommonData(response)) {
                    getVehicleInfo();
                }
            }
        }, defaultErrorListener);
    }

    private void restoreSessionWithOfflineData(String baseURL, String token, String userId, String sessionSyncBackup, String vehicleInfoBackup) {
        try {
            // throwError from the failed online attempt cleared the session, so it is set again
            // from the same token.
            TdeSessionManager.getInstance().setSession(baseURL, token, userId);
            // A missing or malformed backup makes the JSON constructor throw, and the exception's
            // message is reported.
            if (setCommonData(new JSONObject(sessionSyncBackup))) {
                setVehicleData(new JSONObject(vehicleInfoBackup));
            }
        } catch (Exception e) {
            throwError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when driver, settings and user were all stored; on false, throwError has
     * already run. Example: a driver with unitId "" fails with the no-vehicle message and settings
     * are never read.
     */
    private boolean setCommonData(JSONObject response) {
        try {

            JSONObject driver = response.getJSONObject("driver");
            if (driver.has("unitId") && !Strings.isNullOrEmpty(driver.getString("unitId"))) {

                TdeSessionManager.getInstance().setDriverData(driver);
            } else {
                throwError("This user has no vehicle assigned. Please inform a user with a proper vehicle.");
                return false;
            }

            JSONObject settings = response.getJSONObject("settings");
            TdeSessionManager.getInstance().setSettingsData(settings);

            JSONObject user = response.getJSONObject("user");
            TdeSessionManager.getInstance().setUserData(user);
            return true;
        } catch (Exception e) {
            throwError(null);
            e.printStackTrace();
            return false;
        }
    }

    private void getVehicleInfo() {
        try {
            // The vehicle is looked up by the unit id just stored from the driver data.
            String url = getUserBasedURL(ENDPOINT_VEHICLE_INFO + "/" + TdeSessionManager.getInstance().getSession().getUnitId());

            createRequestWithArrayResponse(url, true, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // Only the first vehicle in the array is used; an empty array throws and
                        // ends in throwError(null).
                        JSONObject vehicle = response.getJSONObject(0);

                        setVehicleData(vehicle);
                    } catch (Exception e) {
                        throwError(null);
                        e.printStackTrace();
                    }
                }
            }, defaultErrorListener);
        } catch (Exception e) {
            throwError(null);
            e.printStackTrace();
        }
    }

    /**
     * Example: devices [{type: Mobile}, {type: Web}] is accepted at the second entry; a vehicle
     * with no devices, or whose types all differ, gets the not-a-Web-Unit error.
     */
    private void setVehicleData(JSONObject vehicle) {
        try {
            boolean hasValidDevices = false;
            if (vehicle.has("devices")) {
                JSONArray devices = vehicle.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    if (device.has("type") && Arrays.asList(VALID_UNIT_TYPES).contains(device.getString("type"))) {
                        hasValidDevices = true;
                        break;
                    }
                }
            }

            if (!hasValidDevices) {
                throwError("This vehicle assigned to this user isn't a Web Unit. Please inform a user with a proper vehicle.");
            }
            else {
                TdeSessionManager.getInstance().setVehicleData(vehicle);
                completeAuth();
            }
        } catch (Exception e) {
            throwError(null);
            e.printStackTrace();
        }
    }

    /**
     * The delegate receives the session read back from TdeSessionManager, then it is dropped and
     * the queue stopped.
     */
    private void completeAuth() {
        if (currentDelegate != null)
            currentDelegate.onComplete(TdeSessionManager.getInstance().getSession());

        clearResponses();
    }
}
