/*
 * Runs a sentence-building exercise: the rows for one lesson are loaded in the background, the
 * native sentence is shown at the top, and its learning-language words, shuffled and mixed with
 * distractor words from a second random row, are laid out as wrapping buttons. The user drags a
 * button's bitmap copy into the bottom area, and onTouch accepts it only if the word belongs at
 * the next position, counting successes and errors. When every word is placed, manageNext either
 * loads the next row and shows the next and play buttons, or, after the last row, asks for a name
 * and saves the percentage score. processString must run only after the layout has been measured,
 * because setButtons wraps rows by layoutWidth and onTouch tests drops against layoutHeight and
 * bottomLayoutHeight.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Registered as the touch listener of every word button, so one onTouch handles all drags through
 * the shared fields below.
 */
public class WordOrderingViewController extends AbstractViewController implements View.OnTouchListener {
	
	private View v; 
	private Bundle args;
	
	private ViewAnimator mainViewAnimator;
	/**
	 * Both counters run across all sentences of the session and are never cleared between them;
	 * reset only redraws them. saveData turns them into the saved percentage.
	 */
	private int errorCount;
	private int successCount;
	
	private float textSize3, textSize5;
	private float buttonTextSize;
	private float lowerTextViewTextSize;
	
	private String nativeLanguageCode, targetLanguageCode;
	private String nativeLanguageId;
	
	private RelativeLayout layout;
	private RelativeLayout bottomLayout;
	private TextView titleTextView, topTextView, bottomTextView, successCountView, errorCountVirew, notice1;
	private TextView progressTextView, lessonNumbers;
	
	private Button prevButton, nextButton, playButton;
	
	/**
	 * layoutWidth starts as the display width minus 20dp and is replaced by the measured layout
	 * width once the layout has been drawn.
	 */
	private int layoutWidth,layoutHeight;
	/**
	 * 每一项为一句的数据：[3]为母语，[8]为学习语言
	 */
	private Vector<String[]> wordlists;
	private String sortNo;
	/**
	 * Index into wordlists of the sentence being built; every move is clamped to the list bounds.
	 */
	private int currentIndex;
	
	private String targetLanguageId;
	
	private Typeface bottomTypeface;
	private int bottomGravity;
	
	private ImageView image;
	private RelativeLayout.LayoutParams params;
	
	// 拖拽标识
	private static final int START_DRAGGING = 0;
	/**
	 * status is START_DRAGGING from a press until release, and ACTION_MOVE only moves the drag
	 * image in that state.
	 */
	private static final int STOP_DRAGGING = 1;
	// 当前状态
	private int status;
	
	/**
	 * Distance from the raw touch point to the button's margins, so the drag image keeps the same
	 * offset from the finger while it moves.
	 */
	private float initialX;
	private float initialY;
	private int itemWidth;
	private int itemHeight;
	
	/**
	 * key=学习语言string, value=对应的index
	 */
	private Map<String, List<Integer>> stringIndexes;
	/**
	 * Number of words placed correctly in the current sentence, which is also the word position
	 * that the next drop must match.
	 */
	private int itemCount;
	/**
	 * Word count of the target sentence without distractors; reaching it finishes the sentence.
	 */
	private int totalItemsCount;
	private String currentText;
	
	/**
	 * Row whose words supply the distractors; it is moved one step when the random pick equals the
	 * row being asked.
	 */
	private int testIndex;
	private float spaceHorizontal;
	private float spaceVertical; 
	private float marginMiddelLayout;
	private int bottomLayoutHeight;
	/**
	 * The whole learning-language sentence, shown enlarged in the bottom text once all its words
	 * are placed.
	 */
	private String targetText;

