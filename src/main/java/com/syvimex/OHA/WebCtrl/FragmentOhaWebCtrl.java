package com.syvimex.OHA.WebCtrl;

import android.support.v4.app.Fragment;

// GAP(webpages): the device web page fragment, written by the [webpages] issue
public class FragmentOhaWebCtrl extends Fragment {
}
