/*
 * Runs on the IntentService worker thread. It reads the file named by the FILENAME extra, rebuilds
 * each JSON entry as a CacheItem in a new AudioCacheMap, and broadcasts the map with the outcome.
 * The JSON layout it expects is the one AudioCacheSaver writes.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache index from FILENAME in the app's private files and broadcasts LOADED with
 * it as AUDIO_CACHE (an empty index when there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap map = new AudioCacheMap();
		String result = "LOADED";
		try (InputStream in = openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read reports no more bytes; the whole file is buffered before parsing,
			// since JSONArray needs the complete text.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = new CacheItem(entry.getString("uri"));
				item.path = entry.getString("path");
				item.progress = entry.getInt("progress");
				// A status name that matches no CacheStatus constant throws
				// IllegalArgumentException, which the catch below turns into ERROR.
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.downloaded = entry.getBoolean("downloaded");
				map.put(item);
			}
		}
		catch (FileNotFoundException e) {
			// nothing cached yet
		}
		catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		// The outcome is part of the action, which ends in broadcast.LOADED or broadcast.ERROR.
		Intent broadcast = new Intent("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		broadcast.putExtra("com.lornevik.dta.birma.bangkok.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
