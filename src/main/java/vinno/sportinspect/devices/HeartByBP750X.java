/*
 * Drives a heart monitor over BLE: after connecting it subscribes to characteristic 2a36, sends a
 * standby command, and decodes each notified packet with BTUtils.functionBLE. Realtime packets
 * stream heart rate and ECG samples to the caller as they arrive. Header packets deliver the
 * finished measurement with a rate class and rhythm flags, or a noise status. The two paths
 * coordinate through newMeasure and the static GlobalCache fields: the first realtime packet
 * resets the ECG counters and opens a measurement, and the first accepted result closes it.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;

import org.json.JSONObject;

import vinno.sportinspect.bean.HeartEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;
import vinno.sportinspect.utils.vian.BTUtils;
import vinno.sportinspect.utils.vian.DataList;
import vinno.sportinspect.utils.vian.GlobalCache;
import vinno.sportinspect.utils.vian.RecordList;
import vinno.sportinspect.utils.vian.VianConstant;

@Keep
public class HeartByBP750X extends BaseDevices {

    /**
     * Set when the next realtime packet should start a new measurement; that packet clears it, and
     * it is set again once a result for the measurement is accepted.
     */
    private boolean newMeasure = true;
    /**
     * The last accepted measurement record, replaced in onResult.
     */
    private RecordList rec_n = new RecordList();

    @Override
    public void BLUETOOTH_CONNECT(JSONObject jsStr) {
        super.BLUETOOTH_CONNECT(jsStr);
        // Notifications are only set up when the connect callback passes isFirst as 0.
        connect(mac, (bleDevice, isFirst) -> {
            if (isFirst == 0) {
                notifyDataChange(bleDevice);
            }
        });
    }

    @Override
    public void parseData(byte[] data) {
        // Bytes are widened with their sign kept, so 0xFF reaches BTUtils as -1, not 255.
        int[] value = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            value[i] = data[i];
        }

        DataList res = BTUtils.functionBLE(value);
        int format = res.rformat;
        // Packets of any other format are ignored.
        if (format == VianConstant.BT_MEASURE) {
            // 实时测量心电/心率
            onRealtimeMeasure(res);
        } else if (format == VianConstant.BT_HEADER) {
            // 设备状态/测量结果
            onResult(res);
        }
    }

    private void notifyDataChange(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                "0000a000-0000-1000-8000-00805f9b34fb",
                "00002a36-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("=============onNotifySuccess");
                        // Standby is the first command sent once notifications are enabled.
                        standby();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("=============onNotifyFailure" + exception.getDescription() + "==" + exception.toString());
                        BleManager.getInstance().stopNotify(bleDeviceConnection, "0000a000-0000-1000-8000-00805f9b34fb", "00002a36-0000-1000-8000-00805f9b34fb");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseData(data);
                    }
                }
        );
    }

    /**
     * Commands are 20-byte arrays: byte 0 stays 0, byte 1 holds the command, and arguments start
     * at byte 2.
     */
    private void standby() {
        LogUtil.i("Standby");
        byte[] data = new byte[20];
        // 进入待机
        data[1] = VianConstant.BT_STANDBY;
        sendCommandData(data);
    }

    private void deleteUser(int user) {
        LogUtil.i("Delete user " + user);
        byte[] data = new byte[20];

        data[1] = VianConstant.BT_ERASE_FLASH; // 删除用户的记录
        // Only users 1 and 2 select an erase target; any other number leaves byte 2 as 0.
        if (user == 1) {
            data[2] = VianConstant.BT_ERASE_USER1;
        } else if (user == 2) {
            data[2] = VianConstant.BT_ERASE_USER2;
        }
        sendCommandData(data);
    }

    public void downloadFile(RecordList header) {
        // 下载文件
        int userMode = header.UserMode;
        int headerSeq = header.Seq;
        int downloadBufSeq = 1;

        byte[] data = new byte[20];
        data[1] = VianConstant.BT_DOWNLOAD;

        data[2] = VianConstant.BT_DOWNLOAD_RAWD;
        // The byte casts keep only the low 8 bits, so a header Seq of 300 is sent as 44; the
        // buffer sequence always starts at 1.
        data[3] = (byte) userMode;
        data[4] = (byte) headerSeq;
        data[5] = (byte) downloadBufSeq;

        sendCommandData(data);
    }

    /**
     * Writes to characteristic 2a37 of the same service; write results are only logged.
     */
    private void sendCommandData(byte[] data) {
        BleManager.getInstance().write(
                bleDeviceConnection,
                "0000a000-0000-1000-8000-00805f9b34fb",
                "00002a37-0000-1000-8000-00805f9b34fb",
                data,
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


    // 实时测量心电/心率
    private void onRealtimeMeasure(DataList res) {
        // The first realtime packet after a result resets the shared ECG counters and marks a
        // measurement as in progress, which onResult requires before it accepts a result.
        if (newMeasure) {
            newMeasure = false;

            GlobalCache.ecgCount = 0;
            GlobalCache.ecgReadPosition = 0;
            GlobalCache.Measure_Header = true;  // 新的测量
        }
        // Takes a snapshot of the sample count, so the drain loop stops at the count present when
        // this packet is handled.
        int ecgCount = GlobalCache.ecgCount;

        int ChannelNo;
        int HeartRate = 0;

        HeartEntity ret = new HeartEntity();
        // measured holds four channel/value pairs in indexes 0 to 7; i steps over each channel
        // number, and its value is read at i+1.
        for (int i = 0; i < 8; i += 2) {
            ChannelNo = res.measured[i];

            if (ChannelNo == VianConstant.CH_HR) {
                HeartRate = res.measured[i + 1];
                // A heart rate of 0 or less is not reported.
                if (HeartRate > 0) {
                    ret.HR = HeartRate;
                    ret.POINT = new ArrayList<>();
                    callBack(StatusConstant.BLE_MEASURE_HEART_VALUE, ret);
                }
            } else if (ChannelNo == VianConstant.CH_ECG) {
                // Forwards each raw ECG sample not yet sent and advances the shared read position,
                // so each sample goes out once. For example, with position 10 and count 16,
                // samples 10 to 15 are added and the position ends at 16.
                for (int seek = GlobalCache.ecgReadPosition; seek < ecgCount; seek++) {
                    short data = GlobalCache.ecg_rawData[seek];
                    ret.POINT.add(data);
                    ++GlobalCache.ecgReadPosition;
                }
                // ECG callbacks carry HR 0; when an HR pair came earlier in the same packet, they
                // reuse that entity and its point list.
                ret.HR = 0;
                callBack(StatusConstant.BLE_MEASURE_HEART_VALUE, ret);
            }

        }
    }

    // 收到测量结果
    private void onResult(DataList res) {
        int bpCmd = res.rbpCmd;
        // A result is accepted only once per measurement: the first realtime packet sets
        // Measure_Header and this branch clears it, so later result packets are dropped until the
        // next measurement.
        if (bpCmd < 5 && GlobalCache.Measure_Header) {
            newMeasure = true;
            // 收到测量结果
            GlobalCache.Measure_Header = false;
            rec_n = res.record;

            // Records with AnalysisType 39 produce no callback.
            if (rec_n.AnalysisType != 39) {
                if (rec_n.Noise == 0) {
                    HeartEntity ret = new HeartEntity();  // 没有噪声
                    ret.HR = rec_n.BPHeartRate;
                    // Rates below 60 are SLOW, rates above 100 are HIGH, and the rest are NORMAL;
                    // 58 gives SLOW and 100 gives NORMAL.
                    if (rec_n.BPHeartRate < 60) {
                        ret.ANALYSIS.add("SLOW");
                    } else if (rec_n.BPHeartRate > 100) {
                        ret.ANALYSIS.add("HIGH");
                    } else {
                        ret.ANALYSIS.add("NORMAL");
                    }
                    if (rec_n.Rhythm == 1) {
                        ret.ANALYSIS.add("RHYTHM");
                    }
                    if (rec_n.Pause == 1) {
                        ret.ANALYSIS.add("PAUSE");
                    }

                    // 分析其他状态
                    if (rec_n.Rhythm == 0 && rec_n.Waveform == 0 && rec_n.Pause == 0 && rec_n.BradycardiaValue == 0 && rec_n.TachycardiaValue == 0) {
                        ret.ANALYSIS.add("OK");
                    }
                    callBack(StatusConstant.BLE_MEASURE_HEART_RESULT, ret);
                } else {
                    // 有噪声
                    callBack(StatusConstant.BLE_MEASURE_NOISE);
                }
            }
        }
    }
}
