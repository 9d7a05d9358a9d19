/*
 * Three static lookups against Google Maps web services: a paged nearby-place search capped at ten
 * results, a geocoding of an address to its first match, and a fetch of place details by
 * reference. Each checks connectivity first; when offline it calls the listener's onError at once,
 * on the caller's thread. Otherwise an AsyncTask can show a spinner in onPreExecute. It fetches
 * and parses JSON in doInBackground, keeping results and any exception in its own fields. In
 * onPostExecute it dismisses the spinner and calls one listener callback, and a stored exception
 * takes priority over results.
 */
package com.utils.search;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.HttpUtils;
import com.miletor.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUtils {
	private static final String KEY="YOUR_API_KEY";  
	/**
	 * Filled with Locale.US so the coordinates keep a decimal point whatever the device locale.
	 */
	private static final String PLACE_URL_FORMAT="https://maps.googleapis.com/maps/api/place/search/json?key=%s&location=%f,%f&radius=%d&sensor=false&name=%s&types=%s";
	private static final String PLACE_DETAILS_URL_FORMAT="https://maps.googleapis.com/maps/api/place/details/json?reference=%s&sensor=true&key=%s";
	private static final String LOCATION_URL_FORMAT="http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true";

	/**
	 * Upper bound on collected places, spread over as many pages as needed.
	 */
	private static final int MAX_RESULT=10;
	
	/**
	 * lat and lon give the search centre and rad the radius. Callbacks on oscl run on the UI
	 * thread from onPostExecute.
	 */
	public static final void search(final String name,final Context context,final OnSearchCompleteListener oscl,final boolean showProgressDialog,final double lat,final double lon,final int rad,final String types){
		if(Utils.isDeviceOnline(context)){
			new AsyncTask<String, String, String>() {
				// Created only when showProgressDialog is true, and dismiss is guarded by the same
				// flag.
				private DialogUtils.SpinnerProgressDialog progressDialog;
				private Exception exception;

				@Override
				protected void onPreExecute() {
					if(showProgressDialog){
						progressDialog=DialogUtils.getProgressDialog(context);
						progressDialog.show();
					}
				}
				// Written in doInBackground and read in onPostExecute. AsyncTask runs them in that
				// order.
				private List<SearchResult> results;

				@Override
				protected String doInBackground(String... params) {
					try{
						results=new ArrayList<SearchResult>();
						String url=String.format(Locale.US,PLACE_URL_FORMAT,KEY,lat,lon,rad,name,types);
						String nextToken=null;
						// follows the result pages until enough results are collected
						while(results.size()<MAX_RESULT){
							String curUrl=url;
							if(nextToken!=null){
								// Each page request is the base URL plus the token from the
								// previous page.
								curUrl=url+"&pagetoken="+nextToken;
							}
							// The key is masked before the URL goes to the log.
							Log.i("DREG", "curUrl="+curUrl.replace(KEY, "***"));
							String resp=HttpUtils.getHttpResponseString(curUrl);
							JSONObject jo=new JSONObject(resp);
							JSONArray ja=jo.getJSONArray("results");
							// optString gives an empty string when no further page exists, and
							// that ends the loop below.
							nextToken=jo.optString("next_page_token");
							// Stops partway through a page once the cap is hit, so a first page of
							// twenty entries yields ten results.
							for(int i=0;i<ja.length()&&results.size()<MAX_RESULT;i++){
								// An entry without geometry or location throws here and is
								// skipped, while the other entries are kept.
								try{
									JSONObject res=ja.getJSONObject(i);
									String nm=res.optString("name");
										SearchResult result=new SearchResult();
										JSONObject loc=res.getJSONObject("geometry").getJSONObject("location");
										// The opt getters return defaults instead of throwing: 0
										// for the id, NaN for a missing rating or coordinate, an
										// empty string for text, and null for types.
										result.id=res.optLong("id");
										result.lat=loc.optDouble("lat");
										result.lng=loc.optDouble("lng");
										result.icon=res.optString("icon");
										result.name=nm;
										result.reference=res.optString("reference");
										result.vicinity=res.optString("vicinity");
										result.types=res.optJSONArray("types");
										result.rating=res.optDouble("rating");
										results.add(result);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(nextToken==null||nextToken.length()==0||results.size()>=MAX_RESULT){
								// Both exits return null, because the outcome travels in results
								// and exception.
								return null;
							}
							// the next page token needs a moment before it becomes valid
							Thread.sleep(1100);							
						}						
					}
					catch (Exception e) {
						// Results already collected are dropped from the callback, because
						// onPostExecute checks exception first.
						exception=e;
						e.printStackTrace();
					}
					return null;
					
				}
				@Override
				protected void onPostExecute(String result) {
					try{
						if(showProgressDialog){
							progressDialog.dismiss();
						}
						if(exception!=null){
							oscl.onError(exception.getMessage());
						}
						else if(results.size()>0){
							oscl.onResult(results);
						}
						else{
							// A request that succeeded with zero places is reported as an error
							// with a localized message.
							oscl.onError(context.getString(R.string.no_place_found));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
		else{
			oscl.onError(context.getString(R.string.go_online_for_all_features));
		}
	}
	
	/**
	 * Resolves a free-text address to coordinates and a formatted address through the geocoding
	 * service.
	 */
	public static final void searchLocation(final String name,final Context context,final OnFindLocationListener ofll,final boolean showProgressDialog){
		if(Utils.isDeviceOnline(context)){
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog progressDialog;
				private Exception exception;

				@Override
				protected void onPreExecute() {
					if(showProgressDialog){
						progressDialog=DialogUtils.getProgressDialog(context);
						progressDialog.show();
					}
				}
				private boolean locationFound;
				private double latitude;
				private double longitude;
				private String formattedAddress;

				@Override
				protected String doInBackground(String... params) {
					try{
						locationFound=false;
						// The name is URL-encoded so spaces and other symbols survive in the query
						// string.
						String url=String.format(Locale.US,LOCATION_URL_FORMAT,URLEncoder.encode(name));
						String resp=HttpUtils.getHttpResponseString(url);
						JSONObject jo=new JSONObject(resp);
						JSONArray ja=jo.getJSONArray("results");
						// Only the first match is used, even when several come back.
						locationFound=ja.length()>0;
						if(locationFound){
							JSONObject jObj=ja.getJSONObject(0);
							JSONObject loc=jObj.getJSONObject("geometry").getJSONObject("location");
							// getDouble and getString throw when a field is missing, which routes
							// the lookup to onError.
							latitude=loc.getDouble("lat");
							longitude=loc.getDouble("lng");
							formattedAddress=jObj.getString("formatted_address");
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						exception=e;
					}
					return null;
					
				}
				@Override
				protected void onPostExecute(String result) {
					try{
						if(showProgressDialog){
							progressDialog.dismiss();
						}
						if(exception!=null){
							ofll.onError(exception.getMessage());
						}
						else if(locationFound){
							ofll.onLocationFound(formattedAddress,latitude,longitude);
						}
						else{
							// Reached when the service returned an empty results array.
							ofll.onLocationNotFound();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
		else{
			ofll.onError(context.getString(R.string.go_online_for_all_features));
		}
	}

	
	/**
	 * Sends the whole details response to the listener without parsing its fields.
	 */
	public static final void searchDetails(final String referances,final Context context,final OnFindDetailsListener ofdl,final boolean showProgressDialog){
		if(Utils.isDeviceOnline(context)){
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog progressDialog;
				private Exception exception;

				@Override
				protected void onPreExecute() {
					if(showProgressDialog){
						progressDialog=DialogUtils.getProgressDialog(context);
						progressDialog.show();
					}
				}
				private boolean isOk;
				private JSONObject jo;

				@Override
				protected String doInBackground(String... params) {
					try{
						isOk=false;
						String url=String.format(Locale.US,PLACE_DETAILS_URL_FORMAT,referances,KEY);
						jo=new JSONObject(HttpUtils.getHttpResponseString(url));
						// isOk only means the body parsed as a JSON object. The listener receives
						// that object as a whole, including any status it carries.
						isOk=true;
					}
					catch (Exception e) {
						exception=e;
						e.printStackTrace();
					}
					return null;
					
				}
				@Override
				protected void onPostExecute(String result) {
					try{
						if(showProgressDialog){
							progressDialog.dismiss();
						}
						if(exception!=null){
							ofdl.onError(exception.getMessage());
						}
						else if(isOk){
							ofdl.onDetailsFound(jo);
						}
						else{
							ofdl.onDetailsNotFound();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
		else{
			ofdl.onError(context.getString(R.string.go_online_for_all_features));
		}
	}
}
