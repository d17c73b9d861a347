/*
 * Process-wide holder of live tracking state: location fixes, GPS and tower flags, satellite
 * count, distance and leg count, detected activities, harsh-acceleration readings, and still or
 * moving timestamps. Most fields live only in memory on the instance returned by getInstance. The
 * started and private-mode flags are delegated to PreferenceHelper so they persist. The TdeSession
 * sits in a static field shared by every Session object.
 */
package com.cyvemex.triptracker.android.common;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.model.TdeSession;

public class Session extends Application {

	protected static Session instance;

	protected boolean isUsingGps;
	protected boolean towerEnabled;
	protected boolean gpsEnabled;
	
	protected boolean waitingForLocation;
	protected long firstRetryTimeStamp;
	
	protected Location currentLocation;
	protected Location previousLocation;
	protected double totalTravelled;
	protected int satellites;
	protected long startTimeStamp;
	protected long latestTimeStamp;
	protected int numLegs;

	protected DetectedActivity currentActivity;
	protected DetectedActivity lastActivity;
	protected float currentAccelerationMagnitude;
	protected float lastHarshAccelerationMagnitude;
	protected long lastHarshAccelerationDuration;
	protected boolean lastHarshAccelerationIsBrake;

	protected long userStillSinceTimeStamp;
	protected long userLastMonitoredMovingActivityTimeStamp;
	protected DetectedActivity userLastMonitoredMovingActivity;


	protected static TdeSession tdeSession;

	/**
	 * Lazily creates the shared instance on the first call; other classes reach the state through
	 * this method.
	 */
	public static Session getInstance(){
	    if (Session.instance == null){
	    	Session.instance = new Session();
	    }
	    return Session.instance;
	}
	
	public Session() {
		
	}
	

	
	public boolean isTowerEnabled() {
		return towerEnabled;
	}

