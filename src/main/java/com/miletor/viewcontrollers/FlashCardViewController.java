/*
 * Loads the phrases of one lesson list from the database in a background task, then steps through
 * them one card at a time in a two-child ViewAnimator. showCard fills both children for
 * currentIndex and returns to child 0 without animation, flip swaps the children with a flip
 * animation, and playFile plays the phrase's audio through WordListViewController. Text sizes are
 * the activity's sizes times the font factors and are reapplied when those preferences change.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.Utils;
import com.miletor.utils.animation.AnimationFactory;

import java.util.Vector;

/**
 * The phrases of one lesson list as cards, one at a time. A card shows the learning-language side
 * first and flips to the native side (and back) on a tap or the flip button. Previous and next
 * stop at the first and the last card.
 */
public class FlashCardViewController extends AbstractViewController implements View.OnClickListener {

	private View v;
	private ViewAnimator cardViewAnimator;
	private TextView titleTextView, counterView, learningTextView, nativeTextView;
	private Button previousButton, nextButton, playButton, flipButton;

	// rows: [0] phrase no 1..20, [1] learning text, [2] native text
	private Vector<String[]> wordlists = new Vector<String[]>();
	/**
	 * Zero-based card position; the previous and next handlers keep it within 0 to size - 1.
	 */
	private int currentIndex = 0;
	/**
	 * Used both in the database query and to compute the audio index in playFile.
	 */
	private int lessonIndex, listIndex;
	private String nativeLanguageId;
	private float textSize3, textSize5, textSizeButtonDefault;

	public FlashCardViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.flash_card);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			v = getView();

			// The native language arrives as an id, while the learning language's id is looked up
			// from its code inside the background query.
			nativeLanguageId = args.getString("SELECTED_LANGUAGE_ID");
			lessonIndex = args.getInt("LESSON_INDEX", 0);
			listIndex = args.getInt(LessonListViewController.LIST_INDEX_KEY, 0);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			counterView = (TextView) v.findViewById(R.id.counter_view);
			cardViewAnimator = (ViewAnimator) v.findViewById(R.id.view_flipper);
			learningTextView = (TextView) v.findViewById(R.id.top_word_text);
			nativeTextView = (TextView) v.findViewById(R.id.bottom_word_text);
			previousButton = (Button) v.findViewById(R.id.previous_button);
			nextButton = (Button) v.findViewById(R.id.next_button);
			playButton = (Button) v.findViewById(R.id.play_button);
			flipButton = (Button) v.findViewById(R.id.button_toggle_view);

			if (args.getString(LessonListViewController.LESSON_WORD_KEY) != null) {
				titleTextView.setText(args.getString(LessonListViewController.LESSON_WORD_KEY));
			}
			// Each side gets the typeface for its own language code.
			learningTextView.setTypeface(Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode()));
			nativeTextView.setTypeface(Utils.getTypeface(getActivity(), Utils.getUserNativeLanguageCode()));
			applyTextSizes();

			previousButton.setOnClickListener(this);
			nextButton.setOnClickListener(this);
			playButton.setOnClickListener(this);
			flipButton.setOnClickListener(this);
			learningTextView.setOnClickListener(this);
			nativeTextView.setOnClickListener(this);

			// A spinner covers the load; if the query throws, wordlists stays empty and showCard
			// shows "0/0" with both buttons disabled.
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
						showCard();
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

	private void applyTextSizes() {
		// Title, counter and buttons scale with the other-text factor, while each card side scales
		// with its own language's factor.
		float factor = getActivity().getOtherTextFontSizeFactor();
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
		counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
		previousButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
		playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
		flipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
		learningTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5 * getActivity().getLearningLangFontSizeFactor());
		nativeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5 * getActivity().getNativeLangFontSizeFactor());
	}

	/**
	 * Shows card currentIndex on its learning side, with the counter "k/n".
	 */
	private void showCard() {
		try {
			// Animations are cleared first so that returning to child 0 happens at once instead of
			// playing a flip.
			cardViewAnimator.setInAnimation(null);
			cardViewAnimator.setOutAnimation(null);
			cardViewAnimator.setDisplayedChild(0);
			// Both sides are filled together, so a later flip only changes which child is visible.
			if (wordlists.size() > 0) {
				learningTextView.setText(wordlists.get(currentIndex)[1]);
				nativeTextView.setText(wordlists.get(currentIndex)[2]);
			}
			// E.g. index 4 of 20 cards shows "5/20"; an empty list shows "0/0" rather than "1/0".
			counterView.setText((wordlists.size() > 0 ? currentIndex + 1 : 0) + "/" + wordlists.size());
			previousButton.setEnabled(currentIndex > 0);
			// With 20 cards, next stays enabled through index 18, and both buttons are disabled
			// for zero or one card.
			nextButton.setEnabled(currentIndex < wordlists.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void flip() {
		try {
			// With two children, 1 - shown is the hidden side.
			int shown = cardViewAnimator.getDisplayedChild();
			// The returned pair is used as [0] for the outgoing side and [1] for the incoming side
			// of the swap below.
			Animation[] animc = AnimationFactory.flipAnimation(cardViewAnimator.getChildAt(shown),
					cardViewAnimator.getChildAt(1 - shown), AnimationFactory.FlipDirection.LEFT_RIGHT, 500, null);
			cardViewAnimator.setOutAnimation(animc[0]);
			cardViewAnimator.setInAnimation(animc[1]);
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
						cardViewAnimator.setOutAnimation(null);
						cardViewAnimator.setInAnimation(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			cardViewAnimator.setDisplayedChild(1 - shown);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.previous_button:
			// These guards repeat the enabled states set in showCard, so a click can't move past
			// either end.
			if (currentIndex > 0) {
				currentIndex--;
				showCard();
			}
			break;
		case R.id.next_button:
			if (currentIndex < wordlists.size() - 1) {
				currentIndex++;
				showCard();
			}
			break;
		case R.id.play_button:
			playFile(view);
			break;
		case R.id.button_toggle_view:
		// Tapping either side of the card flips it, just like the flip button.
		case R.id.top_word_text:
		case R.id.bottom_word_text:
			flip();
			break;
		default:
			break;
		}
	}

	/**
	 * Plays the current card's audio (index 200 per lesson, 20 per list, phrase numbers from 1),
	 * downloading it when missing; the button is disabled until it ends.
	 */
	private void playFile(final View v) {
		// The button stays disabled while the clip plays, and either callback re-enables it.
		v.setEnabled(false);
		WordListViewController.playAudio(getActivity(),
				lessonIndex * 200 + listIndex * 20 + Integer.parseInt(wordlists.get(currentIndex)[0]) - 1,
				new MediaPlayer.OnCompletionListener() {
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

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Each of the three font factors affects the sizes applied here, so any of the three
			// keys re-runs applyTextSizes.
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key) || "KEY_FONT_FACTOR_NATIVE_LANGUAGE".equals(key)
					|| "KEY_FONT_FACTOR_LEARNING_LANGUAGE".equals(key)) {
				applyTextSizes();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
