/*
 * Lets the user pick a language they speak and a language they want to learn from two spinners,
 * then saves the choice and starts the lesson downloads for it. The constructor binds and sizes
 * the views, then an AsyncTask loads the language list from the database off the UI thread and
 * reshapes some script names. Once loaded, both spinners share one adapter over the same list and
 * get default selections from the device locale. Saving stores the choice in Utils, queues
 * downloads, shows a confirmation, and on dismiss opens the main menu and sends analytics events.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.DownloadInfo;
import com.miletor.utils.ImageUtils;
import com.miletor.utils.Utils;
import com.miletor.utils.lang.ArabicHandler;
import com.miletor.utils.lang.BanglaHandler;
import com.miletor.utils.lang.HindiHandler;
import com.miletor.utils.lang.MarathiHandler;
import com.miletor.utils.lang.TeluguHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ChooseLearningAndNativeLanguageViewController extends AbstractViewController {
	/**
	 * Each entry is read as [0] language id, [1] display name, [2] upper-case language code. It
	 * starts empty, so the adapter reports 0 rows until the background load replaces the whole
	 * list; the adapter reads this field on every call, so it sees the new list.
	 */
	private List<String[]> languages = new ArrayList<String[]> ();
	private Spinner spinnerNativeLanguage, spinnerLearnigLanguage;
	/**
	 * Spinner positions; both index directly into languages because both spinners use the same
	 * adapter, and both stay 0 until a selection listener fires.
	 */
	private int speakingLanguageIndex, learningLanguageIndex;
	private TextView titleTextView;
	private TextView tvWantToLeanr, tvISpeak, tvLanguageExpertCount, tvSearchesEverydayCount, tvSuccessLearnerEverymonthCount;
	private float textSize3, textSize5;
	/**
	 * Row text size used by the adapter's getView; recomputed when the font factor preference
	 * changes.
	 */
	private float size;
	private EfficientAdapter adap;
	private Button buttonSave;
	/**
	 * Set when saving and read later, when the confirmation dialog is dismissed, to pass to the
	 * main menu and analytics.
	 */
	private String userSelectedLanguageId;

	private ImageView ivBannerLogo;
	

	public ChooseLearningAndNativeLanguageViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_choose_learning_and_native_language);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize5 * factor;

			spinnerNativeLanguage = (Spinner) findViewById (R.id.spinner_native_language);
			spinnerLearnigLanguage = (Spinner) findViewById (R.id.spinner_learning_language);
			ivBannerLogo = (ImageView) findViewById(R.id.iv_banner_logo);
			// Gives the banner a layout weight of 35 in landscape and 70 in portrait; other
			// orientations keep the layout's own weight, and any failure here is ignored so the
			// rest of setup continues.
			try {
				Configuration conf = getActivity().getResources().getConfiguration(); 
				LinearLayout.LayoutParams ivBannerLogoLayoutParam = (LinearLayout.LayoutParams) ivBannerLogo.getLayoutParams();
				if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
					ivBannerLogoLayoutParam.weight = 35f;
					ivBannerLogo.setLayoutParams(ivBannerLogoLayoutParam);
				} else if(conf.orientation == Configuration.ORIENTATION_PORTRAIT) { 
					ivBannerLogoLayoutParam.weight = 70f;
					ivBannerLogo.setLayoutParams(ivBannerLogoLayoutParam);

				}
			} catch(Exception e) {}

			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			tvWantToLeanr = (TextView) findViewById(R.id.tv_i_want_to_learn);
			tvISpeak = (TextView) findViewById(R.id.tv_i_speak);
			tvWantToLeanr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			tvLanguageExpertCount = (TextView) findViewById(R.id.tv_language_expert_count);
			tvSearchesEverydayCount = (TextView) findViewById(R.id.tv_searches_everyday_count);
			tvSuccessLearnerEverymonthCount = (TextView) findViewById(R.id.tv_success_learner_everymonth_count);
			buttonSave = (Button) findViewById (R.id.button_save);
			// One adapter instance is shared by both spinners, but it is only attached after the
			// language list has loaded.
			adap = new EfficientAdapter (getActivity());

			buttonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The same position in both spinners means the same language on both
						// sides, which is rejected with an alert instead of saving.
						if(learningLanguageIndex != speakingLanguageIndex) {
							String learningLanguageCode = languages.get(learningLanguageIndex)[2];
							String nativeLanguageCode = languages.get (speakingLanguageIndex)[2];

							// The native code is stored before the download call because
							// downloadAndUnzipRequiredLessonFiles reads
							// Utils.getUserNativeLanguageCode to add the native vocabulary pack.
							Utils.setLearingLanguageCode (learningLanguageCode);
							Utils.setLearingLanguageName (languages.get(learningLanguageIndex)[1]);
							Utils.setTypeface(Utils.getTypeface(getActivity(), nativeLanguageCode));
							Utils.setGravity(getActivity(), nativeLanguageCode);
							Utils.setUserNativeLanguageCode(nativeLanguageCode);
							userSelectedLanguageId = languages.get (speakingLanguageIndex)[0];
							// Downloads are queued before the confirmation appears; leaving this
							// screen only happens when that dialog is dismissed.
							downloadAndUnzipRequiredLessonFiles(learningLanguageCode);
							showLanguageSavedAlert(learningLanguageCode,nativeLanguageCode);
						} else {
							DialogUtils.showAlertMessage(getActivity(), getString(R.string.message_same_spleaking_and_learning_languages), new DialogUtils.OnDialogButtonClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			// This local size hides the field of the same name, so the row text size is untouched;
			// the save icon is scaled to a square three times the default button text dimension.
			int size = 3 * getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_button_default);
			buttonSave.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_save_language),size,size)), null, null, null);
			// Progress dialog is shown in onPreExecute and dismissed in onPostExecute on both the
			// success and failure paths.
			new AsyncTask<String, String, String>() {
				private Exception exception;
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				protected String doInBackground(String... params) {
					try {
						languages = getActivity().getDatabaseAccessor().getLanguageList ();
						for(int i=0; i < languages.size(); i++) {
							// Names are rewritten in place for FA, AR, HI, BN, MR and TE before
							// any row is drawn, so the adapter shows the reshaped text; other
							// codes keep the database name.
							if("FA".equals(languages.get(i)[2]) || "AR".equals(languages.get(i)[2])) {
								languages.get(i)[1] = ArabicHandler.formatArabic(languages.get(i)[1]);
							} else if("HI".equals(languages.get(i)[2])) {
								languages.get(i)[1] = HindiHandler.formatHindi(languages.get(i)[1]);
							} else if("BN".equals(languages.get(i)[2])) {
								languages.get(i)[1] = BanglaHandler.formatBangla(languages.get(i)[1]);
							} else if("MR".equals(languages.get(i)[2])) {
								languages.get(i)[1] = MarathiHandler.formatMarathi(languages.get(i)[1]);
							} else if("TE".equals(languages.get(i)[2])) {
								languages.get(i)[1] = TeluguHandler.format(languages.get(i)[1]);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						// Stored so the error can be shown on the UI thread in onPostExecute.
						exception = e;
					}
					return null;
				}
				protected void onPostExecute(String result) {
					try {
						spinnerNativeLanguage.setAdapter(adap);
						spinnerNativeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {							
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {								
							}				
							@Override
							public void onItemSelected(AdapterView<?> arg0,	View arg1, int position, long arg3) {
								try {
									// The position is kept as-is and later used as an index into
									// languages by the save handler.
									speakingLanguageIndex = position;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						spinnerLearnigLanguage.setAdapter(adap);
						spinnerLearnigLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
							@Override
							public void onItemSelected(AdapterView<?> arg0,	View arg1, int position, long arg3) {
								try {
									learningLanguageIndex = position;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// Native default is the entry whose code matches the device locale
						// language, else English; the learning default is English, or ES when the
						// native default is English. For example, a French device with EN at 0, FR
						// at 3 and ES at 5 selects FR as native and EN as learning.
						int index = -1;
						String deviceLanguage = Locale.getDefault().getLanguage().toUpperCase();
						int englishLanguageIndex = 0; 
						int spainishLanguageIndex = 0;
						// If several entries share a code the last one wins; if EN or ES is absent
						// its index stays 0.
						for(int i=0, l= languages.size(); i<l; i++) {
							if(languages.get(i)[2].equals("EN")) {
								englishLanguageIndex = i;
							} else if(languages.get(i)[2].equals("ES")) {
								spainishLanguageIndex = i;
							}
							if(languages.get(i)[2].equals(deviceLanguage)) {
								index = i;
							}
						}
						if(index == -1) {
							index = englishLanguageIndex;
						}
						spinnerNativeLanguage.setSelection(index);
						if(index != englishLanguageIndex) {
							spinnerLearnigLanguage.setSelection(englishLanguageIndex);
						} else {
							spinnerLearnigLanguage.setSelection(spainishLanguageIndex);
						}

						// Fixed text values, not taken from the database.
						tvLanguageExpertCount.setText("12000");
						tvSearchesEverydayCount.setText("1300");
						tvSuccessLearnerEverymonthCount.setText("1100");

						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						exception = e;
						e.printStackTrace();
						spinnerProgressDialog.dismiss();
					}

					// Runs after the progress dialog is gone, for errors from either the
					// background load or this setup.
					if(exception != null) {
						DialogUtils.showAlertMessage(getActivity(), Utils.getException(exception));
					}
				}

			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showAlertMessage(getActivity(), Utils.getException(e));
		}

	}

	/**
	 * Reads the outer languages and size fields live, so replacing the list or changing size
	 * followed by notifyDataSetChanged updates the rows.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder;

			// Inflates a row and caches its child views in a ViewHolder only for a new view;
			// recycled views reuse the holder from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_lan_list_content, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.flag_image);
				holder.languageCode = (TextView) convertView.findViewById(R.id.language_code_label);
				holder.languageName = (TextView) convertView.findViewById(R.id.language_label);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Flag image is a raw resource named after the lower-case language code
			String imageName = languages.get(position)[2].toLowerCase();
			// The resource is looked up in the package of the context's class; 0 means no matching
			// resource.
			int imageResource = context.getResources().getIdentifier(imageName, "raw", context.getClass().getPackage().getName());
			if(imageResource != 0) {
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), imageResource));
			} else {
				// Clearing the image stops a recycled row from keeping a previous language's flag.
				holder.imageView.setImageBitmap(null);
			}


			// Each row uses the typeface for its own language code so the name renders in its
			// script.
			holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(position)[2]));

			holder.languageCode.setText(languages.get(position)[2]);
			holder.languageName.setText(languages.get(position)[1]);
			Utils.initListItemBackground(convertView, position, languages.size(), false);

			holder.languageCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			return convertView;
		}

		@Override
		public int getCount() {
			return languages != null ? languages.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the display name, not the array entry.
			return languages != null ? languages.get(arg0)[1] : null;
		}
		class ViewHolder{
			ImageView imageView;
			TextView languageCode;
			TextView languageName;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		try {
			LinearLayout.LayoutParams ivBannerLogoLayoutParam = (LinearLayout.LayoutParams) ivBannerLogo.getLayoutParams();
			if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
				ivBannerLogoLayoutParam.weight = 35f;
				ivBannerLogo.setLayoutParams(ivBannerLogoLayoutParam);
			} else if(conf.orientation == Configuration.ORIENTATION_PORTRAIT) { 
				ivBannerLogoLayoutParam.weight = 70f;
				ivBannerLogo.setLayoutParams(ivBannerLogoLayoutParam);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the ordered list of archives for the chosen learning language and hands it to the
	 * activity, which performs the download and unzip.
	 */
	private void downloadAndUnzipRequiredLessonFiles(String learningLangugaeCode) {
		try {
			
			boolean licensed = getActivity().isLicensed(learningLangugaeCode);
			
			List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo> ();
			
			// Alphabet assets are optional; when present, their image and audio archives share one
			// folder prefix, for example alphabet_DE for code DE, and empty URLs are skipped.
			JSONObject jAlphabteInfo = getActivity().getDatabaseAccessor().getAlphabetInfo(learningLangugaeCode);
			if(jAlphabteInfo != null) {
				String tempFolderPrefix = String.format("alphabet_%s", learningLangugaeCode);
				String imagesUrl = jAlphabteInfo.optString("imagesUrl");
				String audiosUrl = jAlphabteInfo.optString("audiosUrl");
				
				if(imagesUrl != null && imagesUrl.length() > 0) {
					downloadInfos.add(new DownloadInfo(imagesUrl, tempFolderPrefix, ""));
				}
				if(audiosUrl != null && audiosUrl.length() > 0) {
					downloadInfos.add(new DownloadInfo(audiosUrl, tempFolderPrefix, ""));
				}
			}
			
			String url = null;
			// Licensed users get all ten lesson packs, others only packs 1, 4 and 7
			if(licensed) {
				for(int i=0; i<10; i++) {		
					// The pack number is zero-padded to two digits, so i from 0 to 9 gives DE01 to
					// DE10 for code DE.
					url = String.format("http://lessons.example/soundzip/%s%02d.zip", learningLangugaeCode, i+1);
					downloadInfos.add(new DownloadInfo(url,"", ""));
				}
			} else {
				url = String.format("http://lessons.example/soundzip/%s%02d.zip", learningLangugaeCode, 1);
				downloadInfos.add(new DownloadInfo(url,"", ""));
				
				url = String.format("http://lessons.example/soundzip/%s%02d.zip", learningLangugaeCode, 4);
				downloadInfos.add(new DownloadInfo(url,"", ""));

				url = String.format("http://lessons.example/soundzip/%s%02d.zip", learningLangugaeCode, 7);
				downloadInfos.add(new DownloadInfo(url,"", ""));
			}	
			
			url = "http://media.example/images.zip";
			// This archive does not depend on the language, so every save queues it with the same
			// prefix and key.
			downloadInfos.add(new DownloadInfo(url,"vocab_","KEY_VOCAB_FILES_DOWNLOAD"));		
			
			url = String.format("http://vocabulary.example/vocabulary/%smp3.zip",learningLangugaeCode);
			// The key ends with the language code, for example KEY_VOCAB_AUDIO_FILES_DOWNLOADDE,
			// so each language's vocabulary audio is tracked under its own key.
			downloadInfos.add(new DownloadInfo(url,learningLangugaeCode+"vocab_","KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+learningLangugaeCode));

			
			String userNativeLangiageCode =Utils.getUserNativeLanguageCode();
			// The save handler sets this code just before calling here, so it is the newly chosen
			// native language; when null, no native pack is added.
			if(userNativeLangiageCode != null) {
				url = String.format("http://vocabulary.example/vocabulary/%smp3.zip",userNativeLangiageCode);
				downloadInfos.add(new DownloadInfo(url,userNativeLangiageCode+"vocab_","KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+userNativeLangiageCode));
			}
			
			getActivity().downloadAndUnzipFiles(downloadInfos);
		} catch (Exception e) {
			// An exception before the hand-off means nothing is queued; it is only logged.
			e.printStackTrace();

		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp,String key) {
		try {
			// Only the font factor key is handled; other preference changes are ignored.
			if("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				tvWantToLeanr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = textSize5 * factor;
				// Makes the spinner rows redraw and read the new size.
				adap.notifyDataSetChanged();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * The main menu is opened only when the user dismisses this confirmation.
	 */
	private void showLanguageSavedAlert(final String learningLanguageCode, final String nativeLanguageCode) {
		try {
			DialogUtils.showAlertMessage(getActivity(), getString(R.string.language_selection_saved),
					new DialogUtils.OnDialogButtonClickListener() {
						
						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
							try {
								Bundle extras = new Bundle();
								extras.putString("SELECTED_LANGUAGE_ID", userSelectedLanguageId);
								// Clears the existing screens and passes the selected language id
								// to the main menu.
								pushViewControllerClearingAll(new MainMenuViewController(getTabRootManager(),extras));

								// Two events share the category languages_native, one with the
								// native code as action and one with the language id.
								EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
								easyTracker.send(MapBuilder
									      .createEvent("languages_native",  // Event category
									                   nativeLanguageCode,  // Event action
									                   null,   // Event label
									                   null)            // Event value
									      .build());
								
								easyTracker.send(MapBuilder
									      .createEvent("languages_native",  // Event category
									                   userSelectedLanguageId,  // Event action
									                   null,   // Event label
									                   null)            // Event value
									      .build());
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
