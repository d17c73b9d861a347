/*
 * Runs the background tracking of location, activity recognition and sensor data, and forwards
 * each accepted sample on the default EventBus. Control enters in two ways: through onStartCommand
 * intents (start and stop flags, alarm-driven next-point requests, activity recognition results)
 * and through sticky EventBus request events. Both routes call startTracking, stopTracking or the
 * location and sensor start/stop helpers. The shared Session singleton records whether tracking is
 * started, and each sample callback stops the service if it is not. Location listening is paced by
 * an alarm that re-sends a next-point intent, and shutdown can be deferred until a pending
 * location sync reports completion.
 */
package com.cyvemex.triptracker.android.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.orm.SugarContext;
import com.cyvemex.triptracker.android.R;
import com.cyvemex.triptracker.android.business.AccelerationEventProcessor;
import com.cyvemex.triptracker.android.business.ActivityEventProcessor;
import com.cyvemex.triptracker.android.business.LocationEventProcessor;
import com.cyvemex.triptracker.android.business.tde.TdeAuthClient;
import com.cyvemex.triptracker.android.business.tde.TdeAuthResultInterface;
import com.cyvemex.triptracker.android.business.tde.TdeLocationsClient;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.IntentConstants;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.listener.ActivityRecognitionListener;
import com.cyvemex.triptracker.android.listener.LocationListener;
import com.cyvemex.triptracker.android.model.TdeSession;
import com.cyvemex.triptracker.android.util.Device;
import com.cyvemex.triptracker.android.util.EventBusHook;
import com.cyvemex.triptracker.android.util.Permissions;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * Tracker service class that is responsible to start the service with triptracker app.
 *
 */
public class TrackerService extends Service implements SensorEventListener {

    private static final String LOG_TAG = "TrackerService";
    private static final String NOTIFICATION_CHANNEL_ID = "cyvemex_triptracker_notification_channel";
    /**
     * Static, so isRunning reflects the most recent instance. It is set true by startTracking and
     * false by onCreate and stopTracking, and handleIntent reads it to decide whether a service
     * started without the immediate-start flag should keep running.
     */
    private static boolean active;

    private LocationEventProcessor locationEventProcessor;
    private ActivityEventProcessor activityEventProcessor;
    private AccelerationEventProcessor accelerationEventProcessor;

    /**
     * Created on first use in startGpsManager and then reused, so stopGpsManager removes exactly
     * the listener objects that were registered.
     */
    private LocationListener gpsLocationListener;
    /**
     * Created in startPassiveManager with the passive flag set and removed in stopPassiveManager.
     */
    private LocationListener passiveLocationListener;

    private LocationListener towerLocationListener;

    private LocationManager locationManager;
    /**
     * Schedules the next-point intent; stopAlarm can cancel it because it rebuilds a matching
     * PendingIntent with the same request code and intent.
     */
    private AlarmManager nextPointAlarmManager;
    private ActivityRecognitionListener activityListener;

    private SensorManager sensorManager;

    /**
     * Acquired in onCreate and released only in destroyService, which also uses isHeld as a guard
     * against a second teardown.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by onDestroy; while it is true, a TdeLocationsSynced event completes the teardown that
     * onDestroy postponed.
     */
    private boolean waitingDestroy;

    /**
     * Created lazily by startTdeAutoSync; it stays null when auto sync is off, in which case
     * onDestroy tears down at once.
     */
    private TdeLocationsClient tdeLocationsClient;

    private String appLabel;

    private PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Handed to bound clients so they can reach this instance through GpsLoggingBinder.getService.
     */
    private final IBinder binder = new GpsLoggingBinder();

    public TrackerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        nextPointAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Registration uses registerSticky, so the latest sticky request of each type that was
        // posted before this instance existed is delivered to the matching onEvent handler.
        registerEventBus();
        SugarContext.init(getApplicationContext());
        // Resets the static flag because a new instance has not begun tracking yet; SugarContext
        // initialised above is terminated again in destroyService.
        active = false;
        waitingDestroy = false;

        locationEventProcessor = new LocationEventProcessor(getApplicationContext());
        activityEventProcessor = new ActivityEventProcessor();
        accelerationEventProcessor = new AccelerationEventProcessor();

