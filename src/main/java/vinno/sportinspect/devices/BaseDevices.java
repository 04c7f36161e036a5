/*
 * Base for the BLE measuring devices: operation() takes an action name and a JSON params object,
 * stores the "DEVICE" entry as the current device, then calls by reflection the method of that
 * same name, taking a JSONObject, on the concrete subclass. Connecting runs through the fastble
 * BleManager: connect() either reports an existing link or hands over to goConnect(), whose
 * callback keeps isConnecting and bleDeviceConnection up to date. Status reports and results reach
 * the listener through callBack(), tagged with the current device's PROJECT_MODEL_VALUE and model.
 * Subclasses turn raw notification bytes into results in parseData().
 */
package vinno.sportinspect.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vinno.sportinspect.bean.Device;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.minterface.OnBleConnectSuccessListener;
import vinno.sportinspect.minterface.OnBleMeasureResultListener;
import vinno.sportinspect.utils.JSONUtil;
import vinno.sportinspect.utils.MeasureResultUtils;
import vinno.sportinspect.utils.log.LogUtil;

@Keep
public abstract class BaseDevices {
    protected String mac;
    /**
     * Set only in onConnectSuccess and cleared in disConnectDevice(); subclasses use it as the
     * target of their notify, indicate and write calls.
     */
    protected BleDevice bleDeviceConnection;//连接的蓝牙
    protected OnBleMeasureResultListener onBleMeasureResultListener;
    /**
     * Raised in onStartConnect, lowered by the other three connect callbacks and by
     * disConnectDevice(); while raised, connect() returns without reporting anything.
     */
    protected  boolean isConnecting = false;//标记正在连接
    /**
     * Replaced by each operation() call that carries a usable DEVICE entry.
     */
    protected Device device = new Device();
    /**
     * A MAC counts as bound unless the system reports BOND_NONE, so a device still in BOND_BONDING
     * passes; null, empty, the text "null" and the all-zero address return false before any
     * adapter lookup.
     */
    @SuppressLint("MissingPermission")
    public boolean isBound(String mac) {
        if (mac == null || StringUtils.isEmpty(mac) || mac.equals("null") || mac.equals("00:00:00:00:00:00")) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            LogUtil.d("vinno==>未绑定,请先綁定");
            return false;
        }
        return true;
    }
    /**
     * Reports the names of the device operation() last set; before that, the names are null.
     */
    public void callBack(int status) {
        if (onBleMeasureResultListener != null) {
            onBleMeasureResultListener.onMeasureResult(new MeasureResultUtils(
                    status,
                    this.device.PROJECT_MODEL_VALUE,
                    this.device.model
            ).toJSONObject());
        }
    }
    /**
     * Same report as callBack(status) with DATA attached as the result payload; nothing is sent
     * while no listener is set.
     */
    public <T> void callBack(int status, T DATA) {
        if (onBleMeasureResultListener != null) {
            onBleMeasureResultListener.onMeasureResult(new MeasureResultUtils(
                    status,
                    this.device.PROJECT_MODEL_VALUE,
                    this.device.model,
                    DATA
            ).toJSONObject());
        }
    }
    public void setOnBleMeasureResultListener(OnBleMeasureResultListener onBleMeasureResultListener) {
        this.onBleMeasureResultListener = onBleMeasureResultListener;
    }

    /**
     * Only records the MAC; subclasses override this to go on and connect. A missing "MAC" key is
     * rethrown unchecked, and when reached through operation() it arrives wrapped and is reported
     * as BLE_InvocationTargetException.
     */
    public void BLUETOOTH_CONNECT(JSONObject params) {
        try {
            this.mac = params.getString("MAC");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The second argument given to the success listener is 1 when the link already existed and 0
     * after a fresh connection from goConnect(), so subclasses can subscribe to characteristics
     * once per connection.
     */
    public void connect(String mac,  OnBleConnectSuccessListener onBleConnectSuccessListener) {
       if (isConnecting) return;
        if (BleManager.getInstance().isConnected(mac)) {
            LogUtil.d("vinno==>设备已经连接");
            callBack(StatusConstant.BLE_CONNECT_SUCCESS);
            onBleConnectSuccessListener.onBleConnectSuccess(bleDeviceConnection, 1);
        } else {
            goConnect(mac, onBleConnectSuccessListener);
        }
    }

    /**
     * Maps each BleManager connection event to a status report; only onConnectSuccess calls the
     * success listener.
     */
    void goConnect(String mac, OnBleConnectSuccessListener onBleConnectSuccessListener) {

        LogUtil.d("vinno==>BleManager---> mac："+  mac);
        BleManager.getInstance().connect(mac, new BleGattCallback() {

            @Override
            public void onStartConnect() {
                isConnecting = true;
                LogUtil.d("vinno==>BleManager---> start connect ");
                callBack(StatusConstant.BLE_CONNECTING);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                LogUtil.d("vinno==>BleManager---> connect fail："+exception.getDescription());
                isConnecting = false;
                callBack(StatusConstant.BLE_CONNECT_FAIL);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored before the listener runs so the subclass's follow-up calls, which use
                // bleDeviceConnection, reach this device.
                bleDeviceConnection = bleDevice;
                isConnecting = false;
                LogUtil.d("vinno==>BleManager---> connect success "+ bleDevice.getName()+"："+bleDevice.getMac());
                callBack(StatusConstant.BLE_CONNECT_SUCCESS);
                onBleConnectSuccessListener.onBleConnectSuccess(bleDevice, 0);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                isConnecting = false;
                LogUtil.d("vinno==>BleManager---> disconnect "+ isActiveDisConnected+" "+device.getName()+"："+device.getMac());
                callBack(StatusConstant.BLE_DISCONNECT);
            }
        });
    }

    /**
     * BLE_DISCONNECT is reported even when no connection was held.
     */
    public void disConnectDevice() {
        if (bleDeviceConnection != null) {
            LogUtil.d("断开连接");
            BleManager.getInstance().disconnect(bleDeviceConnection);
            BleManager.getInstance().removeConnectGattCallback(bleDeviceConnection);
            bleDeviceConnection = null;
        }
        callBack(StatusConstant.BLE_DISCONNECT);
        isConnecting = false;
    }

    /**
     * With no stored device the answer is false without asking BleManager.
     */
    public boolean isConnected() {
        if (bleDeviceConnection != null) {
            LogUtil.d("判断是否连接");
            return BleManager.getInstance().isConnected(bleDeviceConnection.getMac());
        }
        return false;
    }

    public abstract void parseData(byte[] bytes);

    public void operation(String action, JSONObject params) {
        JSONObject DEVICE = null;
        Device _device = null;
        // A missing DEVICE entry throws JSONException, which is swallowed so _device stays null
        // and the PARAMS_ERROR branch below handles it.
        try {
            DEVICE = params.getJSONObject("DEVICE");
            _device = JSONUtil.DeserializeObject(DEVICE.toString(), Device.class);
        } catch (JSONException e) {
        }
        // On PARAMS_ERROR the previous device stays in place and no action runs.
        if (_device == null) {
            this.callBack(StatusConstant.PARAMS_ERROR);
            return;
        } else {
            this.device = _device;
        }
        LogUtil.d("vinno==>operation:" + action+" params:"+params.toString());
        try {
            // getDeclaredMethod sees only methods declared on the runtime subclass itself, so an
            // action that subclass merely inherits ends in BLE_SUPPORT_METHOD.
            Method method = this.getClass().getDeclaredMethod(action, JSONObject.class);
            method.invoke(this, params);
        } catch (java.lang.IllegalAccessException e) {
            this.callBack(StatusConstant.BLE_IllegalAccessException);
        } catch (java.lang.reflect.InvocationTargetException e) {
            this.callBack(StatusConstant.BLE_InvocationTargetException);
        } catch (java.lang.NoSuchMethodException e) {
            this.callBack(StatusConstant.BLE_SUPPORT_METHOD);
        }
    }
}
