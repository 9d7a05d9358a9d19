package com.miletor.utils.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Contextual shaping for the Arabic (and Persian) texts: each letter is replaced by its isolated,
 * initial, medial or final presentation form, after the letters on either side, so that a font
 * without shaping joins them. Vowel marks are skipped when looking for a neighbour; other
 * characters are copied unchanged.
 */
public class ArabicHandler {

	/**
	 * The letter, its first presentation form, and how many forms follow it in the order isolated,
	 * final, initial, medial (1: never joins, 2: joins to the previous letter only, 4: both).
	 */
	private static final int[][] LETTERS = { { 0x0621, 0xFE80, 1 }, { 0x0622, 0xFE81, 2 }, { 0x0623, 0xFE83, 2 },
			{ 0x0624, 0xFE85, 2 }, { 0x0625, 0xFE87, 2 }, { 0x0626, 0xFE89, 4 }, { 0x0627, 0xFE8D, 2 },
			{ 0x0628, 0xFE8F, 4 }, { 0x0629, 0xFE93, 2 }, { 0x062A, 0xFE95, 4 }, { 0x062B, 0xFE99, 4 },
			{ 0x062C, 0xFE9D, 4 }, { 0x062D, 0xFEA1, 4 }, { 0x062E, 0xFEA5, 4 }, { 0x062F, 0xFEA9, 2 },
			{ 0x0630, 0xFEAB, 2 }, { 0x0631, 0xFEAD, 2 }, { 0x0632, 0xFEAF, 2 }, { 0x0633, 0xFEB1, 4 },
			{ 0x0634, 0xFEB5, 4 }, { 0x0635, 0xFEB9, 4 }, { 0x0636, 0xFEBD, 4 }, { 0x0637, 0xFEC1, 4 },
			{ 0x0638, 0xFEC5, 4 }, { 0x0639, 0xFEC9, 4 }, { 0x063A, 0xFECD, 4 }, { 0x0641, 0xFED1, 4 },
			{ 0x0642, 0xFED5, 4 }, { 0x0643, 0xFED9, 4 }, { 0x0644, 0xFEDD, 4 }, { 0x0645, 0xFEE1, 4 },
			{ 0x0646, 0xFEE5, 4 }, { 0x0647, 0xFEE9, 4 }, { 0x0648, 0xFEED, 2 }, { 0x0649, 0xFEEF, 2 },
			{ 0x064A, 0xFEF1, 4 },
			// Persian letters (Presentation Forms-A)
			{ 0x067E, 0xFB56, 4 }, { 0x0686, 0xFB7A, 4 }, { 0x0698, 0xFB8A, 2 }, { 0x06A9, 0xFB8E, 4 },
			{ 0x06AF, 0xFB92, 4 }, { 0x06CC, 0xFBFC, 4 } };

	/** Lam followed by an alef: one ligature, in isolated and final form. */
	private static final int[][] LAM_ALEF = { { 0x0622, 0xFEF5 }, { 0x0623, 0xFEF7 }, { 0x0625, 0xFEF9 },
			{ 0x0627, 0xFEFB } };

	private static Map<String, ArabicGlyph> glyphs = new HashMap<String, ArabicGlyph>();

	static {
		for (int[] letter : LETTERS) {
			addGlyph(String.valueOf((char) letter[0]), letter[1], letter[2]);
		}
		for (int[] ligature : LAM_ALEF) {
			addGlyph("\u0644" + (char) ligature[0], ligature[1], 2);
		}
	}

	private static void addGlyph(String characters, int firstForm, int count) {
		glyphs.put(characters, new ArabicGlyph(characters, form(firstForm, 0, count), form(firstForm, 2, count),
				form(firstForm, 1, count), form(firstForm, 3, count)));
	}

	private static String form(int firstForm, int index, int count) {
		return index < count ? String.valueOf((char) (firstForm + index)) : null;
	}

	public static String formatArabic(String text) {
		StringBuilder shaped = new StringBuilder(text.length());
		int len = text.length();
		int i = 0;
		while (i < len) {
			ArabicGlyph glyph = glyphAt(text, i);
			if (glyph == null) {
				shaped.append(text.charAt(i));
				i++;
				continue;
			}
			int next = i + glyph.getCharacters().length();

			// A lam-alef ligature ends in an alef, which never joins the next letter, so the
			// previous neighbour can be judged by its last character alone.
			int p = i - 1;
			while (p >= 0 && isMark(text.charAt(p))) {
				p--;
			}
			ArabicGlyph previous = p >= 0 ? glyphs.get(String.valueOf(text.charAt(p))) : null;
			int n = next;
			while (n < len && isMark(text.charAt(n))) {
				n++;
			}
			ArabicGlyph following = n < len ? glyphAt(text, n) : null;

			boolean connectPrevious = previous != null && previous.canConnectToNext() && glyph.canConnectToPrevious();
			boolean connectNext = following != null && following.canConnectToPrevious() && glyph.canConnectToNext();

			if (connectPrevious && connectNext) {
				shaped.append(glyph.getMedialForm());
			} else if (connectPrevious) {
				shaped.append(glyph.getFinalForm());
			} else if (connectNext) {
				shaped.append(glyph.getInitialForm());
			} else {
				shaped.append(glyph.getIsolatedForm());
			}
			i = next;
		}
		return shaped.toString();
	}

	/**
	 * The glyph starting at index: a lam-alef ligature first, else the single letter, else null.
	 */
	private static ArabicGlyph glyphAt(String text, int index) {
		ArabicGlyph glyph = null;
		if (text.charAt(index) == '\u0644' && index + 1 < text.length()) {
			glyph = glyphs.get(text.substring(index, index + 2));
		}
		if (glyph == null) {
			glyph = glyphs.get(String.valueOf(text.charAt(index)));
		}
		return glyph;
	}

	/** Harakat, shadda, sukun and the superscript alef: they sit on a letter and do not break a join. */
	private static boolean isMark(char c) {
		return (c >= '\u064B' && c <= '\u065F') || c == '\u0670';
	}
}
