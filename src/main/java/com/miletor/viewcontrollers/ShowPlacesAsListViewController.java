/*
 * Shows places found near a given coordinate as a list, and opens a full-screen details dialog or
 * a route screen for a chosen place. The constructor reads the coordinate and font settings,
 * attaches the list adapter and starts the search. Search results land in the shared searchResults
 * list, which the list adapter reads directly. Icons are then downloaded in the background into
 * those same result objects, and the list is refreshed after each one. Tapping a row's details
 * button fetches the place details and builds the dialog, whose reviews are shown through a second
 * adapter.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.fr.ShowRouteOnMapActivity;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.HttpUtils;
import com.miletor.utils.Utils;
import com.utils.search.OnFindDetailsListener;
import com.utils.search.OnSearchCompleteListener;
import com.utils.search.SearchResult;
import com.utils.search.SearchUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPlacesAsListViewController extends AbstractViewController {

	/**
	 * size is the scaled base text size in pixels that both adapters derive their row text sizes
	 * from; textSize1 is the unscaled title size.
	 */
	private float textSize1, size;
	private TextView titleTextView;
	/**
	 * Filled in place by the search callback and never replaced, because EfficientAdapter reads
	 * this exact list for its count and rows.
	 */
	private List<SearchResult> searchResults = new ArrayList<SearchResult>();
	private ListView listView;
	private EfficientAdapter eAdapter;
	private SharedPreferences sharedPreferences;
	/**
	 * Search origin, kept so the route button can pass it as the second point of the route.
	 */
	private double latitude, longitude;

	public ShowPlacesAsListViewController(
			AbstractTabRootManager tabRootManager, Bundle bundle) {
		super(tabRootManager, R.layout.rd_show_places_as_list);

		// Everything runs inside one try, so an exception at any step skips all later steps,
		// including attaching the adapter and starting the search.
		try {

			sharedPreferences = getSharedPreferences();
			textSize1 = getResources().getDimensionPixelSize(
					R.dimen.text_size_1);
			float factor = sharedPreferences.getFloat(
					"KEY_FONT_FACTOR_OTHETRS", Constants.DEFAULT_FONT_FACTOR_OTHETRS);
			// Example: a factor of 1.2 and a text_size_5 of 20px give a size of 24px, and list
			// rows then use 24px for names and 19.2px for vicinity.
			size = factor
					* getResources().getDimensionPixelSize(R.dimen.text_size_5);
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1
					* factor);

			// Without these extras the search is centred on 0,0, because the default value of 0 is
			// used.
			latitude = bundle.getDouble("KEY_LATITUDE", 0);
			longitude = bundle.getDouble("KEY_LONGITUDE", 0);

			listView = (ListView) findViewById(R.id.list_view);
			eAdapter = new EfficientAdapter(getActivity());
			listView.setAdapter(eAdapter);

			// Runs last, so the adapter is already attached when results arrive and
			// notifyDataSetChanged has a list to refresh.
			searchRestaurantsResults(latitude, longitude);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the search parameters from preferences and hands them to SearchUtils; results and
	 * errors come back through the listener.
	 */
	private void searchRestaurantsResults(double lat, double lon) {

		String tag = "";

		int searchingRadious = sharedPreferences.getInt(
				"KEY_SEARCHING_RADIOUS", Constants.DEFAULT_SEARCHING_RADIOUS);

		String types = null;

		try {

			// The stored preference is a JSON array of type names, which are joined with a pipe;
			// for example, the entries cafe and bar become cafe|bar before URL encoding.
			JSONArray jSelectedTypes = new JSONArray(
					sharedPreferences.getString(
							"KEY_SELECTED_TYPES",
							Constants.DEFAULT_SELECTED_TYPES));
			int len = jSelectedTypes.length();
			for (int i = 0; i < len; i++) {

				if (types == null) {
					types = jSelectedTypes.getString(i);
				} else {
					types = types + "|" + jSelectedTypes.getString(i);
				}

			}

		} catch (Exception e) {
			// A malformed stored array is only logged, so the search still runs with the types
			// joined so far, or with none.
			e.printStackTrace();
		}

		// Keeps the encode call below from receiving null when the array was empty or could not be
		// parsed.
		if (types == null) {
			types = "";
		}

		SearchUtils.search(URLEncoder.encode(tag), getActivity(),
				new OnSearchCompleteListener() {

					@Override
					public void onResult(List<SearchResult> results) {

						try {

							// Clears the list and refills it rather than assigning a new one, so
							// the adapter keeps the same list reference.
							searchResults.clear();
							searchResults.addAll(results);

							// The list is refreshed before any dialog appears, so an empty result
							// also clears rows left from an earlier search.
							eAdapter.notifyDataSetChanged();
							if (searchResults.size() == 0) {

								DialogUtils
										.showAlertMessage(
												getActivity(),
												getString(R.string.no_place_found));

							} else {
								// Icons are fetched only when at least one result exists.
								loadImages();
							}

						} catch (Exception e) {
							e.printStackTrace();

						}

					}

					@Override
					public void onError(String errorMessage) {
						DialogUtils.showAlertMessage(getActivity(),
								errorMessage);

					}

				}, true, lat, lon, searchingRadious,
				URLEncoder.encode(types));

	}

	/**
	 * Downloads each result's icon on a background thread and stores the decoded bitmap on that
	 * result. The list refreshes on the UI thread after each icon, so rows switch from the default
	 * image one by one.
	 */
	private void loadImages() {

		new AsyncTask<String, String, String>() {

			@Override
			protected void onProgressUpdate(String... values) {

				try {

					// Runs on the UI thread once for each publishProgress call, which is why
					// adapter changes are made here and not in doInBackground.
					eAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected String doInBackground(String... params) {

				try {

					// Takes the count once, so the loop works on the results present when loading
					// began.
					int len = searchResults.size();

					for (int i = 0; i < len; i++) {

						// Stops downloading once the activity is closing, so no more network
						// requests are made for a screen that is going away.
						if (getActivity().isFinishing()) {
							break;
						}

						String iconUrl = searchResults.get(i).getIcon();

						// The try wraps the whole loop, so an exception on one icon ends loading
						// for all later results, and those rows keep the default image.
						byte[] resp = HttpUtils.getHttpResponse(iconUrl);

						searchResults.get(i).setIconBitmap(
								BitmapFactory.decodeByteArray(resp, 0,
										resp.length));

						// The value passed is ignored; the call only triggers onProgressUpdate.
						publishProgress("");

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;

			}

		}.execute("");

	}

	/**
	 * Requests the full details for one place by its reference and passes the response to the
	 * two-argument overload, which builds the dialog.
	 */
	private void showDetails(final SearchResult searchResult) {

		try {

			SearchUtils.searchDetails(searchResult.getReference(),
					getActivity(), new OnFindDetailsListener() {

						@Override
						public void onDetailsNotFound() {
							DialogUtils.showAlertMessage(getActivity(),
									getString(R.string.no_place_found));

						}

						@Override
						public void onDetailsFound(JSONObject resp) {
							showDetails(searchResult, resp);

						}

						@Override
						public void onError(String errorMessage) {
							DialogUtils.showAlertMessage(getActivity(),
									errorMessage);

						}
					}, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a full-screen dialog for one place. Phone, website and rating rows are hidden when
	 * the details lack them. Any exception, such as a missing "result" entry, means
	 * the dialog is never shown.
	 */
	private void showDetails(SearchResult searchResult, JSONObject jDetails) {

		try {

			final Dialog dialog;

			dialog = new Dialog(getActivity(),
					android.R.style.Theme_Light_NoTitleBar_Fullscreen);

			// Requested before setContentView, since window features must be set before content is
			// added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.place_details_layout, null);

			dialog.setContentView(view);

			// Sizes the window after the content is set, so the dialog covers the whole screen.
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,

			LayoutParams.FILL_PARENT);

			dialog.getWindow()
					.setBackgroundDrawableResource(android.R.color.white);

			dialog.setCancelable(true);

			ViewAnimator vfDilag = (ViewAnimator) dialog
					.findViewById(R.id.vf_dilag);

			TextView titleView = (TextView) dialog
					.findViewById(R.id.title_text_view);
			titleView.setText(searchResult.getName());

			ImageView imView = (ImageView) dialog
					.findViewById(R.id.iv_place_icon);
			// Icons still loading, or that failed to load, leave the bitmap null, so a bundled
			// image is shown instead.
			if (searchResult.getIconBitmap() == null) {
				imView.setImageResource(R.drawable.places_of_interest);
			} else {
				imView.setImageBitmap(searchResult.getIconBitmap());
			}

			TextView messageView = (TextView) dialog
					.findViewById(R.id.message_text_view);
			messageView.setText(searchResult.getVicinity());

			TextView phoneNumberView = (TextView) dialog
					.findViewById(R.id.phone_no_text_view);

			// getJSONObject throws when result is missing, while the optString calls below return
			// an empty string for absent fields, which the length checks treat as no value.
			JSONObject jResult = jDetails.getJSONObject("result");

			final String formattedPhoneNumber = jResult
					.optString("formatted_phone_number");
			final String internationalPhoneNumber = jResult
					.optString("international_phone_number");

			// The international number is preferred and the formatted number is used only when it
			// is absent.
			if (internationalPhoneNumber.length() > 0) {

				// Wrapping the number in underline tags makes Html.fromHtml produce an
				// UnderlineSpan, which the loop below finds and covers with a ClickableSpan over
				// the same range and flags.
				final Spanned text = Html.fromHtml("<u>"
						+ internationalPhoneNumber + "</u>");

				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(
						text);

				UnderlineSpan[] underlines = strBuilder.getSpans(0,
						text.length(), UnderlineSpan.class);
				for (UnderlineSpan span : underlines) {
					final int start = strBuilder.getSpanStart(span);
					final int end = strBuilder.getSpanEnd(span);
					int flags = strBuilder.getSpanFlags(span);

					ClickableSpan myActivityLauncher = new ClickableSpan() {
						public void onClick(View view) {

							try {

								// Reads the number back from the span's range, so it dials exactly
								// the text shown.
								String phoneNo = strBuilder
										.subSequence(start, end).toString();

								Intent intent = new Intent(
										Intent.ACTION_DIAL, Uri.parse("tel:"
												+ phoneNo));

								getActivity().startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					strBuilder.setSpan(myActivityLauncher, start, end, flags);
				}

				phoneNumberView.setText(strBuilder);
				// Without LinkMovementMethod, taps on the TextView would not reach the
				// ClickableSpan.
				phoneNumberView.setMovementMethod(LinkMovementMethod
						.getInstance());

				phoneNumberView.setVisibility(View.VISIBLE);
			} else if (formattedPhoneNumber.length() > 0) {

				// Same link setup as the international branch, using the local number format.
				final Spanned text = Html.fromHtml("<u>"
						+ formattedPhoneNumber + "</u>");

				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(
						text);

				UnderlineSpan[] underlines = strBuilder.getSpans(0,
						text.length(), UnderlineSpan.class);
				for (UnderlineSpan span : underlines) {
					final int start = strBuilder.getSpanStart(span);
					final int end = strBuilder.getSpanEnd(span);
					int flags = strBuilder.getSpanFlags(span);

					ClickableSpan myActivityLauncher = new ClickableSpan() {
						public void onClick(View view) {

							try {

								String phoneNo = strBuilder
										.subSequence(start, end).toString();

								Intent intent = new Intent(
										Intent.ACTION_DIAL, Uri.parse("tel:"
												+ phoneNo));

								getActivity().startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					strBuilder.setSpan(myActivityLauncher, start, end, flags);
				}

				phoneNumberView.setText(strBuilder);
				phoneNumberView.setMovementMethod(LinkMovementMethod
						.getInstance());

				phoneNumberView.setVisibility(View.VISIBLE);

			} else {
				phoneNumberView.setVisibility(View.GONE);
			}

			TextView websiteView = (TextView) dialog
					.findViewById(R.id.website_text_view);

			RatingBar ratingBar = (RatingBar) dialog
					.findViewById(R.id.rating_bar);

			// isNull is true both when rating is absent and when it is JSON null, so either case
			// hides the bar.
			if (jResult.isNull("rating")) {
				ratingBar.setVisibility(View.GONE);
			} else {
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar
						.setRating((float) jResult.optDouble("rating"));
			}

			if (jResult.isNull("website") == false) {

				// The website text is both shown and, from the span's range, parsed as the URI
				// that a tap opens with ACTION_VIEW.
				final Spanned text = Html.fromHtml("<u>"
						+ jResult.optString("website") + "</u>");

				final SpannableStringBuilder strBuilder = new SpannableStringBuilder(
						text);

				UnderlineSpan[] underlines = strBuilder.getSpans(0,
						text.length(), UnderlineSpan.class);
				for (UnderlineSpan span : underlines) {
					final int start = strBuilder.getSpanStart(span);
					final int end = strBuilder.getSpanEnd(span);
					int flags = strBuilder.getSpanFlags(span);

					ClickableSpan myActivityLauncher = new ClickableSpan() {
						public void onClick(View view) {

							try {

								String website = strBuilder.subSequence(start,
										end).toString();

								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(website));

								getActivity().startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					strBuilder.setSpan(myActivityLauncher, start, end, flags);
				}

				websiteView.setText(strBuilder);
				websiteView.setMovementMethod(LinkMovementMethod.getInstance());

				websiteView.setVisibility(View.VISIBLE);
			} else {
				websiteView.setVisibility(View.GONE);
			}

			// A place with no reviews gets an empty array, so the review list shows no rows
			// instead of throwing.
			JSONArray jReviews = jResult.has("reviews") ? jResult.getJSONArray("reviews") : new JSONArray();

			ListView reviewListViw = (ListView) dialog
					.findViewById(R.id.list_view);

			PlaceDetailsAdapter placeDetailsAdapter = new PlaceDetailsAdapter(
					getActivity(), jReviews);

			reviewListViw.setAdapter(placeDetailsAdapter);

			// The ViewAnimator shows its first child when the result object has any fields and its
			// second child when it is empty.
			if (jResult.length() > 0) {
				vfDilag.setDisplayedChild(0);
			} else {

				vfDilag.setDisplayedChild(1);

			}

			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows one row for each review in the given JSON array, with text sizes taken from the
	 * controller's scaled size.
	 */
	public class PlaceDetailsAdapter extends BaseAdapter {
		private SimpleDateFormat SDF = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		private LayoutInflater mInflater;
		private Context context;
		private JSONArray jReviews;

		public PlaceDetailsAdapter(final Context context, JSONArray jReviews) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.jReviews = jReviews;

		}

		/**
		 * Every row reports the same ID, 0.
		 */
		public long getItemId(int position) {
			return 0;

		}

		class ViewHolder {
			TextView tvReview;
			TextView tvDate;
			TextView tvAuthor;
			RatingBar ratingBar;
		}

		public int getCount() {
			return jReviews.length();
		}

		/**
		 * Returns null when the position cannot be read from the array, after logging the error.
		 */
		public Object getItem(int position) {

			JSONObject jObj = null;

			try {
				jObj = jReviews.getJSONObject(position);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jObj;

		}

		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			View v = convertView;

			try {

				ViewHolder holder;

				// Inflates and caches child views only for new rows; recycled rows reuse the
				// holder stored in their tag.
				if (convertView == null) {

					v = mInflater.inflate(R.layout.place_details_content, null);

					holder = new ViewHolder();

					holder.tvReview = (TextView) v
							.findViewById(R.id.tv_comments);

					holder.tvAuthor = (TextView) v.findViewById(R.id.tv_author);

					holder.tvDate = (TextView) v.findViewById(R.id.tv_date);

					holder.ratingBar = (RatingBar) v
							.findViewById(R.id.rating_bar);

					v.setTag(holder);

				} else {

					holder = (ViewHolder) v.getTag();

				}

				JSONObject jReview = jReviews.getJSONObject(position);
				holder.tvReview.setText(jReview.optString("text"));
				holder.tvAuthor.setText(jReview.optString("author_name"));
				// Review time is in seconds and Date needs milliseconds; for example, 1,500
				// seconds becomes 1,500,000 ms. A review without time throws here, and the rest of
				// that row's binding is skipped.
				holder.tvDate.setText(SDF.format(new Date(
						jReview.getLong("time") * 1000)));
				holder.ratingBar.setRating((float) jReview.optDouble("rating"));

				// With a size of 20px, review text is 14px, the author 16px and the date 12px.
				holder.tvReview.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						0.7f * size);
				holder.tvAuthor
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.8f * size);
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						0.6f * size);

				Utils.initListItemBackground(v, position, jReviews.length(),
						true);
				v.setClickable(false);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;

		}

	}

	/**
	 * Shows one row for each search result, read directly from searchResults. Each row has its
	 * icon, name, vicinity and two buttons.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(final Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;

		}

		public long getItemId(int position) {
			return 0;

		}

		class ViewHolder {
			TextView tvName;
			TextView tvVicinity;
			Button buttonDetails;
			Button buttonShowRoute;

			ImageView imageView;
		}

		public int getCount() {
			return searchResults.size();
		}

		/**
		 * Returns the place name, not the SearchResult.
		 */
		public Object getItem(int position) {
			return searchResults.get(position).getName();
		}

		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			ViewHolder holder;

			View v = convertView;

			if (convertView == null) {

				v = mInflater.inflate(R.layout.places_list_content, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView) v.findViewById(R.id.list_image);

				holder.tvName = (TextView) v.findViewById(R.id.tvName);
				holder.tvVicinity = (TextView) v.findViewById(R.id.tvVicinity);
				holder.buttonDetails = (Button) v
						.findViewById(R.id.button_details);

				holder.buttonShowRoute = (Button) v
						.findViewById(R.id.button_show_route);

				// Set only when the row is first inflated; recycled rows keep it.
				v.setClickable(true);

				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Each bind captures this position's result, and the listeners below are set again
			// every time, so a recycled row never acts on the place it showed before.
			final SearchResult searchResult = searchResults.get(position);

			if (searchResults.get(position).getIconBitmap() != null) {
				holder.imageView
						.setImageBitmap(searchResult.getIconBitmap());
			} else {
				// Shown until loadImages stores a bitmap on this result and the next refresh binds
				// the row again.
				holder.imageView.setImageResource(R.drawable.icon);
			}

			holder.tvName.setText(searchResult.getName());
			holder.tvVicinity.setText(searchResult.getVicinity());

			Utils.initListItemBackground(v, position, searchResults.size(), true);

			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.tvVicinity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.8f
					* size);

			holder.buttonDetails
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showDetails(searchResult);

						}
					});

			holder.buttonShowRoute
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(getActivity(),
									ShowRouteOnMapActivity.class);
							// The selected place is passed as the first point and the search
							// origin as the second point, under the _2 keys.
							intent.putExtra("KEY_LATITUDE",
									searchResult.getLat());
							intent.putExtra("KEY_LONGITUDE",
									searchResult.getLng());

							intent.putExtra("KEY_LATITUDE_2",
									latitude);
							intent.putExtra("KEY_LONGITUDE_2",
									longitude);

							getActivity().startActivity(intent);

						}
					});

			return v;

		}
	}
}
