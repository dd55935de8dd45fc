/*
 * Runs the shared audio-screen checks on screen Audio332426, titled Market Playlist, and adds one
 * more. When the bundled file behind a track cannot be opened, the track-info dialog still shows
 * the track's own title and description.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import org.junit.Test;

public class Audio332426Test extends AudioScreenTest {
    public Audio332426Test() {
        super("Audio332426", "Market Playlist");
    }

    @Test
    public void aBundledFileThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() {
        ScreenHelper.tapRow(host, screen, "Evening Tide");
        // Item 1 gets a file name that does not exist, so the file lookup for it fails.
        host.player.getPlaylist().getItem(1).uri = "missing.wav";
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Track info");
        List<String> texts = ScreenHelper.dialogTexts();
        assertEquals(texts.toString(), "Evening Tide", texts.get(0));
        assertTrue(texts.toString(), texts.contains("A lower tone bundled with the app."));
        // Robolectric's removeDialog only forgets the dialog; the platform also dismisses it.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
