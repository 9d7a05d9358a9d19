/*
 * Receives push messages through the C2DM base receiver and stores the registration id through
 * GCMUtils. Each message's payload is decoded, parsed as JSON and handed to PushMessageActivity,
 * either by launching it at once or through a status-bar notification that opens it on tap. A
 * per-instance counter is used both as the notification id and as the PendingIntent request code,
 * so successive messages get separate entries.
 */
package com.miletor.fr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miletor.utils.Utils;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.GCMUtils;

import java.io.IOException;

import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
    
    /**
     * Incremented before each message is handled, so the first message uses 102. Being an instance
     * field, it restarts at 101 whenever a new receiver object is created.
     */
    private int initialValue = 101;

     
    public C2DMReceiver() {
        super("YOUR_GCM_SENDER_ID");
    }
 
    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        GCMUtils.setRegId(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The payload extra is turned into a string and decoded by Utils before
            // handleNotification parses it as JSON.
            handleNotification(Utils.getDecodedString(extras.get("payload").toString()));
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e("C2DM", "Error occured!!!");
    }
    
    private void handleNotification(String data) {
        try {
            initialValue ++;
            JSONObject jo = new JSONObject(data);
            // Missing keys fall back to optString's empty string and optBoolean's false, so a
            // payload without is_dialog always takes the notification path.
            String title = jo.optString("title");
            String message = jo.optString("message");
            String imageUrl = jo.optString("image");  
            boolean isDialog = jo.optBoolean("is_dialog");
            
            Intent contentIntent = new Intent(this, PushMessageActivity.class);
            contentIntent.putExtra("KEY_GCM_TITLE", title);
            contentIntent.putExtra("KEY_GCM_MESSAGE", message);
            contentIntent.putExtra("KEY_GCM_IMAGE_URL", imageUrl); 
            contentIntent.putExtra("KEY_GCM_NOTIFICATION_ID", initialValue); 
            contentIntent.putExtra("KEY_GCM_IS_DIALOG", isDialog); 
            // NEW_TASK is needed because startActivity below is called from a receiver context
            // rather than an Activity.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            
            if(isDialog) {
                startActivity(contentIntent);
            } else {
                // The counter as request code keeps each message's PendingIntent distinct, so
                // FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier notification.
                PendingIntent appIntent = 
                    PendingIntent.getActivity(this, initialValue, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
                                
                Notification notification = 
                    new Notification(com.miletor.fr.R.drawable.icon, null, System.currentTimeMillis());
                notification.setLatestEventInfo(this, title, message, appIntent);
                notification.contentIntent = appIntent;  
                     
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(initialValue, notification);
            }
        } catch(Exception e) {
            // A parse or notification failure is only printed and the message is dropped.
            e.printStackTrace();
        }
    }
}
