package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colour look-ups from the app's themes, used to tint the player controls like the toolbar.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme or style that a theme attribute names, or 0. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed, so a theme attribute that points to another gives the final
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of a theme attribute, or 0 when the theme has none. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Missing attributes give 0, which as a colour is transparent black.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour resource is read through the theme; otherwise the value itself holds the
		// colour.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/** The text colour of a theme: the colour of active controls on it. */
	public static int getPrimaryColor(Context themedContext) {
		return getAttrColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The active colour half-way to the theme's background: the colour of inactive controls. */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		int background = getAttrColor(themedContext, android.R.attr.colorBackground);
		// Each channel is averaged, keeping the active alpha: white on black gives (255 + 0) / 2 =
		// 127 per channel.
		return Color.argb(Color.alpha(activeColor),
				(Color.red(activeColor) + Color.red(background)) / 2,
				(Color.green(activeColor) + Color.green(background)) / 2,
				(Color.blue(activeColor) + Color.blue(background)) / 2);
	}
}
