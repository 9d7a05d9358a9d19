/*
 * Reports an exception to a collection server in the background when the device is online, and
 * always prints it locally first. The app tag is the last package-name segment joined to the
 * version code, posted with device info and the exception text as form fields.
 */
package com.miletor.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogUtils {
	private static final String SERVER_URL = "https://reports.example/collect";

	/**
	 * Any failure while building or sending the report is caught and only printed.
	 */
	public static void log(final Context context, final Exception exception) {
		exception.printStackTrace();
		if (Utils.isDeviceOnline(context)) {
			new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {
					try {
						String appTag = context.getApplicationContext()
								.getPackageName();
						// A package "com.miletor.fr" with version code 12 gives the tag "fr_12".
						appTag = appTag.substring(appTag.lastIndexOf(".") + 1)
								+ "_"
								+ context.getPackageManager()
										.getPackageInfo(
												context.getPackageName(), 0).versionCode;

						List<NameValuePair> postParameteList = new ArrayList<NameValuePair>();
						postParameteList.add(new BasicNameValuePair("c", "al"));
						postParameteList.add(new BasicNameValuePair("aid",
								appTag));
						postParameteList.add(new BasicNameValuePair("el",
								Utils.getDeviceInfo() + ", "
										+ Utils.getException(exception)));

						HttpUtils.executeHttpPostAsString(SERVER_URL,
								postParameteList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}

}
