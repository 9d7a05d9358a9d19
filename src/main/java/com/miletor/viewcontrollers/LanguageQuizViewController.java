/*
 * Runs a four-choice geography quiz over rows loaded from the activity's database accessor, in one
 * of thirteen modes picked from two menu indexes in the Bundle. The constructor binds the views
 * and picks the mode. It then loads the question rows and the first question's decoys on a
 * background task and calls showData, which puts the right row among three decoys at a random
 * slot. A tap goes through optionClicked to processNext, which shows feedback for a minimum time
 * and advances only after a right answer; after the last right answer it asks for a name and saves
 * a percentage score. The isBusy flag, count, correctIndex, testData and inCorrectData are shared
 * by these steps and the background tasks.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each mode constant names the option type first and the prompt type second: in STATE_FLAG_COUNTRY
 * the four options are flag images and the prompt is a country name, while in STATE_COUNTRY_FLAG
 * the options are country names and the prompt is a flag.
 */
public class LanguageQuizViewController extends AbstractViewController {

	/*STATE_FLAG_COUNTRY -> Flags to Countries
	 *STATE_FLAG_CAPITAL -> Flags to Capitals
	 *STATE_FLAG_LAN -> Flags to Languages
	 *STATE_COUNTRY_FLAG -> Countries to Flags
	 *STATE_COUNTRY_CAPITAL -> Countries to Capitals
	 *STATE_COUNTRY_LAN -> Countries to Languages
	 *STATE_CAPITAL_FLAG -> Capitals to Flags
	 *STATE_CAPITAL_COUNTRY -> Capitals to Countries
	 *STATE_CAPITAL_LAN -> Capitals to Languages
	 *STATE_LAN_FLAG -> Languages to Flags
	 *STATE_LAN_COUNTRY -> Languages to Countries
	 *STATE_LAN_CAPITAL -> Languages to Capitals
	 *STATE_LAN_TEXT -> Languages to Text
	 */

	public static final int STATE_FLAG_COUNTRY = 0;
	public static final int STATE_FLAG_CAPITAL = 1;
	public static final int STATE_FLAG_LAN = 2;

	public static final int STATE_COUNTRY_FLAG = 3;
	public static final int STATE_COUNTRY_CAPITAL = 4;
	public static final int STATE_COUNTRY_LAN = 5;

	public static final int STATE_CAPITAL_FLAG = 6;
	public static final int STATE_CAPITAL_COUNTRY = 7;
	public static final int STATE_CAPITAL_LAN = 8;

	public static final int STATE_LAN_FLAG = 9;
	public static final int STATE_LAN_COUNTRY = 10;
	public static final int STATE_LAN_CAPITAL = 11;
	public static final int STATE_LAN_TEXT = 12;
	/**
	 * Entries are passed as the region filter to every quiz query, and CONTINENT_INDEX from the
	 * Bundle indexes this array, so reordering it changes which region a stored index selects.
	 */
	static final String[] CONTINENTS={"Africa","Asia","Oceania","Europe","North America","South America","ALL"};


	/**
	 * Stays at its default 0, the flag-to-country layout, if the constructor matches no menu pair.
	 */
	private int state;

	private View v;
	private Bundle args;

	/**
	 * testData holds one row per question, asked in list order; inCorrectData holds the decoy rows
	 * for the current question, of which the first three are used. Rows are read by fixed columns:
	 * 0 builds the flag resource name, 1 is shown as country, 4 as capital and 5 as language, 3
	 * and 2 feed language lookups, and 6 holds the sample text in the language-to-text mode.
	 */
	private List<String[]> testData,inCorrectData;

	/**
	 * Raw resource IDs of the four flags shown as option backgrounds in the flag modes, in option
	 * order.
	 */
	private int[] ids;
	
	/**
	 * Slot 0 to 3 where the right row sits in the current four options; chosen anew in showData
	 * and left unchanged after a wrong answer, so a retry sees the same layout.
	 */
	private int correctIndex;
	/**
	 * Index into CONTINENTS, defaulting to its first entry.
	 */
	private int selectedIndex;

