/*
 * Callback that delivers an array of strings for a page index.
 */
package app.bluetooth.control;

public interface ListCallback
{
    void onArrayValue(int pageIdx, String[] ohaX);
}
