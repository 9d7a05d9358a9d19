/*
 * Holds application-wide constants in one static class. These include asset folder names, URL
 * templates, lists of language codes, string keys, counters and timings, and build and feature
 * switches. Nothing here holds state except SZ_DEVICE_ID, which is computed once when the class is
 * initialised from the device's Build fields.
 */
package com.miletor.utils;

import android.os.Build;

public class Constants {
	/**
	 * Folder names end with a slash so a file name can be appended directly.
	 */
	public static final String DATABSE_FILE_FOLDER_NAME="db/";
	public static final String FONTS_FILE_FOLDER_NAME="fonts/";
	public static final String HTML_FILE_FOLDER_NAME="html/";
	public static final String PRONUNCIATAION_FILE_FOLDER_NAME="pronunciataion/";
	public static final String LESSON_IMG_FOLDER_NAME="lesson/";
	
	/**
	 * The three selectable values for BULD_TYPE.
	 */
	public static final int TYPE_PLAY_STORE_BULD = 0;
	public static final int TYPE_AMAZON_BULD = 1;
	public static final int TYPE_ANDROID_PIT_BULD = 2;
	
	// Here you need to set the build type. If you need to send anpp to playstore then select TYPE_PLAY_STORE_BULD,
	// If you need to sen ap to amazon then select TYPE_AMAZON_BULD, if you need to send app to android pit then select TYPE_ANDROID_PIT_BULD
	public static final int BULD_TYPE = TYPE_PLAY_STORE_BULD;
	
	public static final String MSG = "check this out http://www.apphome.example";
	/**
	 * Formatted with a language code and a number padded to three digits, so "EN" and 7 produce a
	 * path ending in EN007.HTM.
	 */
	public static final String DID_YOU_KNOW_URL = "http://www.audiohost.example/courses/did_you_know/%s%03d.HTM";
	public static final String BUY_BOOK_URL = "http://www.publisher.example/books/buybook.htm";
	public static final String DISCLAIMER_URL = "http://www.disclaimer.de/disclaimer.htm";

	public static final String BASE_URL = "http://www.webhome.example/gujarat/";

	public static final String KEY_SHOULD_DOWNLOAD_ANTHEM_FILES = "SHOULD_DOWNLOAD_ANTHEM_FILES";

	public static final String LANGUAGE_CODE_FOR_ALL_LANGUAGES = "ALL";

	/**
	 * The code is placed directly before "mp3.zip", so "DE" yields a file name ending in
	 * DEmp3.zip.
	 */
	public static final String VOCABULARY_AUDIO_URL = "http://www.audiohost.example/courses/vocabulary/%smp3.zip";
	public static final String VOCAB_IMG_URL = "http://www.mediahost.example/images.zip";
	public static final String ANTHEM_DIR_URL = "http://www.mediahost.example/anthems/";

	public static final int DEFAULT_SEARCHING_RADIOUS = 5000;
	/**
	 * A single string written as a single-quoted list literal, not a Java array, so it has to be
	 * parsed as text before any element can be read.
	 */
	public static final String DEFAULT_SELECTED_TYPES = "['airport','amusement_park','art_gallery','atm','bar','bus_station','cafe','campground','church','department_store','gas_station','hindu_temple','hospital','lodging','mosque','meal_delivery','meal_takeaway','movie_theater','museum','park','parking','place_of_worship','police','post_office','restaurant','shopping_mall','subway_station','synagogue','train_station','zoo']";
	public static final String[] VOCABULARY_BLOCKED = new String[] {"KN"};
	public static final String[] VOCABULARY_AUDIOS = new String[] {
	 "AF","AR","BE","BG","BS","CS","DE","EM","EN","EO","ES","FA","FR","HR","HU","IT","JA","NL","NO","PL","PT","RO","RU",
	 "SR","SV","TA","TH","TR","UK","ZH"
	};
	/**
	 * Two-letter codes in upper case, matching the form used in the URL templates above.
	 */
	public static final String[] DID_YOU_KONOW_LANGUAGES = new String[] {
	 "BG","CA","CS","DE","EL","EN","ES","FA","FR","HR","HU","IT","JA","MR","NL","PL","PT","PT","RU","SR","UK"};
	public static final String[] OPPOSITES_LANGUAGES=new String[]{
	 "AR","BE","BG","CS","DA","DE","EL","EM","EN","ES","ET","FI","FR","HE","HI","HR","HU","ID","IT","JA","KO","LT","LV",
	 "MK","NL","NO","PL","PT","RO","RU","SK","SL","SV","TH","TR","UK","VI","ZH"
	};
	