	private int errorCount;
	private int successCount;

	private float textSize3;
	private float textSize4;
	private float textSize5;

	/**
	 * Set while data loads or feedback is on screen so that optionClicked ignores taps; each
	 * showData branch and the wrong-answer path of processNext clear it again.
	 */
	private boolean isBusy;
	/**
	 * Zero-based position of the current question in testData.
	 */
	private int count;
	/**
	 * True for each mode that has languages on either side; it makes the loader fetch lanCodes and
	 * is passed to the decoy query.
	 */
	private boolean isGroupBy;

	private ViewAnimator mainViewAnimator;
	private TextView titleTextView;
	private TextView lessonTypeView;
	private TextView topTextView;
	private TextView bottomCountryView;
	private TextView bottomCapitalView;
	private TextView bottomLanguageView;
	private ImageView bottomFlagView;
	private TextView successCountVirew;
	private TextView errorCountVirew;
	private TextView option1;
	private TextView option2;
	private TextView option3;
	private TextView option4;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private RelativeLayout rl3;
	private RelativeLayout rl4;
	private LinearLayout bottomContainer;
	private TextView progressTextView;

	/**
	 * Loaded only when isGroupBy is true, so in the other modes Utils.getLanguages receives null
	 * here.
	 */
	private Map<String,String> lanCodes;


