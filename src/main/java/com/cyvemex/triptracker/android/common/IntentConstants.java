/*
 * String constants naming intent flags for immediate start, immediate stop, cell-tower preference
 * and fetching the next point.
 */
package com.cyvemex.triptracker.android.common;

public class IntentConstants {

	public static final String IMMEDIATE_START = "immediatestart";
	public static final String IMMEDIATE_STOP = "immediatestop";
	public static final String PREFER_CELLTOWER = "setprefercelltower";
	public static final String GET_NEXT_POINT = "getnextpoint";
	


}
