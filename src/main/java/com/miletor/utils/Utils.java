/*
 * Static helpers and shared state for an Android app. init must run first: it loads the default
 * SharedPreferences, display density, list padding, the stored language codes and playback volume,
 * and it clears the app's private files. Every getValue/putValue overload goes through that one
 * preferences instance, and a preference listener pushes volume changes to the single active
 * MediaPlayer. Playback methods are synchronized so that only one player exists at a time. The
 * rest are independent helpers: per-script font caching, text alignment, file-name patterns, JSON
 * download status per language, Base64 text, asset reading, device info, shortcut creation and
 * last known location.
 */
package com.miletor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.miletor.fr.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {

	/**
	 * Joins store product ids and language codes: getProductId("FR") gives "language_fr", and
	 * getLanguageCode turns that back into "FR".
	 */
	private static final String PRODUCT_KEY_PREFIX = "language_";

	private final static String ENCODING_TYPE = "UTF-8";

	/**
	 * Assigned in init; every getValue/putValue overload dereferences it, so calling them before
	 * init throws NullPointerException.
	 */
	private static SharedPreferences sharedPreference;

	/**
	 * List item padding in pixels, computed in init and applied by both list background helpers.
	 */
	private static int padding;

	/**
	 * Besides holding the listener, a non-null value marks that init has already registered it and
	 * loaded the language codes in this process.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener ospcl;

	/**
	 * Playback gain from 0.0 to 1.0, derived from the "volumePreference" percentage; 100 gives
	 * 1.0f and 40 gives 0.4f.
	 */
	private static float volume = 1.0f;

	/**
	 * Display density from init, such as 2.0 on a screen with two pixels per density-independent
	 * pixel.
	 */
	private static float scale = 1.0f;

	/**
	 * The one player started by playFile; stopPlaying releases it and setVolume adjusts it, all
	 * under the class lock.
	 */
	private static MediaPlayer mediaPlayerRec = null;

	/**
	 * App-wide typeface set by setTypeface, separate from the per-language caches below.
	 */
	private static Typeface typeFace = Typeface.DEFAULT;

	/**
	 * Each per-script font field starts null, is filled on its first request and is then reused.
	 */
	private static Typeface arialTypeface = null;

	private static Typeface bengaliTypeface = null;

	private static Typeface hindiTypeface = null;

	private static Typeface marathiTypeface = null;

	private static Typeface teluguTypeface = null;

	private static Typeface arabicTypeface = null;

	private static Typeface georgianTypeface = null;

	private static Typeface thaiTypeface = null;

	/**
	 * Alignment stored by setGravity: RIGHT for the codes AR, FA and HE, LEFT otherwise.
	 */
	private static int gravity = Gravity.LEFT;

	/**
	 * Preference key prefix for each language's JSON lesson status; the full key is this prefix
	 * plus the language code.
	 */
	private static final String KEY_DOWNLOADED_FILES_PREFIX = "DOWNLOADED_FILES_PREFIX_";

	/**
	 * All patterns are used with matches(), so the whole name must fit; this one accepts e.g.
	 * "FR-B0012.mp3".
	 */
	private static final Pattern AUDIO_LESSON_PATTERN = Pattern
			.compile("[A-Z]{2,2}\\-B[0-9]{4,4}\\.mp3");

	/**
	 * Accepts e.g. "FRvocab_0001.mp3".
	 */
	private static final Pattern AUDIO_VOCABULARY_1_PATTERN = Pattern
			.compile("[A-Z]{2,2}vocab\\_[0-9]{4,4}\\.mp3");

	/**
	 * Accepts e.g. "FRvocab_x01.mp3".
	 */
	private static final Pattern AUDIO_VOCABULARY_2_PATTERN = Pattern
			.compile("[A-Z]{2,2}vocab\\_x[0-9]{2,2}\\.mp3");

	/**
	 * Accepts e.g. "LESSONS_ENFR001.mp3".
	 */
	private static final Pattern AUDIO_BILINGUAL_PATTERN = Pattern
			.compile("LESSONS_[A-Z]{4,4}[0-9]{3,3}\\.mp3");

	/**
	 * Accepts e.g. "alphabet_FR01.mp3".
	 */
	private static final Pattern AUDIO_ALPHABET_PATTERN = Pattern
			.compile("alphabet_[A-Z]{2,2}[0-9]{2,2}\\.mp3");

	/**
	 * Accepts e.g. "FR01.zip".
	 */
	private static final Pattern ZIP_LESSON_PATTERN = Pattern
			.compile("[A-Z]{2,2}[0-9]{2,2}\\.zip");

	/**
	 * Accepts e.g. "FRmp3.zip".
	 */
	private static final Pattern ZIP_VOCABULARY_PATTERN = Pattern
			.compile("[A-Z]{2,2}mp3\\.zip");

	/**
	 * Accepts e.g. "ENFR-001.zip".
	 */
	private static final Pattern ZIP_BILINGUAL_1_PATTERN = Pattern
			.compile("[A-Z]{4,4}\\-[0-9]{3,3}\\.zip");

	/**
	 * Accepts e.g. "ENFR-all.zip".
	 */
	private static final Pattern ZIP_BILINGUAL_2_PATTERN = Pattern
			.compile("[A-Z]{4,4}\\-all\\.zip");

	/**
	 * Loaded from "SELECTED_LANGUAGE_CODE" on the first init and updated by
	 * setUserNativeLanguageCode.
	 */
	private static String nativeLanCode;

	private static String learningLanCode;

	private static String nativeLanId;

	public static final void init(Context context) {
		try {

			// This preset is made before the preferences load; on the first call it is replaced by
			// the stored LEARNING_LANGUAGE_CODE value.
			if (Constants.IS_MONO_LINGUAL) {
				learningLanCode = "FR";
			}

			sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(context);

			scale = context.getResources().getDisplayMetrics().density;

			// Multiplies the dimension by the density and adds 0.5 so that the int cast rounds:
			// 8.0 * 2.0 + 0.5 = 16.5, which becomes 16.
			padding = (int) (context.getResources().getDimension(
					R.dimen.list_content_padding) * scale + 0.5f);

			// Only the first call registers the listener and reads the language codes; later calls
			// still refresh preferences, scale and padding and still delete files.
			if (ospcl == null) {
				ospcl = new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						if ("volumePreference".equals(key)) {
							int value = sharedPreferences.getInt(
									"volumePreference", 100);
							// Converts a percentage to a gain, e.g. 75 gives 0.75f; a missing
							// value defaults to 100.
							volume = value / 100.0f;
							setVolume();
						}
					}
				};

				sharedPreference.registerOnSharedPreferenceChangeListener(ospcl);

				learningLanCode = getValue("LEARNING_LANGUAGE_CODE");

				nativeLanCode = getValue("SELECTED_LANGUAGE_CODE");

				// Calling the listener directly loads the stored volume now, instead of waiting
				// for the first preference change.
				ospcl.onSharedPreferenceChanged(sharedPreference,
						"volumePreference");
			}

			// delete files
			String[] files = context.fileList();
			// This runs on every init call and removes every file that fileList reports for the
			// app's private files directory.
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					context.deleteFile(files[i]);
				}
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so a failure part way through leaves the
			// remaining fields at their earlier values.
			e.printStackTrace();
		}
	}

	public static int getPadding() {
		return padding;
	}

	/**
	 * Stops and releases the current player first, so only one plays. It then prepares
	 * synchronously, applies the stored volume and starts. On any failure it calls the listener
	 * with a null player so the caller's completion logic still runs, releases the new player and
	 * returns null.
	 */
	public static synchronized MediaPlayer playFile(File file, Context context,
			MediaPlayer.OnCompletionListener ocl) {
		MediaPlayer player = null;
		try {
			stopPlaying();
			player = new MediaPlayer();
			if (ocl != null) {
				player.setOnCompletionListener(ocl);
			}
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.setVolume(volume, volume);
			player.start();
			// The player is recorded only after start succeeds, so a failed attempt never replaces
			// mediaPlayerRec.
			mediaPlayerRec = player;
		} catch (Exception e) {
			if (ocl != null) {
				// Listeners passed here must accept a null MediaPlayer argument.
				ocl.onCompletion(null);
			}
			e.printStackTrace();
			if (player != null) {
				player.release();
			}
			player = null;
		}
		return player;
	}

	/**
	 * Pushes the current volume to the active player; the preference listener calls it, and it
	 * does nothing when no player is active.
	 */
	public static synchronized void setVolume() {
		try {
			if (mediaPlayerRec != null) {
				try {
					mediaPlayerRec.setVolume(volume, volume);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void stopPlaying() {
		try {
			if (mediaPlayerRec != null) {
				try {
					// stop has its own catch so that release and the reset to null still run when
					// stopping fails.
					mediaPlayerRec.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mediaPlayerRec.release();
				mediaPlayerRec = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to identify whether device is online or not
	 * 
	 * @param context
	 * @return boolean value. True if device is online else return False
	 */
	public static boolean isDeviceOnline(Context context) {
		// Starts as online and becomes false when there is no active network, or it is not
		// connected, or not available.
		boolean ret = true;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()
				|| !networkInfo.isAvailable()) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Get an integer value from shared preference by key
	 * 
	 * @param name
	 *            -String key
	 * @param def
	 *            -Default int value
	 * @return Return value present in shared preference or default value if no
	 *         value found.
	 */
	public static final int getValue(String name, int def) {
		return sharedPreference.getInt(name, def);
	}

	/**
	 * Get a Boolean value from shared preference by key
	 * 
	 * @param name
	 *            -String key
	 * @param def
	 *            -Default boolean value
	 * @return Return true/false present in shared preference else default
	 *         value.
	 */
	public static final boolean getValue(String name, Boolean def) {
		// The Boolean default is unboxed, so passing null throws NullPointerException.
		return sharedPreference.getBoolean(name, def);
	}

	/**
	 * Put an long value in shared preference
	 * 
	 * @param name
	 *            -String key
	 * @param value
	 *            -long
	 * @return boolean TRUE if successfully inserted else FALSE;
	 */
	public static final boolean putValue(String name, long value) {
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		return sharedPreference.edit().putLong(name, value).commit();
	}

	/**
	 * Put an integer value in shared preference
	 * 
	 * @param name
	 *            -String key
	 * @param value
	 *            -int value
	 * @return boolean TRUE if successfully inserted else FALSE;
	 */
	public static final boolean putValue(String name, int value) {
		return sharedPreference.edit().putInt(name, value).commit();
	}

	/**
	 * Get a String value from shared preference by key
	 * 
	 * @param key
	 *            -String key
	 * @return String Return value present in shared preference else null
	 */
	public static final String getValue(String key) {
		return sharedPreference.getString(key, null);
	}

	/**
	 * Put an String value in shared preference
	 * 
	 * @param name
	 *            -String key
	 * @param value
	 *            -String value
	 * @return boolean TRUE if successfully inserted else FALSE;
	 */
	public static final boolean putValue(String name, String value) {
		return sharedPreference.edit().putString(name, value).commit();
	}

	/**
	 * Put an Boolean value in shared preference
	 * 
	 * @param key
	 *            -String key
	 * @param value
	 *            -boolean value
	 * @return boolean TRUE if successfully inserted else FALSE;
	 */
	public static final boolean putValue(Context context, String key,
			Boolean value) {
		return sharedPreference.edit().putBoolean(key, value).commit();
	}

	/**
	 * Return the String before the @, or the whole String if it has no @.
	 * 
	 * @param originalString
	 * @return
	 */
	public static final String getTrancatedSting(String originalString) {
		// Splits at the first @: "fr@x@y" gives "fr" and "@x" gives the empty string; a null
		// argument throws NullPointerException.
		String ret = originalString;
		int index = originalString.indexOf("@");
		if (index >= 0) {
			ret = originalString.substring(0, index);
		}
		return ret;
	}

	/**
	 * Return a String array with the part before the @ and the part after it.
	 * 
	 * @param originalString
	 * @return
	 */
	public static final String[] getTrancatedStings(String originalString) {
		// "a@b@c" gives {"a", "b@c"}; without an @ the result is {originalString, ""}.
		String[] ret = new String[] { originalString, "" };
		int index = originalString.indexOf("@");
		if (index >= 0) {
			ret[0] = originalString.substring(0, index);
			ret[1] = originalString.substring(index + 1);
		}
		return ret;
	}

	public static void setTypeface(Typeface tFace) {
		typeFace = tFace;
	}

	public static Typeface getTypeface() {
		return typeFace;
	}

	public static Typeface getArialFont(Context context) {
		if (arialTypeface == null) {
			arialTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/arial.ttf");
		}
		return arialTypeface;
	}

	public static Typeface getBengaliFont(Context context) {
		if (bengaliTypeface == null) {
			bengaliTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/SutonnyMJ.ttf");
		}
		return bengaliTypeface;
	}

	public static Typeface getHindiFont(Context context) {
		if (hindiTypeface == null) {
			hindiTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/droid_hindi.ttf");
		}
		return hindiTypeface;
	}

	public static Typeface getMarathiFont(Context context) {
		if (marathiTypeface == null) {
			// Uses the same asset as the Hindi font but keeps its own cached object.
			marathiTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/droid_hindi.ttf");
		}
		return marathiTypeface;
	}

	public static Typeface getTeluguFont(Context context) {
		if (teluguTypeface == null) {
			teluguTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/Telugu.ttf");
		}
		return teluguTypeface;
	}

	public static Typeface getArabicFont(Context context) {
		if (arabicTypeface == null) {
			arabicTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/DroidSansArabic.ttf");
		}
		return arabicTypeface;
	}

	public static Typeface getGeorgianFont(Context context) {
		if (georgianTypeface == null) {
			georgianTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/droid_sans_georgian.ttf");
		}
		return georgianTypeface;
	}

	public static Typeface getThaiFont(Context context) {
		if (thaiTypeface == null) {
			thaiTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/droid_sans_thai.ttf");
		}
		return thaiTypeface;
	}

	/**
	 * A null or unlisted code falls back to Arial; AR, FA and HE share the Arabic font, and each
	 * font is loaded at most once through its cached getter.
	 */
	public static Typeface getTypeface(Context context, String languageCode) {
		Typeface tf = getArialFont(context); // default
		if ("KA".equals(languageCode)) {
			tf = getGeorgianFont(context);
		} else if ("HI".equals(languageCode)) {
			tf = getHindiFont(context);
		} else if ("BN".equals(languageCode)) {
			tf = getBengaliFont(context);
		} else if ("MR".equals(languageCode)) {
			tf = getMarathiFont(context);
		} else if ("TE".equals(languageCode)) {
			tf = getTeluguFont(context);
		} else if ("AR".equals(languageCode) || "FA".equals(languageCode)
				|| "HE".equals(languageCode)) {
			tf = Utils.getArabicFont(context);
		} else if ("TH".equals(languageCode)) {
			tf = Utils.getThaiFont(context);
		}
		return tf;
	}

	/**
	 * Updates the in-memory code and persists it, so the next process's init restores it.
	 */
	public static void setUserNativeLanguageCode(String nativeLanCode) {
		Utils.nativeLanCode = nativeLanCode;
		Utils.putValue("SELECTED_LANGUAGE_CODE", nativeLanCode);
	}

	public static String getUserNativeLanguageCode() {
		return nativeLanCode;
	}

	public static void setLearingLanguageCode(String lanCode) {
		learningLanCode = lanCode;
		Utils.putValue("LEARNING_LANGUAGE_CODE", lanCode);
	}

	public static void setLearingLanguageName(String lanName) {
		Utils.putValue("LEARNING_LANGUAGE_NAME", lanName);
	}

	public static String getLearingLanguageCode() {
		return learningLanCode;
	}

	public static String getNativeLanId() {
		return nativeLanId;
	}

	/**
	 * Read from preferences on each call, unlike the language code, which is held in a static
	 * field.
	 */
	public static String getLearingLanguageName() {
		return Utils.getValue("LEARNING_LANGUAGE_NAME");
	}

	public static void setGravity(Context context, String languageCode) {
		gravity = Gravity.LEFT;
		if ("AR".equals(languageCode) || "FA".equals(languageCode)
				|| "HE".equals(languageCode)) {
			gravity = Gravity.RIGHT;
		}
	}

	public static int getGravity() {
		return gravity;
	}

	/**
	 * Computes the same rule as setGravity but returns it without changing the stored gravity.
	 */
	public static int getGravity(Context context, String languageCode) {
		int ret = Gravity.LEFT;
		if ("AR".equals(languageCode) || "FA".equals(languageCode)
				|| "HE".equals(languageCode)) {
			ret = Gravity.RIGHT;
		}
		return ret;
	}

	public static Bitmap getBitmapFromAsset(Context context, String strName)
			throws Exception {
		AssetManager assetManager = context.getAssets();
		InputStream istr = assetManager.open(strName);
		// BitmapFactory returns null when the asset cannot be decoded; an open failure propagates
		// to the caller.
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();

		return bitmap;
	}

	public static final String getProductId(String lanCode) {
		return PRODUCT_KEY_PREFIX + lanCode.toLowerCase();
	}

	public static final String getLanguageCode(String productId) {
		String ret = null;
		try {
			// "language_fr" gives "FR"; an id shorter than the prefix or a null id throws, and
			// that is caught, so null is returned.
			ret = productId.substring(PRODUCT_KEY_PREFIX.length())
					.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Depth-first: children are deleted before their directory, since File.delete does not remove
	 * a non-empty directory; listFiles can return null, which is skipped.
	 */
	public static final void deleteAll(File file) {
		try {
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							deleteAll(files[i]);
						}
					}

				}
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static float getDPIFactor(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	public static final void vibrate(Context content, long time) {
		try {

			Vibrator vibrator = (Vibrator) content
					.getSystemService(Context.VIBRATOR_SERVICE);
			// A missing vibrator service or permission error is printed and ignored.
			vibrator.vibrate(time);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on single whitespace characters, maps each known code to its name and joins the names
	 * with ", " inside brackets; unknown codes are skipped. With FR mapped to French and DE to
	 * German, "FR XX DE" gives "[French, German]". It returns null when no code maps or the input
	 * is null or blank.
	 */
	public static String getLanguages(String codes, Map<String, String> lanCodes) {
		String ret = null;
		if (codes != null && lanCodes != null) {
			try {
				String s = codes.trim();
				if (s.length() > 0) {
					String[] words = TextUtils.split(s, "\\s");
					for (int i = 0; i < words.length; i++) {
						String name = lanCodes.get(words[i]);
						if (name != null) {
							if (ret == null) {
								ret = name;
							} else {
								ret = ret + ", " + name;
							}
						}
					}
					if (ret != null) {
						ret = "[" + ret + "]";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static final void makeDirectoryNomedia(Context context) {
		try {
			// A .nomedia file marks its directory to be skipped by the media scanner; parent
			// directories are created first when missing.
			File nomedia = FileUtils.getFiftyLangFile(".nomedia", context);
			if (!nomedia.exists()) {
				File parent = nomedia.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				nomedia.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "Lesson 12 part 3" gives {"12", "3"}; null or digit-free text gives an empty array.
	 */
	public static final String[] findNumbers(String text) {
		String[] ret = null;
		if (text != null) {
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(text);
			List<String> ls = new ArrayList<String>();
			while (m.find()) {
				ls.add(m.group(1));
			}
			ret = new String[ls.size()];
			ls.toArray(ret);
		} else {
			ret = new String[0];
		}
		return ret;
	}

	public static final Bitmap getResizeImage(Bitmap bitmap, int width,
			int height) {

		// Draws the whole source rectangle into the full target rectangle, so the image is
		// stretched to width by height without keeping its aspect ratio.
		Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(ret);
		Rect destination = new Rect(0, 0, width, height);
		Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		comboImage.drawBitmap(bitmap, source, destination, null);
		comboImage.save();
		return ret;
	}

	public static void initListItemBackground(View view, int position,
			int size, boolean paddingEanbled) {
		// Only padding is applied here; the background is left unchanged.
		if (paddingEanbled) {
			try {
				view.setPadding(padding, padding, padding, padding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void initListItemBackgroundSelected(View view, int position,
			int size, boolean paddingEanbled) {
		try {

			// Picks the selected background by position. With size 3, position 0 is top, 2 is
			// bottom and 1 is mid; with size 1, position 0 uses the single-item drawable.
			if (position == 0) {
				if (size == 1) {
					view.setBackgroundResource(R.drawable.listitem_bg_single_selected);
				} else {
					view.setBackgroundResource(R.drawable.listitem_bg_top_selected);
				}
			} else if (position == size - 1) {
				view.setBackgroundResource(R.drawable.listitem_bg_bottom_selected);
			} else {
				view.setBackgroundResource(R.drawable.listitem_bg_mid_selected);
			}
			if (paddingEanbled) {
				view.setPadding(padding, padding, padding, padding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getEncodedString(String str) {
		String ret = null;
		try {
			// Encodes the UTF-8 bytes; any failure, including a null argument, yields null.
			ret = Base64.encode(str.getBytes(ENCODING_TYPE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getDecodedString(String str) {
		String ret = null;
		try {
			// Reverses getEncodedString; invalid input yields null.
			ret = new String(Base64.decode(str), ENCODING_TYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static final String getUniqueID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static final JSONObject getDeviceInfo() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("os", Build.VERSION.RELEASE);
			jo.put("brand", Build.BRAND);
			jo.put("manufacturer", Build.MANUFACTURER);
			jo.put("device", Build.DEVICE);
			jo.put("build", Build.DISPLAY);
			jo.put("model", Build.MODEL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	public static final JSONObject getDownloadedLessonsStatus(
			SharedPreferences sp, String lanCode) {
		JSONObject jo = new JSONObject();
		try {
			// A missing, empty or unparsable stored value results in an empty JSONObject.
			String status = sp.getString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
					null);
			if (status != null && status.length() > 0) {
				jo = new JSONObject(status);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Read-modify-write of the language's status JSON: lesson 3 adds or overwrites "3": true and
	 * keeps the other entries.
	 */
	public static final void markLessonInSDCard(SharedPreferences sp,
			String lanCode, int lesson) {
		JSONObject jo = new JSONObject();
		try {
			String status = sp.getString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
					null);
			if (status != null && status.length() > 0) {
				jo = new JSONObject(status);
			}

			jo.put(Integer.toString(lesson), true);
			sp.edit()
					.putString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
							jo.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void markLessonNotInSDCard(SharedPreferences sp,
			String lanCode, int lesson) {
		JSONObject jo = new JSONObject();
		try {
			String status = sp.getString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
					null);
			if (status != null && status.length() > 0) {
				jo = new JSONObject(status);
			}

			// Same merge as markLessonInSDCard but stores false for the lesson.
			jo.put(Integer.toString(lesson), false);
			sp.edit()
					.putString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
							jo.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void markLessonsNotInSDCard(SharedPreferences sp,
			String lanCode) {
		try {
			JSONObject jo = new JSONObject();

			// Replaces the whole status with keys "0" to "9" set to false, dropping any other
			// entries.
			for (int i = 0; i < 10; i++) {
				jo.put(Integer.toString(i), false);
			}

			sp.edit()
					.putString(KEY_DOWNLOADED_FILES_PREFIX + lanCode,
							jo.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void markVocabularyAudioNotInSDCard(
			SharedPreferences sp, String lanCode) {
		try {
			JSONObject jo = new JSONObject();

			for (int i = 0; i < 10; i++) {
				jo.put(Integer.toString(i), false);
			}

			// Stores false under "KEY_VOCAB_AUDIO_FILES_DOWNLOAD" plus the language code; the JSON
			// built above is not written.
			sp.edit()
					.putBoolean(
							"KEY_VOCAB_AUDIO_FILES_DOWNLOAD" + lanCode,
							false).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAudioLessonFile(String fileName) {
		return AUDIO_LESSON_PATTERN.matcher(fileName).matches();
	}

	public static boolean isAudioVocabularyFile(String fileName) {
		return AUDIO_VOCABULARY_1_PATTERN.matcher(fileName).matches()
				|| AUDIO_VOCABULARY_2_PATTERN.matcher(fileName).matches();
	}

	public static boolean isAudioBilingualFile(String fileName) {
		return AUDIO_BILINGUAL_PATTERN.matcher(fileName).matches();
	}

	public static boolean isAudioAlphabetFile(String fileName) {
		return AUDIO_ALPHABET_PATTERN.matcher(fileName).matches();
	}

	public static boolean isLanguageDependingZipFile(String fileName) {
		// True when the name fits any of the four zip patterns, for any letter codes.
		return ZIP_LESSON_PATTERN.matcher(fileName).matches()
				|| ZIP_VOCABULARY_PATTERN.matcher(fileName).matches()
				|| ZIP_BILINGUAL_1_PATTERN.matcher(fileName).matches()
				|| ZIP_BILINGUAL_2_PATTERN.matcher(fileName).matches();
	}

	public static boolean isLanguageDependingZipFile(String fileName,
			String code) {
		// Language-specific form: with code "FR" it accepts "FR01.zip", "FRmp3.zip",
		// "ENFR-001.zip" and "ENFR-all.zip". The code is inserted into the regex unescaped, and
		// four patterns are compiled on each call.
		return Utils.getLessonZipPattern(code).matcher(fileName).matches()
				|| Utils.getVocabularyZipPattern(code).matcher(fileName)
						.matches()
				|| Utils.getBilingual1ZipPattern(code).matcher(fileName)
						.matches()
				|| Utils.getBilingual2ZipPattern(code).matcher(fileName)
						.matches();
	}

	public static final Pattern getLessonZipPattern(String code) {
		return Pattern.compile(String.format("%s[0-9]{2,2}\\.zip", code));
	}

	public static final Pattern getVocabularyZipPattern(String code) {
		return Pattern.compile(String.format("%smp3\\.zip", code));
	}

	public static final Pattern getBilingual1ZipPattern(String code) {
		// The two leading letters are free, and the given code must follow them.
		return Pattern
				.compile(String.format("[A-Z]{2,2}%s\\-[0-9]{3,3}\\.zip", code));
	}

	public static final Pattern getBilingual2ZipPattern(String code) {
		return Pattern.compile(String.format("[A-Z]{2,2}%s\\-all\\.zip", code));
	}

	public static boolean isMatchingFile(Pattern pattern, String fileName) {
		return pattern.matcher(fileName).matches();
	}

	public static byte[] getAssetsFileData(Context context, String fileName)
			throws Exception {
		byte[] ret = null;
		try {
			InputStream is = context.getAssets().open(fileName);
			// Copies the asset in 2048-byte chunks until read returns -1. Failures are caught and
			// null is returned, even though the method declares throws.
			byte[] data = new byte[2048];
			int read = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((read = is.read(data)) != -1) {
				baos.write(data, 0, read);
			}
			is.close();
			ret = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

	public static void hideAd(LinearLayout layout) {
		// HideAd
		try {
			if (layout != null) {
				// Empties the container by removing every child view.
				layout.removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String getException(Exception ex) {
		String s = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pr = new PrintWriter(baos);
			// The trace is written through a PrintWriter; closing it flushes the text into the
			// byte buffer before toByteArray.
			ex.printStackTrace(pr);
			pr.close();
			byte[] ret = baos.toByteArray();
			baos.close();
			// Bytes are decoded with the platform default charset, and any failure leaves the
			// result null.
			s = new String(ret);
		} catch (Exception e) {
		}
		return s;
	}

	public static void createShortCut(Context context, Class entryClass) {
		try {
			SharedPreferences sp = context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			boolean isExists = sp.getBoolean("INSTALLED", false);
			// The "INSTALLED" flag in the package-named preferences makes this run once; it is set
			// before the broadcast, so a failed broadcast is not retried.
			if (!isExists) {
				sp.edit().putBoolean("INSTALLED", true).commit();

				// Uses the launcher's install-shortcut broadcast with the app name and icon;
				// "duplicate" false asks the launcher not to add a second copy.
				Intent shortcutintent = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				shortcutintent.putExtra("duplicate", false);
				shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						context.getString(R.string.app_name));
				Parcelable icon = Intent.ShortcutIconResource.fromContext(
						context.getApplicationContext(), R.drawable.icon);
				shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						icon);
				shortcutintent
						.putExtra(
								Intent.EXTRA_SHORTCUT_INTENT,
								new Intent(context.getApplicationContext(),
										entryClass));
				context.sendBroadcast(shortcutintent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static LatLng getLastKnownLatLng(Context context) {
		LatLng latLng = null;
		try {
			Criteria criteria = new Criteria();
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// An empty Criteria with enabledOnly false picks the best provider even if it is
			// disabled. A missing fix leaves null, and a permission or provider exception is
			// caught, so the method returns null.
			Location location = locationManager
					.getLastKnownLocation(locationManager.getBestProvider(
							criteria, false));
			if (location != null) {
				latLng = new LatLng(location.getLatitude(),
						location.getLongitude());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return latLng;
	}
}
