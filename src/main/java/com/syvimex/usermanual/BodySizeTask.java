/*
 * Repositions the overlay web view (owner.mainWebView) for a layout mode a page asked for.
 * handleWebClick stores owner.bodySizeMode and owner.barPercent, then posts this task to the
 * main-thread handler. run turns the mode into margins using the bounds and defaultMargins
 * captured in initMainWebView. It also sets scrollHideEnabled, which gates the scroll-driven hide
 * in the content view.
 */
package com.syvimex.usermanual;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

class BodySizeTask extends UserManualView.MessageTask {
    final UserManualView owner;

    BodySizeTask(UserManualView owner, String urlStr,boolean isBg) {
        owner.super(urlStr,isBg);
        this.owner = owner;
    }
    public void run() {
        // Starts from the current margins, so an unrecognised mode reapplies them unchanged.
        ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(owner.mainWebView.getLayoutParams());
        int leftMargin = p.leftMargin;
        int topMargin = p.topMargin;
        int rightMargin = p.rightMargin;
        int bottomMargin = p.bottomMargin;
        // indexOf(...)==0 is a prefix test, and the first matching mode in this order wins.
        if (owner.bodySizeMode.indexOf("full")==0 ){ //full
            if (flag) return;
            leftMargin = owner.defaultMargins.leftMargin;
            topMargin = owner.defaultMargins.topMargin;
            rightMargin = owner.defaultMargins.rightMargin;
            bottomMargin = owner.defaultMargins.bottomMargin;
            owner.isBarVisible = false;
            owner.scrollHideEnabled=false;
        }else if(owner.bodySizeMode.indexOf("corner")==0){ //corner
            // Corner keeps the view in the last fifth of each axis: bottom=1000 and right=600 give
            // top 800 and left 480.
            topMargin = owner.bottom * 8 / 10;
            leftMargin = owner.right * 8 / 10;
            rightMargin = owner.defaultMargins.rightMargin;
            bottomMargin = owner.defaultMargins.bottomMargin;
            owner.isBarVisible = true;
            owner.scrollHideEnabled=true;
        }else if(owner.bodySizeMode.indexOf("bottomBar")==0){ //bottom bar
            // With bottom=1000 and barPercent=20, topMargin is 800, which leaves the lowest fifth
            // for the bar.
            topMargin = owner.bottom * (100-owner.barPercent) / 100;
            leftMargin = owner.defaultMargins.leftMargin;
            rightMargin = owner.defaultMargins.rightMargin;
            bottomMargin = owner.defaultMargins.bottomMargin;
            owner.isBarVisible = true;
            owner.scrollHideEnabled=true;
        }else if(owner.bodySizeMode.indexOf("topBar")==0){ //top bar
            topMargin = owner.top;
            leftMargin = owner.left;
            rightMargin = owner.defaultMargins.rightMargin;
            bottomMargin = owner.bottom * (100-owner.barPercent) / 100;
            owner.isBarVisible = true;
            owner.scrollHideEnabled=true;
        }else if(owner.bodySizeMode.indexOf("leftBar")==0){ //left bar
            topMargin = owner.defaultMargins.topMargin;
            leftMargin = owner.defaultMargins.leftMargin;
            rightMargin = owner.right * (100-owner.barPercent) / 100;
            bottomMargin = owner.defaultMargins.bottomMargin;
            owner.isBarVisible = true;
            owner.scrollHideEnabled=true;
        }else if(owner.bodySizeMode.indexOf("rightBar")==0){ //right bar
            topMargin = owner.top;
            leftMargin = owner.right * (100-owner.barPercent) / 100;
            rightMargin = owner.defaultMargins.rightMargin;
            bottomMargin = owner.defaultMargins.bottomMargin;
            owner.isBarVisible = true;
            owner.scrollHideEnabled=true;
        }
        p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(p);
        // These parameters are built from a plain MarginLayoutParams, so they carry only the size
        // and margins.
        owner.mainWebView.setLayoutParams(layoutParameters);
    }
}
