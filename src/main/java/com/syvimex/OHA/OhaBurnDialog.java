/*
 * Coordinates burning a model name and a URL into a device. updateDevice normalizes the URL, then
 * hands both values to a BurnWorker on a new thread. The worker reaches back into this object's
 * package-private fields (deviceAccess, listener, lock, mainHandler, context, burnDoneUrl,
 * doneSignal) to write, verify, report and signal. Real device I/O must be installed with
 * setDeviceAccess and a listener with setBurnTarget before a burn. updateDevice does not wait on
 * doneSignal, so the real outcome arrives later through BurnListener.onBurnResult on the worker
 * thread.
 */
package com.syvimex.OHA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.urlshort.UrlShortener;
import app.util.AppLog;

import com.syvimex.home.AppConfig;

import java.util.concurrent.Semaphore;

public class OhaBurnDialog {

    /**
     * Used for strings and dialogs, and cast to Home by the worker for event logging.
     */
    Context context = null;
    // ------------------------------------------------------------------
    private EditText urlInput = null;
    private EditText nameInput = null;
    private TextView statusText = null;
    private TextView messageText = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private AlertDialog dialog = null;
    private EditText pathInput = null;
    private EditText passwordInput = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * With this default every burn fails: a requested value reads back null and throws, and
     * without a URL the pass fails anyway, so the worker reports failure after three tries.
     */
    BurnDevice deviceAccess = new BurnDevice() {
        @Override
        public void writeUrl(String url) {
        }

        @Override
        public String readUrl() {
            return null;
        }

        @Override
        public void writeModel(String model) {
        }

        @Override
        public String readModel() {
            return null;
        }
    };

    // ------------------------------------------------------------------
    Object lock = null;
    /**
     * Last URL the worker verified on the device; it starts empty and is what updateDevice
     * returns.
     */
    String burnDoneUrl = "";
    /**
     * When set, a URL under 128 characters loses one trailing slash before burning.
     */
    boolean trimTrailingSlash = true;

    // ------------------------------------------------------------------

    final void showWriteFailDialog() {
        // Posted to the main thread because BurnWorker calls this from its background thread and
        // the dialog must be built on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Write fail, retry 3 times!!")
                        .setIcon(R.drawable.warn_ico)
                        .setTitle(context.getString(R.string.dialog_error_title))
                        .setNegativeButton(context.getString(R.string.msg_dialog_invalid_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        }).setCancelable(true).create().show();
            }
        });
    }

    // ------------------------------------------------------------------

    public OhaBurnDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("Developer", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Bound to the main looper so every posted dialog and toast runs on the UI thread,
        // whatever thread posts it.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts with no permits; BurnWorker releases one when it finishes.
     */
    Semaphore doneSignal = new Semaphore(0);

    public interface BurnListener {
        /**
         * Called on the worker thread; burnReqUrl is the URL after normalization, and burnDoneUrl
         * is the last verified one.
         */
        public void onBurnResult(boolean bSuccess, String burnDoneUrl, String burnReqUrl, String readModel, String burnModel);
    }

    BurnListener listener = null;
    public String hardwareModel = "";
    public String softwareVersion = "";
    Handler mainHandler;

    public void setDeviceAccess(BurnDevice _deviceAccess) {
        this.deviceAccess = _deviceAccess;
    }

    public void setBurnTarget(BurnListener _listener, String _hardwareModel, String _softwareVersion) {
        this.listener = _listener;
        hardwareModel = _hardwareModel;
        softwareVersion = _softwareVersion;
    }

    // ------------------------------------------------------------------

    public String updateDevice(String _burnModel, String _burnUrl) {

        AppLog.logInfo("updateDevice ");

        // Replaced on each call so a permit left by an earlier burn does not count for this one.
        doneSignal = new Semaphore(0);
        // A null or empty URL skips normalization and is passed to the worker as is.
        if (_burnUrl != null && !_burnUrl.equals("")) {
            if (_burnUrl.length() < 128) {
                if (trimTrailingSlash && _burnUrl.endsWith("/")) {
                    _burnUrl = _burnUrl.substring(0,
                            _burnUrl.length() - 1);
                }
            } else {// url too long
                String newUrlx;
                AppLog.logInfo("updateDevice cp0 length="
                        + _burnUrl.length());
                try {
                    // A URL of 128 characters or more is replaced by a shortened URL.
                    newUrlx = UrlShortener.getShortenUrl(_burnUrl);
                } catch (Exception e) {
                    e.printStackTrace();

                    AppLog.logError("updateDevice Exception :" + e.toString());
                    // If shortening fails, no burn is started and the unshortened URL is returned.
                    return _burnUrl;
                }

                if (newUrlx.endsWith("/")) {
                    newUrlx = newUrlx.substring(0, newUrlx.length() - 1);
                }
                AppLog.logInfo("updateDevice _newUrlx="
                        + newUrlx);

                // Logging only: resolves the short URL back to check it, and failures here do not
                // affect the burn.
                if (AppConfig.logEnabled) {
                    try {
                        AppLog.logInfo("updateDevice softUrlLong="
                                + UrlShortener.getLongUrl(newUrlx));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _burnUrl = newUrlx;
            }
        }
        if (AppConfig.logEnabled)
            Log.i("TENS", "updateDevice : begin to start " + _burnUrl);

        // Returns right after starting the thread, so the value returned is whatever burnDoneUrl
        // held at that moment.
        new Thread(new BurnWorker(this, _burnUrl, _burnModel)).start();

        if (AppConfig.logEnabled)
            Log.i("TENS", "updateDevice : wait done return mStrBurnDoneUrl="
                    + burnDoneUrl);

        return burnDoneUrl;
    }

    /**
     * Inner (non-static) class so that tasks can reach the dialog's state; subclasses must be
     * created with an enclosing OhaBurnDialog.
     */
    abstract class BurnTask implements Runnable {

        public BurnTask(String _burnUrl, String _burnModel) {
            this.burnUrl = _burnUrl;
            this.burnModel = _burnModel;
        }

        String burnUrl;
        String burnModel;
    }
}
