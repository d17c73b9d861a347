/*
 * Reports whether the device is currently in Doze idle mode, as read from the system PowerManager.
 */
package com.cyvemex.triptracker.android.util;

import android.content.Context;
import android.os.PowerManager;

public class Device {

    public static boolean isDozing(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isDeviceIdleMode();
    }
}
