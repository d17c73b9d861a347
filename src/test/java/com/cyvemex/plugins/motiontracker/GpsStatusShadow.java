package com.cyvemex.plugins.motiontracker;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the host: Android keeps the GpsStatus APIs for apps that target API 30 or lower, as this
 * one does (targetSdkVersion 26), but Robolectric refuses them on every SDK above 30. This shadow
 * gives them back, fed by the satellites that a test simulates.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    /**
     * A set, so a listener added twice is held and told once, and add reports false the second
     * time. Listeners are told in the order they were added.
     */
    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();
    /**
     * Starts with an empty status so getGpsStatus answers before a test has simulated any
     * satellites.
     */
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return listeners.add(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The GpsStatus argument is ignored and a new one is built each call, through GpsStatus's
        // static create method reached by reflection.
        return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create", ClassParameter.from(GnssStatus.class, gnssStatus), ClassParameter.from(int.class, 0));
    }

    /** The GPS reports the satellites it sees */
    public void simulateSatellites(GnssStatus status) {
        // The status is stored before listeners are told, so a listener that calls getGpsStatus
        // sees the new satellites.
        gnssStatus = status;
        for (GpsStatus.Listener listener : listeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
