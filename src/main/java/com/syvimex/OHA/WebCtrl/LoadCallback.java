/*
 * Callback reporting a boolean result together with the numeric id of the page it concerns.
 */
package com.syvimex.OHA.WebCtrl;

public interface LoadCallback
{
	public void onResult(boolean result, int pageId);
}
