/*
 * Registers and unregisters activity-recognition updates from Google Play Services so they arrive
 * at TrackerService as service intents. start stores the client and pending intent that stop later
 * reuses, so stop only has an effect after start.
 */
package com.cyvemex.triptracker.android.listener;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.service.TrackerService;

import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play Services for activity updates, delivered to TrackerService
 */
public class ActivityRecognitionListener {
	private static final String LOG_TAG = "ActivityRecognitionListener";

	private ActivityRecognitionClient client;
	private PendingIntent pendingIntent;

	public void start(Context context) {
		try {
			client = ActivityRecognition.getClient(context);
			// Request code 1 with FLAG_UPDATE_CURRENT yields the same pending intent each time, so
			// stop removes the one that start registered.
			pendingIntent = PendingIntent.getService(context, 1, new Intent(context, TrackerService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// The preference holds seconds, so 30 becomes 30000 ms.
			long interval = TimeUnit.SECONDS.toMillis(PreferenceHelper.getInstance().getActivityTrackingInterval());
			// Failures, whether thrown here or reported later by the task, are only logged and
			// never rethrown.
			client.requestActivityUpdates(interval, pendingIntent).addOnFailureListener(this::logFailure);
		} catch (Exception e) {
			logFailure(e);
		}
	}

	public void stop() {
		try {
			if (client != null) {
				client.removeActivityUpdates(pendingIntent).addOnFailureListener(this::logFailure);
			}
		} catch (Exception e) {
			logFailure(e);
		}
	}

	private void logFailure(Exception e) {
		Log.e(LOG_TAG, "Activity recognition updates unavailable", e);
	}
}
