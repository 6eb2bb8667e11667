package listener;

/**
 * Told on each tick of the plug-in service or the polling service while a run is on
 * (HomeManager.startPlugin sets it to refresh the controller page's timer).
 */
public interface PluginCallback {
    void onUpdate();
}
