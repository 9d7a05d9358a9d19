/*
 * Lists downloaded lesson audio files whose names start with a prefix taken from the arguments,
 * and lets the user play, pause, resume or delete each one. The constructor fills the shared
 * languages list in a background task, then onPostExecute installs an EfficientAdapter that draws
 * it, giving each row's buttons a ClickListener bound to the row position. ClickListener and
 * deleteFile change row statuses, the shared mediaPlayer and playingFile, then call
 * notifyDataSetChanged so getView redraws the play and pause backgrounds. At most one row is
 * marked playing or paused at a time, because every status change first runs resetListItems.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class PlayLessonsViewController extends AbstractViewController {

	private View v = null;

	private Bundle args = null;

	private EfficientAdapter adap;

	private TextView titleTextView;

	private float textSize3;

	private float textSize5;

	private Vector<ListItem> languages;

	private ListView listView;

	private MediaPlayer mediaPlayer;

	/**
	 * Name of the file started by the last new playback. deleteFile compares against it to decide
	 * whether playback must stop, and it is cleared when that playback completes or the file is
	 * deleted.
	 */
	private String playingFile;

	/**
	 * Pixel text size for row labels, textSize5 times the font factor. getView applies it on every
	 * bind, so updating it and notifying the adapter resizes the visible rows.
	 */
	private float size;

	private String lessonPrefix;

	public PlayLessonsViewController(AbstractTabRootManager tabRootManager,
			Bundle args) {
		super(tabRootManager, R.layout.rd_play_lessons);

		try {

			this.textSize3 = getActivity().getTextSize3();
			this.textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			this.size = textSize5 * factor;
			this.args = args;

			this.v = this.getView();
			this.listView = (ListView) v.findViewById(R.id.list_view);
			this.titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize3
					* factor);

			this.languages = new Vector<ListItem>();

			// The background filter below lists only file names that begin with this value.
			this.lessonPrefix = args.getString("KEY_LESSON_PREFIX");

			// The spinner shows before listing starts and is dismissed once the adapter is
			// installed. languages is filled off the UI thread and is read by the adapter only
			// after onPostExecute.
			new AsyncTask<String, String, String>() {
				DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				private String[] fileNames;

				@Override
				protected void onPreExecute() {
					try {
						this.spinnerProgressDialog = DialogUtils
								.getProgressDialog(getActivity());
						this.spinnerProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... args) {
					try {

						// get the lesson files matching the prefix
						this.fileNames = FileUtils.getFileList(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								return filename.startsWith(lessonPrefix);
							}
						});

						for (int i = 0; i < this.fileNames.length; i++) {
							String name = fileNames[i];
							// Drops as many leading characters as "LESSONS_" has (8), whatever the
							// prefix, then splits the rest into two 2-character groups and a tail,
							// so "LESSONS_ABCDxyz" becomes the label "AB > CD  xyz". A name with
							// fewer than 12 characters throws here, and the catch below ends the
							// loop, keeping the rows added so far.
							String tmp = name.substring("LESSONS_".length());
							tmp = tmp.substring(0, 2) + " > "
									+ tmp.substring(2, 4) + "  "
									+ tmp.substring(4);

							languages.add(new ListItem(0, name, tmp));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String arg) {
					try {
						adap = new EfficientAdapter(getActivity());
						listView.setAdapter(adap);

						this.spinnerProgressDialog.dismiss();

						// An empty result shows an alert whose button closes this controller.
						if (languages == null || languages.size() == 0) {
							showNoSoundfileDownloadedAlert();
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Rebuilds the adapter so every row is inflated again under the new configuration
			// instead of reusing old row views.
			this.adap = new EfficientAdapter(getActivity());
			this.listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNoSoundfileDownloadedAlert() {
		try {
			DialogUtils.showAlertMessage(this.getActivity(), StringUtils
					.getStringLessonsNotDownloaded(),
					new DialogUtils.OnDialogButtonClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
							finish();// go back to previous page
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One row: the file name used for playback and deletion, the display label, and one of the
	 * three status values that picks the play button background.
	 */
	class ListItem {
		public static final int STATUS_NOT_PLAYING = 0;
		public static final int STATUS_PLAYING = 1;
		public static final int STATUS_PAUSED = 2;

		private int status;

		private String fileName;

		private String label;

		public ListItem(int status, String fileName, String label) {
			this.status = status;
			this.fileName = fileName;
			this.label = label;
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Stops playback started from this list so the audio does not outlive the screen.
			Utils.stopPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {

			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public Object getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Makes a view for each row, reusing a recycled row view when the
		 * ListView supplies one.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to inflate it again. We only inflate a new View when the
			// convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.rd_play_lessons_list_content, null);

				// Creates a ViewHolder and store references to the three
				// children views
				// we want to bind data to.
				holder = new ViewHolder();

				holder.delButton = (Button) convertView
						.findViewById(R.id.del_button);
				holder.playButton = (Button) convertView
						.findViewById(R.id.play_button);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);

				convertView.setTag(holder);

				convertView.setClickable(true);

			} else {
				// Get the ViewHolder back to get fast access to the buttons
				// and the TextView.
				holder = (ViewHolder) convertView.getTag();
			}

			// One listener serves both the play button and the whole row, so tapping either
			// toggles playback. Listeners capture the position at bind time, which is why every
			// list change is followed by notifyDataSetChanged to rebind them.
			final View.OnClickListener ocl = new ClickListener(
					ClickListener.GO_TO_SINGLE_QUESTION, position);

			holder.fileName.setText(languages.get(position).label);
			holder.delButton.setOnClickListener(new ClickListener(
					ClickListener.DELETE_LESSON, position));
			holder.playButton.setOnClickListener(ocl);

			// Only a playing row shows the pause background; paused and not-playing rows both show
			// play.
			if (languages.get(position).status == ListItem.STATUS_PLAYING) {
				holder.playButton
						.setBackgroundResource(R.drawable.button_bg_pause);
			} else if (languages.get(position).status == ListItem.STATUS_PAUSED) {
				holder.playButton
						.setBackgroundResource(R.drawable.button_bg_play);
			} else {
				holder.playButton
						.setBackgroundResource(R.drawable.button_bg_play);
			}
			convertView.setOnClickListener(ocl);

			holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			return convertView;
		}

		class ViewHolder {
			Button delButton;
			Button playButton;
			TextView fileName;
		}
	}

	/**
	 * Handles play/pause and delete clicks of a list row.
	 */
	public class ClickListener implements View.OnClickListener {

		/**
		 * Type codes: GO_TO_SINGLE_QUESTION handles play, pause and resume, and DELETE_LESSON asks
		 * to delete.
		 */
		private static final int GO_TO_SINGLE_QUESTION = 0;

		private static final int DELETE_LESSON = 1;

		private int type;

		private int pos;

		public ClickListener(int type, int pos) {
			this.pos = pos;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (type == GO_TO_SINGLE_QUESTION) {
				try {
					// The outcome depends on this row's status. Playing pauses the shared player,
					// paused resumes it, and anything else, including a null player, starts this
					// row's file. Each branch clears all statuses before marking this row, so any
					// mark on another row is dropped.
					if (mediaPlayer != null
							&& languages.get(this.pos).status == ListItem.STATUS_PLAYING) {
						mediaPlayer.pause();
						resetListItems();
						languages.get(this.pos).status = ListItem.STATUS_PAUSED;
						adap.notifyDataSetChanged();
					} else if (mediaPlayer != null
							&& languages.get(this.pos).status == ListItem.STATUS_PAUSED) {
						mediaPlayer.start();
						resetListItems();

						languages.get(this.pos).status = ListItem.STATUS_PLAYING;
						adap.notifyDataSetChanged();
					} else {
						// When playback ends, the listener returns the row to not playing and
						// clears playingFile, then posts the adapter refresh through
						// runOnUiThread.
						mediaPlayer = Utils.playFile(FileUtils
								.getFiftyLangFile(
										languages.get(pos).fileName, getActivity()), getActivity(),
								new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										try {

											playingFile = null;
											languages.get(pos).status = ListItem.STATUS_NOT_PLAYING;
											getActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															adap
																	.notifyDataSetChanged();
														}
													});

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
						resetListItems();

						languages.get(this.pos).status = ListItem.STATUS_PLAYING;
						// Stored so deleteFile can tell whether the file being removed is the one
						// playing.
						playingFile = languages.get(this.pos).fileName;
						adap.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (type == DELETE_LESSON) {
				// delete files

				buildAlertMessageDelete(pos);
			}
		}

	}

	/**
	 * Asks for confirmation first. On confirm, the file is deleted.
	 */
	private void buildAlertMessageDelete(final int pos) {
		// Only the confirm button deletes; the second listener just closes the dialog.
		DialogUtils.showAlertMessage(getActivity(), StringUtils
				.getStringDeleteSingleFileConfirmation(languages.get(pos).label),
				new DialogUtils.OnDialogButtonClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						deleteFile(pos);
					}
				}, new DialogUtils.OnDialogButtonClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	private void deleteFile(final int index) {
		try {
			// If the file being deleted is the one playing, playback is stopped first, playingFile
			// is cleared and all row statuses are reset.
			if (this.playingFile != null
					&& this.playingFile.equals(languages.get(index).fileName)) {
				Utils.stopPlaying();
				this.playingFile = null;
				resetListItems();
			}
			// The file is deleted from storage first and the row removed after. Notifying the
			// adapter rebinds the later rows so their listeners get the shifted positions.
			FileUtils.deleteFile(languages.get(index).fileName);
			languages.remove(index);
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every row as not playing; callers set the one active row afterwards.
	 */
	private void resetListItems() {
		try {
			for (int i = 0; i < languages.size(); i++) {
				languages.get(i).status = ListItem.STATUS_NOT_PLAYING;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Only the other-text font factor key matters here. The title is resized at once, and
			// the rows are resized on the rebind that notifyDataSetChanged triggers.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				this.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize3 * factor);
				this.size = this.textSize5 * factor;
				this.adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
