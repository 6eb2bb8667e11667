/*
 * Shows or hides the test banner TextView according to OhaSettings.testUrlApp. When shown, it is
 * raised to the front and given the url field's text, keeping its previous text if that is null.
 * Hidden means INVISIBLE, so the banner keeps its layout space.
 */
package com.syvimex.home;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvimex.oha_api.API.OhaOptions;

class ShowTestBanner extends Home.PageLoadTask {
    final Home home;
    
    ShowTestBanner(Home home, String url) {
        home.super(url);
        this.home = home;
    }

    @Override
    public void run() {
        final TextView textView = (TextView) home.findViewById(R.id.txt_test_banner);
        String currentUrl = this.url;
        if (OhaSettings.testUrlApp) {
            textView.setVisibility(View.VISIBLE);
            textView.bringToFront();
            if (currentUrl != null) {
                textView.setText(currentUrl);
            }
            Log.i("tst", "Home  _handler.post Options.IsUrlTestMode" + OhaOptions.isUrlTestMode);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }
}
