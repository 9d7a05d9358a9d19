/*
 * Shows the words of one vocabulary topic in two views that can be switched with a flip: a cyclic
 * swipe pager of picture cards, and a grid of picture thumbnails, both held inside a ViewAnimator.
 * The constructor binds the views, picks the typefaces and sets the sound mode, then starts a
 * background task that reads the topic's words in both languages into viewFlowItems. When that
 * task finishes, both adapters are built over that one shared vector and the animator reveals
 * child 1. Tapping a thumbnail selects that word in the pager and flips back, and tapping a card
 * image plays the word's audio in sound mode. Font-size preference changes rescale the labels and
 * refresh the pager.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;
import com.miletor.utils.animation.AnimationFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlow.ViewSwitchListener;

public class VocabularyWordsSlidesViewController extends AbstractViewController {

	private ViewFlowAdapter adap;
	private GridAdapter gridAdapter;
	/**
	 * Shared by both adapters and filled only by the background task in the constructor, so grid
	 * positions and pager positions index the same words.
	 */
	private Vector<ListItem> viewFlowItems = new Vector<VocabularyWordsSlidesViewController.ListItem>();
	private TextView titleTextView = null;

	/**
	 * Base sizes read once from the activity; the per-language font factors are applied on top of
	 * textSize3 and textSize5.
	 */
	private float textSize3, textSize5;
	/**
	 * Each is textSize5 times a font factor, so 24 px with a factor of 1.25 gives 30 px. They are
	 * recomputed in onSharedPreferenceChanged and read by ViewFlowAdapter.getView on every bind.
	 */
	private float sizeNative, sizeLearning;

	private Bundle args;
	private View v;
	private ViewAnimator mainViewAnimator;
	/**
	 * Side length in pixels of each square grid thumbnail.
	 */
	private int imageWidthGrid;

	private ViewFlow viewFlow;
	private TitleFlowIndicator indicator;

	private GridView gridView;
	private View slidesView;
	private Button soundToggleButton;
	
	/**
	 * languageCode1 is the learning language and languageCode2 is the user's native language, both
	 * read from Utils in the constructor.
	 */
	private String languageCode1, languageCode2;
	private boolean isAudioAvailable;
	private String soundFileFormat;
	private Typeface typeface1, typeface2;
	/**
	 * When true, tapping a card image plays audio. It starts equal to isAudioAvailable and only
	 * the sound button flips it.
	 */
	private boolean isPlayingMode;

	public VocabularyWordsSlidesViewController(AbstractTabRootManager rootManager, Bundle args) {

		super(rootManager, R.layout.rd_vocabulary_words_slides);
		// An exception anywhere in the constructor is only printed, so the steps after the failing
		// one are skipped.
		try {

			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();

			this.sizeNative = textSize5
					* getActivity().getNativeLangFontSizeFactor();
			this.sizeLearning = textSize5
					* getActivity().getLearningLangFontSizeFactor();

			this.args = args;

			v = getView();

			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			imageWidthGrid = getActivity().getResources().getDimensionPixelSize(
					R.dimen.grid_image_width);

			viewFlow = (ViewFlow) v.findViewById(R.id.viewflow);
			indicator = (TitleFlowIndicator) v.findViewById(R.id.viewflowindic);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);

			gridView = (GridView) v.findViewById(R.id.gridview);
			slidesView = v.findViewById(R.id.list_container);
			soundToggleButton = (Button) v.findViewById(R.id.sound_button);

			titleTextView.setText(this.args.getString("KEY_TOPICS_NAME"));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* getActivity().getNativeLangFontSizeFactor());
			
			languageCode1 = Utils.getLearingLanguageCode();
			languageCode2 = Utils.getUserNativeLanguageCode();
			
			// Audio is offered only when the learning-language code is listed in
			// Constants.VOCABULARY_AUDIOS.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode1);
			// This is a String.format pattern whose %04d is later filled with the numeric word id.
			// For the code "FR" and the id 7, the file name becomes "FRvocab_0007.mp3".
			soundFileFormat = languageCode1 + "vocab_" + "%04d" + ".mp3";
			
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			// The title switches to the native-language typeface only for these native codes; for
			// any other code it keeps the layout's font.
			if("KA".equals(languageCode2) || 
					"HI".equals(languageCode2)  || 
					"AR".equals(languageCode2)  || 
					"FA".equals(languageCode2)  || 
					"HE".equals(languageCode2)  || 
					"MR".equals(languageCode2)  || 
					"TE".equals(languageCode2)  || 
					"BN".equals(languageCode2)  || 
					"TH".equals(languageCode2)){

				titleTextView.setTypeface(typeface2);
			}
			
			// Indicator titles come from targetLable, which holds languageCode1 text, so they use
			// typeface1.
			indicator.setTypeface(typeface1);
						
			soundToggleButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// If this language has no audio, the mode never changes and a notice is shown
					// instead.
					if (isAudioAvailable) {
						isPlayingMode = !isPlayingMode;
						handleMode();
					} else {
						DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
					}

				}
			});
			
			v.findViewById(R.id.button_switch).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					
					toggleView();
				}
			});

			// Sound mode starts on exactly when audio exists, and handleMode makes the button icon
			// match it.
			isPlayingMode = isAudioAvailable;
			handleMode();

			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {

					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();

				}

				@Override
				protected String doInBackground(String... params) {

					try {
						// This runs off the UI thread, so it only reads the database and appends
						// to viewFlowItems; all view work waits for onPostExecute.
						String id = VocabularyWordsSlidesViewController.this.args.getString("KEY_TOPICS_ID");
						List<String[]> wordList1 = getActivity().getDatabaseAccessor()
								.getVocabularyWords(id, languageCode1);
						List<String[]> wordList2 = getActivity().getDatabaseAccessor()
								.getVocabularyWords(id, languageCode2);

						// Rows are paired by index. wordList2 needs at least as many rows as
						// wordList1, in the same order; otherwise get(i) throws, the catch prints
						// the error, and only the items already added are kept.
						for (int i = 0; i < wordList1.size(); i++) {
							// Column 0 is the word id and column 2 the image file name.
							// targetLable gets column 1 of the languageCode1 row, and nativeLable
							// gets column 1 of the languageCode2 row.
							ListItem item = new ListItem(wordList1.get(i)[0], wordList1.get(i)[2], wordList1.get(i)[1],
									wordList2.get(i)[1]);
							viewFlowItems.add(item);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The result carries nothing; onPostExecute ignores its argument.
					return null;
				}

				@Override
				protected void onPostExecute(String currTrack) {

					try {
						// The adapters are created only after the list is filled. The indicator
						// gets its title provider before the ViewFlow is linked to it.
						adap = new ViewFlowAdapter(getActivity());

						indicator.setTitleProvider(adap);
						viewFlow.setAdapter(adap);
						viewFlow.setFlowIndicator(indicator);
						viewFlow.setSelection(0);
						// Cyclic mode lets a swipe wrap from the last word to the first and back.
						viewFlow.setCyclic(true);

						viewFlow.setOnViewSwitchListener(new ViewSwitchListener() {
							@Override
							public void onSwitched(View view, int position) {
							}
						});

						gridAdapter = new GridAdapter(getActivity());
						gridView.setAdapter(gridAdapter);

						// The spinner is dismissed only after both adapters are attached, and then
						// the loaded content is revealed.
						spinnerProgressDialog.dismiss();

						mainViewAnimator.setDisplayedChild(1);
						mainViewAnimator.setVisibility(View.VISIBLE);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleView() {

		try {
			// The returned array holds the outgoing animation at index 0 and the incoming one at
			// index 1. Each runs for 500 ms in the left-right direction.
			Animation[] animc = AnimationFactory.flipAnimation(slidesView, gridView,
					AnimationFactory.FlipDirection.LEFT_RIGHT, 500, null);
			mainViewAnimator.setOutAnimation(animc[0]);
			mainViewAnimator.setInAnimation(animc[1]);

			animc[1].setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					try {
						// The animations are cleared once the incoming half ends, so a later
						// change of the displayed child is not animated unless toggleView sets
						// them again.
						mainViewAnimator.setOutAnimation(null);
						mainViewAnimator.setInAnimation(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The animator holds two children, so each call alternates between index 0 and index
			// 1.
			if (mainViewAnimator.getDisplayedChild() == 0) {
				mainViewAnimator.setDisplayedChild(1);
			} else {
				mainViewAnimator.setDisplayedChild(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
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
	 * Holds one word: its id, its image file name, its learning-language text in targetLable and
	 * its native text in nativeLable.
	 */
	class ListItem {

		String wordId;
		String imageFileName;
		String targetLable;
		String nativeLable;

		public ListItem(String wordId, String imageFileName, String targetLable, String nativeLable) {

			this.wordId = wordId;
			this.imageFileName = imageFileName;
			this.targetLable = targetLable;
			this.nativeLable = nativeLable;
		}
	}

	/**
	 * Acts only in sound mode. The word id goes through Integer.parseInt, so a non-numeric id
	 * throws NumberFormatException, which nothing in this method catches.
	 */
	protected void onViewFlowItemClick(final ListItem item) {
		
		if (isPlayingMode) {
			if (isAudioAvailable) {
				Utils.playFile(
						FileUtils.getFiftyLangFile(String.format(soundFileFormat, Integer.parseInt(item.wordId)), getActivity()),
						getActivity(), new OnCompletionListener() {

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
	 * The tapped word is selected in the pager before the flip, so the pager already shows that
	 * word when it appears.
	 */
	protected void onGridItemClick(int position) {

		try {
			viewFlow.setSelection(position);
			toggleView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the pager cards from viewFlowItems and supplies the TitleFlowIndicator with each
	 * card's title.
	 */
	public class ViewFlowAdapter extends BaseAdapter implements TitleProvider {

		private LayoutInflater mInflater;
		private Context context;

		public ViewFlowAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		class ViewHolder {

			ImageView imageView;
			TextView listLableTop;
			TextView listLableBottom;
			View nextView, prevView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder;
				// On first use a card is inflated and its child views are cached in a ViewHolder
				// tag. The typefaces are set only here because they never change for a recycled
				// card.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.rd_vocabulary_words_slides_content, null);

					holder = new ViewHolder();

					holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
					holder.listLableTop = (TextView) convertView.findViewById(R.id.list_label_top);
					holder.listLableBottom = (TextView) convertView.findViewById(R.id.list_label_bottom);
					holder.listLableTop.setTypeface(typeface1);
					holder.listLableBottom.setTypeface(typeface2);
					holder.nextView = convertView.findViewById(R.id.button_next);
					holder.prevView = convertView.findViewById(R.id.button_prev);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final ListItem listItem = (ListItem) getItem(position);
				// The image file is the name with "vocab_" in front, decoded on the UI thread at
				// every bind. If decoding fails, decodeFile returns null and the image is cleared.
				holder.imageView.setImageBitmap(BitmapFactory.decodeFile(FileUtils
						.getFiftyLangFile("vocab_" + listItem.imageFileName, context)
						.getAbsolutePath()));
				holder.imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onViewFlowItemClick(listItem);

					}
				});

				holder.listLableTop.setText(listItem.targetLable);
				holder.listLableBottom.setText(listItem.nativeLable);

				// The sizes are read from the fields at every bind, so a notifyDataSetChanged
				// after a font change applies the new sizes.
				holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
				holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				
				// These listeners capture this card's position, and moveNext and movePrevious wrap
				// past the ends of the list.
				holder.nextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						moveNext(position);						
					}
				});
				
				holder.prevView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						movePrevious(position);						
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public long getItemId(int position) {

			return 0;
		}

		public int getCount() {

			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		public int getPosition(ListItem listItemm) {

			return viewFlowItems.indexOf(listItemm);
		}

		public Object getItem(int position) {

			// An empty list gives null, and getTitle then returns null as well.
			return (viewFlowItems != null && viewFlowItems.size() > 0) ? viewFlowItems.get(position) : null;
		}

		public String getTitle(int position) {

			ListItem item = (ListItem) getItem(position);
			if (item != null) {

				// Right-to-left languages are shown reversed in the indicator
				return ("AR".equals(languageCode1)
						|| "FA".equals(languageCode1) || "HE"
							.equals(languageCode1)) ? new StringBuilder(item.targetLable).reverse().toString()
						: item.targetLable;
			}
			return null;
		}
	}

	public class GridAdapter extends BaseAdapter implements TitleProvider {

		private Context context;

		public GridAdapter(Context context) {
			this.context = context;
		}

		class ViewHolder {

			ImageView imageView;
			TextView listLableTop;
			TextView listLableBottom;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Grid cells are bare square ImageViews scaled with center crop; a recycled cell is
			// reused as it is and only its bitmap and listener are replaced.
			ImageView imageView = null;
			try {
				if (convertView == null) {

					imageView = new ImageView(this.context);
					imageView.setLayoutParams(new GridView.LayoutParams(imageWidthGrid, imageWidthGrid));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				} else {
					imageView = (ImageView) convertView;
				}

				final ListItem listItem = (ListItem) getItem(position);
				imageView.setImageBitmap(BitmapFactory.decodeFile(FileUtils
						.getFiftyLangFile("vocab_" + listItem.imageFileName, context)
						.getAbsolutePath()));
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The position is the same index into viewFlowItems that the pager uses.
						onGridItemClick(position);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageView;
		}

		public long getItemId(int position) {

			return 0;
		}

		public int getCount() {

			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		public Object getItem(int position) {

			return viewFlowItems != null ? viewFlowItems.get(position) : null;
		}

		public String getTitle(int position) {

			return (viewFlowItems != null) ? (("AR".equals(languageCode1)
					|| "FA".equals(languageCode1) || "HE"
						.equals(languageCode1)) ? new StringBuilder(viewFlowItems.get(position).targetLable)
					.reverse().toString() : viewFlowItems.get(position).targetLable) : null;
		}
	}
	
	/**
	 * With 10 words, moving next from position 9 gives 10, which wraps to 0.
	 */
	private void moveNext(int position) {
		
		position++;
		try {
			if (position >= adap.getCount()) {
				position = 0;
			}
			viewFlow.setSelection(position);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With 10 words, moving back from position 0 gives -1, which wraps to 9.
	 */
	private void movePrevious(int position) {
		
		position--;
		try {
			if (position < 0) {
				position = adap.getCount() - 1;
			}
			viewFlow.setSelection(position);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {
			// The native factor scales both the title and the bottom labels, while the learning
			// factor scales only the top labels. Only the pager is notified because grid cells
			// hold no text.
			if ("KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)) {

				float nativeLangFontSizeFactor = getActivity().getNativeLangFontSizeFactor();

				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * nativeLangFontSizeFactor);

				sizeNative = textSize5 * nativeLangFontSizeFactor;

				// adap is set only in onPostExecute. A change made before then updates the title
				// and size, and then the null adapter throws, which the catch prints.
				adap.notifyDataSetChanged();

			} else if ("KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {

				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();

				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
