/*
 * Prepares a string for right-to-left display. It first maps the typographic apostrophe to a plain
 * one. Unless the text holds both a [ and a ], it then reverses each digit run returned by
 * Utils.findNumbers. Finally it rewrites each character found in a static glyph map and copies all
 * others unchanged. The map holds only the eight punctuation marks in its initializer, each paired
 * with itself followed by U+200F, the right-to-left mark, and ArabicGlyph's connection checks
 * against the neighbouring characters pick which form is written.
 */
package com.miletor.utils.lang;

import com.miletor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class HebrewHandler {

	/**
	 * Built by an anonymous HashMap subclass whose instance initializer calls addGlyph; keys are
	 * the raw strings that formatHebrew looks up one or two characters at a time.
	 */
	private static Map<String, ArabicGlyph> glyphs = new HashMap<String, ArabicGlyph>() {
		{
			addGlyph("(", "(\u200F", null, null, null);
			addGlyph(")", ")\u200F", null, null, null);
			addGlyph("!", "!\u200F", null, null, null);
			addGlyph(".", ".\u200F", null, null, null);
			addGlyph(":", ":\u200F", null, null, null);
			addGlyph("،", "،\u200F", null, null, null);
			addGlyph(",", ",\u200F", null, null, null);
			addGlyph("?", "?\u200F", null, null, null);
		}

		// The key doubles as the isolated form and the second argument becomes the final form; the
		// ArabicGlyph constructor takes the initial form before the final one, so arguments are
		// reordered here.
		private void addGlyph(String ligatureCharacters, String finalFormDisconnected, String initialForm,
				String medialForm) {
			put(ligatureCharacters, new ArabicGlyph(ligatureCharacters, ligatureCharacters, initialForm,
					finalFormDisconnected, medialForm));
		}

		// Every entry in the initializer uses this overload with null final, initial and medial
		// forms, so only the isolated form carries the mark.
		private void addGlyph(String characters, String isolatedForm, String finalFormDisconnected, String initialForm,
				String medialForm) {
			put(characters, new ArabicGlyph(characters, isolatedForm, initialForm, finalFormDisconnected, medialForm));
		}
	};

	public static String formatHebrew(String mfarrat) {
		// U+2019 is mapped to the ASCII apostrophe before any other step.
		String s = mfarrat.replace('’', '\'');
		int i;

		// Reverse numbers only if the are not between [ and ]
		if (s.indexOf("[") < 0 || s.indexOf("]") < 0) {
			// reverse numbers
			StringBuffer textBuffer = new StringBuffer(s);
			// The test only checks that both brackets occur somewhere, whatever their order or
			// where the digits sit, so "a [b] 12" keeps "12" as it is.
			String[] numbers = Utils.findNumbers(s);
			if (numbers != null && numbers.length > 0) {
				// Numbers are walked from last to first, each search ending before the previous
				// match. Reversal keeps the length, so earlier offsets in the buffer stay valid:
				// "12 and 345" becomes "21 and 543", "12 123" becomes "21 321".
				int pos = s.length();
				for (i = numbers.length - 1; i >= 0; i--) {
					pos = s.lastIndexOf(numbers[i], pos - numbers[i].length());
					textBuffer.replace(pos, numbers[i].length() + pos,
							new StringBuffer(numbers[i]).reverse().toString());
				}
				s = textBuffer.toString();
			}

		}

		StringBuilder mshabbek = new StringBuilder(s.length());
		int len = s.length();
		// Walks the possibly reversed text one character at a time; characters without a map entry
		// are copied by the early continue below.
		for (i = 0; i < len; ++i) {
			String current = String.valueOf(s.charAt(i));

			boolean handlingLigature = false;
			ArabicGlyph currentGlyph = null;

			// A ل followed by another character tries a two-character key first; when that key
			// exists, the pair is handled as one glyph.
			if (current.equals("ل") && (i + 1 < len)) {
				String possibleLigature = s.substring(i, i + 2);
				currentGlyph = glyphs.get(possibleLigature);
				if (currentGlyph != null) {
					current = possibleLigature;
					handlingLigature = true;
				}
			}

			if (!handlingLigature)
				currentGlyph = glyphs.get(current);

			if (currentGlyph == null) {
				mshabbek.append(current);
				continue;
			}

			// Neighbour tests look at the raw single characters of s, not ligature keys: the
			// previous character must be in the map and able to connect forward, the next able to
			// connect backward, and at either end of the string the test is false.
			boolean connectPrevious = (i > 0 ? (glyphs.containsKey(String.valueOf(s.charAt(i - 1))) ? glyphs.get(
					String.valueOf(s.charAt(i - 1))).canConnectToNext() : false) : false);
			boolean connectNext = (i < len - 1 ? (glyphs.containsKey(String.valueOf(s.charAt(i + 1))) ? glyphs.get(
					String.valueOf(s.charAt(i + 1))).canConnectToPrevious() : false) : false);

			boolean connect = connectPrevious && connectNext;

			// Forms are tried in the order medial, final, initial, isolated, so a glyph joined on
			// both sides but lacking a two-sided form falls back to its final form when it can
			// join backward.
			if (connect && currentGlyph.canConnectToBoth()) {
				mshabbek.append(currentGlyph.getMedialForm());
			} else if (connectPrevious && currentGlyph.canConnectToPrevious()) {
				mshabbek.append(currentGlyph.getFinalForm());
			} else if (connectNext && currentGlyph.canConnectToNext()) {
				mshabbek.append(currentGlyph.getInitialForm());
			} else {
				mshabbek.append(currentGlyph.getIsolatedForm());
			}

			// For a two-character ligature this adds 1, and the loop's ++i then steps past the
			// second character so it is not written again.
			if (handlingLigature)
				i += currentGlyph.getCharacters().length() - 1;
		}

		return mshabbek.toString();
	}
}
