/*
 * Helpers that start the app, choose a native language and click views and dialogs as a user
 * would. Each action is followed by settle(), so the main looper and the AsyncTask pool have run
 * out of work before the test checks anything. Lookups build adapter rows fresh and search the
 * view tree for text, so items off screen can be found too.
 */
package com.miletor.fr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miletor.utils.Utils;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user would, on the Robolectric host. The stub server must be running
 * (stubs/start-server.sh).
 */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/**
	 * Starts the launcher on a fresh install: Robolectric keeps the app's static fields from one
	 * test to the next, so the saved language codes are read again.
	 */
	public static FiftyLanguagesActivity startApp() {
		ReflectionHelpers.setStaticField(Utils.class, "ospcl", null);
		// The field is reset before the activity is built, since setup() runs the activity's
		// creation.
		FiftyLanguagesActivity activity = Robolectric.buildActivity(FiftyLanguagesActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Starts the app and picks the native language on the language choice: the main menu is shown. */
	public static FiftyLanguagesActivity startWithLanguage(String code) {
		FiftyLanguagesActivity activity = startApp();
		chooseLanguage(activity, code);
		clickDialogButton(R.id.button_center);
		return activity;
	}

	public static void chooseLanguage(FiftyLanguagesActivity activity, String code) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_native_language);
		for (int i = 0; i < spinner.getCount(); i++) {
			// A fresh row per position, built only to read its language code label.
			View row = spinner.getAdapter().getView(i, null, spinner);
			if (code.equals(((TextView) row.findViewById(R.id.language_code_label)).getText().toString())) {
				spinner.setSelection(i);
				// The listener is called with this row, so the selection is handled within this
				// call. The loop has no break, so every row with the code is selected in turn.
				AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
				listener.onItemSelected(spinner, row, i, i);
			}
		}
		settle();
		// Save is pressed even if no row matched, and the spinner then keeps its earlier
		// selection.
		activity.findViewById(R.id.button_save).performClick();
		settle();
	}

	/**
	 * Runs the main looper and lets background tasks finish, until nothing is left to do; then one
	 * frame (20 ms) passes, so that new views are laid out.
	 */
	public static void settle() {
		// Stops after five quiet passes in a row, or after 400 passes (about 4 s of sleeps); any
		// busy pass resets quiet to 0.
		for (int i = 0, quiet = 0; i < 400 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Real time for worker threads to progress, since idle() only runs the main
				// looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() && !tasksRunning() ? quiet + 1 : 0;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * getTaskCount counts every task handed to the pool, so it differs from the completed count
	 * while any task is queued or running.
	 */
	private static boolean tasksRunning() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return executor.getTaskCount() != executor.getCompletedTaskCount();
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	public static void clickDialogButton(int id) {
		latestDialog().findViewById(id).performClick();
		settle();
	}

	/** The view that shows exactly this text, or null. */
	public static TextView findText(View root, String text) {
		// Depth first, each node before its children, so the first match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the text, or the nearest clickable view that holds it. */
	public static void clickText(View root, String text) {
		click(findText(root, text));
	}

	/**
	 * Clicks the row of a list or grid that shows the text, whether it is on screen or not.
	 */
	public static void clickItem(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The row that the adapter builds is searched and clicked, not a view on screen.
			TextView view = findText(list.getAdapter().getView(i, null, list), text);
			if (view != null) {
				click(view);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private static void click(View view) {
		// Climbs to the nearest ancestor with a click listener; at the root, whose parent is not a
		// View, it clicks the root itself.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}
}
