/*
 * Callbacks for a search: its list of results, or an error message.
 */
package com.utils.search;

import java.util.List;

public interface OnSearchCompleteListener {
	void onResult(List<SearchResult> results);

	void onError(String error);
}