	public WordOrderingViewController(AbstractTabRootManager activity, Bundle args) {
		super(activity, R.layout.word_ordering);
		
		// Every step here is inside one try block, so a failure only prints a stack trace and
		// leaves the screen partly set up.
		try {
			getActivity().hideTabWidget();// 隐藏tab标签
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();//get words text size
			float learningLangFontSizeFactor = getActivity().getLearningLangFontSizeFactor();//获取学习语言的text
			float nativeLangFontSizeFactor = getActivity().getNativeLangFontSizeFactor();//获取母语的text
	
			this.args = args;
			
			v = getView();
			
			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
	
			// Word buttons and the assembled sentence use the same size; manageNext enlarges the
			// sentence by 1.3 and showNextString sets it back.
			buttonTextSize = textSize3 * learningLangFontSizeFactor; 
			lowerTextViewTextSize = textSize3 * learningLangFontSizeFactor;
			
			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			
			nativeLanguageId = getActivity().getDatabaseAccessor().getLanguageId(nativeLanguageCode);
			targetLanguageId = getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode);
			
			layout = (RelativeLayout) v.findViewById(R.id.relative_layout);
			bottomLayout = (RelativeLayout) v.findViewById(R.id.bottom_layout);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);//用于显示“5/5”这样的text
			topTextView = (TextView) v.findViewById(R.id.top_text_view);// 母语
			bottomTextView = (TextView) v.findViewById(R.id.bottom_text_view);//学习语言
			successCountView = (TextView) v.findViewById(R.id.success_count);
			errorCountVirew = (TextView) v.findViewById(R.id.error_count);
			notice1 = (TextView) v.findViewById(R.id.notice_1);
			progressTextView = (TextView) v.findViewById(R.id.progress_text_view);//1/1  进度
			lessonNumbers = (TextView) v.findViewById(R.id.lesson_numbers);
			
