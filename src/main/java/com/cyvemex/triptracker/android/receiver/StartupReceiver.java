/*
 * Starts TrackerService with the immediate-start flag whenever a broadcast arrives, as long as the
 * preferences ask for start on bootup, a session is marked started, and the service is not already
 * running. Both settings come from the PreferenceHelper singleton. Any exception is logged, so a
 * failure never escapes onReceive.
 */
package com.cyvemex.triptracker.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyvemex.triptracker.android.common.IntentConstants;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.service.TrackerService;

public class StartupReceiver extends BroadcastReceiver {
	private PreferenceHelper preferenceHelper;

	public StartupReceiver() {
		preferenceHelper = PreferenceHelper.getInstance();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			boolean serviceShouldRun = preferenceHelper.shouldStartServiceOnBootup();
			boolean sessionStarted = preferenceHelper.isStarted();

			Log.i("StartupReceiver", "Start on bootup: " + String.valueOf(serviceShouldRun) + " / Session started: " + String.valueOf(sessionStarted));

			// All three checks must pass; the isRunning check keeps a running service from getting
			// another start request.
			if (serviceShouldRun && sessionStarted && !TrackerService.isRunning()) {
				Intent i = new Intent(context, TrackerService.class);
				i.putExtra(IntentConstants.IMMEDIATE_START, true);
				context.startService(i);
			}
		} catch(Exception e) {
			Log.e("StartupReceiver", "Couldn't start the service", e);
		}
	}
}
