/*
 * Moves the Devanagari vowel sign i ahead of its consonant cluster through movePreBaseVowelSigns.
 * Bengali uses the same method with its own block start and sign set, and isConsonant tests code
 * points as offsets from that block start.
 */
package com.miletor.utils.lang;

/**
 * Hindi text for a Devanagari font without shaping: the vowel sign i (U+093F), which is written
 * after its consonant cluster but drawn before it, is moved in front of the cluster. Everything
 * else is unchanged.
 */
public class HindiHandler {
	private static final char DEVANAGARI = '\u0900';

	public static String formatHindi(String text) {
		return movePreBaseVowelSigns(text, DEVANAGARI, "\u093F");
	}

	/**
	 * For the Devanagari-like blocks (Devanagari, Bengali) that share one layout relative to the
	 * block start: consonants at 0x15-0x39 and 0x58-0x5F, nukta 0x3C, virama 0x4D. Each of the
	 * given vowel signs is moved before the cluster (consonants joined by viramas, with their
	 * nuktas) that it follows.
	 */
	static String movePreBaseVowelSigns(String text, char block, String preBaseSigns) {
		StringBuilder sb = new StringBuilder(text);
		// The loop starts at 1 because a sign at position 0 has nothing before it to move behind.
		// After a move, position i holds the cluster's last consonant, so scanning on from i+1
		// never revisits it. Example with block 0x0900: in U+0938 U+094D U+0915 U+093F, start
		// steps from 2 back over the virama to 0, giving U+093F U+0938 U+094D U+0915.
		for (int i = 1; i < sb.length(); i++) {
			if (preBaseSigns.indexOf(sb.charAt(i)) < 0) {
				continue;
			}
			int start = i - 1;
			if (start > 0 && sb.charAt(start) == block + 0x3C) {
				start--;
			}
			if (!isConsonant(sb.charAt(start), block)) {
				continue;
			}
			while (start >= 2 && sb.charAt(start - 1) == block + 0x4D) {
				int j = start - 2;
				if (j > 0 && sb.charAt(j) == block + 0x3C) {
					j--;
				}
				if (!isConsonant(sb.charAt(j), block)) {
					break;
				}
				start = j;
			}
			char sign = sb.charAt(i);
			sb.deleteCharAt(i);
			sb.insert(start, sign);
		}
		return sb.toString();
	}

	private static boolean isConsonant(char c, char block) {
		int offset = c - block;
		return (offset >= 0x15 && offset <= 0x39) || (offset >= 0x58 && offset <= 0x5F);
	}
}
