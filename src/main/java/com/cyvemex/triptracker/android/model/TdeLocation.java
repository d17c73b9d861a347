/*
 * Holds one GPS fix with its unit, driver, speed, heading and ignition, filled through setters,
 * and turns it into the JSON object the TDE locations endpoint takes; the caller supplies the date
 * format used for the time field.
 */
package com.cyvemex.triptracker.android.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GPS point as the TDE locations endpoint takes it
 */
public class TdeLocation {

	String unitId;
	String driverId;
	/**
	 * Epoch milliseconds, turned into a Date and formatted with the caller's format in getTdeJSON.
	 */
	long time;
	double latitude;
	double longitude;
	TdeEnumGpsQuality gpsQuality;
	int speed;
	int heading;
	boolean ignition;

	public void setUnitId(String value) {
		this.unitId = value;
	}

	public void setDriverId(String value) {
		this.driverId = value;
	}

	public void setTime(long value) {
		this.time = value;
	}

	public void setLatitude(double value) {
		this.latitude = value;
	}

	public void setLongitude(double value) {
		this.longitude = value;
	}

	public void setGpsQuality(TdeEnumGpsQuality value) {
		this.gpsQuality = value;
	}

	public void setSpeed(int value) {
		this.speed = value;
	}

	public void setHeading(int value) {
		this.heading = value;
	}

	public void setIgnition(boolean value) {
		this.ignition = value;
	}

	/**
	 * gpsQuality must be set before this call because its name() is written; a JSONException is
	 * logged and the object built so far is returned.
	 */
	public JSONObject getTdeJSON(SimpleDateFormat timeFormat) {
		JSONObject json = new JSONObject();
		try {
			json.put("unitId", unitId);
			json.put("driverId", driverId);
			json.put("time", timeFormat.format(new Date(time)));
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("gpsQuality", gpsQuality.name());
			json.put("speed", speed);
			json.put("heading", heading);
			json.put("ignition", ignition);
		} catch (JSONException e) {
			Log.e("TdeLocation", "Error building the TDE location", e);
		}
		return json;
	}
}
