/*
 * Runs download requests one at a time on the service's worker thread, but catches cancel requests
 * as soon as they arrive. onStartCommand records a cancelled URI in a set it shares with the
 * worker, and the copy loop in onHandleIntent checks that set before writing each buffer. The
 * outcome is broadcast with the request's URI, path and autoplay flag repeated in it.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written under a temporary name and renamed when
 * it is complete. A CANCEL for a URI stops its download, or keeps it from starting.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.lornevik.dta.birma.bangkok.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence synchronized. An entry stays until a download of that URI removes it,
	 * so a cancel sent before the download starts still stops it after its first read.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here, not in onHandleIntent, because that runs only after the download in
		// progress has finished, too late to stop it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach the queue through super.onStartCommand, but their work is
		// already done.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File target = new File(toPath);
		File part = new File(toPath + ".part");

		// An existing file counts as downloaded unless OVERWRITE is set, and nothing is fetched.
		if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent, null);
			return;
		}

		broadcast("DOWNLOADING", intent, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
			// the list lookup.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type + " for " + fromUri);
			}

			part.getParentFile().mkdirs();
			// Bytes go to the .part file, so a partly written file never sits at the target path.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, n);
				}
			}
			// remove both tests and clears the entry, so a later request for the same URI is not
			// cancelled too.
			if (cancelled.remove(fromUri)) {
				part.delete();
				broadcast("CANCELLED", intent, null);
			}
			else if (part.renameTo(target)) {
				broadcast("DOWNLOADED", intent, null);
			}
			else {
				throw new IOException("Cannot write " + toPath);
			}
		}
		catch (IOException e) {
			// HTTP errors, refused types, failed renames and stream failures all end here and drop
			// whatever part was written.
			part.delete();
			broadcast("ERROR", intent, e.getMessage());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String name, Intent request, String errorMessage) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		if (errorMessage != null) {
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}
}
