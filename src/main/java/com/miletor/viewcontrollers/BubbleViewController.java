/*
 * Runs a word-matching game screen. The constructor hides the tab bar, locks portrait, sizes and
 * fills the header views and installs the circle click handler. It then starts an AsyncTask that
 * shows instructions, loads word pairs from the database off the UI thread, and adds them to the
 * surface view as circles back on the UI thread. A first tap selects a circle and a second tap is
 * judged against it, updating the success and error counters held in fields. When successes equal
 * half the circle count, a name dialog leads to saveData, which stores the score, and the
 * controller finishes; onDestroy restores the tab bar and orientation.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.ui.CircleClickListener;
import com.miletor.ui.CustomSurfaceView;
import com.miletor.ui.WordCircle;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;

public class BubbleViewController extends AbstractViewController {

	private ViewAnimator mainViewAnimator;

	private TextView titleTextView;
	private TextView messageTitleTextView;
	private TextView messageBodyTextView;

	private TextView lessonNumbers;
	private TextView successCountVirew;
	private TextView errorCountVirew;

	private View view;
	private Bundle args;

	/**
	 * Pixel text sizes read from the activity; fontSizeNative and fontSizeLearning scale textSize6
	 * by per-language factors and go to both the database query and the circles.
	 */
	private float textSize2;
	private float textSize3;
	private float textSize6;
	private float fontSizeNative;
	private float fontSizeLearning;

	private String nativeLanguageCode;
	private String targetLanguageCode;

	private String nativeLanguageId;
	private String targetLanguageId;

	private float dpiFactor;
	private String sortNo;
	private int successCount;
	private int errorCount;

	private CustomSurfaceView surfaceView;

	/**
	 * Filled by doInBackground; element [0] of each entry becomes a native-language circle and [1]
	 * a target-language circle.
	 */
	private Vector<String[]> wordlists;
	private List<WordCircle> wordCircles;
	/**
	 * Index of the circle chosen first in a pair, or -1 when none is chosen; set to -1 in the
	 * Runnable before the circles are added.
	 */
	private int lastIndex;
	

	public BubbleViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.bubble);

		try {
			// Any exception during setup is caught at the end of the constructor, so every later
			// step, including the data load, is skipped.
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize6 = getActivity().getTextSize6();
			float otherTextFactor = getActivity().getOtherTextFontSizeFactor();
			fontSizeNative = textSize6 * getActivity().getNativeLangFontSizeFactor();
			fontSizeLearning = textSize6 * getActivity().getLearningLangFontSizeFactor();

			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			nativeLanguageId = getActivity().getDatabaseAccessor().getLanguageId(nativeLanguageCode);
			targetLanguageId = getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode);

			this.args = args;

			view = getView();

			mainViewAnimator = (ViewAnimator) view.findViewById(R.id.main_view_flipper);

			messageTitleTextView = (TextView) view.findViewById(R.id.info_title_text_view);
			messageBodyTextView = (TextView) view.findViewById(R.id.message_text_view);

			surfaceView = (CustomSurfaceView) view.findViewById(R.id.surface_view);

			lessonNumbers = (TextView) view.findViewById(R.id.lesson_numbers);
			successCountVirew = (TextView) view.findViewById(R.id.success_count);
			errorCountVirew = (TextView) view.findViewById(R.id.error_count);

			titleTextView = (TextView) view.findViewById(R.id.title_text_view);

			// Sizes are applied as raw pixels, each scaled by otherTextFactor.
			messageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFactor);
			messageBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFactor);

			lessonNumbers.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * otherTextFactor);
			successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFactor);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFactor);

			dpiFactor = Utils.getDPIFactor(getActivity());

			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMinimumIntegerDigits(3);
			numberFormat.setMaximumIntegerDigits(3);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);

			sortNo = this.args.getString("SORT_NO");
			errorCount = 0;
			successCount = 0;

			// Rounds the lesson down to its block of five: SORT_NO "7" gives start (6/5)*5+1 = 6
			// and end 10, shown as "006-010" by the three-digit format. A non-numeric SORT_NO
			// throws here and aborts the rest of setup.
			int start = (Integer.parseInt(sortNo) - 1) / 5 * 5 + 1;
			int end = start + 5 - 1;
			lessonNumbers.setText(StringUtils.getStringLessonIndexes(numberFormat.format(start) + "-"
					+ numberFormat.format(end)));

			// Final so the click listener, task and Runnable below can capture them.
			final Typeface nativeTypeface = Utils.getTypeface(getActivity(), nativeLanguageCode);
			final Typeface targetTypeface = Utils.getTypeface(getActivity(), targetLanguageCode);
			final int nativeGravity = Utils.getGravity(getActivity(), nativeLanguageCode);
			final int targetGravity = Utils.getGravity(getActivity(), targetLanguageCode);

			surfaceView.setDPIFactor(dpiFactor);

			WordCircle.setExplotionBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
					R.drawable.explosion));

			// States: 0 = normal, 1 = selected, 2 = matched
			surfaceView.setCircleClickListener(new CircleClickListener() {

				@Override
				public void circleClicked(int index) {
					try {
						if (lastIndex == -1) {
							wordCircles.get(index).setState(WordCircle.STATE_FIX);
							lastIndex = index;
						} else {
							// Tapping the selected circle again only deselects it, and no error is
							// counted.
							if (lastIndex == index) {
								wordCircles.get(index).setState(WordCircle.STATE_NORMAL);
							}

							else if (lastIndex >= wordCircles.size() - 1) {
								// The last circle is the single target word added after the
								// loading loop and has no partner, so choosing it first and then
								// any other circle counts as an error.
								wordCircles.get(lastIndex).setState(WordCircle.STATE_NORMAL);
								errorCount++;
								errorCountVirew.setText(Integer.toString(errorCount));

							} else {
								// Entry k's strings sit at indexes 2k and 2k+1, so an even
								// selection pairs with the next index and an odd one with the
								// previous: 4 then 5, or 5 then 4, match; 4 then 3 does not.
								if (lastIndex % 2 == 0 && index == lastIndex + 1) {
									wordCircles.get(index).setState(WordCircle.STATE_EXPLOSIONING);
									wordCircles.get(lastIndex).setState(WordCircle.STATE_EXPLOSIONING);
									successCount++;
									successCountVirew.setText(Integer.toString(successCount));
								} else if (lastIndex % 2 == 1 && index + 1 == lastIndex) {
									wordCircles.get(index).setState(WordCircle.STATE_EXPLOSIONING);
									wordCircles.get(lastIndex).setState(WordCircle.STATE_EXPLOSIONING);
									successCount++;
									successCountVirew.setText(Integer.toString(successCount));
								} else {
									// On a wrong second tap only the first circle is reset, and an
									// error is counted.
									wordCircles.get(lastIndex).setState(WordCircle.STATE_NORMAL);
									errorCount++;
									errorCountVirew.setText(Integer.toString(errorCount));
								}
							}
							// Any second tap ends the selection, whether it matched or not.
							lastIndex = -1;

							// The circle count is odd (two for each entry but the last, one for
							// the last), so integer division gives the number of matchable pairs:
							// 5 entries make 9 circles and a goal of 4.
							if (successCount == wordCircles.size() / 2) {

								DialogUtils.OnNameInputButtonClickListener okListener = new DialogUtils.OnNameInputButtonClickListener() {
									@Override
									public void onClick(final Dialog dialog, String name) {
										// An empty or null name keeps the dialog open with a
										// toast; a valid one saves the score before finishing and
										// switching to tab 2.
										if (name != null && name.length() > 0) {
											dialog.dismiss();
											saveData(name);
											finish();
											getActivity().setCurrentTabIndex(2);
										} else {
											DialogUtils.showToast(getActivity(),
													getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
										}
									}
								};

								DialogUtils.OnNameInputButtonClickListener cancelListener = new DialogUtils.OnNameInputButtonClickListener() {
									@Override
									public void onClick(final Dialog dialog, String name) {
										// Cancelling finishes without calling saveData, so no
										// score is stored.
										dialog.dismiss();
										finish();
									}
								};

								DialogUtils.popForName(getActivity(), okListener, cancelListener);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			// onPreExecute shows the instruction page (child 0) while doInBackground queries the
			// database, and onPostExecute switches to the game page (child 1).
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {

					messageTitleTextView.setText(getString(R.string.bubble_game_instrunction_title));
					messageBodyTextView.setText(StringUtils.getStringBubbleGameInstruction());
					mainViewAnimator.setDisplayedChild(0);
				}

				@Override
				protected String doInBackground(String... strings) {

					try {
						// If the query throws, wordlists stays null and the Runnable below fails
						// on size(), leaving the board empty.
						wordlists = getActivity().getDatabaseAccessor().getBubbleData(nativeLanguageId,
								targetLanguageId, sortNo, nativeLanguageCode, targetLanguageCode, nativeTypeface, targetTypeface,
								fontSizeNative, fontSizeLearning, dpiFactor);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					mainViewAnimator.setDisplayedChild(1);
					// All circles are added inside this posted Runnable before wordCircles is
					// read, and the view is activated last.
					surfaceView.post(new Runnable() {
						public void run() {
							try {
								lastIndex = -1;
								int size = wordlists.size();

								// Stops before the final entry, which adds only its [1] string
								// below, so every pair keeps indexes 2k and 2k+1 and the extra
								// circle comes last; an empty list makes get(-1) throw, caught
								// below.
								for (int i = 0; i < size - 1; i++) {

									surfaceView.addWordCircle(wordlists.get(i)[0], nativeTypeface, fontSizeNative,
											nativeGravity, dpiFactor, 0xE700FF00);
									
									surfaceView.addWordCircle(wordlists.get(i)[1], targetTypeface, fontSizeLearning,
											targetGravity, dpiFactor, 0xE70000FF);

								}

								surfaceView.addWordCircle(wordlists.get(size - 1)[1], targetTypeface,
										fontSizeLearning, targetGravity, dpiFactor, 0xE70000FF);

								wordCircles = surfaceView.getWordCircles();
								surfaceView.setActive(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// SCREEN_ORIENTATION_USER hands rotation back to the user's setting after the
			// constructor's portrait lock.
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private void saveData(String name) {
		// The percentage is computed with integer division before Math.round, so it truncates: 2
		// successes and 1 error give 200/3 = 66, stored as "66 %". LESSON_INDEX defaults to 0 when
		// absent.
		getActivity().getDatabaseAccessor().saveScore(name,
				Integer.toString(Math.round(successCount * 100 / (successCount + errorCount))) + " %", targetLanguageId,
				Integer.toString(args.getInt("LESSON_INDEX", 0)));

		// Records, in milliseconds, when the score data last changed.
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
	}
}
