/*
 * Lets the user pick a native language from a list read from the database, with the layout's
 * learning-language picker hidden. The constructor finds and sizes the views, then an AsyncTask
 * loads and reformats the language list off the UI thread. It then binds the spinner and
 * preselects the device language, or English if that is missing. Pressing save stores the native
 * code, queues the lesson and vocabulary downloads for the current learning language, and shows a
 * confirmation; dismissing it opens the main menu. The spinner listener, the save button and the
 * adapter all share the `languages` list and the index fields.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.utils.Constants;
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

public class ChooseNativeLanguageViewController extends AbstractViewController{
	
	private Spinner spinnerNativeLanguage;
	/**
	 * Position in `languages` last reported by the spinner; the save button reads it. It stays 0
	 * until a selection arrives.
	 */
	private int speakingLanguageIndex;
	private Button buttonSave;
	/**
	 * Each entry is {id, display name, code}: index 0 is sent on to the main menu, 1 is shown, 2
	 * is compared against upper-case codes. The background load replaces the whole list, so it is
	 * empty until that load finishes.
	 */
	private List<String[]> languages = new ArrayList<String[]>();
	private EfficientAdapter adap;
	private TextView titleTextView, tvISpeak;
	private TextView tvLanguageExpertCount,tvSearchesEverydayCount, tvSuccessLearnerEverymonthCount;
	/**
	 * Pixel text size for the adapter's rows, equal to textSize5 times the font factor. It is
	 * recomputed when that preference changes.
	 */
	private float textSize3, textSize5, size;
	

	public ChooseNativeLanguageViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_choose_learning_and_native_language);
		try {

			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize5 * factor; 
			
			spinnerNativeLanguage = (Spinner) findViewById(R.id.spinner_native_language);			
			titleTextView = (TextView)findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			tvISpeak = (TextView)findViewById(R.id.tv_i_speak);
			tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			// The shared layout also holds a learning-language picker and its label; both are
			// hidden so only the native choice remains.
			findViewById(R.id.spinner_learning_language).setVisibility(View.GONE);
			findViewById(R.id.tv_i_want_to_learn).setVisibility(View.GONE);
			tvLanguageExpertCount = (TextView)findViewById(R.id.tv_language_expert_count);
			tvSearchesEverydayCount = (TextView)findViewById(R.id.tv_searches_everyday_count);
			tvSuccessLearnerEverymonthCount = (TextView)findViewById(R.id.tv_success_learner_everymonth_count);
			
			buttonSave = (Button) findViewById(R.id.button_save);
			
			// The adapter is built before any data exists; it reads the outer `languages` field on
			// every call, so it sees the list the background task assigns.
			adap = new EfficientAdapter(getActivity());
			
			buttonSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The native code is stored before the download list is built, because
						// that method reads it back to add the native-language vocabulary audio.
						Utils.setTypeface(Utils.getTypeface(getActivity(), languages.get(speakingLanguageIndex)[2]));
						Utils.setGravity(getActivity(), languages.get(speakingLanguageIndex)[2]);
						Utils.setUserNativeLanguageCode(languages.get(speakingLanguageIndex)[2]);
						downloadAndUnzipRequiredLessonFiles(Utils.getLearingLanguageCode());
						// Kept in a field so the confirmation dialog's callback can put it in the
						// bundle for the main menu.
						userSelectedLanguageId = languages.get(speakingLanguageIndex)[0];
						String nativeLanguageCode = languages.get(speakingLanguageIndex)[2];
						showLanguageSavedAlert(nativeLanguageCode);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// Posting defers the work until after layout, when the button has a real height; read
			// earlier, the height would be 0 and the icon would collapse.
			buttonSave.post(new Runnable() {
				
				@Override
				public void run() {
					int percent = getResources().getInteger(R.integer.button_drawable_precent);
					if(percent>0)
					{
						// Example: a 120 px button with percent 50 gives a 60×60 icon. When
						// percent is 0 or less, the drawable from the layout is kept.
						int newH = buttonSave.getHeight() * percent / 100;
						Bitmap bitMapToScale = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_save_language);
						BitmapDrawable bd = new BitmapDrawable(ImageUtils.getResizeImage(bitMapToScale, newH, newH));
						buttonSave.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
					}
				}
			});
			
		
			new AsyncTask<String,String,String>() {
				
				private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				
				@Override
				protected void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}
				
				@Override
				protected String doInBackground(String... params) {
					try{
						// Runs off the UI thread; the list is only bound to the spinner in
						// onPostExecute.
						languages = getActivity().getDatabaseAccessor().getLanguageList();
						// In mono-lingual builds the entry with code "FR" becomes the learning
						// language and is removed, so it can't be picked as native. The loop
						// breaks right after the removal, so the shifted indices are never
						// visited.
						if(Constants.IS_MONO_LINGUAL) {
							for (int i=0; i<languages.size(); i++) {
								if("FR".equals(languages.get(i)[2])) {
									Utils.setLearingLanguageCode(languages.get(i)[2]);
									Utils.setLearingLanguageName(languages.get(i)[1]);
									languages.remove(i);
									break;
								}
							}
						}
						// Display names are passed through script-specific formatters chosen by
						// code; the Arabic formatter handles both FA and AR, and any other code
						// keeps its name unchanged.
						for (int i=0; i<languages.size(); i++) {
							if("FA".equals(languages.get(i)[2])||"AR".equals(languages.get(i)[2])) {
								languages.get(i)[1] = ArabicHandler.formatArabic(languages.get(i)[1]);
							} else if("HI".equals(languages.get(i)[2])) {
								languages.get(i)[1] = HindiHandler.formatHindi(languages.get(i)[1]);
							}else if("BN".equals(languages.get(i)[2])) {
								languages.get(i)[1] = BanglaHandler.formatBangla(languages.get(i)[1]);
							}else if("MR".equals(languages.get(i)[2])) {
								languages.get(i)[1] = MarathiHandler.formatMarathi(languages.get(i)[1]);
							}else if("TE".equals(languages.get(i)[2])) {
								languages.get(i)[1] = TeluguHandler.format(languages.get(i)[1]);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					// The result is unused; if the load throws, `languages` keeps whatever it held
					// and the spinner may show nothing.
					return null;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try{
						spinnerNativeLanguage.setAdapter(adap);
						spinnerNativeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1,int index, long arg3) {
								try{
									speakingLanguageIndex = index;
								}catch(Exception e){
									e.printStackTrace();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
						});

						// The device language is upper-cased to match the stored codes, for
						// example "de" becomes "DE". With no match, the English row is used; if
						// English is also missing, indexEng stays 0 and the first row is selected.
						String localeCode = Locale.getDefault().getLanguage().toUpperCase();
						int indexSelectable = -1;
						int indexEng = 0;
						int sizeOfLanguages = languages.size();
						for(int index = 0; index< sizeOfLanguages; index++ ) {
							if(languages.get(index)[2].equals("EN")) {
								indexEng = index;
							} else if (languages.get(index)[2].equals("ES")) {
							}
							if(languages.get(index)[2].equals(localeCode)) {
								indexSelectable = index;
							}
						}
						if(indexSelectable == -1) {
							indexSelectable = indexEng;
						}
						// setSelection also fires onItemSelected, which brings
						// speakingLanguageIndex in line with the preselected row.
						spinnerNativeLanguage.setSelection(indexSelectable);
						
						// These counters are fixed text, not values loaded from anywhere.
						tvLanguageExpertCount.setText("12000");
						tvSearchesEverydayCount.setText("1300");
						tvSuccessLearnerEverymonthCount.setText("1100");

						// Reached only when nothing above threw; otherwise the progress dialog
						// stays open.
						spinnerProgressDialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.execute();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the download list for the given learning language and hands it to the activity. The
	 * list holds alphabet assets, numbered lesson sound zips, shared vocabulary images, and
	 * vocabulary audio for both the learning and the native language.
	 */
	private void downloadAndUnzipRequiredLessonFiles(String learningLangugaeCode) {
		try{
			boolean isLicensed = getActivity().isLicensed(learningLangugaeCode);
			List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
			JSONObject jAlphabteInfo = getActivity().getDatabaseAccessor().getAlphabetInfo(learningLangugaeCode);
			if(jAlphabteInfo != null){
				// For example, code "DE" gives the prefix "alphabet_DE", which is shared by the
				// image and audio entries.
				String prefix = String.format("alphabet_%s",learningLangugaeCode);
				String imagesUrl = jAlphabteInfo.optString("imagesUrl");
				String audiosUrl = jAlphabteInfo.optString("audiosUrl");
				// optString yields an empty string for a missing key, so the length check drops
				// absent URLs.
				if(imagesUrl != null && imagesUrl.length() > 0){
					downloadInfos.add(new DownloadInfo(imagesUrl,prefix,""));	
				}
				if(audiosUrl != null && audiosUrl.length() > 0){
					downloadInfos.add(new DownloadInfo(audiosUrl,prefix,""));
				}
			}
			if(isLicensed){
				// Licensed users get lessons 01 through 10, since %02d zero-pads index+1;
				// unlicensed users get only 01, 04 and 07.
				for(int index = 0;index < 10; index ++){
					downloadInfos.add(new DownloadInfo(String.format("http://www.lessons.example/soundzip/%s%02d.zip",learningLangugaeCode,index+1),"",""));
				}
			} else{
					downloadInfos.add(new DownloadInfo(String.format("http://www.lessons.example/soundzip/%s%02d.zip",learningLangugaeCode,1),"",""));
					downloadInfos.add(new DownloadInfo(String.format("http://www.lessons.example/soundzip/%s%02d.zip",learningLangugaeCode,4),"",""));
					downloadInfos.add(new DownloadInfo(String.format("http://www.lessons.example/soundzip/%s%02d.zip",learningLangugaeCode,7),"",""));
			}
			downloadInfos.add(new DownloadInfo("http://www.images.example/images.zip","vocab_","KEY_VOCAB_FILES_DOWNLOAD"));
			downloadInfos.add(new DownloadInfo(String.format("http://www.vocabulary.example/vocabulary/%smp3.zip",learningLangugaeCode),learningLangugaeCode+"vocab_" , "KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+learningLangugaeCode));
			String userNativeLangiageCode = Utils.getUserNativeLanguageCode();
			// No native-audio entry is added while no native code has been stored.
			if(userNativeLangiageCode != null){
				downloadInfos.add(new DownloadInfo(String.format("http://www.vocabulary.example/vocabulary/%smp3.zip",userNativeLangiageCode),userNativeLangiageCode+"vocab_", "KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+userNativeLangiageCode));
			}
			getActivity().downloadAndUnzipFiles(downloadInfos);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Only the font-factor key matters here. It rescales both headings and recomputes
			// `size`; notifyDataSetChanged then rebinds the rows so getView applies the new size.
			if("KEY_FONT_FACTOR_OTHETRS".equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = textSize5 * factor; 
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String userSelectedLanguageId ;
	/**
	 * Navigation waits until the user presses the alert's button. pushViewControllerClearingAll
	 * then opens the main menu, and two analytics events are sent, one with the language code and
	 * one with the language id.
	 */
	private void showLanguageSavedAlert(final String nativeLanguageCode) {
		try {
			DialogUtils.showAlertMessage(getActivity(), getString(R.string.language_selection_saved), new DialogUtils.OnDialogButtonClickListener(){
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					try {
						Bundle bundle = new Bundle();
						bundle.putString("SELECTED_LANGUAGE_ID", userSelectedLanguageId);
						pushViewControllerClearingAll(new MainMenuViewController(getTabRootManager(), bundle));
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("languages_native", nativeLanguageCode, null, null).build());
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("languages_native", userSelectedLanguageId, null, null).build());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds `languages` entries to row views, showing a flag, the code and the name, with the
	 * outer `size` as text size.
	 */
	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public long getItemId(int position) {
			// Every row reports id 0; the selection code uses positions, not ids.
			return 0;
		}

		public int getCount() {
			return languages != null ? languages.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the display name (index 1), not the whole entry.
			return languages != null ? languages.get(position)[1] : null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			ViewHolder holder ;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_lan_list_content, null);
				// Creates a ViewHolder and store references to the three children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.imageView =  (ImageView) convertView.findViewById(R.id.flag_image);
				holder.languageCode = (TextView) convertView.findViewById(R.id.language_code_label);
				holder.languageName = (TextView) convertView.findViewById(R.id.language_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The flag is a raw resource named by the lower-cased code, so "EN" looks up "en". A
			// missing resource gives id 0, and the image is then cleared so a recycled row doesn't
			// keep the previous flag.
			String filename = languages.get(position)[2].toLowerCase();
			int id = context.getResources().getIdentifier(filename, "raw", context.getClass().getPackage().getName());
			if (id != 0) {
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), id));
			} else {
				holder.imageView.setImageBitmap(null);
			}
			// The typeface depends on each row's own code, so names in different scripts render
			// correctly.
			holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(position)[2]));
			holder.languageCode.setText(languages.get(position)[2]);
			holder.languageName.setText(languages.get(position)[1]);
			// Background styling depends on the row's position within the total count, so it is
			// reapplied on every bind.
			Utils.initListItemBackground(convertView, position, languages.size(), false);
			// The size is set on every bind, which is what lets a font-factor change reach rows
			// that already exist.
			holder.languageCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView languageCode;
			TextView languageName;
		}
	}
}
