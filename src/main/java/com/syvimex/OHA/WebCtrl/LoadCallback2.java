package com.syvimex.OHA.WebCtrl;

import app.bratalia.core.ConnectionConfig;

/**
 * Result callback for a background page load. downloadIcon may throw a checked exception that the
 * caller must handle.
 */
public interface LoadCallback2 {
    public abstract void onLoadFailed();
    public abstract void onPageLoaded(String strMsg,ConnectionConfig connectionConfig);
    public abstract void downloadIcon(int pageId, String configUrl) throws Exception;
}
