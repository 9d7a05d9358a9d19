// Stand-in for the taptwo ViewFlow library's TitleFlowIndicator: a TextView that shows the title
// of the page its ViewFlow shows.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView {

	private TitleProvider titleProvider;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setTitleProvider(TitleProvider titleProvider) {
		this.titleProvider = titleProvider;
	}

	/**
	 * Called by the ViewFlow whenever it shows a page; -1 when it shows none.
	 */
	void onPageShown(int position) {
		setText(titleProvider != null && position >= 0 ? titleProvider.getTitle(position) : null);
	}
}
