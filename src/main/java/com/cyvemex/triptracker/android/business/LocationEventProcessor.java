package com.cyvemex.triptracker.android.business;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.Maths;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * Filters location fixes by interval, stillness, provider, accuracy and distance. Accepted fixes
 * are stored and recorded in Session.
 */
public class LocationEventProcessor {

	private static final String LOG_TAG = "LocationEventProcessor";
	protected PreferenceHelper preferenceHelper;
	protected LocationManager locationManager;
	private Location validLocationWithoutSpeed;

	public LocationEventProcessor(Context context) {
		preferenceHelper = PreferenceHelper.getInstance();
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns true only when the fix is accepted, or saved if database storage is on. Rejected
	 * fixes never change the current location.
	 */
	public boolean processNewLocation(Location location) {
		Log.i(LOG_TAG, String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()));
		// The latest timestamp is set only on acceptance, so the interval counts from the last
		// accepted fix. For example, 30 s means 30000 ms.
		long currentTime = System.currentTimeMillis();

		// Determine minimum time before tracking iteration
		if (currentTime - Session.getInstance().getLatestTimeStamp() < TimeUnit.SECONDS.toMillis(preferenceHelper.getLocationTrackingInterval())) {
			Log.e(LOG_TAG, "Ignoring location update due user-defined logging interval, timestamp diff :" + (currentTime - Session.getInstance().getLatestTimeStamp()));	
			return false;
		}

		// Discard points from GPS when there's no movement
		if(Session.getInstance().hasValidLocation() && !userMovedSinceLastLocation() && (userHasBeenStillForTooLong() || redundantStillLocation(location))){
			// Reached only with a stored fix and no monitored moving activity since the previous
			// fix. The user must also be still past the tracking interval, or within the minimum
			// distance of the last zero-speed fix.
			Log.i(LOG_TAG, "Received location but the user hasn't moved, ignoring");
			
			setAlarmForNextGpsRequest();
			
			return false;
		}

		// Discard points from a listener we aren't supposed to log
		if (!isLocationFromValidListener(location)) {

			return false;
		}

		// Discard points that don't meet minimum accuracy requirement
		boolean isPassive = location.getExtras().getBoolean("PASSIVE_PROVIDER");
		// A minimum of 0 disables the accuracy check. Otherwise even passive fixes need an
		// accuracy value, though their value is not compared.
		int minimumAccuracy = preferenceHelper.getMinimumAccuracy();

		if (minimumAccuracy > 0) {
			if (!location.hasAccuracy()) {

				return false;
			}

			if (!isPassive && minimumAccuracy < Math.abs(location.getAccuracy())) {
				// An inaccurate non-passive fix is always discarded. The retry period only decides
				// whether the next GPS request is scheduled and the window restarted.
				if (Session.getInstance().getFirstRetryTimeStamp() == 0) {
					Session.getInstance().setFirstRetryTimeStamp(System.currentTimeMillis());
				}                
				

				if ((currentTime - Session.getInstance().getFirstRetryTimeStamp())  <= TimeUnit.SECONDS.toMillis(preferenceHelper.getGPSFixRetryPeriod())) {

					Log.e(LOG_TAG, "Minimum accuracy not reached (" + String.valueOf(minimumAccuracy) + "m), current accuracy: " + String.valueOf(location.getAccuracy()) + "m. GPS point discarded.");

					return false;
				}
				else if ((currentTime - Session.getInstance().getFirstRetryTimeStamp()) > TimeUnit.SECONDS.toMillis(preferenceHelper.getGPSFixRetryPeriod())) {
					Log.e(LOG_TAG, "Minimum accuracy not reached (" + String.valueOf(minimumAccuracy) + "m), timeout reached and current accuracy: " + String.valueOf(location.getAccuracy()) + "m. GPS point discarded.");

					setAlarmForNextGpsRequest();
					Session.getInstance().setFirstRetryTimeStamp(0);
					return false;
				}
				else {
					Session.getInstance().setFirstRetryTimeStamp(0);
				}
			} 
		}

		// Discards points that haven't traveled far enough during this interval
		int minimumDistanceBeforeTracking = preferenceHelper.getMinimumDistanceBeforeTracking();

		// Measured from the current Session location, in metres as logged.
		if (minimumDistanceBeforeTracking > 0 && Session.getInstance().hasValidLocation()) {
			double distanceTraveled = Maths.calculateDistance(location.getLatitude(), location.getLongitude(), Session.getInstance().getCurrentLatitude(), Session.getInstance().getCurrentLongitude());

			Log.i(LOG_TAG, String.format("%s m traveled", String.valueOf(Math.floor(distanceTraveled))));

			if (preferenceHelper.getMinimumDistanceBeforeTracking() > distanceTraveled) { 

				Log.e(LOG_TAG, String.format("Only %s m traveled. Point discarded.", String.valueOf(Math.floor(distanceTraveled)))); 
				setAlarmForNextGpsRequest();

				return false;
			}
		}
		
		boolean saveAndPublishLocation = true;
		// Runs before storing, so the retry window resets and the next request is scheduled even
		// if storing rejects the fix.
		Session.getInstance().setFirstRetryTimeStamp(0);
		setAlarmForNextGpsRequest();
		
		if(preferenceHelper.isSavingLocationsToDatabase())
			saveAndPublishLocation = tryStoreNewLocation(location);
		
		if (saveAndPublishLocation) {

			// Wall-clock time, not the fix time.
			Session.getInstance().setLatestTimeStamp(System.currentTimeMillis());
			Session.getInstance().setCurrentLocation(location);
			// Must follow tryStoreNewLocation, which reads the previous location before this call
			// replaces it.
			setDistanceTraveled(location);

			// Store last valid position with speed = 0
			if (location.getSpeed() <= 0) {
				validLocationWithoutSpeed = location;
			}
		}

		return saveAndPublishLocation;
	} 
	
