package com.lornevik.dta.birma.bangkok;

/**
 * Attribute sets of the library views, in the index order that the views read.
 */
public final class LibraryR {
	private LibraryR() {
	}

	public static final class styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
