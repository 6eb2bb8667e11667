package com.syvimex.OHA.WebCtrl;

/**
 * Interface to be implemented by classes interested in receiving various loading progress status.
 */
public interface DownloadCallback
{
    public void onFilesReady(String resourceUrl, String[] resourceData);
    public void onProgress(int resourceId, boolean result, int progress);
    public void onItemDone(int resourceId, int progress);
    /**
     * Unlike the other callbacks this one may throw, so callers must catch Exception.
     */
    void onDownloadDetails(int resourceId, String baseurl, String[] localResFilenames) throws Exception;
}
