/*
 * Runs a word-matching board that shows four pairs per round, taken from consecutive entries of a
 * list of string arrays. Element 0 of each entry is a fixed left-column word, element 1 is its
 * answer, and elements 2 and 3 form a caption sent to the state listener. Answers are dragged as a
 * bitmap copy and checked against the row they are dropped on. Correct answers snap to a middle
 * column, and when one answer is left, moveAnimating places it and then starts the next round or
 * reports that the game is over. showExample uses the same layout but places every answer by
 * chaining animations.
 */
package com.miletor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miletor.fr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Drag state: ACTION_MOVE moves the drag image only while status is START_DRAGGING, and
	 * ACTION_UP and ACTION_CANCEL reset it.
	 */
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;

	/**
	 * Each entry is read at indexes 0 to 3, and round n uses entries 4n to 4n+3, so a round needs
	 * all four of them.
	 */
	private List<String[]> allData;
	private float fontSize;

	/**
	 * Raised by a correct drop and again each time moveAnimating finishes placing an answer.
	 */
	private int successCount;

	private int errorCount;

	/**
	 * Number of rounds already shown; showData and showExampleData read from roundCount*4 and then
	 * increment it.
	 */
	private int roundCount;

	private Typeface typeface;

	/**
	 * Shuffled independently: position i in lData is left row i, and position i in rData is the
	 * starting row of that answer button.
	 */
	private List<String> lData;
	private List<String> rData;

	/**
	 * Maps each left word to its correct answer; a repeated left word would keep only the last
	 * answer.
	 */
	private Map<String, String> originalMapping = new HashMap<String, String>();
	private Map<String, String> answeredMapping = new HashMap<String, String>();

	/**
	 * Maps each answer to its elements 2 and 3, which are joined with " < " for
	 * onAnimationStarted.
	 */
	private Map<String, String[]> nativeDataMapping = new HashMap<String, String[]>();

	/**
	 * Maps a left row index to the rData index of the answer placed there; isAnswerGiven checks
	 * that every row has an entry.
	 */
	private SparseArray<Integer> mapping = new SparseArray<Integer>();

	/**
	 * Drag copy of the touched button; it stays at the layout's top-left and is positioned by its
	 * padding, not by margins.
	 */
	private ImageView image;
	private RelativeLayout.LayoutParams params;
	private int status;
	/**
	 * Raw touch position minus the button's margins at ACTION_DOWN, so later raw positions minus
	 * these give the new margins.
	 */
	private float initialX;
	private float initialY;

	/**
	 * Size of the dragged button, used to keep the drag copy and the drop point inside the board.
	 */
	private int itemWidth;

	private int itemHeight;

	/**
	 * Answer buttons still in play, in creation order; the example chain walks this list by index.
	 */
	private List<View> activeViews = new ArrayList<View>();

	/**
	 * Left margins of the three columns; for a width of 1000 the integer divisions give 20, 340
	 * and 660.
	 */
	private float dw1;

	private float dw2;

	private float dw3;

	private String currentText;

	private Map<View, Point> viewMapping = new HashMap<View, Point>();

	private OnStateChangeListener onStateChangeListener;

	/**
	 * Starts false, so no drag begins until setEnabled(true) is called.
	 */
	private boolean isEnabled;

	private OnExampleListener onExampleListener;

	/**
	 * Index into activeViews of the next answer the example chain will move.
	 */
	private int exampleDataIndex;

	// Moves the next answer button to its matching row, then runs again
	// after each animation until every answer has been placed.
	private MarginAnimationListener exampleMarginAnimationListener = new MarginAnimationListener() {

		@Override
		public void onAnimationCompleted() {
			try {

				// Each call moves one button and passes this listener on, so the next call runs
				// only after that animation's onPostExecute.
				if (exampleDataIndex < activeViews.size()) {
					View v = activeViews.get(exampleDataIndex);
					exampleDataIndex++;

					String cText = ((Button) v).getText().toString();
					for (int i = 0; i < lData.size(); i++) {
						if (originalMapping.get(lData.get(i)).equals(cText)) {
							v.setOnTouchListener(null);

							Point point = viewMapping.get(v);
							RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) v
									.getLayoutParams();
							if (point != null) {
								float h = cellHeight;
								moveAnimating(v, lParam, point.x,
										point.y, Math.round(dw2), Math
												.round(i * h + h / 2F - fontSize
														/ 2F), this, cText);
							}
							break;
						}
					}

				} else {
					// The example's animations raised successCount, so both counts are reset
					// before reporting completion; this happens only when a listener is set.
					activeViews.clear();
					if (onExampleListener != null) {
						errorCount = 0;
						successCount = 0;
						onExampleListener.onExampleCompleted();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Row height, set by showExampleData before the example chain starts and read by each step of
	 * the chain.
	 */
	private float cellHeight;

	public MappingView(Context context) {
		super(context);
		inti();
	}

	public MappingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inti();
	}

	public MappingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inti();
	}

	/**
	 * Builds the drag copy once; after each removeAllViews it is added back as the last child, so
	 * it draws above the buttons.
	 */
	private void inti() {
		try {
			image = new ImageView(getContext());
			image.setVisibility(GONE);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the counters and shows round one; the list needs at least four entries with four
	 * elements each.
	 */
	public void setData(List<String[]> data, Typeface typeface, float fontSize) {
		try {
			allData = data;
			roundCount = 0;
			successCount = 0;
			errorCount = 0;
			this.fontSize = fontSize;
			this.typeface = typeface;
			lData = new ArrayList<String>();
			rData = new ArrayList<String>();
			showData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showData() {
		try {
			lData.clear();
			rData.clear();
			answeredMapping.clear();
			originalMapping.clear();
			mapping.clear();
			nativeDataMapping.clear();

			// each round shows the next four entries
			for (int i = roundCount * 4; i < (roundCount + 1) * 4; i++) {
				lData.add(allData.get(i)[0]);
				rData.add(allData.get(i)[1]);
				originalMapping.put(allData.get(i)[0], allData.get(i)[1]);
				nativeDataMapping.put(allData.get(i)[1], new String[] {
						allData.get(i)[2], allData.get(i)[3] });
			}
			// Incremented before the layout, so the end-of-round check sees the number of rounds
			// shown so far.
			roundCount++;

			// The two columns are shuffled separately, so an answer usually starts on a different
			// row from its left word.
			Collections.shuffle(lData);
			Collections.shuffle(rData);

			removeAllViews();
			activeViews.clear();
			viewMapping.clear();

			if (lData != null && rData != null) {
				// Deferred until after layout, so getWidth and getHeight return the board's real
				// size.
				post(new Runnable() {
					@Override
					public void run() {
						try {
							dw1 = getWidth() / 50;
							dw2 = 17 * getWidth() / 50;
							dw3 = 33 * getWidth() / 50;

							int w = 8 * getWidth() / 25;
							// Integer row height: a height of 800 with 4 rows gives 200, and with
							// fontSize 40 row 1's top margin is 200 + 100 - 20 = 280.
							float h = getHeight() / lData.size();

							for (int i = 0; i < lData.size(); i++) {

								Button button = new Button(getContext());
								button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										fontSize);
								button.setTypeface(typeface);
								button.setBackgroundResource(R.drawable.button_opposite_column_1_background);
								button.setTextColor(Color.BLACK);
								button.setDrawingCacheEnabled(true);
								button.setText(lData.get(i));
								addButton(button, w, dw1, i * h + h / 2F
										- fontSize / 2F);

								button = new Button(getContext());
								button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										fontSize);
								button.setTypeface(typeface);
								button.setBackgroundResource(R.drawable.button_opposite_column_3_background);
								button.setTextColor(Color.BLACK);
								button.setDrawingCacheEnabled(true);
								// Only answer buttons get the touch listener; left words cannot be
								// dragged.
								button.setOnTouchListener(MappingView.this);
								button.setText(rData.get(i));
								activeViews.add(button);

								// Saves the starting margins, which moveAnimating later uses as
								// the start point of the automatic move.
								viewMapping
										.put(button,
												new Point(
														Math.round(dw3),
														Math.round(i * h + h
																/ 2F
																- fontSize / 2F)));

								addButton(button, w, dw3, i * h + h / 2F
										- fontSize / 2F);
							}

							addImageView();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		isEnabled = enable;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * True only when each row index of the current round has an answer recorded.
	 */
	public boolean isAnswerGiven() {
		boolean ret = true;
		for (int i = 0; i < lData.size(); i++) {
			if (mapping.get(i) == null) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Positions a button by its top and left margins alone, with no layout rules, at width w.
	 */
	private void addButton(Button button, int w, float l, float t) {
		try {
			RelativeLayout.LayoutParams layoutParams = new LayoutParams(w,
					LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(Math.round(l), Math.round(t), 0, 0);
			addView(button, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addImageView() {
		try {
			addView(image, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false so the button's own touch handling also runs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// A disabled board starts no drag.
			if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled) {
				status = START_DRAGGING;
				currentText = ((Button) v).getText().toString();
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				itemWidth = v.getWidth();
				itemHeight = v.getHeight();
				// The offset between finger and margin is kept, so the drag copy does not jump to
				// the finger.
				initialX = event.getRawX() - lParams.leftMargin;
				initialY = event.getRawY() - lParams.topMargin;
				// The snapshot comes from the drawing cache enabled at creation, and the padding
				// places it over the button, which is hidden while the copy moves.
				image.setImageBitmap(v.getDrawingCache());
				image.setPadding(lParams.leftMargin, lParams.topMargin, 0, 0);
				v.setVisibility(INVISIBLE);
				image.setVisibility(VISIBLE);

				if (onStateChangeListener != null) {
					String[] data = nativeDataMapping.get(currentText);
					onStateChangeListener.onAnimationStarted(data[0] + " < "
							+ data[1]);
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				image.setVisibility(GONE);

				// The drop margin is clamped to 0..width-itemWidth; for a width of 1000 and a
				// button width of 320 it ranges up to 680, and it must be 500 or less to count as
				// an answer.
				int x = Math.min(getWidth() - itemWidth,
						Math.max(0, (int) (event.getRawX() - initialX)));
				// only a drop on the left half of an enabled board counts as an answer
				if (isEnabled && x <= getWidth() / 2) {
					float h = getHeight() / lData.size();
					float y = Math.min(getHeight() - itemHeight,
							Math.max(0, (int) (event.getRawY() - initialY)));
					// The row comes from the clamped top margin; for example, y 450 with h 200
					// gives row 2.
					int index = (int) (y / h);

					String left = lData.get(index);
					String mappingWord = originalMapping.get(left);

					// A correct drop moves the button to the middle column and locks it. A wrong
					// drop leaves its margins unchanged, so it reappears where the drag started.
					if (mappingWord.equals(currentText)) {
						activeViews.remove(v);
						mapping.put(index, rData.indexOf(currentText));
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
								.getLayoutParams();
						lParams.setMargins(Math.round(dw2), Math.round(index
								* h + h / 2F - fontSize / 2F), 0, 0);
						v.setOnTouchListener(null);
						v.setBackgroundResource(R.drawable.button_opposite_column_2_background);
						successCount++;
					} else {
						errorCount++;
					}

					if (onStateChangeListener != null) {
						onStateChangeListener.onScoreChanged();
						onStateChangeListener.onAnimationEnded();

						// the last remaining answer is placed automatically
						if (activeViews.size() == 1) {
							View lastAnswer = activeViews.get(0);

							String cText = ((Button) lastAnswer).getText().toString();
							for (int i = 0; i < lData.size(); i++) {
								if (originalMapping.get(lData.get(i)).equals(
										cText)) {
									activeViews.remove(lastAnswer);
									mapping.put(i, rData.indexOf(cText));
									lastAnswer.setOnTouchListener(null);
									Point point = viewMapping.get(lastAnswer);
									RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) lastAnswer
											.getLayoutParams();
									if (point != null) {
										// Copied into a final local so the delayed runnable can
										// use the row.
										final int row = i;
										// The last answer moves two seconds later, without holding
										// up the screen.
										postDelayed(new Runnable() {
											@Override
											public void run() {
												moveAnimating(lastAnswer, lParam, point.x,
														point.y, Math.round(dw2),
														Math.round(row
																* h + h / 2F - fontSize
																/ 2F),
														new MarginAnimationListener() {

															@Override
															public void onAnimationCompleted() {
																try {
																	// Starts another round only if four more entries
																	// exist: with 8 entries, round 1 leaves roundCount
																	// at 1 and 8 >= 8 passes, while after round 2, 8 >=
																	// 12 fails and the game ends.
																	if (allData.size() >= (roundCount + 1) * 4) {
																		showData();
																	} else {
																		onStateChangeListener
																				.onGameCompleted();
																	}
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
														, cText);
											}
										}, 2000);
									}
									break;
								}
							}

						}

					}
				}

				// Shown again in every release case, since ACTION_DOWN hid it.
				v.setVisibility(VISIBLE);

				status = STOP_DRAGGING;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				image.setVisibility(GONE);
				v.setVisibility(VISIBLE);
				status = STOP_DRAGGING;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE
					&& status == START_DRAGGING) {
				// Moves the drag copy with the same clamping used for the drop.
				image.setPadding(
						Math.min(getWidth() - itemWidth,
								Math.max(0, (int) (event.getRawX() - initialX))),
						Math.min(getHeight() - itemHeight,
								Math.max(0, (int) (event.getRawY()
										- initialY))), 0, 0);
				image.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Moves a view along a straight line in 20 steps. doInBackground paces the steps, while
	 * onProgressUpdate sets margins on the UI thread. At the last step it sets the final margins,
	 * counts a success and swaps the background. A 3000 ms pause then follows before onPostExecute
	 * calls onAnimationEnded and the given listener.
	 */
	private void moveAnimating(final View view,
			final RelativeLayout.LayoutParams lParam, final int margin1l,
			final int margin1t, final int margin2l, final int margin2t,
			final MarginAnimationListener mal, final String cText) {
		new AsyncTask<String, String, String>() {
			private int max = 20;

			@Override
			protected void onPreExecute() {
				try {
					if (onStateChangeListener != null) {
						String[] data = nativeDataMapping.get(cText);
						onStateChangeListener.onAnimationStarted(data[0]
								+ " < " + data[1]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				try {
					int counter = Integer.parseInt(values[0]);
					if (counter < max) {
						// Weighted mean of start and end with integer division; from 660 to 340 at
						// step 5 this gives (1700 + 9900) / 20 = 580.
						int x = Math
								.round((margin2l * counter + margin1l
										* (max - counter))
										/ max);
						int y = Math
								.round((margin2t * counter + margin1t
										* (max - counter))
										/ max);
						lParam.setMargins(x, y, 0, 0);
						view.requestLayout();
					} else if (counter == max) {
						successCount++;
						lParam.setMargins(margin2l, margin2t, 0, 0);
						view.setBackgroundResource(R.drawable.button_opposite_column_2_background);
						onStateChangeListener.onScoreChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					// Twenty steps of 15 ms take about 300 ms in total.
					for (int i = 1; i <= max; i++) {
						publishProgress(Integer.toString(i));
						Thread.sleep(15);
					}
					// Holds the placed button for three seconds before the completion callbacks
					// run.
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (onStateChangeListener != null) {
						onStateChangeListener.onAnimationEnded();
					}
					mal.onAnimationCompleted();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public OnStateChangeListener getOnStateChangeListener() {
		return onStateChangeListener;
	}

	public void setOnStateChangeListener(
			OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}

	/**
	 * onAnimationStarted gets the caption at a drag start and an animation start. onAnimationEnded
	 * follows each drop and each animation, and onScoreChanged follows each drop and each animated
	 * placement. onGameCompleted fires when no further round of four fits.
	 */
	public interface OnStateChangeListener {
		void onAnimationStarted(String text);

		void onAnimationEnded();

		void onGameCompleted();

		void onScoreChanged();
	}

	public OnExampleListener getOnExampleListener() {
		return onExampleListener;
	}

	public void setOnExampleListener(OnExampleListener exampleListener) {
		this.onExampleListener = exampleListener;
	}

	/**
	 * Called once after every example answer has been placed.
	 */
	public interface OnExampleListener {
		void onExampleCompleted();
	}

	/**
	 * Starts the self-playing demo from the first entry; the counters are reset only when it
	 * completes with a listener set.
	 */
	public void showExample(List<String[]> data, Typeface typeface,
			float fontSize) {
		try {
			allData = data;
			roundCount = 0;
			this.fontSize = fontSize;
			this.typeface = typeface;
			lData = new ArrayList<String>();
			rData = new ArrayList<String>();
			showExampleData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as showData, except that answer buttons get no touch listener and the layout
	 * ends by starting the placement chain.
	 */
	private void showExampleData() {
		try {
			lData.clear();
			rData.clear();
			answeredMapping.clear();
			originalMapping.clear();
			nativeDataMapping.clear();
			mapping.clear();
			exampleDataIndex = 0;
			for (int i = roundCount * 4; i < (roundCount + 1) * 4; i++) {
				lData.add(allData.get(i)[0]);
				rData.add(allData.get(i)[1]);
				originalMapping.put(allData.get(i)[0], allData.get(i)[1]);
				nativeDataMapping.put(allData.get(i)[1], new String[] {
						allData.get(i)[2], allData.get(i)[3] });
			}
			roundCount++;

			Collections.shuffle(lData);
			Collections.shuffle(rData);

			removeAllViews();
			activeViews.clear();
			viewMapping.clear();
			if (lData != null && rData != null) {
				post(new Runnable() {
					@Override
					public void run() {
						try {
							dw1 = getWidth() / 50;
							dw2 = 17 * getWidth() / 50;
							dw3 = 33 * getWidth() / 50;

							int w = 8 * getWidth() / 25;
							float h = getHeight() / lData.size();

							for (int i = 0; i < lData.size(); i++) {

								Button button = new Button(getContext());
								button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										fontSize);
								button.setTypeface(typeface);
								button.setBackgroundResource(R.drawable.button_opposite_column_1_background);
								button.setTextColor(Color.BLACK);
								button.setDrawingCacheEnabled(true);
								button.setText(lData.get(i));
								addButton(button, w, dw1, i * h + h / 2F
										- fontSize / 2F);

								button = new Button(getContext());
								button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										fontSize);
								button.setTypeface(typeface);
								button.setBackgroundResource(R.drawable.button_opposite_column_3_background);
								button.setTextColor(Color.BLACK);
								button.setDrawingCacheEnabled(true);
								button.setText(rData.get(i));
								activeViews.add(button);

								viewMapping
										.put(button,
												new Point(
														Math.round(dw3),
														Math.round(i * h + h
																/ 2F
																- fontSize / 2F)));

								addButton(button, w, dw3, i * h + h / 2F
										- fontSize / 2F);
							}

							addImageView();
							// Stored before starting the chain, because each step reads it to
							// compute its target row.
							cellHeight = h;
							// Called directly to move the first button; each later button is moved
							// from the end of the previous animation.
							exampleMarginAnimationListener.onAnimationCompleted();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from moveAnimating's onPostExecute after the move and its pause have finished.
	 */
	public interface MarginAnimationListener {
		void onAnimationCompleted();
	}

}
