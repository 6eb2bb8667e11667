/*
 * Turns the result codes sent by OhaDownloadService into an optional progress dialog and calls on
 * a DownloadListener2. ResultReceiver delivers onReceiveResult on the given handler's thread.
 * Dialog work is posted to that same handler, so it runs after the current result has been
 * handled. Started creates the dialog, progress updates it, and finished and error dismiss it and
 * report to the listener. With showProgress false only the listener is told. The default listener
 * does nothing, and unknown codes are ignored.
 */
package com.syvimex.OHA;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class OhaDownloadReceiver extends ResultReceiver {

    private Context context;
    private Handler handler;
    private ProgressDialog progressDialog;
    private boolean showProgress = true;
    /**
     * Written on each progress result and read by the posted runnable when it runs, so the dialog
     * shows the latest value rather than the value at posting time.
     */
    protected int progress;
    private DownloadListener2 listener = new DownloadListener2() {
        @Override
        public void onReceived(String file) {
        }

        @Override
        public void onError(String file, String message) {
        }

    };

    public OhaDownloadReceiver(Context ctx, Handler handler, boolean _showProgress) {
        super(handler);
        this.context = ctx;
        this.handler = handler;
        this.showProgress = _showProgress;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    // result codes as sent by OhaDownloadService: 8343 started, 8344 progress, 8345 finished, 8346 error
    @Override
    protected void onReceiveResult(int resultCode, final Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 8343) {
            if (showProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                    }
                });
            }
        } else if (resultCode == 8344) {
            progress = resultData.getInt("progress");
            if (showProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog exists only once the started runnable has run, and never when
                        // showProgress is false.
                        if (progressDialog != null)
                            progressDialog.setProgress(progress);
                    }
                });
            }
        } else if (resultCode == 8345) {
            String filename = resultData.getString("filename");
            // On success the listener is called right away, before the posted dismiss runs.
            listener.onReceived(filename);
            if (showProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                });
            }
        } else if (resultCode == 8346) {
            if (showProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            // On error the dialog is set to the last stored progress before it
                            // closes; the listener then gets the file name and the exception text
                            // from the service.
                            progressDialog.setProgress(progress);
                            progressDialog.dismiss();
                        }
                    }
                });
            }
            String filename = resultData.getString("filename");
            String message = resultData.getString("message");
            listener.onError(filename, message);
        }
    }
}
