package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The "player_type" setting; STREAM when it is not set. */
	public static PlayerType getPlayerType(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that is not a PlayerType.
		return PlayerType.valueOf(value);
	}
}
