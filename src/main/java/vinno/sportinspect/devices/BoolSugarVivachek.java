/*
 * Connects to a blood glucose meter over BLE, subscribes to its notify characteristic, and turns
 * its replies into callBack events. Once notifications are enabled it writes a set-time command.
 * Each notified packet is converted to unsigned ints and handed to the protocol library's shared
 * Parse singleton, which reports back through the ParseListener methods below. parseData is a
 * second route: it collects hex text in receiveBuffer and passes complete frames to a
 * BloodProtocol instance. Both routes report a reading rounded to one decimal, or a failure status
 * for values of zero or less.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.vivachek.protocol.BaseResult;
import com.vivachek.protocol.Parse;
import com.vivachek.protocol.ParseListener;
import com.vivachek.protocol.enums.TestStatusEnums;
import com.vivachek.protocol.enums.UnitEnums;
import com.vivachek.protocol.enums.WarnCodeEnums;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vinno.sportinspect.bean.BoolSugarEntity;
import vinno.sportinspect.bean.ErrorEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;
import vinno.sportinspect.utils.vivachek.BloodObserver;
import vinno.sportinspect.utils.vivachek.BloodProtocol;
import vinno.sportinspect.utils.vivachek.CmdUtil;

@Keep
public class BoolSugarVivachek extends BaseDevices implements ParseListener {

    /**
     * Registers this object as the Parse listener before connecting, so frames parsed after
     * notifications start are delivered here; notifications are only set up when the connect
     * callback passes isFirst as 0.
     */
    @Override
    public void BLUETOOTH_CONNECT(JSONObject jsStr) {
        super.BLUETOOTH_CONNECT(jsStr);
        Parse.INSTANCE.setParseListener(this);
        connect(mac, (bleDevice, isFirst) -> {
            if (isFirst == 0) {
                notifyDataChange(bleDevice);
            }
        });
    }

    /**
     * Detaches the Parse listener before the base disconnect so no parsed frames reach this object
     * after it is torn down.
     */
    @Override
    public void disConnectDevice() {
        Parse.INSTANCE.removeListener();
        super.disConnectDevice();
    }

    /**
     * Hex text of the bytes received by parseData, two uppercase digits per byte. It is replaced
     * with an empty builder when a frame is answered, a result or reminder arrives, or
     * notifications succeed or fail.
     */
    private StringBuilder receiveBuffer = new StringBuilder();
    private final BloodProtocol vcProtocol = new BloodProtocol();

    /**
     * Subscribes to the characteristic ending cdd1 of the service ending cdd0; commands go out on
     * cdd2 through write.
     */
    public void notifyDataChange(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                "0003cdd0-0000-1000-8000-00805f9b0131",
                "0003cdd1-0000-1000-8000-00805f9b0131",
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("=============onNotifySuccess");
                        receiveBuffer = new StringBuilder();
                        // The set-time command is the first thing sent once the device can answer,
                        // and the buffer is cleared first so no earlier bytes are joined to the
                        // reply.
                        write(CmdUtil.INSTANCE.setTime());
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("=============onNotifyFailure" + exception.getDescription() + "==" + exception.toString());
                        receiveBuffer = new StringBuilder();
                        // On failure the subscription is stopped, the link is dropped and the
                        // caller is told that registration failed.
                        BleManager.getInstance().stopNotify(bleDeviceConnection, "0003cdd0-0000-1000-8000-00805f9b0131", "0003cdd1-0000-1000-8000-00805f9b0131");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        if (data == null) return;
                        List<Integer> convert = new ArrayList<>();
                        for (byte datum : data) {
                            // Masking yields unsigned values, so the byte 0xF0, which is -16 as a
                            // Java byte, becomes 240.
                            convert.add(datum & 0xff);
                        }
                        // Parse errors are caught and printed so one bad packet does not break the
                        // notify callback; this includes a NumberFormatException thrown from
                        // result.
                        try {
                            Parse.INSTANCE.process(convert);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Writes one command to the cdd2 characteristic on the current connection; success and failure
     * are only logged, not reported to the caller.
     */
    public void write(byte[] writeData) {
        BleManager.getInstance().write(
                bleDeviceConnection,
                "0003cdd0-0000-1000-8000-00805f9b0131",
                "0003cdd2-0000-1000-8000-00805f9b0131",
                writeData,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.d("=============write success");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.d("=============write fail");
                    }
                });
    }

    @Override
    public void parseData(byte[] data) {
        // Each byte becomes two hex digits even when it is negative, so byte -125 appends 83.
        for (byte datum : data) {
            String tempHex = String.format("%02X", datum);
            receiveBuffer.append(tempHex);
        }
        // A frame counts as complete once the accumulated text starts with byte 7B and ends with
        // byte 7D; otherwise the bytes stay buffered for the next call.
        if (receiveBuffer.toString().startsWith("7B") && receiveBuffer.toString().endsWith("7D")) {
            LogUtil.d("=============onCharacteristicChanged==" + receiveBuffer.length() + "==" + receiveBuffer.toString());
            String s = receiveBuffer.toString();
            vcProtocol.process(s, new BloodObserver() {
                @Override
                public void sendCommand(byte[] bytes) {
                    // The frame is answered, so the reply starts a new buffer.
                    receiveBuffer = new StringBuilder();
                    write(bytes);
                    LogUtil.d("=============sendCommand");
                }

                @Override
                public void sendResult(float value, String unit) {
                    receiveBuffer = new StringBuilder();
                    LogUtil.d("=============sendResult=" + value + "==" + unit);
                    // Readings of zero or less are reported as a failed measurement instead of a
                    // value.
                    if (value <= 0) {
                        callBack(StatusConstant.BLE_MEASURE_SUGAR_FAIL);
                        return;
                    }
                    BoolSugarEntity ret = new BoolSugarEntity();
                    // Rounds to one decimal: 5.66 becomes 56.6, rounds to 57, and divides back to
                    // 5.7.
                    ret.SUGAR_VALUE = (Math.round(value * 10) / 10.0);
                    callBack(StatusConstant.BLE_MEASURE_SUGAR_SUCCESS, ret);
                }

                @Override
                public void sendToast(String remindStr) {
                    LogUtil.d("=============remindStr=" + remindStr);
                    // Only a reminder containing this phrase produces a callback, but every
                    // reminder clears the buffer.
                    if (remindStr.contains("无历史记录")) {
                        callBack(StatusConstant.BLE_MEASURE_NO_DATA);
                    }
                    receiveBuffer = new StringBuilder();
                }
            });
        }
    }

    /**
     * Forwards the meter's test status as an ErrorEntity holding the enum's code and description.
     */
    @Override
    public void status(@NonNull TestStatusEnums statusEnums) {
        ErrorEntity ret = new ErrorEntity();
        ret.CODE = statusEnums.getCode();
        ret.MSG = statusEnums.getDesc();
        callBack(StatusConstant.BLE_MEASURE_SUGAR_STATUS, ret);
    }

    /**
     * Uses the same mapping as status, except that the code comes from the warning's type.
     */
    @Override
    public void warn(@NonNull WarnCodeEnums warnCodeEnums) {
        ErrorEntity ret = new ErrorEntity();
        ret.CODE = warnCodeEnums.getType();
        ret.MSG = warnCodeEnums.getDesc();
        callBack(StatusConstant.BLE_MEASURE_SUGAR_WARN, ret);
    }

    @Override
    public void result(@NonNull BaseResult result) {
        // Parses the reported value as a double; a non-numeric value makes Double.parseDouble
        // throw, and the exception propagates to the catch around Parse.process.
        receiveBuffer = new StringBuilder();
        String strValue = result.getValue();
        double value = Double.parseDouble(strValue);
        LogUtil.d("=============sendResult=" + strValue + "==" + result.getUnitEnum());
        // Applies the same rule as sendResult: values of zero or less report failure, and others
        // are rounded to one decimal, so 6.25 gives 62.5, rounds to 63, and is reported as 6.3.
        if (value <= 0) {
            callBack(StatusConstant.BLE_MEASURE_SUGAR_FAIL);
            return;
        }
        BoolSugarEntity ret = new BoolSugarEntity();
        ret.SUGAR_VALUE = (Math.round(value * 10) / 10.0);
        callBack(StatusConstant.BLE_MEASURE_SUGAR_SUCCESS, ret);
    }

    /**
     * The remaining listener callbacks have empty bodies, so last-result, history, serial number,
     * unit, time, version, power-off, delete, code chip and reply events cause no action.
     */
    @Override
    public void lastTestResult(@NonNull BaseResult baseResult) {

    }

    @Override
    public void historyGlucose(@NonNull BaseResult result) {

    }

    @Override
    public void historyFinish() {

    }

    @Override
    public void sn(@NonNull String sn) {

    }

    @Override
    public void unit(@NonNull UnitEnums unit) {

    }

    @Override
    public void setTimeSuccess(boolean success) {

    }

    @Override
    public void deviceTime(@NonNull String time) {

    }

    @Override
    public void deviceSoftwareVersion(@NonNull String version) {

    }

    @Override
    public void devicePowerOff() {

    }

    @Override
    public void deleteHistorySuccess() {

    }

    @Override
    public void codeChip(int number) {

    }

    @Override
    public void needReply() {

    }
}
