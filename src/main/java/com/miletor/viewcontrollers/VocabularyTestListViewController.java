/*
 * Two-row games menu that passes its Bundle unchanged to whichever game is clicked.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;

/**
 * The vocabulary games: find the missing word and catch the word.
 */
public class VocabularyTestListViewController extends MenuListViewController {
	private Bundle args;

	public VocabularyTestListViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_vocabulary_test_list, R.layout.rd_listview_content);
		this.args = args;
		addItem(R.drawable.find_the_missing_word, getString(R.string.find_missing));
		addItem(R.drawable.catch_the_word, getString(R.string.catch_the_word));
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			// Row 0 is find the missing word; every other position, and so row 1, opens catch the
			// word.
			if (position == 0) {
				pushViewController(new PlayGameViewController(getTabRootManager(), args));
			} else {
				pushViewController(new CatchTheWordViewController(getTabRootManager(), args));
			}
		} catch (Exception e) {
			// A failure while building the game is printed, and the menu stays.
			e.printStackTrace();
		}
	}
}
