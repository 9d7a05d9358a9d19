/*
 * Builds one row per lesson pack of the chosen language pair, plus a first row for the whole set,
 * and marks each row as downloaded, downloadable, locked or in progress. The downloaded state
 * comes from scanning the file list into downloadedFiles, which refreshList reloads before every
 * redraw. A tap checks the lock, then whether another lesson download is running, then
 * connectivity, and only then calls downloadPack. Its background task fetches and extracts the zip
 * while a cancellable progress dialog tracks it. Licence and font-size changes arrive through
 * onSharedPreferenceChanged and rebind the rows.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.DownloadAndUnzipListener;
import com.miletor.fr.R;
import com.miletor.utils.Canceller;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.HorizontalProgressDialog;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Lists the bilingual lesson packs of the user's pair (native language > learning language, e.g.
 * "ENFR"): one zip per lesson, "ENFR-001.zip" .. "ENFR-100.zip", and "ENFR-all.zip" holding all
 * of them. A downloaded pack is extracted into LESSONS_ENFRnnn.mp3 files, which LessonMenu and
 * PlayLessons list. Without a licence only the lessons of the free blocks can be downloaded.
 */
public class DownloadLessonsViewController extends AbstractViewController {

	/**
	 * %s takes the pack name, e.g. "ENFR-001" or "ENFR-all".
	 */
	private static final String BILINGUAL_ZIP_URL = "http://www.lessons.example/bilingual/%s.zip";

	/**
	 * Number of single-lesson packs; together with the all pack, the list has 101 rows.
	 */
	private static final int NUMBER_OF_LESSONS = 100;

	/**
	 * Number of lessons per entry of FREE_INDEXES: lesson 35 maps to (35 - 1) / 10 = 3, which is
	 * free, and lesson 11 maps to 1, which is not.
	 */
	private static final int LESSONS_PER_BLOCK = 10;

	/**
	 * The rule of LessonIndexsViewController: lessons 001-010, 031-040 and 061-070 are free.
	 */
	private static final boolean[] FREE_INDEXES = { true, false, false, true, false, false, true, false, false, false };

	private View v;
	private ListView listView;
	private TextView titleTextView;
	private EfficientAdapter adap;
	private float textSize3, textSize5, textSize6, size;

	private String learningLanguageCode;
	/**
	 * The native code followed by the learning code; it stays null when either code is missing,
	 * and then no packs are added.
	 */
	private String pair;
	private boolean isLicensed;

	/**
	 * A row's position equals its index here: 0 is the all pack and position n is lesson n.
	 */
	private Vector<Pack> packs = new Vector<Pack>();
	/**
	 * File names found on disk for this pair; isDownloaded looks up each lesson file in it by
	 * exact name.
	 */
	private Set<String> downloadedFiles = new HashSet<String>();

	/**
	 * Refreshes the rows while a download started from an earlier screen is still running.
	 */
	private final Runnable watcher = new Runnable() {
		@Override
		public void run() {
			refreshList();
			if (FileUtils.isDownloadingLessons() || FileUtils.isExtractingLessons()) {
				// Reschedules itself every second while either flag is set; the run that finds
				// both cleared has already refreshed the rows, so the final state is shown.
				listView.postDelayed(this, 1000);
			}
		}
	};

