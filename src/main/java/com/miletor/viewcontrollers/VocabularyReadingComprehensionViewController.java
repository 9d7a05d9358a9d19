/*
 * Runs a picture-vocabulary quiz in which a prompt word in one language is matched against four
 * candidate words in the other language, one correct and three random distractors. The constructor
 * binds the views and language settings and then calls loadData, which fetches up to a fixed
 * number of prompt words on a background task and prepares the first round. showWords fills the
 * four tiles and puts the correct answer in a randomly chosen slot. onClick grades a tap and hands
 * off to animate, which reveals the tapped tile's image, waits, and either moves on to the next
 * round, ends the session with a score, or unlocks the tiles again. The fields currentIndex,
 * correctData, incorrectData, correctWordIndex and isBusy carry the round's state between these
 * steps.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class VocabularyReadingComprehensionViewController extends AbstractViewController implements View.OnClickListener {

	/**
	 * Prompt words for the current session, in the order rounds use them; cleared and refilled by
	 * each loadData.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	/**
	 * Position in items of the word shown in the current round.
	 */
	private int currentIndex;
	/**
	 * Tap counters used for the final score; both are reset to zero when loadData starts a
	 * session.
	 */
	private int correctPressed;
	private int inCorrectPressed;
	/**
	 * The distractor rows for the current round; showWords reads entries 0 to 2, so three rows are
	 * expected.
	 */
	private List<String[]> incorrectData;
	/**
	 * Row for the right answer of the current round, with the word id at index 0, the text at
	 * index 1 and the image name at index 2.
	 */
	private String[] correctData;
	/**
	 * Tile slot, 0 to 3, that holds the right answer this round; onClick compares the tapped tile
	 * against it.
	 */
	private int correctWordIndex;
	/**
	 * While true, taps are ignored; animate sets it and it is cleared by showWords or by a wrong
	 * answer's post-execute step.
	 */
	private boolean isBusy;

	private TextView titleTextView = null;
	private TextView wordView = null;

	/**
	 * Word ids in the order of the four tiles, used to build the sound file name of the tapped
	 * tile.
	 */
	private final String[] ids = new String[4];
	private float textSize2, textSize3, textSize4, textSize5;

	private float factorNative, factorLearning;

	/**
	 * One prompt word: its image file name, the text shown in wordView and its database id.
	 */
	class ListItem {
		String imageFileName;
		String lable;
		String id;

		public ListItem(String imageFns, String lbl, String id) {
			this.imageFileName = imageFns;
			this.lable = lbl;
			this.id = id;
		}

	}

	/**
	 * Layout fields are assigned before handleMode and loadData run, because both use the views
	 * and loadData also uses the language codes and typefaces. Any exception is caught and
	 * printed, leaving the controller partly built.
	 */
	public VocabularyReadingComprehensionViewController(AbstractTabRootManager root, Bundle args) {
		super(root, R.layout.rd_vocabulary_reading_comrehension);
		try {
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();

			factorNative = getActivity().getNativeLangFontSizeFactor();
			factorLearning = getActivity().getLearningLangFontSizeFactor();

			this.args = args;
			rootView = this.getView();

			topicId = args.getString("KEY_TOPICS_ID");
			relativeLayout1 = (RelativeLayout) rootView.findViewById(R.id.relative_layout_1);
			relativeLayout2 = (RelativeLayout) rootView.findViewById(R.id.relative_layout_2);
			relativeLayout3 = (RelativeLayout) rootView.findViewById(R.id.relative_layout_3);
			relativeLayout4 = (RelativeLayout) rootView.findViewById(R.id.relative_layout_4);

			imageView1 = (ImageView) rootView.findViewById(R.id.image_1);
			imageView2 = (ImageView) rootView.findViewById(R.id.image_2);
			imageView3 = (ImageView) rootView.findViewById(R.id.image_3);
			imageView4 = (ImageView) rootView.findViewById(R.id.image_4);

			textView1 = (TextView) rootView.findViewById(R.id.text_view_1);
			textView2 = (TextView) rootView.findViewById(R.id.text_view_2);
			textView3 = (TextView) rootView.findViewById(R.id.text_view_3);
			textView4 = (TextView) rootView.findViewById(R.id.text_view_4);
			soundToggleButton = (Button) rootView.findViewById(R.id.sound_button);

			relativeLayout1.setOnClickListener(this);
			relativeLayout2.setOnClickListener(this);
			relativeLayout3.setOnClickListener(this);
			relativeLayout4.setOnClickListener(this);
			titleTextView = (TextView) rootView.findViewById(R.id.title_text_view);
			wordView = (TextView) rootView.findViewById(R.id.word_view);
			titleTextView.setText(args.getString("KEY_TOPICS_NAME"));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);

			// Languages listed here get the title typeface from Utils; the others keep the
			// layout's typeface.
			String userLcode = Utils.getUserNativeLanguageCode();
			if ("KA".equals(userLcode) || "HI".equals(userLcode) || "AR".equals(userLcode)
					|| "FA".equals(userLcode) || "HE".equals(userLcode) || "MR".equals(userLcode)
					|| "TE".equals(userLcode) || "BN".equals(userLcode) || "TH".equals(userLcode)) {
				titleTextView.setTypeface(Utils.getTypeface());
			}

			// languageCode1 is the prompt language and languageCode2 the answer language;
			// switchLanguage swaps them.
			languageCode1 = Utils.getUserNativeLanguageCode();
			languageCode2 = Utils.getLearingLanguageCode();
			// The pattern gives one mp3 per word id, zero-padded to four digits, so id 37 ends in
			// vocab_0037.mp3 after the language prefix.
			soundFileFormat = languageCode2 + "vocab_" + "%04d.mp3";

			// Audio can only play when the answer language appears in the list of languages that
			// have vocabulary recordings.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			rootView.findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switchLanguage();
				}
			});
			soundToggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without recordings the toggle never turns on and a notice is shown instead.
					if (isAudioAvailable) {
						isPlayingMode = !isPlayingMode;
						handleMode();
					} else {
						DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}
			});
			// Play mode starts on exactly when audio exists for the answer language.
			isPlayingMode = isAudioAvailable;
			handleMode();
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String languageCode1, languageCode2, soundFileFormat;
	private boolean isAudioAvailable;
	private Typeface typeface1, typeface2;

	/**
	 * Swapping the codes makes the answer language the prompt language and vice versa, so
	 * typefaces, the sound pattern and audio availability must be recomputed before loadData
	 * starts a fresh session with reset counters.
	 */
	private void switchLanguage() {
		try {

			String temp = languageCode1;
			languageCode1 = languageCode2;
			languageCode2 = temp;

			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			soundFileFormat = languageCode2 + "vocab_" + "%04d.mp3";

			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);

			// Play mode is only forced off, never back on, so after switching to a language with
			// audio the user must turn sound on again.
			if (!isAudioAvailable) {
				isPlayingMode = false;
				handleMode();
			}

			loadData();
			DialogUtils.showToast(getActivity(), StringUtils.getStringLanguageSwitched(), Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes follow which language each view shows: when languageCode1 is still the native one, the
	 * prompt uses the native factor and the choices the learning factor; after a switch the
	 * factors trade places.
	 */
	private void handleFontSize() {
		try {
			if (languageCode1.equals(Utils.getUserNativeLanguageCode())) {
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize4);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
			} else {
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize4);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new session: the UI and counters are reset on the main thread, the words and first
	 * round are read from the database in the background, and the first round is drawn when the
	 * task ends.
	 */
	private void loadData() {
		try {
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
					currentIndex = 0;
					correctPressed = 0;
					inCorrectPressed = 0;
					wordView.setText("");
					textView1.setText("");
					textView2.setText("");
					textView3.setText("");
					textView4.setText("");
					wordView.setTypeface(typeface1);
					textView1.setTypeface(typeface2);
					textView2.setTypeface(typeface2);
					textView3.setTypeface(typeface2);
					textView4.setTypeface(typeface2);
					handleFontSize();
					items.clear();
				};

				protected String doInBackground(String... urls) {
					try {
						// Each row maps to ListItem as index 0 id, index 1 text and index 2 image
						// name.
						List<String[]> tempData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode1, Constants.NUMBER_OF_WORDS_IN_EXERCISE);

						for (int i = 0; i < tempData.size(); i++) {
							items.add(new ListItem(tempData.get(i)[2], tempData.get(i)[1], tempData.get(i)[0]));
						}

						// Candidates for the first round come from the answer language and are
						// tied to the prompt word's id.
						if (items.size() > 0) {
							incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2,
									items.get(currentIndex).id, 3);
							correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2,
									items.get(currentIndex).id);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(String result) {
					try {
						spinnerProgressDialog.dismiss();
						// With no words for this topic the tiles are disabled so no round can be
						// graded.
						if (items.isEmpty()) {
							relativeLayout1.setEnabled(false);
							relativeLayout2.setEnabled(false);
							relativeLayout3.setEnabled(false);
							relativeLayout4.setEnabled(false);
							DialogUtils.showAlertMessage(getActivity(), getString(R.string.no_word_found));
							return;
						}
						wordView.setText(items.get(currentIndex).lable);
						// With three distractors this gives an integer from 0 to 3, for example
						// Math.random() of 0.6 yields (int) 2.4, which is 2, so the right answer
						// goes to the third tile.
						correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
						showWords();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the tiles to the neutral look and a question-mark image, then writes text, image tag
	 * and id for each slot. The image tag is the file name animate later loads for that tile.
	 */
	private void showWords() {
		try {
			relativeLayout1.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout2.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout3.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout4.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);

			imageView1.setImageResource(R.drawable.question);
			imageView2.setImageResource(R.drawable.question);
			imageView3.setImageResource(R.drawable.question);
			imageView4.setImageResource(R.drawable.question);

			wordView.setTextColor(Color.RED);

			// The right answer is first written into slot 0 and the distractors into slots 1 to 3;
			// the switch then exchanges slot 0 with the chosen slot.
			textView1.setText(correctData[1]);

			textView2.setText(incorrectData.get(0)[1]);

			textView3.setText(incorrectData.get(1)[1]);

			textView4.setText(incorrectData.get(2)[1]);

			imageView1.setTag(correctData[2]);
			imageView2.setTag(incorrectData.get(0)[2]);
			imageView3.setTag(incorrectData.get(1)[2]);
			imageView4.setTag(incorrectData.get(2)[2]);

			ids[0] = correctData[0];
			ids[1] = incorrectData.get(0)[0];
			ids[2] = incorrectData.get(1)[0];
			ids[3] = incorrectData.get(2)[0];

			// Swap the correct answer into the randomly chosen slot
			switch (correctWordIndex) {
			case 1:
				textView1.setText(incorrectData.get(0)[1]);
				textView2.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(0)[2]);
				imageView2.setTag(correctData[2]);

				ids[0] = incorrectData.get(0)[0];
				ids[1] = correctData[0];
				break;

			case 2:
				textView1.setText(incorrectData.get(1)[1]);
				textView3.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(1)[2]);
				imageView3.setTag(correctData[2]);

				ids[0] = incorrectData.get(1)[0];
				ids[2] = correctData[0];
				break;

			case 3:
				textView1.setText(incorrectData.get(2)[1]);
				textView4.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(2)[2]);
				imageView4.setTag(correctData[2]);

				ids[0] = incorrectData.get(2)[0];
				ids[3] = correctData[0];
				break;

			default:
				break;
			}
			// Clearing the flag here reopens taps once the new round is fully drawn.
			isBusy = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isPlayingMode;
	private Button soundToggleButton;

	/**
	 * Only updates the toggle icon; isPlayingMode itself is set by the callers.
	 */
	private void handleMode() {
		try {
			if (isPlayingMode) {
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
			} else {
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3, relativeLayout4;
	private ImageView imageView1, imageView2, imageView3, imageView4;
	private TextView textView1, textView2, textView3, textView4;
	private View rootView;
	private Bundle args;
	private String topicId;

	/**
	 * All four tiles follow the same steps: play the tile's recording if sound is on, compare the
	 * slot with correctWordIndex, colour the border green or red, and pass the reveal delay and
	 * result to animate.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (!isBusy) {
				boolean correct = true;
				switch (v.getId()) {
				case R.id.relative_layout_1:

					if (isAudioAvailable && isPlayingMode) {
						// The tile's id is parsed as an integer so the %04d pattern can pad it; a
						// non-numeric id throws and is caught below.
						Utils.playFile(FileUtils.getFiftyLangFile(String.format(soundFileFormat, Integer.parseInt(ids[0])), getActivity()),
								getActivity(), new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					correct = correctWordIndex == 0 ? true : false;
					if (correct) {
						// On a right answer the prompt word also turns green as well as the tile
						// border.
						wordView.setTextColor(0xff009900);
						relativeLayout1.setBackgroundResource(R.drawable.green_bordered_background_gray);
					} else {
						relativeLayout1.setBackgroundResource(R.drawable.red_bordered_background_gray);
					}
					animate(imageView1, correct ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME, correct);
					break;

				case R.id.relative_layout_2:

					if (isAudioAvailable && isPlayingMode) {
						Utils.playFile(FileUtils.getFiftyLangFile(String.format(soundFileFormat, Integer.parseInt(ids[1])), getActivity()),
								getActivity(), new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					correct = correctWordIndex == 1 ? true : false;
					if (correct) {
						wordView.setTextColor(0xff009900);
						relativeLayout2.setBackgroundResource(R.drawable.green_bordered_background_gray);
					} else {
						relativeLayout2.setBackgroundResource(R.drawable.red_bordered_background_gray);
					}

					animate(imageView2, correct ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME, correct);
					break;

				case R.id.relative_layout_3:

					if (isAudioAvailable && isPlayingMode) {
						Utils.playFile(FileUtils.getFiftyLangFile(String.format(soundFileFormat, Integer.parseInt(ids[2])), getActivity()),
								getActivity(), new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					correct = correctWordIndex == 2 ? true : false;
					if (correct) {
						wordView.setTextColor(0xff009900);
						relativeLayout3.setBackgroundResource(R.drawable.green_bordered_background_gray);
					} else {
						relativeLayout3.setBackgroundResource(R.drawable.red_bordered_background_gray);
					}
					animate(imageView3, correct ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME, correct);
					break;

				case R.id.relative_layout_4:

					if (isAudioAvailable && isPlayingMode) {
						Utils.playFile(FileUtils.getFiftyLangFile(String.format(soundFileFormat, Integer.parseInt(ids[3])), getActivity()),
								getActivity(), new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					correct = correctWordIndex == 3 ? true : false;
					if (correct) {
						wordView.setTextColor(0xff009900);
						relativeLayout4.setBackgroundResource(R.drawable.green_bordered_background_gray);
					} else {
						relativeLayout4.setBackgroundResource(R.drawable.red_bordered_background_gray);
					}
					animate(imageView4, correct ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME, correct);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the tap, locks input, and shows the tile's image scaled to a square as large as the
	 * shorter side of the image view. The next round is loaded in the background while the reveal
	 * delay runs, so the answer stays visible at least delayTime milliseconds.
	 */
	private final void animate(final ImageView imView, final int delayTime, final boolean isCorrect) {
		try {
			if (isCorrect) {
				correctPressed++;
			} else {
				inCorrectPressed++;
			}
			isBusy = true;
			int len = Math.min(imView.getWidth(), imView.getHeight());
			// The tile's tag set in showWords is prefixed with vocab_ to form the image file name.
			final Bitmap bitmap = Utils.getResizeImage(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile("vocab_" + imView.getTag(), getActivity())
					.getAbsolutePath()), len, len);

			new AsyncTask<String, String, String>() {
				boolean hasMoreExercise;

				protected void onPreExecute() {
					try {
						imView.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				protected String doInBackground(String... urls) {
					try {
						long time = System.currentTimeMillis();

						// A wrong answer does not advance, so the same round stays on screen and
						// the wrong tile keeps its red border until the next showWords.
						if (isCorrect) {
							// Rounds use indexes 0 to the last of the up to ten words loaded in
							// loadData; the correct answer to that word ends the session.
							hasMoreExercise = currentIndex < items.size() - 1;
							if (hasMoreExercise) {
								currentIndex++;
								incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2,
										items.get(currentIndex).id, 3);
								correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2,
										items.get(currentIndex).id);
							}
						}

						// Keep the answer visible for at least delayTime milliseconds
						time = delayTime - (System.currentTimeMillis() - time);
						if (time > 0) {
							Thread.sleep(time);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(String result) {
					try {
						if (isCorrect) {
							if (hasMoreExercise) {
								wordView.setText(items.get(currentIndex).lable);
								// Picks a new slot for the right answer in the same way as the
								// first round in loadData.
								correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
								showWords();
							} else {
								// The score is the integer percentage of right taps among all
								// taps, for example 10 right and 5 wrong gives 1000 / 15, which is
								// 66. The denominator is at least one because this branch follows
								// a right tap.
								showAlertMessage(getActivity(), StringUtils.getStringSessionCompleted(),
										StringUtils.getStringYourScore(Integer.toString(correctPressed * 100 / (correctPressed + inCorrectPressed))
												+ " / 100"));
							}
						} else {
							// Only a wrong answer unlocks input here; after the last right answer
							// isBusy stays true, so the tiles stay locked while the score dialog
							// is up.
							isBusy = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the score dialog also finishes this controller, ending the exercise.
	 */
	public void showAlertMessage(Context context, String title, String message) {
		DialogUtils.showAlertMessage(context, title, message, new DialogUtils.OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Reacts only to the two font factor keys; a native factor change also resizes the title,
	 * which always uses the native factor.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				factorNative = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);
				handleFontSize();
			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				factorLearning = getActivity().getLearningLangFontSizeFactor();
				handleFontSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
