/*
 * Shows an alphabet in two tabs: a learning tab where each letter is a swipeable page that can be
 * flipped to a thumbnail grid, and an exercise tab that runs a ten-question quiz in which the user
 * plays a letter's sound and picks its picture from four. Both adapters read the same
 * viewFlowItems list, which the constructor builds once from numbered file names, so a grid
 * position and a page position refer to the same letter. The quiz state lives in fields shared by
 * loadData, showWords, animate and the answer click handler: current question, scores, the slot
 * that holds the right answer and the sound of each slot. loadData runs on the first visit to the
 * exercise tab. Each answer goes through animate, which prepares the next question on a background
 * thread and then calls showWords on the UI thread.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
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
import com.miletor.utils.DialogUtils.OnDialogButtonClickListener;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;
import com.miletor.utils.animation.AnimationFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlow.ViewSwitchListener;

/**
 * A view controller showing the alphabet as swipeable pages and a grid, plus a
 * listen-and-pick exercise.
 */
public class AlphabetMenuViewController extends AbstractViewController {

	/**
	 * Mode value that makes pages show each letter's first picture; the shared mode returns to it
	 * whenever the user swipes or flips views.
	 */
	public final static int MODE_FIRST_IMAGE = 0;
	public final static String ALPHABET_PREFIX = "alphabet_%s";
	/**
	 * %s is the learning language code and %02d the one-based letter number padded to two digits,
	 * so language en and letter 3 give alphabet_en03a.png. The b and c names are the second and
	 * third pictures, and the mp3 holds the letter's sound.
	 */
	public final static String ALPHABET_IMAGE_1_FORMAT = ALPHABET_PREFIX
			+ "%02da.png";
	public final static String ALPHABET_IMAGE_2_FORMAT = ALPHABET_PREFIX
			+ "%02db.png";
	public final static String ALPHABET_IMAGE_3_FORMAT = ALPHABET_PREFIX
			+ "%02dc.png";
	public final static String ALPHABET_MP3_FORMAT = ALPHABET_PREFIX
			+ "%02d.mp3";

	/**
	 * Zero-based number of the current quiz question, 0 to 9; showSerial prints it plus one.
	 */
	private int currentIndex;
	/**
	 * Answer counts for the session, used only for the final score percentage.
	 */
	private int correctPressed;
	private int inCorrectPressed;
	/**
	 * Set from an answer tap until the next question is shown or a wrong answer's wait ends; taps
	 * on the four answer slots are ignored while it is set.
	 */
	private boolean isBusy;
	/**
	 * Slot, 0 to 3, that holds the right answer; showWords places the correct picture there and
	 * playButtonClicked plays that slot's sound.
	 */
	private int correctWordIndex;
	/**
	 * Image and sound file names of the right answer, in that order.
	 */
	private String[] correctData;
	/**
	 * Three image-and-sound pairs for the wrong answers, shown in the other slots.
	 */
	private List<String[]> incorrectData;
	/**
	 * When true, tapping a page or an answer slot also plays its sound; the options popup flips
	 * it.
	 */
	private boolean isPlayingMode;
	/**
	 * Set only after the question's sound has finished playing and cleared by showWords, so each
	 * question must be heard before an answer is accepted.
	 */
	private boolean isListened;
	/**
	 * Side length in pixels of the square answer pictures; loadData replaces it with the measured
	 * size of the first slot.
	 */
	private int ivWidth = 100;// default Width!
	private Button topPlayButton = null;
	/**
	 * Sound file name for each of the four answer slots, by slot index.
	 */
	private final String[] ids = new String[4];

	private float textSize3;
	private float textSize5;
	private float textSize0;
	private float factor;

	/**
	 * Number of letters; pages are numbered 1 to mCount and quiz letters are drawn from that
	 * range.
	 */
	private int mCount;
	/**
	 * Limits loadData to a single run, on the first switch to the exercise tab.
	 */
	private boolean hasInitilized;
	/**
	 * How many pictures each letter has; tapping a page cycles through them only when this is
	 * above 1.
	 */
	private int mNumberOfImages;
	private List<String> mPhonetics;