	public boolean userHasBeenStillForTooLong(){
		return Session.getInstance().getUserStillSinceTimeStamp() > 0 && System.currentTimeMillis() - Session.getInstance().getUserStillSinceTimeStamp() > TimeUnit.SECONDS.toMillis(preferenceHelper.getActivityTrackingInterval());
	}
	
	public boolean userReachedMaxStillInterval(){
		return Session.getInstance().getUserStillSinceTimeStamp() > 0 && System.currentTimeMillis() - Session.getInstance().getUserStillSinceTimeStamp() > TimeUnit.SECONDS.toMillis(preferenceHelper.getMaximumStillInterval());
	}
	
	// Discards points with SPEED = 0 that are too close to the last stored point with SPEED = 0.
	public boolean redundantStillLocation(Location location){
		// The identity check stops a fix from being compared with itself.
		if (location != null && location.getSpeed() <= 0 && validLocationWithoutSpeed != null && validLocationWithoutSpeed != location) {
			double distanceTraveled = Maths.calculateDistance(location.getLatitude(), location.getLongitude(), validLocationWithoutSpeed.getLatitude(), validLocationWithoutSpeed.getLongitude());

			if (preferenceHelper.getMinimumDistanceBeforeTracking() > distanceTraveled) { 
				
				Log.e(LOG_TAG, String.format("Only %s m traveled. Point discarded as no movement was detected and the position has speed = 0.", String.valueOf(Math.floor(distanceTraveled)))); 
				return true;
			}
		}
		
		return false;
	}

	public boolean userMovedSinceLastLocation(){
		// Both values are epoch milliseconds. The user moved if a monitored moving activity was
		// seen after the previous fix's time.
		return Session.getInstance().getUserLastMonitoredMovingActivityTimeStamp() > 0 && Session.getInstance().getPreviousLocation() != null && Session.getInstance().getUserLastMonitoredMovingActivityTimeStamp() > Session.getInstance().getPreviousLocation().getTime();
	}

	protected void setAlarmForNextGpsRequest() {	
		final TrackerServiceEvents.RequestSetAlarmNextPoint setAlarm = new TrackerServiceEvents.RequestSetAlarmNextPoint();
		EventBus.getDefault().postSticky(setAlarm);
	}

	protected void setDistanceTraveled(Location location) {	

		// On the first fix the previous location is the fix itself, so 0 is added.
		if (Session.getInstance().getPreviousLocation() == null) {
			Session.getInstance().setPreviousLocation(location);            
		}

		double distance = Maths.calculateDistance(Session.getInstance().getPreviousLatitude(), Session.getInstance().getPreviousLongitude(), location.getLatitude(), location.getLongitude());

		Session.getInstance().setPreviousLocation(location);
		Session.getInstance().setTotalTravelled(Session.getInstance().getTotalTravelled() + distance);
	}

	protected boolean isLocationFromValidListener(Location location) {
		// If listening on neither GPS nor Network, then we don't care about the source
		if(!preferenceHelper.getLocationListeners().contains(LocationManager.GPS_PROVIDER)  && !preferenceHelper.getLocationListeners().contains(LocationManager.NETWORK_PROVIDER)){
			return true;
		}

		// If not listening on network provider, keep only points from GPS
		if(!preferenceHelper.getLocationListeners().contains(LocationManager.NETWORK_PROVIDER)){
			return location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER);
		}

