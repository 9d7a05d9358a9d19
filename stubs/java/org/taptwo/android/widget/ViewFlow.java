// Stand-in for the taptwo ViewFlow library's ViewFlow: shows one view of its Adapter at a time.
// A horizontal swipe goes to the next or previous page (wrapping round when cyclic); every page
// change is told to the ViewSwitchListener and the title indicator.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int position = -1;
	private View currentView;
	private boolean cyclic;
	private ViewSwitchListener viewSwitchListener;
	private TitleFlowIndicator indicator;
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showPage(position, false);
		}

		@Override
		public void onInvalidated() {
			showPage(position, false);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		position = -1;
		currentView = null;
		removeAllViews();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		showPage(0, true);
	}

	public void setSelection(int position) {
		showPage(position, true);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		viewSwitchListener = listener;
	}

	public void setFlowIndicator(TitleFlowIndicator indicator) {
		this.indicator = indicator;
		indicator.onPageShown(position);
	}

	/**
	 * Shows the page at the given position, kept inside the adapter's range. With notify, a
	 * change of page is reported to the listener.
	 */
	private void showPage(int newPosition, boolean notify) {
		int count = adapter != null ? adapter.getCount() : 0;
		if (count == 0) {
			newPosition = -1;
		} else {
			newPosition = Math.max(0, Math.min(count - 1, newPosition));
		}
		boolean changed = newPosition != position;
		position = newPosition;
		if (position < 0) {
			currentView = null;
			removeAllViews();
		} else {
			View view = adapter.getView(position, currentView, this);
			if (view != currentView) {
				removeAllViews();
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				currentView = view;
			}
		}
		if (indicator != null) {
			indicator.onPageShown(position);
		}
		if (notify && changed && position >= 0 && viewSwitchListener != null) {
			viewSwitchListener.onSwitched(currentView, position);
		}
	}

	/**
	 * One page forward (+1) or back (-1); past either end only when cyclic.
	 */
	private void snapBy(int step) {
		int count = adapter != null ? adapter.getCount() : 0;
		if (count == 0) {
			return;
		}
		int next = position + step;
		if (cyclic) {
			next = (next + count) % count;
		}
		if (next >= 0 && next < count) {
			showPage(next, true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (dragging && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// a swipe to the left shows the next page
				snapBy(dx < 0 ? 1 : -1);
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
