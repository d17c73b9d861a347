package com.cyvemex.triptracker.android.business;

import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;

/**
 * Decides whether an activity recognition result should trigger a location log, recording the
 * activity in Session.
 */
public class ActivityEventProcessor {
    
    private final static String LOG_TAG = "ActivityEventProcessor";
	protected PreferenceHelper preferenceHelper;
	
	public ActivityEventProcessor() {
		preferenceHelper = PreferenceHelper.getInstance();
	}
	
	/***
	 * Analyze the activity
	 * @param result the activity recognition result to analyze
	 * @return true if a location should be logged
	 */
	public boolean processNewActivity(ActivityRecognitionResult result) {
        // Get the most probable activity
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();

        // Determine minimum activity confidence
        int minimumActivityConfidence = preferenceHelper.getMinimumActivityConfidence();
        // Below the minimum, Session is left untouched and false is returned.
        int activityConfidence = mostProbableActivity.getConfidence();

        // Minimum confidence met, process it
        if (activityConfidence >= minimumActivityConfidence) {
            int activityCode = mostProbableActivity.getType();

            Session session = Session.getInstance();
            // The previous activity is kept so LocationEventProcessor can reuse it while STILL.
            session.setLastActivity(session.getCurrentActivity());
            session.setCurrentActivity(mostProbableActivity);

            Log.d(LOG_TAG, mostProbableActivity.toString());       

            // Determine if the device entered the STILL state
            if (activityCode == DetectedActivity.STILL) {
	                // User just got STILL, set the timestamp to indicate the time it
	                // started being still, if it hasn't been set before.
	                if (session.getUserStillSinceTimeStamp() == 0) {
	                    // Only the first STILL result after movement returns true. Repeated STILL
	                    // results return false until a non-STILL result clears the timestamp.
	                    Log.e(LOG_TAG, "Just entered still state, attempt to log");
	                    session.setUserStillSinceTimeStamp(System.currentTimeMillis());
	                    
	                    return true;
	                }
	                else {
	                    return false;
	                }
            } else {
                // Else, device is not STILL, reset the still timestamp
                session.setUserStillSinceTimeStamp(0);

                // Saves recent most probable activity
                if (preferenceHelper.getMonitoredActivities().contains(String.valueOf(activityCode))) {
                    // Monitored activities are held as code strings. This timestamp drives
                    // userMovedSinceLastLocation. Non-STILL results return true even when not
                    // monitored.
                    session.setUserLastMonitoredMovingActivityTimeStamp(System.currentTimeMillis());
                    session.setUserLastMonitoredMovingActivity(mostProbableActivity);
                }                
                
                Log.e(LOG_TAG, "Just exited still state, attempt to log");

                return true;
            }            
        } else {
        	Log.e(LOG_TAG, "Minimum activity confidence not reached (" + String.valueOf(minimumActivityConfidence) + "%). Activity confidence: " + String.valueOf(activityConfidence) + "%");

        	return false;
        }  
	}
}
