/*
 * Looks up localized user-interface text through one shared Android Resources object, and splits a
 * sentence into word tokens for the exercises. init stores the Resources in a static field, and
 * every getter reads it through getString. A getter called before init returns null, or throws for
 * the templated ones. getSplittedStrings is independent of that state: it strips punctuation,
 * passes the text to a per-language handler chosen by code, splits it on spaces and post-processes
 * each token.
 */
package com.miletor.utils;

import android.content.res.Resources;

import com.miletor.fr.R;
import com.miletor.utils.lang.ArabicHandler;
import com.miletor.utils.lang.BanglaHandler;
import com.miletor.utils.lang.HebrewHandler;
import com.miletor.utils.lang.HindiHandler;
import com.miletor.utils.lang.MarathiHandler;
import com.miletor.utils.lang.TeluguHandler;

public class StringUtils {	
	/**
	 * Shared by every getter in the class and null until init is called. There is no locking, so
	 * it should be set once at startup before other threads read strings.
	 */
	private static Resources res = null; 
	/**
	 * Replaces any earlier Resources, so later getter calls resolve against the new object.
	 * Nothing is cached, so the change takes effect on the next call.
	 */
	public static void init(Resources resources)
	{
		res = resources;
	}
	/**
	 * Returns null instead of throwing when init has not run yet. Once res is set, an id missing
	 * from the resources makes Resources.getString throw NotFoundException, and this method does
	 * not catch it.
	 */
	private static String getString(int id)
	{
		String ret = null;
		if(res != null){
			ret = res.getString(id);
		}
		return ret;
	}
	/**
	 * Each plain getter from here on maps one fixed R.string id to its text through getString. It
	 * returns null before init and does no formatting.
	 */
	public static final String getStringTabLearn() {
		return getString(R.string.tab_learn);
	}
	public static final String getStringTabStudyPlan() {
		return getString(R.string.tab_study_plan);
	}
	public static final String getStringTabYourScore() {
		return getString(R.string.tab_your_score);
	}
	public static final String getStringTabHelpInfo() {
		return getString(R.string.tab_help_info);
	}
	public static final String getStringTabOthers() {
		return getString(R.string.tab_others);
	}
	public static final String getStringShareMessage() {
		return getString(R.string.message_share_published);
	}
	public static final String getStringGoOnline() {
		return getString(R.string.message_go_online);
	}
	public static final String getStringGoOnlineBuy() {
		return getString(R.string.message_go_online_buy);
	}
	public static final String getStringServerDown() {
		return getString(R.string.message_server_down);
	}
	public static final String getStringPurchaseRequestSent() {
		return getString(R.string.message_market_purchase_request_sent);
	}
	public static final String getStringPurchaseCompleted() {
		return getString(R.string.message_market_purchase_completed);
	}
	public static final String getStringLoadingMessage() {
		return getString(R.string.message_loading);
	}
	public static final String getStringWaitingMessage() {
		return getString(R.string.message_waiting);
	}
	public static final String getStringOK() {
		return getString(R.string.ok);
	}
	/**
	 * String.format fills the template's placeholder with langName. If init has not run, the
	 * template is null, and String.format throws NullPointerException instead of returning null as
	 * the plain getters do.
	 */
	public static final String getStringBuyButton(String langName) {
		return String.format(getString(R.string.buy_this_language), langName);
	}
	public static final String getStringExitConfirmation() {
		return getString(R.string.message_exit_confirmation);
	}
	/**
	 * Same template pattern as getStringBuyButton: langName fills the placeholder, and the call
	 * throws before init.
	 */
	public static final String getStringDeleteConfirmation(String langName) {
		return String.format(getString(R.string.message_delete_confirmation), langName);
	}
	/**
	 * fileName fills the template's placeholder. Like the other formatted getters, it throws
	 * NullPointerException if called before init.
	 */
	public static final String getStringDeleteSingleFileConfirmation(String fileName) {
		return String.format(getString(R.string.message_delete_single_file_confirmation), fileName);
	}
	public static final String getStringDeleteAllConfirmation() {
		return getString(R.string.message_delete_all_confirmation);
	}
	public static final String getStringYes() {
		return getString(R.string.yes);
	}
	public static final String getStringNo() {
		return getString(R.string.no);
	}
	public static final String getStringSave() {
		return getString(R.string.save);
	}
	public static final String getStringCancel() {
		return getString(R.string.cancel);
	}
	public static final String getStringSaveResultConfirmation() {
		return getString(R.string.message_save_result_confirmation);
	}
	public static final String getStringPressTextOrSound() {
		return getString(R.string.press_text_or_sound);
	}
	public static final String getStringDeleteSoundFilesTitle() {
		return getString(R.string.delete_file_menu_title);
	}
	public static final String getStringVolumeSettingTitle() {
		return getString(R.string.volume_setting_menu_title);
	}
	public static final String getStringHelpTitle() {
		return getString(R.string.help);
	}
	public static final String getStringPronunciationTitle() {
		return getString(R.string.pronunciation);
	}
	public static final String getStringImpressum() {
		return getString(R.string.impressum);
	}
	public static final String getStringDisclaimer() {
		return getString(R.string.disclaimer);
	}
	public static final String getStringBuyTheBook() {
		return getString(R.string.buy_book);
	}
	public static final String getStringDownload() {
		return getString(R.string.download);
	}
	public static final String getStringListen() {
		return getString(R.string.listen);
	}
	public static final String getStringCopiedToStudyPlan() {
		return getString(R.string.message_copied_to_study_plan);
	}
	public static final String getStringRemovedFromStudyPlan() {
		return getString(R.string.message_removed_from_study_plan);
	}
	public static final String getStringHelpFileName() {
		return getString(R.string.helpfile_name);
	}
	public static final String getStringAll() {
		return getString(R.string.all);
	}
	public static final String getStringMultipleDownloadingError() {
		return getString(R.string.message_multiple_downloading_error);
	}
	public static final String getStringDownloaded() {
		return getString(R.string.downloaded);
	}
	public static final String getStringExtracted() {
		return getString(R.string.extracted);
	}
	public static final String getStringLanguageNotChosen() {
		return getString(R.string.message_language_not_chosen);
	}
	public static final String getStringLessonsNotDownloaded() {
		return getString(R.string.message_soundfile_not_downloaded);
	}
	public static final String getStringNoConnection() {
		return getString(R.string.message_no_connection);
	}
	public static final String getStringMultipeChoice() {
		return getString(R.string.multiple_choice);
	}
	public static final String getStringWordOrder() {
		return getString(R.string.word_order);
	}
	public static final String getStringBubble() {
		return getString(R.string.bubble);
	}
	public static final String getStringFillInTheBlank() {
		return getString(R.string.fill_in_the_blank);
	}
	public static final String getStringCongratulations() {
		return getString(R.string.congratulations);
	}
	public static final String getStringBubbleGameInstruction() {
		return getString(R.string.bubble_game_instrunction_text);
	}
	public static final String getStringFillInTheBlankInstruction() {
		return getString(R.string.fill_in_the_blank_instrunction_text);
	}
	public static final String getStringResetLanguagePreferance() {
		return getString(R.string.reset_language_preferance);
	}
	public static final String getStringLanguageSelectionSaved() {
		return getString(R.string.language_selection_saved);
	}
	
