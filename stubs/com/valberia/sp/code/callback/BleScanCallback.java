/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.callback;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {
    void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

    /** 0 Bluetooth LE not supported, 1 Bluetooth off, others a failed search. */
    void onScanError(int errorCode);

    void onScanComplete();
}