	/**
	 * Which picture (0, 1 or 2) pages show; one value shared by all pages.
	 */
	private int mode;
	/**
	 * One entry per letter, read by both the page adapter and the grid adapter.
	 */
	private Vector<AlphabetListItem> viewFlowItems;
	/**
	 * The ten letters of the quiz session, in question order.
	 */
	private Vector<ListItem> items;
	private ViewFlowAdapter adap;
	private ViewAnimator mainViewAnimator;
	private View tab1;
	private View tab2;
	private TextView titleTextView;
	private ViewAnimator alphabetViewAnimator;
	private ViewFlow viewFlow;
	private GridView gridView;
	private GridAdapter gridAdapter;
	private View pagesContainer;
	private String learningLanguageCode;
	// UI for learn and test
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private RelativeLayout relativeLayout4;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	private TextView tvSerial;

	public AlphabetMenuViewController(AbstractTabRootManager tabRootManager,
			int count, int numberOfImages,
			final boolean isAlphabetAudiosAvailable,
			List<String> phoneticsStrings) {
		super(tabRootManager, R.layout.rd_alphabet_menu);
		try {
			viewFlowItems = new Vector<AlphabetListItem>();
			items = new Vector<ListItem>();
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			textSize0 = getActivity().getTextSize0();
			factor = getActivity().getOtherTextFontSizeFactor();

			// 3. Set items count in viewFlowItems
			mCount = count;
			mNumberOfImages = numberOfImages;
			mPhonetics = phoneticsStrings;

			// 4. Make sure, do not initilize before onclicked
			hasInitilized = false;

			// 5. Main View Animator
			mainViewAnimator = (ViewAnimator) findViewById(R.id.view_flipper);
			tab1 = findViewById(R.id.tab_1);
			tab2 = findViewById(R.id.tab_2);
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor
					* textSize3);
			tvSerial = (TextView) findViewById(R.id.tv_serial);
			tvSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize5);
			// 6. View Animator for each mainViewAnimator
			alphabetViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
			viewFlow = (ViewFlow) findViewById(R.id.viewflow);
			gridView = (GridView) findViewById(R.id.gridview);

			// 7. Container
			pagesContainer = findViewById(R.id.list_container);

