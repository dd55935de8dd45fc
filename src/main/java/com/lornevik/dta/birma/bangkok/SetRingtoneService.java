/*
 * Handles each request on the service's worker thread. It picks the shared folder from the sound
 * type, copies the asset or web file into it, adds a media store row flagged with that type, and
 * sets that row as the system default. Both the success and the failure broadcast carry the
 * requested type, so a receiver can tell which sound they concern.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound, registers it with the media store and makes it the default,
 * then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.lornevik.dta.birma.bangkok.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// TYPE_ALARM and TYPE_NOTIFICATION pick their own folders; any other type value goes
			// to the ringtones folder.
			String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES);
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The file keeps the URI's last path segment: "sounds/bell.mp3" gives "bell.mp3", and
			// a URI without '/' is used whole. A file of that name is overwritten.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			File file = new File(dir, name);

			// Assets are read from the playlist's folder: folder "screen1" with URI "bell.mp3"
			// opens "screen1/bell.mp3". Other tracks are fetched from their URL.
			try (InputStream in = item.isAsset()
					? getAssets().open((folder != null && folder.length() > 0 ? folder + "/" : "") + item.uri)
					: new URL(item.uri).openStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}

			ContentValues values = new ContentValues();
			// Before Android 10 the row names the file by its absolute path; from Android 10 on it
			// names the folder relative to shared storage instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e) {
			// The success intent is replaced, so a failed request broadcasts ERROR instead of
			// RINGTONE_SET.
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		sendBroadcast(result);
	}
}
