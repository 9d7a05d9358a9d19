// Stand-in for the C2DM/GCM client library's C2DMBroadcastReceiver: receives the push system's
// REGISTRATION and RECEIVE broadcasts and hands each intent on to the app's C2DMReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// No wake lock is taken here, unlike the real receiver's runIntentInService.
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}
}
