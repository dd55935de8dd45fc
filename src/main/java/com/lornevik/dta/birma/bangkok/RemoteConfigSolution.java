package com.lornevik.dta.birma.bangkok;

/**
 * The remote-configuration solution object, created once when the process starts; this build
 * has no remote configuration.
 */
public final class RemoteConfigSolution {
	private RemoteConfigSolution() {
	}

	/**
	 * INSTANCE is created when Holder is first used, by class initialisation.
	 */
	public static final class Holder {
		public static final RemoteConfigSolution INSTANCE = new RemoteConfigSolution();
	}
}
