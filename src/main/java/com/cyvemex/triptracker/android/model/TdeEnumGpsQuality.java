/*
 * Declares four GPS quality levels, ordered from off up to excellent.
 */
package com.cyvemex.triptracker.android.model;

public enum TdeEnumGpsQuality {
	Off,
	NoFix,
	Unreliable,
	Excellent
}
