/*
 * Makes the overlay web view visible on the main thread; PageLoadTask posts this task before it
 * loads a non-empty controller URL.
 */
package com.syvimex.usermanual;

import android.view.View;

class ShowTask implements Runnable {
    final PageLoadTask parent;
    ShowTask(PageLoadTask parent) {
        this.parent=parent;
    }

    @Override
    public void run() {
        View mainWebView = parent.owner.mainWebView;
        if (mainWebView != null) {
            mainWebView.setVisibility(View.VISIBLE);
        }
    }
}
