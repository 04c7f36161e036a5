/*
 * Connects to a blood-pressure cuff over BLE and turns readings from its standard Blood Pressure
 * service into NibpEntity events. BLUETOOTH_CONNECT lets the base class resolve the device and
 * then opens a GATT link. Once connected, the service and its two characteristics are looked up
 * and the subscriptions are chained: cuff-pressure notifications first, then measurement
 * indications, which start only after the first subscription succeeds. Each incoming packet goes
 * to the shared BPMAnalyst instance, whose callbacks (installed by parseData) emit live cuff
 * pressure as runtime data and the final systolic, diastolic and pulse as measure data. A failed
 * subscription disconnects and reports BLE_REGISTER_NOTIFY_FAIL.
 */
package vinno.sportinspect.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.yuwell.analysis.BPMAnalyst;
import com.yuwell.analysis.data.bpm.BPMData;

import java.util.UUID;

import org.json.JSONObject;

import vinno.sportinspect.bean.NibpEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;
import vinno.sportinspect.utils.vian.RecordList;

@Keep
public class NibpByYE620C extends BaseDevices {

    /**
     * Filled in onConnectSuccess together with the two characteristic fields below. notifyICP and
     * indicateBPM read their UUIDs from these fields, so all three must be set before either of
     * those methods runs.
     */
    private BluetoothGattService mBpmService;
    private BluetoothGattCharacteristic mMeasurement;
    private BluetoothGattCharacteristic mICPMeasurement; //ICP
    /**
     * Taken from BPMAnalyst.getInstance() each time a packet arrives rather than at construction,
     * so it stays null until the first notification or indication.
     */
    private BPMAnalyst bpmAnalyst;
    private boolean newMeasure = true;
    private BluetoothGattCharacteristic otaCharacteristic;
    private BluetoothGattService otaService;
    private RecordList rec_n = new RecordList();

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        super.BLUETOOTH_CONNECT(data);
        // The base connect hands back the resolved device with a flag. Only flag 0 goes on to a
        // GATT connection; any other flag does nothing here.
        connect(mac, (bluetoothDevices, flag) -> {
            if (flag == 0)
                connect(bluetoothDevices);
        });
    }

    @Override
    public void parseData(byte[] data) {
        // The byte array is not read here. Each call only registers a fresh callback object on the
        // analyst, and the caller then feeds the bytes to the analyst, which decides which
        // callback fires.
        bpmAnalyst.setBMPCallbacks(new BPMAnalyst.BMPCallback() {
            @Override
            public void onMeasureStart() {
            }

            @Override
            public void onIntermediateCuffPressureRead(BluetoothDevice device, BPMData data) {
                // Intermediate cuff pressure arrives in the sbp field and becomes PRESSURE, with
                // PULSE_STATUS 1 while the pressure is above zero and the final-result fields
                // zeroed. For example, sbp 85 gives PRESSURE 85 and PULSE_STATUS 1.
                LogUtil.d("ICP：" + data.sbp);
                NibpEntity nibpEntity = new NibpEntity();
                nibpEntity.PRESSURE = data.sbp;
                nibpEntity.PULSE_STATUS = (data.sbp > 0 ? 1 : 0);
                nibpEntity.PULSE = 0;
                nibpEntity.SSY = 0;
                nibpEntity.SZY = 0;
                callBack(StatusConstant.BLE_ACTION_CMD_RUNTIME_DATA, nibpEntity);
            }

            @Override
            public void onBloodPressureMeasurementRead(BluetoothDevice device, BPMData data) {
                LogUtil.d("血压测量值：" + data.dbp + " " + data.sbp);
                NibpEntity nibpEntity = new NibpEntity();
                // For the final result the live-pressure fields are cleared, and systolic and
                // diastolic are masked to their low eight bits. A reading of 120/80 passes through
                // unchanged.
                nibpEntity.PULSE_STATUS = 0;
                nibpEntity.PRESSURE = 0;
                nibpEntity.PULSE = data.pulseRate;
                nibpEntity.SSY = data.sbp & 0xFF;
                nibpEntity.SZY = data.dbp & 0xFF;
                callBack(StatusConstant.BLE_ACTION_CMD_MEASURE_DATA, nibpEntity);
            }
        });
    }

    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                LogUtil.d("开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                LogUtil.d("连接失败");
                callBack(StatusConstant.BLE_CONNECT_FAIL);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // These are the standard Bluetooth SIG UUIDs: 0x1810 is the Blood Pressure
                // service, 0x2A35 the Blood Pressure Measurement and 0x2A36 the Intermediate Cuff
                // Pressure. The characteristics are looked up only when the service is found.
                mBpmService = gatt.getService(UUID.fromString("00001810-0000-1000-8000-00805f9b34fb"));
                if (mBpmService != null) {
                    mMeasurement = mBpmService.getCharacteristic(UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb"));
                    mICPMeasurement = mBpmService.getCharacteristic(UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb"));
                }
                // Subscriptions start with cuff pressure, and indicateBPM is called from its
                // success callback, so the second subscription begins only after the first has
                // succeeded.
                notifyICP(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            }
        });
    }

    private void notifyICP(final BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                mBpmService.getUuid().toString(),
                mICPMeasurement.getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("=============血压通知开启成功");
                        indicateBPM(bleDevice);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("=============onNotifyFailure" + exception.getDescription() + "==" + exception.toString());
                        // Cancels the cuff-pressure subscription, drops the connection and reports
                        // the failure. The measurement indication is never requested on this path.
                        BleManager.getInstance().stopNotify(bleDeviceConnection, "00001810-0000-1000-8000-00805f9b34fb", "00002A36-0000-1000-8000-00805f9b34fb");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Each ICP notification installs the analyst's callbacks through
                        // parseData first, then passes its bytes to the analyst.
                        bpmAnalyst = BPMAnalyst.getInstance();
                        parseData(data);
                        bpmAnalyst.onICPnotifyValueChanged(bleDevice.getDevice(), data);
                    }
                });
    }

    private void indicateBPM(final BleDevice bleDevice) {
        BleManager.getInstance().indicate(
                bleDevice,
                mBpmService.getUuid().toString(),
                mMeasurement.getUuid().toString(),
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        LogUtil.d("=============ICP通知开启成功");
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        LogUtil.d("=============ICP通知开启失败" + exception.toString());
                        // Same teardown as the notification failure, applied to the measurement
                        // characteristic.
                        BleManager.getInstance().stopIndicate(bleDeviceConnection, "00001810-0000-1000-8000-00805f9b34fb", "00002A35-0000-1000-8000-00805f9b34fb");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        LogUtil.d("=============onCharacteristicChanged changed");
                        // As for ICP, so a result that comes before any cuff pressure is decoded.
                        bpmAnalyst = BPMAnalyst.getInstance();
                        parseData(data);
                        bpmAnalyst.onBpmNotifyValueChanged(bleDevice.getDevice(), data);
                    }
                });
    }
}
