/*
 * Runs the TDE clients against the local TDE server held in tde. Positions are saved as pending
 * GpsPosition rows, then TdeLocationsClient or the tracker's auto-sync sends them, and each test
 * checks what the server kept and what stayed in the database. Result collects whichever callback
 * ends a client call, and await(result::done) blocks until one has fired, so every direct call
 * here follows the same order: create a Result, call, await, assert. The sign-in tests drive
 * TdeAuthClient the same way, and one stops the server so that only the offline path can succeed.
 */
package com.cyvemex.plugins.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.business.tde.TdeAuthClient;
import com.cyvemex.triptracker.android.business.tde.TdeAuthResultInterface;
import com.cyvemex.triptracker.android.business.tde.TdeLocationsClient;
import com.cyvemex.triptracker.android.business.tde.TdeLocationsResultInterface;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.model.GpsPositionSynced;
import com.cyvemex.triptracker.android.model.TdeSession;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** TDE sync and sign-in against the stand-in */
public class TdeClientsTest extends HostTest {

    /** What a TDE client hands back to its caller */
    private static class Result implements TdeLocationsResultInterface, TdeAuthResultInterface {
        /**
         * Each entry reads "current/total", so a batched send leaves one string per progress
         * report, in call order.
         */
        final List<String> progress = new ArrayList<>();
        /**
         * Stays null until a locations send completes; it is an Integer rather than an int so
         * done() can tell "not finished" from "sent zero".
         */
        Integer sent;
        TdeSession session;
        String error;

        public void onProgressUpdate(int total, int current) {
            progress.add(current + "/" + total);
        }

        public void onComplete(int totalSent) {
            sent = totalSent;
        }

        public void onComplete(TdeSession session) {
            this.session = session;
        }

        public void onError(VolleyError error) {
            // String.valueOf turns a null message into "null", so error is set even then and
            // done() still ends the wait.
            this.error = String.valueOf(error.getMessage());
        }

        /**
         * True once any of the three ending callbacks has fired; await polls this, so a call that
         * fires none of them leaves the test waiting.
         */
        boolean done() {
            return sent != null || session != null || error != null;
        }
    }

