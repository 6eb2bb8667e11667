/*
 * Callback for device events: text values, status codes and command results per page.
 */
package app.bluetooth.control;

public interface DeviceCallback
{
    void onTextValue(int pageIdx, String ohaX);

    void onStatus(int status);

    void onDataResult(int pageIdx, String cmd, String outputParams);
}
