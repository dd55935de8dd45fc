package com.lornevik.dta.birma.bangkok;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: loads in the background from one input and hands the result
 * on in the main thread, unless the lookup was cancelled first.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

	@SafeVarargs
	@Override
	protected final R doInBackground(P... params) {
		// Only the first parameter is used, so execute must be given at least one.
		return load(params[0]);
	}

	/** Runs in the background. */
	protected abstract R load(P param);
}
