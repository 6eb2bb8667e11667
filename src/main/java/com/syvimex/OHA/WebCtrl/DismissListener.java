/*
 * Callback pair for being shown and being dismissed.
 */
package com.syvimex.OHA.WebCtrl;

public interface DismissListener{
	public void onShow();
	public void onDismiss();
}
