package com.lornevik.dta.birma.bangkok;

/**
 * The largest bitmap the device can draw, measured by MaxTextureSizeLinearLayout; 0 until then.
 */
public final class MaxTextureSize {
	/**
	 * Static so every screen reads the one measured size; 0 means not measured yet.
	 */
	public static int maxWidth;
	public static int maxHeight;

	private MaxTextureSize() {
	}
}
