/*
 * Shows the user's saved study plan for the current learning and native language pair as a list,
 * and lets the user delete single entries, clear the whole plan, or play a lesson's audio clip.
 * loadData reads the plan from the database on a background thread and hands it to manageList.
 * manageList chooses between the empty view and the list and decides whether the remove-all button
 * shows. EfficientAdapter and ClickListener both read studyPlanLists, the one list that loading
 * and deleting update. Preference changes either reload the data or only resize the text.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.OnDialogButtonClickListener;
import com.miletor.utils.DialogUtils.SpinnerProgressDialog;
import com.miletor.utils.DownloadCompleteListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.util.Vector;

public class StudyPlanViewController extends AbstractViewController implements OnClickListener {
	/**
	 * Each entry is read by index: [0] is the learning-language text shown on top, [1] is the
	 * lesson id used for deletion and for the audio file index, and [2] is the native-language
	 * text shown below. loadData replaces the whole list, and the two delete dialogs change it in
	 * place.
	 */
	private Vector<String[]> studyPlanLists = new Vector<String[]>();
	private Button removeAllButton = null;
	private View v;
	private ViewAnimator mainViewAnimator;
	private ListView listView;
	private TextView titleTextView, message1TextView, message2TextView, message3TextView, message4TextView;
	private EfficientAdapter adap;
	/**
	 * textSize1 to textSize5 are read once in the constructor. sizeNative and sizeLearning are
	 * textSize5 times the matching per-language factor. They are recomputed when that preference
	 * changes, so that getView applies the new value on the next bind.
	 */
	private float textSize1, textSize3, textSize4, textSize5, sizeNative, sizeLearning;

	public StudyPlanViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_studyplan);
		// Any failure in this block is only logged and leaves the later fields null. The handlers
		// below each guard their own work with try/catch.
		try {
			textSize1 = getActivity().getTextSize1();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
			sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
			v = getView();
			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			listView = (ListView) v.findViewById(R.id.list_view);
			removeAllButton = (Button) v.findViewById(R.id.remove_all_button);
			removeAllButton.setOnClickListener(this);
			removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			message1TextView = (TextView) v.findViewById(R.id.message1_text_view);
			message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message2TextView = (TextView) v.findViewById(R.id.message2_text_view);
			message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message3TextView = (TextView) v.findViewById(R.id.message3_text_view);
			message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message4TextView = (TextView) v.findViewById(R.id.message4_text_view);
			message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

			// loadData runs last, after the adapter is attached, because its onPostExecute calls
			// manageList, and manageList uses the animator, the button and the adapter.
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Reloads the data or updates the font size acording to settings.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		try {
			// A change of data or language key reloads the plan. A font key only resizes the views
			// it affects.
			if ("STUDY_PLAN_DATA_CHANGED_TIME".equals(key) || "LEARNING_LANGUAGE_CODE".equals(key)
					|| "SELECTED_LANGUAGE_CODE".equals(key)) {
				loadData();
			} else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
				message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			} else if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				float factor = getActivity().getNativeLangFontSizeFactor();
				sizeNative = textSize5 * factor;
				// Notifying makes the list rebind its visible rows, and getView then applies the
				// new sizeNative. The learning-language branch below works the same way through
				// sizeLearning.
				adap.notifyDataSetChanged();
			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				float factor = getActivity().getLearningLangFontSizeFactor();
				sizeLearning = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * called after the list data changes so as to update the list and text.
	 */
	private void manageList() {
		try {
			// Child 0 is the empty-state view and child 1 is the list. Remove-all shows only for
			// two or more entries: with one entry it is hidden, and that entry can still be
			// removed with its own delete button.
			if (studyPlanLists != null && studyPlanLists.size() > 0) {
				adap.notifyDataSetChanged();
				mainViewAnimator.setDisplayedChild(1);
				if (studyPlanLists.size() > 1) {
					removeAllButton.setVisibility(View.VISIBLE);
				} else {
					removeAllButton.setVisibility(View.GONE);
				}
			} else {
				mainViewAnimator.setDisplayedChild(0);
				removeAllButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * loads the study plan data.
	 */
	private void loadData() {
		new AsyncTask<String, String, String>() {
			private SpinnerProgressDialog spinnerProgressDialog;
			private Vector<String[]> loaded;
			@Override
			protected void onPreExecute() {
				// Switches to the list child while the spinner shows. manageList in onPostExecute
				// then picks the final child from the loaded size.
				mainViewAnimator.setDisplayedChild(1);
				spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
				spinnerProgressDialog.show();
			}

			@Override
			protected String doInBackground(String... arg0) {
				try {
					// With no learning language the query is skipped and loaded stays null.
					if (Utils.getLearingLanguageCode() != null) {
						loaded = getActivity().getDatabaseAccessor().getStudyPlan(
								Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(String unused) {
				try {
					// A null result, from a missing learning language or a caught query exception,
					// keeps the previous list instead of emptying it. The spinner is dismissed
					// only after manageList has updated the views.
					if (loaded != null) {
						studyPlanLists = loaded;
					}
					manageList();
					spinnerProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 *called on the remove all button click.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.remove_all_button:
			deleteConfirmationAlertAll();
			break;
		default:
			break;
		}
	}

	/**
	 * Displays  an alert for confirmationbefore deleting a single study plan entry.
	 */
	public void deleteConfirmationAlertSingle(final String[] infos) {
		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_single_lesson_from_study_plan),
				new OnDialogButtonClickListener() {
					@Override
					public void onClick(final Dialog dialog) {
						try {
							dialog.dismiss();
							// The lesson id in infos[1] identifies the row to delete in the
							// database.
							getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(),
									Utils.getUserNativeLanguageCode(), infos[1]);
							// Vector.remove matches with equals, which for arrays is identity.
							// This works because ClickListener holds the same array instance that
							// getView took from studyPlanLists.
							studyPlanLists.remove(infos);
							manageList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new OnDialogButtonClickListener() {
					@Override
					public void onClick(final Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Displays  an alert for confirmationbefore deleting a all study plan entry.
	 */
	public void deleteConfirmationAlertAll() {
		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_all_lessons_from_study_plan),
				new OnDialogButtonClickListener() {
					@Override
					public void onClick(final Dialog dialog) {
						try {
							dialog.dismiss();
							// Passes null in place of a lesson id on the remove-all path. The
							// local list is then cleared to match, without querying the database
							// again.
							getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(),
									Utils.getUserNativeLanguageCode(), null);
							studyPlanLists.clear();
							manageList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new OnDialogButtonClickListener() {
					@Override
					public void onClick(final Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Reads the outer studyPlanLists field on every call. A list swapped in by loadData is
	 * therefore picked up on the next notifyDataSetChanged.
	 */
	public class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(final Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.study_plan_list_content, null);
				holder = new ViewHolder();
				holder.delButton = (Button) convertView.findViewById(R.id.del_button);
				holder.playButton = (Button) convertView.findViewById(R.id.play_button);
				holder.topLesson = (TextView) convertView.findViewById(R.id.top_lesson);
				holder.bottomLesson = (TextView) convertView.findViewById(R.id.bottom_lesson);
				convertView.setClickable(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Typeface and gravity are set on every bind, not only at inflation, because a
			// recycled row may have been set up under different language codes.
			holder.topLesson.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
			holder.topLesson.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));

			holder.bottomLesson.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
			holder.bottomLesson.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));

			holder.topLesson.setText(studyPlanLists.get(position)[0]);
			holder.bottomLesson.setText(studyPlanLists.get(position)[2]);

			// New listeners are made on each bind, so a recycled row acts on the entry it now
			// shows. Type 0 deletes and type 1 plays.
			holder.delButton.setOnClickListener(new ClickListener(context, 0, studyPlanLists.get(position)));
			holder.playButton.setOnClickListener(new ClickListener(context, 1, studyPlanLists.get(position)));
			// The background style depends on the row's position and the total count.
			Utils.initListItemBackground(convertView, position, studyPlanLists.size(), true);
			holder.topLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			holder.bottomLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return studyPlanLists.size();
		}

		@Override
		public Object getItem(final int position) {
			return studyPlanLists.get(position)[0];
		}

		class ViewHolder {
			Button delButton;
			Button playButton;
			TextView topLesson;
			TextView bottomLesson;
		}
	}

	/**
	 * Handles the delete and play buttons of a single list entry.
	 */
	public class ClickListener implements OnClickListener {
		/**
		 * type selects the action: 0 asks to delete, 1 plays audio, and any other value does
		 * nothing. The context argument is not stored.
		 */
		private int type;
		private String[] infos;

		public ClickListener(final Context context, final int type, final String[] infos) {
			this.infos = infos;
			this.type = type;
		}

		@Override
		public void onClick(final View v) {
			if (type == 0) {
				deleteConfirmationAlertSingle(infos);
			} else if (type == 1) {
				// maps the lesson id to the index of its audio file
				int id = Integer.parseInt(infos[1]) - 1;
				int count = 10200;
				int i = id / count;
				int temp = i * 200 * Constants.NUMBER_OF_LANGUAGE;
				id = id - temp;

				count = 1020;
				int j = id / count;
				temp = j * 20 * Constants.NUMBER_OF_LANGUAGE;
				id = (id - temp) % 20;
				final int fileIndex = i * 200 + j * 20 + id;
				try {
					// Stops any current playback, then disables the tapped button so it cannot
					// start a second play. ocl turns it back on when playback completes, and every
					// failure path below also turns it back on.
					Utils.stopPlaying();
					v.setEnabled(false);
					final View view = v;
					OnCompletionListener ocl = new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								view.setEnabled(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					String fileName = FileUtils.getFileName(fileIndex, getActivity());
					final File file = FileUtils.getFiftyLangFile(fileName, getActivity());
					// A zero-length file counts as missing and is downloaded again.
					if (file.exists() && file.length() > 0) {
						Utils.playFile(file, getActivity(), ocl);
					} else {
						// When offline, the button is enabled again and a toast is shown.
						if (Utils.isDeviceOnline(getActivity())) {
							DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);

							String url = FileUtils.getLessonFileURL(fileIndex);
							DownloadCompleteListener dcl = new DownloadCompleteListener() {
								public void success() {
									// After a successful download, the same file is played with
									// the same completion listener, so the button is turned back
									// on at the end.
									Utils.playFile(file, getActivity(), ocl);
								}
								@Override
								public void exception(Exception exception) {
									view.setEnabled(true);
									DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
								}
							};
							FileUtils.downloadFile(getActivity(), file, dcl, url);
						} else {
							view.setEnabled(true);
							DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
						}
					}
				} catch (Exception e) {
					// Any exception in the play path turns the button back on and shows the
					// exception message as a toast.
					v.setEnabled(true);
					DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
				}
			}
		}
	}
}
