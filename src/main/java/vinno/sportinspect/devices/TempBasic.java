/*
 * Shared connect-and-subscribe path for Bluetooth thermometers. A subclass fills SERVER_UUID and
 * CHARACTERISTICS_UUID and then calls this BLUETOOTH_CONNECT, which lets the base class connect
 * and, for flag 0, enables indications on that characteristic. Every indicated packet is handed to
 * the subclass's parseData. A failed subscription stops the indication, disconnects and reports
 * BLE_REGISTER_NOTIFY_FAIL.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.json.JSONObject;

import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * 体温基类
 */
@Keep
public abstract class TempBasic extends BaseDevices {
    /**
     * Each subclass assigns these before calling super.BLUETOOTH_CONNECT. They are read when the
     * indication is enabled and again when it is stopped after a failure, so they must already
     * hold the device's UUIDs by then.
     */
    protected String SERVER_UUID;
    protected String CHARACTERISTICS_UUID;

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        super.BLUETOOTH_CONNECT(data);
        connect(mac, (bluetoothDevices, flag) -> {
            if (flag == 0) notifyDataChange(bluetoothDevices);
        });
    }


    /**
     * Uses indication rather than notification; the failure branch undoes the subscription before
     * disconnecting, so no callback is left registered for a dropped device.
     */
    private void notifyDataChange(BleDevice bluetoothDevices) {
        BleManager
                .getInstance()
                .indicate(bluetoothDevices,
                        SERVER_UUID,
                        CHARACTERISTICS_UUID,
                        new BleIndicateCallback() {
                            @Override
                            public void onIndicateSuccess() {
                                LogUtil.d("vinno==>打开通知操作成功 ");
                            }

                            @Override
                            public void onIndicateFailure(BleException exception) {
                                // 打开通知操作失败
                                LogUtil.d("vinno==>onIndicateFailure ");
                                BleManager.getInstance().stopIndicate(bluetoothDevices, SERVER_UUID, CHARACTERISTICS_UUID);
                                disConnectDevice();
                                callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // 打开通知后，设备发过来的数据将在这里出现
                                LogUtil.d("vinno==>onCharacteristicChanged ");
                                parseData(data);
                            }
                        });
    }
}
