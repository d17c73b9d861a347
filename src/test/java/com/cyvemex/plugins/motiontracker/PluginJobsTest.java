package com.cyvemex.plugins.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.service.TrackerService;

import org.junit.Test;

public class PluginJobsTest extends HostTest {

    @Test
    public void startTrackingReportsActivitiesAndLocations() throws Exception {
        assertTrue(exec("setup", options(20, 5, false)).last().getBoolean("success"));
        Callback locations = exec("watchLocationUpdate");
        Callback activities = exec("watchActivityUpdate");
        assertFalse(exec("isTracking").last().getBoolean("status"));
        assertTrue(exec("startTracking").last().getBoolean("success"));
        assertTrue(TrackerService.isRunning());
        detectActivity(DetectedActivity.IN_VEHICLE, 90);
        assertEquals(DetectedActivity.IN_VEHICLE, activities.last().getJSONObject("activity").getInt("type"));
        long now = System.currentTimeMillis();
        fix("gps", 45.5, -73.6, 5, 10, now);
        assertEquals(1, locations.results.size());
        assertEquals(45.5, locations.last().getJSONObject("location").getDouble("latitude"), 0);
    }
}
