/*
 * Lesson word list screen. The constructor sizes the title and buttons and attaches an adapter
 * over an initially empty Vector, then loads the list's phrases and the study-plan ids in
 * background tasks that refresh the adapter when done. Row buttons all route to the controller's
 * onClick, which reads the row position from the button's tag. Single play, play all and the
 * pronunciation check share playAudio; play all chains rows through completion callbacks and a
 * Handler delay, guarded by a session counter so that a stop cancels runs already in flight.
 * Changes to the font factor and study-plan preferences update the sizes or reload the ids.
 */
package com.miletor.viewcontrollers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The twenty phrases of one lesson list, learning-language text over native text. Each row plays
 * its audio, adds it to or removes it from the study plan and opens the pronunciation check. Play
 * all plays the phrases in turn with the pause set in WordlistPreferencesViewController.
 */
public class WordListViewController extends AbstractViewController implements View.OnClickListener {

	private View v;
	private ListView listView;
	private TextView titleTextView;
	private Button playAllButton, settingsButton;
	private EfficientAdapter adap;

	// rows: [0] phrase no 1..20, [1] learning text, [2] native text
	private Vector<String[]> wordlists = new Vector<String[]>();
	// phrase ids of this language pair that are in the study plan
	private Set<String> studyPlanIds = new HashSet<String>();

	private int lessonIndex, listIndex;
	private String nativeLanguageId;
	/**
	 * Base sizes, kept unscaled so that new factors can be applied to them again.
	 */
	private float textSize3, textSize5, textSizeButtonDefault;
	/**
	 * Pixel sizes read by getView: learning text, native text, and the row and top buttons.
	 */
	private float sizeLearning, sizeNative, sizeButton;

	/**
	 * Holds the delayed steps of play all, so that stopPlayAll can drop them all at once.
	 */
	private final Handler handler = new Handler();
	private boolean isPlayingAll = false;
	// Bumped on every start and stop of play all, so callbacks of an earlier run are ignored.
	private int playAllSession = 0;
	// The row's play button disabled while its audio plays.
	private View playingButton;

