/*
 * Reads the last stored glucose record from a bonded meter. BLUETOOTH_CONNECT refuses unbound
 * MACs, then connects; after a fresh connection the setup runs as a chain in which each step
 * starts from the previous step's success callback: indication on RACP, notification on the
 * glucose measurement characteristic, notification on the custom time characteristic, then
 * getLastResult() writes the request to RACP. The record arrives on the measurement notification,
 * where isensDataAnalysis() decodes it into a GlucoseRecord and parseData() reports the value
 * scaled by 0.1. A failed subscription step stops that subscription, disconnects and reports
 * BLE_REGISTER_NOTIFY_FAIL.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import vinno.sportinspect.bean.BoolSugarEntity;
import vinno.sportinspect.bean.GlucoseRecord;
import vinno.sportinspect.config.Constant;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.utils.log.LogUtil;

@Keep
public class BoolSugarIsens extends BaseDevices {
    @Override
    public void BLUETOOTH_CONNECT(JSONObject params) {
        super.BLUETOOTH_CONNECT(params);
        // The bond check comes before connect(), so an unbound device gets BLE_NO_BOUND and no
        // connection attempt.
        if (!this.isBound(this.mac)) {
            this.callBack(StatusConstant.BLE_NO_BOUND);
            return;
        }
        connect(mac,(bleDevice, isFirst) -> {
            if (isFirst == 0) {
                notifyDataChange(bleDevice);
            }
        });
    }

    /**
     * Each step of the chain targets bleDeviceConnection, which onConnectSuccess stores before
     * calling the listener.
     */
    void notifyDataChange(BleDevice bleDevice) {
        isens_630_BLE_CHAR_RACP_indicate();
    }

    void isens_630_BLE_CHAR_RACP_indicate() {
        BleManager.getInstance().indicate(
                bleDeviceConnection,
                Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                Constant.isens_630_BLE_CHAR_RACP.toString(),
                false,
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        LogUtil.d("==========isens_630_BLE_CHAR_RACP1");
                        // Chaining from this callback means the measurement notification is set up
                        // only once the RACP indication is in place.
                        isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT();
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        LogUtil.d("==========isens_630_BLE_CHAR_RACP2");
                        BleManager.getInstance().stopIndicate(
                                bleDeviceConnection,
                                Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                                Constant.isens_630_BLE_CHAR_RACP.toString()
                        );
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // RACP indications are only logged; readings are taken from the
                        // measurement characteristic.
                        LogUtil.d("==========isens_630_BLE_CHAR_RACP3" + new String(data));
                    }
                });
    }

    void isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT() {
        BleManager.getInstance().notify(
                bleDeviceConnection,
                Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                Constant.isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT.toString(),
                false,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("==========isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT" + "onNotifySuccess");
                        isens_630_BLE_CHAR_CUSTOM_TIME();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("=========isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT " + "onNotifyFailure");
                        BleManager.getInstance().stopNotify(
                                bleDeviceConnection,
                                Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                                Constant.isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT.toString()
                        );
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        LogUtil.d("==========isens_630_BLE_CHAR_GLUCOSE_MEASUREMENT" + "onCharacteristicChanged");
                        // An empty packet reports a sugar failure without being parsed.
                        if (data == null || data.length == 0) {
                            callBack(StatusConstant.BLE_MEASURE_SUGAR_FAIL);
                            return;
                        }
                        parseData(data);
                    }
                }
        );
    }
    void isens_630_BLE_CHAR_CUSTOM_TIME() {
        BleManager.getInstance().notify(
               bleDeviceConnection,
                Constant.isens_630_BLE_SERVICE_CUSTOM_TIME.toString(),
                Constant.isens_630_BLE_CHAR_CUSTOM_TIME.toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // Resetting here gives each completed setup a fresh retry budget for the
                        // record request.
                        failCount = 0;
                        getLastResult();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        BleManager.getInstance().stopNotify(
                                bleDeviceConnection,
                                Constant.isens_630_BLE_SERVICE_CUSTOM_TIME.toString(),
                                Constant.isens_630_BLE_CHAR_CUSTOM_TIME.toString()
                        );
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                    }
                });
    }
    /**
     * Counts retried writes in getLastResult(); reset when the custom time notification is in
     * place.
     */
    int failCount = 0;
    /**
     * Blocks the thread running it for 100 ms before every write, retries included.
     */
    void getLastResult() {

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] data = new byte[]{0x01, 0x06};//获取最后一条记录
        BleManager.getInstance().write(
                bleDeviceConnection,
                Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                Constant.isens_630_BLE_CHAR_RACP.toString(),
                data,
                new BleWriteCallback() {
                    // Nothing happens on a successful write; the requested record comes back
                    // through the glucose measurement notification.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // The first failure sees failCount 0, so retries follow at 0, 1 and 2, and
                        // the fourth failed write, seeing 3, gives up: four attempts in all.
                        if (failCount > 2) {
                            BleManager.getInstance().stopNotify(
                                    bleDeviceConnection,
                                    Constant.isens_630_BLE_SERVICE_GLUCOSE.toString(),
                                    Constant.isens_630_BLE_CHAR_RACP.toString()
                            );
                            disConnectDevice();
                            // Reported after the BLE_DISCONNECT that disConnectDevice() sends.
                            callBack(StatusConstant.BLE_MEASURE_SUGAR_FAIL);
                        } else {
                            failCount++;
                            getLastResult();
                        }
                    }
                }
        );
    }


    @Override
    public void parseData(byte[] bytes) {

        GlucoseRecord mGlucoseRecord = isensDataAnalysis(bytes);
        // Locale.ROOT fixes '.' as the decimal separator, so Double.parseDouble below reads the
        // text back even where the device locale uses a comma.
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // glucoseData 56 gives 5.6; "#.#" keeps at most one decimal.
        String formatted = df.format((mGlucoseRecord.glucoseData * 0.1));
        double sugarValue = Double.parseDouble(formatted);
        BoolSugarEntity entity = new BoolSugarEntity();
        entity.SUGAR_VALUE = sugarValue;
        // A zero or negative value reports BLE_MEASURE_SUGAR_FAIL without the entity.
        if (sugarValue <= 0) {
            callBack(StatusConstant.BLE_MEASURE_SUGAR_FAIL);
            return;
        }
        this.callBack(StatusConstant.BLE_MEASURE_SUGAR_SUCCESS, entity);
    }

    /**
     * Walks the packet with a running offset: flag bits in byte 0 decide which optional blocks
     * follow the fixed date, and each present block moves the offset past itself, so the blocks
     * must be read in this order.
     */
    public static GlucoseRecord isensDataAnalysis(byte[] value) {
        int flags;
        int offset;
        boolean timeOffsetPresent;
        boolean typeAndLocationPresent;
        boolean sensorStatusAnnunciationPresent;
        boolean contextInfoFollows;
        int sequenceNumber;
        int year = 0;
        int month = 0;
        int day = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        Calendar calendar;

        flags = value[0];
        timeOffsetPresent = (flags & 0x01) > 0;
        typeAndLocationPresent = (flags & 0x02) > 0;
        sensorStatusAnnunciationPresent = (flags & 0x08) > 0;
        contextInfoFollows = (flags & 0x10) > 0;
        offset = 1;
        // Only byte 1 is read as the sequence number, but two bytes are skipped, so the date
        // starts at byte 3.
        sequenceNumber = value[offset];
        GlucoseRecord mGlucoseRecord = new GlucoseRecord();

        mGlucoseRecord.sequenceNumber = sequenceNumber;
        mGlucoseRecord.flag_context = 0;

        offset = offset + 2;
        // Year is little-endian over bytes 3 and 4, e.g. 0x34 0x12 gives 0x1234; month to seconds
        // are single bytes 5 to 9, leaving the offset at 10.
        year = ((value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8) & 0xFF00);
        month = value[offset + 2];
        day = value[offset + 3];
        hours = value[offset + 4];
        minutes = value[offset + 5];
        seconds = value[offset + 6];
        offset = offset + 7;


        calendar = Calendar.getInstance();
        // Calendar months count from 0, hence month - 1; the default time zone applies, and
        // dividing by 1000 drops the milliseconds left from Calendar.getInstance(), giving whole
        // seconds.
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        mGlucoseRecord.time = calendar.getTimeInMillis() / 1000;


        if (timeOffsetPresent) {
            mGlucoseRecord.timeoffset = (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8)
                    & 0xFF00;
            // The time offset counts minutes, so it is multiplied by 60 before being added to the
            // seconds value.
            mGlucoseRecord.time += mGlucoseRecord.timeoffset * 60;
            offset += 2;
        }

        if (typeAndLocationPresent) {

            // Two bytes give the glucose value, then the high nibble of the third byte is the
            // type; flag_cs becomes 1 only for type 0x0a.
            mGlucoseRecord.glucoseData = (int) bytesToFloat(value[offset], value[offset + 1]);

            int type_and_local = value[offset + 2];
            int type = type_and_local & 0xf0;
            type >>= 4;

            mGlucoseRecord.flag_cs = (type == 0x0a) ? 1 : 0;
            offset += 3;
        }

        if (sensorStatusAnnunciationPresent) {
            // A 16-bit little-endian status; only exactly 0x40 or 0x20 sets flag_hilow, any other
            // value leaves it untouched.
            int sensorstatus = (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8) & 0xFF00;

            if (sensorstatus == 0x40)  // 血糖偏低
                mGlucoseRecord.flag_hilow = -1;
            if (sensorstatus == 0x20)  // 血糖偏高
                mGlucoseRecord.flag_hilow = 1;
            offset += 2;
        }

        // flag_context ends as 1 when the context bit is clear and stays 0, as set above, when
        // context information follows.
        if (!contextInfoFollows) {
            mGlucoseRecord.flag_context = 1;
        }
        return mGlucoseRecord;

    }

    /**
     * Combines b0 with the low four bits of b1 as the high part, giving 0 to 4095: b0 = 0x38, b1 =
     * 0xB0 gives 56, since the upper four bits of b1 are dropped.
     */
    private static float bytesToFloat(byte b0, byte b1) {
        return (float) unsignedByteToInt(b0) + ((unsignedByteToInt(b1) & 0x0F) << 8);
    }

    /**
     * Masking removes sign extension, so byte -1 becomes 255.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
