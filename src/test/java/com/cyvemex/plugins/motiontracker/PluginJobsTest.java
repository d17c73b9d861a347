/*
 * Checks each plugin action end to end through exec. It asserts on the JSON the callbacks receive
 * and on what the library leaves behind: preferences, the Session, the service's notification and
 * location listeners, stored GpsPosition rows, the TDE server's locations and the database backup.
 * Most tests run setup or startTracking first, because the service and its listeners only exist
 * after startTracking. drive then supplies a vehicle activity and one GPS fix.
 */
package com.cyvemex.plugins.motiontracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.service.TrackerService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The plugin's actions, called as the app's JavaScript calls them */
public class PluginJobsTest extends HostTest {

    /**
     * Sends IN_VEHICLE at confidence 90, then a gps fix of 5 m accuracy and speed 10, stamped
     * 600000 ms (ten minutes) ago. The 5 m accuracy is within the 20 m minimum that the tests pass
     * to options.
     */
    private void drive(double latitude) {
        detectActivity(DetectedActivity.IN_VEHICLE, 90);
        fix("gps", latitude, -73.6, 5, 10, System.currentTimeMillis() - 600000);
    }

    @Test
    public void setupWritesTheOptions() throws Exception {
        assertTrue(exec("setup", options(35, 7, true)).last().getBoolean("success"));
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        assertEquals(35, preferences.getMinimumAccuracy());
        assertEquals(7, preferences.getMinimumDistanceBeforeTracking());
        // The monitored list holds IN_VEHICLE's value, which is read back as the string "0".
        assertEquals(Collections.singletonList("0"), preferences.getMonitoredActivities());
        assertTrue(preferences.useTdeAutoSync());
        assertTrue(preferences.shouldStartServiceOnBootup());
    }

    @Test
    public void setupWithAnOptionMissingFails() throws Exception {
        JSONObject options = options(35, 7, true);
        options.getJSONObject("location").remove("minimumAccuracy");
        assertFalse(exec("setup", options).last().getBoolean("success"));
        // The failed setup did not write the 35 it was given, so the accuracy read back is still
        // 20.
        assertEquals(20, PreferenceHelper.getInstance().getMinimumAccuracy());
    }

    @Test
    public void startTrackingStartsTheServiceOnce() throws Exception {
        exec("setup", options(20, 5, true));
        tdeSession("token-driver", "u-100");
        Callback synced = exec("watchTdeSync");
        assertTrue(exec("startTracking").last().getBoolean("success"));
        // A started service shows a foreground notification and holds exactly one listener on the
        // gps provider.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners("gps").size());
        // The sync watch has already reported a total of 0, since no location has been sent yet.
        assertEquals(0, synced.last().getInt("total"));
        // A second start is refused while the service runs; exec finds no new start intent, so the
        // first service is kept.
        assertFalse(exec("startTracking").last().getBoolean("success"));
    }

    @Test
    public void isTrackingFollowsTheService() throws Exception {
        assertFalse(exec("isTracking").last().getBoolean("status"));
        startTracking(options(20, 5, false), null);
        assertTrue(exec("isTracking").last().getBoolean("status"));
    }

    @Test
    public void stopTrackingStopsTheService() throws Exception {
        startTracking(options(20, 5, false), null);
        assertTrue(exec("stopTracking").last().getBoolean("success"));
        assertFalse(TrackerService.isRunning());
        assertFalse(Session.getInstance().isStarted());
        // Stopping clears the running flag and the session's started state and removes the gps
        // listener; a second stop is then refused.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners("gps").isEmpty());
        assertFalse(exec("stopTracking").last().getBoolean("success"));
    }

