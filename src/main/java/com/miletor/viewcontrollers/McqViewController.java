/*
 * Runs a ten-question multiple-choice quiz for one lesson list. The constructor loads the list's
 * rows and the first question's options on a background task, then showData puts the correct
 * option in a random slot. An option only counts once the question has been revealed, either by
 * showing its text or by playing its audio. A second background task then updates the tallies,
 * fetches the next options and holds the answer colours for at least MCQ_INTERVAL. After the tenth
 * answer a name dialog saves the score. The flags questionGiven, answerGiven and isEnabled gate
 * clicks between these phases.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.util.Vector;

public class McqViewController extends AbstractViewController implements
		View.OnClickListener {

	private Button showTextButton;
	private Button playButton;

	private TextView topTextView, hintsTextView;
	private TextView mcq1, mcq2, mcq3, mcq4;
	private TextView titleTextView;
	private TextView successCountVirew;
	private TextView errorCountVirew;

	private Bundle args;
	private View v;
	/**
	 * One row per question: element 0 is the word's number in the list, used for the audio file
	 * and the option query, and element 1 is the text that showText reveals. showData overwrites
	 * elements 2..5 with the four options, so each row needs at least six elements.
	 */
	private Vector<String[]> wordlists = new Vector<String[]>();
	/**
	 * Zero-based index of the question on screen; onPreExecute in optionPressed raises it,
	 * stopping at 9.
	 */
	private int currentIndex;
	
	/**
	 * Four option strings from getTestMCQ for the current question; showData always places element
	 * 0 in the correct slot.
	 */
	private String[] mcqData;
	/**
	 * Base audio-file number for this lesson and list; for example, lesson 2 and list 3 give 2*200
	 * + 3*20 = 460.
	 */
	private int fileIndex = 0;

	/**
	 * questionGiven becomes true once the text is shown or the audio is played; answerGiven stops
	 * a second answer to the same question.
	 */
	private boolean questionGiven = false, answerGiven = false;
	/**
	 * While false, onClick ignores every button, options included; it is cleared for the whole
	 * post-answer delay.
	 */
	private boolean isEnabled = true;

	private int lessonIndex = 0;
	private int listIndex=0;
	private String nativeLanguageId;
	/**
	 * Number of correct answers so far; saveData multiplies it by 10 to get the percentage over
	 * ten questions.
	 */
	private int answerCorrectlyGiven = 0;
	/**
	 * Slot 0..3 (mcq1..mcq4) that shows the correct answer for the current question.
	 */
	private int correctIndex = 0;
	
	private float textSize3, textSize4, textSize5;

	/**
	 * Hides the tab bar and locks portrait until onDestroy; text sizes are in pixels, with
	 * learning-language scaling for the question and native-language scaling for the options.
	 */
	public McqViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_mcq_mode);

		try {

			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			
			final float factor = getActivity().getOtherTextFontSizeFactor();
			
			final float factorLearningLang = getActivity().getLearningLangFontSizeFactor();
			final float factorNativeLang = getActivity().getNativeLangFontSizeFactor();
			
			

			this.args = args;

			v = getView();

			nativeLanguageId = args.getString("SELECTED_LANGUAGE_ID");
			lessonIndex = args.getInt("LESSON_INDEX", 0);
			listIndex = args.getInt("LIST_INDEX", 0);
			
			fileIndex = lessonIndex*200 + listIndex*20;
			
			currentIndex = 0;

			showTextButton = (Button) v.findViewById(R.id.show_text_button);
			playButton = (Button) v.findViewById(R.id.play_button);

			topTextView = (TextView) v.findViewById(R.id.top_text_view);
			hintsTextView = (TextView) v.findViewById(R.id.hints_text);

			mcq1 = (TextView) v.findViewById(R.id.option_one);
			mcq2 = (TextView) v.findViewById(R.id.option_two);
			mcq3 = (TextView) v.findViewById(R.id.option_three);
			mcq4 = (TextView) v.findViewById(R.id.option_four);
			
			titleTextView = (TextView)v.findViewById(R.id.title_text_view);
			successCountVirew =  (TextView)v.findViewById(R.id.success_count);
			errorCountVirew =  (TextView)v.findViewById(R.id.error_count);
			
			titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize3*factor );
			successCountVirew.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize3*factor );
			errorCountVirew.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize3*factor );
			
			hintsTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize4*factor );

			topTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize5*factorLearningLang );
			mcq1.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize4*factorNativeLang );
			mcq2.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize4*factorNativeLang );
			mcq3.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize4*factorNativeLang );
			mcq4.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize4*factorNativeLang );

			showTextButton.setOnClickListener(this);
			playButton.setOnClickListener(this);

			mcq1.setOnClickListener(this);
			mcq2.setOnClickListener(this);
			mcq3.setOnClickListener(this);
			mcq4.setOnClickListener(this);
			
			topTextView.setTypeface( Utils.getTypeface(getActivity() , Utils.getLearingLanguageCode() ) );
			topTextView.setGravity( Utils.getGravity(getActivity() , Utils.getLearingLanguageCode() ) );

			mcq1.setTypeface( Utils.getTypeface() );
			mcq2.setTypeface( Utils.getTypeface() );
			mcq3.setTypeface( Utils.getTypeface() );
			mcq4.setTypeface( Utils.getTypeface() );
			
			mcq1.setGravity( Gravity.CENTER_VERTICAL |Utils.getGravity() );
			mcq2.setGravity( Gravity.CENTER_VERTICAL |Utils.getGravity() );
			mcq3.setGravity( Gravity.CENTER_VERTICAL |Utils.getGravity() );
			mcq4.setGravity( Gravity.CENTER_VERTICAL |Utils.getGravity() );
			
			

			
			// The spinner opens in onPreExecute and closes after showData. Failures in
			// doInBackground are only printed, so onPostExecute still runs, and showData's own
			// catch absorbs missing data.
			final AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {
				
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				protected String doInBackground(String... arg0) {
					
					try {

						wordlists = getActivity().getDatabaseAccessor().getTestData(
								McqViewController.this.args.getString( "SELECTED_LANGUAGE_ID" ),
								getActivity().getDatabaseAccessor().getLanguageId( Utils.getLearingLanguageCode() ), 
								lessonIndex, listIndex, Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
						
						// The third argument is nativeLanguageId +
						// NUMBER_OF_LANGUAGE*10*lessonIndex + NUMBER_OF_LANGUAGE*listIndex; with
						// native id 3, lesson 1 and list 2 it is 3 + 12*NUMBER_OF_LANGUAGE. The
						// same expression appears in optionPressed.
						mcqData = getActivity().getDatabaseAccessor().getTestMCQ( nativeLanguageId, 
								wordlists.get(currentIndex)[0], 
								Integer.toString( Integer.parseInt(nativeLanguageId) + (Constants.NUMBER_OF_LANGUAGE* 10*lessonIndex) + (Constants.NUMBER_OF_LANGUAGE*listIndex)) ,
								Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {

					try {
						
						showData();
						spinnerProgressDialog.dismiss();

					} catch (Exception e) {
						Log.i("DREG", Utils.getException(e));
						DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
					}
				}

			};

			at.execute();

		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
			DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Restores the tab bar and the free orientation that the constructor changed, then lets the
	 * base class finish.
	 */
	@Override
	public void onDestroy() {
		try {
			
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Drops every '[', ']' and ASCII digit, trims, then removes one trailing '.', '!', '?' or ':'.
	 * For example, "[1] Hello!" becomes "Hello", and "Wait..." becomes "Wait..".
	 */
	private String removeIllegalChars(String str) {
		try {

			char[] stringArray;
			stringArray = str.toCharArray();
			String finalString = "";

			for (int i = 0; i < stringArray.length; i++) {
				switch (stringArray[i]) {
				case '[':
					break;
				case ']':
					break;
				case '0':
					break;
				case '1':
					break;
				case '2':
					break;
				case '3':
					break;
				case '4':
					break;
				case '5':
					break;
				case '6':
					break;
				case '7':
					break;
				case '8':
					break;
				case '9':
					break;
				default:
					finalString += stringArray[i];
					break;
				}
			}

			finalString = finalString.trim();

			// If nothing is left after stripping, charAt(-1) throws, and the catch returns the
			// unmodified input; a null input also ends there.
			final char lastChar = finalString.charAt(finalString.length() - 1);

			if (lastChar == '.' || lastChar == '!' || lastChar == '?'
					|| lastChar == ':')
				finalString = finalString.substring(0, finalString.length() - 1);

			return finalString;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Prepares the current question. It resets the option colours and blanks the question text so
	 * it must be revealed again. It also shows "n/10" and re-arms the answer flags.
	 */
	private void showData() {
		try {
			
			mcq1.setTextColor( Color.BLACK );
			mcq2.setTextColor( Color.BLACK );
			mcq3.setTextColor( Color.BLACK );
			mcq4.setTextColor( Color.BLACK );
			
			topTextView.setText( "" );

			titleTextView.setText( Integer.toString( (currentIndex + 1)) + "/" + 10 );
			
			questionGiven = false;
			answerGiven = false;
			isEnabled = true;

			// position (0..3) of the option that shows the correct answer
			correctIndex = (int) ( 4d * Math.random() );
			
			
			// Copying the options into row slots 2..5 puts the correct answer, mcqData[0], in slot
			// 2.
			wordlists.get(currentIndex)[2] = mcqData[0];
			wordlists.get(currentIndex)[3] = mcqData[1];
			wordlists.get(currentIndex)[4] = mcqData[2];
			wordlists.get(currentIndex)[5] = mcqData[3]; 
							
			
			// Slot 2 trades places with whatever slot correctIndex names, and the other options
			// keep their order; for example, with correctIndex 2, mcq1 shows slot 4 and mcq3 shows
			// slot 2.
			switch (correctIndex) {
			case 0:
				mcq1.setText( removeIllegalChars( wordlists.get(currentIndex)[2] ) );
				mcq2.setText( removeIllegalChars( wordlists.get(currentIndex)[3] ) );
				mcq3.setText( removeIllegalChars( wordlists.get(currentIndex)[4] ) );
				mcq4.setText( removeIllegalChars( wordlists.get(currentIndex)[5] ) );
				break;
			case 1:
				mcq1.setText( removeIllegalChars( wordlists.get(currentIndex)[3] ) );
				mcq2.setText( removeIllegalChars( wordlists.get(currentIndex)[2] ) );
				mcq3.setText( removeIllegalChars( wordlists.get(currentIndex)[4] ) );
				mcq4.setText( removeIllegalChars( wordlists.get(currentIndex)[5] ) );
				break;
			case 2:
				mcq1.setText( removeIllegalChars( wordlists.get(currentIndex)[4] ) );
				mcq2.setText( removeIllegalChars( wordlists.get(currentIndex)[3] ) );
				mcq3.setText( removeIllegalChars( wordlists.get(currentIndex)[2] ) );
				mcq4.setText( removeIllegalChars( wordlists.get(currentIndex)[5] ) );
				break;
			case 3:
				mcq1.setText( removeIllegalChars( wordlists.get(currentIndex)[5] ) );
				mcq2.setText( removeIllegalChars( wordlists.get(currentIndex)[3] ) );
				mcq3.setText( removeIllegalChars( wordlists.get(currentIndex)[4] ) );
				mcq4.setText( removeIllegalChars( wordlists.get(currentIndex)[2] ) );
				break;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns at once while isEnabled is false, so playing, showing text and answering are all
	 * blocked during the post-answer delay.
	 */
	@Override
	public void onClick(View view) {

		if (!isEnabled)
			return;

		switch (view.getId()) {
		
		case R.id.play_button:
			playFile(view);
			break;

		case R.id.show_text_button:
			showText();
			break;

		case R.id.option_one:
			optionPressed(0);
			break;
			
		case R.id.option_two:
			optionPressed(1);
			break;
			
		case R.id.option_three:
			optionPressed(2);
			break;
			
		case R.id.option_four:
			optionPressed(3);
			break;
			
		default:;
		
		
		}
	}
	
	/**
	 * Saves the score as a percentage string; for example, 7 correct gives "70 %". It is keyed by
	 * the given name, the learning language's id and the lesson index. The current time is then
	 * stored under SCORE_DATA_CHANGED_TIME.
	 */
	private void saveData(String name) {
		getActivity().getDatabaseAccessor().saveScore(name, 
				new StringBuilder(
						Integer.toString(answerCorrectlyGiven*10)).append(" %").toString(),
				
				getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
				
				Integer.toString(lessonIndex));
		
		Utils.putValue( "SCORE_DATA_CHANGED_TIME" , System.currentTimeMillis());


	}

	/**
	 * Before the question is revealed, this only shows a hint toast. After that it accepts one
	 * answer: it marks the correct slot green and a wrong pick red, then runs the advance task.
	 */
	private void optionPressed(int index) {
		if ( questionGiven == false ) {
			DialogUtils.showToast( getActivity(), StringUtils.getStringPressTextOrSound(), Toast.LENGTH_SHORT );
			return;
		} else {

			if (answerGiven)
				return;

			// Both flags are set before the task starts, so repeated taps during the delay neither
			// count twice nor start another task.
			answerGiven = true;
			isEnabled = false;
						
			// Opaque dark green in ARGB, used for the correct option.
			final int COLOR = 0xFF007F00;
			
			switch (correctIndex) {
			case 0:
				mcq1.setTextColor( COLOR );
				break;
			case 1:
				mcq2.setTextColor( COLOR );
				break;

			case 2:
				mcq3.setTextColor( COLOR );
				break;

			case 3:
				mcq4.setTextColor( COLOR );
				break;
			}

			if ( correctIndex == index ) {
			
				answerCorrectlyGiven++;
					
			} else {
				
				switch ( index ) {
				case 0:
					mcq1.setTextColor( Color.RED );
					break;
				case 1:
					mcq2.setTextColor( Color.RED );
					break;

				case 2:
					mcq3.setTextColor( Color.RED );
					break;

				case 3:
					mcq4.setTextColor( Color.RED );
					break;
			}

			}
			
			// onPreExecute advances the index and updates the tallies on the UI thread.
			// doInBackground fetches the next options and pads the wait to MCQ_INTERVAL.
			// onPostExecute shows the next question, or after the last one asks for a name.
			final AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {

				
				private boolean showNextQuestion;

				@Override
				protected void onPreExecute() {
					
					try {
						
						// On the tenth question (index 9) the index stays put, and
						// showNextQuestion=false leads to the name dialog.
						if ( currentIndex < 9 ) {
							currentIndex++;
							showNextQuestion = true;
						} else {
							showNextQuestion = false;
						}
						
						// on the last question currentIndex is not advanced
						final int answeredCount = showNextQuestion ? currentIndex : currentIndex + 1;
						
						// answeredCount is the number answered so far, including this one; for
						// example, after the third answer with 2 correct, currentIndex is 3 and
						// errors show 3 - 2 = 1, while on the last question it is 9 + 1 = 10.
						successCountVirew.setText( Integer.toString( answerCorrectlyGiven ) );
						
						errorCountVirew.setText( Integer.toString( answeredCount - answerCorrectlyGiven ) );					
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... arg0) {
					
					try {
						
						final long start = System.currentTimeMillis();
						
						if ( showNextQuestion )	
								
							mcqData = getActivity().getDatabaseAccessor().getTestMCQ( nativeLanguageId, 
																						wordlists.get(currentIndex)[0], 
																						Integer.toString( Integer.parseInt(nativeLanguageId) + (Constants.NUMBER_OF_LANGUAGE* 10*lessonIndex) + (Constants.NUMBER_OF_LANGUAGE*listIndex)) ,
																						Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
												
						// The remaining wait is MCQ_INTERVAL minus the fetch time, so the answer
						// colours stay visible for at least that long; a slower fetch gives a
						// negative value and no sleep.
						final long duration = Constants.MCQ_INTERVAL - ( System.currentTimeMillis()-start );
						
						if ( duration > 0 ) {
							Thread.sleep(duration);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					
					try {
						
						if ( showNextQuestion )	{
							
							showData();
							
						} else {
							
							// The first listener, with a non-empty name, saves the score, closes
							// the quiz and switches to tab index 2. The second listener closes the
							// dialog and the quiz without saving.
							DialogUtils.popForName( getActivity(),
									
									new DialogUtils.OnNameInputButtonClickListener() {
										
										@Override
										public void onClick( Dialog dialog, String value) {
											
											// A null or empty name keeps the dialog open and only
											// shows a toast.
											if ( value != null && value.length() > 0 ) {
												
												dialog.dismiss();
												
												saveData( value );
												
												finish();
												
												getActivity().setCurrentTabIndex(2);
												
											} else {
												
												DialogUtils.showToast( getActivity(), getString(R.string.please_enter_your_name) , Toast.LENGTH_SHORT );
												
											}
										}
									},
									
									new DialogUtils.OnNameInputButtonClickListener() {
										
										@Override
										public void onClick( Dialog dialog, String value) {
											
											dialog.dismiss();
											
											finish();
											
										}
									});
							
						}
						
						// Clicks are re-enabled on both branches, so after the last question they
						// become active again while the name dialog is showing.
						isEnabled = true;
						
					} catch (Exception ex) {
						DialogUtils.showToast( getActivity(), ex.getMessage(), Toast.LENGTH_LONG );
					}
				}

			};

			at.execute();
		}

	}

	/**
	 * Reveals the current row's text and counts as having seen the question, which unlocks the
	 * options.
	 */
	private void showText() {
		try {

			topTextView.setText(wordlists.get(currentIndex)[1]);
			
			questionGiven = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * questionGiven is set before anything can fail, so even a failed playback lets the user
	 * answer.
	 */
	private void playFile(final View v) {
		
		questionGiven = true;
		
		try {
			
			Utils.stopPlaying();
			
			// The play button stays disabled until playback completes, the download fails, the
			// device turns out to be offline or an exception is thrown.
			v.setEnabled(false);
			
			final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	               try {
	            	   
	            	   v.setEnabled(true);
	            	   
				} catch (Exception e) {
					e.printStackTrace();
				}
	            }
			};
			
			
			// The audio file number is fileIndex + word number - 1, so word numbers start at 1;
			// for example, fileIndex 460 and word "1" give file 460.
			int fIndex = fileIndex + Integer.parseInt( wordlists.get(currentIndex)[0] );
			
			fIndex--;
			
			String fileName = FileUtils.getFileName( fIndex, getActivity() );
						
			final File file =  FileUtils.getFiftyLangFile( fileName, getActivity() );

			// A present, non-empty file plays at once. Otherwise, if the device is online, it
			// downloads into the same File and plays on success. If the device is offline it shows
			// a toast and re-enables the button.
			if ( file.exists() && file.length() > 0 ) {
								
				
				Utils.playFile(file, getActivity(), ocl);
										

			} else if ( Utils.isDeviceOnline( getActivity() )  ) {
			
				DialogUtils.showToast(getActivity(),
						String.format(getString(R.string.downloading),
								getString(R.string.audio_file)),
						Toast.LENGTH_SHORT);
				
				String url = FileUtils.getLessonFileURL(fIndex);

				DownloadCompleteListener dcl = new DownloadCompleteListener() {
					@Override
					public void success() {
								
						Utils.playFile(file, getActivity(), ocl);
						
					}

					@Override
					public void exception(Exception e) {
						v.setEnabled(true);
						DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				};

				FileUtils.downloadFile(getActivity(), file, dcl , url);
				
			} else {
				v.setEnabled(true);
				DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}//if
		
		
		} catch (Exception e) {
			v.setEnabled(true);
			e.printStackTrace();
		}
		
	}

}
