/*
 * Checks the audio cache service against a local test server. An intent or a call queues a
 * download, FileDownloader fetches the file into the cache directory, and the item's status and
 * broadcasts follow each step: re-download, deletion, a wrong content type, cancelling, and saving
 * and loading the index. Robolectric only records started services, so runNext takes the next
 * started intent from the application, runs it as an IntentService, and then idles the main looper
 * to run whatever that service posted.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * SONG is the test-server URL used as the cache key throughout. ACTION is the prefix of the
     * cache's intent actions and broadcasts.
     */
    static final String SONG = TestServer.ROOT + "/cache/song.wav";
    static final String ACTION = "com.lornevik.dta.birma.bangkok.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service and reaches the instance through the serviceRef of the binder it
     * returns, as a bound client would.
     */
    AudioCacheService service() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs the next service the app started, as the platform would, and delivers its broadcasts. */
    <T extends android.app.IntentService> T runNext(Class<T> type, Intent before) {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class-name check fails the test when the app started a different service than the
        // one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        // When before is given, it is delivered through onStartCommand first, so the service
        // already knows of it when the started intent is handled.
        if (before != null) {
            controller.get().onStartCommand(before, 0, 1);
        }
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The broadcasts the application has sent, in the order they were sent.
     */
    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    boolean sent(String action) {
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadIntentFillsTheCache() throws Exception {
        // The server answers with four bytes typed audio/wav. Right after the start command,
        // before the downloader runs, the item is QUEUED.
        TestServer.serve("/cache/song.wav", "audio/wav", new byte[] {1, 2, 3, 4});
        AudioCacheService cache = service();
        cache.onStartCommand(new Intent(ACTION + "action.DOWNLOAD").putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", SONG)
                .putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", true), 0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItemStatus(SONG));
        runNext(FileDownloader.class, null);

        // The downloaded file sits directly in the cache directory, keeps the .wav extension and
        // holds all four bytes.
        File file = new File(cache.getItemPath(SONG));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        assertEquals(4, Files.readAllBytes(file.toPath()).length);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemStatus(SONG));
        assertTrue(cache.isCached(SONG));
        assertTrue(sent(ACTION + "broadcast.DOWNLOADED"));
        assertTrue(sent(ACTION + "broadcast.STATUS_CHANGE"));

        // Asking again with false reports ALREADY_IN_CACHE and marks the item READY. With the
        // second argument true it downloads again, replacing the file with the five bytes now
        // served.
        assertTrue(cache.download(SONG, false, false));
        assertTrue(sent(ACTION + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItemStatus(SONG));
        TestServer.serve("/cache/song.wav", "audio/wav", new byte[] {1, 2, 3, 4, 5});
        assertTrue(cache.download(SONG, true, false));
        runNext(FileDownloader.class, null);
        assertEquals(5, Files.readAllBytes(file.toPath()).length);

        // Any AsyncTask that the deletion starts runs at once; idling then runs the main-thread
        // part before the file and the DELETED broadcast are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteItem(SONG));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));
        assertTrue(sent(ACTION + "broadcast.DELETED"));
    }

    @Test
    public void aPageInsteadOfAudioIsAnError() throws Exception {
        // An HTML page served under a .wav name leaves the item in ERROR with no file kept, and
        // sends the ERROR broadcast.
        TestServer.serve("/cache/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService cache = service();
        String page = TestServer.ROOT + "/cache/page.wav";
        cache.download(page, false, false);
        runNext(FileDownloader.class, null);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertTrue(sent(ACTION + "broadcast.ERROR"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        TestServer.serve("/cache/song.wav", "audio/wav", new byte[] {1, 2, 3, 4});
        AudioCacheService cache = service();
        cache.download(SONG, false, false);
        // The download intent is taken but not run, and the status is set to DOWNLOADING by hand,
        // as if the download had begun, before cancelDownload sends FileDownloader a CANCEL
        // intent.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setItemStatus(SONG, CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(SONG);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.lornevik.dta.birma.bangkok.FileDownloader.action.CANCEL", cancel.getAction());

        // The cancel reaches the downloader through onStartCommand before the held download is
        // handled, so handling it ends CANCELLED with no file on disk.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItemStatus(SONG));
        assertFalse(new File(cache.getItemPath(SONG)).exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedBack() {
        AudioCacheService cache = service();
        // Loading index.dat runs AudioCacheLoader, and the fresh index has no entry for SONG.
        cache.requestLoad("index.dat");
        runNext(AudioCacheLoader.class, null);
        assertTrue(sent(ACTION + "broadcast.LOADED"));
        assertFalse(cache.hasItem(SONG));

        // After path, downloaded flag, progress 42 and PAUSED are set, switching to other.dat
        // saves the current index and then loads the other one, which does not know SONG.
        // Switching back saves and loads again, and all four fields return from index.dat.
        cache.setItemPath(SONG, "/cache/x.wav");
        cache.setItemDownloaded(SONG, true);
        cache.setItemProgressAndStatus(SONG, 42, CacheItem.CacheStatus.PAUSED);
        cache.requestLoad("other.dat");
        runNext(AudioCacheSaver.class, null);
        assertTrue(sent(ACTION + "broadcast.SAVED"));
        runNext(AudioCacheLoader.class, null);
        assertFalse(cache.hasItem(SONG));

        cache.requestLoad("index.dat");
        runNext(AudioCacheSaver.class, null);
        runNext(AudioCacheLoader.class, null);
        CacheItem item = cache.getItem(SONG);
        assertEquals("/cache/x.wav 42 PAUSED true", item.path + " " + item.progress + " " + item.status + " " + item.downloaded);
    }
}
