/*
 * Stores a push registration id in the default shared preferences after sending it with the device
 * info to a server through HttpUtils, and reads the stored id back.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.preference.PreferenceManager;

import com.miletor.utils.HttpUtils;
import com.miletor.utils.Utils;

public class GCMUtils {
	public static final boolean setRegId(Context context, String regId) {
		boolean stored = false;
		try {
			// submitPushKey catches its own exceptions, so a failed upload still lets the id be
			// stored.
			submitPushKey(context, regId);
			stored = PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_REGISTRATION_ID",
					regId).commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// True only when the preference commit succeeded.
		return stored;
	}

	public static final String getRegId(Context context) {
		// Null until setRegId has stored an id.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_REGISTRATION_ID",
				null);
	}

	private static void submitPushKey(Context context, String pushKey) {
		try {
			HttpUtils.submitPushKey("FR", pushKey, Utils.getDeviceInfo());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
