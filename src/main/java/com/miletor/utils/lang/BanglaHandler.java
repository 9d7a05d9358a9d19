/*
 * Prepares Bengali text for a font without shaping by splitting o and au first, so that the e sign
 * they produce is then moved by the shared reordering in HindiHandler.
 */
package com.miletor.utils.lang;

/**
 * Bengali text for a font without shaping: the two-part vowel signs o and au are split into the
 * e sign and their second part, and the signs drawn before the consonant (i U+09BF, e U+09C7,
 * ai U+09C8) are moved in front of their consonant cluster.
 */
public class BanglaHandler {
	private static final char BENGALI = '\u0980';

	public static String formatBangla(String text) {
		String s = text.replace("\u09CB", "\u09C7\u09BE").replace("\u09CC", "\u09C7\u09D7");
		return HindiHandler.movePreBaseVowelSigns(s, BENGALI, "\u09BF\u09C7\u09C8");
	}
}