	public DownloadLessonsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_download_lessons);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			textSize6 = getActivity().getTextSize6();
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize5 * factor;
			v = getView();

			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

			String nativeLanguageCode = Utils.getUserNativeLanguageCode();
			learningLanguageCode = Utils.getLearingLanguageCode();
			if (nativeLanguageCode == null || learningLanguageCode == null) {
				titleTextView.setText(StringUtils.getStringLanguageNotChosen());
				// Returning here leaves packs empty and skips the watcher, so the list stays blank
				// under the language-not-chosen title.
				return;
			}
			pair = nativeLanguageCode + learningLanguageCode;
			titleTextView.setText(getString(R.string.download_bilingual_audios) + "  " + nativeLanguageCode + " > "
					+ learningLanguageCode);

			isLicensed = getActivity().isLicensed(learningLanguageCode);

			packs.add(new Pack(pair + "-all", StringUtils.getStringAll(), 0));
			for (int i = 1; i <= NUMBER_OF_LESSONS; i++) {
				// The number is zero-padded to three digits (7 gives "007"), matching both the zip
				// name and the extracted file name.
				String number = String.format("%03d", i);
				packs.add(new Pack(pair + "-" + number, getString(R.string.lesson) + " " + number, i));
			}
			refreshList();

			// a download that is still running is shown as running until it ends
			if (FileUtils.isDownloadingLessons() || FileUtils.isExtractingLessons()) {
				listView.postDelayed(watcher, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDownloadedFiles() {
		try {
			String[] files = FileUtils.getFileList(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Keeps only bilingual audio files whose names begin with the lesson prefix
					// and this pair, so files of other pairs never count as downloaded.
					return Utils.isAudioBilingualFile(filename) && filename.startsWith(Constants.LESSON_FILE_PREFIX + pair);
				}
			});
			// The set is cleared only after the listing returns: an exception keeps the previous
			// set, and a null listing leaves it empty.
			downloadedFiles.clear();
			if (files != null) {
				downloadedFiles.addAll(Arrays.asList(files));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshList() {
		try {
			// Reloading before notifying lets getView's isDownloaded see files added or removed
			// since the last bind.
			loadDownloadedFiles();
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isDownloaded(Pack pack) {
		// The all pack (lesson 0) spans lessons 1 to 100 and counts as downloaded only when every
		// lesson file exists. A single lesson checks just its own file, e.g. the prefix followed
		// by "ENFR007.mp3".
		int from = (pack.lesson == 0) ? 1 : pack.lesson;
		int to = (pack.lesson == 0) ? NUMBER_OF_LESSONS : pack.lesson;
		for (int i = from; i <= to; i++) {
			if (!downloadedFiles.contains(String.format("%s%s%03d.mp3", Constants.LESSON_FILE_PREFIX, pair, i))) {
				return false;
			}
		}
		return true;
	}

	private boolean isOpen(Pack pack) {
		// lesson > 0 is tested before the array lookup, so the all pack is open only with a
		// licence, and a licence opens every pack.
		return isLicensed || (pack.lesson > 0 && FREE_INDEXES[(pack.lesson - 1) / LESSONS_PER_BLOCK]);
	}

	protected void onListItemClick(int position) {
		try {
			Pack pack = packs.get(position);
			// The checks run in this order, so a locked pack always leads to the purchase offer,
			// even while offline or while another download is running.
			if (!isOpen(pack)) {
				showPurchaseDialog();
			} else if (FileUtils.isDownloadingLessons() || FileUtils.isExtractingLessons()) {
				DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringMultipleDownloadingError());
			} else if (!Utils.isDeviceOnline(getActivity())) {
				DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringGoOnline());
			} else {
				downloadPack(pack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadPack(final Pack pack) {
		new AsyncTask<String, String, String>() {
			// The listener writes these fields on the background thread, and onProgressUpdate and
			// onPostExecute read them on the UI thread.
			private HorizontalProgressDialog progressDialog;
			private Canceller canceller = new Canceller();
			private String error;
			private boolean isDownloaded;
			private int percent;
			private String message;
			private String extractingMessage;

			@Override
			protected void onPreExecute() {
				try {
					// Both texts are formatted once up front, so the background listener only has
					// to swap message to extractingMessage.
					message = String.format(getString(R.string.downloading), pack.label);
					extractingMessage = String.format(getString(R.string.extracting), pack.label);
					progressDialog = DialogUtils.getProgressDialog(getActivity(), null, message, null,
							StringUtils.getStringCancel(), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Cancelling dismisses the dialog at once; the later callbacks
									// check the canceller so that they don't touch the dialog
									// again.
									canceller.cancel();
									progressDialog.dismiss();
								}
							});
					// The screen stays on for the whole transfer; onPostExecute clears the flag on
					// every outcome, including cancel and error.
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					// The URL and the zip name both come from the pack name, e.g. "ENFR-007" for
					// lesson 7.
					FileUtils.downloadAndExtractZippedMp3File(String.format(BILINGUAL_ZIP_URL, pack.name), pack.name,
							getActivity(), new DownloadAndUnzipListener() {
								public void progress(int percentage) {
									// Only a changed percentage is published, so repeated reports
									// of the same value don't flood the UI thread.
									if (percent != percentage) {
										percent = percentage;
										publishProgress();
									}
								}

								public void downloadedCompleted() {
									// Once the zip is complete, isDownloaded keeps it from being
									// deleted even if extraction fails later; the dialog then
									// shows 100 with the extracting text.
									isDownloaded = true;
									percent = 100;
									message = extractingMessage;
									publishProgress();
								}

								public void unzippingCompleted() {
								}
							}, canceller);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					error = StringUtils.getStringGoOnline();
				} catch (Exception e) {
					e.printStackTrace();
					error = StringUtils.getStringServerDown();
				}
				// a download broken off by an error leaves no partial zip behind
				if (error != null && !isDownloaded) {
					FileUtils.deleteFile(pack.name + ".zip");
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if (!canceller.isCanclled()) {
					progressDialog.setMessage(message);
					progressDialog.setProgress(percent);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// A cancelled download shows no dialog and no error alert.
					if (!canceller.isCanclled()) {
						progressDialog.dismiss();
						if (error != null) {
							DialogUtils.showAlertMessage(getActivity(), error);
						}
					}
					// Refreshes on every outcome so that newly extracted lesson files show as
					// downloaded.
					refreshList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showPurchaseDialog() {
		try {
			// A full-screen, transparent dialog that cannot be cancelled, so only its buttons
			// close it.
			final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.rd_purchase_request_layout, null);
			dialog.setContentView(view);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCancelable(false);

			TextView textView = (TextView) dialog.findViewById(R.id.text_view);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getOtherTextFontSizeFactor()
					* getResources().getDimensionPixelSize(R.dimen.dialog_text_size));

			Button buyAllButton = (Button) dialog.findViewById(R.id.buy_all_button);
			Button buyThisButton = (Button) dialog.findViewById(R.id.buy_this_button);
			Button invisibleBuyThisButton = (Button) dialog.findViewById(R.id.invisible_buy_this_button);
			// When IS_MONO_LINGUAL is set, the buy-all button and its invisible counterpart are
			// hidden, leaving only the current language on offer.
			if (Constants.IS_MONO_LINGUAL) {
				buyAllButton.setVisibility(View.GONE);
				dialog.findViewById(R.id.invisible_buy_all_button).setVisibility(View.GONE);
			}
			buyThisButton.setText(StringUtils.getStringBuyButton(Utils.getLearingLanguageName()));
			invisibleBuyThisButton.setText(StringUtils.getStringBuyButton(Utils.getLearingLanguageName()));

			buyAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					purchase(Constants.LANGUAGE_CODE_FOR_ALL_LANGUAGES);
				}
			});
			buyThisButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					purchase(learningLanguageCode);
				}
			});
			dialog.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void purchase(String code) {
		try {
			if (Utils.isDeviceOnline(getActivity())) {
				// The code, either the learning language or the all-languages code, is turned into
				// a product id before the purchase request.
				getActivity().requestPurchase(Utils.getProductId(code));
			} else {
				DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringGoOnlineBuy());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// files may have been deleted in the meantime
		refreshList();
	}

	@Override
	public void onDestroy() {
		try {
			// Stops the watcher so that it no longer posts refreshes after this screen is gone.
			listView.removeCallbacks(watcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A fresh adapter makes every row be inflated again after the configuration change
			// instead of reusing the old row views.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// A purchase change recomputes the licence so that locked rows turn open. A font
			// change resizes the title and labels, while the status sizes are read again in
			// getView.
			if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
				isLicensed = getActivity().isLicensed(learningLanguageCode);
				adap.notifyDataSetChanged();
			} else if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = textSize5 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return packs.size();
		}

		public Object getItem(int position) {
			return packs.get(position).label;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.general_list_content, null);
				// The row handles its own clicks through the listener set below rather than
				// through the ListView.
				convertView.setClickable(true);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.label = (TextView) convertView.findViewById(R.id.list_label);
				holder.status = (TextView) convertView.findViewById(R.id.list_label_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Pack pack = packs.get(position);
			boolean downloaded = isDownloaded(pack);
			boolean open = isOpen(pack);
			holder.label.setText(pack.label);
			holder.imageView.setImageResource(downloaded ? R.drawable.icon_hearing : R.drawable.icon_download);

			// locked packs are greyed and name no action, like the locked lesson ranges
			if (pack.name.equals(FileUtils.getDownloadingWhat())) {
				// The pack currently being fetched shows its progress text ahead of any other
				// status; isExtractingLessons chooses the extracting text over the downloading
				// text.
				holder.status.setText(String.format(getString(FileUtils.isExtractingLessons() ? R.string.extracting
						: R.string.downloading), pack.label));
			} else if (downloaded) {
				holder.status.setText(StringUtils.getStringDownloaded());
			} else if (open) {
				holder.status.setText(StringUtils.getStringDownload());
			} else {
				holder.status.setText("");
			}
			holder.label.setTextColor(open ? Color.BLACK : 0xFF999999);

			// A new listener is set on every bind, so a recycled row opens the pack at its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onListItemClick(position);
				}
			});

			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			// The status size is recomputed from the current factor on each bind rather than
			// cached like size.
			holder.status.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * getActivity().getOtherTextFontSizeFactor());
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView label;
			TextView status;
		}
	}

	/**
	 * lesson is 1..100, or 0 for the pack of all lessons.
	 */
	class Pack {
		String name;
		String label;
		int lesson;

		public Pack(String name, String label, int lesson) {
			this.name = name;
			this.label = label;
			this.lesson = lesson;
		}
	}
}
