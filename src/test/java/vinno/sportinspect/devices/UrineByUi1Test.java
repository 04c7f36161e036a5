/*
 * Checks UrineByUi1 in four cases: the read request written on connect, a 19-byte result decoded
 * into graded items, a serial number and a time, a failing request write on a reused link, and
 * frames that must be rejected. Result fields are bit fields packed into 16-bit words, high byte
 * first.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static vinno.sportinspect.config.StatusConstant.*;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class UrineByUi1Test {
    private static final String CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final byte[] READ_REQUEST = PlayedDevice.bytes(0x93, 0x8e, 0x04, 0x00, 0x08, 0x04, 0x10);
    private final PlayedDevice analyser = new PlayedDevice("Ui-1").service("0000ffe0-0000-1000-8000-00805f9b34fb", CHAR);

    /**
     * A 19-byte result of 2024-05-06 10:20 with the LEU grade given; BLD +- and PH 6.5.
     * Date 24 | 5 << 7 | 6 << 11 = 0x3298; time 10 | 20 << 5 | leu << 11; items1 1 << 12 | 2 << 9.
     */
    private static int[] result(int leu) {
        // For result(1) the time word is 10 + 640 + 2048 = 0x0A8A, written high byte first. The
        // LEU grade occupies the bits from 11 up.
        int time = 10 | 20 << 5 | leu << 11;
        // Byte 6 (0x2A = 42) becomes SN, and bytes 14-15 hold items1 as 0x1400.
        return new int[]{0xA5, 0, 0, 0, 0, 0, 0x2A, 0x00, 0x01, 0x00, 0x32, 0x98, time >> 8, time & 0xFF, 0x14, 0x00, 0x00, 0x00, 0x00};
    }

    @Test
    public void readRequestThenResult() throws Exception {
        UrineByUi1 ui1 = analyser.operation(new UrineByUi1(), "BLUETOOTH_CONNECT");
        assertArrayEquals(READ_REQUEST, analyser.written());
        analyser.send(CHAR, result(1));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_SUCCESS), analyser.statuses());
        JSONObject data = analyser.data();
        assertEquals("+-", data.getString("LEU"));
        assertEquals("+-", data.getString("BLD"));
        assertEquals("6.5", data.getString("PH"));
        assertEquals("-", data.getString("NIT"));
        assertEquals("42", data.getString("SN"));
        assertEquals("24-5-6 10:20", data.getString("TmYear") + "-" + data.getString("TmMon") + "-"
                + data.getString("TmDay") + " " + data.getString("TmHour") + ":" + data.getString("TmMinute"));

        // On a live link the request goes out straight away; here the write fails.
        shadowOf(analyser.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // Reusing the connected object reports BLE_CONNECT_SUCCESS without BLE_CONNECTING, then
        // the failed write gives BLE_MEASURE_URINE_FAIL.
        analyser.operation(ui1, "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_SUCCESS, BLE_CONNECT_SUCCESS,
                BLE_MEASURE_URINE_FAIL), analyser.statuses());
    }

    @Test
    public void failingGradesInvalidAndShortFrames() {
        analyser.operation(new UrineByUi1(), "BLUETOOTH_CONNECT");
        // LEU grades 5 to 7 are each rejected, as are an all-0xFF frame and a frame one byte short
        // of 19: five failures in all.
        for (int leu = 5; leu <= 7; leu++) analyser.send(CHAR, result(leu));
        int[] allFF = new int[19];
        Arrays.fill(allFF, 0xFF);
        analyser.send(CHAR, allFF);
        analyser.send(CHAR, Arrays.copyOf(result(1), 18));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_URINE_FAIL, BLE_MEASURE_URINE_FAIL,
                BLE_MEASURE_URINE_FAIL, BLE_MEASURE_URINE_FAIL, BLE_MEASURE_URINE_FAIL), analyser.statuses());
    }
}
