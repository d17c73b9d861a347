/*
 * Keeps the current TdeSession in the shared Session object and mirrors its URL, token and user id
 * into preferences so the session can be rebuilt later. setSession writes both stores,
 * clearSession empties both, and tryRestoreSession rebuilds the in-memory session from the three
 * stored values. The set...Data methods copy JSON fields onto that session, so one must exist
 * before they run.
 */
package com.cyvemex.triptracker.android.business.tde;

import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.TdeSession;
import com.cyvemex.triptracker.android.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class TdeSessionManager {
	protected static TdeSessionManager instance;
	protected PreferenceHelper preferenceHelper;
	
	public TdeSessionManager() {
		preferenceHelper = PreferenceHelper.getInstance();
	}
	
	public static TdeSessionManager getInstance() {
		if (instance == null) {
			instance = new TdeSessionManager();
		}
		return instance;
	}
	
	public TdeSession getSession() {
		return Session.getInstance().getTdeSession();
	}
	
	public boolean hasSession() {
		return getSession() != null;
	}
	
	/**
	 * Always builds a new TdeSession, so fields filled earlier by the set...Data methods are
	 * dropped and must be set again.
	 */
	public void setSession(String mobileApiUrl, String token, String userId) {
		TdeSession tdeSession = new TdeSession();
		tdeSession.setMobileApiUrl(mobileApiUrl);
		tdeSession.setToken(token);
		tdeSession.setUserId(userId);
		Session.getInstance().setTdeSession(tdeSession);
		preferenceHelper.setBasicTdeSession(mobileApiUrl, token, userId);
	}
	
	/**
	 * Storing null removes each key, so a later tryRestoreSession finds nothing and returns false.
	 */
	public void clearSession() {
		Session.getInstance().setTdeSession(null);
		PreferenceHelper.getInstance().setBasicTdeSession(null, null, null);
	}
	
	/**
	 * Returns true at once if a session is in memory; otherwise all three stored values must be
	 * non-empty, e.g. a saved URL and token with an empty user id yields false.
	 */
	public boolean tryRestoreSession() {
		
		
		if (!hasSession()) {
			String tdeSessionUrl = this.preferenceHelper.getTdeSessionUrl();
			String tdeSessionToken = this.preferenceHelper.getTdeSessionToken();
			String tdeSessionUserId = this.preferenceHelper.getTdeSessionUserId();
		
			if (!Strings.isNullOrEmpty(tdeSessionUrl) && !Strings.isNullOrEmpty(tdeSessionToken) && !Strings.isNullOrEmpty(tdeSessionUserId)) {
				setSession(tdeSessionUrl, tdeSessionToken, tdeSessionUserId);
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	/**
	 * If a key is missing, getString throws after the earlier fields were already set, leaving a
	 * partial update.
	 */
	public void setBasicData(JSONObject jsonObject) throws JSONException {
		getSession().setCustomerName(jsonObject.getString("customerName"));
		getSession().setCustomerId(jsonObject.getString("customerId"));
		getSession().setUserName(jsonObject.getString("username"));
	}
	
	public void setDriverData(JSONObject jsonObject) throws JSONException {
		getSession().setDriverNickname(jsonObject.getString("nickname"));
		getSession().setUnitId(jsonObject.getString("unitId"));
	}
	
	public void setVehicleData(JSONObject jsonObject) throws JSONException {
		getSession().setUnitTag(jsonObject.getString("tag"));
	}
	
	public void setSettingsData(JSONObject jsonObject) throws JSONException {
		getSession().setMinimumDrivingSpeed(jsonObject.getInt("minimumDrivingSpeed"));
	}
	
	public void setUserData(JSONObject jsonObject) throws JSONException {
		getSession().setUserFullName(jsonObject.getString("fullName"));
		getSession().setDriverId(jsonObject.getString("driverId"));
	}
}
