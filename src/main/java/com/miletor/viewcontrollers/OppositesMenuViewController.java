/*
 * Menu of three word types that stores the clicked position as KEY_WORD_TYPE and opens the
 * opposites screen with it.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;

/**
 * The opposites menu: adjectives, nouns and verbs. The row's position is the word type that
 * OppositesViewController reads from KEY_WORD_TYPE.
 */
public class OppositesMenuViewController extends MenuListViewController {
	private Bundle args;

	public OppositesMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_opposites_menu, R.layout.opposites_menu_list_content);
		this.args = args;
		addItem(R.drawable.opposite_adjective, getString(R.string.adjectives));
		addItem(R.drawable.opposite_noun, getString(R.string.nouns));
		addItem(R.drawable.opposite_verb, getString(R.string.verbs));
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			// Positions 0, 1 and 2 follow the addItem order: adjectives, nouns, verbs. The
			// caller's Bundle is changed in place and passed on.
			args.putInt("KEY_WORD_TYPE", position);
			pushViewController(new OppositesViewController(getTabRootManager(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
