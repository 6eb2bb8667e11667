/*
 * Callbacks for a device session: start, percentage progress, finish with file name and error,
 * configuration, open state, readiness, mode changes, and createSession supplying a
 * ConnectionConfig.
 */
package com.syvimex.OHA;

import app.bratalia.core.ConnectionConfig;

public interface OhaCallback {
    void onStart();
    void onProgressChanged(int percent, boolean ok, boolean cancel);
    void onFinished(String filename, boolean ok, Exception error);
    ConnectionConfig createSession(String device, String path, String baseUrl);
    void onConfigure(String device, String model, String version, String baseUrl, String appPath, String appId, String appName, String appVersion);
    void onStateChanged(int state, boolean open);
    void onDeviceReady(String port, String model, String version);
    void onModeChanged(int mode, boolean ok);
}
