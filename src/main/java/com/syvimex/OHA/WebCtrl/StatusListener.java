package com.syvimex.OHA.WebCtrl;

/**
 * Told of a failed download through onError, and through onRetry of one that timed out and is
 * given up.
 */
public interface StatusListener {
    public abstract void onRetry(String msg);
    public abstract void onError(String msg);
}
