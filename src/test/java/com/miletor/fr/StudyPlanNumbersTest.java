/*
 * Drives the app through Robolectric to check the study plan tab, the score tab, and the numbers
 * section with its word list and two ten-question quizzes. Each test starts the activity with a
 * native language and seeds data straight through the DatabaseAccessor. Where a tab reads that
 * data, it also touches a change-time preference so the tab reloads. It then clicks views and
 * asserts on rows, dialogs, toasts and the shadow MediaPlayer. The helpers find only views that
 * are shown under the tab content, build list rows from the adapter, and pump the main looper so
 * delayed feedback and playback timers run.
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

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.miletor.utils.FileUtils;
import com.miletor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Study plan and score tabs; learn numbers, reading and listening comprehension. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanNumbersTest {
	/**
	 * Set by each test, directly or through openNumbers, before any helper that reads it.
	 */
	private FiftyLanguagesActivity activity;
	/**
	 * Length in milliseconds that the shadow player reports for every sound; raised to 1000 before
	 * a play whose end the test waits for.
	 */
	private int audioMillis = 10;

	@Before
	public void playableAudio() {
		// The lambda reads audioMillis when a sound is prepared, so changing the field later still
		// affects the next play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(audioMillis, 0));
	}

	// ---------------------------------------------------------------- study plan

	@Test
	public void studyPlanListsTwoPhrasesPlaysOneAndDeletesOne() {
		activity = AppTestSupport.startWithLanguage("DE");
		// The two phrases are seeded before the tab opens, and the rows must show each phrase's
		// two texts in the same order.
		List<String[]> phrases = addPhrasesOfLessonOne("DE", 2);
		clickText(activity.findViewById(R.id.tab_container), "Study plan");
		AdapterView<?> list = shownList();
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(phrases.get(i)[1], text(row(list, i), R.id.top_lesson));
			assertEquals(phrases.get(i)[2], text(row(list, i), R.id.bottom_lesson));
		}

		// Deleting the sound file first means the play must produce it anew, which the length
		// check after settle proves.
		File mp3 = missing("FR-B0002.mp3");
		audioMillis = 1000;
		View play = row(list, 1).findViewById(R.id.play_button);
		play.performClick();
		settle();
		assertTrue(mp3.length() > 0);
		assertPlaying(mp3);
		// The button stays disabled while the one-second sound plays, and is enabled again only
		// once the looper has idled past its end.
		assertFalse(play.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(play.isEnabled());

		row(list, 0).findViewById(R.id.del_button).performClick();
		assertDialog(R.string.delete_single_lesson_from_study_plan);
		// The right button cancels, so the row stays; the left button, used next, confirms,
		// leaving only the second phrase in the list and in the database.
		clickDialogButton(R.id.button_right);
		assertEquals(2, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.del_button).performClick();
		clickDialogButton(R.id.button_left);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(phrases.get(1)[1], text(row(list, 0), R.id.top_lesson));
		assertEquals(1, activity.getDatabaseAccessor().getStudyPlan("FR", "DE").size());
	}

	@Test
	public void studyPlanRemoveAllAsksAndTheListFollowsTheLanguagePair() {
		activity = AppTestSupport.startWithLanguage("DE");
		addPhrasesOfLessonOne("DE", 1);
		clickText(activity.findViewById(R.id.tab_container), "Study plan");
		// With a single row, no remove-all button is shown.
		assertNull(shown(R.id.remove_all_button));
		// The first phrase is inserted again along with a new one, yet the list counts two rows,
		// so a repeated phrase adds no row; at two rows the remove-all button appears.
		List<String[]> de = addPhrasesOfLessonOne("DE", 2);
		assertEquals(2, shownList().getAdapter().getCount());
		View removeAll = shown(R.id.remove_all_button);

		// a phrase of the English pair shows only once English is the native language
		List<String[]> en = addPhrasesOfLessonOne("EN", 1);
		assertEquals(de.get(0)[1], text(row(shownList(), 0), R.id.top_lesson));
		clickText(activity.findViewById(R.id.tab_container), "Learn");
		// Resetting the language preference from the Learn grid and picking EN switches the native
		// language, after which the plan holds only the EN phrase.
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.reset_language_preferance));
		clickDialogButton(R.id.button_right);
		AppTestSupport.chooseLanguage(activity, "EN");
		clickDialogButton(R.id.button_center);
		clickText(activity.findViewById(R.id.tab_container), "Study plan");
		assertEquals(1, shownList().getAdapter().getCount());
		assertEquals(en.get(0)[2], text(row(shownList(), 0), R.id.bottom_lesson));
		// The button found earlier is hidden again, because the EN plan has only one row.
		assertFalse(removeAll.isShown());

		addPhrasesOfLessonOne("EN", 2);
		// A second EN row brings the button back; confirming with the left button empties only the
		// FR-EN plan and shows the empty-plan message, while the two DE rows stay stored.
		removeAll.performClick();
		assertDialog(R.string.delete_all_lessons_from_study_plan);
		clickDialogButton(R.id.button_left);
		assertShown(activity.getString(R.string.message_save_vocabulary));
		assertTrue(activity.getDatabaseAccessor().getStudyPlan("FR", "EN").isEmpty());
		assertEquals(2, activity.getDatabaseAccessor().getStudyPlan("FR", "DE").size());
	}

	@Test
	public void studyPlanPlayOfflineShowsGoOnlineAndCanBeTappedAgain() {
		activity = AppTestSupport.startWithLanguage("EN");
		addPhrasesOfLessonOne("EN", 1);
		clickText(activity.findViewById(R.id.tab_container), "Study plan");
		File mp3 = missing("FR-B0001.mp3");
		// With the file gone and no active network, the play shows the go-online toast, leaves the
		// button enabled for another try and creates no file.
		offline();
		View play = row(shownList(), 0).findViewById(R.id.play_button);
		play.performClick();
		settle();
		assertEquals(activity.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
		assertTrue(play.isEnabled());
		assertFalse(mp3.exists());
	}

	// ---------------------------------------------------------------- scores

	@Test
	public void scoresOfTheLearningLanguageAreListedSharedAndDeleted() {
		activity = AppTestSupport.startWithLanguage("DE");
		DatabaseAccessor db = activity.getDatabaseAccessor();
		// Only scores saved with the third argument "20" are listed, so Dora's is left out. The
		// fourth argument picks a block of ten numbers: 0 shows as 001-010, 2 as 021-030, and 9 as
		// 091-100.
		db.saveScore("Anna", "80 %", "20", "2");
		db.saveScore("Ben", "70 %", "20", "0");
		db.saveScore("Carl", "60 %", "20", "9");
		db.saveScore("Dora", "50 %", "11", "0");
		// Touching the change time makes the tab reload its data when it opens.
		Utils.putValue("SCORE_DATA_CHANGED_TIME", System.currentTimeMillis());
		clickText(activity.findViewById(R.id.tab_container), "Your score");
		AdapterView<?> list = shownList();
		assertEquals(3, list.getAdapter().getCount());
		// Rows come in reverse order of saving: Carl is row 0, Ben row 1 and Anna row 2.
		View anna = row(list, 2);
		String date = text(anna, R.id.date_text);
		// The date must have the form dddd-dd-dd dd:dd, and the share text reuses it exactly.
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("Anna 80 % 021-030", text(anna, R.id.name_text) + " " + text(anna, R.id.score_text) + " "
				+ text(anna, R.id.lesson_index));
		assertEquals("Ben 70 % 001-010", text(row(list, 1), R.id.name_text) + " " + text(row(list, 1), R.id.score_text)
				+ " " + text(row(list, 1), R.id.lesson_index));
		assertEquals("091-100", text(row(list, 0), R.id.lesson_index));

		anna.findViewById(R.id.share_button).performClick();
		// Sharing starts a chooser that wraps an ACTION_SEND intent carrying name, score and date.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Anna scored 80 % at " + date, share.getStringExtra(Intent.EXTRA_TEXT));

		row(list, 1).findViewById(R.id.button_delete).performClick();
		assertDialog(R.string.delete_single_score);
		// The left button confirms Ben's deletion. In the remove-all dialog the right button
		// cancels, and the later left click empties the list and shows the no-score message.
		clickDialogButton(R.id.button_left);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anna", text(row(list, 1), R.id.name_text));
		shown(R.id.remove_all_button).performClick();
		assertDialog(R.string.delete_all_scores);
		clickDialogButton(R.id.button_right);
		assertEquals(2, list.getAdapter().getCount());
		shown(R.id.remove_all_button).performClick();
		clickDialogButton(R.id.button_left);
		assertShown(activity.getString(R.string.message_no_score));
		assertTrue(db.getScore("20").isEmpty());
	}

	// ---------------------------------------------------------------- numbers

	@Test
	public void learnNumbersListsFrenchOverGermanAndPlaysTheNumber() {
		openNumbers("DE", R.string.learn_numbers);
		AdapterView<?> list = shownList();
		// One row per number: row i holds number i + 1, French on top and German below, so row 70
		// is 71.
		assertEquals(100, list.getAdapter().getCount());
		assertEquals("un", text(row(list, 0), R.id.top_word_text));
		assertEquals("eins", text(row(list, 0), R.id.bottom_word_text));
		assertEquals("soixante et onze", text(row(list, 70), R.id.top_word_text));
		assertEquals("einundsiebzig", text(row(list, 70), R.id.bottom_word_text));

		// The sound of 71 is deleted first, so the play has to produce it again before the player
		// starts it.
		File mp3 = missing("FR-B1421.mp3");
		audioMillis = 1000;
		row(list, 70).findViewById(R.id.play_sound_button).performClick();
		settle();
		assertTrue(mp3.length() > 0);
		assertPlaying(mp3);
	}

	@Test
	public void readingComprehensionTakesTenAnswersAndSavesTheScore() {
		openNumbers("EN", R.string.reading_comprehension);
		Map<String, Integer> numbers = numberWords();
		assertEquals("1/10", shownText(R.id.title_text_view));
		for (int q = 1; q <= 10; q++) {
			String prompt = shownText(R.id.top_text_view);
			int right = -1;
			for (int i = 0; i < 4; i++) {
				// The prompt is the number in digits, and the right option is the one whose French
				// word maps to it; prompt 71 matches "soixante et onze".
				if (prompt.equals(Integer.toString(numbers.get(option(i).getText().toString())))) {
					right = i;
				}
			}
			// In the first question the option after the right one, wrapping at 4, is tapped: the
			// error count becomes 1 while the title and prompt stay, and the pause lets the
			// wrong-answer feedback end.
			if (q == 1) {
				option((right + 1) % 4).performClick();
				settle();
				assertEquals("1", shownText(R.id.error_count));
				assertEquals("1/10", shownText(R.id.title_text_view));
				assertEquals(prompt, shownText(R.id.top_text_view));
				pause();
			}
			option(right).performClick();
			settle();
			assertFeedback(option(right));
			// Each right answer raises the success count to the question number, and after its
			// feedback the title moves to the next question.
			assertEquals(Integer.toString(q), shownText(R.id.success_count));
			if (q < 10) {
				assertEquals((q + 1) + "/10", shownText(R.id.title_text_view));
			}
		}
		// One error in ten gives 90 %. The left button saves, but with an empty name it only shows
		// a toast and keeps the dialog open; once a name is typed, the saved score heads the score
		// list.
		clickDialogButton(R.id.button_left);
		assertEquals(activity.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());
		assertTrue(latestDialog().isShowing());
		((EditText) latestDialog().findViewById(R.id.name_field)).setText("Eve");
		clickDialogButton(R.id.button_left);
		AdapterView<?> scores = shownList();
		assertEquals("Eve", text(row(scores, 0), R.id.name_text));
		assertEquals("90 %", text(row(scores, 0), R.id.score_text));
		assertEquals(1, activity.getDatabaseAccessor().getScore("20").size());
	}

	@Test
	public void listeningComprehensionTakesAnswersOnlyAfterTheSoundWasPlayed() {
		openNumbers("DE", R.string.listening_comprehension);
		Map<String, Integer> numbers = numberWords();
		View listen = shown(R.id.top_image_button);
		for (int q = 1; q <= 10; q++) {
			// Tapping an answer before the sound has played only shows a toast and counts no
			// error.
			option(0).performClick();
			assertEquals(activity.getString(R.string.listen_sound_first), ShadowToast.getTextOfLatestToast());
			assertEquals("0", shownText(R.id.error_count));
			listen.performClick();
			settle();
			// The right option is the one whose sound file, named by getFileName for its number
			// times 20, is the player's data source; for 71 that is getFileName(1420).
			MediaPlayer player = ReflectionHelpers.getStaticField(Utils.class, "mediaPlayerRec");
			int right = -1;
			for (int i = 0; i < 4; i++) {
				String file = FileUtils.getFileName(numbers.get(option(i).getText().toString()) * 20, activity);
				if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(FileUtils.getFiftyLangFile(file, activity).getAbsolutePath()))) {
					right = i;
				}
			}
			// A wrong answer in the last question raises the error count but keeps the title at
			// 10/10.
			if (q == 10) {
				option((right + 1) % 4).performClick();
				settle();
				assertEquals("1", shownText(R.id.error_count));
				assertEquals("10/10", shownText(R.id.title_text_view));
				pause();
			}
			option(right).performClick();
			settle();
			assertFeedback(option(right));
			assertEquals(Integer.toString(q), shownText(R.id.success_count));
		}
		// The right button leaves without saving a score and returns to the tabs, with the numbers
		// menu still listing the listening quiz.
		clickDialogButton(R.id.button_right);
		assertTrue(activity.getDatabaseAccessor().getScore("20").isEmpty());
		assertTrue(activity.findViewById(R.id.tab_container).isShown());
		assertNotNull(findText(shownList(), activity.getString(R.string.listening_comprehension)));
	}

	@Test
	public void offlineAnswersKeepBothQuizzesGoing() {
		openNumbers("EN", R.string.reading_comprehension);
		for (int n = 1; n <= 100; n++) {
			// With every number's sound deleted and the network gone, each answer runs into the
			// go-online toast.
			missing(FileUtils.getFileName(n * 20, activity));
		}
		offline();
		for (int answer = 1; answer <= 3; answer++) {
			option(0).performClick();
			settle();
			pause();
			assertEquals(activity.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
			int errors = Integer.parseInt(shownText(R.id.error_count));
			// Whatever the outcome, every answer counts once, as either a success or an error, so
			// their sum equals the answers given.
			assertEquals(answer, Integer.parseInt(shownText(R.id.success_count)) + errors);
		}
		activity.onBackPressed();
		settle();
		clickItem(shownList(), activity.getString(R.string.listening_comprehension));
		// Tapping listen offline shows the same toast, and the quiz still takes answers.
		shown(R.id.top_image_button).performClick();
		settle();
		assertEquals(activity.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
		for (int answer = 1; answer <= 3; answer++) {
			option(1).performClick();
			settle();
			pause();
			int errors = Integer.parseInt(shownText(R.id.error_count));
			assertEquals(answer, Integer.parseInt(shownText(R.id.success_count)) + errors);
			// Once any answer has counted as a success, the listen button is tapped again before
			// the next answer.
			if (errors < answer) {
				shown(R.id.top_image_button).performClick();
				settle();
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Adds the first phrases of lesson 1 for FR over the native language, as the word list does. */
	private List<String[]> addPhrasesOfLessonOne(String nativeCode, int count) {
		DatabaseAccessor db = activity.getDatabaseAccessor();
		String nativeId = db.getLanguageId(nativeCode);
		List<String[]> rows = db.getWordListData(nativeId, "20", 0, 0, nativeCode, "FR").subList(0, count);
		for (String[] row : rows) {
			// Each phrase is stored under an id built from the native language id and the row's
			// own id: language id 3 and row id 2 give (3 - 1) * 20 + 2 = 42. subList throws if
			// count exceeds the rows available.
			String id = Integer.toString((Integer.parseInt(nativeId) - 1) * 20 + Integer.parseInt(row[0]));
			db.insertIntoStudyPlan("FR", nativeCode, id, row[1], row[2]);
		}
		// Touching the change time makes an open study plan tab reload, and settle lets that
		// happen before the rows are returned.
		Utils.putValue("STUDY_PLAN_DATA_CHANGED_TIME", System.currentTimeMillis());
		settle();
		return rows;
	}

	private void openNumbers(String nativeCode, int item) {
		// Starts the activity anew with the given native language, then opens the numbers tile and
		// the given menu row.
		activity = AppTestSupport.startWithLanguage(nativeCode);
		clickItem((GridView) activity.findViewById(R.id.gridview), activity.getString(R.string.number_1_to_100));
		clickItem(shownList(), activity.getString(item));
	}

	/** French number words to their numbers. */
	private Map<String, Integer> numberWords() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The keys are the French words in row[1] and the values the numbers parsed from row[0]; a
		// word listed twice keeps its last number.
		for (String[] row : activity.getDatabaseAccessor().getNumberLessonData("11", "20", "DE", "FR")) {
			map.put(row[1], Integer.parseInt(row[0]));
		}
		return map;
	}

	private File missing(String name) {
		// Deleting a file that is not there is no error, and the handle is returned for later
		// checks.
		File file = FileUtils.getFiftyLangFile(name, activity);
		file.delete();
		return file;
	}

	/** The answer shows its colour for the three seconds of feedback, then the quiz goes on. */
	private static void assertFeedback(View answer) {
		// The answer must show the success background before the pause lets the quiz move on.
		assertEquals(R.drawable.button_fill_in_the_blank_background_success, shadowOf(answer.getBackground()).getCreatedFromResId());
		pause();
	}

	private static void pause() {
		// Three seconds covers the answer feedback, and settle then runs whatever that delay
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	private void offline() {
		// With no active network info, the app sees itself as offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void assertPlaying(File file) {
		// Utils keeps its player in a static field read by reflection, and the check needs both
		// the file as data source and the started state.
		MediaPlayer player = ReflectionHelpers.getStaticField(Utils.class, "mediaPlayerRec");
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	private void assertDialog(int messageId) {
		assertEquals(activity.getString(messageId), text(latestDialog().getWindow().getDecorView(), R.id.message_text_view));
	}

	private void assertShown(String text) {
		settle();
		// Settling first lets pending updates reach the view before the text is searched for.
		TextView view = findText(activity.findViewById(R.id.tab_content), text);
		assertNotNull(text, view);
		assertTrue(text, view.isShown());
	}

	private String shownText(int id) {
		return ((TextView) shown(id)).getText().toString();
	}

	private TextView option(int i) {
		// Maps answer index 0 to 3 onto the four option text views; only a shown one is returned.
		return (TextView) shown(new int[] {R.id.text_view1, R.id.text_view2, R.id.text_view3, R.id.text_view4}[i]);
	}

	private AdapterView<?> shownList() {
		// The first AdapterView found depth-first among the shown views under the tab content.
		return (AdapterView<?>) shown(activity.findViewById(R.id.tab_content), v -> v instanceof AdapterView);
	}

	private View shown(int id) {
		return shown(activity.findViewById(R.id.tab_content), v -> v.getId() == id);
	}

	/**
	 * Returns the view itself when it matches and is shown, else the first hit among its children
	 * in order, or null. A hidden match is skipped, but its children are still searched.
	 */
	private static View shown(View view, Predicate<View> wanted) {
		if (wanted.test(view) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View row(AdapterView<?> list, int i) {
		// Passing no view to reuse makes the adapter build a fresh row on each call, so the row
		// reflects the adapter's data at that moment.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
