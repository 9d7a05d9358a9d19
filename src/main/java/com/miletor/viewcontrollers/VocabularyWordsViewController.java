/*
 * Shows a topic's vocabulary as a list in which each row has an image, the word in the learning
 * language and its translation in the native language, and plays the word's audio on tap when
 * sound mode is on. The constructor reads font sizes and language codes and wires the sound
 * toggle. It then loads the words for both languages on a background task and installs an
 * EfficientAdapter when loading finishes. The adapter reads the shared items vector and the
 * current sizeLearning and sizeNative fields each time it binds a row, so a font-preference change
 * only needs to update those fields and call notifyDataSetChanged.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class VocabularyWordsViewController extends AbstractViewController {
	private Bundle args;
	private View v;
	private ListView listView;
	private TextView titleTextView = null;
	private EfficientAdapter adap;
	private float sizeNative;

	private Vector<ListItem> items = new Vector<ListItem>();
	private Button soundToggleButton;
	private boolean isPlayingMode;
	private String languageCode2;
	private String languageCode1;
	private String soundFileFormat;
	private boolean isAudioAvailable;
	private float textSize5;
	private Typeface typeface1;
	private Typeface typeface2;
	private float sizeLearning;
	private float textSize3;

	public VocabularyWordsViewController(AbstractTabRootManager abstractTabRootManager, Bundle args) {
		super(abstractTabRootManager, R.layout.rd_vocabulary_words);
		try {
			this.textSize3 = getActivity().getTextSize3();
			this.textSize5 = getActivity().getTextSize5();
			// Row sizes are a per-language factor times textSize5; for example, a factor of 1.2
			// with textSize5 at 20px gives 24px text.
			this.sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
			this.sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
			this.args = args;
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			soundToggleButton = (Button) v.findViewById(R.id.sound_button);
			titleTextView.setText(this.args.getString("KEY_TOPICS_NAME"));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getNativeLangFontSizeFactor() * textSize3);
			languageCode1 = Utils.getLearingLanguageCode();
			languageCode2 = Utils.getUserNativeLanguageCode();
			// This flag gates both the toggle button and playback: audio counts as present only if
			// the learning-language code is listed in Constants.VOCABULARY_AUDIOS.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode1);
			// Builds a pattern of the learning code, "vocab_" and a four-digit zero-padded word
			// id; with code "EN" and word id "17", onListItemClick gets "ENvocab_0017.mp3".
			soundFileFormat = languageCode1 + "vocab_" + "%04d.mp3";
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			// The title gets the native-language typeface only for these codes; any other code
			// keeps the layout's default typeface.
			if ("KA".equals(languageCode2) || "HI".equals(languageCode2)
					|| "AR".equals(languageCode2) || "FA".equals(languageCode2)
					|| "HE".equals(languageCode2) || "MR".equals(languageCode2)
					|| "TE".equals(languageCode2) || "BN".equals(languageCode2)
					|| "TH".equals(languageCode2)) {
				titleTextView.setTypeface(typeface2);
			}
			soundToggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (isAudioAvailable) {
						// The mode flips only when audio exists; otherwise an alert is shown and
						// the mode stays as it was.
						isPlayingMode = !isPlayingMode;
						handleMode();
					} else {
						DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}
			});
			// Sound mode starts on exactly when audio is available, and handleMode makes the icon
			// match that starting state.
			isPlayingMode = isAudioAvailable;
			handleMode();
			new AsyncTask<String, String, String>() {
				// Loading Spinner progress dialog
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				// Rows collect here on the background thread and reach items only in onPostExecute
				// on the UI thread, so the adapter never reads a half-filled list.
				private Vector<ListItem> loaded = new Vector<ListItem>();

				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				};

				@Override
				protected String doInBackground(String... arg0) {
					try {
						String topicId = VocabularyWordsViewController.this.args.getString("KEY_TOPICS_ID");
						List<String[]> vocabularyWords = getActivity().getDatabaseAccessor().getVocabularyWords(topicId, languageCode1);
						List<String[]> vocabularyWords2 = getActivity().getDatabaseAccessor().getVocabularyWords(topicId, languageCode2);
						// Rows are paired by index: row i of the learning-language result supplies
						// id [0], image [2] and label [1], and row i of the native result supplies
						// the translation [1]. If the native list is shorter, get throws and
						// loading stops with the rows added so far.
						for (int i = 0; i < vocabularyWords.size(); i++) {
							loaded.add(new ListItem(vocabularyWords.get(i)[0], vocabularyWords.get(i)[2], vocabularyWords
									.get(i)[1], vocabularyWords2.get(i)[1]));
						}
					} catch (Exception e) {
						// A failure is only logged, and onPostExecute still runs with whatever was
						// loaded.
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						// addAll appends, because items is never cleared here.
						items.addAll(loaded);
						adap = new EfficientAdapter(getActivity());
						listView.setAdapter(adap);
						spinnerProgressDialog.dismiss();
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
	 * Only swaps the button icon; whether a tap plays sound is decided in onListItemClick from
	 * isPlayingMode.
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

	/**
	 * Handle list widget selected item
	 */
	protected void onListItemClick(final int position) {
		// Does nothing while sound mode is off. The word id must be numeric text, because
		// Integer.parseInt turns it into the number placed in soundFileFormat.
		if (isPlayingMode) {
			if (isAudioAvailable) {
				Utils.playFile(
						FileUtils.getFiftyLangFile(
								String.format(soundFileFormat, Integer.parseInt(items.get(position).wordId)), getActivity()), getActivity(),
						new MediaPlayer.OnCompletionListener() {
							// Nothing needs to happen after playback ends, so the listener is
							// empty.
							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
			} else {
				DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
			}
		}
	}

	/**
	 * Handle change in configuration, whenever configuration of screen is
	 * changed
	 * 
	 * @param newConfig
	 *            New configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A fresh adapter makes the list rebind every row under the new configuration, reusing
			// the already loaded items rather than querying again.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ListView adapter class
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			try {
				ViewHolder holder;
				// When convertView is not null, we can reuse it directly, there
				// is no need
				// to re-inflate it. We only inflate a new View when the
				// convertView supplied
				// by ListView is null.
				if (convertView == null) {
					// Typefaces are set once here because they never change; text sizes are set on
					// every bind below because preferences can change them.
					convertView = mInflater.inflate(R.layout.rd_vocabulary_topics_content, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
					holder.listLableTop = (TextView) convertView.findViewById(R.id.list_label_top);
					holder.listLableBottom = (TextView) convertView.findViewById(R.id.list_label_bottom);
					holder.clickableView = convertView.findViewById(R.id.clickable_view);
					holder.listLableTop.setTypeface(typeface1);
					holder.listLableBottom.setTypeface(typeface2);
					convertView.setClickable(true);
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the
					// TextView and the ImageView.
					holder = (ViewHolder) convertView.getTag();
				}
				// Bind the data efficiently with the holder.
				holder.imageView.setImageBitmap(BitmapFactory.decodeFile(FileUtils
						.getFiftyLangFile("vocab_" + items.get(position).imageFileName, context).getAbsolutePath()));
				holder.listLableTop.setText(items.get(position).targetLable);
				holder.listLableBottom.setText(items.get(position).nativeLable);
				// A new listener is made on each bind and captures this position, so a recycled
				// row always reports the item it currently shows.
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onListItemClick(position);
					}
				};
				holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
				holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				holder.clickableView.setOnClickListener(onClickListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable ids.
			return 0;
		}

		@Override
		public int getCount() {
			// The count follows items, which stays empty until the background load finishes.
			return (items != null ? items.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Returns the learning-language label of the row, not the ListItem itself.
			return (items != null ? items.get(position).targetLable : null);
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLableTop;
			TextView listLableBottom;
			View clickableView;
		}
	}

	/**
	 * Data class
	 * 
	 */
	class ListItem {
		String wordId;
		String targetLable;
		String nativeLable;
		String imageFileName;

		/**
		 * The parameter order (id, image, learning label, native label) matches the column mapping
		 * used when rows are loaded.
		 */
		public ListItem(String wordId, String imageFileName, String targetLable, String nativeLable) {
			this.wordId = wordId;
			this.imageFileName = imageFileName;
			this.nativeLable = nativeLable;
			this.targetLable = targetLable;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// The native factor changes both the title, at textSize3 × factor, and the row
			// translations, at textSize5 × factor; with factor 1.5, textSize3 at 30px and
			// textSize5 at 20px, these become 45px and 30px.
			if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {
				float factor = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				sizeNative = textSize5 * factor;
				adap.notifyDataSetChanged();
			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				// The learning factor affects only the row words, because the title is shown in
				// the native language.
				sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
