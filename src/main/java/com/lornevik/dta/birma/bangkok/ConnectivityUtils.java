package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state.
 */
public final class ConnectivityUtils {
	private ConnectivityUtils() {
	}

	/** True when the shared storage, where cached files and sounds go, is mounted. */
	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the device has a connected network. */
	public static boolean isAvailable() {
		// Reads the application context, so it needs no Context from the caller; with no
		// connectivity service it reports no network.
		ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
		return info != null && info.isConnected();
	}
}
