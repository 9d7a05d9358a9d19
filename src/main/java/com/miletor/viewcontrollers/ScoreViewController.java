/*
 * Shows the saved scores for the current learning language as a list, where the user can delete
 * one score, delete all of them, or share one as plain text. The constructor finds the views,
 * sizes their text by the activity's font factor, attaches the adapter and starts loadData.
 * loadData reads rows from the database accessor on a background task and hands them to
 * manageList. The adapter reads the shared scoreLists vector directly, so every change to that
 * vector is followed by manageList to redraw. Preference changes either reload the data or resize
 * the text.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.OnDialogButtonClickListener;
import com.miletor.utils.DialogUtils.SpinnerProgressDialog;
import com.miletor.utils.Utils;

import java.util.Vector;

public class ScoreViewController extends AbstractViewController implements OnClickListener {

	/**
	 * Each row is read by column: 0 is passed to deleteScore, 1 is shown as the name, 2 as the
	 * score, 3 as the date and 5 is parsed as the lesson block. loadData replaces the whole
	 * vector, while the delete dialogs remove from it in place.
	 */
	private Vector<String[]> scoreLists = new Vector<String[]>();
	private Button removeAllButton = null;
	private ViewAnimator mainViewAnimator;
	private ListView listView;
	private EfficientAdapter adap;
	private View rootView;
	/**
	 * Row text sizes in pixels, each a base size times the font factor. getView applies them on
	 * every bind, so rows bound after a factor change pick up the new values.
	 */
	private float size;
	private float sizeTextViewDefault;
	private float textSize1;
	private float textSize3;
	private float textSize4;
	private float textSize5;
	private float textSizeTextViewDefault;
	private TextView titleTextView;
	private TextView message1TextView;
	private TextView message2TextView;
	private TextView message3TextView;
	private TextView message4TextView;

	public ScoreViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_score);
		// All setup shares one try, so if a lookup throws, the views after it stay null and
		// loadData is never started.
		try {
			textSize1 = getActivity().getTextSize1();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();
			float factor = getActivity().getOtherTextFontSizeFactor();
			// For example, textSize5 of 30 px with a factor of 1.2 gives 36 px for the score and
			// name texts.
			size = textSize5 * factor;
			sizeTextViewDefault = textSizeTextViewDefault * factor;
			rootView = getView();
			mainViewAnimator = (ViewAnimator) rootView.findViewById(R.id.main_view_flipper);
			listView = (ListView) rootView.findViewById(R.id.list_view);
			removeAllButton = (Button) rootView.findViewById(R.id.remove_all_button);
			removeAllButton.setOnClickListener(this);
			removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
			titleTextView = (TextView) rootView.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			message1TextView = (TextView) rootView.findViewById(R.id.message1_text_view);
			message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			message2TextView = (TextView) rootView.findViewById(R.id.message2_text_view);
			message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			message3TextView = (TextView) rootView.findViewById(R.id.message3_text_view);
			message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			message4TextView = (TextView) rootView.findViewById(R.id.message4_text_view);
			message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			// The adapter is attached before loadData so that manageList's notifyDataSetChanged
			// has a list to refresh.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// A changed score timestamp or language reloads the rows; the font-factor key only
			// recomputes sizes and resizes the header views and button.
			if ("SCORE_DATA_CHANGED_TIME".equals(key) || "LEARNING_LANGUAGE_CODE".equals(key) || "SELECTED_LANGUAGE_CODE".equals(key)) {
				loadData();
			} else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				size = textSize5 * factor;
				sizeTextViewDefault = textSizeTextViewDefault * factor;
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
				message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Child 0 of the animator is the empty page and child 1 is the list. The remove-all button
	 * shows only with two or more rows: one row hides it, two rows show it.
	 */
	private void manageList() {
		if (scoreLists != null && scoreLists.size() > 0) {
			adap.notifyDataSetChanged();
			mainViewAnimator.setDisplayedChild(1);
			if (scoreLists.size() > 1) {
				removeAllButton.setVisibility(View.VISIBLE);
			} else {
				removeAllButton.setVisibility(View.GONE);
			}
		} else {
			mainViewAnimator.setDisplayedChild(0);
			removeAllButton.setVisibility(View.GONE);
		}
	}

	public class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return scoreLists.size();
		}

		/**
		 * Returns the date column of the row; the list does not use item ids or filtering here.
		 */
		public Object getItem(int position) {
			return scoreLists.get(position)[3];
		}

		public long getItemId(int position) {
			return 0;
		}

		public Filter getFilter() {
			return null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when none is recycled, and its child views are
			// cached in a ViewHolder tag. Listeners are set again on every bind, so a recycled
			// row's buttons act on its new position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.score_list_content, null);
				holder = new ViewHolder();
				holder.deleteButton = (Button) convertView.findViewById(R.id.button_delete);
				holder.shareButton = (Button) convertView.findViewById(R.id.share_button);
				holder.scoreText = (TextView) convertView.findViewById(R.id.score_text);
				holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
				holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
				holder.lessonText = (TextView) convertView.findViewById(R.id.lesson_index);
				convertView.setClickable(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String text = "";
			try {
				// Lesson range of the test in blocks of ten, e.g. "001-010"
				int lIndex = Integer.parseInt(scoreLists.get(position)[5]);
				// Column 5 "0" gives start 1 and end 10, "001-010". "2" gives start 21, then
				// lIndex becomes 3 and end 30, "021-030". A negative value is clamped to 0, and a
				// parse failure leaves the text empty.
				lIndex = lIndex > 0 ? lIndex : 0;
				int stratIndex = lIndex * 10 + 1;
				lIndex = lIndex > 0 ? lIndex + 1 : 1;
				int endIndex = lIndex * 10;
				text = String.format("%03d-%03d", stratIndex, endIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.scoreText.setText(scoreLists.get(position)[2]);
			holder.nameText.setText(scoreLists.get(position)[1]);
			holder.dateText.setText(scoreLists.get(position)[3]);
			holder.lessonText.setText(text);
			// The share text is built from the name, score and date columns of this row.
			String shareMessage = scoreLists.get(position)[1] + " scored " + scoreLists.get(position)[2] + " at " + scoreLists.get(position)[3];
			holder.deleteButton.setOnClickListener(new DeleteButtonListener(position));
			holder.shareButton.setOnClickListener(new ShareButtonListener(shareMessage));
			Utils.initListItemBackground(convertView, position, scoreLists.size(), true);

			holder.scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTextViewDefault);
			holder.lessonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTextViewDefault);

			return convertView;
		}

		class ViewHolder {
			TextView scoreText;
			TextView nameText;
			TextView dateText;
			TextView lessonText;
			Button shareButton;
			Button deleteButton;
		}
	}

	/**
	 * Each call starts a new load with its own spinner. The list is read in the background and
	 * replaced, with the views updated, in onPostExecute.
	 */
	private void loadData() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The
		// rows are held in the task's own field until onPostExecute, so scoreLists, which the
		// adapter reads, is only swapped on the UI thread.
		new AsyncTask<String, String, String>() {

			private SpinnerProgressDialog spinnerProgressDialog;
			private Vector<String[]> loaded;

			@Override
			protected void onPreExecute() {
				// The list page is shown during loading; manageList later switches to the empty
				// page if no rows arrive.
				mainViewAnimator.setDisplayedChild(1);
				spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
				spinnerProgressDialog.show();
			};

			@Override
			protected String doInBackground(String... params) {
				try {
					String lanCode = getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode());
					// If the language id is null or the query throws, loaded stays null. The
					// previous rows are then kept, but manageList still runs and the spinner is
					// still dismissed.
					if (lanCode != null) {
						loaded = getActivity().getDatabaseAccessor().getScore(lanCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String unused) {
				try {
					if (loaded != null) {
						scoreLists = loaded;
					}
					manageList();
					spinnerProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};

		}.execute();
	}

	public class ShareButtonListener implements OnClickListener {
		private String text;

		public ShareButtonListener(String string) {
			text = string;
		}

		/**
		 * Opens the system chooser for an ACTION_SEND text intent carrying this row's message,
		 * titled with the share string.
		 */
		public void onClick(View v) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			getActivity().startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
		}
	}

	public class DeleteButtonListener implements OnClickListener {

		/**
		 * Position captured when the row was bound; it is used as the vector index once deletion
		 * is confirmed.
		 */
		private int index;

		public DeleteButtonListener(int ind) {
			index = ind;
		}

		public void onClick(View v) {
			deleteConfirmationAlertSingle(index);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.remove_all_button:
				deleteConfirmationAlertAll();
				break;
		}
	}

	/**
	 * Shows a confirmation dialog; only the positive button deletes, and the negative one just
	 * closes the dialog.
	 */
	public void deleteConfirmationAlertSingle(final int index) {
		OnDialogButtonClickListener clickListener = new OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				try {
					dialog.dismiss();
					// The database row is deleted by its column 0 id before the same index is
					// removed from the vector, so both stay in step. manageList then redraws the
					// list and re-renumbers positions for the next bind.
					getActivity().getDatabaseAccessor().deleteScore(scoreLists.get(index)[0]);
					scoreLists.remove(index);
					manageList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		OnDialogButtonClickListener negativeButtonClickListener = new OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		};

		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_single_score), clickListener, negativeButtonClickListener);
	}

	/**
	 * Same confirmation flow as the single delete, but for every score in the list.
	 */
	public void deleteConfirmationAlertAll() {
		OnDialogButtonClickListener clickListener = new OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				try {
					dialog.dismiss();
					// Calls deleteScore with null instead of a row id, then empties the in-memory
					// list so manageList shows the empty page and hides the button.
					getActivity().getDatabaseAccessor().deleteScore(null);
					scoreLists.clear();
					manageList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		OnDialogButtonClickListener negativeButtonClickListener = new OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		};
		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_all_scores), clickListener, negativeButtonClickListener);
	}
}
