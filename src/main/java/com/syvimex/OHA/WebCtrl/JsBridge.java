/*
 * Exposes annotated methods to page JavaScript in a WebView and forwards each call to a
 * replaceable CommandHandler. Until setCallback is called, a default handler answers reads and
 * commands with null and ignores the other calls.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

public class JsBridge {
    private Context context = null;

    /**
     * The default no-op handler keeps every bridge method usable before a real handler is
     * installed.
     */
    private CommandHandler callback = new CommandHandler() {
        @Override
        public String runCommand(String json) {
            return null;
        }

        @Override
        public String readData(int arg0, byte arg1, byte arg2, int length) {
            return null;
        }

        @Override
        public void writeData(int arg0, byte[] data) {

        }

        @Override
        public void onTest(String json) {

        }

        @Override
        public void onStopPolling() {

        }

        @Override
        public void onSwift() {

        }
    };

    public JsBridge(Context ctx) {
        context = ctx;
    }




    // ===============================================================
    // Javascript functions
    // ===============================================================

    // 범용 명령을 핸들러에 전달
    @android.webkit.JavascriptInterface
    public String CMD(String json) {
        // Any result, including null, is returned to the script unchanged.
        return callback.runCommand(json);
    }


    // 읽기 명령, 예외 발생 시 null 반환
    @android.webkit.JavascriptInterface
    public String OHA_CMDR(int arg0, byte arg1, byte arg2, int length) {
        try {
            // Script callers also receive null when the handler itself returns null, so null alone
            // does not indicate a failure.
            return callback.readData(arg0, arg1, arg2, length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    @android.webkit.JavascriptInterface
    public void OHA_CMDW(int arg0, byte[] data) {
        // Runtime exceptions from the handler are caught here so they do not propagate back into
        // the script call.
        try {
            callback.writeData(arg0, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @android.webkit.JavascriptInterface
    public void OHA_TEST(String json) {
        callback.onTest(json);
    }


    @android.webkit.JavascriptInterface
    public void StopPolling() {
        callback.onStopPolling();
    }

    @android.webkit.JavascriptInterface
    public void Swift() {
        callback.onSwift();
    }



    /**
     * Replaces the handler used by all later bridge calls; passing null makes every later bridge
     * call throw.
     */
    public void setCallback(CommandHandler callback) {
        this.callback = callback;
    }
}
