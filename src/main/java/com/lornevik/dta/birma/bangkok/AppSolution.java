package com.lornevik.dta.birma.bangkok;

/**
 * The app-wide solution object, created once when the process starts.
 */
public final class AppSolution {
	private AppSolution() {
	}

	/**
	 * The class loader initialises Holder only once, so INSTANCE is built a single time.
	 */
	public static final class Holder {
		public static final AppSolution INSTANCE = new AppSolution();
	}
}
