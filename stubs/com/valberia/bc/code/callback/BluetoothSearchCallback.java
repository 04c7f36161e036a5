/*
 * Stand-in for the Valberia urine analyser SDK (com.valberia.bc.code), which this build can't
 * have: see ValberiaSdk.
 */
package com.valberia.bc.code.callback;

import com.valberia.bc.code.base.ValberiaDevice;

public interface BluetoothSearchCallback {
    void onValberiaDeviceFound(ValberiaDevice valberiaDevice);

    /** 0 Bluetooth LE not supported, 1 Bluetooth off, others a failed search. */
    void onSearchError(int errorCode);

    void onSearchComplete();
}