    /**
     * Saves one pending point at a fixed spot with 5 m accuracy; unitId and driverId decide
     * whether the server's session user will accept it.
     */
    private void store(String unitId, String driverId, long time, float speed, float bearing) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(time);
        GpsPosition position = new GpsPosition(location, DetectedActivity.IN_VEHICLE, false);
        position.setUnitId(unitId);
        position.setDriverId(driverId);
        // Once saved, the row counts in GpsPosition.count, which the tests use to see what is
        // still unsent.
        position.save();
    }

    private Result sendPending() throws Exception {
        Result result = new Result();
        new TdeLocationsClient(app).sendPendingLocations(result);
        await(result::done);
        return result;
    }

    @Test
    public void autoSyncSendsThePendingPointsOfTheSession() throws Exception {
        startTracking(options(20, 5, true), "token-driver");
        // With this on, sent points are also copied into GpsPositionSynced, which the last
        // assertion counts.
        PreferenceHelper.getInstance().saveSyncedLocationsToDatabase(true);
        PreferenceHelper.getInstance().setTimeGapToTurnIgnitionOff(300);
        Events events = recordEvents();
        long past = System.currentTimeMillis() - 900000;
        store("unit-1", "d-100", past, 10, 90);
        store("unit-1", "d-100", past + 20000, 12, 95);
        // The third point has another unit and driver, so the session user can't take it; it is
        // the one row expected to stay in GpsPosition.
        store("unit-9", "d-900", past + 30000, 12, 95);
        // Moves the main looper's clock a minute ahead so the periodic sync can run without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> !events.of(TrackerServiceEvents.TdeLocationsSynced.class).isEmpty());
        assertEquals(2, events.of(TrackerServiceEvents.TdeLocationsSynced.class).get(0).locationsSynced);
        assertEquals(2, tde.getLocations().size());
        // 36 is the stored 10 m/s expressed in km/h (10 × 3.6).
        assertEquals(36, tde.getLocations().get(0).getInt("speed"));
        assertEquals(1, GpsPosition.count(GpsPosition.class));
        assertEquals(2, GpsPositionSynced.count(GpsPositionSynced.class));
    }

    @Test
    public void sentPointsAreCappedAndIgnitionGoesOffAfterTheGap() throws Exception {
        startTracking(options(20, 5, false), "token-driver");
        PreferenceHelper.getInstance().setTimeGapToTurnIgnitionOff(300);
        long now = System.currentTimeMillis();
        // The gaps between these points are 20 s, 600 s and 370 s; only the 600 s gap exceeds the
        // 300 s ignition gap set above.
        store("unit-1", "d-100", now - 1000000, 50, 359.7f);
        store("unit-1", "d-100", now - 980000, 20, 10);
        store("unit-1", "d-100", now - 380000, 20, 10);
        store("unit-1", "d-100", now - 10000, 20, 10);
        // Three of the four points go out, and one stays in the table.
        assertEquals(Integer.valueOf(3), sendPending().sent);
        JSONObject first = tde.getLocations().get(0);
        // 50 m/s would be 180 km/h, so the expected 159 is the capped value.
        assertEquals(159, first.getInt("speed"));
        // 359.7° is expected to come out as 359, cut down rather than rounded up to 360.
        assertEquals(359, first.getInt("heading"));
        assertTrue(first.getBoolean("ignition"));
        // The second point is the one followed by the 600 s gap; the test expects it to be sent
        // with ignition off and speed 0, although it was stored at 20 m/s.
        assertFalse(tde.getLocations().get(1).getBoolean("ignition"));
        assertEquals(0, tde.getLocations().get(1).getInt("speed"));
        assertEquals(1, GpsPosition.count(GpsPosition.class));
    }

    @Test
    public void pointsGoThirtyARequest() throws Exception {
        startTracking(options(20, 5, false), "token-driver");
        long past = System.currentTimeMillis() - 3600000;
        // 31 points 10 s apart, all for the session user, which makes one full batch of 30 and one
        // batch of 1.
        for (int i = 0; i < 31; i++) store("unit-1", "d-100", past + i * 10000, 10, 90);
        Result result = sendPending();
        assertEquals(Integer.valueOf(31), result.sent);
        // One report comes before any batch, then one after each batch: 0, then 30, then 31.
        assertEquals(List.of("0/31", "30/31", "31/31"), result.progress);
        assertEquals(31, tde.getLocations().size());
    }

    @Test
    public void aRefusedBatchKeepsThePoints() throws Exception {
        startTracking(options(20, 5, false), "token-driver");
        // Both the session and the stored point use d-999. The server accepts only points whose
        // unitId and driverId match the token's user, so it accepts none of them.
        TdeSessionManager.getInstance().getSession().setDriverId("d-999");
        store("unit-1", "d-999", System.currentTimeMillis() - 900000, 10, 90);
        Result result = sendPending();
        assertTrue(result.error.contains("The GPS points were not accepted by TDE."));
        // The refused point stays pending.
        assertEquals(1, GpsPosition.count(GpsPosition.class));
    }

    @Test
    public void loginWithUsernameAndPassword() throws Exception {
        Result result = new Result();
        new TdeAuthClient(app).login(tde.getUrl(), "driver", "secret", 3600, result);
        await(result::done);
        // A username login makes the server issue a fresh random token, so it can't equal the
        // preset "token-driver".
        assertNotEquals("token-driver", result.session.getToken());
        assertEquals("unit-1", result.session.getUnitId());
        assertEquals("d-100", result.session.getDriverId());
    }

    @Test
    public void sessionsNeedAVehicleWithAWebUnit() throws Exception {
        Callback noUnit = tdeSession("token-walker", "u-200");
        assertEquals("This user has no vehicle assigned. Please inform a user with a proper vehicle.", noUnit.last().getString("details"));
        Callback noWebUnit = tdeSession("token-trucker", "u-300");
        assertEquals("This vehicle assigned to this user isn't a Web Unit. Please inform a user with a proper vehicle.", noWebUnit.last().getString("details"));
        // Neither refused attempt may leave a session active.
        assertFalse(TdeSessionManager.getInstance().hasSession());
    }

    @Test
    public void restoringOfflineFallsBackToTheBackup() throws Exception {
        // With the server stopped, every request fails, so the session has to come from the two
        // JSON backups passed in.
        tde.stop();
        Result result = new Result();
        String sessionSync = "{\"driver\":{\"nickname\":\"Dana\",\"unitId\":\"unit-1\"},\"settings\":{\"minimumDrivingSpeed\":5},\"user\":{\"fullName\":\"Dana Driver\",\"driverId\":\"d-100\"}}";
        // The session backup carries the unit and driver ids asserted below, and the last argument
        // is a vehicle backup listing a device of type Web.
        new TdeAuthClient(app).restoreExistingSessionWithOfflineSupport(tde.getUrl(), "token-driver", "u-100", result, sessionSync, "{\"tag\":\"CYV-001\",\"devices\":[{\"type\":\"Web\"}]}");
        await(result::done);
        assertEquals("unit-1", result.session.getUnitId());
        assertEquals("d-100", result.session.getDriverId());
    }
}
