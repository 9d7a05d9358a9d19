/*
 * Runs a listening quiz over one vocabulary topic. The player plays a prompt word in
 * languageCode1's audio, then taps which of four tiles shows that word in languageCode2. loadData
 * fetches the session words and the first question in the background and hands off to showWords.
 * Each tap goes through onClick to animate, which reveals the tile's image and either loads the
 * next question or ends with a score dialog. The isListened and isBusy flags gate taps: the prompt
 * must finish playing first, and further taps are ignored while an answer is being animated.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class VocabularyListeningComprehensionViewController extends AbstractViewController implements View.OnClickListener{
	
	/**
	 * One session word built from a getVocabularyRandomWords row: column 0 is the id, 1 the label
	 * and 2 the image file name. Only id is read later, to fetch each question's words.
	 */
	class ListItem {
		String imageFileName;
		String lable;
		String id;
		
		public ListItem(String imageFileName, String lable, String id) {
			this.imageFileName = imageFileName;
			this.lable = lable;
			this.id = id;
		}
	}
	
	/**
	 * Words of the current session in languageCode1; cleared in loadData's onPreExecute and filled
	 * on the background thread, then walked through by currentIndex.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	
	private Button topPlayButton = null;
	
	private TextView titleTextView = null;
	
	/**
	 * Tile position 0 to 3 that holds the correct word; it also selects which id the prompt audio
	 * plays.
	 */
	private int correctWordIndex;
	/**
	 * Word id shown on each tile position, parsed to an int to build sound file names.
	 */
	private final String[] ids = new String[4];
	/**
	 * Rows in languageCode2 as [id, label, image]: incorrectData holds the three distractors and
	 * correctData the word being asked.
	 */
	private List<String[]> incorrectData;
	private int currentIndex;
	
	private float textSize2, textSize3, textSize4, textSize5, factorNative, factorLearning;
	
	private Bundle args;
	private View v;
	private String topicId;
	private RelativeLayout relativeLayout1,relativeLayout2,relativeLayout3,relativeLayout4;
	private ImageView imageView1,imageView2,imageView3,imageView4;
	private TextView textView1,textView2,textView3,textView4;
	private Button soundToggleButton;
	
	/**
	 * Swapped by switchLanguage: languageCode1 supplies the session words and the prompt audio,
	 * languageCode2 the tile text and the audio played on taps.
	 */
	private String languageCode1, languageCode2;
	/**
	 * Filled later with String.format, so a code FR and id "42" give FRvocab_0042.mp3.
	 */
	private String targetSoundFileFormat,nativeSoundFileFormat;
	/**
	 * True only when languageCode2 is listed in Constants.VOCABULARY_AUDIOS; it gates tap audio
	 * and the sound toggle.
	 */
	private boolean isAudioAvailable;
	private Typeface typeface1,typeface2;
	private String[] correctData;
	/**
	 * Sound toggle state; starts equal to isAudioAvailable and is forced off when a switch leaves
	 * no audio.
	 */
	private boolean isPlayingMode;
	/**
	 * Answer counters reset by loadData and used for the final score.
	 */
	private int correctPressed;
	private int inCorrectPressed;
	/**
	 * Set only when the prompt playback completes and cleared by showWords, so every new question
	 * must be heard before a tile can be chosen.
	 */
	private boolean isListened;
	
	/**
	 * Reads text sizes, binds the views and wires listeners before calling handleMode and
	 * loadData. All of it runs in one try, so an exception stops the remaining setup and only
	 * prints the trace.
	 */
	public VocabularyListeningComprehensionViewController(
			AbstractTabRootManager abstractTabRootManager, Bundle arguments) {
		super(abstractTabRootManager, R.layout.rd_vocabulary_listening_comrehension);
		try {
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			factorNative = getActivity().getNativeLangFontSizeFactor();
			factorLearning = getActivity().getLearningLangFontSizeFactor();
			
			this.args = arguments;
			v = getView();
			
			topicId = this.args.getString("KEY_TOPICS_ID");
			
			relativeLayout1 = (RelativeLayout) v.findViewById(R.id.relative_layout_1);
			relativeLayout2 = (RelativeLayout) v.findViewById(R.id.relative_layout_2);
			relativeLayout3 = (RelativeLayout) v.findViewById(R.id.relative_layout_3);
			relativeLayout4 = (RelativeLayout) v.findViewById(R.id.relative_layout_4);
			
			imageView1 = (ImageView) v.findViewById(R.id.image_1);
			imageView2 = (ImageView) v.findViewById(R.id.image_2);
			imageView3 = (ImageView) v.findViewById(R.id.image_3);
			imageView4 = (ImageView) v.findViewById(R.id.image_4);
			
			textView1 = (TextView) v.findViewById(R.id.text_view_1);
			textView2 = (TextView) v.findViewById(R.id.text_view_2);
			textView3 = (TextView) v.findViewById(R.id.text_view_3);
			textView4 = (TextView) v.findViewById(R.id.text_view_4);
			
			soundToggleButton = (Button) v.findViewById(R.id.sound_button);
			
			topPlayButton = (Button) v.findViewById(R.id.top_image_button);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			
			titleTextView.setText(this.args.getString("KEY_TOPICS_NAME"));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);
			
			topPlayButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					playButtonClicked();
				}
			});
			
			relativeLayout1.setOnClickListener(this);
			relativeLayout2.setOnClickListener(this);
			relativeLayout3.setOnClickListener(this);
			relativeLayout4.setOnClickListener(this);
			
			String nativeLanguageCode = Utils.getUserNativeLanguageCode(); 
			// For these native language codes the title takes the typeface from
			// Utils.getTypeface().
			if ("KA".equals(nativeLanguageCode) || "HI".equals(nativeLanguageCode) || "AR".equals(nativeLanguageCode) || 
					"FA".equals(nativeLanguageCode) || "HE".equals(nativeLanguageCode) || "MR".equals(nativeLanguageCode) || 
					"TE".equals(nativeLanguageCode) || "BN".equals(nativeLanguageCode) || "TH".equals(nativeLanguageCode))
				titleTextView.setTypeface(Utils.getTypeface());
			
			languageCode1 = Utils.getUserNativeLanguageCode();
			languageCode2 = Utils.getLearingLanguageCode();
			targetSoundFileFormat = languageCode2+"vocab_"+"%04d.mp3";  
			nativeSoundFileFormat = languageCode1+"vocab_"+"%04d.mp3"; 
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			
			v.findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					switchLanguage();
				}
			});
			
			soundToggleButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(isAudioAvailable){
						isPlayingMode = !isPlayingMode;
						handleMode();
					}else{
						DialogUtils.showAlertMessage(getActivity(),
								StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}
			});
			
			// Sound mode starts on only when the learning language has audio.
			isPlayingMode = isAudioAvailable;
			isListened = false;
			handleMode();
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays the languageCode1 sound for the id on the correct tile; its completion listener sets
	 * isListened, which unlocks tile taps in onClick.
	 */
	private void playButtonClicked(){
		try{
			Utils.playFile(FileUtils.getFiftyLangFile(String.format(nativeSoundFileFormat, Integer.parseInt(ids[correctWordIndex])),getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					isListened = true;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps the two language codes and recomputes the typefaces, sound formats and audio
	 * availability, then starts a new session, which resets the score. Sound mode is switched off
	 * when the new languageCode2 has no audio, but it is never switched back on here.
	 */
	private void switchLanguage(){
		try{
			String temp;
			temp = languageCode1;
			languageCode1 = languageCode2;
			languageCode2 = temp;
			
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			
			targetSoundFileFormat = languageCode2+"vocab_"+"%04d.mp3";  
			nativeSoundFileFormat = languageCode1+"vocab_"+"%04d.mp3"; 
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);
			
			if(!isAudioAvailable){
				isPlayingMode = false;
				handleMode();
			}
			
			loadData();
			DialogUtils.showToast(getActivity(),
					StringUtils.getStringLanguageSwitched(), Toast.LENGTH_SHORT);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When languageCode1 is still the user's native code, the tiles show the learning language and
	 * use factorLearning. After a switch they show native text and use factorNative.
	 */
	private void handleFontSize(){
		try{
			if(languageCode1.equals(Utils.getUserNativeLanguageCode())){
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
			}else{
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * onPreExecute resets the counters and tiles on the UI thread, doInBackground queries the
	 * database, and onPostExecute either shows the first question or disables the tiles when the
	 * topic returned no words.
	 */
	private void loadData(){
		try{
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				
				@Override
				protected void onPreExecute() {
					try{
						spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
						spinnerProgressDialog.show();
						
						// A new session always starts from the first word with zero scores.
						currentIndex = 0;
						correctPressed = 0;
						inCorrectPressed = 0;
						
						textView1.setText("");
						textView2.setText("");
						textView3.setText("");
						textView4.setText("");
						
						// Tiles show languageCode2 words, so they take typeface2.
						textView1.setTypeface(typeface2);
						textView2.setTypeface(typeface2);
						textView3.setTypeface(typeface2);
						textView4.setTypeface(typeface2);
						
						handleFontSize();
						
						// Cleared before the background adds rows; otherwise words from the
						// previous session would remain in the list.
						items.clear();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				@Override
				protected String doInBackground(String... params) {
					try {	
						List<String[]> finalData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode1, Constants.NUMBER_OF_WORDS_IN_EXERCISE);
						
						for (int i = 0; i < finalData.size(); i++) 
							items.add(new ListItem(finalData.get(i)[2], finalData.get(i)[1], finalData.get(i)[0]));
						
						// With no words the question queries are skipped, and onPostExecute stops
						// at the empty check.
						if(items.size() > 0){
							incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2, items.get(currentIndex).id , 3);
							correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2, items.get(currentIndex).id);
						}
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try{
						spinnerProgressDialog.dismiss();
						if(items.isEmpty()){
							relativeLayout1.setEnabled(false);
							relativeLayout2.setEnabled(false);
							relativeLayout3.setEnabled(false);
							relativeLayout4.setEnabled(false);
							
							DialogUtils.showAlertMessage(getActivity(),getString(R.string.no_word_found));
							return;
						}
						// With three distractors this is (int)(4 * random), so for example random
						// 0.6 gives 2, the third tile.
						correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
						showWords();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Set by animate when a tile is tapped and cleared by showWords, or after the delay of a wrong
	 * answer; onClick ignores taps while it is true.
	 */
	private boolean isBusy;
	
	/**
	 * Fills the tiles with the correct word on tile 1 and the distractors on tiles 2 to 4. The
	 * switch then swaps the correct word with the distractor at position correctWordIndex. For
	 * example, index 2 puts incorrectData.get(1) on tile 1 and the correct word on tile 3, while
	 * tiles 2 and 4 keep incorrectData.get(0) and get(2). It expects at least three distractor
	 * rows.
	 */
	private void showWords(){
		try{
			
			relativeLayout1.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout2.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout3.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout4.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			
			// Images stay hidden as question marks until a tile is answered; the real image name
			// is kept in the view tag.
			imageView1.setImageResource(R.drawable.question);
			imageView2.setImageResource(R.drawable.question);
			imageView3.setImageResource(R.drawable.question);
			imageView4.setImageResource(R.drawable.question);
			
			textView1.setText(correctData[1]);
			textView2.setText(incorrectData.get(0)[1]);
			textView3.setText(incorrectData.get(1)[1]);
			textView4.setText(incorrectData.get(2)[1]);
			
			// animate reads this tag and loads the file "vocab_" plus the tag.
			imageView1.setTag(correctData[2]);
			imageView2.setTag(incorrectData.get(0)[2]);
			imageView3.setTag(incorrectData.get(1)[2]);
			imageView4.setTag(incorrectData.get(2)[2]);
			
			ids[0] = correctData[0];
			ids[1] = incorrectData.get(0)[0];
			ids[2] = incorrectData.get(1)[0];
			ids[3] = incorrectData.get(2)[0];
					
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
			
			// Unlocks taps for the new question and requires its prompt to be played again.
			isBusy = false;
			isListened = false;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the sound on or off icon to match isPlayingMode.
	 */
	private void handleMode(){
		try{
			if(isPlayingMode)
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
			else
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a tile tap only when no answer is animating and the prompt has been heard; otherwise
	 * it shows a toast asking the player to listen first. Each tile case plays that tile's
	 * languageCode2 sound if sound mode is on, colours the tile green or red against
	 * correctWordIndex, and passes the matching delay to animate.
	 */
	public void onClick(View v) {
		try{
			boolean isCorrect;
			int correctDelay = Constants.EXERCISE_CORRECT_SLEEP_TIME;
			
			// isCorrect starts true and is cleared when the tapped position differs from
			// correctWordIndex.
			isCorrect = true;
			
			if(!isBusy) {
				if(isListened){
					switch (v.getId()) {
					case R.id.relative_layout_1:
						
						if(isAudioAvailable){
							if(isPlayingMode)
								Utils.playFile(FileUtils.getFiftyLangFile(String.format(targetSoundFileFormat, Integer.parseInt(ids[0])),getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
						
									public void onCompletion(MediaPlayer mp) {
									}
								});
						}
						if(correctWordIndex!=0)
							isCorrect = false;
						
						if(isCorrect)
							relativeLayout1.setBackgroundResource(R.drawable.green_bordered_background_gray);
						else
							relativeLayout1.setBackgroundResource(R.drawable.red_bordered_background_gray);
						
						animate(imageView1, isCorrect ? correctDelay : Constants.EXERCISE_INCORRECT_SLEEP_TIME, isCorrect);
						break;
						
					case R.id.relative_layout_2:
						
						if(isAudioAvailable){
							if(isPlayingMode)
								Utils.playFile(FileUtils.getFiftyLangFile(String.format(targetSoundFileFormat, Integer.parseInt(ids[1])),getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
									
									public void onCompletion(MediaPlayer mp) {
									}
								});
						}
						
						if(correctWordIndex!=1)
							isCorrect = false;
						
						if(isCorrect)
							relativeLayout2.setBackgroundResource(R.drawable.green_bordered_background_gray);
						else
							relativeLayout2.setBackgroundResource(R.drawable.red_bordered_background_gray);
						
						animate(imageView2, isCorrect ? correctDelay : Constants.EXERCISE_INCORRECT_SLEEP_TIME, isCorrect);
						break;
						
					case R.id.relative_layout_3:
						
						if(isAudioAvailable){
							if(isPlayingMode)
								Utils.playFile(FileUtils.getFiftyLangFile(String.format(targetSoundFileFormat, Integer.parseInt(ids[2])),getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
									
									public void onCompletion(MediaPlayer mp) {
									}
								});
						}
						
						if(correctWordIndex!=2)
							isCorrect = false;
						
						if(isCorrect)
							relativeLayout3.setBackgroundResource(R.drawable.green_bordered_background_gray);
						else
							relativeLayout3.setBackgroundResource(R.drawable.red_bordered_background_gray);
						
						animate(imageView3, isCorrect ? correctDelay : Constants.EXERCISE_INCORRECT_SLEEP_TIME, isCorrect);
						break;
						
					case R.id.relative_layout_4:
						
						if(isAudioAvailable){
							if(isPlayingMode)
								Utils.playFile(FileUtils.getFiftyLangFile(String.format(targetSoundFileFormat, Integer.parseInt(ids[3])),getActivity()), getActivity(), new MediaPlayer.OnCompletionListener() {
									
									public void onCompletion(MediaPlayer mp) {
									}
								});
						}
						
						if(correctWordIndex!=3)
							isCorrect = false;
						
						if(isCorrect)
							relativeLayout4.setBackgroundResource(R.drawable.green_bordered_background_gray);
						else
							relativeLayout4.setBackgroundResource(R.drawable.red_bordered_background_gray);
						
						animate(imageView4, isCorrect ? correctDelay : Constants.EXERCISE_INCORRECT_SLEEP_TIME, isCorrect);
						break;

					default:
						break;
					}
				}else{
					DialogUtils.showToast(getActivity(),
							StringUtils.getStringListenSoundFirst(), Toast.LENGTH_SHORT);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the answer, locks taps and reveals the tile's image. A background task then loads the
	 * next question after a correct answer and waits out the rest of delayTime before updating the
	 * UI.
	 */
	private final void animate( final ImageView imView, final int delayTime, final boolean isCorrect){
		try{
			if(isCorrect)
				correctPressed++;
			else
				inCorrectPressed++;
			
			isBusy = true;
			
			// The image is scaled to a square whose side is the shorter side of the view.
			int len = Math.min(imView.getWidth(),imView.getHeight()); 
			
			final Bitmap bitmap = Utils.getResizeImage(BitmapFactory.decodeFile(
					FileUtils.getFiftyLangFile("vocab_"
							+ imView.getTag(),getActivity()).getAbsolutePath()), len, len);
			
			new AsyncTask<String, String, String>() {					
				
				// Written in doInBackground and read in onPostExecute, which runs after it.
				boolean hasMoreExercise;
				
				@Override
				protected void onPreExecute() {
					try{
						imView.setImageBitmap(bitmap);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				@Override
				protected String doInBackground(String... arg0) {
					try {
						long time = System.currentTimeMillis();
						
						if(isCorrect){
							// loadData requests up to 10 words, so currentIndex runs from 0 to the
							// last loaded word and the correct answer to that word ends the session.
							hasMoreExercise = currentIndex < items.size() - 1;
							
							if(hasMoreExercise){
								++currentIndex;
								incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2, items.get(currentIndex).id , 3);
								correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2, items.get(currentIndex).id);
							}
						}
						
						// Query time counts toward the delay: with a 1500 ms delay and queries
						// taking 400 ms, the thread sleeps 1100 ms.
						time = delayTime - (System.currentTimeMillis() - time);
						if (time > 0)
							Thread.sleep(time);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try{
						if(isCorrect){
							if(hasMoreExercise){
								// Picks a new position for the next question before showing it.
								correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
								showWords();
							}else{
								// The score uses integer arithmetic: 10 correct and 3 wrong taps
								// give 1000 / 13 = 76.
								showAlertMessage(
										getActivity(),
										StringUtils.getStringSessionCompleted(),
										StringUtils.getStringYourScore(Integer.toString(correctPressed *100/(correctPressed + inCorrectPressed))+" / 100"));
							}
						}else{
							// After a wrong answer the same question stays, and only the lock is
							// released so the player can try again.
							isBusy = false;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog's button closes the dialog and then finishes this controller, ending the
	 * exercise.
	 */
	public void showAlertMessage(Context context, String title, String message){
		DialogUtils.showAlertMessage(context, title, message, new DialogUtils.OnDialogButtonClickListener() {
			
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * A native font factor change resizes the title and re-applies the tile sizes; a learning
	 * factor change only affects the tiles.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		try{
			if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				factorNative = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						factorNative * textSize3);
				handleFontSize();
			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				factorLearning = getActivity().getLearningLangFontSizeFactor();
				handleFontSize();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
