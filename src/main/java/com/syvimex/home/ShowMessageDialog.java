/*
 * Shows a cancellable alert whose message is the text carried in the url field. Its single OK
 * button has no listener, so it only closes the dialog; AlertDialog needs the UI thread.
 */
package com.syvimex.home;

import android.app.AlertDialog;

class ShowMessageDialog extends Home.PageLoadTask {
    final Home home;
    ShowMessageDialog(Home home, String text) {
        home.super(text);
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
