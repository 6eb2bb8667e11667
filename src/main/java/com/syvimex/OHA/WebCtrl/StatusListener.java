package com.syvimex.OHA.WebCtrl;

/**
 * Receives progress text through onStatus and failure text through onError.
 */
public interface StatusListener {
    public abstract void onStatus(String msg);
    public abstract void onError(String msg);
}
