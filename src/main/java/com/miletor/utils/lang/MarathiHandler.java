/*
 * Passes Marathi text unchanged to the Hindi reordering of vowel sign i.
 */
package com.miletor.utils.lang;

/**
 * Marathi is written in Devanagari and drawn with the same font as Hindi.
 */
public class MarathiHandler {

	public static String formatMarathi(String text) {
		return HindiHandler.formatHindi(text);
	}
}
