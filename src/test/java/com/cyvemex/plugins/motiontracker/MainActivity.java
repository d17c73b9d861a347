package com.cyvemex.plugins.motiontracker;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova app that hosts the plugin, as Cordova's app template writes it.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled in by super.onCreate, so this must come after it.
        loadUrl(launchUrl);
    }
}