	/**
	 * Hides the tab bar and locks portrait until onDestroy undoes both.
	 */
	public LanguageQuizViewController(AbstractTabRootManager manager,Bundle args) {
		super(manager,R.layout.lan_quiz);
		try{
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.textSize3=getActivity().getTextSize3();
			this.textSize4=getActivity().getTextSize4();
			this.textSize5=getActivity().getTextSize5();
			final float factor=getActivity().getOtherTextFontSizeFactor();

			this.args=args;
			v=getView();
			this.mainViewAnimator=(ViewAnimator)v.findViewById(R.id.main_view_flipper);
			this.titleTextView=(TextView)v.findViewById(R.id.title_text_view);
			this.lessonTypeView=(TextView)v.findViewById(R.id.lesson_title);
			this.topTextView=(TextView)v.findViewById(R.id.top_text_view);
			this.bottomCountryView=(TextView)v.findViewById(R.id.bottom_country_view);
			this.bottomCapitalView=(TextView)v.findViewById(R.id.bottom_capital_view);
			this.bottomLanguageView=(TextView)v.findViewById(R.id.bottom_language_view);
			this.bottomFlagView=(ImageView)v.findViewById(R.id.bottom_flag_view);
			this.successCountVirew=(TextView)v.findViewById(R.id.success_count);
			this.errorCountVirew=(TextView)v.findViewById(R.id.error_count);
			this.option1=(TextView)v.findViewById(R.id.text_view1);
			this.option2=(TextView)v.findViewById(R.id.text_view2);
			this.option3=(TextView)v.findViewById(R.id.text_view3);
			this.option4=(TextView)v.findViewById(R.id.text_view4);

			this.rl1=(RelativeLayout)v.findViewById(R.id.relative_layout1);
			this.rl2=(RelativeLayout)v.findViewById(R.id.relative_layout2);
			this.rl3=(RelativeLayout)v.findViewById(R.id.relative_layout3);
			this.rl4=(RelativeLayout)v.findViewById(R.id.relative_layout4);

			this.bottomContainer=(LinearLayout)v.findViewById(R.id.bottom_container);
			this.progressTextView=(TextView)v.findViewById(R.id.progress_text_view);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3*factor);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3*factor);
			this.successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3*factor);
			this.errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3*factor);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize5*factor);
			option1.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize4*factor);
			option2.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize4*factor);
			option3.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize4*factor);
			option4.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize4*factor);
			lessonTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize3*factor);

			// The first menu chooses what the options show and the second what the prompt shows,
			// using 0 flag, 1 country, 2 capital, 3 language and, for the second menu only, 4
			// text.
			final int selIndMenu1=args.getInt("LAN_QUIZ_MENU1_SELECTED_INDEX",-1);
			final int selIndMenu2=args.getInt("LAN_QUIZ_MENU2_SELECTED_INDEX",-1);

			this.selectedIndex=args.getInt("CONTINENT_INDEX",0);

			this.isGroupBy=false;
			if(selIndMenu1==0&&selIndMenu2==1){
				lessonTypeView.setText(StringUtils.getStringFlagsToCountries());
				state=STATE_FLAG_COUNTRY;
			}else if(selIndMenu1==0&&selIndMenu2==2){
				lessonTypeView.setText(StringUtils.getStringFlagsToCapitals());
				state=STATE_FLAG_CAPITAL;
			}else if(selIndMenu1==0&&selIndMenu2==3){
				lessonTypeView.setText(StringUtils.getStringFlagsToLanguages());
				isGroupBy=true;
				state=STATE_FLAG_LAN;
			}else if(selIndMenu1==1&&selIndMenu2==0){
				lessonTypeView.setText(StringUtils.getStringCountriesToFlags());
				state=STATE_COUNTRY_FLAG;
			}else if(selIndMenu1==1&&selIndMenu2==2){
				lessonTypeView.setText(StringUtils.getStringCountriesToCapitals());
				state=STATE_COUNTRY_CAPITAL;
			}else if(selIndMenu1==1&&selIndMenu2==3){
				lessonTypeView.setText(StringUtils.getStringCountriesToLanguages());
				isGroupBy=true;
				state=STATE_COUNTRY_LAN;
			}else if(selIndMenu1==2&&selIndMenu2==0){
				lessonTypeView.setText(StringUtils.getStringCapitalsToFlags());
				state=STATE_CAPITAL_FLAG;
			}else if(selIndMenu1==2&&selIndMenu2==1){
				lessonTypeView.setText(StringUtils.getStringCapitalsToCountries());
				state=STATE_CAPITAL_COUNTRY;
			}else if(selIndMenu1==2&&selIndMenu2==3){
				lessonTypeView.setText(StringUtils.getStringCapitalsToLanguages());
				isGroupBy=true;
				state=STATE_CAPITAL_LAN;
			}else if(selIndMenu1==3&&selIndMenu2==0){
				lessonTypeView.setText(StringUtils.getStringLanguagesToFlags());
				isGroupBy=true;
				state=STATE_LAN_FLAG;
			}else if(selIndMenu1==3&&selIndMenu2==1){
				lessonTypeView.setText(StringUtils.getStringLanguagesToCountries());
				isGroupBy=true;
				state=STATE_LAN_COUNTRY;
			}else if(selIndMenu1==3&&selIndMenu2==2){
				lessonTypeView.setText(StringUtils.getStringLanguagesToCapitals());
				isGroupBy=true;
				state=STATE_LAN_CAPITAL;
			}else if(selIndMenu1==3&&selIndMenu2==4){
				lessonTypeView.setText(StringUtils.getStringLanguagesToText());
			    isGroupBy=true;
				state=STATE_LAN_TEXT;
				
			}

			ids=new int[4];

			// Text options stretch to full width; in the flag modes they keep their width from the
			// layout so the flag images are not stretched.
			if(selIndMenu1!=0){
				option1.getLayoutParams().width=LayoutParams.FILL_PARENT;
				option2.getLayoutParams().width=LayoutParams.FILL_PARENT;
				option3.getLayoutParams().width=LayoutParams.FILL_PARENT;
				option4.getLayoutParams().width=LayoutParams.FILL_PARENT;
			}

			option1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					optionClicked(0,v);
				}
			});
			option2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					optionClicked(1,v);
				}
			});
			option3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					optionClicked(2,v);
				}
			});
			option4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					optionClicked(3,v);
				}
			});

			// Counters start at zero, and isBusy blocks taps until the first showData has run.
			count=0;
			errorCount=0;
			successCount=0;
			isBusy=true;
			new AsyncTask<String,String,String>(){
				@Override
				protected void onPreExecute() {
					try{
						// Child 0 is shown while loading and child 1 once the first question is on
						// screen.
						mainViewAnimator.setDisplayedChild(0);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params) {
					try{
						if(isGroupBy){
							lanCodes=getActivity().getDatabaseAccessor().getLanKey();
						}

						// Only the current row gets its sample text, filled into column 6 here and
						// again in processNext as each new question comes up.
						if(state==STATE_LAN_TEXT){
							testData=getActivity().getDatabaseAccessor().getLanguageQuizDataWithSentence(CONTINENTS[selectedIndex]);						
							testData.get(count)[6] = getActivity().getDatabaseAccessor().getTextOfLanguage(testData.get(count)[2]);
						}else{
						testData=getActivity().getDatabaseAccessor().getLanguageQuizData(CONTINENTS[selectedIndex]);
						}
						// Decoys are queried with the current row's columns 0 and 2 and the same
						// region, after testData is set.
						inCorrectData=getActivity().getDatabaseAccessor().getLanguageQuizTestData(isGroupBy,testData.get(count)[0],testData.get(count)[2],CONTINENTS[selectedIndex]);
					}catch(Exception e){
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try{
						showData();
						mainViewAnimator.setDisplayedChild(1);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Reverses the tab-bar and orientation changes made in the constructor before the base
		// teardown runs.
		try{
			getActivity().showTabWidget();
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Looks up a raw resource named "f" plus the row's column 0 in the package of the activity's
	 * class; getIdentifier returns 0 when no such resource exists.
	 */
	private int getResourceID(String flagName){
		return this.getActivity().getResources().getIdentifier("f"+flagName, "raw", this.getActivity().getClass().getPackage().getName());
	}

	/**
	 * Returns null when decoding throws, so callers receive either a bitmap or null.
	 */
	private Bitmap getBitmapFromResourceID(int resID){
		Bitmap bitmap=null;
		try{
			bitmap=BitmapFactory.decodeResource(this.getActivity().getResources(), resID);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Rebuilds the four shown rows with the current count and correctIndex, so it must run before
	 * processNext advances count and replaces inCorrectData, or it would describe the next
	 * question.
	 */
	private void fillBottomFields(int clickedIndex)throws Exception{
		List<String[]> currentData=getCurrentData();
		bottomFlagView.setImageBitmap(getBitmapFromResourceID(getResourceID(currentData.get(clickedIndex)[0])));
		bottomCountryView.setText(currentData.get(clickedIndex)[1]);
		bottomCapitalView.setText(currentData.get(clickedIndex)[4]);
		String langName=currentData.get(clickedIndex)[5];
		// Adds the language text from Utils.getLanguages for column 3 after the main language name
		// when it returns non-null.
		String otherLangs=Utils.getLanguages(currentData.get(clickedIndex)[3],this.lanCodes);
		if(otherLangs!=null){
			langName+=(" "+otherLangs);
		}
		bottomLanguageView.setText(langName);

		// The panel is tinted translucent green for the right choice and translucent red
		// otherwise.
		if(clickedIndex==correctIndex){
			bottomContainer.setBackgroundColor(0x33007F00);
		}else{
			bottomContainer.setBackgroundColor(0x337F0000);
		}
	}

	/**
	 * Empties the feedback panel and removes its tint.
	 */
	private void clearBottomFields()throws Exception{
		bottomFlagView.setImageBitmap(null);
		bottomCountryView.setText("");
		bottomCapitalView.setText("");
		bottomLanguageView.setText("");
		bottomContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	}

	/**
	 * Ignores taps while isBusy is set and sets it at once, so a double tap cannot count twice.
	 */
	private void optionClicked(int clickedIndex,View clickedView){
		try{
			if(!isBusy){
				isBusy=true;
				if(correctIndex==clickedIndex){
					successCount++;
					successCountVirew.setText(Integer.toString(successCount));
					// Text modes colour the tapped button here; flag modes colour the surrounding
					// layout in processNext instead.
					if(state!=STATE_FLAG_COUNTRY&&state!=STATE_FLAG_CAPITAL&&state!=STATE_FLAG_LAN){
						clickedView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);
					}
				}else{
					errorCount++;
					errorCountVirew.setText(Integer.toString(errorCount));
					if(state!=STATE_FLAG_COUNTRY&&state!=STATE_FLAG_CAPITAL&&state!=STATE_FLAG_LAN){
						clickedView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
					}
				}
				processNext(correctIndex==clickedIndex,clickedIndex,clickedView);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * onPreExecute draws the feedback, doInBackground advances the question and waits, and
	 * onPostExecute clears the feedback and then shows the next question, retries or finishes.
	 */
	private void processNext(final boolean isCorrect,final int clickedIndex,final View clickedView){
		new AsyncTask<String,String,String>(){
			// Written on the worker thread and read in onPostExecute; true only when a right
			// answer was not on the last question.
			private boolean showNextData;

			@Override
			protected void onPreExecute() {
				try{
					fillBottomFields(clickedIndex);

					// In flag modes the tapped option's container, not the image itself, gets the
					// green or red fill.
					if(state==STATE_FLAG_COUNTRY||state==STATE_FLAG_CAPITAL||state==STATE_FLAG_LAN){
						if(isCorrect){
							switch(clickedIndex){
							case 0:
								rl1.setBackgroundColor(0x7F007F00);
								break;
								
							case 1:
								rl2.setBackgroundColor(0x7F007F00);
								break;

							case 2:
								rl3.setBackgroundColor(0x7F007F00);
								break;

							case 3:
								rl4.setBackgroundColor(0x7F007F00);
								break;
							}
						}else{
							switch(clickedIndex){
							case 0:
								rl1.setBackgroundColor(0x7F7F0000);
								break;

							case 1:
								rl2.setBackgroundColor(0x7F7F0000);
								break;

							case 2:
								rl3.setBackgroundColor(0x7F7F0000);
								break;

							case 3:
								rl4.setBackgroundColor(0x7F7F0000);
								break;
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try{
					long startTime=System.currentTimeMillis();
					// A wrong answer keeps count, so the same question stays; with 10 questions, a
					// right answer at count 9 is not below 9, so showNextData is false and the
					// quiz ends.
					if(isCorrect&&count<(testData.size()-1)){
						count++;
						showNextData=true;
						inCorrectData=getActivity().getDatabaseAccessor().getLanguageQuizTestData(isGroupBy,testData.get(count)[0],testData.get(count)[2],CONTINENTS[selectedIndex]);
						if(state==STATE_LAN_TEXT){
							testData.get(count)[6] = getActivity().getDatabaseAccessor().getTextOfLanguage(testData.get(count)[2]);
						}
					}else{
						showNextData=false;
					}

					// keep the answer feedback visible for a minimum time
					long mSec=0;
					if(isCorrect){
						mSec=Constants.LANGUAGE_QUIZ_CORRECT_SLEEP_TIME;
					}else{
						mSec=Constants.LANGUAGE_QUIZ_WRONG_SLEEP_TIME;
					}
					// The minimum display time counts from the start of this step, so a slow query
					// shortens the sleep: with mSec 1500 and a 400 ms query the thread sleeps
					// about 1100 ms, and with a query over 1500 ms it does not sleep.
					long extraTime=mSec+startTime-System.currentTimeMillis();
					if(extraTime>0){
						Thread.sleep(extraTime);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try{
					clearBottomFields();
					// Flag-mode containers are reset here because their tint was set in
					// onPreExecute.
					if(state==STATE_FLAG_COUNTRY||state==STATE_FLAG_CAPITAL||state==STATE_FLAG_LAN){
						rl1.setBackgroundColor(android.graphics.Color.TRANSPARENT);
						rl2.setBackgroundColor(android.graphics.Color.TRANSPARENT);
						rl3.setBackgroundColor(android.graphics.Color.TRANSPARENT);
						rl4.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					}
					if(isCorrect){
						// showData draws a fresh correctIndex and clears isBusy for the next
						// question.
						if(showNextData){
							showData();
						}else{
							// After the last right answer, isBusy stays set, so the options stay
							// inactive behind the dialog.
							DialogUtils.popForName(getActivity(),new DialogUtils.OnNameInputButtonClickListener() {
								@Override
								public void onClick(Dialog dialog,String text) {
									// An empty name keeps the dialog open with a prompt; a name
									// saves the score, closes this screen and switches to tab
									// index 2.
									if(text!=null&&text.length()>0){
										dialog.dismiss();
										saveData(text);
										LanguageQuizViewController.this.finish();
										LanguageQuizViewController.this.getActivity().setCurrentTabIndex(2);
									}else{
										DialogUtils.showToast(getActivity(),getString(R.string.please_enter_your_name),Toast.LENGTH_SHORT);
									}
								}
							},new DialogUtils.OnNameInputButtonClickListener() {
								@Override
								public void onClick(Dialog dialog,String text) {
									// The second button closes the dialog and this screen without
									// saving a score.
									dialog.dismiss();
									LanguageQuizViewController.this.finish();
								}
							});
						}
					}else{
						// Every mode except the three flag modes gets its button background back,
						// undoing the error colour set in optionClicked.
						if(state==STATE_COUNTRY_FLAG||state==STATE_COUNTRY_CAPITAL||state==STATE_COUNTRY_LAN||state==STATE_CAPITAL_FLAG||state==STATE_CAPITAL_COUNTRY||state==STATE_CAPITAL_LAN||state==STATE_LAN_FLAG||state==STATE_LAN_COUNTRY||state==STATE_LAN_CAPITAL||state==STATE_LAN_TEXT){
							clickedView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
						}
						// Only this path reopens taps without a new showData, so the user retries
						// the same four options.
						isBusy=false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Rebuilds the four option rows on each call: three decoys in order, then the right row
	 * inserted at correctIndex, shifting later ones right; with correctIndex 1 the list is decoy0,
	 * right, decoy1, decoy2, and with 3 the right row comes last. inCorrectData must hold at least
	 * three rows.
	 */
	private List<String[]> getCurrentData(){
		List<String[]> currentData=new ArrayList<String[]>();
		currentData.add(inCorrectData.get(0));
		currentData.add(inCorrectData.get(1));
		currentData.add(inCorrectData.get(2));
		currentData.add(correctIndex, testData.get(count));
		return currentData;
	}

	private void showData(){
		try{
			// Math.random is below 1, so the cast gives 0 to 3; for example 0.62 gives 2.48 and
			// then slot 2.
			this.correctIndex=(int)(4*Math.random());
			List<String[]> currentData=getCurrentData();
			// Shows the one-based position, such as 3/10 at count 2 of ten rows.
			titleTextView.setText((count+1)+"/"+testData.size());
			if(state==STATE_FLAG_COUNTRY||state==STATE_FLAG_CAPITAL||state==STATE_FLAG_LAN){
				ids[0]=getResourceID(currentData.get(0)[0]);
				ids[1]=getResourceID(currentData.get(1)[0]);
				ids[2]=getResourceID(currentData.get(2)[0]);
				ids[3]=getResourceID(currentData.get(3)[0]);

				option1.setBackgroundResource(ids[0]);
				option2.setBackgroundResource(ids[1]);
				option3.setBackgroundResource(ids[2]);
				option4.setBackgroundResource(ids[3]);

				Bitmap b1=getBitmapFromResourceID(ids[0]);
				Bitmap b2=getBitmapFromResourceID(ids[1]);
				Bitmap b3=getBitmapFromResourceID(ids[2]);
				Bitmap b4=getBitmapFromResourceID(ids[3]);

				// All four option containers take the tallest flag's pixel height so the rows line
				// up; for heights 120, 96, 110 and 80 each becomes 120.
				int maxHeight=Math.max(Math.max(b1.getHeight(),b2.getHeight()),Math.max(b3.getHeight(),b4.getHeight()));

				rl1.getLayoutParams().height=maxHeight;
				rl2.getLayoutParams().height=maxHeight;
				rl3.getLayoutParams().height=maxHeight;
				rl4.getLayoutParams().height=maxHeight;

				// The prompt text comes from the right row: column 1 for a country, 4 for a
				// capital and 5 for a language.
				if(state==STATE_FLAG_COUNTRY){
					topTextView.setText(currentData.get(correctIndex)[1]);
				}else if(state==STATE_FLAG_CAPITAL){
					topTextView.setText(currentData.get(correctIndex)[4]);
				}else{
					topTextView.setText(currentData.get(correctIndex)[5]);
				}
				isBusy=false;
			}else if(state==STATE_COUNTRY_FLAG||state==STATE_COUNTRY_CAPITAL||state==STATE_COUNTRY_LAN){
				option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

				option1.setText(currentData.get(0)[1]);
				option2.setText(currentData.get(1)[1]);
				option3.setText(currentData.get(2)[1]);
				option4.setText(currentData.get(3)[1]);

				if(state==STATE_COUNTRY_FLAG){
					topTextView.setBackgroundResource(getResourceID(currentData.get(correctIndex)[0]));
				}else if(state==STATE_COUNTRY_CAPITAL){
					topTextView.setText(currentData.get(correctIndex)[4]);
				}else{
					topTextView.setText(currentData.get(correctIndex)[5]);
				}

				isBusy=false;
			}else if(state==STATE_CAPITAL_FLAG||state==STATE_CAPITAL_COUNTRY||state==STATE_CAPITAL_LAN){
				option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

				option1.setText(currentData.get(0)[4]);
				option2.setText(currentData.get(1)[4]);
				option3.setText(currentData.get(2)[4]);
				option4.setText(currentData.get(3)[4]);

				if(state==STATE_CAPITAL_FLAG){
					topTextView.setBackgroundResource(getResourceID(currentData.get(correctIndex)[0]));
				}else if(state==STATE_CAPITAL_COUNTRY){
					topTextView.setText(currentData.get(correctIndex)[1]);
				}else{
					topTextView.setText(currentData.get(correctIndex)[5]);
				}
				isBusy=false;
			}else if(state==STATE_LAN_FLAG||state==STATE_LAN_COUNTRY||state==STATE_LAN_CAPITAL || state==STATE_LAN_TEXT){
				option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

				option1.setText(currentData.get(0)[5]);
				option2.setText(currentData.get(1)[5]);
				option3.setText(currentData.get(2)[5]);
				option4.setText(currentData.get(3)[5]);

				if(state==STATE_LAN_FLAG){
					topTextView.setBackgroundResource(getResourceID(currentData.get(correctIndex)[0]));
				}else if(state==STATE_LAN_COUNTRY){
					topTextView.setText(currentData.get(correctIndex)[1]);
				}else if(state==STATE_LAN_CAPITAL){
					topTextView.setText(currentData.get(correctIndex)[4]);
				}else if(state==STATE_LAN_TEXT){
					// The typeface is chosen from column 2 of testData at count, which is the same
					// row that currentData holds at correctIndex.
					topTextView.setTypeface(Utils.getTypeface(this.getActivity(), testData.get(count)[2]));
					topTextView.setText(currentData.get(correctIndex)[6]);
				}
				isBusy=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores the share of right taps as a whole percent with integer division: 8 right and 2 wrong
	 * give 800/10, "80 %", and 2 right and 1 wrong give 200/3, "66 %". Wrong retries count as
	 * errors.
	 */
	private void saveData(String name){
		getActivity().getDatabaseAccessor().saveScore(name,Integer.toString(Math.round((successCount*100)/(successCount+errorCount)))+" %",getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),Integer.toString(args.getInt("LESSON_INDEX",0)));
		// Records the time of this save under SCORE_DATA_CHANGED_TIME through Utils.putValue.
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
	}
}
