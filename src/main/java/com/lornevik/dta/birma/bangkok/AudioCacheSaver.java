/*
 * Turns the AUDIO_CACHE parcel back into an AudioCacheMap and writes one JSON object per entry, in
 * the map's order. It then broadcasts the outcome with the file name, so AudioCacheLoader can read
 * the same file later.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE index to FILENAME in the app's private files as JSON, and broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheLoader reads and sends this same extra, so both services name the file the same
	 * way.
	 */
	static final String EXTRA_FILENAME = "com.lornevik.dta.birma.bangkok.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A missing extra leaves map null; the loop below then throws, and the RuntimeException
		// catch reports ERROR.
		AudioCacheMap map = intent.getParcelableExtra("com.lornevik.dta.birma.bangkok.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier contents of the file.
		try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			JSONArray entries = new JSONArray();
			for (CacheItem item : map.items()) {
				entries.put(new JSONObject().put("uri", item.uri).put("path", item.path)
						.put("progress", item.progress).put("status", item.status.name())
						.put("downloaded", item.downloaded));
			}
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