	/**
	 * Produces "35" followed by 13 digits, each the last digit of a Build field's length; a field
	 * of length 12 contributes 2, so the result is always 15 characters long. It is evaluated once
	 * at class initialisation and depends only on those field lengths.
	 */
	public static final String SZ_DEVICE_ID = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
											+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
											+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
											+ (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
											+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                                            + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                                            + (Build.USER.length() % 10);

	public static final String BANNER_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
	public static final String INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	public static final String KEY_FACEBOOK_SHARING_ENABLED = "KEY_FACEBOOK_SHARING_ENABLED";
	public static final String KEY_TWITTER_SHARING_ENABLED = "KEY_TWITTER_SHARING_ENABLED";

    public static final String KEY_RESET_LANGUAGES_CODE = "RESET_LANGUAGE_CODE";
    public static final String KEY_SCORE_DATA_CHANGED_TIME = "SCORE_DATA_CHANGED_TIME";
    public static final String KEY_STUDY_PLAN_DATA_CHANGED_TIME = "STUDY_PLAN_DATA_CHANGED_TIME";
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    public static final String KEY_APP_START_COUNTER = "KEY_APP_START_COUNTER";
    public static final String KEY_RATING_ENABLED = "KEY_RATING_ENABLED";
    public static final String KEY_HAS_LOCATION = "KEY_HAS_LOCATION";

	/**
	 * Counter values checked against these arrays are matched exactly, so only 9, 18 and 27
	 * trigger a prompt here, and 5 and 12 in RATING_PROMPT_INDEXES.
	 */
	public static final int[] SHARING_POPUP_INDEXES=new int[] {9,18,27};
    public static final int PURCHASE_POPUP_INTERVAL = 3;
    public static final int AD_FREE_START_COUNT = 5;
	public static final int[] RATING_PROMPT_INDEXES = new int[] {5,12}; 

	public static final int INTERSTIAL_AD_DELAY = 15000;

	public static final long MCQ_INTERVAL=2000;

	public static final String[] RECIPIENTS = {"apps@publisher.example"};
	public static final boolean IS_LOCATION_AVAILABLE =true;

	public static final int NUMBER_OF_PAIR_CIRCLE = 3;
	public static final int NUMBER_OF_LANGUAGE = 51;
	public static final int NUMBER_OF_LESSONS_IN_WORD_ORDERING = 5;
	public static final String VOCAB_FILE_PREFIX="vocab_";
	public static final String LESSON_FILE_PREFIX="LESSONS_";
	public static final float DEFAULT_FONT_FACTOR_NATIVE_LANGUAGE = 1.0f;
	public static final float DEFAULT_FONT_FACTOR_LEARNING_LANGUAGE = 1.0f;
	public static final float DEFAULT_FONT_FACTOR_OTHETRS = 1.0f;
	public static final String KEY_FONT_FACTOR_NATIVE_LANGUAGE = "KEY_FONT_FACTOR_NATIVE_LANGUAGE";
	public static final String KEY_FONT_FACTOR_LEARNING_LANGUAGE = "KEY_FONT_FACTOR_LEARNING_LANGUAGE";
	public static final String KEY_FONT_FACTOR_OTHETRS = "KEY_FONT_FACTOR_OTHETRS";
	public static final long WORD_LIST_PAUSE_DURATION=800;
	public static final int NUMBER_OF_WORDS_IN_EXERCISE=10;
	public static final int EXERCISE_CORRECT_SLEEP_TIME=3000;
	public static final int EXERCISE_INCORRECT_SLEEP_TIME=100;
	public static final long LEARN_ABOUT_THE_WORLD_INSTRUCTION_TIME=2000;
	public static final long LANGUAGE_QUIZ_CORRECT_SLEEP_TIME=3000;
	public static final long LANGUAGE_QUIZ_WRONG_SLEEP_TIME=1000;
	public static final long VIBRATION_DURATION=100;
	public static final long FILL_IN_THE_BLANK_SLEEP_TIME=0;

	public static final String LEARNING_LANGUAGE_CODE="FR";
	/**
	 * Compares the literal "FR" with "ALL" rather than with LEARNING_LANGUAGE_CODE, so it is
	 * always true.
	 */
	public static final boolean IS_MONO_LINGUAL=!"FR".equals(LANGUAGE_CODE_FOR_ALL_LANGUAGES);
	public static final boolean IS_LICENSING_ENABLED =false;	
	public static final boolean IS_PAID_APP = false;
	
	public static final String KEY_WORD_TYPE = "KEY_WORD_TYPE";
	public static final String KEY_LEARNING_LANGUAGE_CODE="LEARNING_LANGUAGE_CODE";
	public static final String KEY_LEARNING_LANGUAGE_NAME="LEARNING_LANGUAGE_NAME";
	public static final String KEY_USERS_SELECTED_LANGUAGE_CODE="SELECTED_LANGUAGE_CODE";
	public static final String KEY_USERS_SELECTED_LANGUAGE_ID="SELECTED_LANGUAGE_ID";
	public static final String KEY_TYPE_WEBVIEW = "WEB_VIEW_TYPE";
	public static final String KEY_GRAMMAR_URL = "GRAMMAR_URL";
	public static final String KEY_GRAMMAR_TITLE = "GRAMMAR_TITLE";
	
	public static final String KEY_TOP_TEXT = "TOP_TEXT";
	public static final String KEY_BOTTOM_TEXT = "BOTTOM_TEXT";
	public static final String KEY_CONTINENT_NAME = "CONTINENT_NAME";
	public static final String KEY_CONTINENT_INDEX = "CONTINENT_INDEX";
	public static final String KEY_LONGITUDE_2 = "KEY_LONGITUDE_2";
	public static final String KEY_LATITUDE_2 = "KEY_LATITUDE_2";
	public static final String KEY_LONGITUDE = "KEY_LONGITUDE";
	public static final String KEY_LATITUDE = "KEY_LATITUDE";
	public static final String KEY_SELECTED_TYPES = "KEY_SELECTED_TYPES";
	public static final String KEY_SEARCHING_RADIOUS = "KEY_SEARCHING_RADIOUS";
	
	public static final String KEY_NUMBER_OF_FILES_DOWNLOADED = "FILES_DOWNLOADED";
	public static final String KEY_VOCAB_FILES_DOWNLOAD = "KEY_VOCAB_FILES_DOWNLOAD";
	public static final String KEY_VOCAB_AUDIO_FILES_DOWNLOAD = "KEY_VOCAB_AUDIO_FILES_DOWNLOAD";

	public static final String KEY_LAN_QUIZ_MENU1_SELECTED_INDEX = "LAN_QUIZ_MENU1_SELECTED_INDEX";
	public static final String KEY_LAN_QUIZ_MENU2_SELECTED_INDEX = "LAN_QUIZ_MENU2_SELECTED_INDEX";
	public static final String KEY_IS_PAID = "IS_PAID";
	public static final String KEY_SHOULD_DOWNLOAD_FILES = "SHOULD_DOWNLOAD_FILES";

	public static final String KEY_LANG_INFO = "KEY_LANG_INFO";
	public static final String KEY_LESSON_PREFIX = "KEY_LESSON_PREFIX";
	public static final String KEY_SOUND_FILE_INDEX = "KEY_SOUND_FILE_INDEX";
	public static final String KEY_LESSON_OPTION_INDEX = "KEY_LESSON_OPTION_INDEX";
	public static final String KEY_LEARN_ABOUT_WORLD_SHOW_COUNTER = "LEARN_ABOUT_WORLD_SHOW_COUNTER";
	public static final String KEY_TOPICS_ID = "KEY_TOPICS_ID";
	public static final String KEY_TOPICS_NAME = "KEY_TOPICS_NAME";
	
	public static final String FACEBOOK_PERMISSION = "publish_stream";
	public static final String FACEBOOK_APPID  ="YOUR_FACEBOOK_APP_ID";
	


}
