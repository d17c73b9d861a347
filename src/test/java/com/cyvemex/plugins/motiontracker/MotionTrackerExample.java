/*
 * Runs one whole trip from a JSON input file. It calls setup and a TDE session, registers the four
 * watches, then calls startTracking and delivers one activity result. Each listed fix is delivered
 * after firing the next-point alarm. It then waits one sync interval for a new watchTdeSync
 * result, calls stopTracking and prints what the TDE server holds. The file needs options, tde
 * with token and userId, activity with type and confidence, and fixes with provider, latitude,
 * longitude, accuracy, speed and secondsAgo.
 */
package com.cyvemex.plugins.motiontracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: runs the plugin in its host as an app would, with the input file given by -Dexample.
 * Not part of the default test run: see the README.
 */
public class MotionTrackerExample extends HostTest {

    @Test
    public void run() throws Exception {
        // The path comes from the example system property and falls back to examples/trip.json,
        // read relative to the working directory.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example", "examples/trip.json")))));
        JSONObject options = input.getJSONObject("options");
        exec("setup", options);
        tdeSession(input.getJSONObject("tde").getString("token"), input.getJSONObject("tde").getString("userId"));
        for (String watch : new String[]{"watchLocationUpdate", "watchActivityUpdate", "watchTrackingStopped"}) {
            exec(watch);
        }
        Callback synced = exec("watchTdeSync");
        exec("isTracking");
        exec("startTracking");
        detectActivity(input.getJSONObject("activity").getInt("type"), input.getJSONObject("activity").getInt("confidence"));
        JSONArray fixes = input.getJSONArray("fixes");
        for (int i = 0; i < fixes.length(); i++) {
            JSONObject fix = fixes.getJSONObject(i);
            System.out.println("fix " + fix);
            nextPoint();
            // The fix time is now minus secondsAgo seconds; secondsAgo 30 stamps it 30000 ms
            // before the current time.
            fix(fix.getString("provider"), fix.getDouble("latitude"), fix.getDouble("longitude"), (float) fix.getDouble("accuracy"),
                    (float) fix.getDouble("speed"), System.currentTimeMillis() - fix.getLong("secondsAgo") * 1000);
        }
        int syncs = synced.results.size();
        // Advancing the clock by the configured sync interval lets a scheduled sync fall due; only
        // a result beyond the count taken before counts as the new sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(options.getJSONObject("tdeSync").getInt("interval")));
        await(() -> synced.results.size() > syncs);
        exec("stopTracking");
        exec("isTracking");
        System.out.println("TDE stand-in keeps " + tde.getLocations().size() + " locations: " + tde.getLocations());
    }
}
