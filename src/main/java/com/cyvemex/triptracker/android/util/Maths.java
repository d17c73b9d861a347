package com.cyvemex.triptracker.android.util;

public class Maths {
    private static final double EARTH_RADIUS_METERS = 6371000;

    /**
     * Great-circle distance between two points, in meters
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double getSpeedKmPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    /**
     * Power of the device for its tilt: 100 when level, 10 less for every
     * full 10 degrees of tilt either way, never below 0
     */
    public static int deviceDegreesToPower(int tiltDegrees) {
        return Math.max(0, 100 - (Math.abs(tiltDegrees) / 10) * 10);
    }
}