		// If not listening on GPS, discard points from GPS
		if(!preferenceHelper.getLocationListeners().contains(LocationManager.GPS_PROVIDER)){
			return !location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER);
		}

		return true;
	}

	private boolean tryStoreNewLocation(Location location) {
		Session session = Session.getInstance();
		// -1 is handled like a moving type and must also be monitored.
		int currentActivity = session.getCurrentActivityType();
		int newActivity;
		Location previousLocation = session.getPreviousLocation();

		///// First, calculate newActivity /////

		// This condition checks if the user has been moving since the last location point. 
		if(userMovedSinceLastLocation()) {
			if (session.getUserLastMonitoredMovingActivity() != null) {
				currentActivity = session.getUserLastMonitoredMovingActivity().getType();
			}
		}

		switch (currentActivity) {
		case -1 :
		case DetectedActivity.IN_VEHICLE :
		case DetectedActivity.ON_BICYCLE :
		case DetectedActivity.ON_FOOT :
		case DetectedActivity.WALKING :
		case DetectedActivity.RUNNING :
			newActivity = currentActivity;

			/// Check if current activity can be used (is in the list of selected activities)
			if (!preferenceHelper.getMonitoredActivities().contains(String.valueOf(newActivity))) {
				Log.e(LOG_TAG, "Discarding location, not listening for this activity type (" + newActivity + ")");
				return false;
			}
			break;

		// If activity is STILL, UNKNOWN or TILTING, then take the last activity
		case DetectedActivity.STILL :
		case DetectedActivity.UNKNOWN :
		case DetectedActivity.TILTING :
			// Reuse last activity type
			int reusedActivity = session.getLastActivityType();
			if (preferenceHelper.getMonitoredActivities().contains(String.valueOf(reusedActivity))) { // Check if previous activity can be used
				// Gap in seconds against the lifespan: a 90 s gap with a 60 s lifespan discards
				// the fix. With no previous fix, reuse is always allowed.
				if (previousLocation != null && TimeUnit.MILLISECONDS.toSeconds((location.getTime() - previousLocation.getTime())) > preferenceHelper.getActivityLifespan()) { // Check if previous activity is too old to be re-used
					Log.e(LOG_TAG, "Discarding location, unable to reuse the last activity type (" + reusedActivity + ")");
					return false;
				}
				else {
					newActivity = reusedActivity;
					Log.e(LOG_TAG, "Reusing last activity type (" + reusedActivity + ")");
				}
			}
			else {
				Log.e(LOG_TAG, "Discarding location, activity is invalid (" + currentActivity + ") and we aren't listening for the last activity type (" + reusedActivity + ")");
				return false;
			}
			break;

		default:
			// Other activity types are stored as they are
			newActivity = currentActivity;
			break;
		}

		/// Create new position
		GpsPosition point = new GpsPosition(location, newActivity, session.onPrivateMode());

		// Add driver and unit if we have a current trip
		if(TdeSessionManager.getInstance().hasSession()) {
			point.setDriverId(TdeSessionManager.getInstance().getSession().getDriverId());
			point.setUnitId(TdeSessionManager.getInstance().getSession().getUnitId());
		}

		/// Calculate speed between two points
		// Android's sensor does not always report speed between two position, if it is null we have to calculate it 
		if (previousLocation != null) {
			// The speed is only overwritten when a previous fix exists.
			point.setSpeed(getSpeedForPosition(previousLocation, point));
		}

		/// Save point to database
		point.save();

		return true;
	}
	
	protected double getSpeedForPosition(Location location, GpsPosition newLocation) {
		double speed = newLocation.getSpeed();

		double speedBetweenPosition = getSpeedBetweenPosition(location , newLocation);

		// Verify if android couldn't give the new speed 
		if (speed <= 0 && speedBetweenPosition > 0) {
			Boolean speedSupported = locationManager.getProvider(newLocation.getProvider()).supportsSpeed();
			// Verify if we need to use the location speed or the supposed calculated speed
			Boolean validActivity = newLocation.getActivity() != DetectedActivity.STILL && newLocation.getActivity() != DetectedActivity.TILTING && newLocation.getActivity() != DetectedActivity.UNKNOWN;

			if (!speedSupported || validActivity) {
				speed = speedBetweenPosition;
			}
		}

		return speed;
	}

	protected double getSpeedBetweenPosition(Location location, GpsPosition newLocation) {
		// grab info
		double timeDiff = (newLocation.getTime() - location.getTime()) / 1000.0;
		double dist = Maths.calculateDistance(location.getLatitude(), location.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude());

		// calculate speed in meters per second
		double speed = dist / timeDiff;

		return speed;
	}
}
