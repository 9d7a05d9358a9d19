/*
 * Continent picker that stores the clicked row's position in the shared Bundle, then opens either
 * the language quiz or the country list, chosen by the dispatch type already in that Bundle.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;

/**
 * The continents. CONTINENT_DISPATCH_TYPE 0 opens the language quiz on the chosen continent, 1 its
 * countries with flag, capital and languages.
 */
public class LearnAboutTheWorldMenuViewController extends MenuListViewController {
	private Bundle args;

	public LearnAboutTheWorldMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_learn_about_the_world_menu, R.layout.rd_learn_about_the_world_menu_list_content);
		this.args = args;
		addContinentItems();
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			// The caller's own Bundle is changed in place and passed on as is; a click on row 2,
			// for example, leaves CONTINENT_INDEX 2 in it.
			args.putInt("CONTINENT_INDEX", position);
			if (args.getInt(Mp3MenuViewController.KEY_CONTINENT_DISPATCH_TYPE) == Mp3MenuViewController.DISPATCH_TYPE_QUIZ) {
				pushViewController(new LanguageQuizViewController(getTabRootManager(), args));
			} else {
				pushViewController(new CountryListViewController(getTabRootManager(), args));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
