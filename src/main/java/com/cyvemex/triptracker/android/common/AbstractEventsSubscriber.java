/*
 * Base class for receivers of tracker service events. Each @EventBusHook onEventMainThread
 * overload is picked by the event's type and passes the event unchanged to the matching abstract
 * callback. Subclasses therefore implement five plain methods and need no bus handlers of their
 * own.
 */
package com.cyvemex.triptracker.android.common;

import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.EventBusHook;

public abstract class AbstractEventsSubscriber {

	@EventBusHook
	public void onEventMainThread(TrackerServiceEvents.LocationUpdate event) {
		onLocationUpdate(event);
	}
	
	@EventBusHook
	public void onEventMainThread(TrackerServiceEvents.LocationServicesUnavailable event) {
		onLocationServicesUnavailable(event);
	}
	
	@EventBusHook
	public void onEventMainThread(TrackerServiceEvents.WaitingForLocation event) {
		onWaitingForLocation(event);
	}
	
	@EventBusHook
	public void onEventMainThread(TrackerServiceEvents.DetectedActivityUpdate event) {
		onDetectedActivityUpdate(event);
	}
	
	@EventBusHook
	public void onEventMainThread(TrackerServiceEvents.TrackerServiceStopped event) {
		// Stop events go to onTrackerServicesStopped, whose name is plural unlike the event class,
		// so override that exact name.
		onTrackerServicesStopped(event);
	}
	
	
	public abstract void onWaitingForLocation(TrackerServiceEvents.WaitingForLocation event);
	public abstract void onLocationServicesUnavailable(TrackerServiceEvents.LocationServicesUnavailable event);
	public abstract void onLocationUpdate(TrackerServiceEvents.LocationUpdate event);
	public abstract void onDetectedActivityUpdate(TrackerServiceEvents.DetectedActivityUpdate event);
	public abstract void onTrackerServicesStopped(TrackerServiceEvents.TrackerServiceStopped event);
	
}
