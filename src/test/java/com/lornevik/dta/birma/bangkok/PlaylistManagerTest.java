/*
 * Runs the same playlist requests through five per-screen IntentService managers, each wrapped in
 * a Manager that pairs a screen prefix with the service class and its static playlist setter,
 * getter and status reader. A test first sets the manager's static playlist. It then builds an
 * intent whose action and filename carry the screen prefix and hands it to run(), which creates a
 * fresh service, optionally sends CANCEL first, handles the intent and returns the broadcasts.
 * Checks cover the broadcast actions, their STATUS extra, the stored PlaylistStatus and the
 * playlist left behind. Status lives in shared preferences named per screen, as
 * statusQueriesReadTheStoredStatus shows.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each test runs the same request through all five managers, whose code was written apart. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every manager, while actions and broadcasts carry the screen
     * name.
     */
    static final String EXTRA = "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.";

    /**
     * Bundles one manager's screen prefix, service class and static accessors, so each test loops
     * over all five with identical steps.
     */
    static final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.set = set;
            this.get = get;
            this.status = status;
        }

        /**
         * Each screen gets its own default file, screen_playlist.json, so managers never read each
         * other's saved playlist.
         */
        Intent intent(String action) {
            return new Intent("com.lornevik.dta.birma.bangkok." + screen + ".PlaylistManager.action." + action)
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        }

        /**
         * The four array resources are found by name from the screen prefix, for example
         * Audio332370_track_files. getIdentifier gives 0 for a name it cannot find.
         */
        Intent expand(boolean save) {
            Application app = RuntimeEnvironment.getApplication();
            android.content.res.Resources res = app.getResources();
            return intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", app.getPackageName()))
                    .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", app.getPackageName()))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        }

        /** Runs the intent through a new manager, as the platform would, and gives its broadcasts. */
        List<Intent> run(Intent intent, boolean cancelFirst) {
            // Clearing first makes the returned list hold only this request's broadcasts, so
            // get(0) is the manager's first reply.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
            if (cancelFirst) {
                // CANCEL reaches the service before the real request is handled, which is how
                // cancelStopsLoadingAndExpanding exercises cancellation.
                controller.get().onStartCommand(intent("CANCEL"), 0, 1);
            }
            controller.handleIntent();
            // The request is handled synchronously by handleIntent, so its broadcasts are all
            // recorded by the time they are read here.
            return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        }

        String broadcast(String name) {
            return "com.lornevik.dta.birma.bangkok." + screen + ".PlaylistManager.broadcast." + name;
        }

        PlaylistStatus status() {
            return status.apply(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * Order matters only for statusQueriesReadTheStoredStatus, which uses index 0, the Audio332370
     * manager.
     */
    static final Manager[] MANAGERS = {
        new Manager("Audio332370", Audio332370_PlaylistManager.class, Audio332370_PlaylistManager::setLoadedPlaylist,
                Audio332370_PlaylistManager::getLoadedPlaylist, Audio332370_PlaylistManager::readStatus),
        new Manager("Audio332420", Audio332420_PlaylistManager.class, Audio332420_PlaylistManager::setCurrentPlaylist,
                Audio332420_PlaylistManager::getCurrentPlaylist, Audio332420_PlaylistManager::readStatus),
        new Manager("Audio332421", Audio332421_PlaylistManager.class, Audio332421_PlaylistManager::setCurrentPlaylist,
                Audio332421_PlaylistManager::getCurrentPlaylist, Audio332421_PlaylistManager::readStatus),
        new Manager("Audio332424", Audio332424_PlaylistManager.class, Audio332424_PlaylistManager::setCurrentPlaylist,
                Audio332424_PlaylistManager::getCurrentPlaylist, Audio332424_PlaylistManager::readStatus),
        new Manager("Audio332426", Audio332426_PlaylistManager.class, Audio332426_PlaylistManager::setLoadedPlaylist,
                Audio332426_PlaylistManager::getLoadedPlaylist, Audio332426_PlaylistManager::readStatus),
    };

    /**
     * An expander with no resources yields a playlist with no tracks. Its key becomes the playlist
     * folder, as the folder assert in the first test shows.
     */
    static Playlist emptyPlaylist(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = screen + "/playlist";
        expander.title = screen;
        expander.description = "Songs";
        return expander.build();
    }

    @Test
    public void expandThenSaveThenLoadGivesTheSameTracks() {
        for (Manager m : MANAGERS) {
            m.set.accept(emptyPlaylist(m.screen));
            // Expanding with save sends PLAYLIST_EXPANDED then PLAYLIST_SAVED, in that order, and
            // leaves the status SAVED.
            List<Intent> sent = m.run(m.expand(true), false);
            assertEquals(m.broadcast("PLAYLIST_EXPANDED"), sent.get(0).getAction());
            assertEquals(m.broadcast("PLAYLIST_SAVED"), sent.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, m.status());
            Playlist expanded = m.get.get();
            assertEquals(4, expanded.size());
            assertEquals(m.screen + "/playlist", expanded.folder);
            assertEquals("Songs", expanded.description);

            // Clearing the static playlist means anything the getter returns afterwards must have
            // come from the saved file.
            m.set.accept(null);
            sent = m.run(m.intent("LOAD"), false);
            assertEquals(m.screen, m.broadcast("PLAYLIST_LOADED"), sent.get(0).getAction());
            // A successful load sets the status to FRESH, and the loaded copy matches the expanded
            // one track for track.
            assertEquals(PlaylistStatus.FRESH, m.status());
            Playlist loaded = m.get.get();
            assertTrue(m.screen, loaded.hasSameTracks(expanded));
            assertTrue(loaded.isSameAs(expanded));
            assertEquals("River Song", loaded.getItem(2).title);
            assertTrue(loaded.getItem(3).trackType.isLiveStream());
        }
    }

    @Test
    public void aStaleOrMissingOrBrokenFileIsNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(emptyPlaylist(m.screen));
            m.run(m.expand(true), false);
            // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports
            // STALE.
            Thread.sleep(5);
            List<Intent> sent = m.run(m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), false);
            assertEquals(m.screen, m.broadcast("PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
            assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

            // A file that does not exist gives NOT_FOUND, while the truncated JSON below gives
            // ERROR_LOADING.
            sent = m.run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"), false);
            assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("broken.json", 0)) {
                out.write("{\"savedAt\":".getBytes());
            }
            sent = m.run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"), false);
            assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

            // An empty filename is sent as an ERROR broadcast rather than PLAYLIST_NOT_LOADED,
            // still with status ERROR_LOADING.
            sent = m.run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", ""), false);
            assertEquals(m.broadcast("ERROR"), sent.get(0).getAction());
            assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        for (Manager m : MANAGERS) {
            m.set.accept(emptyPlaylist(m.screen));
            m.run(m.expand(true), false);
            // A load cancelled first ends in an ERROR broadcast and the stored status
            // CANCELLED_LOADING.
            List<Intent> sent = m.run(m.intent("LOAD"), true);
            assertEquals(m.screen, m.broadcast("ERROR"), sent.get(0).getAction());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status());

            Playlist before = m.get.get();
            // A cancelled expand without save sends exactly one broadcast and leaves the static
            // playlist equal to what it was before.
            sent = m.run(m.expand(false), true);
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.screen, 1, sent.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status());
            assertEquals(before, m.get.get());
        }
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistIsAnError() {
        for (Manager m : MANAGERS) {
            // With no playlist set, both expand and save fail, with ERROR_EXPANDING and
            // ERROR_SAVING, and the playlist stays null.
            m.set.accept(null);
            List<Intent> sent = m.run(m.expand(true), false);
            assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            sent = m.run(m.intent("SAVE"), false);
            assertEquals(m.screen, "ERROR_SAVING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertNull(m.get.get());
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        Application app = RuntimeEnvironment.getApplication();
        Manager m = MANAGERS[0];
        m.set.accept(emptyPlaylist(m.screen));
        m.run(m.expand(false), false);
        assertEquals(PlaylistStatus.EXPANDED, Audio332370_PlaylistManager.readStatus(app));
        assertTrue(!Audio332370_PlaylistManager.isExpanding(app));
        // Writes EXPANDING straight into the Audio332370 manager's preferences under the key
        // STATUS. isLoading and isSaving then both report true for that stored value.
        app.getSharedPreferences("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio332370_PlaylistManager.isLoading(app));
        assertTrue(Audio332370_PlaylistManager.isSaving(app));
        // Each manager keeps its own preferences file, so the Audio332424 status is untouched by
        // the write above.
        assertTrue(Audio332424_PlaylistManager.readStatus(app) != PlaylistStatus.EXPANDING);
        assertNotNull(m.get.get());
    }
}
