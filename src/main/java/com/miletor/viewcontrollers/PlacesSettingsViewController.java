/*
 * Builds a place-search settings screen: it reads the place types and radius choices from JSON
 * assets, marks whichever of them are saved in shared preferences, and shows the current choices
 * on text views and buttons. A single-choice dialog for the radius and a multi-choice dialog for
 * the types are built once in the constructor. Their click handlers write the new choice back to
 * preferences at once. The tab widget is hidden while the screen exists and shown again in
 * onDestroy.
 */
package com.miletor.viewcontrollers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesSettingsViewController extends AbstractViewController {
	private View v;
	private TextView tvSearchingRadius;
	private TextView tvSearchingTypes;
	private TextView titleTextView;
	private AlertDialog selectRadiousDialog;
	private AlertDialog selectTypesDialog;
	/**
	 * Index of the saved radius within the radius options; it stays -1 when no option's value
	 * equals the saved radius, so the dialog opens with nothing checked.
	 */
	private int selectedRadious = -1;
	private float textSize3;
	private float textSize2;
	/**
	 * Keyed by the display label; if two entries share a label, the later one wins, so both rows
	 * resolve to it.
	 */
	private HashMap<String, JSONObject> typesMap = new HashMap<String, JSONObject>();
	private HashMap<String, JSONObject> radiusMap = new HashMap<String, JSONObject>();

	public PlacesSettingsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.places_settings);

		try {
			getActivity().hideTabWidget();
			v = getView();
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			tvSearchingRadius = (TextView) v
					.findViewById(R.id.tv_searching_radius);
			tvSearchingTypes = (TextView) v
					.findViewById(R.id.tv_searching_tags);
			Button buttonRadious = (Button) v.findViewById(R.id.button_radioius);
			

			JSONArray placeTypes = new JSONArray(new String(
					Utils.getAssetsFileData(getActivity(),
							"json/PlaceSeachTypes.json")));
			// Parallel to searchTagsOptions by index; the same array is handed to the types dialog
			// as its checked state and is updated by its click handler.
			boolean[] bSelectTypes = new boolean[placeTypes.length()];
			String[] searchTagsOptions = new String[placeTypes.length()];

			// The default is used only when nothing has been saved yet. org.json accepts the
			// single-quoted strings of this default.
			JSONArray jSelectedTypes = new JSONArray(
					getSharedPreferences()
							.getString(
									"KEY_SELECTED_TYPES",
									Constants.DEFAULT_SELECTED_TYPES));
			List<String> selectedTypes = new ArrayList<String>();

			for (int i = 0, len = jSelectedTypes.length(); i < len; i++) {

				selectedTypes.add(jSelectedTypes.getString(i));
			}

			String selectedTypesOptions = null;

			for (int i = 0, len = placeTypes.length(); i < len; i++) {
				JSONObject jObj = placeTypes.getJSONObject(i);

				String key = jObj.getString("label");
				String value = jObj.getString("type");
				typesMap.put(key, jObj);
				searchTagsOptions[i] = key;
				// Saved selections are matched by the "type" value while rows show the "label";
				// e.g. saved ["a"] and entry {label:"A", type:"a"} gives a checked row "A".
				bSelectTypes[i] = selectedTypes.contains(value);

				if (bSelectTypes[i]) {
					if (selectedTypesOptions == null) {
						selectedTypesOptions = key;
					} else {
						selectedTypesOptions += ", " + key;
					}
				}
			}
			// Selected labels "Bar" and "Cafe" become "(Bar, Cafe)"; with none selected an empty
			// string is formatted in.
			if (selectedTypesOptions != null) {
				selectedTypesOptions = "(" + selectedTypesOptions + ")";
			} else {
				selectedTypesOptions = "";
			}
			tvSearchingTypes.setText(String.format(
					getString(R.string.searching_tags),
					selectedTypesOptions));
			
			
			
			JSONArray placeRadious = new JSONArray(new String(
					Utils.getAssetsFileData(getActivity(),
							"json/Radius.json")));
			
			int searchingRadious=getSharedPreferences().getInt("KEY_SEARCHING_RADIOUS",Constants.DEFAULT_SEARCHING_RADIOUS);
			String[] searchRadiousOptions = new String[placeRadious.length()];
			// The raw saved number is shown unless a matching option below replaces it with its
			// label.
			buttonRadious.setText(Integer.toString(searchingRadious));

			for (int i = 0, len = placeRadious.length(); i < len; i++) {
				JSONObject jObj = placeRadious.getJSONObject(i);

				String key = jObj.getString("label");
				int value = jObj.optInt("value");
				radiusMap.put(key, jObj);
				searchRadiousOptions[i] = key;
				
				if(value==searchingRadious){
					buttonRadious.setText(key);
					selectedRadious=i;
				}

			}

			 // Text sizes are applied in pixels, scaled by the activity's font size factor.
			 textSize3 = getActivity().getTextSize3();
			 textSize2 = getActivity().getTextSize2();
			final float factor = getActivity().getOtherTextFontSizeFactor();
			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* factor);
			tvSearchingRadius.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvSearchingTypes.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);

			selectRadiousDialog = new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(searchRadiousOptions, selectedRadious,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									buttonRadious.setText(searchRadiousOptions[which]);
									selectedRadious=which;
									selectRadiousDialog.dismiss();
									// Persist the value of the selected radius
									JSONObject jObj=radiusMap.get(searchRadiousOptions[selectedRadious]);
									
									if (jObj!=null){
									getSharedPreferences().edit().putInt(
										"KEY_SEARCHING_RADIOUS", jObj.optInt("value")).commit();
									}
								}
							}).setTitle(R.string.searching_radius)
					.create();
			
			selectRadiousDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			buttonRadious.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Scrolls the list to the current radius row before the dialog opens.
						selectRadiousDialog.getListView().setSelection(
								selectedRadious);
						selectRadiousDialog.show();
					} catch (Exception e) {

						e.printStackTrace();
					}

				}

			});

			Button buttonTags = (Button) v.findViewById(R.id.button_searching_tags);
			selectTypesDialog = new AlertDialog.Builder(getActivity())
			.setMultiChoiceItems(searchTagsOptions, bSelectTypes, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					try {
						String options=null;
						JSONArray jArray=new JSONArray();
						// The flag is updated first so the rebuild below includes this click.
						bSelectTypes[which]=isChecked;
						// The whole saved list and the summary text are rebuilt from every checked
						// flag, so the stored order follows the asset order, not the order of
						// clicks.
						for (int i=0;i<bSelectTypes.length;i++){
							if(bSelectTypes[i]){
								if(options==null){
									options=searchTagsOptions[i];
								}else {
									options+=", "+searchTagsOptions[i];
								}
								String value=typesMap.get(searchTagsOptions[i]).getString("type");
								jArray.put(value);
							}
						}
						// Written on each toggle, so closing the dialog needs no extra save step.
						getSharedPreferences().edit().putString(
								"KEY_SELECTED_TYPES", jArray.toString()).commit();
						
						if (options != null) {
							options = "(" + options + ")";
						} else {
							options = "";
						}
						tvSearchingTypes.setText(String.format(
								getString(R.string.searching_tags),
								options));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			} ).setTitle(String.format(getString(R.string.searching_tags), "").trim()).create();

			selectTypesDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			buttonTags.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The types list always opens scrolled to its first row.
						selectTypesDialog.getListView().setSelection(
								0);
						selectTypesDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});

		} catch (Exception e) {
			// A failure anywhere above stops setup at that step, leaving later views, dialogs or
			// listeners unset.
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Restores the tab widget hidden in the constructor before the base class cleanup
			// runs.
			getActivity().showTabWidget();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
