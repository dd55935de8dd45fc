/*
 * Runs all AudioScreenTest checks on screen Audio332370, titled Morning Playlist.
 */
package com.lornevik.dta.birma.bangkok;

public class Audio332370Test extends AudioScreenTest {
    public Audio332370Test() {
        super("Audio332370", "Morning Playlist");
    }
}
