/*
 * Builds a settings screen where a seek bar picks a pause duration between 0.0 and 4.0, stored as
 * a float under PAUSE_DURATION_KEY in the shared preferences. The bar works in hundredths, so each
 * bar unit is 0.01 of the value, and its listener snaps releases to multiples of the step size.
 * The label beside the bar shows the snapped value. The save button parses that label, not the
 * bar, and writes the number back. The constructor reads the saved value, so the screen reopens at
 * the last saved setting.
 */
package com.miletor.viewcontrollers;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;

public class WordlistPreferencesViewController extends AbstractViewController {

	public static final float	DEFAULT_PAUSE_DURATION		= 0.5f;
	public static final float	MINIMUM_PAUSE_DURATION		= 0;
	public static final float	MAXIMUM_PAUSE_DURATION		= 4.0f;
	private static final String	NUMBER_FORMAT				= "%.1f";
	public static final String	PAUSE_DURATION_KEY			= "PAUSE_DURATION_KEY";

	/**
	 * A step of 0.5 is 50 bar units.
	 */
	private float				pauseDurationStepSize		= 0.5f;

	private View				v;
	private SeekBar seekBarPauseDuration;
	private TextView			currentValuePauseDuration;
	private TextView			minValuePauseDuration;
	private TextView			maxValuePauseDuration;
	private float						pauseDuration;

	public WordlistPreferencesViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.wordlist_settings);
		try {
			v 							= getView();

			seekBarPauseDuration 		= (SeekBar)v.findViewById(R.id.seek_bar_pause_duration);
			currentValuePauseDuration 	= (TextView)v.findViewById(R.id.current_value_pause_duration);
			minValuePauseDuration 		= (TextView)v.findViewById(R.id.min_value_pause_duration);
			maxValuePauseDuration 		= (TextView)v.findViewById(R.id.max_value_pause_duration);
			// Falls back to 0.5 when nothing has been saved yet.
			pauseDuration 				= getSharedPreferences().getFloat(PAUSE_DURATION_KEY, DEFAULT_PAUSE_DURATION);

			minValuePauseDuration.setText(String.format(NUMBER_FORMAT, MINIMUM_PAUSE_DURATION));
			maxValuePauseDuration.setText(String.format(NUMBER_FORMAT, MAXIMUM_PAUSE_DURATION));

			currentValuePauseDuration.setText(String.format(NUMBER_FORMAT, pauseDuration));

			// (4.0 - 0) * 100 gives a maximum of 400 units.
			seekBarPauseDuration.setMax(Math.round((MAXIMUM_PAUSE_DURATION - MINIMUM_PAUSE_DURATION) * 100));

			// A stored 1.5 gives progress 150.
			seekBarPauseDuration.setProgress(Math.round((pauseDuration - MINIMUM_PAUSE_DURATION) * 100));

			seekBarPauseDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// snaps the seek bar to the nearest step
				public void onStopTrackingTouch(SeekBar seek) {
					// A release at progress 130 gives 130 / 50 = 2.6, which rounds to 3, so val is
					// 1.5 and the bar jumps to 150.
					float val = MINIMUM_PAUSE_DURATION
							+ (pauseDurationStepSize * Math.round(seek.getProgress() / (pauseDurationStepSize * 100)));
					// Changing the progress here fires onProgressChanged again, which refreshes
					// the label with the snapped value.
					seek.setProgress((int)(val * 100));
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
					// The label follows the nearest step while dragging: progress 120 gives 2.4,
					// which rounds to 2, so the label shows 1.0.
					float val = MINIMUM_PAUSE_DURATION
							+ (pauseDurationStepSize * Math.round(value / (pauseDurationStepSize * 100)));

					currentValuePauseDuration.setText(String.format(NUMBER_FORMAT, (MINIMUM_PAUSE_DURATION + val)));
				}

			});

			v.findViewById(R.id.button_save_pause_duration).setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The saved number comes from the label, so it is always a snapped value and
					// never the raw bar position.
					try {
						// the displayed value may use a locale-specific decimal comma
						getSharedPreferences().edit()
							.putFloat(PAUSE_DURATION_KEY,
									Float.parseFloat(currentValuePauseDuration.getText().toString().replace(',', '.'))).commit();
						DialogUtils.showToast(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
		catch (Exception e) {
			// A failure during setup is only logged, and the screen stays with whatever was set
			// before the failure.
			e.printStackTrace();
		}
	}
}
