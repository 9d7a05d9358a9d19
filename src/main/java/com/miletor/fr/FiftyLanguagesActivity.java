/*
 * Builds the main screen: one ViewAnimator per tab, stacked in a shared FrameLayout, and one
 * indicator per tab in the bar, with only the selected tab's animator visible. Tab 0 gets a
 * FiftyLangTRM, and the other three get a plain manager with a fixed root screen. The activity
 * forwards back, resume and configuration events to the tab managers and owns the DatabaseAccessor
 * that screens reach through getActivity. It also runs background downloads that a newer call or
 * onDestroy can cancel.
 */
package com.miletor.fr;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.vending.billing.BillingService;
import com.custom.tab.AbstractTabRootManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miletor.utils.Canceller;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadInfo;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;
import com.miletor.viewcontrollers.InfoViewController;
import com.miletor.viewcontrollers.ScoreViewController;
import com.miletor.viewcontrollers.StudyPlanViewController;

import java.util.List;

/**
 * The launcher: four tabs (learn, study plan, your score, others), each a stack of screens shown
 * in its own ViewAnimator, with a tab bar below them.
 */
public class FiftyLanguagesActivity extends FragmentActivity {
	private static final int[] TAB_ICONS = new int[] {R.drawable.custom_tab_0, R.drawable.custom_tab_1,
			R.drawable.custom_tab_2, R.drawable.custom_tab_3};

	private LinearLayout tabContainer;
	private int currentTabIndex;
	private final AbstractTabRootManager[] tabRootManagers = new AbstractTabRootManager[4];
	private DatabaseAccessor databaseAccessor;
	private Canceller downloadCanceller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both helpers are set up first because the tab titles below come from StringUtils.
		Utils.init(this);
		StringUtils.init(getResources());
		// The Application context is passed, so the helper does not hold on to this activity.
		databaseAccessor = new DatabaseAccessor(getApplicationContext());
		setContentView(R.layout.main);

