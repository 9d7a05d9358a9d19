/*
 * Robolectric tests for the app's start and main menu. They cover the first start with no language
 * chosen and the native-language spinner. They also cover the saved-language dialog, the order of
 * the main grid tiles and the tab bar. Finally they cover the reset tile, which can also delete
 * downloaded lesson files, and the tiles that open the browser. Most steps go through
 * `AppTestSupport` to start the app, choose a language, click items and dialog buttons, and find
 * texts.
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

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miletor.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartChoosesTheLanguageAndOpensTheMainMenu() {
		// `startApp` starts without a chosen language, so the spinner for the native language is
		// on screen.
		FiftyLanguagesActivity activity = AppTestSupport.startApp();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_native_language);
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each spinner row is inflated from the adapter and must show a language code and a
			// flag drawable.
			View row = spinner.getAdapter().getView(i, null, spinner);
			codes.add(((TextView) row.findViewById(R.id.language_code_label)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.flag_image)).getDrawable());
		}
		// Only DE and EN are offered, in that order.
		assertEquals(List.of("DE", "EN"), codes);

		AppTestSupport.chooseLanguage(activity, "DE");
		// Choosing a language must show a message dialog with the saved-language text. Its center
		// button closes it and shows the grid.
		assertEquals(activity.getString(R.string.language_selection_saved),
				((TextView) latestDialog().findViewById(R.id.message_text_view)).getText().toString());
		clickDialogButton(R.id.button_center);

		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add((String) grid.getAdapter().getItem(i));
		}
		List<String> expected = new ArrayList<String>();
		// The grid labels must match these fifteen strings exactly, in this order, in the chosen
		// language.
		for (int id : new int[] {R.string.phrase_book, R.string.alphabet, R.string.number_1_to_100, R.string.vocabulary,
				R.string.play_game, R.string.opposites, R.string.language_quiz, R.string.download_bilingual_audios,
				R.string.translate, R.string.places_of_interest, R.string.reset_language_preferance,
				R.string.tab_study_plan, R.string.tab_your_score, R.string.emergency_numbers, R.string.tab_others}) {
			expected.add(activity.getString(id));
		}
		assertEquals(expected, labels);
	}

	@Test
	public void tabBarSwitchesTabsAndTheScoreTabCanBeSelectedFromCode() {
		FiftyLanguagesActivity activity = AppTestSupport.startWithLanguage("EN");
		View tabBar = activity.findViewById(R.id.tab_container);
		clickText(tabBar, "Study plan");
		assertShown(activity, "Your study plan is empty.");
		clickText(tabBar, "Others");
		assertShown(activity, activity.getString(R.string.text_size_settings));
		// Tab index 2 is the score tab. Selecting it from code must show the empty-score text.
		activity.setCurrentTabIndex(2);
		assertShown(activity, "You have no scores yet.");
		clickText(tabBar, "Learn");
		assertTrue(findText(activity.findViewById(R.id.tab_content), "Phrase book").isShown());
	}

	@Test
	public void resetLanguageBringsBackTheLanguageChoice() throws Exception {
		FiftyLanguagesActivity activity = AppTestSupport.startWithLanguage("DE");
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.reset_language_preferance));
		// With the right button, the language choice comes back. No file check is made on this
		// path.
		clickDialogButton(R.id.button_right);
		assertTrue(activity.findViewById(R.id.spinner_native_language).isShown());

		AppTestSupport.chooseLanguage(activity, "EN");
		clickDialogButton(R.id.button_center);
		File lessonFile = FileUtils.getFiftyLangFile("FR-B0001.mp3", activity);
		// A lesson file is made to exist so that the reset through the left button can be seen to
		// delete it.
		assertTrue(lessonFile.exists() || lessonFile.createNewFile());
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.reset_language_preferance));
		clickDialogButton(R.id.button_left);
		assertTrue(activity.findViewById(R.id.spinner_native_language).isShown());
		// After the left button, the language choice is shown again and the lesson file is gone.
		assertFalse(lessonFile.exists());
	}

	@Test
	public void translateTileAndBuyButtonOpenTheBrowser() {
		FiftyLanguagesActivity activity = AppTestSupport.startWithLanguage("DE");
		clickItem((GridView) activity.findViewById(R.id.gridview), "Translate");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The translate tile must start a VIEW intent with the translate site as its data.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://translate.google.com/"), intent.getData());
		activity.findViewById(R.id.button_buy).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("http://www.publisher.example/buybook.htm"), intent.getData());
		// Exactly two activities were started, so no third intent is recorded.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static void assertShown(FiftyLanguagesActivity activity, String text) {
		// Each tab check first settles pending work, then finds the text under `tab_content` and
		// requires it to be found and shown.
		settle();
		TextView view = findText(activity.findViewById(R.id.tab_content), text);
		assertNotNull(text, view);
		assertTrue(text, view.isShown());
	}
}