        setupAppLabel();
        setupWakeLock();
    }

    private void setupAppLabel() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Falls back to a string resource when the package lookup fails, so the notification title
        // still has text.
        appLabel = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : getString(R.string.notification_tracking_default_label));
    }

    private void setupWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Hold a partial wake lock so the CPU keeps running while the service is alive
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackerService");
        // No timeout is given, so the lock stays held until destroyService releases it.
        wakeLock.acquire();
    }

    public static boolean isRunning() {
        return active;
    }

    protected void registerEventBus() {
        EventBus.getDefault().registerSticky(this);
    }

    protected void unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable ignored) {
            // Can be called twice. Catch exception if already unregistered.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY makes the system restart the service after it is killed, passing a null
        // intent that handleIntent treats as a request to resume or stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A true result from cancelAutoSync postpones teardown: destroyService then runs later
        // from onEventMainThread when a TdeLocationsSynced event arrives while waitingDestroy is
        // still set. A false result, or having no client at all, tears down immediately.
        waitingDestroy = true;
        if (tdeLocationsClient != null) {
            boolean destroyedImmediately = !tdeLocationsClient.cancelAutoSync();
            if (destroyedImmediately) {
                destroyService();
            }
        } else {
            destroyService();
        }
    }

    private void destroyService() {
        // Together these conditions make the body run at most once per instance, because it clears
        // waitingDestroy and releases the wake lock, so a later sync event or repeat call does
        // nothing.
        if (waitingDestroy && wakeLock.isHeld()) {
            Log.w(LOG_TAG, "TrackerService is being destroyed.");
            waitingDestroy = false;

            if (Session.getInstance().isStarted()) {
                stopTracking();
            }

            // Posted before unregistering, so other subscribers learn of the shutdown even though
            // this service stops receiving events right after.
            EventBus.getDefault().post(new TrackerServiceEvents.TrackerServiceStopped());

            unregisterEventBus();
            SugarContext.terminate();
            wakeLock.release();
        }
    }

    @Override
    public void onLowMemory() {
        Log.e(LOG_TAG, "Android is low on memory!");
        super.onLowMemory();
    }

    private void onLocationUpdate(Location location) {
        // Each sample callback first checks the shared Session; a sample that arrives after
        // tracking stopped ends the service instead of being processed.
        if (!Session.getInstance().isStarted()) {
            Log.d(LOG_TAG, "onLocationChanged called, but session is not started");
            stopSelf();
            return;
        }

        // Only locations that the processor accepts are broadcast; rejected ones are dropped
        // without any event.
        boolean shouldSave = locationEventProcessor.processNewLocation(location);
        if (shouldSave) {
            EventBus.getDefault().post(new TrackerServiceEvents.LocationUpdate(location));
        }
    }

    private void onActivityUpdate(ActivityRecognitionResult activityRecognitionResult) {
        if (!Session.getInstance().isStarted()) {
            Log.d(LOG_TAG, "onActivityUpdate called, but session is not started");
            stopSelf();
            return;
        }

        // The processor decides whether the new activity warrants requesting location updates
        // again.
        boolean startGpsManager = activityEventProcessor.processNewActivity(activityRecognitionResult);
        if (startGpsManager) {
            startGpsManager();
        }

        // The processor sees every result, but the bus only gets results whose top activity is
        // confident enough. For example, with a minimum of 75, a result at confidence 70 is
        // processed but not posted.
        if (activityRecognitionResult.getMostProbableActivity().getConfidence() >= preferenceHelper.getMinimumActivityConfidence()) {
            EventBus.getDefault().post(new TrackerServiceEvents.DetectedActivityUpdate(activityRecognitionResult));
        }
    }

    private void onSensorUpdate(int type, long timestamp, float[] values) {
        if (!Session.getInstance().isStarted()) {
            Log.d(LOG_TAG, "onSensorUpdate called, but session is not started");
            stopSelf();
            return;
        }

        accelerationEventProcessor.processNewSensorEvent(type, timestamp, values);
    }

    protected void handleIntent(Intent intent) {
        // Activity recognition results also arrive as start intents; when one is present, nothing
        // else in the intent is examined.
        ActivityRecognitionResult activityRecognitionResult = ActivityRecognitionResult.extractResult(intent);
        if (activityRecognitionResult != null) {
            onActivityUpdate(activityRecognitionResult);
            return;
        }

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // An immediate start is routed through a sticky bus event so that onEvent performs
                // it. Any other bundle reaching a service that is not tracking stops the service,
                // so flags such as GET_NEXT_POINT are ignored until tracking begins.
                if (bundle.getBoolean(IntentConstants.IMMEDIATE_START)) {
                    Log.i(LOG_TAG, "Intent received - Start Logging Now");
                    EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestStartStopTracking(true));
                } else if (!isRunning()) {
                    Log.i(LOG_TAG, "The session isn't started, ending the service");
                    stopSelf();
                    return;
                }

                if (bundle.getBoolean(IntentConstants.IMMEDIATE_STOP)) {
                    Log.i(LOG_TAG, "Intent received - Stop logging now");
                    EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestStartStopTracking(false));
                }

                // A next-point request normally comes from the alarm set in setAlarmForNextPoint;
                // a provider preference change below also forces a fresh location request.
                boolean getNextPoint = false;
                if (bundle.getBoolean(IntentConstants.GET_NEXT_POINT)) {
                    Log.i(LOG_TAG, "Intent received - Get Next Point");
                    getNextPoint = true;
                }

                // Checked with get, so an absent key leaves the listener preference untouched
                // while an explicit false still rewrites it.
                if (bundle.get(IntentConstants.PREFER_CELLTOWER) != null) {
                    boolean preferCellTower = bundle.getBoolean(IntentConstants.PREFER_CELLTOWER);
                    Log.d(LOG_TAG, "Intent received - Set Prefer Cell Tower: " + String.valueOf(preferCellTower));

                    if (preferCellTower) {
                        // Stores one listener selection when the cell tower is preferred and
                        // another otherwise; startPassiveManager and startGpsManager read it back
                        // through getLocationListeners.
                        preferenceHelper.setLocationListeners(1, 2);
                    } else {
                        preferenceHelper.setLocationListeners(0);
                    }

                    getNextPoint = true;
                }

                // Location updates are requested only while the session is started.
                if (getNextPoint && Session.getInstance().isStarted()) {
                    startGpsManager();
                }
            }
        } else {
            // A null intent is passed in if the service has been killed and restarted.
            Log.d(LOG_TAG, "Service restarted with null intent. Were we tracking previously? " +
                    Session.getInstance().isStarted());
            // After a restart the Session singleton tells whether tracking was on; if it was,
            // tracking resumes, and otherwise the restarted service ends.
            if (Session.getInstance().isStarted()) {
                startTracking();
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Forwards raw sensor data; this service receives sensor events only after
        // startAccelerationListener has registered it.
        onSensorUpdate(event.sensor.getType(), event.timestamp, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do
    }

    protected void startTracking() {
        // Failures while building the channel or notification, or while going foreground, are only
        // logged; the session is still marked started and all listeners still begin.
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // If we're on Android 8 or higher we'll need a notification channel for the Tracker Service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel ID must match the one given to the builder below for the
                // notification to use this channel.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            int notificationIconId = preferenceHelper.getNotificationIcon();
            String message = getString(R.string.notification_tracking_content);
            String title = appLabel;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setTicker(message)
                    .setContentText(message)
                    .setContentTitle(title);

            // A zero icon ID skips all custom icon setup.
            if (notificationIconId != 0) {
                setNotificationIcon(builder, notificationIconId);
            }

            // Notification ID 1 is the foreground notification that stopForeground(true) removes
            // in stopTracking.
            startForeground(1, builder.build());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not start TrackerService in foreground. ", e);
        }

        // Set after the foreground attempt, so a failed notification does not prevent tracking
        // from being marked active.
        active = true;
        Session.getInstance().setStarted(true);

        // Passive listening starts first; startGpsManager may schedule an alarm instead of
        // requesting updates if the user has not moved.
        startPassiveManager();
        startGpsManager();
        startActivityListener();

        // Auto sync depends on a preference; when it is off, tdeLocationsClient may stay null.
        if (preferenceHelper.useTdeAutoSync()) {
            startTdeAutoSync();
        }
    }

    private void setNotificationIcon(NotificationCompat.Builder builder, int customIconId) {
        Resources resources = getResources();
        // The decoded bitmap becomes the large icon. The small icon comes from a separate
        // silhouette resource on Lollipop and later, or from the same resource on older releases.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, customIconId);

        // On 5.0 and above a separate silhouette image is used for the small icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int silhouetteIcon = preferenceHelper.getNotificationSilhoutteIcon();

            // A zero silhouette ID leaves the small icon unset.
            if (silhouetteIcon != 0) {
                builder.setSmallIcon(silhouetteIcon);
            }
        } else {
            builder.setSmallIcon(customIconId);
        }

        builder.setLargeIcon(bitmap);
    }

    public void stopTracking() {
        // Clears both the static flag and the Session, so every sample callback that fires
        // afterwards stops the service. Travelled distance and the location and activity history
        // are reset so the next session starts fresh.
        active = false;
        Log.d(LOG_TAG, "Stopping tracking service");

        Session.getInstance().setTotalTravelled(0.0d);
        Session.getInstance().setPreviousLocation(null);

        Session.getInstance().setStarted(false);
        Session.getInstance().setUserStillSinceTimeStamp(0L);
        Session.getInstance().setUserLastMonitoredMovingActivityTimeStamp(0L);
        Session.getInstance().setUserLastMonitoredMovingActivity(null);
        Session.getInstance().setLatestTimeStamp(0L);
        Session.getInstance().setPreviousLocation(null);
        Session.getInstance().setCurrentLocation(null);
        Session.getInstance().setLastActivity(null);
        Session.getInstance().setCurrentActivity(null);

        // Removes the foreground notification; cancelAll then clears any other notifications this
        // app has posted.
        stopForeground(true);
        removeNotification();

        // Cancelling the alarm stops further next-point intents before the listeners themselves
        // are removed.
        stopAlarm();
        stopGpsManager();
        stopPassiveManager();
        stopActivityListener();
        stopAccelerationListener();

        // The return value is ignored here; only onDestroy uses it to defer teardown.
        if (tdeLocationsClient != null) {
            tdeLocationsClient.cancelAutoSync();
        }
    }

    protected void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    protected void startPassiveManager() {
        try {
            // Runs only when the listener preference includes passive. Updates are requested with
            // a 1000 ms minimum interval and no minimum distance, so fixes obtained by other apps
            // arrive without a distance filter.
            if (preferenceHelper.getLocationListeners().contains("passive")) {
                Log.d(LOG_TAG, "Starting passive location listener");

                // Reused across starts, so repeated calls register the same listener object again.
                if (passiveLocationListener == null) {
                    passiveLocationListener = getNewLocationListener(true);
                }

                locationManager.requestLocationUpdates("passive",
                        1000L,
                        0.0f,
                        passiveLocationListener);
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Error during passive GPS manager start", e);
        }
    }

    @SuppressWarnings("deprecation")
    protected void startGpsManager() {
        try {
            Session session = Session.getInstance();

            // Check for movement
            if (session.hasValidLocation() && !locationEventProcessor.userMovedSinceLastLocation()) {
                boolean stationaryPeriodTooLong = locationEventProcessor.userHasBeenStillForTooLong();
                boolean previousLocationStationary = locationEventProcessor.redundantStillLocation(session.getCurrentLocation());

                // They haven't moved. Should we stop getting locations for a while?
                if (stationaryPeriodTooLong || previousLocationStationary) {
                    Log.i(LOG_TAG, "No movement detected in the past interval, will not log");
                    if (locationEventProcessor.userReachedMaxStillInterval()) {
                        // Don't schedule another alarm for the next location update
                        Log.w(LOG_TAG, "User reached max still interval, stopping the alarm to get the next location update");
                    } else {
                        setAlarmForNextPoint();
                    }

                    return;
                }
            }

            if (gpsLocationListener == null) {
                gpsLocationListener = getNewLocationListener(false);
            }

            if (towerLocationListener == null) {
                towerLocationListener = getNewLocationListener(false);
            }

            Permissions.checkTowerAndGpsStatus(this);
            // GPS is used when it is enabled and selected in the preference. The network provider
            // is used when towers are enabled and either network is selected or GPS is off. For
            // example, with GPS off and towers on, network updates are requested even if the
            // preference lacks network. When both providers are requested, usingGps ends false
            // because the network branch runs second.
            if (session.isGpsEnabled() && preferenceHelper.getLocationListeners().contains("gps")) {
                //GPS is switched on so do the following
                Log.i(LOG_TAG, "Requesting GPS location updates");
                locationManager.requestLocationUpdates("gps",
                        1000L,
                        0.0f,
                        gpsLocationListener);
                // The same listener also receives GPS status callbacks; this deprecated call is
                // why the method suppresses deprecation warnings.
                locationManager.addGpsStatusListener(gpsLocationListener);
                session.setUsingGps(true);
            }

            if (session.isTowerEnabled() && (preferenceHelper.getLocationListeners().contains("network") || !session.isGpsEnabled())) {
                Log.i(LOG_TAG, "Requesting cell and wifi location updates");
                session.setUsingGps(false);
                locationManager.requestLocationUpdates("network",
                        1000L,
                        0.0f,
                        towerLocationListener);
            }

            // With no provider enabled, tracking is stopped outright and subscribers are told that
            // location services are unavailable; otherwise the session is marked as waiting for
            // its first fix.
            if (!session.isTowerEnabled() && !session.isGpsEnabled()) {
                Log.e(LOG_TAG, "No provider available!");
                session.setUsingGps(false);
                Log.e(LOG_TAG, "No GPS provider available. Please check your location settings and enable a location provider.");
                stopTracking();

                EventBus.getDefault().post(new TrackerServiceEvents.LocationServicesUnavailable());
            } else {
                EventBus.getDefault().post(new TrackerServiceEvents.WaitingForLocation(true));
                session.setWaitingForLocation(true);
            }

        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Error during GPS manager start", e);
        }
    }

    private LocationListener getNewLocationListener(boolean passiveListener) {
        // The subclass runs LocationListener's own handling first, then routes the fix through
        // onLocationUpdate so that the session check and the processor filter apply.
        return new LocationListener(locationManager, passiveListener) {
            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);
                TrackerService.this.onLocationUpdate(location);
            }
        };
    }

    protected void stopGpsManager() {
        try {
            if (towerLocationListener != null) {
                Log.d(LOG_TAG, "Removing towerLocationManager updates");
                locationManager.removeUpdates(towerLocationListener);
            }

            if (gpsLocationListener != null) {
                Log.d(LOG_TAG, "Removing gpsLocationManager updates");
                locationManager.removeUpdates(gpsLocationListener);
                locationManager.removeGpsStatusListener(gpsLocationListener);
            }

            // Runs also when no listener was registered, so the waiting flag and its event are
            // reset either way.
            Session.getInstance().setWaitingForLocation(false);
            EventBus.getDefault().post(new TrackerServiceEvents.WaitingForLocation(false));
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Error during GPS manager stop", e);
        }
    }

    protected void stopPassiveManager() {
        try {
            // The null checks make this a no-op when passive listening was never started.
            if (locationManager != null && passiveLocationListener != null) {
                Log.d(LOG_TAG, "Removing passiveLocationManager updates");
                locationManager.removeUpdates(passiveLocationListener);
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Error during passive GPS manager stop", e);
        }
    }

    protected void startActivityListener() {
        // The listener object is reused across tracking sessions, while start is called on every
        // tracking start.
        if (activityListener == null) {
            activityListener = new ActivityRecognitionListener();
        }

        activityListener.start(getApplicationContext());
    }

    protected void stopActivityListener() {
        if (activityListener != null) {
            activityListener.stop();
        }
    }

    protected void startAccelerationListener() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        // Registers for both accelerometer and magnetic field at UI rate; both kinds of event flow
        // through onSensorChanged into the acceleration processor.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    protected void stopAccelerationListener() {
        if (sensorManager != null) {
            // Unregisters this listener from every sensor at once.
            sensorManager.unregisterListener(this);
        }
    }

    protected void setAlarmForNextGpsRequest() {
        // Stops the active location listeners before scheduling, so no updates arrive until the
        // alarm's next-point intent starts them again.
        stopGpsManager();
        setAlarmForNextPoint();
    }

    protected Intent getNextPointIntent() {
        // The explicit component and the GET_NEXT_POINT extra send the alarm back into
        // onStartCommand, where handleIntent requests a new location.
        Intent intent = new Intent(this, TrackerService.class);
        intent.putExtra(IntentConstants.GET_NEXT_POINT, true);
        return intent;
    }

    protected void stopAlarm() {
        // Built with request code 0 and the same intent as setAlarmForNextPoint, so the system
        // matches it to the scheduled alarm when cancelling.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, getNextPointIntent(), 0); //getService since trackerservice is a service
        nextPointAlarmManager.cancel(pendingIntent);
    }

    protected void startTdeAutoSync() {
        if (tdeLocationsClient == null) {
            tdeLocationsClient = new TdeLocationsClient(this);
        }

        // A live session starts sync at once. A stored session is first re-validated over the
        // network and starts sync only on success, and the stored session is cleared on error.
        // With neither, sync is not started.
        if (TdeSessionManager.getInstance().hasSession()) {
            tdeLocationsClient.setupAutoSync();
        } else if (TdeSessionManager.getInstance().tryRestoreSession()) {
            TdeSession tdeSession = TdeSessionManager.getInstance().getSession();
            TdeAuthClient tdeAuthClient = new TdeAuthClient(this);
            tdeAuthClient.restoreExistingSession(tdeSession.getMobileApiUrl(), tdeSession.getToken(), tdeSession.getUserId(), new TdeAuthResultInterface() {
                @Override
                public void onComplete(TdeSession session) {
                    tdeLocationsClient.setupAutoSync();
                }

                @Override
                public void onError(VolleyError error) {
                    TdeSessionManager.getInstance().clearSession();
                    Log.e(LOG_TAG, "Couldn't restore the existing TDE session to start the autosync process.", error);
                }
            });
        } else {
            Log.d(LOG_TAG, "Couldn't restore the TDE session to start the autosync process.");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void setAlarmForNextPoint() {
        Log.d(LOG_TAG, "Set alarm for " + preferenceHelper.getLocationTrackingInterval() + " seconds");
        // Any alarm already scheduled for the same intent is cancelled before the new one is set,
        // so only one next-point alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, getNextPointIntent(), PendingIntent.FLAG_ONE_SHOT);
        nextPointAlarmManager.cancel(pendingIntent);

        // The interval is in seconds: for 60, the alarm fires 60000 ms after the current
        // wall-clock time. RTC_WAKEUP wakes the device to deliver it.
        long when = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(preferenceHelper.getLocationTrackingInterval());
        // While the device is dozing, setExactAndAllowWhileIdle lets the alarm fire during idle;
        // this call needs API level 23, hence the TargetApi annotation.
        if (Device.isDozing(this)) {
            Log.w(LOG_TAG, "Device is dozing, using infrequent alarm");
            nextPointAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else {
            try {
                nextPointAlarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error setting the alarm", e);
            }
        }
    }

    /**
     * Each request handler removes its sticky event after acting, so a later registerSticky by a
     * new instance does not replay the same request.
     */
    @EventBusHook
    public void onEvent(TrackerServiceEvents.RequestStartStopTracking requestStartStopTracking) {
        Log.i(LOG_TAG, "Start/Stop tracking requested");
        if (requestStartStopTracking.start) {
            startTracking();
        } else {
            stopTracking();
        }

        EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestStartStopTracking.class);
    }

    @EventBusHook
    public void onEvent(TrackerServiceEvents.RequestRestartTracking requestRestartTracking) {
        Log.i(LOG_TAG, "Restart requested");
        // Restart stops tracking only if it is running and then always starts it, so it also works
        // as a plain start.
        if (Session.getInstance().isStarted()) {
            stopTracking();
        }
        startTracking();

        EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestRestartTracking.class);
    }

    @EventBusHook
    public void onEvent(TrackerServiceEvents.RequestRestartLocationManager requestRestartLocationManager) {
        Log.i(LOG_TAG, "Restart location manager requested");
        // Ignored when tracking is off, but the sticky event is still removed.
        if (Session.getInstance().isStarted()) {
            stopGpsManager();
            startGpsManager();
        }

        EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestRestartLocationManager.class);
    }

    @EventBusHook
    public void onEvent(TrackerServiceEvents.RequestSetAlarmNextPoint requestSetAlarmNextPoint) {
        Log.i(LOG_TAG, "Set alarm to next point requested");
        setAlarmForNextGpsRequest();

        EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestSetAlarmNextPoint.class);
    }

    @EventBusHook
    public void onEvent(TrackerServiceEvents.RequestStartStopSensors requestStartStopSensors) {
        Log.i(LOG_TAG, "Start/Stop acceleration monitor requested");
        if (requestStartStopSensors.start) {
            startAccelerationListener();
        } else {
            stopAccelerationListener();
        }

        EventBus.getDefault().removeStickyEvent(TrackerServiceEvents.RequestStartStopSensors.class);
    }

    @EventBusHook
    public void onEventMainThread(TrackerServiceEvents.TdeLocationsSynced tdeLocationsSynced) {
        // Completes a teardown deferred by onDestroy; it is delivered on the main thread, where
        // the service lifecycle callbacks also run.
        if (waitingDestroy) {
            destroyService();
        }
    }

    public class GpsLoggingBinder extends Binder {
        /**
         * Bound clients call this to get the running instance directly.
         */
        public TrackerService getService() {
            return TrackerService.this;
        }
    }
}
