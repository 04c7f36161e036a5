/*
 * Reads a thermometer on a 0xFEBA service with a custom 128-bit characteristic through TempBasic.
 * Bytes 5 to 8 of each packet are read as four characters: TbLo maps to low, TbHi to high, and
 * anything containing Err to failure. Any other text is parsed as a number and classed against
 * 32.0 to 42.5.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

import vinno.sportinspect.bean.TempEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.Utils;

/**
 * 体温 迪太
 * 返回：
 * 体温正常：110：Tb=37.3
 * 体温偏低：110：TbLo
 * 体温偏高：110：TbHi
 * 体温折返：110：EErr
 */
@Keep
public class TempByDT extends TempBasic {

    protected float minTemp = 32.0f, maxTemp = 42.5f;

    @Override
    public void BLUETOOTH_CONNECT(JSONObject data) {
        SERVER_UUID = "0000feba-0000-1000-8000-00805f9b34fb";
        CHARACTERISTICS_UUID = "0000fec8-feba-f1f1-99c0-7e0ce07d0c03";
        super.BLUETOOTH_CONNECT(data);
    }

    @Override
    public void parseData(byte[] data) {
        TempEntity tempEntity = new TempEntity();
        // The text markers are checked before any numeric parsing, so for low, high and failure
        // markers the entity is sent without TEMP being set.
        String temp = tempDataAnalysis(data);
        if (temp.equals("TbLo"))
            callBack(StatusConstant.BLE_MEASURE_TEMP_LOW, tempEntity);
        else if (temp.equals("TbHi"))
            callBack(StatusConstant.BLE_MEASURE_TEMP_HEIGHT, tempEntity);
        else if (temp.contains("Err"))
            callBack(StatusConstant.BLE_MEASURE_TEMP_FAIL, tempEntity);
        else {
            // Four characters such as "37.3" parse to 37.3, which is then classed like the other
            // thermometers' readings: below 32.0 is low, above 42.5 is high.
            tempEntity.TEMP = Utils.s2d(temp);
            if (tempEntity.TEMP < minTemp)
                callBack(StatusConstant.BLE_MEASURE_TEMP_LOW, tempEntity);
            else if (tempEntity.TEMP > maxTemp)
                callBack(StatusConstant.BLE_MEASURE_TEMP_HEIGHT, tempEntity);
            else callBack(StatusConstant.BLE_MEASURE_TEMP_SUCCESS, tempEntity);
        }
    }


    public String tempDataAnalysis(@NonNull byte[] bVal) {
        // Each byte is cast straight to a char, so only bytes 5 to 8 are read; a packet shorter
        // than nine bytes throws ArrayIndexOutOfBoundsException.
        return String.valueOf((char) bVal[5]) + ((char) bVal[6]) + ((char) bVal[7]) + ((char) bVal[8]);
    }

}
