package com.syvimex.usermanual;

import android.support.v4.app.Fragment;

// GAP(manual): the user manual fragment, written by the [manual] issue
public class fra_user_manual_main extends Fragment {
    /** The manual's WebView shows its page at full height and scrolls inside its parent. */
    public static boolean fullHeightWebView = false;
}
