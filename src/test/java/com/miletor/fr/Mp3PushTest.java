/*
 * Robolectric tests for the bilingual audio section, push messages and incoming calls, all driven
 * through the real activity and receivers. Each test reaches its screen through openMp3Menu and
 * finds the list now on screen with shownList. It reads a row's second line with status, and
 * checks the resulting lesson files through lessonFile. setUp empties the lesson folder first, so
 * file checks never see output from an earlier test. The push tests call push, which sends the
 * broadcast and then runs by hand the service the receiver starts. The call test reads the player
 * the app keeps in a static field of Utils.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.c2dm.GCMUtils;
import com.miletor.utils.Base64;
import com.miletor.utils.Canceller;
import com.miletor.utils.FileUtils;
import com.miletor.utils.HttpUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Mp3PushTest {
	@Before
	public void setUp() {
		// Removes extracted lesson MP3s and leftover pack zips, whose names are four capitals, a
		// dash, anything, then ".zip". Without this, existence and length checks would depend on
		// which tests ran before.
		FileUtils.deleteFiles((dir, name) -> name.startsWith("LESSONS_") || name.matches("[A-Z]{4}-.*\\.zip"));
		// Every data source reports 5000 ms of audio and no preparation delay, so the 64 zero
		// bytes written by makeLessonFiles can still be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	// ---------- download ----------

	@Test
	public void freePackDownloadsWithProgressAndExtractsItsMp3() {
		// openMp3Menu starts the app in the chosen language, taps "Bilingual audio" in the grid,
		// then taps the named entry.
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Download");
		assertNotNull(findText(activity.findViewById(R.id.tab_content), "Bilingual audio  DE > FR"));
		ListView list = shownList(activity);
		// Before any click, a free pack's row reads "Download".
		assertEquals("Download", status(list, "Lesson 001"));
		clickItem(list, "Lesson 001");
		// These assertions need the whole download and extraction to have finished while the click
		// was handled: the bar at 100, the last message set, and the dialog already dismissed.
		ProgressBar bar = (ProgressBar) latestDialog().findViewById(R.id.progress_bar);
		assertEquals(100, bar.getProgress());
		assertEquals("Extracting Lesson 001...", text(latestDialog(), R.id.message_text_view));
		assertFalse(latestDialog().isShowing());
		// A click extracts only its own pack: lesson 001 yields one 1152-byte file, and lesson 002
		// stays absent.
		assertEquals(1152, lessonFile("LESSONS_DEFR001.mp3").length());
		assertFalse(lessonFile("LESSONS_DEFR002.mp3").exists());
		assertEquals("Downloaded", status(list, "Lesson 001"));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoPartialZip() {
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Download");
		// Sending AsyncTask work into this list keeps the download from starting, so the dialog's
		// cancel button is pressed while the task is still pending.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		clickItem(shownList(activity), "Lesson 002");
		clickDialogButton(R.id.button_center);
		// The default executor comes back before the held tasks run, so any work they queue runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(latestDialog().isShowing());
		// The held download runs only after the cancel, so the Canceller must stop it before any
		// zip or MP3 is written.
		for (Runnable task : held) {
			task.run();
		}
		settle();
		assertFalse(lessonFile("DEFR-002.zip").exists());
		assertFalse(lessonFile("LESSONS_DEFR002.mp3").exists());
		// The busy flag must be cleared on cancel too. While it is set, a new download is refused
		// with the "Another download is in progress" dialog shown in the reopening test.
		assertFalse(FileUtils.isDownloadingLessons());
		assertEquals("Download", status(shownList(activity), "Lesson 002"));
	}

	@Test
	public void aServerAnswerOtherThan200FailsTheDownload() {
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Download");
		// Called directly with a null listener and a pack the server does not answer with 200. The
		// exception carries the server-down string and nothing else.
		Exception e = assertThrows(Exception.class, () -> FileUtils.downloadAndExtractZippedMp3File(
				"http://www.lessons.example/bilingual/DEFR-999.zip", "DEFR-999", activity, null, new Canceller()));
		assertEquals(activity.getString(R.string.message_server_down), e.getMessage());
		// The busy flag is also cleared when the download fails.
		assertFalse(FileUtils.isDownloadingLessons());
	}

	@Test
	public void lockedPacksOpenThePurchaseDialog() {
		// With English as the chosen language and no licence for French, only some packs are free.
		FiftyLanguagesActivity activity = openMp3Menu("EN", "Download");
		ListView list = shownList(activity);
		for (String pack : new String[] {"Lesson 011", "Lesson 100", "All"}) {
			// A locked pack's row has an empty second line, and tapping it opens the purchase
			// dialog, never a download.
			assertEquals("", status(list, pack));
			clickItem(list, pack);
			assertEquals("Buy Français", text(latestDialog(), R.id.buy_this_button));
			clickDialogButton(R.id.not_now_button);
			assertFalse(latestDialog().isShowing());
		}
		assertEquals("Download", status(list, "Lesson 031"));
		// None of the locked clicks may leave a lesson file behind.
		assertEquals(0, FileUtils.getFileList((dir, name) -> name.startsWith("LESSONS_")).length);
	}

	@Test
	public void reopeningDuringADownloadShowsItRunning() throws Exception {
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Download");
		// The latch blocks the download thread inside its first progress callback. This keeps the
		// download running while the menu is closed and reopened.
		CountDownLatch hold = new CountDownLatch(1);
		Thread download = new Thread(() -> {
			try {
				FileUtils.downloadAndExtractZippedMp3File("http://www.lessons.example/bilingual/DEFR-003.zip",
						"DEFR-003", activity, new DownloadAndUnzipListener() {
							public void progress(int percentage) {
								try {
									hold.await();
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}

							public void downloadedCompleted() {
							}

							public void unzippingCompleted() {
							}
						}, new Canceller());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		download.start();
		// Polls the busy flag from the test thread, because the flag, not the latch, is what
		// decides that a download is running.
		while (!FileUtils.isDownloadingLessons()) {
			Thread.sleep(5);
		}
		// Going back and opening Download again makes the list rebuild its rows from the current
		// download state.
		activity.onBackPressed();
		settle();
		clickItem(shownList(activity), "Download");
		ListView list = shownList(activity);
		assertEquals("Downloading Lesson 003...", status(list, "Lesson 003"));
		clickItem(list, "Lesson 004");
		// A second pack cannot start while one runs; the refusal dialog is dismissed with its
		// centre button.
		assertEquals("Another download is in progress. Please wait.", text(latestDialog(), R.id.message_text_view));
		clickDialogButton(R.id.button_center);

		// Releases the thread and waits for it to end. Idling the main looper for a second then
		// runs what the download posted back, so the earlier list object shows "Downloaded".
		hold.countDown();
		download.join();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Downloaded", status(list, "Lesson 003"));
		assertTrue(lessonFile("LESSONS_DEFR003.mp3").exists());
	}

	// ---------- listen ----------

	@Test
	public void pairsAreListedAndALessonPlaysPausesAndResumes() throws Exception {
		// Two German files and one English file give two pairs. The pairs are listed German first,
		// then English, whichever language was chosen.
		makeLessonFiles("LESSONS_DEFR001.mp3", "LESSONS_DEFR002.mp3", "LESSONS_ENFR001.mp3");
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Listen");
		ListView pairs = shownList(activity);
		assertEquals(2, pairs.getAdapter().getCount());
		assertEquals("DE > FR", pairs.getAdapter().getItem(0));
		assertEquals("EN > FR", pairs.getAdapter().getItem(1));
		assertNotNull(((ImageView) row(pairs, 0).findViewById(R.id.list_image)).getDrawable());

		clickItem(pairs, "EN > FR");
		ListView files = shownList(activity);
		assertEquals(1, files.getAdapter().getCount());
		activity.onBackPressed();
		settle();
		clickItem(shownList(activity), "DE > FR");
		files = shownList(activity);
		assertEquals(2, files.getAdapter().getCount());
		// A file row's label is the pair, two spaces, and the three-digit number from the file
		// name.
		assertEquals("DE > FR  002.mp3", text(row(files, 1), R.id.file_name));

		// The same play button starts, pauses and resumes one player, which the app keeps in the
		// static field read by currentPlayer.
		clickPlay(files, 1);
		MediaPlayer player = currentPlayer();
		assertEquals(DataSource.toDataSource(lessonFile("LESSONS_DEFR002.mp3").getAbsolutePath()), shadowOf(player).getDataSource());
		assertEquals(State.STARTED, shadowOf(player).getState());
		clickPlay(files, 1);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		clickPlay(files, 1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertTrue(player.getCurrentPosition() >= 0);
	}

	@Test
	public void deleteAsksThenRemovesTheFile() throws Exception {
		makeLessonFiles("LESSONS_ENFR001.mp3", "LESSONS_ENFR007.mp3");
		FiftyLanguagesActivity activity = openMp3Menu("EN", "Listen");
		clickItem(shownList(activity), "EN > FR");
		ListView files = shownList(activity);
		// The row is a fresh view from getView, and its delete button works because the adapter
		// sets the listener there. The right button cancels and the file stays.
		row(files, 0).findViewById(R.id.del_button).performClick();
		assertEquals("Delete EN > FR  001.mp3?", text(latestDialog(), R.id.message_text_view));
		clickDialogButton(R.id.button_right);
		assertTrue(lessonFile("LESSONS_ENFR001.mp3").exists());

		row(files, 0).findViewById(R.id.del_button).performClick();
		// The left button confirms. The file is deleted and the adapter drops the row in place, so
		// the remaining file moves to position 0.
		clickDialogButton(R.id.button_left);
		assertFalse(lessonFile("LESSONS_ENFR001.mp3").exists());
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("EN > FR  007.mp3", text(row(files, 0), R.id.file_name));
	}

	@Test
	public void withoutFilesListenSaysNotDownloaded() {
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Listen");
		// With no lesson files, Listen shows the not-downloaded dialog. After it is dismissed, the
		// menu list is still shown with "Listen" at position 1.
		assertEquals("The sound file is not downloaded yet.", text(latestDialog(), R.id.message_text_view));
		clickDialogButton(R.id.button_center);
		assertEquals("Listen", shownList(activity).getAdapter().getItem(1));
	}

	// ---------- push messages and calls ----------

	@Test
	public void pushMessagePostsANotificationThatOpensTheMessage() throws Exception {
		AppTestSupport.startWithLanguage("DE");
		// is_dialog false means a notification is posted and no activity is started until the
		// notification is used.
		C2DMReceiver service = push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
				payload("Nouveau", "Une leçon de plus", "http://maps.gstatic.com/mapfiles/place_api/icons/cafe-71.png", false)));
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertNull(shadowOf(application()).getNextStartedActivity());

		// Sending the notification's PendingIntent records an activity start. The activity is then
		// built from that intent, because Robolectric does not launch it on its own.
		posted.get(0).contentIntent.send();
		Activity message = Robolectric.buildActivity(PushMessageActivity.class,
				shadowOf(application()).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("Nouveau", text(message.getWindow().getDecorView(), R.id.title_text_view));
		assertEquals("Une leçon de plus", text(message.getWindow().getDecorView(), R.id.message_text_view));
		// The image named in the payload has been loaded into the image view.
		assertNotNull(((ImageView) message.findViewById(R.id.image_view)).getDrawable());
		message.findViewById(R.id.ok_button).performClick();
		assertTrue(message.isFinishing());
	}

	@Test
	public void dialogMessageOpensAtOnceAndAPayloadThatIsNotJsonPostsNothing() throws Exception {
		AppTestSupport.startWithLanguage("EN");
		C2DMReceiver service = push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
				payload("Hello", "Open now", "", true)));
		Intent started = shadowOf(application()).getNextStartedActivity();
		assertEquals(PushMessageActivity.class.getName(), started.getComponent().getClassName());
		Activity message = Robolectric.buildActivity(PushMessageActivity.class, started).setup().get();
		assertEquals("Open now", text(message.getWindow().getDecorView(), R.id.message_text_view));
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		// Two payloads that must be dropped: valid Base64 of text that is not JSON, and text that
		// is not Base64. The receiver still starts the service each time, but nothing is posted or
		// opened.
		for (String bad : new String[] {Base64.encode("not json".getBytes("UTF-8")), "%%%"}) {
			service = push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", bad));
			manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(0, shadowOf(manager).size());
			assertNull(shadowOf(application()).getNextStartedActivity());
		}
	}

	@Test
	public void registrationStoresTheIdAndSendsItToTheServer() throws Exception {
		AppTestSupport.startWithLanguage("DE");
		// nanoTime makes the key unique, so a body recorded by an earlier test cannot satisfy the
		// final check.
		String key = "reg-" + System.nanoTime();
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", key));
		assertEquals(key, GCMUtils.getRegId(application()));
		// The posts address answers with a JSON object. Its entry for the register endpoint holds
		// the request bodies sent to it, and the body must carry the app, the key and a device
		// field.
		String posts = HttpUtils.getHttpResponseString("http://www.push.example/posts");
		JSONObject recorded = new JSONObject(posts);
		assertTrue(posts, recorded.getJSONArray("www.push.example/register").toString().contains("app=FR&key=" + key + "&device="));
	}

	@Test
	public void ringingCallStopsLessonAudio() throws Exception {
		makeLessonFiles("LESSONS_DEFR005.mp3");
		FiftyLanguagesActivity activity = openMp3Menu("DE", "Listen");
		clickItem(shownList(activity), "DE > FR");
		clickPlay(shownList(activity), 0);
		MediaPlayer player = currentPlayer();
		assertEquals(State.STARTED, shadowOf(player).getState());

		// The ringing broadcast alone leaves the player running.
		application().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		settle();
		assertEquals(State.STARTED, shadowOf(player).getState());
		TelephonyManager telephony = (TelephonyManager) application().getSystemService(Context.TELEPHONY_SERVICE);
		// A second state broadcast must keep the same PhoneStateListener registered rather than
		// add another.
		PhoneStateListener listener = shadowOf(telephony).getListener();
		application().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		settle();
		assertSame(listener, shadowOf(telephony).getListener());
		// Only a RINGING call state reported through the listener releases the player, which
		// reaches END, and clears the static field.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
		settle();
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(currentPlayer());
	}

	// ---------- helpers ----------

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	private static FiftyLanguagesActivity openMp3Menu(String language, String entry) {
		FiftyLanguagesActivity activity = AppTestSupport.startWithLanguage(language);
		clickItem((GridView) activity.findViewById(R.id.gridview), "Bilingual audio");
		clickItem(shownList(activity), entry);
		return activity;
	}

	/** Sends the push system's broadcast and runs the service that the app's receiver starts. */
	private static C2DMReceiver push(Intent intent) {
		// Robolectric only records startService, so push builds the recorded C2DMReceiver and
		// handles its intent synchronously, then settles what that posted.
		application().sendBroadcast(intent.addCategory("com.miletor.fr"));
		settle();
		Intent started = shadowOf(application()).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
		C2DMReceiver service = Robolectric.buildIntentService(C2DMReceiver.class, started).create().handleIntent().get();
		settle();
		return service;
	}

	/**
	 * Builds the JSON the receiver reads from the four values, then Base64-encodes its UTF-8 bytes
	 * into the payload extra.
	 */
	private static String payload(String title, String message, String image, boolean dialog) throws Exception {
		JSONObject jo = new JSONObject().put("title", title).put("message", message).put("image", image)
				.put("is_dialog", dialog);
		return Base64.encode(jo.toString().getBytes("UTF-8"));
	}

	private static ListView shownList(Activity activity) {
		ListView found = findShownList(activity.findViewById(R.id.tab_content));
		assertNotNull(found);
		return found;
	}

	/**
	 * Depth-first search for the first ListView that isShown. Lists from earlier screens stay in
	 * the tree hidden, so without this filter a stale list could be returned; null when none is
	 * shown.
	 */
	private static ListView findShownList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findShownList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new row view with no convertView, so reads reflect the adapter's data at the time
	 * of the call, not a view attached to the list.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The second line of the download row that shows this label. */
	private static String status(ListView list, String label) {
		// Scans every row for the label and throws AssertionError when none has it, so a missing
		// pack fails clearly.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (findText(row, label) != null) {
				return text(row, R.id.list_label_bottom);
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void clickPlay(ListView list, int position) {
		row(list, position).findViewById(R.id.play_button).performClick();
		settle();
	}

	private static MediaPlayer currentPlayer() {
		// Reads the private static field by reflection; it is null once the player has been
		// released.
		return ReflectionHelpers.getStaticField(Utils.class, "mediaPlayerRec");
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static File lessonFile(String name) {
		return FileUtils.getFiftyLangFile(name, application());
	}

	/**
	 * Writes 64 zero bytes per name; content does not matter because the media shadow supplies the
	 * duration.
	 */
	private static void makeLessonFiles(String... names) throws Exception {
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(lessonFile(name));
			out.write(new byte[64]);
			out.close();
		}
	}
}
