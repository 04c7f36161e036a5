/*
 * Reads weights from a BLE scale. On the first connection it subscribes to notifications on the
 * fff0/fff4 pair and passes every notified frame to parseData. No command is written; the scale is
 * only listened to. getWeightByEJEH validates each frame and returns the weight rounded to one
 * decimal place, or 0 when the frame is rejected, and parseData reports only positive weights.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.math.BigDecimal;

import org.json.JSONObject;

import vinno.sportinspect.bean.WeightEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * @description: 电子秤
 */
@Keep
public class WeightEHome extends BaseDevices {

    @Override
    public void BLUETOOTH_CONNECT(JSONObject json) {
        super.BLUETOOTH_CONNECT(json);
        connect(mac, (bleDevice, isFirst) -> {
            // Only a first connection (isFirst 0) subscribes; any other value leaves the existing
            // state as it is.
            if (isFirst == 0) {
                notifyDataChange(bleDevice);
            }
        });
    }

    private void notifyDataChange(BleDevice bleDevice) {
        BleManager.getInstance().notify(bleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb", new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                LogUtil.d("vinno==>BleManager---> indicate success");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LogUtil.d("vinno==>BleManager---> indicate fail ---   " + exception.getDescription());
                BleManager.getInstance().stopNotify(bleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb");
                disConnectDevice();
                callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                //返回值为对方发送的原始数据，按厂商规则解析
                parseData(data);
            }
        });
    }

    /**
     * 解析数据，体重大于0时回调结果
     *
     * @param data 原始数据
     */
    @Override
    public void parseData(byte[] data) {
        double weight = getWeightByEJEH(data);
        WeightEntity weightEntity = new WeightEntity();
        weightEntity.WEIGHT = weight;
        // A rejected frame and a genuine zero reading both give 0, and neither produces a
        // callback.
        if (weightEntity.WEIGHT > 0) {
            callBack(StatusConstant.BLE_MEASURE_WEIGHT_SUCCESS, weightEntity);
        }
    }

    /**
     * 体重数据解析
     *
     * @param data 原始数据
     * @return 保留一位小数的体重，数据无效时为0
     */
    public static double getWeightByEJEH(byte[] data) {
        double weight = 0;
        // Frames shorter than 11 bytes or not starting with 0xCF are dropped.
        if (data.length < 11) {
            LogUtil.d("vinno==>BleManager---> 小于11 ");
            return weight;
        }
        if (data[0] != (byte) 0xCF) {
            LogUtil.d("vinno==>BleManager---> 0xCF ");
            return weight;
        }
        //除最后一字节外逐字节异或作为校验值
        byte checksum = 0;
        // The XOR covers every byte except the last, which holds the expected value.
        for (int i = 0; i < data.length - 1; i++) {
            checksum ^= data[i];
        }
        if (checksum != data[data.length - 1]) {
            LogUtil.d("vinno==>BleManager---> 校验错误 ");
            return weight;
        }
        // The byte before the checksum must be zero, otherwise the reading is not final and is
        // skipped.
        if (data[data.length - 2] != 0) {
            LogUtil.d("vinno==>BleManager---> 非锁定值 ");
            return weight;
        }
        // The weight is a little-endian count of hundredths in bytes 3 and 4. For example, 0x1C
        // and 0x19 give 6428, which is 64.28 and rounds to 64.3.
        double w1 = ((data[3] & 0xff) + (data[4] & 0xff) * 256) * 0.01;
        // Building the BigDecimal from the Double's string form rounds the printed decimal rather
        // than its exact binary value, so a halfway case such as 64.25 rounds up as written.
        BigDecimal bigDecimal = new BigDecimal(new Double(w1).toString());
        double w = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        LogUtil.d("vinno==>BleManager---> w1： " + w);
        weight = w;
        return weight;
    }

}
