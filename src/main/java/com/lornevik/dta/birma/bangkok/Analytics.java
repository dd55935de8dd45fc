package com.lornevik.dta.birma.bangkok;

import android.content.Context;

/**
 * Whether the user allows usage analytics. Only the setting is kept; no event is sent anywhere.
 */
public final class Analytics {
	/**
	 * Static and never stored, so the setting starts false and lasts only as long as the process.
	 */
	private static boolean enabled;

	private Analytics() {
	}

	public static void enable(Context context) {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
