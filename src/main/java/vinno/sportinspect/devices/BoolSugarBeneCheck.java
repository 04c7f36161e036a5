/*
 * Receives blood sugar, uric acid and cholesterol readings from a three-in-one meter over BLE
 * notifications. BLUETOOTH_CONNECT records the MAC and connects; after a fresh connection
 * notifyDataChange() subscribes to one characteristic, and each notified packet goes to
 * parseData(), which decodes it with bjThreeInOne() and reports a success or fail status with a
 * BoolSugarEntity.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.math.BigDecimal;

import org.json.JSONObject;

import vinno.sportinspect.bean.BoolSugarEntity;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;

@Keep
public class BoolSugarBeneCheck extends BaseDevices {


    @Override
    public void BLUETOOTH_CONNECT(JSONObject params) {
        super.BLUETOOTH_CONNECT(params);
        // Only a fresh connection (0) subscribes; when the link already existed (1) no
        // subscription is made here. Unlike the other meter, no bond check precedes connecting.
        connect(mac,(bleDevice, isFirst) -> {
            if (isFirst == 0) {
                notifyDataChange(bleDevice);
            }
        });
    }
    public  void notifyDataChange(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                "00001808-0000-1000-8000-00805f9b34fb",
                "00002a18-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("BleManager--->=============onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // On failure the subscription is stopped and the link dropped, so the
                        // listener gets BLE_DISCONNECT followed by BLE_REGISTER_NOTIFY_FAIL.
                        LogUtil.d("BleManager--->=============onNotifyFailure" + exception.getDescription() + "==" + exception.toString());
                        BleManager.getInstance().stopNotify(
                                bleDeviceConnection,
                                "00001808-0000-1000-8000-00805f9b34fb",
                                "00002a18-0000-1000-8000-00805f9b34fb"
                        );
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseData(data);
                    }
                });
    }



    @Override
    public void parseData(byte[] bytes) {
        LogUtil.d("BleManager--->=============onCharacteristicChanged==" + bytes.length + "==");
        String[] values = bjThreeInOne(bytes);
        // An empty array means byte 1 matched no known kind; otherwise values holds the number as
        // text, then its kind.
        if (values.length == 0) {callBack(StatusConstant.BLE_MEASURE_NO_DATA); return;}
        String value = values[0];
        String key = values[1];

        BoolSugarEntity entity = new BoolSugarEntity();
        // Only the field matching the kind is set; a value of 0 or below picks the FAIL status but
        // the entity is still attached.
        double _value = Double.parseDouble(value);
        if (key.equals("sugar")) {
            entity.SUGAR_VALUE = _value;
            callBack(entity.SUGAR_VALUE <= 0 ? StatusConstant.BLE_MEASURE_SUGAR_FAIL : StatusConstant.BLE_MEASURE_SUGAR_SUCCESS, entity);
        } else if (key.equals("cholesterol")) {
            entity.CHOLESTEROL_VALUE = _value;
            callBack(entity.CHOLESTEROL_VALUE <= 0 ? StatusConstant.BLE_MEASURE_CHOLESTEROL_FAIL : StatusConstant.BLE_MEASURE_CHOLESTEROL_SUCCESS, entity);
        } else if (key.equals("UricAcid")) {
            entity.URIC_ACID_VALUE = _value;
            callBack(entity.URIC_ACID_VALUE <= 0 ? StatusConstant.BLE_MEASURE_URIC_ACID_FAIL : StatusConstant.BLE_MEASURE_URIC_ACID_SUCCESS, entity);
        }
    }

    /**
     * Reads bytes 1 to 11, so a packet shorter than 12 bytes throws
     * ArrayIndexOutOfBoundsException. The value is a 12-bit mantissa from the low nibble of byte
     * 11 and all of byte 10, scaled by a power of ten from the high nibble of byte 11; byte 1
     * selects the kind: 65 sugar, 81 uric acid, 97 cholesterol.
     */
    public static String[] bjThreeInOne(byte[] bVal) {
        int base, comp;
        base = ((bVal[11] & 0x0f) * 256) + (bVal[10] & 0xff);
        // For a high nibble with its top bit set, inverting and shifting yields its magnitude
        // minus one, and the +1 and the negation below restore it: byte 11 = 0xD0 gives 0x2F >> 4
        // = 2, comp = 3, then -3.
        comp = (((byte) (bVal[11] ^ 0xff)) >> 4) + 1;
        if ((bVal[11] & 0x80) == 128) comp = -1 * comp;
        // With byte 10 = 110 and byte 11 = 0xD0, base = 110 and comp = -3, so dVal is about 110 ×
        // 0.001 × 1000 = 110, which sugar rounding turns into "110.0".
        Double dVal = base * Math.pow(10, comp) * 1000;
        // The date and sequence fields are only logged and do not reach the result.
        int month = bVal[4];
        int newseq = ((bVal[1] & 0x0f) * 256) + (bVal[2] & 0xff);
        int year = ((bVal[4] & 0x0f) * 256) + (bVal[3] & 0xff);
        int day = bVal[5];
        int hour = bVal[6];
        int min = bVal[7];
        int sec = bVal[8];
        LogUtil.d("===================" + year + "年" + month + "月" + day + "日" + hour + "时" + min + "分" + sec + "秒" + newseq + "");

        if (bVal[1] == 65) {
            // Sugar keeps one decimal, uric acid is multiplied by a further 1000 and rounded to a
            // whole number, cholesterol keeps two decimals; building the BigDecimal from the
            // Double's text makes rounding act on the printed value.
            BigDecimal b = new BigDecimal(new Double(dVal).toString());
            double xtValue = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            return new String[]{xtValue + "", "sugar"};
        } else if (bVal[1] == 81) {
            BigDecimal b = new BigDecimal(new Double(dVal * 1000).toString());
            double xtValue = b.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            return new String[]{xtValue + "", "UricAcid"};
        } else if (bVal[1] == 97) {
            BigDecimal b = new BigDecimal(new Double(dVal).toString());
            double xtValue = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            return new String[]{xtValue + "", "cholesterol"};
        }
        return new String[]{};
    }
}
