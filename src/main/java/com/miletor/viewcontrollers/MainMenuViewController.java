/*
 * Builds the main menu grid of a language-learning tab and picks which tiles to show from the
 * learning and native language codes, alphabet data in the database and Play services
 * availability. A tap on a tile is routed by the tile's drawable id to a pushed view controller, a
 * dialog or a browser. The alphabet and vocabulary tiles first check local files and shared
 * preferences. When content is missing they show a confirm popup, and an AsyncTask then downloads
 * and extracts zips under a two-level progress dialog before it pushes the screen. The items
 * vector, the label size field and the alphabet fields are shared by the constructor, the adapter
 * and these tasks.
 */
package com.miletor.viewcontrollers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.DownloadAndUnzipListener;
import com.miletor.fr.R;
import com.miletor.utils.Canceller;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DialogUtils.HorizontalProgressDialog;
import com.miletor.utils.DialogUtils.OnDialogButtonClickListener;
import com.miletor.utils.DialogUtils.SpinnerProgressDialog;
import com.miletor.utils.FileUtils;
import com.miletor.utils.StringUtils;
import com.miletor.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainMenuViewController extends AbstractViewController {
	private TextView titleTextView;
	private Button buttonBuyTheBook;
	private GridView gridView;

	/**
	 * Set only in the constructor; they decide which optional tiles are added and are not
	 * recomputed later.
	 */
	private boolean isOppositeAvailable;
	private boolean isVocabularyBlocked;
	private String learningLanguageCode;

	private EfficientAdapter adap;
	/**
	 * textSize3 is the title's base size and textSize0 the label base size; size is textSize0
	 * scaled by the user font factor and is the value the adapter applies to every label.
	 */
	private float textSize3;
	private float size;
	private float textSize0;

	/**
	 * Filled from the alphabet record in the constructor; alphabetCount stays 0 when there is no
	 * record, which hides the alphabet tile. numberOfImages is the expected png count per letter,
	 * and the two URLs are empty strings when the record lacks them.
	 */
	private int alphabetCount;
	private int numberOfImages;
	private String alphabetImagesUrl;
	private String alphabetAudiosUrl;
	/**
	 * Tiles in display order; the adapter reads it by position, so its order is the grid order.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	/**
	 * The Bundle passed in is handed on to several pushed screens and written by the lesson option
	 * dialog, so they all share this one instance.
	 */
	private Bundle args;

	/**
	 * One grid tile. imageId also serves as the action key in onListItemClick, so two tiles with
	 * the same drawable would run the same action.
	 */
	class ListItem {
		int imageId;
		String lable;

		public ListItem(int imageId, String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}
	}

	public MainMenuViewController(AbstractTabRootManager manager, Bundle args) {
		super(manager, R.layout.rd_main_menu);

		try {
			this.args = args;
			// textSize0 takes text size 2 when the layout resource asks for two columns and text
			// size 0 otherwise; size then applies the font factor, e.g. 30 px at factor 1.2 gives
			// 36 px.
			textSize3 = getActivity().getTextSize3();
			textSize0 = getResources().getInteger(R.integer.number_of_column_main_menu) == 2 ? getActivity()
					.getTextSize2() : getActivity().getTextSize0();
			size = getActivity().getOtherTextFontSizeFactor() * textSize0;
			float factor = getActivity().getOtherTextFontSizeFactor();
			
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			
			buttonBuyTheBook = (Button) findViewById(R.id.button_buy);
			gridView = (GridView) findViewById(R.id.gridview);
			
			// Any failure to start the browser activity is only logged.
			buttonBuyTheBook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/buybook.htm"));
						getActivity().startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			final List<String> blockedList = Arrays.asList(Constants.VOCABULARY_BLOCKED);
			learningLanguageCode = Utils.getLearingLanguageCode();
			// Vocabulary and the game tile are hidden when either the learning or the native
			// language appears in the blocked list.
			isVocabularyBlocked = blockedList.contains(learningLanguageCode) || blockedList.contains(Utils.getUserNativeLanguageCode());
			isOppositeAvailable = Arrays.asList(Constants.OPPOSITES_LANGUAGES).contains(Utils.getLearingLanguageCode());

			// Tiles are appended in a fixed order: the phrase book always comes first, and the
			// optional tiles are inserted at their places only when their condition holds.
			items.add(new ListItem(R.drawable.phrasebook, getString(R.string.phrase_book)));
			
			// A null record means no alphabet data, so count stays 0. getInt throws when count or
			// images is missing, which jumps to the outer catch and skips the remaining tiles and
			// the adapter; optString gives an empty string for a missing URL, which later checks
			// treat as no URL.
			JSONObject jAlphabteInfo = getActivity().getDatabaseAccessor().getAlphabetInfo(learningLanguageCode);
			if (jAlphabteInfo == null) {
				alphabetCount = 0;
			} else {
				alphabetCount = jAlphabteInfo.getInt("count");
				numberOfImages = jAlphabteInfo.getInt("images");
				alphabetImagesUrl = jAlphabteInfo.optString("imagesUrl");
				alphabetAudiosUrl = jAlphabteInfo.optString("audiosUrl");
			}

			if (alphabetCount > 0) {
				items.add(new ListItem(R.drawable.alphabet, getString(R.string.alphabet)));
			}
			
			items.add(new ListItem(R.drawable.number, getString(R.string.number_1_to_100)));

			
			if (!isVocabularyBlocked) {
				items.add(new ListItem(R.drawable.vocabulary, getString(R.string.vocabulary)));
				items.add(new ListItem(R.drawable.play_game, getString(R.string.play_game)));
			}
			if (isOppositeAvailable) {
				items.add(new ListItem(R.drawable.opposites, getString(R.string.opposites)));
			}
			
			items.add(new ListItem(R.drawable.languageandgeo, getString(R.string.language_quiz)));
			items.add(new ListItem(R.drawable.downloadmp3, getString(R.string.download_bilingual_audios)));
			items.add(new ListItem(R.drawable.translate, getString(R.string.translate)));
			if (getActivity().isPlayServiceAvailable()) {
				items.add(new ListItem(R.drawable.places_of_interest, getString(R.string.places_of_interest)));
			}
			items.add(new ListItem(R.drawable.selectlanguage, getString(R.string.reset_language_preferance)));
			items.add(new ListItem(R.drawable.studyplan, getString(R.string.tab_study_plan)));
			items.add(new ListItem(R.drawable.score, getString(R.string.tab_your_score)));
			items.add(new ListItem(R.drawable.sos, getString(R.string.emergency_numbers)));
			items.add(new ListItem(R.drawable.other, getString(R.string.tab_others)));

			// The column count comes from a resource so it can differ per configuration, and
			// onConfigurationChanged reapplies it.
			gridView.setNumColumns(getResources().getInteger(R.integer.number_of_column_main_menu));
			adap = new EfficientAdapter(getActivity());
			gridView.setAdapter(adap);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			gridView.setNumColumns(getResources().getInteger(R.integer.number_of_column_main_menu));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the tile's drawable id rather than its position, so the grid order can change
	 * without touching this switch. A new tile needs its own case or it falls to default and does
	 * nothing.
	 */
	private void onListItemClick(ListItem listItem) {
		try {
			switch (listItem.imageId) {
			case R.drawable.phrasebook:
				showLessonOptions();
				break;
			case R.drawable.alphabet:
				showAlphabets();
				break;
			case R.drawable.number:
				pushViewController(new NumberQuizMenuViewController(getTabRootManager(), args));
				break;
			case R.drawable.vocabulary:
				vocabViewPressed(false);
				break;
			case R.drawable.languageandgeo:
				pushViewController(new LanguageQuizMenu1ViewController(getTabRootManager(), args));
				break;
			case R.drawable.downloadmp3:
				pushViewController(new Mp3MenuViewController(getTabRootManager())); 
				break;
			case R.drawable.translate:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.google.com/"));
				getActivity().startActivity(i);
				break;
			case R.drawable.play_game:
				vocabViewPressed(true);
				break;
			case R.drawable.opposites:
				pushViewController(new OppositesMenuViewController(getTabRootManager(), args));
				break;
			case R.drawable.selectlanguage:
				showResetOptions();
				break;
			case R.drawable.studyplan:
				pushViewController(new StudyPlanViewController(getTabRootManager()));
				break;
			case R.drawable.score:
				pushViewController(new ScoreViewController(getTabRootManager()));
				break;
			case R.drawable.other:
				pushViewController(new InfoViewController(getTabRootManager()));
				break;
			case R.drawable.sos:
				pushViewController(new EmergencyNumbersContinentsViewController(getTabRootManager()));
				break;
			case R.drawable.places_of_interest:
				pushViewController(new PlacesMenuViewController(getTabRootManager(), args)); 
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether alphabet content must be fetched before the alphabet screen opens. The
	 * background step counts local files that match the expected names and queues a URL when too
	 * few exist; with nothing queued it loads phonetics from the database instead. onPostExecute
	 * then either shows the download popup or pushes the alphabet menu, whose audio flag is true
	 * only when an audio URL exists.
	 */
	private void showAlphabets() {
		try {
			final String prefix = String.format("alphabet_%s", learningLanguageCode);
			// urls and prefixs are parallel lists filled in doInBackground and read in
			// onPostExecute, which AsyncTask runs after the background step ends; both entries use
			// the same prefix.
			final List<String> urls = new ArrayList<String>();
			final List<String> prefixs = new ArrayList<String>();

			new AsyncTask<String, String, String>() {
				private SpinnerProgressDialog spinnerProgressDialog;
				List<String> phonetics;

				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				};

				@Override
				protected String doInBackground(String... params) {
					try {
						if (alphabetAudiosUrl != null && alphabetAudiosUrl.length() > 0) {
							// Audio files are named with the prefix plus two or three digits and
							// .mp3; fewer such files than alphabetCount means a letter is missing,
							// e.g. 29 files for a count of 30 queues the audio zip.
							final Pattern AUDIO_ALPHABET_PATTERN = Pattern.compile(prefix + "[0-9]{2,3}" + "\\.mp3");
							String[] files = FileUtils.getFileList(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String fileName) {
									return AUDIO_ALPHABET_PATTERN.matcher(fileName).matches();
								}
							});

							if (files.length < alphabetCount) {
								urls.add(alphabetAudiosUrl);
								prefixs.add(prefix);
							}
						}

						if (alphabetImagesUrl != null && alphabetImagesUrl.length() > 0) {
							// Image names add one lowercase letter after the digits, one file per
							// image of a letter, so the expected total is alphabetCount times
							// numberOfImages, e.g. 30 letters with 2 images need 60 png files.
							final Pattern IMAGES_ALPHABET_PATTERN = Pattern.compile(prefix + "[0-9]{2,3}[a-z]{1,1}" + "\\.png");
							String[] files = FileUtils.getFileList(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String fileName) {
									return IMAGES_ALPHABET_PATTERN.matcher(fileName).matches();
								}
							});

							if (files.length < alphabetCount * numberOfImages) {
								urls.add(alphabetImagesUrl);
								prefixs.add(prefix);
							}
						}

						// Phonetics are read only when nothing must be downloaded; otherwise the
						// download task reads them after its zips are extracted.
						if (urls.size() <= 0) {
							phonetics = getActivity().getDatabaseAccessor().getAlphabetPhonetics(Utils.getLearingLanguageCode());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						if (urls.size() > 0) {
							showAlphabetFilesDownloadingPopup(getActivity(), getSharedPreferences(), urls, prefixs, alphabetCount, numberOfImages);
						} else {
							if (alphabetAudiosUrl != null && alphabetAudiosUrl.length() > 0) {
								pushViewController(new AlphabetMenuViewController(getTabRootManager(), alphabetCount, numberOfImages, true, phonetics));
							} else {
								pushViewController(new AlphabetMenuViewController(getTabRootManager(), alphabetCount, numberOfImages, false, phonetics));
							}
						}
						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						Log.i("DREG", Utils.getException(e));
						DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
					}
				};
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers the phrase book modes in a list dialog; the did-you-know entry is appended only for
	 * native languages in the enabled list, so when present it is the fourth entry.
	 */
	private void showLessonOptions() {
		try {
			final boolean isDidYouKnowEnabled = Arrays.asList(Constants.DID_YOU_KONOW_LANGUAGES).contains(Utils.getUserNativeLanguageCode());

			List<String> lessonOptions = new ArrayList<String>();
			lessonOptions.add(getString(R.string.lesson_home_wordlist));
			lessonOptions.add(getString(R.string.lesson_home_flash_card));
			lessonOptions.add(getString(R.string.lesson_home_take_test));
			if (isDidYouKnowEnabled) {
				lessonOptions.add(getString(R.string.did_you_know));
			}
			
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lessonOptions);
			AlertDialog optionDialog = new AlertDialog.Builder(getActivity()).setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					try {
						// The fourth option, "did you know", shows the page of the lesson chosen next
						args.putInt("KEY_LESSON_OPTION_INDEX", which);
						pushViewController(new LessonIndexsViewController(getTabRootManager(), args));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			// CHOICE_MODE_NONE keeps the list from marking a selected row; a tap only triggers the
			// listener.
			optionDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			optionDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showResetOptions() {
		getActivity().downloadAndUnzipFiles(new ArrayList<>());

		// Asks whether to delete downloaded audio before the language choice is cleared; yes and
		// no both dismiss the dialog and call resetLanguages, and differ only in the delete flag.
		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_unused_mp3_files), new OnDialogButtonClickListener() {
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				resetLanguages(true);
			}
		}, new OnDialogButtonClickListener() {
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				resetLanguages(false);
			}
		}, getString(R.string.yes), getString(R.string.no));
	}

	/**
	 * Clears the native and learning language codes and records the reset time under
	 * RESET_LANGUAGE_CODE. With deleteFiles the clearing waits until the background step has
	 * deleted audio files and reset the download flags, so the codes are still set while that step
	 * runs.
	 */
	private void resetLanguages(boolean deleteFiles) {
		if (deleteFiles) {
			new AsyncTask<String, String, String>() {
				private SpinnerProgressDialog spinnerProgressDialog;

				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity(), getString(R.string.reorganizing_sound_files),
							getString(R.string.message_will_take_some_minutes));
					spinnerProgressDialog.show();
				};

				@Override
				protected String doInBackground(String... params) {
					try {
						List<String[]> allLanguages = getActivity().getDatabaseAccessor().getLanguageList();
						// Deletes every file that one of the four audio name checks accepts,
						// whatever its language; the loop below then marks each language's lessons
						// and vocabulary audio as absent so later taps download them again.
						FileUtils.deleteFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String fileName) {
								return Utils.isAudioLessonFile(fileName) || Utils.isAudioVocabularyFile(fileName)
										|| Utils.isAudioBilingualFile(fileName) || Utils.isAudioAlphabetFile(fileName);
							}
						});

						for (int i = 0, len = allLanguages.size(); i < len; i++) {
							// Column 2 of each language row is used as the code that keys the
							// per-language preferences.
							String code = allLanguages.get(i)[2];
							Utils.markLessonsNotInSDCard(getSharedPreferences(), code);
							Utils.markVocabularyAudioNotInSDCard(getSharedPreferences(), code);
							// commit writes synchronously on this background thread, so the flags
							// are stored before onPostExecute clears the codes.
							getSharedPreferences().edit().putBoolean("KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + code, false).commit();
						}

						return null;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				};

				@Override
				protected void onPostExecute(String result) {
					try {
						spinnerProgressDialog.dismiss();
						Utils.setUserNativeLanguageCode(null);
						Utils.setLearingLanguageCode(null);
						Utils.putValue("RESET_LANGUAGE_CODE", System.currentTimeMillis());
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.execute();
		} else {
			// Without deletion the same three steps run at once on the calling thread.
			try {
				Utils.setUserNativeLanguageCode(null);
				Utils.setLearingLanguageCode(null);
				Utils.putValue("RESET_LANGUAGE_CODE", System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works out which vocabulary zips are missing from preference flags, then either asks to
	 * download them or opens the game list or the topics screen. Images come in one shared zip;
	 * audio comes per language and is needed only for codes in the audio list.
	 */
	private void vocabViewPressed(final boolean isPlayClicked) {
		try {
			final String learningCode = Utils.getLearingLanguageCode();
			final String nativeCode = Utils.getUserNativeLanguageCode();
			// A flag set to true means that zip was already installed, and a missing flag counts
			// as false. E.g. a learning code whose flag is false and which is listed in
			// VOCABULARY_AUDIOS gives true, while an unlisted code gives false whatever its flag.
			final boolean imageFilesDownloadNeeded = getSharedPreferences().getBoolean("KEY_VOCAB_FILES_DOWNLOAD", false) ? false : true;
			final boolean targetAudioFileDownloadNeeded = getSharedPreferences().getBoolean("KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + learningCode, false) ? false
					: Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(learningCode) ? true : false;
			final boolean nativeAudioFileDownloadNeeded = getSharedPreferences().getBoolean("KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + nativeCode, false) ? false
					: Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(nativeCode) ? true : false;

			// urls, keys and prefixs are parallel: index i holds a zip, the preference flag set
			// once it is installed, and the prefix passed to the extractor.
			List<String> urls = new ArrayList<String>();
			List<String> keys = new ArrayList<String>();
			List<String> prefixs = new ArrayList<String>();

			if (imageFilesDownloadNeeded) {
				urls.add("http://www.images.example/images.zip");
				keys.add("KEY_VOCAB_FILES_DOWNLOAD");
				prefixs.add("vocab_");
			}

			if (targetAudioFileDownloadNeeded) {
				urls.add(String.format("http://www.courses.example/vocabulary/%smp3.zip", learningCode));
				keys.add("KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + learningCode);
				prefixs.add(learningCode + "vocab_");
			}

			// When the native and learning codes are equal, both blocks queue the same zip and
			// key.
			if (nativeAudioFileDownloadNeeded) {
				urls.add(String.format("http://www.courses.example/vocabulary/%smp3.zip", nativeCode));
				keys.add("KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + nativeCode);
				prefixs.add(nativeCode + "vocab_");
			}

			if (urls.size() > 0) {
				showFilesDownloadingPopup(getActivity(), getSharedPreferences(), prefixs, urls, keys, isPlayClicked);
			} else {
				if (isPlayClicked) {
					pushViewController(new VocabularyTestListViewController(getTabRootManager(), args));
				} else {
					pushViewController(new VocabularyTopicsViewController(getTabRootManager()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the popup text by whether every queued zip is already on disk with data: if so the
	 * message speaks of extracting, otherwise of downloading. Yes starts forceDownloadFiles only
	 * when the device is online, even for extraction, and no just closes the popup. Its arguments
	 * take prefixs before urls, unlike the alphabet variant.
	 */
	private void showFilesDownloadingPopup(final Context context, final SharedPreferences sharedPreferences, final List<String> prefixs,
			final List<String> urls, final List<String> keys, final boolean isPlayClicked) {

		try {
			boolean downloadableFileFound = false;

			for (int i = 0; i < urls.size(); i++) {
				String fileUrl = urls.get(i);
				// The name keeps its leading slash, e.g. a URL ending in /images.zip gives
				// /images.zip, and FileUtils.getFiftyLangFile resolves it; a missing or
				// zero-length file means a download is needed.
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));
				File outputFile = FileUtils.getFiftyLangFile(fileName, context);
				if (!outputFile.exists() || outputFile.length() == 0) {
					downloadableFileFound = true;
					break;
				}
			}

			String message;
			if (!downloadableFileFound) {
				message = getString(R.string.vocabulary_extract_message);
			} else {
				message = StringUtils.getStringVocabularyDownloadMessage();
			}
			DialogUtils.showAlertMessage(context, message, new OnDialogButtonClickListener() {
				@Override
				public void onClick(Dialog dialog) {
					if (Utils.isDeviceOnline(getActivity())) {
						forceDownloadFiles(getActivity(), sharedPreferences, dialog, prefixs, urls, keys, isPlayClicked);
					} else {
						dialog.dismiss();
						DialogUtils.showAlertMessage(getActivity(), getString(R.string.go_online_to_install_vocabulary));
					}
				}
			}, new OnDialogButtonClickListener() {
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same check and message choice as the vocabulary popup, but for alphabet zips; yes starts the
	 * download with no online check, and the URL list comes before the prefixes.
	 */
	private void showAlphabetFilesDownloadingPopup(final Context context, final SharedPreferences sharedPreferences, final List<String> urls,
			final List<String> prefixs, final int count, final int nOfImages) {

		try {
			boolean downloadableFileFound = false;

			for (int i = 0; i < urls.size(); i++) {
				String fileUrl = urls.get(i);
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));
				File outputFile = FileUtils.getFiftyLangFile(fileName, context);
				if (!outputFile.exists() || outputFile.length() == 0) {
					downloadableFileFound = true;
					break;
				}
			}

			String message;
			if (!downloadableFileFound) {
				message = getString(R.string.alphabet_extract_message);
			} else {
				message = getString(R.string.alphabet_download_message);
			}
			DialogUtils.showAlertMessage(context, message, new OnDialogButtonClickListener() {
				@Override
				public void onClick(Dialog dialog) {
					forceDownloadAlphabetFiles(getActivity(), sharedPreferences, dialog, urls, prefixs, count, nOfImages);
				}
			}, new OnDialogButtonClickListener() {
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads and extracts each queued vocabulary zip in order under a horizontal progress
	 * dialog, sets each zip's preference key once it completes, then opens the requested
	 * vocabulary screen. The popup dialog passed in stays open during the work and is dismissed
	 * only on success.
	 */
	private void forceDownloadFiles(final Context context, final SharedPreferences sharedPreferences, final Dialog dialog,
			final List<String> prefixs, final List<String> urls, final List<String> keys, final boolean isPlayClicked) {
		try {
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
				// The background thread writes this state and onProgressUpdate reads it on the UI
				// thread after each publishProgress.
				private HorizontalProgressDialog progressDialog;
				private String exception;
				private int primaryPercent;
				private int secondaryPercent;
				private boolean isUnzipping;
				private int size;
				private String message;
				private int currentIndex;
				private boolean isMessageChanged;
				private Canceller canceller;

				@Override
				protected void onPreExecute() {
					try {
						secondaryPercent = 0;
						currentIndex = 0;
						primaryPercent = 0;
						size = urls.size();
						isMessageChanged = false;
						isUnzipping = false;
						canceller = new Canceller();
						message = String.format(getString(R.string.downloading), getString(R.string.vocab_files));
						progressDialog = DialogUtils.getProgressDialog(context, dialog, message, null, StringUtils.getStringCancel(),
								new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel raises the canceller flag, which the downloader receives
								// and the loop checks after each zip; cancel(false) lets the
								// current step finish but sends completion to onCancelled instead
								// of onPostExecute.
								canceller.cancel();
								cancel(false);
								progressDialog.dismiss();
							}
						});
						// The screen stays on for the length of the task; onCancelled and
						// onPostExecute both clear the flag.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				@Override
				protected void onCancelled() {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				protected void onProgressUpdate(String... values) {
					if (!canceller.isCanclled()) {
						// The message is replaced only when a step marked it changed, and updates
						// stop once cancelled, so the dismissed dialog is left alone.
						if (isMessageChanged) {
							isMessageChanged = false;
							progressDialog.setMessage(message);
						}
						if (progressDialog.getProgress() != primaryPercent) {
							progressDialog.setProgress(primaryPercent);
						}
						progressDialog.setSecondaryProgress(secondaryPercent);
					}
				};

				@Override
				protected String doInBackground(String... params) {
					try {
						for (int i = 0; i < size; i++) {
							this.currentIndex = i;
							// Primary progress starts at the share of finished zips, e.g. 50 at
							// index 1 of 2.
							primaryPercent = (currentIndex * 100) / size;
							message = String.format(getString(R.string.downloading), getString(R.string.vocab_files));
							isMessageChanged = true;
							publishProgress();

							FileUtils.downloadAndExtractZippedFiles(urls.get(i), context, canceller, new DownloadAndUnzipListener() {
								@Override
								public void progress(int percent) {
									if (secondaryPercent != percent) {
										secondaryPercent = percent;

										if (isUnzipping) {
											// During unzipping the primary bar jumps to the end of
											// the current zip, e.g. 100 at index 1 of 2. While
											// downloading it adds the per-zip percent divided by
											// size, e.g. 50 percent at index 1 of 2 gives 50 + 25
											// = 75, and integer division drops remainders.
											primaryPercent = ((currentIndex + 1) * 100) / size;
										} else {
											primaryPercent = (currentIndex * 100) / size + (secondaryPercent / size);
										}
										publishProgress();
									}
								}

								@Override
								public void downloadedCompleted() {
									secondaryPercent = 0;
									message = String.format(getString(R.string.extracting), getString(R.string.vocab_files));
									isMessageChanged = true;
									publishProgress();
									// isUnzipping is raised after the extract message is
									// published, so the reports that follow count as extraction
									// until unzippingCompleted clears it.
									isUnzipping = true;
								}

								@Override
								public void unzippingCompleted() {
									isUnzipping = false;
								}
							}, prefixs.get(i));

							// On cancel the loop stops before it writes the key, so an interrupted
							// zip is still treated as missing next time.
							if (canceller.isCanclled()) {
								break;
							}
							// commit stores the flag synchronously, so vocabViewPressed sees this
							// zip as installed on its next call.
							sharedPreferences.edit().putBoolean(keys.get(i), true).commit();
						}
					} catch (final UnknownHostException uhe) {
						exception = StringUtils.getStringGoOnlineToInstallVocabulary();
						uhe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						exception = e.getLocalizedMessage();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// An error is shown over the popup dialog and no screen is pushed; on
						// success without cancel the popup closes and the same screen choice as
						// vocabViewPressed is made.
						if (exception != null) {
							DialogUtils.showAlertMessage(context, dialog, exception);
						} else {
							if (!canceller.isCanclled()) {
								dialog.dismiss();
								if (isPlayClicked) {
									pushViewController(new VocabularyTestListViewController(getTabRootManager(), args));
								} else {
									pushViewController(new VocabularyTopicsViewController(getTabRootManager()));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			};
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alphabet form of the download task, with the same progress and cancel handling. It writes no
	 * preference keys, because showAlphabets judges completeness by counting files, and after the
	 * loop it loads phonetics for the learning language unless cancelled.
	 */
	private void forceDownloadAlphabetFiles(final Context context, final SharedPreferences sharedPreferences, final Dialog dialog,
			final List<String> urls, final List<String> prefixs, final int count, final int nOfImages) {
		try {
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
				private HorizontalProgressDialog progressDialog;
				private String exception;
				private int primaryPercent;
				private int secondaryPercent;
				private boolean isUnzipping;
				private int size;
				private String message;
				private int currentIndex;
				private boolean isMessageChanged;
				private Canceller canceller;
				private List<String> phonetics;

				@Override
				protected void onPreExecute() {
					try {
						secondaryPercent = 0;
						primaryPercent = 0;
						currentIndex = 0;
						size = urls.size();
						isMessageChanged = false;
						isUnzipping = false;
						canceller = new Canceller();
						message = String.format(getString(R.string.downloading), getString(R.string.alphabet_files));
						progressDialog = DialogUtils.getProgressDialog(context, dialog, message, null, StringUtils.getStringCancel(),
								new OnClickListener() {
							@Override
							public void onClick(View v) {
								canceller.cancel();
								cancel(false);
								progressDialog.dismiss();
							}
						});
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				@Override
				protected void onCancelled() {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				protected void onProgressUpdate(String... values) {
					if (!canceller.isCanclled()) {
						if (isMessageChanged) {
							isMessageChanged = false;
							progressDialog.setMessage(message);
						}
						if (progressDialog.getProgress() != primaryPercent) {
							progressDialog.setProgress(primaryPercent);
						}
						progressDialog.setSecondaryProgress(secondaryPercent);
					}
				};

				@Override
				protected String doInBackground(String... params) {
					try {
						for (int i = 0; i < size; i++) {
							this.currentIndex = i;
							String url = urls.get(i);
							String prefix = prefixs.get(i);

							message = String.format(getString(R.string.downloading), getString(R.string.alphabet_files));
							isMessageChanged = true;
							publishProgress();

							FileUtils.downloadAndExtractZippedFiles(url, context, canceller, new DownloadAndUnzipListener() {
								@Override
								public void progress(int percent) {
									if (secondaryPercent != percent) {
										secondaryPercent = percent;

										if (isUnzipping) {
											primaryPercent = ((currentIndex + 1) * 100) / size;
										} else {
											primaryPercent = (currentIndex * 100) / size + (secondaryPercent / size);
										}
										publishProgress();
									}
								}

								@Override
								public void downloadedCompleted() {
									secondaryPercent = 0;
									message = String.format(getString(R.string.extracting), getString(R.string.alphabet_files));
									isMessageChanged = true;
									publishProgress();
									isUnzipping = true;
								}

								@Override
								public void unzippingCompleted() {
									isUnzipping = false;
								}
							}, prefix);

							if (canceller.isCanclled()) {
								break;
							}
						}

						if (!canceller.isCanclled()) {
							phonetics = getActivity().getDatabaseAccessor().getAlphabetPhonetics(Utils.getLearingLanguageCode());
						}
					} catch (final UnknownHostException uhe) {
						exception = getString(R.string.go_online_to_install_alphabet);
						uhe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						exception = e.getLocalizedMessage();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						if (exception != null) {
							DialogUtils.showAlertMessage(context, dialog, exception);
						} else {
							if (!canceller.isCanclled()) {
								dialog.dismiss();

								// The audio flag matches showAlphabets: true only when the
								// alphabet record supplied an audio URL.
								if (alphabetAudiosUrl != null && alphabetAudiosUrl.length() > 0) {
									pushViewController(new AlphabetMenuViewController(getTabRootManager(), alphabetCount, numberOfImages, true, phonetics));
								} else {
									pushViewController(new AlphabetMenuViewController(getTabRootManager(), alphabetCount, numberOfImages, false, phonetics));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			};
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grid adapter over the items vector; it recycles views through a ViewHolder kept in each
	 * view's tag.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A view is inflated only when none is recycled, and its holder caches the image and
			// label lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_gridview_content, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView.findViewById(R.id.list_label);

				convertView.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ListItem listItem = items.get(position);
			// The bitmap is decoded from the resource on every bind.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), listItem.imageId));
			holder.listLable.setText(listItem.lable);

			// A fresh listener is attached on each bind, so a recycled view always acts on the
			// item now at its position.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(listItem);
				}
			};
			convertView.setOnClickListener(onClickListener);

			// size is applied on every bind, which is how a font factor change reaches existing
			// labels after notifyDataSetChanged.
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; callers work by position instead.
			return 0;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			// Returns the label text, not the ListItem.
			return items != null ? items.get(index).lable : null;
		}

		class ViewHolder {
			ImageView imageView;
			TextView listLable;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if ("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				
				size = textSize0 * factor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
