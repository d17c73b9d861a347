/*
 * Receives location-provider and GPS-status callbacks and turns them into data and requests for
 * the tracker service. Each satellite-status event recounts the satellites, keeps the used-in-fix
 * count in a field, and publishes the visible count to Session and the EventBus. The next
 * onLocationChanged reads that field, so each location is tagged with the count from the last
 * status event before it. Provider and status changes become sticky EventBus requests to restart
 * the location manager or schedule the next point.
 */
package com.cyvemex.triptracker.android.listener;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

/**
 * Listener for listening to location and GPS events
 */
public class LocationListener implements android.location.LocationListener, GpsStatus.Listener {
	protected LocationManager locationManager;
	protected boolean isPassiveProvider;
	/**
	 * Written only by the satellite-status branch and read by onLocationChanged; stays 0 until the
	 * first such event arrives.
	 */
	protected int satellitesUsedInFix;

	public LocationListener(LocationManager locationManager, boolean isPassiveProvider) {
		this.locationManager = locationManager;
		this.isPassiveProvider = isPassiveProvider;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			try {
				Bundle bundle = new Bundle();
				bundle.putBoolean("PASSIVE_PROVIDER", isPassiveProvider);
				bundle.putInt("SATELLITES_FIX", satellitesUsedInFix);
				// Sets this bundle as the location's extras, so downstream readers of the same
				// Location object find both the passive-provider flag and the fix count.
				location.setExtras(bundle);
			} catch (Exception e) {
				Log.e("onLocationChanged", e.getMessage());
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("LocationListener", "Provider disabled: " + provider);
		// Disabling and enabling a provider both lead to the same sticky restart request.
		restartManager();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i("LocationListener", "Provider enabled: " + provider);
		restartManager();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.OUT_OF_SERVICE) {
			Log.i("LocationListener", provider + " is out of service");
			// Out-of-service and temporarily-unavailable statuses both schedule the next point,
			// while AVAILABLE is only logged.
			setAlarmForNextGpsRequest();
		}

		if (status == LocationProvider.AVAILABLE)
			Log.i("LocationListener", provider + " is available");

		if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			Log.i("LocationListener", provider + " is temporarily unavailable");
			setAlarmForNextGpsRequest();
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i("LocationListener", "GPS started, waiting for fix");
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i("LocationListener", "GPS paused");
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				try {
					// Getting the GPS status needs location permission, and without it the call
					// throws the SecurityException caught below.
					GpsStatus status = locationManager.getGpsStatus(null);
					int maxSatellites = status.getMaxSatellites();
					Iterator<GpsSatellite> it = status.getSatellites().iterator();
					int count = 0;
					// Reset before counting so each event gives a fresh total rather than adding
					// to the previous one.
					satellitesUsedInFix = 0;

					// Stops when the iterator runs out or count passes maxSatellites; count
					// tallies every satellite iterated, used in the fix or not.
					while (it.hasNext() && count <= maxSatellites) {
						GpsSatellite gpsSatellite = it.next();
						if(gpsSatellite.usedInFix())
							satellitesUsedInFix ++;

						count++;
					}

					// Publishes the visible count, not satellitesUsedInFix, which only travels in
					// the location extras.
					setSatelliteInfo(count);
				} catch (SecurityException e) {
					Log.e("TrackerService", "Error during GPS manager start", e);
				}
				break;

			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.d("LocationListener", "Fix obtained");
				break;
		}
	}

	private void setAlarmForNextGpsRequest() {
		// Sticky, so a subscriber that registers after the post still gets the latest request.
		EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestSetAlarmNextPoint());
	}

	private void restartManager() {
		EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestRestartLocationManager());
	}

	private void setSatelliteInfo(int satellites) {
		Session.getInstance().setVisibleSatelliteCount(satellites);
		// Unlike the requests above, this event is posted non-sticky.
		EventBus.getDefault().post(new TrackerServiceEvents.SatellitesVisible(satellites));
	}
}
