/*
 * Stand-in for the Yuwell analysis SDK (com.yuwell.analysis), which this build can't have: a
 * small decoder of the standard Blood Pressure records, with only the members the SDK calls.
 */
package com.yuwell.analysis;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.yuwell.analysis.data.bpm.BPMData;

/**
 * Decodes Blood Pressure Measurement (0x2A35) and Intermediate Cuff Pressure (0x2A36) records:
 * flags (bit 0 kPa, bit 1 time stamp, bit 2 pulse rate), systolic, diastolic and mean pressure as
 * SFLOAT, a 7-byte time stamp when flagged, then the pulse rate as SFLOAT when flagged. Like an
 * Android SDK it delivers each record on the main looper, to the callbacks set last.
 */
public class BPMAnalyst {
    private static final BPMAnalyst instance = new BPMAnalyst();
    private BMPCallback callback;

    public interface BMPCallback {
        void onMeasureStart();

        void onIntermediateCuffPressureRead(BluetoothDevice device, BPMData data);

        void onBloodPressureMeasurementRead(BluetoothDevice device, BPMData data);
    }

    public static BPMAnalyst getInstance() {
        return instance;
    }

    public void setBMPCallbacks(BMPCallback callback) {
        this.callback = callback;
    }

    public void onICPnotifyValueChanged(BluetoothDevice device, byte[] value) {
        BPMData data = decode(value);
        new Handler(Looper.getMainLooper()).post(() -> callback.onIntermediateCuffPressureRead(device, data));
    }

    public void onBpmNotifyValueChanged(BluetoothDevice device, byte[] value) {
        BPMData data = decode(value);
        new Handler(Looper.getMainLooper()).post(() -> callback.onBloodPressureMeasurementRead(device, data));
    }

    private static BPMData decode(byte[] value) {
        int flags = value[0];
        double scale = (flags & 0x01) != 0 ? 7.50062 : 1;   // kPa to mmHg
        BPMData data = new BPMData();
        data.sbp = (int) Math.round(sfloat(value, 1) * scale);
        data.dbp = (int) Math.round(sfloat(value, 3) * scale);
        int offset = (flags & 0x02) != 0 ? 14 : 7;
        if ((flags & 0x04) != 0) data.pulseRate = (int) Math.round(sfloat(value, offset));
        return data;
    }

    /** IEEE-11073 16-bit SFLOAT, low byte first: 12-bit mantissa, 4-bit exponent; NaN and the like give 0. */
    private static double sfloat(byte[] value, int offset) {
        int raw = (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
        int mantissa = raw & 0x0FFF;
        if (mantissa >= 0x07FE && mantissa <= 0x0802) return 0;
        if (mantissa >= 0x0800) mantissa -= 0x1000;
        int exponent = raw >> 12;
        if (exponent >= 0x8) exponent -= 0x10;
        return mantissa * Math.pow(10, exponent);
    }
}
