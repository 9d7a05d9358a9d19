/*
 * Robolectric tests of the alphabet section, driven through the app's screens and dialogs:
 * download and extraction of the letter files, cancel and offline handling, the letter grid and
 * pages with sound and mute, and the ten-question listening exercise. Every test starts the app
 * with a native language through AppTestSupport and taps the alphabet tile, whose click starts a
 * background task. The helpers note the completed-task count of AsyncTask's thread pool before
 * such a click and wait until it grows. The shadow media player records playback in played, so a
 * test can tell which sound the app last prepared.
 */
package com.miletor.fr;

import static com.miletor.fr.AppTestSupport.clickDialogButton;
import static com.miletor.fr.AppTestSupport.clickItem;
import static com.miletor.fr.AppTestSupport.latestDialog;
import static com.miletor.fr.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miletor.utils.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlphabetTest {
	/**
	 * Every data source the shadow media player prepares, in order; the last entry is the most
	 * recent sound.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	private FiftyLanguagesActivity activity;

	/**
	 * Runs before each test, so played records from the first sound on; each source gets media
	 * info of 100 ms duration and no preparation delay.
	 */
	@Before
	public void recordPlayback() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	/**
	 * Neither extracted files nor zips are present, so the tile asks to download; confirming
	 * downloads with a progress bar that reaches 100, then extracts, closes the dialog and opens
	 * tab 1.
	 */
	@Test
	public void firstTapDownloadsWithProgressExtractsAndOpensTheAlphabet() {
		activity = AppTestSupport.startWithLanguage("EN");
		deleteAlphabetFiles(true);
		tapAlphabetTile();
		assertEquals(activity.getString(R.string.alphabet_download_message), message(latestDialog()));
		// Waits for one more finished pool task; by then the progress dialog holds the final state
		// checked below.
		clickAndAwait(latestDialog().findViewById(R.id.button_left));

		Dialog progress = latestDialog();
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
		assertEquals("Extracting alphabet files...", message(progress));
		assertFalse(progress.isShowing());
		// The first and last letters, with both image variants and the sound, cover both ends of
		// the extracted set.
		for (String name : new String[] {"alphabet_FR01a.png", "alphabet_FR26b.png", "alphabet_FR01.mp3", "alphabet_FR26.mp3"}) {
			assertTrue(name, file(name).exists());
		}
		assertTrue(activity.findViewById(R.id.tab_1).isShown());
	}

	/**
	 * Three cases in one app run: kept zips only need extracting; a download cancelled from its
	 * progress dialog leaves nothing extracted and no tab; without an active network, confirming
	 * asks the user to go online.
	 */
	@Test
	public void keptZipsAreOnlyExtractedCancelStopsAndOfflineAsksToGoOnline() {
		activity = AppTestSupport.startWithLanguage("DE");
		// false keeps FRimages.zip and FRaudios.zip, so the dialog offers extraction instead of a
		// download.
		deleteAlphabetFiles(false);
		tapAlphabetTile();
		assertEquals(activity.getString(R.string.alphabet_extract_message), message(latestDialog()));
		clickAndAwait(latestDialog().findViewById(R.id.button_left));
		assertTrue(file("alphabet_FR26b.png").exists());
		assertTrue(activity.findViewById(R.id.tab_1).isShown());
		// Leaves the alphabet screen so the tile can be tapped again.
		activity.onBackPressed();
		settle();

		deleteAlphabetFiles(true);
		tapAlphabetTile();
		// Taken before the confirm click, so the wait covers the task that the center button of
		// the progress dialog cancels while it may still be running.
		long done = completedTasks();
		latestDialog().findViewById(R.id.button_left).performClick();
		latestDialog().findViewById(R.id.button_center).performClick();
		awaitTask(done);
		assertFalse(latestDialog().isShowing());
		assertFalse(file("alphabet_FR26b.png").exists());
		assertNull(activity.findViewById(R.id.tab_1));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity manager reports the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapAlphabetTile();
		clickAndAwait(latestDialog().findViewById(R.id.button_left));
		assertEquals(activity.getString(R.string.go_online_to_install_alphabet), message(latestDialog()));
		assertNull(activity.findViewById(R.id.tab_1));
	}

	/**
	 * The grid is child 1 of the flipper and lists 26 letters with their a images; a cell opens
	 * its page as child 0. Tapping the page image toggles between the a and b image, and the
	 * switch to b plays the letter's sound. Next and previous wrap from Z to A and back. Once
	 * sound is muted from the switch dialog, the toggle still changes the image but plays nothing.
	 */
	@Test
	public void gridOpensPagesThatWrapAndCycleImagesWithSoundUnlessMuted() {
		activity = AppTestSupport.startWithLanguage("EN");
		tapAlphabetTile();
		ViewAnimator pagesOrGrid = (ViewAnimator) activity.findViewById(R.id.main_view_flipper);
		assertEquals(1, pagesOrGrid.getDisplayedChild());
		GridView grid = (GridView) pagesOrGrid.findViewById(R.id.gridview);
		assertEquals(26, grid.getAdapter().getCount());
		for (int i = 0; i < 26; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			// i = 0 gives alphabet_FR01a.png, and i = 25 gives alphabet_FR26a.png.
			assertImage(String.format("alphabet_FR%02da.png", i + 1), cell.findViewById(R.id.list_image));
		}

		// Position 25 is the last letter, so the next button below must wrap to the first.
		grid.getAdapter().getView(25, null, grid).performClick();
		settle();
		assertEquals(0, pagesOrGrid.getDisplayedChild());
		assertPage("[zɛd] – zéro", "alphabet_FR26a.png");
		// the phonetics follow the text size setting, also on a page shown again
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("KEY_FONT_FACTOR_OTHETRS", 1.5f).commit();
		settle();
		// 1.5 times the base size from getTextSize0, within 0.01 pixel.
		assertEquals(activity.getTextSize0() * 1.5f, ((TextView) page().findViewById(R.id.tv_phonetics)).getTextSize(), 0.01f);
		page().findViewById(R.id.list_image).performClick();
		assertPage("[zɛd] – zéro", "alphabet_FR26b.png");
		// The newest played entry must be this letter's mp3, so the switch to the b image prepared
		// its sound.
		assertEquals(sound("alphabet_FR26.mp3"), played.get(played.size() - 1));
		page().findViewById(R.id.list_image).performClick();
		assertPage("[zɛd] – zéro", "alphabet_FR26a.png");

		page().findViewById(R.id.button_next).performClick();
		assertPage("[a] – ami", "alphabet_FR01a.png");
		page().findViewById(R.id.button_prev).performClick();
		assertPage("[zɛd] – zéro", "alphabet_FR26a.png");

		// The dialog's toggle reads sound off while sound is on; clicking it mutes.
		activity.findViewById(R.id.button_switch).performClick();
		TextView mute = (TextView) latestDialog().findViewById(R.id.button_toggle_mute);
		assertEquals(activity.getString(R.string.sound_off), mute.getText().toString());
		mute.performClick();
		// The size of played before the tap; if it is unchanged afterwards, no sound was prepared.
		int count = played.size();
		page().findViewById(R.id.list_image).performClick();
		settle();
		assertPage("[zɛd] – zéro", "alphabet_FR26b.png");
		assertEquals(count, played.size());
	}

	/**
	 * Ten listening questions on tab 2. Answering before hearing the sound only shows a toast.
	 * Each question plays a letter, and of the four slot images the one whose sound matches is
	 * right. The first question is answered wrong once, so the score reads 90 / 100.
	 */
	@Test
	public void exerciseAsksTenQuestionsAndShowsTheScore() {
		activity = AppTestSupport.startWithLanguage("EN");
		tapAlphabetTile();
		activity.findViewById(R.id.tab_2).performClick();
		settle();
		TextView serial = (TextView) activity.findViewById(R.id.tv_serial);
		assertEquals("1/10", serial.getText().toString());
		int[] slots = {R.id.relative_layout_1, R.id.relative_layout_2, R.id.relative_layout_3, R.id.relative_layout_4};
		activity.findViewById(slots[0]).performClick();
		assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.listen_sound_first), R.id.message_text_view));
		assertEquals("1/10", serial.getText().toString());

		for (int k = 1; k <= 10; k++) {
			activity.findViewById(R.id.top_image_button).performClick();
			// Gives the looper 200 ms so the tapped sound has been recorded in played before the
			// slots are compared.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			int right = -1;
			for (int s = 0; s < 4; s++) {
				// Each slot's first child has its image file name as tag; alphabet_FR07a.png
				// becomes alphabet_FR07.mp3, which is compared with the last sound played.
				String image = (String) ((ViewGroup) activity.findViewById(slots[s])).getChildAt(0).getTag();
				if (sound(image.replace("a.png", ".mp3")).equals(played.get(played.size() - 1))) {
					right = s;
				}
			}
			// A slot must match the sound, or the question cannot be answered.
			assertTrue(right >= 0);
			if (k == 1) {
				// The slot after the right one, wrapping from 3 to 0, is always wrong.
				View wrong = activity.findViewById(slots[(right + 1) % 4]);
				long done = completedTasks();
				wrong.performClick();
				assertEquals(R.drawable.red_bordered_background_gray, shadowOf(wrong.getBackground()).getCreatedFromResId());
				// The wrong answer's feedback runs as a pool task; waiting here keeps it apart
				// from the right answer's task.
				awaitTask(done);
			}
			View answer = activity.findViewById(slots[right]);
			long done = completedTasks();
			answer.performClick();
			assertEquals(R.drawable.green_bordered_background_gray, shadowOf(answer.getBackground()).getCreatedFromResId());
			// The serial advances only after the answer's task ends, so it still reads k right
			// after the click.
			assertEquals(k + "/10", serial.getText().toString());
			awaitTask(done);
			// Math.min caps the serial at 10: after the tenth answer it stays 10/10 while the
			// score dialog opens.
			assertEquals(Math.min(k + 1, 10) + "/10", serial.getText().toString());
		}
		Dialog score = latestDialog();
		assertTrue(score.isShowing());
		assertEquals(activity.getString(R.string.session_completed),
				((TextView) score.findViewById(R.id.title_text_view)).getText().toString());
		// The dialog text is the assertion message, so it is shown if the score differs.
		assertTrue(message(score), message(score).contains("90 / 100"));
		// The center button closes the exercise, after which tab_2 is gone from the hierarchy.
		clickDialogButton(R.id.button_center);
		assertNull(activity.findViewById(R.id.tab_2));
	}

	/**
	 * The tile's click starts a background task, so the count is taken before the click and the
	 * wait ends after one more task completes.
	 */
	private void tapAlphabetTile() {
		long done = completedTasks();
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.alphabet));
		awaitTask(done);
	}

	/** Clicks a view whose click starts a background task, and waits for that task. */
	private static void clickAndAwait(View view) {
		long done = completedTasks();
		view.performClick();
		awaitTask(done);
	}

	/**
	 * settle() can miss a task that a busy machine has handed to a worker thread that has not yet
	 * started it: wait until one more task has completed, then settle.
	 */
	private static void awaitTask(long done) {
		// At most 100 settles, each up to about 4 s of real time; if no task completes, it goes on
		// without failing and the assertions that follow decide.
		for (int i = 0; i < 100 && completedTasks() == done; i++) {
			settle();
		}
		settle();
	}

	private static long completedTasks() {
		// Tasks started with AsyncTask.execute run on this pool, so its completed count grows by
		// one per finished task.
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
	}

	/** Deletes the extracted alphabet files, and the downloaded zips too when asked. */
	private void deleteAlphabetFiles(boolean zips) {
		// file("x") only supplies the directory that FileUtils resolves names into; no file of
		// that name needs to exist.
		for (File f : file("x").getParentFile().listFiles()) {
			// The pattern matches FRimages.zip and FRaudios.zip and their TEMP_ forms; extracted
			// files start with alphabet_FR.
			if (f.getName().startsWith("alphabet_FR") || (zips && f.getName().matches("(TEMP_)?FR(images|audios)\\.zip"))) {
				// A failed delete fails the test, so a leftover file cannot make a later check
				// pass.
				assertTrue(f.delete());
			}
		}
	}

	private File file(String name) {
		return FileUtils.getFiftyLangFile(name, activity);
	}

	private DataSource sound(String name) {
		return DataSource.toDataSource(file(name).getAbsolutePath());
	}

	private View page() {
		// The first child of viewflow is the page on screen.
		return ((ViewGroup) activity.findViewById(R.id.viewflow)).getChildAt(0);
	}

	private void assertPage(String phonetics, String image) {
		assertEquals(phonetics, ((TextView) page().findViewById(R.id.tv_phonetics)).getText().toString());
		assertImage(image, page().findViewById(R.id.list_image));
	}

	private void assertImage(String name, View view) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
		// Robolectric's bitmap shadow records the path the bitmap was decoded from; it must be the
		// absolute path of the named file.
		assertEquals(file(name).getAbsolutePath(), shadowOf(drawable.getBitmap()).getCreatedFromPath());
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message_text_view)).getText().toString();
	}
}
