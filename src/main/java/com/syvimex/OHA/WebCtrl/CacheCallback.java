package com.syvimex.OHA.WebCtrl;

/**
 * Receives status updates and error text while the cache works.
 */
public interface CacheCallback {
	/**
	*	Called with msg's for when events occur
	*/
	void onStatus(String id, int count, String text);
	void onError(String text);
}
