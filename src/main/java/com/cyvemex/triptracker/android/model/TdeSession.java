/*
 * Plain holder for the signed-in TDE session: the API address, bearer token, the user, customer,
 * driver and unit identities, a minimum driving speed and the last sync time. Only the address,
 * token and the user, driver and unit ids have getters here; the other fields are write-only in
 * this class.
 */
package com.cyvemex.triptracker.android.model;

import java.util.Date;

public class TdeSession {

	String mobileApiUrl;
	/**
	 * CyvemexJsonRequest.authHeaders sends this as the Authorization header value after "Bearer ".
	 */
	String token;
	String userId;
	String userName;
	String userFullName;
	String customerName;
	String customerId;
	String driverId;
	String driverNickname;
	String unitId;
	String unitTag;
	int minimumDrivingSpeed;
	Date lastSync;

	public String getMobileApiUrl() {
		return mobileApiUrl;
	}

	public void setMobileApiUrl(String value) {
		this.mobileApiUrl = value;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String value) {
		this.userId = value;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public void setUserFullName(String value) {
		this.userFullName = value;
	}

	public void setCustomerName(String value) {
		this.customerName = value;
	}

	public void setCustomerId(String value) {
		this.customerId = value;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String value) {
		this.driverId = value;
	}

	public void setDriverNickname(String value) {
		this.driverNickname = value;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String value) {
		this.unitId = value;
	}

	public void setUnitTag(String value) {
		this.unitTag = value;
	}

	public void setMinimumDrivingSpeed(int value) {
		this.minimumDrivingSpeed = value;
	}

	public void setLastSync(Date value) {
		this.lastSync = value;
	}
}
