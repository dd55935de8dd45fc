package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The app's accent colour. */
	public static int getAccentColor(Context context) {
		return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
	}

	/** The app's name; the accent colour is for styled text, and plain text leaves it out. */
	public static String getAppName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}

	public static String getVersionName(Context context) {
		try {
			// Asks for the app's own package; if the lookup fails the version is an empty string
			// rather than an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
