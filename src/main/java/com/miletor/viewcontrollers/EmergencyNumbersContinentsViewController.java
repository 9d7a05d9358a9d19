/*
 * Lists the continents; a tap pushes a CountryListViewController with the emergency flag set and
 * the tapped position as the continent index.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.custom.tab.AbstractTabRootManager;
import com.miletor.fr.R;

/**
 * The continents; a continent lists its countries with their emergency numbers.
 */
public class EmergencyNumbersContinentsViewController extends MenuListViewController {
	public EmergencyNumbersContinentsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.rd_emergency_numbers_continents, R.layout.emergency_numbers_menu_list_content);
		addContinentItems();
	}

	@Override
	protected void onListItemClick(int position) {
		try {
			Bundle args = new Bundle();
			// The row position becomes the continent index passed to getEmergencyNumbers, so rows
			// must be added in that same continent order.
			args.putInt("CONTINENT_INDEX", position);
			args.putBoolean(CountryListViewController.KEY_EMERGENCY_NUMBERS, true);
			pushViewController(new CountryListViewController(getTabRootManager(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
