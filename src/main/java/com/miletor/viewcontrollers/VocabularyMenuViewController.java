/*
 * Menu for one vocabulary topic. The title shows KEY_TOPICS_NAME from the Bundle, and each of the
 * four rows opens its screen with the very same Bundle, so every screen sees the same topic keys.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;
import com.miletor.utils.StringUtils;

/**
 * The menu of one vocabulary topic (KEY_TOPICS_ID, KEY_TOPICS_NAME): word list, slides,
 * listening and reading comprehension, each given the same Bundle.
 */
public class VocabularyMenuViewController extends MenuListViewController {
	private Bundle args;

	public VocabularyMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_vocabulary_menu, R.layout.vocabulary_menu_content);
		this.args = args;
		((TextView) findViewById(R.id.title_text_view)).setText(args.getString("KEY_TOPICS_NAME"));
		addItem(R.drawable.vocab_wordlist, StringUtils.getStringListWords());
		addItem(R.drawable.vocab_images, StringUtils.getStringSlides());
		addItem(R.drawable.vocab_listening_com, StringUtils.getStringListeningComprehension());
		addItem(R.drawable.vocab_reading_com, StringUtils.getStringReadingComprehension());
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			// Cases follow the addItem order: 0 is words, 1 slides, 2 listening and 3 reading.
			switch (position) {
			case 0:
				pushViewController(new VocabularyWordsViewController(getTabRootManager(), args));
				break;
			case 1:
				pushViewController(new VocabularyWordsSlidesViewController(getTabRootManager(), args));
				break;
			case 2:
				pushViewController(new VocabularyListeningComprehensionViewController(getTabRootManager(), args));
				break;
			case 3:
				pushViewController(new VocabularyReadingComprehensionViewController(getTabRootManager(), args));
				break;
			}
		} catch (Exception e) {
			// A failure is only printed; the menu stays open.
			e.printStackTrace();
		}
	}
}
