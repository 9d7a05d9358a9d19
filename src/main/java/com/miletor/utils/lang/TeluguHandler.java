/*
 * Returns the given text unchanged, so callers get the same string back.
 */
package com.miletor.utils.lang;

/**
 * Telugu has no vowel sign drawn before its consonant, so nothing needs reordering for the
 * Telugu font: the text is returned as it is.
 */
public class TeluguHandler {

	public static String format(String text) {
		return text;
	}
}
