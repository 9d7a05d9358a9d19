// Stand-in for Google Analytics v3's EasyTracker: one tracker per process that only writes each
// hit to the log; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * The context is ignored here; the real EasyTracker reads its analytics.xml settings through
	 * it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void send(Map<String, String> params) {
		Log.i("EasyTracker", "hit " + params);
	}
}
