/*
 * Tests the filtering rules of LocationEventProcessor and ActivityEventProcessor by calling them
 * directly, not through the plugin. The location tracking interval is zero and database saving is
 * off unless a test sets them. Each fix first goes through a LocationListener and then through
 * processNewLocation, whose true result the tests read as accepted. The next-point alarm request
 * is read, and removed, as a sticky EventBus event. Activities go through processNewActivity, and
 * the Session holds the current, last and still state.
 */
package com.cyvemex.plugins.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.orm.SugarContext;
import com.cyvemex.triptracker.android.business.ActivityEventProcessor;
import com.cyvemex.triptracker.android.business.LocationEventProcessor;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.listener.LocationListener;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** The rules of LocationEventProcessor and ActivityEventProcessor */
public class ProcessorRulesTest extends HostTest {
    private PreferenceHelper preferences;
    private Session session;
    private LocationEventProcessor locations;
    private ActivityEventProcessor activities;
    private long start;

    @Before
    public void createProcessors() {
        preferences = PreferenceHelper.getInstance();
        preferences.setLocationTrackingInterval(0);
        preferences.saveLocationsToDatabase(false);
        session = Session.getInstance();
        locations = new LocationEventProcessor(app);
        activities = new ActivityEventProcessor();
        // Starting ten minutes back keeps every fix time start + seconds in the past; seconds 60
        // is 540000 ms before now.
        start = System.currentTimeMillis() - 600000;
    }

