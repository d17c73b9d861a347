/*
 * Exercises TrackerService through Robolectric shadows. Boot broadcasts, location-provider and
 * alarm changes, accelerometer and magnetometer readings and GNSS status are fed in. The tests
 * then read back started services, registered location listeners, scheduled alarms and the events
 * the service posts on the default EventBus. Where events are recorded, recording starts only
 * after tracking has started, so only events raised by the input under test are seen. accelerate
 * builds the sensor scenario shared by the four harsh-acceleration tests, and Subscriber checks
 * that an app subscriber registered on the bus receives the tracker's events up to the stop.
 */
package com.cyvemex.plugins.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;

import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.common.AbstractEventsSubscriber;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerService;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** What Android, Play services and the device drive in the tracker service */
public class TrackerServiceTest extends HostTest {
    /**
     * Standard gravity, about 9.81 m/s²; every sensor sample below is built from multiples of it.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;

    /**
     * Saves setup with the given startOnBootup, marks tracking as started or not, then delivers
     * BOOT_COMPLETED. It returns the service Intent that the boot started, or null when none was
     * started.
     */
    private Intent bootAfter(boolean startOnBootup, boolean started) throws Exception {
        exec("setup", options(20, 5, false).put("startOnBootup", startOnBootup));
        PreferenceHelper.getInstance().setStarted(started);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run before the started services are read.
        idle();
        // getNextStartedService removes what it returns, so a second call within the same test
        // sees only intents started after the first call.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTrackingAgain() throws Exception {
        Intent started = bootAfter(true, true);
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // The restart asks for an immediate start through the immediatestart extra.
        assertTrue(started.getBooleanExtra("immediatestart", false));
    }

    @Test
    public void bootStartsNothingWhenOffOrNeverStarted() throws Exception {
        // Only both flags together lead to a start; with either one false, nothing is started.
        assertNull(bootAfter(false, true));
        assertNull(bootAfter(true, false));
    }

    @Test
    public void nextPointCycle() throws Exception {
        shadowOf(locations()).setProviderEnabled("network", true);
        startTracking(options(20, 5, false), null);
        EventBus.getDefault().post(new TrackerServiceEvents.RequestSetAlarmNextPoint());
        // While waiting for the next point, GPS updates are off and an alarm is set instead.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners("gps").isEmpty());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Firing the next point registers exactly one GPS listener again.
        nextPoint();
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners("gps").size());

