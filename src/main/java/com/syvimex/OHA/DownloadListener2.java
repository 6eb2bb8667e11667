/*
 * Callback for a download's outcome: the saved file name on success, or the file name and error
 * text.
 */
package com.syvimex.OHA;

public interface DownloadListener2 {
    void onReceived(String file);

    void onError(String file, String message);
}
