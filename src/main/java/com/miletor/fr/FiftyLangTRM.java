/*
 * Root manager for the first tab. It picks the opening screen from the stored learning and native
 * language codes and queues the download archives those languages need. manageViews shows a
 * language chooser when a code is missing. Otherwise it sets the native language's typeface and
 * gravity and opens the main menu. In either case it builds the download list when both codes are
 * non-null. It runs again when the RESET_LANGUAGE_CODE preference changes, once the activity's
 * database accessor exists.
 */
package com.miletor.fr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.utils.Constants;
import com.miletor.utils.DownloadInfo;
import com.miletor.utils.Utils;
import com.miletor.viewcontrollers.ChooseLearningAndNativeLanguageViewController;
import com.miletor.viewcontrollers.ChooseNativeLanguageViewController;
import com.miletor.viewcontrollers.MainMenuViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FiftyLangTRM extends AbstractTabRootManager {
    public FiftyLangTRM(FiftyLanguagesActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator, int tabIndex) {
        super(activity, layoutInflater, viewAnimator);
        // Only tab index 0 pushes any controller; other indexes just construct the base manager.
        switch(tabIndex) {
            case 0: 
                try{
                manageViews();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    } 
    
    private void manageViews() { 
        try{
        String llc = Utils.getLearingLanguageCode();
        String nlc = Utils.getUserNativeLanguageCode();	
        // Mono-lingual builds fix the learning language to FR, so only a missing native code can
        // lead to the chooser.
        if(Constants.IS_MONO_LINGUAL) {
            llc = "FR";
        }
        
        // A code shorter than two characters counts as unset, the same as null.
        if(llc == null || nlc == null || llc.length() < 2 ||
            nlc.length() < 2) {
            if(Constants.IS_MONO_LINGUAL) {
                // Mono-lingual builds ask only for the native language; others ask for both.
                pushViewControllerClearingAll(new ChooseNativeLanguageViewController(this));
            } else {
                pushViewControllerClearingAll(new ChooseLearningAndNativeLanguageViewController(this));
            }
        } else {
            // Typeface and gravity are set globally for the native language before the main menu
            // is built.
            Utils.setTypeface(Utils.getTypeface(getActivity(), nlc));
            Utils.setGravity(getActivity(), nlc);
            Bundle bundle = new Bundle();
            // The main menu receives the database id of the native language.
            bundle.putString("SELECTED_LANGUAGE_ID", getActivity().getDatabaseAccessor().getLanguageId(Utils.getUserNativeLanguageCode()));
            pushViewControllerClearingAll(new MainMenuViewController(this, bundle));
        }
        
        // queue the alphabet, lesson and vocabulary files for download
        if(llc != null && nlc != null) {
            // Reached even after the chooser is shown, when both codes are non-null but one is too
            // short.
            boolean isLicensed = getActivity().isLicensed(llc);
                                
                                List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
                                
                                //alphabet files....
                                JSONObject jAlphabteInfo = getActivity(). getDatabaseAccessor().getAlphabetInfo(llc);
                                if(jAlphabteInfo != null) {
                                    // Alphabet archives share the prefix alphabet_ plus the
                                    // learning code, e.g. alphabet_FR for FR.
                                    final String prefix = String.format("alphabet_%s", llc);
                                    final String imagesUrl  = jAlphabteInfo.optString("imagesUrl");
                                    final String audiosUrl = jAlphabteInfo.optString("audiosUrl");
                            
                                    // optString returns an empty string for a missing key, so the
                                    // length check skips absent URLs.
                                    if(imagesUrl != null && imagesUrl.length() > 0 ) {
                                        downloadInfos.add(new DownloadInfo(imagesUrl, prefix, "")); 
                                    }
                                    
                                    if(audiosUrl != null && audiosUrl.length() > 0 ) { 
                                        downloadInfos.add(new DownloadInfo(audiosUrl, prefix, "")); 
                                    }
                                } 
                                
                                if(isLicensed) {
                                    // Licensed users get lesson archives 01 through 10, since %02d
                                    // of i+1 turns i=0 into 01 and i=9 into 10; unlicensed users
                                    // get only 01, 04 and 07.
                                    for(int i = 0; i<10; i++) {
                                        downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.lessons.example/soundzip/%s%02d.zip", llc, i+1), "", "")); 
                                    }
                                } else {
                                     downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.lessons.example/soundzip/%s%02d.zip", llc, 1), "", ""));
                                                
                                    downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.lessons.example/soundzip/%s%02d.zip", llc, 4), "", "")); 

                                     downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.lessons.example/soundzip/%s%02d.zip", llc, 7), "", ""));
                                }
                                 
                                // One image archive shared by all languages, with a fixed key,
                                // unlike the audio entries below.
                                downloadInfos.add(new DownloadInfo(
                                                "http://www.images.example/images.zip", "vocab_", "KEY_VOCAB_FILES_DOWNLOAD"));
                                
                  // Vocabulary audio is queued for the learning and the native language alike;
                  // appending the code makes the key and prefix distinct, e.g.
                  // KEY_VOCAB_AUDIO_FILES_DOWNLOADFR and FRvocab_.
                  downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.vocabulary.example/vocabulary/%smp3.zip", llc), llc+"vocab_", "KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+llc));
                                                
                                downloadInfos.add(new DownloadInfo(
                                                String.format("http://www.vocabulary.example/vocabulary/%smp3.zip", nlc), nlc+"vocab_", "KEY_VOCAB_AUDIO_FILES_DOWNLOAD"+nlc));
                                     
                                // The whole list goes to the activity in a single call.
                                getActivity().downloadAndUnzipFiles(downloadInfos);
        }
        
        } catch(Exception e) {
            e.printStackTrace(); 
        }
    }
    
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // manageViews reads the database accessor, so it is rerun only once the accessor exists.
        if("RESET_LANGUAGE_CODE".equals(key)) {
            if(getActivity().getDatabaseAccessor() != null) {
                manageViews();
            }
        } 
    }
}
