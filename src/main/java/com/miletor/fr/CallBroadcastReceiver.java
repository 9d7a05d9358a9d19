/*
 * Each time a broadcast arrives, registers the single static PhoneListener with the
 * TelephonyManager for call-state changes, so repeated broadcasts always pass the same listener
 * object.
 */
package com.miletor.fr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {  
    private static final PhoneListener phoneListener = new PhoneListener();

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = 
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        Log.d("PhoneStateReceiver::onReceive", "set PhoneStateListener");
    }
}
