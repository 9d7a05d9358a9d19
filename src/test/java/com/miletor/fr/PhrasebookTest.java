/*
 * Robolectric tests for the phrase book, with German as the chosen language and French as the
 * language learnt. Each screen replaces the last inside the first tab's ViewAnimator: top returns
 * its current view, and text reads a TextView there. Navigation is chained: openOption picks a
 * phrase book option, openLesson adds a block and a lesson, and openTest adds one of the four
 * games. Every MediaPlayer created is collected in players, in order, so assertPlaying checks the
 * newest one. Audio lasts 500 ms, so idle can move the looper past a phrase's end. drop, tap and
 * touch build MotionEvents for the games, and saveScoreAs ends each game.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;
import android.webkit.WebView;

import com.android.vending.billing.BillingService;
import com.miletor.ui.CustomSurfaceView;
import com.miletor.ui.WordCircle;
import com.miletor.utils.FileUtils;
import com.miletor.utils.HttpUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;
import com.miletor.viewcontrollers.WordlistPreferencesViewController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Phrase book: lesson blocks and lists, word list, flash cards and the four lesson tests. */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookTest {
	/**
	 * Set by openOption, so every test must open an option before top or text is used.
	 */
	private FiftyLanguagesActivity activity;
	/**
	 * Filled by the create listener in creation order, so the last element is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// every audio file plays for half a second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records each player the app creates; tests count these to prove that no new phrase
		// started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void freeBlocksOpenAndALockedBlockOffersThePurchase() {
		openOption(0);
		ListView blocks = (ListView) top().findViewById(R.id.list_view);
		assertEquals(10, blocks.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			View row = blocks.getAdapter().getView(i, null, blocks);
			// Only blocks 0, 3 and 6 (001-010, 031-040, 061-070) show flipper child 1; every other
			// block shows child 0 and is locked.
			boolean open = i == 0 || i == 3 || i == 6;
			assertEquals(open ? 1 : 0, ((ViewFlipper) row.findViewById(R.id.view_flipper)).getDisplayedChild());
		}
		for (String block : new String[] {"001-010", "031-040", "061-070"}) {
			clickItem(blocks, block);
			assertEquals("Lessons " + block, text(R.id.title_text_view));
			top().findViewById(R.id.button_go_to_lseeon_index).performClick();
			settle();
		}
		clickItem(blocks, "011-020");
		// Buying records the product id with BillingService but grants no licence, so French stays
		// unlicensed.
		latestDialog().findViewById(R.id.buy_this_button).performClick();
		settle();
		assertEquals(Utils.getProductId("FR"), BillingService.getLastRequestedProductId());
		assertFalse(activity.isLicensed("FR"));
		// The locked block offers the purchase again, and "Not now" leaves the lesson index on
		// screen.
		clickItem(blocks, "011-020");
		assertTrue(latestDialog().isShowing());
		assertNotNull(latestDialog().findViewById(R.id.not_now_button));
		latestDialog().findViewById(R.id.not_now_button).performClick();
		settle();
		assertFalse(latestDialog().isShowing());
		assertNotNull(top().findViewById(R.id.tv_choose_a_lesson));
		clickItem(blocks, "061-070");
		// Block 061-070 is free, and its lesson "Gefühle" has 20 phrases.
		clickItem((GridView) top().findViewById(R.id.gridview), "Gefühle");
		assertEquals(20, ((ListView) top().findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void lessonListShowsTenLessonsAndOpensTheChosenOption() {
		openOption(0);
		// the fifth lesson list asks for a rating
		Utils.putValue("KEY_APP_START_COUNTER", 4);
		clickItem((ListView) top().findViewById(R.id.list_view), "001-010");
		Dialog rating = null;
		// Keeps the last shown dialog that has a rating bar, since other dialogs may also be in
		// the shown list.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			rating = d.findViewById(R.id.rating_bar) != null ? d : rating;
		}
		rating.findViewById(R.id.never_ask_button).performClick();
		assertFalse(rating.isShowing());
		// "Never ask" stores false under the rating key; the default of true would show if nothing
		// were stored.
		assertFalse(Utils.getValue("KEY_RATING_ENABLED", Boolean.valueOf(true)));
		GridView grid = (GridView) top().findViewById(R.id.gridview);
		assertEquals(10, grid.getAdapter().getCount());
		String[] titles = {"Begrüßungen", "Die Familie", "Kennenlernen", "In der Schule", "Länder und Sprachen",
				"Lesen und schreiben", "Zahlen", "Die Uhrzeit", "Die Wochentage", "Gestern, heute, morgen"};
		for (int i = 0; i < 10; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(titles[i], ((TextView) cell.findViewById(R.id.lesson_label)).getText().toString());
			assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.lesson_image)).getDrawable()).getBitmap());
		}
		clickItem(grid, "Die Familie");
		assertEquals("Die Familie", text(R.id.title_text_view));
		assertNotNull(findText(top(), "le père"));
		assertNotNull(findText(top(), "der Vater"));
	}

	@Test
	public void wordListPlaysAMissingFileAndFillsTheStudyPlan() {
		ListView list = openWordList();
		assertEquals(20, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bonjour !", ((TextView) row.findViewById(R.id.top_lesson)).getText().toString());
		assertEquals("Guten Tag!", ((TextView) row.findViewById(R.id.bottom_lesson)).getText().toString());

		// Deleting the phrase's MP3 makes the play button fetch it again: after settling, the file
		// has content and is the one playing.
		File mp3 = FileUtils.getFiftyLangFile("FR-B0001.mp3", activity);
		mp3.delete();
		Button play = (Button) row.findViewById(R.id.play_button);
		play.performClick();
		settle();
		assertTrue(mp3.length() > 0);
		assertPlaying(mp3);
		// A row's play button stays disabled while its own audio plays. Starting another row's
		// audio enables it again.
		assertFalse(play.isEnabled());
		list.getAdapter().getView(1, null, list).findViewById(R.id.play_button).performClick();
		settle();
		assertTrue(play.isEnabled());
		// Moves past the 500 ms playback so the second phrase ends before the study plan part.
		idle(600);

		row.findViewById(R.id.save_toggle_button).performClick();
		settle();
		assertEquals(StringUtils.getStringCopiedToStudyPlan(), ShadowToast.getTextOfLatestToast());
		View tabBar = activity.findViewById(R.id.tab_container);
		clickText(tabBar, "Study plan");
		// The study plan is the second child of tab_content; the learn screens are the first.
		View studyPlan = ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(1);
		assertTrue(findText(studyPlan, "Bonjour !").isShown());
		assertTrue(findText(studyPlan, "Guten Tag!").isShown());
		clickText(tabBar, "Learn");
		// A second tap of the same toggle removes the phrase again, leaving the French-German
		// study plan empty.
		row.findViewById(R.id.save_toggle_button).performClick();
		settle();
		assertEquals(StringUtils.getStringRemovedFromStudyPlan(), ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.getDatabaseAccessor().getStudyPlan("FR", "DE").size());
	}

	@Test
	public void checkPronunciationRecordsReplaysAndRecordsAgain() {
		ListView list = openWordList();
		list.getAdapter().getView(0, null, list).findViewById(R.id.record_sound_button).performClick();
		settle();
		assertEquals("Bonjour !", text(R.id.top_text_view));
		assertEquals("Guten Tag!", text(R.id.text_view_1));
		View start = top().findViewById(R.id.start_button);
		View stop = top().findViewById(R.id.stop_button);
		View replay = top().findViewById(R.id.replay_button);
		// The pronunciation screen starts with only Start enabled. Start enables Stop, and Stop
		// enables Start and Replay again.
		assertTrue(start.isEnabled() && !stop.isEnabled() && !replay.isEnabled());
		start.performClick();
		assertTrue(!start.isEnabled() && stop.isEnabled());
		stop.performClick();
		assertTrue(start.isEnabled() && !stop.isEnabled() && replay.isEnabled());
		// Replay plays the recording, output.mp3, and then, once its 500 ms end, the lesson's own
		// file. Replay is enabled again only after both have played.
		replay.performClick();
		assertFalse(replay.isEnabled());
		assertPlaying(FileUtils.getFiftyLangFile("output.mp3", activity));
		idle(600);
		settle();
		assertPlaying(FileUtils.getFiftyLangFile("FR-B0001.mp3", activity));
		idle(600);
		assertTrue(replay.isEnabled());
		start.performClick();
		assertTrue(stop.isEnabled());
	}

	@Test
	public void playAllWaitsTheSavedPauseBetweenPhrases() {
		openWordList();
		top().findViewById(R.id.button_settings).performClick();
		settle();
		SeekBar seekBar = (SeekBar) top().findViewById(R.id.seek_bar_pause_duration);
		// Progress counts hundredths of a second: 200 shows "2.0" and is saved as the float 2.0.
		seekBar.setProgress(200);
		assertEquals("2.0", text(R.id.current_value_pause_duration));
		top().findViewById(R.id.button_save_pause_duration).performClick();
		assertEquals(2.0f, PreferenceManager.getDefaultSharedPreferences(activity)
				.getFloat(WordlistPreferencesViewController.PAUSE_DURATION_KEY, 0), 0.01f);
		activity.onBackPressed();
		settle();

		Button playAll = (Button) top().findViewById(R.id.button_play_all);
		playAll.performClick();
		settle();
		assertEquals("Stop", playAll.getText().toString());
		assertPlaying(FileUtils.getFiftyLangFile("FR-B0001.mp3", activity));
		// Timing with 500 ms phrases and a 2.0 s pause: after 1500 ms the first phrase ended 1000
		// ms ago, so still only one player exists. At 2600 ms the 2500 ms mark has passed and the
		// second phrase plays.
		idle(1500);
		assertEquals(1, players.size());
		idle(1100);
		settle();
		assertPlaying(FileUtils.getFiftyLangFile("FR-B0002.mp3", activity));
		// Stopping restores the label, and 3000 ms more creates no third player.
		playAll.performClick();
		assertEquals("Play all", playAll.getText().toString());
		idle(3000);
		assertEquals(2, players.size());
	}

	@Test
	public void flashCardsGoForwardBackFlipAndPlay() {
		openLesson(1, "Begrüßungen");
		Button previous = (Button) top().findViewById(R.id.previous_button);
		Button next = (Button) top().findViewById(R.id.next_button);
		assertEquals("Previous", previous.getText().toString());
		assertEquals("Next", next.getText().toString());
		// The counter shows position and total; Previous is disabled on the first of the 20 cards.
		assertCard("1/20", "Bonjour !", "Guten Tag!");
		assertFalse(previous.isEnabled());
		next.performClick();
		assertCard("2/20", "Bonsoir !", "Guten Abend!");
		previous.performClick();
		assertCard("1/20", "Bonjour !", "Guten Tag!");
		ViewAnimator card = (ViewAnimator) top().findViewById(R.id.view_flipper);
		// The toggle flips the card to its back (child 1), and tapping the bottom text flips it to
		// the front again.
		top().findViewById(R.id.button_toggle_view).performClick();
		assertEquals(1, card.getDisplayedChild());
		top().findViewById(R.id.bottom_word_text).performClick();
		assertEquals(0, card.getDisplayedChild());
		// Nineteen more steps reach card 20/20, where Next is disabled and play starts the
		// twentieth file.
		for (int i = 0; i < 19; i++) {
			next.performClick();
		}
		assertCard("20/20", "Oui et non.", "Ja und nein.");
		assertFalse(next.isEnabled());
		top().findViewById(R.id.play_button).performClick();
		settle();
		assertPlaying(FileUtils.getFiftyLangFile("FR-B0020.mp3", activity));
	}

	@Test
	public void multipleChoiceCountsAnswersAndSavesTheScore() {
		openTest("Multiple choice");
		Map<String, String> german = germanOf();
		// Answering before showing the text or playing the sound only gives a toast and counts
		// nothing.
		top().findViewById(R.id.option_one).performClick();
		assertEquals(activity.getString(R.string.press_text_or_sound), ShadowToast.getTextOfLatestToast());
		for (int q = 0; q < 10; q++) {
			assertEquals((q + 1) + "/10", text(R.id.title_text_view));
			top().findViewById(R.id.show_text_button).performClick();
			// The German of the shown French phrase, with one final . ! ? or : removed, is
			// compared with the option texts.
			String answer = german.get(text(R.id.top_text_view)).replaceAll("[.!?:]$", "");
			int[] options = {R.id.option_one, R.id.option_two, R.id.option_three, R.id.option_four};
			for (int id : options) {
				boolean right = answer.equals(text(id));
				// The first two questions pick a wrong option and the rest the right one: 8 right,
				// 2 wrong, saved as "80 %".
				if (right != (q < 2)) {
					top().findViewById(id).performClick();
					break;
				}
			}
			settle();
		}
		assertEquals("8", text(R.id.success_count));
		assertEquals("2", text(R.id.error_count));
		saveScoreAs("Anna", "80 %");
	}

	@Test
	public void multipleChoicePlayButtonComesBackAfterAnOfflineTap() {
		openTest("Multiple choice");
		// With all twenty lesson MP3s gone and no active network, play only shows the go-online
		// toast. It stays enabled and creates no player.
		for (int i = 1; i <= 20; i++) {
			FileUtils.getFiftyLangFile(String.format("FR-B%04d.mp3", i), activity).delete();
		}
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		View play = top().findViewById(R.id.play_button);
		play.performClick();
		settle();
		assertEquals(activity.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
		assertTrue(play.isEnabled());
		assertTrue(players.isEmpty());
		top().findViewById(R.id.option_one).performClick();
		// The answer still counts exactly once after the offline tap.
		assertEquals(1, Integer.parseInt(text(R.id.success_count)) + Integer.parseInt(text(R.id.error_count)));
	}

	@Test
	public void wordOrderIsPlayedToTheEnd() {
		openTest("Word order");
		Map<String, String> french = frenchOf();
		ViewGroup words = (ViewGroup) top().findViewById(R.id.relative_layout);
		for (int s = 0; s < 10; s++) {
			assertEquals((s + 1) + "/10", text(R.id.title_text_view));
			// The prompt is German and the target is its French sentence, split the way the app
			// splits French words.
			String target = french.get(text(R.id.top_text_view));
			for (String word : StringUtils.getSplittedStrings(target, "FR")) {
				// On the first sentence only, a word other than the first is dropped fully into
				// the bottom area before the right one, which counts one error.
				if (s == 0 && word.equals(StringUtils.getSplittedStrings(target, "FR")[0])) {
					drop(wordButton(words, null, word), 1);
					assertEquals("1", text(R.id.error_count));
					// the right word let go short of the bottom area counts nothing
					drop(wordButton(words, word, null), -20);
					assertEquals("0", text(R.id.success_count));
				}
				drop(wordButton(words, word, null), 1);
			}
			settle();
			// After every word is placed, the bottom text equals the whole sentence.
			assertEquals(target, text(R.id.bottom_text_view));
			if (s < 9) {
				top().findViewById(R.id.next_button).performClick();
				settle();
			}
		}
		// The single deliberate error is the only one in all ten sentences.
		assertEquals("1", text(R.id.error_count));
		saveScoreAs("Ben", null);
	}

	@Test
	public void bubblesArePairedToTheEnd() {
		openTest("Bubbles");
		CustomSurfaceView surface = (CustomSurfaceView) top().findViewById(R.id.surface_view);
		List<WordCircle> circles = surface.getWordCircles();
		// Seven circles are drawn. Circles 2k and 2k+1 form a pair, so tapping 0 and then 2 is an
		// error.
		assertEquals(7, circles.size());
		tap(surface, circles, 0);
		tap(surface, circles, 2);
		assertEquals("1", text(R.id.error_count));
		// Three pairs after one error give 3 right and 1 wrong, saved as "75 %"; circle 6 stays
		// unmatched.
		for (int k = 0; k < 3; k++) {
			tap(surface, circles, 2 * k + 1);
			tap(surface, circles, 2 * k);
		}
		assertEquals("3", text(R.id.success_count));
		saveScoreAs("Cleo", "75 %");
	}

	@Test
	public void fillInTheBlankIsPlayedToTheEnd() {
		openTest("Fill in the blank");
		Map<String, String> french = frenchOf();
		ViewGroup choices = (ViewGroup) top().findViewById(R.id.relative_layout);
		for (int s = 0; s < 10; s++) {
			String target = french.get(text(R.id.top_text_view));
			String blanked = text(R.id.bottom_text_view);
			for (int i = 0; i < choices.getChildCount(); i++) {
				if (choices.getChildAt(i) instanceof Button) {
					Button b = (Button) choices.getChildAt(i);
					// Picks the button whose text, put in place of the first "___", gives the
					// target: a wrong one for sentence 0, the right one after.
					if (target.equals(blanked.replaceFirst("___", b.getText().toString())) != (s == 0)) {
						b.performClick();
						// a second tap during the feedback counts nothing
						choices.getChildAt(0).performClick();
						break;
					}
				}
			}
			settle();
			assertEquals(target, text(R.id.bottom_text_view));
			if (s < 9) {
				top().findViewById(R.id.next_button).performClick();
				settle();
			}
		}
		// Nine right and one wrong give "90 %".
		assertEquals("9", text(R.id.success_count));
		assertEquals("1", text(R.id.error_count));
		saveScoreAs("Dora", "90 %");
	}

	@Test
	public void lessonZipsAreFetchedAndExtractedAfterTheLanguageChoice() {
		// Empties the lesson folder, so choosing a language must fetch and extract the lesson zips
		// again.
		File folder = new File(FileUtils.ROOT, "fiftylanguages");
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		AppTestSupport.startWithLanguage("EN");
		// Spot-checks the ends of three ranges of files (1-200, 601-800, 1201-1400). File 201 must
		// be absent, and no zip named from a null prefix may be left.
		for (int n : new int[] {1, 200, 601, 800, 1201, 1400}) {
			assertTrue(n + "", new File(folder, String.format("FR-B%04d.mp3", n)).length() > 0);
		}
		assertFalse(new File(folder, "FR-B0201.mp3").exists());
		assertFalse(new File(folder, "nullmp3.zip").exists());
	}

	@Test
	public void didYouKnowOpensThePageOfTheChosenLesson() throws Exception {
		// Option 3 loads a page for lesson 3 built from the chosen language and a three-digit
		// lesson number; its content mentions lesson 3.
		openLesson(3, "Kennenlernen");
		WebView web = (WebView) top().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://www.courses.example/did_you_know/DE003.HTM", url);
		assertEquals("Did you know?", text(R.id.title_text_view));
		assertTrue(HttpUtils.getHttpResponseString(url).contains("Lesson 3"));
	}

	// ------------------------------------------------------------------ helpers

	private View top() {
		// Child 0 of tab_content is the learn tab's ViewAnimator; its current view is the visible
		// screen.
		ViewAnimator tab = (ViewAnimator) ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(0);
		return tab.getCurrentView();
	}

	private String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		// Advances the main looper clock, running delayed posts such as playback completion and
		// the pause between phrases.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Main menu, phrase book, then option 0 word list, 1 flash cards, 2 test, 3 did you know. */
	private void openOption(int option) {
		activity = AppTestSupport.startWithLanguage("DE");
		FileUtils.setStartCount(0);
		clickItem((GridView) activity.findViewById(R.id.gridview), "Phrase book");
		((AlertDialog) latestDialog()).getListView().performItemClick(null, option, option);
		settle();
	}

	private void openLesson(int option, String lesson) {
		openOption(option);
		clickItem((ListView) top().findViewById(R.id.list_view), "001-010");
		clickItem((GridView) top().findViewById(R.id.gridview), lesson);
	}

	private ListView openWordList() {
		openLesson(0, "Begrüßungen");
		return (ListView) top().findViewById(R.id.list_view);
	}

	private void openTest(String test) {
		openLesson(2, "Begrüßungen");
		clickItem((ListView) top().findViewById(R.id.list_view), test);
		settle();
	}

	private void assertPlaying(File file) {
		// Checks the newest player, since each playback creates a new one.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	private void assertCard(String counter, String front, String back) {
		assertEquals(counter, text(R.id.counter_view));
		assertEquals(front, text(R.id.top_word_text));
		assertEquals(back, text(R.id.bottom_word_text));
	}

	/** Phrases of lessons 1 to 5, German to French or French to German. */
	private Map<String, String> phrases(boolean toFrench) {
		Map<String, String> map = new HashMap<String, String>();
		for (int list = 0; list < 5; list++) {
			// Lists 0 to 4 of the word list; column 1 is French and column 2 German, and later
			// lists overwrite equal keys.
			Vector<String[]> rows = activity.getDatabaseAccessor().getWordListData("11", "20", 0, list, "DE", "FR");
			for (String[] row : rows) {
				map.put(toFrench ? row[2] : row[1], toFrench ? row[1] : row[2]);
			}
		}
		return map;
	}

	private Map<String, String> frenchOf() {
		return phrases(true);
	}

	private Map<String, String> germanOf() {
		return phrases(false);
	}

	/** A shown word button with this text, or (text null) one whose text differs from other. */
	private static Button wordButton(ViewGroup words, String text, String other) {
		for (int i = 0; i < words.getChildCount(); i++) {
			View v = words.getChildAt(i);
			// Hidden buttons are skipped, and with text null the first shown button whose text
			// differs from other is returned.
			if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
				String t = ((Button) v).getText().toString();
				if (text != null ? t.equals(text) : !t.equals(other)) {
					return (Button) v;
				}
			}
		}
		throw new AssertionError("no word " + text);
	}

	/**
	 * Drags the word by its lower edge through the word area and lets go when that edge is this far
	 * into the bottom area (short of it when negative).
	 */
	private void drop(View button, int into) {
		ViewGroup words = (ViewGroup) button.getParent();
		// Presses 5 px inside the button's lower edge and releases 5 px higher than the target.
		// For example, into 1 puts that edge 1 px inside the bottom area, and into -20 leaves it
		// 20 px short.
		float x = button.getLeft() + 5;
		float y = top().findViewById(R.id.bottom_layout).getTop() + into - 5;
		long now = SystemClock.uptimeMillis();
		// Only a down and an up are sent, with no move events between them.
		words.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, button.getBottom() - 5, 0));
		words.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Taps circle index where no later (upper) circle covers it; while it is covered all over, the
	 * circle on top of its centre is first dragged aside, as a user would.
	 */
	private static void tap(CustomSurfaceView surface, List<WordCircle> circles, int index) {
		WordCircle c = circles.get(index);
		for (int drag = 0; drag < 20; drag++) {
			// Samples 10 angles by 5 radii (0, r/5 to 4r/5). The first point inside c that no
			// later circle covers is tapped where it is.
			for (double a = 0; a < 1; a += 0.1) {
				for (double r = 0; r < c.getR(); r += c.getR() / 5) {
					float x = (float) (c.getCenterX() + r * Math.cos(a * 2 * Math.PI));
					float y = (float) (c.getCenterY() + r * Math.sin(a * 2 * Math.PI));
					boolean covered = false;
					for (int j = index + 1; j < circles.size(); j++) {
						covered |= circles.get(j).isInCircle(x, y);
					}
					if (!covered && c.isInCircle(x, y)) {
						touch(surface, x, y, x, y);
						return;
					}
				}
			}
			// When every sample is covered, the circle on top at c's centre is dragged 2r towards
			// the wider half of the surface, alternating x and y. It gives up after 20 drags.
			float x = (float) c.getCenterX(), y = (float) c.getCenterY();
			float step = (float) (2 * c.getR());
			if (drag % 2 == 0) {
				touch(surface, x, y, x < surface.getWidth() / 2 ? x + step : x - step, y);
			} else {
				touch(surface, x, y, x, y < surface.getHeight() / 2 ? y + step : y - step);
			}
		}
		throw new AssertionError("circle " + index + " is covered");
	}

	/** A touch down at x, y that moves to and lifts at toX, toY. */
	private static void touch(CustomSurfaceView surface, float x, float y, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		// The move comes 25 ms after the down, and the up 25 ms later; a tap is just a move to the
		// same point.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 25, MotionEvent.ACTION_MOVE, toX, toY, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
		settle();
	}

	/** At the end of a test: an empty name is refused, a name saves the score and shows tab 2. */
	private void saveScoreAs(String name, String score) {
		settle();
		EditText field = (EditText) latestDialog().findViewById(R.id.name_field);
		// The name field is still empty, so saving is refused with a toast and the dialog stays
		// open.
		clickDialogButton(R.id.button_left);
		assertEquals(activity.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());
		assertTrue(latestDialog().isShowing());
		field.setText(name);
		clickDialogButton(R.id.button_left);
		assertFalse(latestDialog().isShowing());
		Vector<String[]> scores = activity.getDatabaseAccessor().getScore("20");
		// Takes the last score row with this name, or the last row when none matches; column 1 is
		// the name and column 2 the score text.
		String[] last = scores.get(scores.size() - 1);
		for (String[] row : scores) {
			if (name.equals(row[1])) {
				last = row;
			}
		}
		assertEquals(name, last[1]);
		if (score != null) {
			assertEquals(score, last[2]);
		}
		// After saving, the scores tab is shown with the name visible.
		assertTrue(findText(activity.findViewById(R.id.tab_content), name).isShown());
	}
}
