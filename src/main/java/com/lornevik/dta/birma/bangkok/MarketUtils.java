package com.lornevik.dta.birma.bangkok;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to the app store that this build is made for, named by R.string.app_market.
 */
public final class MarketUtils {
	private MarketUtils() {
	}

	private static String market() {
		Context context = AndromoApplication.getContext();
		// With no application context the build is taken as a Google Play build.
		return (context != null ? context.getString(R.string.app_market) : "google");
	}

	public static boolean isAmazonMarket() {
		return "amazon".equals(market());
	}

	public static boolean isAlternativeMarket() {
		// Any app_market value other than "google" or "amazon" counts as an alternative store.
		return !"google".equals(market()) && !isAmazonMarket();
	}

	/**
	 * Turns a Play sublink into an Amazon one: "details?id=P" gives "android?p=P" and
	 * "search?q=Q" gives "android?s=Q"; any other sublink gives "".
	 */
	public static String toAmazonLink(String sublink) {
		if (sublink.startsWith("details?id=")) {
			return "android?p=" + sublink.substring("details?id=".length());
		}
		if (sublink.startsWith("search?q=")) {
			return "android?s=" + sublink.substring("search?q=".length());
		}
		return "";
	}

	/**
	 * The alternative store's link for a sublink: R.string.alternative_market_url followed by the
	 * sublink, or null when that store has no link.
	 */
	public static String getAlternativeMarketLink(Context context, String sublink) {
		String url = context.getString(R.string.alternative_market_url);
		// An empty alternative_market_url means the store has no links.
		return (url.length() > 0 ? url + sublink : null);
	}

	/**
	 * Opens the link in the first app that handles it, else the fallback link.
	 */
	public static void openLink(Context context, String link, String fallbackLink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Only the first link is checked for a handler; the fallback is started as it is, and a
		// failure shows a toast.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink));
		}
		// Needed because the context may not be an Activity, e.g. the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