	public static final String getStringCannotCreateDatabase() {
		return getString(R.string.can_not_create_database);
	}
	/**
	 * lessons is passed to String.format already as a string, so the caller builds any list or
	 * range text itself.
	 */
	public static final String getStringLessonIndexes(String lessons) {
		return String.format(getString(R.string.lesson_indexes),lessons);
	}
	/**
	 * From here on come the quiz mode and prompt labels. Each is a plain lookup that returns null
	 * before init.
	 */
	public static final String getStringLanguageQuiz() {
		return getString(R.string.language_quiz);
	}
	public static final String getStringFindFlag() {
		return getString(R.string.find_the_flag);
	}
	public static final String getStringFindCountry() {
		return getString(R.string.find_the_country);
	}
	public static final String getStringFindCapital() {
		return getString(R.string.find_the_capital);
	}
	public static final String getStringFindLanguage() {
		return getString(R.string.find_the_language);
	}
	public static final String getStringFindSentence() {
		return getString(R.string.find_the_sentence);
	}
	public static final String getStringShowFlag() {
		return getString(R.string.show_the_flag);
	}
	public static final String getStringShowCountry() {
		return getString(R.string.show_the_country);
	}
	public static final String getStringShowCapital() {
		return getString(R.string.show_the_capital);
	}
	public static final String getStringShowLanguage() {
		return getString(R.string.show_the_language);
	}
	public static final String getStringShowText() {
		return getString(R.string.show_the_text);
	}
	/**
	 * These getters return the direction labels for matching one category to another, one resource
	 * id per direction.
	 */
	public static final String getStringFlagsToCountries() {
		return getString(R.string.flags_to_countries);
	}
	public static final String getStringFlagsToCapitals() {
		return getString(R.string.flags_to_capitals);
	}
	public static final String getStringFlagsToLanguages() {
		return getString(R.string.flags_to_languages);
	}
	public static final String getStringCountriesToFlags() {
		return getString(R.string.countries_to_flags);
	}
	public static final String getStringCountriesToCapitals() {
		return getString(R.string.countries_to_capitals);
	}
	public static final String getStringCountriesToLanguages() {
		return getString(R.string.countries_to_languages);
	}
	public static final String getStringCapitalsToFlags() {
		return getString(R.string.capitals_to_flags);
	}
	public static final String getStringCapitalsToCountries() {
		return getString(R.string.capitals_to_countries);
	}
	public static final String getStringCapitalsToLanguages() {
		return getString(R.string.capitals_to_languages);
	}
	public static final String getStringLanguagesToFlags() {
		return getString(R.string.languages_to_flags);
	}
	public static final String getStringLanguagesToCountries() {
		return getString(R.string.languages_to_countries);
	}
	public static final String getStringLanguagesToCapitals() {
		return getString(R.string.languages_to_capitals);
	}
	public static final String getStringLanguagesToText() {
		return getString(R.string.languages_to_text);
	}
	public static final String getStringLearnAboutWorld() {
		return getString(R.string.learn_about_world);
	}
	/**
	 * Continent names, fetched the same way as the other plain lookups.
	 */
	public static final String getStringAfrica() {
		return getString(R.string.africa);
	}
	public static final String getStringAsia() {
		return getString(R.string.asia);
	}
	public static final String getStringAustralia() {
		return getString(R.string.australia);
	}
	public static final String getStringNorthAmerica() {
		return getString(R.string.north_america);
	}
	public static final String getStringSouthAmerica() {
		return getString(R.string.south_america);
	}
	public static final String getStringEurope() {
		return getString(R.string.europe);
	}
	public static final String getStringGoOnlineForAllFeatures() {
		return getString(R.string.go_online_for_all_features);
	}
	public static final String getStringLearnAboutWorldInstruction() {
		return getString(R.string.learn_about_world_instrunction_text);
	}
	public static final String getStringDeleting() {
		return getString(R.string.deleting);
	}
	public static final String getStringTakeTime() {
		return getString(R.string.take_time);
	}
	public static final String getStringNumber1To100() {
		return getString(R.string.number_1_to_100);
	}
	public static final String getStringLearnNumbers() {
		return getString(R.string.learn_numbers);
	}
	public static final String getStringReadingComprehension() {
		return getString(R.string.reading_comprehension);
	}
	public static final String getStringListeningComprehension() {
		return getString(R.string.listening_comprehension);
	}
	public static final String getStringListenSoundFirst() {
		return getString(R.string.listen_sound_first);
	}
	public static final String getStringGoOnlineFirstTime() {
		return getString(R.string.go_online_first_time);
	}
	public static final String getStringMarketErrorEessage() {
		return getString(R.string.market_error_message);
	}
	public static final String getStringRatingMarketRequest() {
		return getString(R.string.rating_market_request);
	}
	public static final String getStringEmailRequest() {
		return getString(R.string.email_request);
	}
	public static final String getStringEmailSubject() {
		return getString(R.string.email_subject);
	}
	public static final String getStringListWords() {
		return getString(R.string.lesson_home_wordlist);
	}
	public static final String getStringSlides() {
		return getString(R.string.slides);
	}
	public static final String getStringExercise() {
		return getString(R.string.exercise);
	}
	public static final String getStringSessionCompleted() {
		return getString(R.string.session_completed);
	}
	
