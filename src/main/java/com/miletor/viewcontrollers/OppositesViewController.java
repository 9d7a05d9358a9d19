/*
 * Runs a word-opposites matching game in landscape with the tab bar hidden. The constructor sizes
 * text and binds views, then starts a background load of 24 word pairs from the database: 20 go to
 * the game and 4 to an example set. The instruction screen stays up for at least four seconds
 * before the mapping view is shown. MappingView reports back through the listener methods, which
 * refresh the score counters and show the native-language word in the title during animations.
 * When the game completes, the player is asked for a name, the percentage score is saved and the
 * controller closes; onDestroy restores the tab bar and free orientation.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.ui.MappingView;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OppositesViewController extends AbstractViewController implements MappingView.OnStateChangeListener {

	private ViewAnimator titleViewAnimator;
	private ViewAnimator mainViewAnimator;

	private MappingView mappingView;
	private Button buttonExample;

	private TextView titleTextView;
	private TextView messageTitleTextView;
	private TextView messageBodyTextView;
	private TextView successCountView;
	private TextView errorCountView;
	private TextView nativeTextView;

	/**
	 * The four pairs played by the example button; filled on the background thread together with
	 * oppositeWords.
	 */
	private List<String[]> exampleOppositeWords = new ArrayList<String[]>();
	/**
	 * The twenty pairs used for the scored game; the mapping view is reloaded from this list after
	 * the example finishes.
	 */
	private List<String[]> oppositeWords = new ArrayList<String[]>();

	private Bundle args;
	private View v;

	private float textSize3;
	private float textSize4;
	private float textSize5;
	private float textSizeButtonDefault;

	private float sizeNative;
	private float sizeLearning;
	private String nativeLanguageCode;
	private String targetLanguageCode;
	/**
	 * True when the user's native language is listed in OPPOSITES_LANGUAGES; it is passed to the
	 * database query and decides whether the title may flip to the native-word view.
	 */
	private boolean isNativeLanguaeDataAvailable;

	public OppositesViewController(AbstractTabRootManager tabRootManager, Bundle data) {
		super(tabRootManager, R.layout.opposites);

		try {
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			float factor = getActivity().getOtherTextFontSizeFactor();

			float factorLearningLang = getActivity().getLearningLangFontSizeFactor();
			float factorNativeLang = getActivity().getNativeLangFontSizeFactor();

			sizeNative = textSize4 * factorNativeLang;
			// Size used for the learning-language words drawn by the mapping view, both in the
			// game and in the example.
			sizeLearning = textSize4 * factorLearningLang;

			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			isNativeLanguaeDataAvailable = Arrays.asList(Constants.OPPOSITES_LANGUAGES).contains(Utils.getUserNativeLanguageCode());

			args = data;
			v = getView();

			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);

			titleViewAnimator = (ViewAnimator) v.findViewById(R.id.title_view_flipper);
			// Child 0 is the plain title; onAnimationStarted may switch to child 1, and
			// onAnimationEnded switches back.
			titleViewAnimator.setDisplayedChild(0);

			titleTextView = (TextView) v.findViewById(R.id.title);

			mappingView = (MappingView) v.findViewById(R.id.mapping_view);

			messageTitleTextView = (TextView) v.findViewById(R.id.title_text_view);
			messageBodyTextView = (TextView) v.findViewById(R.id.message_text_view);
			messageTitleTextView.setText(getString(R.string.instruction_opposites_title));
			messageBodyTextView.setText(getString(R.string.instruction_opposites));

			successCountView = (TextView) v.findViewById(R.id.success_count);
			errorCountView = (TextView) v.findViewById(R.id.error_count);

			nativeTextView = (TextView) v.findViewById(R.id.native_text_view);
			nativeTextView.setTypeface(com.miletor.utils.Utils.getTypeface(getActivity(), nativeLanguageCode));

			buttonExample = (Button) v.findViewById(R.id.button_example);
			// Stays hidden until the data has loaded in onPostExecute.
			buttonExample.setVisibility(View.INVISIBLE);

			titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			messageTitleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			messageBodyTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			successCountView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			errorCountView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			buttonExample.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);

			// Uses the native-language factor rather than the general factor, so this label
			// follows the native font setting.
			nativeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize3 * factorNativeLang);

			buttonExample.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// Hiding the button first stops a second press while the example is
						// already playing.
						buttonExample.setVisibility(View.INVISIBLE);
						mappingView.showExample(exampleOppositeWords, com.miletor.utils.Utils.getTypeface(getActivity(), targetLanguageCode), sizeLearning);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mappingView.setOnStateChangeListener(this);

			mappingView.setOnExampleListener(new MappingView.OnExampleListener() {

				@Override
				public void onExampleCompleted() {
					try {
						// The counters are read back from the mapping view after the example, then
						// the twenty game pairs replace the example pairs and input is enabled
						// again.
						successCountView.setText(Integer.toString(mappingView.getSuccessCount()));
						errorCountView.setText(Integer.toString(mappingView.getErrorCount()));
						mappingView.setData(oppositeWords, com.miletor.utils.Utils.getTypeface(getActivity(), targetLanguageCode), sizeLearning);
						mappingView.setEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			new AsyncTask<String, String, String>() {

				private long time;

				private static final int MESSAGE_SHOWING_TIME = 4000;

				@Override
				protected void onPreExecute() {
					// Keeps the instruction message child on screen while the data loads.
					mainViewAnimator.setDisplayedChild(0);
				}

				@Override
				protected String doInBackground(String... arg0) {
					try {
						time = System.currentTimeMillis();
						// Asks for 24 rows of the word type passed in by the caller; the split
						// below depends on that count.
						List<String[]> allData = getActivity().getDatabaseAccessor().getOppositesData(args.getInt("KEY_WORD_TYPE"), 24,
								targetLanguageCode, nativeLanguageCode, isNativeLanguaeDataAvailable);
						// Both lists are cleared before refilling, so reused lists never keep old
						// pairs.
						oppositeWords.clear();
						exampleOppositeWords.clear();
						for (int i = 0; i < 20; i++) {
							oppositeWords.add(allData.get(i));
						}
						for (int i = 20; i < 24; i++) {
							exampleOppositeWords.add(allData.get(i));
						}

						// keep the instruction message on screen for at least MESSAGE_SHOWING_TIME
						time = MESSAGE_SHOWING_TIME - (System.currentTimeMillis() - time);
						// For example, if the query took 1500 ms, time is 4000 - 1500 = 2500 and
						// the thread sleeps 2.5 s; if it took longer than 4 s, time is negative
						// and there is no sleep.
						if (time > 0) {
							Thread.sleep(time);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The result is not used; onPostExecute works only from the filled lists.
					return null;
				}

				@Override
				protected void onPostExecute(String result) {

					try {
						mappingView.setWillNotDraw(true);
						// Switches from the instruction message to the game view.
						mainViewAnimator.setDisplayedChild(1);
						mappingView.setData(oppositeWords, com.miletor.utils.Utils.getTypeface(getActivity(), targetLanguageCode), sizeLearning);
						mappingView.setEnabled(true);
						buttonExample.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						// A failure here is shown to the user as a long toast instead of only
						// being logged.
						DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Undoes the constructor's hidden tab bar and forced landscape before the base class
			// tears down.
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onScoreChanged() {
		try {
			// The first scored move hides the example button, so the example cannot be started
			// once play has begun.
			if (buttonExample.getVisibility() == View.VISIBLE) {
				buttonExample.setVisibility(View.INVISIBLE);
			}
			successCountView.setText(Integer.toString(mappingView.getSuccessCount()));
			errorCountView.setText(Integer.toString(mappingView.getErrorCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGameCompleted() {
		try {
			// The first listener handles confirming with a name; the second handles cancelling,
			// which closes the game without saving.
			DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {

				@Override
				public void onClick(Dialog dialog, String text) {
					// An empty name shows a toast and leaves the dialog open so the player can try
					// again.
					if (text == null || text.length() <= 0) {
						DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
					} else {
						dialog.dismiss();
						saveData(text);
						finish();
						// After saving, the view switches to tab index 2.
						getActivity().setCurrentTabIndex(2);
					}
				}
			}, new DialogUtils.OnNameInputButtonClickListener() {

				@Override
				public void onClick(Dialog dialog, String text) {
					dialog.dismiss();
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationStarted(String string) {
		try {
			// The text comes from the mapping view; the title only flips to show it when
			// native-language data exists.
			nativeTextView.setText(string);
			if (isNativeLanguaeDataAvailable) {
				titleViewAnimator.setDisplayedChild(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationEnded() {
		try {
			titleViewAnimator.setDisplayedChild(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveData(String name) {
		// The score is an integer percentage: with 15 successes and 5 errors, 15 * 100 / 20 = 75,
		// saved as "75 %". The lesson index defaults to 0 when it is absent from the arguments.
		getActivity().getDatabaseAccessor().saveScore(name, Integer.toString(Math.round(mappingView.getSuccessCount() * 100 / (mappingView.getSuccessCount() + mappingView.getErrorCount())))
				+ " %", getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()), Integer.toString(args.getInt("LESSON_INDEX", 0)));
		// Records when scores last changed, under the SCORE_DATA_CHANGED_TIME key.
		com.miletor.utils.Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
	}

}
