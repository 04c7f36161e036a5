/*
 * Reads a pulse oximeter over the 0xFFE0/0xFFE1 service and characteristic pair and splits its
 * packets into value events and waveform events. BLUETOOTH_CONNECT lets the base class connect
 * and, for flag 0, subscribes to notifications; every notification is passed to parseData.
 * Four-byte packets starting with 0x81 carry pulse and SpO2, and thirteen-byte packets starting
 * with 0x80 carry ten waveform samples guarded by a checksum. A failed subscription stops the
 * notification, disconnects and reports BLE_REGISTER_NOTIFY_FAIL.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.json.JSONObject;

import vinno.sportinspect.bean.Spo2Entity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.Utils;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * 血氧 奥金 蓝牙
 */
@Keep
public class Spo2ByAOJ70B extends BaseDevices {

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        super.BLUETOOTH_CONNECT(data);
        connect(mac, (bluetoothDevices, flag) -> {
            if (flag == 0) notifyDataChange(bluetoothDevices);
        });
    }


    private void notifyDataChange(BleDevice bluetoothDevices) {
        BleManager
                .getInstance()
                .notify(bluetoothDevices,
                        "0000ffe0-0000-1000-8000-00805f9b34fb",
                        "0000ffe1-0000-1000-8000-00805f9b34fb",
                        new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                // 打开通知操作成功
                                LogUtil.d("vinno==>BleManager---> indicate success");
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                // 打开通知操作失败
                                LogUtil.d("vinno==>BleManager---> indicate fail ---   " + exception.getDescription());
                                BleManager.getInstance().stopNotify(bluetoothDevices,
                                        "0000ffe0-0000-1000-8000-00805f9b34fb",
                                        "0000ffe1-0000-1000-8000-00805f9b34fb");
                                disConnectDevice();
                                callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // 打开通知后，设备发过来的数据将在这里出现
                                parseData(data);
                            }
                        });

    }

    @Override
    public void parseData(byte[] data) {
        LogUtil.d("vinno==>BleManager---> indicate data ---   " + Utils.bytesToHex(data));
        Spo2Entity spo2Entity = new Spo2Entity();
        // In a value packet byte 1 is the pulse and byte 2 the SpO2; SPO2 is copied from the
        // signed byte. For example, 81 48 62 xx gives pulse 72 and SpO2 98.
        if (data.length == 4 && (data[0] & 0xff) == 0x81) {
            spo2Entity.SPO2 = data[2];
            spo2Entity.PULSE = data[1];
            // 0xFF in byte 1 (-1 as a signed byte) means the probe is off, reported with PULSE -1.
            if (spo2Entity.PULSE == -1) {
                callBack(StatusConstant.BLE_SPO2_PROBE_OFF, spo2Entity);
                return;
            }
            // Any other pulse is read unsigned, 0 to 254.
            spo2Entity.PULSE = data[1] & 0xff;
            callBack(StatusConstant.BLE_MEASURE_SPO2_VALUE, spo2Entity);
        } else if (data.length == 13 && (data[0] & 0xff) == 0x80) {
            // In a wave packet bytes 0 to 11 are summed as signed values, and the low byte of the
            // sum is compared with byte 12. Signed and unsigned sums agree in their low eight
            // bits, so this matches a plain byte sum. Bytes 1 to 10 become the ten POINT samples,
            // kept signed. A checksum mismatch drops the packet silently, and packets of any other
            // length or header byte are ignored.
            int checkSum = 0x00;
            for (int i = 0; i < 12; i++) {
                checkSum += data[i];
                if (i > 0 && i < 11) spo2Entity.POINT.add((int) data[i]);
            }
            checkSum = checkSum & 0xFF;
            if (data[12] == (byte) checkSum) {
                callBack(StatusConstant.BLE_MEASURE_SPO2_WAVE, spo2Entity);
            }
        }

    }
}