			prevButton = (Button) v.findViewById(R.id.previous_button);
			nextButton = (Button) v.findViewById(R.id.next_button);
			playButton = (Button) v.findViewById(R.id.play_button);
			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			successCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			notice1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5 * nativeLangFontSizeFactor);
			
			nextButton.setEnabled(true);
			playButton.setEnabled(true);
			
			nextButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			
			prevButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPreviousString();
				}
			});
			
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nextButton.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
					Utils.stopPlaying();
					showNextString();
				}
			});
			
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playSound();
				}
			});
			
			topTextView.setTypeface(Utils.getTypeface());// 母语Typeface
			topTextView.setGravity(Utils.getGravity());// 母语Gravity
			
			// 设置位数  保持格式3位
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			// Three integer digits with no fractions, so lesson 6 prints as "006".
			numberFormat.setMinimumIntegerDigits(3);
			numberFormat.setMaximumIntegerDigits(3);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
			
			sortNo = args.getString("SORT_NO");//获取课程序号
			// Rounds sortNo down to the first lesson of its group: with a group size of 5, sortNo
			// "7" gives (6 / 5) * 5 + 1 = 6 and lastLessonId 10.
			int lessonId = (Integer.parseInt(sortNo) - 1) / Constants.NUMBER_OF_LESSONS_IN_WORD_ORDERING * Constants.NUMBER_OF_LESSONS_IN_WORD_ORDERING + 1;//所在五课一组的起始序号
			int lastLessonId = lessonId + Constants.NUMBER_OF_LESSONS_IN_WORD_ORDERING - 1;
			lessonNumbers.setText(StringUtils.getStringLessonIndexes(numberFormat.format(lessonId) + "-" + numberFormat.format(lastLessonId)));
			
			currentIndex = 0;// show first lesson
			
			bottomTypeface = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode());// learning language字体
			bottomGravity = Utils.getGravity(getActivity(), Utils.getLearingLanguageCode());// learning language Gravity
			
			bottomTextView.setTypeface(bottomTypeface);
			bottomTextView.setGravity(bottomGravity);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
			
			// One ImageView serves as the drag image for every button; reset removes it with the
			// buttons, so setButtons adds it back each time.
			image = new ImageView(getActivity());
			image.setVisibility(View.GONE);
			// No margins are set here; onTouch places the image by its padding from the layout's
			// top-left corner.
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			//获取设备像素间的转换因子
			float dpiFactor = Utils.getDPIFactor(getActivity());
			
			stringIndexes = new HashMap<String, List<Integer>>();
			layoutWidth = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - Math.round(20 * dpiFactor);// 缩小layout宽度20dp，防出边界
			Log.i("DREG", "layoutWidth="+layoutWidth);
			// The spacings are dp values turned into pixels, matching the pixel sizes used for the
			// buttons.
			spaceHorizontal = 20 * dpiFactor;//button 水平间隔
			spaceVertical = 27 * dpiFactor; // botton 垂直间隔
			marginMiddelLayout = 4 * dpiFactor;
			
			errorCount = 0;
			successCount = 0;
			
			// The database reads run off the UI thread; child 0 of the animator is shown while
			// they run and child 1 afterwards.
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					try {
						mainViewAnimator.setDisplayedChild(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						wordlists = getActivity().getDatabaseAccessor().getWordOrderData(nativeLanguageId, sortNo, nativeLanguageCode);//根据sort_no获取句子数据
						// Picks a row in [0, size) and moves it one step off the current row, down
						// when it is the last row: with 4 rows and currentIndex 0, a pick of 0
						// becomes 1.
						testIndex = (int) (wordlists.size() * Math.random());
						if (testIndex == currentIndex) {
							if (testIndex >= (wordlists.size() - 1) ) {
								testIndex--;
							} else {
								testIndex++;
							}
						}
						// Only the current row and the distractor row are loaded here; manageNext
						// loads the next pair before it is shown.
						getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex), targetLanguageId, targetLanguageCode);
						getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(testIndex), targetLanguageId, targetLanguageCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						mainViewAnimator.setDisplayedChild(1);
						// Posting defers the work until the layout has been measured, so the
						// widths and heights read below are its real sizes.
						layout.post(new Runnable() {

							@Override
							public void run() {
								try {
									layoutWidth = layout.getWidth();
									layoutHeight = layout.getHeight();
									
									bottomLayoutHeight = bottomLayout.getHeight();
									
									processString();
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
			getActivity().showTabWidget();// 显示tab标签
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private void processString() {
		try {
			// Shows the position as, for example, "2/5".
			titleTextView.setText((currentIndex + 1) + "/" + wordlists.size());//显示当前为第一题，还是第二题....
			topTextView.setText(wordlists.get(currentIndex)[3]);//word meaning 显示母语,[3]为母语
			targetText = wordlists.get(currentIndex)[8];//[8]为目标语言
			// Column 8 of the current row is split into the answer words; the same column of the
			// test row gives the distractors.
			setString(wordlists.get(currentIndex)[8], wordlists.get(testIndex)[8]);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 播放当前页面内容对应的音频
	 */
	private void playSound() {
		try {
			// Empty listener; nothing has to happen when playback ends.
			MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					
				}
			};
			Utils.stopPlaying();//停止播放
			
			// Each lesson takes a block of 20 file ids: lesson "3" with item "5" gives id = 2 * 20
			// = 40 and fileID = 5 + 40 - 1 = 44.
			int id = (Integer.parseInt(wordlists.get(currentIndex)[4]) - 1) * 20;//[4]是lesoonid
			int fileID = Integer.parseInt(wordlists.get(currentIndex)[2]) + id - 1;//文件ID
			
			String fileName = FileUtils.getFileName(fileID, getActivity());//根据fileID获得音频文件名
			final File file = FileUtils.getFiftyLangFile(fileName, getActivity());
			// A file of length zero counts as missing, so a broken download is fetched again.
			if (file.exists() && file.length() > 0) {
				Utils.playFile(file, getActivity(), ocl);
			} else {
				if (Utils.isDeviceOnline(getActivity())) {
					String mess = String.format(getString(R.string.downloading), getString(R.string.audio_file));
					DialogUtils.showToast(getActivity(), mess, Toast.LENGTH_SHORT);
					String urlString = FileUtils.getLessonFileURL(fileID);
					
					DownloadCompleteListener downloadCompleteListener = new DownloadCompleteListener() {
						
						@Override
						public void success() {
							// The same File object the download wrote to is played once it
							// completes.
							Utils.playFile(file, getActivity(), ocl);
						}
						
						@Override
						public void exception(Exception e) {
							DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
						}
					};
					FileUtils.downloadFile(getActivity(), file, downloadCompleteListener, urlString);
				} else {
					DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void showNextString() {
		// Undoes the 1.3 enlargement that manageNext applied to the finished sentence.
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
		currentIndex = Math.min(wordlists.size() - 1, currentIndex + 1);
		processString();
	}

	private void showPreviousString() {
		// Clamped at the first row; it redraws with the testIndex left from the last load.
		currentIndex = Math.max(0, currentIndex - 1);
		processString();
	}
	
	/**
	 * 传入要进行排序的学习语言string, 对其进行排序
	 * @param string "zhe jiang"
	 */
	private void setString(String string, String testStr) {
		try {
			// Cleared first so positions from the previous sentence never count as matches.
			stringIndexes.clear();
			String[] strings = StringUtils.getSplittedStrings(string, targetLanguageCode);
			
			List<String> allStrings = new ArrayList<String>();
			for (int i = 0; i < strings.length; i++) {
				List<Integer> current = stringIndexes.get(strings[i]);
				if (current == null) {
					current = new ArrayList<Integer>();
				}
				current.add(i);
				stringIndexes.put(strings[i], current);
				// Inserting each word at a random index from 0 to the list size shuffles as it
				// builds; for "a b a" the map becomes {a: [0, 2], b: [1]}.
				allStrings.add((int) (Math.random() * (allStrings.size() + 1)), strings[i]);
			}
			totalItemsCount = allStrings.size();
			
			
			int count = 0;
			strings = StringUtils.getSplittedStrings(testStr, targetLanguageCode);
			// One distractor, or 1 to 5 when the answer has fewer than 8 words.
			int numberOfValidDistractors= 1;
			if (allStrings.size() < 8) {
				numberOfValidDistractors += (int) (Math.random() * 5);
			}
			
			for (int i = 0; i < strings.length; i++) {
				// Only words absent from the answer can be distractors, so a shared word never
				// becomes a button the user cannot place.
				if (!stringIndexes.containsKey(strings[i])) {
					// add distractors
					if (count >= numberOfValidDistractors) break;
					count++;
					allStrings.add((int) (Math.random() * (allStrings.size() + 1)), strings[i]);
				}
			}
			
			String[] ranStrs = new String[allStrings.size()];
			allStrings.toArray(ranStrs);
			setButtons(ranStrs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空页面
	 */
	private void reset() {
		try {
			layout.removeAllViews();//清空
			bottomTextView.setText("");
			successCountView.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
			
			itemCount = 0;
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
	 * 传入学习语言string数组
	 * @param titles ["zhe", "duo", "jiang"]
	 */
	private void setButtons(String[] titles) {
		try {
			reset();
			float marginLeft = marginMiddelLayout;
			float marginTop = marginMiddelLayout;
			for (int i = 0; i < titles.length; i++) {
				Button button = new Button(getActivity());
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
				button.setTypeface(bottomTypeface);
				button.setBackgroundResource(R.drawable.button_word_ordering_background);
				// No theme minimum: the button is as large as the code measures it.
				button.setMinWidth(0);
				button.setMinimumWidth(0);
				button.setMinHeight(0);
				button.setMinimumHeight(0);
				button.setTextColor(Color.WHITE);
				// The drawing cache lets onTouch copy the button's bitmap into the drag image.
				button.setDrawingCacheEnabled(true);
				button.setOnTouchListener(this);
				button.setText(titles[i]);
				
				// Paint measures text only, so spaceHorizontal covers the button's padding and the
				// gap to the next button.
				float mesureWidth = button.getPaint().measureText(titles[i]) + spaceHorizontal;//获取button文字的宽度，再加一个spaceHorizontal
				// 如果当前行剩余宽度足够
				if ((marginLeft + mesureWidth) <= (layoutWidth - marginMiddelLayout * 2)) {
					// 添加button在当前行
					addButton(button, marginLeft, marginTop);
					
					marginLeft += mesureWidth;
				} else {
					// 添加button在下一行
					marginTop += button.getPaint().getTextSize() + spaceVertical;
					addButton(button, marginMiddelLayout, marginTop);
					marginLeft = marginMiddelLayout + mesureWidth;
				}
			}
			// Added last so the drag image is drawn above every button.
			addImageView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buttons are positioned only by top and left margins inside the RelativeLayout.
	 */
	private void addButton(Button button, float marginLeft, float marginTop) {
		try {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(Math.round(marginLeft), Math.round(marginTop), 0, 0);
			layout.addView(button, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returning false lets the button's own touch handling run as well, so the button keeps
	 * getting the move and release events.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			status = START_DRAGGING;
			currentText = ((Button) v).getText().toString();//获取当前点击button中的文字
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
			
			itemWidth = v.getWidth();
			itemHeight = v.getHeight();
			
			// The raw point minus the margin means raw point minus initialX later gives the
			// image's new left edge.
			initialX = event.getRawX() - lParams.leftMargin;
			initialY = event.getRawY() - lParams.topMargin;
			
			image.setImageBitmap(v.getDrawingCache());//设置DrawingCache
			// The padding puts the copied bitmap exactly over the pressed button, since the image
			// sits at the layout origin.
			image.setPadding(lParams.leftMargin, lParams.topMargin, 0, 0);
			
			// INVISIBLE keeps the button's space so the other buttons do not shift; a correctly
			// placed button stays hidden.
			v.setVisibility(View.INVISIBLE);//设置不可见，保留占位
			image.setVisibility(View.VISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			image.setVisibility(View.GONE);
			
			// index equals itemCount only if this word occurs at the expected position: for "a b
			// a" after placing "a", a second "a" ([0, 2]) fails and "b" ([1]) succeeds.
			List<Integer> list = stringIndexes.get(currentText);//根据点击button上的string获取string的index
			int index = -1;
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) == itemCount) {
						index = itemCount;
						break;
					}
				}
			}
			
			// The top of the drag image must reach the bottom area: with layoutHeight 800,
			// bottomLayoutHeight 200 and a 60px button, it must be at 540 or lower.
			if (event.getRawY() - initialY >= layoutHeight - bottomLayoutHeight - v.getHeight()) {
				// 在bottom layout内
				if (index == itemCount) {
					notice1.setVisibility(View.GONE);
					bottomTextView.setVisibility(View.VISIBLE);
					
					itemCount++;
					successCount++;
					
					// The last word skips the append because manageNext replaces the text with the
					// full sentence.
					if (itemCount == totalItemsCount) {
						// 完成
						manageNext();
					} else if (itemCount != 1) {
						bottomTextView.setText(bottomTextView.getText().toString() + " " + currentText);
					} else bottomTextView.setText(currentText);
				} else {
					errorCount++;
					v.setVisibility(View.VISIBLE);
				}
				
				successCountView.setText(Integer.toString(successCount));
				errorCountVirew.setText(Integer.toString(errorCount));
			} else {
				v.setVisibility(View.VISIBLE);
			}
			status = STOP_DRAGGING;
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (status == START_DRAGGING) {
				// Keeps the drag image inside the layout: left between 0 and layoutWidth minus the
				// button width, top between 0 and layoutHeight minus its height.
				image.setPadding(Math.min(layoutWidth - itemWidth,
						Math.max(0, (int) (event.getRawX() - initialX))), Math.min(layoutHeight - itemHeight, Math.max(0, (int) (event.getRawY() - initialY))), 0, 0);
				image.invalidate();
			}
		}
		return false;
	}
	
	/**
	 * Clears the buttons and shows the completed sentence, then loads the next pair in the
	 * background and, afterwards, shows the next and play buttons or, on the last row, the name
	 * dialog.
	 */
	private void manageNext() {
		try {
			new AsyncTask<String, String, String>() {
				
				@Override
				protected void onPreExecute() {
					try {
						layout.removeAllViews();
						bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize * 1.3f);
						bottomTextView.setText(targetText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				protected String doInBackground(String... params) {
					try {
						// On the last row nothing is loaded; onPostExecute makes the same check to
						// end the session.
						if (currentIndex >= wordlists.size() - 1) {
						} else {
							testIndex = (int) (wordlists.size() * Math.random());
							// Compared with currentIndex + 1 because the distractor is for the
							// next row, which showNextString will move to.
							if (testIndex == currentIndex + 1) {
								if (testIndex >= (wordlists.size() - 1) ) {
									testIndex--;
								} else {
									testIndex++;
								}
							}
							getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex + 1), targetLanguageId, targetLanguageCode);
							getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(testIndex), targetLanguageId, targetLanguageCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try {
						if (currentIndex >= wordlists.size() - 1) {
							DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog, String text) {
									// An empty name keeps the dialog open with a prompt; a filled
									// one saves the score, closes this screen and switches to tab
									// 2.
									if (text != null && text.length() > 0) {//弹窗输入姓名
										dialog.dismiss();
										saveData(text);
										finish();
										
										getActivity().setCurrentTabIndex(2);
									} else {
										DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
									}
								}
							}, new DialogUtils.OnNameInputButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog, String text) {
									// The second button closes the screen without saving a score.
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
	
	/**
	 * Called only from the name dialog, which appears only after a sentence is finished, so
	 * successCount is at least 1 and the divisor is never zero.
	 */
	private void saveData(String userName) {
		// Integer division truncates before the rounding: 9 successes and 3 errors give 900 / 12 =
		// 75, saved as "75 %".
		getActivity().getDatabaseAccessor().saveScore(userName, Integer.toString(Math.round(successCount * 100 / (successCount + errorCount))) + " %", getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode), Integer.toString(args.getInt("LESSON_INDEX", 0)));
		// Saves the time of this score under SCORE_DATA_CHANGED_TIME as a change marker.
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
	}

}
