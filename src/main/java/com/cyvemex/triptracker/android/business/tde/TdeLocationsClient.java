/*
 * Uploads locally stored GPS positions to TDE. getPendingLocations reads the pending positions of
 * the session's unit and driver in time order. Each one older than the ignition time gap becomes a
 * TdeLocation with capped speed and heading, derived ignition and a two-level quality.
 * sendPendingLocationsBatch posts them 30 at a time and calls itself again after each accepted
 * batch. Only after the final batch are the sent positions deleted, optionally saved as
 * GpsPositionSynced, and lastSync updated; finishSync broadcasts the count, clearContext resets
 * shared state, and setupAutoSync repeats the cycle on a Handler timer.
 */
package com.cyvemex.triptracker.android.business.tde;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.model.GpsPositionSynced;
import com.cyvemex.triptracker.android.model.TdeEnumGpsQuality;
import com.cyvemex.triptracker.android.model.TdeLocation;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.Maths;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TdeLocationsClient extends TdeBaseClient {
    protected static final String LOG_TAG = "TdeLocationsClient";

    protected final String ENDPOINT_LOCATIONS = "locations";

    /**
     * Batch size: 75 pending locations go out as 0-30, 30-60 and 60-75.
     */
    protected final int MAX_LOCATIONS_PER_REQUEST = 30;
    /**
     * Upper caps used in getPendingLocations: a heading of 359.8 truncates to 359, and a speed of
     * 200 km/h becomes 159.
     */
    protected final int MAX_HEADING_VALUE = 359;
    protected final int MAX_SPEED_VALUE = 159;

    protected final String RESPONSE_ERROR_KEY = "errorText";

    /**
     * The runner posts itself again through this handler after each sync; cancelAutoSync nulls
     * both fields, which ends that cycle.
     */
    protected Handler currentAutoSyncHandler;
    protected Runnable currentAutoSyncRunner;

    /**
     * Positions behind the locations being sent, trimmed to exactly the sent ones so only those
     * are deleted after success.
     */
    protected List<GpsPosition> currentPositions;
    /**
     * lastPosition is the last position sent and lastPositionWithSpeed the last one seen moving;
     * both outlive a sync and feed the next sync's ignition checks.
     */
    protected GpsPosition lastPosition = null;
    protected GpsPosition lastPositionWithSpeed = null;

    /**
     * True from the start of sendPendingLocations until clearContext.
     */
    protected boolean active;

    protected SimpleDateFormat timeFormat;

    /**
     * Field initializers run after the super constructor, so preferenceHelper is already set.
     * Example: a minimum accuracy of 51 gives 25 by integer division.
     */
    protected int GOOD_ACCURACY = preferenceHelper.getMinimumAccuracy() / 2;

    public TdeLocationsClient(Context context) {
        super(context);

        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern prints a literal Z, so the formatter itself must use UTC for the times to
        // match it.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public boolean isRunning() {
        return active;
    }

    /**
     * Queries and URLs read unit, driver and API URL from the TDE session, so both sessions must
     * be present.
     */
    protected boolean validate() {
        return Session.getInstance().isStarted() && TdeSessionManager.getInstance().hasSession();
    }

    public void setupAutoSync() {
        // The preference is in seconds; 60 becomes 60000 ms, used both for rescheduling and for
        // retrying setup.
        final long timerInMillis = TimeUnit.SECONDS.toMillis(preferenceHelper.getTdeAutoSyncInterval());

        if (currentAutoSyncHandler == null) {
            currentAutoSyncHandler = new Handler();
        }

        // Removing the old runner keeps a second setup from leaving two timers firing.
        if (currentAutoSyncRunner != null) {
            currentAutoSyncHandler.removeCallbacks(currentAutoSyncRunner);
        }

        currentAutoSyncRunner = new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Trying to run TDE auto sync...");

                // When the session check fails, the timer is cancelled outright instead of
                // rescheduled.
                if (validate()) {
                    Log.i(LOG_TAG, "Running TDE auto sync...");

                    TdeLocationsResultInterface syncListener = new TdeLocationsResultInterface() {
                        @Override
                        public void onProgressUpdate(int total, int current) {
                            Log.i(LOG_TAG, "Sending locations. Sent: " + current + " / Total: " + total);
                        }

                        @Override
                        public void onComplete(int totalSent) {
                            Log.i(LOG_TAG, "TDE auto sync finished, all locations were sent.");

                            // Reposts the current runner field rather than this instance, and only
                            // while auto sync is not cancelled; success and failure reschedule
                            // alike.
                            if (currentAutoSyncHandler != null && currentAutoSyncRunner != null) {
                                currentAutoSyncHandler.postDelayed(currentAutoSyncRunner, timerInMillis);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            String errorText = error.getMessage();

                            // Extracts errorText when the message is JSON built by this client;
                            // any other message goes unlogged.
                            try {
                                JSONObject errorJson = new JSONObject(errorText);
                                errorText = errorJson.getString(RESPONSE_ERROR_KEY);
                                Log.e(LOG_TAG, "TDE auto sync failed: " + errorText);
                            } catch (Exception ignored) { }

                            if (currentAutoSyncHandler != null && currentAutoSyncRunner != null) {
                                currentAutoSyncHandler.postDelayed(currentAutoSyncRunner, timerInMillis);
                            }
                        }
                    };

                    sendPendingLocations(syncListener);
                } else {
                    Log.e(LOG_TAG, "TDE auto sync can't start");
                    cancelAutoSync();
                }
            }
        };

        // A sync already in flight is left alone, since sendPendingLocations would stop its queue;
        // setup is retried after one interval instead.
        if (!isRunning()) {
            currentAutoSyncRunner.run();
        } else {
            currentAutoSyncHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupAutoSync();
                }
            }, timerInMillis);
        }
    }

    /**
     * Returns true when the caller should wait for an upload to end, either one already running or
     * a final upload started here. That upload's callbacks find the fields nulled and so do not
     * reschedule.
     */
    public boolean cancelAutoSync() {
        boolean needToWait = isRunning();

        if (currentAutoSyncRunner != null) {
            currentAutoSyncHandler.removeCallbacks(currentAutoSyncRunner);
        }

        if (validate() && !isRunning() && currentAutoSyncRunner != null) {
            needToWait = true;
            Log.i(LOG_TAG, "Trying to send locations to TDE before cancelling auto sync...");
            currentAutoSyncRunner.run();
        }

        currentAutoSyncHandler = null;
        currentAutoSyncRunner = null;

        return needToWait;
    }

    public void sendPendingLocations(TdeLocationsResultInterface delegate) {
        // Stops the queue and resets state from any earlier run before deciding whether to start.
        clearContext();

        boolean starting = false;

        if (validate()) {
            active = true;
            starting = true;

            startRequest();

            List<TdeLocation> locations = getPendingLocations();
            int total = locations.size();

            if (total > 0) {
                delegate.onProgressUpdate(total, 0);
                sendPendingLocationsBatch(delegate, locations, 0, MAX_LOCATIONS_PER_REQUEST);
            } else {
                starting = false;
            }
        }

        // With no valid session or nothing pending, the delegate completes synchronously with 0
        // and the EventBus still gets a zero count.
        if (!starting) {
            delegate.onComplete(0);
            finishSync(0);
        }
    }

    protected void sendPendingLocationsBatch(final TdeLocationsResultInterface delegate, final List<TdeLocation> locations, final int from, int to) {
        final int total = locations.size();
        JSONArray jsonArray = new JSONArray();

        // Clamps the end; starting at 60 with to 90 and 75 locations, the chunk is 60-75.
        if (to > total) to = total;

        List<TdeLocation> chunk = locations.subList(from, to);
        for (TdeLocation location : chunk) {
            jsonArray.put(location.getTdeJSON(timeFormat));
        }

        final int finalTo = to;

        createArrayRequest(Request.Method.POST, getUserBasedURL(ENDPOINT_LOCATIONS), jsonArray, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(LOG_TAG, "Response: " + response.toString());

                int accepted = 0;
                try {
                    accepted = response.getInt("accepted");
                } catch (Exception ignored) {
                }

                // Any positive accepted count counts as success for the whole chunk; a missing or
                // zero count becomes an errorText error.
                if (accepted > 0) {
                    delegate.onProgressUpdate(total, finalTo);

                    // Positions are deleted only after the final batch; a failure in a later batch
                    // leaves all of them pending for the next sync.
                    if (finalTo >= total) {
                        Session.getInstance().getTdeSession().setLastSync(new Date());
                        if (currentPositions != null)
                            markGpsPositionsAsSynced();

                        delegate.onComplete(total);

                        finishSync(total);
                    } else {
                        int nextTo = finalTo + MAX_LOCATIONS_PER_REQUEST;
                        if (nextTo > total) nextTo = total;

                        sendPendingLocationsBatch(delegate, locations, finalTo, nextTo);
                    }
                } else {
                    try {
                        JSONObject error = new JSONObject();
                        error.put(RESPONSE_ERROR_KEY, "The GPS points were not accepted by TDE.");

                        delegate.onError(new VolleyError(error.toString()));
                        finishSync(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        delegate.onError(new VolleyError());
                        finishSync(0);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // Replaces the error with one whose message is the raw response body, so the
                    // auto-sync listener can parse errorText from it.
                    error = new VolleyError(new String(error.networkResponse.data));
                }

                delegate.onError(error);

                finishSync(0);
            }
        });

        Log.i(LOG_TAG, "Sending GPS Points to TDE (" + from + " to " + to + ")...");
    }

    protected void markGpsPositionsAsSynced() {
        try {
            // Deletion happens before the preference check, so positions are removed even when no
            // synced copies are kept; every copy gets the same timestamp.
            GpsPosition.deleteInTx(currentPositions);

            if (!preferenceHelper.isSavingSyncedLocationsToDatabase()) return;

            long timeNow = new Date().getTime();

            List<GpsPositionSynced> positionsSync = new ArrayList<>();
            for (GpsPosition gpsPosition : currentPositions) {
                positionsSync.add(new GpsPositionSynced(gpsPosition, timeNow));
            }

            Log.i(LOG_TAG, "Marked " + currentPositions.size() + " GPS points as synced...");

            GpsPositionSynced.saveInTx(positionsSync);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deleting GPS points", e);
        }
    }

    protected List<TdeLocation> getPendingLocations() {
        // Also sets currentPositions, which the cutoff below trims to the positions actually
        // returned.
        currentPositions = queryPendingPoints();

        List<TdeLocation> locations = new ArrayList<>();

        int total = currentPositions.size();

        // timeGap is in seconds; positions newer than now minus the gap are held back for a later
        // sync.
        long timeGap = preferenceHelper.getTimeGapToTurnIgnitionOff();
        long timeToConsidered = new Date().getTime() - TimeUnit.SECONDS.toMillis(timeGap);

        for (int i = 0; i < total; i++) {
            GpsPosition currentPosition = currentPositions.get(i);
            TdeLocation location = new TdeLocation();

            double speedValue = Maths.getSpeedKmPerHour(currentPosition.getSpeed());
            if (speedValue > MAX_SPEED_VALUE)
                speedValue = MAX_SPEED_VALUE;

            int heading = (int) currentPosition.getHeading();
            if (heading > MAX_HEADING_VALUE)
                heading = MAX_HEADING_VALUE;

            long timeToNextPosition;
            if (i + 1 < total) {
                timeToNextPosition = currentPositions.get(i + 1).getTime();
            } else {
                timeToNextPosition = new Date().getTime();
            }
            // Seconds to the next pending position, or to now for the last one. Example: with a
            // 300 s gap, a next position 400 s later gives nextDiff 400, so ignition is off and
            // speed becomes 0.
            long nextDiff = TimeUnit.MILLISECONDS.toSeconds(timeToNextPosition - currentPosition.getTime());

            long prevDiff = 0;
            if (lastPosition != null) {
                prevDiff = TimeUnit.MILLISECONDS.toSeconds(currentPosition.getTime() - lastPosition.getTime());
            }

            // Long.MAX_VALUE when no moving position has been seen, so a stop with no earlier
            // movement counts as ignition off.
            long prevSpeedDiff = Long.MAX_VALUE;
            if (lastPositionWithSpeed != null) {
                prevSpeedDiff = TimeUnit.MILLISECONDS.toSeconds(currentPosition.getTime() - lastPositionWithSpeed.getTime());
            }

            boolean isIgnitionOn = true;

            if (nextDiff > timeGap) {
                isIgnitionOn = false;
                speedValue = 0;
            } else if (speedValue <= 0 && prevDiff <= timeGap && prevSpeedDiff > timeGap) {
                isIgnitionOn = false;
            }

            // Updated before the cutoff check, so a held-back moving point still counts as the
            // last movement.
            if (speedValue > 0) {
                lastPositionWithSpeed = currentPosition;
            }

            // Positions are in time order, so the first one inside the gap ends the loop and all
            // later ones wait too.
            if (currentPosition.getTime() <= timeToConsidered) {
                location.setUnitId(currentPosition.getUnitId());
                location.setDriverId(currentPosition.getDriverId());
                location.setTime(currentPosition.getTime());
                location.setLatitude(currentPosition.getLatitude());
                location.setLongitude(currentPosition.getLongitude());
                location.setGpsQuality(getGpsQuality(currentPosition));
                location.setSpeed((int) speedValue);
                location.setHeading(heading);
                location.setIgnition(isIgnitionOn);

                locations.add(location);

                lastPosition = currentPosition;
            } else {
                int removedPositionsCount = currentPositions.size() - i;

                Log.i(LOG_TAG, "Delaying " + removedPositionsCount + " GPS points sync for now...");
                // Keeps the first i positions, the ones just converted; with i of 0 nothing is
                // sent and the list is emptied.
                if (i > 0) {
                    currentPositions = currentPositions.subList(0, i);
                } else {
                    currentPositions.clear();
                }

                break;
            }
        }

        return locations;
    }

    protected List<GpsPosition> queryPendingPoints() {
        List<String> monitoredActivities = preferenceHelper.getMonitoredActivities();
        // Adds -1 to the activity values so positions carrying it are always matched.
        monitoredActivities.add("-1");

        StringBuffer queryText = new StringBuffer();

        queryText.append("activity IN (");

        // One placeholder per activity; two activities plus -1 give activity IN (?,?,?).
        for(int i=0; i < monitoredActivities.size(); i++) {
            queryText.append("?");
            queryText.append(i == monitoredActivities.size() - 1 ? ")" : ",");
        }

        queryText.append(" AND unit_id = ?");
        queryText.append(" AND driver_id = ?");

        // getPendingLocations relies on ascending time for next-position gaps and for the cutoff.
        queryText.append(" ORDER BY time ASC");

        // Parameter order matches the placeholders: the activities, then unit id, then driver id
        // from the TDE session.
        List<String> queryParameters = new ArrayList<>(monitoredActivities);
        queryParameters.add(TdeSessionManager.getInstance().getSession().getUnitId());
        queryParameters.add(TdeSessionManager.getInstance().getSession().getDriverId());

        List<GpsPosition> positions = GpsPosition.find(GpsPosition.class, queryText.toString(), queryParameters.toArray(new String[queryParameters.size()]));

        Log.i(LOG_TAG, positions.size() + " pending positions to sync");
        return positions;
    }

    protected TdeEnumGpsQuality getGpsQuality(GpsPosition position) {
        // Accuracy at or below half the minimum accuracy is Excellent; anything larger is
        // Unreliable.
        if (position.getAccuracy() <= GOOD_ACCURACY) {
            return TdeEnumGpsQuality.Excellent;
        } else {
            return TdeEnumGpsQuality.Unreliable;
        }
    }

    /**
     * Posts the sent count, 0 on failure or when nothing was sent, before resetting state.
     */
    protected void finishSync(int total) {
        EventBus.getDefault().post(new TrackerServiceEvents.TdeLocationsSynced(total));
        clearContext();
    }

    protected void clearContext() {
        currentPositions = null;
        stopRequest();
        active = false;
    }
}
