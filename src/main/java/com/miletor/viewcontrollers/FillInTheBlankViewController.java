/*
 * Runs a fill-in-the-blank quiz. For each row of a lesson it shows the native sentence, the target
 * sentence with one word replaced by a blank, and four word buttons, one of which holds the
 * removed word. The constructor loads the lesson rows in a background task and builds the first
 * question. A click on a button scores the answer and flashes the button for half a second;
 * manageNext then reveals the full sentence and prepares the next row. The Next button calls
 * showNextString, and generateData and setButtons rebuild the shared fields nativeText,
 * targetText, correctString and buttonLabels each time. After the last row, a name dialog can save
 * the percentage score.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.OnNameInputButtonClickListener;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FillInTheBlankViewController extends AbstractViewController implements  OnClickListener{

	/**
	 * Arguments given at construction: SORT_NO selects the lesson rows, and LESSON_INDEX is stored
	 * with the saved score.
	 */
	private Bundle args;
	private View v;
	private ViewAnimator mainViewAnimator;
	private TextView messageTitleTextView;
	private TextView messageBodyTextView;
	private float buttonTextSize;
	private float lowerTextViewTextSize;

	private String nativeLanguageCode;
	private String targetLanguageCode;
	private String nativeLanguageId;
	private String targetLanguageId;
	private RelativeLayout layout;
	private TextView titleTextView;
	private TextView topTextView;
	private TextView bottomTextView;
	private TextView successCountVirew;
	private TextView errorCountVirew;
	private TextView lessonNumbers;
	private Button nextButton;
	private Button playButton;
	private String sortNo;
	/**
	 * Row of wordlists now being asked. It only grows, by one per Next click, and the title shows
	 * it plus one over the row count.
	 */
	private int currentIndex;
	private Typeface bottomTypeface;
	private int bottomGravity;

	/**
	 * Rows of target-language words for this lesson. loadTextStrings draws the three wrong answers
	 * from them.
	 */
	private Vector<String[]> testData;
	/**
	 * One row per question: column 3 holds the native sentence, column 8 the target sentence, and
	 * playSound reads columns 4 and 2 to find the audio position.
	 */
	private Vector<String[]> wordlists;
	/**
	 * Width the answer buttons may fill. It starts as the display width less the scaled 20, and is
	 * replaced by the real layout width once the layout has been measured.
	 */
	private int layoutWidth;
	private float marginMiddelLayout;
	private float spaceHorizontal;
	private float spaceVertical;
	/**
	 * The four answers in button order, written by generateData and read by setButtons.
	 */
	private String[] buttonLabels;
	private String currentText;
	/**
	 * The word removed from the target sentence; onClick compares the clicked label with it.
	 */
	private String correctString;
	private int successCount;
	private int errorCount;
	/**
	 * Set by the first click on an answer and cleared by setButtons, so each question is scored
	 * once.
	 */
	private boolean isAnswered;
	private ImageView image;
	private LayoutParams params;
	private String nativeText;
	private String targetText;
	/**
	 * Target sentence with the blank marker in place of correctString, shown until the question is
	 * answered.
	 */
	private String modifiedTargetText;

	private float textSize3;

	private float textSize5;

	private float textSize2;

	public FillInTheBlankViewController(AbstractTabRootManager parentTabRootManager, Bundle args) {
		super(parentTabRootManager, R.layout.fill_in_the_blank);
		try {
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			float learningLangFontSizeFactor = getActivity().getLearningLangFontSizeFactor();
			float nativeLangFontSizeFactor = getActivity().getNativeLangFontSizeFactor();
			this.args = args;
			v = getView();
			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			messageTitleTextView = (TextView) v.findViewById(R.id.info_title_text_view);
			messageBodyTextView = (TextView) v.findViewById(R.id.message_text_view);

			buttonTextSize = getActivity().getResources().getDimension(R.dimen.text_size_3);
			lowerTextViewTextSize = getActivity().getResources().getDimension(R.dimen.text_size_3);
		    
            // Button and lower-text sizes use the learning-language factor, because both show
            // target-language words.
            buttonTextSize = textSize3 * learningLangFontSizeFactor;
			lowerTextViewTextSize = textSize3 * learningLangFontSizeFactor;

			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			nativeLanguageId = getActivity().getDatabaseAccessor().getLanguageId(nativeLanguageCode);
			targetLanguageId = getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode);

			layout = (RelativeLayout) v.findViewById(R.id.relative_layout);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			topTextView = (TextView) v.findViewById(R.id.top_text_view);
			bottomTextView = (TextView) v.findViewById(R.id.bottom_text_view);
			successCountVirew = (TextView) v.findViewById(R.id.success_count);
			errorCountVirew = (TextView) v.findViewById(R.id.error_count);
			lessonNumbers = (TextView) v.findViewById(R.id.lesson_numbers);
			nextButton = (Button) v.findViewById(R.id.next_button);
			playButton = (Button) v.findViewById(R.id.play_button);
			nextButton.setEnabled(true);
			playButton.setEnabled(true);
			// Next and Play stay hidden until manageNext shows them after an answer, so the index
			// cannot advance before the next row is loaded.
			nextButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);

			nextButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides both buttons again and stops audio that belongs to the sentence being
					// replaced.
					nextButton.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
					Utils.stopPlaying();
					showNextString();
				}
			});
			playButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					playSound();
				}
			});
			topTextView.setTypeface(Utils.getTypeface());
			topTextView.setGravity(Utils.getGravity());
			// Formats lesson numbers with exactly three integer digits and no fraction, so 6
			// becomes 006.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumIntegerDigits(3);
			nf.setMaximumIntegerDigits(3);
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(0);

			sortNo = args.getString("SORT_NO");

			// A missing or non-numeric SORT_NO throws here, and the outer catch then skips the
			// rest of the setup.
			int position = Integer.parseInt(sortNo);
			// Rounds the sort number down to a group of five lessons. SORT_NO 7 gives start
			// (6/5)*5+1 = 6 and end 10, passed to StringUtils as 006-010.
			int start = ((position - 1) / 5) * 5 + 1; // 1,6,11,16
			int end = start + 5 - 1;
			String lessons = new StringBuilder().append(nf.format(start)).append("-").append(nf.format(end)).toString();
			lessonNumbers.setText( StringUtils.getStringLessonIndexes(lessons));
			currentIndex = 0;

			bottomTypeface = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode());
			bottomGravity = Utils.getGravity(getActivity(), Utils.getLearingLanguageCode());
			bottomTextView.setTypeface(bottomTypeface);
			bottomTextView.setGravity(bottomGravity);

			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5*nativeLangFontSizeFactor);
			// The image is created hidden and re-added after each set of buttons, because reset
			// removes every child of the layout.
			image = new ImageView(getActivity());
			image.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			// initialise the button and layout parameters
			float factor = Utils.getDPIFactor(getActivity());

			layoutWidth = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			layoutWidth -= Math.round(20 * factor);
			// Spacing scales with the DPI factor. With factor 1.5, each button gets 30 px of extra
			// width, and rows sit 40.5 px apart plus the text height.
			spaceHorizontal = 20 * factor;
			spaceVertical = 27 * factor;
			marginMiddelLayout = 4 * factor;
			errorCount = 0;
			successCount = 0;

			messageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
			messageBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
			lessonNumbers.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2*otherTextFontSizeFactor);
			successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);

			// Loading runs off the UI thread. The instruction page (child 0) shows while the
			// database is read, and child 1 shows the quiz afterwards.
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					try {
						mainViewAnimator.setDisplayedChild(0);
						messageTitleTextView.setText( getString(R.string.fill_in_the_blank_instrunction_title));
						messageBodyTextView.setText( StringUtils.getStringFillInTheBlankInstruction());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						wordlists = getActivity().getDatabaseAccessor().getFillInTheBlankData(nativeLanguageId, sortNo, nativeLanguageCode);
						testData = getActivity().getDatabaseAccessor().getTargetLanguageData( targetLanguageId, sortNo, targetLanguageCode);
						
                           // The first row's corresponding target string is loaded before
                           // generateData reads columns 3 and 8 of that row.
                           getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex), targetLanguageId, targetLanguageCode);
						
						generateData(currentIndex);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						mainViewAnimator.setDisplayedChild(1);
						// Posting to the layout defers button placement until the layout has been
						// measured, so getWidth returns the width setButtons needs for line
						// wrapping.
						layout.post(new Runnable() {
							
							@Override
							public void run() {
								try {
							        layoutWidth = layout.getWidth();
							        
									bottomTextView.setText( modifiedTargetText);
									titleTextView.setText(new StringBuilder().append(currentIndex + 1).append("/").append(wordlists.size()).toString());
									topTextView.setText( nativeText);
									setButtons(buttonLabels);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						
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
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Builds the question for one row. It picks a word, blanks its first occurrence and collects
	 * three wrong answers; while loadTextStrings returns false, it picks another word and tries
	 * again.
	 */
	private void generateData(int index) {
		try {
			nativeText = wordlists.get(index)[3];
			targetText = wordlists.get(index)[8];
			String[] words = StringUtils.getSplittedStrings(targetText, targetLanguageCode);
			StringBuffer stBuf;
			List<String> allStrings;
			while (true) {
				correctString = chooseRandomWord(words);
				String ustStr;
				if("BN".equals(targetLanguageCode)){
					ustStr = "ˁˁˁ";
				}else{
					ustStr = "___";
				}
				stBuf = new StringBuffer(targetText);
				int pos = stBuf.indexOf(correctString);
				// The marker replaces exactly the characters of correctString at the first place
				// indexOf finds them.
				stBuf.replace(pos, pos + correctString.length(), ustStr);
				allStrings = new ArrayList<String>();
				allStrings.add(correctString);
				// allStrings starts with the correct word, so that word is at index 0 and cannot
				// be added again as a distractor. The capital flag asks for distractors with the
				// same first-letter case.
				if (loadTextStrings( allStrings, correctString.length(), 4, Character.isUpperCase(correctString.charAt(0)))) {
					modifiedTargetText = stBuf.toString();
					break;
				}
			}
			// Each case swaps index 0, the correct word, with position ranIndex, so the right
			// answer lands on button ranIndex. With ranIndex 2 the labels are allStrings 2, 1, 0,
			// 3.
			int ranIndex = (int) (Math.random() * 4);
			buttonLabels = new String[4];
			switch (ranIndex) {
				case 0:
					buttonLabels[0] = allStrings.get(0);
					buttonLabels[1] = allStrings.get(1);
					buttonLabels[2] = allStrings.get(2);
					buttonLabels[3] = allStrings.get(3);
					break;
				case 1:
					buttonLabels[0] = allStrings.get(1);
					buttonLabels[1] = allStrings.get(0);
					buttonLabels[2] = allStrings.get(2);
					buttonLabels[3] = allStrings.get(3);
					break;
				case 2:
					buttonLabels[0] = allStrings.get(2);
					buttonLabels[1] = allStrings.get(1);
					buttonLabels[2] = allStrings.get(0);
					buttonLabels[3] = allStrings.get(3);
					break;
				case 3:
					buttonLabels[0] = allStrings.get(3);
					buttonLabels[1] = allStrings.get(1);
					buttonLabels[2] = allStrings.get(2);
					buttonLabels[3] = allStrings.get(0);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String chooseRandomWord(String[] words) {
		String ret = null;
		// for AR, FA and HE the first word is never chosen
		boolean startFromFirst = true;

			if("AR".equals( targetLanguageCode) || "FA".equals( targetLanguageCode) || "HE".equals( targetLanguageCode)){
				startFromFirst = false;
			}

			try {
				// Draws until the word occurs in the target sentence but not in the native
				// sentence; after 100 draws a word found in the native sentence too (a name or a
				// number) is taken. For AR, FA and HE the index runs from 1 to length-1; with 5
				// words, (random*4)+1 gives 1 to 4.
				int draws = 0;
				while (true) {
					int index;
					if(startFromFirst){
						index = (int) (Math.random() * words.length);
					}else{
						index = (int) (Math.random() * (words.length - 1)) + 1;
					}
					ret = words[index];
					// The draw counter advances only when the word also occurs in the native
					// sentence, because || skips ++draws once the first test is true.
					if ((nativeText.indexOf(ret) == -1 || ++draws > 100) && targetText.indexOf(ret) != -1) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		return ret;
	}

	/**
	 * Fills allStrings up to max with distinct words from random testData rows, loosening the
	 * match as attempts grow. It returns true when the list is full and false when it gives up.
	 */
	private boolean loadTextStrings( List<String> allStrings, int length, int max, boolean isCapital) {
		boolean ret = false;
		try {
			int attempt = 0;
			while (allStrings.size() < max) {
				// Each attempt scans one random row and adds every word that fits, until the list
				// reaches max.
				int index = (int) (testData.size() * Math.random());
				String[] words = testData.get(index);
				for (int j = 0; j < words.length; j++) {
					if (allStrings.size() < max && !allStrings.contains(words[j])) {
						// Attempts 0 to 20 need the same length and first-letter case, 21 to 40
						// only the same length, and from 41 on any word not yet in the list is
						// taken.
						if (attempt > 40) {
							allStrings.add(words[j]);
						} else if (attempt > 20 && words[j].length() == length) {
							allStrings.add(words[j]);
						} else if (words[j].length() == length && Character.isUpperCase(words[j].charAt(0)) == isCapital) {
							allStrings.add(words[j]);
						}
					}
				}
				attempt++;
				// Gives up once attempt passes 60, i.e. after 61 rows, and returns false even if
				// the last row filled the list.
				if (attempt > 60) {
					
					return ret;
				}
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Clears every button and the image from the layout, and refreshes both score counters.
	 */
	private void reset() {
		try {
			layout.removeAllViews();
			successCountVirew.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addImageView() {
		try {
			layout.addView(image, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays the answer buttons out left to right, wrapping to a new row when the next one would
	 * pass the right margin. It also re-arms answering for the new question.
	 */
	private void setButtons( String[] testStrings) {
		try {
			reset();
			isAnswered = false;
			float x = marginMiddelLayout;
			float y = marginMiddelLayout;
			float len;
			Button[] buttons = new Button[testStrings.length];
			for (int i = 0; i < buttons.length; ++i) {
				buttons[i] = new Button(getActivity());
				buttons[i].setTypeface(bottomTypeface);
				buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
				buttons[i].setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				// No theme minimum: the button is as large as the code measures it.
				buttons[i].setMinWidth(0);
				buttons[i].setMinimumWidth(0);
				buttons[i].setMinHeight(0);
				buttons[i].setMinimumHeight(0);
				buttons[i].setTextColor(Color.WHITE);
				buttons[i].setDrawingCacheEnabled(true);
				buttons[i].setOnClickListener(this);
				buttons[i].setText( testStrings[i]);
				// len is the label's measured width plus the horizontal spacing, which also serves
				// as the gap to the next button.
				len = buttons[i].getPaint().measureText( testStrings[i]) + spaceHorizontal;
				// With margin 4 and layoutWidth 300, the limit is 292. Labels of width 120, 100
				// and 90 go at x 4 and 124. The third would end at 314, so it starts a new row at
				// x 4.
				if (x + len <= (layoutWidth - 2 * marginMiddelLayout)) {
					addButton(buttons[i], x, y);
					x += len;
				} else {
					// The new row sits one text height plus spaceVertical below the previous one,
					// and x restarts at the margin and moves past this button.
					y += buttons[i].getPaint().getTextSize() + spaceVertical;
					addButton(buttons[i], marginMiddelLayout, y);
					x = marginMiddelLayout;
					x += len;
				}
			}
			// Re-added last, since reset cleared it with the old buttons.
			addImageView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions the button by its left and top margins inside the RelativeLayout, rounding the
	 * float coordinates to pixels.
	 */
	private void addButton(Button button, float x, float y) {
		try {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(Math.round(x), Math.round(y), 0, 0);
			layout.addView(button, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reveals the full sentence, waits a fixed pause, then either shows Next and Play or, after
	 * the last row, asks for a name to save the score.
	 */
	private void manageNext() {
		try {
			new AsyncTask<String, String, String>() {
				private boolean showAlert;

				@Override
				protected void onPreExecute() {
					try {
						layout.removeAllViews();
						// The revealed sentence is shown 30 percent larger; showNextString
						// restores the normal size.
						bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize * 1.3f);
						bottomTextView.setText( targetText);
					} catch (Exception e) {
						e.printStackTrace();

					}
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						long start = System.currentTimeMillis();
						// Before the last row, the next row's target string is loaded here, off
						// the UI thread, so that showNextString can use it.
						if (currentIndex < wordlists.size() - 1) {
							showAlert = false;
							getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex + 1), targetLanguageId, targetLanguageCode);
						} else {
							showAlert = true;
						}
						long sleep = Constants.FILL_IN_THE_BLANK_SLEEP_TIME;
						// The pause counts from start, so loading time is not added: if the
						// constant were 1000 and loading took 300 ms, the task would sleep 700 ms.
						long diff = sleep + start - System.currentTimeMillis();
						if (diff > 0) {
							Thread.sleep(diff);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						if (showAlert) {
							// The first listener saves only a non-empty name, then closes this
							// screen and switches to tab 2. An empty name shows a toast and leaves
							// the dialog open. The second listener closes without saving.
							DialogUtils.popForName(getActivity(), new OnNameInputButtonClickListener() {

								@Override
								public void onClick(Dialog dialog, String text) {
									if (text != null && text.length() > 0) {
										dialog.dismiss();
										saveData(text);
										 finish();
										 getActivity().setCurrentTabIndex(2);
									} else {
										DialogUtils.showToast( getActivity(),  getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
									}
								}
							}, new OnNameInputButtonClickListener() {

								@Override
								public void onClick(Dialog dialog, String text) {
									dialog.dismiss();
									 finish();
								}
							});
						} else {
							nextButton.setVisibility(View.VISIBLE);
							playButton.setVisibility(View.VISIBLE);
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

	private void playSound() {
		try {
			// The file position comes from columns 4 and 2. A column 4 value of 3 and a column 2
			// value of 5 give (3-1)*20 + 5 - 1 = 44.
			int offset = (Integer.parseInt(wordlists.get(currentIndex)[4]) - 1) * 20;
			final int position = offset + Integer.parseInt(wordlists.get(currentIndex)[2]) - 1;
			final File file = FileUtils.getLocalFile(position, getActivity());
			// A local file that is missing or empty is downloaded first, but only when the device
			// is online; otherwise a toast asks the user to go online.
			if(file.exists() && file.length() > 0){
				final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

					}
				};
				Utils.playFile(file, getActivity(), ocl);
			}else{
				if(Utils.isDeviceOnline(getActivity())){
					
					DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
					final String fileUrl = FileUtils.getLessonFileURL(position);
					final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

						}
					};
					// After the download, the same local file object is played; a failed download
					// shows the server-down toast instead.
					DownloadCompleteListener listener  = new DownloadCompleteListener() {
						
						@Override
						public void success() {
							Utils.playFile(file, getActivity(), ocl);
						}
						
						@Override
						public void exception(Exception exception) {
							DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
						}
					};
					FileUtils.downloadFile(getActivity(), file, listener, fileUrl);
				}else{
					DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances to the next row. It relies on manageNext having loaded that row's target string and
	 * showing Next only when a next row exists.
	 */
	private void showNextString() {
		try {
			currentIndex++;
			generateData(currentIndex);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
			bottomTextView.setText(modifiedTargetText);
			titleTextView.setText(new StringBuilder().append(currentIndex + 1).append("/").append(wordlists.size()).toString());
			topTextView.setText( nativeText);
			setButtons(buttonLabels);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveData(String name) {
		// The percentage is computed in integer arithmetic before rounding, so it truncates: 2
		// correct out of 3 gives 66 %.
		getActivity().getDatabaseAccessor().saveScore( name,
				 new StringBuilder().append(
				Integer.toString(Math.round(successCount * 100 / (successCount + errorCount)))).append(" %").toString(),
				targetLanguageId, Integer.toString( args.getInt("LESSON_INDEX", 0)));
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
	}

	/**
	 * Shows the success or error background on the clicked button for 500 ms, then restores the
	 * normal background and starts manageNext. The wait runs in the background, so the UI thread
	 * stays free.
	 */
	private void changeButtonColor(final View view, final boolean isCorrect) {
		try {
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					try {
						if (isCorrect) {
							view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);
						} else {
							view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
						manageNext();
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
	public void onClick(View v) {
		try {
			// Only the first answer to a question counts; setButtons opens the next one.
			if (isAnswered) {
				return;
			}
			isAnswered = true;
			// The cast holds because only the answer buttons use this listener; their text is the
			// label set from buttonLabels.
			currentText = ((Button) v).getText().toString();
			boolean isCorrect = correctString.equals(currentText);
			if (isCorrect) {
				successCount++;
			} else {
				errorCount++;
			}
			successCountVirew.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
			changeButtonColor(v, isCorrect);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    
}
