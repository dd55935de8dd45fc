/*
 * Runs all AudioScreenTest checks on screen Audio332421, titled River Playlist.
 */
package com.lornevik.dta.birma.bangkok;

public class Audio332421Test extends AudioScreenTest {
    public Audio332421Test() {
        super("Audio332421", "River Playlist");
    }
}
