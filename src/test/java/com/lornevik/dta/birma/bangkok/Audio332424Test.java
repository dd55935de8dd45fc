/*
 * Runs all AudioScreenTest checks on screen Audio332424, titled Temple Playlist.
 */
package com.lornevik.dta.birma.bangkok;

public class Audio332424Test extends AudioScreenTest {
    public Audio332424Test() {
        super("Audio332424", "Temple Playlist");
    }
}
