/*
 * Stores one location fix as a Sugar ORM row, built from an Android Location plus the caller's
 * activity code and private-mode flag. Unit and driver ids are not set by the constructor and stay
 * null until their setters are called. Sugar ORM uses the empty constructor to create instances
 * when loading rows.
 */
package com.cyvemex.triptracker.android.model;

import android.location.Location;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table
public class GpsPosition extends SugarRecord {

	public GpsPosition(){

	}

	public GpsPosition(Location location, int activity, boolean privateMode) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.time = location.getTime();
		this.provider = location.getProvider();
		// Accuracy is floored to whole metres, e.g. 12.7 becomes 12.0.
		this.accuracy = Math.floor(location.getAccuracy());
		this.speed = location.getSpeed();
		// Bearing is rounded to the nearest whole degree but kept as a float, e.g. 181.6 becomes
		// 182.0.
		this.heading = Math.round(location.getBearing());

		this.activity = activity;
		this.privateMode = privateMode;
	}

	private Long id;

	@Override
	public Long getId() {
		return id;
	}

	double latitude;
	double longitude;
	long time;
	String provider;
	double accuracy;
	double speed;
	float heading;
	int  activity;
	String unitId;
	String driverId;

	boolean privateMode;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return time;
	}
	public double getAccuracy() {
		return accuracy;
	}

	/**
	 * Lets the caller replace the speed taken from the Location.
	 */
	public void setSpeed(double value) {
		this.speed = value;
	}

	public double getSpeed() {
		return speed;
	}

	public float getHeading() {
		return heading;
	}

	public String getProvider() {
		return provider;
	}

	public int getActivity() {
		return activity;
	}

	public boolean isPrivateMode() {
		return privateMode;
	}

	public void setUnitId(String value) {
		this.unitId = value;
	}

	public void setDriverId(String value) {
		this.driverId = value;
	}

	public String getUnitId() {
		return unitId;
	}

	public String getDriverId() {
		return driverId;
	}
}
