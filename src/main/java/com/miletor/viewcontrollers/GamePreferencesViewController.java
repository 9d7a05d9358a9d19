/*
 * Shows a settings screen with three seek bars for the number of images, the number of answer
 * options and a time limit in seconds. The constructor reads each stored value from shared
 * preferences (or its default), places it on a bar whose progress runs in tenths of a unit, and
 * wires listeners that round the thumb to a whole step and show the rounded value. Nothing is
 * stored while dragging; each value is written only when its own save button is pressed, and that
 * button saves the number currently shown. Closing the screen records a timestamp, and a change to
 * the font-factor preference resizes all text in place.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;

/**
 * Tab screen built on the play_game_settings layout; all views are looked up and configured once,
 * in the constructor.
 */
public class GamePreferencesViewController extends AbstractViewController {

	/**
	 * Preference key whose value is replaced by the current time in milliseconds on every
	 * onDestroy, whether or not a setting was saved.
	 */
	public static final String PLAY_GAME_SETTING_CHANGED_KEY = "PLAY_GAME_SETTING_CHANGED_KEY";

	/**
	 * Preference key for the image count, read with DEFAULT_NUMBER_OF_IMAGES when absent and
	 * written by the images save button.
	 */
	public static final String NUMBER_OF_IMAGES_KEY = "NUMBER_OF_IMAGES_KEY";
	public static final int DEFAULT_NUMBER_OF_IMAGES = 2;

	public static final String NUMBER_OF_OPTIONS_KEY = "NUMBER_OF_OPTIONS_KEY";
	public static final int DEFAULT_NUMBER_OF_OPTIONS = 3;

	public static final String NUMBER_OF_SECS_KEY = "NUMBER_OF_SECS_KEY";
	public static final int DEFAULT_NUMBER_OF_SECS = 5;

	/**
	 * Base text sizes are read once here, while the font factor they are multiplied by is read
	 * again on each font-factor preference change.
	 */
	private float textSize3;
	private float textSize4;
	private float textSize6;
	private float textSizeButtonDefault;
	private float textSizeTextViewDefault;

	private View view;

