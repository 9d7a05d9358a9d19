/*
 * Base for one tab screen: it inflates its layout once and forwards context lookups and stack
 * moves to the owning AbstractTabRootManager, which in turn calls the lifecycle hooks at the
 * bottom of the class.
 */
package com.custom.tab;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.miletor.fr.FiftyLanguagesActivity;

/**
 * One screen of a tab. The layout is inflated before the subclass constructor body runs; the
 * screen is shown by pushing it on its tab's AbstractTabRootManager.
 */
public abstract class AbstractViewController {
	private final AbstractTabRootManager tabRootManager;
	private final View view;

	public AbstractViewController(AbstractTabRootManager tabRootManager, int layoutId) {
		this.tabRootManager = tabRootManager;
		// Inflated without a parent, so the layout parameters of the XML root are dropped; because
		// this runs in the super constructor, subclasses can call findViewById from their own
		// constructors.
		this.view = tabRootManager.getLayoutInflater().inflate(layoutId, null);
	}

	public FiftyLanguagesActivity getActivity() {
		return tabRootManager.getActivity();
	}

	public AbstractTabRootManager getTabRootManager() {
		return tabRootManager;
	}

	public View getView() {
		return view;
	}

	public View findViewById(int id) {
		return view.findViewById(id);
	}

	public Resources getResources() {
		return getActivity().getResources();
	}

	public String getString(int id) {
		return getActivity().getString(id);
	}

	public SharedPreferences getSharedPreferences() {
		// These are the same default preferences the tab manager listens to, so writes made here
		// come back through onSharedPreferenceChanged to every screen of the tab.
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void pushViewController(AbstractViewController viewController) {
		tabRootManager.pushViewController(viewController);
	}

	public void pushViewControllerClearingAll(AbstractViewController viewController) {
		tabRootManager.pushViewControllerClearingAll(viewController);
	}

	/**
	 * Pops this screen.
	 */
	public void finish() {
		// On a tab's only screen nothing is popped, and the same screen just gets onResume again.
		tabRootManager.back(1);
	}

	/**
	 * Pops n screens from the top of this tab.
	 */
	public void back(int n) {
		tabRootManager.back(n);
	}

	/**
	 * Returns true when the back key was handled: by default the screen is popped unless it is
	 * the tab's first one.
	 */
	public boolean onBackPressed() {
		// Returning false on the first screen lets the activity run its own back handling.
		if (tabRootManager.getViewControllerCount() > 1) {
			finish();
			return true;
		}
		return false;
	}

	/** Called when the screen is popped. */
	public void onDestroy() {
	}

	/** Called when the screen is shown again after the one above it was popped, or the app resumes. */
	public void onResume() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
