package com.lornevik.dta.birma.bangkok;

/**
 * Plays the current track of the playlist it is given.
 */
public class AudioService {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}
}
