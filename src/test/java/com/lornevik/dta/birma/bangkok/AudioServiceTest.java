/*
 * Tests AudioService under Robolectric on the four-track playlist from PlaylistTest.playlist(),
 * and also covers SetRingtoneService, TimeFormat and BlinkTimer. Each playback test hands an
 * intent straight to onStartCommand and idles the main looper so posted work runs. It then reads
 * results back from the broadcasts the application recorded. Those broadcasts are never cleared
 * between steps of a test, so state lists grow across the whole test. The media info provider is
 * static and must be registered before the service creates a player.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PREFIX = "com.lornevik.dta.birma.bangkok.";
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    Playlist playlist;

    /** Every media source plays for three seconds, once it has been prepared. */
    static void registerMedia() {
        // The two arguments are duration and preparation delay, so every source reports 3000 ms
        // and prepares at once; playPauseResumeAndStop checks that 3000 through getDuration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Before
    public void setUp() {
        // Must come before the service is built, or its player would find no media info for the
        // playlist's sources.
        registerMedia();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = PlaylistTest.playlist();
        service.setPlaylist(playlist);
    }

    void send(String action, int index) {
        // Tests pass -1 as the track index for pause, stop, next and previous, and a real index
        // only with the play action; flags are 0 and the start id is 1.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        // Idling runs the tasks the service posted, such as preparation completing, so the
        // Preparing and Playing broadcasts exist before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> states() {
        List<String> states = new ArrayList<String>();
        // Broadcasts come back in the order sent, so the list is the history of STATE_CHANGED
        // states since the test began.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    String last(String broadcast, String extra) {
        String value = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                // The last match wins, so this gives the newest value. String.valueOf turns an int
                // extra such as 1000 into "1000" and a missing extra into "null". If no broadcast
                // matched at all, the method returns null.
                value = String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Morning Bells", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPrepared() && service.isPlaying());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        // The list is cumulative: the first two states from the earlier play stay at its front.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        service.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000", last("POSITION_CHANGED", "SEEK_POSITION"));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isPrepared());
        // After stop the service reports position -1 and an empty now-playing text, shown by the
        // next assert.
        assertEquals(-1, service.getPosition());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening Tide", service.getNowPlayingText());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Calls the completion callback directly, as the player would at the end of track 1;
        // ONE_TRACK keeps index 1 and playback continues.
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 3 is the last of four tracks, so ALL_TRACKS wraps the next completion to index 0.
        playlist.setCurrentIndex(3);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // Four completions in one shuffle round must land on four different indices, one per
        // track.
        for (int i = 0; i < 4; i++) {
            service.onCompletion(null);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());

        playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Sequential order with repeat off, starting on the last track: its completion has nowhere
        // to go, so the service stops.
        send(service.getPlayAction(), 3);
        service.onCompletion(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkipped() {
        // Setting a data source with either URI now throws IOException. Starting at 2 fails and
        // skips to 3, which also fails, so the service ends stopped on index 3 while startIndex
        // keeps 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("no"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(3)), new IOException("no"));
        send(service.getPlayAction(), 2);
        assertEquals("Unable to play Bangkok Live", last("ERROR", "ERROR_MESSAGE"));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(2, service.startIndex);
    }

    /**
     * Extras carry the item, the playlist folder and the sound type. Broadcasts are cleared first
     * so that index 0 is the service's own first broadcast.
     */
    void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the intent service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void ringtoneServiceSetsEachSoundType() {
        // The two arrays pair up by index: each sound type with the public directory its file must
        // land in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            setSound(playlist.getItem(0), types[i]);
            assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());
            // The first track's file, morning.wav, must be copied non-empty into that type's
            // directory, and a default URI set for the type.
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "morning.wav").length() > 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // An ASSET item whose file does not exist makes the service broadcast ERROR instead of
        // RINGTONE_SET.
        setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "SetRingtoneService.ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void timeFormatEdges() {
        // Negative input prints as zero, and 59999 ms truncates to 0:59 instead of rounding up. An
        // hour field appears only from 3600000 ms, as in 3605000 giving 1:00:05.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        // The one-element array lets the lambda increment a count that stays visible to the test.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // Three ticks fall within the first 1600 ms after start. After stop, a further 2000 ms
        // adds none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
        assertFalse(ticks[0] > 3);
    }
}
