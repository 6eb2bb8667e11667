package com.syvimex.oha_api.utility;

import android.widget.Toast;

import com.syvimex.home.oMassageApp;

/**
 * Shows its message as a toast when run, on the main thread (HomeManager posts the errors of
 * starting the plug-in service with it when AppConstants.showErrorToast is set).
 */
public abstract class ToastRunnable implements Runnable {

    protected final String message;

    public ToastRunnable(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(oMassageApp.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
