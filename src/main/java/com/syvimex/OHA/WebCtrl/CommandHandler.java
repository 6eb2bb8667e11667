/*
 * Declares the operations the web page bridge forwards to the native side.
 */
package com.syvimex.OHA.WebCtrl;

public interface CommandHandler {
    String runCommand(String json);
    String readData(int arg0, byte arg1, byte arg2, int length) throws Exception;
    void writeData(int arg0, byte[] data);
    void onTest(String json);
    void onStopPolling();
    void onSwift();
}
