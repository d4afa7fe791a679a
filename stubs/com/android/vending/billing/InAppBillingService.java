/*
 * STAND-IN: the store's in-app billing service can't be had here. This class stands in for it so
 * that the app's code runs: it says that no product is owned and that a purchase did not go
 * through, and it gives no price. Only a test's own call (setOwned, setPrice) changes that.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;

public class InAppBillingService {

	private static final HashSet<String> _owned = new HashSet<String>();
	private static final HashMap<String, String> _prices = new HashMap<String, String>();

	/**
	 * @return whether the product is owned by the user
	 */
	public static synchronized boolean isOwned(String productId) {
		return _owned.contains(productId);
	}

	/**
	 * @return the store's price text, or null while the store gives none
	 */
	public static synchronized String getPrice(String productId) {
		return _prices.get(productId);
	}

	/**
	 * @return whether the purchase went through; here it never does
	 */
	public static boolean purchase(String productId) {
		return false;
	}

	/** For tests only. */
	public static synchronized void setOwned(String productId, boolean owned) {
		if (owned) {
			_owned.add(productId);
		} else {
			_owned.remove(productId);
		}
	}

	/** For tests only. */
	public static synchronized void setPrice(String productId, String price) {
		_prices.put(productId, price);
	}
}
