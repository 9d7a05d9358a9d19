/*
 * Builds the settings screen for the catch-the-word game. The constructor reads four
 * shared-preference values (display mode, language, sound flag and round count), shows them in two
 * spinners, a checkbox and a seek bar, and attaches listeners that write changes back. Spinner and
 * checkbox changes are committed at once. The round count is committed only when the save button
 * is pressed, and the value saved is the number shown in the label. Text sizes are scaled by a
 * font factor when the screen is built and again when that factor's preference changes. On
 * destroy, the game controller passed to the constructor is reset.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;

public class CatchTheWordPreferencesViewController extends AbstractViewController {
	/**
	 * Preference keys for the four settings. The two spinner settings are stored as the spinner
	 * position, so the int constants below must keep the same order as the option strings built in
	 * the constructor.
	 */
	public static final String KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS = "KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS";
	public static final String KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS = "KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS";
	public static final String KEY_CATCH_THE_WORD_SOUND_OPTION = "KEY_CATCH_THE_WORD_SOUND_OPTION";
	public static final String NUMBER_OF_ROUNDS_KEY = "KEY_CATCH_THE_WORD_NUMBER_OF_ROUNDS_KEY";

	/**
	 * Language choice values are spinner positions and follow the order of the options1 array.
	 */
	public static final int THE_LANGUAGE_I_LEARN = 0;
	public static final int THE_LANGUAGE_I_SPEAK = 1;

	/**
	 * Display-mode values are spinner positions and follow the order of the options array.
	 */
	public static final int SHOW_BOTH_IMAGE_AND_TEXT = 0;
	public static final int SHOW_ONLY_IMAGE = 1;
	public static final int SHOW_ONLY_TEXT = 2;
	
	public static final int DEFAULT_THE_WORD_TOP_VIEW_OPTION = SHOW_BOTH_IMAGE_AND_TEXT;
	public static final int DEFAULT_LANGUAGE = THE_LANGUAGE_I_LEARN;
	public static final boolean DEFAULT_CATCH_THE_WORD_SOUND_OPTION = true;
	
	public static final int DEFAULT_NUMBER_OF_OPTIONS =3;
	/**
	 * Rounds run from 3 to 10, and each round is 10 seek-bar units, so the bar spans (10 - 3) * 10
	 * = 70 units.
	 */
	public static final int MINIMUM_NUMBER_OF_ROUNDS = 3;
	public static final int MAXIMUM_NUMBER_OF_ROUNDS = 10;
	public static final int DEFAULT_NUMBER_OF_ROUNDS = 5;
		
	public static final int MINIMUM_NUMBER_OF_OPTIONS = 2;
	public static final int MAXIMUM_NUMBER_OF_OPTIONS = 4;
	
	/**
	 * Cached copies of the stored spinner values. They let a selection equal to the stored one,
	 * such as the position restored by setSelection, skip the preference write.
	 */
	private int currentOption;
	private int currentLanguage;
	private boolean isSoundEnable;
	private int numberOfRounds;
	/**
	 * Base text sizes read once from the activity. Each one is multiplied by the current font
	 * factor whenever sizes are applied.
	 */
	private float textSize3;
	private float textSize2;
	private float textSize6;
	private float textSizeButtonDefault;
	private float textSizeTextViewDefault;
	private TextView titleTextView;
	private TextView showingOptionTitle;
	private TextView languageOptionTitle;
	private CheckBox checkboxEnableSound;
	private Spinner spinnerShowingOption;
	private Spinner spinnerLanguageOption;
	private SeekBar seekBarNumberOfRounds;
	private TextView currentValueNumberOfRounds;
	private TextView minValueNumberOfRounds;
	private TextView maxValueNumberOfRounds;
	private Button buttonNumberOfRounds;
	private TextView tvEnableSound;
	private TextView numberOfRoundTitle;
	private View v;
	private CatchTheWordViewController ctwvc;
	/**
	 * Number of rounds per snap step. With the value 1, the thumb snaps to every 10th progress
	 * unit.
	 */
	private int numberOfRoundsStepSize = 1;

	public CatchTheWordPreferencesViewController(
			AbstractTabRootManager libDetailsTabRootManager,
			CatchTheWordViewController ctwvc) {
		super(libDetailsTabRootManager, R.layout.catch_the_word_settings);
		// If any step throws, the exception is printed and the remaining views and listeners are
		// left unset.
		try {
			this.ctwvc = ctwvc;
			textSize3 = this.getActivity().getTextSize3();
			textSize2 = this.getActivity().getTextSize2();
			textSize6 = this.getActivity().getTextSize6();
			textSizeButtonDefault = this.getActivity().getTextSizeButtonDefault();
			textSizeTextViewDefault = this.getActivity().getTextSizeTextViewDefault();
			float factor = this.getActivity().getOtherTextFontSizeFactor();
			v = this.getView();
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			showingOptionTitle = (TextView) v.findViewById(R.id.tv_falling_view_option);
			languageOptionTitle = (TextView) v.findViewById(R.id.tv_language_option);
			numberOfRoundTitle = (TextView) v.findViewById(R.id.label_number_of_rounds);
			tvEnableSound = (TextView) v.findViewById(R.id.tv_enable_sound);
			spinnerShowingOption = (Spinner) v.findViewById(R.id.spinner_falling_view_option);
			// The stored int is used directly as a spinner position.
			currentOption = this.getSharedPreferences().getInt(KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS, DEFAULT_THE_WORD_TOP_VIEW_OPTION);
			String options[] = {
				this.getString(R.string.show_image_and_text),
				this.getString(R.string.show_only_image),
				this.getString(R.string.show_only_text)
			};

			final ArrayAdapter<String> aa = new ArrayAdapter<>(this.getActivity(),
					android.R.layout.simple_spinner_item, options);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerShowingOption.setAdapter(aa);
			// The position is restored before the listener is attached, so the restore itself does
			// not go through the write path.
			spinnerShowingOption.setSelection(currentOption);
			spinnerShowingOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
					try {
						// Writes happen only when the position differs from the cached value; the
						// cache is then updated to the new position.
						if (index != currentOption) {
							currentOption = index;
							// commit() writes synchronously and returns only after the write has
							// finished.
							getSharedPreferences().edit().putInt(KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS, index).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			spinnerLanguageOption = (Spinner) v.findViewById(R.id.spinner_language_option);
			currentLanguage =  this.getSharedPreferences().getInt(KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS, DEFAULT_LANGUAGE);
			String options1[] = {
				this.getString(R.string.the_language_i_learn),
			this.getString(R.string.the_language_i_speak)
			};

			final ArrayAdapter<String> aa1 = new ArrayAdapter<>(this.getActivity(),
					android.R.layout.simple_spinner_item, options1);
			aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLanguageOption.setAdapter(aa1);
			spinnerLanguageOption.setSelection(currentLanguage);

			spinnerLanguageOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
					try {
						if (index != currentLanguage) {
							currentLanguage = index;
							getSharedPreferences().edit().putInt(KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS, index).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// setChecked runs before the listener is attached, so restoring the saved state writes
			// nothing.
			checkboxEnableSound = (CheckBox) v.findViewById(R.id.checkbox_enable_sound);
			isSoundEnable = this.getSharedPreferences().getBoolean(KEY_CATCH_THE_WORD_SOUND_OPTION, DEFAULT_CATCH_THE_WORD_SOUND_OPTION);
			checkboxEnableSound.setChecked(isSoundEnable);
			checkboxEnableSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Every toggle is written without a comparison; isSoundEnable keeps the value
					// read at construction.
					getSharedPreferences().edit().putBoolean(KEY_CATCH_THE_WORD_SOUND_OPTION, isChecked).commit();
				}
			});

			seekBarNumberOfRounds = (SeekBar) v.findViewById(R.id.seek_bar_number_of_rounds);
			currentValueNumberOfRounds = (TextView) v.findViewById(R.id.current_value_number_of_rounds);
			minValueNumberOfRounds = (TextView) v.findViewById(R.id.min_value_number_of_rounds);
			maxValueNumberOfRounds = (TextView) v.findViewById(R.id.max_value_number_of_rounds);
			numberOfRounds = this.getSharedPreferences().getInt(NUMBER_OF_ROUNDS_KEY, DEFAULT_NUMBER_OF_ROUNDS);
			minValueNumberOfRounds.setText(Integer.toString(MINIMUM_NUMBER_OF_ROUNDS));
			maxValueNumberOfRounds.setText(Integer.toString(MAXIMUM_NUMBER_OF_ROUNDS));
			// The label is filled from the stored value here; after this, only onProgressChanged
			// updates it.
			currentValueNumberOfRounds.setText(Integer.toString(numberOfRounds));
			// Ten units per round give smooth dragging, while the listener below snaps the thumb
			// to whole rounds.
			seekBarNumberOfRounds.setMax((MAXIMUM_NUMBER_OF_ROUNDS - MINIMUM_NUMBER_OF_ROUNDS) * 10);
			// For the default of 5 rounds, progress is (5 - 3) * 10 = 20.
			seekBarNumberOfRounds.setProgress((numberOfRounds - MINIMUM_NUMBER_OF_ROUNDS) * 10);
			seekBarNumberOfRounds.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seek) {
					// snap the thumb to the nearest step
					int steps = Math.round((float) seek.getProgress() / (numberOfRoundsStepSize * 10));
					int value = steps * numberOfRoundsStepSize;
					seek.setProgress(value * 10);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
					// This uses the same rounding as the snap, so the label matches where the
					// thumb will land. For example, progress 47 rounds to 5, and the label shows 5
					// + 3 = 8.
					int i = Math.round((float) value / (numberOfRoundsStepSize * 10));
					i = i * numberOfRoundsStepSize;
					currentValueNumberOfRounds.setText(Integer.toString(i + MINIMUM_NUMBER_OF_ROUNDS));
				}
			});

			buttonNumberOfRounds = (Button) v.findViewById(R.id.button_save_number_of_rounds);
			buttonNumberOfRounds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The saved value is parsed from the label, so the label text must always be a
					// plain integer. A saved 8 is restored later as progress (8 - 3) * 10 = 50.
					getSharedPreferences().edit().putInt(NUMBER_OF_ROUNDS_KEY, Integer.parseInt(currentValueNumberOfRounds.getText().toString())).commit();
				}
			});

			// Sizes are in raw pixels, because the base sizes come from the activity already in
			// pixels.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			showingOptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
			languageOptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
			tvEnableSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
			numberOfRoundTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
			currentValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * factor);
			minValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
			maxValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
			buttonNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The game controller is reset after this screen's own teardown.
			ctwvc.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		try {
			// Only this key is handled; it reapplies the same size-times-factor rules used in the
			// constructor.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = this.getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				showingOptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
				tvEnableSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
				languageOptionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
				numberOfRoundTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * factor);
				currentValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * factor);
				minValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
				maxValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
				buttonNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
