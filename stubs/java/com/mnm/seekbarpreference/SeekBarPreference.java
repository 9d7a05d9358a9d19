// Stand-in for the SeekBarPreference library's SeekBarPreference: a dialog preference that picks
// an int between minValue and maxValue in steps of stepSizeValue with a slider (layout
// dialog_slider) and stores it on OK.
package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletor.fr.R;

public class SeekBarPreference extends DialogPreference {

	private final int minValue;
	private final int maxValue;
	private final int stepSize;
	private int value;
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_mnm_seekbarpreference_SeekBarPreference);
		minValue = a.getInt(R.styleable.com_mnm_seekbarpreference_SeekBarPreference_minValue, 0);
		maxValue = Math.max(minValue, a.getInt(R.styleable.com_mnm_seekbarpreference_SeekBarPreference_maxValue, 100));
		stepSize = Math.max(1, a.getInt(R.styleable.com_mnm_seekbarpreference_SeekBarPreference_stepSizeValue, 1));
		a.recycle();
		value = minValue;
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(minValue));
		((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(maxValue));
		final TextView currentValue = (TextView) view.findViewById(R.id.current_value);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		seekBar.setMax((maxValue - minValue) / stepSize);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentValue.setText(String.valueOf(minValue + progress * stepSize));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		int current = getPersistedInt(value);
		seekBar.setProgress((Math.max(minValue, Math.min(maxValue, current)) - minValue) / stepSize);
		currentValue.setText(String.valueOf(minValue + seekBar.getProgress() * stepSize));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && seekBar != null) {
			int newValue = minValue + seekBar.getProgress() * stepSize;
			if (callChangeListener(newValue)) {
				value = newValue;
				persistInt(value);
			}
		}
		seekBar = null;
	}
}
