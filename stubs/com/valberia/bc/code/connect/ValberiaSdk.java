/*
 * Stand-in for the Valberia urine analyser SDK (com.valberia.bc.code), which this build can't
 * have. The SDK comes with its device, whose protocol can't be had either, so this plain
 * stand-in computes nothing: the run that plays the analyser sets ValberiaSdk.device, and each
 * call is handed on to it, later, on the main looper, as a device answers.
 */
package com.valberia.bc.code.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valberia.bc.code.base.ValberiaDevice;
import com.valberia.bc.code.bean.ValberiaBluetoothType;
import com.valberia.bc.code.callback.BluetoothSearchCallback;
import com.valberia.bc.code.callback.CommunicateCallback;

public class ValberiaSdk {
    public enum ObtainDataType {
        SINGLE
    }

    /** The analyser, played by whoever runs the SDK. */
    public interface Device {
        /** Reports what a search finds to the callback, and how the search ends. */
        void search(BluetoothSearchCallback callback);

        /** Reports the exchange's progress and what the analyser holds to the callback. */
        void communicate(ValberiaDevice valberiaDevice, CommunicateCallback callback);
    }

    public static Device device;

    public void setObtainDataType(ObtainDataType obtainDataType) {
    }

    public void init(ValberiaBluetoothType type, boolean debug) {
    }

    public void startBluetoothSearch(BluetoothSearchCallback callback, int milliseconds) {
        post(() -> device.search(callback));
    }

    public void stopBluetoothSearch() {
    }

    public void startCommunicate(Context context, ValberiaDevice valberiaDevice, CommunicateCallback callback) {
        post(() -> device.communicate(valberiaDevice, callback));
    }

    public void stopCommunicate() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