    /** A fix as the tracker's listener hands it on, at the given seconds after start */
    private boolean fix(String provider, double latitude, float accuracy, boolean passive, int seconds) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-73.6);
        // With accuracy 0 the Location is left with no accuracy set, and the tests expect such a
        // fix to be rejected like an inaccurate one.
        if (accuracy > 0) location.setAccuracy(accuracy);
        location.setSpeed(10);
        location.setTime(start + seconds * 1000L);
        new LocationListener(locations(), passive).onLocationChanged(location);
        return locations.processNewLocation(location);
    }

    private boolean alarmRequested() {
        // removeStickyEvent returns the removed event or null, so each check also clears the
        // request and sees only requests made since the last check.
        return EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestSetAlarmNextPoint.class) != null;
    }

    private boolean activity(int type, int confidence) {
        return activities.processNewActivity(new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    @Test
    public void fixesWithinTheTrackingIntervalAreIgnored() {
        preferences.setLocationTrackingInterval(60);
        assertTrue(fix("gps", 45.50, 5, false, 0));
        // With a 60-second interval, a fix 10 seconds after an accepted one is rejected.
        assertFalse(fix("gps", 45.51, 5, false, 10));
    }

    @Test
    public void fixesWhileStillForTooLongAreIgnored() {
        assertTrue(fix("gps", 45.50, 5, false, 0));
        // Clears any request left by the first fix, so the check below sees only the one made for
        // the still user.
        alarmRequested();
        session.setUserStillSinceTimeStamp(System.currentTimeMillis() - 60000);
        // Still for 60 seconds: the fix is rejected and a next-point alarm is requested instead.
        assertFalse(fix("gps", 45.51, 5, false, 10));
        assertTrue(alarmRequested());
    }

    @Test
    public void fixesFromAnotherListenerAreIgnored() {
        preferences.setLocationListeners(Collections.singleton("gps"));
        // Only "gps" is allowed, so a "network" fix is rejected while the same fix from gps
        // passes.
        assertFalse(fix("network", 45.50, 5, false, 0));
        assertTrue(fix("gps", 45.50, 5, false, 0));
    }

    @Test
    public void inaccurateFixesWaitForTheRetryPeriodUnlessPassive() {
        assertFalse(fix("gps", 45.50, 0, false, 0));
        // A fix with no accuracy and one of 50 m are both rejected; the first rejection records a
        // retry start and requests no alarm.
        assertFalse(fix("gps", 45.50, 50, false, 0));
        assertTrue(session.getFirstRetryTimeStamp() > 0);
        assertFalse(alarmRequested());
        // A passive fix is accepted despite 50 m and resets the retry start to 0.
        assertTrue(fix("gps", 45.50, 50, true, 0));
        assertEquals(0, session.getFirstRetryTimeStamp());
        session.setFirstRetryTimeStamp(System.currentTimeMillis() - 61000);
        // With the retry start 61 seconds back, the inaccurate fix is still rejected, but the
        // retry start resets and an alarm is requested.
        assertFalse(fix("gps", 45.51, 50, false, 10));
        assertEquals(0, session.getFirstRetryTimeStamp());
        assertTrue(alarmRequested());
    }

    @Test
    public void fixesTooCloseToTheLastAreIgnored() {
        // 0.0001 degrees of latitude is about 6371000 × π / 180 × 0.0001 ≈ 11 m, under the 50 m
        // minimum, so it is rejected. 0.0010 degrees from 45.5000 is about 111 m, so it is
        // accepted.
        preferences.setMinimumDistanceBeforeTracking(50);
        assertTrue(fix("gps", 45.5000, 5, false, 0));
        assertFalse(fix("gps", 45.5001, 5, false, 10));
        assertTrue(fix("gps", 45.5010, 5, false, 20));
    }

    @Test
    public void fixesNeedAMonitoredActivityOrTheLastOneWithinItsLifespan() {
        // The GpsPosition table is only usable while SugarContext is initialized, so it is set up
        // here and terminated at the end.
        SugarContext.init(app);
        preferences.saveLocationsToDatabase(true);
        session.setCurrentActivity(new DetectedActivity(DetectedActivity.WALKING, 90));
        // Walking, with no earlier monitored activity, is rejected.
        assertFalse(fix("gps", 45.500, 5, false, 0));
        session.setLastActivity(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90));
        session.setCurrentActivity(new DetectedActivity(DetectedActivity.STILL, 90));
        assertTrue(fix("gps", 45.501, 5, false, 0));
        assertTrue(fix("gps", 45.502, 5, false, 20));
        // With the last activity IN_VEHICLE and the current one STILL, fixes at 0 and 20 seconds
        // are kept, but one at 60 seconds falls outside the lifespan and is rejected.
        assertFalse(fix("gps", 45.503, 5, false, 60));
        assertEquals(2, GpsPosition.count(GpsPosition.class));
        // Stored rows take the type of the last monitored activity, not the current STILL.
        assertEquals(DetectedActivity.IN_VEHICLE, GpsPosition.first(GpsPosition.class).getActivity());
        SugarContext.terminate();
    }

    @Test
    public void activitiesBelowTheMinimumConfidenceAreIgnored() {
        assertFalse(activity(DetectedActivity.IN_VEHICLE, 59));
        // A rejected activity leaves the current activity unset.
        assertNull(session.getCurrentActivity());
    }

    @Test
    public void enteringTheStillStateLogsOnce() {
        assertTrue(activity(DetectedActivity.STILL, 90));
        assertTrue(session.getUserStillSinceTimeStamp() > 0);
        // The first STILL is accepted and stamps the still time; a repeated STILL returns false.
        assertFalse(activity(DetectedActivity.STILL, 90));
        assertTrue(activity(DetectedActivity.IN_VEHICLE, 90));
        // A moving activity resets the still time to 0.
        assertEquals(0, session.getUserStillSinceTimeStamp());
        assertTrue(activity(DetectedActivity.WALKING, 90));
        assertEquals(DetectedActivity.IN_VEHICLE, session.getUserLastMonitoredMovingActivity().getType());
        // After WALKING, both the last monitored moving activity and the last activity type remain
        // IN_VEHICLE.
        assertEquals(DetectedActivity.IN_VEHICLE, session.getLastActivityType());
    }
}
