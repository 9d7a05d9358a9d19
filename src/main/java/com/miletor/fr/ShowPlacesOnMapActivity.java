/*
 * Shows places found around a coordinate on a Google map and lets the user open details or a route
 * for each one. onCreate reads the font factor and the coordinate from the launching intent, sets
 * up the map and its marker click listener, then starts a place search. Each result becomes a
 * marker, and the marker-to-result map links it back to its result. After markers exist, a
 * background task downloads each result's icon into the same result objects, which the dialogs
 * read later. Details come from a second lookup and fill a full-screen dialog whose review list is
 * built by the inner adapter.
 */
package com.miletor.fr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.HttpUtils;
import com.miletor.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.utils.search.OnFindDetailsListener;
import com.utils.search.OnSearchCompleteListener;
import com.utils.search.SearchResult;
import com.utils.search.SearchUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPlacesOnMapActivity extends FragmentActivity {

	/**
	 * Zoom for the first camera move only; a non-empty search result later reframes the camera to
	 * fit all markers.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	/**
	 * Taken from the intent extras, defaulting to 0 when absent; used as the search centre and
	 * later as the start point of a route.
	 */
	private double latitude;
	private double longitude;
	private GoogleMap mMap;
	private SharedPreferences sharedPreferences;
	/**
	 * Title size in pixels before the font factor is applied.
	 */
	private float textSize1;
	/**
	 * Review base size in pixels with the font factor already applied; the adapter scales it again
	 * per field.
	 */
	private float size;
	private SupportMapFragment supportMapFragment;
	/**
	 * Refilled on each search result and read by index from the icon-loading task, so the same
	 * SearchResult objects carry the downloaded bitmaps.
	 */
	private List<SearchResult> searchResults = new ArrayList<SearchResult>();
	/**
	 * Lets the click listener find the result behind a tapped marker; markers not in it get no
	 * dialog.
	 */
	private Map<Marker, SearchResult> map = new HashMap<Marker, SearchResult>();
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is only printed, so the activity can remain partly initialised,
		// for example without a map listener.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rd_show_places_on_map);
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			textSize1 = getResources().getDimensionPixelSize(R.dimen.text_size_1);
			float factor = sharedPreferences.getFloat("KEY_FONT_FACTOR_OTHETRS", Constants.DEFAULT_FONT_FACTOR_OTHETRS);
			// For example, a 20 px text_size_5 with factor 1.5 gives size 30, so review rows later
			// use 21, 24 and 18 px.
			size = getResources().getDimensionPixelSize(R.dimen.text_size_5) * factor ;
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
			latitude = getIntent().getDoubleExtra("KEY_LATITUDE", 0);
			longitude = getIntent().getDoubleExtra("KEY_LONGITUDE", 0);
			supportMapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map));
			// When getMap returns null, no listener is set and no search runs; only the title and
			// sizes are prepared.
			mMap = supportMapFragment.getMap();
			if (mMap != null) {
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						latitude, longitude), DEFAULT_ZOOM_LEVEL));
				// Returning true for a known marker consumes the tap, so the map's default marker
				// behaviour is skipped; unknown markers return false and keep it.
				mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
						boolean retVal = false;
						final SearchResult searchResult = map.get(marker);
						if (searchResult != null) {
							retVal = true;
							
							// The first button listener opens the details lookup, and the second
							// starts the route screen.
							DialogUtils.showPlaceDialog(ShowPlacesOnMapActivity.this, searchResult.getIconBitmap(), searchResult.getName(), searchResult.getVicinity(), 
									new DialogUtils.OnDialogButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
									try {
										showDetails(searchResult);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, new DialogUtils.OnDialogButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
									try {
										// The place goes in the plain keys and the search centre
										// in the "_2" keys.
										Intent intent = new Intent(ShowPlacesOnMapActivity.this, ShowRouteOnMapActivity.class);
										intent.putExtra("KEY_LATITUDE",searchResult.getLat());
										intent.putExtra("KEY_LONGITUDE",searchResult.getLng());
										intent.putExtra("KEY_LATITUDE_2",latitude);
										intent.putExtra("KEY_LONGITUDE_2",longitude);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						return retVal;
					}
				});
				// The search starts only after the listener is in place, so markers can be tapped
				// as soon as they appear.
				searchRestaurantsResults(latitude, longitude);
			}
			
			Drawable defaultMarker = getResources().getDrawable(
					R.drawable.pin);
			defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
					defaultMarker.getIntrinsicHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onDestroy() {
		try {
			// The map fragment is removed in a committed transaction before super.onDestroy; any
			// exception here is printed and destruction continues.
			FragmentManager fm =  getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(supportMapFragment);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Builds a pipe-joined type filter from the stored JSON array, then runs the place search
	 * around the given point with the stored radius and an empty title.
	 */
	private void searchRestaurantsResults(double latitude, double longitude) {
		String title = "";
		int searchingRadious = sharedPreferences.getInt("KEY_SEARCHING_RADIOUS", Constants.DEFAULT_SEARCHING_RADIOUS);
		
		String types = null;
		try {
			// Example: a stored ["cafe","bar"] yields "cafe|bar", which URL encoding turns into
			// "cafe%7Cbar". If the JSON fails to parse partway, the types gathered so far are
			// kept.
			JSONArray jTypes = new JSONArray(sharedPreferences.getString("KEY_SELECTED_TYPES",
					Constants.DEFAULT_SELECTED_TYPES));
			for (int i = 0, len = jTypes.length(); i < len; i++) {
						if (types == null) {
							types = jTypes.getString(i);
						} else {
							types += "|" + jTypes.getString(i);
						}
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no types parsed, an empty filter is sent rather than null.
		if(types==null){
			types = "";
		}
		SearchUtils.search(URLEncoder.encode(title), this, new OnSearchCompleteListener() {
			public void onError(String error) {
				DialogUtils
				.showAlertMessage(
						ShowPlacesOnMapActivity.this,
						error);
			}

			// The shared list and the marker map are cleared before refilling, so a later result
			// replaces the old entries in both.
			public void onResult(List<SearchResult> searchResults) {
				try {
					ShowPlacesOnMapActivity.this.searchResults.clear();
					map.clear();
					ShowPlacesOnMapActivity.this.searchResults.addAll(searchResults);
					// Every result point is included, so the built bounds cover all markers, and
					// the camera fits them with 50 px padding.
					Builder builder = new LatLngBounds.Builder();
					for (int i = 0; i < searchResults.size(); i++) {
						SearchResult searchResult = searchResults.get(i);

						LatLng latLng = new LatLng(
								searchResult.getLat(), searchResult.getLng());
						builder.include(latLng);
						MarkerOptions markerOptions = new MarkerOptions();
				              // The pin resource is decoded again for each marker.
				              markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin)));
				              markerOptions.position(latLng);
						Marker marker = mMap
								.addMarker(markerOptions);
						map.put(marker, searchResult);
					}
					// Bounds can only be built when at least one point was included
					if (searchResults.size() > 0) {
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
								builder.build(), 50));
					}
					
					// An empty result shows an alert and returns before icon loading, so no
					// background task starts.
					if (searchResults.size() == 0) {
						DialogUtils
								.showAlertMessage(
										ShowPlacesOnMapActivity.this,
										getString(R.string.no_place_found));
						return;
					}
					loadImages();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true, latitude, longitude, searchingRadious,URLEncoder.encode(types));
		
	}
	
	
	/**
	 * Runs an AsyncTask that fetches each result's icon URL and stores the decoded bitmap on that
	 * result.
	 */
	private void loadImages() {
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					// The count is fixed when the loop starts. The loop stops early once the
					// activity is finishing. Because one try wraps the whole loop, a failed
					// download or decode ends it, and the remaining results keep no bitmap.
					for (int i = 0, len =  ShowPlacesOnMapActivity.this.searchResults.size(); i < len ; i++) {
						if(isFinishing()){
							return null;
						}
						String url = ShowPlacesOnMapActivity.this.searchResults.get(i).getIcon();
						byte[] bytes = HttpUtils.getHttpResponse(url);
						ShowPlacesOnMapActivity.this.searchResults.get(i).setIconBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			}.execute();
	}
	
	/**
	 * Looks up details by the result's reference. A found response goes to the two-argument
	 * overload, and not-found or error responses show an alert.
	 */
	private void showDetails(final SearchResult searchResult) {
		try {
			SearchUtils.searchDetails(searchResult.getReference(), ShowPlacesOnMapActivity.this, new OnFindDetailsListener() {
				
				@Override
				public void onDetailsNotFound() {
						DialogUtils
						.showAlertMessage(
								ShowPlacesOnMapActivity.this,
								getString(R.string.no_place_found));
				}
				
				@Override
				public void onDetailsFound(JSONObject jResp) {
					showDetails(searchResult, jResp);
				}
				
				@Override
				public void onError(String error) {
					DialogUtils
					.showAlertMessage(
							ShowPlacesOnMapActivity.this,
							error);
				}
			}, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a full-screen dialog from the details response. If "result" is missing, getJSONObject
	 * throws, the exception is printed, and no dialog is shown.
	 */
	private void showDetails(SearchResult searchResult, JSONObject jDetails) {
		try {
			final  Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View v = LayoutInflater.from(this).inflate(R.layout.place_details_layout, null);
			dialog.setContentView(v);
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
			dialog.setCancelable(true);
			ViewAnimator vfDialog = (ViewAnimator) dialog.findViewById(R.id.vf_dilag);
			TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text_view);
			titleTextView.setText(searchResult.getName());
			ImageView ivIcon = (ImageView) dialog.findViewById(R.id.iv_place_icon);
			// Icons that are not yet downloaded, or that failed, fall back to a bundled drawable.
			if(searchResult.getIconBitmap()==null){
				ivIcon.setImageResource(R.drawable.places_of_interest);
			} else {
				ivIcon.setImageBitmap(searchResult.getIconBitmap());
			}
			TextView messageTextView = (TextView) dialog.findViewById(R.id.message_text_view);
			messageTextView.setText(searchResult.getVicinity());
			TextView phoneNoTextView = (TextView) dialog.findViewById(R.id.phone_no_text_view);
			JSONObject jResult = jDetails.getJSONObject("result");
			String internationalPhoneNumber = null;
			// optString returns an empty string for absent keys, so the length checks choose the
			// international number first, then the formatted one, and otherwise hide the view.
			String formattedPhoneNumber = jResult.optString("formatted_phone_number");
			internationalPhoneNumber = jResult.optString("international_phone_number");
			if(internationalPhoneNumber.length()>0){
				// Wrapping the number in <u> makes Html.fromHtml produce an UnderlineSpan over it.
				// A ClickableSpan is then laid over the same range, so tapping dials "tel:" plus
				// exactly that text.
				String htmlText = "<u>"+internationalPhoneNumber+"</u>";
				Spanned text = Html.fromHtml(htmlText);
				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
				UnderlineSpan[] underlines = strBuilder.getSpans(0, text.length(), UnderlineSpan.class);   // get all spans
	            for(final UnderlineSpan span: underlines) {
	                final int start = strBuilder.getSpanStart(span);
	                final int end = strBuilder.getSpanEnd(span);
	                final int flags = strBuilder.getSpanFlags(span);
	                ClickableSpan myActivityLauncher = new ClickableSpan() {
	                    public void onClick(View view) {
	                    	try {
	                    		String phoneNo = strBuilder.subSequence(start, end).toString();
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNo));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
	                    }
	                };
	                strBuilder.setSpan(myActivityLauncher, start, end, flags);
	            }
	            phoneNoTextView.setText(strBuilder);  // and set it
	            // LinkMovementMethod is required for ClickableSpan taps to reach onClick; without
	            // it the text is only underlined.
	            phoneNoTextView.setMovementMethod(LinkMovementMethod.getInstance());
				phoneNoTextView.setVisibility(View.VISIBLE);
			} else if(formattedPhoneNumber.length()>0){
				String htmlText = "<u>"+formattedPhoneNumber+"</u>";
				Spanned text = Html.fromHtml(htmlText);
				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
				UnderlineSpan[] underlines = strBuilder.getSpans(0, text.length(), UnderlineSpan.class);   // get all spans
	            for(final UnderlineSpan span: underlines) {
	                final int start = strBuilder.getSpanStart(span);
	                final int end = strBuilder.getSpanEnd(span);
	                final int flags = strBuilder.getSpanFlags(span);
	                ClickableSpan myActivityLauncher = new ClickableSpan() {
	                    public void onClick(View view) {
	                    	try {
	                    		String phoneNo = strBuilder.subSequence(start, end).toString();
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNo));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
	                    }
	                };
	                strBuilder.setSpan(myActivityLauncher, start, end, flags);
	            }
	            phoneNoTextView.setText(strBuilder);  // and set it
	            phoneNoTextView.setMovementMethod(LinkMovementMethod.getInstance());
				phoneNoTextView.setVisibility(View.VISIBLE);
			} else {
				phoneNoTextView.setVisibility(View.GONE);
			}
			
			TextView websiteTextView = (TextView) dialog.findViewById(R.id.website_text_view);
			RatingBar rating = (RatingBar) dialog.findViewById(R.id.rating_bar);
			// isNull is true both when the key is absent and when it holds JSON null, so either
			// case hides the rating.
			if(jResult.isNull("rating")){
				rating.setVisibility(View.GONE);
			} else {
				rating.setVisibility(View.VISIBLE);
				rating.setRating((float) jResult.optDouble("rating"));
			}
			if(jResult.isNull("website") == false ){
				// The same underline-to-click pattern as for the phone number, but the tap opens
				// the website text as a URI with ACTION_VIEW.
				String htmlText = "<u>"+jResult.optString("website")+"</u>";
				Spanned text = Html.fromHtml(htmlText);
				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
				UnderlineSpan[] underlines = strBuilder.getSpans(0, text.length(), UnderlineSpan.class);   // get all spans
	            for(final UnderlineSpan span: underlines) {
	                final int start = strBuilder.getSpanStart(span);
	                final int end = strBuilder.getSpanEnd(span);
	                final int flags = strBuilder.getSpanFlags(span);
	                ClickableSpan myActivityLauncher = new ClickableSpan() {
	                    public void onClick(View view) {
	                    	try {
	                    		String url= strBuilder.subSequence(start, end).toString();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
	                       
	                    }
	                };
	                strBuilder.setSpan(myActivityLauncher, start, end, flags);
	            }
	            websiteTextView.setText(strBuilder);  // and set it
				websiteTextView.setMovementMethod(LinkMovementMethod.getInstance());
				websiteTextView.setVisibility(View.VISIBLE);
			} else {
				websiteTextView.setVisibility(View.GONE);
			}
			
			
			// A missing reviews key becomes an empty array, so the adapter reports zero rows
			// instead of failing.
			JSONArray jReviews = jResult.has("reviews") ? jResult.getJSONArray("reviews") : new JSONArray();
			
			ListView reviewsListView = (ListView) dialog.findViewById(R.id.list_view);
			PlaceDetailsAdapter placeDetailsAdapter = new PlaceDetailsAdapter(this, jReviews);
			reviewsListView.setAdapter(placeDetailsAdapter);
			
			// Child 0 is shown when the result object has any key, and child 1 only when it is
			// empty.
			if(jResult.length()>0){
				vfDialog.setDisplayedChild(0);
			} else {
				vfDialog.setDisplayedChild(1);
			}
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Turns the reviews JSON array into list rows, one per element, sized from the activity's
	 * scaled review size.
	 */
	public class PlaceDetailsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private JSONArray jReviews;
		/**
		 * Formats review times in the device's default time zone and locale.
		 */
		private SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		public PlaceDetailsAdapter(Context context, JSONArray jReviews) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.jReviews = jReviews;
		}
		
		@Override
		public int getCount() {
			return jReviews.length();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null when the position is out of range or the element is not an object.
			JSONObject jObject = null; 
			try {
				jObject = jReviews.getJSONObject(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jObject;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder;
				// A new row is inflated only when there is no recycled view. Its child views are
				// cached in a ViewHolder tag so recycled rows skip the lookups.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.place_details_content, null);
					holder = new ViewHolder();
					holder.tvReview = ((TextView) convertView.findViewById(R.id.tv_comments));
					holder.tvAuthor = ((TextView) convertView.findViewById(R.id.tv_author));
					holder.tvDate = ((TextView) convertView.findViewById(R.id.tv_date));
					holder.ratingBar = ((RatingBar) convertView.findViewById(R.id.rating_bar));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				JSONObject jReview = jReviews.getJSONObject(position);
				holder.tvReview.setText(jReview.optString("text"));
				holder.tvAuthor.setText(jReview.optString("author_name"));
				// "time" is read as seconds and multiplied by 1000 for Date's milliseconds. If the
				// key is missing, getLong throws, so the rating and sizes for that row are left as
				// the recycled view had them.
				holder.tvDate.setText(SDF.format(new Date(jReview.getLong("time")*1000)));
				holder.ratingBar.setRating((float) jReview.optDouble("rating"));
				// Review, author and date use 0.7, 0.8 and 0.6 of size, keeping the user's font
				// factor.
				holder.tvReview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.7f);
				holder.tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.8f);
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.6f);
				Utils.initListItemBackground(convertView, position, jReviews.length(), true);
				convertView.setClickable(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Holds the four views of one review row between getView calls.
		 */
		class ViewHolder {
			TextView tvReview;
			TextView tvAuthor;
			TextView tvDate;
			RatingBar ratingBar;
			
		}
		
	}
	
}
