package com.miletor.utils;

/**
 * Set from the UI thread, polled by the download and unzip loops.
 */
public class Canceller {
	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCanclled() {
		return cancelled;
	}
}
