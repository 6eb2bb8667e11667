/*
 * Hides the overlay web view on the main thread; PageLoadTask posts this task when the controller
 * URL comes back empty.
 */
package com.syvimex.usermanual;

import android.view.View;

class HideTask implements Runnable {
    final PageLoadTask parent;

    HideTask(PageLoadTask parent) {
        this.parent=parent;
    }

    @Override
    public void run() {
        View mainWebView = parent.owner.mainWebView;
        if (mainWebView != null) {
            mainWebView.setVisibility(View.INVISIBLE);
        }
    }
}
