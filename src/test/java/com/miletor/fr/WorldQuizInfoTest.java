/*
 * Robolectric tests that drive the app's main activity through its tabs: the language quiz, world
 * info lists, emergency numbers, the Others rows, file deletion, volume and text size. Each test
 * starts the activity fresh with startWithLanguage. The helpers top() and list() find the screen
 * on top of the visible tab, and most steps click items in that screen's list. answer() reads a
 * quiz screen and works out the right option from the database rows. pausePasses() ends the quiz's
 * timed pause so the next step can be checked. After each test, stored scores and study plan rows
 * are deleted, so tests do not see each other's data.
 */
package com.miletor.fr;

import static com.miletor.fr.AppTestSupport.clickDialogButton;
import static com.miletor.fr.AppTestSupport.clickItem;
import static com.miletor.fr.AppTestSupport.clickText;
import static com.miletor.fr.AppTestSupport.findText;
import static com.miletor.fr.AppTestSupport.latestDialog;
import static com.miletor.fr.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miletor.utils.FileUtils;
import com.miletor.utils.Utils;
import com.miletor.viewcontrollers.LanguageQuizViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WorldQuizInfoTest {
	/**
	 * Index i in FIND and SHOW is the attribute index used by value() and shown(): 0 flag, 1
	 * country, 2 capital, 3 language. SHOW also has 4, the sample text.
	 */
	private static final String[] FIND = {"Find the flag", "Find the country", "Find the capital", "Find the language"};
	private static final String[] SHOW = {"Show the flag", "Show the country", "Show the capital", "Show the language",
			"Show the text"};
	/**
	 * These are the four answer views in screen order. answer() picks a wrong one as the next
	 * index after the right one, wrapping 3 to 0.
	 */
	private static final int[] OPTIONS = {R.id.text_view1, R.id.text_view2, R.id.text_view3, R.id.text_view4};
	private FiftyLanguagesActivity activity;

	/**
	 * Runs after every test on the activity that test started. It deletes the scores and the FR/EN
	 * study plan rows the tests may have written.
	 */
	@After
	public void removeScoresAndStudyPlan() {
		activity.getDatabaseAccessor().deleteScore(null);
		activity.getDatabaseAccessor().deleteFromStudyPlan("FR", "EN", null);
	}

	@Test
	public void everyQuizPairRunsOnAContinentAndOnAll() throws Exception {
		activity = AppTestSupport.startWithLanguage("EN");
		// Every country row from the "ALL" data. answer() searches these rows to tell which option
		// fits the prompt.
		List<String[]> countries = activity.getDatabaseAccessor().getLanguageQuizData("ALL");
		clickItem((GridView) activity.findViewById(R.id.gridview), "Language quiz");
		int pairs = 0;
		for (int find = 0; find < 4; find++) {
			for (int show = 0; show < 5; show++) {
				// A pair is skipped when both sides are the same attribute. The text prompt (show
				// 4) is only tried with find language (find 3). That gives 4×3 + 1 = 13 pairs, as
				// checked at the end.
				if (show == find || (show == 4 && find != 3)) {
					continue;
				}
				clickItem(list(), FIND[find]);
				clickItem(list(), SHOW[show]);
				clickItem(list(), "Australia");
				// A text quiz has 4 questions and the others have 5. The progress title is checked
				// as "q/n".
				int n = show == 4 ? 4 : 5;
				for (int q = 1; q <= n; q++) {
					// Only the first question is answered wrong once. A 5-question quiz then has 5
					// right out of 6 clicks, which is 83 %. A 4-question quiz has 4 of 5, which is
					// 80 %, as asserted below.
					answer(countries, find, show, q + "/" + n, q == 1);
				}
				Dialog nameDialog = latestDialog();
				// Only on the first pair: saving with the name field empty must keep the dialog
				// open and show a toast.
				if (pairs == 0) {
					clickDialogButton(R.id.button_left);
					assertTrue(nameDialog.isShowing());
					assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
				}
				// The first 12 pairs save a score under names P0 to P11. The 13th dismisses the
				// dialog with the right button, so 12 scores are expected at the end.
				if (pairs < 12) {
					((EditText) nameDialog.findViewById(R.id.name_field)).setText("P" + pairs);
					clickDialogButton(R.id.button_left);
					AdapterView<?> scores = list();
					// The test expects the score just saved in row 0 of the list shown after
					// saving.
					assertNotNull(findText(scores.getAdapter().getView(0, null, scores), "P" + pairs));
					assertNotNull(findText(scores.getAdapter().getView(0, null, scores), n == 5 ? "83 %" : "80 %"));
					clickText(activity.findViewById(R.id.tab_container), "Learn");
				} else {
					clickDialogButton(R.id.button_right);
				}
				assertFalse(nameDialog.isShowing());
				// The same pair is then asked over all countries. The progress denominator is the
				// size of that data: rows with a sentence for the text quiz, every country
				// otherwise.
				clickItem(list(), "All");
				answer(countries, find, show, "1/" + (show == 4 ? activity.getDatabaseAccessor().getLanguageQuizDataWithSentence("ALL")
						: countries).size(), true);
				// Three back steps leave the quiz for the list of FIND choices that the next pair
				// clicks in.
				activity.onBackPressed();
				activity.onBackPressed();
				activity.onBackPressed();
				settle();
				pairs++;
			}
		}
		assertEquals(13, pairs);
		assertEquals(12, activity.getDatabaseAccessor().getScore("20").size());
	}

	/**
	 * Answers the question shown (titled progress): first wrong when asked, which keeps it, then right, which
	 * shows the country and moves on.
	 */
	private void answer(List<String[]> countries, int find, int show, String progress, boolean wrongFirst) throws Exception {
		// Works on one quiz screen: the prompt is read from the top view and each option from its
		// own view, in the attributes of show and find.
		View quiz = top();
		TextView title = (TextView) quiz.findViewById(R.id.title_text_view);
		assertEquals(progress, title.getText().toString());
		String prompt = shown((TextView) quiz.findViewById(R.id.top_text_view), show);
		int right = -1;
		// An option is right when some country has that option as its find attribute and the
		// prompt as its show attribute. Several countries may match the same option, but two
		// different options may not, hence the -1-or-same check.
		for (int i = 0; i < 4; i++) {
			String option = shown((TextView) quiz.findViewById(OPTIONS[i]), find);
			for (String[] country : countries) {
				if (option.equals(value(country, find)) && prompt.equals(value(country, show))) {
					assertTrue(right == -1 || right == i);
					right = i;
				}
			}
		}
		assertTrue(right >= 0);
		TextView panel = (TextView) quiz.findViewById(R.id.bottom_country_view);
		if (wrongFirst) {
			// A wrong click must fill the bottom panel. After the pause, the same progress and
			// prompt must still be shown, meaning the question was not skipped.
			quiz.findViewById(OPTIONS[(right + 1) % 4]).performClick();
			assertFalse(panel.getText().toString().isEmpty());
			pausePasses();
			assertEquals(progress, title.getText().toString());
			assertEquals(prompt, shown((TextView) quiz.findViewById(R.id.top_text_view), show));
		}
		quiz.findViewById(OPTIONS[right]).performClick();
		boolean fits = false;
		for (String[] country : countries) {
			// After the right click, the panel must hold the country name (column 1) of a row
			// whose show attribute equals the prompt.
			fits |= country[1].equals(panel.getText().toString()) && prompt.equals(value(country, show));
		}
		assertTrue(fits);
		pausePasses();
		// Once the pause is over the panel is cleared for the next question.
		assertEquals("", panel.getText().toString());
	}

	/** A country's attribute: flag (its raw resource name), country, capital, language, sample text. */
	private static String value(String[] country, int attribute) {
		// Attribute 0 is "f" plus column 0, compared with the flag's resource entry name. The
		// others map to columns 1, 4, 5 and 6. For example, attribute 2 (capital) reads
		// country[4].
		return attribute == 0 ? "f" + country[0] : country[new int[] {0, 1, 4, 5, 6}[attribute]];
	}

	/**
	 * Returns the view's text in the form value() builds for the same attribute.
	 */
	private static String shown(TextView view, int attribute) {
		if (attribute == 0) {
			// Flags are backgrounds, so Robolectric's ShadowDrawable gives the resource id the
			// drawable came from, and its entry name is compared.
			ShadowDrawable flag = Shadow.extract(view.getBackground());
			return view.getResources().getResourceEntryName(flag.getCreatedFromResId());
		}
		return view.getText().toString();
	}

	/** The quiz keeps its answer on screen for a while (a sleep in its background task): that time passes. */
	private static void pausePasses() throws InterruptedException {
		// Polls up to 500 times, 5 ms apart (about 2.5 s plus scan time), for a thread whose top
		// frame is sleep and whose stack mentions LanguageQuizViewController. Interrupting it ends
		// the sleep early, and settle() then runs the work that follows.
		for (int i = 0; i < 500; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = e.getValue();
				if (stack.length > 0 && "sleep".equals(stack[0].getMethodName()) && Arrays.toString(stack)
						.contains(LanguageQuizViewController.class.getName())) {
					e.getKey().interrupt();
					settle();
					return;
				}
			}
			Thread.sleep(5);
		}
		// Fails when the quiz never started its pause.
		throw new AssertionError("no pause");
	}

	@Test
	public void learnAboutTheWorldListsTheCountriesAndAsksToGoOnlineWhenOffline() {
		activity = AppTestSupport.startWithLanguage("DE");
		clickItem((GridView) activity.findViewById(R.id.gridview), "Language quiz");
		clickItem(list(), "Learn about the world");
		clickItem(list(), "Europe");
		AdapterView<?> list = list();
		// The DE setup lists 9 countries for Europe.
		assertEquals(9, list.getAdapter().getCount());
		View row = row(list, "Switzerland");
		assertEquals("Capital: Bern", text(row, R.id.capital_name));
		assertEquals("Languages: [German, French, Italian, Romansh]", text(row, R.id.language_names));
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.flag_image)).getDrawable());
		// In this list the row's button container is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.buttons_container).getVisibility());

		activity.onBackPressed();
		activity.onBackPressed();
		settle();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app counts as offline, so opening the screen again asks to go
		// online.
		shadowOf(cm).setActiveNetworkInfo(null);
		clickItem(list(), "Learn about the world");
		assertEquals("Please go online to use all features.", text(latestDialog().getWindow().getDecorView(),
				R.id.message_text_view));
		// The left button opens the wireless settings screen. The right button further down goes
		// on offline, and the continent list still works.
		clickDialogButton(R.id.button_left);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		clickItem(list(), "Learn about the world");
		clickDialogButton(R.id.button_right);
		clickItem(list(), "South America");
		assertEquals("Capital: Brasília", text(row(list(), "Brazil"), R.id.capital_name));
	}

	@Test
	public void emergencyNumbersListTheCountriesOfAContinent() {
		activity = AppTestSupport.startWithLanguage("EN");
		clickItem((GridView) activity.findViewById(R.id.gridview), "Emergency numbers");
		clickItem(list(), "Europe");
		View row = row(list(), "France");
		assertEquals("Police: 17", text(row, R.id.tv_police));
		assertEquals("Fire brigade: 18", text(row, R.id.tv_fire));
		assertEquals("Ambulance: 15", text(row, R.id.tv_medical));
		assertEquals("Calling code: +33", text(row, R.id.tv_country_code));
		// Emergency rows reuse a layout with a capital field, which must stay hidden here.
		assertEquals(View.GONE, row.findViewById(R.id.capital_name).getVisibility());
		activity.onBackPressed();
		clickItem(list(), "All");
		// "All" lists the 39 countries of the data.
		assertEquals(39, list().getAdapter().getCount());
	}

	@Test
	public void everyInfoRowDoesItsAction() throws Exception {
		activity = AppTestSupport.startWithLanguage("EN");
		clickText(activity.findViewById(R.id.tab_container), "Others");
		assertEquals("http://www.courses.example/grammar/FR_EN.htm", browsed("French grammar"));
		assertEquals("http://www.bookshop.example/book2/buybook.htm", browsed("Buy the book"));
		assertEquals("http://www.disclaimer.de/disclaimer.htm", browsed("Disclaimer"));
		String[][] pages = {{"Pronunciation", "pronunciataion/FR.htm"}, {"Help", "html/help_en.html"},
				{"Imprint", "html/impressum.html"}};
		for (String[] page : pages) {
			clickItem(list(), page[0]);
			assertEquals("file:///android_asset/" + page[1],
					shadowOf((WebView) top().findViewById(R.id.web_view)).getLastLoadedUrl());
			// Opening the asset fails with an exception if the file the page loads is not in the
			// app's assets.
			activity.getAssets().open(page[1]).close();
			activity.onBackPressed();
		}
		// These rows start other activities rather than opening a screen in the tab.
		assertEquals(DeleteFiles2.class.getName(), started("Delete files").getComponent().getClassName());
		assertEquals(VolumePreferencesActivity2.class.getName(), started("Volume").getComponent().getClassName());
		// Text size opens a screen in the tab; its slider shows it is the right one.
		clickItem(list(), "Text size");
		assertNotNull(top().findViewById(R.id.other_font_size));
	}

	@Test
	public void deleteFilesAsksThenDeletesTheFilesOfEveryListedLanguage() throws Exception {
		activity = AppTestSupport.startWithLanguage("EN");
		clickText(activity.findViewById(R.id.tab_container), "Others");
		Intent intent = started("Delete files");
		List<File> zips = new ArrayList<File>();
		// Lesson zips of several languages. images.zip is not a lesson file and must survive every
		// deletion.
		for (String name : new String[] {"FR01.zip", "ENmp3.zip", "DEFR-001.zip", "DEmp3.zip"}) {
			zips.add(touch(name));
		}
		File other = touch("images.zip");

		// The right button cancels: every zip stays, and the screen finishes (deleteFiles checks
		// this).
		deleteFiles(intent, "Delete all files?", R.id.button_right);
		for (File zip : zips) {
			assertTrue(zip.exists());
		}
		// The left button deletes every listed language's files. Afterwards the screen reports
		// that no lesson files are left, and the center button closes it.
		Activity screen = deleteFiles(intent, "Delete all files?", R.id.button_left);
		for (File zip : zips) {
			assertFalse(zip.getName(), zip.exists());
		}
		assertTrue(other.exists());
		assertEquals(activity.getString(R.string.no_lesson_files_in_sd_card), message());
		clickDialogButton(R.id.button_center);
		assertTrue(screen.isFinishing());

		// With only one language's file present, the question names that language instead of
		// asking about all files.
		File single = touch("DEmp3.zip");
		deleteFiles(intent, "Delete the files of Deutsch?", R.id.button_left);
		assertFalse(single.exists());
		assertEquals(activity.getString(R.string.no_lesson_files_in_sd_card), message());
	}

	private Activity deleteFiles(Intent intent, String question, int button) {
		// Opens the delete screen with the same intent the Others row started, then waits for its
		// question dialog.
		Activity screen = Robolectric.buildActivity(DeleteFiles2.class, intent).setup().get();
		settle();
		assertEquals(question, message());
		clickDialogButton(button);
		// Only the right button finishes the screen at once; after the left one it stays open to
		// show its result.
		assertEquals(button == R.id.button_right, screen.isFinishing());
		return screen;
	}

	private File touch(String name) throws Exception {
		File file = FileUtils.getFiftyLangFile(name, activity);
		// An existing file is reused; otherwise an empty one is created. The assertion fails if
		// neither works.
		assertTrue(file.exists() || file.createNewFile());
		return file;
	}

	@Test
	public void volumeSliderSavesTheLoudnessThatPlaybackUses() throws Exception {
		activity = AppTestSupport.startWithLanguage("EN");
		clickText(activity.findViewById(R.id.tab_container), "Others");
		Robolectric.buildActivity(VolumePreferencesActivity2.class, started("Volume")).setup();
		AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals("100", text(dialog.getWindow().getDecorView(), R.id.current_value));
		SeekBar slider = (SeekBar) dialog.findViewById(R.id.seek_bar);
		assertEquals(100, slider.getMax());
		// Progress 40 out of a maximum of 100. The positive button saves it as 40 under
		// "volumePreference".
		slider.setProgress(40);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(activity).getInt("volumePreference", -1));

		File sound = touch("FR-B0001.mp3");
		// Registers the file with ShadowMediaPlayer (1000 ms long, no preparation delay) so the
		// player can be prepared on this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = Utils.playFile(sound, activity, null);
		// The saved 40 of 100 becomes a player volume of 0.4.
		assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
		Utils.stopPlaying();
	}

	@Test
	public void textSizeChangesTheThreeFactorsAndOpenScreensResize() {
		activity = AppTestSupport.startWithLanguage("EN");
		// Puts one FR/EN row in the study plan so the Study plan tab has a row 0 to measure. The
		// change time is stamped as well.
		activity.getDatabaseAccessor().insertIntoStudyPlan("FR", "EN", "1", "Bonjour", "Hello");
		Utils.putValue("STUDY_PLAN_DATA_CHANGED_TIME", System.currentTimeMillis());
		settle();
		View tabs = activity.findViewById(R.id.tab_container);
		clickText(tabs, "Others");
		// This title belongs to the Others screen opened before Text size. It is measured later to
		// show that screens already open are resized too.
		TextView infoTitle = (TextView) top().findViewById(R.id.title_text_view);
		clickItem(list(), "Text size");
		View screen = top();
		((SeekBar) screen.findViewById(R.id.other_font_size)).setProgress(100);
		((SeekBar) screen.findViewById(R.id.native_font_size)).setProgress(30);
		((SeekBar) screen.findViewById(R.id.learning_font_size)).setProgress(70);
		settle();
		// Each factor here equals 0.5 + progress/100: 100 gives 1.5 (shown as 150%), 30 gives 0.8
		// and 70 gives 1.2.
		assertEquals("Text size of other texts: 150%", text(screen, R.id.other_font_label));
		assertEquals(1.5f, activity.getOtherTextFontSizeFactor(), 0.001f);
		assertEquals(0.8f, activity.getNativeLangFontSizeFactor(), 0.001f);
		assertEquals(1.2f, activity.getLearningLangFontSizeFactor(), 0.001f);
		// Titles use getTextSize3 scaled by the other-text factor. In the plan row, the learning
		// text (Bonjour) and the native text (Hello) use getTextSize5 scaled by their own factors.
		float title = activity.getTextSize3() * 1.5f;
		assertEquals(title, ((TextView) screen.findViewById(R.id.title_text_view)).getTextSize(), 0.01f);
		assertEquals(title, infoTitle.getTextSize(), 0.01f);

		clickText(tabs, "Study plan");
		AdapterView<?> plan = list();
		View row = plan.getAdapter().getView(0, null, plan);
		assertEquals(activity.getTextSize5() * 1.2f, findText(row, "Bonjour").getTextSize(), 0.01f);
		assertEquals(activity.getTextSize5() * 0.8f, findText(row, "Hello").getTextSize(), 0.01f);
	}

	private String browsed(String label) {
		Intent intent = started(label);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData().toString();
	}

	/**
	 * Clicks a row and returns the one activity it started. The null check fails if the click
	 * started more than one.
	 */
	private Intent started(String label) {
		clickItem(list(), label);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNull(shadowOf(activity).getNextStartedActivity());
		return intent;
	}

	private String message() {
		return text(latestDialog().getWindow().getDecorView(), R.id.message_text_view);
	}

	/** The screen on top of the tab shown. */
	private View top() {
		// Each tab has a ViewAnimator in tab_content, and only the current tab's is visible. Its
		// current view is the screen on top. The method returns null when no child is visible.
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.tab_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return ((ViewAnimator) content.getChildAt(i)).getCurrentView();
			}
		}
		return null;
	}

	private AdapterView<?> list() {
		return (AdapterView<?>) top().findViewById(R.id.list_view);
	}

	/**
	 * Builds each row view from the adapter and returns the first one that contains the text. It
	 * throws if no row has it.
	 */
	private static View row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, text) != null) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
