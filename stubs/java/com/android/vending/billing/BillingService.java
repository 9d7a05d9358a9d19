// Stand-in for the app store's in-app billing service. There is no store here: nothing is ever
// bought, so every product answers "not purchased" and a purchase request leaves it unpaid. Only a
// test's own call to setPurchased may mark a product as bought.
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {
	private static final Set<String> purchased = new HashSet<String>();
	private static String lastRequestedProductId;

	private BillingService() {
	}

	public static synchronized boolean isPurchased(String productId) {
		return purchased.contains(productId);
	}

	/**
	 * Asks the store to sell productId. Returns true only when the product is bought, which this
	 * stand-in never does.
	 */
	public static synchronized boolean requestPurchase(Activity activity, String productId) {
		lastRequestedProductId = productId;
		return purchased.contains(productId);
	}

	public static synchronized String getLastRequestedProductId() {
		return lastRequestedProductId;
	}

	/** For tests only. */
	public static synchronized void setPurchased(String productId, boolean isPurchased) {
		if (isPurchased) {
			purchased.add(productId);
		} else {
			purchased.remove(productId);
		}
	}
}
