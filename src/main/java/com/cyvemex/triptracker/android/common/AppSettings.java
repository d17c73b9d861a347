package com.cyvemex.triptracker.android.common;

import android.app.Application;
import android.content.Context;

/**
 * Application class of the tracker. Keeps the running application so the
 * helpers can reach its context.
 */
public class AppSettings extends Application {

	private static AppSettings instance;

	public static AppSettings getInstance() {
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}
}