	public GamePreferencesViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.play_game_settings);

		try {

			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize6 = getActivity().getTextSize6();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();

			// The factor scales every text size set below, so all texts grow or shrink together.
			float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();

			view = getView();

			seekBarNumberOfImages = (SeekBar) view.findViewById(R.id.seek_bar_number_of_images);
			currentValueNumberOfImages = (TextView) view.findViewById(R.id.current_value_number_of_images);
			minValueNumberOfImages = (TextView) view.findViewById(R.id.min_value_number_of_images);
			maxValueNumberOfImages = (TextView) view.findViewById(R.id.max_value_number_of_images);

			// A stored value is not clamped to the minimum and maximum before it is shown and
			// turned into bar progress.
			numberOfImages = getSharedPreferences().getInt(NUMBER_OF_IMAGES_KEY, DEFAULT_NUMBER_OF_IMAGES);

			minValueNumberOfImages.setText(Integer.toString(MINIMUM_NUMBER_OF_IMAGES));
			maxValueNumberOfImages.setText(Integer.toString(MAXIMUM_NUMBER_OF_IMAGES));
			// The label is set directly, because the change listener is attached only after
			// setProgress and so does not fire for this first value.
			currentValueNumberOfImages.setText(Integer.toString(numberOfImages));
			// Seek bar progress is scaled by 10 for smoother dragging
			seekBarNumberOfImages.setMax(10 * (MAXIMUM_NUMBER_OF_IMAGES - MINIMUM_NUMBER_OF_IMAGES));
			// With images from 2 to 6 the bar's max is 40, and the default of 2 gives progress 0.
			seekBarNumberOfImages.setProgress(10 * (numberOfImages-MINIMUM_NUMBER_OF_IMAGES));
			
			// The three listeners share one rule: divide progress by ten times the step, round,
			// multiply by the step, then add the minimum to show the value.
			seekBarNumberOfImages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(final SeekBar seek) {
					// progress comes from the bar after the drag ends, which may sit between
					// steps.
					int progress = seek.getProgress();
				
					// Snap to the nearest step
					final float floatValue = progress / (10.0f * numberOfImagesStepSize);
					// Math.round rounds halves up, so with step 2 a progress of 30 gives 30/20 =
					// 1.5, rounded to 2.
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue * numberOfImagesStepSize ;
					
					// Moving the thumb to the snapped position calls onProgressChanged again,
					// which then shows the same value; for example, progress 25 becomes 20.
					seek.setProgress(progress10 * 10);

				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser) {
					
					// With step 2, progress 25 gives 25/20 = 1.25, rounded to 1, times 2 is 2, so
					// the label shows 2 + 2 = 4.
					final float floatValue = progress / (10.0f * numberOfImagesStepSize);
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue  * numberOfImagesStepSize ;
					
					// Only the label changes while dragging; the stored preference waits for the
					// save button.
					currentValueNumberOfImages.setText(Integer.toString(progress10+ MINIMUM_NUMBER_OF_IMAGES));
				}
			});

			seekBarNumberOfOptions = (SeekBar) view.findViewById(R.id.seek_bar_number_of_options);
			currentValueNumberOfOptions = (TextView) view.findViewById(R.id.current_value_number_of_options);
			minValueNumberOfOptions = (TextView) view.findViewById(R.id.min_value_number_of_options);
			maxValueNumberOfOptions = (TextView) view.findViewById(R.id.max_value_number_of_options);

			// Options range from 2 to 4, so this bar's max is 20 and the default of 3 gives
			// progress 10.
			numberOfOptions = getSharedPreferences().getInt(NUMBER_OF_OPTIONS_KEY, DEFAULT_NUMBER_OF_OPTIONS);

			minValueNumberOfOptions.setText(Integer.toString(MINIMUM_NUMBER_OF_OPTIONS));
			maxValueNumberOfOptions.setText(Integer.toString(MAXIMUM_NUMBER_OF_OPTIONS));
			currentValueNumberOfOptions.setText(Integer.toString(numberOfOptions));
			seekBarNumberOfOptions.setMax(10 * (MAXIMUM_NUMBER_OF_OPTIONS - MINIMUM_NUMBER_OF_OPTIONS));
			seekBarNumberOfOptions.setProgress(10 * (numberOfOptions-MINIMUM_NUMBER_OF_OPTIONS));
			
			seekBarNumberOfOptions.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(final SeekBar seek) {
					int progress = seek.getProgress();
				
					// The step is 1, so progress 14 gives 1.4, rounded to 1, and the thumb snaps
					// back to 10.
					final float floatValue = progress / (10.0f * numberOfOptionsStepSize);
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue * numberOfOptionsStepSize ;
					
					seek.setProgress(progress10 * 10);

				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser) {
					
					// Progress 15 rounds up to 2, so the label shows 2 + 2 = 4.
					final float floatValue = progress / (10.0f * numberOfOptionsStepSize);
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue  * numberOfOptionsStepSize ;
					
					currentValueNumberOfOptions.setText(Integer.toString(progress10+ MINIMUM_NUMBER_OF_OPTIONS));
				}
			});

			seekBarNumberOfSecs = (SeekBar) view.findViewById(R.id.seek_bar_number_of_secs);
			currentValueNumberOfSecs = (TextView) view.findViewById(R.id.current_value_number_of_secs);
			minValueNumberOfSecs = (TextView) view.findViewById(R.id.min_value_number_of_secs);
			maxValueNumberOfSecs = (TextView) view.findViewById(R.id.max_value_number_of_secs);

			// Seconds range from 3 to 30, giving a bar max of 270; the default of 5 gives progress
			// 20.
			numberOfSecs = getSharedPreferences().getInt(NUMBER_OF_SECS_KEY, DEFAULT_NUMBER_OF_SECS);

			minValueNumberOfSecs.setText(Integer.toString(MINIMUM_NUMBER_OF_SECS));
			maxValueNumberOfSecs.setText(Integer.toString(MAXIMUM_NUMBER_OF_SECS));
			currentValueNumberOfSecs.setText(Integer.toString(numberOfSecs));
			seekBarNumberOfSecs.setMax(10 * (MAXIMUM_NUMBER_OF_SECS - MINIMUM_NUMBER_OF_SECS));
			seekBarNumberOfSecs.setProgress(10 * (numberOfSecs-MINIMUM_NUMBER_OF_SECS));
			
			seekBarNumberOfSecs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(final SeekBar seek) {
					int progress = seek.getProgress();
				
					// With step 1 each whole second covers ten progress units, so progress 127
					// snaps to 130.
					final float floatValue = progress / (10.0f * numberOfSecsStepSize);
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue * numberOfSecsStepSize ;
					
					seek.setProgress(progress10 * 10);

				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser) {
					
					// Progress 127 gives 12.7, rounded to 13, so the label shows 13 + 3 = 16.
					final float floatValue = progress / (10.0f * numberOfSecsStepSize);
					final int intValue = Math.round(floatValue);
					final int progress10 = intValue  * numberOfSecsStepSize ;
					
					currentValueNumberOfSecs.setText(Integer.toString(progress10+ MINIMUM_NUMBER_OF_SECS));
				}
			});
			

			// Title, labels and buttons are looked up only so they can be sized below.
			titleTextView = (TextView) view.findViewById(R.id.title_text_view);

			labelNumberOfImages = (TextView) view.findViewById(R.id.label_number_of_images);
			labelNumberOfOptions = (TextView) view.findViewById(R.id.label_number_of_options);
			labelNumberOfSecs = (TextView) view.findViewById(R.id.label_number_of_secs);

			buttonNumberOfImages = (Button) view.findViewById(R.id.button_save_number_of_images);
			buttonNumberOfOptions = (Button) view.findViewById(R.id.button_save_number_of_options);
			buttonNumberOfSec = (Button) view.findViewById(R.id.button_save_number_of_secs);

			// Sizes are applied in pixels, so the base sizes are taken as pixel values; each size
			// here is repeated in onSharedPreferenceChanged and must be kept the same in both.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

			labelNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
			labelNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
			labelNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);

			buttonNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);
			buttonNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);
			buttonNumberOfSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);

			currentValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
			minValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
			maxValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

			currentValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
			minValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
			maxValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

			currentValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
			minValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
			maxValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

			// Each save button writes only its own setting, so values left unsaved on the other
			// bars are not stored.
			buttonNumberOfImages.setOnClickListener(new Button.OnClickListener() {
				public void onClick(final View view) {

					// The value saved is parsed from the label, so it is the snapped number last
					// shown; commit writes it at once.
					getSharedPreferences().edit().putInt(NUMBER_OF_IMAGES_KEY, Integer.parseInt(currentValueNumberOfImages.getText().toString())).commit();

				};
			});
			
			buttonNumberOfOptions.setOnClickListener(new Button.OnClickListener() {
				public void onClick(final View view) {

					getSharedPreferences().edit().putInt(NUMBER_OF_OPTIONS_KEY, Integer.parseInt(currentValueNumberOfOptions.getText().toString())).commit();

				};
			});
			
			buttonNumberOfSec.setOnClickListener(new Button.OnClickListener() {
				public void onClick(final View view) {

					getSharedPreferences().edit().putInt(NUMBER_OF_SECS_KEY, Integer.parseInt(currentValueNumberOfSecs.getText().toString())).commit();

				};
			});
			


		} catch (final Exception e) {
			// Any exception is only printed; every setup step after the one that failed is
			// skipped, so later views may be left unconfigured.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The write is attempted on every close, so anything reading this key sees a new time
			// even when no setting was saved.
			getSharedPreferences().edit().putLong(PLAY_GAME_SETTING_CHANGED_KEY, System.currentTimeMillis()).commit();

		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Kept outside the try so the parent teardown runs even if the preference write fails.
		super.onDestroy();
	}

	private SeekBar seekBarNumberOfImages;
	private TextView currentValueNumberOfImages;
	private TextView minValueNumberOfImages;
	private TextView maxValueNumberOfImages;
	private int numberOfImages;
	/**
	 * The image bounds set the bar's range and the min and max labels; the save path does not
	 * check the stored value against them.
	 */
	public static final int MINIMUM_NUMBER_OF_IMAGES = 2;
	public static final int MAXIMUM_NUMBER_OF_IMAGES = 6;

	private SeekBar seekBarNumberOfOptions;
	private TextView currentValueNumberOfOptions;
	private TextView minValueNumberOfOptions;
	private TextView maxValueNumberOfOptions;
	private int numberOfOptions;
	/**
	 * With bounds 2 and 4 the options bar has only three steps: 2, 3 and 4.
	 */
	public static final int MINIMUM_NUMBER_OF_OPTIONS = 2;
	public static final int MAXIMUM_NUMBER_OF_OPTIONS = 4;
	
	private SeekBar seekBarNumberOfSecs;
	private TextView currentValueNumberOfSecs;
	private TextView minValueNumberOfSecs;
	private TextView maxValueNumberOfSecs;
	private int numberOfSecs;
	/**
	 * The seconds bounds give 28 whole values from 3 to 30.
	 */
	public static final int MINIMUM_NUMBER_OF_SECS = 3;
	public static final int MAXIMUM_NUMBER_OF_SECS = 30;
	
	

	/**
	 * Step sizes are in whole units; images move two at a time, so from the minimum of 2 the
	 * labels can show 2, 4 or 6.
	 */
	private int numberOfImagesStepSize = 2;
	private int numberOfOptionsStepSize = 1;
	private int numberOfSecsStepSize = 1;
	
	private TextView titleTextView;

	private TextView labelNumberOfImages;
	private TextView labelNumberOfOptions;
	private TextView labelNumberOfSecs;

	private Button buttonNumberOfImages;
	private Button buttonNumberOfOptions;
	private Button buttonNumberOfSec;
	
	

	/**
	 * Runs for every preference change, but only the font-factor key leads to any work.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		try {

			// The key is matched exactly as spelled here, so a key with any other spelling does
			// not resize anything.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				// The factor is read again, while the base sizes come from the fields cached in
				// the constructor.
				float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();

				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

				labelNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
				labelNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
				labelNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);

				buttonNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);
				buttonNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);
				buttonNumberOfSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * otherTextFontSizeFactor);

				currentValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
				minValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
				maxValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

				currentValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
				minValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
				maxValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

				currentValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * otherTextFontSizeFactor);
				minValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);
				maxValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * otherTextFontSizeFactor);

			}

		} catch (final Exception e) {
			// A failure, such as a view that was never found because setup stopped early, is
			// printed and ignored, so the text may keep its old size.
			e.printStackTrace();
		}
	}

}
