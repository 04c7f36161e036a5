/*
 * Checks Spo2ByAOJ70B frames on one characteristic. A 0x81 frame is a reading, with pulse in byte
 * 1 and SpO2 in byte 2. A 0x80 frame is a wave of ten points checked by a byte sum.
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
public class Spo2ByAOJ70BTest {
    private static final String CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private final PlayedDevice oximeter = new PlayedDevice("AOJ-70B").service("0000ffe0-0000-1000-8000-00805f9b34fb", CHAR);

    @Test
    public void reading() throws Exception {
        oximeter.operation(new Spo2ByAOJ70B(), "BLUETOOTH_CONNECT");
        oximeter.send(CHAR, 0x81, 130, 98, 0x00);
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_SPO2_VALUE), oximeter.statuses());
        assertEquals(98, oximeter.data().getInt("SPO2"));
        assertEquals(130, oximeter.data().getInt("PULSE"));
    }

    @Test
    public void probeOffAndWavePoints() throws Exception {
        oximeter.operation(new Spo2ByAOJ70B(), "BLUETOOTH_CONNECT");
        // Values 0xFF and 0x7F mean the probe is off, so no reading is reported.
        oximeter.send(CHAR, 0x81, 0xFF, 0x7F, 0x00);
        // Sum of bytes 0..11 is 0x80 + 55 + 0x20 = 0xD7.
        oximeter.send(CHAR, 0x80, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x20, 0xD7);
        assertEquals("[1,2,3,4,5,6,7,8,9,10]", oximeter.data().getJSONArray("POINT").toString());
        // The same frame with a checksum off by one is dropped, so only one wave status appears.
        oximeter.send(CHAR, 0x80, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x20, 0xD8);
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_SPO2_PROBE_OFF, BLE_MEASURE_SPO2_WAVE), oximeter.statuses());
    }
}
