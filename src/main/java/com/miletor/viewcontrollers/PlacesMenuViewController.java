/*
 * Shows a three-entry menu for places: choosing a location on a map, typing a location name, and
 * settings. The constructor builds the item list and a list adapter; each row's click listener
 * calls onListItemClick with the row's position. Position 0 opens the map controller without a
 * location, position 1 asks for a name, searches for it and opens the map controller at the
 * coordinates found, and position 2 opens the settings controller. When the font factor changes,
 * the title and row text are resized; a configuration change rebuilds the adapter.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.utils.search.OnFindLocationListener;
import com.utils.search.SearchUtils;

import java.util.Vector;

public class PlacesMenuViewController extends AbstractViewController {

	private ListView listView;
	private EfficientAdapter adap;

	private TextView titleTextView;

	/**
	 * The order of items matches the positions tested in onListItemClick.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	/**
	 * Label text size for every row, read in getView and recomputed when the font factor
	 * preference changes.
	 */
	private float size;

	private float textSize3;
	private float textSize5;

	private Bundle args;
	private View v;

	public PlacesMenuViewController(AbstractTabRootManager tabRootManager, Bundle data) {
		super(tabRootManager, R.layout.rd_places_menu);

		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();

			size = textSize5 * factor;

			args = data;
			v = getView();

			listView = (ListView) v.findViewById(R.id.list_view);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);

			titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			// Position 0 is the map choice, 1 is the typed location and 2 is settings; reordering
			// these lines changes what each row opens.
			items.add(new ListItem(R.drawable.places_choose, getString(R.string.choose_location_on_map)));
			items.add(new ListItem(R.drawable.places_type, getString(R.string.type_location)));
			items.add(new ListItem(R.drawable.places_settings, getString(R.string.settings)));

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Setting a new adapter makes the list rebuild all of its rows under the new
			// configuration.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ListItem {

		int imageId;
		String lable;

		public ListItem(int imageId, String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}
	}

	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// The null check makes an absent list show an empty menu.
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row's label rather than the ListItem itself.
			return (items != null) ? items.get(position).lable : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart by position alone.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated and their child views looked up only once; recycled rows take
			// those views back from the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.rd_listview_content, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView.findViewById(R.id.list_label);
				holder.clickableView = convertView.findViewById(R.id.clickable_view);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The bitmap is decoded from resources again on every bind, including for recycled
			// rows.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);

			// A new listener is made on each bind so that it holds the current position; a
			// recycled row would otherwise open the item it showed before.
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			};
			// Only the clickable child view reacts to taps, not the whole row.
			holder.clickableView.setOnClickListener(onClickListener);

			// The size is applied on every bind, so notifyDataSetChanged is enough to show a new
			// font factor.
			holder.listLable.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}

		class ViewHolder {

			ImageView imageView;
			TextView listLable;
			View clickableView;
		}
	}

	protected void onListItemClick(int position) {
		try {
			if (position == 0) {

				// Copies args so the pushed controller gets the caller's data plus the flag
				// without changing this controller's bundle.
				Bundle bundle = new Bundle(args);
				bundle.putBoolean("KEY_HAS_LOCATION", false);
				pushViewController(new ChooseLocationOnMapViewController(getTabRootManager(), bundle));
			} else if (position == 1) {

				DialogUtils.popForLocaionName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {

					@Override
					public void onClick(Dialog dialog, String text) {
						// An empty name shows a toast and leaves the dialog open.
						if (text == null || text.length() <= 0) {
							DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
						} else {
							dialog.dismiss();

							SearchUtils.searchLocation(text, getActivity(), new OnFindLocationListener() {

								@Override
								public void onLocationNotFound() {
									DialogUtils.showAlertMessage(getActivity(), getString(R.string.no_place_found));
								}

								@Override
								public void onError(String message) {
									DialogUtils.showAlertMessage(getActivity(), message);
								}

								@Override
								public void onLocationFound(String name, double latitude, double longitude) {

									// The search coordinates are added to a copy of args so the
									// map controller opens at the place that was found.
									Bundle bundle = new Bundle(args);
									bundle.putBoolean("KEY_HAS_LOCATION", true);
									bundle.putDouble("KEY_LATITUDE", latitude);
									bundle.putDouble("KEY_LONGITUDE", longitude);
									pushViewController(new ChooseLocationOnMapViewController(getTabRootManager(), bundle));
								}
							}, true);
						}
					}
				}, new DialogUtils.OnNameInputButtonClickListener() {

					@Override
					public void onClick(Dialog dialog, String text) {
						dialog.dismiss();
					}
				});

			} else if (position == 2) {

				pushViewController(new PlacesSettingsViewController(getTabRootManager()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Only the general font factor key is handled; other preference changes are ignored.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