    @Test
    public void locationUpdatesCarryTheStoredFix() throws Exception {
        Callback locations = exec("watchLocationUpdate");
        startTracking(options(20, 5, false), null);
        drive(45.5);
        JSONObject location = locations.last().getJSONObject("location");
        assertEquals(45.5, location.getDouble("latitude"), 0);
        assertEquals(-73.6, location.getDouble("longitude"), 0);
        assertEquals(5, location.getInt("accuracy"));
        assertEquals(10, location.getInt("speed"));
        // A single accepted fix gives pointsCount 1 and one stored GpsPosition row.
        assertEquals(1, location.getInt("pointsCount"));
        assertEquals(1, GpsPosition.count(GpsPosition.class));
    }

    @Test
    public void activityUpdatesNeedTheMinimumConfidence() throws Exception {
        Callback activities = exec("watchActivityUpdate");
        startTracking(options(20, 5, false), null);
        detectActivity(DetectedActivity.ON_BICYCLE, 59);
        assertTrue(activities.results.isEmpty());
        // Confidence 59 is dropped and 60 passes, so 60 is the lowest confidence that reaches the
        // watcher.
        detectActivity(DetectedActivity.ON_BICYCLE, 60);
        assertEquals(DetectedActivity.ON_BICYCLE, activities.last().getJSONObject("activity").getInt("type"));
        assertEquals(60, activities.last().getJSONObject("activity").getInt("confidence"));
    }

    @Test
    public void trackingStoppedFiresOnlyWhenTrackingStops() throws Exception {
        Callback stopped = exec("watchTrackingStopped");
        startTracking(options(20, 5, false), null);
        drive(45.5);
        // A fix while driving does not end tracking; the watcher fires once, on stopTracking.
        assertTrue(stopped.results.isEmpty());
        exec("stopTracking");
        assertEquals(1, stopped.results.size());
        assertTrue(stopped.last().getBoolean("success"));
    }

    @Test
    public void tdeSyncReportsTheTotalSent() throws Exception {
        Callback synced = exec("watchTdeSync");
        startTracking(options(20, 5, true), "token-driver");
        drive(45.5);
        // Moving the clock 60 seconds, the sync interval given to options, lets a sync run. The
        // second result follows the report of 0 at start and counts the one fix the server
        // received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> synced.results.size() == 2);
        assertEquals(1, synced.last().getInt("total"));
        assertEquals(1, tde.getLocations().size());
    }

    @Test
    public void setTdeSessionAnswersTheServer() throws Exception {
        Callback refused = tdeSession("token-unknown", "u-100");
        assertFalse(refused.last().getBoolean("success"));
        // The server's refusal text is passed through in details.
        assertTrue(refused.last().getString("details").contains("Invalid or expired session token."));
        Callback accepted = tdeSession("token-driver", "u-100");
        assertTrue(accepted.last().getBoolean("success"));
        // The accepted token sets the unit id that the server's data file gives for it.
        assertEquals("unit-1", Session.getInstance().getTdeSession().getUnitId());
    }

    @Test
    public void backupDatabaseCopiesTheTrackedDatabase() throws Exception {
        startTracking(options(20, 5, false), null);
        drive(45.5);
        assertTrue(exec("backupDatabase").last().getBoolean("success"));
        // The backup sits under external storage in a folder named after the package and must
        // match the app's triptracker.db byte for byte.
        File backup = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/triptracker.db");
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("triptracker.db").toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void checkRequiredFeaturesShowsPlayServicesDialog() throws Exception {
        // Cordova calls execute on the WebView's bridge thread, not on the UI thread
        Callback check = new Callback("checkRequiredFeatures");
        Thread bridge = new Thread(() -> {
            try {
                plugin.execute("checkRequiredFeatures", new JSONArray(), check);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // join makes sure execute has returned on the other thread before idle runs what it posted
        // to the main looper, such as the dialog.
        bridge.start();
        bridge.join();
        idle();
        // The test expects Play services to be reported unavailable here, so the check fails and a
        // dialog is shown.
        assertFalse(check.last().getBoolean("success"));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkRequiredFeaturesFailsWithGpsOff() throws Exception {
        shadowOf(locations()).setProviderEnabled("gps", false);
        assertFalse(exec("checkRequiredFeatures").last().getBoolean("success"));
        // With the gps provider disabled the check fails and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
