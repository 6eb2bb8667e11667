package com.syvimex.OHA.WebCtrl;

import app.bratalia.core.ConnectionConfig;

/**
 * Result callback for a load. onError may throw a checked exception that the caller must handle.
 */
public interface LoadCallback2 {
    public abstract void onComplete();
    public abstract void onResult(String strMsg,ConnectionConfig connectionConfig);
    public abstract void onError(int success, String message) throws Exception;
}
