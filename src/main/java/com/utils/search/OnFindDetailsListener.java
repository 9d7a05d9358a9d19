/*
 * Callbacks for a details lookup: JSON result, not found, or error.
 */
package com.utils.search;

import org.json.JSONObject;

public interface OnFindDetailsListener {
	void onDetailsFound(JSONObject details);

	void onDetailsNotFound();

	void onError(String error);
}
