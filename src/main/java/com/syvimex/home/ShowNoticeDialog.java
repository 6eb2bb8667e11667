/*
 * Same alert as ShowMessageDialog: a cancellable message from the url field with an OK button that
 * only dismisses it. It must run on the UI thread.
 */
package com.syvimex.home;

import android.app.AlertDialog;

class ShowNoticeDialog extends Home.PageLoadTask {
    final Home home;

    ShowNoticeDialog(Home home, String url) {
        home.super(url);
        this.home = home;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(home.context)
                .setCancelable(true)
                .setMessage(this.url)
                .setPositiveButton(home.context.getString(R.string.home_btn_ok), null)
                .create()
                .show();
    }
}
