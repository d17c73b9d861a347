/*
 * Plain event objects carried on the EventBus between TrackerService and the rest of the app, each
 * holding its payload in public fields. Request classes ask the service to start or stop tracking,
 * sensors or location requests, and its onEvent handlers consume and remove them. The service
 * posts the location, activity, waiting, unavailable and stopped events, and TdeLocationsSynced
 * lets it finish a deferred shutdown.
 */
package com.cyvemex.triptracker.android.service;

import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;

public class TrackerServiceEvents {
    public static class LocationUpdate {
        public Location location;

        public LocationUpdate(Location location) {
            this.location = location;
        }
    }

    public static class DetectedActivityUpdate {
        public ActivityRecognitionResult result;

        public DetectedActivityUpdate(ActivityRecognitionResult result) {
            this.result = result;
        }
    }

    public static class AccelerationUpdate {
        public long timestamp;
        public float accelerationMagnitude;

        public float linearAccelerationX;
        public float linearAccelerationY;
        public float linearAccelerationZ;

        public AccelerationUpdate(long timestamp, float accelerationMagnitude, float linearAccelerationX, float linearAccelerationY, float linearAccelerationZ) {
            this.timestamp = timestamp;
            this.accelerationMagnitude = accelerationMagnitude;

            this.linearAccelerationX = linearAccelerationX;
            this.linearAccelerationY = linearAccelerationY;
            this.linearAccelerationZ = linearAccelerationZ;
        }
    }

    public static class HarshAccelerationUpdate {
        public float accelerationMagnitude;
        public long eventDuration;

        public boolean isBrake;

        public HarshAccelerationUpdate(float accelerationMagnitude, long eventDuration, boolean isBrake) {
            this.accelerationMagnitude = accelerationMagnitude;
            this.eventDuration = eventDuration;

            this.isBrake = isBrake;
        }
    }

    public static class SatellitesVisible {
        public int satelliteCount;

        public SatellitesVisible(int satelliteCount) {
            this.satelliteCount = satelliteCount;
        }
    }

    /**
     * Posted true once location requests are made and false when they are removed.
     */
    public static class WaitingForLocation {
        public boolean waiting;

        public WaitingForLocation(boolean waiting) {
            this.waiting = waiting;
        }
    }

    /**
     * Posted after tracking has been stopped because neither the GPS nor the tower provider is
     * enabled.
     */
    public static class LocationServicesUnavailable {
    }

    /**
     * A true value leads to startTracking and a false value to stopTracking; handleIntent posts it
     * sticky so it reaches the service's handler.
     */
    public static class RequestStartStopTracking {
        public boolean start;

        public RequestStartStopTracking(boolean start) {
            this.start = start;
        }
    }

    public static class RequestRestartTracking {
    }

    public static class RequestRestartLocationManager {
    }

    public static class RequestSetAlarmNextPoint {
    }

    /**
     * A true value registers the accelerometer and magnetic field listeners, and a false value
     * unregisters them.
     */
    public static class RequestStartStopSensors {
        public boolean start;

        public RequestStartStopSensors(boolean start) {
            this.start = start;
        }
    }

    public static class TrackerServiceStopped {
    }

    /**
     * Receiving it while the service awaits destruction triggers the deferred teardown; the
     * service does not read the count.
     */
    public static class TdeLocationsSynced {
        public int locationsSynced;

        public TdeLocationsSynced(int locationsSynced) {
            this.locationsSynced = locationsSynced;
        }
    }
}
