package com.cyvemex.triptracker.android.util;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.cyvemex.triptracker.android.common.Session;

public class Permissions {

    /**
     * Sets in the session whether the GPS and the network (cell tower) providers are enabled
     */
    public static void checkTowerAndGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Session.getInstance().setGpsEnabled(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Session.getInstance().setTowerEnabled(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @return the Google Play Services availability code (a ConnectionResult value)
     */
    public static int getPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
