/*
 * Reads and writes tracking settings, notification icons and the stored Tde session fields in the
 * default SharedPreferences, with one getter and setter per key from PreferenceNameConstants. Each
 * getter supplies a built-in default when the key is unset. Each setter stores with apply(), which
 * updates the in-memory store at once and writes to disk in the background. The single instance is
 * created on the first getInstance call, which needs AppSettings to already hold an application
 * context.
 */
package com.cyvemex.triptracker.android.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PreferenceHelper {
	/**
	 * Assigned by getInstance right after construction, so every accessor relies on the instance
	 * having come from getInstance.
	 */
	protected SharedPreferences prefs;

	protected static PreferenceHelper instance;
	
	protected PreferenceHelper () {
		
	}
	
	/**
	 * Lazy creation means the first call must come after the application context is available
	 * through AppSettings; later calls return the same object.
	 */
	public static PreferenceHelper getInstance() {
		if (instance == null) {
			instance = new PreferenceHelper();
			instance.prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	public int getLocationTrackingInterval() {
		return prefs.getInt(PreferenceNameConstants.TIME_LOCATION_TRACKING_INTERVAL, 15);
	}
	
	public void setLocationTrackingInterval(int intervalSeconds) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_LOCATION_TRACKING_INTERVAL, intervalSeconds).apply();
	}
	
	public int getActivityTrackingInterval() {
		return prefs.getInt(PreferenceNameConstants.TIME_ACTIVITY_TRACKING_INTERVAL, 5);
	}
	
	public void setActivityTrackingInterval(int activityTrackingInterval) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_ACTIVITY_TRACKING_INTERVAL, activityTrackingInterval).apply();
	}
	
	public int getMaximumStillInterval() {
		// The default is 10 minutes converted to seconds, i.e. 600, so values stored under this
		// key are read as seconds.
		return prefs.getInt(PreferenceNameConstants.TIME_MAXIMUM_STILL_INTERVAL, (int)TimeUnit.MINUTES.toSeconds(10));
	}
	
	public void setMaximumStillInterval(int maximumStillInterval) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_MAXIMUM_STILL_INTERVAL, maximumStillInterval).apply();
	}	
	
	public int getMinimumDistanceBeforeTracking() {
		return prefs.getInt(PreferenceNameConstants.MINIMUM_DISTANCE, 5);
	}
	
	public void setMinimumDistanceBeforeTracking(int minimumDistanceMeters) {
		prefs.edit().putInt(PreferenceNameConstants.MINIMUM_DISTANCE, minimumDistanceMeters).apply();
	}
	
	public int getMinimumAccuracy() {
		return prefs.getInt(PreferenceNameConstants.MINIMUM_ACCURACY, 20);
	}
	
	public void setMinimumAccuracy(int minimumAccuracy) {
		prefs.edit().putInt(PreferenceNameConstants.MINIMUM_ACCURACY, minimumAccuracy).apply();
	}
	
	public int getMinimumActivityConfidence() {
		return prefs.getInt(PreferenceNameConstants.MINIMUM_ACTIVITY_CONFIDENCE, 60);
	}
	
	public void setMinimumActivityConfidence(int minimumActivityConfidence) {
		prefs.edit().putInt(PreferenceNameConstants.MINIMUM_ACTIVITY_CONFIDENCE, minimumActivityConfidence).apply();
	}
	
	public int getGPSFixRetryPeriod() {
		return prefs.getInt(PreferenceNameConstants.TIME_GPS_FIX_RETRY, 60);
	}
	
	public void setGPSFixRetryPeriod(int seconds) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_GPS_FIX_RETRY, seconds).apply();
	}
	
	public int getActivityLifespan() {
		return prefs.getInt(PreferenceNameConstants.TIME_ACTIVITY_LIFESPAN, 30);
	}
	
	public void setActivityLifespan(int seconds) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_ACTIVITY_LIFESPAN, seconds).apply();
	}
	
	public int getTimeGapToTurnIgnitionOff() {
		// The default is 5 minutes in seconds, i.e. 300.
		return prefs.getInt(PreferenceNameConstants.TIME_GAP_TO_TURN_IGNITION_OFF, (int)TimeUnit.MINUTES.toSeconds(5));
	}
	
	public void setTimeGapToTurnIgnitionOff(int timeGapToTurnIgnitionOff) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_GAP_TO_TURN_IGNITION_OFF, timeGapToTurnIgnitionOff).apply();
	}
	
	public int getTdeAutoSyncInterval() {
		// The default is 300, the same 5 minutes in seconds as the ignition-off gap.
		return prefs.getInt(PreferenceNameConstants.TIME_TDE_AUTO_SYNC_INTERVAL, (int)TimeUnit.MINUTES.toSeconds(5));
	}
	
	public void setTdeAutoSyncInterval(int tdeAutoSyncInterval) {
		prefs.edit().putInt(PreferenceNameConstants.TIME_TDE_AUTO_SYNC_INTERVAL, tdeAutoSyncInterval).apply();
	}
	
	public boolean shouldStartServiceOnBootup() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_START_SERVICE_ON_BOOTUP, false);
	}
	
	public void setStartServiceOnBootup(boolean startOnBootUp) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_START_SERVICE_ON_BOOTUP, startOnBootUp).apply();
	}
	
	/**
	 * The default set is returned only when the key was never stored. Callers must not modify the
	 * set that getStringSet returns.
	 */
	public Set<String> getLocationListeners() {
		Set<String> defaultListeners = new HashSet<String>(getDefaultLocationListeners());
		return prefs.getStringSet(PreferenceNameConstants.LISTENERS_LOCATION, defaultListeners);
	}
	
	public void setLocationListeners(Set<String> locationListeners) {
		prefs.edit().putStringSet(PreferenceNameConstants.LISTENERS_LOCATION, locationListeners).apply();
	}
	
	/**
	 * Maps positions in getAvailableLocationListeners to names. For example, indexes 0 and 2 store
	 * {"gps", "passive"}, and a repeated index collapses into one entry. An index outside 0–2
	 * throws IndexOutOfBoundsException. A call with no indexes leaves the stored set unchanged.
	 */
	public void setLocationListeners(Integer... indexes) {
		List<Integer> indexList = Arrays.asList(indexes);
		Set<String> setting = new HashSet<String>();

		for (Integer index : indexList) {
			setting.add(getAvailableLocationListeners().get(index));
		}
		
		if (setting.size() > 0) {
			setLocationListeners(setting);
		}
	}
	
	
	/**
	 * A subset of the available names; passive is not enabled by default.
	 */
	public List<String> getDefaultLocationListeners() {
		List<String> defaultListeners = new ArrayList<String>();
		defaultListeners.add("gps");
		defaultListeners.add("network");
		return defaultListeners;
	}
	
	public List<String> getAvailableLocationListeners() {
		List<String> availableListeners = new ArrayList<String>();
		availableListeners.add("gps");
		availableListeners.add("network");
		availableListeners.add("passive");
		return availableListeners;
	}
	
	/**
	 * Copies the stored set into a new list, so callers get their own modifiable collection; the
	 * element order is unspecified.
	 */
	public List<String> getMonitoredActivities() {
		
		Set<String> defaultActivities = new HashSet<String>(getDefaultMonitoredActivities());
		return new ArrayList<String>(prefs.getStringSet(PreferenceNameConstants.LISTENERS_ACTIVITIES, defaultActivities));
	}
	
	public void setMonitoredActivities(Set<String> monitoredActivities) {
		prefs.edit().putStringSet(PreferenceNameConstants.LISTENERS_ACTIVITIES, monitoredActivities).apply();
	}
	
	/**
	 * Monitors only the vehicle activity by default, stored as the decimal string of
	 * DetectedActivity.IN_VEHICLE so it fits in a string set.
	 */
	public List<String> getDefaultMonitoredActivities() {
		return Arrays.asList(String.valueOf(DetectedActivity.IN_VEHICLE));
	}
	
	
	
	
	/**
	 * Defaults to true, so locations are saved unless this is explicitly turned off.
	 */
	public boolean isSavingLocationsToDatabase() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_SAVE_LOCATIONS_TO_DATABASE, true);
	}
	
	public void saveLocationsToDatabase(boolean saveLocationsToDatabase) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_SAVE_LOCATIONS_TO_DATABASE, saveLocationsToDatabase).apply();
	}
	
	public boolean isSavingSyncedLocationsToDatabase() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_SAVE_SYNCED_LOCATIONS_TO_DATABASE, true);
	}
	
	public void saveSyncedLocationsToDatabase(boolean saveSyncedLocationsToDatabase) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_SAVE_SYNCED_LOCATIONS_TO_DATABASE, saveSyncedLocationsToDatabase).apply();
	}
	
	public boolean isStarted() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_SESSION_STARTED, false);
	}
	
	public void setStarted(boolean isStarted) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_SESSION_STARTED, isStarted).apply();
	}
	
	public boolean onPrivateMode() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_PRIVATE_MODE, false);
	}
	
	public void setPrivateMode(boolean privateMode) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_PRIVATE_MODE, privateMode).apply();
	}
	
	public boolean useTdeAutoSync() {
		return prefs.getBoolean(PreferenceNameConstants.FLAG_TDE_AUTO_SYNC, false);
	}
	
	public void setTdeAutoSync(boolean tdeAutoSync) {
		prefs.edit().putBoolean(PreferenceNameConstants.FLAG_TDE_AUTO_SYNC, tdeAutoSync).apply();
	}
	
	public int getNotificationIcon() {
		// Returns 0 when no icon was stored, so callers must handle that case before using the
		// value as a drawable id.
		return prefs.getInt(PreferenceNameConstants.NOTIFICATION_ICON, 0);
	}
	
	public void setNotificationIcon(int drawableId) {
		prefs.edit().putInt(PreferenceNameConstants.NOTIFICATION_ICON, drawableId).apply();
	}
	
	public int getNotificationSilhoutteIcon() {
		return prefs.getInt(PreferenceNameConstants.NOTIFICATION_SILHOUTTE_ICON, 0);
	}
	
	public void setNotificationSilhoutteIcon(int drawableId) {
		prefs.edit().putInt(PreferenceNameConstants.NOTIFICATION_SILHOUTTE_ICON, drawableId).apply();
	}
	
	public String getTdeSessionUrl() {
		// Returns null when never stored or after clearing; tryRestoreSession treats null and
		// empty the same way.
		return prefs.getString(PreferenceNameConstants.TDE_SESSION_URL, null);
	}
	
	public String getTdeSessionToken() {
		return prefs.getString(PreferenceNameConstants.TDE_SESSION_TOKEN, null);
	}
	
	public String getTdeSessionUserId() {
		return prefs.getString(PreferenceNameConstants.TDE_SESSION_USERID, null);
	}
	
	/**
	 * All three keys go through one editor and one apply, so they change together. Passing nulls
	 * removes them.
	 */
	public void setBasicTdeSession(String tdeSessionUrl, String tdeSessionToken, String tdeSessionUserId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PreferenceNameConstants.TDE_SESSION_URL, tdeSessionUrl);
		editor.putString(PreferenceNameConstants.TDE_SESSION_TOKEN, tdeSessionToken);
		editor.putString(PreferenceNameConstants.TDE_SESSION_USERID, tdeSessionUserId);
		editor.apply();
	}
	
}
