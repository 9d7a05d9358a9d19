/*
 * Robolectric tests of the games: find the missing word, catch the word and opposites, each played
 * to its end with its score saved in the database. The games wait in app background tasks that
 * call Thread.sleep. The helpers find such threads by their stack and interrupt them (wake, run),
 * so a pause ends early, and drive the main looper clock with until or waitFor until a condition
 * holds. top() is the screen on top of the first tab, and views are found by ids built from names
 * such as container_1 or seek_bar_number_of_images.
 */
package com.miletor.fr;

import static com.miletor.fr.AppTestSupport.clickItem;
import static com.miletor.fr.AppTestSupport.findText;
import static com.miletor.fr.AppTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.miletor.ui.MappingView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	/**
	 * Set by openGame or by the first openOpposites call; the helpers read it.
	 */
	private FiftyLanguagesActivity activity;

	/**
	 * The game runs with 4 images, 4 options and 3 seconds. Each round shows the images, hides one
	 * behind a question mark and offers four words. Rounds 3, 6 and 9 are answered wrong, so 7 of
	 * 10 are right and the saved score is 70 %.
	 */
	@Test
	public void findTheMissingWordCountsTenRoundsAndSavesTheScore() throws Exception {
		openGame(R.string.play_game, R.string.find_missing);
		top().findViewById(R.id.button_settings).performClick();
		View settings = top();
		// Defaults before any setting is saved.
		assertEquals("2", text(settings, R.id.current_value_number_of_images));
		assertEquals("3", text(settings, R.id.current_value_number_of_options));
		assertEquals("5", text(settings, R.id.current_value_number_of_secs));
		// Progress 20 shows 4 for images and options, and progress 0 shows 3 seconds, as the value
		// views read after each set.
		setAndSave(settings, "number_of_images", 20, "4");
		setAndSave(settings, "number_of_options", 20, "4");
		setAndSave(settings, "number_of_secs", 0, "3");
		activity.onBackPressed();

		// the game starts again with 4 images, 4 options and 3 seconds to memorize
		ListView list = (ListView) top().findViewById(R.id.list_view);
		long start = System.currentTimeMillis();
		// the new round's countdown has shown its first number once its task sleeps
		waitFor(() -> list.getAdapter().getCount() == 3 && Thread.getAllStackTraces().values().stream().anyMatch(GamesTest::sleepsInApp));
		idle(10);
		assertEquals("3", text(top(), R.id.counter_view));
		assertEquals("00 00", text(top(), R.id.score_view));
		List<String> shown = gridImages(list);
		assertEquals(4, shown.size());
		assertFalse(shown.contains("question"));
		// Row 2 is the memorize prompt; rows 0 and 1 hold two images each, as gridImages reads
		// them.
		assertNotNull(findText(list.getAdapter().getView(2, null, list), activity.getString(R.string.memorize_the_images)));
		// Seven rows: the three of the image grid plus the four answer rows at positions 3 to 6.
		waitFor(() -> list.getAdapter().getCount() == 7);
		// The memorize phase took its 3 s in real time, allowing a 100 ms margin.
		assertTrue(System.currentTimeMillis() - start >= 2900);

		Map<String, String> images = wordImages();
		int right = 0;
		for (int round = 1; round <= 10; round++) {
			List<String> exam = gridImages(list);
			// Exactly one image is hidden; putting the shown one back must give the memorized grid
			// in the same order.
			int hiddenAt = exam.indexOf("question");
			exam.set(hiddenAt, shown.get(hiddenAt));
			assertEquals(shown, exam);
			int correct = -1;
			for (int k = 0; k < 4; k++) {
				// Each option's word maps to its image file; the option whose image matches the
				// hidden one is correct.
				if (shown.get(hiddenAt).equals(images.get(text(list.getAdapter().getView(3 + k, null, list), R.id.mcq_top_view)))) {
					correct = k;
				}
			}
			assertTrue(correct >= 0);
			// Rounds 3, 6 and 9 pick the next option, wrapping from 3 to 0, which is wrong: 7
			// right and 3 wrong.
			int chosen = round % 3 == 0 ? (correct + 1) % 4 : correct;
			right += chosen == correct ? 1 : 0;
			View row = list.getAdapter().getView(3 + chosen, null, list);
			row.findViewById(R.id.list_bottom_view).performClick();
			idle(10);
			// Right and wrong counts, two digits each: after the wrong answer in round 3 it reads
			// 02 01.
			assertEquals(String.format("%02d %02d", right, round - right), text(top(), R.id.score_view));
			// Rebinding into the same row view picks up the background that the answer set.
			row = list.getAdapter().getView(3 + chosen, row, list);
			int[] backgrounds = chosen == correct ? new int[] {R.drawable.listitem_bg_success_top, R.drawable.listitem_bg_success_mid,
					R.drawable.listitem_bg_success_bottom} : new int[] {R.drawable.listitem_bg_error_top,
					R.drawable.listitem_bg_error_mid, R.drawable.listitem_bg_error_bottom};
			// Option 0 gets the top shape, option 3 the bottom shape, and options 1 and 2 the
			// middle shape.
			assertEquals(backgrounds[chosen == 0 ? 0 : chosen == 3 ? 2 : 1],
					shadowOf(row.findViewById(R.id.list_bottom_view).getBackground()).getCreatedFromResId());
			// Ends the pause after the answer.
			wake();
			if (round < 10) {
				waitFor(() -> list.getAdapter().getCount() == 3);
				shown = gridImages(list);
				// Ends the memorize countdown early, so the round does not wait the 3 s again.
				wake();
				waitFor(() -> list.getAdapter().getCount() == 7);
			}
		}
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals(7, right);
		saveName("Ann");
		// The first saved French score: index 1 is the name and index 2 the percentage.
		String[] score = activity.getDatabaseAccessor().getScore(activity.getDatabaseAccessor().getLanguageId("FR")).get(0);
		assertEquals("Ann", score[1]);
		assertEquals("70 %", score[2]);
	}

	/**
	 * Rounds are set to 3, with five falling words each. Round 2's first word is dropped in a
	 * wrong box, round 3's first word is left to fall, and every other word is caught. The saved
	 * score and the return to the tab are checked after saving.
	 */
	@Test
	public void catchTheWordHitsMissesAndSavesTheScoreAfterTheLastRound() throws Exception {
		List<ShadowMediaPlayer> players = catchTheWord();
		View game = top();
		top().findViewById(R.id.button_settings).performClick();
		assertEquals("5", text(top(), R.id.current_value_number_of_rounds));
		setAndSave(top(), "number_of_rounds", 0, "3");
		activity.onBackPressed();
		// Restarts the game and ends its pauses at once.
		run();
		Map<String, String> topics = wordTopics("FR");
		for (int round = 1; round <= 3; round++) {
			assertEquals(round == 1 ? "Start" : "Round " + round, text(game, R.id.button_start));
			assertEquals(round == 1, game.findViewById(R.id.message_text_view).getVisibility() == View.VISIBLE);
			game.findViewById(R.id.button_start).performClick();
			if (round == 1) {
				// The looper clock must advance, because frames are paused and follow it.
				until(() -> !players.isEmpty());
				assertTrue(players.get(0).getSourceResId() >= R.raw.topic1 && players.get(0).getSourceResId() <= R.raw.topic4);
			}
			for (int word = 0; word < 5; word++) {
				// Counts read before the tap, for comparison after it.
				int right = rightContainer(game, topics);
				int hits = Integer.parseInt(text(game, R.id.tv_success_count));
				int lost = Integer.parseInt(text(game, R.id.tv_failour_count));
				if (round == 2 && word == 0) {
					// Cleared so that the only player after the miss is the miss's own.
					players.clear();
					container(game, (right + 1) % 4, "").performClick();
					assertEquals(lost + 1, Integer.parseInt(text(game, R.id.tv_failour_count)));
					// A miss marks the right box green.
					assertEquals(R.drawable.green_background, shadowOf(container(game, right, "").getBackground()).getCreatedFromResId());
					until(() -> players.size() == 1);
					assertTrue(players.get(0).getSourceResId() >= R.raw.wrong01 && players.get(0).getSourceResId() <= R.raw.wrong24);
				} else if (round == 3 && word == 0) {
					// No tap, so the word falls past and costs a life.
					until(() -> Integer.parseInt(text(game, R.id.tv_failour_count)) == lost + 1);
					// a tap after the miss, before the word explodes, counts nothing
					container(game, right, "").performClick();
					assertEquals(hits, Integer.parseInt(text(game, R.id.tv_success_count)));
					assertEquals(lost + 1, Integer.parseInt(text(game, R.id.tv_failour_count)));
				} else {
					container(game, right, "").performClick();
					assertEquals(hits + 1, Integer.parseInt(text(game, R.id.tv_success_count)));
				}
			}
			// After five words the game shows the next round's start as child 1, or after the last
			// round the score dialog.
			until(() -> ((ViewAnimator) game).getDisplayedChild() == 1 || latestDialog().isShowing());
		}
		// 13 hits and 8 lives left of 15 words and 10 lives: (13 + 8 * 1.5) / 30
		assertTrue(latestDialog().isShowing());
		saveName("Bob");
		String[] score = activity.getDatabaseAccessor().getScore(activity.getDatabaseAccessor().getLanguageId("FR")).get(0);
		assertEquals("Bob", score[1]);
		// (13 + 12) / 30 = 0.833, saved as 83 %.
		assertEquals("83 %", score[2]);
		assertFalse(game.isAttachedToWindow());
		assertTrue(activity.findViewById(R.id.tab_container).isShown());
		// The game is gone and its tab shows again.
		assertTrue(((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(2).isShown());
	}

	/**
	 * The falling word is shown as text only (option 2), in the other language (option 1), with
	 * sound unchecked. Box labels are then English, a caught word counts once and no media player
	 * is created.
	 */
	@Test
	public void catchTheWordSettingsShowOnlyTextInTheSpokenLanguageWithoutSound() throws Exception {
		List<ShadowMediaPlayer> players = catchTheWord();
		View game = top();
		game.findViewById(R.id.button_settings).performClick();
		View settings = top();
		((Spinner) settings.findViewById(R.id.spinner_falling_view_option)).setSelection(2);
		((Spinner) settings.findViewById(R.id.spinner_language_option)).setSelection(1);
		settings.findViewById(R.id.checkbox_enable_sound).performClick();
		// Gives the settings' handlers time on the looper before leaving.
		idle(100);
		activity.onBackPressed();
		run();
		Map<String, String> topics = wordTopics("EN");
		// The box labels now come from the English topics.
		assertTrue(topics.containsValue(text(game, R.id.tv_container_1)));
		players.clear();
		game.findViewById(R.id.button_start).performClick();
		int right = rightContainer(game, topics);
		assertTrue(game.findViewById(R.id.tv_word).isShown());
		assertFalse(game.findViewById(R.id.iv_word_container).isShown());
		container(game, right, "").performClick();
		assertEquals("1", text(game, R.id.tv_success_count));
		// A second tap on the right box after the catch leaves the count at 1.
		container(game, right, "").performClick();
		assertEquals("1", text(game, R.id.tv_success_count));
		assertTrue(players.isEmpty());
	}

	/**
	 * The example round catches five words by itself. Each word's topic, read while the word falls
	 * with black text, must be the label of the box under the word's middle once it lands.
	 * Afterwards the example ends and its counter resets.
	 */
	@Test
	public void catchTheWordExampleCatchesEachWordInItsTopic() throws Exception {
		catchTheWord();
		View game = top();
		Map<String, String> topics = wordTopics("FR");
		game.findViewById(R.id.button_example).performClick();
		View word = game.findViewById(R.id.layout_word_example);
		TextView label = (TextView) game.findViewById(R.id.tv_word_example);
		for (int k = 1; k <= 5; k++) {
			until(() -> word.getAnimation() != null && label.getCurrentTextColor() == Color.BLACK);
			String topic = topics.get(label.getText().toString());
			// When the word is caught its animation ends and its text changes colour; the counter
			// then reads k.
			until(() -> word.getAnimation() == null && label.getCurrentTextColor() != Color.BLACK);
			assertEquals(Integer.toString(k), text(game, R.id.tv_success_count_example));
			// The next animation must run and end before the position is measured.
			until(() -> word.getAnimation() != null);
			until(() -> word.getAnimation() == null);
			// For example, a left of 100 and a width of 80 give a middle of 140, inside a box
			// spanning 100 to 200.
			int middle = word.getLeft() + word.getWidth() / 2;
			View box = null;
			for (int i = 0; i < 4; i++) {
				box = container(game, i, "_example");
				if (box.getLeft() <= middle && middle <= box.getRight()) {
					break;
				}
			}
			// Child 1 of the box holds its topic label.
			assertEquals(topic, ((TextView) ((ViewGroup) box).getChildAt(1)).getText().toString());
		}
		until(() -> ((ViewAnimator) game).getDisplayedChild() == 1);
		assertEquals("0", text(game, R.id.tv_success_count_example));
	}

	/**
	 * Every word after the first goes to a wrong box: round 1 has 4 misses and round 2 has 5, and
	 * the tenth miss, on round 3's first word, ends the game. Cancelling the dialog saves no score
	 * and closes the game.
	 */
	@Test
	public void catchTheWordEndsWhenTheLivesRunOutAndCancelSavesNothing() throws Exception {
		catchTheWord();
		View game = top();
		Map<String, String> topics = wordTopics("FR");
		String languageId = activity.getDatabaseAccessor().getLanguageId("FR");
		int saved = activity.getDatabaseAccessor().getScore(languageId).size();
		game.findViewById(R.id.button_start).performClick();
		container(game, rightContainer(game, topics), "").performClick();
		for (int lost = 1; lost <= 10; lost++) {
			// Between rounds, the start button must be pressed before the next word falls.
			if (((ViewAnimator) game).getDisplayedChild() == 1) {
				game.findViewById(R.id.button_start).performClick();
			}
			container(game, (rightContainer(game, topics) + 1) % 4, "").performClick();
			assertEquals(Integer.toString(lost), text(game, R.id.tv_failour_count));
			int done = lost;
			// The tenth miss brings the score dialog; earlier misses lead to the round screen or
			// to the next falling word.
			until(() -> done == 10 ? latestDialog().isShowing() : ((ViewAnimator) game).getDisplayedChild() == 1
					|| game.findViewById(R.id.layout_word).getAnimation() != null);
		}
		// round 3 of 5 had words left
		assertEquals("Round 3", text(game, R.id.button_start));
		// button_right cancels the dialog.
		latestDialog().findViewById(R.id.button_right).performClick();
		idle(20);
		assertFalse(game.isAttachedToWindow());
		assertEquals(saved, activity.getDatabaseAccessor().getScore(languageId).size());
	}

	/**
	 * Five rounds of four pairs, in which the answers are dragged from the right column onto their
	 * word in the left column. Round 1 first drops an answer on a wrong row, so 19 of 20 pairs are
	 * right and the saved score is 95 %. An empty name is refused with a toast.
	 */
	@Test
	public void oppositesMatchesTwentyPairsAndSavesTheScore() throws Exception {
		View game = openOpposites(R.string.adjectives);
		MappingView board = (MappingView) game.findViewById(R.id.mapping_view);
		Map<String, String[]> pairs = opposites(0);
		for (int round = 1; round <= 5; round++) {
			// The round's board is ready when it has nine children and the last answer is laid
			// out.
			until(() -> board.getChildCount() == 9 && board.getChildAt(7).getWidth() > 0);
			List<Button> answers = new ArrayList<Button>();
			for (int i = 0; i < 4; i++) {
				// Odd children are the answers and even children the left-column words.
				assertTrue(pairs.containsKey(((Button) board.getChildAt(2 * i + 1)).getText().toString()));
				answers.add((Button) board.getChildAt(2 * i + 1));
			}
			if (round == 1) {
				Button answer = answers.get(0);
				String[] pair = pairs.get(answer.getText().toString());
				// pair[0] is the word the answer belongs to; the row after its row, wrapping from
				// 3 to 0, is wrong.
				int wrong = (row(board, pair[0]) + 1) % 4;
				drop(board, answer, wrong, game);
				// A wrong drop shows both words in English.
				assertEquals(pair[2] + " < " + pair[3], text(game, R.id.native_text_view));
				assertEquals("1", text(game, R.id.error_count));
				// The answer goes back to 33/50 of the board's width, for example 330 on a board
				// 500 wide.
				assertEquals(Math.round(33 * board.getWidth() / 50), ((RelativeLayout.LayoutParams) answer.getLayoutParams()).leftMargin);
			}
			for (int i = 0; i < 3; i++) {
				long start = System.currentTimeMillis();
				drop(board, answers.get(i), row(board, pairs.get(answers.get(i).getText().toString())[0]), null);
				// the third drop leaves the last answer to move by itself, without holding up the screen
				assertTrue(System.currentTimeMillis() - start < 1500);
				// After three correct drops the board has its answer, and the game moves the
				// fourth answer itself.
				assertEquals(i == 2, board.isAnswerGiven());
				// Round 2, first drop: 4 * 2 - 3 + 0 = 5.
				assertEquals(Integer.toString(4 * round - 3 + i), text(game, R.id.success_count));
			}
			int done = 4 * round;
			waitFor(() -> text(game, R.id.success_count).equals(Integer.toString(done)));
			// Ends the pause before the next round.
			wake();
			// The next round has begun once child 1 is a new answer button; after round 5 the
			// score dialog is up instead.
			waitFor(() -> latestDialog().isShowing() || board.getChildCount() == 9 && !answers.contains(board.getChildAt(1)));
		}
		waitFor(() -> latestDialog().isShowing());
		// An empty name keeps the dialog open and shows a toast.
		saveName("");
		assertTrue(latestDialog().isShowing());
		assertEquals(activity.getString(R.string.please_enter_your_name),
				text(ShadowToast.getLatestToast().getView(), R.id.message_text_view));
		saveName("Cy");
		String[] score = activity.getDatabaseAccessor().getScore(activity.getDatabaseAccessor().getLanguageId("FR")).get(0);
		assertEquals("Cy", score[1]);
		assertEquals("95 %", score[2]);
	}

	/**
	 * The same menu opens adjectives, nouns and verbs, each with pairs of its own type. For verbs,
	 * the example places its four answers itself, then resets the count and hides the example
	 * button.
	 */
	@Test
	public void oppositesMenuOpensEachWordTypeAndItsExample() throws Exception {
		int[] types = {R.string.adjectives, R.string.nouns, R.string.verbs};
		for (int type = 0; type < 3; type++) {
			View game = openOpposites(types[type]);
			MappingView board = (MappingView) game.findViewById(R.id.mapping_view);
			until(() -> board.getChildCount() == 9);
			Map<String, String[]> pairs = opposites(type);
			for (int i = 0; i < 4; i++) {
				assertTrue(pairs.containsKey(((Button) board.getChildAt(2 * i + 1)).getText().toString()));
			}
			if (type == 2) {
				game.findViewById(R.id.button_example).performClick();
				for (int k = 1; k <= 4; k++) {
					int done = k;
					waitFor(() -> text(game, R.id.success_count).equals(Integer.toString(done)));
					// Ends each pause between the example's moves.
					wake();
				}
				waitFor(() -> text(game, R.id.success_count).equals("0") && board.getChildCount() == 9);
				assertFalse(game.findViewById(R.id.button_example).isShown());
			}
			// Returns to the opposites menu, which openOpposites reuses for the next type.
			activity.onBackPressed();
			idle(20);
		}
	}

	// ------------------------------------------------------------------ helpers

	private View openOpposites(int row) {
		// Only the first call starts the app and opens the opposites tile; later calls start from
		// the menu that the previous game returned to.
		if (activity == null) {
			activity = AppTestSupport.startWithLanguage("EN");
			clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.opposites));
		}
		tapRow(row);
		return top();
	}

	/** The pairs of a word type by the opposite: word, opposite, and both in English. */
	private Map<String, String[]> opposites(int type) {
		Map<String, String[]> pairs = new HashMap<String, String[]>();
		// Keyed by pair[1], the text shown on the answer buttons; pair[0] is the word in its row.
		for (String[] pair : activity.getDatabaseAccessor().getOppositesData(type, 24, "FR", "EN", true)) {
			pairs.put(pair[1], pair);
		}
		return pairs;
	}

	private static int row(MappingView board, String word) {
		for (int i = 0; i < 4; i++) {
			// The left-column words are the even children 0, 2, 4 and 6.
			if (((Button) board.getChildAt(2 * i)).getText().toString().equals(word)) {
				return i;
			}
		}
		throw new AssertionError(word);
	}

	/** Drags the answer onto the row of the left column; game, when given, is checked while dragging. */
	private static void drop(MappingView board, Button answer, int row, View game) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) answer.getLayoutParams();
		// A touch down at the answer's current margins starts the drag.
		answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, params.leftMargin, params.topMargin, 0));
		if (game != null) {
			assertEquals(1, ((ViewAnimator) game.findViewById(R.id.title_view_flipper)).getDisplayedChild());
		}
		// Lifts one pixel below the top of the row's quarter of the board: row 2 of a board 400
		// high gives y = 201.
		answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, row * (board.getHeight() / 4) + 1, 0));
		idle(20);
	}

	/** Opens catch the word with its sounds and frames following the test's clock; the sounds played are listed. */
	private List<ShadowMediaPlayer> catchTheWord() {
		// Paused frames advance only with the looper clock, so until() decides how far the
		// animations run.
		ShadowChoreographer.setPaused(true);
		// Every sound gets 100 ms of duration and no preparation delay, so playback ends on the
		// test's clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// players gets a shadow for each media player the app creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		openGame(R.string.play_game, R.string.catch_the_word);
		return players;
	}

	private View container(View game, int index, String suffix) {
		// Index 0 with suffix _example gives container_1_example.
		return game.findViewById(id("container_" + (index + 1) + suffix));
	}

	/** Waits until the next word falls; the index of the container of its topic. */
	private int rightContainer(View game, Map<String, String> topics) throws InterruptedException {
		View word = game.findViewById(R.id.layout_word);
		// A falling word animates with black text; waiting for both avoids reading a word already
		// caught or missed.
		until(() -> word.getAnimation() != null && ((TextView) game.findViewById(R.id.tv_word)).getCurrentTextColor() == Color.BLACK);
		String topic = topics.get(text(game, R.id.tv_word));
		for (int i = 0; i < 4; i++) {
			if (text(game, id("tv_container_" + (i + 1))).equals(topic)) {
				return i;
			}
		}
		throw new AssertionError("no container for " + text(game, R.id.tv_word));
	}

	/** The words of a language with the name of their topic in that language. */
	private Map<String, String> wordTopics(String code) {
		Map<String, String> topics = new HashMap<String, String>();
		// Each word maps to its topic name: column 2 for French, column 1 otherwise.
		for (String[] topic : activity.getDatabaseAccessor().getVocabularyTopics("EN".equals(code) ? "EN" : code, "FR")) {
			for (String[] word : activity.getDatabaseAccessor().getVocabularyWords(topic[0], code)) {
				topics.put(word[1], "FR".equals(code) ? topic[2] : topic[1]);
			}
		}
		return topics;
	}

	private void openGame(int tile, int row) {
		activity = AppTestSupport.startWithLanguage("EN");
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(tile));
		tapRow(row);
	}

	/** Taps the row of the menu on top, then lets the screen load without its pauses. */
	private void tapRow(int row) {
		// Every matching row is clicked, since the loop goes on after a match.
		ListView menu = (ListView) top().findViewById(R.id.list_view);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View label = findText(menu.getAdapter().getView(i, null, menu), activity.getString(row));
			if (label != null) {
				// Climbs from the text to the view that takes the click.
				while (!label.hasOnClickListeners()) {
					label = (View) label.getParent();
				}
				label.performClick();
			}
		}
		// Lets the opened screen load and ends its pauses.
		run();
	}

	private View top() {
		// The first child of tab_content is the open tab's animator; its last child is the screen
		// pushed last.
		ViewAnimator tab = (ViewAnimator) ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(0);
		return tab.getChildAt(tab.getChildCount() - 1);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void setAndSave(View settings, String name, int progress, String shown) {
		((SeekBar) settings.findViewById(id("seek_bar_" + name))).setProgress(progress);
		assertEquals(shown, text(settings, id("current_value_" + name)));
		settings.findViewById(id("button_save_" + name)).performClick();
	}

	private int id(String name) {
		// Looks up ids by resource name, such as seek_bar_number_of_images; a name with no id
		// gives 0.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** The images of the grid rows: the vocabulary file names, or "question" for the question mark. */
	private List<String> gridImages(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Only rows with a visible top view are image rows; the memorize prompt and the option
			// rows are skipped.
			if (row.findViewById(R.id.list_top_view).getVisibility() == View.VISIBLE) {
				for (int id : new int[] {R.id.left_image_view, R.id.right_image_view}) {
					Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
					String description = shadowOf(bitmap).getDescription();
					// The shadow bitmap's description names its source; only the vocab_N.jpg part
					// is kept, for example vocab_12.jpg.
					names.add(description.contains("question") ? "question" : description.replaceAll("(?s).*(vocab_\\d+\\.jpg).*", "$1"));
				}
			}
		}
		return names;
	}

	/** The French words of the vocabulary with their image files. */
	private Map<String, String> wordImages() {
		Map<String, String> images = new HashMap<String, String>();
		for (String[] topic : activity.getDatabaseAccessor().getVocabularyTopics("EN", "FR")) {
			for (String[] word : activity.getDatabaseAccessor().getVocabularyWords(topic[0], "FR")) {
				// word[2] is the image file name that follows vocab_.
				images.put(word[1], "vocab_" + word[2]);
			}
		}
		return images;
	}

	private void saveName(String name) {
		((EditText) latestDialog().findViewById(R.id.name_field)).setText(name);
		// button_left saves the name.
		latestDialog().findViewById(R.id.button_left).performClick();
		idle(20);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the test's clock run until the condition holds (at most a minute). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Each step gives 100 ms of looper time and 1 ms of real time, so background threads can
		// run.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			idle(100);
			Thread.sleep(1);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper, letting real time pass, until the condition holds (at most 10 s). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			// Each step gives 10 ms of looper time and 10 ms of real time.
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Wakes the app's background task that waits in Thread.sleep, as if its time had passed. */
	private static void wake() throws InterruptedException {
		// Tries for about a second. The first sleeping app thread found is interrupted; if none is
		// found, it returns without failing.
		for (int i = 0; i < 200; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				// The test thread itself is never interrupted.
				if (sleepsInApp(e.getValue()) && e.getKey() != Thread.currentThread()) {
					e.getKey().interrupt();
					return;
				}
			}
			Thread.sleep(5);
		}
	}

	private static boolean sleepsInApp(StackTraceElement[] stack) {
		boolean app = false;
		for (StackTraceElement frame : stack) {
			// Any frame of a class under com.miletor marks the stack as the app's.
			app |= frame.getClassName().startsWith("com.miletor");
		}
		// The top frame must be in a sleep method; an empty stack leaves app false, so stack[0] is
		// not read.
		return app && stack[0].getMethodName().startsWith("sleep");
	}

	/**
	 * Lets the app's background tasks finish now: a task that waits in Thread.sleep (countdowns,
	 * result pauses) is woken as if its time had passed.
	 */
	private static void run() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500; i++) {
			idle(10);
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				if (sleepsInApp(e.getValue()) && e.getKey() != Thread.currentThread()) {
					// Every sleeping app thread is interrupted, not only the first one as in wake.
					e.getKey().interrupt();
				}
			}
			// i > 3 ensures at least five passes; it then stops once the pool has no active or
			// queued task and the looper is idle.
			if (i > 3 && executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more frame's time for layout.
		idle(20);
	}
}
