/*
 * Stand-in for FastBle (com.clj.fastble), which this build can't have: see BleManager.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    /** The data goes out as one packet, so current and total are both 1. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
