/*
 * Listener reporting when Bluetooth scanning starts or stops and each device found.
 */
package app.config;

import android.bluetooth.BluetoothDevice;

public interface BluetoothScanListener {
abstract public void onScanStateChanged(boolean isScanning);
abstract public void onDeviceFound(BluetoothDevice device);
}
