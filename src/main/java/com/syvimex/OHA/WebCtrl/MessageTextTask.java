/*
 * Runnable that LoadingPopup.setMessage posts to the main looper: a null text clears and hides the
 * popup's message view, and any other string is set and shown.
 */
package com.syvimex.OHA.WebCtrl;

import android.view.View;

class MessageTextTask extends LoadingPopup.TextTask{
    final LoadingPopup loadingPopup;
    MessageTextTask(LoadingPopup loadingPopup, String str){
        // The qualified super call supplies the enclosing LoadingPopup that the inner TextTask
        // class requires.
        loadingPopup.super(str);
        this.loadingPopup = loadingPopup;
    }
    @Override
    public void run(){
        if(text==null){
            loadingPopup.textMessage.setText("");
            loadingPopup.textMessage.setVisibility(View.GONE);
        }else{
            loadingPopup.textMessage.setText(text);
            loadingPopup.textMessage.setVisibility(View.VISIBLE);
        }
    };
}
