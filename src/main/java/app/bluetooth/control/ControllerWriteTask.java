/*
 * Performs one report write for BluetoothController.writeCommand on a worker thread: it calls the
 * driver's setFeature, stores the result on the controller, and releases the controller's
 * semaphore to end the wait.
 */
package app.bluetooth.control;

import android.util.Log;

import app.config.HexUtil;
import app.bratalia.core.AppConstants;

class ControllerWriteTask extends BluetoothController.CommandTask {

    final BluetoothController controller;

    ControllerWriteTask(BluetoothController controller, int reportId, byte[] data, byte[] response) {
        controller.super(reportId, data, response);
        this.controller = controller;
    }

    public void run() {
        if (AppConstants.isDebugLogging) {
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand thread Begin:" + HexUtil.bytesToHex(payload)));
        }
        try {
            controller.commandResult = controller.api.setFeature(commandId, payload);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (AppConstants.isDebugLogging) {
            Log.i(AppConstants.tensCommand, String.format("Bluetooth : writeCommand thread done:" + HexUtil.bytesToHex(payload)));
        }
        // Released even if setFeature throws, which leaves commandResult at its previous value.
        controller.commandSemaphore.release();
    }
}
