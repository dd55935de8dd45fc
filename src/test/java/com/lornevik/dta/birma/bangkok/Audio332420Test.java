/*
 * Runs all AudioScreenTest checks on screen Audio332420, titled Evening Playlist.
 */
package com.lornevik.dta.birma.bangkok;

public class Audio332420Test extends AudioScreenTest {
    public Audio332420Test() {
        super("Audio332420", "Evening Playlist");
    }
}
