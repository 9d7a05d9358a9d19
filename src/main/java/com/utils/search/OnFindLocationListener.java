/*
 * Callbacks for one place lookup: found with coordinates, not found, or an error.
 */
package com.utils.search;

public interface OnFindLocationListener {
	void onLocationFound(String name, double latitude, double longitude);

	void onLocationNotFound();

	void onError(String error);
}
