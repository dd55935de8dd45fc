package com.lornevik.dta.birma.bangkok;

/**
 * The logging solution object, created once when the process starts.
 */
public final class LogSolution {
	private static LogSolution instance;

	private LogSolution() {
	}

	/**
	 * Synchronized so that two threads asking at once still create only one instance.
	 */
	public static synchronized LogSolution getInstance() {
		if (instance == null) {
			instance = new LogSolution();
		}
		return instance;
	}
}
