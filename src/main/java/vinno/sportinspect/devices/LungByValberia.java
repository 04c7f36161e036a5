/*
 * Connects to a spirometer and turns its stored test into a LungMeasureResult. BLUETOOTH_CONNECT
 * creates the ValberiaSdk on first use, then startConnectBle scans, connects and, once connected,
 * asks the SDK for data. The SDK answers through the OnOperateListener set in initSdk, which feeds
 * parseData(ResultData). The flags isScaning, isConnecting and isConnected, together with
 * bluetoothDevice, stop a second call from starting a parallel scan or connection.
 * disConnectDevice resets all of them and drops sdk, so the next connect builds a fresh one;
 * status and results reach callBack only through messages posted to handler.
 */
package vinno.sportinspect.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.valberia.sp.code.bean.DeviceType;
import com.valberia.sp.code.bean.FVCData_BEXP;
import com.valberia.sp.code.bean.PredictedValues_BEXP;
import com.valberia.sp.code.bean.ResultData;
import com.valberia.sp.code.callback.BleScanCallback;
import com.valberia.sp.code.callback.OnOperateListener;
import com.valberia.sp.code.connect.ValberiaSdk;

import org.json.JSONObject;

import vinno.sportinspect.bean.LungMeasureResult;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.minterface.OpenBluetoothListener;
import vinno.sportinspect.sdk.VinnnoVnoteSdk;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * Drives a Valberia spirometer through ValberiaSdk. It scans for a device whose name contains
 * device.bleName and whose address equals mac, then connects to it. Results are posted through
 * handler, which hands them to callBack on the handler's thread.
 */
@Keep
public class LungByValberia extends BaseDevices {
    private ValberiaSdk sdk;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set true only by connect status 3, and cleared by any other status and by disConnectDevice.
     * While it is true, startConnectBle skips scanning and reports success at once.
     */
    boolean isConnected = false;//true:连接过了
    /**
     * Stays set for the whole scan window, and while it is set startConnectBle returns without
     * calling its listener.
     */
    private boolean isScaning = false;//正在扫描设备


    /**
     * Each call asks for data again: if the device is already connected, the listener fires at
     * once and sdk.getData runs without a new scan. The getData result is not returned here; it
     * arrives in OnOperateListener.onSuccess with operate 1.
     */
    @Override
    public void BLUETOOTH_CONNECT(JSONObject params) {
        super.BLUETOOTH_CONNECT(params);
        if (sdk == null) {
            initSdk();
        }
        startConnectBle(isOpen->{
            sdk.getData();
        });
    }

