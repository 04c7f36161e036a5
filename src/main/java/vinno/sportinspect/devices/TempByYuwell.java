/*
 * Reads a thermometer that exposes the standard Health Thermometer service (0x1809) and its
 * Temperature Measurement characteristic (0x2A1C) through TempBasic's indication path. parseData
 * decodes each packet with parseTempData and classes the Celsius result against 32.0 to 43.0 as
 * low, high or success.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

import vinno.sportinspect.bean.TempEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * 体温 鱼跃
 */
@Keep
public class TempByYuwell extends TempBasic {

    /**
     * Readings strictly below 32.0 are low and strictly above 43.0 are high; values at either
     * bound count as success.
     */
    protected float minTemp = 32.0f, maxTemp = 43.0f;

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        SERVER_UUID = "00001809-0000-1000-8000-00805f9b34fb";
        CHARACTERISTICS_UUID = "00002a1c-0000-1000-8000-00805f9b34fb";
        super.BLUETOOTH_CONNECT(data);
    }

    @Override
    public void parseData(byte[] data) {

        double tempValue = parseTempData(data);
        TempEntity tempEntity = new TempEntity();
        tempEntity.TEMP = tempValue;
        if (tempEntity.TEMP < minTemp)
            callBack(StatusConstant.BLE_MEASURE_TEMP_LOW, tempEntity);
        else if (tempEntity.TEMP > maxTemp)
            callBack(StatusConstant.BLE_MEASURE_TEMP_HEIGHT, tempEntity);
        else callBack(StatusConstant.BLE_MEASURE_TEMP_SUCCESS, tempEntity);
    }


    public double parseTempData(byte[] data) {
        int flag = (data[0] & 0xff);
        int temp_index0 = (data[1] & 0xff);
        int temp_index1 = (data[2] & 0xff);
        int temp_index3 = (data[4] & 0xff);

        // Bytes 1 and 2 form a little-endian mantissa, and byte 4 is read as a signed decimal
        // exponent; byte 3 is not used. For example, 0x6D 0x01 with exponent 0xFF (-1) gives 365
        // times 10^-1, which is 36.5.
        int temp = temp_index1 * 256 + temp_index0;
        LogUtil.d("5parseTempData:temp=" + temp);
        byte temperatureExponent = (byte) temp_index3;
        double tempValue = temp * (Math.pow(10, temperatureExponent));
        // Rounding to one decimal with HALF_UP turns a product such as 365 times 0.1 into a clean
        // 36.5 rather than a long binary fraction.
        BigDecimal tempValue_bd = new BigDecimal(tempValue);
        tempValue = tempValue_bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
        LogUtil.d("5parseTempData:tempValue=" + tempValue);
        // Bit 0 of the flags byte selects Fahrenheit. The reading is then converted and rounded
        // again, so 98.6 becomes 37.0.
        int temperatureUnit = (flag & 0x1);
        if (temperatureUnit == 1) {
            tempValue = (tempValue - 32) / 1.8;
            tempValue_bd = new BigDecimal(tempValue);
            tempValue = tempValue_bd.setScale(1, RoundingMode.HALF_UP).doubleValue();
        }
        return tempValue;
    }
}