	/**
	 * crt is inserted as a string, so the caller formats the score before passing it in. This
	 * getter throws before init, like the other formatted ones.
	 */
	public static final String getStringYourScore(String crt) {
		return String.format(getString(R.string.your_score), crt);
	}
	
	public static final String getStringSoundWillBeAvailableSoon() {
		return getString(R.string.sound_will_be_available_soon);
	}
	
	public static final String getStringLanguageSwitched() {
		return getString(R.string.language_switched);
	}
	public static final String getStringVocabularyDownloadMessage() {
		return getString(R.string.vocabulary_download_message);
	}
	public static final String getStringGoOnlineToInstallVocabulary() {
		return getString(R.string.go_online_to_install_vocabulary);
	}
	public static final String getStringSlideYourFingerToTheLeftOnTheImage() {
		return getString(R.string.slide_your_finger_to_the_left_on_the_image);
	}
	/**
	 * Turns one sentence into an array of word tokens in four steps: strip punctuation and mask
	 * two separators, run a language handler chosen by languageCode, split on single spaces, then
	 * unmask and pad each token. Returns null when anything in the try block throws.
	 */
	public static final String[] getSplittedStrings(String germanS,String languageCode)
	{
		// Stays null if the try block fails early. For example, a null germanS throws
		// NullPointerException on the first replace, is caught, and the method returns null.
		String[] splittedStrings = null;
		// The order of the replace chain matters. The pairs made of a punctuation mark plus U+200F
		// (right-to-left mark) are removed before the bare marks. In the reverse order, removing
		// "." first would strand the U+200F mark in the text. Likewise " –" is removed before "–",
		// so "a – b" becomes "a b" rather than "a  b", which the split would turn into an empty
		// token.
		try {
			// strip punctuation; "/ " and " (" are masked so they survive the split on spaces
			String modifiedString = germanS.replace(".\u200F","").replace("!\u200F","").replace(":\u200F","").replace("\u060C\u200F","").replace(",\u200F","")
					.replace(".","").replace("!","")
					.replace("?","")
					.replace(",","")
					.replace("¿","")
					.replace("¡","")
					.replace(" –","")
					.replace("|","")
					.replace("،","")
					.replace("؛","")
					.replace("؟","")
					.replace("ـ","")
					.replace("٪","")
					.replace("，","")
					.replace("–","")
					.replace("。","")
					.replace("？","")
					.replace("！","")
					.replace("/ ", "//").replace(" (", "/(");
			// The codes are compared with the literal first, so a null languageCode is fine and
			// simply selects no handler. Matching is case-sensitive, so "ar" skips the Arabic
			// handler. AR and FA share one handler, and any other code leaves the text unchanged.
			if("AR".equals(languageCode) || "FA".equals(languageCode))
			{
				modifiedString = ArabicHandler.formatArabic(modifiedString);
			}
			else if("HE".equals(languageCode))
			{
				modifiedString = HebrewHandler.formatHebrew(modifiedString);
			}
			else if("HI".equals(languageCode))
			{
				modifiedString = HindiHandler.formatHindi(modifiedString);
			}
			else if("BN".equals(languageCode))
			{
				modifiedString = BanglaHandler.formatBangla(modifiedString);
			}
			else if("MR".equals(languageCode))
			{
				modifiedString = MarathiHandler.formatMarathi(modifiedString);
			}
			else if("TE".equals(languageCode))
			{
				modifiedString = TeluguHandler.format(modifiedString);
			}
			// Splitting on a single space turns each run of two spaces into an empty element, and
			// trailing empty elements are dropped. An empty input yields a one-element array
			// holding "".
			splittedStrings = modifiedString.split(" ");
			for (int i = 0; i < splittedStrings.length; i++) {
				// Undoes the masks set before the split. For example, "ich / du" was masked to
				// "ich //du" and split into "ich" and "//du", which becomes "/ du". "Haus (das)"
				// was masked to "Haus/(das)", stayed one token, and is restored to "Haus (das)".
				splittedStrings[i] = splittedStrings[i].replace("//", "/ ").replace("/(", " (");
				// Only tokens of exactly one character are padded, so "a" becomes " a ". Empty
				// tokens from doubled spaces have length 0 and stay empty.
				if(splittedStrings[i].length() == 1)
				{
					splittedStrings[i] = " " + splittedStrings[i] + " ";
				}
			}
		} catch (Exception e) {
			// The failure is only printed and not rethrown. Callers must handle a null result.
			e.printStackTrace();
		}
		// On success, the array has one entry per space-separated piece after masking, with the
		// masks restored and one-character entries padded.
		return splittedStrings;
	}
}
