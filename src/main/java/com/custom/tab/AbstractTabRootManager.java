/*
 * Keeps one tab's screens as a stack whose list order matches the ViewAnimator's child order, so
 * the last list entry is always the displayed child. Pushing adds a screen's view and shows it.
 * Popping calls the screen's onDestroy before its view is removed, and back then resumes whatever
 * is left on top. The back key and resume reach only the top screen, while configuration and
 * preference changes reach every screen of the tab.
 */
package com.custom.tab;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.miletor.fr.FiftyLanguagesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of screens of one tab, shown in the tab's ViewAnimator. Preference changes, the back
 * key, configuration changes and resume are handed on to the screens.
 */
public abstract class AbstractTabRootManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final FiftyLanguagesActivity activity;
	private final LayoutInflater layoutInflater;
	private final ViewAnimator viewAnimator;
	private final List<AbstractViewController> viewControllers = new ArrayList<AbstractViewController>();

	public AbstractTabRootManager(FiftyLanguagesActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator) {
		this.activity = activity;
		this.layoutInflater = layoutInflater;
		this.viewAnimator = viewAnimator;
		// Default SharedPreferences hold registered listeners only weakly, so this manager must
		// stay referenced elsewhere, as the activity's tab array does, or the callbacks stop.
		PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
	}

	public FiftyLanguagesActivity getActivity() {
		return activity;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	public ViewAnimator getViewAnimator() {
		return viewAnimator;
	}

	public int getViewControllerCount() {
		return viewControllers.size();
	}

	public AbstractViewController getTopViewController() {
		return viewControllers.isEmpty() ? null : viewControllers.get(viewControllers.size() - 1);
	}

	public void pushViewController(AbstractViewController viewController) {
		viewControllers.add(viewController);
		viewAnimator.addView(viewController.getView());
		// The new screen gets no onResume call here; it is shown because its view is now the last
		// child.
		viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
	}

	public void pushViewControllerClearingAll(AbstractViewController viewController) {
		while (!viewControllers.isEmpty()) {
			pop();
		}
		pushViewController(viewController);
	}

	/**
	 * Pops n screens (never the last one) and resumes the one below them.
	 */
	public void back(int n) {
		// With three screens, back(5) pops two and stops; back(0) pops none but still resumes the
		// top screen.
		for (int i = 0; i < n && viewControllers.size() > 1; i++) {
			pop();
		}
		viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
		getTopViewController().onResume();
	}

	private void pop() {
		AbstractViewController viewController = viewControllers.remove(viewControllers.size() - 1);
		viewController.onDestroy();
		viewAnimator.removeView(viewController.getView());
	}

	public boolean onBackPressed() {
		AbstractViewController top = getTopViewController();
		return top != null && top.onBackPressed();
	}

	public void onResume() {
		AbstractViewController top = getTopViewController();
		if (top != null) {
			top.onResume();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Iterates over a copy so a screen that pushes or pops during the callback does not
		// disturb the loop.
		for (AbstractViewController viewController : new ArrayList<AbstractViewController>(viewControllers)) {
			viewController.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (AbstractViewController viewController : new ArrayList<AbstractViewController>(viewControllers)) {
			viewController.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
}
