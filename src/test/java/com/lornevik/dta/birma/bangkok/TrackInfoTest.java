/*
 * Tests the track-info lookup tasks against pages served by TestServer and against metadata faked
 * in Robolectric's retriever shadow. Every task's background work runs at once inside execute,
 * through the executor set in @Before. Idling the main looper then delivers the callbacks, which
 * append to results in call order, and the assertions read results by index.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds StreamMetadata objects and "url code" strings in the order the callbacks arrive.
     */
    final List<Object> results = new ArrayList<Object>();

    final HtmlTrackInfoTask.Listener listener = new HtmlTrackInfoTask.Listener() {
        public void onMetadata(StreamMetadata metadata) {
            results.add(metadata);
        }

        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @Before
    public void runLookupsInPlace() {
        // Runnable::run does the background step at once inside execute. Only the main-thread
        // callback waits for the looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The lookups pass only the directory URL, with or without a trailing slash, and expect the
     * page at /7.html under it to be read.
     */
    static void serveStatus(String path, String body) throws Exception {
        TestServer.serve(path + "/7.html", "text/html", body.getBytes("UTF-8"));
    }

    void lookUp(String url) {
        new HtmlTrackInfoTask(listener).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception {
        // The six numbers map in order to current 12, online 1, peak 40, max 100, unique 30 and
        // bitrate 128. Everything after the sixth comma is the title, so "Song, With Comma" keeps
        // its comma.
        serveStatus("/good", "<html><body>12,1,40,100,30,128,Song, With Comma</body></html>");
        lookUp(TestServer.ROOT + "/good/");
        StreamMetadata m = (StreamMetadata) results.get(0);
        assertEquals("12 1 40 100 30 128", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
        assertEquals("Song, With Comma", m.getSongTitle());
    }

    @Test
    public void badPagesAndFailedFetchesGiveErrorCodes() throws Exception {
        serveStatus("/bad", "<html><body>Not a status line</body></html>");
        serveStatus("/empty", " ");
        lookUp(TestServer.ROOT + "/bad");
        lookUp(TestServer.ROOT + "/empty");
        lookUp(TestServer.ROOT + "/missing");
        assertEquals(TestServer.ROOT + "/bad -1", results.get(0));
        // The blank page gives two results: StreamMetadata.empty() at index 1, then error -3 at
        // index 2. The missing page's -2 is read at index 4.
        assertSame(StreamMetadata.empty(), results.get(1));
        assertEquals(TestServer.ROOT + "/empty -3", results.get(2));
        assertEquals(TestServer.ROOT + "/missing -2", results.get(4));
    }

    static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    String tags(TrackInfo info) {
        return info.artist + "/" + info.album + "/" + info.year + "/" + info.genre;
    }

    @Test
    public void tagLookupsReadArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio332370/playlist_811319_714185_332370/morning.wav");
        // The shadow gives metadata only for a source equal to the one registered, so this uses
        // the same descriptor, offset and length that the task is given.
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        new LocalTrackInfoTask(results::add).execute(fd);

        String url = TestServer.ROOT + "/Audio332370/river.wav";
        // Built from the URL and an empty header map, so it matches the source the web task sets.
        tag(DataSource.toDataSource(url, new HashMap<String, String>()));
        new WebTrackInfoTask(results::add).execute(url);
        // Nothing is registered for this URL.
        new WebTrackInfoTask(results::add).execute(TestServer.ROOT + "/untagged.wav");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The Bells/Mornings/2018/", tags((TrackInfo) results.get(0)));
        assertEquals("The Bells/Mornings/2018/", tags((TrackInfo) results.get(1)));
        // Untagged fields come back as empty strings, not null, or the string would contain
        // "null". Genre is never tagged, so every line ends with a slash.
        assertEquals("///", tags((TrackInfo) results.get(2)));
    }

    @Test
    public void cancelStopsALookupBeforeItsCallback() throws Exception {
        serveStatus("/good", "<html><body>1,1,1,1,1,64,x</body></html>");
        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
        task.execute(TestServer.ROOT + "/good");
        // By now the in-place executor has already run the fetch. Cancelling before the looper
        // idles still keeps both onMetadata and onError from being called.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.size());
        // A line with only three fields parses to null.
        assertNull(StreamMetadata.parse("1,2,3"));
    }
}
