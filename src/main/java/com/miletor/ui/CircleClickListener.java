package com.miletor.ui;

/**
 * Told by CustomSurfaceView which word circle was tapped.
 */
public interface CircleClickListener {
	void circleClicked(int index);
}
