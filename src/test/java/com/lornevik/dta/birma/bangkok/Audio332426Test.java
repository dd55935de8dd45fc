package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio332426Test extends AudioScreenTest {
    public Audio332426Test() {
        super("Audio332426", "Market Playlist");
    }

    @Test
    public void aBundledFileThatCannotBeOpenedEndsTheLookupWithAToast() {
        ScreenHelper.tapRow(host, screen, "Evening Tide");
        host.player.getPlaylist().getItem(1).uri = "missing.wav";
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Track info");
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
