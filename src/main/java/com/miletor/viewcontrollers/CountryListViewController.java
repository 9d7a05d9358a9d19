/*
 * Shows one continent's countries in a list whose row content depends on the emergency flag in the
 * arguments. The constructor picks the layout and sets the text sizes. An AsyncTask then fetches
 * the rows from the database accessor off the UI thread and only afterwards sets an
 * EfficientAdapter on the list. The adapter reads the shared countries, lanCodes, size and
 * isEmergencyNumbers fields and binds one row layout in either mode, hiding the other mode's
 * views.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The countries of the continent CONTINENT_INDEX: with flag, capital and languages, or, when
 * KEY_EMERGENCY_NUMBERS is set, with their police, fire, medical and calling code numbers.
 */
public class CountryListViewController extends AbstractViewController {
	/**
	 * Bundle key for a boolean: true selects emergency-number rows, while absent or false selects
	 * the flag, capital and language rows.
	 */
	public static final String KEY_EMERGENCY_NUMBERS = "KEY_EMERGENCY_NUMBERS";

	private boolean isEmergencyNumbers;
	/**
	 * Rows from the database; it starts empty, so a query that throws leaves an empty list, and a
	 * successful query replaces it wholesale.
	 */
	private List<String[]> countries = new ArrayList<String[]>();
	/**
	 * Lookup used to turn a row's language codes into names; it is loaded only when the emergency
	 * flag is off.
	 */
	private Map<String, String> lanCodes;
	private float size;

	public CountryListViewController(AbstractTabRootManager tabRootManager, final Bundle args) {
		super(tabRootManager, args.getBoolean(KEY_EMERGENCY_NUMBERS) ? R.layout.rd_emergency_numbers_countries
				: R.layout.rd_learn_about_the_world);
		try {
			isEmergencyNumbers = args.getBoolean(KEY_EMERGENCY_NUMBERS);
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = getActivity().getTextSize5() * factor;
			// A missing index defaults to 0; when the emergency flag is off, the same index picks
			// a continent name from LanguageQuizViewController.CONTINENTS.
			final int continentIndex = args.getInt("CONTINENT_INDEX", 0);
			TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getTextSize3() * factor);
			final ListView listView = (ListView) findViewById(R.id.list_view);

			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						if (isEmergencyNumbers) {
							countries = getActivity().getDatabaseAccessor().getEmergencyNumbers(continentIndex);
						} else {
							countries = getActivity().getDatabaseAccessor().getLanguageQuizData(
									LanguageQuizViewController.CONTINENTS[continentIndex]);
							lanCodes = getActivity().getDatabaseAccessor().getLanKey();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					// The adapter is set only here, after the fetch, so getView never runs before
					// countries and lanCodes are assigned.
					listView.setAdapter(new EfficientAdapter(getActivity()));
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.country_list_content, null);
			}
			String[] country = countries.get(position);
			TextView nameView = (TextView) convertView.findViewById(R.id.text_view);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			ImageView flagView = (ImageView) convertView.findViewById(R.id.flag_image);
			TextView capitalView = (TextView) convertView.findViewById(R.id.capital_name);
			TextView languagesView = (TextView) convertView.findViewById(R.id.language_names);
			View numbersView = convertView.findViewById(R.id.buttons_container);
			if (isEmergencyNumbers) {
				// Emergency rows are [name, police, fire, medical, calling code], and each number
				// is shown after its localized label.
				nameView.setText(country[0]);
				((TextView) convertView.findViewById(R.id.tv_police)).setText(getString(R.string.police) + ": " + country[1]);
				((TextView) convertView.findViewById(R.id.tv_fire)).setText(getString(R.string.fire) + ": " + country[2]);
				((TextView) convertView.findViewById(R.id.tv_medical)).setText(getString(R.string.medical) + ": " + country[3]);
				((TextView) convertView.findViewById(R.id.tv_country_code)).setText(getString(R.string.country_code) + ": " + country[4]);
			} else {
				// Other rows are [flag key, name, language code, language code, capital]; the two
				// code columns are joined with a space before Utils.getLanguages resolves them.
				nameView.setText(country[1]);
				// Looks up a raw resource named "f" plus the flag key in the package of the
				// context's class; getIdentifier returns 0 when there is none, and the flag image
				// is then not set.
				int id = context.getResources().getIdentifier("f" + country[0], "raw", context.getClass().getPackage().getName());
				if (id != 0) {
					flagView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), id));
				}
				capitalView.setText(getString(R.string.capital) + ": " + country[4]);
				languagesView.setText(getString(R.string.language) + ": " + Utils.getLanguages(country[2] + " " + country[3], lanCodes));
			}
			// Visibility is set on every bind because one row layout serves both modes, and the
			// four view groups must match the current mode.
			flagView.setVisibility(isEmergencyNumbers ? View.GONE : View.VISIBLE);
			capitalView.setVisibility(isEmergencyNumbers ? View.GONE : View.VISIBLE);
			languagesView.setVisibility(isEmergencyNumbers ? View.GONE : View.VISIBLE);
			numbersView.setVisibility(isEmergencyNumbers ? View.VISIBLE : View.GONE);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// A null result from the accessor counts as no rows.
			return countries != null ? countries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return countries.get(position);
		}
	}
}
