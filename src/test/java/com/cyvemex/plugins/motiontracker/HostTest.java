/*
 * Base for the plugin's Robolectric tests. Before each test it builds MainActivity, takes the
 * MotionTracker instance from the Cordova web view's plugin manager, and starts a TdeServer from a
 * JSON data file. After each test it stops that server and nulls the library's static singletons
 * and flags. Subclasses drive the plugin through exec, which creates TrackerService for a started
 * intent and destroys it for a stopped one, as Android would. They then feed it activity results,
 * location fixes and alarm intents. Every helper ends by idling the main looper, so posted work
 * has run before a test looks at Callback results or recorded Events.
 */
package com.cyvemex.plugins.motiontracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerService;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import tde.TdeServer;

/**
 * Plays the host: a Cordova app whose PluginManager created MotionTracker, Android starting and
 * destroying TrackerService, Play services and the GPS delivering what they would, and the TDE
 * stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected MainActivity activity;
    protected MotionTracker plugin;
    /**
     * Set by exec only once the plugin starts the service, and null before that; detectActivity
     * and nextPoint send their intents to it, so they need a started service.
     */
    protected ServiceController<TrackerService> service;
    protected TdeServer tde;

    /** Records every PluginResult that the plugin sends to the JavaScript side */
    public static class Callback extends CallbackContext {
        public final List<JSONObject> results = new ArrayList<>();

        Callback(String action) {
            super(action, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            System.out.println(getCallbackId() + " -> " + result.getMessage());
            try {
                // Only JSON messages are kept, so results of any other message type are printed
                // but never seen by results or last().
                if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) results.add(new JSONObject(result.getMessage()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        public JSONObject last() {
            // Throws IndexOutOfBoundsException when no JSON result has been recorded yet.
            return results.get(results.size() - 1);
        }
    }

    /** Records every event posted on the tracker's EventBus */
    public static class Events {
        public final List<Object> events = new ArrayList<>();

        /**
         * EventBus matches onEvent handlers by parameter type, so an Object parameter receives
         * every event posted after register.
         */
        public void onEvent(Object event) {
            events.add(event);
        }

        @SuppressWarnings("unchecked")
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            // isInstance also matches subclasses, and the found events keep their posting order.
            for (Object event : events) if (type.isInstance(event)) found.add((T) event);
            return found;
        }
    }

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is not public, so it is read by reflection; the plugin taken from its
        // PluginManager is the very instance Cordova's exec would call.
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = (MotionTracker) ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("MotionTracker");
        // Each test gets its own server; tests reach it through tde.getUrl() and read what it
        // received through tde.getLocations().
        tde = new TdeServer(0, "stubs/tde-data.json").start();
    }

    /** The library's static state outlives a Robolectric test's application: forget it */
    @After
    public void stopHost() throws Exception {
        tde.stop();
        // getDeclaredField needs the exact declared names, defaultInstance for EventBus and
        // instance for the others, or it throws NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{PreferenceHelper.class, Session.class, TdeSessionManager.class, EventBus.class}) {
            setStatic(type, type == EventBus.class ? "defaultInstance" : "instance", null);
        }
        setStatic(Session.class, "tdeSession", null);
        setStatic(TrackerService.class, "active", false);
    }

    protected Events recordEvents() {
        Events events = new Events();
        // Registers on the default bus, so only events posted after this call are recorded.
        EventBus.getDefault().register(events);
        return events;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls the plugin as cordova.exec does, then starts or destroys the service as Android would */
    protected Callback exec(String action, Object... args) throws JSONException {
        Callback callback = new Callback(action);
        // The varargs become the argument array in the order given, as cordova.exec passes it; for
        // example exec("setTdeSession", url, token, userId) gives a three-element JSONArray.
        plugin.execute(action, new JSONArray(args), callback);
        // getNextStartedService removes the intent it returns, so each start is turned into a
        // service only once.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // Builds the service as Android does, onCreate then onStartCommand, with start id 1;
            // detectActivity uses 2 and nextPoint 3.
            service = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
        }
        // A stop request is consumed even when no service was built, and is then ignored.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
        }
        idle();
        return callback;
    }

    /**
     * For example options(35, 7, true) sets minimumAccuracy 35, minimumDistanceBeforeTracking 7
     * and TDE sync on with a 60-second interval. The only monitored activity is IN_VEHICLE, passed
     * as a string.
     */
    protected JSONObject options(int minimumAccuracy, int minimumDistance, boolean tdeSync) throws JSONException {
        return new JSONObject()
                .put("activity", new JSONObject().put("lifespan", 30).put("maximumStillInterval", 600).put("trackingInterval", 5)
                        .put("monitored", new JSONArray().put(String.valueOf(DetectedActivity.IN_VEHICLE))))
                .put("location", new JSONObject().put("fixRetryPeriod", 60).put("minimumAccuracy", minimumAccuracy)
                        .put("minimumDistanceBeforeTracking", minimumDistance).put("timeGapToTurnIgnitionOff", 0).put("trackingInterval", 0))
                .put("tdeSync", new JSONObject().put("enabled", tdeSync).put("interval", 60))
                .put("startOnBootup", true).put("saveToDatabase", true);
    }

    /** setup, then startTracking, with the TDE session of the token when one is given */
    protected void startTracking(JSONObject options, String token) throws Exception {
        exec("setup", options);
        if (token != null) {
            // The user id is always "u-100" here; tdeSession takes another when called directly.
            tdeSession(token, "u-100");
        }
        exec("startTracking");
    }

    /** setTdeSession with the stand-in's URL, once its answer is back */
    protected Callback tdeSession(String token, String userId) throws Exception {
        Callback session = exec("setTdeSession", tde.getUrl(), token, userId);
        // The server's answer can arrive after exec has idled the looper, so it is polled for
        // rather than read at once.
        await(() -> !session.results.isEmpty());
        return session;
    }

    protected LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Play services' activity result, delivered to the service as its intent */
    protected void detectActivity(int type, int confidence) {
        // The result carries the current wall-clock time and the elapsed realtime, as a fresh
        // detection would.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // The result is serialized as a SafeParcelable under the extra key that
        // ActivityRecognitionResult reads it from, then handed to the running service as start
        // command 2.
        Intent intent = new Intent(app, TrackerService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
        service.withIntent(intent).startCommand(0, 2);
        idle();
    }

    /** A fix from the device's GPS (or another provider), a second after the one before */
    protected void fix(String provider, double latitude, double longitude, float accuracy, float speed, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        // Advancing the looper clock one second first runs anything due in that second and makes
        // successive fixes one second apart in elapsed realtime. The wall-clock time stays
        // whatever the caller passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners registered for the location's own provider, so a "network"
        // fix does not reach "gps" listeners.
        shadowOf(locations()).simulateLocation(location);
        idle();
    }

    /** The next-point alarm goes off: Android sends its intent to the service */
    protected void nextPoint() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // With no alarm scheduled nothing is sent, and the looper is only idled.
        if (alarm != null) {
            // Replays the alarm's PendingIntent intent as start command 3, as if the alarm had
            // fired.
            service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 3);
        }
        idle();
    }

    protected void idle() {
        // Runs only the tasks already due at the current looper time, without moving the clock;
        // idleFor is what advances it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for what comes back from other threads */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about 10 seconds plus idle time, before the
        // AssertionError.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("Timed out");
    }
}
