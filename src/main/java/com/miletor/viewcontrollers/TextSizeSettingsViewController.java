/*
 * Settings screen that binds three SeekBars to three float preferences. Each is shown as a percent
 * from 50 to 200, and every move is written back at once. The title follows the "other texts"
 * factor both when the screen is built and when that preference changes, so moving the third
 * slider resizes this screen's own title too.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;

/**
 * Three sliders for the font size factors of the native language, the learning language and
 * the other texts. Each move is saved at once, so open screens resize through their preference
 * listeners.
 */
public class TextSizeSettingsViewController extends AbstractViewController {
	private static final int MIN_PERCENT = 50;
	private static final int MAX_PERCENT = 200;

	public TextSizeSettingsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.text_size_settings);
		try {
			((TextView) findViewById(R.id.title_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getActivity().getTextSize3() * getActivity().getOtherTextFontSizeFactor());
			initSlider(R.id.native_font_size, R.id.native_font_label, "KEY_FONT_FACTOR_NATIVE_LANGUAGE");
			initSlider(R.id.learning_font_size, R.id.learning_font_label, "KEY_FONT_FACTOR_LEARNING_LANGUAGE");
			initSlider(R.id.other_font_size, R.id.other_font_label, "KEY_FONT_FACTOR_OTHETRS");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				((TextView) findViewById(R.id.title_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getActivity().getTextSize3() * getActivity().getOtherTextFontSizeFactor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSlider(int seekBarId, int labelId, final String key) {
		final TextView label = (TextView) findViewById(labelId);
		final CharSequence labelText = label.getText();
		SeekBar seekBar = (SeekBar) findViewById(seekBarId);
		// Progress runs from 0 to 150 and maps to a percent by adding MIN_PERCENT.
		seekBar.setMax(MAX_PERCENT - MIN_PERCENT);
		// A stored factor of 1.25 gives percent 125 and progress 75; with nothing stored, the
		// default 1.0 gives percent 100 and progress 50.
		int percent = Math.round(getSharedPreferences().getFloat(key, 1.0f) * 100);
		seekBar.setProgress(percent - MIN_PERCENT);
		label.setText(String.format("%s: %d%%", labelText, percent));
		// The listener is attached after setProgress, so showing the stored value does not write
		// it back.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int percent = progress + MIN_PERCENT;
				label.setText(String.format("%s: %d%%", labelText, percent));
				// Progress 30 stores 0.8. Because commit writes each step as it happens, screens
				// listening to the key are notified on every move of the slider.
				getSharedPreferences().edit().putFloat(key, percent / 100.0f).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