        // Starting the service with setprefercelltower replaces the stored listener set with
        // network and passive.
        service.withIntent(new Intent(app, TrackerService.class).putExtra("setprefercelltower", true)).startCommand(0, 4);
        assertEquals(new HashSet<>(Arrays.asList("network", "passive")), PreferenceHelper.getInstance().getLocationListeners());
        EventBus.getDefault().post(new TrackerServiceEvents.RequestRestartLocationManager());
        // Restarting the location manager applies the stored set: the GPS listener goes and a
        // network listener is added.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners("gps").isEmpty());
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners("network").size());

        // A full restart keeps the service running and still leaves one listener per provider, so
        // nothing is registered twice.
        EventBus.getDefault().post(new TrackerServiceEvents.RequestRestartTracking());
        assertTrue(TrackerService.isRunning());
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners("network").size());
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners("passive").size());
    }

    /** The device lies with the given gravity, then speeds up along its length (slows down when push < 0) for the given time */
    private Events accelerate(float[] gravity, float push, long milliseconds) throws Exception {
        startTracking(options(20, 5, false), null);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Robolectric's sensor manager only reports sensors that were added to it, so both sensors
        // are created and added before the service starts its sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetometer);
        EventBus.getDefault().post(new TrackerServiceEvents.RequestStartStopSensors(true));
        // Starting the sensors must have registered the service on the accelerometer.
        assertTrue(shadowSensors.hasListener(service.get(), accelerometer));
        Events events = recordEvents();
        // A single magnetometer reading arrives before any accelerometer sample.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 20, -40}).build(), magnetometer);
        // Sample 0 is the device at rest; sample 1 adds push along the y axis, the device's
        // length.
        float[][] samples = {gravity, {gravity[0], gravity[1] + push, gravity[2]}};
        // 100 readings: 60 at rest, then 40 pushed, with a pause placed before reading 68 inside
        // the pushed stretch.
        for (int i = 0; i < 100; i++) {
            // The timestamps only run from 0 to 99, so any duration across the push longer than
            // that can only come from this real-time pause; with 600 ms the tests expect at least
            // 450.
            if (i == 68) Thread.sleep(milliseconds);
            // Cloned so each event gets its own array and the two samples stay unchanged for later
            // readings.
            float[] values = samples[i < 60 ? 0 : 1].clone();
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).setTimestamp(i).build(), accelerometer);
        }
        return events;
    }

    @Test
    public void harshAccelerationIsReported() throws Exception {
        // A flat device with a forward push of 0.45 g, held across the 600 ms pause.
        Events events = accelerate(new float[]{0, 0, G}, 0.45f * G, 600);
        assertFalse(events.of(TrackerServiceEvents.AccelerationUpdate.class).isEmpty());
        List<TrackerServiceEvents.HarshAccelerationUpdate> harsh = events.of(TrackerServiceEvents.HarshAccelerationUpdate.class);
        assertEquals(1, harsh.size());
        assertTrue(harsh.get(0).eventDuration >= 450);
        assertTrue(harsh.get(0).accelerationMagnitude > 0.15f);
        assertFalse(harsh.get(0).isBrake);
    }

    @Test
    public void aHarshBrakeIsReportedAsBrake() throws Exception {
        // The same push backwards must be reported with isBrake set.
        List<TrackerServiceEvents.HarshAccelerationUpdate> harsh = accelerate(new float[]{0, 0, G}, -0.45f * G, 600)
                .of(TrackerServiceEvents.HarshAccelerationUpdate.class);
        assertEquals(1, harsh.size());
        assertTrue(harsh.get(0).isBrake);
    }

    @Test
    public void tooShortAHarshAccelerationIsDropped() throws Exception {
        // A full 1 g push with no pause lasts only as long as a few readings take in real time,
        // which the test expects to be too short to report.
        Events events = accelerate(new float[]{0, 0, G}, G, 0);
        assertTrue(events.of(TrackerServiceEvents.HarshAccelerationUpdate.class).isEmpty());
    }

    @Test
    public void aTiltedDeviceBlocksHarshAcceleration() throws Exception {
        // Gravity split into 0.5 g sideways and 0.866 g down is a tilt of about 30° (sin 30° =
        // 0.5, cos 30° ≈ 0.866) with the same total. Acceleration updates still arrive, but no
        // harsh event does.
        Events events = accelerate(new float[]{G * 0.5f, 0, G * 0.866f}, G, 600);
        assertFalse(events.of(TrackerServiceEvents.AccelerationUpdate.class).isEmpty());
        assertTrue(events.of(TrackerServiceEvents.HarshAccelerationUpdate.class).isEmpty());
    }

    @Test
    public void satellitesAreCounted() throws Exception {
        startTracking(options(20, 5, false), null);
        Events events = recordEvents();
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 3; svid++) {
            // Three GPS satellites with ids 1 to 3; the usedInFix argument is true only for ids 1
            // and 2.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
        }
        ((GpsStatusShadow) Shadow.extract(locations())).simulateSatellites(status.build());
        // All three count as visible, although only two are used in the fix.
        assertEquals(3, Session.getInstance().getVisibleSatelliteCount());
        assertEquals(3, events.of(TrackerServiceEvents.SatellitesVisible.class).get(0).satelliteCount);
    }

    /** An app's subscriber */
    public static class Subscriber extends AbstractEventsSubscriber {
        /**
         * Every event in arrival order, so the test can check which one came last.
         */
        final List<Object> received = new ArrayList<>();

        public void onWaitingForLocation(TrackerServiceEvents.WaitingForLocation event) {
            received.add(event);
        }

        public void onLocationServicesUnavailable(TrackerServiceEvents.LocationServicesUnavailable event) {
            received.add(event);
        }

        public void onLocationUpdate(TrackerServiceEvents.LocationUpdate event) {
            received.add(event);
        }

        public void onDetectedActivityUpdate(TrackerServiceEvents.DetectedActivityUpdate event) {
            received.add(event);
        }

        public void onTrackerServicesStopped(TrackerServiceEvents.TrackerServiceStopped event) {
            received.add(event);
        }
    }

    @Test
    public void subscribersGetTheTrackerEvents() throws Exception {
        Subscriber subscriber = new Subscriber();
        // Registered before tracking starts, so events raised by the start itself are not missed.
        EventBus.getDefault().register(subscriber);
        startTracking(options(20, 5, false), null);
        detectActivity(DetectedActivity.IN_VEHICLE, 90);
        fix("gps", 45.5, -73.6, 5, 10, System.currentTimeMillis());
        List<Class<?>> types = new ArrayList<>();
        for (Object event : subscriber.received) types.add(event.getClass());
        assertTrue(types.contains(TrackerServiceEvents.WaitingForLocation.class));
        assertTrue(types.contains(TrackerServiceEvents.DetectedActivityUpdate.class));
        assertTrue(types.contains(TrackerServiceEvents.LocationUpdate.class));
        exec("stopTracking");
        // Stopping must make TrackerServiceStopped the last event received.
        assertEquals(TrackerServiceEvents.TrackerServiceStopped.class, subscriber.received.get(subscriber.received.size() - 1).getClass());
    }
}