			// title
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getActivity().getNativeLangFontSizeFactor() * textSize3);

			learningLanguageCode = Utils.getLearingLanguageCode();

			// --------------------
			// main container
			relativeLayout1 = (RelativeLayout) findViewById(R.id.relative_layout_1);
			relativeLayout2 = (RelativeLayout) findViewById(R.id.relative_layout_2);
			relativeLayout3 = (RelativeLayout) findViewById(R.id.relative_layout_3);
			relativeLayout4 = (RelativeLayout) findViewById(R.id.relative_layout_4);

			imageView1 = (ImageView) findViewById(R.id.image_1);
			imageView2 = (ImageView) findViewById(R.id.image_2);
			imageView3 = (ImageView) findViewById(R.id.image_3);
			imageView4 = (ImageView) findViewById(R.id.image_4);
			topPlayButton = (Button) findViewById(R.id.top_image_button);

			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor
					* textSize3);

			// ---------------------/

			// 7. Set on click listener on both buttons
			tab1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tab1.setSelected(true);
					tab2.setSelected(false);
					mainViewAnimator.setDisplayedChild(0);
				}
			});

			tab2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The exercise tab reacts only when letter audio exists; otherwise the tab is
					// also disabled below, so taps do nothing.
					if (isAlphabetAudiosAvailable) {
						tab2.setSelected(true);
						tab1.setSelected(false);
						mainViewAnimator.setDisplayedChild(1);
						// Quiz data is built on the first visit only, so returning to the tab
						// continues the current session.
						if (!hasInitilized) {
							hasInitilized = true;
							loadData();
						}
					}
				}
			});

			// 7.1 First Tab is selected
			tab1.setSelected(true);
			tab2.setSelected(false);

			if (!isAlphabetAudiosAvailable) {
				tab2.setEnabled(false);
			}

			// Sets the viewanimator to the first one
			mainViewAnimator.setDisplayedChild(0);

			// 7.3 View models
			mode = MODE_FIRST_IMAGE;

			// The animator stays hidden until the posted task below has switched it to child 1, so
			// child 0 is never drawn first.
			alphabetViewAnimator.setVisibility(View.INVISIBLE);
			View buttonSwitch = findViewById(R.id.button_switch);
			buttonSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutInflater inflater = LayoutInflater
							.from(getActivity());
					View dialogView = inflater.inflate(
							R.layout.rd_alphabet_option_menu, null);
					dialog.setContentView(dialogView);

					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					dialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					dialog.setCancelable(true);
					final View mainContainer = dialog
							.findViewById(R.id.main_container);
					final View visibleContainer = dialog
							.findViewById(R.id.visible_container);
					final Button buttonToggleSound = (Button) dialog
							.findViewById(R.id.button_toggle_mute);
					final Button buttonToggleView = (Button) dialog
							.findViewById(R.id.button_toggle_view);

					// The view toggle is offered only while the learning tab is showing, since the
					// flip acts on that tab's pages and grid.
					if (mainViewAnimator.getDisplayedChild() == 0) {
						buttonToggleView.setVisibility(View.VISIBLE);
					} else {
						buttonToggleView.setVisibility(View.GONE);
					}
					// The label names the action: while sound is on, the button offers to turn it
					// off.
					if (isPlayingMode) {
						buttonToggleSound.setText(getString(R.string.sound_off));
					} else {
						buttonToggleSound.setText(getString(R.string.sound_on));
					}

					buttonToggleSound.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							isPlayingMode = !isPlayingMode;
							dialog.dismiss();
						}
					});
					buttonToggleView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							toggleView();
							dialog.dismiss();
						}
					});
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) visibleContainer
							.getLayoutParams();
					// Places the popup just below the tapped button, aligned to its left edge.
					params.topMargin = v.getTop() + v.getHeight();
					params.leftMargin = v.getLeft();

					// adjust the arrow's position
					params = (LinearLayout.LayoutParams) dialog.findViewById(
							R.id.iv_arrow).getLayoutParams();
					// Centres the arrow under the button: a 120-pixel button and a 20-pixel arrow
					// give a left margin of 50.
					params.leftMargin = (v.getWidth() - getActivity()
							.getResources().getDimensionPixelSize(
									R.dimen.popupmenu_arrow_size)) / 2;
					// Tapping outside the popup content dismisses it.
					mainContainer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			// Loop index i maps to letter number i + 1, so the first page uses files numbered 01.
			for (int i = 0; i < count; i++) {
				AlphabetListItem item = new AlphabetListItem(String.format(
						ALPHABET_IMAGE_1_FORMAT, learningLanguageCode, i + 1),
						String.format(ALPHABET_IMAGE_2_FORMAT,
								learningLanguageCode, i + 1), String.format(
								ALPHABET_IMAGE_3_FORMAT, learningLanguageCode,
								i + 1), String.format(ALPHABET_MP3_FORMAT,
								learningLanguageCode, i + 1));
				viewFlowItems.add(item);
			}

			adap = new ViewFlowAdapter(getActivity());
			viewFlow.setAdapter(adap);

			viewFlow.setSelection(0);
			// Non-cyclic, so swiping stops at the ends; the next and previous buttons wrap
			// instead, through moveNext and movePrevious.
			viewFlow.setCyclic(false);
			viewFlow.setOnViewSwitchListener(new ViewSwitchListener() {

				@Override
				public void onSwitched(View view, int position) {
					// A swipe sends every page back to its first picture; the adapter redraws only
					// when the mode had been moved away from it.
					if (mode != MODE_FIRST_IMAGE) {
						mode = MODE_FIRST_IMAGE;
						adap.notifyDataSetChanged();
					}
				}
			});

			gridAdapter = new GridAdapter(getActivity());
			gridView.setAdapter(gridAdapter);

			alphabetViewAnimator.setDisplayedChild(0);
			// Posted to the view's message queue, so the switch and reveal run after the
			// constructor has returned.
			alphabetViewAnimator.post(new Runnable() {
				@Override
				public void run() {
					alphabetViewAnimator.setDisplayedChild(1);
					alphabetViewAnimator.setVisibility(View.VISIBLE);
				}
			});

			topPlayButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playButtonClicked();
				}
			});

			// Shared handler for the four answer slots; the cases differ only in slot number,
			// views and sound, and slot n is right when correctWordIndex equals n minus 1.
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Taps during feedback are dropped; taps before the sound was heard only
						// get a reminder toast.
						if (!isBusy) {
							if (isListened) {
								boolean isCorrect;
								switch (v.getId()) {
								case R.id.relative_layout_1:
									// playsound
									if (isPlayingMode) {
										Utils.playFile(FileUtils
												.getFiftyLangFile(ids[0],
														getActivity()),
												getActivity(),
												new OnCompletionListener() {

													@Override
													public void onCompletion(
															MediaPlayer arg0) {

													}
												});
									}
									// For example, with correctWordIndex 0 only the first slot
									// turns green; any other slot turns red and the tap counts as
									// wrong.
									isCorrect = correctWordIndex == 0;
									if (isCorrect) {
										relativeLayout1
												.setBackgroundResource(R.drawable.green_bordered_background_gray);
									} else {
										relativeLayout1
												.setBackgroundResource(R.drawable.red_bordered_background_gray);
									}
									// animate updates the counts from the outcome and decides
									// whether the next question follows.
									animate(imageView1, isCorrect ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME,
											isCorrect);
									break;
								case R.id.relative_layout_2:
									// playsound
									if (isPlayingMode) {
										Utils.playFile(FileUtils
												.getFiftyLangFile(ids[1],
														getActivity()),
												getActivity(),
												new OnCompletionListener() {

													@Override
													public void onCompletion(
															MediaPlayer arg0) {
													}
												});
									}
									isCorrect = correctWordIndex == 1;
									if (isCorrect) {
										relativeLayout2
												.setBackgroundResource(R.drawable.green_bordered_background_gray);
									} else {
										relativeLayout2
												.setBackgroundResource(R.drawable.red_bordered_background_gray);
									}
									animate(imageView2, isCorrect ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME,
											isCorrect);
									break;
								case R.id.relative_layout_3:
									// playsound
									if (isPlayingMode) {
										Utils.playFile(FileUtils
												.getFiftyLangFile(ids[2],
														getActivity()),
												getActivity(),
												new OnCompletionListener() {

													@Override
													public void onCompletion(
															MediaPlayer arg0) {

													}
												});
									}
									isCorrect = correctWordIndex == 2;
									if (isCorrect) {
										relativeLayout3
												.setBackgroundResource(R.drawable.green_bordered_background_gray);
									} else {
										relativeLayout3
												.setBackgroundResource(R.drawable.red_bordered_background_gray);
									}
									animate(imageView3, isCorrect ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME,
											isCorrect);
									break;
								case R.id.relative_layout_4:
									// playsound
									if (isPlayingMode) {
										Utils.playFile(FileUtils
												.getFiftyLangFile(ids[3],
														getActivity()),
												getActivity(),
												new OnCompletionListener() {

													@Override
													public void onCompletion(
															MediaPlayer arg0) {

													}
												});
									}
									isCorrect = correctWordIndex == 3;
									if (isCorrect) {
										relativeLayout4
												.setBackgroundResource(R.drawable.green_bordered_background_gray);
									} else {
										relativeLayout4
												.setBackgroundResource(R.drawable.red_bordered_background_gray);
									}
									animate(imageView4, isCorrect ? Constants.EXERCISE_CORRECT_SLEEP_TIME : Constants.EXERCISE_INCORRECT_SLEEP_TIME,
											isCorrect);
									break;
								}

							} else {
								DialogUtils.showToast(getActivity(),
										StringUtils.getStringListenSoundFirst(),
										Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			relativeLayout1.setOnClickListener(onClickListener);
			relativeLayout2.setOnClickListener(onClickListener);
			relativeLayout3.setOnClickListener(onClickListener);
			relativeLayout4.setOnClickListener(onClickListener);
			isPlayingMode = true;
			isListened = false;
			// Shows 1/10 before any quiz data exists, since currentIndex starts at 0.
			showSerial();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grid of first pictures, one cell per letter, in the same order as the pages.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.rd_alphabet_gridview_content, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.list_image);
				// Cell views are reused; the holder keeps the image view so rebinding skips the
				// lookup.
				convertView.setClickable(true);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AlphabetListItem listItem = (AlphabetListItem) getItem(position);

			// Decodes the letter's first picture from file on every bind.
			holder.imageView
					.setImageBitmap(BitmapFactory.decodeFile(FileUtils
							.getFiftyLangFile(listItem.imageFileName1, context)
							.getAbsolutePath()));

			// A new listener is attached on each bind, so a reused cell always opens the position
			// it now shows.
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					onGridItemClick(position);
				}
			};
			convertView.setOnClickListener(onClickListener);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return viewFlowItems != null ? viewFlowItems.get(position) : null;
		}
	}

	/**
	 * Resets pages to their first picture, then flips between the page container and the grid with
	 * a 500 ms left-right flip, using the two returned animations as out and in.
	 */
	private void toggleView() {
		try {
			if (mode != MODE_FIRST_IMAGE) {
				mode = MODE_FIRST_IMAGE;
				adap.notifyDataSetChanged();
			}
			Animation[] animc = AnimationFactory.flipAnimation(pagesContainer, gridView,
					AnimationFactory.FlipDirection.LEFT_RIGHT, 500, null);
			alphabetViewAnimator.setOutAnimation(animc[0]);
			alphabetViewAnimator.setInAnimation(animc[1]);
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
						// Removing the animations once the flip ends means later child switches
						// happen without it.
						alphabetViewAnimator.setOutAnimation(null);
						alphabetViewAnimator.setInAnimation(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Switches to whichever of the two children is not shown, so each call alternates.
			if (alphabetViewAnimator.getDisplayedChild() == 0) {
				alphabetViewAnimator.setDisplayedChild(1);
			} else {
				alphabetViewAnimator.setDisplayedChild(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tapping a page picture steps mode: with three pictures it goes 0, 1, 2, 0 and with two 0, 1,
	 * 0. Only the tapped view is redrawn, though mode is shared; the letter's sound also plays
	 * when sound is on.
	 */
	protected void onViewFlowItemClick(View view,
			final AlphabetListItem listItem) {
		try {

			// cycle the view's mode (image) through the available images
			if (mNumberOfImages > 1) {
				mode = (mode + 1) % mNumberOfImages;
				String imageFileName;
				switch (mode) {
				case 0:
					imageFileName = listItem.imageFileName1;
					break;

				case 1:
					imageFileName = listItem.imageFileName2;
					break;
				case 2:
					imageFileName = listItem.imageFileName3;
					break;
				// Mode 3 or more, reached with four or more pictures, falls back to the first
				// picture file.
				default:
					imageFileName = listItem.imageFileName1;
					break;
				}
				ImageView imageView = (ImageView) view;
				imageView
						.setImageBitmap(BitmapFactory.decodeFile(FileUtils
								.getFiftyLangFile(imageFileName, getActivity())
								.getAbsolutePath()));
			}
			if (isPlayingMode) {
				Utils.playFile(FileUtils.getFiftyLangFile(
						listItem.soundFileName, getActivity()), getActivity(),
						new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {

							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grid tap: moves the pages to that letter, then flips back to the pages.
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
	 * Wraps past the last page: with 26 pages, position 25 becomes 26, which is not below the
	 * count, so page 0 is selected.
	 */
	private void moveNext(int position) {
		try {
			position++;
			if (position >= adap.getCount()) {
				position = 0;
			}
			viewFlow.setSelection(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps before the first page: position 0 becomes -1, which selects the last page, 25 of 26.
	 */
	private void movePrevious(int position) {
		try {
			position--;
			if (position < 0) {
				position = adap.getCount() - 1;
			}
			viewFlow.setSelection(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One quiz question: the letter number as text plus its first picture and sound file names.
	 */
	class ListItem {

		String index;
		String imageFileName;
		String soundFileName;

		public ListItem(String index, String imageFileName, String soundFileName) {
			this.index = index;
			this.imageFileName = imageFileName;
			this.soundFileName = soundFileName;

		}

	}

	/**
	 * Only the other-text font factor is handled; the title and counter resize at once, and the
	 * page redraw applies the new size to the phonetics line.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor
						* textSize3);
				tvSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor
						* textSize5);
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * File names for one letter: three pictures and a sound.
	 */
	class AlphabetListItem {

		String imageFileName1;
		String imageFileName2;
		String imageFileName3;
		String soundFileName;

		public AlphabetListItem(String imageFileName1, String imageFileName2,
				String imageFileName3, String soundFileName) {
			this.imageFileName1 = imageFileName1;
			this.imageFileName2 = imageFileName2;
			this.imageFileName3 = imageFileName3;
			this.soundFileName = soundFileName;
		}

	}

	/**
	 * Pages for the swipeable view, one per letter, each with the first picture, a phonetic line
	 * and next and previous buttons.
	 */
	public class ViewFlowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public ViewFlowAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			try {

				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.rd_alphabet_content, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.list_image);
					holder.phoneticsView = (TextView) convertView
							.findViewById(R.id.tv_phonetics);
					holder.nextView = convertView.findViewById(R.id.button_next);
					holder.prevView = convertView.findViewById(R.id.button_prev);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Set on every bind, so a recycled page follows a new font factor.
				holder.phoneticsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize0 * factor);
				final AlphabetListItem listItem = (AlphabetListItem) getItem(position);
				holder.imageView.setImageBitmap(BitmapFactory
						.decodeFile(FileUtils.getFiftyLangFile(
								listItem.imageFileName1, context)
								.getAbsolutePath()));

				// Listeners capture this bind's position and item and are replaced on each bind of
				// a reused page.
				holder.imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onViewFlowItemClick(v, listItem);
					}
				});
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
				// A page whose letter has no phonetic entry hides the line but keeps its space,
				// since INVISIBLE still takes layout room.
				if (mPhonetics.size() > position) {
					holder.phoneticsView.setText(mPhonetics.get(position));
					holder.phoneticsView.setVisibility(View.VISIBLE);
				} else {
					holder.phoneticsView.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView phoneticsView;
			View nextView;
			View prevView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return viewFlowItems != null ? viewFlowItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (viewFlowItems != null && viewFlowItems.size() > 0) {
				return viewFlowItems.get(position);
			} else {
				return null;
			}
		}

		/**
		 * Index of the item in the shared list, or -1 when absent, as Vector.indexOf returns.
		 */
		public int getPosition(AlphabetListItem item) {
			return viewFlowItems.indexOf(item);
		}
	}

	/**
	 * The total of 10 matches the ten letters drawn in loadData; currentIndex 0 shows 1/10 and 9
	 * shows 10/10.
	 */
	private void showSerial() throws Exception {
		tvSerial.setText(String.format("%d/%d", currentIndex + 1, 10));
	}

	/**
	 * Counts the answer and blocks further taps. A background task then, on a right answer,
	 * advances to and builds the next question, padding its own run to about one second so the
	 * green or red border stays visible.
	 */
	private final void animate(final ImageView imView, final int delayTime,
			final boolean isCorrect) {
		try {
			if (isCorrect) {
				correctPressed++;
			} else {
				inCorrectPressed++;
			}
			isBusy = true;
			new AsyncTask<String, String, String>() {

				boolean hasMoreExercise;

				@Override
				protected String doInBackground(String... arg0) {
					try {
						long time = System.currentTimeMillis();
						if (isCorrect) {
							// Index 9 is the tenth question, so a right answer there ends the
							// session instead of advancing.
							hasMoreExercise = currentIndex < 9;
							if (hasMoreExercise) {
								currentIndex++;
								String correctId = items.get(currentIndex).index;
								correctData = new String[] {
										items.get(currentIndex).imageFileName,
										items.get(currentIndex).soundFileName };

								List<String> incorrectIndexs = new ArrayList<String>();
								// Draws three distinct wrong letters from 1 to mCount, skipping
								// the correct one; with mCount 26 each draw (int)(r * 26 + 1) is
								// one of 1 to 26.
								while (incorrectIndexs.size() < 3) {
									String index = Integer.toString((int) (Math
											.random() * mCount + 1));
									if (!index.equals(correctId)
											&& !incorrectIndexs.contains(index)) {
										incorrectIndexs.add(index);
									}
								}

								List<String[]> incData = new ArrayList<String[]>();
								for (int i = 0; i < incorrectIndexs.size(); i++) {
									int id = Integer.parseInt(incorrectIndexs
											.get(i));
									incData.add(new String[] {
											String.format(
													ALPHABET_IMAGE_1_FORMAT,
													learningLanguageCode, id),
											String.format(ALPHABET_MP3_FORMAT,
													learningLanguageCode, id) });
								}
								incorrectData = incData;

							}
						}
						// Sleeps only for what is left of one second: if the work took 200 ms it
						// sleeps 800 ms, and if it took over a second it does not sleep.
						time = 1000 - (System.currentTimeMillis() - time);
						if (time > 0) {
							Thread.sleep(time);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String unused) {
					try {
						if (isCorrect) {
							if (hasMoreExercise) {
								// incorrectData holds three pairs, so this picks slot 0 to 3 with
								// equal chance.
								correctWordIndex = (int) ((incorrectData.size() + 1) * Math
										.random());
								showWords();
							} else {
								// Score is a whole-number percentage: 7 right and 3 wrong give 700
								// / 10 = 70 / 100. isBusy stays set, so no more answers are taken
								// while the dialog is up.
								showAlertMessage(
										getActivity(),
										StringUtils
												.getStringSessionCompleted(),
										StringUtils
												.getStringYourScore(Integer
														.toString(correctPressed
																* 100
																/ (correctPressed + inCorrectPressed))
														+ " / 100"));
							}
						} else {
							// After a wrong answer the same question stays and taps are accepted
							// again; the red border stays until the next question is shown.
							isBusy = false;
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
	 * Lays out the prepared question: by default slot 0 gets the right answer and slots 1 to 3 the
	 * three wrong ones. The switch then moves the right answer into slot correctWordIndex and the
	 * wrong answer from there to slot 0; with correctWordIndex 2, slot 0 shows wrong answer 1 and
	 * slot 2 the right one.
	 */
	private void showWords() {
		try {
			relativeLayout1
					.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout2
					.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout3
					.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			relativeLayout4
					.setBackgroundResource(R.drawable.dark_gray_bordered_background_gray);
			// Each view's tag holds its image file name, read back below to load the picture.
			imageView1.setTag(correctData[0]);
			imageView2.setTag(incorrectData.get(0)[0]);
			imageView3.setTag(incorrectData.get(1)[0]);
			imageView4.setTag(incorrectData.get(2)[0]);

			ids[0] = correctData[1];
			ids[1] = incorrectData.get(0)[1];
			ids[2] = incorrectData.get(1)[1];
			ids[3] = incorrectData.get(2)[1];

			switch (correctWordIndex) {
			case 1:
				imageView1.setTag(incorrectData.get(0)[0]);
				imageView2.setTag(correctData[0]);
				ids[0] = incorrectData.get(0)[1];
				ids[1] = correctData[1];
				break;
			case 2:
				imageView1.setTag(incorrectData.get(1)[0]);
				imageView3.setTag(correctData[0]);
				ids[0] = incorrectData.get(1)[1];
				ids[2] = correctData[1];
				break;
			case 3:
				imageView1.setTag(incorrectData.get(2)[0]);
				imageView4.setTag(correctData[0]);
				ids[0] = incorrectData.get(2)[1];
				ids[3] = correctData[1];

				break;
			}
			// Pictures are scaled to ivWidth by ivWidth, ignoring their aspect ratio.
			imageView1.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeFile(FileUtils.getFiftyLangFile(
							(String) imageView1.getTag(), getActivity())
							.getAbsolutePath()), ivWidth, ivWidth, false));
			imageView2.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeFile(FileUtils.getFiftyLangFile(
							(String) imageView2.getTag(), getActivity())
							.getAbsolutePath()), ivWidth, ivWidth, false));
			imageView3.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeFile(FileUtils.getFiftyLangFile(
							(String) imageView3.getTag(), getActivity())
							.getAbsolutePath()), ivWidth, ivWidth, false));
			imageView4.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeFile(FileUtils.getFiftyLangFile(
							(String) imageView4.getTag(), getActivity())
							.getAbsolutePath()), ivWidth, ivWidth, false));
			showSerial();
			// Reopens input, but the new sound must be heard first.
			isBusy = false;
			isListened = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's button closes it and then ends this view controller through finish.
	 */
	public void showAlertMessage(Context context, String title, String message) {
		DialogUtils.showAlertMessage(context, title, message,
				new OnDialogButtonClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						finish();
					}
				});
	}

	/**
	 * Plays the sound in ids at the right slot, which showWords filled with the right answer's
	 * sound; only its completion marks the question as heard.
	 */
	private void playButtonClicked() {
		try {
			Utils.playFile(
					FileUtils.getFiftyLangFile(ids[correctWordIndex],
							getActivity()), getActivity(),
					new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer arg0) {
							isListened = true;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a quiz session after layout, so the first slot has a size. It resets the counts,
	 * draws ten distinct letters as questions, and builds question 0 with three wrong letters
	 * before showing it.
	 */
	private void loadData() {
		imageView1.post(new Runnable() {
			@Override
			public void run() {
				try {

					// The smaller side of the first slot, so the square pictures fit in it.
					ivWidth = Math.min(imageView1.getWidth(),
							imageView1.getHeight());
					currentIndex = 0;
					correctPressed = 0;
					inCorrectPressed = 0;
					items.clear();
					List<String> indexs = new ArrayList<String>();
					// Needs mCount of at least ten: the loop keeps drawing until it holds ten
					// different numbers between 1 and mCount.
					while (indexs.size() < 10) {
						String index = Integer.toString((int) (Math.random()
								* mCount + 1));
						if (!indexs.contains(index)) {
							indexs.add(index);
						}
					}

					String index;
					for (int i = 0; i < indexs.size(); i++) {
						index = indexs.get(i);
						// Numbers are kept as text for comparison but parsed for the file names,
						// so letter "7" maps to files numbered 07.
						items.add(new ListItem(index, String.format(
								ALPHABET_IMAGE_1_FORMAT, learningLanguageCode,
								Integer.parseInt(index)), String.format(
								ALPHABET_MP3_FORMAT, learningLanguageCode,
								Integer.parseInt(index))));
					}
					if (items.size() > 0) {
						String correctId = items.get(currentIndex).index;
						correctData = new String[] {
								items.get(currentIndex).imageFileName,
								items.get(currentIndex).soundFileName };

						List<String> incorrectIndexs = new ArrayList<String>();
						while (incorrectIndexs.size() < 3) {
							index = Integer.toString((int) (Math.random()
									* mCount + 1));
							if (!index.equals(correctId)
									&& !incorrectIndexs.contains(index)) {
								incorrectIndexs.add(index);
							}
						}

						List<String[]> incData = new ArrayList<String[]>();
						for (int i = 0; i < incorrectIndexs.size(); i++) {
							int id = Integer.parseInt(incorrectIndexs.get(i));
							incData.add(new String[] {
									String.format(ALPHABET_IMAGE_1_FORMAT,
											learningLanguageCode, id),
									String.format(ALPHABET_MP3_FORMAT,
											learningLanguageCode, id) });
						}
						incorrectData = incData;
					} else {
						relativeLayout1.setEnabled(false);
						relativeLayout2.setEnabled(false);
						relativeLayout3.setEnabled(false);
						relativeLayout4.setEnabled(false);
						DialogUtils.showAlertMessage(getActivity(),getString(R.string.no_word_found));
					}
					// Same pick as after a right answer: slot 0 to 3.
					correctWordIndex = (int) ((incorrectData.size() + 1) * Math
							.random());
					showWords();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
}