    void startConnectBle(final OpenBluetoothListener openBluetoothListener) {
        // A call made during a scan or a connection attempt is dropped without invoking the
        // listener, so BLUETOOTH_CONNECT then requests no data.
        if (isConnecting || isScaning) {
            return;
        }
        if (isConnected) {
            openBluetoothListener.onOpenBluetoothListener(true);
            return;
        }
        // Cleared again only in onScanError, onScanComplete and disConnectDevice. bluetoothDevice is
        // cleared so that onScanComplete sees only what this scan matched.
        bluetoothDevice = null;
        isScaning = true;
        sdk.startLeScan(new BleScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(BluetoothDevice foundDevice, int rssi, byte[] scanRecord) {
                LogUtil.d("BleManager->onScanResult==" + foundDevice.getName()+"=="+foundDevice.getAddress());
                // Results arrive once per advertisement, and a device must pass both the name test
                // and the address test before a connect starts.
                if (foundDevice != null && foundDevice.getName() != null &&
                        (foundDevice.getName().contains(device.bleName))) {
                    // isConnecting stops a second advertisement from the same device from starting
                    // another connect before the first reports a status. bluetoothDevice is set
                    // before stopLeScan, so a following onScanComplete sees a match and posts no
                    // BLE_NOTFOUND.
                    if (!isConnecting && foundDevice.getAddress().equals(mac)) {
                        LogUtil.d("BleManager->获取结果" + foundDevice.getAddress() + "==" + foundDevice.getName());
                        bluetoothDevice = foundDevice;
                        isConnecting = true;
                        // 找到目标设备后停止搜索
                        sdk.stopLeScan();
                        sdk.connect(foundDevice, status -> {
                            LogUtil.d("BleManager->连接状态" + status);
                            // Cleared on every status, so a failed or dropped connection lets a
                            // new startConnectBle proceed.
                            isConnecting = false;
                            // Status 3 is the only connected state. Statuses 4 to 7 post
                            // BLE_DISCONNECT and any other value posts BLE_CONNECT_FAIL; for
                            // example, status 2 gives BLE_CONNECT_FAIL.
                            switch (status) {
                                case 3:
                                    isConnected = true;
                                    // BLE_CONNECT_SUCCESS is posted only when a listener was
                                    // passed. This listener call is what triggers sdk.getData from
                                    // BLUETOOTH_CONNECT.
                                    if (openBluetoothListener != null && isConnected) {
                                        openBluetoothListener.onOpenBluetoothListener(true);
                                        handler.obtainMessage(StatusConstant.BLE_CONNECT_SUCCESS).sendToTarget();
                                        LogUtil.d("BleManager->连接成功");
                                    }
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    isConnected = false;
                                    handler.obtainMessage(StatusConstant.BLE_DISCONNECT).sendToTarget();
                                    break;
                                default:
                                    isConnected = false;
                                    handler.obtainMessage(StatusConstant.BLE_CONNECT_FAIL).sendToTarget();
                                    break;
                            }
                        });

                    }
                }
            }

            @Override
            public void onScanError(int errorCode) {
                LogUtil.d("BleManager->onScanError" + errorCode);
                isScaning = false;
                if (errorCode == 0) {
                    handler.obtainMessage(StatusConstant.BLE_NO_SUPPORT).sendToTarget();
                } else if (errorCode == 1) {
                    handler.obtainMessage(StatusConstant.BLE_NO_OPEN).sendToTarget();
                } else {
                    handler.obtainMessage(StatusConstant.BLE_NOTFOUND).sendToTarget();
                }
            }

            @Override
            public void onScanComplete() {
                isScaning = false;
                LogUtil.d("BleManagerrr->onScanComplete");
                // 没搜索到目标设备
                if (bluetoothDevice == null) {
                    LogUtil.d("BleManagerr->onScanComplete，没对象");
                    handler.obtainMessage(StatusConstant.BLE_NOTFOUND).sendToTarget();
                }

            }
        }, 15000);

    }

    void initSdk() {
        sdk = new ValberiaSdk(VinnnoVnoteSdk.getInstance().getContext());
        sdk.init(true);
        sdk.setConnectTimeout(15 * 1000);
        // The listener is set once per sdk instance, and because disConnectDevice nulls sdk, it is
        // attached again on the next BLUETOOTH_CONNECT.
        sdk.setOnOperateListener(new OnOperateListener() {
            @Override
            public void onSuccess(int operate, ResultData resultData) {
                // Operate 1 is the getData reply and goes to parseData. Operates 0 and 2 are only
                // logged, so a successful deleteData produces no message.
                switch (operate) {
                    case 0:
                        LogUtil.d("BleManager->set params success");
                        break;
                    case 1:
                        parseData(resultData);
                        break;
                    case 2:
                        LogUtil.d("BleManager->delete data success");
                        break;
                }
            }

            @Override
            public void onFail(int operate, int errorCode) {
                LogUtil.d("BleManager->设置参数错误==operate：" + operate);
                switch (operate) {
                    case 0:
                        LogUtil.d("BleManager->设置参数错误");
                        break;
                    case 1:
                        LogUtil.d("BleManager->获取测量数据失败，请重试");
                        break;
                    case 2:
                        LogUtil.d("BleManager->删除数据错误");
                        break;
                }
                // Any failed operation posts BLE_MEASURE_LUNG_FAIL. This includes a failed
                // deleteData issued after a measurement was already posted as a success, so a
                // caller can see a success followed by a fail.
                handler.obtainMessage(StatusConstant.BLE_MEASURE_LUNG_FAIL).sendToTarget();
            }

            @Override
            public void onDataInformation(int number) {
                // The count is only logged and is not passed on.
                LogUtil.d("BleManager->获取病例个数：" + number);
            }
        });


    }

    @Override
    public void parseData(byte[] data) {

    }

    /**
     * Only SP70BEXP and SP80BEXP results are mapped, and for any other device type no message is
     * posted. A null resultData posts BLE_NODATA_MEASURE_LUNG.
     */
    public void parseData(ResultData resultData) {
        if (resultData != null) {
            DeviceType deviceType = resultData.getDeviceType();
            LogUtil.d("BleManager->deviceType:" + deviceType);
            LungMeasureResult result = new LungMeasureResult();
            if (deviceType == DeviceType.SP70BEXP || deviceType == DeviceType.SP80BEXP) {
                // Predicted values are optional: when they are absent, the _PRE fields keep their
                // defaults and the measurement is still posted.
                if (resultData.getPredictedValues_BEXP() != null) {   //预测值数据
                    PredictedValues_BEXP predictedValues_BEXP = resultData.getPredictedValues_BEXP();
                    result.FVC_PRE = predictedValues_BEXP.getFVC();
                    result.FEV1_PRE = predictedValues_BEXP.getFEV1();
                    result.FEV1_FVC_PRE = predictedValues_BEXP.getFEV1_FVC();
                    result.PEF_PRE = predictedValues_BEXP.getPEF();
                    result.FEF25_PRE = predictedValues_BEXP.getFEF25();
                    result.FEF50_PRE = predictedValues_BEXP.getFEF50();
                    result.FEF75_PRE = predictedValues_BEXP.getFEF75();
                    result.FEF2575_PRE = predictedValues_BEXP.getFEF2575();

                }
                if (resultData.getFVCDatas_BEXP() != null && resultData.getFVCDatas_BEXP().size() > 0) {  //测量的肺功能数据
                    // Only the last entry of the list is reported; with three stored tests, for
                    // example, that is index 2.
                    FVCData_BEXP fvcData_BEXP = resultData.getFVCDatas_BEXP().get(resultData.getFVCDatas_BEXP().size() - 1);
                    // Date parts become strings by concatenation with an empty string, so a month
                    // of 3 gives "3" with no zero padding.
                    result.YEAR = fvcData_BEXP.getYear() + "";
                    result.MONTH = fvcData_BEXP.getMonth() + "";
                    result.DAY = fvcData_BEXP.getDay() + "";
                    result.HOUR = fvcData_BEXP.getHour() + "";
                    result.MINUTE = fvcData_BEXP.getMinute() + "";
                    result.SECOND = fvcData_BEXP.getSecond() + "";
                    result.FVC = fvcData_BEXP.getFVC();
                    result.FEV1 = fvcData_BEXP.getFEV1();
                    result.FEV1_FVC = fvcData_BEXP.getFEV1_FVC();
                    result.PEF = fvcData_BEXP.getPEF();
                    result.FEF25 = fvcData_BEXP.getFEF25();
                    result.FEF50 = fvcData_BEXP.getFEF50();
                    result.FEF75 = fvcData_BEXP.getFEF75();
                    result.FEF2575 = fvcData_BEXP.getFEF2575();
                    // The result is posted before deleteData is issued, and the delete's outcome
                    // comes back through onSuccess or onFail with operate 2.
                    handler.obtainMessage(StatusConstant.BLE_MEASURE_LUNG_SUCCESS, result).sendToTarget();
                    // 删除历史数据
                    sdk.deleteData();
                    LogUtil.d("BleManager->删除历史数据");
                } else {
                    handler.obtainMessage(StatusConstant.BLE_NODATA_MEASURE_LUNG).sendToTarget();
                }
            }


        } else {
            handler.obtainMessage(StatusConstant.BLE_NODATA_MEASURE_LUNG).sendToTarget();
        }
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so an
     * instance must be created on a thread with a Looper, and callBack runs on that thread.
     * Messages that carry an obj use the two-argument callBack; all others use the status-only
     * form.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                callBack(message.what);
            } else {
                callBack(message.what, message.obj);
            }
            return false;
        }
    });

    @Override
    public void disConnectDevice() {
        if (sdk != null) {
            sdk.stopLeScan();
            sdk.disconnect();
            // sdk is nulled so the next BLUETOOTH_CONNECT goes through initSdk again.
            sdk=null;
        }
        super.disConnectDevice();

        // Resetting every flag lets the next startConnectBle begin a fresh scan instead of
        // returning early.
        isConnecting = false;
        isConnected = false;
        isScaning = false;
        bluetoothDevice = null;
    }

    @Override
    public boolean isConnected() {
        // Asks FastBle's BleManager by address rather than ValberiaSdk or the isConnected field. It
        // returns false until a scan has matched a device.
        if (bluetoothDevice != null) {
            LogUtil.d("判断是否连接");
            return BleManager.getInstance().isConnected(bluetoothDevice.getAddress());
        }
        return false;
    }
}
