// Stand-in for the C2DM/GCM client library's C2DMBaseReceiver: an IntentService that hands the
// push system's registration and message intents to the app's subclass. Nothing connects to a
// push server; the intents come from whoever starts this service.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Unlike the real C2DMBaseReceiver, this keeps no wake lock, stores no registration
			// id, ignores "unregistered" and retries no error.
			if (REGISTRATION_ACTION.equals(intent.getAction())) {
				String registrationId = intent.getStringExtra("registration_id");
				String error = intent.getStringExtra("error");
				if (error != null) {
					onError(this, error);
				} else if (registrationId != null) {
					onRegistered(this, registrationId);
				}
			} else if (RECEIVE_ACTION.equals(intent.getAction())) {
				onMessage(this, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