		String[] titles = new String[] {StringUtils.getStringTabLearn(), StringUtils.getStringTabStudyPlan(),
				StringUtils.getStringTabYourScore(), StringUtils.getStringTabOthers()};
		LayoutInflater inflater = getLayoutInflater();
		FrameLayout tabContent = (FrameLayout) findViewById(R.id.tab_content);
		tabContainer = (LinearLayout) findViewById(R.id.tab_container);
		for (int i = 0; i < tabRootManagers.length; i++) {
			ViewAnimator viewAnimator = new ViewAnimator(this);
			tabContent.addView(viewAnimator);
			if (i == 0) {
				tabRootManagers[i] = new FiftyLangTRM(this, inflater, viewAnimator, 0);
			} else {
				// An empty anonymous subclass, since AbstractTabRootManager is abstract; it keeps
				// all the base behavior.
				tabRootManagers[i] = new AbstractTabRootManager(this, inflater, viewAnimator) {
				};
			}
			View indicator = inflater.inflate(R.layout.tab_indicator, tabContainer, false);
			((ImageView) indicator.findViewById(R.id.tab_image)).setImageResource(TAB_ICONS[i]);
			((TextView) indicator.findViewById(R.id.tab_label)).setText(titles[i]);
			final int tabIndex = i;
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTabIndex(tabIndex);
				}
			});
			// Indicator i becomes child i of the bar, which setCurrentTabIndex relies on when it
			// selects children by tab index.
			tabContainer.addView(indicator);
		}
		// Root screens are pushed only after all four managers exist; tab 0 is not given one here.
		tabRootManagers[1].pushViewController(new StudyPlanViewController(tabRootManagers[1]));
		tabRootManagers[2].pushViewController(new ScoreViewController(tabRootManagers[2]));
		tabRootManagers[3].pushViewController(new InfoViewController(tabRootManagers[3]));
		// Runs after the loop because it touches every indicator and animator.
		setCurrentTabIndex(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the visible tab's top screen is resumed.
		tabRootManagers[currentTabIndex].onResume();
	}

	@Override
	protected void onDestroy() {
		if (downloadCanceller != null) {
			// Stops a running download before the activity goes away.
			downloadCanceller.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!tabRootManagers[currentTabIndex].onBackPressed()) {
			// Reached when the tab's top screen does not consume the key, e.g. on a tab's root
			// screen, so the activity's default back behavior applies.
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every tab is told, not only the visible one, so hidden screens are up to date when they
		// are shown.
		for (AbstractTabRootManager tabRootManager : tabRootManagers) {
			tabRootManager.onConfigurationChanged(newConfig);
		}
	}

	public void setCurrentTabIndex(int index) {
		currentTabIndex = index;
		for (int i = 0; i < tabRootManagers.length; i++) {
			// GONE keeps hidden animators out of layout in the shared FrameLayout, and only the
			// chosen indicator is marked as selected.
			tabRootManagers[i].getViewAnimator().setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabContainer.getChildAt(i).setSelected(i == index);
		}
	}

	public void hideTabWidget() {
		tabContainer.setVisibility(View.GONE);
	}

	public void showTabWidget() {
		tabContainer.setVisibility(View.VISIBLE);
	}

	public DatabaseAccessor getDatabaseAccessor() {
		return databaseAccessor;
	}

	public boolean isLicensed(String languageCode) {
		// A language counts as licensed when BillingService reports the product id that Utils maps
		// its code to as bought.
		return BillingService.isPurchased(Utils.getProductId(languageCode));
	}

	/**
	 * A bought product stamps IN_APP_PURCHASED_ITEM_CHANGED_TIME, which the locked screens listen to.
	 */
	public void requestPurchase(String productId) {
		if (BillingService.requestPurchase(this, productId)) {
			Utils.putValue("IN_APP_PURCHASED_ITEM_CHANGED_TIME", System.currentTimeMillis());
			DialogUtils.showToast(this, StringUtils.getStringPurchaseCompleted(), Toast.LENGTH_LONG);
		}
	}

	public boolean isPlayServiceAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	public int getStartCount() {
		return FileUtils.getStartCount();
	}

	/**
	 * Counts one more use and returns the new count.
	 */
	public int updateCounter() {
		// Reads the count, adds one and writes it back, e.g. a stored 4 becomes 5 and 5 is
		// returned.
		int count = FileUtils.getStartCount() + 1;
		FileUtils.setStartCount(count);
		return count;
	}

	/**
	 * Downloads and extracts the files in the background. A new call stops the downloads of the
	 * previous one, so an empty list just stops them.
	 */
	public void downloadAndUnzipFiles(final List<DownloadInfo> downloadInfos) {
		if (downloadCanceller != null) {
			downloadCanceller.cancel();
		}
		// Each run gets its own Canceller, captured by the task, so cancelling an older run never
		// reaches the new one.
		final Canceller canceller = new Canceller();
		downloadCanceller = canceller;
		// The thread-pool executor lets the download run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					FileUtils.downloadAndExtractZippedFiles(downloadInfos, FiftyLanguagesActivity.this,
							PreferenceManager.getDefaultSharedPreferences(FiftyLanguagesActivity.this), canceller);
				} catch (Exception e) {
					// Errors are only printed; the caller gets no result or callback.
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public float getTextSize0() {
		// getDimension gives the value in pixels for the current display, already scaled.
		return getResources().getDimension(R.dimen.text_size_0);
	}

	public float getTextSize1() {
		return getResources().getDimension(R.dimen.text_size_1);
	}

	public float getTextSize2() {
		return getResources().getDimension(R.dimen.text_size_2);
	}

	public float getTextSize3() {
		return getResources().getDimension(R.dimen.text_size_3);
	}

	public float getTextSize4() {
		return getResources().getDimension(R.dimen.text_size_4);
	}

	public float getTextSize5() {
		return getResources().getDimension(R.dimen.text_size_5);
	}

	public float getTextSize6() {
		return getResources().getDimension(R.dimen.text_size_6);
	}

	public float getTextSizeButtonDefault() {
		return getResources().getDimension(R.dimen.text_size_button_default);
	}

	public float getTextSizeTextViewDefault() {
		return getResources().getDimension(R.dimen.text_size_text_view_default);
	}

	public float getOtherTextFontSizeFactor() {
		// The factors come from the default preferences under fixed keys, with the Constants
		// defaults when they were never set.
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat("KEY_FONT_FACTOR_OTHETRS", Constants.DEFAULT_FONT_FACTOR_OTHETRS);
	}

	public float getNativeLangFontSizeFactor() {
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat("KEY_FONT_FACTOR_NATIVE_LANGUAGE", Constants.DEFAULT_FONT_FACTOR_NATIVE_LANGUAGE);
	}

	public float getLearningLangFontSizeFactor() {
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat("KEY_FONT_FACTOR_LEARNING_LANGUAGE", Constants.DEFAULT_FONT_FACTOR_LEARNING_LANGUAGE);
	}
}
