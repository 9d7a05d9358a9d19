/*
 * Wraps the course database in SQLiteOpenHelper: onCreate builds it by running schema.sql and then
 * every seed_*.sql asset through a small statement splitter. Every later read goes through query,
 * which binds all arguments as text and copies each row into a String array. Ids that tie rows
 * together are computed in SQL from lesson and phrase numbers, and getTestMCQ reverses
 * LESSON_ROW_ID, so those formulas must stay in step. Exercise data is picked with ORDER BY
 * RANDOM(), so repeated calls give different rows, and the score and study-plan writes print and
 * swallow their errors.
 */
package com.miletor.fr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;

import com.miletor.ui.WordCircle;
import com.miletor.utils.Constants;
import com.miletor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The course database. It is created from assets/db/schema.sql and the assets/db/seed_*.sql files
 * on first use. Rows are handed out as String arrays, in the column order each caller reads.
 * Opened with the Application context, so FiftyLanguagesApp.getDatabasePath places the file.
 */
public class DatabaseAccessor extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fiftylanguages.db";
	/**
	 * SQLiteOpenHelper runs onCreate when the file does not exist yet, and runs onUpgrade only
	 * when this number is higher than the one stored in the file.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Same order as LanguageQuizViewController.CONTINENTS; "ALL" stands for every continent.
	 */
	private static final String[] CONTINENTS = {"Africa", "Asia", "Oceania", "Europe", "North America", "South America", "ALL"};

	/**
	 * Id of a phrase (study-plan id): 1 + block*10200 + lessonInBlock*1020 + (languageId-1)*20 +
	 * (pos-1), over the phrase alias p and the language alias g.
	 */
	private static final String PHRASE_ID = "1 + ((p.sort_no - 1) / 10) * 10200 + ((p.sort_no - 1) % 10) * 1020 + (g.id - 1) * 20 + (p.pos - 1)";

	/**
	 * Lesson row id: language id + 51 (Constants.NUMBER_OF_LANGUAGE) per lesson.
	 */
	private static final String LESSON_ROW_ID = "g.id + 51 * (p.sort_no - 1)";

	/**
	 * Pads the word id to four digits: id 7 gives '0007.jpg' and id 123 gives '0123.jpg'.
	 */
	private static final String WORD_IMAGE = "substr('000' || w.id, -4) || '.jpg'";
	/**
	 * Pads the topic id to two digits behind an 'x': id 5 gives 'x05.jpg'.
	 */
	private static final String TOPIC_IMAGE = "'x' || substr('0' || t.id, -2) || '.jpg'";

	/**
	 * The inner join leaves out countries whose language code has no language row; callers append
	 * their own WHERE, GROUP BY and ORDER BY, so this must stay free of them.
	 */
	private static final String COUNTRY_COLUMNS = "SELECT c.flag, c.name, c.lang, c.other_langs, c.capital, g.en_name, g.sentence FROM country c JOIN language g ON g.code = c.lang";

	/**
	 * Used for the asset reads of onCreate.
	 */
	private final Context context;

	public DatabaseAccessor(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs inside the helper's transaction, so a failure leaves no half-filled database.
		try {
			String folder = Constants.DATABSE_FILE_FOLDER_NAME;
			executeSqlFile(db, folder + "schema.sql");
			// Paths are built as folder + name, and list is given the folder without its last
			// character, the trailing separator.
			String[] files = context.getAssets().list(folder.substring(0, folder.length() - 1));
			// Seeds run in file-name order, which compares characters, so seed_10.sql runs before
			// seed_2.sql.
			Arrays.sort(files);
			for (String file : files) {
				// schema.sql is not run twice, since it does not match the seed pattern, and other
				// assets in the folder are ignored.
				if (file.startsWith("seed_") && file.endsWith(".sql")) {
					executeSqlFile(db, folder + file);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only version 1 so far.
	}

	/**
	 * Runs the statements of an SQL asset one by one. Statements end with ';' outside quotes,
	 * '--' starts a comment up to the end of the line.
	 */
	private void executeSqlFile(SQLiteDatabase db, String assetName) throws IOException {
		String sql = readAsset(assetName);
		StringBuilder statement = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0, len = sql.length(); i < len; i++) {
			char c = sql.charAt(i);
			// A '--' outside quotes skips to the newline, which the loop's i++ then steps over;
			// the appended newline replaces it so words on both sides stay apart, e.g. "SELECT 1
			// -- c\nFROM t" becomes "SELECT 1 \nFROM t".
			if (!inQuote && c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
				while (i < len && sql.charAt(i) != '\n') {
					i++;
				}
				statement.append('\n');
			} else if (!inQuote && c == ';') {
				String s = statement.toString().trim();
				if (s.length() > 0) {
					db.execSQL(s);
				}
				statement.setLength(0);
			} else {
				// Every quote flips the state, so a doubled quote inside a literal flips twice and
				// stays inside: in 'it''s; ok' the ';' is kept.
				if (c == '\'') {
					inQuote = !inQuote;
				}
				statement.append(c);
			}
		}
		// A last statement without a closing ';' still runs.
		String s = statement.toString().trim();
		if (s.length() > 0) {
			db.execSQL(s);
		}
	}

	private String readAsset(String assetName) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoding once, after the whole asset is read, keeps multi-byte UTF-8 characters that
			// straddle two buffer reads intact.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Runs a query and returns its rows as String arrays; an error is printed and gives the rows
	 * read so far.
	 */
	private Vector<String[]> query(String sql, String... args) {
		Vector<String[]> rows = new Vector<String[]>();
		Cursor cursor = null;
		try {
			// Every argument is bound as text, so callers pass numbers through Integer.toString.
			cursor = getReadableDatabase().rawQuery(sql, args);
			int columns = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++) {
					// A NULL column gives null in the row.
					row[i] = cursor.getString(i);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on success and on error alike.
			if (cursor != null) {
				cursor.close();
			}
		}
		return rows;
	}

	private String queryString(String sql, String... args) {
		Vector<String[]> rows = query(sql, args);
		// Null when no row came back, which includes a query that failed before its first row.
		return rows.size() > 0 ? rows.get(0)[0] : null;
	}

	/**
	 * First lesson of the block of five that holds sortNo, e.g. 7 gives 6.
	 */
	private static int blockStart(String sortNo) {
		// Integer division rounds down, so 5 gives 1 and 6 gives 6; a sortNo that is not a number
		// throws NumberFormatException.
		return (Integer.parseInt(sortNo) - 1) / 5 * 5 + 1;
	}

	// ---------------------------------------------------------------- languages

	/**
	 * Id of a course language, or null.
	 */
	public String getLanguageId(String code) {
		if (code == null) {
			return null;
		}
		// The id test limits this to course languages; rows without an id, which getLanKey still
		// includes, give null.
		return queryString("SELECT id FROM language WHERE code = ? AND id IS NOT NULL", code);
	}

	/**
	 * Course languages: [0] id, [1] name, [2] code.
	 */
	public List<String[]> getLanguageList() {
		return new ArrayList<String[]>(query("SELECT id, name, code FROM language WHERE id IS NOT NULL ORDER BY name"));
	}

	/**
	 * Course languages as JSON [[id,name,CODE],...].
	 */
	public String getLanguageInfo() {
		// Each row becomes an inner array in the order id, name, code, so a reader indexes it like
		// a getLanguageList row.
		JSONArray info = new JSONArray();
		for (String[] row : getLanguageList()) {
			JSONArray language = new JSONArray();
			language.put(row[0]);
			language.put(row[1]);
			language.put(row[2]);
			info.put(language);
		}
		return info.toString();
	}

	/**
	 * Language code to language name, for every language of the world quiz.
	 */
	public Map<String, String> getLanKey() {
		Map<String, String> map = new HashMap<String, String>();
		for (String[] row : query("SELECT code, en_name FROM language")) {
			// A code seen twice keeps the name of the last row.
			map.put(row[0], row[1]);
		}
		return map;
	}

	// ---------------------------------------------------------------- alphabet

	/**
	 * count, images (per letter), imagesUrl and audiosUrl of a language's alphabet, or null when
	 * it has none.
	 */
	public JSONObject getAlphabetInfo(String code) {
		if (code == null) {
			return null;
		}
		// The letter count comes from a subquery over alphabet_letter, so a language with an
		// alphabet row but no letters still gets count 0.
		Vector<String[]> rows = query("SELECT (SELECT COUNT(*) FROM alphabet_letter l WHERE l.lang = a.lang), a.images, a.images_url, a.audios_url"
				+ " FROM alphabet a WHERE a.lang = ?", code);
		if (rows.size() == 0) {
			return null;
		}
		JSONObject info = null;
		try {
			info = new JSONObject();
			// A value that fails to parse is printed, and the object is returned with only the
			// keys put before it.
			info.put("count", Integer.parseInt(rows.get(0)[0]));
			info.put("images", Integer.parseInt(rows.get(0)[1]));
			info.put("imagesUrl", rows.get(0)[2]);
			info.put("audiosUrl", rows.get(0)[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * One phonetic hint per letter, in alphabet order.
	 */
	public List<String> getAlphabetPhonetics(String code) {
		List<String> phonetics = new ArrayList<String>();
		// Ordered by pos, so list indexes follow the letter positions.
		for (String[] row : query("SELECT phonetic FROM alphabet_letter WHERE lang = ? ORDER BY pos", code)) {
			phonetics.add(row[0]);
		}
		return phonetics;
	}

	// ---------------------------------------------------------------- lessons

	/**
	 * Lessons from..to (sort numbers): [0] lesson row id, [1] language id, [2] title, [3] sort
	 * number.
	 */
	public Vector<String[]> getLessonInfos(String languageId, String code, int from, int to) {
		// LESSON_ROW_ID example: language id 3 and lesson 2 give 3 + 51 * 1 = 54.
		return query("SELECT " + LESSON_ROW_ID + ", g.id, p.title, p.sort_no FROM lesson p JOIN language g ON g.code = p.lang"
				+ " WHERE p.lang = ? AND p.sort_no BETWEEN ? AND ? ORDER BY p.sort_no", code, Integer.toString(from), Integer.toString(to));
	}

	/**
	 * The 20 phrases of a lesson in order: [0] phrase number 1..20, [1] learning text, [2] native
	 * text.
	 */
	public Vector<String[]> getWordListData(String nativeId, String learningId, int lessonIndex, int listIndex, String nativeCode, String learningCode) {
		// Both sides of the self-join are the same lesson and phrase number in two languages;
		// lessonIndex 1 and listIndex 3 give lesson 14.
		return query("SELECT l.pos, l.text, p.text FROM phrase l JOIN phrase p ON p.sort_no = l.sort_no AND p.pos = l.pos"
				+ " WHERE l.lang = ? AND p.lang = ? AND l.sort_no = ? ORDER BY l.pos",
				learningCode, nativeCode, Integer.toString(lessonIndex * 10 + listIndex + 1));
	}

	/**
	 * Ten random phrases of a lesson: [0] phrase number, [1] learning text, [2] native text, [3]
	 * to [5] free for the options.
	 */
	public Vector<String[]> getTestData(String nativeId, String learningId, int lessonIndex, int listIndex, String nativeCode, String learningCode) {
		// Fewer than ten rows come back when the lesson has fewer phrases.
		return query("SELECT l.pos, l.text, p.text, '', '', '' FROM phrase l JOIN phrase p ON p.sort_no = l.sort_no AND p.pos = l.pos"
				+ " WHERE l.lang = ? AND p.lang = ? AND l.sort_no = ? ORDER BY RANDOM() LIMIT 10",
				learningCode, nativeCode, Integer.toString(lessonIndex * 10 + listIndex + 1));
	}

	/**
	 * [0] native text of the phrase, [1] to [3] three other native phrases of the same lesson.
	 */
	public String[] getTestMCQ(String nativeId, String phraseNo, String lessonRowId, String nativeCode, String learningCode) {
		String[] options = new String[4];
		// Reverses LESSON_ROW_ID: row id 54 with language id 3 gives (54 - 3) / 51 + 1 = 2. This
		// holds only when nativeId is the language id the row id was built from.
		String sortNo = Integer.toString((Integer.parseInt(lessonRowId) - Integer.parseInt(nativeId)) / Constants.NUMBER_OF_LANGUAGE + 1);
		options[0] = queryString("SELECT text FROM phrase WHERE lang = ? AND sort_no = ? AND pos = ?", nativeCode, sortNo, phraseNo);
		if (options[0] != null) {
			// DISTINCT and text <> answer keep the wrong options different from each other and
			// from the answer. Slots left over stay null, and all three stay null when the phrase
			// itself is missing.
			Vector<String[]> others = query("SELECT DISTINCT text FROM phrase WHERE lang = ? AND sort_no = ? AND text <> ? ORDER BY RANDOM() LIMIT 3",
					nativeCode, sortNo, options[0]);
			for (int i = 0; i < others.size(); i++) {
				options[i + 1] = others.get(i)[0];
			}
		}
		return options;
	}

	/**
	 * Ten random phrases of the block of five lessons that holds sortNo: [0] phrase id, [1]
	 * native language id, [2] phrase number, [3] native text, [4] lesson sort number, [5] lesson
	 * row id, [6] native code; [7] learning code and [8] learning text are set by
	 * loadCorrespondingString.
	 */
	private Vector<String[]> getBlockPhrases(String sortNo, String nativeCode) {
		// With sortNo 7 the block is lessons 6 to 10. PHRASE_ID example: lesson 12, language id 3
		// and phrase 5 give 1 + 10200 + 1020 + 40 + 4 = 11265.
		int start = blockStart(sortNo);
		// The two NULL columns reserve [7] and [8] for loadCorrespondingString, so the rows are
		// created nine wide.
		return query("SELECT " + PHRASE_ID + ", g.id, p.pos, p.text, p.sort_no, " + LESSON_ROW_ID + ", p.lang, NULL, NULL"
				+ " FROM phrase p JOIN language g ON g.code = p.lang WHERE p.lang = ? AND p.sort_no BETWEEN ? AND ?"
				+ " ORDER BY RANDOM() LIMIT ?",
				nativeCode, Integer.toString(start), Integer.toString(start + 4), Integer.toString(Constants.NUMBER_OF_WORDS_IN_EXERCISE));
	}

	public Vector<String[]> getWordOrderData(String nativeId, String sortNo, String nativeCode) {
		return getBlockPhrases(sortNo, nativeCode);
	}

	public Vector<String[]> getFillInTheBlankData(String nativeId, String sortNo, String nativeCode) {
		return getBlockPhrases(sortNo, nativeCode);
	}

	/**
	 * Sets [7] and [8] of a getWordOrderData / getFillInTheBlankData row to the learning code and
	 * the learning-language text of the same phrase.
	 */
	public void loadCorrespondingString(String[] row, String learningId, String learningCode) {
		row[7] = learningCode;
		// Looks up the lesson number [4] and phrase number [2], so the learning text is the same
		// phrase as [3]; it is null when the learning language lacks that phrase.
		row[8] = queryString("SELECT text FROM phrase WHERE lang = ? AND sort_no = ? AND pos = ?", learningCode, row[4], row[2]);
	}

	/**
	 * The words of every learning-language phrase of the block of five lessons that holds sortNo,
	 * one row per phrase.
	 */
	public Vector<String[]> getTargetLanguageData(String learningId, String sortNo, String code) {
		Vector<String[]> words = new Vector<String[]>();
		int start = blockStart(sortNo);
		for (String[] row : query("SELECT text FROM phrase WHERE lang = ? AND sort_no BETWEEN ? AND ? ORDER BY sort_no, pos",
				code, Integer.toString(start), Integer.toString(start + 4))) {
			// Phrases that StringUtils cannot split are dropped, so the result can have fewer rows
			// than the block has phrases.
			String[] split = StringUtils.getSplittedStrings(row[0], code);
			if (split != null) {
				words.add(split);
			}
		}
		return words;
	}

	/**
	 * NUMBER_OF_PAIR_CIRCLE + 1 random phrases of the block of five lessons whose native and
	 * learning texts both fit in a circle: [0] native text, [1] learning text.
	 */
	public Vector<String[]> getBubbleData(String nativeId, String learningId, String sortNo, String nativeCode, String learningCode,
			Typeface tf1, Typeface tf2, float size1, float size2, float dpiFactor) {
		Vector<String[]> pairs = new Vector<String[]>();
		int start = blockStart(sortNo);
		Set<String> used = new HashSet<String>();
		for (String[] row : query("SELECT p.text, l.text FROM phrase p JOIN phrase l ON l.sort_no = p.sort_no AND l.pos = p.pos"
				+ " WHERE p.lang = ? AND l.lang = ? AND p.sort_no BETWEEN ? AND ? ORDER BY RANDOM()",
				nativeCode, learningCode, Integer.toString(start), Integer.toString(start + 4))) {
			// The check comes before adding, so the loop ends once the size exceeds
			// NUMBER_OF_PAIR_CIRCLE; with 5 it stops after the sixth pair. When the block runs out
			// first, fewer pairs are returned.
			if (pairs.size() > Constants.NUMBER_OF_PAIR_CIRCLE) {
				break;
			}
			// used holds the texts of both languages, so no text appears twice among the circles,
			// even as the native text of one pair and the learning text of another. Pairs that
			// don't fit their circle at the given font and size are skipped.
			if (!used.contains(row[0]) && !used.contains(row[1]) && WordCircle.isFitable(row[0], tf1, size1, dpiFactor)
					&& WordCircle.isFitable(row[1], tf2, size2, dpiFactor)) {
				used.add(row[0]);
				used.add(row[1]);
				pairs.add(row);
			}
		}
		return pairs;
	}

	// ---------------------------------------------------------------- numbers

	/**
	 * 1 to 100: [0] number, [1] learning word, [2] native word.
	 */
	public Vector<String[]> getNumberLessonData(String nativeId, String learningId, String nativeCode, String learningCode) {
		// Numbers missing in either language drop out of the inner join.
		return query("SELECT l.n, l.text, p.text FROM numeral l JOIN numeral p ON p.n = l.n WHERE l.lang = ? AND p.lang = ? ORDER BY l.n",
				learningCode, nativeCode);
	}

	/**
	 * 40 different random numbers: rows 0..9 are the answers, rows i+10, i+20 and i+30 the wrong
	 * options of row i. [0] number, [1] word, [2] the number in digits.
	 */
	public List<String[]> getNumberTestData(String languageId, String code) {
		// n is selected twice, as [0] and as [2]. A language with fewer numerals gives fewer than
		// 40 rows, so some wrong-option rows may be missing.
		return query("SELECT n, text, n FROM numeral WHERE lang = ? ORDER BY RANDOM() LIMIT 40", code);
	}

	// ---------------------------------------------------------------- vocabulary

	/**
	 * [0] id, [1] native name, [2] learning name, [3] image file name.
	 */
	public List<String[]> getVocabularyTopics(String nativeCode, String learningCode) {
		// Joining the topic table to itself on id gives each topic's name in both languages; a
		// topic missing in either language is left out.
		return query("SELECT t.id, t.name, l.name, " + TOPIC_IMAGE + " FROM vocab_topic t JOIN vocab_topic l ON l.id = t.id"
				+ " WHERE t.lang = ? AND l.lang = ? ORDER BY t.id", nativeCode, learningCode);
	}

	/**
	 * Words of a topic in id order: [0] id, [1] text, [2] image file name.
	 */
	public List<String[]> getVocabularyWords(String topicId, String code) {
		return query("SELECT w.id, w.text, " + WORD_IMAGE + " FROM vocab_word w WHERE w.topic_id = ? AND w.lang = ? ORDER BY w.id",
				topicId, code);
	}

	public List<String[]> getVocabularyRandomWords(String topicId, String code, int count) {
		return query("SELECT w.id, w.text, " + WORD_IMAGE + " FROM vocab_word w WHERE w.topic_id = ? AND w.lang = ? ORDER BY RANDOM() LIMIT ?",
				topicId, code, Integer.toString(count));
	}

	/**
	 * Like getVocabularyRandomWords, without the word excludeId.
	 */
	public List<String[]> getVocabularyRandomWords(String topicId, String code, String excludeId, int count) {
		return query("SELECT w.id, w.text, " + WORD_IMAGE + " FROM vocab_word w WHERE w.topic_id = ? AND w.lang = ? AND w.id <> ?"
				+ " ORDER BY RANDOM() LIMIT ?", topicId, code, excludeId, Integer.toString(count));
	}

	public String[] getVocabularyWord(String topicId, String code, String id) {
		Vector<String[]> rows = query("SELECT w.id, w.text, " + WORD_IMAGE + " FROM vocab_word w WHERE w.topic_id = ? AND w.lang = ? AND w.id = ?",
				topicId, code, id);
		// Null when no word matches all three keys.
		return rows.size() > 0 ? rows.get(0) : null;
	}

	/**
	 * Random words of all topics: [0] id, [1] image file name, [2] learning text, [3] native text.
	 */
	public List<String[]> getGameRandomWords(String learningCode, String nativeCode, int count) {
		// Pairs a learning word with the native word of the same id; words lacking a native row
		// drop out.
		return query("SELECT w.id, " + WORD_IMAGE + ", w.text, p.text FROM vocab_word w JOIN vocab_word p ON p.id = w.id"
				+ " WHERE w.lang = ? AND p.lang = ? ORDER BY RANDOM() LIMIT ?", learningCode, nativeCode, Integer.toString(count));
	}

	/**
	 * [0] id, [1] name.
	 */
	public List<String[]> getRandomTopics(String code, int count) {
		return query("SELECT id, name FROM vocab_topic WHERE lang = ? ORDER BY RANDOM() LIMIT ?", code, Integer.toString(count));
	}

	/**
	 * Random words of the topics listed in topicIds (ids separated by commas): [0] topic id, [1]
	 * text, [2] image file name.
	 */
	public List<String[]> getRandomWords(String topicIds, String code, int count) {
		if (topicIds == null) {
			return new ArrayList<String[]>();
		}
		// Builds one placeholder per id: "3, 7" gives IN (?,?) with the arguments code, "3", "7",
		// count, in the order the placeholders appear.
		String[] ids = topicIds.split(",");
		String[] args = new String[ids.length + 2];
		StringBuilder marks = new StringBuilder();
		args[0] = code;
		for (int i = 0; i < ids.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
			args[i + 1] = ids[i].trim();
		}
		args[ids.length + 1] = Integer.toString(count);
		return query("SELECT w.topic_id, w.text, " + WORD_IMAGE + " FROM vocab_word w WHERE w.lang = ? AND w.topic_id IN (" + marks
				+ ") ORDER BY RANDOM() LIMIT ?", args);
	}

	// ---------------------------------------------------------------- opposites

	/**
	 * count random pairs of a word type (0 adjectives, 1 nouns, 2 verbs): [0] learning word, [1]
	 * its opposite, [2] and [3] the same in the native language ("" without native data).
	 */
	public List<String[]> getOppositesData(int wordType, int count, String learningCode, String nativeCode, boolean isNativeDataAvailable) {
		if (isNativeDataAvailable) {
			// The native language is tested in the ON clause rather than in WHERE, so learning
			// pairs with no native counterpart survive the LEFT JOIN and get '' through COALESCE.
			return query("SELECT l.word, l.opposite, COALESCE(p.word, ''), COALESCE(p.opposite, '') FROM opposite l"
					+ " LEFT JOIN opposite p ON p.type = l.type AND p.pos = l.pos AND p.lang = ?"
					+ " WHERE l.type = ? AND l.lang = ? ORDER BY RANDOM() LIMIT ?",
					nativeCode, Integer.toString(wordType), learningCode, Integer.toString(count));
		}
		return query("SELECT word, opposite, '', '' FROM opposite WHERE type = ? AND lang = ? ORDER BY RANDOM() LIMIT ?",
				Integer.toString(wordType), learningCode, Integer.toString(count));
	}

	// ---------------------------------------------------------------- countries

	/**
	 * Countries of a continent ("ALL" for all) in random order: [0] flag number, [1] country, [2]
	 * language code, [3] further language codes, [4] capital, [5] language name, [6] sample text
	 * of the language or null.
	 */
	public List<String[]> getLanguageQuizData(String continent) {
		if ("ALL".equals(continent)) {
			return query(COUNTRY_COLUMNS + " ORDER BY RANDOM()");
		}
		return query(COUNTRY_COLUMNS + " WHERE c.continent = ? ORDER BY RANDOM()", continent);
	}

	/**
	 * As getLanguageQuizData, one country per language that has a sample text.
	 */
	public List<String[]> getLanguageQuizDataWithSentence(String continent) {
		if ("ALL".equals(continent)) {
			// For each GROUP BY c.lang row, SQLite fills the other columns from one country of
			// that language, so which country appears is not fixed.
			return query(COUNTRY_COLUMNS + " WHERE g.sentence IS NOT NULL GROUP BY c.lang ORDER BY RANDOM()");
		}
		return query(COUNTRY_COLUMNS + " WHERE g.sentence IS NOT NULL AND c.continent = ? GROUP BY c.lang ORDER BY RANDOM()", continent);
	}

	/**
	 * Three other countries of the continent: other than flag, or with groupByLanguage three
	 * countries of three languages other than code.
	 */
	public List<String[]> getLanguageQuizTestData(boolean groupByLanguage, String flag, String code, String continent) {
		// Arguments follow placeholder order: the excluded flag or code first, then the continent.
		// With groupByLanguage the three countries also carry three different languages.
		String where = groupByLanguage ? " WHERE c.lang <> ?" : " WHERE c.flag <> ?";
		String group = groupByLanguage ? " GROUP BY c.lang" : "";
		String value = groupByLanguage ? code : flag;
		if ("ALL".equals(continent)) {
			// A continent with fewer matches gives fewer than three rows.
			return query(COUNTRY_COLUMNS + where + group + " ORDER BY RANDOM() LIMIT 3", value);
		}
		return query(COUNTRY_COLUMNS + where + " AND c.continent = ?" + group + " ORDER BY RANDOM() LIMIT 3", value, continent);
	}

	public String getTextOfLanguage(String code) {
		return queryString("SELECT sentence FROM language WHERE code = ?", code);
	}

	/**
	 * Countries of a continent (index in LanguageQuizViewController.CONTINENTS order, 6 for all)
	 * by name: [0] country, [1] police, [2] fire, [3] medical, [4] calling code.
	 */
	public List<String[]> getEmergencyNumbers(int continentIndex) {
		// Index 6 selects every country; an index outside 0..6 throws
		// ArrayIndexOutOfBoundsException.
		String continent = CONTINENTS[continentIndex];
		if ("ALL".equals(continent)) {
			return query("SELECT name, police, fire, medical, calling_code FROM country ORDER BY name");
		}
		return query("SELECT name, police, fire, medical, calling_code FROM country WHERE continent = ? ORDER BY name", continent);
	}

	// ---------------------------------------------------------------- grammar

	/**
	 * GRAMMAR_TITLE and GRAMMAR_URL (without scheme) for the language pair; an empty map when
	 * there is no grammar page.
	 */
	public Map<String, String> getGrammarData(String learningCode, String nativeCode) {
		Map<String, String> map = new HashMap<String, String>();
		Vector<String[]> rows = query("SELECT title, url FROM grammar WHERE llc = ? AND nlc = ?", learningCode, nativeCode);
		if (rows.size() > 0) {
			// Only the first matching row is used.
			map.put(Constants.KEY_GRAMMAR_TITLE, rows.get(0)[0]);
			map.put(Constants.KEY_GRAMMAR_URL, rows.get(0)[1]);
		}
		return map;
	}

	// ---------------------------------------------------------------- scores

	/**
	 * Stores a score with the current date and time.
	 */
	public void saveScore(String name, String score, String languageId, String level) {
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("score", score);
			// Locale.US keeps the stored digits and separators the same whatever the device
			// locale.
			values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
			values.put("language_id", languageId);
			values.put("level", level);
			// Errors are printed and not passed on to the caller.
			getWritableDatabase().insert("score", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores of a language, newest first: [0] id, [1] name, [2] score, [3] date, [4] language id,
	 * [5] level.
	 */
	public Vector<String[]> getScore(String languageId) {
		return query("SELECT _id, name, score, date, language_id, level FROM score WHERE language_id = ? ORDER BY _id DESC", languageId);
	}

	/**
	 * Deletes one score, or all scores when id is null.
	 */
	public void deleteScore(String id) {
		try {
			if (id == null) {
				getWritableDatabase().delete("score", null, null);
			} else {
				getWritableDatabase().delete("score", "_id = ?", new String[] {id});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- study plan

	/**
	 * [0] learning text, [1] phrase id, [2] native text, in phrase order.
	 */
	public Vector<String[]> getStudyPlan(String learningCode, String nativeCode) {
		// Ordered by phrase_id, so entries follow the lesson and phrase order that PHRASE_ID
		// encodes.
		return query("SELECT learning_text, phrase_id, native_text FROM study_plan WHERE llc = ? AND nlc = ? ORDER BY phrase_id",
				learningCode, nativeCode);
	}

	/**
	 * Adds a phrase to the study plan; false when it is there already or the insert fails.
	 */
	public boolean insertIntoStudyPlan(String learningCode, String nativeCode, String phraseId, String learningText, String nativeText) {
		try {
			ContentValues values = new ContentValues();
			values.put("llc", learningCode);
			values.put("nlc", nativeCode);
			// A phraseId that is not a number throws here, and the method returns false.
			values.put("phrase_id", Integer.parseInt(phraseId));
			values.put("learning_text", learningText);
			values.put("native_text", nativeText);
			// With CONFLICT_IGNORE the insert returns -1 when a constraint of the table blocks the
			// row, as it does for a phrase already in the plan.
			return getWritableDatabase().insertWithOnConflict("study_plan", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes one phrase of the study plan, or all of the language pair when phraseId is null.
	 */
	public void deleteFromStudyPlan(String learningCode, String nativeCode, String phraseId) {
		try {
			if (phraseId == null) {
				getWritableDatabase().delete("study_plan", "llc = ? AND nlc = ?", new String[] {learningCode, nativeCode});
			} else {
				getWritableDatabase().delete("study_plan", "llc = ? AND nlc = ? AND phrase_id = ?", new String[] {learningCode, nativeCode, phraseId});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
