/*
 * Runs a four-choice quiz over rows loaded from the database for the learning language, with the
 * tab bar hidden and the screen held in portrait until onDestroy restores both. The constructor
 * styles the views and loads testData in the background, after which showData puts up the first
 * question. Each option tap goes through optionClicked, which scores it and calls processNext.
 * processNext plays the chosen row's audio through playNumberFile and, after a minimum wait,
 * either shows the next question, unlocks the options after a wrong answer, or asks for a name and
 * saves the score once the last question is answered correctly. The isBusy flag drops taps while
 * data loads or feedback runs.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReadingComprehensionViewController extends
		AbstractViewController {

	private View v = null;

	private Bundle args = null;

	private TextView titleTextView;
	private TextView topTextView;
	private TextView bottomTextView;
	private TextView successCountVirew;
	private TextView errorCountVirew;
	private TextView option1;
	private TextView option2;
	private TextView option3;
	private TextView option4;

	private float textSize3;
	private float textSize4;
	private float textSize5;

	/**
	 * Rows from getNumberTestData. In each row, index 0 is parsed as the audio number, index 1 is
	 * the option text and index 2 is the prompt. The question total is size/4, and question count
	 * takes its three wrong options from rows count+10, count+20 and count+30.
	 */
	private List<String[]> testData;
	private int count;
	private int successCount;
	private int errorCount;
	/**
	 * Slot 0 to 3 that holds the right answer for the current question, drawn at random in
	 * showData.
	 */
	private int correctIndex;
	private int messageShowCount;
	/**
	 * True while data loads and while answer feedback runs, and optionClicked ignores taps while
	 * it is set. showData and the wrong-answer path clear it.
	 */
	private boolean isBusy;

	public ReadingComprehensionViewController(AbstractTabRootManager tabRootManager,
			Bundle b) {
		super(tabRootManager, R.layout.rd_reading_comprehension);

		try {
			getActivity().hideTabWidget();
			getActivity()
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			this.textSize3 = getActivity().getTextSize3();
			this.textSize4 = getActivity().getTextSize4();
			this.textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			float factorLearningLang = getActivity()
					.getLearningLangFontSizeFactor();
			this.args = b;

			this.v = this.getView();

			this.titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			this.topTextView = (TextView) v.findViewById(R.id.top_text_view);
			this.bottomTextView = (TextView) v
					.findViewById(R.id.bottom_text_view);
			this.successCountVirew = (TextView) v
					.findViewById(R.id.success_count);
			this.errorCountVirew = (TextView) v.findViewById(R.id.error_count);
			this.option1 = (TextView) v.findViewById(R.id.text_view1);
			this.option2 = (TextView) v.findViewById(R.id.text_view2);
			this.option3 = (TextView) v.findViewById(R.id.text_view3);
			this.option4 = (TextView) v.findViewById(R.id.text_view4);

			// The title and the counters scale with the other-text factor. The prompt and the
			// options use the learning-language factor and typeface.
			this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize3 * factor);
			this.successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize3 * factor);
			this.errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize3 * factor);
			this.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize5 * factorLearningLang);
			this.option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* factorLearningLang);
			this.option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* factorLearningLang);
			this.option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* factorLearningLang);
			this.option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* factorLearningLang);

			Typeface tf = Utils.getTypeface(getActivity(), Utils
					.getLearingLanguageCode());
			this.option1.setTypeface(tf);
			this.option2.setTypeface(tf);
			this.option3.setTypeface(tf);
			this.option4.setTypeface(tf);
			this.topTextView.setTypeface(tf);
			this.bottomTextView.setTypeface(tf);

			this.option1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(0, v);
				}
			});

			this.option2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(1, v);
				}
			});

			this.option3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(2, v);
				}
			});

			this.option4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(3, v);
				}
			});

			// The counters start at zero, and taps stay blocked until the first showData.
			this.count = 0;
			this.errorCount = 0;
			this.successCount = 0;
			this.messageShowCount = 0;
			this.isBusy = true;
			new AsyncTask<String, String, String>() {
				DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					this.spinnerProgressDialog = DialogUtils
							.getProgressDialog(getActivity());
					this.spinnerProgressDialog.show();
				}

				@Override
				protected String doInBackground(String... args) {
					try {
						// If this throws, testData stays null. showData then fails inside its own
						// catch, the spinner is still dismissed, and the options stay locked.
						testData = getActivity().getDatabaseAccessor()
								.getNumberTestData(
										getActivity().getDatabaseAccessor()
												.getLanguageId(
														Utils
																.getLearingLanguageCode()),
										Utils.getLearingLanguageCode());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String arg) {
					try {
						showData();
						this.spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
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
			getActivity().showTabWidget();
			// Restores the tab bar and the user orientation that the constructor changed.
			getActivity()
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	/**
	 * Shows the option text of the current question's correct row below the prompt.
	 */
	private void fillBottomFields(int correctOption) throws Exception {
		this.bottomTextView.setText(this.testData.get(this.count)[1]);
	}

	private void clearBottomFields() throws Exception {
		this.bottomTextView.setText("");
	}

	/**
	 * Each tap made while unlocked counts once. A wrong answer unlocks again after its wait, so
	 * several wrong taps on one question all add to errorCount.
	 */
	private void optionClicked(int option, View v) {
		try {
			if (isBusy) {
				return;
			}

			this.isBusy = true;

			if (this.correctIndex == option) {
				this.successCount++;
				this.successCountVirew.setText(Integer
						.toString(this.successCount));
				v.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);

			} else {
				this.errorCount++;
				this.errorCountVirew
						.setText(Integer.toString(this.errorCount));

				v.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
			}

			this.processNext(this.correctIndex == option,
					option,v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processNext(final boolean isCorrect, final int option,final View viewClicked) {
		try {

			// A correct tap shows the answer text at once. The audio played is that of the tapped
			// option, whether or not it is correct.
			if (isCorrect) {
				fillBottomFields(option);
			}

			// Taken before playback so the wait below counts from the tap, not from the end of the
			// audio.
			final long time = System.currentTimeMillis();

				this
						.playNumberFile(
								Integer
										.parseInt(getCurrentData().get(option)[0]),
								new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										try {
										
											boolean ret = false;

											// Advances only on a correct answer when questions
											// remain. With 40 rows there are 10 questions and
											// count runs 0 to 9, so a correct answer at count 9
											// leaves ret false and leads to the name prompt.
											if (isCorrect
													&& count < ((testData
															.size() / 4) - 1)) {

												// increase the count
												count++;
												ret = true;
											}
											

											// Feedback lasts at least 3000 ms after a correct
											// answer and 1000 ms after a wrong one, including
											// playback time. For example, 1200 ms of
											// correct-answer audio leaves an 1800 ms wait. Longer
											// audio adds no wait.
											long d = isCorrect ? 3000 : 1000;
											long duration = d + time
													- System.currentTimeMillis();

											// The rest runs after the wait without holding up
											// the screen.
											final boolean showNext = ret;
											viewClicked.postDelayed(new Runnable() {
												@Override
												public void run() {
													try {
														clearBottomFields();

														if (isCorrect) {
															// A correct answer either shows the next question,
															// which clears isBusy, or asks for a name after the
															// last one. isBusy stays set until then, so no taps
															// count in between.
															if (showNext) {
																showData();	
															} else {

																// ask for score entry
																DialogUtils
																		.popForName(
																				getActivity(),
																				new DialogUtils.OnNameInputButtonClickListener() {

																					@Override
																					public void onClick(
																							Dialog dialog,
																							String name) {
																						// An empty name keeps the dialog open and shows a
																						// toast. A non-empty name saves the score, closes
																						// this controller and switches to tab index 2.
																						if (name != null
																								&& name.length() > 0) {
																							dialog
																									.dismiss();
																							saveData(name);

																							finish();
																							getActivity().setCurrentTabIndex(2);
																						} else {
																							DialogUtils
																									.showToast(
																											getActivity(),
																											getString(R.string.please_enter_your_name),
																											Toast.LENGTH_SHORT);
																						}
																					}
																				},
																				new DialogUtils.OnNameInputButtonClickListener() {

																					@Override
																					public void onClick(
																							Dialog dialog,
																							String dontUseThisString) {
																						// The second button leaves without saving.
																						dialog
																								.dismiss();
																						finish();
																					}
																				});
															}
														} else {
															// After a wrong answer, the tapped option gets its
															// normal background back and the same question
															// accepts taps again.
															viewClicked.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
															isBusy=false;
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}, Math.max(duration, 0));

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the three distractor rows in order, then inserts the correct row at correctIndex,
	 * which shifts the later rows right. With count 3 and correctIndex 1 the result is rows 13, 3,
	 * 23, 33. The result depends on correctIndex, so showData sets it first.
	 */
	private List<String[]> getCurrentData() {
		final List<String[]> ret = new ArrayList<String[]>();
		ret.add(this.testData.get(this.count + 10));
		ret.add(this.testData.get(this.count + 20));
		ret.add(this.testData.get(this.count + 30));

		ret.add(this.correctIndex, this.testData.get(this.count));

		return ret;
	}


	private void showData() {
		try {

			// Math.random is below 1, so the index is 0 to 3, and getCurrentData places the
			// correct row by it.
			this.correctIndex = (int) (Math.random() * 4);
			List<String[]> data = getCurrentData();

			this.titleTextView
					.setText(new StringBuilder().append(this.count + 1).append(
							"/").append(this.testData.size() / 4).toString());
			this.option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			this.option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			this.option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			this.option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

			this.option1.setText(data.get(0)[1]);
			this.option2.setText(data.get(1)[1]);
			this.option3.setText(data.get(2)[1]);
			this.option4.setText(data.get(3)[1]);

			this.topTextView.setText(data.get(this.correctIndex)[2]);
			
			this.isBusy=false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops any playback, then multiplies the row number by 20 (3 becomes 60) before asking
	 * FileUtils for the name and local file. A missing or empty file is downloaded when online and
	 * played on success. On a download failure, or when offline, ocl.onCompletion(null) runs at
	 * once so the caller's wait and unlock still happen; the caller's listener does not use its
	 * MediaPlayer argument.
	 */
	private void playNumberFile(int fileIndex,
			final MediaPlayer.OnCompletionListener ocl) {
		Utils.stopPlaying();
		fileIndex = fileIndex * 20;

		String fileName = FileUtils.getFileName(fileIndex, getActivity());
		final File file = FileUtils.getFiftyLangFile(fileName, getActivity());
		if (!file.exists() || file.length() == 0) {
			// show downloading in toast and process the downloading file
			// in seperate thread
			if (Utils.isDeviceOnline(getActivity())) {
				DialogUtils.showToast(getActivity(),
						String.format(getString(R.string.downloading),
								getString(R.string.audio_file)),
						Toast.LENGTH_SHORT);

				String downloadUrl = FileUtils.getLessonFileURL(fileIndex);
				DownloadCompleteListener dcl = new DownloadCompleteListener() {

					@Override
					public void success() {
						Utils.playFile(file, getActivity(), ocl);
					}

					@Override
					public void exception(Exception e) {
						ocl.onCompletion(null);
						DialogUtils.showToast(getActivity(), StringUtils
								.getStringServerDown(), Toast.LENGTH_LONG);
					}
				};

				FileUtils.downloadFile(getActivity(), file, dcl, downloadUrl);
			} else {
				ocl.onCompletion(null);
				this.messageShowCount++;

				DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}
		} else {

			// play file directly
			Utils.playFile(file, getActivity(), ocl);
		}
	}

	/**
	 * The score is successCount*100/(successCount+errorCount) with integer division, so 10 right
	 * and 3 wrong give 1000/13 = 76, saved as "76 %". This runs only after a correct final answer,
	 * so the divisor is at least 1. The lesson index defaults to 0 when the argument is absent.
	 */
	private void saveData(String name) {
		getActivity().getDatabaseAccessor().saveScore(
				name,
				new StringBuilder().append(
						Integer.toString(Math
								.round(((this.successCount * 100) / (this.successCount + this.errorCount))))).append(
						" %").toString(),
				getActivity().getDatabaseAccessor().getLanguageId(
						Utils.getLearingLanguageCode()),
				Integer.toString(this.args.getInt("LESSON_INDEX", 0)));
		// Stores the current time under SCORE_DATA_CHANGED_TIME after each saved score.
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System
				.currentTimeMillis());
	}

}