	public void setTowerEnabled(boolean towerEnabled) {
		this.towerEnabled = towerEnabled;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	
	/**
	 * Read from preferences on each call, so the flag outlives the process, unlike startTimeStamp,
	 * which is held only in memory.
	 */
	public boolean isStarted() {
		return PreferenceHelper.getInstance().isStarted();
	}

	/**
	 * Records the current wall-clock millis when starting and 0 when stopping, so a zero
	 * startTimeStamp means no start was recorded in this process.
	 */
	public void setStarted(boolean started) {
		PreferenceHelper.getInstance().setStarted(started);
		if(started) {
			startTimeStamp = System.currentTimeMillis();
		} else {
			startTimeStamp = 0;
		}
	}



	public boolean isUsingGps() {
		return isUsingGps;
	}

	public void setUsingGps(boolean isUsingGps) {
		this.isUsingGps = isUsingGps;
	}

	public int getVisibleSatelliteCount() {
		return satellites;
	}

	public void setVisibleSatelliteCount(int satellites) {
		this.satellites = satellites;
	}

	/**
	 * Returns 0 when no location is set, which hasValidLocation treats as invalid.
	 */
	public double getCurrentLatitude() {
		if(getCurrentLocation()!=null) {
			return getCurrentLocation().getLatitude();
		}
		
		return 0;
	}
	
	public double getPreviousLatitude() {
		Location prevLocation = getPreviousLocation();
		if(prevLocation!=null) {
			return prevLocation.getLatitude();
		}
		
		return 0;
	}
	
	public double getPreviousLongitude() {
		Location prevLocation = getPreviousLocation();
		if(prevLocation!=null) {
			return prevLocation.getLongitude();
		}
		
		return 0;
	}

	public double getTotalTravelled() {
		return totalTravelled;
	}

	public int getNumLegs() {
		return numLegs;
	}

	/**
	 * Counts legs as a side effect. Passing 0 resets numLegs, and any other value increments it
	 * once. The value replaces the total rather than adding to it. For example, calls with 0, then
	 * 120.5, then 340.0 leave numLegs at 2 and totalTravelled at 340.0.
	 */
	public void setTotalTravelled(double totalTravelled) {
		if(totalTravelled == 0) {
			this.numLegs = 0;
		} else {
			this.numLegs++;
		}
		
		this.totalTravelled = totalTravelled;
	}

	public Location getPreviousLocation() {
		return previousLocation;
	}

	public void setPreviousLocation(Location previousLocation) {
		this.previousLocation = previousLocation;
	}

	/**
	 * A fix at exactly latitude 0 or longitude 0 is rejected, because 0 doubles as the no-location
	 * marker.
	 */
	public boolean hasValidLocation() {
		return getCurrentLocation() != null && getCurrentLatitude() != 0  && getCurrentLongitude() !=0;
	}

	public double getCurrentLongitude() {
		if(getCurrentLocation()!=null) {
			return getCurrentLocation().getLongitude();
		}
		
		return 0;
	}

	public long getLatestTimeStamp() {
		return latestTimeStamp;
	}
	
	public long getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setLatestTimeStamp(long latestTimeStamp) {
		this.latestTimeStamp = latestTimeStamp;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setWaitingForLocation(boolean waitingForLocation) {
		this.waitingForLocation = waitingForLocation;
	}

	public boolean isWaitingForLocation() {
		return waitingForLocation;
	}

	public long getUserStillSinceTimeStamp() {
		return userStillSinceTimeStamp;
	}


	public void setUserStillSinceTimeStamp(long userStillSinceTimeStamp) {
		this.userStillSinceTimeStamp = userStillSinceTimeStamp;
	}

	public long getUserLastMonitoredMovingActivityTimeStamp() {
		return userLastMonitoredMovingActivityTimeStamp;
	}

	public void setUserLastMonitoredMovingActivityTimeStamp(long userLastMonitoredMovingActivityTimeStamp) {
		this.userLastMonitoredMovingActivityTimeStamp = userLastMonitoredMovingActivityTimeStamp;
	}

	public DetectedActivity getUserLastMonitoredMovingActivity() {
		return userLastMonitoredMovingActivity;
	}

	public void setUserLastMonitoredMovingActivity(DetectedActivity userLastMonitoredMovingActivity) {
		this.userLastMonitoredMovingActivity = userLastMonitoredMovingActivity;
	}


	public void setFirstRetryTimeStamp(long firstRetryTimeStamp) {
		this.firstRetryTimeStamp = firstRetryTimeStamp;
	}

	public long getFirstRetryTimeStamp() {
		return firstRetryTimeStamp;
	}

	public void setCurrentActivity(DetectedActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public DetectedActivity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Returns -1 when no activity is set, so callers can compare types without a null check.
	 */
	public int getCurrentActivityType() {
		DetectedActivity currentActivity = getCurrentActivity();
		return (currentActivity!=null)?currentActivity.getType():-1;
	}

	public void setLastActivity(DetectedActivity lastActivity) {
		this.lastActivity = lastActivity;
	}

	public DetectedActivity getLastActivity() {
		return lastActivity;
	}

	public int getLastActivityType() {
		DetectedActivity lastActivity = getLastActivity();
		return (lastActivity!=null)?lastActivity.getType():-1;
	}

	public void setCurrentAccelerationMagnitude(float currentAccelerationMagnitude) {
		this.currentAccelerationMagnitude = currentAccelerationMagnitude;
	}

	public float getCurrentAccelerationMagnitude() {
		return currentAccelerationMagnitude;
	}

	public void setLastHarshAccelerationMagnitude(float lastHarshAccelerationMagnitude) {
		this.lastHarshAccelerationMagnitude = lastHarshAccelerationMagnitude;
	}


	public float getLastHarshAccelerationMagnitude() {
		return lastHarshAccelerationMagnitude;
	}

	public void setLastHarshAccelerationDuration(long lastHarshAccelerationDuration) {
		this.lastHarshAccelerationDuration = lastHarshAccelerationDuration;
	}

	public long getLastHarshAccelerationDuration() {
		return lastHarshAccelerationDuration;
	}

	public void setLastHarshAccelerationIsBrake(boolean lastHarshAccelerationIsBrake) {
		this.lastHarshAccelerationIsBrake = lastHarshAccelerationIsBrake;
	}

	public boolean getLastHarshAccelerationIsBrake() {
		return lastHarshAccelerationIsBrake;
	}
	
	/**
	 * Delegated to preferences like the started flag, so private mode persists across restarts.
	 */
	public boolean onPrivateMode() {
		return PreferenceHelper.getInstance().onPrivateMode();
	}
	
	public void setPrivateMode(boolean onPrivateMode) {
		PreferenceHelper.getInstance().setPrivateMode(onPrivateMode);
	}

	public TdeSession getTdeSession() {
		return tdeSession;
	}

	public void setTdeSession(TdeSession tdeSession) {
		Session.tdeSession = tdeSession;
	}
	
	
}
