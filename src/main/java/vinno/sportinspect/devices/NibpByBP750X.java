/*
 * Reads blood pressure from a device that streams cuff pressure during a measurement and then
 * sends a result record. BLUETOOTH_CONNECT connects to mac and, when isFirst is 0, subscribes to
 * characteristic 2a36 of service a000; once the subscription succeeds, a one-byte standby command
 * is written to 2a37. Each notified frame is decoded by BTUtils.functionBLE and routed by its
 * format to onRealtimeMeasure or onResult. newMeasure and the static GlobalCache.Measure_Header
 * pair a run of realtime frames with one result: the first realtime frame sets the header flag,
 * and onResult accepts a record only while it is set, then clears it.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.json.JSONObject;

import vinno.sportinspect.bean.NibpEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;
import vinno.sportinspect.utils.vian.BTUtils;
import vinno.sportinspect.utils.vian.DataList;
import vinno.sportinspect.utils.vian.GlobalCache;
import vinno.sportinspect.utils.vian.RecordList;
import vinno.sportinspect.utils.vian.VianConstant;

@Keep
public class NibpByBP750X extends BaseDevices {
    /**
     * True until the first realtime frame of a measurement, and set true again when a result is
     * accepted.
     */
    private boolean newMeasure = true;
    /**
     * Holds the most recently accepted record, whether or not it was reported.
     */
    private RecordList rec_n = new RecordList();

    @Override
    public void BLUETOOTH_CONNECT(JSONObject params) {
        super.BLUETOOTH_CONNECT(params);
        connect(mac,(bleDevice,isFirst)->{
            if(isFirst==0){
                notifyDataChange(bleDevice);
            }
        });
    }

    @Override
    public void parseData(byte[] data) {
        // Bytes are widened with their sign before decoding; 0xC8, for example, becomes -56.
        int[] value = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            value[i] = data[i];
        }
        DataList res = BTUtils.functionBLE(value);
        int format = res.rformat;
        // Frames of any other format are ignored.
        if (format == VianConstant.BT_MEASURE) {
            onRealtimeMeasure(res);
        }
        else if (format == VianConstant.BT_HEADER) {
            onResult(res);
        }
    }

    private void notifyDataChange(BleDevice bleDevice){
        BleManager.getInstance().notify(
                bleDevice,
                "0000a000-0000-1000-8000-00805f9b34fb",
                "00002a36-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("=============onNotifySuccess");
                        standby();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("=============onNotifyFailure" + exception.getDescription() +"=="+ exception.toString());
                        // Stops notification on the inherited bleDeviceConnection rather than on
                        // the callback's bleDevice, then disconnects and reports the failure.
                        BleManager.getInstance().stopNotify(
                                bleDeviceConnection,
                                "0000a000-0000-1000-8000-00805f9b34fb", "00002a36-0000-1000-8000-00805f9b34fb");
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
     * The only command this class writes, sent right after notification succeeds. Write outcomes
     * are only logged and never reported.
     */
    private void standby() {
        byte[] data = new byte[1];
        data[0] = VianConstant.BT_STANDBY;
        sendCommandData(data);
    }
    private void sendCommandData(byte[] data) {
        BleManager.getInstance().write(
                bleDeviceConnection,
                "0000a000-0000-1000-8000-00805f9b34fb",
                "00002a37-0000-1000-8000-00805f9b34fb",
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.d("=============" + "write success");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.d("=============" + "write fail");

                    }
                });
    }



    private void onRealtimeMeasure(DataList res) {
        if(newMeasure == true){
            newMeasure = false;
            // GlobalCache is static, so resetting ecgCount and setting Measure_Header here affects
            // every other user of GlobalCache.
            GlobalCache.ecgCount = 0;
            GlobalCache.Measure_Header = true;
        }
        int ChannelNo;
        // measured is read as four channel/value pairs in indices 0 to 7, and each pair whose
        // channel is CH_MMHG sends one runtime callback. For example, [CH_MMHG, 120, ...] reports
        // PRESSURE 120 with PULSE_STATUS 1.
        for (int i=0; i<8;) {
            ChannelNo = res.measured[i];
            if(ChannelNo == VianConstant.CH_MMHG)
            {
                int pressure = res.measured[i+1];
                NibpEntity entity=new NibpEntity();
                entity.PRESSURE=pressure;
                entity.PULSE_STATUS=pressure>0?1:0;
                entity.PULSE=0;
                entity.SSY=0;
                entity.SZY=0;
                callBack(StatusConstant.BLE_ACTION_CMD_RUNTIME_DATA,entity);
            }
                i += 2;
        }
    }


    private void onResult(DataList res) {
        int bpCmd = res.rbpCmd;
        // A result is taken only when bpCmd is below 0x05 and a realtime frame has set
        // Measure_Header. A second result frame without new realtime frames, or one with bpCmd
        // 0x05 or more, is ignored.
        if(bpCmd < 0x05 && GlobalCache.Measure_Header)
        {
            newMeasure = true;
            GlobalCache.Measure_Header = false;
            rec_n = res.record;
            //Vian 测量结果
            if (rec_n.AnalysisType == 39){
                NibpEntity entity=new NibpEntity();
                entity.PULSE_STATUS=0;
                entity.PRESSURE=0;
                entity.PULSE=rec_n.BPHeartRate;
                // Masking keeps the low 8 bits, so a stored value of -116 is reported as 140.
                entity.SSY=rec_n.HighBloodPressure&0xff;
                entity.SZY=rec_n.LowBloodPressure&0xff;
                callBack(StatusConstant.BLE_ACTION_CMD_MEASURE_DATA,entity);
            }
        }
    }
}
