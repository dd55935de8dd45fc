/*
 * Shared Robolectric checks for every audio playlist screen. A subclass supplies the screen's
 * name, which appears in its PlaylistManager actions and in its files' test-server path, and the
 * launcher title that ScreenHelper.open is given. Before each test, AsyncTasks are made to run
 * inline, an AppHost binds the real player service, and the screen is opened. Tests act through
 * ScreenHelper and AppHost, which run the services the screen starts, and then check view texts,
 * the player's state, toasts, dialogs and started activities. Every screen shows the same
 * playlist: eight texts, with Morning Bells first and Bangkok Live seventh.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    final String screenName;
    final String title;
    /**
     * Each test gets a fresh host and screen; a test that recreates the activity puts the new
     * instance in screen.
     */
    AppHost host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    AudioScreenTest(String screenName, String title) {
        this.screenName = screenName;
        this.title = title;
    }

    @Before
    public void openFromLauncher() {
        // From here on AsyncTasks run on the calling thread, so lookups the screen starts finish
        // before the next step; one test swaps this for an executor that never runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        screen = ScreenHelper.open(host, title);
    }

    /**
     * The text of the now-playing title view.
     */
    String titleText() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedOnTheNextStart() {
        // The first open expands the playlist, so lastStarted names both LOAD and EXPAND. A second
        // open only loads the saved playlist, and its seventh text shows the live stream came
        // back.
        List<String> texts = AppHost.texts(screen.findViewById(R.id.recycler));
        assertEquals("Morning Bells", texts.get(0));
        assertEquals(8, texts.size());
        assertTrue(ScreenHelper.lastStarted.toString(), ScreenHelper.lastStarted.containsAll(java.util.Arrays.asList("LOAD", "EXPAND")));

        Activity again = ScreenHelper.open(host, title);
        assertTrue(ScreenHelper.lastStarted.contains("LOAD") && !ScreenHelper.lastStarted.contains("EXPAND"));
        assertEquals("Bangkok Live", AppHost.texts(again.findViewById(R.id.recycler)).get(6));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        // Evening Tide lasts 3000 ms, so the seek bar's maximum is 3000 and the total reads 0:03,
        // since TimeFormat gives 3000 / 1000 = 3 seconds.
        ScreenHelper.tapRow(host, screen, "Evening Tide");
        assertTrue(host.player.isPlaying());
        assertEquals("Evening Tide", titleText());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pause and play swap which button is visible; next and then prev go to River Song and
        // back.
        ScreenHelper.click(host, screen, R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ScreenHelper.click(host, screen, R.id.play);
        assertTrue(host.player.isPlaying());

        ScreenHelper.click(host, screen, R.id.next);
        assertEquals("River Song", host.player.getNowPlayingText());
        ScreenHelper.click(host, screen, R.id.prev);
        assertEquals("Evening Tide", titleText());

        // A user drag to 1500 ms takes effect once the started services run. The current time then
        // reads 0:01, because TimeFormat drops the half second (1500 / 1000 = 1).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.runStartedServices();
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        // Stop from the menu takes effect after the started services run; the title then falls
        // back to No track.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.player.isStopped());
        assertEquals("No track", titleText());
    }

    @Test
    public void theTimeBlinksWhilePaused() {
        ScreenHelper.tapRow(host, screen, "Evening Tide");
        View time = screen.findViewById(R.id.time_current);
        // During playback the time stays visible. After a pause, each BlinkTimer.INTERVAL_MILLIS
        // step flips its visibility, and play makes it visible again straight away.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility());
        ScreenHelper.click(host, screen, R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(first != time.getVisibility());
        ScreenHelper.click(host, screen, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() {
        // The first repeat click announces repeating the current song and the third announces
        // repeat off; the menu then picks repeat all.
        ScreenHelper.click(host, screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ScreenHelper.click(host, screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ScreenHelper.click(host, screen, R.id.indicator_repeat);
        ScreenHelper.click(host, screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Reopening the screen and playing a track shows both modes were restored, shuffle on and
        // repeat all; the menu can then switch shuffle off.
        Activity again = ScreenHelper.open(host, title);
        ScreenHelper.tapRow(host, again, "Morning Bells");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.player.getPlaylistMode());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.player.getPlaylistMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Refresh sends the screen's EXPAND action first, and the list is rebuilt with the same
        // eight texts.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        List<Intent> started = host.runStartedServices();
        assertEquals("com.lornevik.dta.birma.bangkok." + screenName + ".PlaylistManager.action.EXPAND", started.get(0).getAction());
        assertTrue(ScreenHelper.lastStarted.toString(), ScreenHelper.lastStarted.containsAll(java.util.Arrays.asList("LOAD", "EXPAND")));
        assertEquals(8, AppHost.texts(screen.findViewById(R.id.recycler)).size());
    }

    @Test
    public void sharingTheCurrentTrackAndATrack() {
        // Sharing the current track sends a plain "Listening to" line. Sharing a row adds album
        // and year in brackets, here set by hand on item 2, and then the file's URL.
        ScreenHelper.tapRow(host, screen, "Morning Bells");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Bells", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioItem river = host.player.getPlaylist().getItem(2);
        river.album = "Delta";
        river.year = "2001";
        ScreenHelper.contextMenu(host, screen, "River Song", "Share");
        assertEquals("Listening to River Song (Delta, 2001) " + TestServer.ROOT + "/" + screenName + "/river.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForABundledFileAWebFileAndALiveStream() throws Exception {
        // Each kind of source has its own lookup. The bundled file shows its description, the web
        // file shows tags that TrackInfoTest.tag sets for its URL, and the live stream's status
        // body is the line StreamMetadata.parse reads. "7,1,9,50,5,128,Evening News" gives 7
        // current listeners, 5 unique and the song Evening News, hence "Listeners: 7 (5 unique)"
        // and the title ending.
        ScreenHelper.contextMenu(host, screen, "Morning Bells", "Track info");
        assertTrue(ScreenHelper.dialogTexts().toString(), ScreenHelper.dialogTexts().contains("A short bell tone bundled with the app."));

        TrackInfoTest.tag(org.robolectric.shadows.util.DataSource.toDataSource(TestServer.ROOT + "/" + screenName + "/river.wav",
                new java.util.HashMap<String, String>()));
        ScreenHelper.closeDialog(screen);
        ScreenHelper.contextMenu(host, screen, "River Song", "Track info");
        assertTrue(ScreenHelper.dialogTexts().toString(), ScreenHelper.dialogTexts().contains("The Bells"));

        TrackInfoTest.serveStatus("", "<html><body>7,1,9,50,5,128,Evening News</body></html>");
        ScreenHelper.closeDialog(screen);
        ScreenHelper.contextMenu(host, screen, "Bangkok Live", "Track info");
        List<String> texts = ScreenHelper.dialogTexts();
        assertTrue(texts.toString(), texts.get(0).endsWith("Evening News"));
        assertTrue(texts.toString(), texts.toString().contains("Listeners: 7 (5 unique)"));
    }

    @Test
    public void settingSoundsAsksForPermissionAndRefusesWhatItCannotSet() {
        // With the permission granted, storage mounted and write-settings allowed, an alarm-sound
        // request starts SetRingtoneService.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHelper.allowWriteSettings(true);
        List<Intent> started = ScreenHelper.contextMenu(host, screen, "Morning Bells", "Set as alarm sound");
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());

        // A live stream and unmounted storage are both refused with a toast.
        ScreenHelper.contextMenu(host, screen, "Bangkok Live", "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ScreenHelper.contextMenu(host, screen, "Morning Bells", "Set as notification sound");
        assertEquals("Unable to set the notification sound: no storage is available.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without the storage permission the screen requests it with code 1. Granting it through
        // onRequestPermissionsResult carries the pending item, Evening Tide, on into
        // SetRingtoneService.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Set as ringtone");
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent ringtone = host.runStartedServices().get(0);
        assertEquals("Evening Tide", ((AudioItem) ringtone.getParcelableExtra(
                "com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM")).title);

        // Without write-settings the screen asks first, and the dialog's positive button opens the
        // platform's manage-write-settings screen.
        ScreenHelper.allowWriteSettings(false);
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // With no phone on the device the ringtone entry is left out, so contextMenu is expected
        // to throw AssertionError; reaching the next line means the entry was offered.
        shadowOf(screen.getSystemService(android.telephony.TelephonyManager.class))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        try {
            ScreenHelper.contextMenu(host, screen, "Evening Tide", "Set as ringtone");
            throw new IllegalStateException("a device without a phone offered a ringtone");
        } catch (AssertionError expected) {
            // the entry is left out
        }
    }

    @Test
    public void stateIsKeptOverARotation() throws Exception {
        // The open track-info dialog and the playlist survive recreate. After the restarted
        // screen's services run and the looper idles, the dialog is showing with the same text and
        // the list again has eight texts.
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Track info");
        ActivityController<? extends Activity> c = ScreenHelper.lastController;
        c.recreate();
        host.runStartedServices();
        screen = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ScreenHelper.dialogTexts().contains("A lower tone bundled with the app."));
        assertEquals(8, AppHost.texts(screen.findViewById(R.id.recycler)).size());
    }

    @Test
    public void aRotationDuringABundledFileLookupShowsTheTrackBeforeThePlaylistIsBack() {
        // From here AsyncTasks are never run, so the lookup is still pending when the activity is
        // recreated; the description still appears after the dialog is shown again and the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ScreenHelper.contextMenu(host, screen, "Evening Tide", "Track info");
        ScreenHelper.lastController.recreate();
        screen = ScreenHelper.lastController.get();
        // The platform shows the waiting dialog again; Robolectric restores no managed dialog.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenHelper.dialogTexts().contains("A lower tone bundled with the app."));
    }

    @Test
    public void theControlsTakeTheToolbarColours() {
        // The controls bar takes the theme's colorPrimary as its background. Its time text uses
        // the primary text colour of the toolbar's themed context, as ThemeUtils.getPrimaryColor
        // reads it.
        android.graphics.drawable.ColorDrawable background =
                (android.graphics.drawable.ColorDrawable) screen.findViewById(R.id.music_controls).getBackground();
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), background.getColor());
        assertEquals(ThemeUtils.getPrimaryColor(screen.findViewById(R.id.toolbar).getContext()),
                ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void optionsMenuOpensAboutAndUpGoesToTheLauncher() {
        // About starts AndromoAboutActivity. The home item starts the launcher, Activity000, and
        // finishes this screen.
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
