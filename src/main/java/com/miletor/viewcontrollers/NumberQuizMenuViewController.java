/*
 * Numbers menu whose three rows, added in the constructor, map by position to the learn-numbers,
 * reading and listening screens, each handed the same Bundle.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;
import com.miletor.utils.StringUtils;

/**
 * The numbers menu: learn numbers, reading comprehension and listening comprehension.
 */
public class NumberQuizMenuViewController extends MenuListViewController {
	private Bundle args;

	public NumberQuizMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_number_quiz_menu, R.layout.rd_listview_content);
		this.args = args;
		addItem(R.drawable.number, StringUtils.getStringLearnNumbers());
		addItem(R.drawable.text, StringUtils.getStringReadingComprehension());
		addItem(R.drawable.icon_hearing, StringUtils.getStringListeningComprehension());
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			// Cases follow the addItem order in the constructor: 0 is learn numbers, 1 reading and
			// 2 listening; any other position does nothing.
			switch (position) {
			case 0:
				pushViewController(new LearnNumberViewController(getTabRootManager(), args));
				break;
			case 1:
				pushViewController(new ReadingComprehensionViewController(getTabRootManager(), args));
				break;
			case 2:
				pushViewController(new ListeningComprehensionViewController(getTabRootManager(), args));
				break;
			}
		} catch (Exception e) {
			// A failure while building the next screen is printed, and the menu stays as it is.
			e.printStackTrace();
		}
	}
}
