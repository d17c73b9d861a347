/*
 * Stores a GpsPosition in its own Sugar ORM table once it has been synced. It copies all eleven
 * fields of the position, including unit and driver ids, and adds the sync time the caller gives.
 */
package com.cyvemex.triptracker.android.model;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table
public class GpsPositionSynced extends SugarRecord{

	public GpsPositionSynced() {

	}

	public GpsPositionSynced(GpsPosition position, long syncTime) {
		this.latitude = position.getLatitude();
		this.longitude = position.getLongitude();
		this.time = position.getTime();
		this.provider = position.getProvider();
		this.accuracy = position.getAccuracy();
		this.speed = position.getSpeed();
		this.heading = position.getHeading();
		this.activity = position.getActivity();
		this.privateMode = position.isPrivateMode();
		// The unit of syncTime is whatever the caller passes.
		this.syncTime = syncTime;
		this.unitId = position.getUnitId();
		this.driverId = position.getDriverId();
	}

	private Long id;

	double latitude;
	double longitude;
	long time;
	String provider;
	double accuracy;
	double speed;
	float heading;
	int  activity;
	boolean privateMode;
	long syncTime;

	String unitId;
	String driverId;
}
