package com.miletor.fr;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miletor.utils.Utils;

/**
 * Stops the playback when a call rings or is taken.
 */
public class PhoneListener extends PhoneStateListener {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
			Utils.stopPlaying();
		}
	}
}
