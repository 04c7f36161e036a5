/*
 * Decodes a thermometer on the 0xFFE0/0xFFE1 pair through TempBasic's indication path. Packets
 * that fail TempByAOJ20AUtils.isCheckPass report BLE_ACTION_CMD_CHECK_FAIL. Packets with command
 * byte 0xC1 yield a temperature that is classed as low, high or success against 32.0 to 42.9.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import org.json.JSONObject;

import vinno.sportinspect.bean.TempEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.devices.parse.TempByAOJ20AUtils;
import vinno.sportinspect.utils.Utils;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * 体温 奥金 A20A
 */
@Keep
public class TempByAOJ20A extends TempBasic {
    /**
     * Only readings strictly below 32.0 are low and strictly above 42.9 are high; both bounds
     * themselves count as success.
     */
    protected float minTemp = 32.0f, maxTemp = 42.9f;

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        SERVER_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
        CHARACTERISTICS_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
        super.BLUETOOTH_CONNECT(data);
    }

    @Override
    public void parseData(byte[] data) {
        LogUtil.d("vinno==>TempByAOJ20A---> parseData: " + Utils.bytesToHex(data));
        if (!TempByAOJ20AUtils.isCheckPass(data)) {
            callBack(StatusConstant.BLE_ACTION_CMD_CHECK_FAIL);
            return;
        }
        // Packets with any other command byte pass the check but produce no callback.
        if (data[2] == (byte) 0xC1) {
            double temp = parseTempData(data);
            LogUtil.d("vinno==>TempByAOJ20A---> parseData: " + temp);
            TempEntity tempEntity = new TempEntity();
            tempEntity.TEMP = temp;
            if (tempEntity.TEMP < minTemp)
                callBack(StatusConstant.BLE_MEASURE_TEMP_LOW, tempEntity);
            else if (tempEntity.TEMP > maxTemp)
                callBack(StatusConstant.BLE_MEASURE_TEMP_HEIGHT, tempEntity);
            else callBack(StatusConstant.BLE_MEASURE_TEMP_SUCCESS, tempEntity);
        }
    }

    public double parseTempData(byte[] data) {
        // Bytes 4 and 5 form a big-endian value treated as hundredths of a degree, which is then
        // rounded to tenths. For example, 0x0E 0x6B gives 3691, round(369.1) gives 369, and the
        // result is 36.9.
        int temp = (data[4] & 0xFF) * 256 + (data[5] & 0xff);
        double tempValue = Math.round(temp * 1.0 / 10);
        tempValue = tempValue * 1.0 / 10;
        return tempValue;
    }

}