	public WordListViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_word_list);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			float factor = getActivity().getOtherTextFontSizeFactor();
			sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
			sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
			sizeButton = textSizeButtonDefault * factor;
			v = getView();

			// SELECTED_LANGUAGE_ID must be a number in text form, because getPhraseId parses it.
			nativeLanguageId = args.getString("SELECTED_LANGUAGE_ID");
			// A missing index counts as 0 in both the file index and the phrase id formulas.
			lessonIndex = args.getInt("LESSON_INDEX", 0);
			listIndex = args.getInt(LessonListViewController.LIST_INDEX_KEY, 0);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			// Without LESSON_WORD_KEY, the title keeps the layout's text.
			if (args.getString(LessonListViewController.LESSON_WORD_KEY) != null) {
				titleTextView.setText(args.getString(LessonListViewController.LESSON_WORD_KEY));
			}

			playAllButton = (Button) v.findViewById(R.id.button_play_all);
			settingsButton = (Button) v.findViewById(R.id.button_settings);
			playAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
			settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
			playAllButton.setOnClickListener(this);
			settingsButton.setOnClickListener(this);

			listView = (ListView) v.findViewById(R.id.list_view);
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

			// The phrases load off the UI thread behind a spinner; until onPostExecute runs, the
			// list has no rows, so no row button can be pressed.
			new AsyncTask<String, String, String>() {
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						// Replaces the whole Vector. If the query throws, the earlier empty Vector
						// stays, and the list remains empty once the spinner goes away.
						wordlists = getActivity().getDatabaseAccessor().getWordListData(nativeLanguageId,
								getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
								lessonIndex, listIndex, Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						adap.notifyDataSetChanged();
						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();

			loadStudyPlanIds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads which phrases of this language pair are in the study plan; the rows show it on their
	 * toggle buttons.
	 */
	private void loadStudyPlanIds() {
		new AsyncTask<String, String, Set<String>>() {
			@Override
			protected Set<String> doInBackground(String... params) {
				// A failing query returns an empty set, which shows every toggle unchecked.
				Set<String> ids = new HashSet<String>();
				try {
					Vector<String[]> studyPlan = getActivity().getDatabaseAccessor().getStudyPlan(
							Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode());
					for (int i = 0; i < studyPlan.size(); i++) {
						// Column 1 of each study-plan row is taken as its phrase id and compared
						// with the strings getPhraseId builds.
						ids.add(studyPlan.get(i)[1]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return ids;
			}

			@Override
			protected void onPostExecute(Set<String> ids) {
				// The set is swapped whole in onPostExecute, on the UI thread, so getView never
				// sees a half-filled set.
				studyPlanIds = ids;
				adap.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Audio index of a row, 200 per lesson and 20 per list; phrase numbers start at 1.
	 */
	private int getFileIndex(int position) {
		// Example: lesson 2, list 3, phrase 5 gives 400 + 60 + 5 - 1 = 464. Column 0 must parse as
		// an integer.
		return lessonIndex * 200 + listIndex * 20 + Integer.parseInt(wordlists.get(position)[0]) - 1;
	}

	/**
	 * Study-plan id of a row: 20 per lesson row, whose id is the language id plus 51 per lesson
	 * (as McqViewController computes it). For example language 3, lesson 0, list 1, phrase 5 gives
	 * (3 + 51 - 1) * 20 + 5 = 1065.
	 */
	private String getPhraseId(int position) {
		// Each list step adds NUMBER_OF_LANGUAGE to the language id, and each lesson adds ten such
		// steps; the block of 20 for that value then holds the list's phrases 1 to 20.
		int lessonRowId = Integer.parseInt(nativeLanguageId) + Constants.NUMBER_OF_LANGUAGE * (10 * lessonIndex + listIndex);
		return Integer.toString((lessonRowId - 1) * 20 + Integer.parseInt(wordlists.get(position)[0]));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_play_all:
			// The same button starts and stops play all; its text shows which of the two the next
			// click does.
			if (isPlayingAll) {
				stopPlayAll();
			} else {
				enablePlayingButton();
				isPlayingAll = true;
				// The new session number makes callbacks from any earlier run return early.
				playAllSession++;
				playAllButton.setText(getString(R.string.stop));
				playNext(0, playAllSession);
			}
			break;
		case R.id.button_settings:
			pushViewController(new WordlistPreferencesViewController(getTabRootManager()));
			break;
		// The three row buttons share this listener; the button id tells which action to take.
		case R.id.play_button:
			playFile(view, (Integer) view.getTag());
			break;
		case R.id.save_toggle_button:
			toggleStudyPlan((ToggleButton) view, (Integer) view.getTag());
			break;
		case R.id.record_sound_button:
			checkPronunciation((Integer) view.getTag());
			break;
		default:
			break;
		}
	}

	private void stopPlayAll() {
		try {
			// When nothing is playing, this only resets the button text, so it can be called
			// before any other sound or screen change.
			if (isPlayingAll) {
				isPlayingAll = false;
				// Bumping the session makes the completion of the cut-off sound, or a step already
				// queued, return without playing on.
				playAllSession++;
				// Drops every pending delayed step of play all; this Handler holds nothing else.
				handler.removeCallbacksAndMessages(null);
				Utils.stopPlaying();
			}
			playAllButton.setText(getString(R.string.play_all));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays row index (downloading its audio when missing), then waits the pause and goes on with
	 * the next row; stops after the last one.
	 */
	private void playNext(final int index, final int session) {
		// A step queued by a run that has since been stopped or restarted ends here without
		// playing.
		if (!isPlayingAll || session != playAllSession) {
			return;
		}
		// Past the last row, or at once for an empty list, the run ends and the button text
		// resets.
		if (index >= wordlists.size()) {
			stopPlayAll();
			return;
		}
		// Scrolls the list so the row being played is in view.
		listView.setSelection(index);
		playAudio(getActivity(), getFileIndex(index), new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Example: start (session 1), then stop (session 2); the first sound's completion
				// still carries 1, so no next step is posted.
				if (isPlayingAll && session == playAllSession) {
					// The pause is read on every step, so a change made in the preferences screen
					// applies to the next gap; a pause of 1.5 seconds becomes a 1500 ms delay.
					float pause = getSharedPreferences().getFloat(WordlistPreferencesViewController.PAUSE_DURATION_KEY,
							WordlistPreferencesViewController.DEFAULT_PAUSE_DURATION);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							playNext(index + 1, session);
						}
					}, (long) (pause * 1000));
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// A file that is missing and cannot be downloaded ends the whole run rather than
				// skipping the row.
				stopPlayAll();
			}
		});
	}

	/**
	 * Plays one row's audio; the button is disabled until it ends.
	 */
	private void playFile(final View v, int position) {
		// Ends play all first so that its chain does not continue over this sound.
		stopPlayAll();
		enablePlayingButton();
		// Remembered so that the next sound, which stops this one, can re-enable the button.
		playingButton = v;
		v.setEnabled(false);
		playAudio(getActivity(), getFileIndex(position), new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				v.setEnabled(true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		});
	}

	/**
	 * Enables the row button whose audio the next sound stops, which skips its completion.
	 */
	private void enablePlayingButton() {
		if (playingButton != null) {
			playingButton.setEnabled(true);
		}
	}

	/**
	 * Plays audio fIndex, downloading it first when missing (as McqViewController does); onFailure
	 * runs when it can be neither found nor downloaded. The flash cards play through it too.
	 */
	static void playAudio(final Activity activity, int fIndex, final MediaPlayer.OnCompletionListener ocl,
			final Runnable onFailure) {
		try {
			// Utils.stopPlaying is called before every start, even when the new sound still has to
			// be downloaded.
			Utils.stopPlaying();
			final File file = FileUtils.getLocalFile(fIndex, activity);
			// A zero-length file counts as missing and is fetched again.
			if (file.exists() && file.length() > 0) {
				Utils.playFile(file, activity, ocl);
			} else if (Utils.isDeviceOnline(activity)) {
				DialogUtils.showToast(activity, String.format(activity.getString(R.string.downloading),
						activity.getString(R.string.audio_file)), Toast.LENGTH_SHORT);
				FileUtils.downloadFile(activity, file, new DownloadCompleteListener() {
					@Override
					public void success() {
						// On success the same completion listener is used, so callers cannot tell
						// a downloaded sound from a stored one.
						Utils.playFile(file, activity, ocl);
					}

					@Override
					public void exception(Exception e) {
						// onFailure runs before the toast, restoring the caller's buttons or
						// play-all state.
						onFailure.run();
						DialogUtils.showToast(activity, StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				}, FileUtils.getLessonFileURL(fIndex));
			} else {
				onFailure.run();
				DialogUtils.showToast(activity, activity.getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			onFailure.run();
			e.printStackTrace();
		}
	}

	private void toggleStudyPlan(ToggleButton button, int position) {
		// Computed outside the try so that the final setChecked can use it even after a failure.
		String id = getPhraseId(position);
		try {
			String[] row = wordlists.get(position);
			// The in-memory set decides the direction, so a tap on a row already in the plan
			// deletes it.
			if (studyPlanIds.contains(id)) {
				getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(),
						Utils.getUserNativeLanguageCode(), id);
				studyPlanIds.remove(id);
				DialogUtils.showToast(getActivity(), StringUtils.getStringRemovedFromStudyPlan(), Toast.LENGTH_SHORT);
			} else {
				getActivity().getDatabaseAccessor().insertIntoStudyPlan(Utils.getLearingLanguageCode(),
						Utils.getUserNativeLanguageCode(), id, row[1], row[2]);
				studyPlanIds.add(id);
				DialogUtils.showToast(getActivity(), StringUtils.getStringCopiedToStudyPlan(), Toast.LENGTH_SHORT);
			}
			// Writes the change time under the key that onSharedPreferenceChanged watches to
			// reload the ids.
			Utils.putValue("STUDY_PLAN_DATA_CHANGED_TIME", System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The toggle always ends up showing the set, so after a failed database write it returns
		// to its earlier state.
		button.setChecked(studyPlanIds.contains(id));
	}

	private void checkPronunciation(int position) {
		try {
			stopPlayAll();
			Bundle bundle = new Bundle();
			// A fresh Bundle carries only the file index, as text, and the row's two texts.
			bundle.putString(Constants.KEY_SOUND_FILE_INDEX, Integer.toString(getFileIndex(position)));
			bundle.putString(Constants.KEY_TOP_TEXT, wordlists.get(position)[1]);
			bundle.putString(Constants.KEY_BOTTOM_TEXT, wordlists.get(position)[2]);
			pushViewController(new CheckPronunciationViewController(getTabRootManager(), bundle));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the sound and clears queued steps before teardown, so that no callback plays on
		// for a screen that is gone.
		stopPlayAll();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if ("STUDY_PLAN_DATA_CHANGED_TIME".equals(key)) {
				// Reloads the set from the database, so changes made on other screens show on the
				// toggles too.
				loadStudyPlanIds();
			} else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				sizeButton = textSizeButtonDefault * factor;
				playAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
				settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
				adap.notifyDataSetChanged();
			} else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
				adap.notifyDataSetChanged();
			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return wordlists.size();
		}

		public Object getItem(int position) {
			return wordlists.get(position)[1];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Listeners are set only when a row is inflated, since they are the controller
				// itself and read the position from the tag at click time.
				convertView = mInflater.inflate(R.layout.rd_word_list_content, null);
				holder = new ViewHolder();
				holder.topLesson = (TextView) convertView.findViewById(R.id.top_lesson);
				holder.bottomLesson = (TextView) convertView.findViewById(R.id.bottom_lesson);
				holder.playButton = (Button) convertView.findViewById(R.id.play_button);
				holder.saveToggleButton = (ToggleButton) convertView.findViewById(R.id.save_toggle_button);
				holder.recordButton = (Button) convertView.findViewById(R.id.record_sound_button);
				holder.playButton.setOnClickListener(WordListViewController.this);
				holder.saveToggleButton.setOnClickListener(WordListViewController.this);
				holder.recordButton.setOnClickListener(WordListViewController.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// Typeface and gravity come from the learning and native language codes and are
				// set again on every bind.
				holder.topLesson.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
				holder.topLesson.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));
				holder.bottomLesson.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
				holder.bottomLesson.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));
				holder.topLesson.setText(wordlists.get(position)[1]);
				holder.bottomLesson.setText(wordlists.get(position)[2]);
				holder.topLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
				holder.bottomLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				holder.playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
				holder.saveToggleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
				holder.recordButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeButton);
				// The check state is set on every bind, since a recycled row may be showing
				// another phrase.
				holder.saveToggleButton.setChecked(studyPlanIds.contains(getPhraseId(position)));

				// The row buttons carry their position; the screen's onClick reads it.
				holder.playButton.setTag(position);
				holder.saveToggleButton.setTag(position);
				holder.recordButton.setTag(position);
				Utils.initListItemBackground(convertView, position, wordlists.size(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView topLesson;
			TextView bottomLesson;
			Button playButton;
			ToggleButton saveToggleButton;
			Button recordButton;
		}
	}
}
