package com.miletor.fr;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletor.utils.HttpUtils;

/**
 * Shows a push message: its title, text and image, as a screen or as a dialog.
 */
public class PushMessageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		boolean isDialog = intent.getBooleanExtra("KEY_GCM_IS_DIALOG", false);
		if (isDialog) {
			setTheme(android.R.style.Theme_Holo_Light_Dialog);
		}
		super.onCreate(savedInstanceState);
		try {
			setContentView(isDialog ? R.layout.push_dialog : R.layout.push_activity);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("KEY_GCM_NOTIFICATION_ID", 0));
			((TextView) findViewById(R.id.title_text_view)).setText(intent.getStringExtra("KEY_GCM_TITLE"));
			((TextView) findViewById(R.id.message_text_view)).setText(intent.getStringExtra("KEY_GCM_MESSAGE"));
			findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			final String imageUrl = intent.getStringExtra("KEY_GCM_IMAGE_URL");
			if (imageUrl != null && imageUrl.length() > 0) {
				new AsyncTask<String, String, Bitmap>() {
					@Override
					protected Bitmap doInBackground(String... params) {
						try {
							byte[] data = HttpUtils.getHttpResponse(imageUrl);
							return BitmapFactory.decodeByteArray(data, 0, data.length);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						if (bitmap != null) {
							((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
						}
					}
				}.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
