/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have.
 * The SDK comes with its device, whose protocol can't be had either, so this plain stand-in
 * computes nothing: the run that plays the spirometer sets ValberiaSdk.device, and each call is
 * handed on to it, later, on the main looper, as a device answers.
 */
package com.valberia.sp.code.connect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valberia.sp.code.callback.BleScanCallback;
import com.valberia.sp.code.callback.ConnectCallback;
import com.valberia.sp.code.callback.OnOperateListener;

public class ValberiaSdk {
    /** The spirometer, played by whoever runs the SDK. */
    public interface Device {
        /** Reports what a search finds to the callback, and how the search ends. */
        void search(BleScanCallback callback);

        /** The connect status. */
        int connect(BluetoothDevice bluetoothDevice);

        /** Answers operate 1 (get data) or 2 (delete data) through the listener. */
        void operate(int operate, OnOperateListener listener);
    }

    public static Device device;
    private OnOperateListener listener;

    public ValberiaSdk(Context context) {
    }

    public void init(boolean debug) {
    }

    public void setConnectTimeout(int milliseconds) {
    }

    public void setOnOperateListener(OnOperateListener listener) {
        this.listener = listener;
    }

    public void startLeScan(BleScanCallback callback, int milliseconds) {
        post(() -> device.search(callback));
    }

    public void stopLeScan() {
    }

    public void connect(BluetoothDevice bluetoothDevice, ConnectCallback callback) {
        post(() -> callback.onConnectStatus(device.connect(bluetoothDevice)));
    }

    public void getData() {
        post(() -> device.operate(1, listener));
    }

    public void deleteData() {
        post(() -> device.operate(2, listener));
    }

    public void disconnect() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
