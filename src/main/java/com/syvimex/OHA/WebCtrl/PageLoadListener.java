package com.syvimex.OHA.WebCtrl;

/**
 * Interface to be implemented by classes interested in receiving various loading progress status
 * 
 *
 */
public interface PageLoadListener
{
    void onLoadStopped();
    void onCancelRequested(boolean _cancelFinished);

    /**
     * OhaWebViewClient calls this on its download thread, not the UI thread.
     */
    void onDownloadFinished();

    void onDownloadFailed();
}
