/*
 * Drives a blood-pressure device over FastBle using fixed command frames. BLUETOOTH_CONNECT
 * connects to mac through the inherited connect and, when its callback reports isFirst as 0,
 * subscribes to notifications on characteristic ffe1 of service ffe0. Every notified frame is
 * decoded by parseData and reported through callBack with a status constant and, for data frames,
 * a parsed entity. Command methods build a frame with NibpAoj30bUtils.getCmdNibp and send it to
 * ffe2 through write, which uses the inherited bleDeviceConnection, so commands need a completed
 * connection. Replies to those commands come back asynchronously through parseData, not through
 * write.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Arrays;

import org.json.JSONObject;

import vinno.sportinspect.bean.ErrorEntity;
import vinno.sportinspect.bean.NibpEntity;
import vinno.sportinspect.bean.NibpSystemInfo;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.devices.parse.NibpAoj30bUtils;
import vinno.sportinspect.utils.Utils;
import vinno.sportinspect.utils.log.LogUtil;

@Keep
public class NibpByAOJ30B extends BaseDevices {


    @Override
    public void BLUETOOTH_CONNECT(JSONObject params) {
        super.BLUETOOTH_CONNECT(params);
        // Notifications are registered only when isFirst is 0; for any other value this callback
        // sets up nothing.
        connect(mac,(bleDevice,isFirst)->{
            if(isFirst==0){
                notifyDataChange(bleDevice);
            }
        });
    }

    private void notifyDataChange(BleDevice bleDevice){
        BleManager.getInstance().notify(
                bleDevice,
                "0000ffe0-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("vinno==>BleManager--->" + " indicate success");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("vinno==>BleManager--->" + " indicate fail ---   " + exception.getDescription());
                        // On failure the subscription is stopped and the device disconnected
                        // before BLE_REGISTER_NOTIFY_FAIL is reported, so the caller learns of the
                        // failure only after the connection state is already torn down.
                        BleManager.getInstance().stopNotify(
                                bleDevice,
                                "0000ffe0-0000-1000-8000-00805f9b34fb",
                                "0000ffe1-0000-1000-8000-00805f9b34fb");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseData(data);
                    }
                });
    }

    /**
     * Each command produces two reports over time: BLE_ACTION_CMD_SEND_SUCC or
     * BLE_ACTION_CMD_SEND_ERR here for the write itself, then the device's reply through
     * parseData.
     */
    public void write(byte[] writeData) {
        BleManager.getInstance().write(bleDeviceConnection,
                "0000ffe0-0000-1000-8000-00805f9b34fb",
                "0000ffe2-0000-1000-8000-00805f9b34fb",
                writeData,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.d("=============" + "write success");
                        callBack(StatusConstant.BLE_ACTION_CMD_SEND_SUCC);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.d("=============" + "write fail");
                        callBack(StatusConstant.BLE_ACTION_CMD_SEND_ERR);
                    }
                });
    }

    @Override
    public void parseData(byte[] data) {
        // Checks run in a fixed order: the checksum first, then exact matches against the invalid,
        // busy and success reply frames, then dispatch on the command byte at data[3]. A fixed
        // reply is therefore reported as its own status even if its data[3] equals one of the
        // dispatch codes.
        LogUtil.d("vinno==>BleManager--->" + " indicate data ---   " + Utils.bytesToHex(data));
        boolean ispass = NibpAoj30bUtils.isCheckPass(data);
        if (!ispass) {
            //验证错误
            callBack(StatusConstant.BLE_ACTION_CMD_CHECK_FAIL);
            return;
        }
        boolean isInvalid = Arrays.equals(NibpAoj30bUtils.CMD_EXECU_INVALID, data);
        if (isInvalid) {
            callBack(StatusConstant.BLE_ACTION_CMD_INVALID);
            return;
        }
        boolean isBusy = Arrays.equals(NibpAoj30bUtils.CMD_EXECU_BUSY, data);
        if (isBusy) {
            callBack(StatusConstant.BLE_ACTION_CMD_BUSY);
            return;
        }
        boolean isSuccess = Arrays.equals(NibpAoj30bUtils.CMD_EXECU_SUCCESS, data);
        if (isSuccess) {
            callBack(StatusConstant.BLE_ACTION_CMD_SUCCESS);
            return;
        }
        // Frames whose data[3] matches no branch are ignored.
        if (data[3] == (byte) 0xD8) {
            NibpSystemInfo nibpSystemInfo = NibpAoj30bUtils.getSysInfo(data);
            callBack(StatusConstant.BLE_ACTION_CMD_SYSTEM_INFO, nibpSystemInfo);
        } else if (data[3] == (byte) 0xCB) {
            NibpEntity nibpEntity = NibpAoj30bUtils.getRuntimeData(data);
            callBack(StatusConstant.BLE_ACTION_CMD_RUNTIME_DATA, nibpEntity);
        } else if (data[3] == (byte) 0xCC) {
            //血压错误编码1-7
            if (data[4] >= 0x1 && data[4] <= 0x07) {
                ErrorEntity errorEntity = NibpAoj30bUtils.getErrorMsg(data[4] & 0XFF);
                callBack(StatusConstant.BLE_ACTION_CMD_MEASURE_ERR, errorEntity);
            } else {
                NibpEntity nibpEntity = NibpAoj30bUtils.getMeasureData(data);
                callBack(StatusConstant.BLE_ACTION_CMD_MEASURE_DATA, nibpEntity);
            }
        } else if (data[3] == (byte) 0xD7) {
            // Only an exact match with CMD_NO_NIBP_DATA means no data. Every other D7 frame is
            // reported as a delete success.
            if (Arrays.equals(data, NibpAoj30bUtils.CMD_NO_NIBP_DATA)) {
                callBack(StatusConstant.BLE_ACTION_CMD_NO_NIBP_DATA);
            } else {
                callBack(StatusConstant.BLE_ACTION_CMD_DEL_SUCCESS);
            }
        } else if (data[3] == (byte) 0xD6) {
            // A six-byte D6 frame carries no serial number, and longer frames go to getSN.
            if (data.length == 6) {
                //未获取到sn
                callBack(StatusConstant.BLE_ACTION_CMD_NOMUMBER_SN);
            } else {
                //获取到sn
                NibpSystemInfo nibpSystemInfo = NibpAoj30bUtils.getSN(data);
                callBack(StatusConstant.BLE_ACTION_CMD_MUMBER_SN, nibpSystemInfo);
            }
        }
    }



    // 时间同步
    public void TIME_SYSNC(JSONObject params) {
        // getCmdNibp turns the command code into the frame that is written.
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xB1);
        write(data);
    }

    // 自检命令
    public void CHECK_NIBP(JSONObject params) {
        LogUtil.d("check nibp");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xB0);
        write(data);
    }

    /**
     * Writes no frame and only reports BLE_SUPPORT_FUNCTION, so no start command is sent from
     * here.
     */
    public void START_NIBP(JSONObject params) {
        LogUtil.d("start measure");
        callBack(StatusConstant.BLE_SUPPORT_FUNCTION);
    }

    // 停止
    public void STOP_NIBP(JSONObject params) {
        LogUtil.d("stop measure");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xC1);
        write(data);
    }

    // 停止声音
    public void STOP_PLAY_SOUND(JSONObject params) {
        LogUtil.d("stop voice");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xC2);
        write(data);
    }

    // 关机
    public void CLOSE_NIBP(JSONObject params) {
        LogUtil.d("close nibp");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xD0);
        write(data);
    }

    // 序列号
    public void NIBP_SERIAL_NUMBER(JSONObject params) {
        LogUtil.d("serial number");
        // parseData treats a frame with data[3] equal to 0xD6 as the serial-number answer.
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xD6);
        write(data);
    }

    //查询用户1的记录
    public void QUERY_USER_ONE(JSONObject params) {
        LogUtil.d("user1 result");
        // Records requested by the query commands arrive through parseData. Every command method
        // in this class ignores its params argument.
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xF1);
        write(data);
    }

    //查询用户2的记录
    public void QUERY_USER_TWO(JSONObject params) {
        LogUtil.d("user2 result");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xF2);
        write(data);
    }

    //查询所有已登录用户记录
    public void QUERY_USER_ALL(JSONObject params) {
        LogUtil.d("user all result");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xF3);
        write(data);
    }

    //删除用户1数据
    public void DEL_USER_ONE(JSONObject params) {
        LogUtil.d("user1 result");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xE1);
        write(data);
    }

    //删除用户2数据
    public void DEL_USER_TWO(JSONObject params) {
        LogUtil.d("user2 result");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xE2);
        write(data);
    }

    //删除所有用户数据
    public void DEL_USER_ALL(JSONObject params) {
        LogUtil.d("user all result");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xE3);
        write(data);
    }

    //离线数据
    public void USER_DATA_CALLBACK(JSONObject params) {
        LogUtil.d("offline data");
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xFE);
        write(data);
    }

    //NIBP 系统信息查询命令
    public void QUERY_SYSTEM_INFO(JSONObject params) {
        LogUtil.d("system info");
        // parseData routes frames with data[3] equal to 0xD8 to getSysInfo.
        byte[] data = NibpAoj30bUtils.getCmdNibp((byte) 0xD8);
        write(data);
    }
}
