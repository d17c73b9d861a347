package com.cyvemex.plugins.motiontracker;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.cyvemex.triptracker.android.common.AppSettings;

/**
 * Application class that extends AppSettings and adds MultiDex support.
 */
public class MultiApplication extends AppSettings {

    /**
     * Installs MultiDex once the base context is attached.
     *
     * @param base      The base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, so the base context is attached before MultiDex
        // installs.
        MultiDex.install(this);
    }
    
}
