/*
 * Checks two text helpers: HebrewHandler.formatHebrew reverses the digits of each number once,
 * even when a shorter number appears inside a longer one, and leaves bracketed text as is;
 * Utils.findNumbers returns only the digit runs.
 */
package com.miletor.fr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miletor.utils.Utils;
import com.miletor.utils.lang.HebrewHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextHandlersTest {
	@Test
	public void hebrewReversesEachNumberOnceEvenWhenOneHoldsAnother() {
		assertEquals("21 321", HebrewHandler.formatHebrew("12 123"));
		assertEquals("[12 345]", HebrewHandler.formatHebrew("[12 345]"));
	}

	@Test
	public void findNumbersReturnsOnlyTheNumbers() {
		assertArrayEquals(new String[] {"1", "22"}, Utils.findNumbers("a1b22c"));
	}
}
