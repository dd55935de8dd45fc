package com.lornevik.dta.birma.bangkok;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** A negative time shows as "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// 3725000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes, 5 seconds, shown "1:02:05"; 65000 ms
		// shows "1:05".
		int minutes = (seconds / 60) % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
