/*
 * Checks TempByDT readings, limits and a refused indication, and TempByYuwell records in Celsius
 * and Fahrenheit. In both frame shapes, TempByDT reads four ASCII characters at bytes 5 to 8,
 * holding either a number or a marker.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.config.StatusConstant.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class ThermometersTest {
    private static final String DT_SERVICE = "0000feba-0000-1000-8000-00805f9b34fb";
    private static final String DT_CHAR = "0000fec8-feba-f1f1-99c0-7e0ce07d0c03";
    private static final String HTM_CHAR = "00002a1c-0000-1000-8000-00805f9b34fb";

    @Test
    public void dtReading() throws Exception {
        PlayedDevice thermometer = new PlayedDevice("DT").service(DT_SERVICE, DT_CHAR);
        thermometer.operation(new TempByDT(), "BLUETOOTH_CONNECT");
        thermometer.send(DT_CHAR, 0x01, 0x10, 'T', 'b', '=', '3', '7', '.', '3');
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_TEMP_SUCCESS), thermometer.statuses());
        assertEquals(37.3, thermometer.data().getDouble("TEMP"), 0);
    }

    @Test
    public void dtMarkersAndLimits() throws Exception {
        PlayedDevice thermometer = new PlayedDevice("DT");
        // "NONE" is not a known action, so it gives BLE_SUPPORT_METHOD without connecting, and the
        // frames are fed to parseData() directly.
        TempByDT dt = thermometer.operation(new TempByDT(), "NONE");
        // The accepted range is 32.0 to 42.5 inclusive: 31.9 counts as low and 42.6 as high. The
        // high value is still reported as TEMP.
        for (String text : asList("TbLo", "TbHi", "EErr", "31.9", "32.0", "42.5", "42.6")) {
            dt.parseData(PlayedDevice.bytes(0, 0, 0, 0, 0, text.charAt(0), text.charAt(1), text.charAt(2), text.charAt(3)));
        }
        assertEquals(asList(BLE_SUPPORT_METHOD, BLE_MEASURE_TEMP_LOW, BLE_MEASURE_TEMP_HEIGHT, BLE_MEASURE_TEMP_FAIL,
                BLE_MEASURE_TEMP_LOW, BLE_MEASURE_TEMP_SUCCESS, BLE_MEASURE_TEMP_SUCCESS, BLE_MEASURE_TEMP_HEIGHT), thermometer.statuses());
        assertEquals(42.6, thermometer.data().getDouble("TEMP"), 0);
    }

    @Test
    public void refusedIndicationDisconnects() {
        PlayedDevice thermometer = new PlayedDevice("DT").service(DT_SERVICE, DT_CHAR);
        thermometer.refuseNotify = true;
        TempByDT dt = thermometer.operation(new TempByDT(), "BLUETOOTH_CONNECT");
        // The link is dropped before the subscription failure is reported.
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_DISCONNECT, BLE_REGISTER_NOTIFY_FAIL), thermometer.statuses());
        assertEquals(false, dt.isConnected());
    }

    @Test
    public void yuwellCelsiusAndFahrenheitRecords() throws Exception {
        PlayedDevice thermometer = new PlayedDevice("Yuwell").service("00001809-0000-1000-8000-00805f9b34fb", HTM_CHAR);
        thermometer.operation(new TempByYuwell(), "BLUETOOTH_CONNECT");
        // Flags 0 means Celsius; the three-byte mantissa 0x000171 = 369 with exponent byte 0xFF =
        // -1 gives 36.9.
        thermometer.send(HTM_CHAR, 0x00, 0x71, 0x01, 0x00, 0xFF);
        assertEquals(36.9, thermometer.data().getDouble("TEMP"), 0);
        thermometer.send(HTM_CHAR, 0x01, 0xDA, 0x03, 0x00, 0xFF);           // 98.6 °F
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_TEMP_SUCCESS, BLE_MEASURE_TEMP_SUCCESS), thermometer.statuses());
        // Flag 1 marks Fahrenheit: 0x0003DA = 986 gives 98.6, and (98.6 - 32) × 5 / 9 = 37.0.
        assertEquals(37.0, thermometer.data().getDouble("TEMP"), 0);
    }
}
