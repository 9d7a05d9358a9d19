/*
 * Exercises the vocabulary section: installing its image and sound files, the topic list with
 * locked topics and a sound toggle, the word list, the slides, and the listening and reading
 * quizzes. Setup records the path of every sound the shadow MediaPlayer prepares into played and
 * makes each last 300 ms. It then starts the app with German as native language; that start
 * already sets the three install flags. Tests reach the first tab's current screen through
 * screen(), undo parts of the install with forget(), and use finishSound() to let a sound end and
 * what waits on it run.
 */
package com.miletor.fr;

import static com.miletor.fr.AppTestSupport.clickDialogButton;
import static com.miletor.fr.AppTestSupport.clickItem;
import static com.miletor.fr.AppTestSupport.findText;
import static com.miletor.fr.AppTestSupport.latestDialog;
import static com.miletor.fr.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.vending.billing.BillingService;
import com.miletor.utils.FileUtils;
import com.miletor.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
	/**
	 * The preference flags marking the vocabulary images and the French and German sounds as
	 * installed.
	 */
	private static final String[] KEYS = {"KEY_VOCAB_FILES_DOWNLOAD", "KEY_VOCAB_AUDIO_FILES_DOWNLOADFR",
			"KEY_VOCAB_AUDIO_FILES_DOWNLOADDE"};
	/**
	 * Filled in order of preparation, so the last entry is always the latest sound.
	 */
	private final List<String> played = new ArrayList<String>();
	private FiftyLanguagesActivity activity;
	private SharedPreferences prefs;

	@Before
	public void start() {
		// every sound plays for 300 ms; the test sees which files were played
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The shadow data source keeps the path in a field named dataSource, read by
			// reflection.
			played.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new MediaInfo(300, 0);
		});
		activity = AppTestSupport.startWithLanguage("DE");
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// With start count 0, tapping the tile shows no buy dialog; the locked-topic test sets 1
		// to get one.
		FileUtils.setStartCount(0);
		// the start already fetched the vocabulary files in the background
		for (String key : KEYS) {
			assertTrue(key, prefs.getBoolean(key, false));
		}
	}

	@Test
	public void tileAsksThenDownloadsAndExtractsTheFilesOnce() throws Exception {
		String[] extracted = {"vocab_0001.jpg", "vocab_x26.jpg", "FRvocab_0128.mp3", "DEvocab_x01.mp3"};
		// The zips stay, so only extraction is needed; the right button closes the prompt without
		// extracting, and the flags stay false for the next tap.
		forget(KEYS, extracted);
		// the zips are still there: only extraction is needed
		tapVocabulary();
		assertEquals(activity.getString(R.string.vocabulary_extract_message), dialogMessage());
		clickDialogButton(R.id.button_right);
		assertFalse(latestDialog().isShowing());

		// Removing the zips turns the next tap into a download prompt, and the left button starts
		// the download.
		forget(new String[0], "images.zip", "FRmp3.zip", "DEmp3.zip");
		tapVocabulary();
		assertEquals(activity.getString(R.string.vocabulary_download_message), dialogMessage());
		latestDialog().findViewById(R.id.button_left).performClick();
		Set<Integer> progress = new HashSet<Integer>();
		Set<String> messages = new HashSet<String>();
		View progressDialog = latestDialog().getWindow().getDecorView();
		ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
		// Polls for at most about 20 seconds in 2 ms steps, letting the main looper post progress.
		// It stops once no AsyncTask is running or queued and the looper is idle.
		for (int i = 0; i < 10000; i++) {
			progress.add(bar.getProgress());
			messages.add(text(progressDialog, R.id.message_text_view));
			if (!tasksRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
		assertTrue(messages.toString(), messages.containsAll(List.of("Downloading vocabulary files...",
				"Extracting vocabulary files...")));
		// At least three distinct progress values, including 100, show the bar moved through steps
		// rather than jumping to the end.
		assertTrue(progress.toString(), progress.contains(100) && progress.size() > 2);
		assertFalse(latestDialog().isShowing());
		for (String name : extracted) {
			assertTrue(name, file(name).length() > 0);
		}
		for (String key : KEYS) {
			assertTrue(key, prefs.getBoolean(key, false));
		}
		assertEquals(26, topicList().getAdapter().getCount());

		// done: the tile opens the topics at once from now on
		activity.onBackPressed();
		settle();
		// Back leaves the topic list; with the flags now set, the next tap opens the 26 topics
		// without a prompt.
		assertNull(screen().findViewById(R.id.listview));
		tapVocabulary();
		assertEquals(26, topicList().getAdapter().getCount());
	}

	@Test
	public void failedDownloadSaysWhyAndIsNotMarkedDone() throws Exception {
		// Only the images flag, its zip and one extracted image are removed, so only the images
		// need installing.
		forget(new String[] {KEYS[0]}, "images.zip", "vocab_0001.jpg");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the left button leads straight to the go-online message, and the flag stays
		// false.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapVocabulary();
		clickDialogButton(R.id.button_left);
		assertEquals(activity.getString(R.string.go_online_to_install_vocabulary), dialogMessage());
		assertFalse(prefs.getBoolean(KEYS[0], false));

		// back online, but the file host answers 503
		shadowOf(cm).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		// A local server on a free port answers every request with 503 and no body.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		down.start();
		ProxySelector saved = ProxySelector.getDefault();
		// Every URI is routed through that server as an HTTP proxy, so the app's download reaches
		// it. The old selector and the server are restored in finally, even if the clicks fail.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, down.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			tapVocabulary();
			clickDialogButton(R.id.button_left);
		} finally {
			ProxySelector.setDefault(saved);
			down.stop(0);
		}
		// The server-down message, the unset flag, the missing image and the absent topic list
		// show the failure installed nothing.
		assertEquals(activity.getString(R.string.message_server_down), dialogMessage());
		assertFalse(prefs.getBoolean(KEYS[0], false));
		assertFalse(file("vocab_0001.jpg").exists());
		assertNull(screen().findViewById(R.id.listview));
	}

	@Test
	public void topicsShowImageAndBothNamesAndPlayTheirSoundBeforeOpening() {
		ListView list = openTopics();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Les animaux", text(row, R.id.list_label_top));
		assertEquals("Tiere", text(row, R.id.list_label_bottom));
		// Each topic row shows its image as a bitmap, with the French name on top and the German
		// one below.
		assertTrue(((ImageView) row.findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);

		// sound is on: the topic's sound plays, then a pause, then the topic's menu opens
		clickItem(list, "Les animaux");
		// With sound on, the topic's French sound plays while the topic list stays shown; only
		// after the sound ends does the four-row menu open under the German title.
		assertPlayed("FRvocab_x01.mp3");
		assertNotNull(screen().findViewById(R.id.listview));
		finishSound();
		assertEquals("Tiere", text(screen(), R.id.title_text_view));
		assertEquals(4, ((ListView) screen().findViewById(R.id.list_view)).getAdapter().getCount());

		activity.onBackPressed();
		settle();
		View sound = screen().findViewById(R.id.sound_button);
		// The sound button's background shows its state, and one click switches it from on to off.
		assertEquals(R.drawable.icon_sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());
		sound.performClick();
		assertEquals(R.drawable.icon_sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
		played.clear();
		// With sound off, the topic opens at once and nothing is played.
		clickItem(topicList(), "Les fruits");
		assertEquals("Obst", text(screen(), R.id.title_text_view));
		assertTrue(played.isEmpty());
	}

	@Test
	public void lockedTopicAsksToBuyItAndEveryThirdVisitAsksToo() {
		// Start count 1 brings up the buy dialog on the tile tap; "not now" closes it and leaves
		// the topics open.
		FileUtils.setStartCount(1);
		tapVocabulary();
		assertNotNull(latestDialog().findViewById(R.id.buy_this_button));
		latestDialog().findViewById(R.id.not_now_button).performClick();
		assertFalse(latestDialog().isShowing());

		ListView list = topicList();
		View locked = list.getAdapter().getView(25, null, list);
		// The 26th topic, index 25, is drawn grey as locked.
		assertEquals(0xFF999999, ((TextView) locked.findViewById(R.id.list_label_top)).getCurrentTextColor());
		clickItem(list, "Les sentiments");
		// Its sound still plays first; then the buy dialog asks, buying requests the French
		// product, and the topic list stays.
		assertPlayed("FRvocab_x26.mp3");
		finishSound();
		assertTrue(latestDialog().isShowing());
		latestDialog().findViewById(R.id.buy_this_button).performClick();
		settle();
		assertEquals(Utils.getProductId("FR"), BillingService.getLastRequestedProductId());
		assertNotNull(screen().findViewById(R.id.listview));

		// the 25th topic is still free
		screen().findViewById(R.id.sound_button).performClick();
		clickItem(list, "Les vacances");
		assertEquals("Urlaub", text(screen(), R.id.title_text_view));
	}

	@Test
	public void wordListShowsTheWordsAndPlaysEach() {
		openTopicMenuItem("Les animaux", "Word list");
		ListView list = (ListView) screen().findViewById(R.id.list_view);
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("le cheval", text(row, R.id.list_label_top));
		// Row 2 pairs "le cheval" with the German word at the same index of topic 1, and shows its
		// image.
		assertEquals(words("DE").get(2)[1], text(row, R.id.list_label_bottom));
		assertTrue(((ImageView) row.findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);

		clickItem(list, "le cheval");
		// Each tapped word plays its French sound until sound is switched off; after that, a tap
		// plays nothing.
		assertPlayed("FRvocab_0003.mp3");
		screen().findViewById(R.id.sound_button).performClick();
		played.clear();
		clickItem(list, "le chat");
		assertTrue(played.isEmpty());
	}

	@Test
	public void slidesSwipeFlipAndShowTheTitle() {
		openTopicMenuItem("Les animaux", "Slides");
		List<String[]> fr = words("FR");
		ViewAnimator flipper = (ViewAnimator) screen().findViewById(R.id.main_view_flipper);
		GridView grid = (GridView) screen().findViewById(R.id.gridview);
		assertTrue(flipper.isShown());
		// The grid of ten tiles shows first, and tapping a tile flips to the slide view at that
		// word.
		assertEquals(grid, flipper.getCurrentView());
		assertEquals(10, grid.getAdapter().getCount());

		grid.getAdapter().getView(0, null, grid).performClick();
		settle();
		assertEquals(screen().findViewById(R.id.list_container), flipper.getCurrentView());
		TextView indicator = (TextView) screen().findViewById(R.id.viewflowindic);
		assertEquals(fr.get(0)[1], indicator.getText().toString());
		View flow = screen().findViewById(R.id.viewflow);
		// A swipe to the right goes back from the first word to the last, index 9, so paging
		// wraps; the next button then wraps forward to index 0.
		swipe(flow, 1);
		assertEquals(fr.get(9)[1], indicator.getText().toString());
		assertEquals(fr.get(9)[1], text(flow, R.id.list_label_top));
		assertEquals(words("DE").get(9)[1], text(flow, R.id.list_label_bottom));
		flow.findViewById(R.id.button_next).performClick();
		assertEquals(fr.get(0)[1], indicator.getText().toString());
		// Two left swipes reach index 2, and the previous button returns to index 1.
		swipe(flow, -1);
		swipe(flow, -1);
		flow.findViewById(R.id.button_prev).performClick();
		assertEquals(fr.get(1)[1], indicator.getText().toString());
		flow.findViewById(R.id.list_image).performClick();
		// Tapping the image plays the shown word's sound, named from its id padded to four digits;
		// id 12 gives FRvocab_0012.mp3.
		assertPlayed(String.format("FRvocab_%04d.mp3", Integer.parseInt(fr.get(1)[0])));
		// the native factor sizes the German word below, not the French one above
		float size = ((TextView) flow.findViewById(R.id.list_label_top)).getTextSize();
		// A native font factor of 2 doubles only the German label's size; settle lets the saved
		// preference reach the view.
		prefs.edit().putFloat("KEY_FONT_FACTOR_NATIVE_LANGUAGE", 2f).commit();
		settle();
		assertEquals(size, ((TextView) flow.findViewById(R.id.list_label_top)).getTextSize(), 0.1f);
		assertEquals(2 * size, ((TextView) flow.findViewById(R.id.list_label_bottom)).getTextSize(), 0.1f);

		// The switch button flips back to the grid.
		screen().findViewById(R.id.button_switch).performClick();
		settle();
		assertEquals(grid, flipper.getCurrentView());
	}

	@Test
	public void listeningQuizPlaysFirstThenTenRoundsOfFourPictures() {
		openTopicMenuItem("Les animaux", "Listening comprehension");
		screen().findViewById(R.id.relative_layout_1).performClick();
		// Tapping an answer before listening only shows a toast, and nothing plays.
		assertEquals(activity.getString(R.string.listen_sound_first), ShadowToast.getTextOfLatestToast());
		assertTrue(played.isEmpty());
		for (int round = 0; round < 10; round++) {
			screen().findViewById(R.id.top_image_button).performClick();
			String prompt = played.get(played.size() - 1);
			// The prompt's path names a German sound by a four-digit id. If the pattern does not
			// match, replaceAll returns the path unchanged, which the next assert catches.
			String id = prompt.replaceAll(".*DEvocab_(\\d{4})\\.mp3.*", "$1");
			assertFalse(prompt, id.equals(prompt));
			finishSound();
			// The id drops its leading zeros before the lookup in topic 1, so "0003" becomes "3".
			String answer = activity.getDatabaseAccessor().getVocabularyWord("1", "FR", Integer.toString(Integer.parseInt(id)))[1];
			if (round == 0) {
				// In the first round, one wrong picture gets the red border and keeps showing its
				// image.
				View wrong = option(text -> !text.equals(answer));
				wrong.performClick();
				settle();
				assertEquals(R.drawable.red_bordered_background_gray, shadowOf(wrong.getBackground()).getCreatedFromResId());
				assertTrue(((ImageView) ((ViewGroup) wrong).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
			}
			View right = option(answer::equals);
			// The right answer is dark grey until tapped, then green, and the French sound with
			// the same id plays.
			assertEquals(R.drawable.dark_gray_bordered_background_gray, shadowOf(right.getBackground()).getCreatedFromResId());
			right.performClick();
			assertEquals(R.drawable.green_bordered_background_gray, shadowOf(right.getBackground()).getCreatedFromResId());
			assertTrue(((ImageView) ((ViewGroup) right).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
			assertPlayed(String.format("FRvocab_%s.mp3", id));
			settle();
		}
		// Ten rounds with one wrong pick score 90 / 100, and the dialog's center button returns to
		// the topic menu.
		assertScoreAndBackToMenu("Your score: 90 / 100");
	}

	@Test
	public void readingQuizRunsTenRoundsAndSwitchesLanguages() {
		openTopicMenuItem("Les boissons", "Reading comprehension");
		List<String> fr = texts(activity.getDatabaseAccessor().getVocabularyWords("6", "FR"));
		List<String> de = texts(activity.getDatabaseAccessor().getVocabularyWords("6", "DE"));
		TextView word = (TextView) screen().findViewById(R.id.word_view);
		// The word starts in German. The switch shows a toast, the French word and German options,
		// and a second switch restores the start before the rounds.
		assertTrue(word.getText().toString(), de.contains(word.getText().toString()));
		screen().findViewById(R.id.button_switch).performClick();
		settle();
		assertEquals(activity.getString(R.string.language_switched), ShadowToast.getTextOfLatestToast());
		assertTrue(word.getText().toString(), fr.contains(word.getText().toString()));
		assertTrue(de.contains(text(screen(), R.id.text_view_4)));
		screen().findViewById(R.id.button_switch).performClick();
		settle();
		for (int round = 0; round < 10; round++) {
			// The right answer is the French word at the index of the shown German word, since
			// both lists follow the same order.
			String answer = fr.get(de.indexOf(word.getText().toString()));
			View right = option(answer::equals);
			// The word stays red until the right answer turns it 0xff009900 green.
			assertEquals(Color.RED, word.getCurrentTextColor());
			right.performClick();
			assertEquals(0xff009900, word.getCurrentTextColor());
			assertTrue(((ImageView) ((ViewGroup) right).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
			settle();
		}
		assertScoreAndBackToMenu("Your score: 100 / 100");
	}

	@Test
	public void quizzesEndAfterAShortTopicsLastWordAndSayWhenATopicHasNone() {
		List<String[]> drinks = activity.getDatabaseAccessor().getVocabularyWords("6", "FR");
		// Keeps only the first four words of topic 6 by deleting every row with a larger id, and
		// deletes all of topic 7.
		activity.getDatabaseAccessor().getWritableDatabase().delete("vocab_word", "topic_id = 6 AND id > ?",
				new String[] {drinks.get(3)[0]});
		activity.getDatabaseAccessor().getWritableDatabase().delete("vocab_word", "topic_id = 7", null);
		openTopicMenuItem("Les boissons", "Reading comprehension");
		List<String> fr = texts(activity.getDatabaseAccessor().getVocabularyWords("6", "FR"));
		List<String> de = texts(activity.getDatabaseAccessor().getVocabularyWords("6", "DE"));
		// With four words, each quiz ends after the fourth right answer with full marks, not after
		// ten rounds.
		for (int round = 0; round < 4; round++) {
			option(fr.get(de.indexOf(text(screen(), R.id.word_view)))::equals).performClick();
			settle();
		}
		assertScoreAndBackToMenu("Your score: 100 / 100");
		clickItem((ListView) screen().findViewById(R.id.list_view), "Listening comprehension");
		for (int round = 0; round < 4; round++) {
			screen().findViewById(R.id.top_image_button).performClick();
			String id = played.get(played.size() - 1).replaceAll(".*DEvocab_(\\d{4})\\.mp3.*", "$1");
			finishSound();
			option(activity.getDatabaseAccessor().getVocabularyWord("6", "FR", Integer.toString(Integer.parseInt(id)))[1]::equals)
					.performClick();
			settle();
		}
		assertScoreAndBackToMenu("Your score: 100 / 100");

		// a topic without words: each quiz says so, and its spinner is gone
		activity.onBackPressed();
		settle();
		clickItem(topicList(), "Les vêtements");
		for (String quiz : new String[] {"Reading comprehension", "Listening comprehension"}) {
			clickItem((ListView) screen().findViewById(R.id.list_view), quiz);
			// Each quiz shows the no-word message, and after the center button no dialog is left
			// showing, including the loading one.
			assertEquals(activity.getString(R.string.no_word_found), dialogMessage());
			clickDialogButton(R.id.button_center);
			assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
			activity.onBackPressed();
			settle();
		}
	}

	// ---------------------------------------------------------------- helpers

	private void forget(String[] keys, String... files) {
		for (String key : keys) {
			// Clears the given flags and deletes the given files; a file that is already gone is
			// no error.
			prefs.edit().putBoolean(key, false).commit();
		}
		for (String name : files) {
			file(name).delete();
		}
	}

	private File file(String name) {
		return FileUtils.getFiftyLangFile(name, activity);
	}

	private void tapVocabulary() {
		clickItem((AdapterView<?>) screen().findViewById(R.id.gridview), "Vocabulary");
	}

	/** The shown screen of the first tab. */
	private View screen() {
		// The first tab's content is a ViewAnimator, and its current child is the screen being
		// shown.
		return ((ViewAnimator) ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(0)).getCurrentView();
	}

	private ListView topicList() {
		return (ListView) screen().findViewById(R.id.listview);
	}

	private ListView openTopics() {
		tapVocabulary();
		return topicList();
	}

	/** Opens a topic with the sound off, then one row of its menu. */
	private void openTopicMenuItem(String topic, String item) {
		ListView list = openTopics();
		// Sound goes off first so opening the topic waits on no sound, and played is cleared so
		// later checks see only the item's own sounds.
		screen().findViewById(R.id.sound_button).performClick();
		clickItem(list, topic);
		clickItem((ListView) screen().findViewById(R.id.list_view), item);
		played.clear();
	}

	private List<String[]> words(String code) {
		return activity.getDatabaseAccessor().getVocabularyWords("1", code);
	}

	private static List<String> texts(List<String[]> rows) {
		List<String> texts = new ArrayList<String>();
		for (String[] row : rows) {
			texts.add(row[1]);
		}
		return texts;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String dialogMessage() {
		return text(latestDialog().getWindow().getDecorView(), R.id.message_text_view);
	}

	/** The first of the four answers whose text passes the test. */
	private View option(java.util.function.Predicate<String> test) {
		// Each answer is a group whose child 0 is the picture and child 1 the text; the group
		// itself is returned so its background can be checked.
		for (int id : new int[] {R.id.relative_layout_1, R.id.relative_layout_2, R.id.relative_layout_3, R.id.relative_layout_4}) {
			View option = screen().findViewById(id);
			if (test.test(((TextView) ((ViewGroup) option).getChildAt(1)).getText().toString())) {
				return option;
			}
		}
		throw new AssertionError("no such answer");
	}

	private void assertScoreAndBackToMenu(String score) {
		assertEquals(activity.getString(R.string.session_completed), text(latestDialog().getWindow().getDecorView(), R.id.title_text_view));
		assertEquals(score, dialogMessage());
		clickDialogButton(R.id.button_center);
		assertNotNull(findText(screen(), "Slides"));
	}

	private void assertPlayed(String name) {
		File sound = file(name);
		// The file must exist with content and be the latest sound prepared.
		assertTrue(name, sound.length() > 0);
		assertEquals(sound.getAbsolutePath(), played.get(played.size() - 1));
	}

	/** Lets the sound play to its end, then what follows it run. */
	private void finishSound() {
		// 400 ms covers the 300 ms every sound lasts, so its completion and what waits on it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		settle();
	}

	/** A horizontal swipe over the view: 1 to the right (the previous page), -1 to the left. */
	private static void swipe(View view, int direction) {
		// Starts at the view's center and moves a third of its width, with one halfway point and
		// 20 ms between events; width 300 and direction 1 move from 150 to 250.
		float y = view.getHeight() / 2f, from = view.getWidth() / 2f, to = from + direction * view.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		settle();
	}

	private static boolean tasksRunning() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task counts as running while the AsyncTask pool executes anything or has anything
		// queued.
		return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
	}
}
