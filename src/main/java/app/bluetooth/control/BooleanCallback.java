/*
 * Callback that reports a status code together with a boolean success flag.
 */
package app.bluetooth.control;

public interface BooleanCallback
{
    void onBooleanValue(int status, boolean success);
}
