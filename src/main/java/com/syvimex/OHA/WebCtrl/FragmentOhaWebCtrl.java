package com.syvimex.OHA.WebCtrl;

import android.support.v4.app.Fragment;

// GAP(webpages): the device web page fragment, written by the [webpages] issue
public class FragmentOhaWebCtrl extends Fragment {

    /** Told of a page WebView's scrolling and of vertical drags (ScrollWebView, ohaScrollWebView). */
    public interface ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onVisibilityChanged(boolean visible);
    }
}
