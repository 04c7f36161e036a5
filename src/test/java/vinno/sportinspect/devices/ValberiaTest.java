package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.config.StatusConstant.*;

import android.bluetooth.BluetoothDevice;

import com.valberia.bc.code.base.ValberiaDevice;
import com.valberia.bc.code.callback.BluetoothSearchCallback;
import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.sp.code.bean.DeviceType;
import com.valberia.sp.code.bean.FVCData_BEXP;
import com.valberia.sp.code.bean.PredictedValues_BEXP;
import com.valberia.sp.code.bean.ResultData;
import com.valberia.sp.code.callback.BleScanCallback;
import com.valberia.sp.code.callback.OnOperateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class ValberiaTest {
    /**
     * Fourteen item keys, each given its own DedicatedUnit by display(); they are expected back
     * under the same keys, except URO, which is read as UBG.
     */
    private static final String[] ITEMS = {"URO", "BLD", "BIL", "KET", "GLU", "PRO", "PH", "NIT", "LEU", "SG", "VC", "MAL", "CR", "UCA"};

    /** The spirometer: what a search finds, its connect status, its answer to each operate. */
    private static class Spirometer implements com.valberia.sp.code.connect.ValberiaSdk.Device {
        /**
         * Minus one lets the search go on to a result; codes 0, 1 and 2 are expected to give
         * BLE_NO_SUPPORT, BLE_NO_OPEN and BLE_NOTFOUND.
         */
        int scanError = -1;
        BluetoothDevice found;
        /**
         * What connect returns: 3 is expected to give BLE_CONNECT_SUCCESS, 2 BLE_CONNECT_FAIL and
         * 4 BLE_DISCONNECT.
         */
        int status = 3;
        ResultData data;
        boolean fail;
        final List<Integer> operations = new ArrayList<>();

        public void search(BleScanCallback callback) {
            if (scanError >= 0) {
                callback.onScanError(scanError);
                return;
            }
            // The signal strength and empty record are fixed; a found device with another MAC is
            // expected to give BLE_NOTFOUND.
            callback.onScanResult(found, -60, new byte[0]);
            callback.onScanComplete();
        }

        public int connect(BluetoothDevice bluetoothDevice) {
            return status;
        }

        public void operate(int operate, OnOperateListener listener) {
            operations.add(operate);
            // With fail set, every operate fails with code 1, expected as BLE_MEASURE_LUNG_FAIL;
            // otherwise only operate 1 carries data.
            if (fail) listener.onFail(operate, 1);
            else listener.onSuccess(operate, operate == 1 ? data : null);
        }
    }

    /** The urine analyser: what a search finds and the display JSON it holds. */
    private static class Analyser implements com.valberia.bc.code.connect.ValberiaSdk.Device {
        int searchError = -1;
        ValberiaDevice found;
        String json;
        boolean fail;
        int communications;

        public void search(BluetoothSearchCallback callback) {
            if (searchError >= 0) {
                callback.onSearchError(searchError);
                return;
            }
            // A null found gives only the complete event, which is expected to end as
            // BLE_NOTFOUND.
            if (found != null) callback.onValberiaDeviceFound(found);
            callback.onSearchComplete();
        }

        public void communicate(ValberiaDevice valberiaDevice, CommunicateCallback callback) {
            communications++;
            // Progress 1 and 5 bracket the result, so each exchange is expected to add
            // BLE_CONNECT_SUCCESS, then the result's status, then BLE_DISCONNECT.
            callback.onCommunicateProgress(1);
            if (fail) callback.onCommunicateFailed(2);
            else callback.onCommunicateDisplaySuccess(json);
            callback.onCommunicateProgress(5);
        }
    }

    /**
     * One FVC record dated 2024-05-day at 10:20:30; the test reads its last float back as FEF2575.
     */
    private static FVCData_BEXP fvc(int day, float fvc) {
        return new FVCData_BEXP(new int[]{2024, 5, day, 10, 20, 30}, fvc, 3.1f, 0.8f, 7.5f, 6.2f, 4.1f, 1.9f, 3.6f);
    }

    @Test
    public void spirometerResultThenDelete() throws Exception {
        PlayedDevice played = new PlayedDevice("SP80B");
        Spirometer spirometer = new Spirometer();
        spirometer.found = played.device;
        // Records for days 5 and 6: the expected values come from day 6, and FVC_PRE comes from
        // the first predicted value, 4.5.
        spirometer.data = new ResultData(DeviceType.SP80BEXP, new PredictedValues_BEXP(4.5f, 3.7f, 0.82f, 8.9f, 7.6f, 4.8f, 2.1f, 4.0f),
                asList(fvc(5, 3.8f), fvc(6, 3.9f)));
        com.valberia.sp.code.connect.ValberiaSdk.device = spirometer;
        LungByValberia lung = played.operation(new LungByValberia(), "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECT_SUCCESS, BLE_MEASURE_LUNG_SUCCESS), played.statuses());
        JSONObject data = played.data();
        // The tolerance covers float values: 3.9f read as a double is 3.9000000954.
        assertEquals(3.9, data.getDouble("FVC"), 1e-6);
        assertEquals(4.5, data.getDouble("FVC_PRE"), 1e-6);
        assertEquals(3.6, data.getDouble("FEF2575"), 1e-6);
        assertEquals("2024-5-6", data.getString("YEAR") + "-" + data.getString("MONTH") + "-" + data.getString("DAY"));
        // One measurement is expected to issue operate 1, answered with data, and then operate 2.
        assertEquals(asList(1, 2), spirometer.operations);

        lung.disConnectDevice();                                       // then a fresh connect
        played.operation(lung, "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECT_SUCCESS, BLE_MEASURE_LUNG_SUCCESS, BLE_DISCONNECT, BLE_CONNECT_SUCCESS,
                BLE_MEASURE_LUNG_SUCCESS), played.statuses());
    }

    @Test
    public void spirometerSearchConnectAndDataBranches() {
        PlayedDevice played = new PlayedDevice("SP80B");
        Spirometer spirometer = new Spirometer();
        com.valberia.sp.code.connect.ValberiaSdk.device = spirometer;
        LungByValberia lung = new LungByValberia();
        for (int error = 0; error <= 2; error++) {
            spirometer.scanError = error;
            played.operation(lung, "BLUETOOTH_CONNECT");
        }
        spirometer.scanError = -1;
        spirometer.found = played.device;
        // Status 4 is expected to give BLE_DISCONNECT.
        spirometer.status = 4;
        played.operation(lung, "BLUETOOTH_CONNECT");
        spirometer.found = new PlayedDevice("SP80B").device;          // another MAC, after a dropped link
        played.operation(lung, "BLUETOOTH_CONNECT");
        spirometer.found = played.device;
        // Status 2 is expected to fail the connect; status 3 connects, and the empty record list
        // gives BLE_NODATA_MEASURE_LUNG.
        for (int status : new int[]{2, 3}) {
            spirometer.status = status;
            spirometer.data = new ResultData(DeviceType.SP70BEXP, null, Collections.emptyList());
            played.operation(lung, "BLUETOOTH_CONNECT");
        }
        // Null data and then a failing operate each add one status, with no second
        // BLE_CONNECT_SUCCESS before them.
        spirometer.data = null;
        played.operation(lung, "BLUETOOTH_CONNECT");
        spirometer.fail = true;
        played.operation(lung, "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_NO_SUPPORT, BLE_NO_OPEN, BLE_NOTFOUND, BLE_DISCONNECT, BLE_NOTFOUND, BLE_CONNECT_FAIL,
                BLE_CONNECT_SUCCESS, BLE_NODATA_MEASURE_LUNG, BLE_NODATA_MEASURE_LUNG, BLE_MEASURE_LUNG_FAIL), played.statuses());
    }

    /** Display JSON: one record per date, each item's DedicatedUnit its name and the suffix. */
    private static String display(String suffix, String... dates) throws Exception {
        // Character 9 of a date such as 2024-05-06 10:20:30 is the last digit of the day, so URO+6
        // shows which record a value came from.
        JSONArray records = new JSONArray();
        for (String date : dates) {
            JSONObject record = new JSONObject().put("Date", date);
            for (String item : ITEMS) {
                record.put(item, new JSONObject().put("DedicatedUnit", item + suffix + date.charAt(9))
                        .put("InternationUnit", "-").put("TraditionalUnit", "-"));
            }
            records.put(record);
        }
        return new JSONObject().put("DisplayData", records).toString();
    }

    /**
     * A flags structure (length 2, type 0x01), then a manufacturer-specific one (type 0xFF)
     * holding the text; for DATA the length byte is 5, type plus four bytes.
     */
    private static byte[] advertisement(String flags) {
        byte[] text = flags.getBytes();
        byte[] record = new byte[5 + text.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1);
        record[4] = (byte) 0xFF;
        System.arraycopy(text, 0, record, 5, text.length);
        return record;
    }

    @Test
    public void urineAnalyserNewestRecord() throws Exception {
        PlayedDevice played = new PlayedDevice("BC401BT");
        Analyser analyser = new Analyser();
        // The record carries DT240506 and DATA; with it the exchange runs, and no
        // BLE_NODATA_MEASURE_URINE is expected first.
        analyser.found = new ValberiaDevice("BC401BT-01", played.mac, advertisement("DT240506DATA"));
        // Records of 2024-05-05 and 2024-05-06; every expected value ends in 6, so the newer
        // record must be the one read.
        analyser.json = display("+", "2024-05-05 09:00:00", "2024-05-06 10:20:30");
        com.valberia.bc.code.connect.ValberiaSdk.device = analyser;
        played.operation(new UrineByBC401BT(), "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_SUCCESS, BLE_DISCONNECT), played.statuses());
        JSONObject data = played.results.get(1).getJSONObject("DATA");
        for (String item : ITEMS) assertEquals(item + "+6", data.getString(item.equals("URO") ? "UBG" : item));
        assertEquals("2024-05-06 10:20", data.getString("TmYear") + "-" + data.getString("TmMon") + "-"
                + data.getString("TmDay") + " " + data.getString("TmHour") + ":" + data.getString("TmMinute"));
    }

    @Test
    public void urineAnalyserSearchFlagsAndDisplayBranches() throws Exception {
        PlayedDevice played = new PlayedDevice("BC401BT");
        Analyser analyser = new Analyser();
        com.valberia.bc.code.connect.ValberiaSdk.device = analyser;
        UrineByBC401BT urine = new UrineByBC401BT();
        for (int error = 0; error <= 2; error++) {
            analyser.searchError = error;
            played.operation(urine, "BLUETOOTH_CONNECT");
        }
        analyser.searchError = -1;
        analyser.found = new ValberiaDevice("BC401BT-01", "00:AA:BB:CC:DD:EE", null);   // another MAC
        played.operation(urine, "BLUETOOTH_CONNECT");
        // DT240506 without DATA is expected to give BLE_NODATA_MEASURE_URINE with no exchange
        // started, as the count below checks.
        analyser.found = new ValberiaDevice("BC401BT-01", played.mac, advertisement("DT240506"));
        played.operation(urine, "BLUETOOTH_CONNECT");
        assertEquals(0, analyser.communications);
        assertEquals(asList(BLE_NO_SUPPORT, BLE_NO_OPEN, BLE_NOTFOUND, BLE_NOTFOUND, BLE_NODATA_MEASURE_URINE), played.statuses());

        played.results.clear();
        // DATA without a date: each of the next five operations is expected to begin with
        // BLE_NODATA_MEASURE_URINE and still run an exchange.
        analyser.found = new ValberiaDevice("BC401BT-01", played.mac, advertisement("DATA"));
        // Expected in order: a dated record succeeds, an empty DisplayData gives no data,
        // unparsable JSON fails and a record without a date fails.
        for (String json : asList(display("+", "2024-05-06 10:20:30"), "{\"DisplayData\":[]}", "{", display("+", "no date at all"))) {
            analyser.json = json;
            played.operation(urine, "BLUETOOTH_CONNECT");
        }
        analyser.fail = true;
        played.operation(urine, "BLUETOOTH_CONNECT");
        analyser.found = null;                                          // not found after a measurement
        played.operation(urine, "BLUETOOTH_CONNECT");
        assertEquals(asList(
                BLE_NODATA_MEASURE_URINE, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_SUCCESS, BLE_DISCONNECT,
                BLE_NODATA_MEASURE_URINE, BLE_CONNECT_SUCCESS, BLE_NODATA_MEASURE_URINE, BLE_DISCONNECT,
                BLE_NODATA_MEASURE_URINE, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_FAIL, BLE_DISCONNECT,
                BLE_NODATA_MEASURE_URINE, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_FAIL, BLE_DISCONNECT,
                BLE_NODATA_MEASURE_URINE, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_FAIL, BLE_DISCONNECT, BLE_NOTFOUND), played.statuses());
    }
}
