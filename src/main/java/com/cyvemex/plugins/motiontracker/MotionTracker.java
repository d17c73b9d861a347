/*
 * Bridges JavaScript calls from a Cordova app to a background tracking service and streams that
 * service's events back to the JavaScript layer. execute dispatches on action names from
 * PluginKeys. Watch actions store a long-lived callback, setup copies options into
 * PreferenceHelper, start and stop send intents to TrackerService, and the TDE session is restored
 * on a worker thread. The service publishes events on the default EventBus, which this plugin
 * joins in pluginInitialize and leaves in onDestroy; each handler turns an event into JSON and
 * pushes it through the matching stored callback. pointsCount is shared state: the location
 * handler raises it, while pluginInitialize and stopTracking set it back to zero.
 */
package com.cyvemex.plugins.motiontracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.business.tde.TdeAuthClient;
import com.cyvemex.triptracker.android.business.tde.TdeAuthResultInterface;
import com.cyvemex.triptracker.android.common.IntentConstants;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.TdeSession;
import com.cyvemex.triptracker.android.service.TrackerService;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.EventBusHook;
import com.cyvemex.triptracker.android.util.Permissions;
import com.cyvemex.triptracker.android.util.Strings;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionTracker extends CordovaPlugin {

    private static final String LOG_TAG = "Cyvemex - MotionTracker";
  
    /**
     * Callbacks for the JS layer
     */
    private CallbackContext callbackLocationUpdates;
    private CallbackContext callbackActivityUpdates;
    private CallbackContext callbackTrackingStopped;
    private CallbackContext callbackTdeSynced;
  
    /**
     * Number of location events seen since the plugin started or since the last stopTracking call.
     * It is raised on every LocationUpdate event, even when no location callback is registered, so
     * the count reported to JavaScript includes points received before watchLocationUpdate was
     * called.
     */
    private int pointsCount;
  
    @Override
    protected void pluginInitialize() {
        // Registration must come before any tracking starts; otherwise the onEventMainThread
        // handlers below would miss the service's events.
        EventBus.getDefault().register(this);
        pointsCount = 0;
        // Runs on every plugin start, so the icon resource ids are refreshed before the service
        // can build a notification.
        loadPreferences();
    }
  
    @Override
    public void onDestroy() {
        // Unregistering first stops new events from arriving; the callbacks are then cleared so
        // that no result is sent to a WebView that is being torn down.
        unregisterEventBus();
        callbackLocationUpdates = null;
        callbackActivityUpdates = null;
        callbackTrackingStopped = null;
        callbackTdeSynced = null;
        super.onDestroy();
    }

    protected void unregisterEventBus() {
        // Any failure here is swallowed so that onDestroy can still clear the callbacks and call
        // super.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
        }
    }
  
    private void loadPreferences() {
        PreferenceHelper prefHelper = PreferenceHelper.getInstance();
        Activity activity = cordova.getActivity();
        Resources resources = activity.getResources();

        // getIdentifier looks up drawable resources named "notification" and
        // "notification_silhouette" in the app's own package. Android returns 0 when no such
        // resource exists, and that 0 is stored as is.
        int notificationIcon = resources.getIdentifier(PluginKeys.SETUP_NOTIFICATION_ICON.toString(), PluginKeys.SETUP_NOTIFICATION_FOLDER.toString(), activity.getPackageName());
        int silhouetteIcon = resources.getIdentifier(PluginKeys.SETUP_NOTIFICATION_SILHOUTTE_ICON.toString(), PluginKeys.SETUP_NOTIFICATION_FOLDER.toString(), activity.getPackageName());

        prefHelper.setNotificationIcon(notificationIcon);
        prefHelper.setNotificationSilhoutteIcon(silhouetteIcon);
    }

    /**
     * Executes the request.
     *
     * @param action                The action to execute.
     * @param args                  JSONArry of arguments for the plugin.
     * @param callbackContext       The callback id used when calling back into JavaScript.
     * @return                      True if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        boolean valid = true;

        // The four watch actions share one path: each keeps its CallbackContext open so that event
        // handlers can send many results through it later.
        if (PluginKeys.ACTION_WATCH_LOCATION_UPDATE.toString().equals(action) || PluginKeys.ACTION_WATCH_ACTIVITY_UPDATE.toString().equals(action) || PluginKeys.ACTION_WATCH_TRACKING_STOPPED.toString().equals(action) || PluginKeys.ACTION_WATCH_TDE_SYNC.toString().equals(action)) {

            // Only one listener per kind is kept, so calling the same watch action again replaces
            // the earlier callback.
            if (PluginKeys.ACTION_WATCH_LOCATION_UPDATE.toString().equals(action)) {
                callbackLocationUpdates = callbackContext;
            } else if (PluginKeys.ACTION_WATCH_ACTIVITY_UPDATE.toString().equals(action)) {
                callbackActivityUpdates = callbackContext;
            } else if (PluginKeys.ACTION_WATCH_TRACKING_STOPPED.toString().equals(action)) {
                callbackTrackingStopped = callbackContext;
            } else {
                callbackTdeSynced = callbackContext;
            }

            // NO_RESULT with keepCallback acknowledges the registration without calling any
            // JavaScript handler, and it keeps the callback id alive for the OK results sent later
            // by the event handlers.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);

        } else if (PluginKeys.ACTION_SET_TDE_SESSION.toString().equals(action)) {

            // Arguments are positional: index 0 is the API URL, 1 is the token and 2 is the user
            // id. A missing index throws JSONException out of execute before any work is queued.
            final String apiURL = args.getString(0);
            final String token = args.getString(1);
            final String userId = args.getString(2);

            // The session restore runs off the WebView thread, so execute returns true at once;
            // the reply is sent later from setTdeSession's callbacks.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    setTdeSession(activity, callbackContext, apiURL, token, userId);
                }
            });

        } else {

            // Every action below replies with a JSON object whose "success" field holds result.
            // For isTracking, result is never assigned, so "success" stays false and the running
            // flag is carried under "status" instead.
            boolean result = false;
            JSONObject resultJson = new JSONObject();

            if (PluginKeys.ACTION_IS_TRACKING.toString().equals(action)) {
                resultJson.put(PluginKeys.RESPONSE_ACTION_IS_TRACKING.toString(), TrackerService.isRunning());
            } else if (PluginKeys.ACTION_SETUP.toString().equals(action)) {
                result = setup(args);
            } else if (PluginKeys.ACTION_START_TRACKING.toString().equals(action)) {
                result = startTracking(activity);
            } else if (PluginKeys.ACTION_STOP_TRACKING.toString().equals(action)) {
                result = stopTracking(activity);
            } else if (PluginKeys.ACTION_BACKUP_DATABASE.toString().equals(action)) {
                result = backupDatabase(activity);
            } else if (PluginKeys.ACTION_CHECK_REQ_FEATURES.toString().equals(action)) {
                result = checkRequiredFeatures(activity);
            } else {
                // An unknown action sends no reply at all; returning false lets Cordova report the
                // invalid action to the caller.
                valid = false;
            }

            if (valid) {
                resultJson.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), result);
                callbackContext.success(resultJson);
            }

        }

        return valid;
    }
  
    /**
     * Retrieves the options from the arguments and saves them to the preferences.
     * @return                      True on success or false if the options could
     *                              not be read or saved
     */
    private boolean setup(JSONArray args) {
        // Every option is read before any preference is written. A missing or mistyped key
        // therefore throws before the first write, setup returns false, and the stored settings
        // stay unchanged.
        try {
            PreferenceHelper prefHelper = PreferenceHelper.getInstance();

            // Parse the JSON
            final JSONObject options = args.getJSONObject(0);

            /**
             * Activity recognition options
             */
            final JSONObject activity = options.getJSONObject(PluginKeys.PARAM_ACTION_SETUP_ACTIVITY.toString());
            // The expected shape is {activity:{lifespan, maximumStillInterval, trackingInterval,
            // monitored:[...]}, location:{...}, tdeSync:{enabled, interval}, startOnBootup,
            // saveToDatabase}. Each getInt or getBoolean throws if its key is absent or of the
            // wrong type.
            final int lifespan = activity.getInt(PluginKeys.PARAM_ACTION_SETUP_ACTIVITY_LIFESPAN.toString());
            final int maximumStillInterval = activity.getInt(PluginKeys.PARAM_ACTION_SETUP_ACTIVITY_MAX_STILL_INTERVAL.toString());
            final int trackingInterval = activity.getInt(PluginKeys.PARAM_ACTION_SETUP_ACTIVITY_TRACK_INTERVAL.toString());
            final JSONArray monitored = activity.getJSONArray(PluginKeys.PARAM_ACTION_SETUP_ACTIVITY_MONITORED.toString());
            // Collecting into a set drops duplicate names, so ["STILL","STILL","WALKING"] is
            // stored as two entries.
            Set<String> monitoredActivities = new HashSet<String>();
            for (int i = 0; i < monitored.length(); i++) {
                monitoredActivities.add(monitored.getString(i));
            }

            /**
             * Location options
             */
            final JSONObject location = options.getJSONObject(PluginKeys.PARAM_ACTION_SETUP_LOCATION.toString());
            final int fixRetryPeriod = location.getInt(PluginKeys.PARAM_ACTION_SETUP_LOCATION_FIX_RETRY_PERIOD.toString());
            final int minAccuracy = location.getInt(PluginKeys.PARAM_ACTION_SETUP_LOCATION_MIN_ACCURACY.toString());
            // The key "trackingInterval" appears in both groups, but each read goes to its own
            // nested object, so the activity value and the location value stay separate.
            final int minDistanceBeforeTracking = location.getInt(PluginKeys.PARAM_ACTION_SETUP_LOCATION_MIN_DISTANCE_BEFORE_TRACKING.toString());
            final int timeGapToTurnIgnitionOff = location.getInt(PluginKeys.PARAM_ACTION_SETUP_LOCATION_TIME_GAP_IGNITION_OFF.toString());
            final int locationTrackingInterval = location.getInt(PluginKeys.PARAM_ACTION_SETUP_LOCATION_TRACKING_INTERVAL.toString());

            /**
             * TDE sync options
             */
            final JSONObject tdeSync = options.getJSONObject(PluginKeys.PARAM_ACTION_SETUP_TDE_SYNC.toString());
            final boolean tdeAutoSync = tdeSync.getBoolean(PluginKeys.PARAM_ACTION_SETUP_TDE_SYNC_ENABLED.toString());
            final int tdeAutoSyncInterval = tdeSync.getInt(PluginKeys.PARAM_ACTION_SETUP_TDE_SYNC_INTERVAL.toString());

            /** 
             * Other options
             */
            final boolean startOnBootup = options.getBoolean(PluginKeys.PARAM_ACTION_SETUP_START_ON_BOOTUP.toString());
            final boolean saveToDatabase = options.getBoolean(PluginKeys.PARAM_ACTION_SETUP_SAVE_TO_DB.toString());
  
            // Write the activity settings
            prefHelper.setActivityLifespan(lifespan);
            prefHelper.setMaximumStillInterval(maximumStillInterval);
            prefHelper.setMonitoredActivities(monitoredActivities);
            prefHelper.setActivityTrackingInterval(trackingInterval);

            // Write the location settings
            prefHelper.setGPSFixRetryPeriod(fixRetryPeriod);
            prefHelper.setMinimumAccuracy(minAccuracy);
            prefHelper.setMinimumDistanceBeforeTracking(minDistanceBeforeTracking);
            prefHelper.setTimeGapToTurnIgnitionOff(timeGapToTurnIgnitionOff);
            prefHelper.setLocationTrackingInterval(locationTrackingInterval);

            // Write the general settings
            prefHelper.setStartServiceOnBootup(startOnBootup);
            prefHelper.saveLocationsToDatabase(saveToDatabase);
            // Storing synced locations is switched off on every setup call, whatever options are
            // passed.
            prefHelper.saveSyncedLocationsToDatabase(false);
            prefHelper.setTdeAutoSync(tdeAutoSync);
            prefHelper.setTdeAutoSyncInterval(tdeAutoSyncInterval);

            return true;
        }
        catch (Exception e) {
            // Any failure during parsing or writing is logged and reported to JavaScript as
            // "success": false.
            Log.e(LOG_TAG, "Error during setup", e);
            return false;
        }
    }
  
    /**
     * Start the service
     *
     * @return          True if the service was started or false if it was
     *                  already running or there was an error
     */
    private boolean startTracking(Activity activity) {
      
        // A call made while the service is already running sends no intent and returns false, so
        // JavaScript can tell a fresh start from a repeated one.
        if (!TrackerService.isRunning()) {
            Log.d(LOG_TAG, "Starting the service");
            try {
                // The intent carries the extra IMMEDIATE_START set to true; a failure to start the
                // service is reported as false rather than thrown back into execute.
                activity.startService(getServiceIntent(activity, IntentConstants.IMMEDIATE_START, true));
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Could not start the service", e);
                return false;
            }
            return true;
        }
      
        return false;

    }

    /**
     * Stops the service
     *
     * @return          True if the service was stopped or false if it was
     *                  not running or there was an error
     */
    private boolean stopTracking(Activity activity) {
      
        // The counter is reset even when the service is not running, so the next tracking session
        // reports points starting again from 1.
        pointsCount = 0;

        if (TrackerService.isRunning()) {
            Log.d(LOG_TAG, "Stopping the service");
            try {
                // The IMMEDIATE_STOP extra is attached here too, but stopService stops the service
                // without delivering the intent's extras to it.
                activity.stopService(getServiceIntent(activity, IntentConstants.IMMEDIATE_STOP, true));
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Could not stop the service", e);
                return false;
            }
            return true;
        }
      
        return false;

    }
  
    /**
     * Sets the intent for the tracker service
     *
     * @param  activity     Activity
     * @param  action       String
     * @param  value        boolean
     * @return              Intent
     */
    private Intent getServiceIntent(Activity activity, String action, boolean value) {
        Intent intent = new Intent(activity, TrackerService.class);
        // The action string is used as the extra's key and value as its boolean, for example the
        // key IMMEDIATE_START with true.
        intent.putExtra(action, value);
        return intent;
    }
  
    /**
     * Backup the app's database to the external storage folder:
     * <external storage>/<packageId>/<database name>
     *
     * @return          True if it managed to back up the database or false if
     *                  there was an error
     */
    private boolean backupDatabase(Activity activity) {
      
        try {
            Log.d(LOG_TAG, "Backuping the app database");
          
            // Prepare the file streams
            String packageId = activity.getPackageName();
            // The database file name comes from the manifest meta-data entry "DATABASE". If the
            // application has no meta-data bundle, the next line throws and the method returns
            // false.
            Bundle metaData = activity.getPackageManager().getApplicationInfo(packageId, PackageManager.GET_META_DATA).metaData;
            String filename = metaData.getString(PluginKeys.SETUP_DATABASE.toString());
            File dbFile = activity.getDatabasePath(filename);
            // The input stream is opened before the output folder is created, so a missing
            // database file fails with FileNotFoundException and no folder is made.
            FileInputStream fis = new FileInputStream(dbFile);
            // The target is <external storage>/<packageId>/<database name>, for example
            // /storage/emulated/0/com.example.app/app.db.
            String outPath = Environment.getExternalStorageDirectory() + "/" + packageId;
            File folder = new File(outPath);
            // The result of mkdirs is not checked; if the folder still does not exist, the
            // FileOutputStream constructor throws and the method returns false.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String outFileName = outPath + "/" + filename;

            // The streams close when the copy ends or fails
            try (FileInputStream input = fis; OutputStream output = new FileOutputStream(outFileName)) {
                // Transfer bytes from the input stream to the output stream
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop. A 2500-byte file, for
                // example, is copied in writes of 1024, 1024 and 452 bytes.
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            }
          
            return true;
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Error during database backup", e);
        }
      
        return false;

    }
  
    /**
     * Checks if GPS is enabled and if Google Play Service is available.
     * Also, pops up the Google Play Service error dialog if the problem
     * is recoverable by the user
     * 
     * @return boolean      True if GPS is enabled and Google Play Service is
     *                      available or false if not
     */
    private boolean checkRequiredFeatures(Activity activity) {
      
        // This check runs before the Session GPS flag is read on the next line.
        Permissions.checkTowerAndGpsStatus(activity);
      
        if (!Session.getInstance().isGpsEnabled()) {
            Log.e(LOG_TAG, "Location provider not enabled");
            return false;
        }

        // Play Services availability is checked only after GPS has passed, so a device with GPS
        // off returns false without showing any dialog.
        int status = Permissions.getPlayServicesStatus(activity);

        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // The resolution dialog is offered only for errors the user can fix. The method still
            // returns false straight away, while the dialog appears later on the UI thread.
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Dialogs must be created and shown on the UI thread, and execute may run
                        // elsewhere. Request code 1 is passed to the dialog, and a null dialog is
                        // skipped.
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 1);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
            }
            Log.e(LOG_TAG, "Google Play Services not available. Status: " + status);
            return false;
        }

    }
  
    /**
     * Sets the TDE session using the supplied data
     */
    private void setTdeSession(final Activity activity, final CallbackContext callbackContext, String apiUrl, String token, String userId) {
      
        // One reply object is shared by both outcomes. Either branch finishes with
        // callbackContext.success, so JavaScript has to read "success" to tell whether the session
        // was restored.
        final JSONObject returnObj = new JSONObject();
        TdeAuthClient tdeAuthClient = new TdeAuthClient(activity);
        
        tdeAuthClient.restoreExistingSession(apiUrl, token, userId, new TdeAuthResultInterface() {
            @Override
            public void onComplete(TdeSession tdeSession) {
                try {
                    // If the put fails, the error is logged and the reply is still sent without
                    // the "success" field.
                    returnObj.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), true);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error finalizing TDE session initialization", e);
                }
                callbackContext.success(returnObj);
            }
            @Override
            public void onError(VolleyError error) {
                try {
                    returnObj.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), false);
                    // The Volley error message is treated as a JSON body. For example,
                    // {"errorText":"Invalid token"} produces the reply
                    // {"success":false,"details":"Invalid token"}.
                    String body = error.getMessage();

                    if (!Strings.isNullOrEmpty(body)) {
                        // A message that is not JSON, or that lacks "errorText", throws here. The
                        // exception is logged below, and the reply still goes out with only
                        // "success": false.
                        JSONObject json = new JSONObject(body);
                        String message = json.getString("errorText");
                        returnObj.put(PluginKeys.RESPONSE_ACTION_INIT_TDE_SESSION.toString(), message);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error capturing TDE session initialization exception", e);
                }
                callbackContext.success(returnObj);
                Log.e(LOG_TAG, "Error during TDE session initialization", error);
            }
        });

    }

    /**
     * Event handlers
     */ 
    @EventBusHook
    public void onEventMainThread(TrackerServiceEvents.LocationUpdate event) {
      
        Log.d(LOG_TAG, "New location detected");
      
        // The counter is raised before the callback check, so the first payload that JavaScript
        // sees can show a count above 1 if it registered late.
        pointsCount++;
      
        JSONObject locationJson;

        // Without a registered watchLocationUpdate callback, the location is dropped; only the
        // counter keeps track of it.
        if (callbackLocationUpdates != null) {
          
            // Data from this event
            Location location = event.location;
          
            try {
                // Build the location object for the response
                locationJson = new JSONObject();
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_LATITUDE.toString(), location.getLatitude());
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_LONGITUDE.toString(), location.getLongitude());
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_TIME.toString(), location.getTime());
                // Accuracy and heading are floored to whole numbers, so an accuracy of 12.7 m
                // becomes 12.
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_ACCURACY.toString(), (int) Math.floor(location.getAccuracy()));
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_HEADING.toString(), (int) Math.floor(location.getBearing()));
                // Speed is floored but left as a double, so 3.9 m/s is sent as 3.0.
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_SPEED.toString(), Math.floor(location.getSpeed()));
                locationJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_POINTS_COUNT.toString(), pointsCount);

                // Create the main response object and add the location object
                JSONObject locationResult = new JSONObject();
                locationResult.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), true);
                locationResult.put(PluginKeys.RESPONSE_ACTION_WATCH_LOCATION_UPDATE.toString(), locationJson);

                // Send PluginResult
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, locationResult);
                // keepCallback lets the same callback receive every later location, instead of
                // being closed after the first one.
                pluginResult.setKeepCallback(true);
                callbackLocationUpdates.sendPluginResult(pluginResult);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error during location update", e);
            }
          
        }
        
    }

    @EventBusHook
    public void onEventMainThread(TrackerServiceEvents.DetectedActivityUpdate event) {
      
        Log.d(LOG_TAG, "New activity detected");

        JSONObject activityJson;
      
        if (callbackActivityUpdates != null) {
          
            // Data from this event
            DetectedActivity activity = event.result.getMostProbableActivity();
          
            try {
                // Add the activity object to the response
                activityJson = new JSONObject();
                // The type is sent as the integer code of DetectedActivity, and confidence as its
                // percentage value.
                activityJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_ACTIVITY_TYPE.toString(), activity.getType());
                activityJson.put(PluginKeys.RESPONSE_LOCATION_UPDATE_ACTIVITY_CONFIDENCE.toString(), activity.getConfidence());

                // Create the main response object and add the activity object
                JSONObject activityResult = new JSONObject();
                activityResult.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), true);
                activityResult.put(PluginKeys.RESPONSE_ACTION_WATCH_ACTIVITY_UPDATE.toString(), activityJson);

                // Send PluginResult
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, activityResult);
                pluginResult.setKeepCallback(true);
                callbackActivityUpdates.sendPluginResult(pluginResult);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error during activity update", e);
            }
          
        }

    }

    @EventBusHook
    public void onEventMainThread(TrackerServiceEvents.WaitingForLocation event) {

        // The stopped notice goes out only when the service reports it is no longer waiting for a
        // location and the shared Session says tracking has not started. Any other combination is
        // ignored without logging.
        if (!event.waiting) {
            if (!Session.getInstance().isStarted()) {
              
                Log.d(LOG_TAG, "Tracking stopped");
              
                if (callbackTrackingStopped != null) {
                  
                    try {
                        // Create the tracking stopped response object
                        JSONObject trackingStoppedResult = new JSONObject();
                        trackingStoppedResult.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), true);

                        // Send PluginResult
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, trackingStoppedResult);
                        // The callback is kept open, so each later stop in the same app session
                        // can also be reported.
                        pluginResult.setKeepCallback(true);
                        callbackTrackingStopped.sendPluginResult(pluginResult);
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Error when stopping tracker", e);
                    }

                }

            }
        }

    }

    @EventBusHook
    public void onEventMainThread(TrackerServiceEvents.TdeLocationsSynced event) {

        Log.d(LOG_TAG, "Locations synced to TDE");
            
        if (callbackTdeSynced != null) {
            
            try {
                // Create the main response object
                JSONObject tdeSyncResult = new JSONObject();
                tdeSyncResult.put(PluginKeys.RESPONSE_ACTION_GENERAL.toString(), true);
                // The number of synced locations from the event is sent under "total", for example
                // {"success":true,"total":42}.
                tdeSyncResult.put(PluginKeys.RESPONSE_ACTION_WATCH_TDE_SYNC.toString(), event.locationsSynced);
              
                // Send PluginResult
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, tdeSyncResult);
                pluginResult.setKeepCallback(true);
                callbackTdeSynced.sendPluginResult(pluginResult);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error during TDE sync update", e);
            }
          
        }

    }

    /**
     * Enums for returning/accepting keys
     */
    private enum PluginKeys {

        // Methods
        ACTION_SETUP("setup"),
        ACTION_START_TRACKING("startTracking"),
        ACTION_STOP_TRACKING("stopTracking"),
        ACTION_IS_TRACKING("isTracking"),
        ACTION_BACKUP_DATABASE("backupDatabase"),
        ACTION_CHECK_REQ_FEATURES("checkRequiredFeatures"),
        ACTION_SET_TDE_SESSION("setTdeSession"),
        ACTION_WATCH_LOCATION_UPDATE("watchLocationUpdate"),
        ACTION_WATCH_ACTIVITY_UPDATE("watchActivityUpdate"),
        ACTION_WATCH_TRACKING_STOPPED("watchTrackingStopped"),
        ACTION_WATCH_TDE_SYNC("watchTdeSync"),

        // Method params
        PARAM_ACTION_SETUP_ACTIVITY("activity"),
        PARAM_ACTION_SETUP_ACTIVITY_LIFESPAN("lifespan"),
        PARAM_ACTION_SETUP_ACTIVITY_MONITORED("monitored"),
        PARAM_ACTION_SETUP_ACTIVITY_MAX_STILL_INTERVAL("maximumStillInterval"),
        PARAM_ACTION_SETUP_ACTIVITY_TRACK_INTERVAL("trackingInterval"),
        PARAM_ACTION_SETUP_LOCATION("location"),
        PARAM_ACTION_SETUP_LOCATION_FIX_RETRY_PERIOD("fixRetryPeriod"),
        PARAM_ACTION_SETUP_LOCATION_MIN_ACCURACY("minimumAccuracy"),
        PARAM_ACTION_SETUP_LOCATION_MIN_DISTANCE_BEFORE_TRACKING("minimumDistanceBeforeTracking"),
        PARAM_ACTION_SETUP_LOCATION_TIME_GAP_IGNITION_OFF("timeGapToTurnIgnitionOff"),
        PARAM_ACTION_SETUP_LOCATION_TRACKING_INTERVAL("trackingInterval"),
        PARAM_ACTION_SETUP_START_ON_BOOTUP("startOnBootup"),
        PARAM_ACTION_SETUP_SAVE_TO_DB("saveToDatabase"),
        PARAM_ACTION_SETUP_TDE_SYNC("tdeSync"),
        PARAM_ACTION_SETUP_TDE_SYNC_ENABLED("enabled"),
        PARAM_ACTION_SETUP_TDE_SYNC_INTERVAL("interval"),

        // General plugin responses and params
        RESPONSE_ACTION_IS_TRACKING("status"),
        RESPONSE_ACTION_GENERAL("success"),
        RESPONSE_ACTION_INIT_TDE_SESSION("details"),
        RESPONSE_ACTION_WATCH_LOCATION_UPDATE("location"),
        RESPONSE_ACTION_WATCH_ACTIVITY_UPDATE("activity"),
        RESPONSE_ACTION_WATCH_TDE_SYNC("total"),
        RESPONSE_LOCATION_UPDATE_ACTIVITY_TYPE("type"),
        RESPONSE_LOCATION_UPDATE_ACTIVITY_CONFIDENCE("confidence"),
        RESPONSE_LOCATION_UPDATE_LATITUDE("latitude"),
        RESPONSE_LOCATION_UPDATE_LONGITUDE("longitude"),
        RESPONSE_LOCATION_UPDATE_TIME("time"),
        RESPONSE_LOCATION_UPDATE_ACCURACY("accuracy"),
        RESPONSE_LOCATION_UPDATE_HEADING("heading"),
        RESPONSE_LOCATION_UPDATE_SPEED("speed"),
        RESPONSE_LOCATION_UPDATE_POINTS_COUNT("pointsCount"),

        // Meta-data and resource names
        SETUP_DATABASE("DATABASE"),
        SETUP_NOTIFICATION_ICON("notification"),
        SETUP_NOTIFICATION_SILHOUTTE_ICON("notification_silhouette"),
        SETUP_NOTIFICATION_FOLDER("drawable");
        
        /**
         * The wire string used both to match action names and arguments from JavaScript and to
         * name fields in replies. The same string may serve both as a parameter and as a response
         * key, for example "activity" and "location".
         */
        private final String key;

        private PluginKeys(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // Returning the key rather than the constant name is what makes the toString()
            // comparisons in execute match JavaScript's action strings.
            return key;
        }

    }

}
