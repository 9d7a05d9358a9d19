/*
 * Draws a white rounded background and a list of WordCircle objects on a SurfaceView, animated by
 * a background thread and moved by touch. The thread runs from surfaceCreated until
 * surfaceDestroyed. Each frame it calls onDraw and, while the view is active, update on every
 * circle. addWordCircle places circles at a random position and speed. Touch picks the topmost
 * circle, holds it in STATE_FIX while pressed, and reports a short press to the
 * CircleClickListener by index.
 */
package com.miletor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class CustomSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	/**
	 * Sleep in milliseconds after each frame, which caps the loop at about 50 frames per second.
	 */
	private static final int DRAW_INTERVAL = 20;
	/**
	 * Squared distance: a press counts as a click only if the finger ends within 10 px of where it
	 * went down. A net move of 6 by 8 gives 36 + 64 = 100, which still clicks.
	 */
	private static final float DRAG_THRESHOLD_SQ = 100.0f;

	public class MySurfaceThread extends Thread {
		private SurfaceHolder myThreadSurfaceHolder;
		private CustomSurfaceView myThreadSurfaceView;
		private boolean myThreadRun = false;

		public MySurfaceThread(SurfaceHolder surfaceHolder,
				CustomSurfaceView surfaceView) {
			myThreadSurfaceHolder = surfaceHolder;
			myThreadSurfaceView = surfaceView;
		}

		public void setRunning(boolean b) {
			myThreadRun = b;
		}

		@Override
		public void run() {
			Canvas c;
			// The flag is read once per frame, so setRunning(false) stops the loop after the
			// current frame.
			while (myThreadRun) {
				c = null;
				try {
					c = myThreadSurfaceHolder.lockCanvas(null);
					synchronized (myThreadSurfaceHolder) {
						myThreadSurfaceView.onDraw(c);
						if (isActive) {
							for (WordCircle b : mBonks) {
								b.update();
							}
						}
						Thread.sleep(DRAW_INTERVAL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posting happens in finally so the canvas is released even if drawing or
					// sleeping throws. lockCanvas returns null when the surface is not ready.
					if (c != null) {
						myThreadSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	private MySurfaceThread thread;
	private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<WordCircle> mBonks = new ArrayList<WordCircle>();
	private float posX;
	private float posY;
	private CircleClickListener ccl;
	private int pressIndex;
	private float lpX;
	private float lpY;
	private boolean isActive;
	private int state;
	private WordCircle wc;
	private RectF bgRect;
	private float dpiFactor = 1.0f;

	@Override
	protected void onDraw(Canvas canvas) {
		if (bgRect == null) {
			bgRect = new RectF(0, 0, getWidth(), getHeight());
		}
		canvas.drawRoundRect(bgRect, 5 * dpiFactor, 5 * dpiFactor, bgPaint);
		if (isActive) {
			for (WordCircle b : mBonks) {
				b.draw(canvas);
			}
		}
	}

	/**
	 * @return the mBonks
	 */
	public List<WordCircle> getWordCircles() {
		// Returns the live list that the render thread iterates.
		return mBonks;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (ccl != null) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				wc = null;
				pressIndex = -1;
				posX = e.getX();
				posY = e.getY();
				lpX = posX;
				lpY = posY;
				// The search runs from the end because later circles are drawn on top, so the
				// visually topmost circle under the finger wins.
				for (int i = mBonks.size() - 1; i >= 0; i--) {
					WordCircle temp = mBonks.get(i);
					if (temp.isInCircle(posX, posY)) {
						pressIndex = i;
						wc = temp;
						state = wc.getState();
						// mark the touched circle as pressed
						wc.setState(WordCircle.STATE_FIX);
						break;
					}
				}
				return true;
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				if (pressIndex != -1 && wc != null) {
					float dx = e.getX() - posX;
					float dy = e.getY() - posY;
					wc.setState(state);
					if (dx * dx + dy * dy <= DRAG_THRESHOLD_SQ) {
						ccl.circleClicked(pressIndex);
					}
				}
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				if (pressIndex != -1 && wc != null) {
					// Moves by the delta since the previous event, not since ACTION_DOWN, then
					// stores this point for the next move.
					wc.move(e.getX() - lpX, e.getY() - lpY);
					lpX = e.getX();
					lpY = e.getY();
				}
			}
		}
		// Every event is consumed, even with no listener set.
		return true;
	}

	public CustomSurfaceView(Context context) {
		super(context);
		init();
	}
	public CustomSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getHolder().addCallback(this);
		thread = new MySurfaceThread(getHolder(), this);
		setFocusable(true);
		bgPaint.setColor(Color.WHITE);
		isActive = false;
	}

	public void setCircleClickListener(final CircleClickListener ccl) {
		this.ccl = ccl;
	}

	public void setDPIFactor(float dpiF) {
		dpiFactor = dpiF;
	}

	public synchronized void addWordCircle(String text, Typeface typeface,
			float fontSize, int gravity, float dpiFactor, int bgColor) {
		float r = WordCircle.getRadiouds(fontSize);
		
		// The centre lies at least r from each edge, between r and getWidth() - r.
		int x = (int) (r + Math.random() * (getWidth() - 2 * r));
		int y = (int) (r + Math.random() * (getHeight() - 2 * r));
		WordCircle wc = new WordCircle(text, typeface, fontSize, gravity, dpiFactor,
				bgColor, getWidth(), getHeight(), x, y);
		// vx is uniform in [-1, 1), and vy gets a random sign with magnitude sqrt(4 - vx²), so the
		// speed is always 2. For example, vx = 0.6 gives vy = ±1.908.
		double vx = 2 * Math.random() - 1;
		float vy = (float) ((Math.round(Math.random()) >= 1 ? 1 : -1) * Math.sqrt(4 - vx * vx));
		wc.setV(vx, vy);
		mBonks.add(wc);
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isCollidewithAny(WordCircle bonks) {
		// Stops at the first colliding circle. An empty list yields false.
		boolean ret = false;
		for (WordCircle c : mBonks) {
			if (c.collideWith(bonks)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// a finished thread cannot be restarted, so create a fresh one
		if (thread.getState() != Thread.State.NEW) {
			thread = new MySurfaceThread(getHolder(), this);
		}
		thread.setRunning(true);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// simply stop the thread here
		thread.setRunning(false);
	}
}
